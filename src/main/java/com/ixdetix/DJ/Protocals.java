/*
 * Fetches content over HTTP, optionally saving it to local files, and turns album index text into
 * lists of Album objects. getCategories picks a local folder for a root URL and reads a cached
 * index.xml, or downloads it through getWebContent. It then passes the bytes through
 * XMEnDecrypt.XMDecryptString and hands the UTF-8 text to AlbumReturn.parse, which walks the
 * matcher from RegMatchSplit. One shared instance comes from getInstance, and besides that
 * instance the class keeps no mutable state.
 */
package com.ixdetix.DJ;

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
	 * Lazily created singleton, guarded by the class lock in getInstance.
	 */
	private static Protocals mProtocals = null;
	/**
	 * The first call creates the instance under the lock, and every later call returns that same
	 * object.
	 */
	public static Protocals getInstance() {
		synchronized(Protocals.class) {
			if(mProtocals == null)
				mProtocals = new Protocals();
			return mProtocals;
		}
	}
	
	/**
	 * Gives the connect attempt 3000 ms and each socket read 6000 ms. It returns null for an empty
	 * URL, and also on any exception, including a null URL.
	 */
	private HttpResponse executePost(String strURL){
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}
	
	/**
	 * Same as the bodyless overload, but sends the list as a UTF-8 form-encoded body.
	 */
	private HttpResponse executePost(String strURL, List list) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {	
				BasicHttpParams bhParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(list,"utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}
	
	/**
	 * Decodes the response as gb2312 and re-joins the lines with CRLF, so the result always ends
	 * in "\r\n" when anything was read. It returns null on any exception.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();  
			URL url = new URL(strURL);  
			conn = (HttpURLConnection) url.openConnection(); 
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
			String strTmp;
			while (true) {
				strTmp = bReader.readLine();
				if (strTmp == null) {
					break;
				}
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			return html.toString();
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
	
	/**
	 * Streams the response into memory and into strLocalPath, then returns the bytes as a String
	 * in the platform default charset, or null if nothing arrived.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
	    FileOutputStream fsOutput = null;
		// strLocalPath must contain a slash; without one, lastIndexOf gives -1 and substring
		// throws before the try blocks.
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the file cannot be opened, fsOutput stays null and the download still runs, only into
		// memory.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();  
			URL url = new URL(strURL);  
			conn = (HttpURLConnection) url.openConnection(); 
			conn.setDoOutput(true);
			
			int down_size = conn.getContentLength();
			ByteArrayOutputStream FileBuffer = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();
			
            byte[] buffer = new byte[1024];
            
            int byteread = 0; 
            int bytesum = 0;
			// Reading stops at end of stream or once bytesum equals the Content-Length. For
			// example, a 2500-byte reply read as 1024, 1024 and 452 stops right after the third
			// read.
			while ((byteread = inStream.read(buffer)) != -1) {
				FileBuffer.write(buffer, 0, byteread);
				
            	if (fsOutput != null){
            		// The whole 1024-byte buffer goes through XMEnDecrypt.XMEncryptString, and
            		// only the first byteread bytes of its result are written.
            		fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
            	}else{
            		GenUtil.systemPrintln("fsOutput is null");
            	}
            	
               	bytesum += byteread;
            	GenUtil.systemPrintln("byteread =" + byteread);	
            	if(bytesum == down_size)
            		break;
            
           }
			if (fsOutput != null) {
				fsOutput.close();
			}
			inStream.close();
			
			conn.disconnect();
			String strOut = null;
			if (FileBuffer.size() > 0) {
				strOut = new String(FileBuffer.toByteArray());
			}
			return strOut;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (fsOutput != null) {
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Same download flow as downWebContent, but writes the raw bytes and returns them as a byte
	 * array. That array is empty rather than null when the body was empty.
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
		
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();  
			URL url = new URL(strURL);  
			conn = (HttpURLConnection) url.openConnection(); 
			conn.setDoOutput(true);
			
			int down_size = conn.getContentLength();
			ByteArrayOutputStream FileBuffer = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();
			
            byte[] buffer = new byte[1024];
            
            int byteread = 0; 
            int bytesum = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				FileBuffer.write(buffer, 0, byteread);
				
            	if (fsOutput != null)
            		fsOutput.write(buffer, 0, byteread);
            	else
            		GenUtil.systemPrintln("fsOutput is null");
            	
               	bytesum += byteread;
            	GenUtil.systemPrintln("byteread =" + byteread);	
            	if(bytesum == down_size)
            		break;
            
           }
			if (fsOutput != null) {
				fsOutput.close();
			}
			inStream.close();
			
			conn.disconnect();
			return FileBuffer.toByteArray();
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (fsOutput != null) {
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}	
	
	/**
	 * Returns an unstarted matcher, so callers must drive it with find(). Both flags are distinct
	 * bits, so adding them equals OR-ing them.
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex,Pattern.CASE_INSENSITIVE + Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}	
	
	/**
	 * Uses strHomeRootURL as the root and the fixed cache folder as the local base.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	
	/**
	 * A path under /sdcard/WPViewernew/ is read in place, as SAVEAS when it is inside myimage and
	 * as LOCALALBUM otherwise. Anything else is a WEB URL.
	 */
	public List getCategories(String strWebImgRootURL,String strRootURL,String strRootFold) {
		String IndexFile = "index.xml";
		Boolean bSavePath = false;
		String strLocal = null;
		String strType =  "WEB";
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1){
			bSavePath = true;
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
				strType = "SAVEAS";
			else
				strType = "LOCALALBUM";
		}
		else{
			// For example, strHomeRootURL + "nature/" maps to "/sdcard/WPViewernew/cache/nature/".
			String strRelative = getRelativePath(strWebImgRootURL,strRootURL);
			strLocal = strRootFold + strRelative;
		}
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		String strContent = "";
		byte[] bContent = null;
		// A cached index.xml always wins over the network.
		if (FileUtil.fileExist(strLocal + IndexFile)) {
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bSavePath = true;
		}
		
		// Only the WEB type downloads. getWebContent both saves index.xml into the cache folder
		// and returns its bytes.
		if(bContent == null && strType.equals("WEB") == true){
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile,
					strLocal + IndexFile);
		}
		GenUtil.systemPrintln("bContent before = " + bContent);
		
		if(bContent != null){
			// Cached and downloaded bytes both go through XMDecryptString before UTF-8 decoding.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			
			try {
				strContent = new String(btBuffers, 0, btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		}
		else if(strType.equals("SAVEAS") == true){
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			
			// SAVEAS with no index builds entries from the folder listing instead.
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			// listFiles returns null when the folder is missing; it is then treated as empty.
			if (filelist == null)
				filelist = new File[0];
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for(int i = 0; i < filelist.length; i ++){
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				// Only files whose names start with "sm_" become entries, each typed File so that
				// parse leaves bIcon false.
				if(strFName.startsWith("sm_")){
					strContent += "<Name>" +  strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}
			}
		}
		
    	
		GenUtil.systemPrintln("strContent = " + strContent);
		// The four groups are name, type, cover image and category, in that order, and parse
		// relies on that order.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent,strRegex);
		
		return ar.mlstAlbums;
	}
	
	/**
	 * Assumes strURL starts with strRootURL and drops that many leading characters. A shorter
	 * strURL throws.
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}
	
	public class AlbumReturn implements Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		/**
		 * Null or empty content returns early and leaves the list as it was, which is empty for a
		 * new AlbumReturn.
		 */
		private void parse(String strContent, String strRegex) {
			if ((strContent == null) || (strContent.equals(""))) {
				return;
			}
			mlstAlbums.clear();
			miTotal = 0;
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			Album album; 
			// Each match becomes one Album and raises miTotal by one, so miTotal equals the list
			// size after parse.
			while (matcher.find()) {
				album = new Album();
				int iGroupNum = matcher.groupCount();
				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						// Spaces in the name become %20.
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// bIcon is true only when the type reads "Fold", in any case.
						album.bIcon = matcher.group(iIndex).toString()
								.equalsIgnoreCase("Fold");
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
	/**
	 * parse fills only category, name, image and bIcon; the other fields keep their defaults.
	 */
	public class Album {
		public String category;
		public String name;
		public String image;
		public String mini;
		public boolean bIcon;
		public long addtime;
		public String indexurl;
	}
	
	/**
	 * Default web root. getRelativePath strips this prefix to build the cache subfolder.
	 */
	public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";
}
