/*
 * Shows full-size wallpaper images one at a time from an album list, lets the user step through
 * them, and offers save, bookmark and set-as-wallpaper actions. initData picks one of three source
 * modes from the incoming URL: remote, the collection folder, or the saved-images folder. It then
 * loads the album list and jumps to the requested image. viewImg either decodes a local file at
 * once or starts QueryImgTask, whose download and polling threads report back only through
 * messages to MyHandler, so views are touched on the UI thread. The current image is tracked by
 * iImgPos and the decoded full-size bitmap by mBitmap, which the save, wallpaper and
 * scroll-centering code all read.
 */
package com.ixdetix.sunriseSet;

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
import java.util.Date;
import java.util.List;

public class ImgActivity extends BaseImgActivity {
    /**
     * The outer message codes below share integer values with MyHandler's own codes, and MyHandler
     * switches on its own codes. For example, SHOW_PROGRESS (1) equals MyHandler.NOTIFY_DATA.
     */
    private static final int NOTIFY_CHANGED = 0;
    private static final int REQUEST_SAVE = 1;
    /**
     * Pixel thresholds used by isLargeScreen and isNormalScreen.
     */
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    private static final int  SHOW_PROGRESS = 1;
    private static final int  DISMISS_PROGRESS = 2;
    private static final int  SHOW_DOWNLOADPERCENT = 3;
    /**
     * Cache root chosen in initData: external storage when it is mounted, an internal data folder
     * otherwise.
     */
    private static String mPath;
    private String strFilePath;
    private String strFilename;
    
    private String strImgUrl;
    private String strAlbumName;
    /**
     * Number of albums returned by Protocals.getCategories; next() treats index iAlbumnum - 1 as
     * the last image.
     */
    private int iAlbumnum ;
    private int iDownloadSize;
    private int iFileSize;
    /**
     * Index into mDataAlbum of the image on screen. It starts one below the target because next()
     * increments before showing.
     */
    private int iImgPos;
    View.OnClickListener mOnClickListener; 
    private HorizontalScrollView mhsv;
    private ImageView imgView;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    
    private ProgressBar progressBar;
    private TextView txtProgress;
    
    private boolean bclickable = true;
    /**
     * Shared with the download monitor thread. The polling loop and the percent text both stop
     * when this is false.
     */
    private volatile boolean bDownloading = true;
    /**
     * Raised by each viewImg call, so the watcher of an image that the user has left stops.
     */
    private volatile int iDownloadSeq = 0;
    /**
     * mBitmap holds the full-size decode of the current image and is read by saving, wallpaper and
     * offset code. mBitmapTmp holds the wallpaper-sized composite built on the worker thread.
     */
    private Bitmap mBitmap=null,mBitmapTmp;
    private boolean bDownloadSuccess = true;
    private AdView adView;
    private static boolean mbAdView = true;
    private static final String TAG = "ImgActivity";
    public static Animation myAnimation;
    /**
     * The ordered image list; iImgPos indexes it.
     */
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
    /**
     * Holds exactly two entries after initData: the mode's root, then strImgUrl. getRelativePath
     * takes the part between them.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    
    private String strRelativePath = "";
    /**
     * With bSaved, selects the mode. bLocal false means remote with a cache, bLocal true and
     * bSaved false means the collection folder, and both true means the saved-images folder.
     */
    private Boolean bLocal = false;
    private Boolean bSaved = false;
    private String strLocalRoot = "";
    private String strBookMark = "";
    
    private ProgressDialog progressDialog = null; 
    
    /**
     * Created as a field, so it binds to the looper of the thread that builds the activity, the UI
     * thread. Worker threads post to it to reach the views.
     */
    private MyHandler myHandler = new MyHandler();

    /**
     * Converts messages from the download threads into view updates. NOTIFY_DATA carries a decoded
     * file path in obj, and SHOW_DOWNLOAD_PERCENT carries a percent string.
     */
    class MyHandler extends Handler {
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;
        private static final int NOTIFY_DATA = 1;
        private static final String REMOTE_VERSION = "remote_version";
        private static final String INFO = "info";

        private void dismissMyDialog() {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        private void notifyDataSetChanged() {
            Message localMessage = new Message();
            localMessage.what = NOTIFY_DATA;
            sendMessage(localMessage);
        }

        private void showMyDialog() {
            sendEmptyMessage(SHOW_DIALOG);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NOTIFY_DATA: {
                String strImgName = (String) msg.obj;
                GenUtil.systemPrintln("Download ended: " + strImgName);
                if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
                    break;
                }

                // Decodes the finished file at full size into mBitmap, then displays a copy scaled
                // to iScreenHeight. The full-size bitmap stays available for saving and wallpaper.
                mBitmap = BitmapFactory.decodeFile(strImgName);
                Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
                imgView.setImageBitmap(bmResize);
                imgView.startAnimation(myAnimation);
                dismissProgress();
                // Re-centres the horizontal scroll now that mBitmap has the new image's
                // dimensions.
                redjustImgPos();                
                
                break;
            }
            case SHOW_PROGRESSBAR:
                showProgress();
                break;
            case DISMISS_PROGRESSBAR:
                dismissProgress();
                break;
            case SHOW_DOWNLOAD_PERCENT:
                // Ignores late percent messages once downloading has been switched off.
                if (bDownloading) {
                    txtProgress.setText((String) msg.obj);
                }
                break;
            // SET_PAGEINFO, DISMISS_DIALOG and other codes such as the -1 sent on interrupt fall
            // through with no effect.
            case SET_PAGEINFO:
                break;
            case SHOW_MSG:
            {
                // Shows the text stored under the INFO key. Neither button's listener does
                // anything beyond the dialog's own dismissal.
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    AlertDialog.Builder alertBuilder= (new AlertDialog.Builder(ImgActivity.this).setTitle(
                            "Message:").setIcon(R.drawable.toast_warnning));
                    
                    alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
                    
                    alertBuilder = alertBuilder.setPositiveButton("Never show",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            });
                    alertBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
                }
                
                break;
            }
                    
            default:
            }

            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Layout must be set before initView looks up views, and initView must run before
        // initData. initData ends in next(), which uses imgView, the buttons, mhsv and
        // myAnimation.
        fullScreen();
        
        setContentView(R.layout.image);
        
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
        
        Log.v(TAG, "ImgActivity called");

        initView();
        initData();
    }
    
    /**
     * Returns what follows the first entry in the last entry, assuming the last starts with the
     * first. For example ["a/", "a/b/c/"] gives "b/c/". One entry or none gives "". A last entry
     * shorter than the first makes substring throw.
     */
    private String getRelativePath(List<String> mURLList){
        String s;
        if(mURLList.size() <= 1){
            s = "";
        }else{
            String strFirst = mURLList.get(0);
            String strLast = mURLList.get(mURLList.size()-1);
            s = strLast.substring(strFirst.length());
        }
        return s;
    }
    
    private void dismissProgress() {
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }
    
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
        txtProgress.setText("0%");
    }

    private void initData() {
        Intent intent = getIntent();
        final String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        GenUtil.systemPrint("initData: album_name=" + stralbumname);
        // Subtracting one lets next() land on image_pos itself. image_pos 3 becomes 2 and then
        // displays index 3; a missing extra gives -1, which displays index 0.
        int iImgPos = intent.getIntExtra("image_pos", 0);
        this.iImgPos = iImgPos-1;
        GenUtil.systemPrint("initData: image_pos=" + iImgPos);
        strImgUrl = intent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
        strBookMark = intent.getStringExtra("bookmark");
        
        // Only checks that the folder name appears somewhere in strImgUrl. getRelativePath then
        // still cuts by the root's length.
        if(strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
            bLocal = true;
            bSaved = false;
            strLocalRoot = "/sdcard/WPViewernew/mycollection/";
            mDataURLList.add("/sdcard/WPViewernew/mycollection/");
        }else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
            bLocal = true;
            bSaved = true;
            mDataURLList.add("/sdcard/WPViewernew/myimage/");
        }else{
            bLocal = false;
            bSaved = false;
            strLocalRoot = "/sdcard/WPViewernew/cache/";
            // In remote mode the web root is the prefix stripped to get the album's relative
            // folder, which is reused under the local cache root.
            mDataURLList.add("http://www.wallpapers.example/wallpaperhd/");
        }
        mDataURLList.add(strImgUrl);
        strRelativePath = getRelativePath(mDataURLList);
        GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);

        strFilename = stralbumname;
        String strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
        final String strLocalImgRootPath = "/sdcard/WPViewernew/cache/";
        
        // The album list is fetched for strImgUrl on the calling thread, here the UI thread during
        // onCreate.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, strLocalImgRootPath);
        iAlbumnum = mDataAlbum.size();
        GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mPath = "/sdcard/WPViewernew/cache/";
        } else {
            mPath = "/data/WPViewer/cache/";
        }
        
        int iMax = mDataAlbum.size();
        for (int iIndex = 0;iIndex<iMax; iIndex++) {
            final Protocals.Album album = mDataAlbum.get(iIndex);
            if (album != null) {     
                // Drops the first three characters, the length of the sm_ prefix handled in
                // getObjectList, before comparing with the album name. A name shorter than three
                // characters would throw.
                String strAlbumTMp = album.name.substring(3);
                Log.v("newinfo", "iIndex = " + iIndex);
                Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp);
                Log.v("newinfo", "strAlbumName = " + strAlbumName);
                if(strAlbumTMp.equals(strAlbumName)){
                    Log.v("newinfo", "before this.iImgPos = " + this.iImgPos);
                    // A matching entry overrides the image_pos extra. If several match, the last
                    // one wins.
                    this.iImgPos = iIndex - 1;
                    Log.v("newinfo", "after this.iImgPos = " + this.iImgPos);
                }
            }
        }
        // Shows the first image. With an empty album list, next() goes straight to the last-image
        // dialog.
        next();
    }

    private void initView() {
        imgView = (ImageView) findViewById(R.id.image);
        if (imgView == null) {
            GenUtil.systemPrintln("imgView is null");
        }
        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);
        
        progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
        txtProgress.setText("0%");

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prev();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                next();
            }
        });
        
        // Uses the second configured ad unit id, and only when MainActivity.mAdsList has at least
        // two entries.
        int iIndex = 1;
        if (MainActivity.mAdsList.size() > iIndex){
            String sAds = MainActivity.mAdsList.get(iIndex);
            adView = new AdView(this, AdSize.BANNER, sAds);
            LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
            layout.addView(adView);
            adView.loadAd(new AdRequest());
        }
        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        
        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
        toast.show();
        
    }
    private void reajustbtn(){
        // Prev is hidden at index 0 or below. prev() itself has no lower bound, so this visibility
        // is what keeps the index from going negative.
        if (iImgPos <= 0) {
            btnPrev.setVisibility(View.GONE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);
        }
        GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
    }
    private void next() {
        // At or past the last index the dialog is shown instead of advancing. For 5 albums, index
        // 4 triggers it, and so does any index when the list is empty (-1 >= -1).
        if (iImgPos >= iAlbumnum - 1) {
            goMoreImg();
        } else {
            iImgPos++;
            viewImg(iImgPos);

        }
    }
    /**
     * Reads the iImgPos field, not iPos; every call shown passes iImgPos, so they agree.
     */
    public void viewImg(int iPos) {
        iDownloadSeq++;
        Boolean bConn = true;
        
        final Protocals.Album album = mDataAlbum.get(iImgPos);
        final Object[] arrObjects = getObjectList(album);
        // Index 1 of getObjectList's array is the local file path. An existing file is shown at
        // once without a task.
        String strLocalFile = (String) arrObjects[1];
        if (FileUtil.fileExist(strLocalFile)) {
            mBitmap = BitmapFactory.decodeFile(strLocalFile);
            Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
            imgView.setImageBitmap(bmResize);
            imgView.startAnimation(myAnimation);
            // Code 3 is MyHandler.DISMISS_PROGRESSBAR, so this hides the progress views for an
            // image already on disk.
            myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);         
        } else {
            if (bConn && !bLocal) {
                // Code 2 is MyHandler.SHOW_PROGRESSBAR, so the progress views appear before the
                // download task starts.
                myHandler.sendEmptyMessage(DISMISS_PROGRESS);
                bDownloading = true;
                QueryImgTask qit = new QueryImgTask();
                qit.execute(arrObjects);
            } else {
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
                String msgString = getResources().getString(R.string.txt_no_wifi_data);
                Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        reajustbtn();
        redjustImgPos();
    }
    private void redjustImgPos(){
        Log.v(TAG, "redjustImgPos called!");
        // On large or normal screens the scroll target is computed from the image's proportions.
        // Smaller screens scroll by one screen width.
        if(isLargeScreen() || isNormalScreen()){
            Log.v(TAG, "redjustImgPos called! 1 ");
            mhsv.smoothScrollTo(getOffsetX(mBitmap,960,iScreenHeight), 0);
        }else{
            Log.v(TAG, "redjustImgPos called! 2 " + "iScreenWidth = " + iScreenWidth);
            mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }
    private void prev() {
        iImgPos--;
        viewImg(iImgPos);
    }

    /**
     * Builds the parameters for QueryImgTask: [remote URL, local path, start-thread count as a
     * string, album name]. In local modes the remote slots are empty strings because no download
     * is made.
     */
    private Object[] getObjectList(final Protocals.Album album) {
        final Object[] arrObjects = new Object[4];
        // Every sm_ in the name is removed, so a thumbnail entry maps to its full-size file name.
        final String strBigName = album.name.replace("sm_", "");
        if (bLocal) {
            arrObjects[0] = "";
            if(bSaved){
                arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
            }else{
                // Collection mode mirrors the relative folder under the collection root. Saved
                // mode uses a flat folder.
                arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            }
            arrObjects[2] = "";
            arrObjects[3] = "";
        } else {
            arrObjects[0] = strImgUrl + strBigName;
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            // Parsed by doInBackground with Integer.parseInt and passed as MultiDownloadNew's
            // first argument.
            arrObjects[2] = String.valueOf(1);
            arrObjects[3] = album.name;
        }
        GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
        GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
        GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
        GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
        return arrObjects;
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);
        GenUtil.systemPrintln("ImgActivity.requestcode=" + requestcode + ", resultcode=" + resultcode);
        String strDir = "";
        // Only a successful REQUEST_SAVE supplies a target directory. Otherwise strDir stays empty
        // and the file name alone is used as the path.
        if (requestcode == REQUEST_SAVE && resultcode == RESULT_OK) {
            strDir = data.getStringExtra("M_DIR");
        } 
        try {
            // Writes only when every guard holds. Any exception while writing is swallowed.
            if (bDownloadSuccess && strFilename != null && strFilePath != null) {
                strDir += strFilename;
                File localFile = new File(strDir);
                FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
                if (null != mBitmap) {
                    // JPEG at quality 100. The broadcast that follows carries the new file's Uri
                    // with an empty action string.
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localFileOutputStream);
                    final Intent intent = new Intent("");
                    Uri localUri = Uri.fromFile(localFile);
                    intent.setData(localUri);
                    sendBroadcast(intent);
                }
                localFileOutputStream.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Back finishes the activity and is still forwarded to super, so default handling also
        // runs.
        if (paramInt == KeyEvent.KEYCODE_BACK)
            finish();
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    @Override
    protected void onDestroy() {
        bDownloading = false;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case R.id.set_wallpaper:
            setWallpaperFun();
            break;
        case R.id.save_image:
            // Images opened from the saved-images folder cannot be saved or bookmarked again; the
            // user gets a toast instead.
            if(bSaved){
                String msgString = getResources().getString(R.string.txt_save_only);
                Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            saveWallpaperFun();
            break;
        case R.id.save:
            if(bSaved){
                String msgString = getResources().getString(R.string.txt_save_only);
                Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            setBookMark();
            String msgString = getResources().getString(R.string.txt_album_save);
            Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
            toast.show();
            break;
        }
        return true;
    }
    
    public void setBookMark() {
        // Appends the bookmark extra received in the intent to the collection's bookmark file.
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
        bUtil.add(strBookMark);
        
        return ;
    }
    public void setWallpaperFun() {
        // The dialog is indeterminate and stays up until the worker thread has set the wallpaper.
        progressDialog =   ProgressDialog.show(this,    
            getResources().getString(R.string.txt_setWallpaper_title),
            getResources().getString(R.string.txt_setWallpaper_body), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread. The composite is kept in mBitmapTmp and passed to
                    // the inherited Bitmap overload of setWallpaper, not the InputStream overload
                    // declared below. An IOException is only printed, and the dialog is dismissed
                    // either way.
                    Bitmap bmSrc = mBitmap;
                    if (bmSrc != null) {
                        mBitmapTmp = combinHImageS2B(bmSrc); 
                        setWallpaper(mBitmapTmp);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
             }
         }).start();
    }
    
    public void saveWallpaperFun() {
        // Copies the cached full-size file and its sm_ thumbnail into the saved-images folder,
        // under a name flattened from the relative folder.
        final Protocals.Album album = mDataAlbum.get(iImgPos);
        String strLocalFilePath = (String)(getObjectList(album))[1];

        String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
        String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
        // Drops the last character of the relative path and turns slashes into underscores. For
        // example "nature/lake/" and "p1.jpg" give "nature_lake_p1.jpg". An empty relative path
        // gives the file name alone.
        String strDestFileName = (strRelativePath.length() > 0 ? strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_") +"_" : "") +strLocalFileName;
        String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
        strLocalFilePath = strLocalFoldPath + strLocalFileName;
        String strDestFilePath = strDestFoldPath + strDestFileName;
        
        GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
        GenUtil.systemPrint("strDestFilePath = " +strDestFilePath);
        String msgString;
        // An existing destination means nothing is copied, only the already-saved message.
        if(FileUtil.fileExist(strDestFilePath)){
            msgString = getResources().getString(R.string.txt_image_save_exist);
        }else{
            msgString = getResources().getString(R.string.txt_image_save);
            try {
                // A failed copy is only printed, and the saved message is still shown.
                FileUtil.copyFile(strLocalFilePath, strDestFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Repeats the copy for the thumbnail with sm_ in front of both file names.
            strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName;
            strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
            GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
            GenUtil.systemPrint("strDestFilePath = " +strDestFilePath);
            try {
                FileUtil.copyFile(strLocalFilePath, strDestFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GenUtil.systemPrint("msgString = " + msgString);
        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
        toast.show();
        return ;
    }
    
    private Bitmap getImageBmp(Bitmap bitmap){
        Bitmap bitmapTmp = null;
        Bitmap resizeBmp = null;
        int iHeightImg = bitmap.getHeight();
        int iWidthImg = bitmap.getWidth();
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone = dm.widthPixels; //手机分辨率的宽
        int iHeightPhone = dm.heightPixels; //手机分辨率的高
        // Target size from getResizeScale; the bitmap is rescaled only when that size differs from
        // the original.
        int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
        GenUtil.systemPrintln("iSize[1] = " + iSize[1]);
        if(iSize[0] == iWidthImg && iSize[1] == iHeightImg){
            resizeBmp = bitmap;
        }else{
            resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());
        GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());
        return bitmapTmp;
    }
    /**
     * Fits an image inside the phone's resolution, keeping its proportions, and scales against the
     * side that overflows most. For example 1600x1200 on 480x800 gives ratios 3.33 and 1.5, so
     * width becomes 480 and height 1200*480/1600 = 360.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
        int[] iSize = {iWImg,iHImg};
        // An image already within both limits is returned at its own size, so small images are
        // never enlarged.
        if(iWImg <= iWPhone && iHImg <= iHPhone)return iSize;
        double dRatioW = iWImg/(iWPhone*1.0d);
        double dRatioH = iHImg/(iHPhone*1.0d);
        if(dRatioH > dRatioW){
            iSize[0] = (int)(iWImg*(iHPhone/(iHImg*1.0d)));
            iSize[1] = iHPhone;
        }else{
            iSize[0] = iWPhone;
            iSize[1] = (int)(iHImg*(iWPhone/(iWImg*1.0d)));
        }
        return iSize;
    }
    /**
     * Forwards the stream overload to the inherited one.
     */
    public void setWallpaper(InputStream data) throws IOException {
        super.setWallpaper(data);
    }
    public void goMoreImg() {
        (new AlertDialog.Builder(this)).setTitle(getResources().getString(R.string.txt_lastimg_title)).setMessage(
                getResources().getString(R.string.txt_lastimg_body)).setIcon(R.drawable.icon).setPositiveButton(
                getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	Intent intent = new Intent();
                    	// Confirming on the last image returns RESULT_OK with an empty intent and
                    	// closes. Cancel just dismisses.
                    	ImgActivity.this.setResult(RESULT_OK, intent);
                        ImgActivity.this.finish();
                    }
                }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }
    public boolean isLargeScreen(){
        Display localDisplay = getWindowManager().getDefaultDisplay();  
        DisplayMetrics metrics = new DisplayMetrics();
        localDisplay.getMetrics(metrics);
        final int iScreenWidth = metrics.widthPixels;
        final int iScreenHeight = metrics.heightPixels;
        float fDesity=metrics.density;
        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
        // True when each side pairing reaches the large thresholds in either orientation. 480x800
        // and 800x480 pass; 320x480 fails both halves; 600x400 fails the second half.
        return (iScreenWidth >= LARGE_SCREEN_WIDTH ||iScreenHeight >= LARGE_SCREEN_HEIGHT ) &&
               (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);
    }
    public boolean isNormalScreen(){
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
        final int iScreenWidth = metrics.widthPixels;
        final int iScreenHeight = metrics.heightPixels;
        // Same test with the normal thresholds. 320x480 passes and 240x320 fails, and every large
        // screen also passes.
        return (iScreenWidth >= NORMAL_SCREEN_WIDTH ||iScreenHeight >= NORMAL_SCREEN_HEIGHT ) &&
               (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_WIDTH);
    }
    void saveBitmap(Bitmap bm, String strFile) {
        File file = new File(strFile);
        // Directories and an empty file are created only when the parent folder is missing.
        // Otherwise the stream creates or truncates the file.
        if (file.getParentFile().exists()) {

        } else {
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
        }
        
        // PNG output; quality 100 is ignored by the PNG encoder.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    static final private int BUFFERSIZE = 1024;
    /**
     * For images shorter than 800 pixels, builds a canvas twice the screen width. The image sits
     * in the middle and its own opposite halves wrap into the left and right margins. Taller
     * images are returned unchanged.
     */
    public Bitmap combinHImage(Bitmap bmBackground){
        
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        final int iScreenWidth = display.getWidth();
        final int iScreenHeight = display.getHeight();
        // 背景宽高度
        final int iImgWidth = bmBackground.getWidth();
        final int iImgHeight = bmBackground.getHeight();
        
        boolean bCombine = iImgHeight < 800; //高度小于800，认为是小图
        
        if(bCombine){
            // 宽高
            final int ivWidth = iScreenWidth*2;
            
            // RGB_565 has no alpha; the black fill shows wherever the drawn images do not reach.
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            
            canvas.drawColor(Color.BLACK);
            
            // The large branch first stretches the image to exactly screen size. The source
            // rectangles below are in screen coordinates.
            if(isLargeScreen()){// 是大屏，
                float fXWidth=iScreenWidth;
                float fYHeight=iScreenHeight;
                float fLeft = (ivWidth-fXWidth)/2;
                Bitmap bmpScale = ScaleBitmap(bmBackground,iScreenWidth,iScreenHeight);   //拉伸
                GenUtil.systemPrintln("bmScale1");
                // With screen width 480: fLeft = (960-480)/2 = 240. The scaled image's right 240
                // pixels go to x 0..240, the whole image to 240..720, and its left 240 pixels to
                // 720..960.
                Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight );     //left top right bottom
                RectF   rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight );
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
                
                GenUtil.systemPrintln("bmScale2");
                // The same Rect and RectF are mutated between draws. The right edges set here
                // carry over into the next draw.
                rtSrc.left = 0;
                
                rtDst.left = fLeft;
                rtDst.right = fLeft+fXWidth;
                canvas.drawBitmap( bmpScale, rtSrc, rtDst, null );
                rtSrc.right = Math.round(fLeft);
                rtDst.left = ivWidth-fLeft;
                rtDst.right = ivWidth;
                
                canvas.drawBitmap( bmpScale, rtSrc, rtDst, null );
            }else{
                float fXWidth=iScreenWidth;
                float fYHeight=iScreenHeight;
                
                // Screens below normal use a fixed 240x320 slot. The destination is centred
                // vertically by (iScreenHeight - fYHeight)/2.
                if(!isNormalScreen()){
                    fXWidth=240;
                    fYHeight=320;
                    GenUtil.systemPrintln("S ");
                }else{
                    GenUtil.systemPrintln("N ");
                }
                GenUtil.systemPrintln("fXWidth = " + fXWidth);
                GenUtil.systemPrintln("fYHeight = " + fYHeight);
                
                float fLeft = (ivWidth-fXWidth)/2;
                
                // Unlike the large branch, the source rectangles here use the original image's
                // dimensions, so the image is scaled into each destination slot.
                Rect rtSrc = new Rect(iImgWidth-Math.round(fLeft), 0, iImgWidth, iImgHeight );     //left top right bottom
                RectF   rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight );
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
                rtSrc.left = 0;
                
                rtDst.left = fLeft;
                rtDst.right = fLeft+fXWidth;
                canvas.drawBitmap( bmBackground, rtSrc, rtDst, null );
                rtSrc.right = Math.round(fLeft);
                rtDst.left = ivWidth-fLeft;
                rtDst.right = ivWidth;
                
                canvas.drawBitmap( bmBackground, rtSrc, rtDst, null );
            }
            // The save/restore pair is balanced and leaves no transform behind.
            canvas.save( Canvas.ALL_SAVE_FLAG );
            canvas.restore();
            bmBackground=bm;
        }
         
        return bmBackground;
    }
    
    /**
     * Stretches the whole source into an iWidth by iHeight RGB_565 bitmap, ignoring aspect ratio.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight){
        
        Bitmap bmScale=Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(bmScale);
        Rect rtSrc=new Rect(0,0,bmSrc.getWidth(), bmSrc.getHeight());
        Rect rtDst=new Rect(0,0,iWidth, iHeight);
        canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
        canvas.save( Canvas.ALL_SAVE_FLAG );
        canvas.restore();
        return bmScale;
    }
    /**
     * Returns the left scroll offset that centres an image scaled to the standard height, when it
     * ends up wider than the standard width. For example 1920x1080 against 960x800: 1920*800/1080
     * = 1422, so (1422-960)/2 = 231. Otherwise, or if anything throws (such as a null bitmap), it
     * returns iStardWidth/4.
     */
    private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight){
        try {
            int iImgWidth=bInimg.getWidth();
            int iImgHeight=bInimg.getHeight();
            float  fRatioI=((float)iImgHeight)/(float)iImgWidth;
            float  fRatioS=(float)iStardHeight/(float)iStardWidth;
            
            int iScaleW,iScaleH;
            // Comparing height/width ratios: a lower image ratio means the image is relatively
            // wider, so it is fitted by height.
            if(fRatioI<fRatioS){    //高度拉伸
                iScaleW=iImgWidth*iStardHeight/iImgHeight;   // 拉伸后的宽度
            }else{
                iScaleW=iStardWidth;
                iScaleH=iImgHeight*iStardWidth/iImgWidth;   // 拉伸后的高度
            }
            if(iScaleW>iStardWidth){  // scaled image is wider than the standard width
                // 取中间位置的图片
                int iRet=(iScaleW-iStardWidth)/2;
                GenUtil.systemPrintln("getOffsetX="+iRet);
                return iRet;
            }
        }
        catch (Exception e) {   //拉伸图片报错
            e.printStackTrace();
        }
        return iStardWidth/4;
    }
    /**
     * Builds the bitmap used by setWallpaperFun. On screens that are not large it returns a canvas
     * twice the slot width (640x480 on a 320x480 screen) filled by stretching the image to that
     * whole canvas. Large screens get the input unchanged.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground){            
        Display display = getWindowManager().getDefaultDisplay();
        final int iScreenWidth = display.getWidth();
        final int iScreenHeight = display.getHeight();
        // 背景宽高度
        final int iImgWidth = bmBackground.getWidth();
        final int iImgHeight = bmBackground.getHeight();
        
        boolean bCombine = !isLargeScreen();
        if(bCombine){
            float fXWidth=iScreenWidth;
            float fYHeight=iScreenHeight;
            
            if(!isNormalScreen()){
                fXWidth=240;
                fYHeight=320;
                GenUtil.systemPrintln("S ");
            }
            
            // 宽高
            final int ivWidth = (int)fXWidth*2;
            int iScaleH;
            int iScaleW;
            float  fRatioI=((float)iImgHeight)/(float)iImgWidth;
            // iScaleW, iScaleH and iPline are worked out here but do not affect the drawing below.
            float  fRatioS=(float)fYHeight/(float)ivWidth;
            
            if(fRatioI < fRatioS){    //高度拉伸
                iScaleH = (int)fYHeight;
                // The cast applies to fYHeight alone, so the rest is integer arithmetic and
                // truncates.
                iScaleW = (int)fYHeight*iImgWidth/iImgHeight;   // 拉伸后的宽度
            }else{
                iScaleW=ivWidth;
                iScaleH=iImgHeight*ivWidth/iImgWidth;   // 拉伸后的高度
            }
            
            Log.v("zxl","ivWidth = " + ivWidth);
            Log.v("zxl","iScreenHeight = " + iScreenHeight);
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.BLACK);
            
            // The image is stretched to exactly ivWidth by iScreenHeight, so its proportions
            // change whenever they differ from the canvas.
            Bitmap bmScale=ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
            int iPline;
            if(iScaleW-ivWidth>0){
                iPline=(iScaleW-ivWidth)/2;
            }
            if(iScaleH-iScreenHeight>0){
                iPline=(iScaleH-iScreenHeight)/2;
            }
            // the image is already stretched to the full canvas, so it is drawn at the origin
            canvas.drawBitmap(bmScale, 0, 0, null);
            
            canvas.save( Canvas.ALL_SAVE_FLAG );
            canvas.restore();
            bmBackground=bm;                        
        }
         
        return bmBackground;
    }
    /**
     * Like combinHImageS2B, but it keeps the proportions. The image is scaled to fill either the
     * canvas width or the slot height, then drawn offset by half its overflow on each axis.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground){            
        Display display = getWindowManager().getDefaultDisplay();
        final int iScreenWidth = display.getWidth();
        final int iScreenHeight = display.getHeight();
        // 背景宽高度
        final int iImgWidth = bmBackground.getWidth();
        final int iImgHeight = bmBackground.getHeight();
        
        boolean bCombine = !isLargeScreen();
        if(bCombine){
            float fXWidth=iScreenWidth;
            float fYHeight=iScreenHeight;
            
            if(!isNormalScreen()){
                fXWidth=240;
                fYHeight=320;
                GenUtil.systemPrintln("S ");
            }
            
            // 宽高
            final int ivWidth = (int)fXWidth*2;
            int iScaleH;
            int iScaleW;
            float  fRatioI=((float)iImgHeight)/(float)iImgWidth;
            float  fRatioS=(float)fYHeight/(float)ivWidth;
            
            if(fRatioI < fRatioS){    //高度拉伸
                iScaleH = (int)fYHeight;
                iScaleW = (int)fYHeight*iImgWidth/iImgHeight;   // 拉伸后的宽度
            }else{
                iScaleW=ivWidth;
                iScaleH=iImgHeight*ivWidth/iImgWidth;   // 拉伸后的高度
            }
            
            // On a 320x480 screen, ivWidth is 640 and fRatioS is 0.75. A 1000x500 image (ratio
            // 0.5) is scaled to 960x480.
            Bitmap bScale=ScaleBitmap(bmBackground, iScaleW, iScaleH);
            Log.v("zxl","ivWidth = " + ivWidth);
            Log.v("zxl","iScreenHeight = " + iScreenHeight);
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.BLACK);
            
            int iPline;
            int iOffsetX = 0;
            int iOffsetY = 0;
            // Continuing the example: 960 - 640 = 320 overflow gives iOffsetX 160. The height does
            // not overflow, so iOffsetY stays 0.
            if(iScaleW-ivWidth>0){
                iPline=(iScaleW-ivWidth)/2;
                iOffsetX = iPline;
            }
            if(iScaleH-iScreenHeight>0){
                iPline=(iScaleH-iScreenHeight)/2;
                iOffsetY = iPline;
            }
            // The positive offsets move the scaled image right and down from the canvas origin.
            canvas.drawBitmap(bScale, iOffsetX, iOffsetY, null);
            
            canvas.save( Canvas.ALL_SAVE_FLAG );
            canvas.restore();
            bmBackground=bm;                        
        }
         
        return bmBackground;
    }
    
    /**
     * Raw AsyncTask; its params array is the four-slot array built by getObjectList.
     */
    class QueryImgTask extends AsyncTask {
        private final int iSeq = iDownloadSeq;
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected void onPostExecute(final String strtxt) {
            myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
            return;
        }

        protected void onProgressUpdate(final int iPercent) {
            Message m = new Message();
            m.what = MyHandler.SHOW_DIALOG;
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);

        }

        /**
         * Runs on the AsyncTask worker. It only starts the download and a separate monitor thread,
         * then returns at once; completion is reported through MyHandler, not through the task's
         * result.
         */
        protected Object doInBackground(final Object[] arrParams) {
            Boolean b = true;
            // A file that appears between viewImg's check and this point is shown immediately,
            // with no download.
            File file = new File((String) arrParams[1]);
            if (file.exists()) {
                Message m = new Message();
                m.obj = (String) arrParams[1];
                m.what = MyHandler.NOTIFY_DATA;
                myHandler.sendMessage(m);
                myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
            } else {
            	GenUtil.systemPrint("In downloading...");
                final String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
                // The downloader gets the start-thread count, remote URL, final path and a shared
                // temporary folder.
                final int startThread = Integer.parseInt((String) arrParams[2]);
                GenUtil.systemPrint((String) arrParams[0]);
                GenUtil.systemPrint((String) arrParams[1]);
                GenUtil.systemPrint(bookFolderTMP);
                final String strAlbumImage = (String) arrParams[1];
                final MultiDownloadNew multiDownload = new MultiDownloadNew(
                        startThread, (String) arrParams[0],
                        (String) arrParams[1], bookFolderTMP);
                multiDownload.start();
                // The monitor thread runs independently of the AsyncTask, which has already
                // returned by the time downloads finish.
                Thread tdDownload = new Thread(new Runnable() {
                    public void run() {
                        // 这里就是真正的下载文件进度
                        long iCurrtime = new Date().getTime();
                        long lastdata = 0, currData = 0;
                        myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
                        // Polls every 200 ms, posting the percent each time, until the downloader
                        // reports 100, bDownloading is cleared or another image is shown.
                        while (multiDownload.getPercntInt() < 100
                                && bDownloading && iSeq == iDownloadSeq) {
                            try {
                                Thread.sleep(200);
                                iCurrtime = new Date().getTime();
                                currData = multiDownload.getFileDownloadTotal();

                                if (currData != lastdata) {
                                    lastdata = currData;

                                }
                                Message m = new Message();
                                m.obj = multiDownload.getPercntInt()+"%";
                                m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
                    	    	myHandler.sendMessage(m);
                            } catch (InterruptedException e) {
                                Message m = new Message();
                                m.what = -1;
                                myHandler.sendMessage(m);
                            }
                        }
                        if (iSeq != iDownloadSeq)
                            return;// another image is shown and its download posts

                        Message m = new Message();
                        // Only a full 100 with downloading still on makes the handler decode the
                        // file. Otherwise the progress views are just hidden.
                        if (multiDownload.getPercntInt() == 100
                                && bDownloading) {
                            m.obj = strAlbumImage;
                            m.what = MyHandler.NOTIFY_DATA;
                        } else {
                            m.what = MyHandler.DISMISS_PROGRESSBAR;
                        }
                        myHandler.sendMessage(m);
                    }
                });
                tdDownload.start();
            }
            // Always true; the value is not what the caller uses to learn of completion.
            return b;
        }
    }

}
