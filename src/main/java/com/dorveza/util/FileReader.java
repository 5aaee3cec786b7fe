/*
 * Reads a text asset of an Android activity page by page, decodes it with a caller-given charset
 * and counts positions in characters. getNextPage reads forward from the open reader. getPrePage
 * and getPage reopen the asset and skip from its start, because the reader cannot seek backward.
 * getSize measures the length by skipping to the end, then reopens the asset and skips back to the
 * current position. Each page read updates iCurrPosition, bFirst and bLast, which getPageStatus
 * summarizes.
 */
package com.dorveza.util;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileReader {
	private String filePath = "";
	private int iOnePage = 100;
	private boolean bValid = false;
	private long  iCurrPosition = 0;
	private char[] cPage = null;
	
	private InputStream is = null;
	private InputStreamReader isr = null;
	
	private boolean bLast = false;
	private boolean bFirst = false;
	private long lFileLength = -1;
	private Activity activity;
	private AssetManager assetManager;
	
	private String strEncode = "";

	
	public FileReader(Activity activity, String filePath, int iOnePage,String encode) {
		this.activity= activity;
		assetManager = this.activity.getAssets();
		
		this.strEncode = encode;
		this.filePath = filePath;
		this.iOnePage = iOnePage;
		
		cPage = new char[iOnePage];
		// bValid stays false when the asset cannot be opened or the encoding is unsupported;
		// getStatus reports it.
		bValid = this.init();
		bFirst = true;
		
		iCurrPosition = 0;
	}
	
	private boolean init(){
		boolean bTmp = false;
		try {
			is = assetManager.open(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(is == null){
			System.out.println("is is null");
		}else{
			try {
				isr = new InputStreamReader(is,strEncode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(isr == null){
				System.out.println("isr is null");
			}else{
				bTmp = true;
			}
		}
		return bTmp;
	}
	
	public long getSize(){
		// Only a positive length is cached, so an empty asset is measured again on every call.
		if(lFileLength > 0){
			return lFileLength;
		}else{
			long lLarge = 1000000000000l; //1T
			long lTmp = 0;
			try {
				// Skipping up to 10^12 characters runs to the end of the stream; the count skipped
				// plus the current position gives the length.
				lTmp = iCurrPosition + isr.skip(lLarge);
			} catch (IOException e) {
				e.printStackTrace();
			}
			lFileLength = lTmp; 
			try {
				is = assetManager.open(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				isr = new InputStreamReader(is,strEncode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			try {
				isr.skip(iCurrPosition);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return lFileLength;
		}
	}
	
	public String getNextPage(){
		String strPageOut = "";
		try {
			
			// read returns -1 at end of stream; that is counted as an empty read.
			int ipage = isr.read(cPage);
			if(ipage < 0){
				ipage = 0;
			}
			
			if(iCurrPosition>0){
				bFirst = false;
			}else{
				bFirst = true;	
			}
			iCurrPosition = iCurrPosition+ipage;
			
			// A read shorter than a page marks the last page, and only the characters actually
			// read are copied: with 100-character pages and 40 characters left, this returns a
			// 40-character string.
			if(ipage<iOnePage){
				bLast = true;
				char[] charTmp = new char[ipage];
				for(int i = 0; i<ipage; i++){
					charTmp[i] = cPage[i];
				}
				strPageOut = String.valueOf(charTmp);
			}else{
				strPageOut = String.valueOf(cPage);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strPageOut;
	}
	public String getPrePage(){
		bLast = false;
		// iCurrPosition sits at the end of the page just shown, so going back two pages lands at
		// the start of the previous one: position 300 with 100-character pages reopens at 100.
		long lPosition = iCurrPosition-iOnePage*2;

		GenUtil.systemPrintln("iCurrPosition = "+iCurrPosition);
		GenUtil.systemPrintln("iOnePage = "+iOnePage);
		GenUtil.systemPrintln("lPosition = "+lPosition);
		
		return getPage(lPosition);
	}
	
	public String getPage(long lPosition){
		// At position 0 the reader has not advanced, so it is reused without reopening.
		if(iCurrPosition != 0){
			if(isr != null){
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				is = assetManager.open(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				isr = new InputStreamReader(is,strEncode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		long lSkip = lPosition;
		if(lPosition < 0){
			lSkip = 0;
			bFirst = true;
		}
		iCurrPosition = lSkip;
		try {
			isr.skip(lSkip);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getNextPage();
	}
	
	public int getPageStatus(){
		// Last takes priority over first, so an asset shorter than one page reports 1 on its first
		// read.
		if(bLast){
			return 1;
		}else if(bFirst){
			return 2;
		}else{
			return 0;
		}
	}
	public boolean getStatus(){
		return bValid;
	}
	public long getCurrPosition(){
		return iCurrPosition;
	}
}
