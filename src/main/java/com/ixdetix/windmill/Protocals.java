/*
 * Loads album listings from a remote wallpaper host or from local storage and parses them into
 * Album records. getCategories works out from the path whether the source is the web, a local
 * album or the saved-images folder. It reads a cached index.xml first and, for web sources only,
 * downloads and caches it when absent, then runs the bytes through XMEnDecrypt.XMDecryptString.
 * AlbumReturn.parse then splits the text with RegMatchSplit. The download helpers stream a URL
 * into memory and a local file at the same time, and delete the file when a transfer fails.
 */
package com.ixdetix.windmill;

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

/**
 * Singleton Protocals instance.
 */
private static Protocals mProtocals = null;

/**
 * Method get Protocals class instance.
 * 
 * @return Protocals class instance.
 * */
public static Protocals getInstance() {
	// Locking on the class object makes the lazy check-and-create atomic, so concurrent first
	// calls share one instance; the constructor is public, so direct construction still yields
	// separate instances.
	synchronized (Protocals.class) {
		if (mProtocals == null) {
			mProtocals = new Protocals();
		}

		return mProtocals;
	}
}

public Protocals() {
}

/**
 * Sends a POST with no body, a 3 s connect timeout and a 6 s read timeout; an empty URL or any
 * exception, including a null URL, yields null.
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
	} catch (Exception ex) {

	}

	return httpResponse;
}

/**
 * The list is handed to UrlEncodedFormEntity as a UTF-8 form body, so its elements must be
 * name/value pairs; failures again yield null.
 */
private HttpResponse executePost(String strURL, List lstKeyValuePair) {
	HttpResponse httpResponse = null;
	try {
		if (strURL.length() > 0) {
			BasicHttpParams bhParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
			HttpConnectionParams.setSoTimeout(bhParams, 6000);
			DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
			HttpPost httpPost = new HttpPost(strURL);

			UrlEncodedFormEntity efe = new UrlEncodedFormEntity(lstKeyValuePair, "utf-8");
			httpPost.setEntity(efe);

			httpResponse = defaultClient.execute(httpPost);
		}
	} catch (Exception ex) {

	}

	return httpResponse;
}


/**
 * GET Web Content to String.
 * 
 * @param strURL
 * @return String
 * */
public String getWebContent(String strURL) {
	// Reads the response line by line and rejoins the lines with "\r\n", so any original line
	// endings come back as CRLF and a non-empty result always ends with one; any failure
	// disconnects and returns null.
	HttpURLConnection conn = null;
	try {
		String strTmp = null;
		StringBuffer html = new StringBuffer();

		URL url = new URL(strURL);
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		// The charset is fixed at GB2312 whatever the server declares.
		BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));
		while ((strTmp = bReader.readLine()) != null) {
			html.append(strTmp).append("\r\n");
		}
		bReader.close();
		conn.disconnect();

		return html.toString();
	} catch (Exception ex) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	return null;
}

public String downWebContent(String strURL, String strLocalPath) {
	FileOutputStream fsOutput = null;
	
	String strOut = null;

	// The parent folder is everything before the last '/', e.g. "/sdcard/a/b.xml" gives
	// "/sdcard/a"; a path with no '/' throws StringIndexOutOfBoundsException here, outside any
	// try.
	String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
	try {
		FileUtil.createFolders(strLocalFold);
	} catch (Exception e1) {
		e1.printStackTrace();
	}

	try {
		// If the file cannot be opened, fsOutput stays null and the download still runs, into
		// memory only.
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

		// This is -1 when the server sends no length, and then the early break below never fires,
		// so reading continues to end of stream.
		int downSize = conn.getContentLength();

		ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
		InputStream inStream = conn.getInputStream();
		byte[] buffer = new byte[1024];
		
		int bytesum = 0;
		int byteread = 0;

		while ((byteread = inStream.read(buffer)) != -1) {
			fileBuffer.write(buffer, 0, byteread);
			
			if (fsOutput != null) {
				
				
				// Chunks written to disk pass through XMEncryptString, while fileBuffer keeps the
				// raw bytes, so the returned string holds plain content and the file holds the
				// encoded form.
				fsOutput
						.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
			} else {
				GenUtil.systemPrintln("fsOutput is null");
			}
			GenUtil.systemPrintln("byteread =" + byteread);
			bytesum += byteread;
			// Stops once the count reaches Content-Length, e.g. 2500 bytes arriving as 1024 + 1024
			// + 452 end the loop after the third read.
			if (bytesum == downSize) {
				break;
			}
		}

		if (fsOutput != null) {
			fsOutput.flush();
			fsOutput.close();
		}
		inStream.close();

		conn.disconnect();

		// An empty download leaves strOut null; the bytes are decoded with the platform default
		// charset.
		if(fileBuffer.size() > 0)
			strOut = new String(fileBuffer.toByteArray());
		
		return strOut;
	} catch (Exception ex) {
		if (conn != null) {
			conn.disconnect();
		}
		
		// A partial file is removed because getCategories trusts any existing index.xml as a valid
		// cache.
		try {
			if (fsOutput != null) {
				fsOutput.close();
			}
			FileUtil.delFile(strLocalPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	return null;
}

/**
 * Works like downWebContent but writes the bytes unchanged to disk and returns them as an array,
 * which may be empty; null on failure.
 */
public byte[] getWebContent(String strURL, String strLocalPath) {
	FileOutputStream fsOutput = null;

	String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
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

		int downSize = conn.getContentLength();

		ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
		InputStream inStream = conn.getInputStream();
		byte[] buffer = new byte[1024];
		
		int bytesum = 0;
		int byteread = 0;

		while ((byteread = inStream.read(buffer)) != -1) {
			fileBuffer.write(buffer, 0, byteread);
			
			if (fsOutput != null) {
				
				
				fsOutput
					.write(buffer, 0, byteread);
			} else {
				GenUtil.systemPrintln("fsOutput is null");
			}
			GenUtil.systemPrintln("byteread =" + byteread);
			bytesum += byteread;
			if (bytesum == downSize) {
				break;
			}
		}

		if (fsOutput != null) {
			fsOutput.flush();
			fsOutput.close();
		}
		inStream.close();

		conn.disconnect();

		return fileBuffer.toByteArray();
	} catch (Exception ex) {
		if (conn != null) {
			conn.disconnect();
		}
		
		try {
			if (fsOutput != null) {
				fsOutput.close();
			}
			FileUtil.delFile(strLocalPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	return null;
}

/**
 * The pattern is recompiled on every call and the matcher is returned before any find(). DOTALL is
 * not set, so '.' stops at line breaks and each record must sit on one line.
 */
public Matcher RegMatchSplit(String strContent, String strRegex) {
	Pattern pattern = Pattern.compile(strRegex, Pattern.MULTILINE
			| Pattern.CASE_INSENSITIVE);

	Matcher matcher = pattern.matcher(strContent);

	return matcher;
}

public List getCategories(String strWebImgRootURL) {
	// Defaults: the host root above and the shared cache folder on external storage.
	String strRootURL = strHomeRootURL;
	String strRootFold = "/sdcard/WPViewernew/cache/";

	return getCategories(strWebImgRootURL, strRootURL, strRootFold);
}

public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
	String strContent = "";
	byte[] bContent = null;
	String strLocal = "";

	String IndexFile = "index.xml";

	String strType = "";

	// A path containing the app folder is local: under myimage it is SAVEAS, otherwise LOCALALBUM.
	// Anything else is a URL whose part after strRootURL is mirrored under strRootFold, e.g.
	// strHomeRootURL + "nature/" maps to "/sdcard/WPViewernew/cache/nature/".
	if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
		strLocal = strWebImgRootURL;

		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			strType = "SAVEAS";
		} else {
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

	// Read Local First;
	if (FileUtil.fileExist(strLocal + IndexFile)) {
		bContent = FileUtil.readFile(strLocal + IndexFile);
	}

	// Download from net
	if ((bContent == null)&&(strType.equals("WEB"))) {
		try {
			FileUtil.createFolder(strLocal + '/');
		} catch (Exception e) {
			e.printStackTrace();
		}

		bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);
	}

	GenUtil.systemPrintln("bContent before = "+bContent);

	// decrypt string
	if (bContent != null) {
		byte[] btBuffers = null;
		
		// Cached and freshly downloaded bytes are in the same form, so both go through the same
		// decryption.
		btBuffers = XMEnDecrypt.XMDecryptString(bContent);
		
		try {
			strContent = new String(btBuffers, 0,  btBuffers.length, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		GenUtil.systemPrintln("btBuffers = "+btBuffers.length);
	} else if(strType.equals("SAVEAS")){
		GenUtil.systemPrintln("SAVEAS called ");
		strContent = "";
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		// listFiles returns null when the folder is missing or not a directory, which is treated
		// as no files.
		if (filelist == null) {
			filelist = new File[0];
		}

		GenUtil.systemPrintln("filelist.length = "+filelist.length);

		for (int i = 0; i < filelist.length; i++) {
			String strFName = filelist[i].getName();
			GenUtil.systemPrintln("strFName = "+strFName);
			if(strFName.startsWith("sm_")){
				strContent += "<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
			}
			
		}
	}

	GenUtil.systemPrintln("strContent = "+strContent);
	
	// Four capture groups per record; the tags must appear in this order with nothing between
	// them.
	String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";

	AlbumReturn ar = new AlbumReturn();
	ar.parse(strContent, strRegex);

	// The list is empty when there is no content, e.g. a LOCALALBUM with no index.xml or a failed
	// download.
	return ar.mlstAlbums;
}

/**
 * An inner, non-static class, so it needs an enclosing Protocals instance; parse calls that
 * instance's RegMatchSplit. mlstAlbums and miTotal always grow together.
 */
public class AlbumReturn implements Serializable {
	public List mlstAlbums;
	public int miTotal;

	public AlbumReturn() {
		mlstAlbums = new ArrayList();
		miTotal = 0;
	}

	/**
	 * Null or empty content leaves the previous list and count untouched; otherwise both are reset
	 * and each match adds one Album.
	 */
	private void parse(String strContent, String strRegex) {
		if ((strContent != null) && (!strContent.equals("")) ) {
			mlstAlbums.clear();
			miTotal = 0;

			Matcher matcher = RegMatchSplit(strContent, strRegex);
			Album album;

			while (matcher.find()) {
				album = new Album();

				int iGroupNum = matcher.groupCount();

				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					// Spaces in the name become %20, e.g. "My Pics" gives "My%20Pics".
					case 1:
						// 1. Name
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
						GenUtil.systemPrintln("album.name = "+album.name);
						break;
					// bIcon is true only when Type equals "Fold" ignoring case, so SAVEAS entries
					// with Type File get false.
					case 2:
						// 2. bIcon
						album.bIcon = (matcher.group(iIndex).toString()
								.equalsIgnoreCase("Fold")) ? true : false;
						break;
					case 3:
						// 3. cover image
						album.image = matcher.group(iIndex);
						break;
					case 4:
						// 4. category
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

/**
 * Drops as many leading characters as strRootURL has, without checking that it is a prefix; a
 * shorter strURL throws StringIndexOutOfBoundsException.
 */
private String getRelativePath(String strURL, String strRootURL) {
	return strURL.substring(strRootURL.length());
}

/**
 * parse sets only name, bIcon, image and category; the other fields keep their defaults.
 */
public class Album {
	public String indexurl;
	public String name;
	public boolean bIcon;
	public String mini;
	public String image;
	public long addtime;
	public String category;
}
}
