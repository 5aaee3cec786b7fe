package com.ixdetix.sportsCar;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the album screens: keeps the display's size in iScreenWidth and iScreenHeight, set in
 * onCreate before a subclass uses them, and offers fullScreen, which must be called before
 * setContentView.
 */
public class BaseImgActivity extends Activity {
	protected int iScreenWidth;
	protected int iScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iScreenWidth = dm.widthPixels;
		iScreenHeight = dm.heightPixels;
	}

	protected void fullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
