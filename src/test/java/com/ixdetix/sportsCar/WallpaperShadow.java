package com.ixdetix.sportsCar;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wallpaper service for the viewer tests (@Config(shadows = WallpaperShadow.class)):
 * Robolectric 4.18.1's own ShadowWallpaperManager names android.app.wallpaper.WallpaperDescription,
 * which the SDK 35 android-all lacks, so WallpaperManager fails to load with it. This one keeps
 * the last bitmap the wallpaper is set to; a test clears it first.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
	static volatile Bitmap bmWallpaper;

	@Implementation
	protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int iWhich) {
		bmWallpaper = fullImage;
		return 1;
	}
}
