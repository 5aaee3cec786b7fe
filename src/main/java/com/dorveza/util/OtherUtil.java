/*
 * Turns byte counts into short readable strings with 1024-based units, for speeds and for file
 * sizes.
 */
package com.dorveza.util;

import java.text.DecimalFormat;

public class OtherUtil {
	public static String FormatSpeed(long speedInBytePerSec) {
		
		long iSpeed = speedInBytePerSec;
		
		if (iSpeed < 1024) {
			return iSpeed + "B/s";
		}
		// Below 1 MiB the value is whole kilobytes, truncated, so 1536 gives "1KB/s"; above that
		// it has two decimals, so 1572864 gives "1.50MB/s".
		if (iSpeed < 1024 * 1024) {
			iSpeed = iSpeed / 1024;
			return iSpeed + "KB/s";
		}
		DecimalFormat formatter = new DecimalFormat("0.00");
		double fSpeed = iSpeed / (1024.0 * 1024.0);
		return formatter.format(fSpeed) + "MB/s";
	}
	
	public static String FormatFileSize(long fileSizeInByte) {
		
		long iSize = fileSizeInByte;
		DecimalFormat formatter = new DecimalFormat("0.00");
		
		if (iSize < 1024) {
			return iSize + "B";
		}
		if (iSize < 1024 * 1024) {
			iSize = iSize / 1024;
			return iSize + "KB";
		}
		// 1024 * 1024 * 1024 still fits in an int, so the GB threshold is exact.
		if (iSize < 1024 * 1024 * 1024) {
			double fSize = iSize / (1024.0 * 1024.0);
			return formatter.format(fSize) + "MB";
		}
		double fSize = iSize / (1024.0 * 1024.0 * 1024.0);
		return formatter.format(fSize) + "GB";

	}
}
