package com.ixdetix.sportsCar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * The "More albums" tab: a WebView on the site's page of albums (R.string.webimgrooturlHtml). A
 * link to an album folder under R.string.filter_domain opens GridActivity on that folder, with the
 * bookmark that its "save album" stores; other links load in the WebView.
 */
public class ImageLibrary extends Activity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_library);
		mWebView = findViewById(R.id.web);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String strURL) {
				String strDomain = getResources().getString(R.string.filter_domain);
				// An album is a folder below the site root, e.g. ".../wallpaperhd/roadsters/".
				if (strURL.startsWith(strDomain) && strURL.endsWith("/") && strURL.length() > strDomain.length()) {
					// The album's index is fetched on a worker thread, off the UI thread.
					final String strAlbumURL = strURL;
					new Thread(new Runnable() {
						public void run() {
							openAlbum(strAlbumURL);
						}
					}).start();
					return true;
				}
				return false;
			}
		});
		mWebView.loadUrl(getResources().getString(R.string.webimgrooturlHtml));
	}

	/**
	 * Bookmark entry: "name|||<folder URL>|||<cover>", the cover being the cached path of the
	 * album's first thumbnail under /sdcard/WPViewernew/cache/. The folder URL is what
	 * ImageCategory expects of a web album: it counts the pictures of the cached index.xml below
	 * it, or of index1.xml fetched from it.
	 */
	private void openAlbum(String strURL) {
		String strFolder = strURL.substring(0, strURL.length() - 1);
		String strName = strFolder.substring(strFolder.lastIndexOf("/") + 1);
		String strCover = "";
		List listAlbum = Protocals.getInstance().getCategories(strURL);
		if (listAlbum.size() > 0) {
			Protocals.Album album = (Protocals.Album) listAlbum.get(0);
			strCover = "/sdcard/WPViewernew/cache/" + strURL.substring(Protocals.strHomeRootURL.length()) + album.name;
		}
		final Intent intent = new Intent(this, GridActivity.class);
		intent.putExtra("url", strURL);
		intent.putExtra("bookmark", strName + "|||" + strURL + "|||" + strCover);
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					startActivity(intent);
				}
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.refresh) {
			mWebView.reload();
		}
		return true;
	}
}
