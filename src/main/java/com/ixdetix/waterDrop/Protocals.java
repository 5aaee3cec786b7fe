/*
 * Fetches wallpaper album listings over HTTP and caches them on external storage. getCategories
 * works out from the path whether a listing is a local album, the saved-images folder or a web
 * page. It reads a cached index.xml if one exists, and otherwise downloads it with
 * getWebContent(url, path), which also writes the raw bytes to that cache file. The bytes are
 * decoded with XMEnDecrypt.XMDecryptString as UTF-8, and AlbumReturn.parse turns each
 * Name/Type/CoverImg/Category record into an Album through RegMatchSplit. One lazily created
 * instance is shared through getInstance.
 */
package com.ixdetix.waterDrop;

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
	private static Protocals mProtocals = null;
	public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";
	
	/**
	 * Lazily creates the shared instance; holding the class lock makes concurrent first calls get
	 * the same object.
	 */
	public static Protocals getInstance() {
		synchronized (Protocals.class) {
			if (mProtocals == null) {	
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}
	
	/**
	 * Posts an empty body with a 3000 ms connect timeout and a 6000 ms read timeout; returns null
	 * for an empty URL or when execute throws, so callers must check for null.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse siteLocResp = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			   
				DefaultHttpClient hc= new DefaultHttpClient(httpParameters);
				
				HttpPost hrqReq= new HttpPost(strURL);
				
				siteLocResp = hc.execute(hrqReq);
			}
		} catch (Exception ex) {
			
		} finally {			
		}
		
		return siteLocResp;
	}
	
	/**
	 * Same as the one-argument form, but sends the pairs as a UTF-8 form-encoded body; null again
	 * means an empty URL or any failure.
	 */
	private HttpResponse executePost(String strURL, List NameValuePairs) {
		HttpResponse siteLocResp = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			   
				DefaultHttpClient hc= new DefaultHttpClient(httpParameters);
				
				HttpPost hrqReq= new HttpPost(strURL);
				
				UrlEncodedFormEntity trqEntity = new UrlEncodedFormEntity(NameValuePairs, "utf-8");
				
				hrqReq.setEntity(trqEntity);		
				siteLocResp = hc.execute(hrqReq);
			}
		} catch (Exception ex) {
			
		} finally {			
		}
		
		return siteLocResp;
	}
	/**
	 * Reads the whole response as GB2312 text and re-joins the lines so that every line, including
	 * the last, ends in \r\n; returns null on any error after disconnecting.
	 */
	public String getWebContent(String strURL)
	{
		HttpURLConnection conn = null;
		try
		{		
			StringBuffer html_sb = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));
			while(true)
			{
				String strTmp = bReader.readLine();
				if(strTmp == null)
					break;
				html_sb.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			return html_sb.toString();
		}
		catch(Exception e)
		{
			if(conn != null)
				conn.disconnect();
			return null;
		}
	}
	/**
	 * Buffers strURL in memory while writing each chunk, passed through
	 * XMEnDecrypt.XMEncryptString, to strLocalPath. Returns the body as a String, or null for an
	 * empty body or any failure; on failure the partial file is deleted.
	 */
	public String downWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		String strOut = null;
		// The parent folder is everything before the last '/', so "/sdcard/a/b.xml" gives
		// "/sdcard/a"; a path without '/' makes substring throw before any try block.
		String strLocalFold = strLocalPath.substring(0 ,strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// If the file cannot be opened, the download still runs with fsOutput left null, and only
		// the in-memory copy is kept.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try
		{		
			int downSize = 0;
			StringBuffer html_sb = new StringBuffer();
			URL url = new URL(strURL);
			byte fileBuffer[];
			InputStream inStream;
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);			
			// Content-Length, or -1 when the server does not send one.
			downSize = conn.getContentLength();
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread=0;
			int bytesum=0;
			while ((byteread=inStream.read(buffer))!=-1)
			{
				bufferStream.write(buffer, 0, byteread);
				if(fsOutput != null)
				{
				     fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				}
				else
				{
					GenUtil.systemPrintln("fsOutput is null");
				}
					
				GenUtil.systemPrintln("byteread ="+byteread);
		       bytesum+=byteread;						
			   // Stops once the declared length has been read, so if reads return 1024, 1024 and
			   // 452 for a length of 2500, the loop ends after the third read; with -1 it runs
			   // until end of stream.
			   if(bytesum==downSize)
				   	break;
			}
			if(fsOutput != null)
			{
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			fileBuffer = bufferStream.toByteArray();
			if(fileBuffer.length>0)
				strOut = new String(fileBuffer);
			return strOut;
		}
		catch(Exception e)
		{
			if(conn != null)
				conn.disconnect();
			try {
				if(fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try
			{
				return null;
			}catch(Exception e2){
				
			}
		}
		return null;
	}
	/**
	 * Like downWebContent, but stores the bytes unchanged and returns them as an array, which may
	 * be empty; getCategories uses it to fill the index.xml cache.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0 ,strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try
		{		
			int downSize = 0;
			StringBuffer html_sb = new StringBuffer();
			URL url = new URL(strURL);
			byte fileBuffer[];
			InputStream inStream;
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);			
			downSize = conn.getContentLength();
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread=0;
			int bytesum=0;
			while ((byteread=inStream.read(buffer))!=-1)
			{
				bufferStream.write(buffer, 0, byteread);
				if(fsOutput != null)
				{
				     fsOutput.write(buffer, 0, byteread);
				}
				else
				{
					GenUtil.systemPrintln("fsOutput is null");
				}
					
				GenUtil.systemPrintln("byteread ="+byteread);
		       bytesum+=byteread;						
			   if(bytesum==downSize)
				   	break;
			}
			if(fsOutput != null)
			{
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			fileBuffer = bufferStream.toByteArray();
			return fileBuffer;
		}
		catch(Exception e)
		{
			if(conn != null)
				conn.disconnect();
			try {
				if(fsOutput != null)
					fsOutput.close();
				// Removing the partial file matters because getCategories treats any existing
				// index.xml as a valid cache.
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try
			{
				return null;
			}catch(Exception e2){
				
			}
		}
		return null;
	}
	
	/**
	 * Returns an unstarted matcher; callers step through matches with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex)
	{
		Pattern pattern=Pattern.compile(strRegex, 10);// Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
		Matcher matcher=pattern.matcher(strContent);
		return matcher;
	}
	
	/**
	 * Uses the default web root and cache folder for the three-argument call.
	 */
	public List getCategories(String strWebImgRootURL)
	{
		String strRootURL = "http://www.wallpapers.example/wallpaperhd/";
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL,strRootURL, strRootFold);		
	}
	
	/**
	 * index.xml is appended directly to both the URL and the local folder, so strWebImgRootURL
	 * should end with '/'.
	 */
	public List getCategories(String strWebImgRootURL,String strRootURL, String strRootFold)
	{
		String IndexFile = "index.xml";
		
		Boolean bLoadCached = false;
		
		String strLocal;
		String strType;
		
		// Any path containing /sdcard/WPViewernew/ is read from storage only: the myimage
		// subfolder is SAVEAS, anything else LOCALALBUM, and only WEB may download.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1)
		{
			//album is stored in sdcard
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) //Save as
			{
				strType = "SAVEAS";
			}
			else
				strType = "LOCALALBUM";
		}
		else
		{
			// With the default root, ".../wallpaperhd/nature/" gives "nature/" and the local
			// folder "/sdcard/WPViewernew/cache/nature/".
			String strRelative = getRelativePath(strWebImgRootURL,strRootURL);
			strLocal = strRootFold+strRelative;
			strType = "WEB";
		}
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
		String strContent = "";
		byte[] bContent = null;

        //load index from local cache
		if(FileUtil.fileExist(strLocal+IndexFile))
		{			
			bContent = FileUtil.readFile(strLocal+IndexFile);
			bLoadCached = true;
		}
		if(bContent == null && strType.equals("WEB"))//cache does not exist, and this page is from web server
		{
			try  
			{  
				FileUtil.createFolder(strLocal+"/"); 
			}
			catch (Exception e)  
			{  			
				e.printStackTrace();  
			}
			// Downloads and caches in one step, so the cache file holds the same bytes and both
			// sources are decoded the same way below.
			bContent = getWebContent(strWebImgRootURL+IndexFile, strLocal+IndexFile);
		}	
		GenUtil.systemPrintln("bContent before = "+bContent);
		if(bContent != null)
		{	
			
			// Both cached and downloaded bytes go through XMDecryptString before UTF-8 decoding;
			// if decoding throws, strContent stays empty and no albums are parsed.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try
			{
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			GenUtil.systemPrintln("btBuffers = "+btBuffers.length);	
			
		}
		else
		{
			// With no index in the saved-images folder, a listing is built from the files whose
			// names start with sm_. Each becomes a File record in category F, so the same regex
			// parses it.
			if(strType.equals("SAVEAS"))
			{
				GenUtil.systemPrintln("SAVEAS called ");
				strContent = "";
				File file = new File("/sdcard/WPViewernew/myimage/");
		        File[] filelist = file.listFiles();   
		        if(filelist == null)
		        	filelist = new File[0];
		        GenUtil.systemPrintln("filelist.length = "+filelist.length);
		        for(int i=0;i<filelist.length;i++)
		        {
		        	String strFName = filelist[i].getName();
		        	GenUtil.systemPrintln("strFName = "+strFName);
		        	if(strFName.startsWith("sm_"))
		        	strContent += "<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
		        }
			}
		}
		GenUtil.systemPrintln("strContent = "+strContent);
		// The four groups are matched lazily, so several records on one line are split at each
		// closing tag.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
        AlbumReturn ar = new AlbumReturn();
        ar.parse(strContent,strRegex);
       
 
		return ar.mlstAlbums;
	}
	
	/**
	 * Strips by length only and does not check that strURL starts with strRootURL; a strURL
	 * shorter than the root throws.
	 */
	private String getRelativePath(String strURL, String strRootURL)
	{
		return strURL.substring(strRootURL.length());
	}
	
	
	/**
	 * Holds the parsed Album list and its count; parse fills both.
	 */
	public class AlbumReturn implements Serializable
	{
	
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;
		
		private void parse(String strContent,String strRegex)
		{
			// Null or empty input returns before the clear, so any earlier results are kept.
			if(strContent == null || strContent.equals(""))
				return;
			
			mlstAlbums.clear();
			miTotal = 0;
			
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while(matcher.find())
			{
				Album album = new Album();
				int iGroupNum = matcher.groupCount();
				for(int iIndex=1;iIndex<=iGroupNum;iIndex++)
				{
					switch(iIndex)
					{
					case 1://name
						// Spaces become %20, so "Blue Sky" becomes "Blue%20Sky".
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
						GenUtil.systemPrintln("album.name = "+album.name);
						break;
					case 2://type
						// bIcon is true only when Type is Fold, ignoring case; File or any other
						// value gives false.
						album.bIcon = ((matcher.group(iIndex).toString().equalsIgnoreCase("Fold"))?true:false);
						break;
					case 3://image
						album.image = matcher.group(iIndex);
						break;
					case 4://category
						album.category = matcher.group(iIndex);
						break;
					}
				}
				mlstAlbums.add(album);
				miTotal++;
			}
		}
	}
	/**
	 * One listing entry; parse sets name, bIcon, image and category, and leaves addtime, mini and
	 * indexurl at their defaults.
	 */
	public class Album
	{
		public long addtime;
		public String name;
		public String category;
		public String image;
		public String mini;
		public String indexurl;
		public boolean bIcon;
	}
}
