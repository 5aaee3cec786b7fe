/*
 * Fetches album index data over HTTP or from local storage and turns it into a list of Album
 * objects. getCategories decides whether a location is a local folder or a web URL. It reads a
 * cached index.xml, or downloads one through the two-argument getWebContent, which writes the
 * bytes to the cache file while returning them. It decodes the bytes with
 * XMEnDecrypt.XMDecryptString and hands the UTF-8 text to AlbumReturn.parse, which drives
 * RegMatchSplit. The download helpers create the target folder first, and they delete the partial
 * file when reading fails.
 */
package com.ixdetix.sunriseSet;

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
	public static final String strHomeRootURL = "http://www.sample-site.example/wallpaperhd/";
	
	private static Protocals mProtocals = null; 
	
	/**
	 * The check and the creation happen under the class lock, so concurrent first calls all
	 * receive the same instance.
	 */
	public static Protocals getInstance() {
		synchronized(Protocals.class){
			if(mProtocals == null){
				mProtocals = new Protocals();
			}
		}
		return mProtocals;
	}
	
	/**
	 * POST方式执行URL
	 * @param strURL URL地址
	 * @return 成功返回HttpResponse 失败返回null
	 */
	@SuppressWarnings("rawtypes")
	private HttpResponse executePost(String strURL) {
		// Allows 3 seconds to connect and 6 seconds per read; returns null for an empty URL or on
		// any exception, including a null URL.
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				//设置socket超时，6秒钟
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
	 * POST方式执行URL
	 * @param strURL URL地址
	 * @param Params 传递的参数
	 * @return 成功返回HttpResponse 失败返回null
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private HttpResponse executePost(String strURL, List Params) {
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				//设置socket超时，6秒钟
				HttpConnectionParams.setSoTimeout(bhParams, 6000);
				DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
				HttpPost httpPost = new HttpPost(strURL);
				
				// Params is encoded as a UTF-8 form body, so its elements must be name-value pairs
				// or the constructor throws and the method returns null.
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(Params,
						"utf-8");
				httpPost.setEntity(efe);
				httpResponse = defaultClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}
	
	/**
	 * Decodes the response as GB2312, line by line, and returns null on any failure.
	 */
	public String getWebContent(String strURL){
		HttpURLConnection conn = null;
		String html = null;
		try {
			StringBuffer strBuf = new StringBuffer();
			URL url =new URL(strURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader( 
				new InputStreamReader( 
							conn.getInputStream(),"gb2312"));
			
			String strTmp = "";
			while((strTmp = bReader.readLine()) != null){
				// Every line, the last one included, gets "\r\n", so a body with no final newline
				// gains one.
				strBuf.append(strTmp).append("\r\n");
			}
			html = strBuf.toString();
			bReader.close();
			conn.disconnect();
		} catch (Exception e) {
			if(conn != null) {
				conn.disconnect();
			}
		}
		return html;
	}
	
	public String downWebContent(String strURL,String strLocalPath){
		HttpURLConnection conn = null;
		InputStream inStream = null;
		String html = null;
		FileOutputStream fsOutput = null;
		// strLocalPath must contain "/", for example "/a/b/c.jpg" gives "/a/b"; with no slash,
		// substring throws outside the try blocks and the exception reaches the caller.
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// If the file cannot be opened, fsOutput stays null and the download still runs, filling
		// only the in-memory buffer.
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			StringBuffer strBuf = new StringBuffer();
			URL url =new URL(strURL);
			int byteread = 0;
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			// getContentLength is -1 when the length is unknown, and then the loop runs until end
			// of stream.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			
			inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			while((byteread = inStream.read(buffer)) != -1){
				fileBuffer.write(buffer, 0, byteread);
				if(fsOutput != null){
					// The whole 1024-byte buffer goes through XMEncryptString, but only the first
					// byteread bytes of the result are written; the file holds transformed bytes
					// while the returned string uses the raw bytes.
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer),0,byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				
				GenUtil.systemPrintln("byteread ="+byteread);
				bytesum += byteread;
				// Stops once the summed bytes reach the advertised length; for 2500 bytes the
				// reads are 1024, 1024 and 452, then break.
				if(bytesum == downSize){
					break;
				}
			}
			if(fsOutput != null){
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			if(fileBuffer.size() > 0){
				// Uses the platform default charset; an empty download returns null.
				html = new String(fileBuffer.toByteArray());
			}
		} catch (Exception e) {
			if(conn != null) {
				conn.disconnect();
			}
			try {
				if(fsOutput != null){
					fsOutput.close();
				}
				if(inStream != null){
					inStream.close();
				}
				// Removes the partial file so a later cache check does not find it.
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		return html;
	}
	
	/**
	 * Same download as downWebContent, but the raw bytes are written to the file and returned,
	 * possibly as an empty array. getCategories later reads this cached file back and decodes it
	 * exactly like freshly downloaded bytes.
	 */
	public byte[] getWebContent(String strURL,String strLocalPath){
		HttpURLConnection conn = null;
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
		try {
			StringBuffer strBuf = new StringBuffer();
			URL url =new URL(strURL);
			int byteread = 0;
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
			
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int bytesum = 0;
			while((byteread = inStream.read(buffer)) != -1){
				fileBuffer.write(buffer, 0, byteread);
				if(fsOutput != null){
					fsOutput.write(buffer,0,byteread);
				}else{
					GenUtil.systemPrintln("fsOutput is null");
				}
				
				GenUtil.systemPrintln("byteread ="+byteread);
				bytesum += byteread;
				if(bytesum == downSize){
					break;
				}
			}
			if(fsOutput != null){
				fsOutput.flush();
				fsOutput.close();
			}
			inStream.close();
			conn.disconnect();
			
			return fileBuffer.toByteArray();
		} catch (Exception e) {
			if(conn != null) {
				conn.disconnect();
			}
			try {
				if(fsOutput != null){
					fsOutput.close();
				}
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * 拆分字符串工具
	 * 
	 * @param strContent
	 *            拆分的字符
	 * @param strRegex
	 *            正则表达式
	 * @return 正则拆分后的Matcher
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		// Matching is case-insensitive and multiline; the returned Matcher is unstarted, and the
		// caller drives find().
		int flag = (Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Pattern pattern = Pattern.compile(strRegex, flag);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}
	
	/**
	 * Fills in the default root URL and cache folder.
	 */
	public List getCategories(String strWebImgRootURL){
		String strRootURL = Protocals.strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
		
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	
	public List getCategories(String strWebImgRootURL,String strRootURL,String strRootFold){
		String IndexFile = "index.xml";
		Boolean bLocalExist = false;
		String strLocal;
		String strType;
		// Any location containing the app folder counts as local: the myimage subfolder is SAVEAS,
		// anything else is LOCALALBUM. A web URL is mapped under strRootFold by dropping the
		// strRootURL prefix, so strRootURL + "nature/" becomes strRootFold + "nature/".
		// strWebImgRootURL needs a trailing slash, because "index.xml" is appended directly.
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1){
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1){
				strType = "SAVEAS";
			}else{
				strType = "LOCALALBUM";
			}
		}else{
			String strRelative = getRelativePath(strWebImgRootURL,strRootURL);
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}
		
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
		
		String strContent = "";
		byte[] bContent = null;
		// A cached index takes priority over the network.
		if(FileUtil.fileExist(strLocal+IndexFile)){
			bContent = FileUtil.readFile(strLocal+IndexFile);
			bLocalExist = true;
		}
		// Only WEB locations download; a failed download leaves bContent null.
		if(bContent == null && strType.equals("WEB")){
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(strWebImgRootURL+IndexFile,strLocal+IndexFile);
		}
		GenUtil.systemPrintln("bContent before = "+bContent);
		if(bContent != null){
			// Cached and downloaded bytes both pass through XMDecryptString and are then read as
			// UTF-8.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			GenUtil.systemPrintln("btBuffers = "+btBuffers.length);
		}else{
			// Without an index, SAVEAS builds a record for each file whose name starts with "sm_"
			// (type File, empty cover, category F), so saved images parse like index entries.
			// LOCALALBUM and failed WEB loads leave the content empty, which gives an empty list.
			if(strType.equals("SAVEAS")){
				GenUtil.systemPrintln("SAVEAS called ");
				// build the index from the saved small images
				strContent = "";
				File file = new File("/sdcard/WPViewernew/myimage/");
				File filelist[] = file.listFiles(); 
				if(filelist == null){
					filelist = new File[0];
				}
				GenUtil.systemPrintln("filelist.length = "+filelist.length);
				for(int i=0;i<filelist.length;i++){  
					String strFName = filelist[i].getName();
					GenUtil.systemPrintln("strFName = "+strFName);
					if(strFName.startsWith("sm_")){
						strContent += "<Name>"+strFName+"</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
					}else{
						continue;
					}
				}
				
			}
			
		}
		GenUtil.systemPrintln("strContent = "+strContent);
		// Each record holds four adjacent fields with nothing between them; the non-greedy groups
		// make each find() stop at the first closing tag.
		String strRegex = "<Name>(.*?)</Name>"+
						  "<Type>(.*?)</Type>"+
						  "<CoverImg>(.*?)</CoverImg>"+
						  "<Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}

	private String getRelativePath(String strURL,String strRootURL) {
		// Only the length of strRootURL is used; whether strURL really starts with it is not
		// checked.
		return strURL.substring(strRootURL.length());
	}

	/**
	 * An inner class, because parse calls the enclosing instance's RegMatchSplit.
	 */
	public class AlbumReturn implements Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		private void parse(String strContent, String strRegex) {
			// Null or empty content returns at once and leaves the list empty.
			if (strContent == null || strContent.equals("")) {
				return;
			}
			mlstAlbums.clear();
			miTotal = 0;
			
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			while (matcher.find()) {
				Album album = new Album();
				int iGroupNum = matcher.groupCount();
				for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch (iIndex) {
					case 1:
						// Spaces become %20, so "My Pics" is stored as "My%20Pics".
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
                        GenUtil.systemPrintln("album.name = "+album.name);
						break;
					case 2:
						// True only when Type is "Fold" in any letter case; "File" gives false.
						album.bIcon = matcher.group(iIndex).toString()
								.equalsIgnoreCase("Fold");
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
				// After parse, miTotal equals the size of mlstAlbums.
				miTotal++;
			}
		}
	}
	
    /**
     * parse sets only name, bIcon, image and category; the other fields keep their defaults.
     */
    public class Album{
        public String name;
        public boolean bIcon;
        public String image;
        public String mini;
        public String category;
        public String indexurl;
        public long addtime;
    }
}
