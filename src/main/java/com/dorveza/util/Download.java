/*
 * Downloads one HTTP resource, or one inclusive byte range of it, on its own thread into a local
 * file, and reports progress through getters. The constructors create the destination folder, open
 * the output stream and prepare the URL. run then drives runControl, which counts attempts and
 * calls runCont; runCont calls runControl again on a failure or a reconnect request, so retries
 * nest until iRun passes iRunTotle. startPos advances with each written chunk, so a retry asks
 * only for the bytes still missing. Other threads steer a running download through the volatile
 * stop and intercept flags.
 */
package com.dorveza.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Download extends Thread {

	private int byteread = 0; 
	private long bytesum = 0; 
	private long startPos = -1; 
	private long endPos = -1; 
	private boolean flag = true; 
	/**
	 * Attempt limit: iRun starts at 1 and is incremented before each attempt, so runCont runs at
	 * most nine times, with iRun at 2 through 10.
	 */
	private int iRunTotle = 10;
	private int iRun = 1;
	private volatile boolean intercept = false;//断开连接标志
	private volatile boolean stop = false; //停止标志
	private int index = 0;//当前线程索引号
	URL url;
	URLConnection conn= null;
	private long downSize;
	private String desFile;
	private String tmpFile;
	private String webURL;
	private double percent;
	private int percntInt;
	private int timeout;
	private FileOutputStream fsOutput;
	
	//按指定区间下载
	public Download(int index, long startPos, long endPos,
			String strWebURL, String strDesFile) {
		this.startPos = startPos;
		this.endPos = endPos;
		// Range ends are inclusive, so a range from 0 to 1023 gives a downSize of 1024 bytes.
		this.downSize = endPos - startPos + 1;
		this.index  = index;
		this.desFile = new String(strDesFile);
		this.webURL = new String(strWebURL);
		GenUtil.systemPrintln("webURL = " + webURL);
		initDownload(strWebURL);
	}
	
	//下载整个文件
	public Download(int index, String strWebURL, String strDesFile) {
		this.index  = index;
		this.desFile = new String(strDesFile);
		this.webURL = new String(strWebURL);
		
		initDownload(strWebURL);		
		// The size is the Content-Length of the connection opened in initDownload, so a server
		// that sends no length gives -1 here and an endPos of -2.
		this.downSize = getFileSize(strWebURL);
		this.startPos = 0;
		this.endPos = downSize - 1;
	}
	
	@Override
	public void run() {
		try{
			runControl();		
		}finally{
			if(fsOutput != null){
				try{
					fsOutput.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}

	//超过重试次数则停止，否则继续下载
	private void runControl(){
		iRun++;
		if(iRun > iRunTotle){
			setFlag(false);
		}else{
			runCont();
		}
	}
	
	private void initDownload(String strWebURL){
		// The folder is the path up to the last "/", so desFile must contain a "/" or substring
		// throws.
		String strFoldTmp = desFile.substring(0,desFile.lastIndexOf("/"));
		if(!FileUtil.fileExist(strFoldTmp)){
			GenUtil.systemPrintln("----------1-------- > " + strFoldTmp);
			try{
				FileUtil.createFolders(strFoldTmp);	
				GenUtil.systemPrintln("--------2---------- > " +strFoldTmp);
			}catch(Exception e){
				e.printStackTrace();
				GenUtil.systemPrintln("---------3--------- > " + strFoldTmp);
			}
		}
		GenUtil.systemPrintln("-----------4------- > " + desFile);
		System.out.println("------------------ > " + desFile);
		try{
			tmpFile = desFile;
			// FileOutputStream without append truncates an existing file, and later attempts keep
			// writing to this same stream instead of reopening it.
			fsOutput = new FileOutputStream(tmpFile);
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			setFlag(false);
		}
		try{
			url = new URL(strWebURL);
			conn = null;
			try{
				conn = url.openConnection();
			}catch(SocketTimeoutException se){
				setFlag(false);
			}catch(IOException e){
				e.printStackTrace();
				setFlag(false);
			}finally{
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
			setFlag(false);
		}
	}

	private int getFileSize(String strWebURL){		
		int fTmp = 0;
		try{
			fTmp = conn.getContentLength();		
		}catch (Exception e) {
			e.printStackTrace();
			setFlag(false);
		}		
		return fTmp;
	}
	
	private void runCont() {
		InputStream inStream = null;
		try{
			// A URLConnection accepts request headers only before it connects, so each attempt
			// opens a fresh one to carry its own Range header.
			conn = null;
			try{
				conn = url.openConnection();  
				conn.setConnectTimeout(10 * 1000); 
				conn.setReadTimeout(20 * 1000);  
			}catch(SocketTimeoutException se){
				runControl();
			}finally{
			}

			NumberFormat formatter =   new   DecimalFormat( "0");
			// DecimalFormat "0" prints plain digits without grouping, so positions 100 and 199
			// give "bytes=100-199".
			String strRange="bytes="+formatter.format(startPos)+"-"+formatter.format(endPos);
			conn.setRequestProperty("Range", strRange);
			timeout = conn.getConnectTimeout();//获取连接超时
			inStream = conn.getInputStream();
			byte[] buffer = new byte[1024];    
			while((byteread = inStream.read(buffer) ) != -1) 
			{ 
				bytesum += byteread; 
				//若有停止标志
				if(stop)
				{
					// Setting iRun to the limit makes any later runControl call stop instead of
					// retrying.
					iRun = iRunTotle;
					setFlag(false); 
					break;
				}
				//若有断开连接标志
				if(intercept)
				{
					// Starts a new attempt from the current startPos and leaves this loop once
					// that nested attempt returns.
					runControl(); 
					break;
				} 
				//正常下载完毕
				if(bytesum == downSize)
				{
					if(!tmpFile.equals(desFile)){
							FileUtil.fileRename(tmpFile, desFile);
					}
					setPercent(100);
				}else{
					// For example, 512 of 1024 bytes gives 50.0.
					setPercent((double) bytesum/downSize * 100);
				}
				fsOutput.write(buffer, 0, byteread);
				startPos += byteread;
			}
			if(stop)
			{
				inStream.close();
				conn = null;
				url = null;
			}
		}catch (IOException e) {
			GenUtil.systemPrintln("\nindex = " + index + e.toString());
			// Any connect or read failure, including a read timeout, uses up one attempt and
			// retries from the current startPos.
			runControl();
		}finally{
			if(inStream != null){
				try{
					inStream.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}

	//设置断开连接标志，下载时重新连接
	public void runIntercept(boolean iFlag){
		intercept = iFlag;
	}
	public void runStop(boolean iFlag){
		stop = iFlag;
	}
	public int getInt(double b)
	{	
		// b + 0.5 is added as numbers before the string concatenation, and cutting at the decimal
		// point rounds half up for non-negative values: 2.6 becomes "3.1" and returns 3.
		String strb =b+ 0.5+"";
		return Integer.parseInt(strb.substring(0, strb.indexOf('.')));
	}
	
/**  
 * Get percent value of double type.  
 *   
 * @return the percent 
 */  
	public double getPercent() {
		return percent;
	}
	/**  
	 * Get timeout value of int type.  
	 *   
	 * @return the timeOut 
	 */  
		public int getTimeOut() {
			return timeout;
		}
/**  
 * Set percent value of double type.  
 *   
 * @param percent 
 * the percent to set 
 */  
	public void setPercent(double percent) {
		this.percent = percent;
	}

/**  
 * Get flag value of boolean type.  
 *   
 * @return the flag 
 */  
	public boolean isFlag() {
		return flag;
	}
/**  
 * Set flag value of boolean type.  
 *   
 * @param flag 
 * the flag to set 
 */  
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**  
	 * Get startPos value of long type.  
	 *   
	 * @return the startPos 
	 */  
		public long getStartPos() {
			return startPos;
		}
/**  
 * Set startPos value of int type.  
 *   
 * @param startPos 
 * the startPos to set 
 */  
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	/**  
	 * Get endPos value of long type.  
	 *   
	 * @return the endPos 
	 */  
		public long getEndPos() {
			return endPos;
		}
/**  
 * Set endPos value of int type.  
 *   
 * @param endPos 
 * the endPos to set 
 */  
	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}
	/**  
	 * Get bytesum value of long type.  
	 *   
	 * @return the bytesum 
	 */  
		public long getBytesum() {
			return bytesum;
		}

}
