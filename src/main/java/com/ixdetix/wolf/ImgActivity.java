/*
 * Shows one full-size wallpaper image at a time from an album list, either read from local storage
 * or downloaded into a cache folder, and lets the user page through the list, set the image as
 * wallpaper, bookmark it or copy it to a saved-images folder. initData reads the launching intent,
 * decides whether images come from the collection folder, the saved folder or the network, builds
 * the album list and calls next() to show the first image. viewImg then decodes a cached file
 * directly, or starts QueryImgTask, whose polling thread reports progress and completion to
 * MyHandler. iImgPos, mDataAlbum and mBitmap are the shared state: the position selects the album
 * entry, and mBitmap holds the last decoded image that the wallpaper, save and scroll code all
 * read.
 */
package com.ixdetix.wolf;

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

public class ImgActivity extends BaseImgActivity  { 
	
	private static final String TAG = "ImgActivity";

	private ImageView imgView;

	/**
	 * Zero-based index into mDataAlbum of the image on screen; next() increments it before
	 * showing, so initData sets it one below the wanted index.
	 */
	private boolean bclickable = true;

	/**
	 * Set true before each download; the polling loop in QueryImgTask runs only while it stays
	 * true, and MyHandler shows percentages only while it is true.
	 */
	private boolean bDownloading = true;

	private volatile int iDownloadSeq;

	private int iImgPos;

	private ImageButton btnPrev;

	private ImageButton btnNext;

	private ProgressBar progressBar;

	private TextView txtProgress;

	private static final int NOTIFY_CHANGED = 0;

	private static final int SHOW_PROGRESS = 1;

	private static final int DISMISS_PROGRESS = 2;

	/**
	 * This value 3 equals MyHandler.DISMISS_PROGRESSBAR, so sending it to myHandler hides the
	 * progress bar and text.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;

	/**
	 * Request code matched in onActivityResult; a RESULT_OK reply carries the target directory in
	 * the "M_DIR" extra.
	 */
	private static final int REQUEST_SAVE = 1;

	/**
	 * Last decoded full image; the wallpaper, save-to-file and scroll-offset code all read it, so
	 * it must be set before those run.
	 */
	private Bitmap mBitmap = null;

	private HorizontalScrollView mhsv;

	private boolean bDownloadSuccess = true;

	private String strFilePath;

	private String strFilename;

	/**
	 * Cache root chosen in initData from external storage state; it is static, so every instance
	 * shares the last value written.
	 */
	private static String mPath;

	private Bitmap mBitmapTmp;

	View.OnClickListener mOnClickListener;

	/**
	 * Album entries returned by Protocals for the current image URL; iImgPos indexes into it and
	 * iAlbumnum caches its size.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * Holds exactly two entries after initData, the source root first and the image URL second, so
	 * getRelativePath can take the part after the root.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Sub-path of the image URL below its source root, with a trailing separator, used to build
	 * cache paths and saved file names.
	 */
	private String strRelativePath = "";
	
	/**
	 * True when images are read from local folders instead of downloaded; getObjectList then
	 * leaves the URL and thread-count slots empty.
	 */
	private Boolean bLocal = false;
	
	/**
	 * True only for the saved-images folder; the save menu items refuse to act in that case and
	 * local paths use the fixed saved folder.
	 */
	private Boolean bSaved = false;

	/**
	 * Local root that strRelativePath is appended to; it stays empty for the saved-images source,
	 * whose path is built without it.
	 */
	private String strLocalRoot = "";

	private String strBookMark = "";

	public static Animation myAnimation; 

	private int iAlbumnum;
 
	private static final int BUFFERSIZE = 1024;
	
	private int iDownloadSize;
	
	private int iFileSize;

	private ProgressDialog progressDialog = null;
	
	private String strImgUrl;
	
	private String strPath;

	/**
	 * Created while the activity is constructed on the main thread, so the Handler binds to the
	 * main looper and its handleMessage can touch views for the background threads.
	 */
	private MyHandler myHandler = new MyHandler();

	private static boolean mbAdView = true;
	
	private String strAlbumName;
	
	private AdView adView;
	
	public static final int NORMAL_SCREEN_WIDTH = 320;

	public static final int LARGE_SCREEN_WIDTH = 480;

	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public static final int LARGE_SCREEN_HEIGHT = 800;
	
    /**
     * initView runs before initData because initData ends with next(), which needs imgView, the
     * buttons, the progress views and the scroll view already found.
     */
    @Override  
    protected void onCreate(Bundle savedInstanceState) { 

        super.onCreate(savedInstanceState);  
        
        fullScreen();
       
        setContentView(R.layout.image);  

        myAnimation = AnimationUtils.loadAnimation(ImgActivity.this, R.anim.anim); // 載入動畫檔案
 
        Log.v(TAG, "ImgActivity called");

        initView();
        initData();
       
    }  
     
    //根據URL算出相對路徑
    private String getRelativePath(List<String> mURLList) {
    	
    	// Returns the part of the last URL beyond the length of the first, e.g. a root of "R/" and
    	// an image URL of "R/cat/sub/" give "cat/sub/"; with fewer than two entries it returns an
    	// empty string. It cuts by length only, so the last string must be at least as long as the
    	// first.
    	String strRelPath = "";
    	
    	//URL不能為空,而且要為兩個
    	if (mURLList.size() <= 1) {
    		return strRelPath;
    	}
    	
    	//取兩個url tring的差異
    	String strFirst = mURLList.get(0);
    	String strLast = mURLList.get(mURLList.size() - 1);
    	strRelPath = strLast.substring(strFirst.length());
    	
		return strRelPath;
	}


	//進度條消失
    private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		
		txtProgress.setVisibility(View.GONE);
		
	}
    
    //進度條顯示
    private void showProgress() {
		// Resets the text to "0%" every time, so a new download does not start by showing the
		// previous percentage.
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
		txtProgress.setText("0%");
	}

    //初始化數據
	private void initData() {

		// Decrementing image_pos here balances the increment in next(): a value of 3 becomes 2 and
		// next() shows index 3.
		Intent intent = this.getIntent();
		//讀取專輯名字
		strAlbumName = intent.getStringExtra("album_name");
		GenUtil.systemPrint("initData: album_name="+strAlbumName);
		
		//讀取圖片位置
		iImgPos = intent.getIntExtra("image_pos", 0);
		
		iImgPos = iImgPos -1;
		GenUtil.systemPrint("initData: image_pos="+(iImgPos + 1));
		
		strImgUrl = intent.getStringExtra("base_url");
		
		GenUtil.systemPrint("initData: strImgUrl="+strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");
		
		// The image URL picks the source: the collection folder, the saved-images folder, or
		// otherwise the network with the cache folder as local root; each branch pushes its root
		// first so getRelativePath has two entries.
		if (strImgUrl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
			
			//來源於我的收藏
			bLocal = true;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/mycollection/";
            mDataURLList.add("/sdcard/WPViewernew/mycollection/");
		}
		else if (strImgUrl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			
			//來讀於保存
			bLocal = true;
			bSaved = true;
            mDataURLList.add("/sdcard/WPViewernew/myimage/");
		}
		else {
			//來源於網路
			bLocal = false;
			bSaved = false;
			strLocalRoot = "/sdcard/WPViewernew/cache/";
			mDataURLList.add("http://www.imagesite.example/wallpaperhd/");
		}
		
		mDataURLList.add(strImgUrl);
		
		//根據URL算出相對路徑
		strRelativePath = getRelativePath(mDataURLList);
		
		GenUtil.systemPrint("initData: strRelativePath="+strRelativePath);
		
		strFilename = strAlbumName;
		String base_url = "http://www.imagesite.example/wallpaperhd/";
		String save_path = "/sdcard/WPViewernew/cache/";
		// The album list is always requested with the network base URL and cache folder, whatever
		// source was chosen above.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, base_url, save_path);
		
		iAlbumnum = mDataAlbum.size();
		
		GenUtil.systemPrint("initData: this.iAlbumnum="+this.iAlbumnum);
		
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mPath = "/sdcard/WPViewernew/cache/";
        } else {
            mPath = "/data/WPViewer/cache/";
        }
		
        int i = 0;
        int iMax = mDataAlbum.size();
        
        // Every album whose name without its first three characters equals the album name moves
        // the position to one before that index, so the following next() lands on it; the last
        // match wins. substring(3) throws for names shorter than three characters.
        for (i = 0; i < iMax; i++) {
        	
			Protocals.Album album = mDataAlbum.get(i);
			if (album != null) {				
				// 去掉前3个字符(sm_)后比较
				String strAlbumTMp = album.name.substring(3);
				
	            Log.v("newinfo", "iIndex = " + i );   
	            Log.v("newinfo", "strAlbumTMp = " + strAlbumTMp );        
	            Log.v("newinfo", "strAlbumName = " + strAlbumName );    
				if (strAlbumTMp.equals(strAlbumName)) {
					
		            Log.v("newinfo", "before this.iImgPos = " + this.iImgPos );      
					this.iImgPos = i;
					this.iImgPos = this.iImgPos - 1;
		            
		            Log.v("newinfo", "after this.iImgPos = " + this.iImgPos );

					
				}
			}
        	
			
		}

		next();

		
	}

	/**
	 * Finds the views and wires the buttons; the ad banner is added only when
	 * MainActivity.mAdsList has at least two entries, using the second one as the ad unit id.
	 */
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
            public void onClick(View v) {  
            	
            	prev();
            	
            }
       }); 
		
		btnNext.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
            	next();
            }
       }); 


		// 有广告配置时显示广告
		if (MainActivity.mAdsList.size() > 1) {
			String sAds = MainActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
			
			
		}

		// 初始化滚动条
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		
	    Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
	    toast.show();
		

	}

	/**
	 * Hides the previous button at index 0 so prev() cannot move below the start; the next button
	 * stays visible because next() handles the end itself.
	 */
	private void reajustbtn() {

		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		GenUtil.systemPrintln("=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At the last index (iAlbumnum - 1) it asks via goMoreImg whether to leave instead of moving;
	 * with an empty list iAlbumnum is 0 and the dialog appears at once.
	 */
	private void next() {
		
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * The entry shown comes from the field iImgPos, not from the iPos argument. A file already at
	 * the local path is decoded and shown at once; otherwise a QueryImgTask downloads it and
	 * MyHandler shows it later, so the image may not be on screen when this method returns.
	 */
	public void viewImg(int iPos) {
		Boolean bConn = true;
		iDownloadSeq++;
		
		Protocals.Album album = mDataAlbum.get(iImgPos);
		
		Object[] arrObjects = getObjectList(album);
		
		//取出本地文件名
		String strLocalFile = (String) arrObjects[1];
		
		//如果本地存在则直接读取本地
		if (FileUtil.fileExist(strLocalFile)) {
			
			mBitmap = BitmapFactory.decodeFile(strLocalFile);	
			
			Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
			imgView.setImageBitmap(bmResize);
			
			imgView.startAnimation(myAnimation); // 开始动画		
			
			//关闭进度条
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			
		} else {
			
			if (bConn) {
				
				//显示进度条
				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
				
				bDownloading = true;
				
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);				

			} else {

				
				//关闭进度条
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				
		        String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
		        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		        toast.show();
			}
		}

		reajustbtn();
		
		redjustImgPos();

	}

	/**
	 * Screens below the normal size scroll to the screen width; other screens scroll to the offset
	 * that getOffsetX computes for mBitmap against a 960-pixel-wide area of screen height.
	 */
	private void redjustImgPos() {
		
		Log.v(TAG, "redjustImgPos called!");
		
		if (isLargeScreen() == false && isNormalScreen() == false)  {
			
			// 需要长度，计算中间值
            Log.v(TAG, "redjustImgPos called! 2 iScreenWidth = " + iScreenWidth);
			mhsv.smoothScrollTo(iScreenWidth, 0);
			
		} else {
			
	        Log.v(TAG, "redjustImgPos called! 1 ");
			
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		}
	}

	/**
	 * Relies on reajustbtn hiding the previous button at index 0, since nothing here stops the
	 * index going negative.
	 */
	private void prev() {

		iImgPos--;

		viewImg(iImgPos);
		
	}
	
	/**
	 * Builds the task argument array: slot 0 is the remote URL, slot 1 the local file path, slot 2
	 * the download thread count as a string and slot 3 the thumbnail name. Removing "sm_" gives
	 * the full-size name, e.g. "sm_a.jpg" becomes "a.jpg"; local sources fill only slot 1.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		//去掉sm_前缀得到大图名字
		String strBigName = album.name.replace("sm_", "");
		
		
		//如果是本地文件则直接读取，不用下载
		if (bLocal) {

			arrObjects[0] = "";
			if (bSaved) {
				arrObjects[1] = "/sdcard/WPViewernew/myimage/" + strBigName;
			}
			else {
				arrObjects[1] = strLocalRoot + this.strRelativePath + strBigName;
			}
					
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else {
			//网络下载到缓存
			arrObjects[3] = album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[1] = strLocalRoot + this.strRelativePath + strBigName;
			arrObjects[0] = strImgUrl + strBigName;
		}
		
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		
		return arrObjects;
	}
	
	
	/**
	 * Starts a download for one getObjectList array; its work is done by a separate polling thread
	 * that reports back through myHandler, so doInBackground returns before the download ends.
	 */
	class QueryImgTask extends AsyncTask {

		private final int iSeq = iDownloadSeq;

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
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);	
		}

		/**
		 * If the target file appeared meanwhile it is shown at once; otherwise MultiDownloadNew
		 * writes arrParams[0] to arrParams[1] using arrParams[2] threads and a temporary folder.
		 * An empty slot 2, which local sources put there, only hides the progress bar.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {
			
			File file = new File((String) arrParams[1]);  
	        if(file.exists()){  
	        	Message m = new Message(); 
	        	m.obj = (String) arrParams[1]; 
	        	m.what = MyHandler.NOTIFY_DATA; 
				myHandler.sendMessage(m);
	        	
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
	        }else{  
	        	GenUtil.systemPrint("In downloading...");
	        			 
	    		String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
	    		if (((String) arrParams[2]).length() == 0) {
	    			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
	    			return false;
	    		}
	    		int startThread = Integer.parseInt((String) arrParams[2]);
	    		
	    		GenUtil.systemPrint((String) arrParams[0]);
	    		GenUtil.systemPrint((String) arrParams[1]);
	    		GenUtil.systemPrint(bookFolderTMP);

	    		
	    		final String strAlbumImage = (String) arrParams[1];
	    		
	    		
	    		final MultiDownloadNew multiDownload = new MultiDownloadNew(
	    				startThread, (String) arrParams[0], (String) arrParams[1],
	    				bookFolderTMP);
	    		
	    		multiDownload.start();
	    		
	    		Thread tdDownload = new Thread(new Runnable() {

	    			public void run() {
	    				
	    				long currData = 0, lastData = 0, currTime = 0, lastTime = new Date()
	    						.getTime();

	    				// A watcher whose image the user has left posts nothing.
	    				if (iSeq != iDownloadSeq) {
	    					return;
	    				}
	    				//显示进度条
	    				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

	    			
	    				// Polls every 200 ms until the download reports 100 percent or
	    				// bDownloading turns false or a newer image is requested, posting the
	    				// percentage text each round.
	    				while ((multiDownload.getPercntInt() < 100) && bDownloading && iSeq == iDownloadSeq) {
	    					try {
	    						Thread.sleep(200);
	    						if (iSeq != iDownloadSeq) {
	    							break;
	    						}
	    						currTime = new Date().getTime();
	    						
	    						currData = multiDownload.getFileDownloadTotal();
	    						if (currData != lastData) { // keep downloading
	    							lastData = currData;							

	    						}	    						
	    						// 更新进度百分比
	    						Message m = new Message(); 
	    			            m.obj = multiDownload.getPercntInt() + "%"; 
	    			            m.what = MyHandler.SHOW_DOWNLOAD_PERCENT; 
	    			            myHandler.sendMessage(m);						

	    					} catch (InterruptedException e) {
	    						
	    						// 下载被中断，通知handler
	    						Message m = new Message(); 
	    			            // -1 matches no case in MyHandler, so an interrupt posts a message
	    			            // that changes nothing on screen.
	    			            m.what = -1; 
	    			            myHandler.sendMessage(m);
	    			            
	    					}
	    				}
	    				
	    				if (iSeq != iDownloadSeq) {
	    					return;
	    				}
	    				Message m = new Message(); 

	    				// Only a complete download while bDownloading is still true shows the
	    				// file; otherwise what = 3 is handled as DISMISS_PROGRESSBAR and only
	    				// hides the progress views.
	    				if ((multiDownload.getPercntInt() == 100) && bDownloading) {	
			                m.obj = strAlbumImage; 
			                m.what = MyHandler.NOTIFY_DATA; 						
	    				} else {            
			                m.what = 3; 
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
	 * These codes are separate from the activity's own constants; 3 means DISMISS_PROGRESSBAR
	 * here, which is why the activity's SHOW_DOWNLOADPERCENT hides the bar.
	 */
	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		
		private void notifyDataSetChanged(){
			Message localMessage = new Message();
			localMessage.what = NOTIFY_DATA;
			sendMessage(localMessage);
		}
		
		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
			    dismissProgress();
				break;
			// msg.obj must carry the local file path; it is decoded into mBitmap, scaled by
			// ImgSaveAsActivity.getScaledImage to the screen height, animated in, and the scroll
			// position is recomputed for the new bitmap.
			case NOTIFY_DATA:
				
				String strImgName = (String) msg.obj;
				
				GenUtil.systemPrintln("Download ended: "
						+ strImgName);
				
				mBitmap = BitmapFactory.decodeFile(strImgName);
				
				Bitmap bmResize = ImgSaveAsActivity.getScaledImage(mBitmap,iScreenHeight);
				imgView.setImageBitmap(bmResize);
				
				imgView.startAnimation(myAnimation); // 开始动画			

				dismissProgress();
				
				redjustImgPos();
				
				break;
			case SHOW_DOWNLOAD_PERCENT:
				
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				   }
				break;
			// Shows an alert only when the message carries a Bundle, whose INFO string becomes the
			// text; both buttons just close the dialog.
			case SHOW_MSG: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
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
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}	
	
	/**
	 * Writes mBitmap as a JPEG at quality 100 to the returned directory plus strFilename, then
	 * broadcasts a media scan intent carrying the file URI. Only a RESULT_OK reply to
	 * REQUEST_SAVE writes the file; any exception is shown in a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		GenUtil.systemPrintln("ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);

		String strDir = "";

		switch (requestCode) {
		case REQUEST_SAVE:
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
			}
		}
		try {		
			
			if (bDownloadSuccess && strFilename != null
					&& requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri localUri = Uri.fromFile(file);
					intent.setData(localUri);

					this.sendBroadcast(intent);
				}
				
				fos.close();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Back finishes the activity and the event still reaches the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			ImgActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Save adds a bookmark and save_image copies files; both only warn when viewing the
	 * saved-images folder, where the image is already stored.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {

		case R.id.set_wallpaper:

			setWallpaperFun();

			break;

		case R.id.save:

		{

			if (bSaved) {
				
		        String msgString = this.getResources().getString(R.string.txt_save_only);
		        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		        toast.show();
				
			}
			else {
				setBookMark();
				
		        String msgString = this.getResources().getString(R.string.txt_album_save);
		        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		        toast.show();
				
			}

		}

			break;

		case R.id.save_image: {

			if (bSaved) {
				
		        String msgString = this.getResources().getString(R.string.txt_save_only);
		        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
		        toast.show();
				
			}
			else {
				                
				saveWallpaperFun();
			}

		}

		break;

		default:

			break;

		}
		return true;
	}

	/**
	 * Adds strBookMark, taken from the launching intent, to the bookmark XML file in the
	 * collection folder through BookMarkUtil.
	 */
	public void setBookMark() {
		String strBookMarkName = "/sdcard/WPViewernew/mycollection/bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(strBookMarkName, "bookmark");
		bUtil.add(strBookMark);
	}
		
	/**
	 * The blocking progress dialog stays up while a background thread widens mBitmap with
	 * combinHImageS2B and sets it as wallpaper; an IOException is printed and the dialog is still
	 * dismissed.
	 */
	public void setWallpaperFun() {

        // 显示Dialog
        progressDialog = ProgressDialog.show(this, getResources().getString( R.string.txt_setWallpaper_title), getResources()
                .getString(R.string.txt_setWallpaper_body), true);

        new Thread(new Runnable() {

            public void run() {

                try {

                    if (mBitmap != null) {
                        mBitmapTmp = combinHImageS2B(mBitmap);
                        setWallpaper(mBitmapTmp);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }).start();

    }

	/**
	 * The destination name is the relative path without its trailing character, with separators
	 * turned to underscores, plus the file name: "cat/sub/" and "a.jpg" give "cat_sub_a.jpg".
	 * strRelativePath must not be empty, since substring(0, -1) throws.
	 */
	public void saveWallpaperFun() {
		
		int iCurrent = iImgPos;
		
		Protocals.Album album = mDataAlbum.get(iCurrent);
		
		
		Object[] objList = getObjectList(album);

		String strLocalFilePath = (String) objList[1];

		
		//取得本地文件名
		String strLocalFileName = FileUtil.getFileName(strLocalFilePath);		
		
		//取得本地路径
		String strLocalFoldPath = FileUtil.getFolderNew(strLocalFilePath);
		
		//取期望保存的文件名
		String strDestFileName = strRelativePath.substring(0,strRelativePath.length()-1).replaceAll("/", "_");
		strDestFileName = strDestFileName + "_" + strLocalFileName;
		
		String strDestFoldPath = "/sdcard/WPViewernew/myimage/";
		
		strLocalFilePath = strLocalFoldPath + strLocalFileName; 
		
		String strDestFilePath = strDestFoldPath + strDestFileName;
		
		GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
		GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
		
		String msgString = "";
		
		//如果已经保存过则直接提示
		if (FileUtil.fileExist(strDestFilePath)) {
	        msgString = this.getResources().getString(R.string.txt_image_save_exist);			
		}
		else {

	        msgString = this.getResources().getString(R.string.txt_image_save);
	        try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
			
			//保存小图
			strLocalFilePath = strLocalFoldPath + "sm_" + strLocalFileName; 
			strDestFilePath = strDestFoldPath + "sm_" + strDestFileName;
			
			GenUtil.systemPrint("strLocalFilePath = " + strLocalFilePath);
			GenUtil.systemPrint("strDestFilePath = " + strDestFilePath);
			
			try {
				FileUtil.copyFile(strLocalFilePath, strDestFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				msgString = e.toString();
			}
			
		}
		
		GenUtil.systemPrint("msgString = " + msgString);

		
        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
        toast.show();
     
	}
	
	/**
	 * Reads the display size in pixels and asks getResizeScale for a fitting size; the bitmap is
	 * rescaled without filtering only when that size differs from the original.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		
		Bitmap bitmapTmp = null;
		
		// 确定缩放
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		//获取当前手机分辨率
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		// 根据需要进行缩小图片
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		
		GenUtil.systemPrintln("iSize[0] = " + iSize[0]);
		GenUtil.systemPrintln("iSize[1] = " + iSize[1]);

		//如果比例位发生变化则创建新图。
		Bitmap resizeBmp = null;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		}
		else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		
		GenUtil.systemPrintln("resizeBmp.getWidth() = " + resizeBmp.getWidth());	
		GenUtil.systemPrintln("resizeBmp.getHeight() = " + resizeBmp.getHeight());	

		return bitmapTmp;
	}
	
	/**
	 * Keeps the image size when it fits; otherwise scales by the larger overflow ratio so both
	 * sides fit and the aspect holds. Example: 1920x1080 on a 480x800 screen gives width ratio 4
	 * and height ratio 1.35, so the width becomes 480 and the height 1080*480/1920 = 270.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		
		//默认不改变比例
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		
		//如果图片过大，则需要进行缩小
		if (iWImg > iWPhone || iHImg > iHPhone) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
				
				double dRatioW = (double) iWImg/iWPhone;
				double dRatioH = (double) iHImg/iHPhone;
	
				if (dRatioH > dRatioW) {
					
					iSize[0] = (int)(iWImg * ((double) iHPhone/iHImg));
					iSize[1] = iHPhone;
				}
				else {
					
					iSize[0] = iWPhone;	
					iSize[1] = (int)(iHImg * ((double) iWPhone/iWImg));
				}
			}
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Shown when next() is pressed at the last image; OK returns RESULT_OK to the caller and
	 * closes, Cancel keeps the current image.
	 */
	public void goMoreImg() {
		
		new AlertDialog.Builder(this)
		.setTitle(
				getResources().getString(
						R.string.txt_lastimg_title))
		.setMessage(
				getResources().getString(
						R.string.txt_lastimg_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Intent intent = new Intent();
						ImgActivity.this.setResult(RESULT_OK, intent);
						ImgActivity.this.finish();
					}
				})
		.setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						/* User clicked Cancel */
					}
				}).show();		
		
	}
	
    /**
     * Returns false when both sides are below 480x800 in either orientation: 320x480 is not large,
     * while 480x800 and 800x480 are.
     */
    public boolean isLargeScreen() {

        Display localDisplay = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        localDisplay.getMetrics(localDisplayMetrics);
        
        int iScreenWidth = localDisplayMetrics.widthPixels;
        int iScreenHeight = localDisplayMetrics.heightPixels;
        float fDesity = localDisplayMetrics.density;

        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight
                + ", fDesity=" + localDisplayMetrics.density);

        if ((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT)) {
            return false;
        }
        else if ((iScreenWidth < LARGE_SCREEN_HEIGHT) && (iScreenHeight < LARGE_SCREEN_WIDTH)) {
            return false;
        }
        return true;
    }
    
    /**
     * Same test with 320x480: 240x320 is not normal, 320x480 or 480x320 is; large screens also
     * count as normal.
     */
    public boolean isNormalScreen() {

        // Get the screen resolution
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        
        int iScreenWidth = localDisplayMetrics.widthPixels;
        int iScreenHeight = localDisplayMetrics.heightPixels;

        if ((iScreenWidth < NORMAL_SCREEN_WIDTH) && (iScreenHeight < NORMAL_SCREEN_HEIGHT)) {
            return false;
        }
        else if ((iScreenWidth < NORMAL_SCREEN_HEIGHT) && (iScreenHeight < NORMAL_SCREEN_WIDTH)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Creates missing parent folders before opening the file, then writes the bitmap as PNG at
     * quality 100.
     */
    void saveBitmap(Bitmap bm, String strFile) {

      File file = new File(strFile);
      
      if (file.getParentFile().exists() == false) {
    	  
          //创建新文件夹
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
	 * Images at least 800 pixels tall are returned unchanged. Shorter ones go on a black canvas
	 * twice the screen width, with the image in the middle and its edges repeated at the sides: on
	 * a 480-wide screen fLeft is 240, the middle covers 240 to 720, the left strip shows the
	 * image's rightmost 240 columns and the right strip its leftmost 240.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		
	
		WindowManager wm = this.getWindowManager();
		
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		//如果图片高度小于800则进行放大,这是为了适应高清屏幕。
		
		if (iImgHeight < 800) {       
			
			int ivWidth = iScreenWidth * 2;
			
	        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
		
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(Color.BLACK);
					
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
				
			// On large screens the image is first stretched to exactly the screen size, so the
			// source rectangle widths match the destination strips.
			if (isLargeScreen()) {
				
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				
				float fLeft = (ivWidth - fXWidth)/2;
				
				//缩放图片到屏幕大小
				Bitmap bmpScale = ScaleBitmap(bmBackground, (int)iScreenWidth, (int)iScreenHeight);
				
				GenUtil.systemPrintln("bmScale1");
							
				//左边
				Rect rtSrc =new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);//Rect(Left, Top, Right, Bottom); 
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+ fYHeight);//RectF(Left, Top, Right, Bottom); 
				
			    canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);   
				
			    GenUtil.systemPrintln("bmScale2");
			    
			    // 中间
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
			 
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);  
					
				// 右边
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth ;
				
			    canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);   
			}
			else {
				
				fXWidth = (float) iScreenWidth;
				fYHeight = (float) iScreenHeight;
				
				// Very small screens draw the image as 240x320 centred vertically, e.g. a
				// 400-pixel-high screen gives a top of (400 - 320)/2 = 40; otherwise the full
				// screen height is used and the top is 0.
				if (isNormalScreen()) {
					GenUtil.systemPrintln("N ");			
				}	
				else {
					
					//手机分辨率特别低的情况，需要进行大小调整
					GenUtil.systemPrintln("S ");	
					
					fXWidth = 240.0F;
					fYHeight = 320.0F;
				}
				GenUtil.systemPrintln("fXWidth = " + fXWidth);	

				GenUtil.systemPrintln("fYHeight = " + fYHeight);	
				
				float fLeft = (ivWidth - fXWidth)/2;
				
				//左边
				Rect rtSrc =new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());//Rect(Left, Top, Right, Bottom); 
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), (iScreenHeight - fYHeight)/2+ fYHeight);//RectF(Left, Top, Right, Bottom); 
				
			    canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);   
			    
			    // 中间
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
			 
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);  
					
				// 右边
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth ;

				
			    canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);   
			}
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();//存储	
		    
		    return bm;
		}
		else {
			
			return bmBackground;
		}
	}
	
	/**
	 * Stretches the whole source into the requested size on a new RGB_565 bitmap, ignoring the
	 * aspect ratio.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(bmScale);
			
		Rect src =new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());//Rect(Left, Top, Right, Bottom); 
		Rect dst = new Rect(0, 0, iWidth, iHeight);//Rect(Left, Top, Right, Bottom); 
		   
		canvas.drawBitmap(bmSrc, src, dst, null);   
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();//存储	
		
		return bmScale;
	}
	
	/*
	 * 计算水平滚动偏移量
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Starts from a quarter of the reference width (240 for 960) and replaces it only when the
		// image, scaled to cover the reference box, is wider than the box. Example: 1920x1080
		// against 960x800 scales to 1422x800, giving (1422 - 960)/2 = 231; a failure such as a
		// null bitmap is caught and leaves 240.
		int iOffsetX = iStardWidth / 4;
		int iImgWidth = 0;
		int iImgHeight = 0;

		try {
			iImgWidth = bInimg.getWidth(); // 获取宽度
			// 获取高度
			iImgHeight = bInimg.getHeight();

			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			int iScaleW, iScaleH;

			if (fRatioI < fRatioS) {
				// 需要进行缩放
				iScaleW = iStardHeight * iImgWidth / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				// 需要进行缩放
				iScaleW = iStardWidth;		
				iScaleH = iStardWidth * iImgHeight / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				GenUtil.systemPrintln("getOffsetX=" + iOffsetX);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iOffsetX;
	}
	
	
	//横图按照背景进行双缩放
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		
		// Large screens get the image unchanged. Other screens get a canvas twice the screen width
		// (or 480 on very small screens) and as tall as the screen, filled by the image stretched
		// to exactly that size; a 320x480 screen yields a 640x480 bitmap.
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
				
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		// 大屏幕不需要处理
		if (isLargeScreen()) {					
			
					return bmBackground;
			 				
		}
		else {			
			
			//获得尺寸，进行缩放
			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;
				
			if (!isNormalScreen()) {
				
				//手机分辨率特别低的情况，需要进行大小调整
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			
			int ivWidth = (int) fXWidth * 2;
			
			//根据缩放比例进行缩放，高或者宽只有一个能等于屏幕，另外一个大于屏幕
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;

			// 缩放比例
			int iScaleW, iScaleH;

			if (fRatioI < fRatioS) {
				// 需要进行缩放
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				// 需要进行缩放
				iScaleW = ivWidth;		
				iScaleH = iImgHeight * ivWidth / iImgWidth;
				
			}
			
			Log.v( "zxl",  "ivWidth = " + ivWidth);
			
			Log.v( "zxl",  "iScreenHeight = " + iScreenHeight);
		
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
		
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(Color.BLACK);
					
			//缩放图片到背景大小
			Bitmap bmpScale = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
							
			int iOffsetX = 0;
			if ((iScaleW - ivWidth) > 0) {
				// 需要进行调整
				iOffsetX = (iScaleW - ivWidth)/2;
			}
			
			int iOffsetY = 0;
			if ((iScaleH - iScreenHeight) > 0) {
				// 需要进行调整
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}
			
			canvas.drawBitmap(bmpScale, 0, 0, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();//存储
		    
		    return bm;
		}
	}
	
	//横图按照背景进行双缩放
	public Bitmap combinHImageS2B_before(Bitmap bmBackground) {
		
		// Scales the image so one side equals the double-width canvas and the other is at least as
		// large, then draws it at the computed offsets. Example: a 320x480 screen gives a 640x480
		// canvas and ratio 0.75; a 1920x1080 image has ratio 0.5625, so it scales to 853x480 with
		// an X offset of (853 - 640)/2 = 106.
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
				
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		// 大屏幕不需要处理
		if (isLargeScreen()) {						
					return bmBackground;
			 				
		}
		else {			
			
			//获得尺寸，进行缩放
			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;
				
			if (!isNormalScreen()) {
				
				//手机分辨率特别低的情况，需要进行大小调整
				fXWidth = 240.0F;
				fYHeight = 320.0F;
				GenUtil.systemPrintln("S ");
			}
			
			int ivWidth = (int) fXWidth * 2;
			
			//根据缩放比例进行缩放，高或者宽只有一个能等于屏幕，另外一个大于屏幕
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;

			// 缩放比例
			int iScaleW, iScaleH;

			if (fRatioI < fRatioS) {
				// 需要进行缩放
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				iScaleH = (int) fYHeight;
			} else {
				// 需要进行缩放
				iScaleW = ivWidth;			
				iScaleH = iImgHeight * ivWidth / iImgWidth;
			}
			
			//缩放图像
			Bitmap bmpScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			
			Log.v( "zxl",  "ivWidth = " + ivWidth);
			
			Log.v( "zxl",  "iScreenHeight = " + iScreenHeight);
		
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
		
			Canvas canvas = new Canvas(bm);
			
			canvas.drawColor(Color.BLACK);
							
			int iOffsetX = 0;
			if ((iScaleW - ivWidth) > 0) {
				// 需要进行调整
				iOffsetX = (iScaleW - ivWidth)/2;
			}
			
			int iOffsetY = 0;
			if ((iScaleH - iScreenHeight) > 0) {
				// 需要进行调整
				iOffsetY = (iScaleH - iScreenHeight)/2;
			}

			// 居中绘制
			canvas.drawBitmap(bmpScale, iOffsetX, iOffsetY, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();//存储
		    
		    return bm;
		}
	}

}
