/*
 * Fetches wallpaper album indexes over HTTP, caches them on the SD card and parses them into Album
 * records. The shared instance from getInstance supplies getCategories, which picks a local or
 * remote source for a folder's index.xml. It reads a cached copy first, downloads one through the
 * two-argument getWebContent when none exists, decodes it with XMEnDecrypt and hands the text to
 * AlbumReturn.parse, which walks the records with RegMatchSplit. The download helpers stream into
 * memory and into a file together, and they delete the file when the transfer fails, so a partial
 * file is not later taken as a cache hit.
 */
package com.ixdetix.sportsCar;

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
	
	private static Protocals mProtocals = null; //protocals instance
	
	public final static String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";
	
	/**
	 * is a singleton mode
	 */
	public synchronized static Protocals getInstance() {
		// Lazily creates the single shared instance; the synchronized modifier stops two first
		// callers from each building their own.
		if (null == mProtocals) {
			mProtocals = new Protocals();
		}
		return mProtocals;
	}
	
	/**
	 * post to a URL without parameters
	 */
	private HttpResponse executePost(String strURL) {
		// Uses a 3000 ms connect timeout and a 6000 ms read timeout; an empty URL, a null URL or
		// any failure yields null instead of an exception, so callers must check the result.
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
			}}catch(Exception e) {}
		return httpResponse;
	}
	
	/**
	 * post form parameters to a URL
	 */
	private HttpResponse executePost(String strURL, List list) {
		HttpResponse httpResponse = null;
		try{
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				// The list supplies the name/value pairs that UrlEncodedFormEntity encodes as
				// UTF-8 into the request body.
				httpPost.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
				httpResponse = defaultClient.execute(httpPost);
			}}catch(Exception e) {}
		return httpResponse;
	}

	/**
	 * get a web file
	 */
	public String getWebContent(String strURL) {
		HttpURLConnection conn = null;
		try{
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// Decodes the body as GB2312 whatever charset the server sends and rejoins the lines
			// with CRLF, so the original line endings are lost; any failure returns null.
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(),"gb2312"));
			String strTmp;
			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();
			return html.toString();
		}catch(Exception ex){
			if(conn != null)
				conn.disconnect();
			return null;
		}
	}
	
	public String downWebContent(String strURL,String strLocalPath){
		FileOutputStream fsOutput = null;

		String strOut = null;
		
		// strLocalPath must contain '/'; without one lastIndexOf gives -1 and substring throws
		// here, before any handler runs.
		String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
		
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// If the file cannot be opened, fsOutput stays null and the download still runs,
			// buffering only in memory.
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			
			// This is -1 when the server sends no Content-Length; the loop then ends only at end
			// of stream, and the completeness check below is skipped.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			int byteread = 0; //读取字节数
			int bytesum = 0;
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			while((byteread=inStream.read(buffer)) != -1){
				fileBuffer.write(buffer, 0, byteread);
				
				if(fsOutput != null){
					// The file receives bytes taken from XMEncryptString's result for the buffer,
					// while fileBuffer keeps the raw bytes that become the returned string.
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer),0,byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread ="+byteread);
				bytesum = bytesum+byteread;
				// Example: with Content-Length 2500, reads of 1024, 1024 and 452 reach 2500 and
				// stop without waiting for end of stream; a stream that ends at 2000 fails the
				// check below instead.
				if(bytesum == downSize){
					break;
				}
			}
			if(downSize > 0 && bytesum < downSize)
				throw new IOException("incomplete download");
			if(fsOutput != null){
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();

			// An empty body leaves strOut null; the bytes are decoded with the platform default
			// charset.
			if(fileBuffer.size() > 0)
				strOut = new String(fileBuffer.toByteArray());
			
		} catch (Exception e) {
			if(conn != null)
				conn.disconnect();
			try {
				if(fsOutput != null)
					fsOutput.close();
				// Removes the partial file so that a later getCategories does not read it as a
				// cached index.
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				return null;
			} catch (Exception e3) {
			}
		}

		return strOut;
	}
	

	
	/**
	 * Runs the same download and cleanup as downWebContent, but it writes the raw bytes to the
	 * file and returns them as an array, or null on failure; getCategories fills its index cache
	 * through this.
	 */
	public byte[] getWebContent(String strURL,String strLocalPath){
		FileOutputStream fsOutput = null;

		String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
		
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			int byteread = 0; //读取字节数
			int bytesum = 0;
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			while((byteread=inStream.read(buffer)) != -1){
				fileBuffer.write(buffer, 0, byteread);
				
				if(fsOutput != null){
					fsOutput.write(buffer,0,byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				GenUtil.systemPrintln("byteread ="+byteread);
				bytesum = bytesum+byteread;
				if(bytesum == downSize){
					break;
				}
			}
			if(downSize > 0 && bytesum < downSize)
				throw new IOException("incomplete download");
			if(fsOutput != null){
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			
			return fileBuffer.toByteArray();
		} catch (Exception e) {
			if(conn != null)
				conn.disconnect();
			try {
				if(fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				return null;
			} catch (Exception e3) {
			}
		}

		return null;
	}
	
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		// Matching ignores case, and MULTILINE only changes ^ and $, so '.' in a pattern still
		// stops at a newline.
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
		return pattern.matcher(strContent);
	}

	/**
	 * Uses the fixed site root and SD card cache folder, so a web URL passed here must start with
	 * strHomeRootURL.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}

	/**
	 * Reads the album index from the local cache, the web or the saved image folder.
	 */
	public List getCategories(String strWebImgRootURL,String strRootURL,String strRootFold) {
		String strContent;
		String IndexFile = "index.xml"; 
		Boolean bValidCache = false;
		String strLocal = null;
		String strType = null;
		byte[] bRet;
		
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1){
			//local index site;
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
				//local Album--image static setting;
				strType = "SAVEAS";
			}else{
				//local Album--shortcut/browse
				strType = "LOCALALBUM";
			}
		}else{
			//webUrl link;
			String strRelative = this.getRelativePath(strWebImgRootURL, strRootURL);
			// Example: a URL of strHomeRootURL + "cars/" gives the relative path "cars/" and the
			// cache folder /sdcard/WPViewernew/cache/cars/.
			strLocal = strRootFold+ strRelative;
			strType = "WEB";
		}

		/** Get Wallpaper Categories **/
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
		
		// read Local Cache;
		strContent = "";
		bRet = null;
		// An existing index file takes precedence over the network for every source type, so a
		// stale cache keeps being returned until the file is deleted.
		if(FileUtil.fileExist(strLocal+ IndexFile)){
			bRet = FileUtil.readFile(strLocal+ IndexFile);
			bValidCache = true;
		}

		// download when not cached;
		if(bRet==null && strType.equals("WEB")){
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bRet = getWebContent(strWebImgRootURL+ IndexFile,strLocal+ IndexFile);
		}

		GenUtil.systemPrintln("bContent before = "+bRet);
		
		// got some content;
		if (bRet != null) {
			//decrypt;
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bRet);
			
			try {
				// The cached file holds exactly the downloaded bytes, so cached and fresh content
				// both pass through XMDecryptString before UTF-8 decoding.
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = "+btBuffers.length);
			
		}else if(strType.equals("SAVEAS")){

			GenUtil.systemPrintln("SAVEAS called ");
			strContent = "";
			
			File file = new File("/sdcard/WPViewernew/myimage/");
			// listFiles returns null when the folder is missing, which is read as an empty folder.
			File[] filelist = file.listFiles();
			if(filelist == null)
				filelist = new File[0];
			
			GenUtil.systemPrintln("filelist.length = "+filelist.length);

			for(int i = 0 ; i < filelist.length ; i++){
				String strFName=filelist[i].getName();
				GenUtil.systemPrintln("strFName = "+strFName);
				
				// Only files with the sm_ prefix are listed, each written in the same tag layout
				// the index uses, with Type File, an empty CoverImg and Category F.
				if(strFName.startsWith("sm_"))
					strContent += "<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
			}
		}

		GenUtil.systemPrintln("strContent = " + strContent);

		// The four fields must appear in this exact order with nothing between the tags, and a
		// record cannot span lines; text that differs is skipped without error.
		String strRegex = "<Name>(.*?)</Name>" + "<Type>(.*?)</Type>" + "<CoverImg>(.*?)</CoverImg>" + "<Category>(.*?)</Category>";
		
		// AlbumReturn is an inner class, so it is built from this instance, and its parse calls
		// this instance's RegMatchSplit.
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);

		return ar.mlstAlbums;
	}

	/**
	 * returns the part of strURL after strRootURL
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		// Cuts off as many leading characters as strRootURL has without checking that they match;
		// a URL shorter than the root throws.
		return strURL.substring(strRootURL.length());
	}
	
	/**
	 *  Album Attrib
	 *  
	 */
	public class Album {
		public String name;
		public boolean bIcon;
		public String image;
		public String category;
		public String indexurl;
		public long addtime;
		public String mini;
	}


	/**
	 * AlbumReturn Attrib
	 * 
	 */
	public class AlbumReturn implements Serializable {

		/**
		 * Holds Album objects in match order; miTotal counts them.
		 */
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		/**
		 * AlbumReturn parse ();
		 * 
		 * @param strContent
		 * @param strRegex
		 */
		private void parse(String strContent, String strRegex) {
			String strTemp;

			// Null or empty content returns before the clear below, so the list keeps whatever it
			// already held.
			if (strContent == null || strContent.equals(""))
				return;

			mlstAlbums.clear();
			miTotal = 0;
			Album album = null;

			Matcher matcher = RegMatchSplit(strContent, strRegex);

			while (matcher.find()) {
				album = new Album();
				int iGroupNum = matcher.groupCount();

				for (int iIndex = 1; iIndex <= iGroupNum; ++iIndex) {
					switch (iIndex) {
					case 1:
						strTemp = matcher.group(iIndex);
						// Every space in the name becomes %20; all other characters are kept as
						// they are.
						strTemp = strTemp.replaceAll(" ", "%20");
						album.name = strTemp;
						GenUtil.systemPrintln("album.name = "+album.name);
						break;
					case 2:
						// Only a Type of Fold, in any letter case, sets bIcon; the File entries
						// from the SAVEAS listing get false.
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
				++miTotal;
			}
		}
	}
}
