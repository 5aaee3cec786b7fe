/*
 * Downloads web content over HTTP, keeps copies in local cache folders, and parses index listings
 * into album records. getCategories turns a web or local folder path into a cache folder and reads
 * that folder's index.xml from disk if present. For web folders with no cached index, it downloads
 * one with getWebContent(String, String), which saves the bytes to the cache file and also returns
 * them. Cached and fresh bytes both pass through XMEnDecrypt.XMDecryptString before AlbumReturn
 * matches them with a regex, one Album per match. A single shared instance is handed out by
 * getInstance; the class keeps no other state.
 */
package com.ixdetix.night;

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
     * Root prefix cut from web URLs to build cache paths, e.g. this root plus "nature/" maps to
     * "/sdcard/WPViewernew/cache/nature/".
     */
    public static final String strHomeRootURL = "http://www.wallpapers.example/wallpaperhd/";
    private static Protocals mProtocals = null;

    /**
     * Lazily creates one shared instance; locking on the class object makes concurrent first calls
     * create it only once.
     */
    public static Protocals getInstance() {
        synchronized (Protocals.class) {
            if (mProtocals == null) {
                mProtocals = new Protocals();
            }
            return mProtocals;
        }
    }

    /**
     * Sends a POST with no body using a new client each call, with a 3-second connect and 6-second
     * read timeout; returns null for an empty URL or on any exception.
     */
    private HttpResponse executePost(String strURL) {
        HttpResponse httpResponse = null;
        try {
            if (strURL.length() > 0) {
                // 超时时间
                BasicHttpParams bhParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(bhParams, 3 * 1000);
                HttpConnectionParams.setSoTimeout(bhParams, 6 * 1000);

                DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);

                HttpPost httpPost = new HttpPost(strURL);

                httpResponse = defaultClient.execute(httpPost);
            }
        }
        catch (Exception err) {
            return null;
        }
        return httpResponse;
    }

    /**
     * Same as the other overload, but sends pList as a UTF-8 form body, so its elements must be
     * name-value pairs as UrlEncodedFormEntity requires.
     */
    private HttpResponse executePost(String strURL, List pList) {
        HttpResponse httpResponse = null;
        try {
            if (strURL.length() > 0) {
                // 超时时间
                BasicHttpParams bhParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(bhParams, 3 * 1000);
                HttpConnectionParams.setSoTimeout(bhParams, 6 * 1000);

                DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
                HttpPost httpPost = new HttpPost(strURL);
                UrlEncodedFormEntity efe = new UrlEncodedFormEntity(pList,
                        "utf-8");
                httpPost.setEntity(efe);
                httpResponse = defaultClient.execute(httpPost);
            }
        }
        catch (Exception err) {
            return null;
        }
        return httpResponse;
    }

    /**
     * Reads the whole response as GB2312 text line by line and joins it with CRLF, so lines "a"
     * and "b" give "a\r\nb\r\n"; any failure yields null.
     */
    public String getWebContent(String strURL) {
        String html = null;
        HttpURLConnection conn = null;
        try {
            StringBuffer strHtml = new StringBuffer();

            URL url = new URL(strURL);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);

            BufferedReader bReader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "gb2312"));

            String strTmp = "";
            while ((strTmp = bReader.readLine()) != null) {
                strHtml.append(strTmp).append("\r\n");
            }

            bReader.close();

            html = strHtml.toString();

            conn.disconnect();

            return html;
        } catch (Exception exp) {
            if (conn != null){
                conn.disconnect();
            }
            html = null;
            return html;
        }
    }//getWebContent(String strURL)

    /**
     * Like getWebContent(String, String), but each chunk goes to the file through XMEncryptString,
     * and the plain bytes come back as a String in the platform default charset, or null if the
     * body was empty or anything failed.
     */
    public String downWebContent(String strURL, String strLocalPath) {
        HttpURLConnection conn = null;

        FileOutputStream fsOutput = null;

        String strOut = null;
        String strLocalFold = "";

        // Takes the folder part, so "/x/y/index.xml" gives "/x/y"; a path with no '/' throws here,
        // before any try block catches it.
        strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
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

        try {
            StringBuffer strHtml = new StringBuffer();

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
                    // The whole 1024-byte buffer is passed in, and only the first byteread bytes
                    // of the result are written.
                    fsOutput.write(XMEnDecrypt.XMEncryptString(buffer), 0, byteread);    
                }else{
                    GenUtil.systemPrintln("fsOutput is null");
                }
                
                GenUtil.systemPrintln("byteread =" + byteread);
                bytesum += byteread; // 字节数 文件大小
                // Stops once the total equals Content-Length, e.g. 1024 + 1024 + 452 = 2500; an
                // unknown length of -1 never matches, so reading runs to end of stream.
                if (bytesum == downSize) {
                    break;
                }
            }

            fsOutput.flush();
            fsOutput.close();
            inStream.close();
            conn.disconnect();

            if (fileBuffer.size() > 0) {
                strOut = new String(fileBuffer.toByteArray());
            } else {
                strOut = null;
            }
            return strOut;
        } catch (Exception exp) {
            if (conn != null){
                conn.disconnect();
            }
 
            // Deleting the partial file keeps a later fileExist check in getCategories from
            // finding a truncated cache entry.
            try {
                if (fsOutput != null) {
                    fsOutput.close();
                }
                FileUtil.delFile(strLocalPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                strOut = null;
                return strOut;
            } catch (Exception exp1) {
            }

            return strOut;
        }
        
    }// downWebContent(String strURL,String strLocalPath)

    /**
     * Downloads strURL, writes the raw bytes to strLocalPath as they arrive and returns them; an
     * empty body returns an empty array, while any exception closes and deletes the file and
     * returns null.
     */
    public byte[] getWebContent(String strURL, String strLocalPath) {
        HttpURLConnection conn = null;

        FileOutputStream fsOutput = null;

        String strLocalFold = "";

        // Same folder split as downWebContent; strLocalPath must contain '/'.
        strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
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

        try {
            StringBuffer strHtml = new StringBuffer();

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
                }else{
                    GenUtil.systemPrintln("fsOutput is null");
                }
                
                GenUtil.systemPrintln("byteread =" + byteread);
                bytesum += byteread; // 字节数 文件大小
                if (bytesum == downSize) {
                    break;
                }
            }

            // If the output file could not be opened, fsOutput is null here and the content is
            // returned without being cached. The stream is flushed and closed on success.
            if (fsOutput != null) {
                fsOutput.flush();
                fsOutput.close();
            }
            inStream.close();
            conn.disconnect();

            return fileBuffer.toByteArray();
        } catch (Exception exp) {
            if (conn != null){
                conn.disconnect();
            }
 
            try {
                if (fsOutput != null) {
                    fsOutput.close();
                }
                FileUtil.delFile(strLocalPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                return null;
            } catch (Exception exp1) {
            }

            return null;
        }
    }//getWebContent(String strURL,String strLocalPath)

    /**
     * Compiles the pattern on every call and returns a matcher that has not yet searched; without
     * DOTALL, '.' still stops at line breaks, so each record must sit on one line.
     */
    public Matcher RegMatchSplit(String strContent, String strRegex) {
        Pattern pattren = Pattern.compile(strRegex,
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

        // Create a matcher with an input string
        Matcher matcher = pattren.matcher(strContent);

        return matcher;

    }

    /**
     * Uses the built-in web root and the sdcard cache folder.
     */
    public List getCategories(String strWebImgRootURL) {
        String strRootURL = Protocals.strHomeRootURL;
        String strRootFold = "/sdcard/WPViewernew/cache/";
        
        return getCategories(strWebImgRootURL,strRootURL,strRootFold);    
    }
    
    /**
     * Returns the albums listed in the folder's index, or an empty list when nothing can be read
     * or parsed.
     */
    public List getCategories(String strWebImgRootURL,String strRootURL,String strRootFold) {
        String IndexFile = "index.xml";
        Boolean bNet = false;

        String strLocal = "";
        String strContent = "";
        byte[] bContent = null;
        String strType = "";

        // Paths under "/sdcard/WPViewernew/" are read in place: the myimage folder is SAVEAS and
        // any other is LOCALALBUM; everything else is WEB.
        if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1){
            strLocal = strWebImgRootURL;

            if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1){
                strType = "SAVEAS";                
            }else{
                strType = "LOCALALBUM";                
            }
        }else{
            // Only the length of strRootURL is used, so the URL must start with that root; a URL
            // shorter than the root throws here.
            String strRelative = strWebImgRootURL.substring(strRootURL.length());
            strLocal = strRootFold + strRelative;
            
            strType = "WEB";
        }
       
        GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
        GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);

        // strLocal must end with '/', since the index name is joined to it directly.
        if (FileUtil.fileExist(strLocal + IndexFile)) {
            bContent = FileUtil.readFile(strLocal + IndexFile);

            bNet = true;
        }

        // Only WEB folders are downloaded; local folders with no index.xml stay null here.
        if (bContent == null && strType.equals("WEB")) {
            try {
                FileUtil.createFolder(strLocal + "/");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The served index is stored as received, and the same decrypt step below is applied
            // to both cached and fresh bytes.
            bContent = getWebContent(strWebImgRootURL + IndexFile, strLocal
                    + IndexFile);

        }

        GenUtil.systemPrintln("bContent before = " + bContent);

        if (bContent != null) {

            // If the UTF-8 decode throws, strContent stays "" and parse returns an empty list.
            byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);

            try {
                strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
 
        }else{
            if(strType.equals("SAVEAS")){
                GenUtil.systemPrintln("SAVEAS called ");
                
                strContent="";
                
                // With no index.xml, a synthetic listing is built from files named "sm_*" in the
                // same element form the regex below expects, so saved images parse as albums.
                // listFiles returns null if the folder is missing, which is treated as an empty
                // listing.
                File file = new File("/sdcard/WPViewernew/myimage/");

                File[] filelist = file.listFiles();
                if (filelist == null) {
                    filelist = new File[0];
                }
                GenUtil.systemPrintln("filelist.length = " + filelist.length);
                for (int i = 0; i < filelist.length; i++)
                {
                    String strFName = filelist[i].getName();
                    
                    GenUtil.systemPrintln("strFName = " + strFName);
                    
                    // Only "sm_" files are listed; each becomes a File record with an empty cover,
                    // named by the file name.
                    if(strFName.startsWith("sm_")){
                        strContent += "<Name>" + strFName + "</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>";
                    }
                }                
            }
        }

        GenUtil.systemPrintln("strContent = " + strContent);

        // The four tags must follow each other with nothing between them; the lazy groups stop at
        // the first closing tag, so "<Name>a
        // b</Name><Type>Fold</Type><CoverImg>c.jpg</CoverImg><Category>X</Category>" gives name
        // "a%20b", a folder icon, cover "c.jpg" and category "X".
        String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";

        // AlbumReturn is an inner class, so it must be created through an enclosing instance.
        AlbumReturn ar = this.new AlbumReturn();
        ar.parse(strContent, strRegex);

        return ar.mlstAlbums;
    }

    /**
     * Strips the root by length alone, without checking that strURL starts with it.
     */
    private String getRelativePath(String strURL, String strRootURL) {
        String strLocal = strURL.substring(strRootURL.length());

        return strLocal;
    }

    /**
     * parse fills name, image, category and bIcon; this class never sets addtime, mini or
     * indexurl.
     */
    public class Album {
        public String name;// text
        public String image;// smallimage
        public String category;//category
        public long addtime;// add time
        public String mini;// mini image
        public String indexurl;
        public boolean bIcon;
    }

    /**
     * Holds the albums from one parse and their count, which always equals the list size after
     * parse.
     */
    public class AlbumReturn implements Serializable {

        public List mlstAlbums = new ArrayList();
        public int miTotal = 0;

        /**
         * Null or empty content returns at once and leaves the earlier list and count in place;
         * otherwise both are reset before matching.
         */
        private void parse(String strContent, String strRegex) {
            if (strContent == null || strContent.equals("")) {
                return;
            }

            mlstAlbums.clear();
            miTotal = 0;

            Matcher matcher = RegMatchSplit(strContent, strRegex);

            while (matcher.find()) {
                Album album = new Album();

                int iGroupNum = matcher.groupCount();
                // groupCount is 4 for the regex used by getCategories; any extra groups fall
                // through the switch and are ignored.
                for (int iIndex = 1; iIndex <= iGroupNum; iIndex++) {
                    switch (iIndex) {
                    case 1://name
                        // Only spaces become %20; other characters that need escaping in a URL are
                        // kept as they are.
                        album.name = matcher.group(iIndex).replaceAll(" ", "%20");
                        GenUtil.systemPrintln("album.name = " +  album.name);
                        break;
                    case 2://type
                        // Only a Type of "Fold", in any case, sets the folder icon; the "File"
                        // records built for SAVEAS give false.
                        album.bIcon = matcher.group(iIndex).toString()
                                .equalsIgnoreCase("Fold");
                        break;
                    case 3://cover
                        album.image = matcher.group(iIndex);
                        break;
                    case 4://category
                        album.category = matcher.group(iIndex);
                        break;    
                    }//switch (iIndex)
                }//for (int iIndex = 1; iIndex <= iGroupNum; iIndex++)

                mlstAlbums.add(album);
                miTotal += 1;
            }
        }//parse(String strContent, String strRegex) 
    }//public class AlbumReturn implements Serializable
 }
