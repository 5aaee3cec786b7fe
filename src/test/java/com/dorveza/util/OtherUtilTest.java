package com.dorveza.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OtherUtilTest {
	Locale mLocale;

	// DecimalFormat takes its decimal separator from the default locale: fix it so the
	// expected "1.00" holds on any machine, and put the machine's back afterwards.
	@Before
	public void setUp() {
		mLocale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(mLocale);
	}

	@Test
	public void formatSpeedAtEachUnitBoundary() {
		assertEquals("1023B/s", OtherUtil.FormatSpeed(1023));
		assertEquals("1KB/s", OtherUtil.FormatSpeed(1024));
		assertEquals("1023KB/s", OtherUtil.FormatSpeed(1024 * 1024 - 1));
		assertEquals("1.00MB/s", OtherUtil.FormatSpeed(1024 * 1024));
	}

	@Test
	public void formatFileSizeAtEachUnitBoundary() {
		assertEquals("1023B", OtherUtil.FormatFileSize(1023));
		assertEquals("1KB", OtherUtil.FormatFileSize(1024));
		assertEquals("1023KB", OtherUtil.FormatFileSize(1024 * 1024 - 1));
		assertEquals("1.00MB", OtherUtil.FormatFileSize(1024 * 1024));
		assertEquals("1.00GB", OtherUtil.FormatFileSize(1024L * 1024 * 1024));
	}
}
