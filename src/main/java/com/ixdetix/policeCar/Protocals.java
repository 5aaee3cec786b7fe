/*
 * Fetches web pages and files over HTTP, caches downloads under a local folder, and turns a
 * category index into a list of Album records. getCategories maps a web URL or local path to a
 * folder and reads index.xml from there when it exists; for web URLs without a cached copy it
 * downloads the index with getWebContent(url, path), which writes the bytes to disk and returns
 * them. The bytes then go through XMEnDecrypt.XMDecryptString and are decoded as UTF-8.
 * AlbumReturn.parse runs a four-group regex over that text and builds one Album per match. A
 * shared instance comes from getInstance.
 */
package com.ixdetix.policeCar;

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
	 * Prefix that getCategories(String) strips from web URLs by length to form the cache-relative
	 * path.
	 */
	public static final String strHomeRootURL =  "http://www.wallpapers.example/wallpaperhd/";

	/**
	 * Created lazily and handed out by getInstance.
	 */
	private static Protocals mProtocals=null;
	
	public static Protocals getInstance()
	{
		// Locking on the class makes the null check and the creation one step, so concurrent first
		// calls get the same instance.
		synchronized(Protocals.class)
		{
			if(mProtocals==null)
				mProtocals = new Protocals();
			return mProtocals;
		}
	}
	
    /**
     * Sends a POST with no body, with a 3 s connect timeout and a 6 s read timeout. Returns null
     * for an empty URL or on any exception; a null URL also yields null, because the length call
     * sits inside the try.
     */
    private HttpResponse executePost(String strURL)
    {
            HttpResponse httpResponse = null;
            try
            {
                    if( strURL.length() > 0)
                    {
                            BasicHttpParams bhParams = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
                            HttpConnectionParams.setSoTimeout(bhParams, 6000);

                            DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
                            HttpPost httpPost = new HttpPost(strURL);

                            httpResponse = defaultClient.execute(httpPost);
                    }
            }
            catch (Exception e)
            {
            }

            return httpResponse;
    }

    /**
     * Same as the one-argument form, but attaches nameValuePairs as a UTF-8 form-encoded body.
     */
    private HttpResponse executePost(String strURL, List nameValuePairs)
    {
            HttpResponse httpResponse = null;
            try
            {
                    if( strURL.length() > 0)
                    {
                            BasicHttpParams bhParams = new BasicHttpParams();
                            /*
                             * SoTime:The timeout in milliseconds used when retrieving data from an Internet resource
                             * ConnectionTime:the timeout until a connection is established 
                             */
                            HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
                            HttpConnectionParams.setSoTimeout(bhParams, 6000);

                            DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
                            HttpPost httpPost = new HttpPost(strURL);                            

                            UrlEncodedFormEntity efe = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                            httpPost.setEntity(efe);

                            httpResponse = defaultClient.execute(httpPost);
                    }
            }
            catch (Exception e)
            {
            }

            return httpResponse;
    }

	/**
	 * Reads the whole response as GB2312 and appends "\r\n" after every line, so non-empty text
	 * always ends with a line break. Returns null on any failure.
	 */
	public String getWebContent(String strURL)
	{
		HttpURLConnection conn = null;
		try
		{
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);		
			
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312") );
			String strTmp = "";
			while( (strTmp = bReader.readLine()) != null)
				html.append(strTmp).append("\r\n");
			bReader.close();
			conn.disconnect();

			return html.toString();
		}
		catch (Exception e)
		{
			if(conn != null)
				conn.disconnect();
		}

		return null;
	}

	/**
	 * strLocalPath must contain "/". Otherwise substring(0, -1) throws here, before any try block.
	 * The parent folder is created and the file is opened; failures there are only printed, and
	 * the download still runs with fsOutput null. Raw bytes collect in memory while the encrypted
	 * form goes to the file. The raw bytes come back as a String in the platform charset.
	 */
	public String downWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
        String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
        
        try 
        {
			FileUtil.createFolders(strLocalFold);
		} 
        catch (Exception e) 
		{
			e.printStackTrace();
		}
        
        try
		{
			fsOutput = new FileOutputStream(strLocalPath);
		} 
        catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}

		HttpURLConnection conn = null;
		try
		{
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection(); 

			conn.setDoOutput(true);		

			// getContentLength gives -1 when the length is unknown; bytesum never equals that, so
			// the loop then runs to end of stream. With 2500 bytes and reads of 1024, 1024 and
			// 452, bytesum reaches 2500 and the loop breaks.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int byteread = 0;
            int bytesum = 0;
            
            while ((byteread = inStream.read(buffer)) != -1) 
            {
            	fileBuffer.write(buffer, 0, byteread);
            	// The whole 1024-byte buffer is passed to XMEncryptString, but only the first
            	// byteread bytes of the result are written.
            	if(fsOutput != null) fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
            	else GenUtil.systemPrintln("fsOutput is null");
                GenUtil.systemPrintln("byteread =" + byteread); 
                bytesum += byteread;
                if(bytesum == downSize) break;
            }
            // Skipped when the file could not be opened, so the downloaded data is still returned.
            if(fsOutput != null) fsOutput.flush();
            if(fsOutput != null) fsOutput.close();

			inStream.close();
			conn.disconnect();

			byte[] btContent = fileBuffer.toByteArray();
			// An empty body falls through and returns null, the same as a failure.
			if(btContent.length > 0) return new String(btContent);
		}
		catch (Exception e)
		{
			// The file is deleted on failure so that no partial file is left at the path.
			if(conn != null) conn.disconnect();
			try 
			{
				if(fsOutput != null) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		}

		return null;
	}
	
	/**
	 * Same flow as downWebContent, but writes the raw bytes to the file and returns them as an
	 * array. An empty body gives an empty array rather than null. getCategories uses it for
	 * index.xml, so a later call reads the same bytes back from the cache and passes them to the
	 * same decryption.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath)
	{
        FileOutputStream fsOutput = null;
        String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
        
        try 
        {
			FileUtil.createFolders(strLocalFold);
		} 
        catch (Exception e) 
		{
			e.printStackTrace();
		}
        
        try
		{
			fsOutput = new FileOutputStream(strLocalPath);
		} 
        catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}

		HttpURLConnection conn = null;
		try
		{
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
            
            while ((byteread = inStream.read(buffer)) != -1) 
            {
            	fileBuffer.write(buffer, 0, byteread);
            	if(fsOutput != null) fsOutput.write(buffer, 0, byteread);
            	else GenUtil.systemPrintln("fsOutput is null");
                GenUtil.systemPrintln("byteread =" + byteread); 
                bytesum += byteread;
                if(bytesum == downSize) break;
            }
            if(fsOutput != null) fsOutput.flush();
            if(fsOutput != null) fsOutput.close();

			inStream.close();
			conn.disconnect();

			return fileBuffer.toByteArray();
		}
		catch (Exception e)
		{
			if(conn != null) conn.disconnect();
			try 
			{
				if(fsOutput != null) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		}

		return null;
	}
	

	/**
	 * Compiles the pattern case-insensitive and multiline and returns a matcher that has not yet
	 * searched; the caller drives find().
	 */
	public Matcher RegMatchSplit(String strContent,String strRegex)
	{				
        //编译正则表达式 
        Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

        //利用pattern对象创建的matcher，对输入的字符串进行匹配 
        Matcher matcher = pattern.matcher(strContent); 	
        return matcher;
	}

	/**
	 * parse fills name, bIcon, image and category; mini, indexurl and addtime are not set anywhere
	 * in this class.
	 */
	public class Album   
	{
		public String name, mini, image, indexurl,category;
		public long addtime;   
		public boolean bIcon;
	}
	 
	/**
	 * Non-static inner class, so it needs an enclosing Protocals, whose RegMatchSplit parse calls.
	 */
	public class AlbumReturn implements Serializable 
	{
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		private void parse(String strContent,String strRegex)
		{
			// Null or empty content returns early and leaves the existing list and count
			// untouched; otherwise both are reset before matching.
			if(strContent == null || strContent.equals("")) return;
			mlstAlbums.clear();
			miTotal = 0;		
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while (matcher.find())
			{
				Album album = new Album();

				int iGroupNum = matcher.groupCount();
				// Groups past the fourth are ignored. A pattern with fewer groups leaves the
				// remaining fields at their defaults.
				for(int iIndex=1;iIndex<=iGroupNum; ++iIndex)
				{
					switch(iIndex)
					{
					case 1:
						// For example, "Red Car" becomes "Red%20Car".
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");//空格替换为%20
						GenUtil.systemPrintln("album.name = " + album.name);
						break;
					case 2:
						
						// A Type of "Fold" in any letter case sets bIcon; "File", as the SAVEAS
						// records use, clears it.
						album.bIcon = (matcher.group(iIndex).toString().equalsIgnoreCase("Fold"))?true:false;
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
				++miTotal;
			}
		}
	}

	/**
	 * Uses strHomeRootURL as the web root and the cache folder under /sdcard/WPViewernew as the
	 * local root.
	 */
	public List getCategories(String strWebImgRootURL)
	{
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	
	//获取目录列表：优先读取本地列表文件，没有时从网络获取
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold)
	{
		String strLocal="";
		String strType = "";
		String IndexFile = "index.xml";
		Boolean bFile = false;

		// Any path inside /sdcard/WPViewernew/ is treated as local: the myimage subfolder is
		// SAVEAS and anything else is LOCALALBUM. Other inputs are WEB and map into strRootFold.
		// For example, strRootURL + "cars/" becomes strRootFold + "cars/". A WEB input shorter
		// than strRootURL makes substring throw.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) // 判断是不是本地文件
		{
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
			{
				strType = "SAVEAS";
			}
			else
			{
				strType = "LOCALALBUM";
			}
		}
		else//网络的获取图片列表
		{
		    String strRelative = strWebImgRootURL.substring(strRootURL.length());
		    strLocal = strRootFold + strRelative;
		    strType = "WEB";
		}
        
        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
        GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
        
        String strContent = "";
        byte[] bContent = null;
        
        //如果有本地目录列表文件，先获取
        if(FileUtil.fileExist(strLocal + IndexFile))
        {
        	// A local index.xml takes precedence for every type, including WEB.
        	bContent = FileUtil.readFile(strLocal + IndexFile);
        	bFile = true;
        }        
                
        //在从网络去取，如果没本地列表文件，
        if(bContent == null && strType.equals("WEB"))
        {
        	try 
    		{
				FileUtil.createFolder(strLocal + "/");
			} 
    		catch (Exception e) 
    		{
				e.printStackTrace();
			}
            // The download is also saved to strLocal + index.xml, so the next call finds it
            // through fileExist.
            bContent = getWebContent(strWebImgRootURL + IndexFile,strLocal + IndexFile);
        }
        GenUtil.systemPrintln("bContent before = " + bContent);
        if(bContent != null)
        {
       	    // Cached and downloaded bytes are both decrypted before UTF-8 decoding. If decoding
       	    // throws, strContent stays "".
       	    byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
       	    try 
       	    {
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} 
       	    catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
       	    GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
        }
        else if(strType.equals("SAVEAS"))
        {
        	// Runs only when no index.xml was found. Each file whose name starts with "sm_" gets a
        	// record shaped to match strRegex below, with type File and an empty cover image.
        	GenUtil.systemPrintln("SAVEAS called ");
        	strContent = "";
        	File file = new File("/sdcard/WPViewernew/myimage/");
            File[] filelist = file.listFiles();
            // listFiles returns null when the folder does not exist, so an empty list is used then.
            if(filelist == null) filelist = new File[0];
            GenUtil.systemPrintln("filelist.length = " + filelist.length);
            for(int i = 0; i <filelist.length; i++)
            {
            	String strFName = filelist[i].getName();
            	GenUtil.systemPrintln("strFName = " + strFName); 
            	if(strFName.startsWith("sm_"))
            	{
                    strContent += "<Name>" + strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
            	}
            }
        }
           
		GenUtil.systemPrintln("strContent = " + strContent);  

        //定义一个样式模板，要查找 
        String strRegex = ""; 
        // The four lazy groups capture name, type, cover image and category. Because they are
        // lazy, records placed back to back on one line still match separately.
        strRegex += "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent,strRegex);
		
		// The list is empty when nothing matched.
		return ar.mlstAlbums;
	}
	
	/**
	 * Drops strRootURL.length() characters without checking that strURL actually starts with
	 * strRootURL.
	 */
	private String getRelativePath(String strURL, String strRootURL)
    {
   	    return strURL.substring(strRootURL.length()); 	
    }
}
