/*
 * Downloads web content over HTTP, can save a copy to a local path, and reads album listings from
 * an index file into Album records. getCategories picks the index source in this order: a cached
 * local file, then a download through the two-argument getWebContent (which also saves the file),
 * then a listing built from file names in the saved-image folder. Bytes from either file path go
 * through XMEnDecrypt.XMDecryptString, are decoded as UTF-8, and are passed to AlbumReturn.parse.
 * parse walks the matches from RegMatchSplit and fills a list. getInstance hands out one shared
 * instance.
 */
package com.ixdetix.segril;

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

/**
 * 通讯类，提供网络通讯
 * 实现方法： 提供http访问
 * 需要注意：目前未采用异步方式
 */
public class Protocals {
	/**
	 * Created lazily and assigned only inside getInstance, while the class lock is held.
	 */
	private static Protocals mProtocals = null;
	
	public static final String strHomeRootURL = "http://wallpapers.example/wallpaperhd/";
	
	//使用单例模式 
	public static  Protocals getInstance(){
		// Locking on the class object makes the null check and the creation one step, so
		// concurrent first callers all receive the same instance.
		synchronized(Protocals.class) {
			if (mProtocals==null) {
				mProtocals = new Protocals();
			}
			return mProtocals;
		}
	}

	/**
	 * @param strURL url 地址
     * HTTP协议返回，目前未使用
     */
	@SuppressWarnings("unused")
	private HttpResponse executePost(String strURL) {
        // Stays null when the URL is empty or when any exception is thrown during the request,
        // because the catch swallows it.
        HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				// Connect timeout is 3000 ms and socket read timeout is 6000 ms, the same values
				// as the form-posting overload.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}

    /**
    *
    *http协议返回
     * @param strURL
    *  @param  list NameValuePair 列表
    */
	private HttpResponse executePost(String strURL,List list) {
		// Returns null on an empty URL or on any exception, so callers must null-check before
		// reading the response.
		HttpResponse httpResponse = null;
		try {
			if (strURL.length() > 0) {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 6000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(strURL);
				// The list's entries are encoded as a URL-encoded form body in UTF-8 and attached
				// before the request is executed.
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(list,"utf-8");
				httpPost.setEntity(efe);
				httpResponse = httpClient.execute(httpPost);
			}
		} catch (Exception e) {
		}
		return httpResponse;
	}

    /**
    * 得到网页内容
     * @param  strURL  网页路径
    *
     *
     */
    public String getWebContent(final String strURL) {
        // Result is the whole body with every line ended by CRLF, or null if anything throws.
        String html = null;
        HttpURLConnection conn = null;
        try {
            StringBuffer strBuf = new StringBuffer();
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            //把内容转换为字符串
            BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"gb2312"));
            String strTmp = null;
            while (null != (strTmp = bReader.readLine()))
                strBuf.append(strTmp).append("\r\n");
            // 关闭流资源
             bReader.close();
             conn.disconnect();
             html = strBuf.toString();
          }
          catch (Exception ex) {
             // 捕获异常并关闭链接
              if (conn != null)
                    conn.disconnect();
              // The connection is dropped and null returned, so callers cannot tell a bad URL from
              // a network failure.
              return null;
       }
          return html;
    }

    /**
     * Streams strURL into strLocalPath, writing each chunk through XMEnDecrypt.XMEncryptString.
     * Separately it keeps the unencrypted bytes and returns them as a String in the platform
     * default charset, or null on failure.
     */
    public String downWebContent(String strURL, String strLocalPath) {
        String html = null;
        HttpURLConnection conn = null;
        FileOutputStream fsOutput;
        fsOutput = null;
        // The target folder is everything before the last '/', so "/a/b/c.xml" gives "/a/b". A
        // path with no '/' makes lastIndexOf return -1, and substring then throws.
        String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
        //createfolder
        try {
            FileUtil.createFolders(strLocalFold);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If the file cannot be opened, fsOutput stays null and the download still runs, only
            // logging for each chunk instead of writing.
            fsOutput = new FileOutputStream(strLocalPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            StringBuffer strBuf = new StringBuffer();
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // Content-Length is -1 when the server omits it. In that case the early break below
            // never fires and reading continues to end of stream.
            int downSize = conn.getContentLength();


            ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
            // 读取到的数据长度
            int bytesum = 0;
            int byteread = 0;

            //开始读取
            InputStream inStream = conn.getInputStream();

            byte[] buffer = new byte[1024];

            while ( (byteread=inStream.read(buffer)) != -1) {
                //整理文件
                fileBuffer.write(buffer, 0, byteread);


                if( null != fsOutput) {
                    // The encryptor receives the whole 1024-byte buffer, and only the first
                    // byteread bytes of its output are written, matching the count read this pass.
                    byte[] fileBufferout = XMEnDecrypt.XMEncryptString(buffer);

                    fsOutput.write(fileBufferout, 0, byteread);
                }
                else {
                    GenUtil.systemPrintln("fsOutput is null");
                }
                GenUtil.systemPrintln("byteread =" + byteread);
                bytesum += byteread;
                // Reading stops once the running total equals Content-Length. For a 2500-byte body
                // that is after reads of 1024, 1024 and 452 bytes, without waiting for end of
                // stream.
                if( bytesum == downSize ) {
                    break;
                }
            }

            // 将缓冲区内数据写入硬盘
            if (fsOutput != null) {
                fsOutput.flush();
                fsOutput.close();
            }
            // 关闭流资源
            inStream.close();
            // 断开http连接
             conn.disconnect();
             // An empty body leaves html null, the same value the failure path returns.
             if (fileBuffer.size() > 0 )
                 html = new String(fileBuffer.toByteArray());
          }
          catch (Exception ex) {
              // 捕获异常并关闭链接
              if (conn != null)
                    conn.disconnect();
              //如果getWebcontent不成功，返回null
              try {
                  // On any failure the partial file is closed and deleted, so later cache checks
                  // don't find a truncated copy.
                  if (fsOutput != null)
                      fsOutput.close();
                  //如果下载失败删除乱数据
                  FileUtil.delFile(strLocalPath);
              } catch (IOException e) {
                  e.printStackTrace();
              }
              return null;
       }
          return html;
    }


    /**
     * 得到网页内容
     * @param  strURL  网页路径
     *
     *
     */
    public byte[] getWebContent(final String strURL, String strLocalPath) {
         // Uses the same download loop as downWebContent, but writes the bytes to disk unchanged
         // and returns them as an array. getCategories uses it to fetch and cache index.xml in one
         // call.
         byte[] fileBuffer = null;
        HttpURLConnection conn = null;
        FileOutputStream fsOutput;
        fsOutput = null;
        String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
        //createfolder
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
        try {
            StringBuffer strBuf = new StringBuffer();
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            int downSize = conn.getContentLength();


            ByteArrayOutputStream bufOutput = new ByteArrayOutputStream();
            // 读取到的数据长度
            int bytesum = 0;
            int byteread = 0;

            //开始读取
            InputStream inStream = conn.getInputStream();

            byte[] buffer = new byte[1024];

            while ( (byteread=inStream.read(buffer)) != -1) {
                //整理文件
                bufOutput.write(buffer, 0, byteread);


                if( null != fsOutput) {


                    fsOutput.write(buffer, 0, byteread);
                }
                else {
                    GenUtil.systemPrintln("fsOutput is null");
                }
                GenUtil.systemPrintln("byteread =" + byteread);
                bytesum += byteread;
                if( bytesum == downSize ) {
                    break;
                }
            }

            // 将缓冲区内数据写入硬盘
            if (fsOutput != null) {
                fsOutput.flush();
                fsOutput.close();
            }
            // 关闭流资源
            inStream.close();
            // 断开http连接
            conn.disconnect();
            // Assigned only after the loop completes, so a failure mid-stream returns null rather
            // than a partial array.
            fileBuffer = bufOutput.toByteArray();

        }
        catch (Exception ex) {
            // 捕获异常并关闭链接
            if (conn != null)
                conn.disconnect();
            //如果getWebcontent不成功，返回null
            try {
                if (fsOutput != null)
                    fsOutput.close();
                //如果下载失败删除乱数据
                FileUtil.delFile(strLocalPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null tells getCategories the download failed, which leaves its content empty and its
            // result an empty list.
            return null;
        }
        return fileBuffer;
    }



	/**
	 * Compiles strRegex as case-insensitive and multiline on every call and returns a Matcher that
	 * has not been run yet. Callers step through matches with find().
	 */
	public Matcher RegMatchSplit(String strContent,String strRegex){
		Pattern pattern = Pattern.compile(strRegex,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}
	
	/**
	 * 目录类别Album的数据实体类
	 */
	public class Album{
		 public String name;
		 public boolean bIcon; 
		 public String image;
		 public String indexurl;
        public String category;
		 
		 public String mini;
		 public long addtime;
	}

	/**
	 * 解析ALbum列表的内部实现类
	 *
	 */
	@SuppressWarnings("unchecked")
	public class AlbumReturn implements Serializable{
		/**
		 * Kept equal to mlstAlbums.size() by parse, which resets both and increments this once per
		 * added album.
		 */
		public int miTotal = 0;
		public List mlstAlbums;
		
		public AlbumReturn(){
			mlstAlbums = new ArrayList();
		}
		
		/**
		 * Clears and refills the list from every regex match. Null or empty content returns before
		 * the clear, so any earlier results stay in place.
		 */
		private void parse(String strContent,String strRegex){
			if(strContent == null || strContent.equals("")){
				return;
			}
			mlstAlbums.clear();
			miTotal = 0;
			
			Matcher matcher = RegMatchSplit(strContent, strRegex);
			//index 的顺序是正则中()中参数的顺序
			// 正则表达式有()的，则int iGroupNum = matcher.groupCount(); iGroupNum 为()的个数
			//没有()的 ，则int iGroupNum = matcher.groupCount(); iGroupNum = 0
			while (matcher.find()) {
				Album album = new Album();
				// Groups are assigned by position: 1 is name, 2 is type, 3 is image and 4 is
				// category. Extra groups are ignored, and a pattern with fewer groups leaves the
				// remaining fields at their defaults.
				int iGroupNum = matcher.groupCount();
				for(int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
					switch(iIndex) {
					  case 1:
						 // Spaces become %20, so "My Pics" is stored as "My%20Pics".
						 album.name = matcher.group(iIndex).replaceAll(" ", "%20");
                          GenUtil.systemPrintln("album.name = " +album.name);
	                      break;
					  case 2:
						 // True only when the type text equals "Fold" ignoring case. The SAVEAS
						 // listing writes "File", so those entries are false.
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
				// Every match adds exactly one Album, even if the pattern has no groups.
				mlstAlbums.add(album);
                miTotal++;
            }			
		}
	}

    /**
     * 使用默认的网上根路径和本地缓存目录得到类别
     */
	public List getCategories(String strWebImgRootURL) {
        //just for grid
        final String strRootURL = strHomeRootURL;
        // Cache root under which web index folders are mirrored by their path relative to
        // strHomeRootURL.
        final String strRootFold = "/sdcard/WPViewernew/cache/";

        return getCategories(strWebImgRootURL, strRootURL, strRootFold);
    }

    /**
     * 得到类别分类目录接口
     */
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold){
		//得到网上网页
        String IndexFile = "index.xml";
        // "index.xml" is appended directly to both the URL and the local folder, so each needs a
        // trailing '/' for the name to land inside the folder.
        Boolean bbNetIndex = false;
        String strLocalPlaceIndex = "";
        String strType = "";
        // Paths under /sdcard/WPViewernew/ are read locally: myimage/ becomes SAVEAS and anything
        // else LOCALALBUM. Any other value is treated as a web URL (WEB) and cached beneath
        // strRootFold.
        if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
            strLocalPlaceIndex = strWebImgRootURL;
            if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
                strType = "SAVEAS";
            }
            else {
                strType = "LOCALALBUM";
            }
        }
        else {
            // With root "R/" and URL "R/nature/", the relative part is "nature/" and the cache
            // folder becomes strRootFold + "nature/".
            String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
            strLocalPlaceIndex = strRootFold + strRelative;
            strType = "WEB";

        }

        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
        GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocalPlaceIndex);

		String strContent = "";
        byte[] bContent = null;

        // A cached index always wins. The network is used only for WEB when no cached bytes were
        // read.
        if (FileUtil.fileExist(strLocalPlaceIndex + IndexFile)) {
            bContent = FileUtil.readFile(strLocalPlaceIndex + IndexFile);
            bbNetIndex = true;
        }
        if (bContent == null && strType.equals("WEB")) {
            try {
                FileUtil.createFolder(strLocalPlaceIndex + "/");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Downloads and saves the index in one step; the saved file is what the fileExist
            // check above finds on later calls.
            bContent = getWebContent(strWebImgRootURL + IndexFile, strLocalPlaceIndex + IndexFile);
        }

        GenUtil.systemPrintln("bContent before = " + bContent);
        if ( bContent != null ) {
            // Both cached and downloaded bytes pass through XMDecryptString before being decoded
            // as UTF-8.
            byte[] btBuffers =  XMEnDecrypt.XMDecryptString(bContent);

            try {
                strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
        }
        else if (strType.equals("SAVEAS")) {
            GenUtil.systemPrintln("SAVEAS called ");
            strContent = "";
            //把本地文件作为xml传递回去
            File file = new File("/sdcard/WPViewernew/myimage/");
            // listFiles returns null when the folder is missing, which is read as an empty folder.
            File[] filelist = file.listFiles();
            if (filelist == null)
                filelist = new File[0];
            GenUtil.systemPrintln("filelist.length = " + filelist.length);
            for ( int i = 0; i < filelist.length; i++) {
                String strFName = filelist[i].getName();
                GenUtil.systemPrintln("strFName = " + strFName);
                // Only names starting with "sm_" are listed. Each one becomes a record in the same
                // tag layout the regex expects, with Type "File" and Category "F".
                if (strFName.startsWith("sm_")) {
                   strContent += "<Name>" + strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
                }
            }
        }

        GenUtil.systemPrintln("strContent = " + strContent);
        // The four capture groups line up with parse's switch. Non-greedy groups let records that
        // sit next to each other on one line match separately. Without DOTALL, a record broken
        // across lines is not matched.
        String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		
		// Returns the parsed list, which is empty rather than null when no source produced
		// content.
		return ar.mlstAlbums;
	}

    /**
     * 网上的相对路径
     * @param strURL 完整网址
     * @param strRootURL  根网址
     * @return 去掉根网址后的相对路径
     */
    private String getRelativePath(String strURL, String strRootURL) {
        // Removes as many leading characters as strRootURL has, without checking that they match.
        // A URL shorter than the root throws StringIndexOutOfBoundsException.
        return strURL.substring(strRootURL.length());
    }
}
