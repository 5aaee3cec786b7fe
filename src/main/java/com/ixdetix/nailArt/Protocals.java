/*
 * Downloads web content, caches it under local folders and turns a category index into a list of
 * Album objects. getCategories maps a location to a local folder and reads index.xml from there if
 * present. For web locations without a cached index, it downloads the index with the two-argument
 * getWebContent, which also writes the cache file. The bytes go through XMDecryptString and are
 * decoded as UTF-8, and AlbumReturn.parse then builds one Album per regex match found by
 * RegMatchSplit. A single shared instance comes from getInstance, and AlbumReturn, being an inner
 * class, needs that enclosing instance.
 */
package com.ixdetix.nailArt;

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
	public static final String strHomeRootURL = "http://www.wallpaper.example/wallpaperhd/";

	/**
	 * Created lazily by getInstance and never reset, so every caller shares one instance.
	 */
	private static Protocals mProtocals = null;

	public static Protocals getInstance() {
		// Locking on the class object means two threads calling this at the same time still end up
		// with one instance.
		synchronized (Protocals.class) {
			if (mProtocals == null) {
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}

	/**
	 * Returns null for an empty URL, and also when anything inside the try throws, because the
	 * response is still null at that point; a null URL throws at length() and is handled the same
	 * way.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;

		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				// Connection setup may take up to 3000 ms and each socket read may wait up to 6000
				// ms.
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			} else {
				return null;
			}
		} catch (Exception e) {
			return httpResponse;
		}

		return httpResponse;
	}

	/**
	 * Same as the one-argument version, but sends the list as a UTF-8 form body, so its items must
	 * be name/value pairs.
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

				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(list, "utf-8");
				httpPost.setEntity(efe);

				httpResponse = defaultClient.execute(httpPost);
			} else {
				return null;
			}
		} catch (Exception e) {
			return httpResponse;
		}

		return httpResponse;
	}

	/**
	 * Reads the whole response line by line as gb2312 and ends every line with CRLF; for example,
	 * a body "a\nb" becomes "a\r\nb\r\n". Any failure gives null.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));

			String strTmp = "";

			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}

			bReader.close();
			conn.disconnect();

			return html.toString();
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();

			return null;
		}
	}

	/**
	 * If strLocalPath contains no '/', lastIndexOf gives -1 and substring throws before any try
	 * block catches it.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));

		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// When the file cannot be opened, fsOutput stays null; the loop only logs it, but the
			// flush below then throws, and the catch block returns null.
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

			// getContentLength is -1 when the length is unknown, and the loop then reads until the
			// stream ends. Otherwise each read is capped at the remaining bytes, so a length of
			// 2500 gives reads of up to 1024, 1024 and 452.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileStream = new ByteArrayOutputStream();

			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread = 0;
			int bytesum = 0;

			while ((downSize < 0 || bytesum < downSize)
					&& (byteread = inStream.read(buffer, 0, downSize < 0 ? buffer.length : Math.min(buffer.length, downSize - bytesum))) != -1) {
				// The in-memory copy keeps the bytes as received for the return value. The file
				// gets the first byteread bytes of XMEncryptString applied to the whole buffer.
				fileStream.write(buffer, 0, byteread);

				if (fsOutput != null)
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				else
					GenUtil.systemPrintln("fsOutput is null");

				GenUtil.systemPrintln("byteread =" + byteread);

				bytesum += byteread;
			}

			byte[] fileBuffer = fileStream.toByteArray();

			fsOutput.flush();
			fsOutput.close();
			inStream.close();

			conn.disconnect();

			String strOut = null;

			// An empty body yields null rather than an empty string; the bytes are decoded with
			// the platform default charset.
			if (fileBuffer.length > 0)
				strOut = new String(fileBuffer);
			
			return strOut;
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();

			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				return null;
			} catch (Exception e1) {
			}
		}

		return null;
	}
	
	/**
	 * Works like downWebContent, but the file receives the bytes unchanged and the result is the
	 * raw byte array, which may have length zero. getCategories uses this to fill its index cache.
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
			ByteArrayOutputStream fileStream = new ByteArrayOutputStream();

			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int byteread = 0;
			int bytesum = 0;

			while ((downSize < 0 || bytesum < downSize)
					&& (byteread = inStream.read(buffer, 0, downSize < 0 ? buffer.length : Math.min(buffer.length, downSize - bytesum))) != -1) {
				fileStream.write(buffer, 0, byteread);

				if (fsOutput != null)
					fsOutput.write(buffer, 0, byteread);
				else
					GenUtil.systemPrintln("fsOutput is null");

				GenUtil.systemPrintln("byteread =" + byteread);

				bytesum += byteread;
			}

			byte[] fileBuffer = fileStream.toByteArray();

			fsOutput.flush();
			fsOutput.close();
			inStream.close();

			conn.disconnect();

			return fileBuffer;
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();

			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				return null;
			} catch (Exception e1) {
			}
		}

		return null;
	}

	/**
	 * Returns a matcher that has not started; callers drive it with find(). MULTILINE makes ^ and
	 * $ match at each line, and matching ignores case.
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		
		Matcher matcher = pattern.matcher(strContent);
		
		return matcher;
	}

	/**
	 * Only name, bIcon, image and category are set by parse; the other fields keep their defaults.
	 */
	public class Album {
		public String name;
		public String indexurl;
		public String mini;
		public boolean bIcon;
		public long addtime;
		public String image;
		public String category;
	}

	public class AlbumReturn implements Serializable {
		public List mlstAlbums;
		public int miTotal;

		public AlbumReturn() {
			mlstAlbums = new ArrayList();
			miTotal = 0;
		}

		/**
		 * Null or empty content leaves the list and count unchanged; otherwise both are cleared
		 * and refilled from the matches.
		 */
		private void parse(String strContent, String strRegex) {
			if (strContent == null)
				return;

			if (strContent.equals(""))
				return;

			mlstAlbums.clear();
			miTotal = 0;

			Matcher matcher = RegMatchSplit(strContent, strRegex);

			int iIndex = 0;

			while (matcher.find()) {
				Album album = new Album();
				int iGroupNum = matcher.groupCount();

				// Groups 1 to 4 fill the fields in order, and any further groups are ignored. For
				// example, "<Name>My Pics</Name><Type>Fold</Type>..." gives the name "My%20Pics"
				// and sets bIcon to true.
				for (iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// bIcon is true only for the type "Fold" in any letter case; entries built
						// for saved images use "File", so it is false for them.
						album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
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
				}

				mlstAlbums.add(album);
				miTotal++;
			}
		}
	}

	/**
	 * Uses the default web root and cache folder.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = "http://www.wallpaper.example/wallpaperhd/";
		String strRootFold = "/sdcard/WPViewernew/cache/";
		
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}

	/**
	 * A location inside the app's storage folder is read locally, as SAVEAS for its myimage
	 * subfolder and as LOCALALBUM otherwise. Any other location is treated as web, and its cache
	 * folder is the root folder plus the URL part after the root prefix.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
		String IndexFile = "index.xml";
		Boolean bWeb = false;
		String strLocal = "";
		String strType = "WEB";
		
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
			strLocal = strWebImgRootURL;

			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
				strType = "SAVEAS";
			else
				strType = "LOCALALBUM";
		} else {
			// Drops as many leading characters as strRootURL has, without checking the prefix; a
			// shorter URL makes substring throw.
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			strLocal = strRootFold + strRelative;
		}
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		
		String strContent = "";
		byte[] bContent = null;
		
		// A cached index is tried first for all three types.
		if (FileUtil.fileExist(strLocal + IndexFile)) {
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bWeb = true;
		}

		// Only web locations download, and the download writes strLocal + index.xml, so later
		// calls find the cached copy instead.
		if (bContent == null && strType.equals("WEB")) {
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);
		}		
		
		GenUtil.systemPrintln("bContent before = " + bContent);

		if (bContent != null) {
			// Cached and freshly downloaded bytes both go through XMDecryptString before UTF-8
			// decoding.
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
			File[] filelist = file.listFiles();
			// listFiles returns null when the folder is missing or cannot be read, which is
			// treated as an empty folder.
			if (filelist == null)
				filelist = new File[0];
			
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
	        
	        for (int i = 0; i < filelist.length; i++) {
	        	String strFName = filelist[i].getName();
	        	
	        	GenUtil.systemPrintln("strFName = " + strFName);
	        	
	        	if (strFName.startsWith("sm_"))
	        		strContent += "<Name>" + strFName + "</Name>" + "<Type>File</Type>" + "<CoverImg></CoverImg>" +
	        				"<Category>F</Category>";
	        }
		}

		GenUtil.systemPrintln("strContent = " + strContent);

		// Each group uses a lazy .*? so several entries on one line match separately. Without
		// DOTALL, the dot does not match line breaks, so each entry must sit on a single line.
		String strRegex = "<Name>(.*?)</Name>" + "<Type>(.*?)</Type>" + "<CoverImg>(.*?)</CoverImg>" + "<Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		// For LOCALALBUM without an index, the content stays empty, parse returns at once, and the
		// list is empty.
		return ar.mlstAlbums;
	}

	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}
}
