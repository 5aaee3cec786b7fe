/*
 * Reads and copies files packed in the APK's assets through the constructor's Activity.
 * readTextFile returns a whole asset as a String, getSplitsFilesInDir parses the index.txt asset
 * for its fname entries, and the two releaseAssetRes methods stream an asset to a file path. Each
 * method can pass every chunk through XMEnDecrypt.XMDecryptString before keeping it.
 */
package com.dorveza.util;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/***
 * resource in assets directory of the apk 
 * */
public class AssetUtil {
	private Activity activity;
	public AssetUtil(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Collects the asset in 2000-byte reads and decodes it with the platform default charset. On
	 * IOException the error is only logged and the bytes gathered so far are returned, so a
	 * missing asset gives an empty string.
	 */
	public String readTextFile(String fileNameAsset, String encode,boolean bEnc){
		AssetManager assetManager = activity.getAssets();
		ByteArrayOutputStream finalStr=new ByteArrayOutputStream();
		 try
		 {
		     InputStream is = assetManager.open(fileNameAsset);
		     byte[] buffer = new byte[2000];  // 2k
		  
		     int iLen;
		      while ((iLen = is.read(buffer))!= -1)
		      {
		    	  if(bEnc){
		    		// The full buffer goes in, but only the first iLen bytes of the result are
		    		// kept. For example, a 4500-byte asset is typically read as 2000, 2000 and 500
		    		// bytes, and on the last pass everything past byte 500 is dropped.
		    		byte[] tmp = XMEnDecrypt.XMDecryptString(buffer);
		    	    finalStr.write(tmp, 0, iLen);
		    	  }else{
		    		finalStr.write(buffer, 0, iLen);
		    	  }
		      }
		      is.close();
		 }catch (IOException e)
		 { 
		       GenUtil.print("startSocketMonitor", e.getMessage());  
		 }
		return new String(finalStr.toByteArray());
	}
	 
	/**
	 * Reads index.txt in a single call sized by available(). Returns null when that read is short
	 * or UTF-8 decoding fails, and an IOException from open or read propagates to the caller.
	 */
	public List<String> getSplitsFilesInDir(String strDir) throws IOException{
		AssetManager assetManager = activity.getAssets();
		List<String> lstFiles = null;
		InputStream finstream = assetManager.open("index.txt");
		if(finstream!=null) {
			int iLen = finstream.available();
			byte btBuffer[] = new byte[iLen];
			int iReadedLen = finstream.read(btBuffer);
			if(iReadedLen==iLen) {
				byte btContent[] = XMEnDecrypt.XMDecryptString(btBuffer);
				try {
					String strContent = new String(btContent, "utf-8");
					GenUtil.systemPrintln(strContent);
					lstFiles = FileMatch.matchRootListNoencode(strContent, "fname");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			try {
				finstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return lstFiles;
	}
	
	/**
	 * Copies the asset to strDestFile in 1 KB reads, creating or truncating the file. With bEnc
	 * true the bytes are copied unchanged; otherwise each chunk goes through XMDecryptString.
	 * Errors are only printed.
	 */
	public void releaseAssetRes(String strSrcFile, String strDestFile, boolean bEnc){
		OutputStream o = null;
		InputStream is = null;
		BufferedInputStream buf_in = null;
		BufferedOutputStream buf_out = null;
		try {
			is = activity.getAssets().open(strSrcFile);
			buf_in = new BufferedInputStream(is);
			o = new FileOutputStream(strDestFile);
			buf_out = new BufferedOutputStream(o);
			
			byte[] btBuffer=new byte[1024];//每次只读取N个字节
			int iLen = 0;
			while((iLen=buf_in.read(btBuffer)) != -1){
				if(bEnc) {
					buf_out.write(btBuffer, 0, iLen);
				}else {
					byte btTmp[] = XMEnDecrypt.XMDecryptString(btBuffer);
					buf_out.write(btTmp, 0, iLen);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(buf_in != null) {
				try {
					buf_in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// buf_out is closed before o so that its buffered bytes are flushed into the file
			// first.
			if(buf_out != null) {
				try {
					buf_out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(o != null) {
				try {
					o.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Performs the same copy but returns false when opening or copying throws IOException. Errors
	 * while closing are printed and leave the result unchanged.
	 */
	public Boolean releaseAssetResRet(String strSrcFile, String strDestFile, boolean bEnc){
		Boolean bRet = true;
		OutputStream o = null;
		InputStream is = null;
		BufferedInputStream buf_in = null;
		BufferedOutputStream buf_out = null;
		try {
			is = activity.getAssets().open(strSrcFile);
			buf_in = new BufferedInputStream(is);
			o = new FileOutputStream(strDestFile);
			buf_out = new BufferedOutputStream(o);
			
			byte[] btBuffer=new byte[1024];//每次只读取N个字节
			int iLen = 0;
			while((iLen=buf_in.read(btBuffer)) != -1){
				if(bEnc) {
					buf_out.write(btBuffer, 0, iLen);
				}else {
					byte btTmp[] = XMEnDecrypt.XMDecryptString(btBuffer);
					buf_out.write(btTmp, 0, iLen);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
		} finally {
			if(buf_in != null) {
				try {
					buf_in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(buf_out != null) {
				try {
					buf_out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(o != null) {
				try {
					o.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bRet;
	}

}
