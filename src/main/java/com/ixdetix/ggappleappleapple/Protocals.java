/*
 * Fetches content over HTTP and builds a list of Album entries from an index.xml listing.
 * getCategories decides whether a location is a saved-images folder, a local album or a web URL.
 * For web URLs it maps the URL to a cache folder through getRelativePath. It reads a cached
 * index.xml if one exists, and otherwise downloads it with the two-argument getWebContent, which
 * also writes the file to disk. The bytes are passed through XMEnDecrypt.XMDecryptString and
 * decoded as UTF-8, then AlbumReturn.parse runs a regex over the text to create one Album per
 * record. getInstance hands out a lazily created shared instance.
 */
package com.ixdetix.ggappleappleapple;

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

	public static final String strHomeRootURL = "http://wallpapers.example/wallpaperhd/";
	private static Protocals mProtocals = null;

	/**
	 * Creation happens under the class lock, so concurrent first callers receive the same object.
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
	 * Sends a POST with no body, a 3 s connect timeout and a 6 s read timeout. It returns null for
	 * an empty or null URL or on any exception, so callers must check for null.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;

		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(bhParams, 3 * 1000);
				HttpConnectionParams.setSoTimeout(bhParams, 6 * 1000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}

		return httpResponse;
	}

	/**
	 * Sends the same request as the one-argument form, but with list sent as a UTF-8 URL-encoded
	 * form body; list must hold entries UrlEncodedFormEntity accepts.
	 */
	private HttpResponse executePost(String strURL, List list) {
		HttpResponse httpResponse = null;

		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				HttpConnectionParams.setConnectionTimeout(bhParams, 3 * 1000);
				HttpConnectionParams.setSoTimeout(bhParams, 6 * 1000);

				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(list,
						"utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}

		return httpResponse;
	}

	/**
	 * Reads the whole response line by line, decoding it as GB2312. Lines are rejoined with CRLF
	 * whatever their original endings. Returns null after disconnecting if anything fails.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			String charSet = "gb2312";
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), charSet));
			while (true) {
				String strTmp = bReader.readLine();
				if (strTmp == null)
					break;
				html.append(strTmp).append("\r\n");
			}

			bReader.close();
			conn.disconnect();
			return html.toString();
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();
		}

		return null;
	}

	/**
	 * Copies each chunk into memory and writes it, passed through XMEnDecrypt.XMEncryptString, to
	 * strLocalPath. The in-memory bytes are returned as a String in the platform default charset.
	 * Returns null for an empty body or on error.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;

		String strOut = null;
		// create folder
		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// If the file cannot be opened, the download still runs; only the disk write is
			// skipped.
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

			// getContentLength returns -1 when the length is unknown, so the early break never
			// fires and the loop runs until end of stream. With length 2500 and reads of 1024,
			// 1024 and 452 bytes, bytesum reaches 2500 and the loop stops without waiting for -1.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileData = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread = 0;
			int bytesum = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				fileData.write(buffer, 0, byteread);

				if (fsOutput != null)
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0,
							byteread);
				else
					GenUtil.systemPrintln("fsOutput is null");
				GenUtil.systemPrintln("byteread =" + byteread);

				bytesum += byteread;
				if (bytesum == downSize) {

					break;
				}
			}
			if (fsOutput != null)
				fsOutput.close();
			inStream.close();
			conn.disconnect();

			byte[] fileBuffer = fileData.toByteArray();
			int size = fileBuffer.length;
			if (size > 0) {
				strOut = new String(fileBuffer);
			}
		} catch (Exception e) {
			// On failure, the partially written file is closed and deleted.
			if (conn != null)
				conn.disconnect();

			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		try {
			return strOut;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Runs the same download loop, but writes the bytes unchanged to the local file and returns
	 * them as an array, or null on error. getCategories uses it to fetch and cache index.xml in
	 * one step.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		// create folder
		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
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

			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileData = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread = 0;
			int bytesum = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				fileData.write(buffer, 0, byteread);
				if (fsOutput != null)
					fsOutput.write(buffer, 0, byteread);
				else
					GenUtil.systemPrintln("fsOutput is null");
				GenUtil.systemPrintln("byteread =" + byteread);

				bytesum += byteread;
				if (bytesum == downSize) {
					break;
				}
			}
			if (fsOutput != null)
				fsOutput.close();

			inStream.close();

			conn.disconnect();

			return fileData.toByteArray();
		} catch (Exception e) {
			// Deleting the partial file keeps getCategories from later treating a truncated
			// index.xml as a cache hit.
			if (conn != null)
				conn.disconnect();

			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Compiles the pattern, case-insensitive and multiline, on every call and returns a matcher
	 * that has not run yet; callers step through it with find(). An invalid regex throws
	 * PatternSyntaxException.
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE);

		Matcher matcher = pattern.matcher(strContent);

		return matcher;
	}

	/**
	 * parse fills only name, bIcon, image and category; indexurl, mini and addtime keep their
	 * default values.
	 */
	public class Album {
		public String name;
		public boolean bIcon;
		public String image;
		public String indexurl;
		public String mini;
		public String category;
		public long addtime;
	}

	/**
	 * It is an inner class so parse can call the outer RegMatchSplit; each instance therefore
	 * needs an enclosing Protocals.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		/**
		 * For null or empty content it returns early, leaving the list and count as they were.
		 * Groups map to fields by position, and any group past the fourth is ignored.
		 */
		private void parse(String strContent, String strRegex) {
			if (strContent == null || strContent.equals(""))
				return;

			mlstAlbums.clear();
			miTotal = 0;
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while (matcher.find()) {
				Album album = new Album();
				int iGroupNum = matcher.groupCount();

				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1: {
						// Spaces become %20, so "Blue Sky" is stored as "Blue%20Sky".
						album.name = matcher.group(iIndex).replaceAll(" ",
								"%20");// name
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					}
					case 2: {
						// bIcon is true only for a type of "Fold" in any case; the SAVEAS records
						// built below use "File", so they get false.
						album.bIcon = matcher.group(iIndex).toString()
								.equalsIgnoreCase("Fold");// type
						break;
					}
					case 3: {
						album.image = matcher.group(iIndex);// coverimg
						break;
					}
					case 4: {
						album.category = matcher.group(iIndex);// category
						break;
					}
					}
				}

				mlstAlbums.add(album);
				miTotal++;
			}

		}
	}

	public List getCategories(String strWebImgRootURL) {
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";

		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}

	
	/**
	 * strWebImgRootURL must end with "/" because index.xml is appended to it directly.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL,
			String strRootFold) {
		String IndexFile = "index.xml";
		String strLocal = "";
		String strContent = "";

		String strType = "";
		Boolean bExist = false;
		// These are substring checks anywhere in the string. "/sdcard/WPViewernew/myimage/" gives
		// SAVEAS, another path under "/sdcard/WPViewernew/" gives LOCALALBUM, and anything else is
		// WEB.
		int iSDCardIndex = strWebImgRootURL.indexOf("/sdcard/WPViewernew/");
		if (iSDCardIndex > -1) {
			strLocal = strWebImgRootURL;
			int iAlbumIndx = strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/");
			if (iAlbumIndx > -1)
				strType = "SAVEAS";
			else
				strType = "LOCALALBUM";
		} else {
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}

		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "
				+ strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);

		byte[] bContent = null;
		
		//if local save file exist in sdcard,we will get the file for fast response
		if (FileUtil.fileExist(strLocal + IndexFile)) {
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bExist = true;
		}
		//is readfile failed or other reason,we will get from the web
		if (bContent == null && strType.equals("WEB")) {
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal
					+ IndexFile);
		}

		GenUtil.systemPrintln("bContent before = " + bContent);
		if (bContent != null) {
			// Cached and downloaded bytes get the same treatment, since the cache file holds the
			// server's bytes unchanged.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);

			try {
				strContent = new String(btBuffers, 0, btBuffers.length,
						"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		} else if(strType.equals("SAVEAS")){
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			File files[] = file.listFiles();
			if (files == null)
				files = new File[0];
			GenUtil.systemPrintln("filelist.length = " + files.length);
			String strFName = "";
			for (int i = 0; i < files.length; i++) {
				strFName = files[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if (strFName.startsWith("sm_")) {
					strContent += ("<Name>" + strFName
							+ "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>");
				}
			}
		} 

		GenUtil.systemPrintln("strContent = " + strContent);

		// The groups are non-greedy and the tags must sit adjacent in this exact order. Without
		// DOTALL, "." does not cross line breaks, so a record split across lines is not matched.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";

		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}

	/**
	 * A strURL shorter than strRootURL makes substring throw.
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}

}
