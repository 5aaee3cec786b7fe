/*
 * Downloads wallpaper index data over HTTP, caches it under /sdcard/WPViewernew/, and turns the
 * index text into a list of Album records. getCategories maps a web URL or local path to a folder
 * and reads index.xml from it if present. For web sources without a cached copy, it downloads the
 * index through getWebContent(url, path), which also writes the bytes to that path. The bytes are
 * decrypted with XMEnDecrypt, decoded as UTF-8 and parsed by AlbumReturn. getInstance hands out
 * one lazily created shared instance.
 */
package com.ixdetix.skull;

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
	public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";
	private static Protocals mProtocals = null;
	
	/**
	 * The class lock makes concurrent first calls share one object instead of each creating its
	 * own.
	 */
	public static Protocals getInstance(){
		synchronized(Protocals.class){
			if(mProtocals ==null){
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}
	/**
	 * Sends a POST with no body, with a 3 s connect and 6 s read timeout. It returns null for an
	 * empty URL or when any exception is thrown, since the catch swallows it.
	 */
	private HttpResponse executePost(String strURL){
		HttpResponse httpResponse = null; 
        try {
        	if(strURL.length()>0){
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
	 * Same as the bodiless POST, but sends params as a UTF-8 URL-encoded form body, so the list
	 * must hold the name-value pairs that UrlEncodedFormEntity accepts.
	 */
	private HttpResponse executePost(String strURL, List params){
		HttpResponse httpResponse = null; 
        try {
        	if(strURL.length()>0){
	        	BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
        		HttpPost httpPost = new HttpPost(strURL);
        		UrlEncodedFormEntity efe = new UrlEncodedFormEntity(params,"utf-8");
        		httpPost.setEntity(efe);            
        		httpResponse = defaultClient.execute(httpPost);
        	}
        } catch (Exception e) {
		}
        return httpResponse;
	}
	/**
	 * Reads the whole response as text, rejoining its lines with CRLF; returns null if opening or
	 * reading fails.
	 */
	public String getWebContent(String strURL){

		String html = null;
		URL url;
		HttpURLConnection conn = null;
		try {
			StringBuffer html1 = new StringBuffer();
			url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader( new InputStreamReader(conn.getInputStream(),"gb2312"));
			for(;;){
				String strTmp = bReader.readLine();
				if(strTmp==null) break;
				html1.append(strTmp).append("\r\n");
			}
			
			bReader.close();
			conn.disconnect(); 
			html = html1.toString();
		}  catch (Exception e){
			if (conn != null)
				conn.disconnect();
		} 
		return html;
	}
	/**
	 * Creates the parent folders, then streams strURL into memory and into strLocalPath, and
	 * returns the bytes decoded with the platform charset. strLocalPath must contain "/",
	 * otherwise the substring call throws before any download. Returns null when nothing was read
	 * or on error.
	 */
	public String  downWebContent(String strURL,String strLocalPath){
		FileOutputStream fsOutput = null;
		String strOut = null;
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
			StringBuffer html1 = new StringBuffer();			
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// When the server gives no length this is -1, so the early exit below never fires and
			// reading runs to end of stream.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream bufOutput = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];   
			int bytesum = 0;   
			int byteread = 0;
			while ((byteread = inStream.read(buffer)) != -1) {   				
				bufOutput.write(buffer, 0, byteread);
			    // The whole 1024-byte buffer is handed to the encryptor, but only the first
			    // byteread bytes of its result are written.
			    if(fsOutput!=null){
			    	// the cached copy is stored encrypted
			    	fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
			    }
			    else{
			    	GenUtil.systemPrintln("fsOutput is null");
			    }
			    GenUtil.systemPrintln("byteread ="+byteread);
			    bytesum += byteread;  			   
			   
			   // Stops once the declared length has arrived; e.g. a 2500-byte body ends after
			   // reads of 1024, 1024 and 452 without waiting for end of stream.
			   if(bytesum == downSize)	break;			   
			}				
			fsOutput.close();
			inStream.close();
			conn.disconnect(); 
			byte[] fileBuffer = bufOutput.toByteArray();
			// An empty body leaves strOut null.
			if(fileBuffer.length>0)
			strOut = new String(fileBuffer); 
		}  catch (Exception e){
			// Deleting the partial file stops a later cache check from finding a truncated copy.
			if (conn != null)
				conn.disconnect();
			if(fsOutput!=null)
				try {
					fsOutput.close();
					FileUtil.delFile(strLocalPath);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
		}
		return strOut;
	}

	/**
	 * Same download loop, but the file receives the raw bytes unchanged and those bytes are
	 * returned. getCategories therefore decrypts freshly downloaded and cached copies the same
	 * way. Returns null on error after deleting the partial file.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath){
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
				StringBuffer html1 = new StringBuffer();			
				URL url = new URL(strURL);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				int downSize = conn.getContentLength();
				ByteArrayOutputStream bufOutput = new ByteArrayOutputStream();
				InputStream inStream = conn.getInputStream();
				byte[] buffer = new byte[1024];   
				int bytesum = 0;   
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) != -1) {   				
					bufOutput.write(buffer, 0, byteread);
				    if(fsOutput!=null){
				    	fsOutput.write(buffer, 0, byteread);
				    }
				    else{
				    	GenUtil.systemPrintln("fsOutput is null");
				    }
				    GenUtil.systemPrintln("byteread ="+byteread);
				    bytesum += byteread;  			   
				   
				   if(bytesum == downSize)	break;			   
				}				
				if(fsOutput!=null) fsOutput.close();
				inStream.close();
				conn.disconnect(); 
				return bufOutput.toByteArray();
			}  catch (Exception e){
				if (conn != null)
					conn.disconnect();
				if(fsOutput!=null)
					try {
						fsOutput.close();
						FileUtil.delFile(strLocalPath);
					} catch (IOException e2) {
						e2.printStackTrace();
					}
			}
			return null;
		}
	/**
	 * Compiles the pattern anew on each call, case-insensitive and multiline; callers walk the
	 * result with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex){
		Pattern  pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | 
		          Pattern.MULTILINE);
		Matcher	 matcher = pattern.matcher(strContent);
		return matcher;
	}
	
	/**
	 * One index entry; parse fills only name, bIcon, image and category.
	 */
	public class Album{
		public String name;
		public String indexurl;
		public String mini;
		public String image;
		public long addtime;
		public String category;
		public boolean bIcon;
	}
	/**
	 * miTotal counts the matches added to mlstAlbums in the last parse.
	 */
	public class AlbumReturn implements Serializable{
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;
		/**
		 * Null or empty content returns early and leaves earlier results in place; otherwise the
		 * list is reset and one Album is added per match. Groups map 1 to name, 2 to bIcon, 3 to
		 * image and 4 to category; any further groups are ignored.
		 */
		private void parse( String strContent, String strRegex){
			if(strContent==null||strContent.equals("")) return;
			mlstAlbums.clear();
			miTotal = 0;
			Matcher matcher = RegMatchSplit( strContent,  strRegex);
			while(matcher.find()){
				Album album = new Album();
				int iGroupNum = matcher.groupCount();
		        for(int iIndex=1; iIndex<=iGroupNum; iIndex++){
		        	switch(iIndex){
		        	case 1:
		        		// encode spaces for use in URLs
		        		album.name = matcher.group(iIndex).replaceAll(" ", "%20");
		        		GenUtil.systemPrintln("album.name = "+album.name);
		        		break;
		        	case 2:
		        		// True only for a Type of "Fold" in any case: "fold" gives true, "File"
		        		// gives false.
		        		album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold")?true:false;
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
	 * Uses the default site root and the SD-card cache folder.
	 */
	public List getCategories(String strWebImgRootURL){
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	/**
	 * Paths containing /sdcard/WPViewernew/ are read in place: myimage is SAVEAS, anything else
	 * LOCALALBUM. Anything else is WEB, and its cache folder is the root folder plus whatever
	 * follows the root URL's length. E.g. ".../wallpaperhd/nature/" maps to
	 * "/sdcard/WPViewernew/cache/nature/". The prefix itself is not checked, and the input should
	 * end in "/" because index.xml is appended directly.
	 */
	public List getCategories(String strWebImgRootURL, String strRootURL,String strRootFold){
		String IndexFile = "index.xml";
		Boolean bLocal = false;
		String strLocal = "";
		String strRelative = "";
		String strType = "";
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1){
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1) 
        		strType = "SAVEAS";
        	else
        		strType = "LOCALALBUM";
        }
        else{
        	strRelative = strWebImgRootURL.substring(strRootURL.length());
        	strLocal = strRootFold + strRelative;
        	strType = "WEB";
        }
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
		String strContent = "";
		byte [] bContent = null;
		// A cached index wins, so no request is made when the file exists.
		if(FileUtil.fileExist(strLocal+IndexFile)){
			bContent = FileUtil.readFile(strLocal+IndexFile);	
			bLocal = true;
		}	
		// Only web sources are downloaded; a local album without index.xml yields an empty list.
		if(bContent==null&&strType.equals("WEB")){
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL + IndexFile,strLocal+IndexFile);
		}

		GenUtil.systemPrintln("bContent before = "+bContent);
		if(bContent!=null){
			// index files are stored encrypted
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
		
			try {
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = "+btBuffers.length);	
		}
		else if(strType.equals("SAVEAS")){
			GenUtil.systemPrintln("SAVEAS called ");
			// build the index from the saved thumbnails
			String strFName = "";
			strContent = "";		
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			if(filelist==null) filelist = new File[0];
			GenUtil.systemPrintln("filelist.length = "+filelist.length);
			for (int i = 0; i < filelist.length; i++) {			
				strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = "+strFName);
				// Only "sm_" thumbnails count. E.g. sm_a.jpg becomes an entry named sm_a.jpg with
				// Type File (so bIcon is false), no cover and category F.
				if(!strFName.startsWith("sm_")) continue;
				strContent +="<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
			}
		}
		GenUtil.systemPrintln("strContent = "+strContent);
		// The four tags must appear in this order with nothing between them, and on one line,
		// because "." does not match line breaks. The lazy groups keep each match inside one
		// entry.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		// A fresh AlbumReturn per call means each result list holds only this index's entries;
		// empty content gives an empty list.
		ar.parse(strContent,strRegex);			
		return ar.mlstAlbums;
	}
	
	/**
	 * Cuts by the root's length alone, without checking that strURL starts with it.
	 */
	private String getRelativePath(String strURL,String strRootURL){
		return strURL.substring(strRootURL.length());
	}
}
