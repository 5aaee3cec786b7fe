/*
 * Fetches a wallpaper site's index and image data over HTTP, caches them on local storage, and
 * parses index text into album records. getCategories maps a web URL or a local album path to a
 * local folder, reads index.xml from there or downloads it with getWebContent(url, path), and
 * decrypts it with XMDecryptString. For the save-as folder it builds index entries from file names
 * instead. AlbumReturn parses the text with a four-group regex through RegMatchSplit into Album
 * objects. The download methods create the parent folders first, copy the stream in 1024-byte
 * chunks to both the file and a memory buffer, and delete the local file on failure.
 */
package com.ixdetix.Rose;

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

	public static final String strHomeRootURL = "http://www.wallpaper-site.example/wallpaperhd/";

	/**
	 * Lazily created shared instance, only read and written under the class lock in getInstance.
	 */
	private static Protocals mProtocals = null;

	/**
	 * Locking on the class means concurrent first calls still create just one instance.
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
	 * Returns null when the URL is empty or when any exception occurs, since the exception is
	 * swallowed; connect timeout is 3 seconds and socket read timeout is 6 seconds.
	 */
	private HttpResponse executePost(String strURL) {

		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				// 追加HttpPost 网址
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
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
	 * Same as the single-argument overload, but sends lstPara form-encoded as UTF-8 in the body;
	 * an encoding or I/O failure also yields null.
	 */
	private HttpResponse executePost(String strURL, List lstPara) {

		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				// 追加HttpPost 网址
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(lstPara,
						"utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {

		}
		return httpResponse;
	}

	/**
	 * Decodes the whole response as gb2312 line by line and appends CRLF after every line,
	 * including the last; any failure disconnects and returns null.
	 */
	public String getWebContent(String strURL) {
		StringBuffer html;
		HttpURLConnection conn = null;
		try {
			html = new StringBuffer();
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
			conn.disconnect();
			return html.toString();
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}

	// 下载远程内容，加密后保存到本地
	public String downWebContent(String strURL, String strLocalPath) {
		// Returns the downloaded bytes as a String in the platform default charset, or null on
		// failure or an empty body; the file on disk receives encrypted chunks, while the returned
		// text is built from the unencrypted bytes.
		StringBuffer html;
		FileOutputStream fsOutput = null;
		String strOut = null;

		// strLocalPath must contain '/'; the folder is everything before the last one, e.g.
		// "/sdcard/a/b.xml" gives "/sdcard/a".
		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// If the file cannot be opened, fsOutput stays null and chunks are still collected in
		// memory.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// getContentLength is -1 when the length is unknown, so the early break below never
			// fires and the loop runs until read returns -1.
			int iDownSize = conn.getContentLength();

			ByteArrayOutputStream bosContent = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			int byteread = 0;
			int bytesum = 0;
			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) != -1) {
				bosContent.write(buffer, 0, byteread);
				if (fsOutput != null) {
					// Each chunk is encrypted before writing, and only the first byteread bytes of
					// the encrypted result are written.
					byte[] encryptetest = XMEnDecrypt.XMEncryptString(buffer);
					fsOutput.write(encryptetest, 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum = bytesum + byteread;

				// Stops once the advertised length is reached: a 2500-byte body reads 1024, 1024
				// and 452, and at a sum of 2500 it breaks without waiting for end of stream.
				if (bytesum == iDownSize) {
					break;
				}
			}
			// If the output file could not be opened, this throws, and the catch below returns
			// null.
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();
			byte[] bTmp = bosContent.toByteArray();
			// An empty body leaves strOut null.
			if (bTmp.length > 0) {
				strOut = new String(bTmp);
			}
			return strOut;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}

			// 失败时删除不完整的本地文件
			try {
				if (fsOutput != null) {
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return null;
		}
	}

	// 下载远程内容到本地
	public byte[] getWebContent(String strURL, String strLocalPath) {
		// Stores the bytes unchanged and returns the same bytes, or null on failure; getCategories
		// uses this to cache index.xml.
		StringBuffer html;
		FileOutputStream fsOutput = null;

		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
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
		try {
			html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int iDownSize = conn.getContentLength();

			ByteArrayOutputStream bosContent = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			int byteread = 0;
			int bytesum = 0;
			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) != -1) {
				bosContent.write(buffer, 0, byteread);
				if (fsOutput != null) {

					fsOutput.write(buffer, 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum = bytesum + byteread;

				if (bytesum == iDownSize) {
					break;
				}
			}
			// With a known length, a stream that ends early counts as a failure: if 3000 bytes are
			// advertised and the stream ends at 2048, the throw sends control to the cleanup below
			// and null is returned. An unknown length (-1) accepts any amount.
			if (iDownSize > 0 && bytesum < iDownSize) {
				throw new IOException("incomplete download");
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();

			byte[] bTmp = bosContent.toByteArray();
			return bTmp;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}

			// 失败时删除不完整的本地文件
			try {
				if (fsOutput != null) {
					fsOutput.close();
				}
				// Removes the partial file so that a later getCategories call, which reads a
				// cached index.xml whenever it exists, does not reuse truncated data.
				FileUtil.delFile(strLocalPath);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * The two flags are distinct bits, so adding them equals OR-ing them; the matcher is returned
	 * unstarted, and the caller advances it with find().
	 */
	public Matcher RegMatchSplit(String text, String regex) {
		Pattern pTmp = Pattern.compile(regex, Pattern.CASE_INSENSITIVE
				+ Pattern.MULTILINE);
		Matcher mTmp = pTmp.matcher(text);
		return mTmp;
	}

	/**
	 * 读取索引文件内容的组 先尝试读取本地文件 再尝试读取网络文件 再清下载文件进行本地化
	 */
	public List getCategories(String strWebImgRootURL) {
		// Uses the default site root and the default cache folder.
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";

		return this.getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}

	/**
	 * Returns a list of Album; the list is empty when no content is found or nothing matches.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL,
			String strRootFold) {
		String IndexFile = "index.xml";

		Boolean bExist;
		String strType;// WEB LOCALALBUM SAVEAS
		String strLocal;

		bExist = false;
		// 本地相册的索引文件为本身
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
			strLocal = strWebImgRootURL;
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				strType = "SAVEAS";
			} else
				strType = "LOCALALBUM";
		} else {

			// WEB至本地的转换
			// 转换为本地相对路径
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

		// 本地目录结构中索引文件的地址
		if (FileUtil.fileExist(strLocal + IndexFile)) {
			bExist = true;
			bContent = FileUtil.readFile(strLocal + IndexFile);
		}

		if (bContent == null && strType.equals("WEB")) {
			// 创建本地相应目录
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = this.getWebContent(strWebImgRootURL + IndexFile,
					strLocal + IndexFile);
		}
		GenUtil.systemPrintln("bContent before = " + bContent);

		if (bContent != null) {
			// Cached and freshly downloaded bytes both pass through XMDecryptString, because
			// getWebContent stores them exactly as served.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers, 0, btBuffers.length,
						"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		} else if (strType.equals("SAVEAS")) {
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			// listFiles returns null when the folder is missing, which is treated as an empty
			// folder.
			File[] filelist = file.listFiles();
			if (filelist == null) {
				filelist = new File[0];
			}
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for (int i = 0; i < filelist.length; i++) {
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				// Only files starting with "sm_" are listed; Type File gives bIcon false, the
				// cover is empty and the category is F.
				if (strFName.startsWith("sm_")) {
					strContent += "<Name>" + strFName
							+ "</Name><Type>File</Type><CoverImg>"
							+ "</CoverImg><Category>F</Category>";
				}
			}
		}

		GenUtil.systemPrintln("strContent = " + strContent);
		// The groups are name, type, cover image and category; the lazy .*? stops each group at
		// its first closing tag, and the tags must follow each other with nothing between them.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";

		// 此次请来XML表结构进行解析
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);

		return ar.mlstAlbums;
	}

	/**
	 * Non-static inner class, so parse can call RegMatchSplit on the enclosing instance; it holds
	 * the parsed albums and their count.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums;
		public int miTotal;

		public AlbumReturn() {
			mlstAlbums = new ArrayList();
			miTotal = 0;
		}

		private void parse(String strContent, String strRegex) {
			// Null or empty content leaves the list empty and the count at 0.
			if (strContent == null || strContent.equals(""))
				return;
			// Clearing makes a repeated parse replace earlier results instead of appending to
			// them.
			mlstAlbums.clear();
			miTotal = 0;

			// 匹配的表单才进行取值
			// 名称等处理
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while (matcher.find()) {
				Album album = new Album();

				int iGroupNum = matcher.groupCount();

				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						// Spaces become %20 so the name can be joined into a URL, e.g. "Blue Sky"
						// becomes "Blue%20Sky".
						album.name = matcher.group(iIndex).replaceAll(" ",
								"%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// True only when the type is "Fold", compared case-insensitively.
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
	 * 一个相册
	 */
	public class Album {
		/**
		 * parse fills only name, bIcon, image and category.
		 */
		public String indexurl;
		public String name;
		public String image;// 中图像名称
		public String mini; // 小图像名称
		public boolean bIcon;
		public long addtime;
		public String category;
	}

	/**
	 * strURL must begin with strRootURL; the result is whatever follows that many characters.
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		int iIndex = strRootURL.length();
		return strURL.substring(iIndex);
	}
}
