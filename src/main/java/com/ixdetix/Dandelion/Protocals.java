/*
 * Fetches wallpaper album listings from the web or local storage and turns them into Album
 * objects. getCategories maps a web URL or /sdcard path to a local folder and reads index.xml from
 * it if present. Otherwise, for web URLs, it downloads index.xml through getWebContent(url, path),
 * which streams the response into memory and into the cache file at the same time. The bytes are
 * passed through XMEnDecrypt.XMDecryptString and decoded as UTF-8. AlbumReturn.parse then pulls
 * Name/Type/CoverImg/Category groups out with the matcher built by RegMatchSplit. The shared
 * instance comes from getInstance, and the class keeps no other mutable state.
 */
package com.ixdetix.Dandelion;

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
	 * Lazily creates the one shared instance while holding the lock on the class object, so
	 * concurrent first calls cannot build two instances.
	 */
	public static Protocals getInstance(){
		synchronized (Protocals.class) {
			if(mProtocals == null){
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}

	/**
	 * Sends a POST with no body, a 3 s connect timeout and a 6 s read timeout. A null URL, an
	 * empty URL or any exception gives null, so callers must check the result.
	 */
	private HttpResponse executePost(String strURL)
	{
		HttpResponse httpResponse = null;
		try
		{
			if(strURL.length()>0){


				BasicHttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 6000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
				DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);

				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
		}
		catch(Exception e)
		{
		}
		return httpResponse;
	}
	/**
	 * Works like the one-argument form but sends nameValuePairs as a UTF-8 form-encoded body.
	 */
	private HttpResponse executePost(String strURL, List nameValuePairs)//postcontent
	{
		HttpResponse httpResponse = null;
		try
		{
			UrlEncodedFormEntity entity;
			if(strURL.length()>0){

				BasicHttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 6000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 


				DefaultHttpClient  defaultClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");				
				httpPost.setEntity(entity);
				httpResponse = defaultClient.execute(httpPost);
			}

		}
		catch(Exception e)
		{
		}
		return httpResponse;
	}
	/**
	 * Reads the whole response as text decoded as gb2312, ending every line with CRLF. Any failure
	 * returns null, after disconnecting if the connection was opened.
	 */
	public String getWebContent(String strURL)
	{
		HttpURLConnection  conn = null;
		try
		{
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));  
			while (true)  
			{   
				String strTmp = bReader.readLine();   
				if(strTmp==null)   
					break;   
				html.append(strTmp).append("\r\n");  
			}  
			bReader.close();   
			bReader=null;    
			conn.disconnect();
			return html.toString();
		}
		catch(Exception e)
		{
			if(conn != null)
			{
				conn.disconnect();
			}
			return null;
		}
	}
	/**
	 * Downloads strURL, writing each chunk to strLocalPath after XMEnDecrypt.XMEncryptString and
	 * also keeping the unchanged bytes in memory. It returns those bytes decoded with the platform
	 * default charset, or null when nothing was read; on an exception the partial file is deleted
	 * and null returned.
	 */
	public String downWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		// The folder is everything before the last '/', e.g. /sdcard/a/b.xml gives /sdcard/a.
		// strLocalPath must contain a '/', since this runs outside any try block.
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		HttpURLConnection  conn = null;
		try
		{
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);

			
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			int byteread = 0; 
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			// Reads chunks of up to 1 KB until end of stream or until the total equals
			// Content-Length; for example reads of 1024, 1024 and 452 bytes stop the loop at 2500
			// for a 2500-byte body.
			do
			{
				byteread = inStream.read(buffer);
				if(byteread == -1)
				{
					break;
				}
					
				fileBuffer.write(buffer, 0, byteread);
				if(fsOutput!=null){
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum+=byteread;
			}while(bytesum != downSize) ;
			
			fsOutput.flush(); 
			fsOutput.close();
			inStream.close(); 
			
			conn.disconnect();
			String strOut = null;
			if(fileBuffer.size() > 0)
			{
				strOut = new String(fileBuffer.toByteArray());
			}
			return strOut;
		}
		catch(Exception e)
		{
			if(conn != null)
			{
				conn.disconnect();
			}
			try {
				if(fsOutput != null){
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Runs the same download loop as downWebContent but writes the bytes to the file unchanged and
	 * returns them as an array. getCategories uses it to fill the index.xml cache.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		HttpURLConnection  conn = null;
		try
		{
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);


			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			int byteread = 0; 
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			do
			{
				byteread = inStream.read(buffer);
				if(byteread == -1)
				{
					break;
				}

				fileBuffer.write(buffer, 0, byteread);
				if(fsOutput!=null){
					fsOutput.write(buffer, 0, byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum+=byteread;
			}while(bytesum != downSize) ;

			// When the server declared a length (not -1) and fewer bytes arrived, the download
			// counts as failed. The catch block then deletes the truncated file instead of leaving
			// it for getCategories to read as cache.
			if(downSize >= 0 && bytesum != downSize)
			{
				inStream.close();
				throw new IOException("incomplete download");
			}
			if(fsOutput != null){
				fsOutput.flush(); 
				fsOutput.close();
			}
			inStream.close(); 

			conn.disconnect();
			return fileBuffer.toByteArray();
		}
		catch(Exception e)
		{
			if(conn != null)
			{
				conn.disconnect();
			}
			try {
				if(fsOutput != null){
					fsOutput.close();
				}
				// Deleting matters because getCategories uses any existing index.xml as cached
				// content.
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * DOTALL lets '.*?' span line breaks, so an entry spread over several lines still matches;
	 * MULTILINE only changes how ^ and $ behave.
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex)
	{
		Pattern pattern = Pattern.compile(strRegex, Pattern.DOTALL|Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}
	
	/**
	 * Fills in the default web root and /sdcard/WPViewernew/cache/ as the cache root.
	 */
	public List getCategories(String strWebImgRootURL)
	{
		String strRootURL = "http://www.wallpapers.example/wallpaperhd/";
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL,strRootFold);
	}

	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold)
	{
		String IndexFile="index.xml";
		Boolean bCache = false;
		String strLocal="";
		String strType="";
		// A path containing /sdcard/WPViewernew/ is a local folder: under myimage it is SAVEAS,
		// otherwise LOCALALBUM. Any other URL maps into the cache by cutting off strRootURL, e.g.
		// root + "nature/" gives /sdcard/WPViewernew/cache/nature/.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1){
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
				strType = "SAVEAS";
			}else{
				strType = "LOCALALBUM";
			}
			
		}else{
			 String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			 strLocal = strRootFold + strRelative;
			 strType = "WEB";
		}
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		String strContent = "";
		byte[] bContent = null;
			
		// An existing index.xml is used for every type; only the WEB type downloads one when none
		// is found.
		if(FileUtil.fileExist(strLocal + IndexFile)) 
		{
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bCache = true;
		}
			
		if((bContent == null) && (strType.equals("WEB")))
		{ //Not in the cache, so fetch it from the web
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);
		}
		
		GenUtil.systemPrintln("bContent before = " + bContent);
		// Cached and downloaded bytes both go through XMDecryptString before UTF-8 decoding.
		if(bContent != null)
		{
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers,0,btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		}else if(strType.equals("SAVEAS")){
			GenUtil.systemPrintln("SAVEAS called ");
			strContent="";
			File file = new File("/sdcard/WPViewernew/myimage/");
			// listFiles returns null when the folder is missing, which is treated as an empty
			// folder.
			File[] filelist = file.listFiles();
			if(filelist == null){
				filelist = new File[0];
			}
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for(int i=0; i<filelist.length;i++)
			{
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if(strFName.startsWith("sm_")){
				
					strContent+="<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}
			}
		}
		
		GenUtil.systemPrintln("strContent = " + strContent);
		// Non-greedy groups keep each match to a single entry. A LOCALALBUM folder without
		// index.xml leaves strContent empty, so the list comes back empty.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		//Return the result
		return ar.mlstAlbums;
	}
	/**
	 * Expects strURL to start with strRootURL; only the root's length is cut off, and its text is
	 * not compared.
	 */
	private String getRelativePath(String strURL, String strRootURL)
	{
		return strURL.substring(strRootURL.length());
	}
	/**
	 * Holds one entry. parse fills name, bIcon, image and category, and leaves indexurl, addtime
	 * and mini at their defaults.
	 */
	public class Album
	{				
		public String  category;
		public boolean bIcon;
		public String  name;
		public String  image;
		public String  indexurl;
		public long    addtime;
		public String  mini;
	}

	public class AlbumReturn implements Serializable	
	{
		public int miTotal;
		public List mlstAlbums;
		public AlbumReturn()
		{
			mlstAlbums = new ArrayList();
			miTotal = 0;
		}
		/**
		 * Null or empty content returns early and leaves the list as constructed. Each match
		 * becomes one Album, and miTotal counts the matches.
		 */
		@SuppressWarnings({ "unchecked", "unchecked" })
		private void parse(String strContent, String strRegex)//process index.xml file
		{

			if(strContent == null)
			{
				return;
			}
			if(strContent.equals("")){
				return;
			}
			// Clearing first makes a repeated parse replace the earlier results rather than add to
			// them.
			mlstAlbums.clear();
			miTotal = 0;

			//here parser is the parser for the string got back from server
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
						// Spaces become %20 for use in URLs, e.g. "My Pics" becomes "My%20Pics".
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");					
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// Only a Type of "Fold", in any case, marks the entry as a folder icon;
						// "File" gives false.
						album.bIcon = (matcher.group(iIndex).toString()).equalsIgnoreCase("Fold");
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
				miTotal++;
			}
		}

	}

}
