/*
 * Shows the images of one album one at a time, scaled to the screen height inside a horizontal
 * scroller, with prev/next buttons and menu actions to delete the image or set it as wallpaper.
 * initData reads the intent, decides from the base URL whether the album is a local collection,
 * saved images or remote, builds the album list through Protocals and then calls next() to show
 * the starting image. viewImg maps the current entry to a local path with getObjectList and
 * decodes it directly when the file exists; otherwise QueryImgTask starts a MultiDownloadNew and a
 * polling thread that reports percent and completion to MyHandler on the UI thread. mBitmap holds
 * the full decoded image and is shared by display, scroll offset, wallpaper composition and the
 * save result.
 */
package com.ixdetix.ggappleappleapple;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImgSaveAsActivity extends BaseImgActivity {
	
	/**
	 * Reloaded on each onCreate and replayed every time a new image is set on imgView.
	 */
	public static Animation myAnimation;
	
	/**
	 * Set by initData to the external cache when storage is mounted, otherwise to an internal data
	 * folder.
	 */
	private static String mPath;
	
	private String strAlbumName;
	private int iAlbumnum;
	private String strImgUrl;
	/**
	 * Entries of the current album; iImgPos indexes it and iAlbumnum mirrors its size, including
	 * the decrement after a delete.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Filled by initData with exactly two entries, the root prefix and then the base URL, so
	 * getRelativePath can take the part of the URL below the root.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";		// Relative folder of the big images
	private Boolean bLocal = false;					// Internet Image or Local Image
	private Boolean bSaved = false;
	private String strLocalRoot = "";				// Local root folder of the images

	private String strBookMark = "";
	private String strFilename;
	private String strFilePath;
	private String strViewingFile;
	private ProgressBar progressBar;
	private TextView txtProgress;

	/**
	 * Index into mDataAlbum of the displayed image; initData stores one less than the intent
	 * position because next() increments before showing.
	 */
	private int iImgPos;
	
	private AdView mAdView;

	private static final int NOTIFY_CHANGED		= 0;
	private static final int SHOW_PROGRESS 		= 1;
	private static final int DISMISS_PROGRESS 	= 2;
	/**
	 * The value 3 matches MyHandler.DISMISS_PROGRESSBAR, so sending this constant to myHandler
	 * hides the progress views.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * Request code matched in onActivityResult before the returned folder is used.
	 */
	private static final int REQUEST_SAVE = 1;
	private ProgressDialog mProgressDialog = null;
	private Bitmap mBitmap = null;
	private Bitmap mBitmapTmp = null;

	private final static int BUFFERSIZE = 1024;
	
	public static final int LARGE_SCREEN_WIDTH	= 480;
	public static final int LARGE_SCREEN_HEIGHT	= 800;	
	public static final int NORMAL_SCREEN_WIDTH	= 320;
	public static final int NORMAL_SCREEN_HEIGHT= 480;	

	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;
	private HorizontalScrollView mhsv;
	
	private int iDownloadSize;
	private int iFileSize;
	
	private static final String TAG = "ImgSaveAsActivity";
	
	/**
	 * initView must run before initData, because initData ends in next() and viewImg, which use
	 * imgView, the buttons and the scroller.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.image);

		// Load animations
		myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

		initView();
		initData();
	}

	/**
	 * Returns the last entry with as many leading characters removed as the first entry has;
	 * contents are not compared, so the last entry must be at least as long as the first. Example:
	 * first "/sdcard/WPViewernew/myimage/", last "/sdcard/WPViewernew/myimage/a/b/" gives "a/b/".
	 * A list of zero or one entries gives "".
	 */
	private String getRelativePath(List<String> urlList) {
		String relativePath = "";
		if (urlList.size() <= 1) {
			return relativePath;
		}
		
		String strFirst = urlList.get(0);
		String strLast = urlList.get(urlList.size()-1);
		
		relativePath = strLast.substring(strFirst.length());
		
		return relativePath;
	}
	
	private void  dismissProgress(){
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the text to 0% so a new download never starts from the previous percentage.
	 */
	private void  showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	/**
	 * Expects the extras album_name, image_pos, base_url and bookmark; base_url must be present,
	 * since indexOf is called on it straight away.
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		GenUtil.systemPrint("initData: album_name=" + stralbumname);
		
		// Example: image_pos 3 stores 2, and next() raises it to 3; the default 0 stores -1, which
		// next() turns into the first entry.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos-1;
		GenUtil.systemPrint("initData: image_pos=" + iImgPos);
		
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");
		
		// Collection folder: files are local and sit under strLocalRoot plus the relative path.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		} else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			bLocal = true;	
			bSaved = true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		} else {
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://wallpapers.example/wallpaperhd/");
		}

		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
		
		strFilename = stralbumname;
		String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
		// The album list is derived from the base URL; its size decides button visibility and the
		// clamping in next().
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");	// Local root path
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		
		// Shows the starting image, or finishes the activity at once if the album is empty.
		next();
	}

	/**
	 * Looks up the views, wires prev/next to the index handlers, attaches a banner ad to the
	 * adview layout and shows a usage tip.
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if(imgView == null)
		{
			GenUtil.systemPrintln("imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prev();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});

		// Create the adView
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);

		layout.addView(mAdView);

		mAdView.loadAd(new AdRequest());

		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);

		// Duration 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, 1);
		toast.show();
	}

	/**
	 * Hides both buttons for albums of one image or none, hides prev on the first image and next
	 * on the last; 8 and 0 are View.GONE and View.VISIBLE.
	 */
	private void reajustbtn()
	{
		int iGone = 8;
		int iVisible = 0;
		if( iAlbumnum <= 1)
		{			
			btnPrev.setVisibility(iGone);
			btnNext.setVisibility(iGone);
		}else
		{
			if( iImgPos <= 0)
			{
				btnPrev.setVisibility(iGone);
				btnNext.setVisibility(iVisible);
			}else if( iImgPos >= iAlbumnum -1)
			{
				btnPrev.setVisibility(iVisible);
				btnNext.setVisibility(iGone);
			}else
			{
				btnPrev.setVisibility(iVisible);
				btnNext.setVisibility(iVisible);
			}
			
			GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
	}
	/**
	 * An empty album ends the activity with RESULT_OK. Otherwise the index moves forward and is
	 * clamped to the last entry, so pressing next on the last image shows it again.
	 */
	private void next() {
		
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
		Log.v("ming", "this.iImgPos = " + iImgPos);
		if( mDataAlbum.size() == 0)
		{
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}else
		{
			iImgPos++;
			if(iImgPos >= mDataAlbum.size())
			{
				iImgPos = mDataAlbum.size() -1; 
			}
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size());
			Log.v("ming", "this.iImgPos = " + iImgPos);
			viewImg(iImgPos);
		}
	}
	
	/**
	 * Shows the entry at the field iImgPos. When the local file exists it is decoded and scaled at
	 * once; otherwise a QueryImgTask downloads it and MyHandler sets the image later.
	 */
	public void viewImg(int iPos) {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFile = "";

		Boolean bConn = true;

		Object []arrObjects = getObjectList(album);
		strLocalFile = (String) arrObjects[1];
		strViewingFile = strLocalFile;
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);

			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);

			// Hides any progress left over from an earlier download, since this image needs none.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth());
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight());
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth());
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight());
		} else {
			if (bConn) {		
				// Shows progress and sets bDownloading, which both the polling thread and the
				// percent handler check.
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString( R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
				toast.show();
			}
		}

		// Runs on both paths; after a download starts, mBitmap still holds the previous image, so
		// NOTIFY_DATA repeats the scroll adjustment once the new file is decoded.
		reajustbtn();
		redjustImgPos();	
	}
	/**
	 * Keeps the aspect ratio by deriving the width from the height ratio in float arithmetic.
	 * Example: 1920x1080 to height 800 gives 800*1920/1080 = 1422.2, truncated to 1422. A bitmap
	 * already at the target height is returned unchanged.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
		int iHeightFrom = bmFrom.getHeight();
		int iWidthFrom = bmFrom.getWidth();
		int iWidth = 0;
		Bitmap bmResize = null;
		
		if (iHeightFrom != iHeightTo) {
			if (iHeightFrom > 0) {
				iWidth = (int) ((float)iHeightTo * iWidthFrom / iHeightFrom);
			}
			bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeightTo, true);
			bmFrom = bmResize;
		}
		
		return bmFrom;
	}
	/**
	 * On screens at least normal size, scrolls to the offset computed by getOffsetX for a
	 * 960-pixel standard width; smaller screens scroll by one screen width.
	 */
	private void redjustImgPos()
	{		
		if(isLargeScreen() || isNormalScreen() )
		{
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		}else
		{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo( iScreenWidth, 0);
		}
	}
	/**
	 * Has no lower bound; it relies on reajustbtn hiding the prev button at index 0.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * Returns {remote URL, local path, download thread count, thumbnail name}; QueryImgTask reads
	 * this order and only the remote case fills all four. Removing "sm_" maps a thumbnail name to
	 * its full-size file, e.g. "sm_a.jpg" to "a.jpg"; every occurrence is removed.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object []arrObjects = new Object[4];

		String strBigName = album.name.replace("sm_", "");
		
		if (bLocal) {
			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			} else {
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);

		return arrObjects;
	}
	
	
    // Handle the message
    class MyHandler extends Handler{
        /**
         * Created as a field at activity construction, so it runs on the main thread and lets the
         * task and polling thread update views. Its codes 1 to 8 overlap the outer class's
         * constants.
         */
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DOWNLOAD_PERCENT = 4; 
    	private static final String REMOTE_VERSION = "remote_version";
    	private static final String INFO = "info";

    	private static final int DISMISS_PROGRESSBAR = 3;
    	private static final int SHOW_PROGRESSBAR = 2;
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
        
            // A completion for a file other than strViewingFile is dropped, so a late download
            // cannot replace the image the user moved to. A null name passes this check.
            case NOTIFY_DATA:
            	String strImgName = (String)msg.obj;
            	if (strImgName != null && !strImgName.equals(strViewingFile)) {
            		break;
            	}
            	GenUtil.systemPrintln("Download ended: " + strImgName);
            	mBitmap = BitmapFactory.decodeFile(strImgName);
            	imgView.setImageBitmap(mBitmap);
            	imgView.startAnimation(myAnimation);

            	dismissProgress();    	
            	redjustImgPos();
                break;

			case SHOW_PROGRESSBAR:
				showProgress();
				break;

			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
				
			// Percent updates arriving after bDownloading was cleared are ignored.
			case SHOW_DOWNLOAD_PERCENT:
				if(bDownloading)
					txtProgress.setText((String)(msg.obj));
				break;

			// Shows the INFO string from the message bundle; both buttons only dismiss the dialog.
			case SHOW_MSG:
				 Bundle bundle = msg.getData();
	                if (bundle != null) {
	                	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this)
	            		.setTitle("Message:")
	            		.setIcon(R.drawable.toast_warnning);
	            		 
	            		
	            		alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
	             
	            		 
	                    alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            }
	                    });
	             
	            		 
	                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int which) {
	                            }
	                    }).show();
	                }
                break;
            }
            
            // Reached after every case, including unknown codes such as the -1 sent on
            // interruption.
            super.handleMessage(msg);
        }

        private void showMyDialog(){
            sendEmptyMessage(MyHandler.SHOW_DIALOG);
        }
        
        private void dismissMyDialog(){
            sendEmptyMessage(MyHandler.DISMISS_DIALOG);
        }

        private void notifyDataSetChanged(){
        	Message localMessage = new Message();
        	localMessage.what = MyHandler.NOTIFY_DATA;
        	sendMessage(localMessage);
        }
    
    }

	private MyHandler myHandler = new MyHandler();
	private boolean bclickable = true;
	private boolean bDownloading = true;
	private boolean bDownloadSuccess = true;

	/**
	 * Raw-typed task that receives the getObjectList array as its params.
	 */
	class QueryImgTask extends AsyncTask {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	    protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	    }

	    protected void onProgressUpdate(int iPercent) {
	    	Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m, 0);
	    }

		/**
		 * Returns as soon as the download and its polling thread are started; completion is
		 * reported only through myHandler. An existing file is announced right away and the
		 * progress is dismissed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			String bookFolderTMP = "";	
			File file = new File((String)params[1]);
			Boolean bResult;

			if (file.exists()) {
				Message m = new Message();
				m.obj = (String)params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				bResult = true;
			} else {
				int startThread = 0;
				GenUtil.systemPrint("In downloading...");
				bookFolderTMP = "/sdcard/WPViewernew/tmp/";
				// The thread count travels as a string in slot 2, "1" for remote images.
				startThread = Integer.parseInt((String)params[2]);
				GenUtil.systemPrint((String)params[0]);
				GenUtil.systemPrint((String)params[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage = (String)params[1];

				// Downloads params[0] into params[1], staging data in the tmp folder.
				final MultiDownloadNew multiDownload = 
						new MultiDownloadNew(startThread,(String)params[0],(String)params[1],bookFolderTMP );
				multiDownload.start();


				Thread tdDownload = new Thread(new Runnable(){
		
					public void run() {
						long currData = 0;
						long lastdata = 0;
						
						Message m = null;
						
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms and posts the percentage until the download reaches
						// 100 or bDownloading is cleared, e.g. by onDestroy.
						while (multiDownload.getPercntInt() < 100 && bDownloading) {
							try {
								Thread.sleep(200);
								
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								
								m = new Message();
								m.obj = multiDownload.getPercntInt()+"%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);

								
							} catch (InterruptedException e) {
								m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
	
						m = new Message();
						// Only a finished download while bDownloading is still set posts the file
						// path; any other exit just hides the progress.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}});
				tdDownload.start();	

				bResult = true;
			} 

			return bResult;
		}
	}

	/**
	 * For REQUEST_SAVE with RESULT_OK, M_DIR gives the target folder and mBitmap is written there
	 * as a JPEG at quality 100, named after the album. Any other result leaves strFilePath null,
	 * so nothing is written, and all exceptions are swallowed.
	 */
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
		
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestcode + ", resultcode=" + resultcode);
		
		String strDir = "";
		File file;
		strFilePath = null;
	     switch (requestcode) {  
         case REQUEST_SAVE:  
			if (resultcode == RESULT_OK) {
		         strDir = data.getStringExtra("M_DIR");
		         strFilePath = strDir;
			}			
	        break; 
	     }

		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null) {
					// Plain concatenation, so the returned folder must end with a separator, e.g.
					// "/sdcard/x/" plus the name.
					strDir = strDir + strFilename;
					file = new File(strDir);
					FileOutputStream fos = new FileOutputStream(file);

					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						Intent intent = new Intent("");
						Uri localUri = Uri.fromFile(file);
						intent.setData(localUri);
						sendBroadcast(intent);
					}
					
					fos.close();
				}
			}
		} catch (Exception e) {
		}
	} 

	/**
	 * Clearing bDownloading stops the polling loop within one 200 ms sleep and stops percent
	 * updates on screen.
	 */
	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * finish() is called on back, but the key still goes on to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * MENU processing
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Delete removes the file and the list entry, then lowers the count and index so that next()
	 * raises the index again. Example: with 5 images, deleting index 2 leaves 4 and shows the
	 * former index 3 at index 2; deleting the last shows the new last, and deleting the only image
	 * finishes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.set_wallpaper_save_as:
			setWallpaperFun();
			break;


		case R.id.delete_save_as:
			deleteImg(iImgPos);
			mDataAlbum.remove(iImgPos);
			iAlbumnum --;
			iImgPos--;
			
			next();
			break;
		default:
		}

		return true;
	}

	/**
	 * Deletes the full-size file at the current index and its "sm_" thumbnail in the myimage
	 * folder.
	 */
	public void deleteImg(int iPos) {
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object []arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
		
		GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
		strLocalFile = "/sdcard/WPViewernew/myimage/" + "sm_" + strFileName;
		GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
		FileUtil.delFile(strLocalFile);
	}

	/**
	 * Appends strBookMark under the "bookmark" element of the collection's bookmark.xml.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows a modal progress dialog while a background thread composes the wallpaper bitmap from
	 * mBitmap and sets it; the dialog is dismissed once that thread finishes or an IOException is
	 * caught.
	 */
	public void setWallpaperFun() {

		mProgressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title), getResources()
						.getString(R.string.txt_setWallpaper_body), true);

		new Thread(new Runnable() {
			public void run() {
				try {
					mBitmapTmp = combinHImageS2B( mBitmap);
					setWallpaper(mBitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mProgressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Copies the current full-size image and its thumbnail into the myimage folder, naming them
	 * from the relative path with slashes turned into underscores. Example: relative path "a/b/"
	 * and file "c.jpg" give "a_b_c.jpg" and "sm_a_b_c.jpg". strRelativePath must not be empty,
	 * since its last character is cut off. An existing target is left alone and only a message is
	 * shown.
	 */
	public void saveWallpaperFun() {

		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object []arrObjects = getObjectList(album);
		String strLocalFilePath = (String) arrObjects[1];
		
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/","_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString;
		// copy file when file not exist!
		if (FileUtil.fileExist(strDestFilePath)) {
		// show message for exist file!
			msgString = getResources().getString(
					R.string.txt_image_save_exist);
		} else {
		// show message and copy it!
			msgString = getResources().getString(
					R.string.txt_image_save);
				try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
				strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
				GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
				GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
				try {
					FileUtil.copyFile(strLocalFilePath, strDestFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		GenUtil.systemPrint("msgString = " + msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
		toast.show();
	}
	
	/**
	 * Fits the bitmap inside the display metrics with getResizeScale, scaling without filtering
	 * only when the size changes.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int []iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		// No need to compress
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return resizeBmp;
	}
	
	/**
	 * Leaves images that already fit unchanged; otherwise it scales by the larger of the two
	 * overflow ratios so both sides fit. Example: 1600x1200 on 480x800 gives ratios 3.33 and 1.5,
	 * so the width limits the result to 480x360.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int []iSize = {iWImg, iHImg};

		// no need to resize
		if (iWImg <= iWPhone && iHImg <= iHPhone)
			return iSize;
		if (iWImg <= iWPhone && iHImg <= iHPhone)
			return iSize;

		double dRatioW = (double) iWImg / iWPhone;
		double dRatioH = (double) iHImg / iHPhone;
		if (dRatioH > dRatioW) {
			iSize[0] = (int) (iWImg * ((double)iHPhone / iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double)iWPhone / iWImg));
		}

		return iSize;
	}

	/**
	 * Passes the stream straight to the framework's setWallpaper.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);

	}
	
	/**
	 * Asks whether to leave; confirming finishes with RESULT_OK and cancelling only closes the
	 * dialog.
	 */
	public void goMoreImg() {
		
		new AlertDialog.Builder(this).setTitle(
						
				getResources().getString(R.string.txt_lastimg_title)).setMessage(
						
						getResources().getString(R.string.txt_lastimg_body)).setIcon(
						R.drawable.icon).setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {

						Intent intent = new Intent();

						setResult(RESULT_OK, intent);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {

					}
				}).show();
	}
	
	/**
	 * False only when the display is below 480x800 in either orientation. Example: 480x854 is
	 * large, 320x480 is not.
	 */
	public boolean isLargeScreen()
	{
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + localDisplayMetrics.density);
		
		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT) ||
			(iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH)) {
				return false;
		} else {
				return true;
		}
	}
	
	/**
	 * Same test against 320x480: 240x320 is not normal, while 320x480 is.
	 */
	public boolean isNormalScreen()
	{
		int iScreenWidth;
		int iScreenHeight;
		
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		iScreenWidth = localDisplayMetrics.widthPixels;
		iScreenHeight = localDisplayMetrics.heightPixels;
		
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT) ||
			(iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH)) {
				return false;
		} else {
				return true;
		}
	}
	
	/**
	 * Writes the bitmap as PNG at quality 100, creating missing parent folders first; if the file
	 * cannot be opened it logs and returns without writing.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);  
        if (!file.getParentFile().exists()) {   
			file.getParentFile().mkdirs();  
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}  
        }  

	    FileOutputStream fos = null;  
	    try {  
	        fos = new FileOutputStream(file);  
	    } catch (Exception e) {  
	        e.printStackTrace();
	        return;
	
	    }  
	    
	    bm.compress(Bitmap.CompressFormat.PNG, 100, fos); 
	    try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For images under 800 pixels high, builds a white canvas twice the screen width and draws
	 * three slices: the image's right part at the left margin, the whole image in the centre and
	 * its left part at the right margin. Large screens first stretch the image to the screen size;
	 * others draw it unscaled, and screens below normal use a 240x320 slot. Example: screen width
	 * 480 gives a 960 canvas, fLeft 240, the centre image at 240..720 and 240-wide side strips.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {
				Bitmap bmScale;

				// X offset setting
		        float fXWidth = iScreenWidth;
		        float fYHeight = iScreenHeight;
		        float fLeft = (float)(ivWidth - fXWidth) / 2;
		        
		        bmScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
			    Rect rtSrc = new Rect(bmScale.getWidth() - Math.round(fLeft), 0,
										iScreenWidth, iScreenHeight);
			    RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						   Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
			    canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
			} else {
				// Width offset setting
		        float fXWidth = iScreenWidth;
		        float fYHeight = iScreenHeight;
		        if (!isNormalScreen()) {
		        	fXWidth = 240;
		        	fYHeight = 320;
		        	GenUtil.systemPrintln("S ");
		        } else {
		        	GenUtil.systemPrintln("N ");
		        }
		    	GenUtil.systemPrintln("fXWidth = " + fXWidth);
		    	GenUtil.systemPrintln("fYHeight = " + fYHeight);
		        float fLeft = (float)(ivWidth - fXWidth) / 2;
		        Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0,
											bmBackground.getWidth(), bmBackground.getHeight());
			    RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
										Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
		        canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);				
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Stretches the whole source to exactly the given size, ignoring its aspect ratio, into an
	 * RGB_565 bitmap without alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
	    Rect rtSrc = new Rect(0, 0,
	    							bmSrc.getWidth(), bmSrc.getHeight());
	    Rect rtDst = new Rect(0, 0,
	    							iWidth, iHeight);
	    canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);				
		canvas.restore();
		
		return bmScale;
	}
	
	/**
	 * Horizontal scroll offset for an image scaled to the given standard size;
	 * falls back to a quarter of the standard width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		// Example with standard 960x800: a 1920x1080 image has ratio 0.5625 < 0.833, so its width
		// fitted to height 800 is 1422 and the offset is (1422-960)/2 = 231. A proportionally
		// taller image gets width 960, no excess, and the quarter fallback of 240, as does a null
		// bitmap through the caught exception.
		try {
			int iInimgWidth = bInimg.getWidth();
			int iInimgHeight = bInimg.getHeight();
			int iImgWidth = 0;
			int iImgHeight = 0;

			float fRatioI = (float) iInimgHeight / iInimgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			if (fRatioI < fRatioS) {//scale up height
				iImgWidth = iInimgWidth * iStardHeight / iInimgHeight;
			} else {//scale up width
				iImgWidth = iStardWidth;
				iImgHeight = iInimgHeight * iStardWidth / iInimgWidth;
			}

			if (iImgWidth > iStardWidth) {
				int iOffsetX = (iImgWidth - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
				return iOffsetX;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return iStardWidth / 4;
	}

	/**
	 * Large screens get the input back unchanged. Otherwise it returns a black canvas twice the
	 * slot width by the screen height, filled by stretching the whole image to that size, e.g.
	 * 640x480 on a 320x480 screen.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

			if (!isLargeScreen()) {
				// Width offset setting
		        float fXWidth = iScreenWidth;
		        float fYHeight = iScreenHeight;
		        if (!isNormalScreen()) {
		        	fXWidth = 240;
		        	fYHeight = 320;
		        	GenUtil.systemPrintln("S ");
		        }

			    int ivWidth = (int)fXWidth * 2;
				float fRatioI = (float) iImgHeight / iImgWidth;
				float fRatioS = (float) fYHeight / ivWidth;
				int iScaleH;
				int iScaleW;
				if (fRatioI < fRatioS) {//scale up height
					iScaleH = (int)fYHeight;
					iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
				}

				else {//scale up width
					iScaleW = ivWidth;
					iScaleH = iImgHeight * ivWidth / iImgWidth;
				}
				Log.v("zxl", "ivWidth = " + ivWidth);
		        Log.v("zxl", "iScreenHeight = " + iScreenHeight);
		        
				Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.BLACK);				

				Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);

				int iOffsetX = 0;
				int iOffsetY = 0;

				if(iScaleW - ivWidth > 0)
				{
					iOffsetX = (iScaleW - ivWidth)/2;
				}
				if(iScaleH - iScreenHeight > 0)
				{
					iOffsetY = (iScaleH - iScreenHeight)/2;
				}
				
				
				canvas.drawBitmap(bmScale, 0, 0, null);

				canvas.save(Canvas.ALL_SAVE_FLAG);				
				canvas.restore();
				bmBackground = bm;
			}
		return bmBackground;
	}
	
	/**
	 * Scales the image to cover a canvas twice the slot width while keeping its aspect ratio, then
	 * centres it by drawing at negative offsets on a white canvas. Example: 1000x500 on a 320x480
	 * screen gives a 640 canvas, ratio 0.5 < 0.75, a scale to 960x480 and offset X (960-640)/2 =
	 * 160.
	 */
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

			if (!isLargeScreen()) {
				// Width offset setting
		        float fXWidth = iScreenWidth;
		        float fYHeight = iScreenHeight;
		        if (!isNormalScreen()) {
		        	fXWidth = 240;
		        	fYHeight = 320;
		        	GenUtil.systemPrintln("S ");
		        }

			    int ivWidth = (int)fXWidth * 2;
				float fRatioI = (float) iImgHeight / iImgWidth;
				float fRatioS = (float) fYHeight / ivWidth;
				int iScaleH;
				int iScaleW;
				if (fRatioI < fRatioS) {//scale up height
					iScaleH = (int)fYHeight;
					iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
				}

				else {//scale up width
					iScaleW = ivWidth;
					iScaleH = iImgHeight * ivWidth / iImgWidth;
				}
				

				Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

				Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.WHITE);

				int iOffsetX = 0;
				int iOffsetY = 0;

				if(iScaleW - ivWidth > 0)
				{
					iOffsetX = (iScaleW - ivWidth)/2;
				}
				if(iScaleH - iScreenHeight > 0)
				{
					iOffsetY = (iScaleH - iScreenHeight)/2;
				}
				
				
				// Negative offsets shift the scaled image so that its overflow is cropped equally
				// on both sides.
				canvas.drawBitmap(bmScale, -iOffsetX, -iOffsetY, null);

				canvas.save(Canvas.ALL_SAVE_FLAG);				
				canvas.restore();
				bmBackground = bm;
			}
		return bmBackground;
	}
}
