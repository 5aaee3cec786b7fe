/*
 * Fetches catalogue data over HTTP and from device storage and turns it into lists of Album
 * objects. The two-argument download methods stream a response body into memory and, at the same
 * time, into a local cache file, and delete that file when the transfer fails. getCategories picks
 * a source from the path it is given and tries a cached index.xml first. For web paths it falls
 * back to a download, then passes the bytes through XMEnDecrypt.XMDecryptString and hands the text
 * to AlbumReturn. AlbumReturn uses RegMatchSplit to build one Album per matched entry. The only
 * shared state is the singleton reference.
 */
package com.ixdetix.wolf;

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
	 * Base URL of the remote tree; getCategories strips this many leading characters from a web
	 * URL to build the matching cache path.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-server.example/wallpaperhd/";

	private static Protocals mProtocals = null;
	
	/**
	 * Lazily creates one shared instance under the class lock; the constructor is still public, so
	 * callers can also build separate instances.
	 */
	public static Protocals getInstance() {
		synchronized (Protocals.class) {
			if (mProtocals == null) {
				mProtocals = new Protocals();
			}
		}
		return mProtocals;
	}


	public Protocals() {

	}
	
	/**
	 * Sends a POST with no body, a 3 s connect timeout and a 6 s read timeout, and returns the raw
	 * response. It returns null when the URL is empty or any exception occurs, including the
	 * exception raised for a null strURL.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {

				BasicHttpParams httpParams = new BasicHttpParams();
				// Set connect timeout
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				// So timeout
				HttpConnectionParams.setSoTimeout(httpParams, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {

		}
		return httpResponse;
	}

	/**
	 * Same as the one-argument form but sends nameValuePairs as a UTF-8 form body; a new
	 * DefaultHttpClient is built for every call.
	 */
	private HttpResponse executePost(String strURL, List nameValuePairs) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Set connect timeout
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				// So timeout
				HttpConnectionParams.setSoTimeout(httpParams, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						nameValuePairs, "utf-8");
				httpPost.setEntity(entity);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {
			
		}
		return httpResponse;
	}

	/**
	 * Reads the whole response as gb2312 text line by line and rejoins the lines with \r\n, so a
	 * body without a final newline gains one. On any failure it disconnects and returns null.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection urlConn = null;
		try {
			StringBuffer strHTML = new StringBuffer();
			URL url = new URL(strURL);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setDoOutput(true);
			BufferedReader bnf = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream(), "gb2312"));
			String strTmp = null;
			while ((strTmp = bnf.readLine()) != null) {
				strHTML.append(strTmp).append("\r\n");
			}
			bnf.close();
			urlConn.disconnect(); 
			return strHTML.toString();
		} catch (Exception ex) {
			if( urlConn != null)
				urlConn.disconnect(); 
		}
		
		return null;
	}
	
	/**
	 * Precondition: strLocalPath must contain a slash, because the folder is cut at the last one
	 * and substring(0, -1) would throw outside any try block; /sdcard/x/a.jpg gives folder
	 * /sdcard/x.
	 */
	public String downWebContent (String strURL, String strLocalPath) {


		FileOutputStream fsOutput = null;
		String strReturn = null;
		String strLocalFold = strLocalPath.substring(0 ,strLocalPath.lastIndexOf("/"));

		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			// If the file cannot be opened, fsOutput stays null and the download still runs into
			// memory only, logging each chunk.
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection urlConn = null;
		try {
			StringBuffer strHTML = new StringBuffer();
			URL url = new URL(strURL);
			urlConn = (HttpURLConnection) url.openConnection();

			urlConn.setDoOutput(true);
			// getContentLength returns -1 when the server sends no length; then nothing is clamped
			// and the loop runs until end of stream.
			int i = urlConn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
		

			InputStream inStream;
			inStream = urlConn.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			int byteread = 0; // 读取的字节数
			while ((byteread = inStream.read(buffer)) != -1) {
				// Clamps the last chunk to the declared length: with length 2500, two full reads
				// give 2048, a third read of 1024 is cut to 452, bytesum reaches 2500 and the loop
				// breaks.
				if (i >= 0 && byteread > i - bytesum) {
					byteread = i - bytesum;
				}
				fileBuffer.write(buffer, 0, byteread);

				if (fsOutput != null) {
					// The file receives the buffer after XMEnDecrypt.XMEncryptString, while
					// fileBuffer keeps the bytes as received.
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
				if (bytesum == i) {
					break;
				}
			}
			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			urlConn.disconnect(); 
			// Decoded with the platform default charset; an empty body leaves strReturn null, the
			// same result as a failure.
			if( fileBuffer.size()>0 )
				strReturn = new String(fileBuffer.toByteArray());
			return strReturn;
			
		} catch (Exception ex) {
			if( urlConn != null)
				urlConn.disconnect(); 
			// On failure the partial file is closed and deleted, so nothing half-written is left
			// at strLocalPath.
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		return null;
		
	}
	
	/**
	 * Same download loop, but the cache file gets the bytes unchanged and they are returned as an
	 * array, or null on failure. getCategories runs the decrypt step itself on both cached and
	 * freshly downloaded data.
	 */
	public byte[] getWebContent (String strURL, String strLocalPath) {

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
		HttpURLConnection urlConn = null;
		try {
			StringBuffer strHTML = new StringBuffer();
			URL url = new URL(strURL);
			urlConn = (HttpURLConnection) url.openConnection();

			urlConn.setDoOutput(true);
			int i = urlConn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
		

			InputStream inStream;
			inStream = urlConn.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			int byteread = 0; // 读取的字节数
			while ((byteread = inStream.read(buffer)) != -1) {
				if (i >= 0 && byteread > i - bytesum) {
					byteread = i - bytesum;
				}
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null) {
					fsOutput.write(buffer, 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
				if (bytesum == i) {
					break;
				}
			}
			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			urlConn.disconnect(); 
			return fileBuffer.toByteArray();
			
		} catch (Exception ex) {
			if( urlConn != null)
				urlConn.disconnect(); 
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		return null;
		
	}	
	
	/**
	 * Compiles strRegex as case-insensitive and multiline and returns a matcher that has not been
	 * advanced; callers step through it with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {

		int flags =  Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;
		Pattern pattern = Pattern.compile(strRegex, flags);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}

	public List getCategories(String strWebImgRootURL) {
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL,strRootURL,strRootFold );
	}
	
	/**
	 * Paths containing /sdcard/WPViewernew/ are read in place: SAVEAS under myimage, LOCALALBUM
	 * otherwise. Any other value is treated as a URL under strRootURL, so strRootURL plus nature/
	 * maps to strRootFold plus nature/. A URL not starting with strRootURL still loses that many
	 * characters.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
		String IndexFile = "index.xml";
		String strRelative;
		String strLocal;
		Boolean bLocal = false;
		String strType;
		if( strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
			strLocal = strWebImgRootURL;
			if( strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				strType = "SAVEAS";
			}else {
				strType = "LOCALALBUM";
			}
		}else {
			strRelative = strWebImgRootURL.substring(strRootURL.length());
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}
		
		/* parse index.xml */
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		String strContent = "";
		byte[] bContent = null;

		//retrive index.xml from local
		if( FileUtil.fileExist(strLocal+IndexFile)) {
			bContent = FileUtil.readFile(strLocal+IndexFile);
			bLocal = true;
		}
		// Only WEB sources are downloaded when no cached index exists; local albums without an
		// index keep bContent null.
		if( bContent == null && strType.equals("WEB") ) {
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The download is saved at the path checked above, so the next call finds it in the
			// cache.
			bContent = getWebContent(strWebImgRootURL+IndexFile, strLocal+IndexFile);
		}
		GenUtil.systemPrintln("bContent before = " + bContent);
		if( bContent != null) {
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent  = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		}else {
			// Without an index only SAVEAS builds content itself, turning each sm_ file into one
			// File entry in category F. LOCALALBUM and failed WEB lookups keep strContent empty
			// and yield an empty list.
			if( strType.equals("SAVEAS") ) {
				GenUtil.systemPrintln("SAVEAS called ");
				strContent = "";
				File file = new File("/sdcard/WPViewernew/myimage/");
				// listFiles returns null if the folder does not exist, which is treated as an
				// empty folder.
				File[] filelist = file.listFiles();
				if (filelist == null) {
					filelist = new File[0];
				}
				GenUtil.systemPrintln("filelist.length = " + filelist.length);
				for (int i = 0;i<filelist.length;i++) {
					String strFName = filelist[i].getName();
					GenUtil.systemPrintln("strFName = " + strFName);
					if( strFName.startsWith("sm_") ) {
						strContent += "<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
					}
				}
					
			}
		}
		GenUtil.systemPrintln("strContent = " + strContent);				
		// Four groups per entry: name, type, cover image and category. The tags must be adjacent
		// and in this order, since the pattern allows nothing between them.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent,strRegex);
		
		return ar.mlstAlbums;
	}

	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}
	
	
	/**
	 * Inner class, so it needs a Protocals instance and uses its RegMatchSplit. After parsing
	 * non-empty content, miTotal equals the list size; null or empty content returns before
	 * clearing, so earlier results stay.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		private void parse(String strContent, String strRegex) {
			if (strContent == null || strContent.equals("")) {
				return;
			}

			/* parse albums */
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			mlstAlbums.clear();
			miTotal = 0;
			while (matcher.find()) {
				Album album = new Album();
				int iGroupNum = matcher.groupCount();
				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						// Spaces become %20, so "My Pics" is stored as "My%20Pics".
						album.name = matcher.group(iIndex).replaceAll(" ",
								"%20");
						GenUtil.systemPrintln("album.name = "
								+ album.name);
						break;
					case 2:
						// True only for type Fold in any letter case; File or anything else gives
						// false.
						album.bIcon = matcher.group(iIndex).toString()
								.equalsIgnoreCase("Fold") ? true : false;
						break;
					case 3:
						album.image = matcher.group(iIndex);
						break;
					case 4:
						album.category =matcher.group(iIndex);
						break;
					}
				}
				mlstAlbums.add(album);
				miTotal++;
			}
		}
	}
	
	/**
	 * parse fills only name, bIcon, image and category; mini, addtime and indexurl keep their
	 * defaults.
	 */
	public class Album {
		public String name;
		public String category;
		public String mini;
		public String image;
		public long addtime;
		public boolean bIcon; // 图标: Fold or File
		public String indexurl;
	}
}
