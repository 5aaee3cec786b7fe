/*
 * Lists the albums of a wallpaper catalogue by reading an index.xml from a local cache, from the
 * device's album folders, or from the server. getCategories decides where the index lives and
 * fetches it with getWebContent, which also saves a local copy. It then decrypts the bytes,
 * decodes them as UTF-8, and hands the text to AlbumReturn.parse. parse uses the Matcher from
 * RegMatchSplit to turn each Name/Type/CoverImg/Category record into an Album. Album and
 * AlbumReturn are inner classes, so they are created through a Protocals instance, normally the
 * shared one from getInstance.
 */
package com.ixdetix.romanticLove;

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

public class Protocals
{	
	/**
	 * Default web root; the one-argument getCategories passes it on so its length can be cut from
	 * the front of an album URL to form the cache path.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-server.example/wallpaperhd/";
	private static Protocals mProtocals;
	
	/**
	 * The null check and the creation sit inside the class lock, so two threads cannot each build
	 * an instance; the field is only ever assigned here.
	 */
	public static Protocals getInstance()
	{		
		// 禁止多线程同时访问
		synchronized(Protocals.class)
		{
			if (mProtocals == null)
				mProtocals = new Protocals();
		}
		
		return mProtocals;
	}
    /**
     * One index record: name, whether it is a folder, cover image and category; parse does not
     * fill mini, addtime or indexurl.
     */
    public class Album{
        public String name;
        
        public boolean bIcon;
        
        public String category;
        
        
        public String mini;
        
        public String image;
        
        public long addtime;
        
        public String indexurl;
    }
    public class AlbumReturn implements Serializable{
        public List mlstAlbums = new ArrayList();
        public int miTotal = 0;
        

        /**
         * Regex groups map by position: 1 name, 2 type, 3 cover image, 4 category; with fewer
         * groups the later fields keep their defaults, and extra groups are ignored.
         */
        private void parse(String strContent, String strExpress)
        {
            // Null or empty content returns before the clear, so the list keeps what it held,
            // which for a fresh AlbumReturn is nothing.
            if (strContent == null || strContent.equals(""))
            {
                return;
            }

            // Reset so that a second parse on the same object replaces the results rather than
            // appending to them.
            mlstAlbums.clear();
            miTotal = 0;
            Matcher matcher = RegMatchSplit(strContent, strExpress);
            while (matcher.find()){
                Album album = new Album();
                int iGroupNum = matcher.groupCount();
                
                for (int iIndex = 1; iIndex <= iGroupNum; iIndex++)
                {
                    switch (iIndex)
                    {
                        case 1:
                        {
                            // Spaces become %20 so the name can be appended to a URL, e.g. "Blue
                            // Sky" becomes "Blue%20Sky".
                            album.name = matcher.group(iIndex).replaceAll(" ", "%20");  
                            GenUtil.systemPrintln("album.name = "+album.name);
                            break;
                        }
                        case 2:
                        {
                            // Only the type "Fold", in any case, marks a folder; "File" or
                            // anything else gives false.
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
     * Sends a bodiless POST and returns the response, or null when the URL is empty or any
     * exception occurs, timeouts included.
     */
    private HttpResponse executePost(String strURL)
    {
        HttpResponse httpResponse = null;

        try
        {
            if (strURL.length() > 0)
            {
            	BasicHttpParams httpParameters = new BasicHttpParams();
            	// The connection must open within 3000 ms, and each wait for data may last up to
            	// 6000 ms.
            	int timeoutConnection = 3000;
            	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            	// Set the default socket timeout (SO_TIMEOUT) 
            	// in milliseconds which is the timeout for waiting for data.
            	int timeoutSocket = 6000;
            	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            	
                DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(strURL);
                httpResponse = defaultClient.execute(httpPost);
            }
        }
        catch (Exception e)
        {
        }

        return httpResponse;
    }

    private HttpResponse executePost(String strURL
    		, List params)
    {
        HttpResponse httpResponse = null;

        try
        {
            if (strURL.length() > 0)
            {
            	BasicHttpParams httpParameters = new BasicHttpParams();
            	int timeoutConnection = 3000;
            	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            	// Set the default socket timeout (SO_TIMEOUT) 
            	// in milliseconds which is the timeout for waiting for data.
            	int timeoutSocket = 6000;
            	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                
                DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(strURL);
                // params must hold the name/value pairs UrlEncodedFormEntity expects; they are
                // sent as a UTF-8 form body.
                UrlEncodedFormEntity efe = new UrlEncodedFormEntity(params, "utf-8");   
                httpPost.setEntity(efe);
                httpResponse = defaultClient.execute(httpPost);
            }
        }
        catch (Exception e)
        {
        }

        return httpResponse;
    }
    public String getWebContent(String strURL)
    {
    	HttpURLConnection conn = null;
        try 
        {	
            StringBuffer html=new StringBuffer();	
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // The body is decoded as GB2312 whatever charset the server declares.
            BufferedReader bReader = new BufferedReader(new InputStreamReader( conn.getInputStream(), "gb2312"));

            String strTmp;    
            while((strTmp=bReader.readLine())!=null)
            {
                // Every line, including the last, gets a CRLF, so the result ends with "\r\n" even
                // if the body did not.
                html.append(strTmp).append("\r\n"); 
            }

            bReader.close();
            conn.disconnect();      
            return html.toString();
        }
        catch(Exception e)
        {
        	if (conn != null)
        	{
        		conn.disconnect();
        	}
            return null; 
        }
    }
    /**
     * Downloads strURL, writes an encrypted copy to strLocalPath, and returns the plain body as a
     * String, or null when the body is empty or the download fails.
     */
    public String downWebContent(String strURL, String strLocalPath)
    {
    	FileOutputStream fsOutput = null;
    	String strOut = null;
        
        // The folder is everything before the last "/"; a path without one makes lastIndexOf
        // return -1 and substring throw before any download.
        String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
        try
        {
        	FileUtil.createFolders(strLocalFold);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();    
        }
        try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
    	HttpURLConnection conn = null;
        try 
        {	
        	StringBuffer html=new StringBuffer();	
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);

            // getContentLength gives -1 when the length is unknown; the bytesum check then never
            // matches and the loop reads to end of stream.
            int downSize = conn.getContentLength(); 
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024]; 
            int byteread = 0; 
            int bytesum = 0; 
        	
        	InputStream inStream = conn.getInputStream(); 
        	while ((byteread = inStream.read(buffer)) != -1) 
        	{
        		fileContent.write(buffer, 0, byteread);
        		
        		// the local copy is stored encrypted
        		if (fsOutput != null)
        		{
        			// The whole 1024-byte buffer goes to the encryptor, but only the first
        			// byteread bytes of the result are written, matching what was just read.
        			byte[] bOut = XMEnDecrypt.XMEncryptString(buffer);
        			fsOutput.write(bOut, 0, byteread);
        		}
        		else
        		{
        			GenUtil.systemPrintln("fsOutput is null");
        		}
        		
        		GenUtil.systemPrintln("byteread =" + byteread);
        		
        		bytesum += byteread; 
        		
        		// Stops once the announced length has arrived: with length 2500, reads of 1024,
        		// 1024 and 452 reach 2500 and break.
        		if (bytesum == downSize)
        		{
        			break;
        		}
        		
        	} 
        	
        	if (fsOutput != null)
        	{
        		fsOutput.flush();
        		fsOutput.close();
        	}
        	inStream.close();
            conn.disconnect();   
            
            byte[] fileBuffer = fileContent.toByteArray();
            if (fileBuffer.length > 0)
            {
            	// Decoded with the platform default charset, unlike the UTF-8 used in
            	// getCategories.
            	strOut = new String(fileBuffer);
            }
            
            return strOut;
        }
        catch(Exception e)
        {
        	// On failure the partial file is closed and deleted, so no truncated copy remains to
        	// be read later as cached content.
        	if (conn != null)
        	{
        		conn.disconnect();
        	}
        	try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
        	} catch (IOException e2) {
				e2.printStackTrace();
			}

            
            try {
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }
        
        try {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }  
    
    /**
     * The same download as downWebContent, but the local copy holds the bytes exactly as received
     * and the result is the raw array. A zero-byte body gives an empty array, and a failure gives
     * null.
     */
    public byte[] getWebContent(String strURL, String strLocalPath)
    {
    	FileOutputStream fsOutput = null;
        
        String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
        try
        {
        	FileUtil.createFolders(strLocalFold);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();    
        }
        try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
    	HttpURLConnection conn = null;
        try 
        {	
            StringBuffer html=new StringBuffer();	
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);

            int downSize = conn.getContentLength(); 
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024]; 
            int byteread = 0; 
            int bytesum = 0; 
           
            InputStream inStream = conn.getInputStream();  
                      
            while ((byteread = inStream.read(buffer)) != -1) 
            { 
            	
            	fileContent.write(buffer, 0, byteread);
            	
            	 if (fsOutput != null)
            	 {
            		 fsOutput.write(buffer, 0, byteread);
            	 }
            	 else
            	 {
            		 GenUtil.systemPrintln("fsOutput is null");
            	 }
               
            	 GenUtil.systemPrintln("byteread =" + byteread);
            	 
            	 bytesum += byteread; 
               
            	 if (bytesum == downSize)
            	 {
            		 break;
            	 }
            }
            
        	if (fsOutput != null)
        	{
        		fsOutput.flush();
        		fsOutput.close();
        	}
        	inStream.close();
            conn.disconnect();   
            
            return fileContent.toByteArray();
        }
        catch(Exception e)
        {
        	if (conn != null)
        	{
        		conn.disconnect();
        	}
        	try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
        	} catch (IOException e2) {
				e2.printStackTrace();
			}

            
            try {
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }
        
        try {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }  
    
    public Matcher RegMatchSplit(String strContent, String strRegex){
            // Without DOTALL a '.' does not cross line breaks, so each index record must sit on a
            // single line to match.
            Pattern pt = Pattern.compile(strRegex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
            Matcher mt = pt.matcher(strContent);
            return mt;  
    }  
    /**
     * Supplies the default web root and the cache folder /sdcard/WPViewernew/cache/.
     */
    public List getCategories(String strWebImgRootURL)
    {   
    	String strRootURL = strHomeRootURL;
    	String strRootFold = "/sdcard/WPViewernew/cache/";
    	return getCategories(strWebImgRootURL, strRootURL, strRootFold);
    	
    } 
    /**
     * @param strWebImgRootURL		当前view call的URL, 根据此url去取本地保存的地址
     * @param strRootURL			httpStringRootUrl
     * @param strRootFold			sdStringImagePath
     * @return						list相册
     */
    public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold)
    {    	
        // Paths and URLs passed here must end with "/", because index.xml is appended to them
        // directly.
        String strURL = strWebImgRootURL;
        String IndexFile = "index.xml";
        Boolean bSuccess = false;
        String strLocal = "";
        String strType = "";
        // local album or saved images
        if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1)
        {
        	// Anything under /sdcard/WPViewernew/ is read in place: the myimage folder is the
        	// saved-images list, and any other folder is a local album.
        	strLocal = strWebImgRootURL;
        	if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
        	{
        		strType = "SAVEAS";
        	}
        	else {
        		strType = "LOCALALBUM";
        	}
        }
        // web album, cached under strRootFold
    	else 
    	{   
    		// Assumes the URL starts with strRootURL: root + "nature/" gives "nature/", the cache
    		// folder /sdcard/WPViewernew/cache/nature/, and a download of root +
    		// "nature/index.xml".
    		String strRelative = strWebImgRootURL.substring(strRootURL.length());
    		strLocal = strRootFold + strRelative;
    		strType = "WEB";
    	}

    	GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
    	
		byte[] bContent = null;
    	String strContent = "";
    	
		// A cached index wins over the network, so a web album is fetched only while its cache
		// file is absent.
		if (FileUtil.fileExist(strLocal + IndexFile))
		{
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bSuccess = true;
		}
    	// Only web albums are downloaded; a local album without index.xml ends with empty content
    	// and so an empty list.
    	if (bContent == null && strType.equals("WEB"))
    	{
    		try {
    			FileUtil.createFolder(strLocal + "/");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		    		
            // The cache keeps the server's bytes unchanged, so cached and fresh content go through
            // the same decryption below.
            bContent = getWebContent(strURL + IndexFile, strLocal + IndexFile);
             
		}
    	
    	GenUtil.systemPrintln("bContent before = "+bContent);

        if(bContent != null)
		{
			// Every index, whether cached, local or downloaded, is treated as XMEnDecrypt output
			// before being decoded as UTF-8.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent); 
    		try {
    			strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		GenUtil.systemPrintln("btBuffers = "+btBuffers.length);
		}
    	else if (strType.equals("SAVEAS"))
    	{
    		GenUtil.systemPrintln("SAVEAS called ");
    		strContent = "";
    		// Without an index, the saved-images list is built from the folder itself; if
    		// listFiles returns null, that is treated as zero files.
    		File file = new File("/sdcard/WPViewernew/myimage/");
    		File[] filelist = file.listFiles();
    		if (filelist == null)
    			filelist = new File[0];
    		GenUtil.systemPrintln("filelist.length = "+filelist.length);
    		for (int i = 0; i < filelist.length; i++)
    		{
    			String strFName = filelist[i].getName();
    			GenUtil.systemPrintln("strFName = "+strFName);
    			
    			// Only sm_ files are listed, each as a File record with an empty cover and
    			// category F, so parse yields bIcon false and an empty image.
    			if (strFName.startsWith("sm_"))
    			{
    				strContent += 
    					"<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";		
    			}
    		}
    		
    		
    	}
    	

    	GenUtil.systemPrintln("strContent = "+strContent);
    	
    	// Four lazy groups in the order parse expects; several records may sit on one line, as the
    	// generated SAVEAS records do.
    	String strRegex = "<Name>" 
    		+ "(" 
    		+ ".*?" 
    		+ ")" 
    		+ "</Name>" + "<Type>" 
    		+ "(" 
    		+ ".*?" 
    		+ ")" 
    		+ "</Type>" 
    		+ "<CoverImg>" 
    		+ "(" 
    		+ ".*?" 
    		+ ")" 
    		+ "</CoverImg>" 
    		+ "<Category>"
    		+ "(" 
    		+ ".*?" 
    		+ ")" 
    		+ "</Category>"
    		;
    	
	    AlbumReturn ar = new AlbumReturn();
	    ar.parse(strContent, strRegex);
	    
	    return ar.mlstAlbums;
	} 
   
    
    /**
     * The same prefix cut as in getCategories, with the same requirement that strURL starts with
     * strRootURL.
     */
    private String getRelativePath(String strURL, String strRootURL)
    {
    	String strRelative = strURL.substring(strRootURL.length());
    	return strRelative;
    }
}
