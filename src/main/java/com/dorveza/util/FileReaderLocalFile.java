/*
 * Pages through one local file with a single FileInputStream kept open between calls, returning
 * each page of up to iOnePage bytes as a decoded string. In encoded mode getNextPage decrypts the
 * page, drops leading continuation bytes and holds back the bytes of a cut three-byte UTF-8
 * character in iShift, so the next call puts them first. getPage reopens the file, skips to an
 * offset and resets that carry. iCurrPosition counts the bytes shown, and held-back bytes are
 * counted on the page that shows them.
 */
package com.dorveza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileReaderLocalFile {
	private String filePath = "";
	private int iOnePage = 100;
	private boolean bValid = false;
	private long iCurrPosition = 0;
	private long iPrevPosition = 0;
	private byte[] btPage = null;
	/**
	 * Number of tail bytes of the last buffer still to be shown; only the encoded branch sets it
	 * above 0.
	 */
	private int iShift = 0;
	private FileInputStream fs = null;
	private boolean bLast = false;
	private boolean bFirst = false;
	private long lFileLength = -1;
	private String strEncode = "";
	private boolean bEncoded = false;

	public FileReaderLocalFile(String filePath, int iOnePage, String encode,
			boolean bEnc) {
		strEncode = encode;
		this.filePath = filePath;
		this.iOnePage = iOnePage;
		bEncoded = bEnc;

		btPage = new byte[iOnePage];
		iShift = 0;
		bValid = init();

		bFirst = true;
		iCurrPosition = 0;
	}

	private boolean init() {

		try {
			fs = new FileInputStream(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fs == null) {
			System.out.println("is is null");
			return false;
		}
		return true;
	}

	public long getSize() {
		// Asks the file system on each call and caches the result, which getSizeOld then returns.
		lFileLength = new File(filePath).length();
		return lFileLength;
	}

	public long getSizeOld() {
		if (lFileLength > 0) {
			return lFileLength;
		}
		long iJump = 1000000000000L;
		long iSize = 0;
		try {
			iSize = Math.min(fs.skip(iJump), new File(filePath).length());
		} catch (IOException e) {
			e.printStackTrace();
		}
		lFileLength = iSize;
		try {
			fs.close();
			// The skip consumed the stream, so it is reopened at iCurrPosition + iShift: the
			// carried bytes were already read but not yet counted.
			fs = new FileInputStream(filePath);
			fs.skip(iCurrPosition + iShift);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lFileLength;
	}

	public String getNextPage() {
		int ipage;

		String strPageOut = "";

		int iOldShift = iShift;
		try {

			// carry over the bytes of a character cut off at the end of the previous page
			for (int i = 0; i < iShift; i++) {
				btPage[i] = btPage[iOnePage - iShift + i];
			}

			// Fills the buffer after the carried bytes; e.g. with iOnePage 100 and iShift 2 it
			// reads at most 98 new bytes.
			ipage = fs.read(btPage, iShift, iOnePage - iShift);
			GenUtil.systemPrintln("xxllxl:"+String.valueOf(ipage)+","+String.valueOf(iOnePage));
			if (ipage <= 0) {
				bLast = true;
				return "";
			}
			if (iCurrPosition > 0) {
				bFirst = false;

			} else {
				bFirst = true;
			}

			byte[] btTmp = new byte[iShift + ipage];

			for (int i = 0; i < iShift + ipage; i++) {
				btTmp[i] = btPage[i];
			}

			if (!bEncoded) {
				strPageOut = new String(btTmp, strEncode);

			} else {
				byte[] btBuffers = null;
				btBuffers = XMEnDecrypt.XMDecryptString(btTmp);
				// skip UTF-8 continuation bytes at the start of the page
				int iStartOffset =  0;
				if((btBuffers[0] & 0xC0) == 0x80){
					if(btBuffers.length > 1 && (btBuffers[1] & 0xC0) == 0x80){
						iStartOffset = 2;
					}else{
						iStartOffset = 1;
					}
				}
				
				// ipage drops the held-back tail bytes, and iShift records how many there are for
				// the next call.
				if (btBuffers.length > 1 && ((int) btBuffers[btBuffers.length-2] & 0xE0) == 0xE0
						&& ((int) btBuffers[btBuffers.length-1] & 0x80) == 0x80) {

					btBuffers[btBuffers.length-2] = 0x00;
					btBuffers[btBuffers.length-1] = 0x00;
					ipage -= 2;
					GenUtil.systemPrintln("ipage-2");
					iShift = 2;
				} else if (((int) btBuffers[btBuffers.length-1] & 0xE0) == 0xE0) {
					GenUtil.systemPrintln("utf8");

					btBuffers[btBuffers.length-1] = 0x00;
					ipage -= 1;
					GenUtil.systemPrintln("ipage-1");
					iShift = 1;
				} else {
					iShift = 0;
				}

				// The length is carried bytes plus new bytes, minus the trimmed tail and the
				// skipped head; e.g. 2 carried, 98 read, 1 trimmed and 0 skipped gives 99.
				strPageOut = new String(btBuffers, iStartOffset,
						ipage + iOldShift - iStartOffset, strEncode);
				GenUtil.systemPrintln("content: "+ strPageOut);

			}


			iPrevPosition = iCurrPosition;
			// Carried bytes are added now because the previous page subtracted them; e.g. a page
			// of 100 read with 2 held back, then 2 + 98, moves the position to 98 and then 198.
			iCurrPosition += ipage + iOldShift;

		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return strPageOut;
	}

	public String getPrePage() {

		// Going back leaves the end, and the carry is dropped because getPage restarts at a raw
		// byte offset.
		bLast = false;
		long lPosition = iCurrPosition - 2 * iOnePage;
		GenUtil.systemPrintln("iCurrPosition = " + iCurrPosition);
		GenUtil.systemPrintln("iOnePage = " + iOnePage);
		GenUtil.systemPrintln("lPosition = " + lPosition);

		iShift = 0;
		return getPage(lPosition);

	}

	public String getPage(long lPosition) {
		// A position of 0 is taken to mean the stream is still at the file start, so it is reused;
		// otherwise reopening lets skip count from the start of the file.
		if (iCurrPosition != 0) {
			try {
				fs.close();
				fs = new FileInputStream(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		long lSkip = lPosition;
		if (lPosition < 0) {
			lSkip = 0;
			bFirst = true;
		}
		iCurrPosition = lSkip;
		iShift = 0;

		try {

			fs.skip(lSkip);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return getNextPage();
	}

	/**
	 * bLast is set only by a read that returned nothing, so 1 shows up only after the call that
	 * went past the end.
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

	public boolean getStatus() {
		return bValid;
	}

	public long getCurrPosition() {
		return iCurrPosition;
	}

	/**
	 * Start offset of the page most recently returned by getNextPage.
	 */
	public long getPrevPosition() {
		return iPrevPosition;
	}
}
