/*
 * Fetches web pages and files over HTTP, caches downloads in local folders, and turns an album
 * index into a list of Album objects. getCategories maps a request path to a local folder (app
 * folders as they are, web paths under a cache folder built from the path relative to a root URL),
 * reads index.xml from there, and downloads it with the byte-returning getWebContent when a web
 * index is not cached. The index bytes are decoded with XMEnDecrypt and UTF-8, then
 * AlbumReturn.parse scans them with a regex built by RegMatchSplit. For the saved-image folder
 * with no index, the same tag format is built from file names. getInstance hands out one shared
 * object.
 */
package com.ixdetix.snowscape;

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
	 * Default root used by getCategories(String); getRelativePath strips exactly this many leading
	 * characters from a web path.
	 */
	public static final String strHomeRootURL = "http://www.wallpapersite.example/wallpaperhd/";

	/**
	 * Lazily created by getInstance and then reused for every caller.
	 */
	private static Protocals mProtocals = null;

	//发送请求
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;// 新建HttpResponse对象
		try {
			// An empty URL skips the request, and any exception is swallowed, so null means either
			// not sent or failed.
			if (strURL.length() > 0) {
				// 设置HTTP Post服务器连接参数
				BasicHttpParams bhParams = new BasicHttpParams();
				// Connect timeout 3000 ms and read timeout 6000 ms; a new client is built for each
				// call.
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);

				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);

				HttpPost httpPost = new HttpPost(strURL);
				
				// 执行请求
				httpResponse = defaultClient.execute(httpPost);

			}
		}catch(Exception e){}
		return httpResponse;
	}

	//发送请求带参数
	private HttpResponse executePost(String strURL, List parameters) {
		HttpResponse httpResponse = null;// 新建HttpResponse对象
		try {
			if (strURL.length() > 0) {
				// 设置HTTP Post服务器连接参数
				BasicHttpParams bhParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(bhParams, 3000);
				HttpConnectionParams.setSoTimeout(bhParams, 6000);

				DefaultHttpClient defaultClient = new DefaultHttpClient(
						bhParams);

				HttpPost httpPost = new HttpPost(strURL);

				// Entries of the raw list are form-encoded as UTF-8; an unsuitable list ends in
				// the catch below and gives null.
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(parameters,
						"utf-8");

				httpPost.setEntity(efe);
				// 执行请求
				httpResponse = defaultClient.execute(httpPost);

			}
		}catch(Exception e){}
		
		return httpResponse;
	}

	//获取网页内容
	public String getWebContent(final String strURL) {
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// The response is decoded as GB2312; readLine strips line endings, so each line is
			// re-appended with CRLF and the result always ends in CRLF when non-empty.
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "gb2312"));
			String strTmp = "";
			while (null != (strTmp = bReader.readLine())) {
				html.append(strTmp).append("\r\n");
			}
			bReader.close();
			conn.disconnect();

			conn = null;

			return html.toString();

		} catch (Exception ex) {
			if (conn != null)
				conn.disconnect();

			conn = null;
			return null;
		}
	}

	//保存网页内容到本地
	public String downWebContent(final String strURL,String strLocalPath) {
		FileOutputStream fsOutput = null;

		// The folder is everything before the last slash; folder or file creation errors are only
		// printed, leaving fsOutput null when the file cannot be opened.
		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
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
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			// getContentLength returns -1 when the server sends no length; then the clamp below is
			// skipped and the loop runs until read returns -1.
			final int downSize = conn.getContentLength();
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

			InputStream inStream = conn.getInputStream();

			int byteread = 0;
			int bytesum = 0;

			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) != -1) {

				// Trims the last chunk to the declared length, e.g. downSize 2500 reads 1024,
				// 1024, then 452 even if more arrives, and bytesum reaching 2500 breaks before
				// waiting for end of stream.
				if (downSize >= 0 && byteread > downSize - bytesum)
					byteread = downSize - bytesum;

				bufferStream.write(buffer, 0, byteread);

				if (fsOutput != null) {
					// 加密后写入本地文件
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);
				} else
					GenUtil.systemPrintln("fsOutput is null");

				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;

				if (bytesum == downSize) {
					break;
				}
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();

			conn.disconnect();

			conn = null;

			final byte[] fileBuffer = bufferStream.toByteArray();
			// An empty body gives null; otherwise the bytes become a String in the platform
			// default charset.
			if (fileBuffer.length > 0) {
				return new String(fileBuffer);
			} else
				return null;

		} catch (Exception ex) {
			if (conn != null)
				conn.disconnect();
			try {
				// Closing and deleting the partly written file on any failure keeps a truncated
				// download out of the cache; with a null fsOutput only the delete runs.
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			conn = null;
			try {
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	//获取网页内容且保存到本地
	public byte[] getWebContent(final String strURL, String strLocalPath) {
		FileOutputStream fsOutput = null;

		String strLocalFold = strLocalPath.substring(0,
				strLocalPath.lastIndexOf("/"));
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
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			final int downSize = conn.getContentLength();
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

			InputStream inStream = conn.getInputStream();

			int byteread = 0;
			int bytesum = 0;

			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) != -1) {

				if (downSize >= 0 && byteread > downSize - bytesum)
					byteread = downSize - bytesum;

				bufferStream.write(buffer, 0, byteread);

				if (fsOutput != null) {
					fsOutput.write(buffer, 0, byteread);
				} else
					GenUtil.systemPrintln("fsOutput is null");

				GenUtil.systemPrintln("byteread =" + byteread);
				bytesum += byteread;

				if (bytesum == downSize) {
					break;
				}
			}
			fsOutput.flush();
			fsOutput.close();
			inStream.close();

			conn.disconnect();

			conn = null;

			final byte[] fileBuffer = bufferStream.toByteArray();
			return fileBuffer;
			
		} catch (Exception ex) {
			if (conn != null)
				conn.disconnect();
			try {
				if (fsOutput != null)
					fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			conn = null;
			try {
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	//正则表达式获取操作
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		// Case-insensitive and multiline; callers step through matches with find().
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}
	
	//获取分类目录
	public List getCategories(String strWebImgRootURL){
		String strRootURL = Protocals.strHomeRootURL;
		// Fixed cache folder used with the default root URL.
		String strRootFold = "/sdcard/WPViewernew/cache/";
		return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	
	//获取分类目录
	public List getCategories(String strWebImgRootURL,String strRootURL,String strRootFold){
		String IndexFile = "index.xml";
		
		Boolean bLoadReturn = false;
		String strLocal = null;
		String strType = null;
		
		// Any path containing the app folder is read only from disk and never downloaded.
		if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/")>-1)
		{
			// 读取本地数据
			strLocal = strWebImgRootURL;
			
			// The saved-image folder is the one case that can build its list from file names when
			// no index exists.
			if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/")>-1){
				
				// 本地保存图片
				strType = "SAVEAS";
				
			}else{
				// 其他本地图片
				strType = "LOCALALBUM";
			}
		}
		else
		{
			// 从网络下载分类个数
			String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
			// For example, strRootURL plus "nature/" gives a relative part "nature/", so the index
			// is looked for at strRootFold + "nature/index.xml".
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}

		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = "+strWebImgRootURL);

		GenUtil.systemPrintln("getCategories--------- strLocal = "+strLocal);
		
		String strContent = "";
		byte[] bContent = null;
		
		// A cached index wins for every type, so a web index is fetched only once until its file
		// is removed.
		if (FileUtil.fileExist(strLocal+IndexFile))
		{
			// 读取本地数据
			bContent = FileUtil.readFile(strLocal+IndexFile);
			
			bLoadReturn = true;
		}
		
		if (bContent==null&&strType.equals("WEB")){
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			bContent = getWebContent(
						strWebImgRootURL + IndexFile, strLocal+IndexFile);
			
		}

		GenUtil.systemPrintln("bContent before = "+ bContent);
		
		if (bContent != null) {
			 // Cached and freshly downloaded bytes both go through XMDecryptString before UTF-8
			 // decoding, matching what the server sends.
			 byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			 try {
				strContent = new String(btBuffers, 0, btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			 GenUtil.systemPrintln("btBuffers = "+ btBuffers.length);
		}
		else if (strType.equals("SAVEAS")){
			//本地保存
			GenUtil.systemPrintln("SAVEAS called ");
			
			// Each file starting with "sm_" becomes one entry of Type File, so its bIcon is false
			// and its category is F.
			strContent = "";
			
			File file = new File ("/sdcard/WPViewernew/myimage/");
			
			File[] filelist = file.listFiles();
			
			GenUtil.systemPrintln("filelist.length = "+ filelist.length);
			
			for (int i=0;i<filelist.length;i++){
				String strFName = filelist[i].getName();
				
				GenUtil.systemPrintln("strFName = "+ strFName);
				
				if (strFName.startsWith("sm_")){
					strContent = strContent + "<Name>"+ strFName 
							+ "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
				}
			}
		}
		
		GenUtil.systemPrintln("strContent = "+ strContent);
		
		// Four lazy groups in fixed tag order with no whitespace allowed between tags; entries
		// that differ in layout are silently skipped.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		
		// When no content was found, as for a local album without index.xml, parse does nothing
		// and the list is empty.
		return ar.mlstAlbums;
	}
	
	public class AlbumReturn implements Serializable {
		public List mlstAlbums = new ArrayList();
		public int miTotal = 0;

		/**
		 * Only non-empty content resets the list and count, so an empty call leaves previous
		 * results in place.
		 */
		private void parse(String strContent, String strRegex) {
			if (strContent != null && !strContent.equals("")) {
				mlstAlbums.clear();
				miTotal = 0;

				Matcher matcher = RegMatchSplit(strContent, strRegex);
				while (matcher.find()) {
					Album album = new Album();
					// With the regex used here groupCount is 4, so each case runs once per match.
					int iGroupNum = matcher.groupCount();
					for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
						switch (iIndex) {
						case 1:
							// Spaces become %20 so the name can be appended to a URL.
							album.name = matcher.group(iIndex).replaceAll(" ","%20");
							GenUtil.systemPrintln("album.name = "+ album.name);
							break;
						case 2:
							// bIcon is true only when Type equals "Fold" ignoring case; "File" or
							// anything else gives false.
							album.bIcon = (matcher.group(iIndex).toString()
									.equalsIgnoreCase("Fold") == true);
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

	}
	
	/**
	 * parse fills name, bIcon, image and category; the other fields keep their defaults here.
	 */
	public class Album {
		public String name;
		public String image;
		public String mini;
		public long addtime;
		public boolean bIcon;
		public String indexurl;
		public String category;
	}

	/**
	 *
	 * @Title: getRelativePath
	 * @Description: 获取相对路径
	 * @param strURL 完整路径
	 * @param strRootURL 根路径
	 * @return String 返回类型
	 */
	private String getRelativePath(String strURL, String strRootURL) {
		// Cuts by the root's length alone without checking that strURL starts with it; a shorter
		// strURL throws StringIndexOutOfBoundsException.
		return strURL.substring(strRootURL.length());
	}

	/**
	 * 功能: 单例实现
	 *
	 * @return Protocals
	 */
	public static Protocals getInstance() {
		// Holding the class lock makes the null check and creation one step, so concurrent first
		// calls get the same instance.
		synchronized (Protocals.class) {
			if (mProtocals == null) {
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}
}
