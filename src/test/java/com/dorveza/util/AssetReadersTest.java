package com.dorveza.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetReadersTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// FileReaderAD logs every page to this file in the working folder
		new File("\\sdcard\\log.txt").delete();
	}

	@Test
	public void readShippedIndexWholeAndByPages() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// two records of 85 characters: a page of 100, then a short last page
		String strIndex = new String(Files.readAllBytes(Paths.get("src/main/assets/index.xml")), StandardCharsets.UTF_8);
		AssetUtil util = new AssetUtil(activity);
		assertEquals(strIndex, util.readTextFile("index.xml", "utf-8", false));
		assertEquals(strIndex, util.readTextFile("index.xml", "utf-8", true));

		FileReader reader = new FileReader(activity, "index.xml", 100, "utf-8");
		assertEquals(strIndex.substring(0, 100), reader.getNextPage());
		assertEquals(strIndex.substring(100), reader.getNextPage());
		assertEquals(1, reader.getPageStatus());
		// next again on the last page reads nothing
		assertEquals("", reader.getNextPage());
		assertEquals(strIndex.substring(0, 100), reader.getPrePage());
		assertEquals(2, reader.getPageStatus());
	}

	/** An Activity whose assets are only the given files, packed into a test apk. */
	private Activity activityWithAssets(String... strNamesAndTexts) throws Exception {
		File apk = mTmp.newFile("parts.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (int i = 0; i < strNamesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry("assets/" + strNamesAndTexts[i]));
				zip.write(strNamesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		return new Activity() {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	@Test
	public void readPartsByPagesAcrossAPartEnd() throws Exception {
		// the part index is static and built only while lFileLength is -1: start each test afresh
		Field field = FileReaderAD.class.getDeclaredField("lFileLength");
		field.setAccessible(true);
		field.setLong(null, -1);

		// index.txt of 2010 bytes: its second read is 10 bytes, after which the buffer still holds
		// the rest of the first read, part2's entry included
		String strIndex = "<fname>part1.txt</fname><fname>part2.txt</fname>" + " ".repeat(1962);
		FileReaderAD reader = new FileReaderAD(activityWithAssets("index.txt", strIndex,
				"part1.txt", "AAAAAAAAAABBBBBBBBBBCCCCC", "part2.txt", "DDDDDDDDDDEE"), "part", 10, "utf-8", true);
		assertEquals(37, reader.getSize());
		assertEquals("AAAAAAAAAA", reader.getNextPage());
		assertEquals(2, reader.getPageStatus());
		assertEquals("BBBBBBBBBB", reader.getNextPage());
		assertEquals(0, reader.getPageStatus());
		assertEquals("AAAAAAAAAA", reader.getPrePage());
		assertEquals("BBBBBBBBBB", reader.getNextPage());
		// the page ends with part 1, and the next one starts part 2
		assertEquals("CCCCC", reader.getNextPage());
		assertEquals("DDDDDDDDDD", reader.getNextPage());
		assertEquals("EE", reader.getNextPage());
		assertEquals(1, reader.getPageStatus());
		assertEquals("", reader.getNextPage());
	}
}
