package com.dorveza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReaderLocalFileTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private FileReaderLocalFile open(String strText, int iOnePage, boolean bEnc) throws Exception {
		File file = mTmp.newFile();
		Files.write(file.toPath(), strText.getBytes(StandardCharsets.UTF_8));
		return new FileReaderLocalFile(file.getPath(), iOnePage, "UTF-8", bEnc);
	}

	@Test
	public void nextPreviousJumpAndShortLastPage() throws Exception {
		FileReaderLocalFile reader = open("AAAAAAAAAABBBBBBBBBBCCC", 10, false);
		assertEquals("AAAAAAAAAA", reader.getNextPage());
		assertEquals("BBBBBBBBBB", reader.getNextPage());
		assertEquals("AAAAAAAAAA", reader.getPrePage());
		assertEquals(2, reader.getPageStatus());
		assertEquals("BBBBBBBBBB", reader.getNextPage());
		assertEquals("CCC", reader.getNextPage());
		assertEquals("", reader.getNextPage());
		assertEquals(1, reader.getPageStatus());
		assertEquals("BBBBBBBBBB", reader.getPage(10));
	}

	private String readAll(FileReaderLocalFile reader) {
		StringBuilder sb = new StringBuilder();
		int iPages = 0;
		for (String strPage; !(strPage = reader.getNextPage()).isEmpty(); iPages++) {
			sb.append(strPage);
		}
		assertTrue(iPages > 2);
		return sb.toString();
	}

	@Test
	public void multiByteTextJoinsBackAcrossPageEnds() throws Exception {
		// two-byte characters only: every page of 10 bytes starts with a lead byte
		String strTwo = "ПриветМирДобрыйДень";
		assertEquals(strTwo, readAll(open(strTwo, 10, true)));
		// three-byte characters after two ASCII ones: page 1 cuts one after its second byte,
		// page 2 cuts one after its first byte, and the cut bytes move to the next page
		String strThree = "ab汉字测试文本分页读取";
		assertEquals(strThree, readAll(open(strThree, 10, true)));
		// a last page of a single byte
		assertEquals("AAAAAAAAAABBBBBBBBBBC", readAll(open("AAAAAAAAAABBBBBBBBBBC", 10, true)));
	}
}
