/*
 * Fetches web content over HTTP, keeps local copies under caller-given paths, and builds lists of
 * Album entries from an index file. getCategories drives the main path: it maps a URL or local
 * folder to a cache folder, and reads a cached index.xml there or downloads it through
 * getWebContent(url, path). It passes the bytes through XMEnDecrypt.XMDecryptString, decodes them
 * as UTF-8, and hands the text to AlbumReturn.parse, which turns each regex match into an Album.
 * One shared instance is handed out through getInstance.
 */
package com.ixdetix.crazyRacer;

import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.XMEnDecrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class Protocals {
	public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";
	
	
	private static Protocals mProtocals = null;
	
	/**
	 * Creates the instance on first call; locking on the class object means concurrent first
	 * callers all receive the same object.
	 */
	public static Protocals getInstance()
	{
		synchronized (Protocals.class) {
			if(mProtocals == null)
				mProtocals = new Protocals();
			return mProtocals;
		}
	}
	
	/**
	 * Sends a POST with no body, with a 3 s connect timeout and a 6 s read timeout; an empty URL
	 * or any exception (including a null URL) yields null.
	 */
	private HttpResponse executePost(String strURL)
	{
		HttpResponse ret = null;
		try {
			if (strURL.length() > 0) {
				final BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
	
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters); 
				HttpPost httppost = new HttpPost(strURL);
				ret = httpclient.execute(httppost);
			}
		} catch (Exception e) {
		}
		return ret; 
	}
	
	/**
	 * Same as the single-argument form, but form-encodes the parameters as a UTF-8 request body.
	 */
	private  HttpResponse executePost(String strURL, List parameters)
	{
		HttpResponse ret = null;
		try {
			if (strURL.length() > 0) {
				final BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
	
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters); 
				HttpPost httppost = new HttpPost(strURL);
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(parameters, "utf-8");
				httppost.setEntity(p_entity);
				ret = httpclient.execute(httppost);
			}
		} catch (Exception e) {
		}
		return ret; 
	}
	
	/**
	 * Reads the response line by line as gb2312 and rejoins the lines with CRLF, so the result
	 * always ends with CRLF when non-empty; any failure returns null.
	 */
	public String getWebContent(String strURL)
	{
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
        	BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
           
			while (true) {
				String strTmp = bReader.readLine();
				if(strTmp == null)
					break;
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			return html.toString();
		} 
		catch (Exception e) 
		{
			if(conn != null)
				conn.disconnect();
			return null;
		}	 
	}
	
	/**
	 * Returns the plain downloaded bytes as a String in the platform default charset, while the
	 * local file receives each buffer passed through XMEncryptString. Failure to create the folder
	 * or open the file is only printed, and the download still runs and returns its content.
	 */
	public String downWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		String strOut = null;
		
		// The path must contain '/'; otherwise lastIndexOf gives -1 and substring throws outside
		// any try, so the exception reaches the caller.
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
 		} catch (Exception e) 
 		{
			e.printStackTrace();
 		}
		
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try 
		{
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// getContentLength is -1 when the server sends no length; byteSum then never matches
			// and the loop runs until read returns -1. With size 2500, reads of 1024, 1024 and 452
			// reach 2500 and stop.
			int size = conn.getContentLength();
			ByteArrayOutputStream bt = new ByteArrayOutputStream();
	        InputStream is = conn.getInputStream();
	        byte[] temp = new byte[1024];
	        int i=0;
	        int byteSum = 0;
	        int byteRead =0;

	        while((byteRead = is.read(temp))!= -1){
	        	bt.write(temp, 0, byteRead);
	        	// the local copy is written encrypted
	        	if(fsOutput != null)
	        		fsOutput.write(XMEnDecrypt.XMEncryptString(temp),0, byteRead);
	        	else
	        		GenUtil.systemPrintln("fsOutput is null");
	        	GenUtil.systemPrintln("byteread =" + byteRead);
	        	byteSum += byteRead;
	        	if(byteSum == size)
	        		break;
	        }
			if(fsOutput != null)
			{
				fsOutput.flush();
				fsOutput.close();
			}
			is.close();
			conn.disconnect();
			// An empty body leaves strOut null, so callers cannot tell an empty response from a
			// failure.
			if(bt.size()>0 ){
				strOut = new String (bt.toByteArray());
			}
			return strOut;
		} 
		catch (Exception e) 
		{
			// On failure the partly written file is closed and deleted so no truncated copy is
			// left in the cache.
			if(conn != null)
				conn.disconnect();
			try {
				if(fsOutput != null)
				{
					fsOutput.close();
					FileUtil.delFile(strLocalPath);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}finally{
				try {
					return null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}
	}
	/**
	 * Writes the raw bytes unchanged to the local file and returns them. An empty body gives an
	 * empty array rather than null, and any exception gives null.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		
		
		HttpURLConnection conn = null;
		try 
		{   
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int size = conn.getContentLength();
			ByteArrayOutputStream bt = new ByteArrayOutputStream();
	        InputStream is = conn.getInputStream();
	        byte[] temp = new byte[1024];
	        int i=0;
	        int byteSum = 0;
	        int byteRead =0;

	        while((byteRead = is.read(temp))!= -1){
	        	bt.write(temp, 0, byteRead);
	        	if(fsOutput != null)
	        		fsOutput.write(temp,0, byteRead);
	        	else
	        		GenUtil.systemPrintln("fsOutput is null");
	        	GenUtil.systemPrintln("byteread =" + byteRead);
	        	byteSum += byteRead;
	        	if(byteSum == size)
	        		break;
	        }
			if(fsOutput != null)
			{
				fsOutput.flush();
				fsOutput.close();
			}
			is.close();
			conn.disconnect();
			return bt.toByteArray();
		} 
		catch (Exception e) 
		{
			if(conn != null)
				conn.disconnect();
			try {
				if(fsOutput != null)
				{
					fsOutput.close();
					FileUtil.delFile(strLocalPath);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}finally{
				try {
					return null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}
	}
	
	/**
	 * Compiles the pattern on every call, case-insensitive and multiline; callers step through the
	 * matches with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex)
	{	
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}
	
	/**
	 * Inner, non-static class, so each instance needs an enclosing Protocals; parse sets only
	 * name, bIcon, image and category.
	 */
	public class Album
	{
		public String name;
		public String category;
		public long addtime;
		public boolean bIcon;
		public String image;
		public String mini;
		public String indexurl;
	}
	
	public class AlbumReturn implements Serializable
	{
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;
		/**
		 * Null or empty input returns early and keeps the previous list. Otherwise the list is
		 * reset and each match adds one Album, with groups 1 to 4 mapped to name, bIcon, image and
		 * category. Groups beyond 4 are ignored.
		 */
		private void parse(String strContent, String strRegex)
		{
			if(strContent == null || strContent.equals(""))
				return ; 
			
			mlstAlbums.clear();
			miTotal = 0;
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while(matcher.find())
			{
				Album album = new Album();
				int iGroupNum = matcher.groupCount();
				for(int iIndex = 1; iIndex <= iGroupNum; iIndex++)
				{
					switch(iIndex)
					{
					case 1:
						
						// Spaces become %20, so "Sports Cars" is stored as "Sports%20Cars".
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						
						// Only a Type of "Fold" (any case) marks the entry as an icon; "File" and
						// anything else give false.
						album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold") ? true : false;
						break;
					case 3:
						album.image = matcher.group(iIndex);
						break;
					case 4:
						album.category = matcher.group(iIndex);
						break;
					}
				}
				mlstAlbums.add(album);
				++miTotal;
			}
		}
	}

	public List getCategories(String strWebImgRootURL)
	{
		String strRootURL = "http://www.wallpapers.example/wallpaperhd/";
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold)
	{
		String indexFile = "index.xml";
		String strContent = "";
		Boolean bHave = false;
		byte[] bContent = null;
		String strLocal = "";
		String strType = "";
		
		// Paths under the app's own sdcard folder are used as-is. Anything else is treated as a
		// URL under strRootURL, so strRootURL + "cars/" maps to "/sdcard/WPViewernew/cache/cars/".
		// strLocal must end with '/' because index.xml is appended directly.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1)
		{
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
				strType = "SAVEAS";
			else
				strType = "LOCALALBUM";
		}
		else
		{
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		if(FileUtil.fileExist(strLocal + indexFile))
		{
			bContent = FileUtil.readFile(strLocal + indexFile);
			bHave = true;
		}
		// Only WEB sources download on a cache miss, and the download also writes index.xml so the
		// next call reads it from the cache.
		if(bContent == null && strType.equals("WEB"))
		{
			try {
				FileUtil.createFolder(strLocal + "/");
 			} catch (Exception e) 
 			{
				e.printStackTrace();
 			}
			
			
			bContent = getWebContent(strWebImgRootURL + indexFile, strLocal + indexFile);
		}
		GenUtil.systemPrintln("bContent before = " + bContent);
		if(bContent != null)
		{
			byte[] btBuffers =null;
			// Cached and freshly downloaded bytes both go through XMDecryptString, so the stored
			// file holds the server's bytes unchanged.
			btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			
			try {
				strContent = new String(btBuffers,0, btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		}
		else if(strType.equals("SAVEAS"))
		{
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			String strFName = "";
			final File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			if(filelist == null)
				filelist = new File[0];
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for(int iIndex = 0; iIndex < filelist.length; iIndex++)
			{
				strFName = filelist[iIndex].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if(strFName.startsWith("sm_"))
					strContent = strContent + "<Name>" + strFName + "</Name><Type>" + "File" + "</Type><CoverImg></CoverImg><Category>" + "F" + "</Category>";
			}
				
		}
	
		GenUtil.systemPrintln("strContent = " + strContent);
		
		// Tags must appear in this order, and since DOTALL is not set, one entry cannot span a
		// line break.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
	
		// Empty when nothing matched, for example a LOCALALBUM folder without index.xml.
		return ar.mlstAlbums;
	}
	
	
	
	/**
	 * The prefix is not checked: the first strRootURL.length() characters are dropped, and a
	 * shorter URL throws.
	 */
	private String getRelativePath(String strURL, String strRootURL)
	{
		return strURL.substring(strRootURL.length()); 
	}
}
