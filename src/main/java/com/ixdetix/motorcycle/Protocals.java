/*
 * Builds album lists from an index file that is cached on local storage, and offers HTTP helpers
 * for fetching pages and files. getCategories works out a local folder for the given root. It
 * reads index.xml from that folder, or downloads it through getWebContent(url, path), which saves
 * the raw bytes there. The bytes then go through XMEnDecrypt.XMDecryptString and UTF-8 decoding.
 * AlbumReturn.parse matches Name/Type/CoverImg/Category records with a regex and turns each one
 * into an Album. One shared instance comes from getInstance.
 */
package com.ixdetix.motorcycle;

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
	 * Web index URLs must start with this root, because getRelativePath only drops this many
	 * leading characters.
	 */
	public final static String strHomeRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	private static Protocals mProtocals = null;
	/**
	 * Creates the instance on first use while holding the class lock, so two threads making the
	 * first call at the same time still get one object.
	 */
	public static Protocals getInstance(){
		synchronized(Protocals.class){
			if(mProtocals == null){
				mProtocals = new Protocals();
			}
		}
		return mProtocals;
	}
	
	/**
	 * Sends a POST with no body, with a 3 s connect timeout and a 6 s read timeout. Returns null
	 * for an empty URL or on any exception, and builds a new client on every call.
	 */
	private HttpResponse executePost(String strURL){
		HttpResponse httpResponse = null;
		try{
			if(strURL.length()>0){
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
		}catch(Exception e){
			httpResponse = null;
		}
		return httpResponse;
	}
	
	/**
	 * Same as the body-less overload, but posts data as a UTF-8 form body; UrlEncodedFormEntity
	 * expects the list to hold NameValuePair items.
	 */
	private HttpResponse executePost(String strURL, List data){
		HttpResponse httpResponse = null;
		try{
			if(strURL.length()>0){
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(data, "utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		}catch(Exception e){
			httpResponse = null;
		}
		
		return httpResponse;
	}
	
	/**
	 * 功能：读取网页内容
	 * @param strURL 
	 * @return 网页内容
	 */
	public String getWebContent(String strURL) {
		// Reads the response as gb2312 line by line and adds "\r\n" after every line, including
		// the last, so "a\nb" becomes "a\r\nb\r\n". Any failure disconnects and returns null.
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "gb2312"));
			String strTmp = "";
			while((strTmp = bReader.readLine())!=null){
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			return html.toString();
		}catch(Exception e){
			if(conn != null){
				conn.disconnect();
			}
			return null;
		}
	}
	
	/**
	 * strLocalPath must contain a "/", because the parent folder is the text before the last one;
	 * without it, substring throws before anything is downloaded.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strOut = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;;
		try {
			StringBuffer sb = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			// A missing Content-Length (-1) jumps to the catch block, which deletes the local file
			// and returns null.
			if(downSize < 0){
				throw new IOException("content length unknown");
			}
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024]; 
			int bytesum = 0; 
			int byteread = 0; 
			// Reads in 1024-byte chunks and stops once downSize bytes are counted, cutting the
			// last chunk short. For example, with downSize 2500 and full reads, the chunks are
			// 1024, 1024 and then 452.
			while (bytesum < downSize && (byteread=inStream.read(buffer)) != -1) { 
				if(byteread > downSize - bytesum){
					byteread = downSize - bytesum;
				}
				fileBuffer.write(buffer, 0, byteread);
				// The file gets the first byteread bytes of XMEncryptString applied to the whole
				// buffer, while fileBuffer keeps the raw bytes.
				if(fsOutput != null)
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				else
					GenUtil.systemPrintln("fsOutput is null");
				GenUtil.systemPrintln("byteread ="+byteread);
				bytesum += byteread; 
			}
			// The output stream is flushed and closed on the success path; the failure path
			// also closes it.
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();
			// Decodes with the platform default charset; returns null when the length was 0 and
			// nothing was read.
			if(fileBuffer.size()>0)
				strOut = new String(fileBuffer.toByteArray());
			return strOut;
		}catch(Exception e){
			// Deleting the file after a failure means no partial file is left for a later read.
			if(conn != null){
				conn.disconnect();
			}
			try {
				if(fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	
	/**
	 * Same download loop as downWebContent, but the file gets the raw bytes. getCategories uses
	 * this to cache index.xml.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;;
		try {
			StringBuffer sb = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			if(downSize < 0){
				throw new IOException("content length unknown");
			}
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024]; 
			int bytesum = 0; 
			int byteread = 0; 
			while (bytesum < downSize && (byteread=inStream.read(buffer)) != -1) { 
				if(byteread > downSize - bytesum){
					byteread = downSize - bytesum;
				}
				fileBuffer.write(buffer, 0, byteread);
				if(fsOutput != null)
					fsOutput.write(buffer, 0, byteread);
				else
					GenUtil.systemPrintln("fsOutput is null");
				GenUtil.systemPrintln("byteread ="+byteread);
				bytesum += byteread; 
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();
			// Returns an empty array when the server reports a length of 0.
			return fileBuffer.toByteArray();
		}catch(Exception e){
			if(conn != null){
				conn.disconnect();
			}
			try {
				if(fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Compiles the pattern on every call and returns a matcher that has not matched yet; callers
	 * step through it with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex){
		Pattern p = Pattern.compile(strRegex,
				Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
		Matcher m = p.matcher(strContent);
		return m;
	}
	
	public List getCategories(String strWebImgRootURL){
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	
	/**
	 * Three kinds of source. A path under /sdcard/WPViewernew/myimage/ is SAVEAS, any other path
	 * under /sdcard/WPViewernew/ is LOCALALBUM, and both are used as the folder directly. Anything
	 * else is WEB, so strHomeRootURL + "cars/" maps to "/sdcard/WPViewernew/cache/cars/" with the
	 * default root folder.
	 */
	public List getCategories(String strWebImgRootURL, 
			String strRootURL, 
			String strRootFold){
		String IndexFile = "index.xml";
		Boolean bLocalFirst = false;

		String strLocal = "";
		String strType = "WEB";
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1){
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
				strType = "SAVEAS";
			} else {
				strType = "LOCALALBUM";
			}
		} else {
			String strRelative = getRelativePath(strWebImgRootURL,strRootURL);
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);

		String strContent = "";   //转换成xml的html内容
		byte[] bContent = null;
		// An index.xml found in the folder is used for every type, so a cached WEB index is never
		// downloaded again.
		if(FileUtil.fileExist(strLocal + IndexFile)){  //本地有
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bLocalFirst = true;
		}
		// Only WEB sources download. The file is written to the same path that is checked above,
		// which serves later calls from the cache.
		if(bContent == null && strType.equals("WEB")){ //本地没有下载，下载到本地
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile,
					strLocal + IndexFile);
		}
		GenUtil.systemPrintln("bContent before = " + bContent );
		if(bContent != null){
			// Cached and downloaded bytes both pass through XMDecryptString, so the file on disk
			// holds the bytes exactly as the server sent them.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent); //解密
			try {
				strContent = new String(btBuffers,
						0, btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		}else if(strType.equals("SAVEAS")){  // 来自myimage
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
		    // listFiles returns null when the folder is missing or unreadable, which is treated
		    // as an empty folder.
		    File[] filelist = file.listFiles();
		    if(filelist == null)
		    	filelist = new File[0];
		    GenUtil.systemPrintln("filelist.length = " + filelist.length);
		    for (int i = 0; i < filelist.length; i++){
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if(strFName.startsWith("sm_")){
					strContent += "<Name>" + strFName + "</Name><Type>File</Type>"
						+ "<CoverImg></CoverImg><Category>F</Category>";
				}
		    }
		}
		GenUtil.systemPrintln("strContent = " + strContent);
		// The four tags must sit next to each other with no whitespace between them. Without
		// DOTALL, "." does not match a newline, so a record split across lines does not match.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type>"
			+ "<CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
        // Empty content leaves the list empty, because parse returns early.
        AlbumReturn ar = new AlbumReturn();
        ar.parse(strContent, strRegex);
        return ar.mlstAlbums;
	}
	 
	/**
	 * 功能：转换绝对路径为相对路径
	 * @param strURL     http://localhost/rock/1/1/index.html
	 * @param strRootURL http://localhost/rock/
	 * @return           1/1/index.html
	 */
	private String getRelativePath(String strURL, String strRootURL){
		return strURL.substring(strRootURL.length());
	}
	
	/**
	 * parse sets only name, bIcon, image and category; mini, indexurl and addtime keep their
	 * defaults here.
	 */
	public class Album {
		public String name;
		public String mini;
		public String image;
		public String indexurl;
		public String category;
		public boolean bIcon;
		public long addtime;
	}
	
	/**
	 * Inner non-static class, so it needs an outer Protocals instance; parse calls that instance's
	 * RegMatchSplit.
	 */
	public class AlbumReturn implements Serializable{
		public List mlstAlbums = new ArrayList();
        public int miTotal = 0;
        
        private void parse(String strContent, String strRegex){
        	// Null or empty content returns before clear(), so the list keeps its earlier
        	// contents; otherwise the list and the count are reset before matching.
        	if(null == strContent || strContent.equals("")) return;
            mlstAlbums.clear();
            miTotal = 0;
            Matcher m = RegMatchSplit(strContent, strRegex);
            while(m.find()){
	            Album album = new Album();
	            int iGroupNum = m.groupCount();
	            // Each group index maps to one field. A regex with fewer groups leaves the later
	            // fields unset, and groups beyond the fourth are ignored.
	            for(int iIndex=1;iIndex<=iGroupNum;iIndex++){
	            	switch(iIndex){
	            	    case 1:
	            	    	// Spaces become "%20", so "My Pics" is stored as "My%20Pics".
	            	    	album.name = m.group(iIndex).replaceAll(" ", "%20");
	            	    	GenUtil.systemPrintln("album.name = " + album.name);
	            	    	break;
	            	    case 2: 
	            	    	// bIcon is true only when Type equals "Fold", ignoring case; "File"
	            	    	// records get false.
	            	    	album.bIcon = m.group(iIndex).toString().equalsIgnoreCase("Fold");
	            	    	break;
	            	    case 3:
	            	    	album.image = m.group(iIndex);	
	            	    	break;
	            	    case 4:
	            	    	album.category = m.group(iIndex);
	            	    	break;
	    	    	}	
	            }
	            mlstAlbums.add(album);	
	            miTotal++;
            }
        }
	}
}
