/*
 * Fetches remote content over HTTP and turns album index listings into Album records.
 * getCategories maps an album URL or local path to a cache folder and reads index.xml from that
 * folder if it exists. Otherwise it downloads the file through getWebContent(url, path), which
 * saves a copy to disk and also returns the bytes. The content then goes through
 * XMEnDecrypt.XMDecryptString and AlbumReturn.parse, which uses RegMatchSplit to pull four fields
 * per entry. Apart from the shared instance from getInstance, the class keeps no state, so its
 * methods can be called in any order.
 */
package com.ixdetix.Fantasy;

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
	 * Base that web album URLs are expected to start with; getCategories cuts this many characters
	 * off the front to form the relative cache path.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-server.example/wallpaperhd/";
    
	private static Protocals mProtocals = null;
	
	/**
	 * Lazily creates one shared instance; the lock on the class keeps two threads from each
	 * creating one on the first call.
	 */
	public static Protocals getInstance()
	{
		synchronized (Protocals.class) 
		{
			if(mProtocals == null) mProtocals = new Protocals();
			return mProtocals;			
		}
	}
	   
    /**
     * Sends a bodiless POST with a 3 s connect timeout and a 6 s read timeout; returns null for an
     * empty URL or on any exception, so callers must null-check.
     */
    private HttpResponse executePost(String strURL)
    {
    	HttpResponse httpResponse = null;
    	try
    	{
           if (strURL.length() > 0)
           {
	           BasicHttpParams bhParams = new BasicHttpParams();
	           HttpConnectionParams.setConnectionTimeout(bhParams, 3000); // 超时
	           HttpConnectionParams.setSoTimeout(bhParams, 6000);
	
	           DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
	           HttpPost httpPost = new HttpPost(strURL);
	           httpResponse = defaultClient.execute(httpPost);
           }
        } catch (Exception e)
        {
        }
		
		return httpResponse;
    }
   
    /**
     * Same as the bodiless POST, but sends listParam as a UTF-8 form body; a failure while
     * building the entity also ends in null.
     */
    private HttpResponse executePost(String strURL, List listParam)
    {
        HttpResponse httpResponse = null;
        try
        {
           if (strURL.length() > 0)
           {
               BasicHttpParams bhParams = new BasicHttpParams();
               HttpConnectionParams.setConnectionTimeout(bhParams, 3000); // 超时
               HttpConnectionParams.setSoTimeout(bhParams, 6000);
	
               DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
               HttpPost httpPost = new HttpPost(strURL);
            
               UrlEncodedFormEntity efe = new UrlEncodedFormEntity(listParam, "utf-8");
               httpPost.setEntity(efe);
            
               httpResponse = defaultClient.execute(httpPost);
           }
        } catch (Exception e)
        {
        }
		
		return httpResponse;
    }
    
    /**
     * Reads the whole response as gb2312 text, one line at a time, and rejoins the lines with
     * "\r\n", so any original line ending comes back as CRLF; returns null on any failure.
     */
    public String getWebContent(String strURL)
    {
       HttpURLConnection conn = null;
       try
       {
           StringBuffer html = new StringBuffer();
           
           URL url = new URL(strURL);
           conn = (HttpURLConnection)url.openConnection();//创建连接
           conn.setDoOutput(true);
           BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
           String strTmp;
           while ((strTmp = bReader.readLine()) != null)
           {
                html.append(strTmp).append("\r\n");
           }
           bReader.close();
           conn.disconnect();

           return html.toString();
       } catch (Exception ex)
       {
            if (conn != null) conn.disconnect();
       }
		
       return null;
    }
    
    
    /**
     * Downloads strURL into strLocalPath and returns the raw bytes as a String, or null if nothing
     * arrived or an error occurred.
     */
    public String downWebContent(String strURL, String strLocalPath)
    {
    	int downSize;
    	FileOutputStream fsOutput = null;
    	// The parent folder is everything before the last "/", e.g. "/sdcard/a/b.jpg" gives
    	// "/sdcard/a"; the path must contain a "/" or substring throws before any try block.
    	String strLocalFold  = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
    	//create folder
    	try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// If the file cannot be opened, fsOutput stays null and the download still goes on, but
		// only into memory.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
				e.printStackTrace();
		}
		
    	HttpURLConnection conn = null; 
       try
       {
            StringBuffer html = new StringBuffer();
            URL url = new URL(strURL);
            conn = (HttpURLConnection)url.openConnection();//创建连接
            conn.setDoOutput(true);
            // The content length is -1 when the server does not send one, and then the loop reads
            // until end of stream.
            downSize = conn.getContentLength();
            ByteArrayOutputStream bufOutput = new ByteArrayOutputStream();
            InputStream inStream = conn.getInputStream();
            int bytesum = 0;
            int byteread = 0;

            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) != -1) {
            	// Clamps the last chunk to the declared length, e.g. downSize 2500 after 2048
            	// bytes with a 1024-byte read gives 452, and then bytesum equals downSize and the
            	// loop breaks.
            	if (downSize >= 0 && byteread > downSize - bytesum)
            		byteread = downSize - bytesum;
            	bufOutput.write(buffer, 0, byteread);
                // The whole 1024-byte buffer goes through XMEncryptString, and only the first
                // byteread bytes of its result are written, so the file gets the transformed bytes
                // while bufOutput keeps the raw ones.
                if (fsOutput!=null) fsOutput.write(XMEnDecrypt.XMEncryptString(buffer),  0, byteread);
                else {GenUtil.systemPrintln ("fsOutput is null");}
                GenUtil.systemPrintln("byteread ="+byteread);
                bytesum += byteread;
            	if (bytesum == downSize) { break; }   
            }   
            if (fsOutput != null) { fsOutput.flush(); fsOutput.close(); }
            inStream.close();
            conn.disconnect();
            byte[] fileBuffer = bufOutput.toByteArray();
            if (fileBuffer.length > 0)
            	return new String(fileBuffer);
            return null;
        } catch (Exception ex)
        {
            // On failure the partial file is closed and deleted so a broken copy is not left
            // behind.
            if (conn!=null) conn.disconnect();
            try {
				if (fsOutput != null) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
            return null;
        }
    }
    
    /**
     * Same download loop as downWebContent, but the file gets the untransformed bytes and the
     * method returns them as an array, which may be empty; returns null on error after the partial
     * file is deleted.
     */
    public byte[] getWebContent(String strURL, String strLocalPath)
    {
    	int downSize;
    	FileOutputStream fsOutput = null;
    	String strLocalFold  = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
    	//create folder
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
       try
       {
            StringBuffer html = new StringBuffer();
            URL url = new URL(strURL);
            conn = (HttpURLConnection)url.openConnection();//创建连接
            conn.setDoOutput(true);
            downSize = conn.getContentLength();
            ByteArrayOutputStream bufOutput = new ByteArrayOutputStream();
            InputStream inStream = conn.getInputStream();
            int bytesum = 0;
            int byteread = 0;

            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) != -1) {
            	if (downSize >= 0 && byteread > downSize - bytesum)
            		byteread = downSize - bytesum;
            	bufOutput.write(buffer, 0, byteread);
                if (fsOutput!=null) fsOutput.write(buffer,  0, byteread);
                else {GenUtil.systemPrintln ("fsOutput is null");}
                GenUtil.systemPrintln("byteread ="+byteread);
                bytesum += byteread;
            	if (bytesum == downSize) { break; }   
            }   
            if (fsOutput != null) { fsOutput.flush(); fsOutput.close(); }
            inStream.close();
            conn.disconnect();
            return bufOutput.toByteArray();
        } catch (Exception ex)
        {
            if (conn!=null) conn.disconnect();
            try {
				if (fsOutput != null) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
            return null;
        }
    }
    
    /**
     * Compiles the pattern with MULTILINE and CASE_INSENSITIVE and returns an unstarted matcher;
     * the caller walks it with find().
     */
    public Matcher RegMatchSplit(String strContent, String strRegex)
    {
        Pattern pattern = Pattern.compile(strRegex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(strContent); 

        return matcher;
    }

    /**
     * Uses the default server root and the default cache folder under /sdcard/WPViewernew/cache/.
     */
    public List getCategories(String strWebImgRootURL)
    {    
    	String strRootURL = Protocals.strHomeRootURL;
    	String strRootFold ="/sdcard/WPViewernew/cache/";
    	
    	return getCategories(strWebImgRootURL, strRootURL, strRootFold);
    }
    
    /**
     * Returns a list of Album entries for one index; the list is empty when no content is found or
     * nothing matches.
     */
    public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold)
    {    
        String strRelative, strLocal, strContent = "";
        String IndexFile = "index.xml";
        String strType;
        byte[] bContent = null;
        boolean bLoadFromFile = Boolean.valueOf(false);
        
        	// Paths inside /sdcard/WPViewernew/ are local: myimage/ marks saved images, anything
        	// else is a local album, and neither is ever downloaded.
        	if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1)
        	{
        		strLocal = strWebImgRootURL;
        		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
        			strType = "SAVEAS";
        		else strType = "LOCALALBUM";
        	}
        	else
        	{
        		// The URL must start with strRootURL, e.g. root ".../wallpaperhd/" plus "nature/"
        		// maps to "/sdcard/WPViewernew/cache/nature/".
        		strRelative =   strWebImgRootURL.substring(strRootURL.length());
        		
        		strLocal = strRootFold + strRelative;
        		strType = "WEB";
        	}
        
                
        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
        GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
        
    	// A cached index.xml takes priority, so the network is only used on a cache miss.
    	if (FileUtil.fileExist(strLocal+IndexFile))
    	{
    		bContent = FileUtil.readFile(strLocal+IndexFile);
            bLoadFromFile = Boolean.valueOf(true);
    	}

    	// Only web albums are downloaded; the download also writes index.xml into the cache for
    	// the next call.
    	if (bContent == null && (strType.equals("WEB")))
    	{
    		try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
    		bContent = getWebContent(strWebImgRootURL+IndexFile, strLocal+IndexFile);
    	}

	    GenUtil.systemPrintln ("bContent before = " + bContent);
		if (bContent != null)
        {
        	// Cached and downloaded bytes both pass through XMDecryptString before being read as
        	// UTF-8 text.
        	byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
        	try 
        	{
				strContent = new String(btBuffers, 0, btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	GenUtil.systemPrintln ("btBuffers = "+btBuffers.length);
        }
		else if (strType.equals("SAVEAS"))
		{
			GenUtil.systemPrintln ("SAVEAS called ");
        	strContent = "";
    		File file = new File("/sdcard/WPViewernew/myimage/");
    		File[] filelist = file.listFiles();
    		// listFiles() returns null when the folder does not exist
    		if (filelist == null) filelist = new File[0];
    		GenUtil.systemPrintln ("filelist.length = "+filelist.length);
    		for(int i=0;i<filelist.length;i++)
    		{
    			String strFName = filelist[i].getName();
    			GenUtil.systemPrintln ("strFName = "+strFName);
    			if (strFName.startsWith("sm_"))
    				strContent +="<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
    		}
		}
        GenUtil.systemPrintln ("strContent = " + strContent);

        // Four lazy groups, one per tag, so each record matches separately even when many sit on
        // one line.
        String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";

        // AlbumReturn is an inner class, so it needs this instance, whose RegMatchSplit it calls.
        AlbumReturn ar = new AlbumReturn();
        ar.parse(strContent, strRegex);
        
        return ar.mlstAlbums;
    }
    
    /**
     * One parsed index entry; parse fills name, bIcon, image and category.
     */
    public class Album
    {    
         public String name;
         public boolean bIcon;
         public String image;
         public String category;
         public String indexurl;
         public String mini;
         public long   addtime;
    }

    /**
     * Holds the albums from one parse call; miTotal counts the entries added, so it equals the
     * list size.
     */
    public class AlbumReturn implements Serializable
    {
         public List mlstAlbums = new ArrayList();
         public int miTotal = 0;

         private void parse(String strContent, String strRegex)
         {
              // Empty or null content returns early and leaves the list as it was.
              if (strContent == null || strContent.equals(""))
                   return;

              // Clearing first means a repeated parse replaces the previous results instead of
              // adding to them.
              mlstAlbums.clear();
              miTotal = 0;
      
              Matcher matcher = RegMatchSplit(strContent, strRegex);

              while (matcher.find())
              {
                   Album album = new Album();
                   int iIndex;
                   int iGroupNum = matcher.groupCount();
                   // Each group number maps to one field in tag order: Name, Type, CoverImg,
                   // Category.
                   for (iIndex = 1; iIndex <= iGroupNum; iIndex++)
                   {
                        switch (iIndex)
                        {
                        case 1:
                        {
                        	// Spaces become %20 so the name can be joined into a URL.
                        	album.name = matcher.group(iIndex).replaceAll(" ", "%20");
                        	GenUtil.systemPrintln ("album.name = "+album.name);
                        	break;
                        }
                        case 2:
                        {
                        	// True only for a Type of "Fold" in any case; "File" entries give
                        	// false.
                        	album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
                        	break;
                        }
                        case 3:
                        {
                        	album.image = matcher.group(iIndex);
                        	break;
                        }
                        case 4:
                        {
                        	album.category = matcher.group(iIndex);	
                        	break;
                        }
                        }	
                   }
                   mlstAlbums.add(album);
         		   miTotal++;	
              }
         }
    }
    
    /**
     * Strips the root prefix, e.g. root ".../wallpaperhd/" and ".../wallpaperhd/x/" give "x/".
     */
    private String getRelativePath(String strURL, String strRootURL)
    {
    	return strURL.substring(strRootURL.length());
    }
}
