/*
 * Tests BookMarkUtil on a file in a temporary folder. Each test gets a new util on a path whose
 * folder does not exist yet. It adds entries of the form name|||index|||cover, checks the list
 * that is read back, and checks that refused or out-of-range calls leave the file's bytes
 * unchanged.
 */
package com.dorveza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookMarkUtilTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	String strFile;
	BookMarkUtil mUtil;

	@Before
	public void setUp() {
		// The parent folder does not exist yet: BookMarkUtil makes it.
		strFile = mTmp.getRoot().getPath() + "/mycollection/bookmark.xml";
		mUtil = new BookMarkUtil(strFile, "bookmark");
	}

	@Test
	public void addThenReadBackTrimmedWithSpacesEncoded() {
		assertTrue(mUtil.add("My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg"));
		assertTrue(mUtil.add(" cars|||http://www.wallpapers.example/wallpaperhd/cars/index1.xml|||/tmp/c.jpg "));
		// The list is read through a second instance on the same path, which proves the entries
		// reached the file. Spaces inside an entry become %20 and spaces around it are trimmed.
		assertEquals(Arrays.asList(
				"My%20saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg",
				"cars|||http://www.wallpapers.example/wallpaperhd/cars/index1.xml|||/tmp/c.jpg"),
				new BookMarkUtil(strFile, "bookmark").getElementList());
	}

	@Test
	public void duplicateIsRefusedAndFileUnchanged() {
		mUtil.add("a|||a.xml|||a.jpg");
		byte[] btBefore = FileUtil.readFile(strFile);
		// add and add2Top both return false for an entry that is already present. The byte
		// comparison shows that neither call rewrote the file.
		assertFalse(mUtil.add("a|||a.xml|||a.jpg"));
		assertFalse(mUtil.add2Top("a|||a.xml|||a.jpg"));
		assertArrayEquals(btBefore, FileUtil.readFile(strFile));
	}

	@Test
	public void add2TopPutsEntryFirst() {
		mUtil.add("a|||a.xml|||a.jpg");
		assertTrue(mUtil.add2Top("b|||b.xml|||b.jpg"));
		assertEquals(Arrays.asList("b|||b.xml|||b.jpg", "a|||a.xml|||a.jpg"), mUtil.getElementList());
	}

	@Test
	public void deleteByValueAndByPosition() {
		mUtil.add("a|||a.xml|||a.jpg");
		mUtil.add("b|||b.xml|||b.jpg");
		mUtil.add("c|||c.xml|||c.jpg");
		// Deleting by value removes only the entry that matches exactly.
		mUtil.delete("b|||b.xml|||b.jpg");
		assertEquals(Arrays.asList("a|||a.xml|||a.jpg", "c|||c.xml|||c.jpg"), mUtil.getElementList());
		// Positions count from zero among the remaining entries, so 1 removes c.
		mUtil.delete(1);
		assertEquals(Arrays.asList("a|||a.xml|||a.jpg"), mUtil.getElementList());

		// A position past the last entry deletes nothing.
		byte[] btBefore = FileUtil.readFile(strFile);
		mUtil.delete(1);
		assertArrayEquals(btBefore, FileUtil.readFile(strFile));
	}
}
