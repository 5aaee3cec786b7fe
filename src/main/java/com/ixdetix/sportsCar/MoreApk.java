/*
 * Shows one web page in a WebView and reloads it from the options menu. ImageLibrary uses the same
 * menu resource, but here no link is intercepted.
 */
package com.ixdetix.sportsCar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The "Best apps" tab: a WebView on the site's apps page (R.string.appurl), with a refresh menu.
 */
public class MoreApk extends Activity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_app);
		mWebView = findViewById(R.id.wv_page);
		// A plain WebViewClient makes links load inside this WebView instead of being handed to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getResources().getString(R.string.appurl));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// True is returned for every item, so the menu event counts as handled even when the item
		// is not refresh.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.refresh) {
			mWebView.reload();
		}
		return true;
	}
}
