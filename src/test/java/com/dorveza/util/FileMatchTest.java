/*
 * Tests FileMatch's tag readers on an inline index of two records and on single record strings.
 * The list and indexed readers return trimmed content with spaces encoded as %20, and the Noencode
 * list keeps inner spaces. matchResultforStr fills a FileBean, using defaults for tags it does not
 * find.
 */
package com.dorveza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class FileMatchTest {
	/**
	 * The first name has an inner space, to test encoding, and the second has spaces around it, to
	 * test trimming.
	 */
	static final String strIndex =
			"<Name>sm_a b.jpg</Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>\n"
			+ "<Name> sm_c.jpg </Name><Type>File</Type><CoverImg></CoverImg><Category>F</Category>\n";

	@Test
	public void matchRootListEncodesSpacesAndNoencodeKeepsThem() {
		assertEquals(Arrays.asList("sm_a%20b.jpg", "sm_c.jpg"), FileMatch.matchRootList(strIndex, "Name"));
		assertEquals(Arrays.asList("sm_a b.jpg", "sm_c.jpg"), FileMatch.matchRootListNoencode(strIndex, "Name"));
	}

	@Test
	public void matchRootContentByIndexAndNullPastTheEnd() {
		assertEquals("sm_a%20b.jpg", FileMatch.matchRootContent(strIndex, "Name", 0));
		assertEquals("sm_c.jpg", FileMatch.matchRootContent(strIndex, "Name", 1));
		// Index 2 is one past the last record and gives null.
		assertNull(FileMatch.matchRootContent(strIndex, "Name", 2));
	}

	@Test
	public void matchResultforStrReadsEachTag() {
		// The <title> tag fills name. The <body> tag has no field in FileBean.
		FileBean bean = FileMatch.matchResultforStr("<title>Red car</title><url>http://h/x.jpg</url>"
				+ "<subject>s</subject><signiture>g</signiture><time>t</time><size>12</size>"
				+ "<body>b</body><ziped>1</ziped><type>d</type>");
		assertEquals("Red%20car", bean.name);
		assertEquals("http://h/x.jpg", bean.url);
		assertEquals("s", bean.subject);
		assertEquals("g", bean.signiture);
		assertEquals("t", bean.time);
		assertEquals("12", bean.size);
		assertEquals("1", bean.ziped);
		assertEquals("d", bean.type);
	}

	@Test
	public void matchResultforStrDefaults() {
		// Null input and text with no tag both give null instead of a bean.
		assertNull(FileMatch.matchResultforStr(null));
		assertNull(FileMatch.matchResultforStr("x"));

		// A tagged string with none of the known tags gives "0" for ziped, "f" for type and "" for
		// everything else.
		FileBean bean = FileMatch.matchResultforStr("<other>v</other>");
		assertEquals("0", bean.ziped);
		assertEquals("f", bean.type);
		assertEquals("", bean.name);
		assertEquals("", bean.url);
		assertEquals("", bean.subject);
		assertEquals("", bean.signiture);
		assertEquals("", bean.time);
		assertEquals("", bean.size);
	}
}
