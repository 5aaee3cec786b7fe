/*
 * Shows the images of one album full screen, one at a time, with previous and next buttons,
 * reading each image from a local folder or downloading it into a cache first. onCreate builds the
 * views, then initData turns the intent extras into a root prefix, a relative path and the album
 * list, and calls next() to show the first image. viewImg decodes the file directly when it
 * exists; otherwise QueryImgTask starts a MultiDownloadNew on a polling thread. That thread
 * reports progress and completion as numbered messages to MyHandler, which updates the views on
 * the main thread. iImgPos, mBitmap and bDownloading are shared between these paths, and the menu
 * sets the wallpaper, bookmarks the album or copies the image into the saved-images folder.
 */
package com.ixdetix.segril;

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

import com.ixdetix.segril.Protocals.Album;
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

public class ImgActivity extends BaseImgActivity
{
        private static final String TAG = "ImgActivity";
        
        /**
         * Only 3 reaches the handler, and MyHandler's numeric case 3 hides the progress views, so
         * sending SHOW_DOWNLOADPERCENT dismisses the progress bar rather than showing a
         * percentage.
         */
        private static final int NOTIFY_CHANGED = 0;
        private static final int SHOW_PROGRESS = 1;
        private static final int DISMISS_PROGRESS = 2;
        private static final int SHOW_DOWNLOADPERCENT = 3;
        
        /**
         * Chosen in initData from the external storage state: the sdcard cache when media is
         * mounted, otherwise a folder under /data.
         */
        private static String   mPath;
        
        private ImageButton     btnPrev;
        private ImageButton     btnNext;
        /**
         * Index into mDataAlbum of the image on screen. initData leaves it one below the target
         * because next() increments before it displays.
         */
        private int             iImgPos;
        private ImageView	imgView;
        private boolean         bclickable = true;
        /**
         * Cached size of mDataAlbum. next() compares iImgPos against it to decide between
         * advancing and showing the last-image dialog.
         */
        private int             iAlbumnum;
        
        private AdView          mAdView;
        private TextView	txtProgress;
        private ProgressBar     progressBar;
        /**
         * Read both by the download polling loop and by handler case 4. While it is true, progress
         * text is shown and a finished download is displayed. onDestroy sets it to false.
         */
        private volatile boolean bDownloading = true;
        private String          strShowingFile;
        
        /**
         * Full-size decoded bitmap of the current image, not the screen-scaled copy. It is used
         * for scroll centring, wallpaper building and the JPEG written in onActivityResult.
         */
        private Bitmap          mBitmap = null;
        
        /**
         * Set to the album name in initData and used as the output file name in onActivityResult.
         */
        private String          strFilename;
        private String          strFilePath;
        private int             iFileSize;
        private String          strAlbumName;
        private int             iDownloadSize;
        
        private static boolean  mbAdView = true;
        private Bitmap          mBitmapTmp;
        
        private boolean         bDownloadSuccess = true;
        private String          strImgUrl;
        private String          strPath;
        /**
         * Album entries whose names carry a three-character prefix that getObjectList strips to
         * find the full-size file.
         */
        private List<Album>     mDataAlbum = new ArrayList<Album> ();
        /**
         * Always ends up with two entries, the root prefix and strImgUrl, which getRelativePath
         * compares.
         */
        private List<String>    mDataURLList = new ArrayList<String> ();
        /**
         * strImgUrl with the root prefix removed. It is appended to the local root to find cached
         * files and flattened into saved file names.
         */
        private String          strRelativePath = "";
        private HorizontalScrollView mhsv;
        /**
         * Together with bSaved and strLocalRoot, this selects one of three modes: collection
         * folder (local, not saved), saved-images folder (local and saved), or remote with a local
         * cache.
         */
        private Boolean         bLocal = false;
        private Boolean         bSaved = false;
        private String          strLocalRoot = "";
        
        private String          strBookMark = "";
        public static Animation myAnimation;
        
        View.OnClickListener    mOnClickListener;
        
        private ProgressDialog  progressDialog  = null;
        
        /**
         * Created as a field during activity construction on the main thread, so the default
         * Handler constructor binds it to the main looper. Worker threads can post to it to reach
         * the UI.
         */
        private MyHandler       myHandler       = new MyHandler();
        
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            
            // initView must run before initData, because initData ends in next() and viewImg,
            // which use imgView, the progress views and mhsv.
            fullScreen();
            setContentView(R.layout.image);      
            myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
            Log.v(TAG, "ImgActivity called");
            initView();
            initData();
        }
        
        /**
         * Takes the last entry's text past the first entry's length. For example, first "/r/" and
         * last "/r/cats/set1/" give "cats/set1/". It never checks that the last entry begins with
         * the first, and it returns "" for a list of one or no entries.
         */
        private String getRelativePath(List<String> mURLList)
        {
            String strRelativePath = "";
            if (mURLList.size() <= 1)
                strRelativePath = "";
            else
            {
                String strFirst = mURLList.get(0);
                String strLast = mURLList.get(mURLList.size() - 1);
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
        	txtProgress.setText("0%");
        }
        
        private void initData()
        {
            String strAlbumName;

            Intent it = this.getIntent();
            strAlbumName = it.getStringExtra("album_name");
            this.strAlbumName = strAlbumName;
            GenUtil.systemPrint("initData: album_name=" + strAlbumName);
            // One is subtracted because next() adds one before showing, so position p is displayed
            // as index p.
            int iImgPos = it.getIntExtra("image_pos", 0);
            this.iImgPos = iImgPos - 1;
            GenUtil.systemPrint("initData: image_pos=" + iImgPos);
            strImgUrl   = it.getStringExtra("base_url");
            GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
            strBookMark = it.getStringExtra("bookmark");
            
            // The base URL's content picks the mode. Collection images are read from the
            // collection root plus the relative path, and saved images come from the fixed myimage
            // folder (strLocalRoot stays ""). Anything else is treated as remote, with downloads
            // cached under the cache folder.
            if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
            {
                bLocal = true;
                bSaved = false;
                strLocalRoot = "/sdcard/WPViewernew/mycollection/"; 
                mDataURLList.add("/sdcard/WPViewernew/mycollection/");
            }
            else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
            {
                bLocal = true;
                bSaved = true;
                mDataURLList.add("/sdcard/WPViewernew/myimage/");
            }
            else
            {
                // The first list entry is the web root, so strRelativePath becomes the part of the
                // remote URL below that root.
                bLocal = false;
                bSaved = false;
                strLocalRoot = "/sdcard/WPViewernew/cache/";
                mDataURLList.add("http://wallpapers.example/wallpaperhd/");
            }
            // The second entry lets getRelativePath cut the mode's root prefix off strImgUrl.
            mDataURLList.add(strImgUrl);
            strRelativePath = getRelativePath(mDataURLList);
            GenUtil.systemPrint("initData: strRelativePath=" + strRelativePath);
            String strCategory = strAlbumName;
            strFilename = strCategory;
            String strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";
            // This list is what iImgPos indexes and what iAlbumnum counts. An empty list makes the
            // final next() go straight to the last-image dialog.
            mDataAlbum = Protocals.getInstance().getCategories(this.strImgUrl, strWebImgRootURL, "/sdcard/WPViewernew/cache/");
            iAlbumnum = mDataAlbum.size();
            GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
            
            // Choose the cache directory depending on the external storage state.
            if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED))
            {
                mPath = "/sdcard/WPViewernew/cache/";
            }
            else
            {
                mPath = "/data/WPViewer/cache/";
            }
            
            // Overrides the intent's image_pos when an album name, minus its first three
            // characters, equals album_name. For example, "sm_beach.jpg" matches "beach.jpg". If
            // several match, the last one wins; if none match, the intent position stays. Names
            // shorter than three characters would throw here.
            for (int iIndex = 0, iMax = mDataAlbum.size(); iIndex < iMax; iIndex++)
            {
            	Album album = mDataAlbum.get(iIndex);
            	if (null != album)
            	{
                    String strAlbumTMp = album.name.substring(3);
                    Log.v("newinfo", "iIndex = "+iIndex);
                	Log.v("newinfo", "strAlbumTMp = "+strAlbumTMp);
                	Log.v("newinfo", "strAlbumName = "+strAlbumName);
                	if (strAlbumTMp.equals(strAlbumName))
                	{
                		Log.v("newinfo", "before this.iImgPos = "+this.iImgPos);
                		// Set one below the match so the next() call that follows lands on the
                		// match itself.
                		this.iImgPos = iIndex - 1;
                		Log.v("newinfo", "after this.iImgPos = "+this.iImgPos);
                	}
            	}           	
            }
            
            // With iImgPos at -1 and an empty album list, -1 >= -1 holds, so the dialog shows
            // instead of an image.
            next();
        }
        /**
         * Looks up the widgets, wires the buttons to prev() and next(), adds an ad banner into the
         * adview layout and shows a usage tip. It must run before any display call.
         */
        private void initView()
        {
            imgView = (ImageView) findViewById(R.id.image);
            if (imgView == null)
                GenUtil.systemPrintln("imgView is null");

            btnPrev = (ImageButton) findViewById(R.id.prev1);

            btnNext = (ImageButton) findViewById(R.id.next1);
            progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
            txtProgress = (TextView) findViewById(R.id.txt_progress);
            txtProgress.setText("0%");
            
            btnPrev.setOnClickListener(new View.OnClickListener()  // 上一个
            {
            	@Override
            	public void onClick(View v) 
            	{  
            		prev();
            	}
            });
            btnNext.setOnClickListener(new View.OnClickListener()  // 下一个
            {
            	@Override
            	public void onClick(View v) 
            	{

            		next();
            	}
            });
            
            // Admob
            mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
            layout.addView(mAdView);
            mAdView.loadAd(new AdRequest());
            
            mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
            
            Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
            toast.show();
        }

        /**
         * Only the previous button is hidden, at index 0. The next button stays visible because
         * next() handles the end of the album with a dialog.
         */
        private void reajustbtn()
        {
        	if (iImgPos <= 0)
                btnPrev.setVisibility(View.GONE);
            else
                btnPrev.setVisibility(View.VISIBLE);
            GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
        }
        private void next()
        {
        	// For example, with 5 albums and iImgPos 4, this opens the dialog instead of indexing
        	// past the end.
        	if (iImgPos >= iAlbumnum - 1)
        	{
        		goMoreImg();
        	}
        	else
        	{
        		iImgPos = iImgPos + 1;
            	viewImg(iImgPos);
        	}
        }       
        /**
         * Reads the field iImgPos, which every caller also passes as iPos.
         */
        public void viewImg(int iPos)
        {
        	// bConn is fixed to true here, so a missing web file always starts a download.
        	Boolean bConn = true;
            Album album = mDataAlbum.get(iImgPos);
            Object[] arrObjects = getObjectList(album);
            String strLocalFile = (String)arrObjects[1];
            strShowingFile = strLocalFile;
            
            // A file that is already cached or local is decoded synchronously, scaled to the
            // inherited iScreenHeight, then animated in.
            if (FileUtil.fileExist(strLocalFile)) 
            {
            	mBitmap = BitmapFactory.decodeFile(strLocalFile);
                Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
                
                imgView.setImageBitmap(bmResize);
                imgView.startAnimation(myAnimation);
                // Value 3 runs handler case 3, which hides any progress views left over from an
                // earlier download.
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
            }
            else if (bConn)
            {
            	// The progress bar appears before the task starts. The image itself arrives later
            	// through handler case 1.
            	myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
                bDownloading = true;
                QueryImgTask qit = new QueryImgTask();
                qit.execute(arrObjects);  
            }
            else 
        	{
            	myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        		String msgString = getResources().getString(R.string.txt_no_wifi_data);
    	    	Toast	toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
    	    	
    	    	toast.show();
        	}
            
            // Runs right after the download starts, so mBitmap may still hold the previous image,
            // or be null at first. Handler case 1 calls redjustImgPos again once the new image is
            // decoded.
            reajustbtn();
            redjustImgPos();
        }
        
        /**
         * Scrolls the horizontal scroll view to centre the image. iScreenWidth and iScreenHeight
         * are inherited fields.
         */
        private void redjustImgPos()
        {
        	Log.v(TAG, "redjustImgPos called!");
        	// isNormalScreen is also true for every large screen, so the else branch only runs on
        	// displays smaller than 320x480 in both orientations.
        	if (isLargeScreen() || isNormalScreen())
        	{
        		Log.v(TAG, "redjustImgPos called! 1 ");
            	int iWidth = 960;
            	int iOffsetX = getOffsetX(mBitmap, iWidth, iScreenHeight);
            	mhsv.smoothScrollTo(iOffsetX, 0);
        	}
        	else
        	{
        		Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
        		// On small screens it scrolls by one screen width, without looking at the image.
        		mhsv.smoothScrollTo(iScreenWidth, 0);
        	}
        }
        /**
         * There is no lower bound check here. The previous button is hidden at index 0 by
         * reajustbtn, and that is what keeps this from going below 0.
         */
        private void prev()
        {
        	iImgPos = iImgPos - 1;
        	viewImg(iImgPos);
        }
        
        /**
         * Builds the argument array for QueryImgTask: [0] the remote URL, [1] the local file path,
         * [2] the download thread count as a string, and [3] the thumbnail name. Slots 0, 2 and 3
         * are empty in local modes.
         */
        private Object[] getObjectList(Album album)
        {
            Object[] arrObjects = new Object[4];
            // replace removes every "sm_" in the name, not only a leading one, to turn a thumbnail
            // name into the full-size name.
            String strBigName = album.name.replace("sm_", "");            
            if (bLocal)
            {
                arrObjects[0] = "";
                if (bSaved)
                    arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
                else    
                    arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
                arrObjects[2] = "";
                arrObjects[3] = "";
            }
            else
            {                
                // Example: strImgUrl ".../cats/" and name "sm_a.jpg" give URL ".../cats/a.jpg" and
                // local path cacheRoot + "cats/" + "a.jpg".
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
        
        private static final int REQUEST_SAVE=1;
        @Override
        protected void onActivityResult(int requestcode, int resultcode, Intent result) 
        {
        	super.onActivityResult(requestcode, resultcode, result);
        	GenUtil.systemPrintln("ImgActivity.requestcode=" + requestcode + ", resultcode=" + resultcode);
        	String strDir = "";
        	// M_DIR is only read for a successful REQUEST_SAVE. Otherwise strDir stays empty and
        	// strFilename alone becomes the path.
        	if (requestcode == REQUEST_SAVE && resultcode == RESULT_OK)
        	{
        		strDir = result.getStringExtra("M_DIR");
        	}
            try
            {
            	File file;
	            // The bitmap is written as a maximum-quality JPEG to strDir + strFilename, and an
	            // intent carrying the file's URI is broadcast. Any exception is swallowed.
	            if(bDownloadSuccess 
	            && null != strFilename 
	            && null != strFilePath)
	            {
	                strDir = strDir + strFilename;
	                file = new File(strDir);
			        FileOutputStream fos = new FileOutputStream(file);
			        if (this.mBitmap != null)
			        {
			        	this.mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			            Intent intent = new Intent("");
			            Uri uri = Uri.fromFile(file);
			            intent.setData(uri);
			            this.sendBroadcast(intent);
			        }
			        fos.close();
	            }	
            } catch (Exception ex){}
        }
        
        
    	 /**
    	  * Back finishes the activity, and the key is still passed on to the superclass.
    	  */
    	 public boolean onKeyDown(int keyCode, KeyEvent keyevent)
    	 {	
    	 	 if(keyCode == KeyEvent.KEYCODE_BACK)
    		 {	 
    			finish();
    		 }
    	     return super.onKeyDown(keyCode, keyevent);	
    	 }

    	 @Override
    	 protected void onDestroy()
    	 {
    	     bDownloading = false;// ends the download watcher
    	     super.onDestroy();
    	 }


    	 public boolean onCreateOptionsMenu(Menu menu)
    	 {
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.image_menu, menu);
    		
    		return super.onCreateOptionsMenu(menu);
    
    	 }
      
         /**
          * Both save actions are refused with a toast in saved mode, because the image already
          * sits in the saved folder. Every item returns true.
          */
         public boolean onOptionsItemSelected(MenuItem item)
         {
        	super.onOptionsItemSelected(item);
     		
     		switch (item.getItemId())
     		{
     			case R.id.set_wallpaper:
     				// set wallpaper.
     				setWallpaperFun();
     				break;
     			case R.id.save:
     				if (bSaved)
     				{
     					String msgString = getResources().getString(R.string.txt_save_only);
     	    	    	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
     	    	    	
     	    	    	toast.show();
     				}
     				else
     				{
         				// save album to bookmarks.
         				setBookMark();
         				
         				String msgString = getResources().getString(R.string.txt_album_save);
        	    	    	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
        	    	    	
        	    	    	toast.show();
     				}
     				break;
     			case R.id.save_image:
     				if (bSaved)
     				{
     					String msgString = getResources().getString(R.string.txt_save_only);
     	    	    	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
     	    	    	
     	    	    	toast.show();
     				}
     				else
     				{
     				    // save wallpaper.
     				    saveWallpaperFun();
     				}

         			break;
     			default:
     				break;
     		}
     		
     		return true;	
         }
         
 		public void setBookMark()
 		{
 			// Appends the album's bookmark string, taken from the intent, to the collection
 			// folder's bookmark file.
 			BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
 			bUtil.add(strBookMark);
 		}
         
 		/**
 		 * The indeterminate progress dialog covers the slow bitmap composition. The dialog is
 		 * dismissed even when setting the wallpaper throws IOException, because dismiss sits after
 		 * the catch.
 		 */
 		public void setWallpaperFun()
 		{
 			if (mBitmap == null)
 				return;
 			progressDialog = ProgressDialog.show(this,getResources().getString(R.string.txt_setWallpaper_title), 
 					getResources().getString(R.string.txt_setWallpaper_body),true);
            
 			// Runs the work off the main thread. It calls the Bitmap overload of setWallpaper, not
 			// the InputStream one declared below.
 			new Thread(new Runnable() 
 			{
 	               public void run() 
 	               {
 	              	 try 
 	              	 {
 	              		 mBitmapTmp = combinHImageS2B(mBitmap);
 	              		 setWallpaper(mBitmapTmp);
 	              	 } 
 	              	 catch (IOException e) 
 	              	 {
 	              		 e.printStackTrace();
 	              	 }
 	              	 
 	            	 progressDialog.dismiss();
 	          	 }
 			}).start();
 		}
         
 		/**
 		 * Copies the current full-size image and its thumbnail into the myimage folder under a
 		 * flattened name that encodes the relative path.
 		 */
 		public void saveWallpaperFun()
 		{
 			Album album = mDataAlbum.get(iImgPos);
            Object[] arrFileList = getObjectList(album);
            
            String strLocalFilePath = (String)arrFileList[1];
            String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
            String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);

            // The trailing slash is dropped and the other slashes become underscores. For example,
            // "cats/set1/" and "a.jpg" give "cats_set1_a.jpg". An empty strRelativePath keeps
            // the file name as it is.
            String strDestFileName = (strRelativePath.length() == 0 ? "" : strRelativePath.substring(0, strRelativePath.length() - 1).replaceAll("/", "_") 
                                     + "_") + strLocalFileName; 
            String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
 			
 			// The source path is recombined from the folder and name parts that FileUtil returns.
 			strLocalFilePath = strLocalFoldPath + strLocalFileName;
 			String strDestFilePath = strDestFoldPath + strDestFileName;
 			
 			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
 			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
 			
 			String msgString = "";
 			// If the target exists, nothing is copied and only the "already saved" message shows.
 			// Copy failures are only printed, and the success message still shows.
 			if (FileUtil.fileExist(strDestFilePath)) 
 			{
 				msgString = getResources().getString(R.string.txt_image_save_exist);
 			}
 			else
 			{
 				msgString = getResources().getString(R.string.txt_image_save);
 				try 
 				{
            	    FileUtil.copyFile(strLocalFilePath, strDestFilePath);
         	    } catch (Exception e) {e.printStackTrace();}
 				// also copy the thumbnail
 				strLocalFilePath = strLocalFoldPath +"sm_"+ strLocalFileName;
 	 			// The thumbnail is copied with the same "sm_" prefix, so the saved folder keeps
 	 			// the thumbnail and full-image pairing that getObjectList relies on when it strips
 	 			// "sm_".
 	 			strDestFilePath = strDestFoldPath + "sm_"+strDestFileName;
 	 			
 	 			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
 	 			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
 				try 
 				{
         	    	FileUtil.copyFile(strLocalFilePath, strDestFilePath);
                } catch (Exception e) {e.printStackTrace();}
 			}
 			
 			GenUtil.systemPrint("msgString = "+msgString);
        	
 	    	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
 	    	
 	    	toast.show();
 		}
 		
 		/**
 		 * Measures the bitmap against the display metrics and produces a copy resized to fit the
 		 * screen. The original is reused when no resize is needed.
 		 */
 		private Bitmap getImageBmp(Bitmap bitmap)
 		{
 			Bitmap bitmapTmp = null;
 			int iHeightImg = bitmap.getHeight();
 			int iWidthImg = bitmap.getWidth();
 			DisplayMetrics dm = new DisplayMetrics();
 			
 			getWindowManager().getDefaultDisplay().getMetrics(dm);
 			int iWidthPhone = dm.widthPixels;
 			int iHeightPhone= dm.heightPixels;
 			
 			int[]iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
 			GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
 			GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
 			
 			Bitmap resizeBmp;
 			if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
 				resizeBmp = bitmap;
 			else
 				resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false); 
 			
 			GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
 			GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
 			
 			
 			return bitmapTmp;
 		}
 		
 		/**
 		 * Fits the image inside the phone size while keeping its aspect ratio, and never enlarges.
 		 * For example, a 1920x1080 image on a 480x800 phone gives width ratio 4 and height ratio
 		 * 1.35. Width dominates, so the result is 480 by 1080*480/1920 = 270.
 		 */
 		private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
 		{
 			int[]iSize = new int[]{iWImg, iHImg};
 			// An image already inside the bounds keeps its own size.
 			if (iWImg <= iWPhone && iHImg <= iHPhone)
 			{
 				
 			}
 			else if (iWImg > iWPhone || iHImg > iHPhone)
 			{
 				double dRatioW = (double)iWImg/(double)iWPhone;
 				double dRatioH = (double)iHImg/(double)iHPhone;
 				// The larger ratio is the tighter side. That side is set to the phone size, and
 				// the other side is scaled by the same factor.
 				if (dRatioH > dRatioW)
 				{
 					iSize[0] = (int)(iWImg*((double)iHPhone/(double)iHImg));
 	 				iSize[1] = iHPhone;
 				}
 				else
 				{
 					iSize[0] = iWPhone;
 	 				iSize[1] = (int)(iHImg*((double)iWPhone/(double)iWImg));
 				}
 			}
 		
 			return iSize;
 		}
 		
 		/**
 		 * Delegates to the superclass's stream-based setWallpaper.
 		 */
 		public void setWallpaper(InputStream data) throws IOException 
 		{
 			super.setWallpaper(data);
 		}
 		
 		/**
 		 * Shown when next() is pressed on the last image. OK returns RESULT_OK with an empty
 		 * intent and closes the activity, and Cancel just leaves the current image showing.
 		 */
 		public void goMoreImg()
 		{
 			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.txt_lastimg_title))
			.setMessage(getResources().getString(R.string.txt_lastimg_body))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.btn_ok),
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The caller gets RESULT_OK with no extras.
					Intent result = new Intent();
					ImgActivity.this.setResult(RESULT_OK, result);
					ImgActivity.this.finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.btn_cancel),
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
         }
         /**
          * A raw AsyncTask. doInBackground returns as soon as the download is started, so
          * completion and failure reach the UI only through the messages sent by the polling
          * thread.
          */
         class QueryImgTask extends AsyncTask
    	 {
    		
    		protected void onCancelled()
    		{
    			super.onCancelled();
    		}
    		protected void onPreExecute()
    		{
    			super.onPreExecute();
    		}
    		protected void onPostExecute( String strtxt )
    		{
    			myHandler.sendEmptyMessage(1);
    		}
    		protected void onProgressUpdate(int iPercent) 
    		{ 
    			Message m = new Message();
    			m.what = 6;
    			m.obj = iPercent+"%";
    			myHandler.sendMessageDelayed(m, 0);//SHOW_DIALOG
    		}
    		/**
    		 * parmas is the array from getObjectList.
    		 */
    		protected Object doInBackground( Object[] parmas )
    		{
    			File file = new File((String)parmas[1]);
    			
    			// The file can appear between viewImg's check and this point. In that case case 1
    			// displays it directly and case 3 hides the progress views.
    			if (file.exists())
    			{
    				Message m = new Message();
        			m.obj = (String)parmas[1];
        			m.what = 1;
        			myHandler.sendMessage(m);
        			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        			return true;
    			}
    			else
    			{
    				GenUtil.systemPrint("In downloading...");
    				String bookFolderTMP = "/sdcard/WPViewernew/tmp/";

        			// In local modes slot 2 is an empty string. Only remote mode supplies the
        			// thread count "1".
        			if (((String)parmas[2]).length() == 0)
        			{
        				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        				return false;
        			}
        			int startThread = Integer.parseInt((String)parmas[2]);
        			GenUtil.systemPrint((String)parmas[0]);
        			GenUtil.systemPrint((String)parmas[1]);
        			GenUtil.systemPrint(bookFolderTMP);

        			final String strAlbumImage = (String)parmas[1];
        			// Downloads the URL in parmas[0] to the path in parmas[1], with the tmp folder
        			// as a working directory. start() is expected to return while the transfer
        			// continues.
        			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)parmas[0], (String)parmas[1], bookFolderTMP);
        			multiDownload.start();
        			
        			// Each call gets its own polling thread; one whose image is no longer shown
        			// stops and posts nothing.
        			Thread tdDownload = new Thread(new Runnable()
        			{
        				public void run()
        				{
        					Date startDate = new Date();
        					long startdata = startDate.getTime();
        							
        					long lastdata = 0;
        					
        					if (!strAlbumImage.equals(strShowingFile))
        						return;
        					// Shows the progress views again, through numeric case 2.
        					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
        					// Polls every 200 ms until the downloader reports 100%, bDownloading
        					// turns false, the download has ended or the user leaves the image.
        					// Each pass posts the percentage text as case 4.
        					while (multiDownload.getPercntInt()< 100 && bDownloading && multiDownload.isAlive() && strAlbumImage.equals(strShowingFile)) 
        					{    
        						try 
        						{
        							Thread.sleep(200);

        							Date currDate = new Date();
        							long currData = multiDownload.getFileDownloadTotal();
        							long currtime = currDate.getTime();
        								
        							if ( currData != lastdata)
        							{
        								startdata = currData;
        								startDate = currDate;
        								lastdata = currData;
        							}
        							
        							Message m = new Message();
        							m.obj = multiDownload.getPercntInt()+"%";
        							m.what = 4;
        							myHandler.sendMessage(m);
					        			
        						} catch(InterruptedException e) 
        						{
        							// An interrupt posts -1, which the handler's default branch
        							// ignores, and polling continues.
        							Message m = new Message();
			        				m.what = -1;
			        				myHandler.sendMessage(m);
        						}
        					} 
        					
        					if (!strAlbumImage.equals(strShowingFile))
        						return;
        					Message m = new Message();
        					// Only a full 100% with bDownloading still true triggers display (case
        					// 1 with the file path). Any other exit from the loop just hides the
        					// progress views (case 3).
        					if (multiDownload.getPercntInt() == 100 && bDownloading)
        					{
        						m.obj = strAlbumImage;
        						m.what = 1;
        					}
        					else
        					{
        						m.what = 3;// dismiss progress
        					}
	        				myHandler.sendMessage(m);
        				}
        			});
        			
        			tdDownload.start();
    			}
    			return true;
    		}
    	 }

	 /**
	  * Runs on the main looper and switches on raw numbers. 1 decodes and shows the path in obj, 2
	  * shows progress, 3 hides it, 4 sets the percentage text, and 8 shows a message dialog.
	  */
	 class MyHandler extends Handler
	 {
		 private static final String REMOTE_VERSION = "remote_version";
		 private static final String INFO = "info";
		 /**
		  * These match the numeric cases in handleMessage: NOTIFY_DATA 1, SHOW_PROGRESSBAR 2,
		  * DISMISS_PROGRESSBAR 3, SHOW_DOWNLOAD_PERCENT 4, SHOW_MSG 8.
		  */
		 private static final int NOTIFY_DATA = 1;
		 private static final int SHOW_PROGRESSBAR = 2;
 		 private static final int DISMISS_PROGRESSBAR = 3;
 		 private static final int SHOW_DOWNLOAD_PERCENT = 4;
 		 private static final int SET_PAGEINFO = 5;
 		 private static final int SHOW_DIALOG = 6;
 		 private static final int DISMISS_DIALOG = 7;
 		 private static final int SHOW_MSG = 8;

 		 private void notifyDataSetChanged()
		 {
 			Message m = new Message();
 			m.what = NOTIFY_DATA;
 			sendMessage(m);	
		 }

 		 private void showMyDialog()
		 {
 			 sendEmptyMessage(SHOW_DIALOG);	
		 }	
 		
 		 private void dismissMyDialog()
		 {
 			 sendEmptyMessage(DISMISS_DIALOG);	
		 }	
		 
		 @Override
		 public void handleMessage(Message msg) 
		 {
			 switch (msg.what) 
	         {
				 // msg.obj must be a decodable file path. The full bitmap is kept in mBitmap so
				 // redjustImgPos can centre from its real size.
				 case 1:
					String strImgName = (String)msg.obj;
					GenUtil.systemPrintln("Download ended: "+strImgName);
					if (!strImgName.equals(getObjectList(mDataAlbum.get(iImgPos))[1]))
						break;
					
					mBitmap = BitmapFactory.decodeFile(strImgName);
		            Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap, iScreenHeight);
		            imgView.setImageBitmap(bmResize);
		            imgView.startAnimation(myAnimation);
		            dismissProgress();
		            redjustImgPos();
		             break;
				 case 2:
					 showProgress();
					 break;
				 case 3:
					 dismissProgress();
		        	 break;
				 // The text is only updated while bDownloading is true.
				 case 4:
					 if (bDownloading)
						 txtProgress.setText((String)msg.obj);
					 break;
				 // The dialog text comes from the message bundle under INFO. Both buttons only
				 // close the dialog.
				 case 8:
					Bundle bundle = msg.getData();
					if (bundle != null)
					{
						AlertDialog.Builder alertBuilder =(new AlertDialog.Builder(ImgActivity.this))
						.setTitle("Message:")
						.setIcon(R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
				        alertBuilder = alertBuilder.setPositiveButton("Never show", 
				        	new DialogInterface.OnClickListener() 
				            {
				        		public void onClick(DialogInterface dialog, int which) 
				        		{
				        		}
				        	});
				        	
				        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
				        {
				                public void onClick(DialogInterface dialog, int which) {}
				        })
				        .show();
					}
				default:
	            	break;
			 }
	            
			 // Called after every case, including the unhandled values such as -1.
			 super.handleMessage(msg);
		 }
	 }
	 
    private static final int BUFFERSIZE = 1024;

    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
        
    /**
     * True unless the display is smaller than 480x800 in both possible orientations. For example,
     * 480x800 and 800x480 are large, while 320x480 is not. The locals hide the inherited
     * screen-size fields.
     */
    public boolean isLargeScreen()
    {    
        WindowManager windowManager = getWindowManager(); 
        Display display = windowManager.getDefaultDisplay();
        
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int iScreenWidth = dm.widthPixels; 
        int iScreenHeight = dm.heightPixels; 
        float fDesity = dm.density;
        
        GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+dm.density);
        
        if (!(iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT) &&
        	!(iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH))
        	return true;
        else
        	return false;
    }
    
    //Add for NORMAL_SCREEN(320*480)
    
    public boolean isNormalScreen()
    { 
        // The same test against 320x480. A 320x480 or a 480x800 display counts as normal, and
        // 240x320 does not, so every large screen is also normal.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iScreenWidth = dm.widthPixels; 
        int iScreenHeight = dm.heightPixels; 
        
        if (!(iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT) &&
        	!(iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH))
        	return true;
        else
        	return false;
    }
    
    /**
     * Writes the bitmap as PNG, where the quality value is ignored because PNG is lossless.
     * Missing parent folders are created first.
     */
    void saveBitmap(Bitmap bm, String strFile)
    {
    	File file = new File(strFile);
    	File parent = file.getParentFile();

    	if(! parent.exists()){
    	    parent.mkdirs();
    	    try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    	}
    	FileOutputStream fos = null;
        try {
                fos = new FileOutputStream(file);
                }catch (Exception ex) {};
         
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                try {
                      fos.flush();
                      fos.close();
                } catch (IOException e) {
                        e.printStackTrace();
                }
   }
    
    
    /**
     * Only images shorter than 800 pixels are changed. They are placed on a black canvas two
     * screens wide: a centred copy, with the image's right edge strip on the left and its left
     * edge strip on the right, so the edges wrap around. Taller images are returned unchanged.
     */
    public Bitmap combinHImage(Bitmap bmBackground)
    {
    	WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay(); 
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight(); 
		
		int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	int ivWidth = iScreenWidth*2;
    	
    	if (iImgHeight < 800)
    	{
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			if (isLargeScreen())
			{
				float fXWidth = (float)iScreenWidth;
				float fYHeight = (float)iScreenHeight;
				
				// On a 480x800 large screen, ivWidth is 960, fLeft is (960-480)/2 = 240 and fTop
				// is 0. The centre copy fills 240..720, and the side strips fill 0..240 and
				// 720..960.
				float fLeft = (float)(ivWidth - fXWidth)/2;
				float fTop = (float)(iScreenHeight - fYHeight)/2;
				
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				
				GenUtil.systemPrintln("bmScale1");

				// Source x from 240 to 480 of the 480-wide scaled image, meaning its right half,
				// is drawn into the left flank 0..240.
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst	= new RectF(0f, fTop, Math.round(fLeft), fTop + fYHeight);
    			
	    		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
    			
	    		GenUtil.systemPrintln("bmScale2");
	    		rtSrc.left = 0;
	    		rtDst.left = fLeft; 
	    		rtDst.right = fLeft + fXWidth;
	    		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
	    		
	    		// Source x from 0 to 240, the left half, goes to the right flank 720..960.
	    		rtSrc.right = Math.round(fLeft); 
	    		rtDst.left = ivWidth - fLeft;
	    		rtDst.right = ivWidth;
	    		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}
			else
			{
				float fXWidth = (float)iScreenWidth;
				float fYHeight = (float)iScreenHeight;
				
				// Screens smaller than normal draw a fixed 240x320 picture in the middle, taken
				// from the unscaled bitmap.
				if (!isNormalScreen())
				{
					fXWidth = 240f;
					fYHeight = 320f;
					
					GenUtil.systemPrintln("S ");
				}
				else
				{
					GenUtil.systemPrintln("N ");
				}
				
				GenUtil.systemPrintln("fXWidth = "+fXWidth);
				GenUtil.systemPrintln("fYHeight = "+fYHeight);
				float fLeft = (float)(ivWidth - fXWidth)/2;
				float fTop = (float)(iScreenHeight - fYHeight)/2;

				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst	= new RectF(0f, fTop, Math.round(fLeft),  fTop + fYHeight);
    			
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
    
    // Scales the bitmap to the given size.
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
    {
    	// The image is stretched to exactly iWidth x iHeight, ignoring its aspect ratio. RGB_565
    	// drops any alpha channel.
    	Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return bmScale;
    }
    
    /**
     * Gives the scroll x that centres an image scaled to fit the reference height inside a
     * reference width. For example, 1920x1080 against 960x800 has ratio 0.5625 < 0.833, so the
     * scaled width is 1920*800/1080 = 1422 and the offset is (1422-960)/2 = 231.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
    {
    	int iOffset = 0;
    	try 
    	{
    		int iImgWidth = bInimg.getWidth();
    		int iImgHeight = bInimg.getHeight();
    		int iHalfWidth = (int)(iStardWidth/2);
    		int iScaleW;
    		float fRatioI = ((float)iImgHeight/(float)iImgWidth);
    		float fRatioS = ((float)iStardHeight/(float)iStardWidth);
    		if (fRatioI < fRatioS)
    		{
    			iScaleW = iImgWidth*iStardHeight/iImgHeight;
    		}
    		else
    		{
    			iScaleW = iStardWidth;
    			int iScaleH = iImgHeight*iStardWidth/iImgWidth;
    		}
    		
    		// An image no wider than the reference, and a null or failing bitmap (through the
    		// catch), both scroll to a quarter of the reference width, 240 for 960.
    		if (iScaleW > iStardWidth)
    		{
    			iOffset = (int)((iScaleW - iStardWidth)/2);
    			GenUtil.systemPrintln("getOffsetX="+iOffset);
    		}
    		else
    		{
    			iOffset = (int)(iStardWidth/4);
        	}
		} catch (Exception e) 
		{
			e.printStackTrace();
			iOffset = (int)(iStardWidth/4);
		}
		
		return iOffset;
    }
    

    
    /**
     * Builds the wallpaper bitmap. Large screens get the image unchanged. Other screens get a
     * canvas twice the target width and as tall as the screen, filled by stretching the whole
     * image to that size.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground)
    {
    	WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay(); 
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight(); 
		
		int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	if (isLargeScreen())
    	{
    		//不需要处理
    	}
    	else
    	{
    		float fXWidth = (float)iScreenWidth;
			float fYHeight = (float)iScreenHeight;
    			
    		// Screens smaller than normal use a 240x320 target, so the canvas is 480 wide.
    		if (!isNormalScreen())
    		{
    			fXWidth = 240f;
    			fYHeight = 320f;

    			GenUtil.systemPrintln("S ");
    		}
    		
    		int ivWidth = ((int)fXWidth)*2;
    		
    		float fRatioI = ((float)iImgHeight)/((float)iImgWidth);
    		// The image's height-to-width ratio is compared with the target height over twice the
    		// target width to choose which side fits.
    		float fRatioS = ((float)fYHeight)/((float)ivWidth);
    		
    		int iScaleH;
    		int iScaleW;
    		if (fRatioI < fRatioS)//以高为基准
    		{
    			iScaleH = (int)fYHeight;
    			iScaleW = ((int)fYHeight)*iImgWidth/iImgHeight;
    		}
    		else
    		{
    			iScaleW = ivWidth;
    			iScaleH = (iImgHeight*ivWidth/iImgWidth);
    		}
    		
    		Log.v("zxl", "ivWidth = "+ivWidth);
    		Log.v("zxl", "iScreenHeight = "+iScreenHeight);
    		
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth >0)
				iOffsetX = (int)((iScaleW - ivWidth)/2);
			
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (int)((iScaleH - iScreenHeight)/2);
			// The stretched copy covers the entire canvas from the origin, so the black fill never
			// shows.
			canvas.drawBitmap(bmScale, 0, 0, null);
			
    		canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
    	}
        	
        return bmBackground;
    }
    
    /**
     * Scales the image with its aspect ratio kept, using the sizes computed below, and draws it on
     * a black canvas twice the target width. For example, 1920x1080 on a 320x480 normal screen
     * gives ivWidth 640 and ratio 0.5625 < 0.75, so the image is scaled to 853x480.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground)
    {
    	WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay(); 
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight(); 
		
		int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	if (isLargeScreen())
    	{
    		//不需要处理
    	}
    	else
    	{
    		float fXWidth = (float)iScreenWidth;
			float fYHeight = (float)iScreenHeight;
    			
    		if (!isNormalScreen())
    		{
    			fXWidth = 240f;
    			fYHeight = 320f;

    			GenUtil.systemPrintln("S ");
    		}
    		
    		int ivWidth = ((int)fXWidth)*2;
    		
    		float fRatioI = ((float)iImgHeight)/((float)iImgWidth);
    		float fRatioS = ((float)fYHeight)/((float)ivWidth);
    		
    		int iScaleH;
    		int iScaleW;
    		if (fRatioI < fRatioS)//以高为基准
    		{
    			iScaleH = (int)fYHeight;
    			iScaleW = ((int)fYHeight)*iImgWidth/iImgHeight;
    		}
    		else
    		{
    			iScaleW = ivWidth;
    			iScaleH = (iImgHeight*ivWidth/iImgWidth);
    		}
    		
			// Unlike combinHImageS2B, this keeps the proportions worked out above instead of
			// stretching to the canvas.
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			
    		Log.v("zxl", "ivWidth = "+ivWidth);
    		Log.v("zxl", "iScreenHeight = "+iScreenHeight);
    		
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
    		int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth >0)
				iOffsetX = (int)((iScaleW - ivWidth)/2);
			
			if (iScaleH - iScreenHeight > 0)
				iOffsetY = (int)((iScaleH - iScreenHeight)/2);
			
			// With the 853x480 example on a 480-high screen, iOffsetX is (853-640)/2 = 106 and
			// iOffsetY is 0.
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			
    		canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
    	}
        	
        return bmBackground;
    }
}
