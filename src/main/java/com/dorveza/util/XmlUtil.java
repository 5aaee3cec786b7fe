/*
 * Builds, edits and reads small flat XML documents as plain text, using string concatenation and
 * regular expressions rather than an XML parser. The two-argument constructor stores a
 * username/password document in the instance's buffer, which getXml and setXml share. The edit
 * methods take the text as a String and return a new StringBuffer. removeElement chains
 * getElementList, removeAllElement and addElementText, and buildXml and getFileContent move the
 * text to and from files as UTF-8.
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

/**
 *Xml操作类
 * 
 */
public class XmlUtil {

	/** xml实体 */
	private StringBuffer xml;
	/** root标签 */
	public static final String root = "xmedia";

	public XmlUtil() {

	}

	public XmlUtil(String username, String password) {
		setXml(initXml(username, password));
	}

	/**
	 * Holds the tag names for the user entry; the class's own simple name, "User", is used as the
	 * enclosing tag.
	 */
	public static final class User {
		/** 用户名 */
		public static final String username = "name";
		/** 密码 */
		public static final String password = "password";
	}

	/**
	 * 生成xml文件
	 * 
	 * @param xml
	 *            xml内容
	 * @return boolean true --生成成功false --生成失败
	 */

	public boolean buildXml(String xmlPath, StringBuffer xml) {
		boolean flag = true;
		String filePath = xmlPath;
		try {
			filePath = filePath.toString();
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// A PrintWriter on a File creates or truncates it, and println adds a line separator
			// after the text; any exception here makes the method return false.
			PrintWriter writer = new PrintWriter(file, "UTF-8");
			writer.println(xml.toString());
			writer.close();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 初始化xml结果----用于存放用户密码信息
	 */
	public StringBuffer initXml(String username, String password) {
		// For "u" and "p" the result is
		// "<xmedia><User><name>u</name><password>p</password></User></xmedia>", on one line.
		StringBuffer xml = new StringBuffer();
		xml.append(beginformatElement(root));
		xml.append(beginformatElement(User.class.getSimpleName()));
		xml.append(addElementText(User.username, username));
		xml.append(addElementText(User.password, password));
		xml.append(endformatElement(User.class.getSimpleName()));
		xml.append(endformatElement(root));
		return xml;
	}

	/**
	 * 添加元素，形式为<rootName>Content</rootName>
	 */
	public String addElementText(String rootName, String content) {
		StringBuffer xml = new StringBuffer("");
		xml.append("<" + rootName + ">").append(content)
				.append("</" + rootName + ">");
		return xml.toString();
	}

	/**
	 * 删除给定根的所有子元素
	 * 
	 * @param content
	 *            输入xml
	 * @param rootName
	 *            给定root
	 * @return StringBuffer 删除结果
	 */
	public StringBuffer removeAllElement(String content, String rootName) {
		StringBuffer xml = new StringBuffer(content);
		int beginIndex = xml.toString().indexOf(
				beginformatElement(rootName));
		// Tags are matched as exact text. For "<a><b>1</b><b>2</b></a>" and "b", the begin index
		// is 3 and the last closing tag starts at 15, so the end is 19. Deleting 3..19 leaves
		// "<a></a>", which also removes anything lying between the first and last element.
		int lastIndex = xml.toString().lastIndexOf(
				endformatElement(rootName))
				+ endformatElement(rootName).length();
		if (beginIndex >= 0) {
			xml = xml.delete(beginIndex, lastIndex);
		} else {
			// When the opening tag is absent, the whole content is discarded and an empty buffer
			// is returned.
			xml = new StringBuffer("");
		}
		return xml;
	}

	/**
	 * 删除给定简单元素下指定索引值的元素
	 * @param content
	 * @param rootName
	 * @param index
	 * @return
	 */
	public StringBuffer removeElement(String content, String rootName,
			int index) {
		// An empty buffer comes back when no element matches.
		StringBuffer xml = new StringBuffer("");
		List<String> mylist = this.getElementList(content, rootName);
		if (mylist.size() > 0) {
			xml = this.removeAllElement(content, rootName);
			for (int i = 0; i < mylist.size(); i++) {
				if (!(i == index)) {
					// Kept elements are appended at the end of the buffer, after the remaining
					// content. Removing index 0 from the example above gives "<a></a><b>2</b>".
					// Each value comes from getElementList, so it carries that method's trimming
					// and %20 replacement.
					xml.append(this.addElementText(rootName, mylist.get(i)));
				}
			}
		}
		return xml;
	}

	/**
	 * 更新简单元素
	 * 
	 * @param content
	 * @param rootName
	 * @param newContent
	 * @return
	 */
	public StringBuffer updateElement(String content, String rootName,
			String newContent) {
		StringBuffer xml = new StringBuffer(content);
		int beginIndex = xml.toString().indexOf(
				beginformatElement(rootName));
		int lastIndex = xml.toString().lastIndexOf(
				endformatElement(rootName))
				+ endformatElement(rootName).length();
		if (beginIndex >= 0) {
			xml = xml.delete(beginIndex, lastIndex);
			// The single replacement element takes the place of the whole span from the first
			// opening tag to the last closing tag.
			xml.insert(beginIndex, this.addElementText(rootName, newContent));
		}
		return xml;
	}

	private String beginformatElement(String rootName) {
		return "<" + rootName + ">";
	}

	private String endformatElement(String rootName) {
		return "</" + rootName + ">";
	}

	/**
	 * 读取txt文件内容
	 * 
	 * @param filePathAndName
	 *            输入参数
	 *            String 文件路径及名称
	 * @throws IOException
	 *             读取文件
	 * @return String 读取文件内容
	 */

	public String getFileContent(String filePathAndName) throws IOException {
		StringBuffer fileContent = new StringBuffer("");
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(filePathAndName);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);

			String data = "";
			try {
				while ((data = br.readLine()) != null) {
					// Lines are joined without separators, so the regex matching below, where "."
					// does not cross line breaks, sees one line.
					fileContent.append(data);
				}
			} catch (IOException e) {
				// a read error is passed on to the caller
				throw e;
			}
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
		return fileContent.toString();
	}

	public List<String> getElementList(String content, String rootName) {
        // rootName goes into the pattern unescaped, and the lazy group stops at the nearest
        // closing tag.
        String patt = "<" + rootName + ">(.*?)</" + rootName + ">";
        List<String> list = new ArrayList<String>();
        Pattern p = Pattern.compile(patt);
        Matcher m = p.matcher(content);
        while (m.find()) {
            // Each value is trimmed, and any inner spaces become "%20".
            list.add(m.group(1).trim().replaceAll(" ", "%20"));
        }
        return list;
    }
	
	public String getElementContent(String content,String rootName,int index){
		 String patt = "<" + rootName + ">(.*?)</" + rootName + ">";
	        List<String> list = new ArrayList<String>();
	        Pattern p = Pattern.compile(patt);
	        Matcher m = p.matcher(content);
	        while (m.find()) {
	            list.add(m.group(1).trim().replaceAll(" ", "%20"));
	        }
	        // Returns null when index is past the last match.
	        return (index < list.size()) ? list.get(index):null;
	}

	public StringBuffer getXml() {
		return xml;
	}

	public void setXml(StringBuffer xml) {
		this.xml = xml;
	}

}
