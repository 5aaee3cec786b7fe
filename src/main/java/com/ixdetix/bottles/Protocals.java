/*
 * Fetches album index files for a wallpaper browser, caches them on the SD card and turns them
 * into Album objects. getCategories picks the source from the path it gets: paths inside the app's
 * SD card folder are read locally, and web URLs are mapped onto a cache folder. A cached index.xml
 * is used when it exists; otherwise a web index is downloaded by getWebContent(url, path), which
 * also writes it to that cache path. The index bytes are decrypted with XMEnDecrypt, decoded as
 * UTF-8 and matched by a regex in AlbumReturn.parse, giving one Album per match. A single shared
 * instance is created lazily by getInstance.
 */
package com.ixdetix.bottles;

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
	/**
	 * getRelativePath cuts this many leading characters off a web album URL to form its cache
	 * subfolder, so strHomeRootURL + "nature/" maps to the cache folder + "nature/".
	 */
	public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";
	
	private static Protocals mProtocals = null; 
	
	/**
	 * Locking on the class object makes concurrent first calls create only one instance.
	 */
	public static Protocals getInstance(){
		synchronized(Protocals.class){
			if (mProtocals == null){
				mProtocals = new Protocals();
			}		
		}
		return mProtocals;
	}
	
	/**
	 * Sends a POST with no body, using a 3 s connect timeout and a 6 s read timeout; it returns
	 * null for an empty URL or on any exception, so callers must check for null.
	 */
	private HttpResponse executePost(String strURL){
		HttpResponse httpResponse = null;
		try{
			if (strURL.length() > 0){
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3 * 1000);
				HttpConnectionParams.setSoTimeout(bhParams, 6 * 1000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
		}catch(Exception e){
			
		}
		return httpResponse;
	}
	
	/**
	 * Same as the one-argument version, but the list is sent as a UTF-8 url-encoded form body.
	 */
	private HttpResponse executePost(String strURL, List list){
		HttpResponse httpResponse = null;
		try{
			if (strURL.length() > 0){
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3 * 1000);
				HttpConnectionParams.setSoTimeout(bhParams, 6 * 1000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(list, "utf-8"); 
				httpPost.setEntity(efe);		
				httpResponse = defaultClient.execute(httpPost);
			}
		}catch(Exception e){
			
		}
		return httpResponse;
	}
	
	/**
	 * Reads the whole response as GB2312 text and appends CRLF after every line, including the
	 * last; it returns null on any failure.
	 */
	public String getWebContent(String strURL){
		HttpURLConnection conn = null;
		try {			
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);			 
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(
				new InputStreamReader(conn.getInputStream(), "gb2312"));	 
			String strTmp;  
			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}	 
			bReader.close();
			conn.disconnect(); 
			return html.toString();  
		}catch(Exception e){  
			if (null != conn)
				conn.disconnect();
			return null;
		}	 	
	}

	/**
	 * strLocalPath must contain a '/': the parent folder is everything before the last one, and
	 * substring throws outside any try when there is none.
	 */
	public String downWebContent(String strURL, String strLocalPath){
		FileOutputStream fsOutput = null;
		String strOut = null;
	 	String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try { 
			FileUtil.createFolders(strLocalFold);
		} 	catch (Exception e1) {	
			e1.printStackTrace();
		}		
		try {			
			fsOutput = new FileOutputStream(strLocalPath); 		
		} 		
		catch (FileNotFoundException e) {
			e.printStackTrace(); 
		} 		
		HttpURLConnection conn = null;
		try {	
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);			 
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);	 		 
			// This is -1 when the server sends no length; bytesum then never matches, and the loop
			// runs until the end of the stream.
			int downSize = conn.getContentLength(); 
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();	 
			InputStream inStream = conn.getInputStream();  
			byte[] buffer = new byte[1024];
			int bytesum = 0; 
			int byteread = 0; 
			while ((byteread = inStream.read(buffer)) != -1) {
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null){
					// the local copy is stored encrypted
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 
			        		0, byteread); 			 
				}
				else
				{
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);  
				bytesum += byteread;
				// With a declared length of 2500, the reads return 1024, 1024 and 452; the sum
				// reaches 2500 and the loop stops without waiting for end of stream.
				if (bytesum == downSize){
					break;
				}		
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect(); 
			// The returned text is built from the plain bytes in fileBuffer, not from the
			// encrypted file copy, using the platform default charset; it is null when nothing was
			// read.
			if (fileBuffer.size() > 0)
				strOut = new String(fileBuffer.toByteArray());
			return strOut;
				
		}		
		catch(Exception e){ 
			// On any failure the partial file is closed and deleted, so no truncated copy stays in
			// the cache, and null is returned.
			if (null != conn)
				conn.disconnect();
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);	
			} catch (IOException e1) { 
				e1.printStackTrace();
			}	 
			return null;
		}	 	
	}
	
	/**
	 * Same download loop as downWebContent, but the file gets the bytes unchanged and the bytes
	 * themselves are returned, possibly as an empty array.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath){
		FileOutputStream fsOutput = null;
	 	String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try { 
			FileUtil.createFolders(strLocalFold);
		} 	catch (Exception e1) {	
			e1.printStackTrace();
		}		
		try {			
			fsOutput = new FileOutputStream(strLocalPath); 		
		} 		
		catch (FileNotFoundException e) {
			e.printStackTrace(); 
		} 		
		HttpURLConnection conn = null;
		try {	
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);			 
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);	 		 
			int downSize = conn.getContentLength(); 
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();	 
			InputStream inStream = conn.getInputStream();  
			byte[] buffer = new byte[1024];
			int bytesum = 0; 
			int byteread = 0; 
			while ((byteread = inStream.read(buffer)) != -1) {
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null){
					fsOutput.write(buffer, 
							0, byteread); 			 
				}
				else
				{
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);  
				bytesum += byteread;
				if (bytesum == downSize){
					break;
				}		
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect(); 
			return fileBuffer.toByteArray();
				
		}		
		catch(Exception e){ 
			if (null != conn)
				conn.disconnect();
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);	
			} catch (IOException e1) { 
				e1.printStackTrace();
			}	 
			return null;
		}	 	
	}

	/**
	 * Case-insensitive and multiline flags are applied; callers step through the results with
	 * find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex){
		Pattern p = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m = p.matcher(strContent);		
		return m;
	}	
	
 	/**
 	 * Uses the default web root and the default SD card cache folder.
 	 */
 	public List getCategories(String strWebImgRootURL){ 	
		String strRootURL = strHomeRootURL;
 		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
 	}	
	
 	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold){
		String IndexFile = "index.xml";
		Boolean bWebFromLocal = false;
		String strType;
 		
 		String strLocal; 
 		// A path inside the app's SD card folder is read in place: its myimage subfolder is the
 		// saved-images type SAVEAS, and any other local folder is LOCALALBUM.
 		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1){
 			strLocal = strWebImgRootURL;
 			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1){
 				strType = "SAVEAS"; 
 			}
 			else
 			{
 				strType = "LOCALALBUM";
 			}
 		}
 		else
 		{
 			String strRelative = this.getRelativePath(strWebImgRootURL, strRootURL);
 			strLocal = strRootFold + strRelative;
 			strType = "WEB";
 		}

 		GenUtil.systemPrintln ("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
 		GenUtil.systemPrintln ("getCategories--------- strLocal = "+strLocal);
 		
		byte[] bContent = null;
    	
 		String strContent = "";
 		// A cached index takes priority for every type, so a web album is downloaded only on its
 		// first visit.
 		if (FileUtil.fileExist(strLocal + IndexFile)) 
 		{
 	    	bContent = FileUtil.readFile(strLocal + IndexFile);	   
 	    	bWebFromLocal = true;
 		}

		// Only web albums are downloaded; a local folder without an index falls through to the
		// SAVEAS listing or to empty content.
		if ((null == bContent)
			&&	(strType.equals("WEB")) )
		{			
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {  
				e.printStackTrace();
			}	
	    	bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);   		
 		}

 		GenUtil.systemPrintln ("bContent before = "+bContent);
 		
		if (null != bContent){
 			// Cached and freshly downloaded bytes both go through decryption before UTF-8
 			// decoding.
 			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent); 
		 	try {
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) { 
				e.printStackTrace();
			}
	        GenUtil.systemPrintln ("btBuffers = "+btBuffers.length);
		}
		else
		{
			// Builds records in the same form the regex expects; for example sm_a.jpg becomes one
			// File entry named sm_a.jpg with category F. A LOCALALBUM with no index ends with
			// empty content and an empty list.
			if (strType.equals("SAVEAS")){ 
		 		GenUtil.systemPrintln ("SAVEAS called "); 
		 		strContent= ""; 
				File file = new File("/sdcard/WPViewernew/myimage/");
	 			File[] filelist = file.listFiles();
	 			if (filelist == null)
	 				filelist = new File[0];
	 			GenUtil.systemPrintln ("filelist.length = "+filelist.length); 
	 			String strFName;
	 			for(int i=0;i<filelist.length;i++)
	 			{
	 				strFName = filelist[i].getName();
	 				GenUtil.systemPrintln ("strFName = "+strFName); 
	 				// only the saved thumbnails are listed
	 				if (strFName.startsWith("sm_"))	 				
	 				{
	 					strContent = strContent + "<Name>" + strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
	 				}
	 			}
			}
		}
        GenUtil.systemPrintln ("strContent = "+strContent);

        // Four reluctant groups capture name, type, cover image and category. Without DOTALL a
        // record must fit on one line, and its tags must be adjacent and in this order.
        String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
        
		// parse leaves the list empty when the content is empty.
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex); 
		return ar.mlstAlbums;
 	}
 	
 	/**
 	 * Drops the first strRootURL.length() characters without checking that the prefix matches; a
 	 * URL shorter than the root throws.
 	 */
 	private String getRelativePath(String strURL, String strRootURL){
 		String strLocal = strURL;
 		int iLen = strRootURL.length();
 		strLocal = strLocal.substring(iLen);
 		return strLocal;
 	}
	
	public class AlbumReturn implements Serializable
	{
		public List mlstAlbums = new ArrayList(); 
		public int miTotal = 0;

		/**
		 * Earlier results are cleared only when the content is non-empty; each match becomes one
		 * Album, and its group number selects the field it fills.
		 */
		private void parse(String strContent, String strRegex){
			if (strContent != null && !strContent.equals("")){ 
				mlstAlbums.clear();
				miTotal = 0;
				Matcher matcher = Protocals.this.RegMatchSplit(strContent, strRegex);
				Album album;
				int iGroupNum;
				while (matcher.find()){
					album = new Album();
					iGroupNum = matcher.groupCount();
					for (int iIndex = 1; iIndex <= iGroupNum; iIndex ++){
						switch (iIndex){
							case 1:
								// Spaces are encoded, so "Blue Sky" becomes "Blue%20Sky".
								album.name = 
									matcher.group(iIndex).replaceAll(" ","%20");
								GenUtil.systemPrintln ("album.name = " + album.name);
								break;
							case 2:
								// True only when the type text is "Fold" in any case; "File" gives
								// false.
								album.bIcon =
									matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
								break;
							case 3:
								album.image =
									matcher.group(iIndex);
								break;
							case 4:
								album.category =
									matcher.group(iIndex);
								break;
							default:
								break;
						}					
					}
					mlstAlbums.add(album);
					miTotal ++;
				}
			}
		} 
	}
	
	/**
	 * parse fills only name, bIcon, image and category; the other fields stay at their defaults
	 * here.
	 */
	public class Album
	{
		public String name;
		public boolean bIcon;
		public String category;
		public String image;
		public String mini;
		public String indexurl;
		public long addtime;
	}
}
