/*
 * Shows the saved bookmark albums as a paged list, five rows per page, each row with a thumbnail,
 * a source label, a parent path and a picture count. onCreate loads the bookmark file through
 * showAlbums, which rebuilds mDataAlbum, works out the page count and calls downAlbum to fill the
 * parallel name and bitmap lists for the current page. MyAdapter then reads those lists by row
 * position. The page buttons, long-press delete and onResume all go back through showAlbums or
 * downAlbum and updateView, so miPageIndex must be set before those calls. Worker threads reach
 * the screen only by posting messages to MyHandler.
 */
package com.ixdetix.wolf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.dorveza.util.XMEnDecrypt;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地进入的Activity
 */
public class ImageCategory extends BaseImgActivity {

	/**
	 * 每页分类数
	 */
	public static final int NumPerPage = 5;
	
	/**
	 * 翻页的按钮
	 */
	private ImageButton mBtnPrev, mBtnNext, mBtnGoto;

	/**
	 * 显示当前位置页数的组件
	 */
	private TextView mPageInfo;

	/**
	 * 滑动组件
	 */
	private ListView mListView;

	/**
	 * 适配器
	 */
	private MyAdapter myAdapter;

	/**
	 * 消息处理器
	 */
	private MyHandler myHandler;

	/**
	 *图像数据
	 */
	private List mDataImg = new ArrayList();

	/**
	 * 图像名字
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();

	/**
	 * Album 数据
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * 正在下载的图像
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	
	/**
	 * URL 数据列表
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();
	
	/**
	 * 当前页索引
	 */
	private int miPageIndex;

	/**
	 * 页总数
	 */
	private int miPageTotal;

	/**
	 * Hidden by dismissProgress.
	 */
	private ProgressBar mProgressBar;

	private String mPath; // 本地应用的存放地址

	private ProgressDialog dialog;

	/**
	 * Set by downAlbum from getRelativePath and inserted between the root and the image name when
	 * remote paths are built in getObjectList and addAdapterData.
	 */
	private String strRelativePath = "";

	/**
	 * Only assigned here, so within this class every local branch is taken and the remote download
	 * path in downAlbum is never reached.
	 */
	private boolean bLocal = true;// 是否为本地属性
	/**
	 * Reset to false at the start of each downAlbum; the QueryImgTask monitor loop polls it, so
	 * changing page ends any running progress loop.
	 */
	private boolean bIndownload;// 表示是否在进行图片的下载工作

	private String strWebImgRootURL = "";
	
	private AdView adView;
	
	/**
	 * Holds the long-pressed row position within the current page until delBookMark deletes that
	 * row's album.
	 */
	private int iDeletePosition=-1;
	
	/**
	 * False until the first onResume, which comes right after onCreate has already loaded the
	 * list, so only later resumes reload it.
	 */
	private boolean mbResume;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		// initData must run first: initView and showAlbums use myHandler, dialog and mPath, which
		// it creates.
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	/**
	 * 初始化内部参数
	 */
	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;
		// Without mounted external storage the internal path is used instead.
		if (Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
			mPath = "/sdcard/WPViewernew/";
		} else {
			mPath = "/data/WPViewer/";
		}
		strWebImgRootURL = "http://www.wallpaper-host.example/wallpaperhd/";
	}

	/**
	 * 初始化界面的组件
	 */
	private void initView() {
		mListView = (ListView) findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);

		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		
		// mAdsList may still be empty here, so the thread below waits for it before any ad is
		// shown.
		Log.v("SplashActivity",
				"Image Category MainActivity.mAdsList.size() = "
						+ MainActivity.mAdsList.size());
		// 等待广告列表加载完成后再显示广告
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity", "Running thread! ");
				// Checks once a second; when at least one ad id exists it posts what=20 so that
				// doAds(0) builds the view on the handler's thread and not on this one.
				while (bStop) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity", "Sleep for 1000 ");

						int iIndex = 0;
						if (MainActivity.mAdsList.size() > iIndex) {
							Message m = new Message();
							m.obj = "" + iIndex;
							m.what = 20;
							myHandler.sendMessage(m);
							bStop = false;
						}

					} catch (InterruptedException ex) {
					}
				}
			}
		});

		tdAds.start();
			

		// load previous local category image list
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Prev button is hidden on page 0 by updateView, which keeps the index from
				// going below zero.
				miPageIndex--;
				// downAlbum rebuilds the rows from the new index; updateView then resets button
				// visibility and the page text.
				downAlbum();
				updateView();
			}
		});

		// load next local category image list
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});

		// open this app's page in the market
		mBtnGoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPackageManager();

				String packagename = getPackageName();

				// Opens this package's details page in the market app or browser, built from the
				// running package name.
				Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));
				ImageCategory.this.startActivity(localIntent);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));

				// 第一页第一项且myimage中只有一个文件时，提示没有图片
				if (arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();

				} else {					
					String strURLTmp;
					// The row is mapped back to its album by displayed name, because albums whose
					// thumbnail file is missing get no row, so position alone cannot index
					// mDataAlbum.
					Protocals.Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);
					
					Intent intent = new Intent();      
					Bundle bundle = new Bundle();
					strURLTmp = (String)arrObjects[0];
					// Keeps everything up to and including the last '/', for example
					// "/sdcard/x/set1/index.xml" becomes "/sdcard/x/set1/", which is passed to
					// GridActivity as its "url".
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/")+1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);     
					// Request code 0 is matched in onActivityResult.
					ImageCategory.this.startActivityForResult(intent, 0);
				}

			}
		});

		// 长按删除bookmark
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is stored because the dialog answer arrives later in
				// delBookMark.
				iDeletePosition = position;
				String strTitle = getResources().getString(R.string.txt_bookmark_title);
				String strBody = getResources().getString(R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				// Returning true consumes the long press so no normal item click follows.
				return true;
			}

		});

	}

	/**
	 * 删除书签对话框
	 * 
	 * @param msgTitle
	 * @param msgString
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only the OK button deletes; Cancel just closes the dialog.
				delBookMark();
			}
		}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	public void delBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Protocals.Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		// The saved-images album, wherever its entry stands, is not removed from the bookmark
		// file; instead the saved images in the myimage folder are cleared.
		if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			clearMyImage();
		} else {
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		// Reloading recounts the pages and clamps miPageIndex if the last page has become empty.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		
	}
	
    /**
     * Deletes every file in the myimage folder except index.jpg and does nothing if the folder
     * cannot be listed.
     */
    private void clearMyImage() {
    	File file = new File("/sdcard/WPViewernew/myimage/");
    	File[] filelist = file.listFiles(); 
    	if (filelist == null) {
    		return;
    	}
    	for(int i=0;i<filelist.length;i++){ 
    		if (!filelist[i].getName().equals("index.jpg")) {
    			filelist[i].delete();
    		}
    	}
    }	

	/**
	 * Linear search by name that returns the first match, so with duplicate names later albums are
	 * never found; returns null when nothing matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

	/**
	 * 填充或是刷新ListView中内的数据源
	 * 
	 * 
	 * @param strURL
	 */
	private void showAlbums(String strURL) {
		try {
			// Every call appends the URL, and getRelativePath compares the first and last entries
			// of this list.
			mDataURLList.add(strURL); // 缓存URL地址
			mDataAlbum.clear();
			if (bLocal) {
				// The result replaces the list object, so the clear above only affects the
				// previous list.
				mDataAlbum = getAlbumBookMark(strURL);
				
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}
			
			// With no albums the page count becomes 0, the rows are emptied and the tab host
			// switches to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			}else {
				miPageTotal = caclTotalPages(mDataAlbum.size());

				// Clamps a page index left past the end after a delete, for example with 10 albums
				// left while on page index 2 the total is 2, so the index becomes 1.
				if (miPageIndex > miPageTotal - 1)
					miPageIndex = miPageTotal - 1;
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Ceiling division by NumPerPage, for example 12 albums give 12/5 = 2 with remainder 2, so 3
	 * pages; 0 albums give 0 pages.
	 */
	private int caclTotalPages(int albumCount) {
		int iPages = albumCount / NumPerPage;
		if ((albumCount % NumPerPage) != 0) {
			iPages++;
		}
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void updateView() {

		// Prev shows only after the first page and Next only before the last; with 0 pages both
		// are hidden and the text reads "0/0".
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.INVISIBLE);
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.INVISIBLE);
		}

		if (miPageTotal == 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		} else {
			StringBuilder sb = new StringBuilder(
					getResources().getString(R.string.page_info_head));
			// The index is zero-based internally and shown one-based, for example index 1 of 3
			// reads "2/3".
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);

			mPageInfo.setText(sb.toString());

		}
	}
	public void onResume() {
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	/**
	 * 从书签中获取分类
	 * 
	 * @param strBookMarkLoc
	 * @return
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		// Always reads the fixed bookmark file rather than the path passed in.
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");

		List<String> listBookMark = bUtil.getElementList();
		String[] strTmpArray;
		for (int i = 0; i < listBookMark.size(); i++) {
			// Each bookmark entry holds fields separated by "|||": name, index path and image
			// path; entries with fewer than three fields are skipped.
			strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				// 重新构造ALbum
				Protocals p = new Protocals();
				Protocals.Album album = p.new Album();
				// 名字
				album.name = strTmpArray[0].replaceAll("%20", " ");
				// index
				album.indexurl = strTmpArray[1];
				// image
				album.image = strTmpArray[2];
				// Category
				album.category = "S"; 
				
				//albm 加入list
				GenUtil.systemPrint("getAlbumBookMark i="+i+" album.indexurl="+album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = "+ album.name);
				if (album.name.equals("My saved")) {
					list.add(album);
				} else {
					list.add(album);
				}
				
			}
		}

		return list;
	}

	/**
	 * Counts every entry in the folder, files and subfolders alike; a missing path or a path that
	 * is not a folder gives 0.
	 */
	private int foldCounter(String strFolderPath) {
		File file = new File(strFolderPath);
		if (!file.isDirectory()) {
			return 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
			return filelist.length;
		}

	}

	/**
	 * Refills the rows for the current page only, taking mDataAlbum entries from
	 * miPageIndex*NumPerPage up to five ahead.
	 */
	private void downAlbum() {

		// Empties the name and bitmap lists before new rows are added, so rows from the previous
		// page never remain.
		clearImg(); // 删除缩略图占用的空间

		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		// The show and dismiss requests are queued messages, so the handler runs both in order
		// after this method returns.
		myHandler.showMyDialog();

		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		int iTask = 0;
		// For example page index 2 with 12 albums gives 10..14, which the clamp below cuts to
		// 10..11; an empty list would give -1 for both ends, which is why showAlbums only calls
		// this when albums exist.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		if (iStarts>=mDataAlbum.size()) {
			iStarts=mDataAlbum.size()-1;
		}
		if (iEnds>=mDataAlbum.size()) {
			iEnds=mDataAlbum.size()-1;
		}
		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {

			Protocals.Album album = mDataAlbum.get(iIndex);
			
			if (album != null) {
				Object[] arrObjects;

				arrObjects = getObjectList(album);
				//判断是否有本地的文件存在
				String strLocalImgPath = (String)arrObjects[1];
				// Only albums whose thumbnail file exists on disk get a row; in local mode a
				// missing file leaves that album off the page.
				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
				} else {
					if (!bLocal) {
						//不是本地，即连接服务器请求网络数据
						if (iTask <= 2) {
							try {
								Thread.currentThread();
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							bIndownload = true;
							QueryImgTask qit = new QueryImgTask();
							qit.execute(arrObjects);

							iTask = iTask + 1;
						} else {
							mDataAlbumProc.add(album);
						}
					}
				}
			}

		}

		myHandler.dismissMyDialog();
	}

	/**
	 * Builds the argument array for QueryImgTask and for the item click: [0] source location, [1]
	 * local image path, [2] download thread count, [3] album name.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			// In local mode the stored paths are used as they are and the last two slots stay
			// empty.
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
			
		} else {
			// Remote mode joins the web root, the relative path and the image name; the local copy
			// mirrors it under mPath.
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		
		return arrObjects;
		
	}
	/**
	 * 
	 * 清除缩略图占据的空间
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		// Locked on mDataImg while it is emptied; the loop itself leaves every bitmap as it is.
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
				//可能有bug,bitmap内存未释放。
			}
			mDataImg.clear();
		}

	}

	/**
	 * 获取最后一个URL相对于第一个URL的相对路径
	 * 
	 * @param mURLList
	 * @return
	 */
	private String getRelativePath(List<String> mURLList) {
		// With one URL or none there is no relative path; otherwise the last URL minus the first
		// one's length, for example "a/" and "a/b/" give "b/". Since showAlbums always adds the
		// same path, the result here stays empty.
		if (mURLList.size() <= 1) {
			return "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);

			return strLast.substring(strFirst.length());
		}

	}

	/**
	 * Returns the image path of the first album with this name, or an empty string if there is
	 * none.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * 添加到适配器（结合本地）
	 * 
	 * @param strImgName
	 */
	private void addAdapterData(String strImgName) {

		// The name and bitmap lists are filled together so that the same index in each describes
		// the same row.
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		// decodeFile returns null when the file cannot be decoded, so a row may hold a null bitmap
		// and show no thumbnail.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Row count for the adapter equals the number of bitmaps added for this page.
	 */
	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex
				+ ", miPageIndex=" + miPageIndex);
		// Gives null for indexes outside 0..NumPerPage-1 or past the loaded bitmaps, so a stale
		// position cannot throw here.
		return mDataImg != null
				&& iIndex >= 0
				&& iIndex < NumPerPage && iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex)
				: null;
	}

	/**
	 * 响应按键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back is consumed and asks for confirmation before finishing, instead of closing at
			// once.
			quitSystem();

		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	/**
	 * 退出应用程序
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ImageCategory.this.finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.local_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {		
		super.onOptionsItemSelected(menu);
		switch (menu.getItemId()) {
		// Deleting an album from the menu only shows a message; deletion itself is done by
		// long-pressing a row.
		case R.id.deletealbum:
			String msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();			
			break;
		}
		return true;
	}
	
	
	/**
	 * 接收GridActivity返回的结果
	 */
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
             // A RESULT_OK from the grid opened by the item click switches the tab host to tab 1,
             // if it exists.
             super.onActivityResult(requestCode, resultCode, data);

             switch (requestCode) {
             case 0:
                     switch (resultCode) {
                     case RESULT_OK:
                     	if (MainActivity.tabHost != null) {
                         	MainActivity.tabHost.setCurrentTab(1);
                     	}
                             break;
                     default:
                             break;
                     }
                     break;
             }
     }	
	
	
	/**
	 * Holds a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
			super();
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int i) {
			return getElement(i);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills a row from the bitmap at the same position and the album found by the name at that
		 * position; the label, parent path and count depend on whether the album's index path is
		 * on the web root or on the card.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			GenUtil.systemPrintln("getView: position=" + position);

			ViewHolder holder = null;

			if (view == null) {

				holder = new ViewHolder();
				view = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
				holder.iv_img_cat = (ImageView) view.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) view.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) view.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) view.findViewById(R.id.tv_txt_cat2);

				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			//根据分类的名字，获取分类中Album分类
			String strCategory = mDataAlbumName.get(position);
			Protocals.Album album = getAlbum(strCategory);
			
			
			//接着根据分类的地址获取寻址得到cate分类下的图片数量,和路径。
			int iImgs = 0;
			String strParent = "";
			GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
			// Albums whose index path starts with the web root are labelled as web images.
			if (album.indexurl.indexOf("http://www.wallpaper-host.example/wallpaperhd/")>-1) {
				//网络图片
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				
				// Strips the root and the last two path levels, for example "nature/flowers/set1/"
				// becomes "nature/flowers/set1" and then "nature/flowers", which is shown as the
				// parent.
				strParent = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				strParent = strParent.substring(0,strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				
				if (iPosIndex > -1) {
					strParent = strParent.substring(0, iPosIndex);
				}
				holder.tv_txt_cat1.setText(strParent);
				
				String strRelative = album.indexurl.substring("http://www.wallpaper-host.example/wallpaperhd/".length());
				String strLocal = "/sdcard/WPViewernew/cache/"+strRelative;
				String strContent = "";
				if (!strLocal.endsWith("/")) {
					strLocal = strLocal + "/";
				}
				/**
				 * 使用缓存来计算，index.xml
				 */
				if (FileUtil.fileExist(strLocal+"index.xml")) {// 存在本地静态缓存索引
					String strContentTmp;

					strContentTmp = new String(XMEnDecrypt.XMDecryptString(FileUtil
							.readFile(strLocal+"index.xml"))); // 缓存的解密后的内容
					strContent = strContentTmp;
				} else {// 下载本地线上索引

					try {
						FileUtil.createFolder(strLocal+"/");
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The row shows "0 pics" while index1.xml is downloaded once, on a worker
					// thread; the list is drawn again when that returns content.
					strContent = null;
					final String strIndexURL = album.indexurl + "index1.xml";
					final String strIndexLocal = strLocal + "index.xml";
					if (!mDataIndexDown.contains(strIndexLocal)) {
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(strIndexURL, strIndexLocal);
								myHandler.post(new Runnable() {
									public void run() {
										if (strResult == null) {
											mDataIndexDown.remove(strIndexLocal);
										} else {
											myAdapter.notifyDataSetChanged();
										}
									}
								});
							}
						}).start();
					}
				}
				if (strContent != null) {
					try {
						// Each match of one Name/Type/CoverImg/Category group counts as one
						// picture, so the count is the number of such entries in the index.
						Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(strContent);
						while (matcher.find()) {
							++iImgs;
						}
					} catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");					
				} else {
					holder.tv_txt_cat2.setText("0 pics");								
				}
			} else {//本地图片
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				byte[] bContent;
				String strContent = "";
				GenUtil.systemPrint("0 album.indexurl = "+album.indexurl);
				GenUtil.systemPrint("1 album.indexurl="+album.indexurl);
				// Collection albums get their parent path the same way and their count from their
				// own decrypted index file; a missing or unreadable file leaves the count at 0.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") >-1){
					strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0,strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					
					if (iPosIndex > -1) {
						strParent = strParent.substring(0, iPosIndex);
					}
					
					GenUtil.systemPrint("2 album.indexurl="+album.indexurl);
					
					if (FileUtil.fileExist(album.indexurl)) {
						bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
							try {
								strContent = new String(btBuffers, 0,
										btBuffers.length, "utf-8");

								GenUtil.systemPrint("strContent=" + strContent);

								Pattern pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

								Matcher matcher = pattern.matcher(strContent);
								while (matcher.find()) {
									++iImgs;
								}
								GenUtil.systemPrint("iImgs=" + iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						}
					}
				} else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") >-1) {
					strParent = "My saved";
					// For the saved-images folder the count is the number of files halved with
					// integer division, for example 7 files give 3.
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs)+" pics");
			}

			return view;
		}
	}

	class MyHandler extends Handler {

		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;

		/**
		 * 显示对话框
		 */
		private static final int SHOW_DIALOG = 6;

		private static final int DISMISS_DIALOG = 7;

		private static final int SHOW_MSG = 8;

		// 以下两个常量为bundle用的key值
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		/**
		 * Runs on the thread that created this handler, which is the UI thread in onCreate, so the
		 * dialog and ad view are touched there. Codes not listed, such as 2 and -1 from the
		 * download monitor, change nothing.
		 */
		public void handleMessage(Message message) {
			switch (message.what) {

			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			// Both NOTIFY_DATA and DISMISS_DIALOG only close the loading dialog.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case SHOW_MSG:
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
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
			// Posted by the ad-polling thread in initView once the ad list is non-empty.
			case 20:
				doAds(0);
			}
			super.handleMessage(message);
		}

		/**
		 * Helpers that post the dialog codes rather than calling the dialog directly, so callers
		 * off the UI thread can use them too.
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * Posts code 1, the same as NOTIFY_DATA.
		 */
		private void notifyDataSetChanged() {
			Message localMessage = new Message();
			localMessage.what = 1;
			sendMessage(localMessage);
		}

	}

	/**
	 * Starts one multi-threaded image download from the four values made by getObjectList and
	 * watches it on a second thread.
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

		@Override
		protected Object doInBackground(Object[] params) {
			String bookFolderTMP;
			int startThread;

			bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			// Slot 2 holds the thread count as a string, so it is parsed here.
			startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) params[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0],
					(String) params[1], bookFolderTMP);
			// The download runs on its own; doInBackground returns right after starting the
			// monitor thread below, without waiting.
			multiDownload.start();

			// 监视下载进度的线程
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					new Date().getTime();
					long lastdata = 0;
					long currData;

					// Every 200 ms it posts code 2 with the current percentage, and it stops when
					// the download reaches 100 or when downAlbum clears bIndownload.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							currData = new Date().getTime();
							currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;

							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// Sends code 1 with the album name when the download finished while downloads
					// are still wanted; otherwise code 6, which shows the loading dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = 1;
					} else {
						m.what = 6;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();

			return true;
		}

		protected void onPostExecute(String result) {
			// Posts NOTIFY_DATA, which closes the loading dialog.
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);

		}

		/**
		 * Wraps the percent as text in a code 6 message, which the handler treats as showing the
		 * loading dialog.
		 */
		protected void onProgressUpdate(int percent) {
			Message msg = new Message();
			msg.what = 6;
			msg.obj = percent + "%";
			myHandler.sendMessageDelayed(msg, 0);
		}
	}
	
	/**
	 * 广告
	 */
	private void doAds(int iIndex) {
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
		// Reads the ad id at the given index, which the polling thread checked exists for index 0,
		// then adds a banner into the adview layout and requests an ad.
		String sAds = MainActivity.mAdsList.get(iIndex);

		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

	}
}
