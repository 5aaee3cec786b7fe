/*
 * Loads wallpaper album listings and downloads web content to local files. getCategories turns a
 * source (a web URL, a local album folder or the saved-image folder) into a local cache folder and
 * reads index.xml from that folder. If the file is missing and the source is the web, it downloads
 * index.xml with getWebContent(url, path). The bytes are decrypted with XMEnDecrypt and parsed
 * into Album objects by AlbumReturn.parse, which uses RegMatchSplit. When the saved-image folder
 * has no index, the same tagged markup is built from its "sm_" file names. getInstance hands out
 * one shared instance.
 */
package com.ixdetix.spiderMan;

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
	 * Holds the albums from one parse; after parse, miTotal equals the number of albums added to
	 * mlstAlbums.
	 */
	public class AlbumReturn implements Serializable {
		public List  mlstAlbums = new ArrayList(); 
		public int miTotal = 0;
		
		/**
		 * Clears earlier results first, so repeated calls do not pile up; null or empty content
		 * returns before clearing, which leaves the previous results in place. Each regex match
		 * becomes one Album: group 1 is the name, group 2 the folder flag, group 3 the cover image
		 * and group 4 the category; any further groups are ignored.
		 */
		private void parse(String strContent, String strRegex) {
			if (strContent == null || strContent.equals(""))
				return;
			
			this.mlstAlbums.clear();
			this.miTotal = 0;
			
			Matcher matcher = RegMatchSplit(strContent, strRegex);

			while (matcher.find()) {
				Album album = new Album();
				
				int iGroupNum = matcher.groupCount();
				for (int iIndex=1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						// Spaces are replaced, so "My Pics" is stored as "My%20Pics".
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						// True only for a type text of "Fold" in any letter case; the "File"
						// entries built for saved images give false.
						album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
						break;
					case 3:
						album.image = matcher.group(iIndex);
						break;
					case 4:
						album.category = matcher.group(iIndex);
						break;
					}
				}				
				this.mlstAlbums.add(album);
				this.miTotal += 1;
			}
		}
	}
	
	/**
	 * parse sets only name, bIcon, image and category; indexurl, mini and addtime are not set in
	 * this class.
	 */
	public class Album {
		public String name;
		public boolean bIcon;
		public String category;
		public String image ;
		public String indexurl ;
		public String mini;
		public long addtime;
	}

	private static Protocals mProtocals = null;

	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls get the same
	 * object.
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
	 * Sends a bodiless POST with a 3 s connect timeout and a 6 s read timeout; an empty URL skips
	 * the request, and any exception is swallowed, so both cases return null.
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
		} catch (Exception e) {
		}
		return httpResponse;
	}
	
	/**
	 * Same as the bodiless POST, but sends param as a UTF-8 form-encoded body.
	 */
	private HttpResponse executePost(String strURL, List param) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);				
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(param, "utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}
	
	/**
	 * Reads the body as GB2312 text line by line and ends every line, including the last, with
	 * CRLF; any failure disconnects and returns null.
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {		
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);	
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);			
			
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));
			
			for (;;) {
				String strTmp = null;
				strTmp = bReader.readLine();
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
			return null;
		}
	}
	
	/**
	 * Streams the response in 1024-byte chunks and writes each chunk, passed through
	 * XMEncryptString, to strLocalPath. It keeps the unencrypted bytes in memory and returns them
	 * as a String in the platform charset, or null if no bytes arrived. On an exception it closes
	 * and deletes the partial file and returns null.
	 */
	public String downWebContent(String strURL, String strLocalPath) {
        FileOutputStream fsOutput = null;
        // strLocalPath must contain '/': otherwise lastIndexOf returns -1 and substring throws
        // before any download starts.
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
		int downSize = 0;
		byte fileBuffer[];
		byte buffer[];
		try {		
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);	
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);			
			// Used to stop early: with a length of 2500 the reads are 1024, 1024 and 452 bytes,
			// and then the loop breaks. A length of -1 (unknown) never matches, so reading goes on
			// until end of stream.
			downSize = conn.getContentLength();
			ByteArrayOutputStream fileData = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();  
            buffer = new byte[1024]; 
            int bytesum = 0; 
            int byteread = 0; 
            while ((byteread = inStream.read(buffer)) != -1) { 
                fileData.write(buffer, 0, byteread);
                if (fsOutput != null) {
                	// The whole buffer is passed to XMEncryptString, but only the first byteread
                	// bytes of the result are written.
                	fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
                }
                else
                	GenUtil.systemPrintln("fsOutput is null"); 	
                GenUtil.systemPrintln("byteread =" + byteread); 
                bytesum += byteread;
                if (bytesum == downSize)
                {
                	break;
                }
            }

            fsOutput.flush();
            fsOutput.close();
            inStream.close();
			conn.disconnect();
			fileBuffer = fileData.toByteArray();
			if (fileBuffer.length > 0)
				return new String(fileBuffer);			
			else
				return null;		
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();
			try {
				fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Like downWebContent, but writes the raw bytes to the file and returns them as an array,
	 * which can be empty. getCategories uses it to fetch index.xml and cache it unchanged;
	 * decryption happens afterwards.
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
		int downSize = 0;
		byte fileBuffer[];
		byte buffer[];
		try {		
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);	
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);			
			downSize = conn.getContentLength();
			ByteArrayOutputStream fileData = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();  
            buffer = new byte[1024]; 
            int bytesum = 0; 
            int byteread = 0; 
            while ((byteread = inStream.read(buffer)) != -1) { 
                fileData.write(buffer, 0, byteread);
                if (fsOutput != null) 
                	fsOutput.write(buffer, 0, byteread); 
                else
                	GenUtil.systemPrintln("fsOutput is null"); 	
                GenUtil.systemPrintln("byteread =" + byteread); 
                bytesum += byteread;
                if (bytesum == downSize)
                {
                	break;
                }
            }

            fsOutput.flush();
            fsOutput.close();
            inStream.close();
			conn.disconnect();
			fileBuffer = fileData.toByteArray();
			return fileBuffer;					
		} catch (Exception e) {
			if (conn != null)
				conn.disconnect();
			try {
				fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Returns a matcher that has not been advanced; callers step through the matches with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex){		
		    // CASE_INSENSITIVE | MULTILINE
		    int iFlag = 10;		   
		    Pattern pattern = Pattern.compile(strRegex, iFlag);
		    Matcher matcher = pattern.matcher(strContent);
		    return matcher;
	}
	

	
    public static final String strHomeRootURL = "http://wallpapers.example/wallpaperhd/";
	
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/" ;
		
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	/**
	 * strType records the kind of source: WEB, LOCALALBUM or SAVEAS. It decides whether a download
	 * is allowed and whether saved files can stand in for a missing index.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL,String strRootFold) {
        String IndexFile    = "index.xml";
        Boolean fromlocal   = false;
        
        String strLocal;
        String strRelative;
        String strType;
        
        // Paths under the viewer folder are used directly as the local folder; the myimage
        // subfolder is SAVEAS and every other subfolder is LOCALALBUM.
        if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1)
        {
        	strLocal = strWebImgRootURL;
        	
        	if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
        	{
        		strType="SAVEAS";
        	}else{
        		
        		strType = "LOCALALBUM";
        	}
        	
        }
        else
        {
	        // Strips the root URL by length without checking that it matches, so strRootURL +
	        // "nature/" maps to strRootFold + "nature/". The URL must end with '/' because
	        // IndexFile is appended directly.
	        strRelative = strWebImgRootURL.substring(strRootURL.length());           
	        strLocal = strRootFold + strRelative;
	        strType = "WEB";
        }
        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
        GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);

        String strContent = "";
        byte[] bContent = null;
        
        // A cached index takes priority; the network is used only for WEB sources that have no
        // cached copy.
        if (FileUtil.fileExist(strLocal + IndexFile))
        {                        
        	bContent = FileUtil.readFile(strLocal + IndexFile);                
            fromlocal = true;                   	
        }                
        
        if (bContent == null && strType.equals("WEB"))
        {
        	try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
        	// The file is cached exactly as downloaded, so the same decryption step below works
        	// for both cached and freshly downloaded bytes.
        	bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);	        
        }
        GenUtil.systemPrintln("bContent before = "+bContent);
        
        if (bContent != null)
        {
        	// Decrypts first, then decodes the result as UTF-8 for the regex.
        	byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
        	try {
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	GenUtil.systemPrintln("btBuffers = "+btBuffers.length);
        	
        }else if(strType.equals("SAVEAS"))
        {
        	GenUtil.systemPrintln("SAVEAS called ");
        	strContent = "";
        	 
        	 File file = new File("/sdcard/WPViewernew/myimage/");      
    		 File[] filelist = null;
    		 filelist = file.listFiles();
    		 
    		 GenUtil.systemPrintln("filelist.length = "+  filelist.length);
    		 for(int i = 0; i<filelist.length;i++)
    		 {
    			 String strFName = filelist[i].getName();
    			 GenUtil.systemPrintln("strFName = "+  strFName);
    			if(strFName.startsWith("sm_")){
    				strContent+="<Name>"+strFName+"</Name><Type>File</Type>";    				
    				strContent+="<CoverImg></CoverImg>";    			
    				strContent+="<Category>F</Category>";  			
    			}
    		 }
        }
        
        GenUtil.systemPrintln("strContent = "+strContent);
        
        // The groups are lazy, so each entry needs these four tags in exactly this order with
        // nothing between them; matching ignores letter case.
        String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";	
        
       	AlbumReturn ar = new AlbumReturn();
       	// If there is no content from cache, download or saved files, parse returns at once and
       	// the result is an empty list.
       	ar.parse(strContent, strRegex);

        return ar.mlstAlbums;
	}

	
	/**
	 * Drops the first strRootURL.length() characters of strURL without checking that they match.
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		return strURL.substring(strRootURL.length());
	}

	
	
}
