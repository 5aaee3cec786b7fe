/*
 * Shows one image at a time from an album list, either a web image cached to the SD card or a file
 * already stored there, and lets the user step through the list, delete, save or set the image as
 * wallpaper. onCreate builds the views, then initData reads the intent, derives the relative path,
 * loads the album list and calls next() to show the first image. viewImg either decodes a local
 * file at once or starts QueryImgTask, whose polling thread reports progress and completion to
 * MyHandler, and MyHandler updates the ImageView on the main thread. iImgPos and iAlbumnum are
 * shared by navigation, the delete menu and the arrow-button logic, and they must move together.
 */
package com.ixdetix.Heart;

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

public class ImgSaveAsActivity extends BaseImgActivity 
{
	private static final String TAG = "ImgSaveAsActivity";
	/**
	 * Request code matched in onActivityResult; only a RESULT_OK reply to it supplies the target
	 * folder.
	 */
	private static final int REQUEST_SAVE = 1;
	
	/**
	 * Loaded in onCreate and replayed on the ImageView each time a new image is shown; being
	 * static, it is shared by every instance.
	 */
	public static Animation myAnimation; 
	/**
	 * Index of the shown entry in mDataAlbum; initData starts it one below the requested position
	 * because next() increments before showing.
	 */
	private int iImgPos=0;
	/**
	 * Cached size of mDataAlbum read by reajustbtn; the delete menu decrements it together with
	 * the list removal so the two stay equal.
	 */
	private int iAlbumnum=0;
	
	/**
	 * Pixel thresholds used by isNormalScreen and isLargeScreen; each pair is tested in both
	 * orientations.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	private boolean bclickable=true;
    
    private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
    private ProgressBar progressBar;
    private TextView txtProgress;
        
    /**
     * Read by the download polling thread and by the percent message case; viewImg sets it true
     * before each download.
     */
    private volatile boolean bDownloading=true;
    
 	/**
 	 * Full-resolution decoded image of the current entry, used for the wallpaper and for the file
 	 * written in onActivityResult; the ImageView may show a scaled copy instead.
 	 */
 	private Bitmap mBitmap=null;
 		
 	private boolean bDownloadSuccess=true;
 	private String strFilePath;
 	private String strShownFile;
     
    /**
     * Album entries for the current category, filled by initData; an entry's name may carry an
     * "sm_" prefix that getObjectList strips.
     */
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
   
    /**
     * Holds exactly two strings, a storage or web root followed by strImgUrl, so getRelativePath
     * can cut the root off.
     */
    private List<String> mDataURLList = new ArrayList<String>();
   
    
    private Bitmap mBitmapTmp;

    /**
     * Part of strImgUrl after the root, such as "cats/"; joined with strLocalRoot to build local
     * paths, and saveWallpaperFun drops its last character expecting a trailing slash.
     */
    private String strRelativePath=""; 
    /**
     * True when strImgUrl points into one of the SD card folders, so no download is needed; bSaved
     * further marks the saved-image folder, whose files are addressed without strRelativePath.
     */
    private Boolean bLocal=false;
    private Boolean bSaved=false;  
    /**
     * Prefix for local image paths: the collection folder for local browsing, the cache folder for
     * web images, and empty for the saved-image folder.
     */
    private String strLocalRoot="";
    private String strBookMark="";
    
    private AdView adView;
    private static boolean mbAdView;
    
    private  HorizontalScrollView mhsv;
    
    /**
     * Shown by setWallpaperFun and dismissed by its worker thread once the wallpaper call returns
     * or fails.
     */
    private  ProgressDialog  progressDialog = null;
    
    View.OnClickListener mOnClickListener;
    
 	static 
 	{
 		mbAdView = true;
	}
	
	/**
	 * What codes sent by this activity; MyHandler reads what values with its own numbering, so 2
	 * arrives as SHOW_PROGRESSBAR, 3 as DISMISS_PROGRESSBAR, and 0 matches no case.
	 */
	private static final int SHOW_PROGRESS=1;
	private static final int DISMISS_PROGRESS=2;
	private static final int NOTIFY_CHANGED=0;
	private static final int SHOW_DOWNLOADPERCENT=3;
	private static final int BUFFERSIZE = 1024;
	
	private static String mPath;
	private String strImgUrl="";
	private String strFilename="";
	private String strAlbumName="";
	private int iDownloadSize;
	private int iFileSize;
	
	/**
	 * Created during field initialization on the main thread, so the no-argument Handler binds to
	 * the main looper and handleMessage may touch views even when messages come from download
	 * threads.
	 */
	private MyHandler myHandler = new MyHandler();
	
    /**
     * Order matters: the layout must be set before initView looks up views, and both the views and
     * myAnimation must exist before initData, because initData ends with next(), which shows the
     * first image.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    { 
        super.onCreate(savedInstanceState); 
        
        fullScreen();
        
        setContentView(R.layout.image);
		
        myAnimation = AnimationUtils.loadAnimation(ImgSaveAsActivity.this,R.anim.anim);
        
        initView();
        initData();
    } 
	
	
    /**
     * Returns the last entry with as many leading characters removed as the first entry has, so
     * {"/sdcard/WPViewernew/mycollection/", "/sdcard/WPViewernew/mycollection/cats/"} gives
     * "cats/". The prefix itself is not compared, and a last entry shorter than the first throws
     * StringIndexOutOfBoundsException.
     */
    private String getRelativePath(List<String> mURLList)
    {
        String strRelativePath;
        
        // calculate the relative path
        if(mURLList.size()<=1)
        {
        	// With zero or one entry there is no root to strip.
        	strRelativePath = "";
        }
        else
        {
            String strFirst = mURLList.get(0);
        	String strLast = mURLList.get(mURLList.size()-1);
        	
        	int length = strFirst.length();
        	
        	String strTmp = strLast;
        	
        	strRelativePath = strTmp.substring(length);
        }
        
        return strRelativePath;
    }
    
	private void dismissProgress() 
	{
		progressBar.setVisibility( View.GONE);
		txtProgress.setVisibility( View.GONE);
	}

	/**
	 * Resets the text to "0%" so the last percent from an earlier download is not shown.
	 */
	private void showProgress() 
	{
		progressBar.setVisibility( View.VISIBLE);
		txtProgress.setVisibility( View.VISIBLE);
		txtProgress.setText("0%");
	}
	
	private void initData()
	{
		Intent myIntent = getIntent();
		
        String stralbumname = myIntent.getStringExtra("album_name");
        strAlbumName=stralbumname;
        GenUtil.systemPrint("initData: album_name="+stralbumname);
        
        int iImgPos1 = myIntent.getIntExtra("image_pos", 0);
        // Stored one lower because next() increments before showing: image_pos 3 becomes 2 here
        // and index 3 is displayed; the default 0 becomes -1 and then 0.
        iImgPos=iImgPos1-1;
        GenUtil.systemPrint("initData: image_pos="+iImgPos1);
        
        strImgUrl= myIntent.getStringExtra("base_url");
        GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
        
        strBookMark=myIntent.getStringExtra("bookmark");
       
        // The source is chosen by a substring test on strImgUrl: the collection folder browses
        // files under strLocalRoot, the saved-image folder uses its own flat paths, and anything
        // else is treated as a web folder cached under the cache folder.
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
        // The image URL goes last so getRelativePath strips the root added just above.
        mDataURLList.add(strImgUrl);
        
        strRelativePath = getRelativePath(mDataURLList);
        
        GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
        
        // The album name doubles as the file name written by onActivityResult.
        strFilename=stralbumname; 
       
        String strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
        
        // the category lists are cached under the cache folder
        mDataAlbum = Protocals.getInstance()
          .getCategories(strImgUrl,strWebImgRootURL,"/sdcard/WPViewernew/cache/");
    
        // From here on iAlbumnum mirrors the list size.
        iAlbumnum=mDataAlbum.size();
        
        GenUtil.systemPrint("initData: this.iAlbumnum="+iAlbumnum);
        // mPath follows whether external storage is mounted; it is static, so every instance
        // shares the last value.
        if(Environment.getExternalStorageState().equals
                (Environment.MEDIA_MOUNTED))
        {
            mPath= "/sdcard/WPViewernew/cache/";
        }
        else
        {
        	mPath= "/data/WPViewer/cache/";
        }
		// Shows the entry at the requested position, or finishes the activity if the list is
		// empty.
		next();  
	}
	
	/**
	 * Looks up the views, wires the arrow buttons to prev() and next(), and adds a banner ad when
	 * one is configured.
	 */
	private void initView()
	{
		imgView = (ImageView)findViewById(R.id.image);
		
		if (imgView==null)
		{
			GenUtil.systemPrintln("imgView is null");
		}
       
 		btnPrev = (ImageButton)findViewById(R.id.prev1);
 		btnNext = (ImageButton)findViewById(R.id.next1);
     
 		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
 		txtProgress = (TextView)findViewById(R.id.txt_progress);
 		txtProgress.setText("0%");
 		
 		btnPrev.setOnClickListener(new View.OnClickListener()
 		{ 
 			public void onClick(View v) 
 			{ 
 				prev(); 
 			} 
 		}); 
        
 		btnNext.setOnClickListener(new View.OnClickListener()
 		{ 
 			public void onClick(View v) 
 			{
 				next(); 
 			} 
 		});
         
 		// The first entry of MainActivity.mAdsList is the ad unit id; with an empty list no AdView
 		// is created and adView stays null.
 		int iAdverID = 0;
        if (MainActivity.mAdsList.size()>iAdverID)
 		{
 			String sAds= MainActivity.mAdsList.get(iAdverID);
 		
 			//Create an ad.
 			adView = new AdView(this, AdSize.BANNER, sAds);
 			//Add the adView to it
 			LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
 	    			layout.addView(adView);
 	    	//Initiate a generic request to load it with an ad
 	    	adView.loadAd(new AdRequest());
 		}
 		
 		mhsv =(HorizontalScrollView) findViewById(R.id.hsv);
         
 		//popup a tips
    	final Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,1);
    	// The literal duration 1 passed above equals Toast.LENGTH_LONG.
    	toast.show(); 
	}
	
	/**
	 * Hides the arrow that would step past either end: with one entry or none both go, at index 0
	 * only next shows, and at the last index only prev shows. prev() depends on this because it
	 * does not clamp below zero.
	 */
	private void reajustbtn()
	{
		 if (iAlbumnum<=1)
		 {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);	
		 }
		 else
		 {
			if (iImgPos<=0)
	        {
				btnPrev.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
			}
			else if (iImgPos>=iAlbumnum-1)
	        {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			}
			else
	        {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
			GenUtil.systemPrintln("=--------------------> bLocal =  "+bLocal);
		 }		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.image_save_as_menu, menu); 
		return super.onCreateOptionsMenu(menu); 
	}
    
	/**
	 * Handles the wallpaper and delete items; any other id does nothing here and still returns
	 * true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId())
		{
    	case R.id.set_wallpaper_save_as:
    		setWallpaperFun();
			
    		break;
    	// Removes the files, the list entry and one from the count, then steps back one so next()
    	// lands on the entry that moved into the freed slot. With five entries and index 4
    	// deleted, four remain, iImgPos becomes 3, next() raises it to 4 and clamps it back to 3.
    	// An emptied list makes next() finish the activity.
    	case R.id.delete_save_as:
			deleteImg(iImgPos);
			
			  mDataAlbum.remove(iImgPos);
			  iAlbumnum=iAlbumnum-1;
			  
				this.iImgPos=iImgPos-1;
			  
    		  next();
    		break;
    	}
		return true;
	}
	
	
	/**
	 * Advances iImgPos and shows that entry, clamping at the last index so repeated calls keep
	 * showing the final image; an empty list ends the activity with RESULT_OK instead.
	 */
	private void next()
	{
		Log.v("viewer", "mDataAlbum.size() = "+mDataAlbum.size());
		Log.v("viewer", "this.iImgPos = "+this.iImgPos);
		
		if (mDataAlbum.size()==0)
	     {
	    	 Intent intent = new Intent();
	    	 setResult(RESULT_OK, intent);
	    	 finish();
	     }
		else
		{	
			iImgPos++;
			if(iImgPos>=mDataAlbum.size())
			{
			   iImgPos=mDataAlbum.size()-1;
			}
			
			Log.v("viewer", "mDataAlbum.size() = "+mDataAlbum.size());
			Log.v("viewer", "this.iImgPos = "+this.iImgPos);
			
			viewImg(iImgPos);
		}
		
	}
    
	/**
	 * Shows the entry at iImgPos; the iPos argument is not read. A file already on disk is
	 * decoded, scaled to the inherited iScreenHeight and shown at once; otherwise QueryImgTask
	 * fetches it and MyHandler shows it later. Either way the arrows and scroll position are
	 * updated straight after.
	 */
	public void viewImg(int iPos) 
	{
		Boolean bConn = true;
		
		Protocals.Album album = mDataAlbum.get(iImgPos);
		
		Object[] arrObjects = this.getObjectList(album);
		
		String strLocalFile = (String)arrObjects[1];
		strShownFile = strLocalFile;
        if(FileUtil.fileExist(strLocalFile))
        {	
            this.mBitmap = BitmapFactory.decodeFile(strLocalFile);
            
            Bitmap bmResize =getScaledImage(this.mBitmap,iScreenHeight);
            
            imgView.setImageBitmap(bmResize);
            imgView.startAnimation(myAnimation);
            // What 3 is DISMISS_PROGRESSBAR in MyHandler, so this hides any progress left from an
            // earlier download.
            myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
            Log.v("ImgSaveAsActivity", "bmResize.getWidth() = "+bmResize.getWidth());
            Log.v("ImgSaveAsActivity", "bmResize..getHeight() = "+bmResize.getHeight());
            Log.v("ImgSaveAsActivity", "mBitmap.getWidth() = "+mBitmap.getWidth());
            Log.v("ImgSaveAsActivity", "mBitmap..getHeight() = "+mBitmap.getHeight());
        }
        else if(bConn)
        {
            // What 2 is SHOW_PROGRESSBAR in MyHandler, so the progress views become visible before
            // the task starts.
            myHandler.sendEmptyMessage(DISMISS_PROGRESS);
            this.mBitmap = null;
            bDownloading = true;
            QueryImgTask qit = new QueryImgTask();
            // arrObjects carries the remote URL, local path, thread count and thumbnail name into
            // doInBackground.
            qit.execute(arrObjects);
        }
        else
        {
        	myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);	
        	String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
	    	toast.show();
        }
	    reajustbtn();
	    // Runs before a download finishes, while mBitmap is still null; MyHandler
	    // repeats it once the new image is decoded.
	    redjustImgPos();
	}
	
	
	/**
	 * Scales bmFrom to height iHeightTo keeping the aspect ratio: a 1200x800 image scaled to 480
	 * gets width 480*1200/800 = 720. When the height already matches, the same Bitmap object is
	 * returned, otherwise a new filtered one.
	 */
	public static Bitmap getScaledImage(Bitmap bmFrom,int iHeightTo)
    {
    	Bitmap bmResize;
    	
    	int iHeightFrom=bmFrom.getHeight();
    	int iWidthFrom=bmFrom.getWidth();
    	
    	if(iHeightFrom==iHeightTo)
    	{
    		return bmFrom;
    	}
    	
    	int iHeight=iHeightTo;
    	int iWidth=0;
    	
    	
    	if(iHeightFrom>0)
    	{
        	// Float arithmetic keeps the ratio from truncating before the multiply; the cast then
        	// drops the fraction.
        	iWidth =  (int)((float)iHeight*iWidthFrom/iHeightFrom);
    	}
    	
    	bmResize = Bitmap.createScaledBitmap(bmFrom, iWidth, iHeight, true);
    	bmFrom = bmResize;
        return bmFrom;
    }
    
    
    /**
     * On normal and large screens, scrolls to the offset that centres mBitmap fitted into a
     * 960-wide area of screen height; on smaller screens, scrolls by one inherited screen width.
     */
    private void redjustImgPos()
    {
 	   	if (isLargeScreen()|| isNormalScreen())
    	{
 			int isx=960;
 	   		
 	   		mhsv.smoothScrollTo(getOffsetX(this.mBitmap,isx,this.iScreenHeight), 0);
 	   	}
 	   	else
 	   	{
 	   		Log.v("ImgSaveAsActivity", "redjustImgPos called! 2 iScreenWidth = "+iScreenWidth);
 	   		
 	   		mhsv.smoothScrollTo(iScreenWidth, 0);
 	   	}
    }
    
    /**
     * Steps back without a lower bound; reajustbtn hiding the prev button at index 0 is what keeps
     * iImgPos from going negative.
     */
    private void prev()
    {
    	iImgPos--;
 	
    	viewImg(iImgPos);	
    }
    
    /**
     * Deletes the current entry's image file and the file of the same name with "sm_" added in the
     * saved-image folder; the caller updates the list and count.
     */
    public void deleteImg(int iPos)
    {
         Protocals.Album album = mDataAlbum.get(iImgPos);
         Object[] arrObjects = this.getObjectList(album);
         String strLocalFile = (String)arrObjects[1];
         String strFileName = FileUtil.getFileName(strLocalFile);
         
         GenUtil.systemPrint("deleteImg large strLocalFile = "+strLocalFile);
         FileUtil.delFile(strLocalFile);
        
         // the thumbnail is stored next to the saved image with an "sm_" prefix
         strLocalFile = "/sdcard/WPViewernew/myimage/"+"sm_"+strFileName;
         GenUtil.systemPrint("deleteImg small strLocalFile = "+strLocalFile);
         
         FileUtil.delFile(strLocalFile);    
    }
    
    // returns {remote url, local file, download thread count, thumbnail name}
    private Object[] getObjectList(Protocals.Album album)
    {
    		// A four-slot array instead of a type, so callers index it by position; slot 1, the
    		// local path, is the one every caller reads.
    		Object[]  arrObjects = new Object[4];
    		
            // Thumbnail names are the full name with "sm_" added; replace removes every
            // occurrence, so "sm_a.jpg" becomes "a.jpg".
            String strBigName = album.name.replace("sm_", "");
            
            // Local entries need no URL or thread count, so slots 0, 2 and 3 are empty strings.
            if(bLocal)
            {
                arrObjects[0] = "";
                if(bSaved)
                {
                    arrObjects[1] = "/sdcard/WPViewernew/myimage/"+strBigName;
                }
                else
                {
                    arrObjects[1] = strLocalRoot+strRelativePath + strBigName;
                }   
                arrObjects[2] = "";
                arrObjects[3] = "";
            }
            else
            {
                // With name "sm_a.jpg", slot 0 is strImgUrl + "a.jpg" and slot 1 is
                // "/sdcard/WPViewernew/cache/" + strRelativePath + "a.jpg"; slot 2 is the thread
                // count "1", parsed back to an int in doInBackground.
                arrObjects[0] = strImgUrl + strBigName;
                arrObjects[1] = strLocalRoot+ strRelativePath+ strBigName;
                arrObjects[2] = String.valueOf(1);
                arrObjects[3] = album.name;
            }
            
            GenUtil.systemPrintln("arrObjects[0] = "+arrObjects[0]);
            GenUtil.systemPrintln("arrObjects[1] = "+arrObjects[1]);
            GenUtil.systemPrintln("arrObjects[2] = "+arrObjects[2]);
            GenUtil.systemPrintln("arrObjects[3] = "+arrObjects[3]);
            
            return arrObjects;
    }
    

    /**
     * Finishes on back and still passes the key on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onDestroy()
    {
        bDownloading = false;
        super.onDestroy();
    }
  
    
	/**
	 * A RESULT_OK reply to the save request supplies the folder in the "M_DIR" extra; mBitmap is
	 * then written there as a JPEG at quality 100 under strFilename and the file's Uri is
	 * broadcast. Any exception is reported in a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		String strInitDir="";
		
		GenUtil.systemPrintln("ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
		
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
		{
			strInitDir = data.getStringExtra("M_DIR");
		}
		
		try
		{
			if(bDownloadSuccess)
			{
				// Writing needs a file name and an OK reply to the save request.
				if(strFilename!=null&&requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
				{
					// The folder is concatenated directly with the file name, so it must end with
					// a separator.
					strInitDir = strInitDir + strFilename;
					
					File file = new File(strInitDir);
					
					FileOutputStream fos = new FileOutputStream(file); 

					if(mBitmap!=null)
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
		}
		catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();}
	}
	
	/**
	 * Adds strBookMark through BookMarkUtil to bookmark.xml in the collection folder.
	 */
	public void setBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	/**
	 * Shows an indeterminate progress dialog, then builds and applies the wallpaper on a separate
	 * thread so the bitmap work does not run on the UI thread.
	 */
	public void setWallpaperFun()
	{
		final Bitmap bmSrc = mBitmap;
		if (bmSrc == null)
		{
			return;
		}
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.txt_setWallpaper_title),
				getResources().getString(R.string.txt_setWallpaper_body), true);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// combinHImageS2B widens the image to twice the screen width on non-large
					// screens; on large screens mBitmap comes back as is.
					mBitmapTmp = combinHImageS2B(bmSrc);
					setWallpaper(mBitmapTmp);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Outside the try so the dialog closes even when setWallpaper throws IOException.
				progressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Copies the current image and its thumbnail from their local folder into the saved-image
	 * folder, under a name that keeps the category path.
	 */
	public void saveWallpaperFun()
	{
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = this.getObjectList(album);
		String strLocalFilePath = (String)arrObjects[1];
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		// the saved name is the relative path flattened with "_" plus the file name
		String strDestFileName = strRelativePath.substring(0, strRelativePath.length()-1).replaceAll("/", "_")+"_"
				+strLocalFileName;
		// With strRelativePath "nature/sea/" and file "a.jpg", the saved name is
		// "nature_sea_a.jpg"; an empty strRelativePath makes the substring call throw, so this
		// needs a non-empty path.
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath+strLocalFileName;
		String strDestFilePath = strDestFoldPath+strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
		
		String msgString;
		// Only the full-size destination is tested; when it exists the thumbnail copy is skipped
		// too.
		if (FileUtil.fileExist(strDestFilePath))
		{
			msgString = getResources().getString(R.string.txt_image_save_exist);
		}
		else
		{
			msgString = getResources().getString(R.string.txt_image_save);
			try
			{
				// A failed copy is printed and its exception text replaces msgString for the
				// toast.
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				msgString = e.toString();
			}
			
			// copy the thumbnail as well
			strLocalFilePath = strLocalFoldPath+"sm_"+strLocalFileName;
			// The thumbnail is taken from the same folder with the "sm_" prefix on both source and
			// destination.
			strDestFilePath = strDestFoldPath+"sm_"+strDestFileName;
			GenUtil.systemPrint("strLocalFilePath = "+strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = "+strDestFilePath);
			try
			{
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		GenUtil.systemPrint("msgString = "+msgString);
		Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Fits bitmap into the display's pixel size using getResizeScale; the original object is
	 * reused when no scaling is needed, otherwise a copy is made with filtering off.
	 */
	private Bitmap getImageBmp(Bitmap bitmap)
	{
		Bitmap bitmapTmp = null;
		
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		GenUtil.systemPrintln("iSize[0] = "+iSize[0]);
		GenUtil.systemPrintln("iSize[1] = "+iSize[1]);
		
		Bitmap resizeBmp;
		if (iSize[0]==iWidthImg && iSize[1]==iHeightImg)
		{
			resizeBmp = bitmap;
		}
		else
		{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		GenUtil.systemPrintln("resizeBmp.getWidth() = "+resizeBmp.getWidth());
		GenUtil.systemPrintln("resizeBmp.getHeight() = "+resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	// fits the image into the phone screen keeping the aspect ratio
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone)
	{
		// Starts as the image's own size, so an image that fits the screen in both directions is
		// left unscaled. Otherwise the larger overflow ratio picks the side pinned to the screen:
		// a 1000x2000 image on a 500x800 screen has ratios 2.0 and 2.5, so height becomes 800 and
		// width 1000*800/2000 = 400.
		int[] iSize = {iWImg, iHImg};
		
		if ((iWImg>iWPhone || iHImg>iHPhone) && (iWImg>iWPhone || iHImg>iHPhone))
		{
			double dRatioW = (double)iWImg/iWPhone;
			double dRatioH = (double)iHImg/iHPhone;
			
			if (dRatioH>dRatioW)
			{
				iSize[0] = (int)(iWImg*((double)iHPhone/iHImg));
				iSize[1] = iHPhone;
			}
			else
			{
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg*((double)iWPhone/iWImg));
			}
		}
		return iSize;
	}
	
	/**
	 * Delegates to the platform's setWallpaper(InputStream); setWallpaperFun calls the Bitmap
	 * overload instead.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException
	{
		super.setWallpaper(data);
	}
	
	/**
	 * Asks whether to leave; OK ends the activity with RESULT_OK, Cancel only closes the dialog.
	 */
	public void goMoreImg()
	{
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.txt_lastimg_title))
			.setMessage(getResources().getString(R.string.txt_lastimg_body))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).show();
	}
    
    
	/**
	 * True when (width >= 480 or height >= 800) and (width >= 800 or height >= 480): 480x800 and
	 * 800x480 pass, as does 600x600 since each test needs only one side, while 320x480 fails the
	 * first test.
	 */
	public boolean isLargeScreen() 
    {  
    	Display defaultDisp = getWindowManager().getDefaultDisplay();
    	 
    	DisplayMetrics mDispMetrics = new DisplayMetrics();
        
    	defaultDisp.getMetrics(mDispMetrics);
        int width = mDispMetrics.widthPixels;
        int height = mDispMetrics.heightPixels;
        float fDesity = mDispMetrics.density;
        
        
        GenUtil.systemPrintln("iScreenWidth="+width+", iScreenHeight="+height+", fDesity="+mDispMetrics.density);
         
        if (width >=LARGE_SCREEN_WIDTH  || height >= LARGE_SCREEN_HEIGHT)
        {
        	if (width >=LARGE_SCREEN_HEIGHT  || height >= LARGE_SCREEN_WIDTH)
            {
        		return true;
        	}
        	else
        	{
        		return false;
        	}
        } 
        else
        {
        	return false;
        }
       
    }
    
	/**
	 * Same two-test shape with 320 and 480, so 320x480 and 480x320 pass and 240x320 fails; larger
	 * displays also pass, which is why callers needing three size classes test isLargeScreen
	 * first.
	 */
	public boolean isNormalScreen() 
    {  
		DisplayMetrics mDispMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(mDispMetrics);
    	
        int width = mDispMetrics.widthPixels;
        int height = mDispMetrics.heightPixels;
         
        if (width >=NORMAL_SCREEN_WIDTH  || height >= NORMAL_SCREEN_HEIGHT)
        {
        	if (width >=NORMAL_SCREEN_HEIGHT  || height >= NORMAL_SCREEN_WIDTH)
            {
        		return true;
        	}
        	else
        	{
        		return false;
        	}
        } 
        else
        {
        	return false;
        }
       
    }
    
    /**
     * Writes bm as a PNG to strFile, creating missing parent folders first; PNG is lossless, so
     * the quality argument 100 has no effect.
     */
    void saveBitmap(Bitmap bm,String strFile)
	{
		File file = new File(strFile);
		
		if (!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
			
			try{
				file.createNewFile();
			}
			catch(IOException e) {
			e.printStackTrace();
			}
		}
		
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(file);
		}
		catch(Exception ex)
		{
		}
		
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		
		try
		{
			fos.flush();
			fos.close();
		}
		catch(IOException e) 
		{
			e.printStackTrace();
		}
	}
    
    // builds a bitmap twice the screen width from images lower than 800 pixels,
    // repeating the image edges on both sides
    public Bitmap combinHImage(Bitmap bmBackground)
    {
    	WindowManager wm = getWindowManager();
    	Display display = wm.getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	// Images 800 pixels tall or more are returned unchanged.
    	if (iImgHeight<800)
    	{
    		int ivWidth = iScreenWidth*2;
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.WHITE);
    		
    		if (isLargeScreen())
    		{
    			float fXWidth = iScreenWidth;
    			float fYHeight = iScreenHeight;
    			// Each side band is a quarter of the canvas. On a 480-wide large screen the canvas
    			// is 960 and fLeft is 240: columns 240-480 of the scaled image fill 0-240, the
    			// whole image fills 240-720, and columns 0-240 fill 720-960.
    			float fLeft = (ivWidth-fXWidth)/2.0F;
    			
    			// On large screens the image is first stretched to exactly the screen size, so the
    			// source rectangles are in screen pixels.
    			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
    			GenUtil.systemPrintln("bmScale1");
    			
    			Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
    			RectF rtDst = new RectF(0.0F, (iScreenHeight-fYHeight)/2.0F, Math.round(fLeft),
    					(iScreenHeight-fYHeight)/2.0F+fYHeight);
    			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
    			GenUtil.systemPrintln("bmScale2");
    			
    			// rtSrc and rtDst are reused; each step edits only the edges that differ between
    			// the left band, the middle and the right band.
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
    			
    			// Screens below normal draw into a 240x320 area centred vertically on the real
    			// height; the original bitmap is used unscaled, so its source strips are measured
    			// in its own pixels.
    			if (!isNormalScreen())
    			{
    				fXWidth = 240.0F;
    				fYHeight = 320.0F;
    				GenUtil.systemPrintln("S ");
    			}
    			else
    			{
    				GenUtil.systemPrintln("N ");
    			}
    			GenUtil.systemPrintln("fXWidth = "+fXWidth);
    			GenUtil.systemPrintln("fYHeight = "+fYHeight);
    			
    			float fLeft = (ivWidth-fXWidth)/2.0F;
    			
    			Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(),
    					bmBackground.getHeight());
    			RectF rtDst = new RectF(0.0F, (iScreenHeight-fYHeight)/2.0F, Math.round(fLeft),
    					(iScreenHeight-fYHeight)/2.0F+fYHeight);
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
    	}
    	return bmBackground;
    }
    
    /**
     * Stretches the whole of bmSrc onto a new iWidth x iHeight bitmap without keeping the aspect
     * ratio; RGB_565 stores no alpha, so transparency is lost.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
    {
    	Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
    	Canvas canvas = new Canvas(bmScale);
    	Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
    	Rect rtDst = new Rect(0, 0, iWidth, iHeight);
    	canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
    	canvas.save(Canvas.ALL_SAVE_FLAG);
    	canvas.restore();
    	return bmScale;
    }
    
    // horizontal scroll offset that centers the image scaled into the given area
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
    {
    	int iOffset;
    	try
    	{
    		int iImgWidth = bInimg.getWidth();
    		int iImgHeight = bInimg.getHeight();
    		int iHalfWidth = iStardWidth/2;
    		
    		float fRatioI = (float)iImgHeight/iImgWidth;
    		float fRatioS = (float)iStardHeight/iStardWidth;
    		
    		int iScaleW;
    		// An image relatively wider than the area is fitted by height, so its scaled width can
    		// exceed the area: 1920x1080 in 960x800 gives 1920*800/1080 = 1422 and an offset of
    		// (1422-960)/2 = 231.
    		if (fRatioI<fRatioS)
    		{
    			iScaleW = iImgWidth*iStardHeight/iImgHeight;
    		}
    		else
    		{
    			iScaleW = iStardWidth;
    			int iScaleH = iImgHeight*iStardWidth/iImgWidth;
    		}
    		
    		if (iScaleW>iStardWidth)
    		{
    			iOffset = (iScaleW-iStardWidth)/2;
    			GenUtil.systemPrintln("getOffsetX="+iOffset);
    			return iOffset;
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	// Reached when the scaled image is no wider than the area, or when an exception such as
    	// one from a null bitmap was caught; returns a quarter of the width, 240 for 960.
    	iOffset = iStardWidth/4;
    	return iOffset;
    }
    
    // stretches the image to twice the screen width for small and normal screens
    public Bitmap combinHImageS2B(Bitmap bmBackground)
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	// Large screens get the image back unchanged.
    	if (!isLargeScreen())
    	{
    		float fXWidth = iScreenWidth;
    		float fYHeight = iScreenHeight;
    		
    		// Screens below normal are treated as 240x320, so the output is 480 wide; its height
    		// is still the real screen height.
    		if (!isNormalScreen())
    		{
    			fXWidth = 240.0F;
    			fYHeight = 320.0F;
    			GenUtil.systemPrintln("S ");
    		}
    		
    		// The cast binds to fXWidth before doubling, so a 320-wide screen gives 640.
    		int ivWidth = (int)fXWidth*2;
    		float fRatioI = (float)iImgHeight/iImgWidth;
    		float fRatioS = fYHeight/ivWidth;
    		
    		int iScaleH;
    		int iScaleW;
    		if (fRatioI<fRatioS)
    		{
    			iScaleH = (int)fYHeight;
    			iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
    		}
    		else
    		{
    			iScaleW = ivWidth;
    			iScaleH = iImgHeight*ivWidth/iImgWidth;
    		}
    		
    		Log.v("scaler", "ivWidth = "+ivWidth);
    		Log.v("scaler", "iScreenHeight = "+iScreenHeight);
    		
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.BLACK);
    		
    		// The output is the image stretched to exactly ivWidth x iScreenHeight whatever its
    		// aspect ratio; a 320x480 screen gives 640x480.
    		Bitmap bmScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
    		
    		if (iScaleW-ivWidth>0)
    		{
    			int iOffsetX = (iScaleW-ivWidth)/2;
    		}
    		if (iScaleH-iScreenHeight>0)
    		{
    			int iOffsetY = (iScaleH-iScreenHeight)/2;
    		}
    		
    		canvas.drawBitmap(bmScale, 0.0F, 0.0F, null);
    		canvas.save(Canvas.ALL_SAVE_FLAG);
    		canvas.restore();
    		bmBackground = bm;
    	}
    	return bmBackground;
    }
    
    /**
     * Same canvas size as combinHImageS2B, but the image is scaled with its aspect ratio kept and
     * drawn on a white background.
     */
    public Bitmap combinHImageS2B_before(Bitmap bmBackground)
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	int iScreenWidth = display.getWidth();
    	int iScreenHeight = display.getHeight();
    	int iImgWidth = bmBackground.getWidth();
    	int iImgHeight = bmBackground.getHeight();
    	
    	if (!isLargeScreen())
    	{
    		float fXWidth = iScreenWidth;
    		float fYHeight = iScreenHeight;
    		
    		if (!isNormalScreen())
    		{
    			fXWidth = 240.0F;
    			fYHeight = 320.0F;
    			GenUtil.systemPrintln("S ");
    		}
    		
    		int ivWidth = (int)fXWidth*2;
    		float fRatioI = (float)iImgHeight/iImgWidth;
    		float fRatioS = fYHeight/ivWidth;
    		
    		int iScaleH;
    		int iScaleW;
    		// On a 320x480 screen with a 1000x500 image, ivWidth is 640 and the image ratio 0.5 is
    		// below 480/640 = 0.75, so height is fixed at 480 and width becomes 480*1000/500 =
    		// 960.
    		if (fRatioI<fRatioS)
    		{
    			iScaleH = (int)fYHeight;
    			// The cast applies to fYHeight before the integer multiply and divide.
    			iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
    		}
    		else
    		{
    			iScaleW = ivWidth;
    			iScaleH = iImgHeight*ivWidth/iImgWidth;
    		}
    		
    		Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
    		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawColor(Color.WHITE);
    		
    		int iOffsetX;
    		// In the example the overflow is 960 - 640 = 320, so iOffsetX is 160; without overflow
    		// the image is drawn at x 0.
    		if (iScaleW-ivWidth>0)
    		{
    			iOffsetX = (iScaleW-ivWidth)/2;
    		}
    		else
    		{
    			iOffsetX = 0;
    		}
    		
    		// The y offset follows the same rule when the scaled height exceeds the screen.
    		canvas.drawBitmap(bmScale, iOffsetX, iScaleH-iScreenHeight>0 ? (iScaleH-iScreenHeight)/2 : 0, null);
    		canvas.save(Canvas.ALL_SAVE_FLAG);
    		canvas.restore();
    		bmBackground = bm;
    	}
    	return bmBackground;
    }

    
    /**
     * Runs UI updates for messages posted by viewImg and the download threads, using its own what
     * codes: 1 shows a downloaded file, 2 and 3 show and hide the progress views, 4 writes a
     * percent string, 8 shows an alert from the "info" bundle entry; other values only reach
     * super.handleMessage.
     */
    class MyHandler extends Handler 
    {
    	private static final int NOTIFY_DATA=1;
   		private static final int SHOW_PROGRESSBAR = 2;
   		private static final int DISMISS_PROGRESSBAR = 3;
   		private static final int SHOW_DOWNLOAD_PERCENT = 4;
   		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
   		
   		private static final int SHOW_MSG = 8;
   		private static final String INFO = "info";
   		private static final String REMOTE_VERSION = "remote_version";
   		
   		/**
   		 * Posts NOTIFY_DATA with no path attached, unlike the messages from the download code.
   		 */
   		private void notifyDataSetChanged() 
   		{
   			Message message = new Message();
   			message.what = NOTIFY_DATA;
   			this.sendMessage(message);
   		}

		private void showMyDialog() 
		{
			this.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}
		
		private void dismissMyDialog() 
		{
			this.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}

   		@Override
   		public void handleMessage(Message msg) 
   		{
   			switch (msg.what) 
   			{
   			case NOTIFY_DATA:
   				// obj is the local file path set by the download code.
   				String strImgName = (String)msg.obj;
   				GenUtil.systemPrintln("Download ended: "+strImgName);
   				// A download for an entry no longer shown is ignored.
   				if (strImgName != null && !strImgName.equals(strShownFile))
   				{
   					break;
   				}
   	            
   				// Replaces mBitmap with the full decoded image; unlike viewImg, it is shown
   				// without scaling to the screen height.
   				mBitmap = BitmapFactory.decodeFile(strImgName);
   	            
   	            // setup new image
   	            imgView.setImageBitmap(mBitmap);
   	            
   	            imgView.startAnimation(myAnimation);
   	            
   	            dismissProgress();
   	            // Re-centres the scroll now that mBitmap holds the new image.
   	            redjustImgPos();
   				break;	
   			case SHOW_PROGRESSBAR:
   				showProgress();
   				break;
   			case DISMISS_PROGRESSBAR:
   				dismissProgress();
   				break;
   			case SHOW_DOWNLOAD_PERCENT:
   				// Percent text is written only while bDownloading is true.
   				if(bDownloading)
   					txtProgress.setText((String)msg.obj);
   				break;
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (null != bundle) 
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgSaveAsActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle.getString(MyHandler.INFO));

					// Both buttons have empty listeners, so either one just closes the dialog.
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
					alertBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					}).show();
				}
				break;
   			}
   			super.handleMessage(msg);
   		}
   	}
    
    
	 /**
	  * Raw AsyncTask whose doInBackground returns as soon as the download has started; the
	  * finished image reaches MyHandler through a separate polling thread.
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
		        super.onPreExecute();//首先会执行 onPreExecute()方法，该方法运行在UI线程，用于任务执行前的一些UI操作  
		    }  
		    protected void onPostExecute(String strtxt)
		    {  
		    	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		    } 
		    
		    protected void onProgressUpdate(int iPercent)
		    {  
		    	Message m = new Message();
		        m.what = 6;
		        
		        m.obj=iPercent+"%";
		        
		        myHandler.sendMessageDelayed(m, 0);  
		    } 
		   
		    @Override  
		    // doInBackground() 方法，运行在后台线程中，会接收参数并在后台执行计算
		    protected Object doInBackground(Object[] arrParams) 
		    {  
				// arrParams is the array from getObjectList: URL, local path, thread count string,
				// thumbnail name.
				File file= new File((String)arrParams[1]);
				Boolean b;
		    	// If the file exists by now, it is shown straight away and the progress views
		    	// hidden.
		    	if (file.exists())
		        {
		             Message m = new Message();
		             m.obj = (String)arrParams[1];
		             // 1 is MyHandler.NOTIFY_DATA.
		             m.what = 1;
		       
		             myHandler.sendMessage(m);
		             myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		             b = true;
		        }
		        else
		        {
		        	GenUtil.systemPrint("In downloading...");
		            // Temporary folder handed to MultiDownloadNew along with the URL and the final
		            // path.
		            String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
		            // Slot 2 holds the thread count as a decimal string, "1" for remote entries.
		            int startThread=Integer.parseInt((String)arrParams[2]);
		            GenUtil.systemPrint((String)arrParams[0]);
		            GenUtil.systemPrint((String)arrParams[1]);
		            GenUtil.systemPrint(bookFolderTMP);
		            final String strAlbumImage = (String)arrParams[1];
		            
		            	final MultiDownloadNew multiDownload = new MultiDownloadNew(
		                	startThread,
		                	(String)arrParams[0],
		                	(String)arrParams[1], 
		                	bookFolderTMP
		                );
		            	
		            	multiDownload.start();
		            	  
		                // Polls the download every 200 ms on its own thread so doInBackground can
		                // return at once; each pass posts the current percent as what 4,
		                // SHOW_DOWNLOAD_PERCENT.
		                Thread tdDownload = new Thread(new Runnable()
		                {
		                     public void run() 
		                     {
		                    	 long currData = 0;
		               	         long lastdata = 0;
		                    	 
		                    	 // start downloading
		                         long startTime = new Date().getTime();
		          
		                         myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		                         // waiting for the ended event             
		                         while(multiDownload.getPercntInt() <100 && bDownloading==true)
		                         {
		                                   try 
		                                   {	
		                                        Thread.sleep(200);
		                                        
		                                        currData = multiDownload.getFileDownloadTotal();
		                         
		                        	    if(currData!=lastdata)
		                        	    {
		                        	    	lastdata = currData;
		                        	    }
		                        	   
		                               Message m = new Message();
		                               m.obj = multiDownload.getPercntInt()+"%";
		                               m.what = 4;
		                               myHandler.sendMessage(m);
		                        }catch (InterruptedException e){Message m = new Message();m.what = -1;myHandler.sendMessage(m);}
		                   }
		                   
		                   Message m = new Message();
		                   // Only a complete download still flagged active is shown; otherwise the
		                   // progress views are just hidden.
		                   if ((multiDownload.getPercntInt()==100&&bDownloading==true))
		                   {
		                         m.obj = strAlbumImage;
		                         m.what = 1;
		                   }
		                   else
		                   {
		                         m.what = MyHandler.DISMISS_PROGRESSBAR;  
		                   }
		            
		            
		                   myHandler.sendMessage(m);
		                        }
		                    });
		                    tdDownload.start();
		                 b=true;
		             
		          }
		       
		       // True whether the image was already present or is still downloading.
		       return b;
		    } 
		 } 
}
