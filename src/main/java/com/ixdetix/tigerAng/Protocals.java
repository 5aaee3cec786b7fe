/*
 * Downloads web content over HTTP, caches it in local files and turns album index listings into
 * lists of Album records. getCategories picks a cache folder for a URL or local path. It reads
 * index.xml from the cache or downloads it, runs the bytes through XMEnDecrypt.XMDecryptString and
 * decodes them as UTF-8. AlbumReturn.parse then pulls four fields out of each entry with a regex.
 * A single shared instance comes from getInstance, whose lock guards the static mProtocals field.
 */
package com.ixdetix.tigerAng;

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
import org.apache.http.params.HttpParams;

public class Protocals {
	
	/**
	 * Root prefix for web album URLs; getCategories cuts this many characters off the front of a
	 * web URL to get the path inside the cache folder.
	 */
	public static final String strHomeRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	
	/**
	 * Locking on the class object means two threads making the first call together still create
	 * only one instance.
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
	 * Sends a POST with no body, with a 3 second connect timeout and a 6 second read timeout. It
	 * returns null for an empty URL or on any exception, a null URL included, because every
	 * exception is caught and ignored.
	 */
	@SuppressWarnings("deprecation")
	private HttpResponse executePost(String strURL) {
		HttpResponse response = null;
		try {
			if(strURL.length() > 0 ) {
				HttpParams httpParameters = new BasicHttpParams();			
				
			    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			    HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			    
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				

				HttpPost httppost = new HttpPost(strURL);
				response = httpclient.execute(httppost);
			}
		} catch (Exception e) {
			
		}
		return response;
	}
	
	/**
	 * Same as the single-argument version, but l becomes a UTF-8 url-encoded form body, so it must
	 * hold name-value pairs.
	 */
	@SuppressWarnings("deprecation")
	private HttpResponse executePost(String strURL, List l) {
		HttpResponse response = null;
		try {
			if(strURL.length() > 0) {
				HttpParams httpParameters = new BasicHttpParams();			
				
			    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			    HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			    
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

				HttpPost httppost = new HttpPost(strURL);
			    UrlEncodedFormEntity e = new UrlEncodedFormEntity(l, "utf-8"); 
			    httppost.setEntity(e);
			    response = httpclient.execute(httppost);
		    }
		} catch (Exception e) {
			
		}
		return response;
	}	

	
	/**
	 * Reads the whole response as text and adds "\r\n" after every line, the last one included. On
	 * any failure it disconnects and returns null, because result is never assigned.
	 */
	public String getWebContent(String strURL) {
        String result = null;
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// The charset is fixed at gb2312, whatever the response headers declare.
			BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gb2312"));
			
			while (true) {
			   String strTmp = bReader.readLine();
			   if (strTmp == null) {
			      break;
			   }
			   html.append(strTmp).append("\r\n");
			}
			
			bReader.close();
			conn.disconnect();
			return html.toString();
        } catch (Exception e) {
        	if (conn != null) {
        		conn.disconnect();
        	}
			return result;
	    }
	}
	
	/**
	 * Downloads strURL, writes a copy to strLocalPath and returns the body decoded with the
	 * platform default charset. The result is null for an empty body or any failure, and a failed
	 * download deletes the local file.
	 */
	public String downWebContent(String strURL,String strLocalPath) {
        String result = null;
		HttpURLConnection conn = null;
        FileOutputStream fsOutput = null;
        
        // The parent folder is everything before the last "/", so "/sdcard/a/b.xml" gives
        // "/sdcard/a". A path with no "/" throws here, outside any try.
        String strLocalFold = strLocalPath.substring(0,strLocalPath.lastIndexOf("/"));
        try {
        	FileUtil.createFolders(strLocalFold);		        	
        } catch (Exception e) {
			e.printStackTrace();
        }		
        
        // If the file cannot be opened, fsOutput stays null and the download still runs, only
        // logging that on each chunk.
        try {
        	fsOutput = new FileOutputStream(strLocalPath);
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        }

		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// getContentLength returns -1 when the server sends no length, and then full 1024-byte
			// reads are requested until EOF.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream bosContent = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
            int byteread = 0,bytesum = 0;

            // With a known length, a read never asks for more than the bytes still due: for a
            // length of 2500, after 2048 bytes the request is min(1024, 452) = 452.
            while ( (byteread=inStream.read(buffer, 0, downSize > 0 ? Math.min(buffer.length, downSize - bytesum) : buffer.length)) != -1)  
            {
                bosContent.write(buffer, 0, byteread);
                bytesum += byteread;  
                if(fsOutput!=null) {
                    // the local copy is stored encrypted
                    byte btOut[] = XMEnDecrypt.XMEncryptString(buffer);                	
                	fsOutput.write(btOut,0,byteread); 
                } else {
                	GenUtil.systemPrintln("fsOutput is null");
                }
                GenUtil.systemPrintln("byteread =" + byteread);
                // Stops as soon as the declared length has arrived rather than waiting for EOF.
                if(bytesum == downSize) {
                	break;
                }
            } 
             

            if (fsOutput != null) {
            	fsOutput.flush();
            	fsOutput.close();
            }
            inStream.close();			
			conn.disconnect();
			
			// Without this check, an empty body would give "" instead of null.
			byte[] fileBuffer = bosContent.toByteArray();
			if (fileBuffer.length > 0) {
				result = new String(fileBuffer);
			}
			return result;
        } catch (Exception e) {
        	if (conn != null) {
        		conn.disconnect();
        	}
            try {
				if (fsOutput != null) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException ex) {
				ex.printStackTrace();
			}	        	
			return null;
	    }
	}
	
	/**
	 * Works like downWebContent but writes the bytes to the file unchanged and returns the raw
	 * byte array, or null on failure.
	 */
	public byte[] getWebContent(String strURL,String strLocalPath) {
		HttpURLConnection conn = null;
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

		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream bosContent = new ByteArrayOutputStream();
			InputStream inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];
            int byteread = 0,bytesum = 0;

            while ( (byteread=inStream.read(buffer, 0, downSize > 0 ? Math.min(buffer.length, downSize - bytesum) : buffer.length)) != -1)  
            {
                bosContent.write(buffer, 0, byteread);
                bytesum += byteread;  
                if(fsOutput!=null) {
                	fsOutput.write(buffer,0,byteread); 
                } else {
                	GenUtil.systemPrintln("fsOutput is null");
                }
                GenUtil.systemPrintln("byteread =" + byteread);
                if(bytesum == downSize) {
                	break;
                }
            } 
             

            if (fsOutput != null) {
            	fsOutput.flush();
            	fsOutput.close();
            }
            inStream.close();			
			conn.disconnect();
			
			return bosContent.toByteArray();
        } catch (Exception e) {
        	if (conn != null) {
        		conn.disconnect();
        	}
            try {
				if (fsOutput != null) fsOutput.close();
				FileUtil.delFile(strLocalPath);
			} catch (IOException ex) {
				ex.printStackTrace();
			}	        	
			return null;
	    }

	}	
	
    /**
     * Matching ignores case, and ^ and $ match at line breaks; callers step through the results
     * with find().
     */
    public Matcher RegMatchSplit(String strContent,String strRegex)
    {	 
        Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(strContent);

        return matcher;
    }	
    
	/**
	 * Uses strHomeRootURL and the fixed cache folder as defaults.
	 */
	public List getCategories(String strWebImgRootURL) {
		String strRootURL = strHomeRootURL;
		String strRootFold = "/sdcard/WPViewernew/cache/";
	   return getCategories(strWebImgRootURL,strRootURL,strRootFold);
	}
	
	/**
	 * Builds the album list for a web URL or a local folder; every path given must end in "/",
	 * because index.xml is appended directly.
	 */
	@SuppressWarnings("unchecked")
	public List getCategories(String strWebImgRootURL,String strRootURL,String strRootFold) {
		String strContent = "";
		String strLocal = "";
		String strType = "";
		byte[] bContent = null;
		String IndexFile = "index.xml";		
		Boolean brst = false;
		
		// Paths under the app's sdcard folder are local: the myimage subfolder is SAVEAS and any
		// other is LOCALALBUM. Anything else is WEB, and strWebImgRootURL must begin with
		// strRootURL: ".../wallpaperhd/nature/" maps to "/sdcard/WPViewernew/cache/nature/".
		if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/") > -1) {
			strLocal = strWebImgRootURL;
			if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
				strType = "SAVEAS";
			} else {
				strType = "LOCALALBUM";
			}
		}else {
			String strRelative = strWebImgRootURL.substring(strRootURL.length());
			strLocal = strRootFold + strRelative;
			strType = "WEB";
		}
		GenUtil.systemPrintln("getCategories--------- strWebImgRootURL = " + strWebImgRootURL);
		GenUtil.systemPrintln("getCategories--------- strLocal = " + strLocal);
		// A cached index always wins over the network.
		if(FileUtil.fileExist(strLocal + IndexFile)) {
	    	bContent = FileUtil.readFile(strLocal + IndexFile);
	    	brst = true;
	    }
		// Only the WEB type downloads, and the file saved under the same path is read from disk on
		// the next call.
		if(bContent == null && strType.equals("WEB")) {		
			try {
				FileUtil.createFolder(strLocal + "/");
			} catch (Exception e) {
				e.printStackTrace();
			}	
									
			bContent = getWebContent(strWebImgRootURL + IndexFile,strLocal + IndexFile);
		} 
		GenUtil.systemPrintln("bContent before = " + bContent);		
		
		if(bContent != null) {
			// Cached and downloaded bytes both pass through XMDecryptString before the UTF-8
			// decode.
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);	
	    	try {
				strContent = new String(btBuffers, 0, btBuffers.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	GenUtil.systemPrintln("btBuffers = " + btBuffers.length);
		} else {
			// A SAVEAS folder with no index gets one entry for each "sm_" file, written in the
			// same tag layout the regex below expects. A missing folder lists as null and is
			// treated as empty.
			if(strType.equals("SAVEAS")) {
				GenUtil.systemPrintln("SAVEAS called ");
				strContent = "";
				File file = new File("/sdcard/WPViewernew/myimage/");
				File[] filelist = file.listFiles();
				if (filelist == null) {
					filelist = new File[0];
				}
				GenUtil.systemPrintln("filelist.length = " + filelist.length);
				for(int i=0;i<filelist.length;i++){
					String strFName = filelist[i].getName();
					GenUtil.systemPrintln("strFName = " + strFName);
					if(strFName.startsWith("sm_")) {
						strContent = strContent + "<Name>" + strFName + "</Name><Type>File</Type><CoverImg>" +
						"</CoverImg><Category>F</Category>";						
					}
				}
			}
		}
	    GenUtil.systemPrintln("strContent = " + strContent);		
		// Four lazy groups in order: name, type, cover image, category. The tags must sit next to
		// each other, because any whitespace between them stops a match.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		// A LOCALALBUM with no index leaves strContent empty, so parse adds nothing and the list
		// comes back empty.
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);
		return ar.mlstAlbums;
	}	
	
	/**
	 * Holds the parsed albums and their count. As an inner class it can call the enclosing
	 * instance's RegMatchSplit.
	 */
	public class AlbumReturn implements Serializable {
		public List<Album> mlstAlbums;
		public int miTotal;
		
		public AlbumReturn(){
 			mlstAlbums = new ArrayList<Album>();
 			miTotal = 0;
		}
		  
        /**
         * Null or empty content leaves the list as it is; otherwise the list and the count are
         * reset and refilled.
         */
        private void parse(String strContent,String strRegex) {
        	if (strContent == null) {
        		return;
        	}
        	
        	if (strContent.equals("")) {
        		return;
        	}
        	
            mlstAlbums.clear();
            miTotal = 0;	
            
            Matcher matcher = RegMatchSplit(strContent,strRegex);
            while(matcher.find()) {
                Album album = new Album();
                int iGroupNum = matcher.groupCount();
                // Maps groups 1 to 4 onto fields by index; the regex used by getCategories has
                // exactly four groups.
                for(int iIndex = 1; iIndex <= iGroupNum; iIndex++)
                {
                    switch(iIndex) {
                        case 1 :  
                               // Spaces become %20, so "Blue Sky" is stored as "Blue%20Sky".
                               album.name = matcher.group(iIndex).replaceAll(" ", "%20");
                               GenUtil.systemPrintln("album.name = " + album.name);
                            break;
                        case 2 :
                        	// True only for a type of "Fold" in any case; the "File" entries made
                        	// for SAVEAS give false.
                        	album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold");
                                break;                              
                        case 3 :
                                album.image = matcher.group(iIndex);
                                break;
                        case 4 :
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
	
    /**
     * parse fills only name, bIcon, image and category.
     */
    public class Album {
        public String name;
        public String image;
        public String mini;
        public long addtime;
        public String category;
        public boolean bIcon;
        public String indexurl;
    }
	

	/**
	 * Cuts off as many characters as the root is long, without checking that strURL actually
	 * starts with it.
	 */
	private String getRelativePath(String strURL,String strRootURL) {
		return strURL.substring(strRootURL.length());
	}
	
	/**
	 * Set only inside getInstance, under the class lock.
	 */
	private static Protocals mProtocals = null;	
}
