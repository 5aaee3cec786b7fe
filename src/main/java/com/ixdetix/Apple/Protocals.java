/*
 * Downloads remote files and index documents, caches them under local folders, and turns index
 * text into lists of Album records. getCategories maps an album URL or local path to a folder and
 * reads its cached index.xml. On a miss for web albums it downloads the index through
 * getWebContent(url, path), which also writes it into the cache. The bytes go through
 * XMEnDecrypt.XMDecryptString and are decoded as UTF-8. For the saved-image folder, it builds
 * records from "sm_" file names instead. AlbumReturn.parse then applies a four-group pattern
 * through RegMatchSplit to produce the Album list. A single shared instance is handed out by
 * getInstance.
 */
package com.ixdetix.Apple;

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
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static Protocals mProtocals = null;	
	
	/**
	 * getRelativePath removes this many leading characters from a web album URL to find its cache
	 * subfolder.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-host.example/wallpaperhd/" ;	
	
	public static Protocals getInstance() {
		// Checking and assigning under the class lock means concurrent first calls still create
		// only one instance.
		synchronized (Protocals.class) {
			if (mProtocals == null) {
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}

	/**
	 * Sends a POST with no body, allowing 3000 ms to connect and 6000 ms between reads. Returns
	 * null for an empty URL or on any exception, including a null URL, a timeout or a connection
	 * failure.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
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
	 * Same as the single-argument form, but sends params as a form body encoded in UTF-8.
	 */
	private HttpResponse executePost(String strURL, List params) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(params,
						"utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {

		}
		return httpResponse;
	}

	/**
	 * Reads the whole response as gb2312 text, one line at a time, and ends every line with
	 * "\r\n", so a body "a\nb" comes back as "a\r\nb\r\n". Any exception yields null after the
	 * connection is closed.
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
			String strTmp;
			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			return html.toString();
		} catch (Exception e) {
			
		}
		if(conn != null){
			conn.disconnect();
		}
		return null;
	}
	
	/**
	 * Streams strURL into memory and into strLocalPath at the same time, returning the raw body as
	 * a String.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		HttpURLConnection conn = null;
		
        FileOutputStream fsOutput = null;
        
        // The folder is everything before the last '/': "/sdcard/x/y/index.xml" gives
        // "/sdcard/x/y". A path with no '/' throws before anything is downloaded.
        String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		/// create folder
        try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		/// Create File
        try {
        	// If the file cannot be opened, fsOutput stays null and the read loop only logs each
        	// chunk.
        	fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
       
    	
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);            
            
		    // This is -1 when the server sends no length, and then only end of stream stops the
		    // loop.
		    int downSize = conn.getContentLength();    
		    ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
	        InputStream inStream = conn.getInputStream();    
	        byte[] buffer = new byte[1024];
	        int byteread = 0; 
	        int bytesum = 0; 
	        while((byteread = inStream.read(buffer)) != -1){
	        	fileStream.write(buffer, 0, byteread);
	        	if(fsOutput != null) {
	        		// Each chunk reaches the file only after passing through XMEncryptString,
	        		// while fileStream keeps the bytes as received. Only the first byteread bytes
	        		// of the result are written.
	        		fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
	        	} else {
	        		GenUtil.systemPrintln("fsOutput is null");
	        	}
	        	GenUtil.systemPrintln("byteread =" + byteread);
	        	
	        	bytesum += byteread;
	        	// For an advertised length of 2500, reads of 1024, 1024 and 452 reach it, and the
	        	// loop ends without waiting for -1.
	        	if(bytesum == downSize){
                	break;
                }
	        }
	        fsOutput.flush();
	        fsOutput.close();
	        inStream.close();
	        conn.disconnect();
	        
	        // The received bytes are decoded with the platform default charset. An empty body
	        // gives null.
	        byte[] fileBuffer = fileStream.toByteArray();
	        if(fileBuffer.length > 0){
	        	return new String(fileBuffer);
	        }
	        
	        return null;
		} catch (Exception e) {
			
		}
		if(conn != null){
			conn.disconnect();
		}
		// On any failure the partial cache file is deleted so a later call does not read a
		// truncated index; if the file was never opened, there is no stream to close.
		try {
			if(fsOutput != null) {
				fsOutput.close();
			}
			FileUtil.delFile(strLocalPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Downloads strURL, writes the bytes to strLocalPath unchanged and returns them. On failure it
	 * deletes the local file and returns null.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		
		HttpURLConnection conn = null;
		
        FileOutputStream fsOutput = null;
        
        String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		/// create folder
        try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		/// Create File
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
		    ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
	        InputStream inStream = conn.getInputStream();    
	        byte[] buffer = new byte[1024];
	        int byteread = 0; 
	        int bytesum = 0; 
	        while((byteread = inStream.read(buffer)) != -1){
	        	fileStream.write(buffer, 0, byteread);
	        	if(fsOutput != null) {
	        		fsOutput.write(buffer, 0, byteread);
	        	} else {
	        		GenUtil.systemPrintln("fsOutput is null");
	        	}
	        	GenUtil.systemPrintln("byteread =" + byteread);
	        	
	        	bytesum += byteread;
	        	// The same advertised-length cut-off as in downWebContent applies here.
	        	if(bytesum == downSize){
                	break;
                }
	        }
	        fsOutput.flush();
	        fsOutput.close();
	        inStream.close();
	        conn.disconnect();
	        // An empty body returns an empty array rather than null.
	        return fileStream.toByteArray();
		} catch (Exception e) {
			
		}
		if(conn != null){
			conn.disconnect();
		}
		try {
			if(fsOutput != null) {
				fsOutput.close();
			}
			FileUtil.delFile(strLocalPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	/**
	 * Multiline mode only changes how ^ and $ behave. Without DOTALL, '.' still stops at line
	 * breaks, so a record split across lines is not matched.
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		
		int autoreg = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE ;
	    Pattern p1=
	      Pattern.compile(strRegex,autoreg);

	    Matcher m1 = p1.matcher(strContent);
	    return m1;
	}
	
	/**
	 * Uses the class root URL and the default cache folder.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	
	/**
	 * The result is always a list, which is empty when no index is available or nothing matches.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
		String IndexFile = "index.xml";
		Boolean bIsLocalCache = false;
		String strLocal = "";
		String strType = "WEB";
		// Any path containing the app folder counts as local. The saved-image subfolder is typed
		// SAVEAS and every other local path is typed LOCALALBUM.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				strType = "SAVEAS";
			} else {
				strType = "LOCALALBUM";
			}
		} else {
			// For example, root + "nature/" gives "nature/", so the index is cached at
			// "/sdcard/WPViewernew/cache/nature/index.xml". A URL shorter than the root throws
			// StringIndexOutOfBoundsException.
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		
		String strContent = "";
		byte[] bContent = null;
		// A cached index is used for every type, so a web album is not fetched again once its
		// index.xml exists.
		if (FileUtil.fileExist(strLocal + IndexFile) ) {
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bIsLocalCache = true;
		}
		// Only WEB albums are downloaded on a miss. A LOCALALBUM without an index falls through
		// with empty content and yields an empty list.
		if(bContent == null && strType.equals("WEB")) {
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile, (strLocal + IndexFile));
		}
		GenUtil.systemPrintln("bContent before = " + bContent);
		if(bContent != null) {
			
			
			// Cached and freshly downloaded bytes both pass through XMDecryptString before
			// decoding.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		} else if(strType.equals("SAVEAS")) {
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			// listFiles() returns null when the folder is missing or unreadable, which is treated
			// as an empty folder.
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			if(filelist == null) {
				filelist = new File[0];
			}
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for(int i = 0;i<filelist.length;i++){
				// saved images are listed through their "sm_" thumbnails
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if(strFName.startsWith("sm_")) {
					// Each thumbnail becomes a record with Type "File", so parse leaves bIcon
					// false, with an empty cover image and category "F".
					strContent += "<Name>" + strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}
			}
			
		}
		
		
		GenUtil.systemPrintln("strContent = " + strContent);
		AlbumReturn ar = new AlbumReturn();
		
		// An empty strContent returns before matching, so the new, empty list is returned.
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}
	
	private String getRelativePath(String strURL, String strRootURL) {
		
		String strRelative = strURL.substring(strRootURL.length());
		return strRelative;
	}
	
	/**
	 * As an inner class it needs a Protocals instance, and parse calls that instance's
	 * RegMatchSplit.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;
	 
	    /**
	     * miTotal ends equal to the number of albums added, with one per match. Groups numbered
	     * above 4 are ignored by the switch.
	     */
	    private void parse(String strContent,String strRegex) {
			if(strContent == null || strContent.equals("")){
	    		return ;
	    	}
			
			mlstAlbums.clear();
	        miTotal = 0;
		    Matcher matcher = RegMatchSplit(strContent, strRegex);
		    while (matcher.find()) {            	
		    	Album album= new Album();
		        int iGroupNum = matcher.groupCount();
		        for (int iIndex = 1; iIndex <= iGroupNum; iIndex++)
		        {
		            switch (iIndex)
		            {
		            case 1:
		            	// Spaces become %20, so "Blue Sky" is stored as "Blue%20Sky".
		            	album.name = matcher.group(1).replaceAll(" ", "%20");
		            	GenUtil.systemPrintln("album.name = " + album.name);
		                break;
		            case 2:
		            	// This is true only when the Type text is "Fold" in any letter case.
		            	album.bIcon = matcher.group(2).toString().equalsIgnoreCase("Fold");
		                break;
		            case 3:
		            	album.image = matcher.group(3);
		                break;
		            case 4:
		            	album.category = matcher.group(4);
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
	 * parse fills name, bIcon, image and category from the four regex groups.
	 */
	public class Album {
		public String name;
		public long addtime;
		public boolean bIcon;
		public String image;
		public String mini;
		public String indexurl;
		public String category;
	}
}
