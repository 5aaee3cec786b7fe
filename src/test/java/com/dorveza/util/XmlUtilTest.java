/*
 * Tests XmlUtil's string-level helpers. It builds a file from a buffer and reads it back
 * unchanged, lists and indexes element content with trimming and %20 for spaces, and removes or
 * updates elements by tag.
 */
package com.dorveza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlUtilTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	XmlUtil mXml = new XmlUtil();

	@Test
	public void buildReadBackAndListElements() throws Exception {
		String strPath = mTmp.getRoot().getPath() + "/x.xml";
		assertTrue(mXml.buildXml(strPath, new StringBuffer("<xmedia><a>one</a><a> two words </a></xmedia>")));
		String strContent = mXml.getFileContent(strPath);
		assertEquals("<xmedia><a>one</a><a> two words </a></xmedia>", strContent);
		// The inner space becomes %20 and the spaces around it are trimmed.
		assertEquals(Arrays.asList("one", "two%20words"), mXml.getElementList(strContent, "a"));
		assertEquals("two%20words", mXml.getElementContent(strContent, "a", 1));
		assertNull(mXml.getElementContent(strContent, "a", 2));
	}

	@Test
	public void removeElementKeepsTheOthersAtTheEnd() {
		// From a 1, a 2 and a 3 inside xmedia, index 1 drops a 2. Then a 1 and a 3 come after
		// </xmedia>, leaving the root empty.
		assertEquals("<xmedia></xmedia><a>1</a><a>3</a>",
				mXml.removeElement("<xmedia><a>1</a><a>2</a><a>3</a></xmedia>", "a", 1).toString());
	}

	@Test
	public void removeAllElementAtStartAndInMiddle() {
		// Each case puts the first match at offset zero or after other content, and every a is
		// removed.
		assertEquals("<b>x</b>", mXml.removeAllElement("<a>1</a><a>2</a><b>x</b>", "a").toString());
		assertEquals("<b>x</b><c>y</c>", mXml.removeAllElement("<b>x</b><a>1</a><a>2</a><c>y</c>", "a").toString());
	}

	@Test
	public void updateElementAtStartAndInMiddle() {
		// Only the matching element's content changes, and the element keeps its place.
		assertEquals("<a>9</a><b>x</b>", mXml.updateElement("<a>1</a><b>x</b>", "a", "9").toString());
		assertEquals("<b>x</b><a>9</a><c>y</c>", mXml.updateElement("<b>x</b><a>1</a><c>y</c>", "a", "9").toString());
	}
}
