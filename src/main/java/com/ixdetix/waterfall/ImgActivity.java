/*
 * Shows one full-size image at a time from a folder's image list, read from local storage or
 * downloaded into a cache, with previous and next buttons and menu actions to save, bookmark or
 * set it as wallpaper. initData reads the intent, picks a local root, builds the list through
 * Protocals, finds the start position and calls next(). next() and prev() move iImgPos and call
 * viewImg(), which decodes a cached file or starts QueryImgTask. That task's polling thread posts
 * progress and completion to MyHandler, which updates the view on the UI thread. iImgPos, mBitmap
 * and bDownloading are shared by the UI code, the handler and the download thread; wallpaper
 * composition also runs on its own thread.
 */
package com.ixdetix.waterfall;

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

public class ImgActivity extends BaseImgActivity
{
    private static final String TAG = "ImgActivity";

    /**
     * MyHandler reads value 1 as NOTIFIY_DATA, so this constant shares that meaning when sent.
     */
    private final static int        SHOW_PROGRESS       = 1;

    /**
     * MyHandler reads value 2 as SHOW_PROGRESSBAR, so sending this makes the progress bar and the
     * "0%" text visible.
     */
    private final static int        DISMISS_PROGRESS    = 2;

    /**
     * MyHandler reads value 3 as DISMISS_PROGRESSBAR, so sending this hides the progress bar and
     * text.
     */
    private final static int        SHOW_DOWNLOADPERCENT    = 3;

    /**
     * Request code that onActivityResult compares against before reading the chosen folder from
     * the M_DIR extra.
     */
    private final static int        REQUEST_SAVE = 1;

    private TextView                txtProgress;

    private ProgressBar             progressBar;

    private boolean                 bclickable          = true;

    /**
     * Read by the download polling thread and by the percent handler: while it is false the
     * polling loop stops and percent text is no longer updated. viewImg sets it to true before
     * each download.
     */
    private volatile boolean        bDownloading        = true;

    private static final int        NOTIFY_CHANGED      = 0;

    private static String           mPath;

    private ImageButton             btnPrev;

    private ImageButton             btnNext;

    /**
     * Index into mDataAlbum of the image on screen. initData leaves it one below the target so
     * that its closing call to next() increments it onto the image to show.
     */
    private int                     iImgPos;

    private String                  strAlbumName;

    private ImageView               imgView;

    private HorizontalScrollView    mhsv;

    /**
     * The full-size bitmap currently shown; replaced by viewImg or by the handler when a download
     * ends, and read by saving, scrolling and wallpaper code.
     */
    private Bitmap                  mBitmap                 = null;

    private int                     iDownloadSize;

    private int                     iFileSize;

    private String                  strFilePath;

    /**
     * Local path of the image viewImg last showed; a download watcher for another path posts
     * nothing.
     */
    private volatile String         strShowingFile;

    private boolean                 bDownloadSuccess        = true;

    /**
     * Entries of the current folder. Each name is expected to carry a three-character prefix,
     * which initData strips with substring(3) and getObjectList removes as "sm_".
     */
    private List<Protocals.Album>   mDataAlbum = new ArrayList<Protocals.Album>();

    /**
     * Base folder, either a remote URL or a local path; image file names are appended to it
     * directly, so it is expected to end with "/".
     */
    private String                  strImgUrl;

    /**
     * Static and loaded in onCreate; every newly shown bitmap plays it.
     */
    public static Animation         myAnimation;

    private String                  strFilename;

    private final static int BUFFERSIZE                 = 1024;

    /**
     * Size of mDataAlbum cached by initData; next() compares iImgPos with it to detect the last
     * image.
     */
    private int                     iAlbumnum;

    private static boolean          mbAdView                = true;

    /**
     * Holds exactly two entries, the root for the source and then strImgUrl, so getRelativePath
     * can cut the root off.
     */
    private List<String>            mDataURLList            = new ArrayList<String>();

    /**
     * Part of strImgUrl after its root, appended to strLocalRoot so the local cache mirrors the
     * remote folder layout.
     */
    private String                  strRelativePath         = "";

    /**
     * True when strImgUrl points into a local folder; getObjectList then leaves the remote URL
     * empty.
     */
    private Boolean                 bLocal                  = false;

    /**
     * True when the images come from the saved-images folder; save and bookmark actions are
     * refused in that case.
     */
    private Boolean                 bSaved                  = false;

    /**
     * Local folder under which strRelativePath and file names are joined; stays empty for the
     * saved-images folder because getObjectList uses a fixed path there.
     */
    private String                  strLocalRoot            = "";

    private String                  strBookMark             = "";

    private ProgressDialog          progressDialog=null;

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread and
     * worker threads can post view updates through it.
     */
    private MyHandler myHandler=new MyHandler();

    private AdView                  adView;

    /**
     * Written by the wallpaper thread in setWallpaperFun with the composed bitmap.
     */
    private Bitmap                  mBitmapTmp;

    View.OnClickListener            mOnClickListener;

    /**
     * Thresholds used by isNormalScreen and isLargeScreen; each test accepts either orientation.
     */
    public final static int NORMAL_SCREEN_WIDTH = 320;

    public final static int NORMAL_SCREEN_HEIGHT = 480;

    public final static int LARGE_SCREEN_WIDTH = 480;

    public final static int LARGE_SCREEN_HEIGHT = 800;

    /**
     * initView must run before initData, because initData ends with next(), which uses imgView,
     * the buttons and the scroll view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.image);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

        Log.v(TAG, "ImgActivity called");

        initView();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        // Lets a running download polling thread end with the activity.
        bDownloading = false;
        super.onDestroy();
    }

    /**
     * Cuts the first entry's length off the start of the last entry; only the length of the first
     * is used, not its text. Example: "/sdcard/WPViewernew/mycollection/" then
     * "/sdcard/WPViewernew/mycollection/cats/" gives "cats/". With zero or one entry the result is
     * "". The last entry must be at least as long as the first.
     */
    private String getRelativePath(List<String> mURLList)
    {
        String strRelativePath;
        if(mURLList.size() <= 1)
        {
        	strRelativePath = "";
        }
        else
        {
            String strFirst = mURLList.get(0);
            String strLast = mURLList.get(mURLList.size()-1);
            strRelativePath = strLast.substring(strFirst.length());
        }

        return strRelativePath;
    }

    private void dismissProgress()
    {
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }

    private void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
        // Each new download starts counting from zero.
        txtProgress.setText("0%");
    }

    private void initData()
    {
        Intent intent = getIntent();
        String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        GenUtil.systemPrint("initData: album_name=" + stralbumname);
        // image_pos is treated as one-based here; subtracting one makes next() land on it, unless
        // the name search below overrides it.
        int iImgPos = intent.getIntExtra("image_pos", 0);
        this.iImgPos = iImgPos - 1;
        GenUtil.systemPrint("initData: image_pos=" + iImgPos);
        strImgUrl = intent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
        strBookMark = intent.getStringExtra("bookmark");
        // A substring test, so the marker folder may appear anywhere in the path. The first
        // matching branch decides bLocal, bSaved and the root that getRelativePath cuts off.
        if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1)
        {
            bLocal = true;
            bSaved = false;
            strLocalRoot = "/sdcard/WPViewernew/mycollection/";
            mDataURLList.add("/sdcard/WPViewernew/mycollection/");
        }
        else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1)
        {
            bLocal = true;
            bSaved = true;
            mDataURLList.add("/sdcard/WPViewernew/myimage/");
        }
        else
        {
            bLocal = false;
            bSaved = false;
            strLocalRoot = "/sdcard/WPViewernew/cache/";
            mDataURLList.add("http://www.wallpaper-host.example/wallpaperhd/");
        }
        // strImgUrl goes last so getRelativePath takes its suffix past the root just added.
        mDataURLList.add(strImgUrl);
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
        strFilename = stralbumname;
        String strWebImgRootURL     = "http://www.wallpaper-host.example/wallpaperhd/";
        // The returned list fixes iAlbumnum and every position used by next(), prev() and viewImg.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
        iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum="+this.iAlbumnum);

        // set img path
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            mPath = "/sdcard/WPViewernew/cache/";
        else
            mPath = "/data/WPViewer/cache/";
        
        // Every entry whose name after its first three characters equals album_name sets the
        // position, so the last match wins. Example: album_name "a.jpg" matching "sm_a.jpg" at
        // index 4 gives iImgPos 3, and next() then shows index 4. Null entries are skipped; with
        // no match the image_pos value stays.
        int iMax = mDataAlbum.size();
        for(int iIndex = 0; iIndex < iMax; iIndex++)
        {
        	Protocals.Album album = mDataAlbum.get(iIndex);
        	if(null != album)
        	{
        		String strAlbumTMp = album.name.substring(3);
        		Log.v("newinfo", "iIndex = " + iIndex);
        		Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);                
        		Log.v("newinfo", "strAlbumName = " + strAlbumName);
        		if(strAlbumTMp.equals(strAlbumName))
        		{
        			Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
        			this.iImgPos = iIndex - 1;
        			Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
        		}
        	}
        }

        // Shows the first image; if the position is already at or past the last index this opens
        // the end-of-list dialog instead.
        next();
    }

    private void initView()
    {
        imgView = (ImageView) findViewById(R.id.image);
        // A missing view is only logged here; later calls on imgView would still need it.
        if(imgView == null)
        {
            GenUtil.systemPrintln("imgView is null");
        }

        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);

        progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
        txtProgress.setText("0%");

        btnPrev.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                prev();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                next();
            }
        });

        //adsView
        if (MainActivity.mAdsList.size() > 1)
        {
            String sAds = MainActivity.mAdsList.get(1);
            adView = new AdView(this, AdSize.BANNER, sAds);
            LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
            layout.addView(adView);
            adView.loadAd(new AdRequest());
        }

        // Needed by redjustImgPos, which scrolls this view after each image is shown.
        mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
        Toast toast = Toast.makeText(getApplicationContext(), 
                R.string.txt_viewimgtips, 
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Hides Previous at the first index so prev() never moves below zero. Next is never hidden
     * here; the end of the list is handled inside next() with a dialog.
     */
    private void reajustbtn()
    {
        if(iImgPos <= 0)
        {
            btnPrev.setVisibility(View.GONE);
        }
        else
        {
            btnPrev.setVisibility(View.VISIBLE);
        }

        GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
    }

    /**
     * Example: with iAlbumnum 5 and iImgPos 4 the dialog opens; with iImgPos 3 it moves to 4 and
     * shows that image.
     */
    private void next()
    {
        if(iImgPos >= iAlbumnum - 1)
        {
            goMoreImg();
        }
        else
        {
            iImgPos++;
            viewImg(iImgPos);
        }
    }

    /**
     * Reads the field iImgPos rather than iPos; every caller passes that same value. A cached or
     * local file is shown at once, otherwise a background download is started and the handler
     * shows the image when it finishes.
     */
    public void viewImg(int iPos)
    {
        Boolean bConn=true;
        Object[] arrObjects;
    	Protocals.Album album = mDataAlbum.get(iImgPos);
        arrObjects = getObjectList(album);
        // Slot 1 of the array is the local file path, for both local and remote sources.
        String strLocalFile = (String)arrObjects[1];
        strShowingFile = strLocalFile;
        if(FileUtil.fileExist(strLocalFile))
        {
            mBitmap = BitmapFactory.decodeFile(strLocalFile);
            // Scales to the inherited iScreenHeight so the image fills the height and can scroll
            // sideways.
            Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
            imgView.setImageBitmap(bmResize);
            imgView.startAnimation(myAnimation);
            // Value 3 hides the progress bar left over from any earlier download.
            myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        }
        else
        {
            if(bConn==true)
            {
                // Value 2 makes the progress bar and "0%" text visible before the download starts.
                myHandler.sendEmptyMessage(DISMISS_PROGRESS);
                // Must be true before the task runs, or the polling loop would exit at once and no
                // percent updates would be shown.
                bDownloading=true;
                QueryImgTask qit=new  QueryImgTask();
                qit.execute(arrObjects);
            }
            else
            {
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
                String msgString = getResources().getString(R.string.txt_no_wifi_data);
                Toast toast = Toast.makeText(
                        getApplicationContext(), 
                        msgString, 
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // Runs on both paths; while a download is pending mBitmap still holds the previous image,
        // and the handler calls redjustImgPos again once the new one is decoded.
        reajustbtn();
        redjustImgPos();
    }

    /**
     * On normal and large screens it scrolls to the offset computed for a 960-pixel reference
     * width and the screen height; on smaller screens it scrolls by one screen width.
     */
    private void redjustImgPos()
    {
        Log.v(TAG, "redjustImgPos called!");
        if(isLargeScreen() || isNormalScreen())
        {
            Log.v(TAG, "redjustImgPos called! 1 ");
            mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
        }
        else
        {
            Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
            mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }

    /**
     * Precondition: iImgPos is above zero, which reajustbtn ensures by hiding the Previous button
     * at index 0.
     */
    private void prev()
    {
        iImgPos--;
        viewImg(iImgPos);
    }

    /**
     * Builds the argument array for QueryImgTask: [0] remote URL or "", [1] local file path, [2]
     * download thread count as text ("1" remotely, "" locally), [3] list name or "".
     */
    private Object[] getObjectList(Protocals.Album album)
    {
        Object[]    arrObjects = new Object[4];

        // Every "sm_" is removed to get the full-size name. Example: "sm_a.jpg" with
        // strRelativePath "cats/" and the cache root gives local path
        // "/sdcard/WPViewernew/cache/cats/a.jpg" and remote path strImgUrl + "a.jpg".
        String strBigName = album.name.replace("sm_", "");
        if(bLocal)
        {
            arrObjects[0] = "";
            if(bSaved)
            {
                arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
            }
            else
            {
                arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            }
            arrObjects[2] = "";
            arrObjects[3] = "";
        }
        else
        {
            arrObjects[0] = strImgUrl + strBigName;
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            arrObjects[2] = String.valueOf(1);
            arrObjects[3] = album.name;
        }

        GenUtil.systemPrintln("arrObjects[0] = " + (String)arrObjects[0]);
        GenUtil.systemPrintln("arrObjects[1] = " + (String)arrObjects[1]);
        GenUtil.systemPrintln("arrObjects[2] = " + (String)arrObjects[2]);
        GenUtil.systemPrintln("arrObjects[3] = " + (String)arrObjects[3]);

        return arrObjects;
    }

    /**
     * When the save request returns OK, the folder comes from M_DIR and strFilename is appended to
     * it; mBitmap is written there as JPEG at quality 100, then the file's Uri is broadcast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
        String strDir = "";

        if (requestCode == REQUEST_SAVE)
        {
            if (resultCode == RESULT_OK)
                strDir = data.getStringExtra("M_DIR");
        }

        try
        {
            // strFilePath is only checked for null here; the bitmap written is mBitmap, not the
            // file at that path.
            if (bDownloadSuccess && strFilename != null && strFilePath != null)
            {
                strDir = strDir + strFilename;
                File file = new File(strDir);
                FileOutputStream fos = new FileOutputStream(file);
                if (mBitmap != null)
                {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Intent intent = new Intent("");
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    sendBroadcast(intent);
                }

                fos.close();
            }
        }
        catch (Exception ex)
        {
        }
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // finish() is called first, then the key still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }

        return super.onKeyDown(keyCode, event);
        
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.image_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Always returns true, so every item counts as handled. Saving and bookmarking are refused
     * with a toast when the images already come from the saved folder.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case R.id.save_image:
                if (bSaved)
                {
                    String msgString = getResources().getString(R.string.txt_save_only);
                    Toast toast = Toast.makeText(
                            getApplicationContext(), 
                            msgString, 
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                    saveWallpaperFun();
                break;

            case R.id.save:
                if (bSaved)
                {
                    String msgString = getResources().getString(R.string.txt_save_only);
                    Toast toast = Toast.makeText(
                            getApplicationContext(), 
                            msgString, 
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                else
                {
                    setBookMark();
                    String msgString = getResources().getString(R.string.txt_album_save);
                    Toast toast = Toast.makeText(
                            getApplicationContext(), 
                            msgString, 
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.set_wallpaper:
                setWallpaperFun();
            	break;

        }

        return true;
    }

    /**
     * Adds the bookmark string from the intent to the collection's bookmark.xml through
     * BookMarkUtil.
     */
    public void setBookMark()
    {
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
        bUtil.add(strBookMark);
    }

    
    /**
     * Composition and setting the wallpaper run on a new thread so the UI thread can keep drawing
     * the progress dialog; the dialog is dismissed from that thread once the IOException path or
     * the normal path ends. While no image has loaded (mBitmap null) it does nothing.
     */
    public void setWallpaperFun()
    {
        final Bitmap bmSrc = mBitmap;
        if (bmSrc == null)
            return;
        progressDialog = ProgressDialog.show(ImgActivity.this,  
    	        getResources().getString(R.string.txt_setWallpaper_title),   
    	        getResources().getString(R.string.txt_setWallpaper_body),   
    	        true); 
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBitmapTmp = ImgActivity.this.combinHImageS2B(bmSrc);
                    ImgActivity.this.setWallpaper(mBitmapTmp);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }).start();
    }


	/**
	 * Copies the cached full-size file and its "sm_" thumbnail into the saved-images folder under
	 * a name made from the relative path. Example: strRelativePath "cats/big/" and file "a.jpg"
	 * give "cats_big_a.jpg" and "sm_cats_big_a.jpg". A non-empty strRelativePath must end with "/",
	 * since its last character is dropped; an empty one gives "a.jpg" and "sm_a.jpg".
	 */
	public void saveWallpaperFun()
	{
		Protocals.Album album = mDataAlbum.get(iImgPos);
		String strLocalFilePath = (String)getObjectList(album)[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

		String strDestFileName = strRelativePath.length() == 0 ? strLocalFileName : strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_") + "_" + strLocalFileName;
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";

		strLocalFilePath = strLocalFoldPath + strLocalFileName;
		String strDestFilePath = strDestFoldPath + strDestFileName;

		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		// copy big image
		String msgString;
		// An existing destination skips both copies and only changes the toast text.
		if(FileUtil.fileExist(strDestFilePath))
		{
		    msgString = getResources().getString(R.string.txt_image_save_exist);
		}
		else
		{
	        msgString = getResources().getString(R.string.txt_image_save);
		    // A failed full-size copy is printed and its error text replaces the success toast.
		    try
		    {
		        FileUtil.copyFile(strLocalFilePath, strDestFilePath);
		    }
		    catch(Exception e)
		    {
		        e.printStackTrace();
		        msgString = e.toString();
		    }

		    // The thumbnail sits next to the full-size file with an "sm_" prefix, and the copy
		    // gets the same prefix.
		    strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
		    strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
		    GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		    GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);

		    // copy small image
		    try
		    {
		        FileUtil.copyFile(strLocalFilePath, strDestFilePath);
		    }
		    catch(Exception e)
		    {
		        e.printStackTrace();
		    }
		}
		
        GenUtil.systemPrint("msgString = " + msgString);
        Toast toast = Toast.makeText(
                getApplicationContext(), 
                msgString, 
                Toast.LENGTH_LONG);
        toast.show();
	}
	
	private Bitmap getImageBmp(Bitmap bitmap)
	{
        Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        // getResizeScale gives the fitted size; when it equals the original size no new bitmap is
        // created.
        int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
        GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
        Bitmap resizeBmp;
        if(iSize[0] == iWidthImg && iSize[1] == iHeightImg)
        {
        	resizeBmp = bitmap;
        }
        else
        {
            resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
        
        return bitmapTmp;
	}
	
	/**
	 * Fits an image inside the phone size while keeping its aspect ratio, scaling by the larger of
	 * the two ratios; an image that already fits comes back unchanged. Example: 960x800 on 480x800
	 * gives ratios 2.0 and 1.0, so 480x400. Example: 400x1600 on 480x800 gives 0.83 and 2.0, so
	 * 200x800. Results are truncated by the int cast.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
	{
		int iSize[] = {iWImg,iHImg};
		
		// The do-while(true) runs once and serves only as a block that break can leave early.
		do
		{
			if(iWImg <= iWPhone && iHImg <= iHPhone)
			{
				break;
			}
						
			double dRatioW = (double)iWImg /iWPhone;
			double dRatioH = (double)iHImg /iHPhone;
			if(dRatioH > dRatioW)
			{
				iSize[0] = (int)((double)iWImg * ((double) iHPhone/(double) iHImg));
				iSize[1] = iHPhone;
			}
			else
			{
				iSize[0] = iWPhone;
				iSize[1] = (int)((double)iHImg * ((double) iWPhone/(double) iWImg));
			}
			
			break;
		}while(true);
        
		return iSize;
	}

    /**
     * Only the InputStream overload is replaced here; setWallpaperFun calls the Bitmap overload.
     */
    @Override
    public void setWallpaper(InputStream data) throws IOException
    {
        super.setWallpaper(data);
    }


    /**
     * Shown when next() passes the last image. OK returns RESULT_OK with an empty intent and
     * closes the activity; Cancel only closes the dialog and leaves the position unchanged.
     */
    public void goMoreImg()
    {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_lastimg_title)).setMessage(getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
             public void onClick(DialogInterface dialog, int whichButton)
             {
                 Intent intent = new Intent();
                 ImgActivity.this.setResult(RESULT_OK, intent);
                 finish();
             }
         }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
         {
             public void onClick(DialogInterface dialog, int whichButton)
             {
             }
         }).show();
    }

    /**
     * Works in either orientation. Examples: 480x800 and 800x480 both pass; 320x800 passes because
     * its height reaches 800; 600x400 fails because neither side reaches 800 and its height is
     * below 480. The local width and height hide the inherited fields of the same name.
     */
    public boolean isLargeScreen()
    {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        float fDesity = metrics.density;

        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);    

        if((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && 
            (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH))
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }
    
    /**
     * Same test with the 320 and 480 thresholds. Examples: 320x480 passes, 240x320 fails; every
     * large screen by the tests shown also passes here.
     */
    public boolean isNormalScreen()
    {
        DisplayMetrics metrics = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;

        if((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && 
           (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH))
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }

    /**
     * Parameters are the array from getObjectList. doInBackground returns right after starting the
     * download and a polling thread, so the task ends before the file arrives; completion is
     * reported through myHandler.
     */
    class QueryImgTask extends AsyncTask<Object, Integer, Object>
    {
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onPostExecute(String text)
        {
            myHandler.sendEmptyMessage(NOTIFIY_DATA);
        }

        protected void onProgressUpdate(final int percent)
        {
            Message m = new Message();
            m.what = 6;
            m.obj = String.valueOf(percent) + "%";
            myHandler.sendMessageDelayed(m, 0);
        }

        @Override
        protected Object doInBackground(final Object... params)
        {
            //download image
            Boolean result = false;
            File file = new File(((String)params[1]));
            // A file that already exists is sent straight to the handler for decoding, then value
            // 3 hides the progress.
            if(file.exists())
            {
                Message m = new Message();
                m.obj = (String)params[1];
                m.what = NOTIFIY_DATA;
                myHandler.sendMessage(m);
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
                result = true;
            }
            else
            {
                GenUtil.systemPrint("In downloading...");
                String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
                                
                int startThread = Integer.parseInt((String)params[2]);
                GenUtil.systemPrint((String)params[0]);
                GenUtil.systemPrint((String)params[1]);
                GenUtil.systemPrint(bookFolderTMP);
                final String strAlbumImage = (String)params[1];
                // Downloads the URL in slot 0 to the path in slot 1 with the thread count from
                // slot 2, using the tmp folder as a working area.
                final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolderTMP);
                multiDownload.start();
                // The polling thread checks every 200 ms and posts what=4 with text such as "42%",
                // which the handler shows only while bDownloading is true. An interrupt posts
                // what=-1, which no case in the handler handles. Once the user has left its image,
                // it posts nothing more.
                Thread tdDownload = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        long lastdata = 0;
                        Message m;
                        if (!strAlbumImage.equals(strShowingFile))
                            return;
                        myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
                        // Ends when the download reports 100 percent, bDownloading turns false or
                        // the user leaves the image.
                        while (multiDownload.getPercntInt() < 100 && bDownloading)
                        {
                            try
                            {
                                Thread.sleep(200);
                                if (!strAlbumImage.equals(strShowingFile))
                                    return;
                                long currData = multiDownload.getFileDownloadTotal();
                                if (currData != lastdata)
                                {
                                    lastdata = currData;
                                }
                                m = new Message();
                                m.obj = String.valueOf(multiDownload.getPercntInt()) + "%";
                                m.what = 4;
                                myHandler.sendMessage(m);
                            }
                            catch (InterruptedException e)
                            {
                                m = new Message();
                                m.what = -1;
                                myHandler.sendMessage(m);
                            }
                        }
                        if (!strAlbumImage.equals(strShowingFile))
                            return;

                        m = new Message();
                        // The full path goes to the handler only after a complete download;
                        // otherwise only the progress bar is hidden.
                        if (multiDownload.getPercntInt() == 100 && bDownloading)
                        {
                            m.obj = strAlbumImage;
                            m.what = NOTIFIY_DATA;
                        }
                        else
                            m.what = MyHandler.DISMISS_PROGRESSBAR;

                        myHandler.sendMessage(m);
                    }
                });
                tdDownload.start();
                result = true;
            }

            return result;
        }
    }

    /**
     * Also used by MyHandler, where what=1 means msg.obj holds the file path to decode and show.
     */
    private final static int NOTIFIY_DATA = 1;

    /**
     * Maps message codes to view updates on the UI thread. Codes 5, 6 and 7 are accepted but do
     * nothing.
     */
    class MyHandler extends Handler
    {
        static final String INFO = "info";

        static final String REMOTE_VERSION = "remote_version";

        private final static int SHOW_DIALOG = 6;

        private final static int DISMISS_DIALOG = 7;

        private final static int SET_PAGEINFO = 5;

        private final static int SHOW_DOWNLOAD_PERCENT = 4;

        private final static int SHOW_PROGRESSBAR = 2;

        private final static int DISMISS_PROGRESSBAR = 3;

        private final static int SHOW_MSG = 8;

        private void notifyDataSetChanged()
        {
            Message message = new Message();
            message.what = NOTIFIY_DATA;
            sendMessage(message);
        }

        private void showMyDialog()
        {
            sendEmptyMessage(SHOW_DIALOG);
        }

        private void dismissMyDialog()
        {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SHOW_DIALOG:

                    break;
                case DISMISS_DIALOG:

                    break;
                case SET_PAGEINFO:

                    break;
                // Decodes the finished file, replaces mBitmap, shows a copy scaled to screen
                // height with the animation, hides progress and scrolls again for the new image's
                // size.
                case NOTIFIY_DATA:
                    String strImgName = (String) msg.obj;
                    GenUtil.systemPrintln("Download ended: " + strImgName);
                    if (strImgName != null && !strImgName.equals(strShowingFile))
                        break;
                    mBitmap = BitmapFactory.decodeFile(strImgName);
                    Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
                    imgView.setImageBitmap(bmResize);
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
                case SHOW_DOWNLOAD_PERCENT:
                {
                    if(bDownloading)
                    {
                        txtProgress.setText((String)msg.obj);
                    }
                    break;
                }
                // Shows the INFO string from the message bundle in an alert; both buttons only
                // close it.
                case SHOW_MSG:
                    {
                        Bundle bundle = msg.getData();
                        if(bundle != null)
                        {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
                            .setTitle("Message:")
                            .setIcon(R.drawable.toast_warnning);  
                            alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));  
                            // 设置确定按钮  
                            alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {  
                                @Override  
                                public void onClick(DialogInterface dialog, int which) {
                                }  
                            });  
                            // 创建对话框  
                            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
                            {  
                                @Override  
                                public void onClick(DialogInterface dialog, int which) {  
                                }  
                            }).show();  
                        }
                        break;
                    }
            }

            super.handleMessage(msg);
        }
    }


    /**
     * Parent folders and an empty file are created only when the parent is missing; the bitmap is
     * then written as PNG, where the quality value 100 has no effect because PNG is lossless.
     */
    void saveBitmap(Bitmap bm, String strFile) 
    { 
        File file = new File(strFile);
        if(!file.getParentFile().exists())
            {//如果目录不存在，创建目录
            file.getParentFile().mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
        }
        catch(Exception e)
        {}
        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try
        {
            fos.flush();
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * For images under 800 pixels tall, builds a black bitmap two screens wide and one screen tall
     * and draws the image three times: centred, a left strip taken from its right edge, and a
     * right strip taken from its left edge, so the edges wrap. Taller images are returned
     * unchanged.
     */
    public Bitmap combinHImage(Bitmap bmBackground)
    {
        WindowManager wm = getWindowManager();  
	    Display display = wm.getDefaultDisplay();  
	    int iScreenWidth = display.getWidth();
	    int iScreenHeight = display.getHeight();
	    int iImgWidth = bmBackground.getWidth();
	    int iImgHeight = bmBackground.getHeight();
    	
	    if(iImgHeight < 800)
        {
            int ivWidth = 2 * iScreenWidth;
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);

            //绘制头尾
            canvas.drawColor(Color.BLACK);
            // On large screens the image is first stretched to screen size. Example: 480x800 gives
            // ivWidth 960 and fLeft 240, so source x 240..480 goes to 0..240, the whole image to
            // 240..720, and source x 0..240 to 720..960.
            if(isLargeScreen())
            {
                float fXWidth = iScreenWidth;
                float fYHeight = iScreenHeight;
                float fLeft = (ivWidth-fXWidth)/2;

                Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);              
                GenUtil.systemPrintln("bmScale1");
                
                Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft),0,iScreenWidth,iScreenHeight);                
                RectF rtDst = new RectF(0,(iScreenHeight-fYHeight)/2,Math.round(fLeft),(iScreenHeight-fYHeight)/2+fYHeight);
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

                GenUtil.systemPrintln("bmScale2");
                rtSrc.left = 0;
                rtDst.left = fLeft;
                rtDst.right = fLeft+fXWidth;
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

                rtSrc.right = Math.round(fLeft);
                rtDst.left = ivWidth-fLeft;
                rtDst.right = ivWidth;
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
            }
            else
            {
                float fXWidth = iScreenWidth;
                float fYHeight = iScreenHeight;
                // Small screens use a fixed 240x320 centre area, centred vertically on the screen;
                // normal screens use the full screen size.
                if(!isNormalScreen())
                {
                    fXWidth = 240;
                    fYHeight = 320;
                    GenUtil.systemPrintln("S ");
                }
                else
                {
                    GenUtil.systemPrintln("N ");
                }
                GenUtil.systemPrintln("fXWidth = " + fXWidth);
                GenUtil.systemPrintln("fYHeight = " + fYHeight);

                float fLeft = (ivWidth-fXWidth)/2;
                Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft),0,bmBackground.getWidth(),bmBackground.getHeight());
                RectF rtDst = new RectF(0,(iScreenHeight-fYHeight)/2,Math.round(fLeft),(iScreenHeight-fYHeight)/2+fYHeight);
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

                rtSrc.left = 0;
                rtDst.left = fLeft;
                rtDst.right = fLeft+fXWidth;
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

                rtSrc.right = Math.round(fLeft);
                rtDst.left = ivWidth-fLeft;
                rtDst.right = ivWidth;
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
            }

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();	            

            bmBackground = bm;
            bm = null;
        }

	    return bmBackground;
    }

    /**
     * Stretches the whole source into exactly iWidth by iHeight without keeping the aspect ratio;
     * RGB_565 has no alpha channel.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight)
    {
        Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmScale);

        Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
        Rect rtDst = new Rect(0,0,iWidth,iHeight);
        canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();               
        
        return bmScale;
    }

    /**
     * Horizontal scroll offset that centres the image scaled to the given size;
     * a quarter of the width when the image is not wider than that size.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
    {
        // Example with reference 960 by height 800: a 1920x1080 image has ratio 0.5625, below
        // 0.833, so it scales to 1422x800 and the offset is (1422-960)/2 = 231. A null bitmap
        // throws inside the try and falls through to the quarter width, 240.
        int iOffsetX, iOffsetY;
        
        try
        {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            int iHalfWidth;

            iHalfWidth = iStardWidth>>1;

            int iScaleW,iScaleH;
            float fRatioI = (float)iImgHeight /(float)iImgWidth;
            float fRatioS = (float)iStardHeight /(float)iStardWidth;

            if(fRatioI <fRatioS)
            {
                iScaleW = iStardHeight*iImgWidth/iImgHeight;
                iScaleH = iStardHeight;
            }
            else
            {
                iScaleW = iStardWidth;
                iScaleH = iStardWidth*iImgHeight/iImgWidth;
            }

            if(iScaleW > iStardWidth)
            {
                iOffsetX = (iScaleW - iStardWidth)/2;
                GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
                return iOffsetX;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        iOffsetX = iStardWidth/4;

        return iOffsetX;
    }

    /**
     * Large screens get the bitmap back unchanged. Otherwise it builds a black bitmap twice the
     * centre width and one screen tall and draws the whole image stretched to fill it, without
     * keeping the aspect ratio. Example: a 320x480 screen gives 640x480; a small screen uses 240
     * as the width, so 480 by the screen height.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground)
    {
        Display display = ((WindowManager) getWindowManager()).getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();

        if(!isLargeScreen())
        {
            float fXWidth = iScreenWidth;
            float fYHeight = iScreenHeight;

            if(!isNormalScreen())
            {
                fXWidth = 240;
                fYHeight = 320;
                GenUtil.systemPrintln("S ");
            }

            int ivWidth = 2 * (int)fXWidth;
            
            int iScaleW,iScaleH;
            float fRatioI = (float)iImgHeight /(float)iImgWidth;
            float fRatioS = (float)fYHeight /(float)ivWidth;

            if(fRatioI <fRatioS)
            {
                iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
                iScaleH = (int)fYHeight;
            }
            else
            {
                iScaleW = ivWidth;
                iScaleH = ivWidth*iImgHeight/iImgWidth;
            }
            Log.v("zxl", "ivWidth = " + ivWidth);
            Log.v("zxl", "iScreenHeight = " + iScreenHeight);
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);

            canvas.drawColor(Color.BLACK);
            
            Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth,iScreenHeight);
            int iOffsetX = 0, iOffsetY = 0;
            
            if(iScaleW - ivWidth > 0)
            {
                iOffsetX = (iScaleW - ivWidth)/2;
            }
            
            if(iScaleH - iScreenHeight > 0)
            {
                iOffsetY = iScaleH - iScreenHeight>0?(iScaleH - iScreenHeight)/2:0;
            }            
            canvas.drawBitmap(bmScale,0,0,null);


            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            bmBackground = bm;
            bm = null;
        }

        return bmBackground;
    }
    
    /**
     * Same canvas size as combinHImageS2B, but the image keeps its aspect ratio. Example on
     * 320x480: ivWidth 640, target ratio 0.75; a 1920x1080 image has ratio 0.5625, so it scales to
     * 853x480 and is drawn with its top-left corner at (106, 0), with the part past the right edge
     * cut off.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground)
    {
        Display display = ((WindowManager) getWindowManager()).getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();

        if(!isLargeScreen())
        {
            float fXWidth = iScreenWidth;
            float fYHeight = iScreenHeight;
            if(!isNormalScreen())
            {
                fXWidth = 240;
                fYHeight = 320;
                GenUtil.systemPrintln("S ");
            }

            int ivWidth = 2 * (int)fXWidth;
            
            int iScaleW,iScaleH;
            float fRatioI = (float)iImgHeight /(float)iImgWidth;
            float fRatioS = (float)fYHeight /(float)ivWidth;

            if(fRatioI <fRatioS)
            {
                iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
                iScaleH = (int)fYHeight;
            }
            else
            {
                iScaleW = ivWidth;
                iScaleH = ivWidth*iImgHeight/iImgWidth;
            }
            
            Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW,iScaleH);
            Log.v("zxl", "ivWidth = " + ivWidth);
            Log.v("zxl", "iScreenHeight = " + iScreenHeight);
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.BLACK);
            int iOffsetX = 0, iOffsetY = 0;
            
            if(iScaleW - ivWidth > 0)
            {
                iOffsetX = (iScaleW - ivWidth)/2;
            }
            
            if(iScaleH - iScreenHeight > 0)
            {
                iOffsetY = iScaleH - iScreenHeight>0?(iScaleH - iScreenHeight)/2:0;
            }            
            canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);


            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            bmBackground = bm;
            bm = null;
        }

        return bmBackground;
    }
}
