/*
 * Pages through a text book stored as numbered asset parts (the name prefix plus 1, 2, … and
 * ".txt") as if they were one byte stream. getAllIndex sums the part lengths listed in "index.txt"
 * into cumulative ends once per process, because those values are static and shared by every
 * instance. setIsr maps a global byte position to a part through getStep, then reopens that part
 * and skips into it. getNextPage reads one page from there, optionally decrypts it, trims a cut
 * three-byte UTF-8 character, advances iCurrPosition and sets the first/last flags that
 * getPageStatus reports; getPrePage and getPage reposition and then delegate to it.
 */
package com.dorveza.util;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Description: read large asset file by pages 
 * 
 */

public class FileReaderAD {
	private String filePath = "";
	private boolean bValid = false;
	private int iOnePage = 100;
	private byte[] btPage = null;
	/**
	 * Global byte offset, across all parts, of the next byte not yet shown; it also decides which
	 * part setIsr opens.
	 */
	private long iCurrPosition = 0;
	private InputStream is = null;
	private InputStreamReader isr = null;
	private boolean bLast = false;
	private boolean bFirst = false;
	/**
	 * Static, so the first instance fills it and later instances reuse it, even with a different
	 * prefix, because getAllIndex does nothing once it is no longer -1.
	 */
	private static long lFileLength = -1;
	/**
	 * Cumulative part ends: entry i is the total length of parts 0..i, e.g. part lengths 1000 and
	 * 1500 give {1000, 2500}.
	 */
	private static long[] lFileSizeStep = null;
	private String strEncode = "";
	private String strFileName = "";
	/**
	 * Index of the part the open stream belongs to, set by setIsr from the position.
	 */
	private int iStep = 0;

	private Activity activity;
	private AssetManager assetManager;
	/**
	 * When true, each page goes through XMEnDecrypt.XMDecryptString before it is decoded with
	 * strEncode.
	 */
	private boolean bEncoded = true;

	public FileReaderAD(Activity act, String fileName, int iOnePage,
			String encode, boolean bEnc) {

		activity = act;
		assetManager = activity.getAssets();

		strEncode = encode;
		strFileName = fileName;
		this.iOnePage = iOnePage;
		btPage = new byte[iOnePage];

		bFirst = true;
		iCurrPosition = 0;

		bValid = init();
		bEncoded = bEnc;
	}

	private boolean init() {
		GenUtil.printTime("before ");

		// Must run before setIsr, which looks the position up in lFileSizeStep.
		getAllIndex();

		GenUtil.printTime("after ");
		setIsr(0);

		return true;
	}

	public long getSize() {
		return lFileLength;
	}

	public String getNextPage() {

		int ipage;
		String strPageOut = "";

		try {

			// Reopens the part for the current position on every call, so a page never continues
			// from a stream that getPage or the boundary step below left elsewhere.
			setIsr(iCurrPosition);

			// A read stops at the end of the open part, so a page never spans two parts; -1
			// returns an empty page without moving the position.
			ipage = is.read(btPage);
			if (ipage < 0) {
				return "";
			}

			// 这里加验证去掉不完整中文
			if (ipage < iOnePage) {

				// Copies only the bytes actually read, so decryption and decoding never see stale
				// bytes from an earlier page.
				byte[] btTmp = new byte[ipage];

				for (int i = 0; i < ipage; i++) {
					btTmp[i] = btPage[i];
				}

				GenUtil.systemPrintln("want to print...");

				// A three-byte character cut at the page end is dropped and ipage shrinks, so the
				// next page restarts at that character.
				ipage -= getCutBytes(btTmp, ipage);

				if (bEncoded) {
					byte[] btBuffers = null;
					btBuffers = XMEnDecrypt.XMDecryptString(btTmp);
					strPageOut = new String(btBuffers, 0, ipage, strEncode);
				} else {
					strPageOut = new String(btTmp, 0, ipage, strEncode);
				}

			}

			else {

				if (bEncoded) {
					byte[] btBuffers = null;
					btBuffers = XMEnDecrypt.XMDecryptString(btPage);

					// UTF-8
					{

						// UTF-8: three-byte character cut after its second byte
						if (((int) btBuffers[iOnePage - 2] & 0xE0) == 0xE0
								&& ((int) btBuffers[iOnePage - 1] & 0x80) == 0x80) {
							btBuffers[iOnePage - 2] = 0x00;
							btBuffers[iOnePage - 1] = 0x00;
							ipage -= 2;
							GenUtil.systemPrintln("ipage-2");
						}

						// UTF-8: three-byte character cut after its first byte
						if (((int) btBuffers[iOnePage - 1] & 0xE0) == 0xE0) {
							GenUtil.systemPrintln("utf8");
							btBuffers[iOnePage - 1] = 0x00;
							ipage -= 1;
							GenUtil.systemPrintln("ipage-1");
						}
					}

					strPageOut = new String(btBuffers, 0, ipage, strEncode);

				} else {
					ipage -= getCutBytes(btPage, ipage);
					strPageOut = new String(btPage, 0, ipage, strEncode);
				}
			}

			GenUtil.systemPrintln("iCurrPosition = " + iCurrPosition);
			GenUtil.systemPrintln("ipage = " + ipage);
			GenUtil.systemPrintln("iStep = " + iStep);


			// ipage excludes any dropped tail bytes, so the next page starts on the cut
			// character's lead byte; e.g. 100 bytes read with 2 dropped moves the position by 98.
			iCurrPosition += ipage;
			GenUtil.systemPrintln("lFileSizeStep[iStep] = "+lFileSizeStep[iStep]);
			GenUtil.systemPrintln("iCurrPosition = " + iCurrPosition);

			GenUtil.printFile("\\sdcard\\log.txt", strPageOut);

			bFirst = false;
			bLast = false;

			// The position equals the page length only when the page began at 0; "last" applies
			// once the position reaches the summed length of all parts.
			if (iCurrPosition == ipage) {
				bFirst = true;
			} else if (iCurrPosition >= lFileLength) {
				bLast = true;
			}

			// Landing exactly on a part's end moves the stream into the next part, e.g. position
			// 1000 with ends {1000, 2500} makes getStep pick part index 1 and skip 0 bytes.
			if (iCurrPosition == lFileSizeStep[iStep]) {
				setIsr(iCurrPosition);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return strPageOut;
	}

	public String getPrePage() {

		// Steps back two pages, since iCurrPosition already points past the page on screen;
		// negative results are clamped to 0 by setIsr.
		long lPosition = iCurrPosition - 2 * iOnePage;

		GenUtil.systemPrintln("iCurrPosition = " + iCurrPosition);
		GenUtil.systemPrintln("iOnePage = " + iOnePage);
		GenUtil.systemPrintln("lPosition = " + lPosition);
		return getPage(lPosition);

	}

	/**
	 * Jumps to any global byte offset and returns the page that starts there; a negative offset
	 * starts at 0.
	 */
	public String getPage(long lPosition) {

		setIsr(lPosition);

		return getNextPage();
	}

	/**
	 * Returns 1 after the last page, 2 after the first and 0 otherwise; getNextPage never sets
	 * both flags at once.
	 */
	public int getPageStatus() {
		if (bLast) {
			return 1;
		}
		if (bFirst) {
			return 2;
		}
		return 0;
	}

	/**
	 * init returns true unconditionally, so this is true for every constructed instance.
	 */
	public boolean getStatus() {
		return bValid;
	}

	public long getCurrPosition() {
		return iCurrPosition;
	}


	/**
	 * Reads a whole asset in 2000-byte chunks, decrypting each chunk on its own and keeping its
	 * first iLen bytes. Everything is decoded at once, so a character spanning two chunks stays
	 * whole; returns an empty string if opening or reading fails.
	 */
	private String readTextFile(String fileNameAsset, String encode) {
		String outString = "";
		try {
			InputStream inputStream = assetManager.open(fileNameAsset);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] myByte = new byte[2000];

			int iLen;
			while ((iLen = inputStream.read(myByte)) != -1) {

				myByte = XMEnDecrypt.XMDecryptString(myByte);
				bos.write(myByte, 0, iLen);

			}

			outString = new String(bos.toByteArray(), encode);

			inputStream.close();
		} catch (java.io.IOException e) {
			GenUtil.print("startSocketMonitor", e.getMessage());
		}
		return outString;

	}

	/**
	 * Reads a whole asset as characters, using the platform default charset when encode is empty;
	 * returns an empty string if opening or reading fails.
	 */
	private String readTextFileChar(String fileNameAsset, String encode) {
		String outString = "";
		try {
			InputStream inputStream = assetManager.open(fileNameAsset);

			InputStreamReader isr;
			if (encode.equals("")) {
				// default
				isr = new InputStreamReader(inputStream);
			} else {
				isr = new InputStreamReader(inputStream, encode);
			}
			BufferedReader bReader = new BufferedReader(isr);// 创建新的缓冲区
			CharArrayWriter outArrayWriter = new CharArrayWriter();
			char myChar[] = new char[2000];
			int len;
			while ((len = bReader.read(myChar)) != -1) {
				outArrayWriter.write(myChar, 0, len);
			}
			outString = String.valueOf(outArrayWriter.toCharArray());
			outArrayWriter.close();
			bReader.close();
		} catch (java.io.IOException e) {
			GenUtil.print("startSocketMonitor", e.getMessage());
		}
		return outString;

	}

	/**
	 * Each "fname" entry's length is added to a running total stored per entry. setIsr treats
	 * entry i as the end of part prefix+(i+1)+".txt", so the index is taken to list those parts in
	 * that order.
	 */
	public void getAllIndex() {

		if (lFileLength <= -1) {
			String strContent = readTextFile("index.txt", "utf-8");
			GenUtil.systemPrintln("strContent = " + strContent);
			List listFName = FileMatch.matchRootList(strContent, "fname");
			GenUtil.systemPrintln("listFName = " + listFName.size());
			lFileSizeStep = new long[listFName.size()];

			lFileLength = 0;

			for (int i = 0; i < listFName.size(); i++) {
				GenUtil.systemPrintln("i = " + i + " lFileSizeStep = "
						+ lFileSizeStep[i]);
				String fName = (String) listFName.get(i);
				lFileLength += getAssetFileLength(fName, "utf-8");
				lFileSizeStep[i] = lFileLength;
				GenUtil.systemPrintln("i = " + i + " lFileSizeStep = "
						+ lFileSizeStep[i]);
			}
		}

	}

	/**
	 * Returns the text between the first opening and the first closing tag, e.g. ("<n>ab</n>",
	 * "n") gives "ab"; it is empty when either marker is missing.
	 */
	public String getMatch(String strInput, String strMatcher) {
		String preMatcher = "<" + strMatcher + ">";
		String postMatcher = "</" + strMatcher + ">";
		int iPreStart = strInput.indexOf(preMatcher);
		int iPre = iPreStart + preMatcher.length();
		int iPost = strInput.indexOf(postMatcher);
		String str = "";
		if (iPreStart >= 0 && iPost >= 0) {
			str = strInput.substring(iPre, iPost);
		}
		return str;
	}

	/**
	 * Opens the part holding lPosition and skips to the offset inside that part, e.g. with ends
	 * {1000, 2500} position 1200 opens prefix+"2.txt" and skips 200. Negative positions are
	 * clamped to 0 and map to the first part; returns false if opening or skipping fails, with
	 * iCurrPosition already updated.
	 */
	private boolean setIsr(long lPosition) {

		if (lPosition < 0) {
			iCurrPosition = 0;
		} else {
			iCurrPosition = lPosition;
		}

		iStep = getStep(lPosition);
		String strFileNameTmp = strFileName + (iStep + 1) + ".txt";

		GenUtil.systemPrintln("iCurrPosition = " + iCurrPosition);
		GenUtil.systemPrintln("file being set: strFileNameTmp = "
				+ strFileNameTmp);

		try {

			// Closing the previous stream first keeps at most one part open per reader.
			if (is != null) {
				is.close();
			}
			is = assetManager.open(strFileNameTmp);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		long lskip;
		if (iStep == 0) {
			lskip = iCurrPosition;
		} else {
			lskip = iCurrPosition - lFileSizeStep[iStep - 1];
		}

		try {

			is.skip(lskip);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * Linear scan for the first cumulative end beyond the position; positions at or past the total
	 * length fall back to index 0.
	 */
	private int getStep(long lposition) {

		for (int i = 0; i < lFileSizeStep.length; i++) {
			if (lFileSizeStep[i] > lposition) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Number of trailing bytes of a three-byte UTF-8 character cut at the end of the buffer.
	 */
	private int getCutBytes(byte[] bt, int len) {
		// Masking with 0xE0 tests for a lead byte starting with bits 111, and 0x80 tests for a
		// following byte with its high bit set; e.g. a buffer ending E4 B8 returns 2, and one
		// ending E4 returns 1.
		if (len >= 2 && ((int) bt[len - 2] & 0xE0) == 0xE0
				&& ((int) bt[len - 1] & 0x80) == 0x80) {
			return 2;
		} else if (len >= 1 && ((int) bt[len - 1] & 0xE0) == 0xE0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Measures an asset by skipping far past its end and taking the count actually skipped;
	 * returns -1 if the asset cannot be opened and -3 if skipping fails.
	 */
	public long getAssetFileLength(String fName, String encoding) {
		InputStream stream;
		try {
			stream = assetManager.open(fName);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		long lLen = 10000000000L;
		try {
			lLen = stream.skip(lLen);
		} catch (IOException e) {
			e.printStackTrace();
			return -3;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return lLen;
	}


}
