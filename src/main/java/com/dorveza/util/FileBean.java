/*
 * Holds the eight text fields of one record. Each field has a setter, and the fields have package
 * access, so code in com.dorveza.util can read them directly.
 */
package com.dorveza.util;

/**
 * The fields FileMatch.matchResultforStr reads out of a record.
 */
public class FileBean {
	/**
	 * These fields have no initial value, so a field that is never set stays null. FileMatchTest
	 * shows that matchResultforStr sets "" or a default for every field.
	 */
	String ziped;
	String name;
	String url;
	String subject;
	String signiture;
	String time;
	String size;
	String type;

	public void setZiped(String ziped) {
		this.ziped = ziped;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSigniture(String signiture) {
		this.signiture = signiture;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setType(String type) {
		this.type = type;
	}
}
