/*
 * Fetches wallpaper catalog data over HTTP, caches it under /sdcard/WPViewernew/cache/, and turns
 * index.xml records into Album objects. getCategories picks a local path for the requested folder.
 * It then reads a cached index.xml or downloads one through the byte-returning getWebContent,
 * passes the bytes through XMEnDecrypt.XMDecryptString, and hands the UTF-8 text to
 * AlbumReturn.parse, which extracts Name/Type/CoverImg/Category groups via RegMatchSplit. Both
 * file-download methods share one read loop that copies each 1024-byte chunk to memory and to a
 * local file, deleting that file if the transfer throws.
 */
package com.ixdetix.horse;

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
	 * Prefix that getRelativePath strips from web URLs; URLs given to the one-argument
	 * getCategories are expected to start with it.
	 */
	public final static String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";

	private static Protocals mProtocals = null;

	/**
	 * Lazily creates the shared instance; locking on the class object keeps two threads from each
	 * building one on the first call.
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
	 * Sends a bodiless POST with a 3 s connect and 6 s read timeout; returns null for an empty URL
	 * or when anything throws, so callers must null-check.
	 */
	private HttpResponse executePost(String strURL) {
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

	private HttpResponse executePost(String strURL, List list) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(list, "utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}

	/**
	 * Reads the whole response as GB2312 text, appending \r\n after every line including the last;
	 * returns null on any failure rather than a partial page.
	 */
	public String getWebContent(String strURL) {
		String strOut = null;
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));
			String strTmp;
			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			strOut = html.toString();
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();
		}
		return strOut;
	}

	/**
	 * Writes each chunk to strLocalPath after passing it through XMEncryptString, and returns the
	 * raw body decoded with the platform default charset, or null if the body was empty or the
	 * transfer failed.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		String strOut = null;
		HttpURLConnection conn = null;
		FileOutputStream fsOutput = null;
		InputStream inStream = null;
		// strLocalPath must contain '/': otherwise lastIndexOf returns -1 and substring throws
		// before any try block. For "/sdcard/a/b.jpg" the folder is "/sdcard/a".
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the file can't be opened, the download still runs and its result is returned; only
		// the disk write is skipped.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			int byteread = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null) {
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
				// Content-Length is -1 when unknown, so then only end of stream ends the loop;
				// otherwise it stops once that many bytes arrive, e.g. a 2500-byte body ends after
				// reads of 1024, 1024 and 452.
				if(downSize > 0 && bytesum >= downSize)
					break;
			}
			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			byte[] fileBytes = fileBuffer.toByteArray();
			if(fileBytes.length > 0)
				strOut = new String(fileBytes);
			
		} catch (Exception e) {
			if (conn != null) 
				conn.disconnect();
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
				if (inStream != null)
					inStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return strOut;
	}

	/**
	 * Same download loop as downWebContent but stores bytes unchanged and returns them; the array
	 * is empty for a zero-byte body and null on failure. getCategories uses this to fill its
	 * index.xml cache.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		byte[] strOut = null;
		HttpURLConnection conn = null;
		FileOutputStream fsOutput = null;
		InputStream inStream = null;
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
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			int byteread = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null) {
					fsOutput.write(buffer, 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
				if(downSize > 0 && bytesum >= downSize)
					break;
			}
			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			strOut = fileBuffer.toByteArray();
			
		} catch (Exception e) {
			if (conn != null) 
				conn.disconnect();
			try {
				if (fsOutput != null)
					fsOutput.close();
				// Removing the partial file matters because getCategories treats any existing
				// index.xml as a valid cache.
				FileUtil.delFile(strLocalPath);
				if (inStream != null)
					inStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return strOut;
	}

	/**
	 * Drops the first strRootURL.length() characters without checking the prefix; with root
	 * ".../wallpaperhd/" and URL ".../wallpaperhd/cars/" it yields "cars/".
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}	
	
	/**
	 * Compiles strRegex case-insensitively with ^ and $ matching at line breaks and returns an
	 * unstarted matcher that callers drive with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}

	public List getCategories(String strWebImgRootURL) {
		String strRootURL =	Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL,	strRootURL, strRootFold);
	}
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
		String strType = "WEB";
		String IndexFile = "index.xml";
		String strLocal;
		Boolean bDownloadSelf = false;
		// Paths already under /sdcard/WPViewernew/ are read in place; only WEB sources are ever
		// downloaded below.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1){
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1){
				strType = "SAVEAS";
			}else{
				strType = "LOCALALBUM";
			}
		}else{
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			// E.g. strHomeRootURL + "cars/" maps to /sdcard/WPViewernew/cache/cars/, so the index
			// is .../cars/index.xml. strWebImgRootURL should end with '/' because IndexFile is
			// appended directly.
			strLocal = strRootFold + strRelative;
		}
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		String strContent = "";
		byte[] bContent = null;

		// A cached index always wins over the network, so an existing file stays in use until it
		// is removed.
		if(FileUtil.fileExist(strLocal + IndexFile)){
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bDownloadSelf = true;
		}
		if(bContent == null && strType.equals("WEB")){
			try{
				FileUtil.createFolder(strLocal+"/");
			}catch(Exception e){
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);
		}
		
		GenUtil.systemPrintln("bContent before = " + bContent);
		// Cached and freshly downloaded indexes go through the same decrypt step before UTF-8
		// decoding.
		if(bContent != null){
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		}else if(strType.equals("SAVEAS")){
			GenUtil.systemPrintln("SAVEAS called ");
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();  
			if (filelist == null)
				filelist = new File[0];
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
	        for (int i = 0; i < filelist.length; i++) {  
	        	String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " +strFName);
				if(strFName.startsWith("sm_")){
					strContent = strContent + "<Name>"  + strFName +"</Name><Type>File</Type>"
					+"<CoverImg></CoverImg>"
					+"<Category>F</Category>";
				}
	        }  
		}
		GenUtil.systemPrintln("strContent = " + strContent);
		// The four tags must appear back to back in this order with nothing between them, and each
		// reluctant group stops at its first closing tag; text with no match yields an empty list.
		String strRegex = 	"<Name>(.*?)</Name>"

							+ "<Type>(.*?)</Type>"
							
							+ "<CoverImg>(.*?)</CoverImg>"
							+ "<Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}
	/**
	 * Non-static inner class: it needs an enclosing Protocals for RegMatchSplit, and getCategories
	 * creates a new one per call.
	 */
	public class AlbumReturn implements Serializable {
		private void parse(String strContent, String strRegex) {
			if (strContent != null && !strContent.equals("")) {
				mlstAlbums.clear();
				miTotal = 0;
				Matcher matcher = RegMatchSplit(strContent, strRegex);
				while (matcher.find()) {
					Album album = new Album();
					int iGroupNum = matcher.groupCount();
					for (int iIndex = 1; iIndex <= iGroupNum; ++iIndex) {
						switch (iIndex) {
						case 1:
							// Spaces become %20, e.g. "Blue Sky" becomes "Blue%20Sky".
							album.name = matcher.group(iIndex).replaceAll(" ", "%20");
							GenUtil.systemPrintln("album.name = " + album.name);
							
							break;
						case 2:
							String strType = matcher.group(iIndex).toString();
							// Type "Fold" in any letter case marks a folder entry; every other
							// value, including "File" from the save-folder records, leaves bIcon
							// false.
							album.bIcon = strType.equalsIgnoreCase("Fold");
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

		public List mlstAlbums = new ArrayList();

		public int miTotal = 0;
	}

	/**
	 * One index record; parse fills only name, bIcon, image and category, leaving addtime,
	 * indexurl and mini at their defaults.
	 */
	public class Album {
		public String name;

		public boolean bIcon;

		public String image;


		public String category;

		public long addtime;

		public String indexurl;
		
		public String mini;
	}
}
