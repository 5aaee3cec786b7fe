/*
 * Fetches wallpaper album listings and files over HTTP, caches them in a local folder and parses
 * album entries out of tagged text with a regular expression. getCategories maps a web URL to a
 * cache path and reads the cached index file if one exists. Otherwise it downloads the index
 * through getWebContent(url, path), which writes the raw bytes to disk. Either way the bytes then
 * go through XMEnDecrypt.XMDecryptString and are decoded as UTF-8. AlbumReturn.parse turns each
 * regex match into an Album using RegMatchSplit. getInstance hands out one shared instance, though
 * the public constructor also allows others.
 */
package com.ixdetix.butterfly;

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
	 * Lazily created shared instance, read and written only while the class lock is held in
	 * getInstance.
	 */
	private  static Protocals mProtocals = null;
	
	/**
	 * Default web root passed on by getCategories(String); getRelativePath drops exactly this many
	 * leading characters from a web URL to form the cache subpath.
	 */
	public final static String strHomeRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
	
	public Protocals() {
		
	}
	
	/**
	 * Locking on the class object makes the null check and the creation one step, so concurrent
	 * first callers all get the same instance.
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
	 * Sends a POST with no body from a new client, with a 3 s connect timeout and a 6 s read
	 * timeout; an empty URL or any exception returns null, so callers must check for null.
	 */
	private  HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
		
		try {
			
			if(strURL.length() > 0) {
				
				BasicHttpParams m_params = new BasicHttpParams();
				
				//设置连接超时
				HttpConnectionParams.setConnectionTimeout(m_params, 3000);
				//设置Socket超时
				HttpConnectionParams.setSoTimeout(m_params, 6000);
				
				DefaultHttpClient httpClient = new DefaultHttpClient(m_params);
				HttpPost httpPost = new HttpPost(strURL);
				
				httpResponse = httpClient.execute(httpPost);
			}
		}
		catch (Exception e) {
			
		}
		return httpResponse;
	}
	
	/**
	 * Like the one-argument form, but sends postParams as a UTF-8 form body; a failure while
	 * building that body also returns null.
	 */
	private  HttpResponse executePost(String strURL,List postParams) {
		HttpResponse httpResponse = null;
		
		try {
			
			if(strURL.length() > 0) {
				
				BasicHttpParams m_params = new BasicHttpParams();
				
				//设置连接超时
				HttpConnectionParams.setConnectionTimeout(m_params, 3000);
				//设置Socket超时
				HttpConnectionParams.setSoTimeout(m_params, 6000);
				
				DefaultHttpClient httpClient = new DefaultHttpClient(m_params);
				HttpPost httpPost = new HttpPost(strURL);
				
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(postParams,"utf-8");
				httpPost.setEntity(efe);	
				
				httpResponse = httpClient.execute(httpPost);
			}
		}
		catch (Exception e) {
			
		}
		return httpResponse;
	}
	
	
	/**
	 * Reads the whole response line by line and joins the lines with CRLF, so every line, the last
	 * included, ends in CRLF; any exception disconnects and returns null.
	 */
	public  String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try {
	    	StringBuffer html = new StringBuffer();
	    	
	    	URL url = new URL(strURL);
	    	
	    	conn = (HttpURLConnection) url.openConnection();
	    	conn.setDoOutput(true);
	    	// The text is always decoded as GB2312, whatever charset the server declares.
	    	BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
	    	String strTmp = null;
	    	
	    	while((strTmp = bReader.readLine()) != null) {
	    		html.append(strTmp).append("\r\n");
	    	}
	    	bReader.close();
	    	conn.disconnect();
		    	
	    	return html.toString();
		}
		catch (Exception e) {
			if(conn != null) {
				conn.disconnect();
			}
		}
	   return null;
	}
	
	/**
	 * 
	 *下载文件，写入本地时对内容加密，返回下载的原始内容
	 */
	public String downWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		HttpURLConnection conn = null;
		String strOut = null;
		
		
		
		String strLocalFold = "";
		
		// The parent folder of the local path, e.g. "/a/b/c.xml" gives "/a/b"; a path with no '/'
		// makes substring throw here, outside the try blocks, so the exception reaches the caller.
		strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
			
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// If the file can't be opened, the error is printed and fsOutput stays null; the loop
			// then logs instead of writing.
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
	    	StringBuffer html = new StringBuffer();
	    	
	    	URL url = new URL(strURL);
	    	conn = (HttpURLConnection) url.openConnection();
	    	conn.setDoOutput(true);
	    	
	    	// Length from the response header, or -1 when unknown; a known length caps how many
	    	// bytes are kept.
	    	int downSize = conn.getContentLength();
	    	
	    	ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
	    	
	    	InputStream inStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int byteread = 0;
            int bytesum = 0;
            while ((byteread = inStream.read(buffer)) != -1) {
            	
            	// Trims the last chunk so that no more than downSize bytes are kept: with downSize
            	// 2500, reads of 1024, 1024 and 1024 keep 1024, 1024 and then 2500 - 2048 = 452.
            	if(downSize >= 0 && bytesum + byteread > downSize) {
            		byteread = downSize - bytesum;
            	}
            	fileBuffer.write(buffer, 0, byteread);
            	
            	if(fsOutput != null) {
            		
            		// The whole 1024-byte buffer goes through XMEncryptString and the first
            		// byteread bytes of the result are written, so the file holds transformed
            		// bytes while fileBuffer keeps the plain ones.
            		fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
            		
            	}
            	else {
            		GenUtil.systemPrintln("fsOutput is null");
            	}
	            
            	GenUtil.systemPrintln("byteread ="+byteread);
                bytesum += byteread;
                
                // Stops as soon as the advertised length is reached instead of waiting for end of
                // stream; with an unknown length (-1) only end of stream ends the loop.
                if(bytesum == downSize){
        			break;
        		}
            }
	    	fsOutput.flush();
	    	
	    	inStream.close();
	    	conn.disconnect();
	    	
	    	fsOutput.close();
	    	byte[] fileBytes = fileBuffer.toByteArray();
	    	// An empty body returns null rather than an empty string; the string uses the platform
	    	// default charset.
	    	if(fileBytes.length>0) {
	    	   strOut = new String(fileBytes);
	    	}
	    	
	    	return strOut;
		}
		catch (Exception e) {
			
			// On failure the connection is closed and the partly written local file is deleted
			// before null is returned.
			if(conn != null) {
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
			
		}
			return null;
	    }
	
	/**
	 * Same download loop as downWebContent, but the bytes are written unchanged and returned as an
	 * array, which may be empty; deleting the file on failure keeps getCategories from later
	 * finding a cut-off cached index.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;
		HttpURLConnection conn = null;
		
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
            while ((byteread = inStream.read(buffer)) != -1) {
            	
            	if(downSize >= 0 && bytesum + byteread > downSize) {
            		byteread = downSize - bytesum;
            	}
            	fileBuffer.write(buffer, 0, byteread);
            	
            	if(fsOutput != null) {
            		
            		fsOutput.write(buffer, 0, byteread);
            		
            	}
            	else {
            		GenUtil.systemPrintln("fsOutput is null");
            	}
	            
            	GenUtil.systemPrintln("byteread ="+byteread);
                bytesum += byteread;
                
                if(bytesum == downSize){
        			break;
        		}
            }
	    	fsOutput.flush();
	    	
	    	inStream.close();
	    	conn.disconnect();
	    	
	    	fsOutput.close();
	    	return fileBuffer.toByteArray();
		}
		catch (Exception e) {
			
			if(conn != null) {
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
		}
			return null;
	    }
	/**
	 * Compiles strRegex on every call, ignoring case and with multiline anchors, and returns a
	 * matcher that has not run yet; callers drive it with find().
	 */
	public Matcher RegMatchSplit(String strContent,String strRegex) {
		
		Pattern pattern = Pattern.compile(strRegex,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		
		return matcher;
	}
	
	/**
	 * Uses the default web root and cache folder; since getRelativePath just drops the root's
	 * length from the front, a web URL is expected to start with that root.
	 */
	public List getCategories(String strWebImgRootURL) {
		
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
		
	}
	
	/**
	 * Picks a source by path: a path under the local album folder reads only its own index file,
	 * the saved-images folder falls back to listing sm_ files, and anything else maps to a cache
	 * folder and is downloaded when no cached index exists. When no content is found the list
	 * comes back empty.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
		String IndexFile = "index.xml";
		
		String strLocal ="";
		String strRelative = "";
		String strType = "WEB";
		
		Boolean bLocal = false;
		
		// Matches anywhere in the string, not only at the start; a path containing
		// /sdcard/WPViewernew/myimage/ is SAVEAS, another under /sdcard/WPViewernew/ is
		// LOCALALBUM, and the rest stay WEB.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				strType = "SAVEAS";
			}
			else {
				strType = "LOCALALBUM";
			}
		}
		else {
			strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			// e.g. with the defaults, a URL of the web root plus "nature/" maps to
			// /sdcard/WPViewernew/cache/nature/.
			strLocal = strRootFold + strRelative;
		}
		
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
		String strContent = "";
		byte[] bContent = null;
		
		// A cached index is always used before the network, so it is never refreshed here.
		if(FileUtil.fileExist(strLocal+IndexFile)) {
			bContent = FileUtil.readFile(strLocal+IndexFile);
			bLocal = true;
		}
		
		if(bContent == null && strType.equals("WEB")) {
			try {
				// A failure to create the folder is only printed; the download then tries to
				// create the parent folders again.
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			bContent = getWebContent(strWebImgRootURL+IndexFile, strLocal+IndexFile);
		}
		GenUtil.systemPrintln("bContent before = "+bContent);
		if(bContent != null) {
			// Cached and downloaded indexes hold the same stored bytes, so both are decoded here
			// by this one step.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			 try {
					strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			GenUtil.systemPrintln("btBuffers = "+btBuffers.length);
		}
		else if(strType.equals("SAVEAS")) {
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			// Builds an index from the names of files starting with sm_, in the same tag layout
			// strRegex expects, so parse handles it like a downloaded index; a missing folder
			// gives an empty list.
			File file =new File("/sdcard/WPViewernew/myimage/");    
			File[] filelist = file.listFiles();
			if(filelist == null) {
				filelist = new File[0];
			}
			GenUtil.systemPrintln("filelist.length = "+filelist.length);
			for (int i=0;i<filelist.length;i++) {
				
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = "+strFName);
				if(strFName.startsWith("sm_")) {
					strContent += "<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}
			}
		}
		
		GenUtil.systemPrintln("strContent = "+strContent);
		
		// Four lazy groups: name, type, cover image and category; the tags must sit next to each
		// other in this order with no whitespace between them.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";

    	AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);

    	return ar.mlstAlbums;
	}
	
	
	private String getRelativePath(String strURL, String strRootURL) {
		
		return strURL.substring(strRootURL.length());
	}
	
	
	
	/**
	 * Holds parse results; as a non-static inner class it needs an enclosing Protocals instance,
	 * whose RegMatchSplit it calls.
	 */
	public class AlbumReturn implements Serializable {
	    public int miTotal = 0;
	    public List  mlstAlbums = new ArrayList();
	
	    /**
	     * Clears earlier results and then adds one Album per match; null or empty content returns
	     * early and leaves the list as it was.
	     */
	    private void parse(String strContent, String strRegex) {
	    	if(strContent == null || strContent.equals("")) {
	    		return;
	    	}
	        String patternStr = strRegex;
	        mlstAlbums.clear();
	        miTotal = 0;
	        
	        int iIndex = 0;
	        
	        Matcher matcher = RegMatchSplit(strContent, patternStr);
	        while(matcher.find()) {
	        	
	        	Album album = new Album();
	        	
	        	int iGroupNum = matcher.groupCount();
	        	for(iIndex=1; iIndex<=iGroupNum; iIndex++) {
	        		switch(iIndex){
	        		case 1:
	        			// Spaces become %20, e.g. "Blue Sky" becomes "Blue%20Sky".
	        			album.name = matcher.group(iIndex).replaceAll(" ", "%20");
	        			GenUtil.systemPrintln("album.name = "+album.name);
	        			break;
	        		case 2:
	        			// True only for the type "Fold", in any letter case; entries built from
	        			// the saved-images listing say "File" and so give false.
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
	 * Plain holder filled by parse; only name, bIcon, image and category are set in this class.
	 */
	public class Album {
	    public String name;
	    public boolean bIcon;
	    
	    public String mini;
	    public String image;
	    public long addtime;
	    public String category;
		public String indexurl;
	}

}
