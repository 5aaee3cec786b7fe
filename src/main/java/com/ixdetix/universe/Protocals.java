/*
 * Fetches wallpaper catalogue text and files over HTTP, caches them under /sdcard/WPViewernew, and
 * turns catalogue text into Album lists. getCategories maps a web or local folder to a cache
 * folder, reads index.xml from disk or downloads it through getWebContent(String, String), and
 * passes the bytes through XMEnDecrypt.XMDecryptString. AlbumReturn.parse then matches the UTF-8
 * text with RegMatchSplit. For the saved-image folder, the catalogue text is built from file names
 * instead. Callers share the instance from getInstance.
 */
package com.ixdetix.universe;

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
	 * getCategories(String) passes this as strRootURL, so getRelativePath strips it from web URLs.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-source.example/wallpaperhd/";
	
	private static Protocals mProtocals = null;
	
	/**
	 * The null check and the creation run under a lock on the class, so concurrent first calls get
	 * the same object.
	 */
	public static Protocals getInstance(){
		
		synchronized (Protocals.class) {
			
			if(mProtocals==null){
				
				mProtocals = new Protocals();
			}
		}
		
		return mProtocals;
	}
	
	/**
	 * The POST has no body and uses a 3 s connect and 6 s read timeout. An empty URL or any
	 * exception yields null, so callers must null-check the response.
	 */
	private HttpResponse executePost(String strURL){
		
		HttpResponse httpResponse = null;

		try {
			
			if(strURL.length()>0){
				// 读取http, 获取数据
				BasicHttpParams bhParams=new BasicHttpParams(); 
		    	HttpConnectionParams.setConnectionTimeout(bhParams,3000); 
		    	HttpConnectionParams.setSoTimeout(bhParams, 6000); 
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams); 
		
				
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = defaultClient.execute(httpPost);
				
			}

		} catch (Exception e) {}

		return httpResponse;
	}
	
	/**
	 * Works like the single-argument overload but sends addParams as a UTF-8 URL-encoded form
	 * body. If UrlEncodedFormEntity rejects the list, the failure is swallowed and null is
	 * returned.
	 */
	private HttpResponse executePost(String strURL, List addParams){
		
		HttpResponse httpResponse = null;

		try {
			
			if(strURL.length()>0){
				// 读取http, 获取数据
				BasicHttpParams bhParams=new BasicHttpParams(); 
		    	HttpConnectionParams.setConnectionTimeout(bhParams,3000); 
		    	HttpConnectionParams.setSoTimeout(bhParams, 6000); 
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams); 
		
				
				HttpPost httpPost = new HttpPost(strURL);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(addParams, "utf-8");

				httpPost.setEntity(efe);
				
				httpResponse = defaultClient.execute(httpPost);
				
			}

		} catch (Exception e) {}

		return httpResponse;
	}
	
	/**
	 * Decodes the response as gb2312 and appends \r\n after every line read, so non-empty results
	 * end with \r\n. Returns null on any failure.
	 */
	public String getWebContent(String strURL){
        HttpURLConnection conn=null;
        try
        {
      
            StringBuffer html = new StringBuffer();

            URL url=new URL(strURL);
            conn=(HttpURLConnection)url.openConnection();
          
            conn.setDoOutput(true);
            BufferedReader bReader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
            String strTmp="";
            while((strTmp=bReader.readLine())!=null){
            	
            	html.append(strTmp).append("\r\n");        
            }
  
            bReader.close();
            conn.disconnect();
            return html.toString();
        }
        catch(Exception ex)
        {
            if(conn!=null)
                conn.disconnect();
        }
        return null;
    }
	
	/**
	 * Returns the downloaded bytes as a String in the platform default charset. Each chunk written
	 * to the file first goes through XMEnDecrypt.XMEncryptString, while the returned text uses the
	 * unchanged bytes. On a download exception it closes and deletes the file and returns null,
	 * and a zero-byte download also returns null.
	 */
	public String downWebContent(String strURL, String strLocalPath){
		
		FileOutputStream fsOutput = null;
		
		String strOut = null;
		
		// strLocalPath must contain '/': the folder is everything before the last one, and
		// lastIndexOf returning -1 would make substring throw outside any try block.
		String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
		
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		// If the file cannot be opened, fsOutput stays null and the loop only logs.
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
			
			// This is -1 when the server sends no length, and then the clamp and early break below
			// never apply.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();//通过输入流获取图片数据
			byte[] buffer = new byte[1024];//设置一个，每次 装1024个字节的buffer
			int len = 0;//用来存储每次读取到的字节数
			
			int bytesum = 0;
			while( (len = inStream.read(buffer)) != -1 ){//循环从输入流读取 buffer字节
				
				// Keeps no more than the declared length. With downSize 2500, two 1024-byte reads
				// leave 452, so a third read is cut to 452, bytesum reaches 2500 and the loop
				// breaks.
				if(downSize >= 0 && len > downSize - bytesum){
					len = downSize - bytesum;
				}
				
				fileBuffer.write(buffer, 0, len);

				//将Buffer中的数据写到outputStream对象中
				if(fsOutput !=null){
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, len);
				}else
					GenUtil.systemPrintln("fsOutput is null");
				
				GenUtil.systemPrintln("byteread =" +len );

				bytesum += len;

				if(bytesum == downSize){
					break ;
				}
				
			}
			
			fsOutput.flush();//清空缓存
			
			inStream.close();
			conn.disconnect();
			
			fsOutput.close();
			
			if(fileBuffer.size()>0)
				strOut = new String(fileBuffer.toByteArray());

			return strOut;
			
		} catch (Exception ex) {
			if (conn != null)
				conn.disconnect();
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Runs the same loop as downWebContent, but the file gets the raw bytes and the caller gets
	 * them back as an array. A failure deletes the partial file and returns null.
	 */
	public byte[] getWebContent(String strURL, String strLocalPath){
		
		FileOutputStream fsOutput = null;
		
		String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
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
			conn = (HttpURLConnection)url.openConnection();
          
			conn.setDoOutput(true);
			
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();//通过输入流获取图片数据
			byte[] buffer = new byte[1024];//设置一个，每次 装1024个字节的buffer
			int len = 0;//用来存储每次读取到的字节数
			
			int bytesum = 0;
			while( (len = inStream.read(buffer)) != -1 ){//循环从输入流读取 buffer字节
				
				if(downSize >= 0 && len > downSize - bytesum){
					len = downSize - bytesum;
				}
				
				fileBuffer.write(buffer, 0, len);

				//将Buffer中的数据写到outputStream对象中
				if(fsOutput !=null){
					fsOutput.write(buffer, 0, len);
				}else
					GenUtil.systemPrintln("fsOutput is null");
				
				GenUtil.systemPrintln("byteread =" +len );

				bytesum += len;

				if(bytesum == downSize){
					break ;
				}
				
			}
			
			fsOutput.flush();//清空缓存
			
			inStream.close();
			conn.disconnect();
			
			fsOutput.close();
			
			return fileBuffer.toByteArray();
		} catch (Exception ex) {
			if (conn != null)
				conn.disconnect();
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Compiles strRegex on each call and returns a Matcher that has not started yet. Callers step
	 * through it with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex){

	    Pattern pattern;
	    //得到Pattern
	    pattern=Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
	    //得到Matcher
	    Matcher matcher=pattern.matcher(strContent);

	    return matcher;
	}
	
	public List getCategories(String strWebImgRootURL){
		
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold){
		
		String IndexFile = "index.xml";
		Boolean bLocalAlbum = false;
		String strType ;
		String strLocal ;
		// Paths under /sdcard/WPViewernew/ are read in place, and myimage marks the saved-as
		// folder. Any other input is a web URL: its part after strRootURL goes under strRootFold,
		// so strHomeRootURL + "nature/" maps to /sdcard/WPViewernew/cache/nature/.
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1) {
			strLocal = strWebImgRootURL;
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1) {
				strType = "SAVEAS" ;
			}else{
				strType = "LOCALALBUM" ; 
			}
		}else{
			String strRelative = getRelativePath(strWebImgRootURL,strRootURL);
			strLocal = strRootFold + strRelative ;
			strType = "WEB"; 
		}
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		
		byte[] bContent = null;

		String strContent = "";
		// A cached index.xml takes priority, so a web catalogue is downloaded only while no cache
		// file exists.
		if (FileUtil.fileExist(strLocal + IndexFile)){
			bContent = FileUtil.readFile(strLocal + IndexFile);
			bLocalAlbum=true;
		}
		
		// Only WEB sources download. A local album without index.xml ends with empty text, and so
		// an empty list, unless it is SAVEAS.
		if(bContent==null && strType.equals("WEB")){

			
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The returned bytes match what was written to the cache file, so fresh and cached
			// content take the same XMDecryptString step.
			bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal+IndexFile);
		}
		
		GenUtil.systemPrintln("bContent before = " + bContent);
		if (bContent!=null){
			//加密文件读取
			byte[] btBuffers  = XMEnDecrypt.XMDecryptString(bContent);
			
			try {
				strContent  = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = " + btBuffers.length );

		} 
		else if (strType.equals("SAVEAS")) {
			// Each file whose name starts with sm_ becomes an entry of type File with an empty
			// cover and category F, in the same tag layout the regex below expects.
			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			File file = new File("/sdcard/WPViewernew/myimage/");
			File[] filelist = file.listFiles();
			// listFiles gives null for a missing or unreadable folder, and an empty array makes
			// the loop run zero times.
			if (filelist == null)
				filelist = new File[0];
			GenUtil.systemPrintln("filelist.length = " + filelist.length);
			for (int i = 0; i < filelist.length; i++) {
				String strFName = filelist[i].getName();
				GenUtil.systemPrintln("strFName = " + strFName);
				if (strFName.startsWith("sm_")) {	
					strContent += "<Name>" + strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}
			}
		}
		GenUtil.systemPrintln("strContent = " + strContent);
		
		// The four tags must appear in this order with no whitespace between them, and each entry
		// must sit on one line because '.' does not match line breaks.
		String strRegex ="<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}
	
	/**
	 * Assumes strURL begins with strRootURL. A shorter strURL makes substring throw.
	 */
	private String getRelativePath(String strURL, String strRootURL){
		String strPath = "";

		strPath = strURL.substring(strRootURL.length());

		return strPath;
	}
	
	public class Album {
		public String name;
		public boolean bIcon;
		public String image;
		public String category;
		public String mini;
		public String indexurl;
		public long addtime;
	}
	
	/**
	 * This is an inner class, so it needs an enclosing Protocals, whose RegMatchSplit it uses.
	 * miTotal follows the size of mlstAlbums.
	 */
	public class AlbumReturn implements Serializable{
		public List<Album> mlstAlbums = new ArrayList<Album>(); 
		public int miTotal = 0;

		private void parse(String strContent, String strRegex){

			// Null or empty text leaves the list and count unchanged.
			if (strContent==null) return;
			if (strContent.equals("")) return;
			
			mlstAlbums.clear();
			miTotal = 0;
			
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while(matcher.find())
			{

				Album item = new Album();

				int iGroupNum = matcher.groupCount();
				for(int iIndex=1; iIndex<=iGroupNum;iIndex++)
				{
					switch (iIndex) {
						case 1:
							// Spaces are replaced with %20, the URL-encoded form of a space.
							item.name = matcher.group(iIndex).replaceAll(" ", "%20");
							GenUtil.systemPrintln("album.name = " + item.name);
							break;
						case 2:
							// Only the type Fold, in any letter case, sets bIcon. The File entries
							// from the saved-as listing leave it false.
							item.bIcon =  matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
							break;
						case 3:
							item.image =  matcher.group(iIndex);
							break;
						case 4:
							item.category = matcher.group(iIndex);
							break;
					}
				}
				
				mlstAlbums.add(item);
				miTotal++;
			}
		}
	}
}
