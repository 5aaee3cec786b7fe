/*
 * Fetches album listings and files over HTTP for a wallpaper viewer, keeps copies under a local
 * cache folder, and turns listing text into Album objects. getCategories decides whether a root is
 * a device folder or a web path, reads a cached index.xml if one exists, and otherwise downloads
 * it through getWebContent(String, String), which streams the body into memory and a cache file at
 * the same time. The bytes then go through XMEnDecrypt.XMDecryptString, are decoded as UTF-8, and
 * AlbumReturn.parse runs a four-group regex over them via RegMatchSplit. One shared instance is
 * handed out by getInstance.
 */
package com.ixdetix.ggarmy;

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
	 * Base for web roots: getCategories(String) cuts this many characters off the front of a web
	 * root to build its relative cache path.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
	
	private static Protocals mProtocals = null;
	
	/**
	 * Lazily creates the shared instance; holding the class lock means concurrent first calls
	 * still create only one object.
	 */
	public static Protocals getInstance() {
		synchronized (Protocals.class) {
			if (mProtocals == null)
				mProtocals = new Protocals();
			
			return mProtocals;
		}
	}
	
	/**
	 * Sends a POST with no body, a 3 s connect timeout and a 6 s read timeout. It returns null for
	 * an empty URL or on any exception, including the NullPointerException from a null URL,
	 * because the catch swallows everything.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		try {
			
			if (strURL.length() > 0) {
				//使用HttpClient发送请求
				BasicHttpParams bhParams =new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3*1000);    //connection timed out
				HttpConnectionParams.setSoTimeout(bhParams, 6*1000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch(Exception e) {
			
		}
		
		return httpResponse;
	}

	/**
	 * Same as the one-argument form, but the list is sent as a UTF-8 form body; its entries must
	 * be name/value pairs for UrlEncodedFormEntity.
	 */
	private HttpResponse executePost(String strURL, List postParms) {
		HttpResponse httpResponse = null;
		try {

			if (strURL.length() > 0) {
				//使用HttpClient发送请求
				BasicHttpParams bhParams =new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3*1000);    //connection timed out
				HttpConnectionParams.setSoTimeout(bhParams, 6*1000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(postParms, "utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch(Exception e) {

		}

		return httpResponse;
	}
	
	/**
	 * Reads the whole response as GB2312 text and ends every line with CRLF, so "a\nb" comes back
	 * as "a\r\nb\r\n"; returns null on any failure.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));
			String strTmp = null;
			while ((strTmp = bReader.readLine()) != null) {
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
	
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		String strOut = null;
		// strLocalPath must contain '/', or substring(0, -1) throws here, outside every try block.
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the cache file cannot be opened, the download still runs and only the in-memory copy
		// is returned.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			// Initial buffer size is the announced length capped at 1 MiB, or 1024 when the length
			// is unknown (-1); e.g. 300000 stays 300000 and 5000000 becomes 1048576. The buffer
			// grows past this as needed.
			ByteArrayOutputStream bosContent = new ByteArrayOutputStream(downSize > 0 ? Math.min(downSize, 1024 * 1024) : 1024);
			InputStream inStream = conn.getInputStream();
			byte[] buffer= new byte[1024];
			int byteread = 0;
			int bytesum = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				bosContent.write(buffer, 0, byteread);
				
				// the cached copy on disk is stored encrypted
				if (fsOutput != null) {
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}
				
				GenUtil.systemPrintln("byteread =" + byteread);
			    bytesum += byteread;
			    
			    // Stops once the count reaches the announced length without waiting for end of
			    // stream; with length -1 the count never matches, so the loop runs until read
			    // returns -1.
			    if (bytesum == downSize)
			    	break;
			}
			
			// The cache file is flushed and closed only if it could be opened.
			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			
			byte[] fileBuffer = bosContent.toByteArray();
			// An empty body gives null rather than "", and the bytes are decoded with the platform
			// default charset.
			if (fileBuffer.length > 0)
				strOut = new String(fileBuffer);
			
			return strOut;
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();
			
			// Deletes the partial file because getCategories treats any existing index file as a
			// cache hit, so a broken download would otherwise be read back later.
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
	 * Works like downWebContent, but it writes the received bytes to disk unchanged and returns
	 * them as an array, which may be empty. It returns null on error after deleting the partial
	 * file.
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
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream bosContent = new ByteArrayOutputStream(downSize > 0 ? Math.min(downSize, 1024 * 1024) : 1024);
			InputStream inStream = conn.getInputStream();
			byte[] buffer= new byte[1024];
			int byteread = 0;
			int bytesum = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				bosContent.write(buffer, 0, byteread);

				if (fsOutput != null) {
					fsOutput.write(buffer, 0, byteread);
				} else {
					GenUtil.systemPrintln("fsOutput is null");
				}

				GenUtil.systemPrintln("byteread =" + byteread);
			    bytesum += byteread;

			    if (bytesum == downSize)
			    	break;
			}

			if (fsOutput != null) {
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();

			return bosContent.toByteArray();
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
		}
		
		return null;
	}
	
	/**
	 * Compiles the pattern case-insensitive and multiline on every call and returns an unstarted
	 * matcher; the caller advances it with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern; 
		int mFlag = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;
		
		pattern = Pattern.compile(strRegex, mFlag);   
		Matcher matcher = pattern.matcher(strContent); 
		
		return matcher;
	}

	/**
	 * Uses the default base URL and the device cache folder.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
		String IndexFile = "index.xml";
		Boolean isLocal = false;
		String strType = null;
		String strLocal = "";
		
		// Any root containing the device folder counts as local: the myimage subfolder is SAVEAS
		// and the rest are LOCALALBUM. A web root maps to cache folder plus the URL tail, e.g.
		// base + "nature/" becomes "/sdcard/WPViewernew/cache/nature/".
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
        	isLocal = true;
        	strLocal = strWebImgRootURL;
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
    	    	strType = "SAVEAS";
    	    else
    	    	strType = "LOCALALBUM";
        } else {
        	String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
        	strLocal = strRootFold + strRelative;
        	strType = "WEB";
        }
        
        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
	    GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
        
        String strContent = "";
    	byte[] bContent = null;
    	
    	// A cached index is used for every type, so a web root with a cached index is never
    	// downloaded again.
    	if (FileUtil.fileExist(strLocal + IndexFile)) {
    		bContent = FileUtil.readFile(strLocal + IndexFile);
    		isLocal = true;
    	}
    	
    	// Only web roots are downloaded. The file name is appended directly, so roots must end in
    	// '/'.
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
    		// Cached and downloaded bytes are decrypted the same way, since getWebContent stores
    		// what the server sent.
    		byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
    		
    		try {
    			// If decoding fails, strContent stays "" and the result is an empty list.
    			strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		
    		GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
    	} else if (strType.equals("SAVEAS")){
    		// build an index from the saved thumbnails
    		GenUtil.systemPrintln("SAVEAS called ");
    		// A SAVEAS root with no index gets a listing built from the files in myimage.
    		strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			// listFiles returns null when the folder is missing, so an empty list is used
			// instead.
			File[] filelist = file.listFiles();
			if (filelist == null)
				filelist = new File[0];
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for (int i = 0; i < filelist.length; i++) {
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				// Only names starting with "sm_" are listed. "sm_a.jpg" becomes one entry of type
				// File with an empty cover and category F, so its bIcon ends up false.
				if (strFName.startsWith("sm_"))
					strContent += "<Name>" + strFName + "</Name><Type>File</Type>"
						+ "<CoverImg></CoverImg><Category>F</Category>";
			}
    	}
    	
    	GenUtil.systemPrintln("strContent = " + strContent);
        	
		// The tags of each entry must be adjacent with no whitespace between them, and without
		// DOTALL each entry must sit on one line.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type>" +
				"<CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
			
		// A LOCALALBUM root with no index reaches here with "" and returns an empty list.
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		
		return ar.mlstAlbums;
	}

	/**
	 * Cuts by length only and never checks the prefix; a URL shorter than the root throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}

	/**
	 * An inner class, so it needs a Protocals instance and uses that instance's RegMatchSplit;
	 * miTotal always equals the size of mlstAlbums after a parse.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums =new ArrayList();
		public int miTotal = 0;

		public AlbumReturn() {

		}
		
		/**
		 * Null or empty content returns before clearing, so an earlier list stays. Otherwise it
		 * rebuilds the list with one Album per regex match.
		 */
		private void parse(String strContent, String strRegex) {
			Album album;
			Matcher matcher;
			int iGroupNum;
			
			if ((strContent == null || strContent.equals("")))
	    		return;
			
			mlstAlbums.clear();
			miTotal =0;
			matcher = RegMatchSplit(strContent, strRegex);
			while (matcher.find()) {
				album = new Album();
				iGroupNum = matcher.groupCount();
				// The group count comes from the regex; with the pattern in getCategories it is
				// four, and the switch maps each group by position.
				for (int iIndex=1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
						case 1:
							// Spaces become %20, e.g. "Blue Sky" becomes "Blue%20Sky".
							album.name = matcher.group(iIndex).replaceAll(" ", "%20");
							GenUtil.systemPrintln("album.name = " + album.name);
							break;
						case 2:
							// bIcon is true only when the type is "Fold", in any letter case.
							album.bIcon = (matcher.group(iIndex).toString().equalsIgnoreCase("Fold") ? true : false);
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
	 * parse fills name, bIcon, image and category; indexurl, mini and addtime keep their defaults
	 * here.
	 */
	public class Album {
		public String name;
		public boolean bIcon;
		public String image;
		public String category;
		public String indexurl;
		public String mini;
		public long addtime;
	}
}
