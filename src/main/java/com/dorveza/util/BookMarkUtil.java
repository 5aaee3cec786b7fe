/*
 * Keeps string entries in one UTF-8 file, each wrapped as <strKey>entry</strKey> with nothing
 * between them. Every operation rereads the whole file with a regular expression and rebuilds the
 * text, then rewrites the file through buildXml. Entries are compared after trimming and turning
 * spaces into %20.
 */
package com.dorveza.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookMarkUtil {
	String strFilePath = "";
	String strKey = "";
	
	/**
	 * strFilePath must contain a '/', because the parent folder is cut at the last one and
	 * substring(0, -1) would throw.
	 */
	public BookMarkUtil(String strFilePath, String strKey) {
		this.strFilePath = strFilePath;

		String strFoldPath = strFilePath.substring(0, strFilePath.lastIndexOf("/"));
		FileUtil.folderExistOrCreate(strFoldPath);

		this.strKey = strKey;
	}
	
	/**
	 * Appends the entry unless an equal one exists, in which case it returns false. The raw text
	 * is stored, so "my page" is read back as "my%20page".
	 */
	public Boolean add(String strContent){
		
		GenUtil.systemPrintln("-----------strContent ="+strContent);
		if (keyExist(strContent)) {
			return false;
		}
		
		String strFileContent = getFileContentAll(strFilePath);
		
		strFileContent += "<" + strKey + ">" + strContent + "</" + strKey + ">"; 
		GenUtil.systemPrintln("-----------strFileContent ="+strFileContent);
		GenUtil.systemPrintln("-------------strFilePath ="+strFilePath);
		buildXml(strFilePath, strFileContent);
		
		return true;
	}
	
	public Boolean add2Top(String strContent){
		
		GenUtil.systemPrintln("-----------strContent ="+strContent);
		if (keyExist(strContent)) {
			return false;
		}
		
		String strFileContent = getFileContentAll(strFilePath);
		
		// Prepends the entry, so getElementList returns it first.
		strFileContent = "<" + strKey + ">" + strContent + "</" + strKey + ">" + strFileContent;
		GenUtil.systemPrintln("-----------strFileContent ="+strFileContent);
		GenUtil.systemPrintln("-------------strFilePath ="+strFilePath);
		buildXml(strFilePath, strFileContent);
		
		return true;
	}
	/**
	 * Rewrites every survivor in its %20 form and removes all matching entries, not just the first
	 * one. Nothing is written when no entry matches.
	 */
	public void delete(String strContent) {
		List<String> list = getElementList();
		String strFileContent = "";
		Boolean bDelete = false;
		for (int i = 0; i < list.size(); i++) {
			String strKeyTmp = list.get(i);
			if (!strKeyTmp.equals(strContent.trim().replaceAll(" ", "%20"))) {
				strFileContent +=  "<" + strKey + ">" + strKeyTmp + "</" + strKey + ">";
			}else {
				bDelete = true;
			}
		}
		if(bDelete) {
			buildXml(strFilePath, strFileContent);
		}
	}
	
	/**
	 * An iPos outside 0..size-1 matches nothing and leaves the file untouched.
	 */
	public void delete(int iPos) {
		List<String> list = getElementList();
		String strFileContent = "";
		Boolean bDelete = false;
		for (int i = 0; i < list.size(); i++) {
			String strKeyTmp = list.get(i);
			if (i != iPos) {
				strFileContent +=  "<" + strKey + ">" + strKeyTmp + "</" + strKey + ">";
			}else {
				bDelete = true;
			}
		}
		if(bDelete) {
			buildXml(strFilePath, strFileContent);
		}
	}
	
	public List<String> getElementList() {
		GenUtil.systemPrintln("getElementList");
		return getElementListByName(strFilePath, strKey);
	}
	
	/**
	 * The parameter shadows the field and holds entry text, not the tag name. For example, " a b"
	 * becomes "a%20b".
	 */
	private Boolean keyExist(String strKey) {
		GenUtil.systemPrintln("keyExist  strKey ="+strKey);
		List<String> list = getElementList();
		GenUtil.systemPrintln("keyExist1  strKey ="+strKey);
		for (int i = 0; i < list.size(); i++) {
			String strKeyTmp = list.get(i);
			if (strKeyTmp.equals(strKey.trim().replaceAll(" ", "%20"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces the whole file with xml. The trailing line break from println is dropped again by
	 * readLine on the next read.
	 */
	private boolean buildXml(String xmlPath, String xml)
	{	
	   boolean result = true;   
	   String filePath = xmlPath;   
	   try
	   {    
	      File file = null;
	      filePath=filePath.toString();   
	      file=new File(filePath);   
	      if(!file.exists())    
	      {    
	    	  file.createNewFile();   
	      }
	      PrintWriter writer = new PrintWriter(file,"UTF-8");
	      writer.println(xml);
	      writer.close();   
	   }  
	   catch (Exception e)   
	   {   
		    result = false;   
	   }   
	   return result;   
	}  
	
	private String getFileContentAll(String filePathAndName){
		GenUtil.systemPrintln("getFileContentAll  filePathAndName ="+filePathAndName);
		if(!FileUtil.fileExist(filePathAndName)){
			return "";
		}
		String filecontent = "";
		try {
			filecontent = getFileContent(filePathAndName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filecontent;
	}
	
	private String getFileContent(String filePathAndName) throws IOException {
		StringBuffer fileContent = new StringBuffer("");
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(filePathAndName);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);
			String line = "";
			try {
				while ((line = br.readLine()) != null) {
					fileContent.append(line);
				}
			} catch (IOException e) {
				// a read error ends up as text in the returned content
				fileContent.append(e.toString());
			}
			return fileContent.toString();
		} finally {
			if (br != null) {
				br.close();
			}
			if (isr != null) {
				isr.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	private List<String> getElementList(String content, String rootName) {
		// rootName is placed in the pattern unescaped, and the lazy group stops each match at the
		// nearest closing tag.
		String regex = "<" + rootName + ">(.*?)</" + rootName + ">";
		List<String> list = new ArrayList<String>();
		Pattern pa = Pattern.compile(regex);
		Matcher ma = pa.matcher(content);
		while (ma.find()) {
			list.add(ma.group(1).trim().replaceAll(" ", "%20"));
		}
		return list;
	}
	
	private List<String> getElementListByName(String fileName, String rootName) {
		List<String> list = new ArrayList<String>();
		// A missing file gives an empty list. A read failure deletes the file, so the next write
		// starts fresh.
		if (FileUtil.fileExist(fileName)) {
			String strContent;
			try {
				strContent = getFileContent(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				FileUtil.delFile(fileName);
				return list;
			}
			list = getElementList(strContent, rootName);
		}
		return list;
	}
}
