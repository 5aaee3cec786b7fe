/*
 * Fetches, caches and parses a remote index of wallpaper albums into Album records. getCategories
 * maps the requested URL to a local folder and reads a cached index.xml if one exists. Otherwise
 * it downloads the index with getWebContent(url, path), which also writes the cache file. The
 * bytes are passed through XMEnDecrypt.XMDecryptString, decoded as UTF-8, and AlbumReturn.parse
 * turns each four-group regex match into an Album. For the saved-image folder with no index,
 * equivalent tag markup is built from file names instead. getInstance lazily creates one shared
 * instance.
 */
package com.ixdetix.England;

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
	 * Root of the remote tree; getRelativePath strips this many characters from web URLs to build
	 * cache subfolders.
	 */
	public final static String strHomeRootURL = "http://www.wallpaper-site.example/wallpaperhd/";
	/**
	 * One index entry. parse fills only name, bIcon, image and category.
	 */
	public class Album{
		public String category;
		public boolean bIcon;
		public String name;
		public String image;
		public String mini;
		public String indexurl;
		public long addtime;
	}
	public class AlbumReturn implements Serializable{
		public int miTotal;
		/**
		 * Raw list holding Album objects in match order; miTotal counts them.
		 */
		public List mlstAlbums;
		public AlbumReturn(){
			miTotal    = 0;
			mlstAlbums = new ArrayList();
		}
		/**
		 * Clears earlier results first, so each call replaces them, but null or empty content
		 * returns before clearing. For example, "<Name>My
		 * Pics</Name><Type>Fold</Type><CoverImg>a.jpg</CoverImg><Category>C</Category>" yields
		 * name "My%20Pics", bIcon true, image "a.jpg" and category "C".
		 */
		private void  parse(String strContent, String strRegex){
			if(strContent==null || strContent.equals(""))
				return;
			int    iGroupNum;
			mlstAlbums.clear();
			miTotal = 0;
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while(matcher.find())
			{
				Album  album = new Album();
				// groupCount comes from the pattern, and any group past the fourth falls through
				// the switch unused.
				iGroupNum = matcher.groupCount();
				for(int iIndex=1; iIndex<=iGroupNum; iIndex++)
				{
					switch(iIndex)
					{
					case 1:
						album.name  = matcher.group(iIndex).replaceAll(" ", "%20");
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						album.bIcon  = matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
						break;
					case 3:
						album.image = matcher.group(iIndex);
						break;
					case 4:
						album.category=matcher.group(iIndex);
						break;
					}
				}
				mlstAlbums.add(album);
				miTotal++;
			}
		}
	}
	private static Protocals mProtocals = null;
	public static Protocals getInstance()
	{
		// The null check and the creation both sit inside the class lock, so concurrent first
		// calls create only one instance.
		synchronized (Protocals.class) {
			if(mProtocals==null)
			{
				mProtocals = new Protocals();
			}
		}
		return mProtocals;
	}

	@SuppressWarnings("unchecked")
	private HttpResponse executePost(String strURL)
	{
		HttpResponse httpResponse=null;
		try {			
			if(strURL.length()>0)
			{
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3*1000);
				HttpConnectionParams.setSoTimeout(bhParams, 6*1000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				
				httpResponse = defaultClient.execute(httpPost);
			}
		} 
		catch (Exception e) {
		}
	    return httpResponse;
	}
	@SuppressWarnings("unchecked")
	private HttpResponse executePost(String strURL, List nvps)
	{
		HttpResponse httpResponse=null;
		try {			
			if(strURL.length()>0)
			{
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3*1000);
				HttpConnectionParams.setSoTimeout(bhParams, 6*1000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(nvps, "utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} 
		catch (Exception e) {
		}
	    return httpResponse;
	}
    /**
     * Reads the whole response as gb2312 text and appends CRLF after every line, so the result
     * always ends with CRLF. Returns null on any failure.
     */
    public String getWebContent(String strURL)
    {
        HttpURLConnection conn = null;
        try {
        	StringBuffer html = new StringBuffer();
        	URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
			String strTmp = "";
			while ((strTmp = bReader.readLine()) != null){
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
	        return html.toString();
        }
        catch (Exception e) {
        	if(conn != null) conn.disconnect();
        	return null;
     	}
    }
    /**
     * strLocalPath must contain "/", or the folder substring throws before any download starts.
     * The response is read in 1 KB chunks. Each chunk goes unchanged into an in-memory buffer and
     * is written to the file after XMEnDecrypt.XMEncryptString. The buffered bytes are returned as
     * a platform-charset string, or null if nothing was read. On an exception inside the download,
     * the partial file is closed and deleted and null is returned.
     */
    public String downWebContent(String strURL, String strLocalPath)
    {
       	FileOutputStream fsOutput=null;
      	String strOut=null;
       	String strLocalFold=strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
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
       	HttpURLConnection conn=null;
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
	        	fileBuffer.write(buffer, 0, byteread);
	            if(fsOutput != null){
	                fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
	            } 
	            else{
	            	GenUtil.systemPrintln("fsOutput is null");
	            }
            	GenUtil.systemPrintln("byteread ="+byteread);
	            bytesum += byteread;
	            // Stops once the byte total equals Content-Length. For example, reads of 1024,
	            // 1024 and 452 reach 2500. When the length is unknown (-1), the sum never matches,
	            // so reading continues to end of stream.
	            if(bytesum==downSize) break;
            }
            fsOutput.flush();
            fsOutput.close();
            inStream.close();
            conn.disconnect();
			
	        if(fileBuffer.size()>0) strOut=new String(fileBuffer.toByteArray());
        }
        catch (Exception e) {
        	if(conn != null) {
        		conn.disconnect();
        	}
        	try{
        		if(fsOutput != null) fsOutput.close();
        		FileUtil.delFile(strLocalPath);
        	} catch (IOException e1) {
                e1.printStackTrace();
            }
        	try{
				return null;
			}
			catch (Exception e3) {
			}
     	}
        return strOut;
    }
    /**
     * Works like downWebContent but writes the bytes to the file unchanged and returns the raw
     * array. getCategories uses it to fetch and cache index.xml.
     */
    public byte[] getWebContent(String strURL, String strLocalPath)
    {
    	FileOutputStream fsOutput=null;
    	
    	String strLocalFold=strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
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
    	HttpURLConnection conn=null;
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
	        	fileBuffer.write(buffer, 0, byteread);
	            if(fsOutput != null){
	                fsOutput.write(buffer, 0, byteread);
	            }
	            else{
	            	GenUtil.systemPrintln("fsOutput is null");
	            }
            	GenUtil.systemPrintln("byteread ="+byteread);
	            bytesum += byteread;
	            if(bytesum==downSize)
	            	break;
    		}
            fsOutput.flush();
            fsOutput.close();
            inStream.close();
            conn.disconnect();
            return fileBuffer.toByteArray();
        }
        catch (Exception e) {
          	if(conn != null) conn.disconnect();
        	try{
        		if(fsOutput != null) fsOutput.close();
        		FileUtil.delFile(strLocalPath);
        	} catch (IOException e1) {
                e1.printStackTrace();
            }
        	try{
				return null;
			}
			catch (Exception e3) {
			}
     	}
        return null;
    }
    public Matcher RegMatchSplit(String strContent, String strRegex){
    	// Compiles the pattern case-insensitively on each call and returns an unstarted matcher.
    	// The caller drives it with find().
    	Pattern pattern = Pattern.compile(strRegex,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    	Matcher matcher = pattern.matcher(strContent);    	
		return matcher;
	}
    /**
     * Fills in the default root URL and the cache folder under /sdcard/WPViewernew/cache/.
     */
    public List getCategories(String strWebImgRootURL){
    	String strRootURL=Protocals.strHomeRootURL;
    	String strRootFold="/sdcard/WPViewernew/cache/";
    	return getCategories(strWebImgRootURL, strRootURL, strRootFold);
    }
    public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold){
		String IndexFile="index.xml";
		Boolean bWeb=false;
		String strLocal, strRelative;
		String strType;
		// Any path containing the app folder counts as local. The myimage subfolder is SAVEAS,
		// everything else there is LOCALALBUM. Other URLs are WEB and are cached under the cache
		// folder plus the URL part after strRootURL, e.g. strRootURL + "nature/" maps to
		// "/sdcard/WPViewernew/cache/nature/".
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1){
			strLocal=strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
				strType="SAVEAS";
			}
			else{
				strType="LOCALALBUM";
			}
		}
		else{
			strRelative = this.getRelativePath(strWebImgRootURL, strRootURL);
			strLocal=strRootFold+strRelative;
			strType="WEB";
		}
        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
      GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
    	byte[]  bContent=null;
		// A cached index takes priority over the network for every type.
		if(FileUtil.fileExist(strLocal+IndexFile)==true){
			bContent = FileUtil.readFile(strLocal+IndexFile);
			bWeb=true;
		}
		// Only WEB downloads, so a local type with no index.xml ends up with empty content unless
		// it is SAVEAS.
		if(bContent==null && strType.equals("WEB")){
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
	      	bContent = getWebContent(strWebImgRootURL+IndexFile, strLocal+IndexFile);
		}
    	GenUtil.systemPrintln("bContent before = " + bContent);
    	String strContent="";
    	if(bContent!=null){
    		// The cache file holds the bytes exactly as downloaded, so cached and fresh content go
    		// through the same decryption before UTF-8 decoding.
    		byte[]  btBuffers = XMEnDecrypt.XMDecryptString(bContent);
    		try {
				strContent=new String(btBuffers,0,btBuffers.length,"utf-8");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
    	}
    	else if(strType.equals("SAVEAS")){
			GenUtil.systemPrintln("SAVEAS called ");	
    		strContent="";
    		// A missing folder makes listFiles return null, which is treated as an empty list.
    		File file=new File("/sdcard/WPViewernew/myimage/");  
    		File[] filelist=file.listFiles();
    		if(filelist==null) filelist=new File[0];
    		GenUtil.systemPrintln("filelist.length = " + filelist.length);
    		for(int i=0; i<filelist.length; i++){
        		String strFName=filelist[i].getName();    			
    			GenUtil.systemPrintln("strFName = " + strFName);
    	        // list only files with the sm_ prefix
    			if(strFName.startsWith("sm_")){
    				// Each sm_ file becomes an entry of type File with an empty cover and category
    				// F, so parse sets bIcon to false.
    				strContent=strContent+
    						"<Name>"+strFName+"</Name>" +
    						"<Type>File</Type>" +
    						"<CoverImg></CoverImg>" +
    						"<Category>F</Category>";
    			}
    		}
    	}
		GenUtil.systemPrintln("strContent = " + strContent);
    	// The group order must match the cases in parse. Because "." does not match line breaks,
    	// each entry must sit on one line.
    	String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type>" +
    					  "<CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
    	AlbumReturn  ar = new AlbumReturn();
    	ar.parse(strContent, strRegex);
    	List a = ar.mlstAlbums; 
    	return a;
    }
    private String getRelativePath(String strURL, String strRootURL){
    	// Cuts by length alone and does not check that strURL actually starts with strRootURL.
    	return strURL.substring(strRootURL.length());
    }
}
