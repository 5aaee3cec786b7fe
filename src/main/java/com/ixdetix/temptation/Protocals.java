/*
 * Loads wallpaper album lists from a local cache, the device's own folders or the web, and turns
 * them into Album objects. getCategories maps the requested root to a local folder and reads
 * index.xml there if it exists. For web roots with no cached copy, it downloads the file with
 * getWebContent(url, path), which saves the file and returns its bytes. The bytes are decrypted
 * with XMDecryptString, decoded as UTF-8, and parsed by AlbumReturn.parse, which uses
 * RegMatchSplit. getInstance hands out one shared object, and the inner classes need an enclosing
 * instance.
 */
package com.ixdetix.temptation;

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
	public static final String strHomeRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	private static Protocals mProtocals = null;

	/**
	 * Creates the shared instance on the first call, under the class lock, so concurrent first
	 * calls still return the same object.
	 */
	public static Protocals getInstance() {
		synchronized (Protocals.class) {
			if (null == mProtocals) {
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}

	/**
	 * Sends a bodiless POST with a 3 s connect timeout and a 6 s read timeout. Returns null for an
	 * empty URL or on any exception, including a null URL, because exceptions are swallowed.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				// BasicHttpParams是个http参数的实现类
				BasicHttpParams bhParams = new BasicHttpParams();
				// 链接超时
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				// 请求超时
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				// DefaultHttpClient是http client的实现类
				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);
				// HttpPost采用post
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}

		return httpResponse;
	}

	/**
	 * Same as the bodiless overload, but sends the entity list as a UTF-8 form-encoded body.
	 */
	private HttpResponse executePost(String strURL, List entity) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				// BasicHttpParams是个http参数的实现类
				BasicHttpParams bhParams = new BasicHttpParams();
				// 链接超时
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				// 请求超时
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				// DefaultHttpClient是http client的实现类
				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);
				// HttpPost采用post
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(entity,
						"utf-8");
				httpPost.setEntity(efe);

				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}

		return httpResponse;
	}

	/**
	 * Reads the whole response as GB2312 text line by line and ends every line, including the
	 * last, with CRLF. Returns null on any failure after disconnecting.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "gb2312"));
			String strTmp = null;
			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();

			return html.toString();
		} catch (Exception e) {
			if (null != conn) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * The parent folder is the text before the last '/', so the path must contain one or substring
	 * throws before any try block. A failed folder or file creation is only printed, and the
	 * download still goes ahead.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strOut = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath
				.lastIndexOf("/"));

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
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			// 用FileOutputStream将下载的数据加密后写到本地文件
			int downSize = conn.getContentLength();

			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			int bytesum = 0;
			int byteread = 0;
			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) != -1) {
				fileBuffer.write(buffer, 0, byteread);

				if (fsOutput != null) {
					// The whole 1024-byte buffer is passed to XMEncryptString, and only the first
					// byteread bytes of its result go to the file. The in-memory copy stays
					// unencrypted.
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0,
							byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
				if (bytesum == downSize) {
					break;
				}
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();
			if (fileBuffer.size() > 0) {
				// The plain bytes are decoded with the platform default charset. An empty download
				// yields null.
				strOut = new String(fileBuffer.toByteArray());

			}
			return strOut;
		} catch (Exception e) {
			// On failure the partial file is closed and deleted, so a broken download leaves no
			// cache entry.
			if (null != conn) {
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
	 * Like downWebContent, but the file receives the raw bytes and the caller gets them back as an
	 * array. getCategories relies on this to fill the index cache.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath
				.lastIndexOf("/"));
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
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);

			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);

			// 用FileOutputStream将下载的数据写到本地文件
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			int bytesum = 0;
			int byteread = 0;
			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) != -1) {
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null){
					fsOutput.write(buffer, 0,
							byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
				if (bytesum == downSize) {
					break;
				}
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();

			return fileBuffer.toByteArray();
		} catch (Exception e) {
			if (null != conn) {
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
	 * The pattern is case-insensitive and multiline. The caller walks the returned matcher with
	 * find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex,
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}

	/**
	 * Uses the default web root and the default cache folder.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}

	/**
	 * A root under /sdcard/WPViewernew/ is read in place: SAVEAS for the myimage folder, otherwise
	 * LOCALALBUM. Any other root is WEB and must start with strRootURL, whose length is cut off.
	 * Example: strRootURL + "cars/" becomes "/sdcard/WPViewernew/cache/cars/". Roots should end
	 * with "/" because index.xml is appended directly.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL,
			String strRootFold) {
		String IndexFile = "index.xml";
		Boolean bLocalAlbum = false;
		String strLocal = "";
		String strType = "";
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1){
			strLocal = strWebImgRootURL;
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
				strType = "SAVEAS";
			}else{
				strType = "LOCALALBUM";
			}

		}else{
			String strRelative = strWebImgRootURL.substring(strRootURL.length());
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		String strContent = "";
		byte[] bContent = null;
		// A cached index.xml always wins over a download.
		if (FileUtil.fileExist(strLocal+IndexFile)) {
			bContent = FileUtil.readFile(strLocal+IndexFile);
			bLocalAlbum = true;
		}
		// Only WEB roots download. Local roots without an index fall through to the SAVEAS listing
		// or an empty result.
		if (null == bContent && strType.equals("WEB")) {
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile,strLocal + IndexFile);
		}

		GenUtil.systemPrintln("bContent before = "+bContent);
		if (null != bContent) {
			// Cached and freshly downloaded bytes are both decrypted before decoding.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		} else if (strType.equals("SAVEAS")){
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			// listFiles returns null if the folder is missing, which is treated as an empty folder.
			File[] filelist = file.listFiles();
			if (null == filelist) {
				filelist = new File[0];
			}
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			String strFName = "";
			for (int i=0;i<filelist.length;i++){
				strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if (strFName.startsWith("sm_")){
					strContent = strContent + "<Name>" + strFName + "</Name>" +
					"<Type>File</Type><CoverImg></CoverImg>" +
					"<Category>F</Category>";
				}
			}
		}
		GenUtil.systemPrintln("strContent = " + strContent);
		// Groups 1–4 are name, type, cover image and category. The tags of a record must follow
		// each other with nothing in between.
		String strRegex = "<Name>(.*?)</Name>"
				+ "<Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}

	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}

	/**
	 * Holds the parsed albums and their count. It is an inner class so that parse can call the
	 * enclosing RegMatchSplit.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums;
		public int miTotal;

		public AlbumReturn() {
			mlstAlbums = new ArrayList();
			miTotal = 0;
		}

		/**
		 * Null or empty content returns early and leaves earlier results in place. Otherwise the
		 * list is reset and each match adds one Album.
		 */
		private void parse(String strContent, String strReg) {

			if (null == strContent || strContent.equals("")) {
				return;
			}

			mlstAlbums.clear();
			miTotal = 0;

			Matcher matcher = RegMatchSplit(strContent, strReg);
			while (matcher.find()) {
				Album album = new Protocals.Album();

				int iIndex = 1;
				int iGroupNum = matcher.groupCount();
				while (iIndex <= iGroupNum) {
					switch (iIndex) {
					case 1:
						// Spaces become %20 for use in URLs, e.g. "Blue Sky" becomes "Blue%20Sky".
						album.name = matcher.group(iIndex).replaceAll(" ",
								"%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// bIcon is true only for the type "Fold", in any letter case.
						album.bIcon = matcher.group(iIndex).toString()
								.equalsIgnoreCase("Fold");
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
					iIndex++;
				}
				mlstAlbums.add(album);
				miTotal = miTotal + 1;
			}
		}
	}

	/**
	 * parse fills only name, bIcon, image and category. The other fields keep their defaults.
	 */
	public class Album {
		public String name;
		public boolean bIcon;
		public String image;
		public String mini;
		public String category;
		public long addtime;
		public String indexurl;
	}
}
