/*
 * Shows one image from an album at a time inside a horizontal scroller and steps through the
 * album's entries with the prev and next buttons. initData reads the intent to decide whether the
 * album is a local collection, the saved-images folder or a web album. It then builds the relative
 * path and entry list and calls next(), which moves iImgPos from its decremented start onto the
 * requested entry. viewImg either decodes a cached file directly or starts QueryImgTask, whose
 * background download and polling threads never touch views and only post what-codes to myHandler,
 * which updates the image, progress widgets and scroll offset. The options menu sets a widened
 * copy of mBitmap as wallpaper on a worker thread or deletes the current full-size and "sm_" file
 * pair.
 */
package com.ixdetix.nailArt;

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

/**
 * All navigation, download, delete and save code reads the current entry through iImgPos into
 * mDataAlbum, so that index must stay within the list whenever viewImg, deleteImg or
 * saveWallpaperFun runs.
 */
public class ImgSaveAsActivity extends BaseImgActivity {

    /**
     * Created as a field initializer while the activity is constructed, so its messages are
     * handled on the thread that built the activity, where touching views is allowed.
     * handleMessage switches on literal what values rather than on the named constants below.
     */
    class MyHandler extends Handler {

        /**
         * The named codes are not all the values handleMessage reacts to: 7 and 6 have no case, so
         * messages carrying them go to the default branch and change nothing.
         */
        private static final int DISMISS_DIALOG = 7;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final String INFO = "info";
        private static final int NOTIFY_DATA = 1;
        private static final String REMOTE_VERSION = "remote_version";
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_MSG = 8;
        private static final int SHOW_PROGRESSBAR = 2;

        private void dismissMyDialog() {
            sendEmptyMessage(7);
        }

        /**
         * Sends code 1 with no obj attached, while case 1 reads obj as the path of the file to
         * decode.
         */
        private void notifyDataSetChanged() {
            Message localMessage = new Message();
            localMessage.what = 1;
            sendMessage(localMessage);
        }

        private void showMyDialog() {
            sendEmptyMessage(6);
        }

        public void handleMessage(Message message) {
            switch (message.what) {
            case 1:
                // For code 1, obj carries the full path of the finished or already cached image
                // file.
                String strImgName = (String) message.obj;
                GenUtil.systemPrintln("Download ended: " + strImgName);
                // Decodes the full-size file into mBitmap without rescaling it to screen height as
                // viewImg does, and mBitmap is what the offset, save and wallpaper code later
                // read.
                mBitmap = BitmapFactory.decodeFile(strImgName);
                imgView.setImageBitmap(mBitmap);
                imgView.startAnimation(myAnimation);
                dismissProgress();
                // Runs after mBitmap is replaced so getOffsetX measures the newly decoded image,
                // not the one shown before.
                redjustImgPos();
                break;
            case 2:
                showProgress();
                break;
            case 3:
                dismissProgress();
                break;
            case 4:
                // Percent text is written only while bDownloading is set, so progress messages
                // still queued after a download stops cannot overwrite the display.
                if (bDownloading)
                    txtProgress.setText((String) message.obj);
                break;
            case 8:
                Bundle bundle = message.getData();
                if (bundle != null) {
                    // Code 8 carries its text in the message Bundle under the "info" key rather
                    // than in obj, and nothing is shown when no Bundle is attached.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                            ImgSaveAsActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
                    alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
                    // Both buttons have empty listeners; pressing either only closes the dialog.
                    alertBuilder = alertBuilder.setPositiveButton("Never show",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
                break;
            default:
                break;
            }
            super.handleMessage(message);
        }
    }

    /**
     * Raw AsyncTask started by viewImg with the four-element array from getObjectList: [0] remote
     * URL, [1] local file path, [2] thread count as a string, [3] the album entry name.
     * doInBackground returns right after starting the download, so completion is reported by the
     * polling thread it starts, not by the task finishing.
     */
    class QueryImgTask extends AsyncTask {

        private final int iSeq = iDownloadSeq;

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String strtxt) {
            myHandler.sendEmptyMessage(1);
        }

        protected void onProgressUpdate(int iPercent) {
            Message m = new Message();
            m.what = 6;
            // Formats the percent as text such as "42%", the same form the polling thread sends
            // for code 4.
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);
        }

        /**
         * Checks arrParams[1] first: when the target file already exists no network work is done
         * and the handler is told to show it at once.
         */
        protected Object doInBackground(Object arrParams[]) {
            File file = new File((String) arrParams[1]);
            Boolean b;
            if (file.exists()) {
                Message m = new Message();
                m.obj = (String) arrParams[1];
                m.what = 1;
                myHandler.sendMessage(m);
                // Code 1 is queued before code 3, so the image is shown and its offset set before
                // the progress widgets are hidden a second time.
                myHandler.sendEmptyMessage(3);
                b = true;
            } else {
                GenUtil.systemPrint("In downloading...");
                String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
                // The thread count comes from arrParams[2], which getObjectList sets to "1" for
                // web albums.
                int startThread = Integer.parseInt((String) arrParams[2]);
                GenUtil.systemPrint((String) arrParams[0]);
                GenUtil.systemPrint((String) arrParams[1]);
                GenUtil.systemPrint(bookFolderTMP);

                final String strAlbumImage = (String) arrParams[1];
                // Arguments are passed in the order thread count, remote URL, destination path and
                // temp folder.
                final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
                        (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
                multiDownload.start();

                // Polls the download and reports its progress to the handler
                Thread tdDownload = new Thread(new Runnable() {
                    // Polls the running download and reports its percentage as code 4, then
                    // reports the result once the loop ends.
                    public void run() {
                        long lastdata = 0;

                        // Shows the progress widgets before the first poll so "0%" is visible
                        // while nothing has arrived yet.
                        if (iSeq == iDownloadSeq)
                        myHandler.sendEmptyMessage(2);
                        // The loop ends when the download reports 100 percent, when bDownloading
                        // is cleared or when another image is shown; with a 200 ms sleep per
                        // round it posts about five progress updates per second.
                        while (multiDownload.getPercntInt() < 100 && bDownloading && iSeq == iDownloadSeq) {
                            try {
                                Thread.sleep(200L);
                                long currData = multiDownload.getFileDownloadTotal();
                                if (currData != lastdata) {
                                    lastdata = currData;
                                }

                                Message m = new Message();
                                m.obj = multiDownload.getPercntInt() + "%";
                                m.what = 4;
                                if (iSeq == iDownloadSeq)
                                myHandler.sendMessage(m);
                            } catch (InterruptedException e) {
                                Message m1 = new Message();
                                // An interrupted sleep posts what -1, which handleMessage ignores,
                                // and the loop then re-checks its condition rather than stopping.
                                m1.what = -1;
                                myHandler.sendMessage(m1);
                            }
                        }

                        Message m = new Message();
                        // Only a completed download that was not stopped sends code 1 with the
                        // image path so it gets decoded and shown; any other exit sends code 3,
                        // which just hides the progress widgets.
                        if (multiDownload.getPercntInt() == 100 && bDownloading && iSeq == iDownloadSeq) {
                            m.obj = strAlbumImage;
                            m.what = 1;
                        } else {
                            m.what = 3;
                        }
                        // A superseded download posts nothing; the current image's download owns the views.
                        if (iSeq == iDownloadSeq)
                        myHandler.sendMessage(m);
                    }
                });
                tdDownload.start();
                // True is returned in both branches before the download has finished, so this
                // value says nothing about its success.
                b = true;
            }
            return b;
        }
    }

    private static final String TAG = "ImgSaveAsActivity";
    /**
     * Thresholds for isLargeScreen, checked in both orientations; combinHImage also uses the 800
     * value as an image-height limit.
     */
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    /**
     * Thresholds for isNormalScreen, checked in both orientations like the large ones.
     */
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    private static final int REQUEST_SAVE = 1;
    private static final int NOTIFY_CHANGED = 0;
    private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    private static final int BUFFERSIZE = 1024;
	private ImageView imgView;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private boolean bclickable = true;
    private TextView txtProgress;
    private ProgressBar progressBar;
    /**
     * Gates both the polling loop and the code-4 text update; viewImg sets it to true before each
     * download starts.
     */
    private volatile boolean bDownloading = true;
    private volatile int iDownloadSeq = 0;
    private int iFileSize;
    private int iDownloadSize;
    private String strFilePath;
    private String strImgUrl;
    private Bitmap mBitmap = null;
    private String strFilename;
    private String strAlbumName;
    private boolean bDownloadSuccess = true;
    /**
     * Static, so its value is shared across instances; initData picks the cache folder by external
     * storage state.
     */
    private static String mPath;
    /**
     * Entries of the current album as returned by Protocals; iImgPos indexes it, and a delete
     * removes from it in place.
     */
    private List <Protocals.Album> mDataAlbum = new ArrayList();
    /**
     * Holds exactly two strings after initData, a root prefix and then strImgUrl, and serves only
     * to derive strRelativePath.
     */
    private List <String> mDataURLList = new ArrayList();
    /**
     * The part of strImgUrl after the root prefix, ending in a slash, used both to build local
     * paths and to name saved copies.
     */
    private String strRelativePath = "";
    /**
     * Together with bSaved this picks one of three path layouts in getObjectList: web cache, local
     * collection or saved-images folder.
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
    /**
     * Cached album size that drives button visibility; the delete menu item decrements it
     * alongside removing the entry.
     */
    private int iAlbumnum;
    private String strLocalRoot = "";
    private String strBookMark = "";
    private String strPath;

    private ProgressDialog progressDialog = null;
    private Bitmap mBitmapTmp;
  
    /**
     * Static animation loaded in onCreate and replayed each time a new image is placed in imgView.
     */
    public static Animation myAnimation;
    private static boolean mbAdView = true;

    private HorizontalScrollView mhsv;
    /**
     * Current index into mDataAlbum; initData sets it one below the requested position so that
     * next() lands exactly on that position.
     */
    private int iImgPos;
    
	private AdView adView;

    View.OnClickListener mOnClickListener;
    
    private MyHandler myHandler = new MyHandler();

    /**
     * The layout is set before initView looks up views, and the animation is loaded before
     * initData, because initData ends in next(), which can start it right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.image);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        bDownloading = false;
        super.onDestroy();
    }

    /**
     * Returns the last entry with the first entry's length cut off its front, which assumes the
     * last one starts with the first. Example: "/sdcard/WPViewernew/mycollection/" then
     * "/sdcard/WPViewernew/mycollection/a/b/" gives "a/b/"; with fewer than two entries it returns
     * an empty string.
     */
    private String getRelativePath(List <String>mURLList){
		String strtmp="";
		String strFirst;
		String strLast;
		if(mURLList.size()<=1){
			strtmp="";
		}else{
			strFirst = mURLList.get(0);
			strLast = mURLList.get(mURLList.size()-1);
			strtmp = strLast.substring(strFirst.length());
		}
		return strtmp;
    }    
    
    
    private void dismissProgress() {
        // 8 is View.GONE, so both widgets also stop taking layout space.
        progressBar.setVisibility(8);
        txtProgress.setVisibility(8);
    }

    private void showProgress() {
        // 0 is View.VISIBLE; the text is reset so a new download never starts showing the previous
        // one's percentage.
        progressBar.setVisibility(0);
        txtProgress.setVisibility(0);
        txtProgress.setText("0%");
    }

    private void initData() {
        Intent intent = getIntent();
        
        strAlbumName = intent.getStringExtra("album_name");
        GenUtil.systemPrint("initData: album_name="+strAlbumName);

        // The default position 0 becomes -1 after the decrement below, and next() then raises it
        // to 0, the first entry.
        iImgPos = intent.getIntExtra("image_pos", 0);
        GenUtil.systemPrint("initData: image_pos="+iImgPos);
        iImgPos--;
        
        strImgUrl = intent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
        strBookMark = intent.getStringExtra("bookmark"); 
        
        // The album kind is detected by substring search on the URL: the mycollection folder is
        // local and unsaved, the myimage folder is local and saved, and anything else is treated
        // as a web album cached under the cache folder.
        if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
        	bLocal = true;
        	bSaved = false;
        	strLocalRoot = "/sdcard/WPViewernew/mycollection/";
        	mDataURLList.add("/sdcard/WPViewernew/mycollection/");
        } else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
        	bLocal = true;
        	// strLocalRoot stays empty in this case because getObjectList builds saved-image paths
        	// from the fixed myimage folder instead.
        	bSaved = true;
        	mDataURLList.add("/sdcard/WPViewernew/myimage/");
        } else {
        	bLocal = false;
        	bSaved = false;
        	strLocalRoot = "/sdcard/WPViewernew/cache/";
        	mDataURLList.add("http://images.example/wallpaperhd/");
        } 
        mDataURLList.add(strImgUrl);
        strRelativePath = getRelativePath(mDataURLList) ;       
        GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
        strFilename = strAlbumName;
        
        String strWebImgRootURL = "http://images.example/wallpaperhd/";
        // The entry list for this URL comes from Protocals, which is given the web root and the
        // cache folder as well.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
        this.iAlbumnum = this.mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum="+this.iAlbumnum);
        
        // "mounted" is the value of Environment.MEDIA_MOUNTED; when external storage is not
        // mounted, mPath points at a folder under /data instead.
        if (Environment.getExternalStorageState().equals("mounted")){
        	mPath = "/sdcard/WPViewernew/cache/";
        } else {
        	mPath = "/data/WPViewer/cache/";
        }
        // Shows the requested entry, or finishes the activity at once when the album list came
        // back empty.
        next();
    }

    private void initView() {
		this.imgView = ((ImageView) findViewById(R.id.image));
		// A missing image view is only logged; later calls that use imgView would still fail.
		if (this.imgView == null) {
			GenUtil.systemPrintln("imgView is null");
		}
		this.btnPrev = ((ImageButton) findViewById(R.id.prev1));
		this.btnNext = ((ImageButton) findViewById(R.id.next1));
		this.progressBar = ((ProgressBar) findViewById(R.id.img_progressbar));
		this.txtProgress = ((TextView) findViewById(R.id.txt_progress));
		// Starting text so the label reads "0%" before any download reports progress.
		this.txtProgress.setText("0%");
		
		this.btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImgSaveAsActivity.this.prev();
			}
		});
		this.btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImgSaveAsActivity.this.next();
			}
		});
		
		int iIndex = 0;
		// A banner is added only when MainActivity.mAdsList has an entry at index 0, and that
		// string is passed to AdView.
		if (MainActivity.mAdsList.size() > iIndex) {
	        String sAds = MainActivity.mAdsList.get(iIndex);
			this.adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(this.adView);
			this.adView.loadAd(new AdRequest());
		}
		
		this.mhsv = ((HorizontalScrollView) findViewById(R.id.hsv));

		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
    }

    /**
     * Hides prev on the first entry and next on the last one, and hides both when the album has at
     * most one entry. Example: 5 entries at index 4 shows prev and hides next. Because prev() does
     * no bounds check itself, hiding the button at index 0 is what keeps the index from going
     * negative.
     */
    private void reajustbtn() {
		if (iAlbumnum <= 1) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		} else {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			} else if (iImgPos >= iAlbumnum - 1) {
					btnPrev.setVisibility(View.VISIBLE);
					btnNext.setVisibility(View.GONE);
			} else {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
       		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
		}
    }

    /**
     * Advances iImgPos and clamps it to the last index, so pressing next on the last entry
     * re-shows it: with 3 entries, index 2 becomes 3 and is clamped back to 2. An empty list
     * returns RESULT_OK and finishes, which is how deleting the final entry closes the screen.
     */
    private void next() {
		Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size() );	
		Log.v("ming", "this.iImgPos = " + iImgPos );
		
        if (mDataAlbum.size() == 0) {
             Intent intent = new Intent();
             setResult(RESULT_OK, intent);
             finish();
        } else {
			iImgPos++;
            if (iImgPos >= mDataAlbum.size()) {
            	iImgPos = mDataAlbum.size() - 1;
			}
			Log.v("ming", "mDataAlbum.size() = " + mDataAlbum.size() );	
			Log.v("ming", "this.iImgPos = " + iImgPos );
			viewImg(iImgPos);
        }
    }

    /**
     * Reads the field iImgPos rather than iPos; every caller passes that same value.
     */
    public void viewImg(int iPos) {
    	   iDownloadSeq++;
    	   // bConn is set true here and never changed, so a missing file always starts a download.
    	   Boolean bConn = true;
		String strLocalFile;
		Protocals.Album album;
		album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);		
		strLocalFile = (String)arrObjects[1];
		// For a cached file, mBitmap keeps the full-size decode while the view gets a copy scaled
		// to the inherited iScreenHeight.
		if (FileUtil.fileExist(strLocalFile)) {
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			Bitmap bmResize = getScaledImage(mBitmap, iScreenHeight);
			imgView.setImageBitmap(bmResize);
			imgView.startAnimation(myAnimation);
			// Code 3 hides any progress widgets still showing from an earlier download.
			myHandler.sendEmptyMessage(3);
			Log.v(TAG, "bmResize.getWidth() = " + bmResize.getWidth() );
			Log.v(TAG, "bmResize..getHeight() = " + bmResize.getHeight() );
			Log.v(TAG, "mBitmap.getWidth() = " + mBitmap.getWidth() );
			Log.v(TAG, "mBitmap..getHeight() = " + mBitmap.getHeight() );			
		} else {
			if (bConn) {
				myHandler.sendEmptyMessage(2);
				// Must be set before execute, otherwise the polling thread's loop would exit at
				// once after an earlier stop.
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
				
			} else {
				myHandler.sendEmptyMessage(3);
 				String msgString = getResources().getString(
 						R.string.txt_no_wifi_data);
 				Toast toast = Toast.makeText(getApplicationContext(),
 						msgString, Toast.LENGTH_LONG);
 				toast.show();
			}
	   }
	   // Buttons and scroll are updated right away even while a download runs; redjustImgPos then
	   // measures the previous mBitmap until code 1 arrives and calls it again.
	   reajustbtn();
	   redjustImgPos();
    }

    /**
     * Scales to the target height while keeping the aspect ratio. Example: a 600x400 image scaled
     * to height 800 gets width 800*600/400 = 1200. When the height already matches, the same
     * bitmap object is returned unscaled.
     */
    public  static Bitmap getScaledImage(Bitmap bmFrom, int iHeightTo) {
    	Bitmap bmTo = bmFrom;
    	int iHeightFrom = bmFrom.getHeight();
    	int iWidthFrom = bmFrom.getWidth();   	
    	int iHeight = iHeightTo;
    	int iWidth = 0;
    	if (iHeightFrom != iHeight) {
    		if (iHeightFrom > 0) iWidth = (int) (((float) iHeight * (float) iWidthFrom) / (float) iHeightFrom);	
    		bmTo =  Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
    	}     
    	return bmTo;
    }

    /**
     * Every large screen also passes isNormalScreen, so the first branch runs whenever
     * isNormalScreen is true. It scrolls to getOffsetX for a frame 960 wide and as tall as the
     * screen; smaller screens scroll by one screen width.
     */
    private void redjustImgPos() {
        int iWidth;
        int iHeight;
        if (isLargeScreen() || isNormalScreen()) {
        	iWidth = 960;
        	iHeight = this.iScreenHeight;
        	mhsv.smoothScrollTo(getOffsetX(this.mBitmap,iWidth,iHeight), 0);
        }
        else{
		 Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth );
         mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }

	/**
	 * No lower bound is checked; it relies on btnPrev being hidden at index 0.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
    }

    /**
     * Builds the array QueryImgTask expects. String.replace removes every "sm_" in the entry name
     * to get the full-size file name. Example for web entry "sm_rose.jpg": [0]
     * strImgUrl+"rose.jpg", [1] cache root + strRelativePath + "rose.jpg", [2] "1", [3]
     * "sm_rose.jpg". Local entries fill only [1], with the others empty.
     */
    private Object[] getObjectList(Protocals.Album album) {
		Object arrObjects[] = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if(bLocal){
			arrObjects[0] = "";
			if(bSaved){
				arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
			}else{
				arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			}
			arrObjects[2] = "";
            arrObjects[3] = "";
		}else{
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

    /**
     * The folder comes from the "M_DIR" extra only for REQUEST_SAVE with RESULT_OK; otherwise
     * strDir stays empty and the path is the bare strFilename.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
        String strDir="";
   
        if ((requestCode == REQUEST_SAVE) && (resultCode == RESULT_OK)){
        	strDir=data.getStringExtra("M_DIR");
        }
        
        try{
	        // Writing happens only when bDownloadSuccess is set and both strFilename and
	        // strFilePath are non-null.
	        if(bDownloadSuccess&&(strFilename!=null)&&(strFilePath!=null)){
	            strDir+=strFilename;
		         File file = new File(strDir);
		         FileOutputStream fos;
		         fos = new FileOutputStream(file);
		         if (this.mBitmap != null) {     
			             // mBitmap is written as JPEG at quality 100, and the broadcast carries a
			             // Uri of the written file.
			             this.mBitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
			             Intent intent = new Intent("");
			             Uri localUri = Uri.fromFile(file);
			             intent.setData(localUri);
			             sendBroadcast(intent);
		         }
		         fos.close();
	        }
        } catch(Exception e) {
        	//Nothing to do here
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity but the key is still passed to the superclass as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
	/**
	 * Delete removes both files and the list entry, then steps iImgPos back so next()
	 * re-increments it onto the entry that slid into the removed slot. Example: 3 entries at index
	 * 1 become 2 entries at index 0, and next() shows index 1, the former third entry. Deleting
	 * the last entry clamps to the new last index, and an emptied list finishes the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
	    	case R.id.set_wallpaper_save_as:
	    	    setWallpaperFun();
	    		break;	 
		    case R.id.delete_save_as:
			    deleteImg(iImgPos);
			    mDataAlbum.remove(iImgPos);
			    iAlbumnum--;
			    iImgPos--;
			    next();
			    break;			    
	    	default:
	    		break;
		}
		return true;
	}
	
	/**
	 * Deletes the full-size file from getObjectList, then a file with the same name prefixed "sm_"
	 * in the same folder as that file. Like viewImg it reads iImgPos rather than
	 * iPos.
	 */
	public void deleteImg(int iPos) {
		Protocals.Album album;
		album = mDataAlbum.get(iImgPos);

		Object arrObjects[] = getObjectList(album);		
		String strLocalFile = (String)arrObjects[1];
		String strFileName = FileUtil.getFileName(strLocalFile);
    	GenUtil.systemPrint("deleteImg large strLocalFile = " + strLocalFile);
        FileUtil.delFile(strLocalFile);			 					    	
		strLocalFile = FileUtil.getFolderNew(strLocalFile) + "sm_" + strFileName;
    	GenUtil.systemPrint("deleteImg small strLocalFile = " + strLocalFile);
        FileUtil.delFile(strLocalFile);	
	}
	
	public void setBookMark(){
       	// Adds strBookMark through BookMarkUtil, using bookmark.xml in the mycollection folder and
       	// the tag name "bookmark".
       	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/" + "bookmark.xml", "bookmark");   	
   		bUtil.add(strBookMark);  	
	}
    
    /**
     * Shows a modal indeterminate dialog, then builds the widened bitmap and sets it as wallpaper
     * off the main thread, so this slow work does not block the UI.
     */
    public void setWallpaperFun() {
        progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
                getResources().getString(R.string.txt_setWallpaper_title),
                getResources().getString(R.string.txt_setWallpaper_body), true);
         new Thread(new Runnable() {
             public void run() {
                 if (mBitmap != null) try {
                	mBitmapTmp = combinHImageS2B(mBitmap);                  
                	setWallpaper(mBitmapTmp);
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
                 // Placed outside the try so the dialog closes even when setting the wallpaper
                 // throws IOException.
                 progressDialog.dismiss();
             }
         }).start();
   }	    
	
	/**
	 * Copies the current full-size image and its "sm_" thumbnail into the myimage folder under a
	 * name made from the relative path. Example: strRelativePath "flowers/red/" and "rose.jpg"
	 * give "flowers_red_rose.jpg". strRelativePath must be non-empty, because its last character
	 * is cut off.
	 */
	public void saveWallpaperFun() {
		Protocals.Album album;
		String strDestFilePath;
		String strLocalFileName;
		String strLocalFilePath;
		String strDestFileName;
		String strLocalFoldPath;
		String strDestFoldPath;
		
		album = mDataAlbum.get(iImgPos);

		Object arrObjects[] = getObjectList(album);		
		String strLocalFile = (String)arrObjects[1];		
		strLocalFileName = FileUtil.getFileName(strLocalFile);
		strLocalFoldPath = FileUtil.getFolderNew(strLocalFile);
		strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;
       	strDestFoldPath = "/sdcard/WPViewernew/myimage/";
        strLocalFilePath = strLocalFoldPath + strLocalFileName;
        strDestFilePath = strDestFoldPath + strDestFileName;
		
    	GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
    	GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		String msgString = "";

	    // An existing destination only changes the message; neither file is copied again.
	    if (FileUtil.fileExist(strDestFilePath)) {
		    msgString = getResources().getString(R.string.txt_image_save_exist);
	    } else {
    	    msgString = getResources().getString(R.string.txt_image_save);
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
	    Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
	    toast.show(); 		
	}
	
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		Bitmap resizeBitmap = bitmap;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPhone = dm.widthPixels;
		int heightPhone = dm.heightPixels;
		
		int pw = widthPhone;
		int ph = heightPhone;		
				
		// Sizes are computed against the display's pixel width and height; a bitmap that already
		// fits keeps its size and is not rescaled.
		int[] iSize = getResizeScale(width, height, pw, ph);
		
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
		
		if ((iSize[0] == width) && (iSize[1] == height)) {
			resizeBitmap = bitmap;
		} else {
	        resizeBitmap = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}		
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBitmap.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBitmap.getHeight());
	
        return bitmapTmp;
	}
	
	/**
	 * Never enlarges: an image that fits inside the screen keeps its size. Otherwise the side with
	 * the larger overflow ratio is pinned to the screen and the other side is scaled to match.
	 * Example: 1200x800 into 480x800 gives ratios 2.5 and 1.0, so width 480 and height
	 * 800*480/1200 = 320.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		
		if ((iWImg <= iWPhone) && (iHImg <= iHPhone)) {
			return iSize;
		}

		double dRatioW = (double) iWImg / (double) iWPhone;
		double dRatioH = (double) iHImg / (double) iHPhone;

		if (dRatioH > dRatioW) {
			iSize[1] = iHPhone;
			iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
		}
		return iSize;
	}
	

	public void setWallpaper(InputStream data) throws IOException {
		// Passes the stream straight to the inherited setWallpaper.
		super.setWallpaper(data);
	}

	/**
	 * Confirm dialog: OK returns RESULT_OK to the caller and finishes, while Cancel only closes
	 * the dialog.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.txt_lastimg_title)).setMessage(
				getResources().getString(R.string.txt_lastimg_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}	
	
    /**
     * Not large only when both dimensions fall under 480x800 in one of the two orientations.
     * Example: 480x800 fails the first test because 480 is not below 480, and fails the second
     * because 800 is not below 480, so it counts as large; 320x480 is not large.
     */
    public boolean isLargeScreen(){
    	
    	boolean bLargeScreen = false;
		Display localDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		// These locals shadow the inherited iScreenWidth and iScreenHeight, which are left
		// unchanged.
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
		float fDesity = localDisplayMetrics.density;
		GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight
				+ ", fDesity="
				+ localDisplayMetrics.density);
		
		if(iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT){
			bLargeScreen = false;
		}
		else if(iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH){
			bLargeScreen = false;
		}
		else{
			bLargeScreen = true;
		}
		return bLargeScreen;
   }	
    
    /**
     * The same two-orientation test with 320x480: 240x320 is not normal, while 320x480 and
     * anything larger is.
     */
    public boolean isNormalScreen(){
    	
    	boolean bNormalScreen = false;
    	Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		localDisplay.getMetrics(localDisplayMetrics);
		int iScreenWidth = localDisplayMetrics.widthPixels;
		int iScreenHeight = localDisplayMetrics.heightPixels;
    	
		if(iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT){
			bNormalScreen = false;
		}
		else if(iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH){
			bNormalScreen = false;
		}
		else{
			bNormalScreen = true;
		}
		return bNormalScreen;
   }
	
	/**
	 * Missing parent folders are created first; the bitmap is written as PNG at quality 100.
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
        } catch (Exception ex) {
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
     * Images 800 px tall or more are returned unchanged. Shorter ones are drawn onto a white
     * canvas twice the screen width and as tall as the screen, in three slices: the image's right
     * strip in the left margin, the whole image in the centre, and its left strip in the right
     * margin. Large screens first stretch the image to screen size, and screens that are not
     * normal use a 240x320 frame.
     */
    public Bitmap combinHImage(Bitmap bmBackground){
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
        float fXWidth = iScreenWidth;
        float fYHeight = iScreenHeight;
        
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();
    	int ivWidth;
    	if (iImgHeight < LARGE_SCREEN_HEIGHT){
    		ivWidth = iScreenWidth * 2;
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.WHITE);
    		if(isLargeScreen()){
    			fXWidth = iScreenWidth;
    			fYHeight = iScreenHeight;   		
                // Margin width on each side of the centred frame; for a 480 px wide screen,
                // ivWidth is 960 and fLeft is (960-480)/2 = 240.
                float fLeft = (ivWidth - fXWidth)/2;
               	Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
                GenUtil.systemPrintln("bmScale1");
        		// The source is the rightmost fLeft pixels of the stretched image; with a 480 px
        		// screen that is x from 240 to 480.
        		Rect rtSrc = new Rect((bmpScale.getWidth()-Math.round(fLeft)), 0,iScreenWidth,iScreenHeight);
        		// The top edge (iScreenHeight - fYHeight)/2 centres the frame vertically, which is
        		// 0 when the frame is as tall as the screen.
        		RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
        	    canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
              GenUtil.systemPrintln("bmScale2");
               // Reuses the same rectangles: moving only the source left edge to 0 makes it the
               // full image, drawn into the centre span [fLeft, fLeft+fXWidth].
               rtSrc.left = 0;
               rtDst.left = fLeft;
               rtDst.right = fLeft+fXWidth;
               canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
               // Third slice: the image's leftmost fLeft pixels go into the right margin, so the
               // canvas wraps around the centred image.
               rtSrc.right = Math.round(fLeft);
               rtDst.left = ivWidth - fLeft;
               rtDst.right = ivWidth;
               canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
    		}
    		else{
    			fXWidth = iScreenWidth;
    			fYHeight = iScreenHeight;   		
    	    	if(!isNormalScreen()){
    	    		fXWidth = (float)240;
    	    		fYHeight = (float)320;
    	    		GenUtil.systemPrintln("S ");
    	    	}
    	    	else{
    	    		GenUtil.systemPrintln("N ");
    	    	}
    	    	GenUtil.systemPrintln("fXWidth = " + fXWidth);
    	    	GenUtil.systemPrintln("fYHeight = " + fYHeight);
                float fLeft = (ivWidth - fXWidth)/2;
                // Here the source is cut from the unscaled image, so its right strip is fLeft
                // pixels of the original, whatever its size.
                Rect rtSrc = new Rect((bmBackground.getWidth()-Math.round(fLeft)), 0,bmBackground.getWidth(),bmBackground.getHeight());
        		RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
        	   canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
              rtSrc.left = 0;
              rtDst.left = fLeft;
              rtDst.right = fLeft+fXWidth;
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
     * Stretches the whole source onto a new RGB_565 bitmap of exactly iWidth by iHeight, so the
     * aspect ratio is not kept.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0,bmSrc.getWidth(),bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
	    canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
	    canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
   }
    
	
    
    /**
     * Returns a quarter of the frame width by default; if the image, fitted to the frame height,
     * comes out wider than the frame, it returns half the overflow instead. Example: frame 960x800
     * and image 1600x800 give a fitted width of 1600 and an offset of (1600-960)/2 = 320. A null
     * bitmap throws after iOffset is set, so the quarter width, 240 here, is still returned.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

        int iOffset = 0;
        try {
            iOffset = (iStardWidth / 4);
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            int iWa = 0;
            float fRatioI = (float) iImgHeight / (float) iImgWidth;
            float fRatioS = (float) iStardHeight / (float) iStardWidth;
            if (fRatioI < fRatioS) {
                // 以高为标准
                iWa = iStardHeight * iImgWidth / iImgHeight;
            } else {
                // 以宽为标准
                iWa = iStardWidth;
            }

            if (iWa > iStardWidth) {
                iOffset = (iWa - iStardWidth) / 2;
                GenUtil.systemPrintln("getOffsetX="+iOffset);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return iOffset;
    }    
       
    
    /**
     * Large screens get the bitmap back unchanged. Other screens get the image stretched over a
     * black canvas twice the screen width and as tall as the screen, or 480 wide when the screen
     * is not normal. Example: a 320x480 screen gives a 640x480 wallpaper.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground){
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
        float fXWidth = iScreenWidth;
        float fYHeight = iScreenHeight;
        
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();
    	int ivWidth;
    	if (!(isLargeScreen())){
    		
	    	ivWidth = iScreenWidth * 2 ;
    		
	    	if(!isNormalScreen()){
	    		fXWidth = (float)240;
	    		fYHeight = (float)320;
	    		ivWidth = 240 * 2;
	    		GenUtil.systemPrintln("S ");
	    	}
	    	
	    	// Compares the image's height-to-width ratio with the frame's height over the doubled
	    	// width to choose between fitting by height and fitting by width.
	    	float fRatioI = (float)iImgHeight/(float)iImgWidth;
    		float fRatioS = (float)fYHeight/(float)ivWidth;
    		
    		int iScaleW;
    		int iScaleH;
    		
    		if(fRatioI < fRatioS){
    			// 以高为标准    			
    			iScaleH = (int)fYHeight;
    			iScaleW = (int)fYHeight * iImgWidth / iImgHeight ;   		
    		}else{
    			// 以宽为标准
    			iScaleW = ivWidth ;
    			iScaleH = iImgHeight * ivWidth / iImgWidth ;
    		}  		
    		Log.v("zxl", "ivWidth = " + ivWidth);
    		Log.v("zxl", "iScreenHeight = " + iScreenHeight);	    		
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.BLACK);

            // The stretched copy exactly fills the canvas and is drawn at 0,0, so it covers the
            // black fill completely.
            Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
    		
    		int iOffsetX;
    		int iOffsetY;
    		
    		if (iScaleW-ivWidth>0){
    			iOffsetX = (iScaleW-ivWidth)/2;
    		}else{
    			iOffsetX = 0;
    		}
    		
    		if(iScaleH - iScreenHeight > 0){
    			iOffsetY = (iScaleH - iScreenHeight)/2;
    		}else{
    			iOffsetY = 0;
    		}
    		
    		canvas.drawBitmap(bmScale, 0, 0, null);
    		canvas.save(Canvas.ALL_SAVE_FLAG);
    		canvas.restore();
    		
    		bmBackground = bm;
    		
		}
		return bmBackground;
	}	
    
    /**
     * Same frame sizing as combinHImageS2B, but the image is scaled with its aspect ratio kept to
     * iScaleW by iScaleH and drawn on a white canvas with its top-left corner at the computed
     * offsets. Example: a 320x480 screen and a 1000x500 image fit by height to 960x480, so
     * iOffsetX is (960-640)/2 = 160 and iOffsetY is 0.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground){
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
        float fXWidth = iScreenWidth;
        float fYHeight = iScreenHeight;
        
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();
    	int ivWidth;
    	if (!(isLargeScreen())){
    		
	    	ivWidth = iScreenWidth * 2 ;
    		
	    	if(!isNormalScreen()){
	    		fXWidth = (float)240;
	    		fYHeight = (float)320;
	    		ivWidth = 240 * 2;
	    		GenUtil.systemPrintln("S ");
	    	}
	    	
	    	float fRatioI = (float)iImgHeight/(float)iImgWidth;
    		float fRatioS = (float)fYHeight/(float)ivWidth;
    		
    		int iScaleW;
    		int iScaleH;
    		
    		if(fRatioI < fRatioS){
    			// 以高为标准    			
    			iScaleH = (int)fYHeight;
    			// The float height is cast to int before multiplying, so the width is computed in
    			// integer arithmetic and truncated.
    			iScaleW = (int)fYHeight * iImgWidth / iImgHeight ;   		
    		}else{
    			// 以宽为标准
    			iScaleW = ivWidth ;
    			iScaleH = iImgHeight * ivWidth / iImgWidth ;
    		}
    	         		
            Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
            
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.WHITE);
    		int iOffsetX;
    		int iOffsetY;
    		
    		// The offsets are half the overflow past the canvas in each direction, or 0 when the
    		// scaled image is no larger than the canvas.
    		if (iScaleW-ivWidth>0){
    			iOffsetX = (iScaleW-ivWidth)/2;
    		}else{
    			iOffsetX = 0;
    		}
    		
    		if(iScaleH - iScreenHeight > 0){
    			iOffsetY = (iScaleH - iScreenHeight)/2;
    		}else{
    			iOffsetY = 0;
    		}
    		
    		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
    		canvas.save(Canvas.ALL_SAVE_FLAG);
    		canvas.restore();

    		bmBackground = bm;
		}
		return bmBackground;
	}	   
}
