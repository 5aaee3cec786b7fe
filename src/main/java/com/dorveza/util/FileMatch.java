/*
 * Pulls the text between simple XML-like tags out of a string with regular expressions, without an
 * XML parser. The static tag patterns feed matchResultList, which matchResultforStr calls once per
 * field to fill a FileBean with the first value of each tag. The matchRoot methods build the same
 * kind of pattern from a caller-given tag name, and their encoding variants replace spaces with
 * %20. The reluctant (.*?) stops at the first closing tag, and because dot does not match line
 * terminators, content split across lines is not found.
 */
package com.dorveza.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileMatch {
	public static String title = "<title>(.*?)</title>";
	public static String url = "<url>(.*?)</url>";
	public static String subject = "<subject>(.*?)</subject>";
	public static String signiture = "<signiture>(.*?)</signiture>";
	public static String time = "<time>(.*?)</time>";
	public static String size = "<size>(.*?)</size>";
	public static String body = "<body>(.*?)</body>";
	public static String ziped = "<ziped>(.*?)</ziped>";
	public static String type = "<type>(.*?)</type>";
	
	
	/**
	 * Returns the trimmed first group of every match in order, or an empty list when nothing
	 * matches; patt must have at least one capturing group or group(1) throws.
	 */
	public static List matchResultList(String src,String patt) {
		List list = new ArrayList();
		Pattern p = Pattern.compile(patt);
		Matcher m = p.matcher(src);
		while (m.find()) {  //m.find()为boolean型
			if(m.group(1) != null)
			{
				list.add(m.group(1).trim());
			}
		}
		return list;
	}
	public static FileBean matchResultforStr(String matchResult) {
		FileBean fileBean = null;
		// Null or one-character input yields null rather than an empty FileBean.
		if((matchResult != null) && (matchResult.length()>1)) {
			fileBean = new FileBean();
			List listTmp = null;
			String strTmp = "";
			//zip
			listTmp = matchResultList(matchResult,ziped);
			// A missing ziped tag defaults to "0" and a missing type tag to "f"; every other
			// missing field becomes "".
			strTmp = "0";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			fileBean.setZiped(strTmp);
			//title
			listTmp = matchResultList(matchResult,title);
			strTmp = "";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			// For example, "<title>My File</title>" gives the name "My%20File".
			fileBean.setName(strTmp.replaceAll(" ", "%20")); //空格替换为%20
			//url
			listTmp = matchResultList(matchResult,url);
			strTmp = "";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			fileBean.setUrl(strTmp);
			//subject
			listTmp = matchResultList(matchResult,subject);
			strTmp = "";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			fileBean.setSubject(strTmp);
			//signiture
			listTmp = matchResultList(matchResult,signiture);
			strTmp = "";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			fileBean.setSigniture(strTmp);
			//time
			listTmp = matchResultList(matchResult,time);
			strTmp = "";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			fileBean.setTime(strTmp);
			//size
			listTmp = matchResultList(matchResult,size);
			strTmp = "";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			fileBean.setSize(strTmp);
			//type
			listTmp = matchResultList(matchResult,type);
			strTmp = "f";
			if(listTmp.size()>0){
				strTmp = listTmp.get(0).toString();
			}
			fileBean.setType(strTmp);

		}
		return fileBean;
	}
	
	public static List<String> matchRootList(String content,String rootName) {
		// rootName goes into the pattern unescaped, so any regex metacharacters in it take effect.
		String patt ="<"+rootName+">(.*?)</"+rootName+">";
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(patt);
		Matcher m = p.matcher(content);
		while (m.find()) {  //m.find()为boolean型
			list.add(m.group(1).trim().replaceAll(" ", "%20"));
		}
		return list;
	}

	public static List<String> matchRootListNoencode(String content,String rootName) {
		String patt ="<"+rootName+">(.*?)</"+rootName+">";
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(patt);
		Matcher m = p.matcher(content);
		while (m.find()) {  //m.find()为boolean型
			list.add(m.group(1).trim());
		}
		return list;
	}
	public static String matchRootContent(String content,String rootName,int index) {
		String rtString = null;
		String patt ="<"+rootName+">(.*?)</"+rootName+">";
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(patt);
		Matcher m = p.matcher(content);
		while (m.find()) {  //m.find()为boolean型
			list.add(m.group(1).trim().replaceAll(" ", "%20"));
		}
		// An index past the last match returns null; a negative index makes list.get throw.
		if(index < list.size()){
			rtString = list.get(index);
		}
		return rtString;
	}

	public static String matchRootContentNoencode(String content,String rootName,int index) {
		String rtString = null;
		String patt ="<"+rootName+">(.*?)</"+rootName+">";
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(patt);
		Matcher m = p.matcher(content);
		while (m.find()) {  //m.find()为boolean型
			list.add(m.group(1).trim());
		}
		if(index < list.size()){
			rtString = list.get(index);
		}
		return rtString;
	}
}
