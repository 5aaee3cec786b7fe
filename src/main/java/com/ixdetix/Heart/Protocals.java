/*
 * Downloads files over HTTP, keeps copies of them on the device, and turns an album index into a
 * list of Album records. getCategories maps a source path either to a folder on the device or to a
 * cache folder below the root. It reads index.xml from disk when it exists and otherwise downloads
 * it with getWebContent(String, String), which also saves a copy. The bytes go through
 * XMDecryptString, are decoded as UTF-8 and are matched by AlbumReturn.parse. For the saved-image
 * folder with no index, it builds the same tagged text from the file names instead. The network
 * methods return null on failure rather than throwing, and one shared instance comes from
 * getInstance.
 */
package com.ixdetix.Heart;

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
	 * getRelativePath cuts this many leading characters off a web URL, and the rest becomes the
	 * cache subfolder.
	 */
	public final static String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";

	private static Protocals mProtocals = null;

	/**
	 * The instance is created lazily under the class lock, so concurrent first callers all get the
	 * same object.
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
	 * Returns null when the URL is empty or on any exception. The timeouts are 3 s to connect and
	 * 6 s between reads.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception ex) {
		}
		return httpResponse;

	}

	/**
	 * Same as the overload above, but sends list as a UTF-8 form body, so its entries must be the
	 * name-value pairs that UrlEncodedFormEntity accepts.
	 */
	private HttpResponse executePost(String strURL, List list) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(strURL);

				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(list,
						"utf-8");
				httpPost.setEntity(efe);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception ex) {
		}
		return httpResponse;

	}

	/**
	 * Reads the response as gb2312 text line by line and rejoins the lines with CRLF, so the
	 * result ends with CRLF. Returns null on any failure.
	 */
	public String getWebContent(String strURL) {
		StringBuffer html = null;
		HttpURLConnection conn = null;
		try {
			html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(Boolean.TRUE);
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
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}

	/**
	 * The path must contain '/'. Otherwise lastIndexOf gives -1 and substring throws before any
	 * try block is reached.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath
				.lastIndexOf("/"));

		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// If the file cannot be opened, fsOutput stays null and the download still runs, only
		// logging on each chunk.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		StringBuffer html = null;
		HttpURLConnection conn = null;
		try {
			html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(Boolean.TRUE);

			byte[] fileBuffer = null;
			// The initial buffer capacity is the declared length when it is 1 byte to 1 MiB, and
			// 1024 otherwise. For example, -1 (unknown) or 2 MiB both start at 1024, and the
			// buffer grows as it is written.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(
					downSize > 0 && downSize <= 1024 * 1024 ? downSize : 1024);
			InputStream inStream = conn.getInputStream();
			int byteread = 0;
			int bytesum = 0;
			byte[] tempBuffer = new byte[1024];
			while ((byteread = inStream.read(tempBuffer)) != -1) {
				bufferStream.write(tempBuffer, 0, byteread);
				if (fsOutput != null) {
					// XMEncryptString receives the whole 1024-byte buffer, and only the first
					// byteread bytes of its result go to the file. The in-memory copy keeps the
					// bytes as received.
					fsOutput.write(XMEnDecrypt.XMEncryptString(tempBuffer), 0,
							byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread; // 读入的总字节数
				// The loop stops once the byte count equals the declared length. With an unknown
				// length of -1 this never matches, so it reads until the end of the stream.
				if (bytesum == downSize) {
					break;
				}
			}
			fileBuffer = bufferStream.toByteArray();
			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();

			String strHtml = "";
			// An empty body gives null. Otherwise the bytes are decoded with the platform default
			// charset.
			if (fileBuffer.length > 0) {
				strHtml = new String(fileBuffer);
				return strHtml;
			} else {
				return null;
			}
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
			try {
				return null;
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/**
	 * Like downWebContent, but writes the bytes to the file unchanged and returns them as a byte
	 * array. An empty body gives an empty array, not null.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath
				.lastIndexOf("/"));

		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		StringBuffer html = null;
		HttpURLConnection conn = null;
		try {
			html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(Boolean.TRUE);

			byte[] fileBuffer = null;
			int downSize = conn.getContentLength();
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(
					downSize > 0 && downSize <= 1024 * 1024 ? downSize : 1024);
			InputStream inStream = conn.getInputStream();
			int byteread = 0;
			int bytesum = 0;
			byte[] tempBuffer = new byte[1024];
			while ((byteread = inStream.read(tempBuffer)) != -1) {
				bufferStream.write(tempBuffer, 0, byteread);
				if (fsOutput != null) {
					fsOutput.write(tempBuffer, 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread; // 读入的总字节数
				if (bytesum == downSize) {
					break;
				}
			}
			fileBuffer = bufferStream.toByteArray();
			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			return fileBuffer;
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
			try {
				return null;
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/**
	 * Matching is case-insensitive and multiline, and the caller walks the results with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}

	/**
	 * Uses the default web root and the default cache folder on the SD card.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}

	/**
	 * A path containing /sdcard/WPViewernew/myimage/ is SAVEAS, any other path under
	 * /sdcard/WPViewernew/ is LOCALALBUM, and everything else is WEB. For example, strRootURL +
	 * "nature/" maps to strRootFold + "nature/index.xml". Paths need a trailing slash because
	 * IndexFile is appended directly.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL,
			String strRootFold) {
		String strType = "";
		String strLocal = "";
		String IndexFile = "index.xml";
		Boolean bNet = false;
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
			strLocal = strWebImgRootURL;
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				strType = "SAVEAS";
			} else {
				strType = "LOCALALBUM";
			}

		} else {
			String strRelative = this.getRelativePath(strWebImgRootURL,
					strRootURL);
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}

		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "
				+ strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);

		String strContent = "";
		byte[] bContent = null;

		// A copy already on disk is preferred to the network.
		if (FileUtil.fileExist(strLocal + IndexFile)) {
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bNet = true;
		}

		// Only WEB sources are downloaded. A LOCALALBUM without index.xml yields empty content and
		// therefore an empty list.
		if (bContent == null && strType.equals("WEB")) {
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The file is stored exactly as received, and both cached and fresh bytes pass through
			// the same decrypt step, so the cache keeps the server's form.
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal
					+ IndexFile);
		}

		GenUtil.systemPrintln("bContent before = " + bContent);
		if (bContent != null) {
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);

			try {
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		} else if (strType.equals("SAVEAS")) {
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			// listFiles returns null when the folder is missing, and an empty list is then used.
			File[] filelist = file.listFiles();
			if (filelist == null) {
				filelist = new File[0];
			}
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for (int i = 0; i < filelist.length; i++) {
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if (strFName.startsWith("sm_")) {
					strContent += "<Name>"
							+ strFName
							+ "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}
			}
		}
		GenUtil.systemPrintln("strContent = " + strContent);

		// There are four groups, and the tags must appear in exactly this order with nothing
		// between them. The lazy groups stop at the first matching closing tag.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type>" +
				"<CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";

		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);

		return ar.mlstAlbums;
	}

	/**
	 * Assumes strURL starts with strRootURL. A shorter strURL makes substring throw.
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length(), strURL.length());
	}

	/**
	 * parse fills name, bIcon, image and category. mini, indexurl and addtime are not set in this
	 * class.
	 */
	public class Album {
		public String name;
		public boolean bIcon;
		public String image;
		public String mini;
		public String indexurl;
		public String category;
		public long addtime;
	}

	/**
	 * A non-static inner class, so it needs an enclosing Protocals instance, whose RegMatchSplit
	 * parse calls.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums;
		public int miTotal;

		public AlbumReturn() {
			mlstAlbums = new ArrayList();
			miTotal = 0;
		}

		/**
		 * Null or empty content returns early and leaves the list empty. Otherwise the list and
		 * count are reset, so parsing twice does not accumulate records.
		 */
		private void parse(String strContent, String strRegex) {
			if (strContent == null || strContent.equals("")) {
				return;
			}
			mlstAlbums.clear();
			miTotal = 0;

			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while (matcher.find()) {
				Album album = new Album();
				// groupCount is the number of groups in the pattern, so the four-group regex from
				// getCategories fills cases 1 to 4, and any further groups are ignored.
				int iGroupNum = matcher.groupCount();
				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						// Spaces become %20, for example "My Pics" becomes "My%20Pics".
						album.name = matcher.group(iIndex).replaceAll(" ",
								"%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// A Type of "Fold", in any case, marks the record as a folder icon.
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

}
