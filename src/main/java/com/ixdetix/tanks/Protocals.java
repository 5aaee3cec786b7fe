/*
 * Builds lists of wallpaper albums from an index.xml listing, taken from a local cache under
 * /sdcard or downloaded over HTTP. getCategories is the entry point. It maps the requested URL to
 * a local folder and reads index.xml there if it exists; otherwise it downloads it with the
 * two-argument getWebContent, which also stores the bytes at the cache path. The bytes pass
 * through XMEnDecrypt.XMDecryptString and are decoded as UTF-8, and then AlbumReturn.parse turns
 * each regex match into an Album. The shared instance comes from getInstance; the class keeps no
 * per-request state in fields.
 */
package com.ixdetix.tanks;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class Protocals {
	/**
	 * Result holder for one parse; getCategories creates a fresh one per call and returns only
	 * mlstAlbums.
	 */
	public class AlbumReturn implements java.io.Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		/**
		 * Each match of strRegex becomes one Album, filled by capture-group position: 1 is name, 2
		 * is bIcon, 3 is image and 4 is category. Groups past 4 are ignored. With null or empty
		 * content it returns before clearing, so the lists keep their previous values.
		 */
		private void parse(String strContent, String strRegex) {
			if (strContent == null || strContent.equals("") == true) {
				return;
			}
			mlstAlbums.clear();
			miTotal = 0;
			Matcher matcher = Protocals.this.RegMatchSplit(strContent,
					strRegex);
			while (matcher.find()) {
				Album album = new Album();
				int iGroupNum = matcher.groupCount();
				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						// Spaces become %20 so the name can be appended to a URL, e.g. "Blue Sky"
						// gives "Blue%20Sky".
						album.name = matcher.group(iIndex).replaceAll(" ",
								"%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// bIcon is true only when the type text equals "Fold" ignoring case, so
						// the "File" entries built for SAVEAS get false.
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

	public class Album {
		public String name;
		public boolean bIcon;
		public String category;
		public String image;
		public String mini;
		public String indexurl;
		public long addtime;
	}

	/**
	 * Base for web album URLs; getRelativePath removes this many leading characters to form the
	 * cache subfolder.
	 */
	public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";

	private static Protocals mProtocals = null;

	/**
	 * Lazily creates the single instance; the class-level lock keeps two first-time callers from
	 * each creating one.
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
	 * Sends a body-less POST with a 3 s connect and 6 s read timeout. It returns null for an empty
	 * URL or on any exception.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}

	/**
	 * Same as the one-argument form, but sends nvps as a UTF-8 URL-encoded form body.
	 */
	private HttpResponse executePost(String strURL, List nvps) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				HttpPost httpPost = new HttpPost(strURL);

				HttpEntity entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
				httpPost.setEntity(entity);

				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}

	/**
	 * Reads the response as gb2312 text line by line and rejoins the lines with \r\n, so the
	 * original line endings are not kept. Any exception disconnects and returns null.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
			String webContent = "";
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "gb2312"));
			String strTmp;
			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			webContent = html.toString();

			conn.disconnect();
			return webContent;
		} catch (Exception ex) {
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}

	/**
	 * The parent folder is the text before the last '/', so strLocalPath must contain one. Each
	 * chunk is written to the file after passing through XMEncryptString. The unaltered bytes are
	 * returned as a String in the platform charset, or null if nothing was read. On failure the
	 * partial file is closed and deleted.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strOut = null;
		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread = 0;
			int bytesum = 0;

			do {
				int toRead = buffer.length;
				// When the length is known, each read is capped at what remains. For example, with
				// downSize 2500 the reads are 1024, 1024 and 452, and the loop stops when bytesum
				// reaches 2500. With an unknown length (-1), full 1024-byte reads continue until
				// read returns -1.
				if (downSize >= 0 && downSize - bytesum < toRead) {
					toRead = downSize - bytesum;
				}
				byteread = inStream.read(buffer, 0, toRead);
				if (byteread == -1) {
					break;
				}
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null) {
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0,
							byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
			}

			while (bytesum != downSize);

			fsOutput.flush();
			inStream.close();
			conn.disconnect();
			if (fileBuffer.size() > 0) {
				strOut = new String(fileBuffer.toByteArray());
			}
			return strOut;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException exp) {
				exp.printStackTrace();
			}
			try {
				return null;
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Same download loop as downWebContent, but it stores the bytes unchanged and returns them all
	 * as an array. getCategories uses it to fetch and cache index.xml.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread = 0;
			int bytesum = 0;

			do {
				int toRead = buffer.length;
				if (downSize >= 0 && downSize - bytesum < toRead) {
					toRead = downSize - bytesum;
				}
				byteread = inStream.read(buffer, 0, toRead);
				if (byteread == -1) {
					break;
				}
				fileBuffer.write(buffer, 0, byteread);
				if (fsOutput != null) {
					fsOutput.write(buffer, 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;
			}

			while (bytesum != downSize);

			fsOutput.flush();
			inStream.close();
			conn.disconnect();
			return fileBuffer.toByteArray();
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException exp) {
				exp.printStackTrace();
			}
			try {
				return null;
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Returns a matcher that has not been advanced; callers step through it with find().
	 * CASE_INSENSITIVE lets the tag names match in any case.
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex,
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}

	/**
	 * Uses the default web root and the cache folder /sdcard/WPViewernew/cache/.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";

		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}

	/**
	 * The source is chosen by path. Any path containing /sdcard/WPViewernew/ is local and never
	 * downloaded: myimage paths are SAVEAS and others are LOCALALBUM. Anything else is WEB, cached
	 * under strRootFold plus the part after strRootURL. For example, strRootURL + "nature/" is
	 * cached at /sdcard/WPViewernew/cache/nature/index.xml.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL,
			String strRootFold) {
		String strLocal = "";
		String strType = "WEB";
		String IndexFile = "index.xml";
		Boolean bDown = false;
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {

			strLocal = strWebImgRootURL;

			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				strType = "SAVEAS";
			}
			else {
				strType = "LOCALALBUM";
			}
		} else {
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);

			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}

		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "
				+ strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		String strContent = "";
		byte[] bContent = null;

		// A cached index.xml takes priority, so a WEB album is downloaded only the first time.
		if (FileUtil.fileExist(strLocal + IndexFile) == true) {
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bDown = true;
		}
		// The folder is created before the download so the FileOutputStream in getWebContent can
		// open the cache file.
		if (bContent == null && strType.equals("WEB")) {
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal
					+ IndexFile);
		}
		GenUtil.systemPrintln("bContent before = " + bContent);

		if (bContent != null) {
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);

			try {
				// The decoded bytes are read as UTF-8, unlike the gb2312 used by the one-argument
				// getWebContent.
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);

		} else if (strType.equals("SAVEAS")) {
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for (int i = 0; i < filelist.length; i++) {
				String strFName = filelist[i].getName();

				GenUtil.systemPrintln("strFName = " + strFName);
				if (strFName.startsWith("sm_")) {
					strContent = strContent
							+ "<Name>"
							+ strFName
							+ "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}

			}
		}

		GenUtil.systemPrintln("strContent = " + strContent);
		// The four tags must be adjacent and in this order. Without DOTALL, '.' does not cross a
		// line break, so each entry has to sit on one line.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";


		// A LOCALALBUM with no index.xml leaves strContent empty, so parse returns at once and the
		// list is empty.
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}


	/**
	 * Cuts strRootURL.length() characters from the front without checking that strURL actually
	 * starts with strRootURL.
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		String strOut = strURL.substring(strRootURL.length());
		return strOut;
	}

}
