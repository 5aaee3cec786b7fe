/*
 * Runs Download and MultiDownloadNew against a StubSite that serves stubs/site. The http.proxyHost
 * and http.proxyPort system properties point at localhost, so requests for strURL reach the local
 * site. Each test compares the result with the served file's bytes or checks that a failing
 * download returns.
 */
package com.dorveza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubsite.StubSite;

/**
 * Download and MultiDownloadNew against the stand-in site, reached as the HTTP proxy.
 */
public class DownloadTest {
	private static final String strURL = "http://www.wallpapers.example/wallpaperhd/roadsters/roadster1.jpg";
	private static final File fServed = new File("stubs/site/wallpaperhd/roadsters/roadster1.jpg");

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private StubSite mSite;
	private String strOldHost;
	private String strOldPort;

	@Before
	public void startSite() throws Exception {
		mSite = StubSite.start(new File("stubs/site"));
		// The old values are read before they are overwritten so that stopSite can put them back
		// for later tests.
		strOldHost = System.getProperty("http.proxyHost");
		strOldPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + mSite.getPort());
	}

	@After
	public void stopSite() {
		mSite.stop();
		restore("http.proxyHost", strOldHost);
		restore("http.proxyPort", strOldPort);
	}

	private static void restore(String strKey, String strValue) {
		// A property that had no value is cleared, because System.setProperty rejects a null
		// value.
		if (strValue == null)
			System.clearProperty(strKey);
		else
			System.setProperty(strKey, strValue);
	}

	@Test
	public void downloadFetchesWholeFile() throws Exception {
		String strDest = mTmp.getRoot() + "/out/roadster1.jpg";
		// run is called directly, so the download finishes on the test thread before the bytes are
		// compared. The test does not make the out folder itself.
		new Download(0, strURL, strDest).run();
		assertArrayEquals(Files.readAllBytes(fServed.toPath()), Files.readAllBytes(new File(strDest).toPath()));
	}

	@Test
	public void multiDownloadJoinsThreeRanges() throws Exception {
		File fTmpDir = mTmp.newFolder("tmp");
		String strDest = mTmp.getRoot() + "/out/roadster1.jpg";
		MultiDownloadNew multiDownload = new MultiDownloadNew(3, strURL, strDest, fTmpDir + "/");
		// start runs on another thread. The loop polls every 100 ms for up to 20 s, and the assert
		// fails if the download never reached 100.
		multiDownload.start();
		long lDeadline = System.currentTimeMillis() + 20000;
		while (multiDownload.getPercntInt() < 100 && System.currentTimeMillis() < lDeadline)
			Thread.sleep(100);
		assertEquals(100, multiDownload.getPercntInt());
		assertArrayEquals(Files.readAllBytes(fServed.toPath()), Files.readAllBytes(new File(strDest).toPath()));
		// Once the ranges are joined, their part files must be gone from the temporary folder.
		assertTrue(fTmpDir.list().length == 0);
	}

	@Test(timeout = 20000)
	public void multiDownloadEndsWhenTheSiteIsDown() {
		// The site is stopped before run, so run must give up and return. The timeout turns a hang
		// into a failure.
		mSite.stop();
		new MultiDownloadNew(1, strURL, mTmp.getRoot() + "/out/roadster1.jpg", mTmp.getRoot() + "/tmp/").run();
	}

	@Test(timeout = 20000)
	public void multiDownloadEndsBelowFullWhenItsPartsGiveUp() {
		MultiDownloadNew multiDownload = new MultiDownloadNew(2, strURL, mTmp.getRoot() + "/out/roadster1.jpg", mTmp.getRoot() + "/tmp/");
		// The site is stopped after construction but before run, so every part fails and the
		// percentage stays below 100.
		mSite.stop();
		multiDownload.run();
		assertTrue(multiDownload.getPercntInt() < 100);
	}

	@Test(timeout = 20000)
	public void multiDownloadOfAFileTheSiteLacksWritesNothing() {
		String strDest = mTmp.getRoot() + "/out/missing.jpg";
		// replace turns the URL into .../roadsters/missing.jpg, which stubs/site does not hold.
		MultiDownloadNew multiDownload = new MultiDownloadNew(1, strURL.replace("roadster1", "missing"), strDest, mTmp.getRoot() + "/tmp/");
		multiDownload.run();
		assertTrue(multiDownload.getPercntInt() < 100);
		assertFalse(new File(strDest).exists());
	}
}
