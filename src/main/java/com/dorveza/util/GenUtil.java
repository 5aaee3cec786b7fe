/*
 * Writes debug text to standard output in four ways: raw, with a line end, as "tag: message", or
 * as a label followed by the time in milliseconds. It can also append text to a file.
 */
package com.dorveza.util;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug output.
 */
public class GenUtil {

	public static void systemPrint(String strMsg) {
		System.out.print(strMsg);
	}

	public static void systemPrintln(String strMsg) {
		System.out.println(strMsg);
	}

	public static void print(String strTag, String strMsg) {
		System.out.println(strTag + ": " + strMsg);
	}

	/**
	 * Appends strText to the file; errors are swallowed.
	 */
	public static void printFile(String strPath, String strText) {
		// The true flag opens the file in append mode and creates it if it is missing.
		// Try-with-resources closes the writer even when write throws.
		try (FileWriter writer = new FileWriter(strPath, true)) {
			writer.write(strText);
		} catch (IOException e) {
		}
	}

	public static void printTime(String strLabel) {
		// There is no separator, so a label "load " prints as "load 12345".
		System.out.println(strLabel + System.currentTimeMillis());
	}
}
