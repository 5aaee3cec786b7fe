/*
 * Builds lists of wallpaper albums from an index.xml file, taken from a local cache folder or
 * downloaded from a web root, or made up from the file names in the saved-image folder.
 * getCategories maps the source to a cache path and reads the cached index if it exists. For web
 * sources with no cached index, it downloads the index and saves it there. It then decrypts the
 * bytes with XMEnDecrypt, decodes them as UTF-8 and hands the text to AlbumReturn.parse, which
 * turns each regex match into an Album. getInstance hands out one shared instance.
 */
package com.ixdetix.beach;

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

public class Protocals
{
	public static final String strHomeRootURL = "http://wallpapers.example/wallpaperhd/";
	private static Protocals mProtocals = null;
	
	/**
	 * Creates the instance lazily under the class lock, so every later call returns the same
	 * object.
	 */
	public static Protocals getInstance(){
        synchronized(Protocals.class)
        {
        	if (null == mProtocals)
        	{
        		mProtocals = new Protocals();
        	}
        }
        return mProtocals;
    }

	
	/**
	 * Returns null when the URL is empty or when anything throws, because the catch swallows all
	 * exceptions. A null URL fails at length() inside the try and so also gives null. The connect
	 * timeout is 3 seconds and the read timeout is 6 seconds.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		try {
			// 如果请求为空，则直接返回
			if (strURL.length() > 0) {
				BasicHttpParams httpParams = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 6000);

				// HttpClient 对象
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

				// 获得HTTP POST请求
				HttpPost httpPost = new HttpPost(strURL);

				// 取得HTTP POST返回的数据
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {

		}
		return httpResponse;
	}

	/**
	 * Works like the one-argument version, but sends postparams as a UTF-8 form-encoded body.
	 */
	private HttpResponse executePost(String strURL, List postparams) {
		HttpResponse httpResponse = null;
		try {
			// 如果请求为空，则直接返回
			if (strURL.length() > 0) {
				BasicHttpParams httpParams = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 6000);

				// HttpClient 对象
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

				// 获得HTTP POST请求
				HttpPost httpPost = new HttpPost(strURL);

				// 取得HTTP POST返回的数据
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postparams, "utf-8");
				httpPost.setEntity(entity);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {

		}
		return httpResponse;
	}
		
	/**
	 * Decodes the body as gb2312 and rejoins the lines with "\r\n", so a trailing "\r\n" appears
	 * even when the source had none. Any failure disconnects and returns null.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			String strTmp;
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));

			while ((strTmp = bReader.readLine()) != null)
			{
				html.append(strTmp).append("\r\n");
			}
			

			bReader.close();
			conn.disconnect();
			return html.toString();
		} catch (Exception e)
		{
			if (conn != null)
			{
				conn.disconnect();
			}
			return null;
		}
	}

	// Downloads strURL, saving an encrypted copy to strLocalPath, and returns the plain content as text
	public String downWebContent(String strURL,String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strOut = null;
		// strLocalPath must contain "/", for example "/a/b/index.xml" gives "/a/b". Without one,
		// substring throws here, outside any try, straight to the caller.
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// If the file cannot be opened, fsOutput stays null and the download still runs; the
		// content is returned but not saved.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			int byteread = 0;
			int bytesum = 0;
		
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// getContentLength is -1 when the server sends no length, so the loop then runs to end
			// of stream. With 2500, reads of 1024, 1024 and 452 reach the total and break.
			int downSize = conn.getContentLength(); 
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream= conn.getInputStream();
			
			byte[] buffer = new byte[1024];  
			
	        while ( (byteread = inStream.read(buffer)) != -1){ 
	        	// fileBuffer keeps the plain bytes for the return value, while the file gets the
	        	// output of XMEncryptString.
	        	fileBuffer.write(buffer, 0, byteread);

	        	if (null != fsOutput)
	        	{
							fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
						} else
						{
							GenUtil.systemPrintln("fsOutput is null");
						}
	        	GenUtil.systemPrintln("byteread =" + byteread);
	        	bytesum += byteread;  
	        	if (bytesum == downSize)
	        	{
	        		break;
	        	}
	        } 
	        	
	        if (null != fsOutput)
	        {
	        	fsOutput.flush();
	        	fsOutput.close();
	        }
	        inStream.close();
	        conn.disconnect();
	        if (fileBuffer.size() > 0)
	        {
	        	// Decodes with the platform default charset; an empty body leaves strOut null.
	        	strOut = new String(fileBuffer.toByteArray());
	        }
	        return  strOut;
		} catch (Exception e2)
		{
			// On failure the partly written file is closed and deleted, so no truncated copy is
			// left for later reads.
			if (conn != null)
			{
				conn.disconnect();
			}
			try {
				if (null != fsOutput) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
	/**
	 * Follows the same flow as downWebContent, but writes the bytes to the file unchanged and
	 * returns them as an array, which may be empty.
	 */
	public byte[] getWebContent(String strURL,String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			int byteread = 0;
			int bytesum = 0;
		
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength(); 
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream= conn.getInputStream();
			
			byte[] buffer = new byte[1024];  
			
	        while ( (byteread = inStream.read(buffer)) != -1){ 
	        	fileBuffer.write(buffer, 0, byteread);

	        	if (null != fsOutput)
	        	{
						
						fsOutput.write(buffer, 0, byteread);
						
					} else
					{
						GenUtil.systemPrintln("fsOutput is null");
					}
	        	GenUtil.systemPrintln("byteread =" + byteread);
	        	bytesum += byteread;  
	        	if (bytesum == downSize)
	        	{
	        		break;
	        	}
	        } 
	        	
	        if (null != fsOutput)
	        {
	        	fsOutput.flush();
	        	fsOutput.close();
	        }
	        inStream.close();
	        conn.disconnect();
	        return  fileBuffer.toByteArray();
		} catch (Exception e2)
		{
			if (conn != null)
			{
				conn.disconnect();
			}
			try {
				if (null != fsOutput) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	public Matcher RegMatchSplit(String strContent,String strRegex)
	{
		// Adding the two flags equals OR-ing them because they are distinct bits. The matcher is
		// returned before any search; the caller drives find().
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE + Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
       return matcher;
	}
		
	/**
	 * Uses the default web root and the default cache folder.
	 */
	public List getCategories(String strWebImgRootURL)
	{
		String strRootURL = strHomeRootURL;
		String strRootFold= "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
		
	public List getCategories(String strWebImgRootURL,String strRootURL,String strRootFold)
	{
		String IndexFile = "index.xml";
		Boolean bLocalFile = false;
		String strContent = "";
		String strLocal = "";
		String strType = "";
		// A path containing the app folder counts as local: "SAVEAS" under myimage, "LOCALALBUM"
		// otherwise. Anything else counts as "WEB".
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1)
		{
			strLocal = strWebImgRootURL;
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
			{
				strType = "SAVEAS";	
			} else
			{
				strType = "LOCALALBUM";		
			}
		} else
		{
			// Assumes strWebImgRootURL begins with strRootURL. For example, strHomeRootURL +
			// "nature/" maps to "/sdcard/WPViewernew/cache/nature/". A shorter string makes
			// substring throw.
			String strRelative = strWebImgRootURL.substring(strRootURL.length());
	    strLocal = strRootFold + strRelative;
	    strType = "WEB";
		}
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		byte[] bContent = null;    
		// A cached index always wins, so a web index is fetched only when no local copy exists.
		if (FileUtil.fileExist(strLocal + IndexFile)) 
		{ 
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bLocalFile = true; 
		}
		
		if ((bContent == null) && (strType.equals("WEB")))
		{ 
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile,strLocal +  IndexFile);
			
	  }
		GenUtil.systemPrintln("bContent before = " + bContent);
		if (null != bContent)
		{
			byte[] btBuffers;
			// Cached and freshly downloaded bytes both go through the same decryption. If UTF-8
			// decoding throws, strContent stays "".
			btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		} else
		{
			
			// With no index, "LOCALALBUM" and "WEB" end with empty content and so an empty list.
			// "SAVEAS" instead builds records from the names of files starting with "sm_", in the
			// shape the regex expects, each as type File and category F. listFiles gives null for
			// a missing folder, which is treated as empty.
			if (strType.equals("SAVEAS"))
			{
				GenUtil.systemPrintln("SAVEAS called ");
				strContent = "";
	      File file = new File("/sdcard/WPViewernew/myimage/");
	      
	      File[] filelist = file.listFiles();
	      if (null == filelist) filelist = new File[0];
	      GenUtil.systemPrintln("filelist.length = " + filelist.length);
	      for(int i = 0; i < filelist.length; i++)
	      {
	     		 String strFName = filelist[i].getName();
	     		 GenUtil.systemPrintln("strFName = " + strFName);
	     		 if (strFName.startsWith("sm_"))
	     		 {
	     			 strContent = strContent + "<Name>" +  strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
	     		 }
	      }
			}
		}
		GenUtil.systemPrintln("strContent = " + strContent);

	  // Four lazy groups in a fixed order. Without DOTALL, "." does not cross line breaks, so a
	  // record split over lines does not match.
	  String strRegex ="<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		 AlbumReturn ar = (new AlbumReturn());
		ar.parse(strContent, strRegex);
		// Returns a fresh empty list, never null, when nothing matched or the content was empty.
		return ar.mlstAlbums;
	}

	private String getRelativePath(String strURL,String strRootURL)
	{
		// Assumes strURL starts with strRootURL; it cuts off that many characters.
		return strURL.substring(strRootURL.length());
	}

	/**
	 * As an inner class it needs an enclosing Protocals instance, whose RegMatchSplit it calls.
	 */
	public class AlbumReturn implements Serializable
	{
		 public List mlstAlbums = new ArrayList();
		 public int miTotal = 0;		
		 private void parse(String strContent,String strRegex)
		{
			// Null or empty input returns before clearing, so earlier results and count stay as
			// they were.
			if (null == strContent || strContent.equals("")) return;

			mlstAlbums.clear();
			miTotal = 0;

			Matcher matcher = RegMatchSplit(strContent,strRegex);
	    // Each match adds one Album, so after parsing miTotal equals the size of mlstAlbums.
	    while (matcher.find()) {
	     	Album album = new Album();
	     	int iIndex;
	      int iGroupNum = matcher.groupCount();

	     	for (iIndex = 1;iIndex <= iGroupNum;iIndex++)
	     	{
	     		switch (iIndex)
	     		{
				case 1: //Name
					// Spaces become %20 so the name can be joined onto a URL, for example "Blue
					// Sky" becomes "Blue%20Sky".
					album.name = matcher.group(iIndex).replaceAll(" ", "%20");
					GenUtil.systemPrintln("album.name = " + album.name);
					break;
				case 2: //type
					// Only "Fold", in any case, sets bIcon; "File" or any other type leaves it
					// false.
					album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold") ? true:false;
					break;
				case 3:
					album.image = matcher.group(iIndex);
					break;
				case 4:
					album.category = matcher.group(iIndex);
					break;
				default:
					break;
				}
			}
	    	mlstAlbums.add(album);
	    	miTotal++;
	    }
		}
	}
	
	/**
	 * parse fills only bIcon, name, image and category; mini, indexurl and addtime keep their
	 * defaults.
	 */
	public class Album
	{
		public boolean bIcon ;
		public String category;
		public String image;
		public String name;
		public String mini;
		public String indexurl;
		public long addtime;
	}

}
