/*
 * Fetches text and files over HTTP and turns index data into album lists. getCategories picks a
 * source from the path it is given and reads a cached index.xml. If that is missing for a web
 * source, it downloads the file with the two-argument getWebContent, which also stores a local
 * copy. It passes the bytes through XMEnDecrypt.XMDecryptString and hands the UTF-8 text to
 * AlbumReturn.parse, which runs RegMatchSplit and makes one Album per match. Callers reach the
 * class through the shared instance from getInstance, and the inner classes need that enclosing
 * instance.
 */
package com.ixdetix.waterfall;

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
     * Shared instance; stays null until the first getInstance call creates it.
     */
    private static Protocals mProtocals = null;
    /*
    * getInstance()
     * 获取类的唯一对象
    * */
    public static Protocals getInstance() {
        // Locking on the class object for the whole check keeps two threads from each creating an
        // instance.
        synchronized (Protocals.class) {
            if (mProtocals == null) {
                mProtocals = new Protocals();
            }
            return mProtocals;
        }
    }
// -----------------------------------------------------------POST方式发送http请求的方法---------------------------------------------
    /*
         * HttpResponse executePost(string strURL)
         * 以 Post 方式发送请求并返回响应，失败时返回 null
         *
        * */
        private HttpResponse executePost(String strURL) {
        // Stays null when the URL is empty or any exception is thrown, so null is the only failure
        // signal and callers cannot tell an empty URL from a network error.
        HttpResponse httpResponse = null;
        try {
            // A null URL throws NullPointerException here, which the catch swallows, so it also
            // yields null.
            if (strURL.length() > 0) {
                // 创建HttpParams以用来设置HTTP参数
                BasicHttpParams httpParameters = new BasicHttpParams();
                // 设置连接超时和 Socket 超时
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                // Timeouts are in milliseconds: 3000 to connect, 6000 waiting for data on the
                // socket.
                HttpConnectionParams.setSoTimeout(httpParameters, 6000);
                //创建 HttpClient 对象
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                // 获得HttpPost对象
                HttpPost httpPost = new HttpPost(strURL);

                //发出之前定义好的http请求
                httpResponse = httpClient.execute(httpPost);
            }
        } catch (Exception e) {
        }
        return httpResponse;
    }

    // POST方法
    private HttpResponse executePost(String strURL, List parameters) {
        HttpResponse httpResponse = null;
        try {
            // Same empty-URL guard, timeouts and null-on-failure rule as the one-argument form;
            // parameters become a UTF-8 encoded form body.
            if (strURL.length() > 0) {
                // 创建HttpParams以用来设置HTTP参数
                BasicHttpParams httpParameters = new BasicHttpParams();
                // 设置连接超时和 Socket 超时
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                HttpConnectionParams.setSoTimeout(httpParameters, 6000);
                //创建 HttpClient 对象
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                // 获得HttpPost对象
                HttpPost httpPost = new HttpPost(strURL);
                //Post运作传送变量必须用NameValuePair[]数组储存
                //实例化UrlEncodeFormEntiry对象（使用URLEncodedUtils可以指定更详细的格式
                UrlEncodedFormEntity einty = new UrlEncodedFormEntity(parameters, "utf-8");
                //post方法传递过去的参数
                httpPost.setEntity(einty);
                //发出之前定义好的http请求
                httpResponse = httpClient.execute(httpPost);
            }
        } catch (Exception e) {
        }
        return httpResponse;
    }
// ---------------------------------------------下载图片到本地----------------------------------------------------
    /*
         * String getWebContent()
         * 从网络获取文本信息,strURL = url地址
         * */
    public String getWebContent(String strURL) {
        // Reads the whole response as GB2312 text; any exception, including a bad URL or an HTTP
        // error, returns null.
        HttpURLConnection conn = null;
        try {
            StringBuffer html = new StringBuffer();
            URL url = new URL(strURL);   //对指定的URL地址，创建本地的对象
            conn = (HttpURLConnection) url.openConnection();  // 打开连接
            conn.setDoOutput(true);
            BufferedReader bReader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "gb2312")); //创建缓冲区读字符   将获得的网络字节数据流转化为字符流，放于缓冲区，提高效率
            String strTmp = "";
            while ((strTmp = bReader.readLine()) != null) {
                // readLine drops the original line ends and CRLF is appended after every line, so
                // a body "a\nb" comes back as "a\r\nb\r\n".
                html.append(strTmp).append("\r\n");  // 将缓存流字符备份在StringBuffer中
            }
            bReader.close();
            conn.disconnect();
            return html.toString();
        } catch (Exception e) {
            if (conn != null) {  // 断开连接
                conn.disconnect();
            }
            return null;
        }
    }

    /*
    * String downWebContent()
     * 从网络下载文件，加密保存到本地，并返回其内容
     * */

    public String downWebContent(String strURL, String strLocalPath) {
        HttpURLConnection conn = null;
        FileOutputStream fsOutput = null;
        String strOut = null;
        // The folder is everything before the last "/", so "/sdcard/a/b.xml" gives "/sdcard/a"; a
        // path without "/" makes lastIndexOf return -1 and substring throw outside any try block.
        String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));//获得本地文件所在目录
        //创建本地目录
        try {
            // A failure to create the folder is only printed; the open below then decides whether
            // a local copy is written.
            FileUtil.createFolders(strLocalFold);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置输出流
        try {
            // If the file cannot be opened, fsOutput stays null and the download still runs,
            // returning the content with no local copy.
            fsOutput = new FileOutputStream(strLocalPath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            StringBuffer html = new StringBuffer();
            URL url = new URL(strURL);
            // 打开连接
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // getContentLength gives -1 when the server sends no length, and then the loop below
            // ends only at end of stream.
            int downSize = conn.getContentLength();//获取文件总长度
            ByteArrayOutputStream fileData = new ByteArrayOutputStream();
            InputStream inStream = conn.getInputStream();//这里才开始获得数据
            byte[] buffer = new byte[1024];
            int byteread = 0;
            int bytesum = 0;
            // Each chunk goes two ways: raw bytes into fileData for the return value, and the
            // result of XMEncryptString on the buffer into the file, of which only the first
            // byteread bytes are written.
            while ((byteread = inStream.read(buffer)) != -1) {  // 每次最多读取1024个字节
                fileData.write(buffer, 0, byteread);  // 将buffer数组写入文件数组
                if (fsOutput != null) {
                    fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);  //写文件（加密）
                } else {
                    GenUtil.systemPrintln("fsOutput is null");
                }
                GenUtil.systemPrintln("byteread =" + byteread);
                bytesum += byteread;
                // Stops once the running count equals the announced length, e.g. 2500 bytes arrive
                // as 1024 + 1024 + 452 and the third read ends the loop without waiting for end of
                // stream.
                if (bytesum == downSize) {
                    break;
                }
            }
            if (fsOutput != null) {
                fsOutput.flush();
                fsOutput.close();
            }
            inStream.close();
            conn.disconnect();
            byte[] fileBuffer = fileData.toByteArray();
            //将数组转化为字符串
            if (fileBuffer.length > 0) {
                // Decoded with the platform default charset; an empty body leaves strOut null, so
                // null covers both an empty download and a failure.
                strOut = new String(fileBuffer);
            }
            return strOut;
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (fsOutput != null) {
                    fsOutput.close();
                }
                // On any failure the partly written local file is deleted so no truncated copy is
                // left for later reads.
                FileUtil.delFile(strLocalPath);
                return null;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }

    // 下载文件到本地并返回其内容
    public byte[] getWebContent(String strURL, String strLocalPath) {
        // Same download flow as downWebContent, but the file receives the bytes unchanged and the
        // raw bytes are returned; an empty body returns an empty array rather than null.
        // getCategories uses this to fetch and cache index.xml.
        HttpURLConnection conn = null;
        FileOutputStream fsOutput = null;
        String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));//获得本地文件所在目录
        //创建本地目录
        try {
            FileUtil.createFolders(strLocalFold);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置输出流
        try {
            fsOutput = new FileOutputStream(strLocalPath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            StringBuffer html = new StringBuffer();
            URL url = new URL(strURL);
            // 打开连接
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            int downSize = conn.getContentLength();//获取文件总长度
            ByteArrayOutputStream fileData = new ByteArrayOutputStream();
            InputStream inStream = conn.getInputStream();//这里才开始获得数据
            byte[] buffer = new byte[1024];
            int byteread = 0;
            int bytesum = 0;
            while ((byteread = inStream.read(buffer)) != -1) {  // 每次最多读取1024个字节
                fileData.write(buffer, 0, byteread);  // 将buffer数组写入文件数组
                if (fsOutput != null) {
                    fsOutput.write(buffer, 0, byteread);  //写文件（没有加密）
                } else {
                    GenUtil.systemPrintln("fsOutput is null");
                }
                GenUtil.systemPrintln("byteread =" + byteread);
                bytesum += byteread;
                if (bytesum == downSize) {
                    break;
                }
            }
            if (fsOutput != null) {
                fsOutput.flush();
                fsOutput.close();
            }
            inStream.close();
            conn.disconnect();
            return fileData.toByteArray();
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (fsOutput != null) {
                    fsOutput.close();
                }
                FileUtil.delFile(strLocalPath);
                return null;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }
// ---------------------------------------------------------正则匹配--------------------------------------------------
    /*
             * Matcher RegMatchSplit()
             * 按正则表达式（忽略大小写、多行）匹配内容
             *
            * */
    public Matcher RegMatchSplit(String strContent, String strRegex) {
        // CASE_INSENSITIVE lets tag names match in any case; MULTILINE only changes ^ and $, so
        // "." still stops at line breaks and an entry split across lines is not matched.
        Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(strContent);  // 进行正则表达式匹配
        // Returned before any find call; the caller iterates the matches itself.
        return matcher;
    }

// ---------------------------------------------------获得要显示的全部图片--------------------------------------------------
    /*
    *List getCategories()
    * 获得要显示的全部图片
    * */
    public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";

    /**
     * Fills in the default root URL and the cache folder "/sdcard/WPViewernew/cache/".
     */
    public List getCategories(String strWebImgRootURL) {
        String strRootURL = strHomeRootURL;
        String strRootFold = "/sdcard/WPViewernew/cache/";
        return getCategories(strWebImgRootURL, strRootURL, strRootFold); // 调用三参函数
    }

    /*
         * List getCategories()
         * strWebImgRootURL : web图片URL；
         * 本地图片：/sdcard/WPViewernew/myimage/
     *strRootURL：默认的根地址
     *strRootFold：默认路径../cache/
         * */
    public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold) {
        // Paths containing "/sdcard/WPViewernew/myimage/" are SAVEAS, other paths containing
        // "/sdcard/WPViewernew/" are LOCALALBUM, and anything else is WEB, whose cache folder is
        // strRootFold plus the URL part after strRootURL.
        String IndexFile = "index.xml";
        String strLocal = "";
        String strType = "";
        Boolean bLocalExists = false;
        // A containment test, not a prefix test, so the marker may appear anywhere in the string.
        if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
            strLocal = strWebImgRootURL;
            if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
                strType = "SAVEAS";
            else
                strType = "LOCALALBUM";
        } else {    // 进入这里的时候表明是网络图片
            // Assumes the URL begins with strRootURL: root R and URL R + "cars/" give "cars/",
            // cached under "/sdcard/WPViewernew/cache/cars/"; a URL shorter than the root throws
            // StringIndexOutOfBoundsException.
            String strRelative = getRelativePath(strWebImgRootURL, strRootURL);
            //index.xml存放目录的路径，便于以后读取
            strLocal = strRootFold + strRelative;
            strType = "WEB";
        }
        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
        GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
        byte[] bContent = null;
        String strContent = "";
        // A local index wins over the network for every type, so a WEB index is fetched only while
        // no cached copy exists.
        if (FileUtil.fileExist(strLocal + IndexFile)) {
            bContent = FileUtil.readFile(strLocal + IndexFile);  //读取本地文件数据  strLocal  /cache/ +   index.xml  ../cache/index.xml
            bLocalExists = true;
        }
        //如果Index.xml不存在且是WEB，则从网络获取
        if (bContent == null && strType.equals("WEB")) {
            try {
                FileUtil.createFolder(strLocal + "/"); //创建本地一级文件目录
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The download is saved at strLocal + index.xml, so the next call finds it in the
            // check above; a failed download leaves bContent null.
            bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal + IndexFile);  //从网络获得文件数据
        }
        GenUtil.systemPrintln("bContent before = " + bContent);
        if (bContent != null) {
            // Cached and freshly downloaded bytes both go through XMDecryptString before being
            // decoded.
            byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);  //解密文件的数据
            try {   //进行解码，转换为utf-8的String.
                // If decoding fails, strContent stays "" and an empty list is returned.
                strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
        } else {
            // Without an index, SAVEAS builds one entry per file whose name starts with "sm_", in
            // the same tag layout the regex below expects; LOCALALBUM, or WEB after a failed
            // fetch, keeps "" and yields an empty list.
            if (strType.equals("SAVEAS")) {  //从本地获取
                GenUtil.systemPrintln("SAVEAS called ");
                strContent = "";
                File file = new File("/sdcard/WPViewernew/myimage/");
                File[] filelist = file.listFiles();
                // listFiles gives null when the folder is missing or unreadable; treating that as
                // no files keeps the loop safe from a NullPointerException.
                if (filelist == null) {
                    filelist = new File[0];
                }
                //索引文件格式：<Name>" + strNameNew + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>
                GenUtil.systemPrintln("filelist.length = " + filelist.length);
                for (int i = 0; i < filelist.length; i++) {
                    String strFName = filelist[i].getName();
                    GenUtil.systemPrintln("strFName = " + strFName);
                    if (strFName.startsWith("sm_")) {
                        strContent += "<Name>" + strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
                    }
                }
            }
        }
        GenUtil.systemPrintln("strContent = " + strContent);
        //正则式
        String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
        // Created as an inner instance of this object, which is what lets parse call
        // RegMatchSplit.
        AlbumReturn ar = new AlbumReturn();
        ar.parse(strContent, strRegex);  // 按照正则表达式匹配字符串
        return ar.mlstAlbums;

    }

    // 获得相对路径
    private String getRelativePath(String strURL, String strRootURL) {
        // Drops as many leading characters as strRootURL has, without checking that they match it.
        return strURL.substring(strRootURL.length());
    }
//-----------------------------------------------------更多图片返回结果类--------------------------------------------------
    /*
        *更多功能返回结果类
        *进行正则表达式的匹配搜索
       * */
    public class AlbumReturn implements Serializable {
        /**
         * Filled by parse with one Album per regex match; after parse, miTotal equals its size.
         */
        public List mlstAlbums = new ArrayList();
        public int miTotal = 0;
        /*
         * 正则表达式进行搜索
        * */
        private void parse(String strContent, String strRegex) {    // 正则表达式 进行搜索
            // Null or empty content leaves the list and count untouched, so a fresh AlbumReturn
            // stays empty.
            if (strContent != null && !strContent.equals("")) {
                this.mlstAlbums.clear();
                this.miTotal = 0;
                Matcher matcher = RegMatchSplit(strContent, strRegex);  //按照正则表达式进行搜索
                Album album = null;
                int iGroupNum = 0;
                while (matcher.find()) {  // 匹配正则表达式
                    album = new Album();
                    iGroupNum = matcher.groupCount();  // 返回小组的数目
                    // The regex from getCategories has exactly four groups; any further groups
                    // from another regex fall to the default case and are ignored.
                    for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) { // 遍历每一个分组，查找匹配的串
                        switch (iIndex) {
                            case 1:     // name  replaceAll用参数2替换参数1的
                                // Spaces become "%20", e.g. "sea side.jpg" turns into
                                // "sea%20side.jpg"; other characters are kept as they are.
                                album.name = matcher.group(iIndex).replaceAll(" ", "%20"); // Returns the input subsequence captured by the given group during the previous match operation.
                                GenUtil.systemPrintln("album.name = " + album.name);
                                break;
                            case 2:     // 是否为Fold
                                // True only when the type text is "Fold" in any case; SAVEAS
                                // entries use "File", so they get false.
                                album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
                                break;
                            case 3:     // 封面
                                album.image = matcher.group(iIndex);
                                break;
                            case 4:     // category
                                album.category = matcher.group(iIndex);
                                break;
                            default:
                                break;
                        }
                    }
                    // 将album实例加入Albums集合中
                    this.mlstAlbums.add(album);
                    this.miTotal++;
                }
            }
        }
    }
    /*
    album实体类
    name：名称(专辑名字)
    category：分类
    image：封面
    bIcon：是否为Fold
    * */

    public class Album {
        public long addtime;    // 添加时间
        public String indexurl; // 索引文件地址
        public String mini;     // 小图
        public String name;     // 专辑名
        public String category; // 分类
        /**
         * Taken from the CoverImg group; empty for entries built from the SAVEAS folder listing.
         */
        public String image;    // 专辑封面
        public boolean bIcon;   // 类型是否为“Fold”
    }
}
