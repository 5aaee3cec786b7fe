/*
 * A thread that downloads one URL as several byte ranges in parallel and joins them into the
 * destination file. The constructors call initDownload, which creates the destination folder,
 * reads the content length, splits it into idownloadcnt ranges and builds one Download per range,
 * each with its own temporary file. run starts those parts and, every 500 ms, sums their byte
 * counts into a percentage and speed that other threads read through the getters. When the sum
 * equals the total it interrupts the parts and combines the temporary files; stopRun makes it tell
 * each part to stop and then leave.
 */
package com.dorveza.util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

public class MultiDownloadNew extends Thread {
	/**
	 * Volatile so that a stopRun call from another thread is seen by the monitor loop.
	 */
	private volatile boolean stop = false;

	/**
	 * Number of parallel ranges; 5 unless the first constructor sets it.
	 */
	private int idownloadcnt = 5;

	

	private Vector<Download> currentDownloadVector;

	/**
	 * Temporary files in range order, passed to FileUtil.Filecombine in that order.
	 */
	private File[] fList;

	private String strWebURL = "";

	private String strDesFile = "";

	

	private long fileTotalSize = 0;

	private long currentDownloadCnt = 0;

	private long lastDownloadCnt = 0;

	private long downloadtotal;

	private Integer percntInt = new Integer(0);

	private long[] downloadFileSize = null;

	private String strSpeed = "";

	private String strTmpDir = "";

	

	public MultiDownloadNew(int downloadint, String strWebURL,
			String strDesFile, String strTmpDir) {
		idownloadcnt = downloadint;
		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;


		this.strTmpDir = strTmpDir;
		downloadFileSize = new long[idownloadcnt];

		initDownload();

	}

	public MultiDownloadNew(String strWebURL, String strDesFile) {
		
		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		
		downloadFileSize = new long[idownloadcnt];
		// Temporary files go beside the destination, e.g. "/sdcard/a/b.zip" gives "/sdcard/a/".
		this.strTmpDir = strDesFile.substring(0, strDesFile.lastIndexOf("/") + 1);

		initDownload();

	}

	public MultiDownloadNew(String strWebURL, String strDesFile,
			String strTmpDir) {
		this.strWebURL = strWebURL;
		this.strDesFile = strDesFile;
		this.strTmpDir = strTmpDir;
		
		downloadFileSize = new long[idownloadcnt];
		

		initDownload();

	}

	private boolean initDownload() {


		// The destination's parent folder, without the trailing slash, is created if it is
		// missing.
		String strTmp = strDesFile.substring(0, strDesFile.lastIndexOf("/"));

		if (!FileUtil.fileExist(strTmp)) {
			try {
				FileUtil.createFolders(strTmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		 GenUtil.systemPrint("strWebURL = " + strWebURL);
		 GenUtil.systemPrint("strTmp = " + strTmp);

		URL url;
		try {
			url = new URL(strWebURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		URLConnection uc;

		try {
			uc = url.openConnection();
			// getContentLength gives -1 when the length is unknown; that, or an error status,
			// returns before any part is built, leaving currentDownloadVector null so that run
			// returns at once.
			fileTotalSize = uc.getContentLength();
			if (uc instanceof HttpURLConnection) {
				// An error page's length is not the file's: the download fails as with no length.
				if (((HttpURLConnection) uc).getResponseCode() >= 400) {
					fileTotalSize = -1;
				}
				((HttpURLConnection) uc).disconnect();
			}
			if (fileTotalSize < 0) {
				return false;
			}
			GenUtil.systemPrint("fileTotalSize A= " + fileTotalSize);
			System.gc();

			// Each range gets the floor share and the last also takes the remainder: 1003 bytes in
			// 5 parts gives 0-199 through 600-799, then 800-1002 with 203 bytes.
			currentDownloadCnt = fileTotalSize / idownloadcnt;

			lastDownloadCnt = fileTotalSize - currentDownloadCnt
					* (idownloadcnt - 1);

			currentDownloadVector = new Vector<Download>(idownloadcnt);

			fList = new File[idownloadcnt];

			long start;
			long end;
			String strTmpFile;
			// One random number shared by every part keeps their temporary names together, e.g.
			// 4821 gives 48211.x through 48215.x.
			String strRandom = "" + (int) (Math.random() * 100000);

			// split the file into idownloadcnt byte ranges, the last one takes the remainder
			for (int i = 1; i <= idownloadcnt; i++) {

				if (i == idownloadcnt) {
					start = (i - 1) * currentDownloadCnt;
					end = fileTotalSize - 1;
				} else {
					start = (i - 1) * currentDownloadCnt;
					end = i * currentDownloadCnt - 1;

				}

				strTmpFile = strTmpDir + strRandom + i + ".x";
				fList[i - 1] = new File(strTmpFile);

				Download download = new Download(i, start, end, strWebURL,
						strTmpFile);

				currentDownloadVector.add(download);

				GenUtil.systemPrintln("start = " + start);
				GenUtil.systemPrintln("end = " + end);
				GenUtil.systemPrintln("fileTotalSize = " + fileTotalSize);

			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return false;

	}

	public void run() {

		Download download;
		if (currentDownloadVector == null) {
			return;
		}
		// Parts run concurrently with this monitor loop, which only reads their counts.
		for (int i = 0; i < currentDownloadVector.size(); i++) {
			download = currentDownloadVector.get(i);
			download.start();
		}

		boolean downloadresult = true;

		long lasttime = new Date().getTime();
		long lastSum = 0;
		while (downloadresult) {
			try {

				sleep(500);

				if (!stop) {
					downloadtotal = 0;
					boolean bRunning = false;
					for (int i = 0; i < currentDownloadVector.size(); i++) {

						download = currentDownloadVector.get(i);
						// Read before the count, so a part seen ended has its final count.
						bRunning |= download.isAlive();
						downloadtotal += download.getBytesum();
					}

					if (fileTotalSize != downloadtotal) {

						// Integer percent, e.g. 300 of 1200 bytes gives 25; the product is
						// computed as a long, so large files do not overflow it.
						percntInt = (int) (100 * downloadtotal / fileTotalSize);

						long thistime = new Date().getTime();
						// Speed covers only the bytes since the last tick, so it shows the current
						// rate rather than the average.
						long iTimeDiff = (thistime - lasttime);
						long deltasum = (downloadtotal - lastSum);

						strSpeed = formaSpeed(deltasum, iTimeDiff);

						lasttime = thistime;
						lastSum = downloadtotal;
						// Every part has given up short of its range: the download has failed, and
						// monitoring ends below 100 percent.
						if (!bRunning) {
							downloadresult = false;
						}

					} else {

						// Removing from the back keeps the remaining indexes valid while the
						// vector shrinks.
						for (int i = currentDownloadVector.size() - 1; i >= 0; i--) {

							download = currentDownloadVector.get(i);
							download.interrupt();
							currentDownloadVector.remove(i);

						}

						GenUtil.systemPrint("strDesFile = " + strDesFile);
						// Reached only when the byte counts add up exactly to the content length.
						FileUtil.Filecombine(fList, strDesFile);

						percntInt = 100;
						downloadresult = false;
					}

				} else {
					for (int i = 0; i < currentDownloadVector.size(); i++) {
						download = currentDownloadVector.get(i);
						// Each part is told to stop, and the loop breaks without combining, so
						// percntInt keeps its last value.
						download.runStop(stop);
					}
					break;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		super.run();
	}

	public int getPercntInt() {
		return percntInt;
	}

	public void stopRun() {
		this.stop = true;
	}

	/**
	 * While run is looping, a value set here is replaced on the next monitor tick.
	 */
	public void setPercntInt(int percntInt) {
		this.percntInt = percntInt;
	}

	public long getFileTotalSize() {
		return fileTotalSize;
	}

	public long getFileDownloadTotal() {
		return downloadtotal;
	}

	private String formaSpeed(long bData, long iTimeMS) {

		if (iTimeMS == 0) {
			return "0KB/s";
		}
		// Bytes per second, e.g. 51200 bytes over 500 ms gives 102400, shown as "100KB/s"; zero
		// elapsed time returns early so nothing is divided by zero.
		long iSpeed = (1000 * bData / iTimeMS);


		return OtherUtil.FormatSpeed(iSpeed);
	}

	public String getSpeed() {
		return strSpeed;
	}



}
