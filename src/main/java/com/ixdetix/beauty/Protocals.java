/*
 * Lists album categories and downloads web content into a local cache. getCategories decides
 * whether a root path is a web URL, a saved-image folder or a local album. It reads a cached
 * index.xml, or downloads one through getWebContent(url, path). It then passes the bytes through
 * XMEnDecrypt.XMDecryptString and decodes them as UTF-8. Saved-image folders with no index get
 * records built from file names instead. AlbumReturn.parse then turns each regex match into an
 * Album. One shared instance is handed out by getInstance.
 */
package com.ixdetix.beauty;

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
	 * getCategories(String) passes this as strRootURL. Its length is cut from the front of a web
	 * URL to build the relative cache path.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-demo.example/wallpaperhd/";

	private static Protocals mProtocals = null;
	/**
	 * The null check runs inside the class lock, so concurrent first calls create only one
	 * instance, and every later call returns it.
	 */
	public static Protocals getInstance() {
		synchronized (Protocals.class) {
			if (mProtocals == null) {
				mProtocals = new Protocals();
			}
		}
		return mProtocals;
	}

	/**
	 * Sends a POST with no body, a 3000 ms connect timeout and a 6000 ms read timeout. Any
	 * exception is swallowed, so the result is null for an empty URL or for any failure.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
	    try {
	        if (strURL.length() > 0) {  
	            BasicHttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
	            HttpConnectionParams.setSoTimeout(httpParameters, 6000);
	                
	            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	            HttpPost httpPost = new HttpPost(strURL);
	            httpResponse = httpClient.execute(httpPost);
	        }
	    } catch (Exception e) {
	    }
	        
	    return httpResponse;
	}

	/**
	 * Same as the one-argument form, but listParams is form-encoded as UTF-8 and sent as the
	 * request body.
	 */
	private HttpResponse executePost(String strURL, List listParams) {
		HttpResponse httpResponse = null;
	    try {
	        if (strURL.length() > 0) {  
	            BasicHttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
	            HttpConnectionParams.setSoTimeout(httpParameters, 6000);

	            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	            HttpPost httpPost = new HttpPost(strURL);
	            UrlEncodedFormEntity efe = new UrlEncodedFormEntity(listParams, "utf-8");
	            httpPost.setEntity(efe);
	            httpResponse = httpClient.execute(httpPost);
	        }
	    } catch (Exception e) {
	    }
	        
	    return httpResponse;
	}

	/**
	 * Decodes the whole response as gb2312 and appends "\r\n" after every line, including the
	 * last. Any exception closes the connection and returns null.
	 */
	public String getWebContent(String strURL)
	{
		HttpURLConnection conn = null;
		try
		{
		    String strTmp;
		    StringBuffer html = new StringBuffer();

		    URL url = new URL(strURL);
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setDoOutput(true);
		    BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));

		    while ((strTmp = bReader.readLine()) != null)
		    {
		    	html.append(strTmp).append("\r\n");
		    }

		    bReader.close();
		    conn.disconnect();
		    return html.toString();
		}
		catch (Exception e)
		{
			if(conn != null)
			{
				conn.disconnect();				
			}
		    return null;
		}
	}

	/**
	 * Creates the parent folder, taken as the text before the last '/', so a path with no '/'
	 * throws before any download starts. The file receives the transformed bytes, the memory copy
	 * keeps the raw bytes, and the raw bytes are returned decoded with the platform charset.
	 * Nothing read gives null.
	 */
	public String downWebContent(String strURL, String strLocalPath) 
	{
		FileOutputStream fsOutput = null;
		
		String strOut = null;
	    String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
	    try {
	    	FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	    try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try
		{
			StringBuffer html = new StringBuffer();
			
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			
			// getContentLength is -1 when the server gives no length. The clamp and the early
			// break are then skipped, and reading goes on until the stream ends.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();
	   
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			int byteread = 0;
		   
			while ((byteread = inStream.read(buffer)) != -1) 
			{	
				// Keeps the total from passing the declared length. For example, with downSize
				// 2500, bytesum 2048 and a 1024-byte read, byteread becomes 452 and the total ends
				// at 2500.
				if(downSize >= 0 && byteread > downSize - bytesum)
				{
					byteread = downSize - bytesum;
				}
				fileBytes.write(buffer, 0, byteread);
			   
				if(fsOutput != null)
				{
					
					// XMEncryptString is applied to the whole 1024-byte buffer, and only its first
					// byteread bytes are written to the file.
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				}
				else
				{
					GenUtil.systemPrintln("fsOutput is null");
				}

				GenUtil.systemPrintln("byteread =" + byteread);

				bytesum += byteread; //读的总数
			
				// Stops once the declared length is reached, without waiting for the end of the
				// stream.
				if(bytesum == downSize)
				{
					break;
				}
			}
		   	    
			fsOutput.flush();
			fsOutput.close();
			inStream.close();

			conn.disconnect();

			byte[] fileBuffer = fileBytes.toByteArray();
			if(fileBuffer.length > 0)
			{
				strOut = new String(fileBuffer);
			}
			
			return strOut;
		}
		catch (Exception e)
		{						
			if(conn != null)
			{
				conn.disconnect();				
			}
			try {
				// fsOutput may be null if opening failed, so it is closed only when it was opened.
				if(fsOutput != null)
				{
					fsOutput.close();
				}
			
				// Deleting the partial file means a later fileExist check in getCategories will
				// not pick up a truncated cache file.
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		    return null;
		}
	}
	
	/**
	 * Downloads strURL and writes the raw bytes to strLocalPath. It returns the same bytes, which
	 * may be an empty array, or null on failure after deleting the file. getCategories uses it to
	 * fill the cache, so a fresh download and a later cache read give identical bytes.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) 
	{
	    String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
	    try {
	    	FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		FileOutputStream fsOutput = null;
	    try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try
		{
			StringBuffer html = new StringBuffer();
			
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();
	   
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			int byteread = 0;
		   
			while ((byteread = inStream.read(buffer)) != -1) 
			{	
				if(downSize >= 0 && byteread > downSize - bytesum)
				{
					byteread = downSize - bytesum;
				}
				fileBytes.write(buffer, 0, byteread);
			   
				if(fsOutput != null)
				{
					fsOutput.write(buffer, 0, byteread);
				}
				else
				{
					GenUtil.systemPrintln("fsOutput is null");
				}

				GenUtil.systemPrintln("byteread =" + byteread);

				bytesum += byteread; //读的总数
			
				if(bytesum == downSize)
				{
					break;
				}
			}
		   	    
			fsOutput.flush();
			inStream.close();

			conn.disconnect();

			fsOutput.close();
			return fileBytes.toByteArray();
		}
		catch (Exception e)
		{
						
			if(conn != null)
			{
				conn.disconnect();				
			}
			try {
				if(fsOutput != null)
				{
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
	 * Compiles the pattern on every call, case-insensitive and multiline. The caller walks the
	 * matches with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex)
	{		
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE); 
		
		Matcher matcher	= pattern.matcher(strContent);			
		return matcher;
	}
	
	/**
	 * One parsed record. parse sets only name, bIcon, image and category, so indexurl, mini and
	 * addtime keep their defaults.
	 */
	public class Album
	{
	    public String name;
	    public String indexurl;	    
	    public String image;
	    public String mini;
	    public String category;
	    public boolean bIcon;
	    public long addtime;
	}
		
	/**
	 * An inner, non-static class, so it needs an enclosing Protocals instance. Its parse calls
	 * that instance's RegMatchSplit.
	 */
	public class AlbumReturn implements Serializable
	{			
		//总共的数量
		public int miTotal;
		
		//相册列表
		public List mlstAlbums;
		
		public AlbumReturn()
		{
			mlstAlbums = new ArrayList();
			miTotal = 0;
		}
		/**
		 * Null or empty content leaves the list empty and miTotal at 0. Otherwise each match
		 * yields one Album, with groups 1 to 4 mapped by position; any further groups are ignored.
		 */
		private void parse(String strContent, String strRegex)
		{
			if(strContent != null && !strContent.equals(""))
			{	 
			    Matcher matcher	= null;
			    int iIndex = 0;
			    int iGroupNum = 0;
			    	
			    mlstAlbums.clear();
			    	
			    matcher = RegMatchSplit(strContent, strRegex);	 	    
			    	
			    miTotal = 0;

			    Album album; 
			    while(matcher.find())
			    {
			    	album	= new Album();
			    		
			        iIndex = 0;
			        iGroupNum = matcher.groupCount();
			        while (++iIndex <= iGroupNum)
				    {
			        	switch(iIndex)
			        	{
					        case 1:
					        	// Spaces become %20. For example, "Blue Sky" becomes "Blue%20Sky".
					        	album.name = matcher.group(iIndex).replaceAll(" ", "%20");
					        	GenUtil.systemPrintln("album.name = " + album.name);
					        	break;
					        case 2:
					        	// bIcon is true only when the type group equals "Fold", ignoring
					        	// case. Entries built for SAVEAS use "File", so they get false.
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
			        
			        miTotal++;
			    }	 
			}
		}
	}
	
	/**
	 * Uses the class root URL and a fixed cache folder on the SD card.
	 */
	public List getCategories(String strWebImgRootURL)
	{
		String strRootURL = Protocals.strHomeRootURL; 
		String strRootFold = "/sdcard/WPViewernew/cache/"; 

		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	
	/*
	 * 从Web端获取相册分类
	 * 先从本地缓冲区读取
	 * 如果找不到再从Web端读取
	 * 成功获取后保存在本地缓冲区中
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold)
	{
		// The type is WEB, SAVEAS or LOCALALBUM. Only WEB ever downloads. LOCALALBUM with no
		// index.xml and SAVEAS with an empty folder both end with an empty content string, which
		// parses to an empty list.
		String IndexFile = "index.xml";
		Boolean bLocal = false;

		String strType; //is save as, has no local data
		String strLocal = "";
	    
		// A path that contains the app's SD folder is used as is. For a web URL equal to
		// strHomeRootURL + "cats/", strLocal becomes "/sdcard/WPViewernew/cache/cats/".
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1)
		{
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
			{
				strType = "SAVEAS";				
			}
			else
			{
				strType = "LOCALALBUM";
			}
			//从SD卡上读取			
		}
		else
		{			
			// getRelativePath drops the first strRootURL.length() characters without checking the
			// prefix. A URL shorter than the root throws.
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);

			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}

		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		String strContent = "";
		byte bContent[] = null; 

		//先去本地缓冲中看
		if(FileUtil.fileExist(strLocal + IndexFile))
		{
			bContent = FileUtil.readFile(strLocal + IndexFile);				
			bLocal = true;
		}

		if(bContent == null && strType.equals("WEB"))
		{
			//去取网络
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}
	      
			// Writes index.xml into the cache and returns the same bytes, so the next call takes
			// the cached branch.
			bContent = this.getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);				
		}
		
		GenUtil.systemPrintln("bContent before = " + bContent);

		if(bContent != null)
		{	
			byte btBuffers[];
			// Cached and downloaded bytes both go through XMDecryptString before UTF-8 decoding.
			btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			
		    try {
		    	strContent = new String (btBuffers, 0, btBuffers.length,"utf-8");
		    } catch (UnsupportedEncodingException e) {
		    	e.printStackTrace();
		    }

			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		}
		else if(strType.equals("SAVEAS"))
		{
			GenUtil.systemPrintln("SAVEAS called ");
			
			//从某个目录读出文件列表。
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			
			// listFiles returns null when the folder is missing or is not a directory. That case
			// is treated as an empty folder.
			File filelist[] = file.listFiles();
			if(filelist == null)
			{
				filelist = new File[0];
			}
			
			GenUtil.systemPrintln("filelist.length = " + filelist.length);

			for(int i = 0; i < filelist.length; i++)
			{
				String strFName = filelist[i].getName();
				
				GenUtil.systemPrintln("strFName = " + strFName);
				
				// Only thumbnails whose names start with "sm_" become records. They are built with
				// the same tag layout the regex expects, so parse reads them like index.xml
				// entries.
				if(strFName.startsWith("sm_"))
				{
					//是缩略图
					strContent += "<Name>" + strFName + "</Name><Type>File</Type>" +
					"<CoverImg></CoverImg>" +
					"<Category>F</Category>";
				}
			}
		}
		
		GenUtil.systemPrintln("strContent = " + strContent);
		
		// The groups are non-greedy, so the four tags of one record must sit next to each other
		// with no whitespace between them. Groups 1 to 4 feed cases 1 to 4 in parse.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type>" +
		"<CoverImg>(.*?)</CoverImg>" +
		"<Category>(.*?)</Category>";		
		
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
				
		return ar.mlstAlbums;
	}
	
	private String getRelativePath(String strURL, String strRootURL)
	{
		String strRelative = strURL.substring(strRootURL.length());

		return strRelative;
	}
}
