package com.dorveza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder helpers on plain paths; a folder path may end with '/'.
 */
public class FileUtil {

	public static boolean fileExist(String strPath) {
		return new File(strPath).exists();
	}

	/**
	 * Returns the whole file, or null when it cannot be read.
	 */
	public static byte[] readFile(String strPath) {
		try {
			return java.nio.file.Files.readAllBytes(new File(strPath).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The part after the last '/': "/a/b/c.jpg" gives "c.jpg".
	 */
	public static String getFileName(String strPath) {
		return strPath.substring(strPath.lastIndexOf("/") + 1);
	}

	/**
	 * The part up to and including the last '/': "/a/b/c.jpg" gives "/a/b/".
	 */
	public static String getFolderNew(String strPath) {
		return strPath.substring(0, strPath.lastIndexOf("/") + 1);
	}

	public static void createFolder(String strFolder) throws IOException {
		createFolders(strFolder);
	}

	/**
	 * Makes the folder with its parents; an existing folder is no error.
	 */
	public static void createFolders(String strFolder) throws IOException {
		File folder = new File(strFolder);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + strFolder);
		}
	}

	public static void folderExistOrCreate(String strFolder) {
		new File(strFolder).mkdirs();
	}

	public static void delFile(String strPath) {
		new File(strPath).delete();
	}

	public static void copyFile(String strSrc, String strDest) throws IOException {
		InputStream in = new FileInputStream(strSrc);
		try {
			OutputStream out = new FileOutputStream(strDest);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static boolean fileRename(String strFrom, String strTo) {
		return new File(strFrom).renameTo(new File(strTo));
	}

	/**
	 * Joins the parts in array order into strDest, then deletes the parts.
	 */
	public static void Filecombine(File[] fParts, String strDest) {
		try {
			OutputStream out = new FileOutputStream(strDest);
			try {
				for (int i = 0; i < fParts.length; i++) {
					InputStream in = new FileInputStream(fParts[i]);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < fParts.length; i++) {
			fParts[i].delete();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] btBuffer = new byte[8192];
		int iLen;
		while ((iLen = in.read(btBuffer)) != -1) {
			out.write(btBuffer, 0, iLen);
		}
	}
}
