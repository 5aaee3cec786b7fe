/*
 * Shows an album's images one at a time in a full-screen view, taking each image from a local
 * folder or downloading it into a cache, and offers menu actions to set the current image as
 * wallpaper or delete it. initData reads the intent extras, sorts the base URL into one of three
 * storage modes (bLocal/bSaved), builds strRelativePath and the album list, then calls next() to
 * show the first image. viewImg maps the current album entry to a remote URL and a local path
 * through getObjectList. A cached file is decoded at once; otherwise QueryImgTask starts a
 * download, and a polling thread reports progress to MyHandler, which decodes the finished file on
 * the UI thread. Navigation, deletion and wallpaper code all share iImgPos, iAlbumnum, mDataAlbum
 * and mBitmap, so initView and initData must run before any of them.
 */
package com.ixdetix.night;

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

public class ImgSaveAsActivity extends BaseImgActivity
{
	/**
	 * Request code that onActivityResult compares before it reads the "M_DIR" extra from the
	 * returned intent.
	 */
	private static final int REQUEST_SAVE = 1;
	private static final String TAG = "ImgSaveAsActivity";

	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	
	private ImageView imgView;

	private ProgressBar progressBar;
	private TextView txtProgress;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	
	private int iFileSize =0;
	private int iDownloadSize=0;

	/**
	 * Loaded once in onCreate and started on imgView each time an image is shown, whether it came
	 * from a cached file or a finished download.
	 */
	public static Animation myAnimation;  
	
	private boolean bclickable = true;
	/**
	 * Gates progress reporting: the polling thread keeps looping, and MyHandler keeps updating the
	 * percent text, only while this is true. viewImg sets it to true before each download.
	 */
	private boolean bDownloading=true;
	
	private Bitmap mBitmap = null;
	private String strFilePath;
	private String strFilename;
	private String strImgUrl;
	private boolean bDownloadSuccess = true;

	private static String mPath;

	private static final int BUFFERSIZE = 1024;    
	
	/**
	 * Album entries for the current base URL. Each entry's name is mapped to file paths by
	 * getObjectList, and iImgPos indexes into this list.
	 */
	private List<Protocals.Album> mDataAlbum =new ArrayList<Protocals.Album>();	
	private List<String> mDataURLList =new ArrayList<String>();
	
	/**
	 * Suffix of the base URL after its root, computed by getRelativePath. For example, root
	 * "/sdcard/WPViewernew/mycollection/" and base "/sdcard/WPViewernew/mycollection/cars/" give
	 * "cars/".
	 */
	private String strRelativePath="";
		
	/**
	 * Together with bSaved this selects the storage mode: mycollection is local and unsaved,
	 * myimage is local and saved, and anything else is a web album with a cache.
	 */
	private Boolean bLocal=false;
	private Boolean bSaved=false;
	
	private String strPath;
	private String strLocalRoot = "";   
		
	private String strBookMark="";
	
	/**
	 * Zero-based index into mDataAlbum. initData stores one less than the extra because next()
	 * pre-increments it.
	 */
	private int iImgPos;		// the current poistion of image
	private int iAlbumnum;		// total number of images in the album

	private ProgressDialog progressDialog = null;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	
	/**
	 * Created while the activity is constructed on the main thread, so messages posted from the
	 * download threads run their UI work on that thread.
	 */
	private MyHandler myHandler=new MyHandler();
	/**
	 * Written by the wallpaper worker thread in setWallpaperFun.
	 */
	private Bitmap mBitmapTmp;
	private String strAlbumName;
	
	private static boolean mbAdView=true;
    
    private AdView mAdView;
    private HorizontalScrollView mhsv;

    View.OnClickListener mOnClickListener;

   @Override
  protected void onCreate(Bundle savedInstanceState)
   {
	   // initView must run before initData, because initData ends in next(), which uses imgView,
	   // the buttons and the scroll view.
	   super.onCreate(savedInstanceState);
	   fullScreen();
	   setContentView(R.layout.image);
			
		myAnimation =  AnimationUtils.loadAnimation(this, R.anim.anim);   
	
	    initView();

        initData();
    }
  

   /**
    * Returns the part of the last entry that follows the length of the first entry. The last entry
    * must be at least as long as the first, or substring throws. Example: ["/a/", "/a/b/"] gives
    * "b/". A list of one or no entries gives "".
    */
   private String getRelativePath(List<String> mURLList){
	   String s ;
	   if (mURLList.size()<=1)
		   return "";
	   String strFirst =  mURLList.get(0);
	   String strLast =  mURLList.get(mURLList.size()-1);	   
	   s=strLast.substring(strFirst.length());
	   
	   return s;
   }
   
	   
   /**
    * Hides both the bar and the percent text. MyHandler calls this when a download ends or when a
    * cached image is shown.
    */
   private void dismissProgress(){
		
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
   /**
    * Resets the text to "0%" so that the previous download's final percent is never shown at the
    * start of a new one.
    */
   private void showProgress(){
	   
	   progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		
		txtProgress.setText("0%");
   }
   
   // the data will used in Activity
	// 1.Album List: mDataAlbum
	// 2.the current display image postion List: iImgPos
	// 3.base URL : mDataURLList
	// 4.Local Root Directory: strLocalRoot
	private void initData() {
		// Web root used both as the base for the relative path of web albums and as an argument to
		// the album lookup.
		String strWebImgRootURL="http://images.example/wallpaperhd/";
		Intent intent = getIntent();		
		strAlbumName =   intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name=" + strAlbumName);
		iImgPos = intent.getIntExtra("image_pos", 0);
		// The extra acts as the zero-based index to show. For example, the default 0 becomes -1,
		// and next() then raises it back to 0, the first image.
		iImgPos--;
		GenUtil.systemPrint("initData: image_pos=" + (iImgPos+1));
		strImgUrl = intent.getStringExtra("base_url");
		GenUtil.systemPrint("initData: strImgUrl=" + strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");
						
		
		// The checks run in this order, and only the mycollection and web branches set
		// strLocalRoot. The myimage mode leaves it "" because getObjectList uses the fixed myimage
		// folder when bSaved is true.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/")>-1){
			bLocal=true;
			bSaved=false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
			mDataURLList.add(strLocalRoot);
		}else if(strImgUrl.indexOf("/sdcard/WPViewernew/myimage/")>-1){
			bLocal=true;
			bSaved=true;
			mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}else{
			bLocal=false;
			bSaved=false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add(strWebImgRootURL);
		}		
		// The list always holds exactly the root followed by the base URL, which is the pair
		// getRelativePath compares.
		mDataURLList.add(strImgUrl);
		
		strRelativePath=getRelativePath(mDataURLList); 		

		 GenUtil.systemPrint("initData: strRelativePath=" +strRelativePath);

		strFilename = strAlbumName;		
		// The album list is fetched with the base URL, the web root and the cache folder.
		// iAlbumnum is then taken from its size and kept in step by the delete action.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
		iAlbumnum = mDataAlbum.size();
		GenUtil.systemPrint("initData: this.iAlbumnum=" + iAlbumnum);
		// The cache folder depends on whether external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/cache/";
		} else {
			mPath = "/data/WPViewer/cache/";
		}
		//display the current image
		next();
	}

	// init the view controls
	private void initView() {
		 
		// The view lookups below depend on R.layout.image, which onCreate has already set.
		this.imgView = (ImageView) this.findViewById(R.id.image);
		if(imgView==null)
			GenUtil.systemPrintln("imgView is null");
		
		this.btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		this.btnNext = (ImageButton) this.findViewById(R.id.next1);
		this.progressBar = (ProgressBar) this.findViewById(R.id.img_progressbar);
		this.txtProgress = (TextView) this.findViewById(R.id.txt_progress);
		this.txtProgress.setText("0%");
		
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
		// bannerAd
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);

		layout.addView(mAdView);
		mAdView.loadAd(new AdRequest());
		
		mhsv = (HorizontalScrollView)this.findViewById(R.id.hsv); 
		
		Toast  toast;
		// Usage hint shown once, each time the activity is created.
		toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,Toast.LENGTH_LONG);
		toast.show();	
    }
   
   /**
    * reajust prev,next button
    */
   private void reajustbtn(){
	  // Hides both buttons for albums of one image or none. For example, with 5 images, index 0
	  // hides Prev, index 4 hides Next, and indices 1 to 3 show both.
	  if (iAlbumnum <=1){
		  btnPrev.setVisibility(View.GONE);
		  btnNext.setVisibility(View.GONE);
	  }else{
		  if (iImgPos <=0){
			  btnPrev.setVisibility(View.GONE);
			  btnNext.setVisibility(View.VISIBLE);
		  }else if(iImgPos >= (iAlbumnum -1)){
			  btnPrev.setVisibility(View.VISIBLE);
			  btnNext.setVisibility(View.GONE);
		  }else{
			  btnPrev.setVisibility(View.VISIBLE);
			  btnNext.setVisibility(View.VISIBLE);
		  }

		  GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
	  }//end for iAlbumnum
   }//end void
   
///////////////////////////////////////////////////////
	private void next() {
		
		Log.v("ming","mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("ming","this.iImgPos = "+this.iImgPos);
		// An empty album, for example after the last image is deleted, ends the activity with
		// RESULT_OK and an empty intent.
		if (mDataAlbum.size() ==0){
			Intent intent = new Intent(); 
			
			ImgSaveAsActivity.this.setResult(RESULT_OK,intent);
			this.finish();
		}else{
			
			++this.iImgPos;

			// Clamps at the last image. With 5 images, pressing Next at index 4 gives 5, which is
			// reset to 4, so the last image is shown again.
			if (this.iImgPos >= mDataAlbum.size())
			{
				this.iImgPos = mDataAlbum.size() - 1;
			}
			Log.v("ming","mDataAlbum.size() = "+mDataAlbum.size());
			Log.v("ming","this.iImgPos = "+this.iImgPos);
			
			viewImg(this.iImgPos);
		}
	}
	
	
	/**
	 * Shows the current album entry. A file already on disk is decoded and scaled to the inherited
	 * iScreenHeight; otherwise a QueryImgTask is started, and MyHandler shows the image when the
	 * download ends. In both cases the buttons and the scroll position are updated afterwards.
	 */
	public void viewImg(final int iPos) {	
		Boolean bConn=true;
		Protocals.Album album = mDataAlbum.get(iImgPos);

		Object[] arrObjects = getObjectList(album);

		// Slot 1 is the local file path; slot 0, the remote URL, is only needed when downloading.
		String strLocalFile = (String) arrObjects[1];

		//local img
		if (FileUtil.fileExist(strLocalFile)) {				
			mBitmap =BitmapFactory.decodeFile(strLocalFile);	
			// The scaled copy is displayed, while mBitmap keeps the full-size decode for the
			// wallpaper and scroll-offset code.
			Bitmap bmResize= getScaledImage(mBitmap,iScreenHeight);
			imgView.setImageBitmap(bmResize);
			
			imgView.startAnimation(myAnimation); 
			// The activity's SHOW_DOWNLOADPERCENT is 3, which MyHandler handles as
			// DISMISS_PROGRESSBAR, so this hides any progress bar left over from an earlier
			// download.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			
			Log.v(TAG,"bmResize.getWidth() = "+bmResize.getWidth());
			Log.v(TAG,"bmResize..getHeight() = "+bmResize.getHeight());
			
			Log.v(TAG,"mBitmap.getWidth() = "+mBitmap.getWidth());
			Log.v(TAG,"mBitmap..getHeight() = "+mBitmap.getHeight());
			
		//web img. not exist in local
		} else if (bConn) {
			// Shows the bar before the task starts, so that the percent updates from the polling
			// thread have a visible target.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		//web img. not exist in local, not connect to internet
		}else{
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast  toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
			toast.show();
		}
		// Runs for both branches. For a download, mBitmap still holds the previous image when the
		// scroll offset is computed, and NOTIFY_DATA repeats redjustImgPos once the new image is
		// decoded.
		reajustbtn();
				
		redjustImgPos();		
	}
	
	/**
	 * Keeps the aspect ratio and sets the height to iHeightTo. Example: a 1000x500 source with a
	 * target of 800 gives 800*1000/500 = 1600 wide. If the heights already match, the same bitmap
	 * object is returned.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom,  int iHeightTo){
		Bitmap bmResize =bmFrom;
		int iHeight=iHeightTo;
		int iWidth=0;
		int iHeightFrom=bmFrom.getHeight();
		int iWidthFrom=bmFrom.getWidth();
		if (iHeightFrom==iHeight)
			return bmFrom;
		
		if (iHeightFrom>0)
			iWidth=(int)((float)iHeight*iWidthFrom/iHeightFrom);
		
		bmResize= Bitmap.createScaledBitmap(bmFrom, iWidth,  iHeight, true);
		
		return bmResize ;		
	}
	
	/**
	 * On large or normal screens, scrolls to getOffsetX for a 960-wide reference at screen height;
	 * on smaller screens it scrolls by the screen width.
	 */
	private void redjustImgPos(){
		if (isLargeScreen() || isNormalScreen() ){
			int iWidth=960;
			mhsv.smoothScrollTo (getOffsetX(mBitmap,iWidth,iScreenHeight), 0);
		}else{
			Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
			mhsv.smoothScrollTo (iScreenWidth, 0);
		}		
	}

	
	
	/**
	 * Unlike next(), this does not clamp the index; reajustbtn hides Prev at index 0.
	 */
	private void prev() {

		--this.iImgPos;
		viewImg(this.iImgPos);
	}

	/**
	 * Builds the four-slot array that viewImg and QueryImgTask share: [0] the remote URL (empty
	 * for local albums), [1] the local path, [2] the download thread count as a string, and [3]
	 * the album entry name. Every "sm_" is removed, so an entry "sm_a.jpg" maps to the full image
	 * "a.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName=   album.name.replace("sm_", "");
		if (bLocal){
			arrObjects[0] = "";
			if (bSaved)
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			else
				arrObjects[1] = strLocalRoot +strRelativePath+ strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			// Downloads are placed under the cache root plus the relative path, the same path
			// viewImg checks first next time, so an image already downloaded is not fetched again.
			arrObjects[1] = strLocalRoot +strRelativePath+ strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	
	/* Writes the current bitmap as JPEG to the directory returned in "M_DIR"
	 * followed by strFilename, then broadcasts the uri of the written file.
	 */
	
    @Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	super.onActivityResult(requestCode, resultCode, data);
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";

		if ((requestCode == REQUEST_SAVE) && (resultCode == RESULT_OK))
		{
			// strDir stays "" unless the save request returned RESULT_OK, so the file name below
			// is then used on its own.
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				// Only the last segment of strFilename is appended. For example, "/x/" with "a/b"
				// gives "/x/b".
				strDir = strDir + (new File(strFilename).getName());
				File file = new File(strDir);

				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(
							"");
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);
					sendBroadcast(intent);
				}

				fos.close();
			}
			
		} catch (Exception e) {}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Finishes the activity without setting a result, then still passes the key on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}	
		
		return super.onKeyDown(keyCode, event);
	}
	
	// create menu when you click the "Menu"
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_save_as_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// The menu has two actions; any other item is ignored, and the event is always reported as
		// handled.
		switch (item.getItemId()) {
			case R.id.set_wallpaper_save_as:
				setWallpaperFun();
				break;
				
			// Deletes the files, drops the entry, then lowers the count and the index so that
			// next() shows whatever moved into the same slot. Example: 3 images at index 2 leaves
			// size 2 and index 1; next() raises it to 2, which is clamped to 1. An emptied album
			// finishes the activity.
			case R.id.delete_save_as:
				deleteImg(iImgPos);
				mDataAlbum.remove(iImgPos);

				iAlbumnum --;
				iImgPos --;
				next();				
				break;

			default:
				break;

		}
		return true;
	}
	/**
	 * delete the large image and its small image
	 */
	public void deleteImg(int iPos){
		Protocals.Album album = mDataAlbum.get(iImgPos);		
		String strLocalFile = (String) getObjectList(album)[1];		
		String strFileName = FileUtil.getFileName(strLocalFile);
		
		//delete large image
		GenUtil.systemPrint("deleteImg large strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);
		
		strLocalFile = "/sdcard/WPViewernew/myimage/sm_"+strFileName;
		//delete small image
		GenUtil.systemPrint("deleteImg small strLocalFile = "+strLocalFile);
		FileUtil.delFile(strLocalFile);
	}
	
	public void setBookMark()
	{
		// Adds strBookMark, taken from the "bookmark" intent extra, to the bookmark XML file in
		// the collection folder.
		BookMarkUtil bUtil=new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml","bookmark");
		bUtil.add(strBookMark);
	}
	
	
	/*This function will be called when user click the setWallpaper button at Menu
	 * 1. combine the Bitmap to fit for background. the width of combination bitmap is the double of the 
	 * screen's width. 
	 * 2. call setWallpaper to setWallpaper
	 * 
	 */
	public void setWallpaperFun(){
		
		// The dialog is indeterminate and is dismissed from the worker thread once scaling and
		// setWallpaper finish or throw an IOException. mBitmap must already hold a decoded image.
		progressDialog = ProgressDialog.show(ImgSaveAsActivity.this,
				getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					mBitmapTmp = combinHImageS2B(mBitmap);

					setWallpaper(mBitmapTmp);

				} catch (IOException e) {
					e.printStackTrace();
				}				 
				progressDialog.dismiss();//dismiss ProgressDialog				
			}
		}).start();	
	}
		
		/* Copies the current image and its small image to /sdcard/WPViewernew/myimage/
		 * and shows a toast with the result.
		 */
	public void saveWallpaperFun(){
		
		//Get local path of the image
		Protocals.Album album = mDataAlbum.get(iImgPos);		
		
		// The source is the same local path that viewImg displays, split into its folder and file
		// name so that the "sm_" copy can be found next to it.
		String strLocalFilePath = (String) getObjectList(album)[1];
		String strLocalFileName=FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath=FileUtil.getFolderNew(strLocalFilePath);
		
		//Init destine File Path
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_");
		strDestFileName=strDestFileName+"_"+strLocalFileName;
		String strDestFoldPath="/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath=strLocalFoldPath+strLocalFileName;
		String strDestFilePath =strDestFoldPath+strDestFileName;
			
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		
		//DO NOT copy the image if it exists
		String msgString="";
		// Only the full image's target is checked for existence; the small image is copied only
		// when the full image was not yet saved.
		if (FileUtil.fileExist(strDestFilePath)){
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}else{
			msgString = getResources().getString(R.string.txt_image_save);
			//Copy the image file to save folder /sdcard/WPViewernew/myimage/
			try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;
			strDestFilePath =strDestFoldPath+"sm_"+strDestFileName;
					
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);

			//Copy the the small image file to save folder /sdcard/WPViewernew/myimage/
			try {
				FileUtil.copyFile(strLocalFilePath,strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GenUtil.systemPrint("msgString = "+msgString);	
		Toast  toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
		toast.show();
	}


	  /**
	   * Reads the window's pixel size and computes, through getResizeScale, the size at which the
	   * image fits on screen, scaling only when that size differs from the image's own.
	   */
	  private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp= null;

		int iHeightImg=bitmap.getHeight();
		int iWidthImg=bitmap.getWidth();
		
		// get Bitmap of current screen
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone= dm.widthPixels;
		int iHeightPhone=dm.heightPixels;

		int [] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);

		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		
		Bitmap resizeBmp=null;
	    if(iSize[0]==iWidthImg && iSize[1]== iHeightImg){
	        resizeBmp = bitmap;
	    }else{
	    	resizeBmp= Bitmap.createScaledBitmap(bitmap, (int)iSize[0],  (int)iSize[1], false);
	    }
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());

		return bitmapTmp;

	}
	
	/**
	 * Fits the image inside the phone size while keeping its aspect ratio, and never enlarges it.
	 * Example: 1600x1200 on 480x800 gives ratios 3.33 (width) and 1.5 (height), so the width
	 * limits it: 480 by 1200*480/1600 = 360. An image that already fits keeps its size.
	 */
	private int [] getResizeScale(int iWImg,int iHImg,int iWPhone, int iHPhone){

		int[] iSize ={iWImg,iHImg};
		if (iWImg>iWPhone || iHImg>iHPhone){
			double dRatioW =(double)iWImg/iWPhone;
			double dRatioH =(double)iHImg/iHPhone;
			if (dRatioH>dRatioW){
				iSize[0] = (int) (iWImg*((double)iHPhone/iHImg));
				iSize[1] = iHPhone;
			}else{
				iSize[0] = iWPhone;
				iSize[1] =(int) (iHImg*((double)iWPhone/iWImg));
			}
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException{

		// Passes the stream straight to the inherited implementation.
		super.setWallpaper(data);

	}

	public void goMoreImg(){
		// OK ends the activity with RESULT_OK; Cancel only closes the dialog.
		new AlertDialog.Builder(ImgSaveAsActivity.this)
		.setTitle(getResources().getString(R.string.txt_lastimg_title))
		.setMessage(getResources().getString(R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(); 			

				ImgSaveAsActivity.this.setResult(RESULT_OK,intent);
				ImgSaveAsActivity.this.finish();
			}//onClick
		}) //end OKButton
		
		.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
			}//onClick
		}) //end BackButton
		.show();
	}

		public boolean isLargeScreen(){
		Display localDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		localDisplay.getMetrics(metrics);
		int iScreenWidth=metrics.widthPixels;
		int iScreenHeight=metrics.heightPixels;
		float fDesity=metrics.density;
		GenUtil.systemPrintln("iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+metrics.density);
		// Checks both orientations: (w ≥ 480 or h ≥ 800) and (w ≥ 800 or h ≥ 480). Both 480x800
		// and 800x480 pass, and 320x480 fails.
		if ((iScreenWidth >=LARGE_SCREEN_WIDTH || iScreenHeight >=LARGE_SCREEN_HEIGHT)
					&& (iScreenWidth >=LARGE_SCREEN_HEIGHT || iScreenHeight >=LARGE_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isNormalScreen(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth=metrics.widthPixels;
		int iScreenHeight=metrics.heightPixels;
		// Uses the same test with 320 and 480, so every large screen also counts as normal.
		// 240x320 fails and is treated as small by the wallpaper code.
		if ((iScreenWidth >=NORMAL_SCREEN_WIDTH || iScreenHeight >=NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >=NORMAL_SCREEN_HEIGHT || iScreenHeight >=NORMAL_SCREEN_WIDTH)){
			return true;
		}else{
			return false;
		}
	}
	
	

	void saveBitmap(Bitmap bm, String strFile) {
	  File file = new File(strFile);
	  // Creates any missing parent folders before writing the bitmap as PNG at full quality.
	  if(!file.getParentFile().exists()){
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
	  bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
	  try {
	   fos.flush();
	   fos.close();
	  } catch (IOException e) {
	   e.printStackTrace();
	  }
	 }  
	  
		/**
		 * Returns images 800 pixels high or more unchanged. Otherwise it builds a white canvas
		 * twice the screen width and draws the image three times: centred, with its right strip
		 * filling the left margin and its left strip filling the right margin. Example on 480x800:
		 * ivWidth 960 and fLeft 240, so the centre covers 240 to 720 and the margins cover 0 to
		 * 240 and 720 to 960.
		 */
		public Bitmap combinHImage(Bitmap bmBackground){
			WindowManager wm = this.getWindowManager();
	        Display display = wm.getDefaultDisplay();
	        int iScreenWidth = display.getWidth();
	        int iScreenHeight = display.getHeight();
			int iImgWidth=bmBackground.getWidth();
			int iImgHeight=bmBackground.getHeight();
			
			if (iImgHeight >= 800)
				return bmBackground;
			
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			int ivWidth=0;
			Bitmap bm = null;
			Bitmap bmScale = null;
			ivWidth = iScreenWidth*2;
			bm= Bitmap.createBitmap(ivWidth,iScreenHeight,  Bitmap.Config.RGB_565);
			Canvas canvas=new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()){		
				float fLeft = (ivWidth-fXWidth)/2;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles below are in screen coordinates.
				bmScale = ScaleBitmap(bmBackground,iScreenWidth,iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				Rect rtSrc = new Rect( bmScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight );
				RectF rtDst = new RectF( 0, (iScreenHeight-fYHeight)/2,  Math.round(fLeft), (iScreenHeight - fYHeight)/2+fYHeight );
				canvas.drawBitmap( bmScale, rtSrc, rtDst, null );
					
				GenUtil.systemPrintln("bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap( bmScale, rtSrc, rtDst, null );
							
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap( bmScale, rtSrc, rtDst, null );		
							
			}else {
				if (!isNormalScreen()){
					// Small screens draw a fixed 240x320 area, centred vertically at
					// (iScreenHeight - 320)/2.
					fXWidth=240;//240
					fYHeight=320;//320	
					GenUtil.systemPrintln("S ");
				} else {
					// Normal
					fXWidth = iScreenWidth;
					fYHeight = iScreenHeight;
					GenUtil.systemPrintln("N ");
				}
				GenUtil.systemPrintln( "fXWidth = " + fXWidth );
				GenUtil.systemPrintln( "fYHeight = " + fYHeight );
				float fLeft =(ivWidth-fXWidth)/2;				

				Rect rtSrc = new Rect( bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight() );				
				RectF rtDst = new RectF( 0, (iScreenHeight - fYHeight)/2,  Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight );
				canvas.drawBitmap( bmBackground, rtSrc, rtDst, null );
				
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap( bmBackground, rtSrc, rtDst, null );				
				
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap( bmBackground, rtSrc, rtDst, null );
								
			}	
			
					
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}

		
		/**
		 * Stretches the whole source onto a new RGB_565 bitmap of exactly iWidth x iHeight without
		 * keeping the aspect ratio, so a 1000x500 image drawn into 480x800 is distorted and any
		 * alpha is lost.
		 */
		public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
			Bitmap bmScale =Bitmap.createBitmap(iWidth, iHeight,  Bitmap.Config.RGB_565);
			Canvas canvas=new Canvas(bmScale);
			Rect rtSrc = new Rect( 0, 0, bmSrc.getWidth(), bmSrc.getHeight());
			Rect rtDst = new Rect( 0, 0, iWidth, iHeight);
			canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			return bmScale;				
		}
		/**
		 * get the X offset of image: half of the overflow when the scaled image is wider
		 * than iStardWidth, else a quarter of iStardWidth
		 */
		private int getOffsetX(Bitmap bmInImg, int iStardWidth,int iStardHeight)
		{
			int iOffset =0;
			try {
				int iImgWidth = bmInImg.getWidth();
				int iImgHeight = bmInImg.getHeight();
				int iHalfWidth=iStardWidth/2;
				
				int iScaleW,iScaleH;
				float fRatioI = (float)iImgHeight/iImgWidth;
				float fRatioS =(float)iStardHeight/iStardWidth;
				
				// Example: a 1600x1000 image against a 960x800 reference gives ratios 0.625 <
				// 0.833, so it is scaled to 1280x800; the overflow of 320 gives an offset of 160.
				// A null bitmap or a zero dimension throws inside the try and falls back to a
				// quarter of the width.
				if (fRatioI<fRatioS){
					iScaleW=iImgWidth*iStardHeight/iImgHeight;
					iScaleH=iStardHeight;
				}else{
					iScaleH=iImgHeight*iStardWidth/iImgWidth;
					iScaleW=iStardWidth;
				}
				if (iScaleW>iStardWidth){
					iOffset=(iScaleW-iStardWidth)/2;
					GenUtil.systemPrintln("getOffsetX="+iOffset);
				}else{
					iOffset=iStardWidth/4;
				}
			} catch (Exception e) {
				e.printStackTrace();
				iOffset=iStardWidth/4;
			}
			
			return iOffset;
		}
		
		/**
		 * scale the bitmap onto a canvas twice the screen width,
		 * the bitmap is returned unchanged on a large screen
		 */
		public Bitmap combinHImageS2B(Bitmap bmBackground){
			Display display = getWindowManager().getDefaultDisplay();
			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();
			int iImgWidth=bmBackground.getWidth();
			int iImgHeight=bmBackground.getHeight();


			// On other screens this builds a black canvas twice the effective width by the real
			// screen height and stretches the whole image over it. Example: 480x800 normal gives a
			// 960x800 canvas; small screens use 240 as the width, giving 480 wide.
			if (isLargeScreen()){
				
			}else {
				float fXWidth=iScreenWidth;
				float fYHeight=iScreenHeight;	
				if (!isNormalScreen()){
					fXWidth=240;//240
					fYHeight=320;//320	
					GenUtil.systemPrintln("S ");
				}

				int ivWidth = (int)fXWidth*2;
				int iScaleW,iScaleH;
				float fRatioI = (float)iImgHeight/iImgWidth;
				float fRatioS =(float)fYHeight/ivWidth;
				
				// These scale sizes keep the aspect ratio and are used only to work out the
				// offsets; the drawing below stretches the image to fill the canvas instead.
				if (fRatioI<fRatioS){
					iScaleW=iImgWidth*(int)fYHeight/iImgHeight;
					iScaleH=(int)fYHeight;
				}else{
					iScaleW=ivWidth;
					iScaleH=iImgHeight*ivWidth/iImgWidth;
				}
				Log.v("zxl","ivWidth = "+ivWidth); 
				Log.v("zxl","iScreenHeight = "+iScreenHeight); 
				Bitmap bm= Bitmap.createBitmap(ivWidth,iScreenHeight,  Bitmap.Config.RGB_565);
				Canvas canvas=new Canvas(bm);
				canvas.drawColor(Color.BLACK);
				int iOffsetX=0,iOffsetY=0;	
				Bitmap bmScale =  ScaleBitmap(bmBackground,ivWidth,iScreenHeight);
				if(iScaleW-ivWidth >0)
					iOffsetX = (iScaleW-ivWidth)/2;
					
				if(iScaleH - iScreenHeight > 0)
					iOffsetY = (iScaleH - iScreenHeight) / 2;

				canvas.drawBitmap(bmScale, 0, 0, null);				
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				bmBackground =  bm;
			}
			
			return bmBackground;
		}//end of combinHImageS2B
		
		/**
		 * Keeps the aspect ratio: the image is scaled so that its height equals fYHeight or its
		 * width equals ivWidth, then drawn on white at half the overflow. Example: 1000x500 on a
		 * 480x800 normal screen gives ivWidth 960, ratios 0.5 < 0.833, a scaled size of 1600x800
		 * and offsetX (1600-960)/2 = 320.
		 */
		public Bitmap combinHImageS2B_before(Bitmap bmBackground){
			Display display = getWindowManager().getDefaultDisplay();
			int iScreenWidth = display.getWidth();
			int iScreenHeight = display.getHeight();
			int iImgWidth=bmBackground.getWidth();
			int iImgHeight=bmBackground.getHeight();


			if (isLargeScreen()){
				
			}else {
				float fXWidth=iScreenWidth;
				float fYHeight=iScreenHeight;	
				if (!isNormalScreen()){
					fXWidth=240;//240
					fYHeight=320;//320	
					GenUtil.systemPrintln("S ");
				}

				int ivWidth = (int)fXWidth*2;
				int iScaleW,iScaleH;
				float fRatioI = (float)iImgHeight/iImgWidth;
				float fRatioS =(float)fYHeight/ivWidth;
				
				if (fRatioI<fRatioS){
					iScaleW=iImgWidth*(int)fYHeight/iImgHeight;
					iScaleH=(int)fYHeight;
				}else{
					iScaleH=iImgHeight*ivWidth/iImgWidth;
					iScaleW=ivWidth;
				}

				Bitmap bmScale = ScaleBitmap(bmBackground,iScaleW,iScaleH);
				Bitmap bm= Bitmap.createBitmap(ivWidth,iScreenHeight,  Bitmap.Config.RGB_565);
				Canvas canvas=new Canvas(bm);
				canvas.drawColor(Color.WHITE);
				int iOffsetX=0,iOffsetY=0;
				if(iScaleW -ivWidth>0)
					iOffsetX = (iScaleW -ivWidth)/2;
				
				if(iScaleH -iScreenHeight>0)
					iOffsetY = (iScaleH -iScreenHeight)/2;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
		
					
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				bmBackground =  bm;
			}
			
			return bmBackground;
		}

	  
	  /**
	   * Runs UI updates for messages sent by viewImg, QueryImgTask and the polling thread. Its
	   * codes differ from the activity's own constants (0 to 3), so a value such as 3 is handled
	   * here as DISMISS_PROGRESSBAR. Codes 6 and 7, and any unknown code such as -1, fall to the
	   * default branch and do nothing.
	   */
	  class MyHandler extends Handler{
		      private static final int NOTIFY_DATA = 1;
		      private static final int SHOW_DIALOG = 6;
		      private static final int DISMISS_DIALOG = 7;
		      private static final int SHOW_PROGRESSBAR=2;
		      private static final int DISMISS_PROGRESSBAR=3;
		      private static final int SHOW_DOWNLOAD_PERCENT=4;

		      private static final int SET_PAGEINFO = 5;
		      private final static int SHOW_MSG = 8;
		    
		      private static final String REMOTE_VERSION = "remote_version";
		      private static final String INFO = "info";

		      
		      
		    @Override
		    public void handleMessage(Message msg) {
		    	
		    switch(msg.what)
		    {
		      
		      case NOTIFY_DATA:
		    	// msg.obj carries the downloaded file's path. Unlike the cached path in viewImg,
		    	// the bitmap is shown at full size without getScaledImage.
		    	String strImgName=(String) msg.obj;
			    GenUtil.systemPrintln("Download ended: " + strImgName);
				mBitmap = BitmapFactory.decodeFile(strImgName);
		    	
		    	imgView.setImageBitmap(mBitmap);  
		    	imgView.startAnimation(myAnimation); 

		    	dismissProgress();
		    	redjustImgPos();
		        break;
		      
		      case SHOW_PROGRESSBAR: //show progressbar
		        showProgress();
		        break;

		      case DISMISS_PROGRESSBAR: //dismiss progressbar
		          dismissProgress();
		          break;
		    
		      case SHOW_DOWNLOAD_PERCENT:{
		    	  // Percent updates that arrive after bDownloading is turned off are dropped.
		    	  if (bDownloading)
				txtProgress.setText((String)msg.obj);		
		    	  break;
			 }
		      case SHOW_MSG:{
				    // Shows the "info" string from the message bundle; both buttons only close the
				    // dialog.
				    Bundle bundle = msg.getData();

				    if(bundle != null)
				    {
				     AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(ImgSaveAsActivity.this)
				     .setTitle("Message:")
				     .setIcon(R.drawable.toast_warnning);

				     alertBuilder = alertBuilder.setMessage(bundle.getString("info"));

				     alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener(){
		
				      public void onClick(DialogInterface dialog, int which)
				      {

				      }});

				     alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				      
				      public void onClick(DialogInterface dialog, int which)
				      {

				      }

				     }).show();
				    }
				    break;
			   }
			   
		      default:
			    break;
		    }
		      super.handleMessage(msg);
		      
	  	}
		      
	          private void dismissMyDialog(){
			          sendEmptyMessage(DISMISS_DIALOG);
			       }

	          private  void showMyDialog(){
			          sendEmptyMessage(SHOW_DIALOG);
			       }

			       private void notifyDataSetChanged(){
			          Message localMessage = new Message();
			          localMessage.what = NOTIFY_DATA;
			          sendMessage(localMessage) ;
			       }

	  }

	  /**
	   * Raw AsyncTask whose parameters are the four-slot array from getObjectList. doInBackground
	   * returns straight after starting the download and its polling thread, so the real
	   * completion is signalled through NOTIFY_DATA.
	   */
	  class QueryImgTask extends AsyncTask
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

		protected void onPostExecute(String strtxt)
		{
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent)
		{
			Message m=new Message();
			m.what=MyHandler.SHOW_DIALOG;
			m.obj=iPercent + "%";
			myHandler.sendMessageDelayed(m,0);
				
				
		}

		@Override
		protected Object doInBackground(Object[] arrParams)
		{
			// The file may have appeared since viewImg checked. In that case NOTIFY_DATA is queued
			// before DISMISS_PROGRESSBAR, and the handler processes them in that order.
			File file = new File((String) arrParams[1]);
			if(file.exists())
			{
	              Message m=new Message();
					m.obj= (String) arrParams[1];
					m.what=MyHandler.NOTIFY_DATA;
                myHandler.sendMessage(m);
                
		    	  myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
								
				return true;
			}
			else//in download img
			{
				GenUtil.systemPrint("In downloading...");
				final String bookFolderTMP="/sdcard/WPViewernew/tmp/";	
				// Slot 2 holds the thread count as a string; getObjectList always sets it to "1"
				// for web albums.
				final int startThread=Integer.parseInt((String) arrParams[2]);
								
				GenUtil.systemPrint((String) arrParams[0]);
				GenUtil.systemPrint((String) arrParams[1]);
				GenUtil.systemPrint(bookFolderTMP);
				final String strAlbumImage=(String) arrParams[1];

				// Downloads from slot 0 to slot 1, with the tmp folder as the staging area;
				// start() runs in the background while this method continues.
				final MultiDownloadNew multiDownload=new MultiDownloadNew(startThread,(String) arrParams[0],(String) arrParams[1], bookFolderTMP);
				
				multiDownload.start();
			
				Thread tdDownload=new Thread(new Runnable(){
				
					@Override
					public void run() {
						Message m;
						long lastdata=0;	
						long currData=0;
						/*beginDate: download start time*/
						long beginDate=new Date().getTime();
						// The polling thread shows the bar again, because the task itself returns
						// before the download ends.
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					
						boolean cond=(multiDownload.getPercntInt()<100) && (bDownloading==true);					

						
						while(cond){

							try {
								// Every 200 ms it posts the current percent as text such as "42%".
								// The loop ends once the percent reaches 100 or bDownloading turns
								// false.
								Thread.sleep(200);							
								long endDate=new Date().getTime();// time reached so far
								currData=multiDownload.getFileDownloadTotal();// bytes downloaded so far
		
								if(currData!=lastdata){ 
									lastdata=currData;
								}

								m=new Message();
								m.obj=multiDownload.getPercntInt()+"%";
								m.what=MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
								
							} catch (InterruptedException e) {
								m=new Message();
								// An interrupted sleep posts code -1, which MyHandler ignores, and
								// the loop then goes on.
								m.what=-1;
								myHandler.sendMessage(m);
							}


							cond=(multiDownload.getPercntInt()<100) && (bDownloading==true);	
						}//while(cond)

					m=new Message();
					// Only an exact 100 percent with bDownloading still true hands the file path
					// to NOTIFY_DATA; any other ending just hides the progress bar.
					if(multiDownload.getPercntInt()==100 && (bDownloading==true)){
						m.obj=strAlbumImage;
						m.what=MyHandler.NOTIFY_DATA;
					}else{
						m.what=MyHandler.DISMISS_PROGRESSBAR;
					}
					myHandler.sendMessage(m);
				}// run()				
				});//tdDownload
				
				tdDownload.start();
				
				return true;
				
			}
		}

	}
	  
	
}
