/*
 * Shows the user's saved albums from a bookmark file on external storage, five per page, each row
 * with a cover bitmap, a source label, a parent folder name and a picture count. showAlbums loads
 * the album list (from the bookmark file when bLocal is true, otherwise from Protocals), computes
 * the page count and calls downAlbum, which takes the current page's slice and adds each album
 * whose cover is already on disk to two parallel lists. MyAdapter renders rows from those lists
 * and looks each album up again by name. Tapping a row opens GridActivity, and a long press
 * removes a bookmark after confirmation. Background threads never touch views directly: they post
 * to MyHandler, which runs on the UI thread and drives the loading dialog and the ad banner.
 */
package com.ixdetix.bottles;

import android.app.Activity;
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

import com.ixdetix.bottles.Protocals.Album;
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

 public class ImageCategory extends BaseImgActivity {

	/**
	 * Stays null until doAds runs, which happens only after the ads list in MainActivity holds at
	 * least one entry.
	 */
	private AdView adView;
	/**
	 * 每页显示的相册数
	 */
	public static final int NumPerPage = 5;
	/**
	 * 是否正在下载
	 */
	private boolean bIndownload;

	/**
	 * A single dialog shared by every handler message: SHOW_DIALOG shows it, and NOTIFY_DATA or
	 * DISMISS_DIALOG dismisses it.
	 */
	private ProgressDialog dialog;

	/**
	 * 当前页显示的相册封面图片
	 */
	private List mDataImg = new ArrayList<Bitmap>();
	/**
	 * 相册名称列表
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Cache folders whose index download a row has started, so a redraw does not start it again
	 */
	private List<String> mIndexLoading = new ArrayList<String>();
	/**
	 * 相册列表
	 */
	private List<Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * Holds albums on the current page whose cover download was put off because three tasks had
	 * already started; downAlbum clears it and is the only place that appends to it.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * 相册URL列表数据
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * 相对路径
	 */
	private String strRelativePath = "";
	/**
	 * 是否读取本地收藏夹中的内容
	 */
	private boolean bLocal = true;
	/**
	 * wallpaperhd根目录
	 */
	private String strWebImgRootURL = "";
	/**
	 * 数据总页数
	 */
	private int miPageTotal;

	/**
	 * 长按选中待删除的位置
	 */
	private int iDeletePosition = -1;

	/**
	 * 相册列表本地缓存路径
	 */
	private String mPath;
	/**
	 * 处理信息
	 */
	private MyHandler myHandler;

	/**
	 * False until the first onResume, so the load done in onCreate is not repeated at once; every
	 * later resume reloads the bookmarks, for example after returning from GridActivity.
	 */
	private boolean mbResume;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		// initData must run first: it creates myHandler, which the ad-polling thread started in
		// initView uses. showAlbums must run last because it needs myAdapter and the page buttons.
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void initData() {
		mbResume =false;
		
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;
		// mPath is the cache root for downloaded covers in remote mode only; the bookmark, myimage
		// and cache paths used elsewhere are fixed under /sdcard whatever the storage state.
		if (Environment.getExternalStorageState().equalsIgnoreCase( Environment.MEDIA_MOUNTED)) {
			mPath = "/sdcard/WPViewernew/";
		} else
			mPath = "/data/WPViewer/";
		// Used to build remote cover URLs in getObjectList and, in getView, to tell network-backed
		// albums from local ones by substring match on indexurl.
		strWebImgRootURL = "http://www.wallpapers.example/wallpaperhd/";
	}

	/** 当前索引 */
	private int miPageIndex;
	/** 上一页 */
	private ImageButton mBtnPrev;
	/** 下一页 */
	private ImageButton mBtnNext;
	/** 前往应用市场页面 */
	private ImageButton mBtnGoto;
	/** 页面信息 */
	private TextView mPageInfo;
	private MyAdapter myAdapter;
	/** ListView控件 */
	private ListView mListView;
	private ProgressBar mProgressBar;

	private void initView() {

		mListView = (ListView) findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);
		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);
		// 初始化数据
		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);

		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		// Polls once a second and always checks index 0, so it waits for at least one ad entry,
		// posts NOTIFY_ADS once and stops; while the list stays empty it keeps polling. The
		// handler ignores m.obj and always calls doAds(0).
		Thread tdAds =   new Thread(new Runnable() {
			public void run() {
				Boolean bStop = true;
				Log.v("SplashActivity","Running thread! ");
				while (bStop) {
					try {
						Thread.sleep(1000);
						Log.v("SplashActivity","Sleep for 1000 ");
						int iIndex = 0;
						if (MainActivity.mAdsList.size() > iIndex) {
							Message m = new Message();
							m.obj = "" + iIndex;
							m.what = NOTIFY_ADS;
							myHandler.sendMessage(m);
							bStop = false;
						}
					} catch (InterruptedException e) {
					
					}
				}
			}
		});tdAds.start();
		
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No lower bound is checked here; the button stays usable only because updateView
				// hides it on page 0. downAlbum runs before updateView so the page indicator
				// matches the reloaded rows.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});

		mBtnGoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getPackageManager();
				String packagename = getPackageName();
				// Opens the store listing for this app's own package name through an ACTION_VIEW
				// intent.
				Intent localIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://market.android.com/details?id="
								+ packagename + "&feature=search_result"));
				startActivity(localIntent);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = " + arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "
						+ foldCounter("/sdcard/WPViewernew/myimage/"));

				// arg2 is the row within the page. The first row of the first page is treated as
				// empty when the myimage folder holds exactly one file, which matches the state
				// clearMyImage leaves behind (only index.jpg).
				if (arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1
						&& miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.txt_no_image,
							Toast.LENGTH_LONG);
					toast.show();
				} else {

					// mDataAlbumName holds only the current page's names, so arg2 indexes it
					// directly; the full Album is then found by name.
					Album localAlbum = getAlbum((String) mDataAlbumName
							.get(arg2));

					Object[] arrObjects = getObjectList(localAlbum);

					Intent intent = new Intent();
					Bundle extras = new Bundle();
					// In local mode slot 0 is the album's indexurl, trimmed to its last slash, so
					// "/x/y/index.xml" becomes "/x/y/"; GridActivity receives that folder as
					// "url".
					String strURLTmp = (String) arrObjects[0];
					strURLTmp = strURLTmp.substring(0,
							strURLTmp.lastIndexOf("/") + 1);
					extras.putString("url", strURLTmp);
					intent.putExtras(extras);
					intent.setClass(ImageCategory.this, GridActivity.class);
					// Request code 0 is the one onActivityResult checks to switch tabs.
					startActivityForResult(intent, 0);
				}
			}
		});
		
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
				// Saved as a row within the page; delBookMark turns it into an index over all
				// bookmarks.
				iDeletePosition = arg2;
				String strTitle = getResources().getString(
						R.string.txt_bookmark_title);
				String strBody = getResources().getString(
						R.string.txt_delbookmark_body);
				showInfoDelBookMark(strTitle, strBody);
				return true;
			}
		});
	}

	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								delBookMark();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	public void delBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		// Converts the page-relative row to the index of the bookmark entry with that row's album
		// name. The field is overwritten, so each long press supports one deletion.
		String strDelName = mDataAlbumName.get(iDeletePosition);
		List<String> listBookMark = bUtil.getElementList();
		iDeletePosition = -1;
		for (int i = 0; i < listBookMark.size(); i++) {
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3
					&& strTmpArray[0].replaceAll("%20", " ").equals(strDelName)) {
				iDeletePosition = i;
				break;
			}
		}
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="
				+ iDeletePosition);
		// Absolute index 0 never removes a bookmark entry; it empties the myimage folder instead,
		// so the first bookmark entry is kept.
		if (iDeletePosition == 0) {
			clearMyImage();
		} else if (iDeletePosition > 0) {
			bUtil.delete(iDeletePosition);
		}
		// Reloading lets showAlbums clamp the page index when deleting the last album on the final
		// page leaves fewer pages.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}

	private void clearMyImage() {
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		if (filelist == null)
			return;
		// Deletes every entry except index.jpg, so the folder keeps its cover image.
		for (int i = 0; i < filelist.length; i++) {
			if (!filelist[i].getName().equals("index.jpg")) {
				filelist[i].delete();
			}
		}
	}

	/**
	 * Linear search by name that returns the first match, so albums sharing a name all resolve to
	 * the first one; returns null when nothing matches.
	 */
	public Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName))
				return mDataAlbum.get(i);
		}
		return null;
	}

	/**
	 * 获取数据，更新视图
	 * 
	 * @param strURL
	 */
	private void showAlbums(String strURL) {
		// Any exception during loading is swallowed, so the previous view state stays on screen.
		try {
			// Appends on every call, including every resume. getRelativePath compares the first
			// and last entries, and since the same bookmark path is added each time, the relative
			// path stays "".
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			if (bLocal)
				mDataAlbum = getAlbumBookMark(strURL);
			else
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			// With no albums the page count becomes 0, so updateView shows "0/0" and hides both
			// buttons; the row lists are cleared and the tab host switches to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Clamps after a shrink: 11 albums viewed on page index 2, with one deleted, leave
				// 10 albums and 2 pages, so the index drops to 1.
				if (miPageIndex > miPageTotal - 1)
					miPageIndex = miPageTotal - 1;
				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 计算总页数
	 * 
	 * @param itemCount
	 *            总数据
	 * @return 总页数
	 */
	private int caclTotalPages(int itemCount) {
		// Ceiling division: 11 items gives 11/5 = 2 with remainder 1, so 3 pages; 0 items gives 0
		// pages.
		int iPages = itemCount / NumPerPage;
		if (itemCount % NumPerPage != 0)
			iPages++;
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 更新视图状态
	 * 
	 */
	private void updateView() {
		// Prev is hidden on the first page and Next on the last; the text is the header plus the
		// 1-based page, e.g. index 0 of 3 pages shows "1/3".
		if (miPageIndex <= 0)
			mBtnPrev.setVisibility(View.INVISIBLE);
		else
			mBtnPrev.setVisibility(View.VISIBLE);

		if (miPageIndex < miPageTotal - 1)
			mBtnNext.setVisibility(View.VISIBLE);
		else
			mBtnNext.setVisibility(View.INVISIBLE);

		if (miPageTotal == 0)
			mPageInfo.setText(getResources()
					.getString(R.string.page_info_head) + "0/0");
		else {
			StringBuilder sb = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	public void onResume() {
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else
			mbResume = true;
		super.onResume();
	}

	/**
	 * Always reads the bookmark file at the fixed /sdcard path, whatever path is passed in.
	 */
	private List<Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Album> list = new ArrayList<Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml",
				"bookmark");
		List<String> listBookMark = bUtil.getElementList();
		for (int i = 0; i < listBookMark.size(); i++) {
			String strTmp = listBookMark.get(i);
			// Each bookmark entry has the form name|||indexurl|||image; entries with fewer than
			// three fields are skipped, and only the name has %20 turned back into spaces.
			String[] strTmpArray = strTmp.split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals p = new Protocals();
				// Album is an inner class of Protocals, so an outer Protocals instance is needed
				// to create one.
				Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";// saved
				GenUtil.systemPrint("getAlbumBookMark i=" + i  + " album.indexurl="
						+ album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-album.name = " + album.name);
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
	 * 计算目录中文件个数
	 * 
	 * @param strFolderPath
	 * @return
	 */
	private int foldCounter(String strFolderPath) {
		// Counts the direct entries of the folder, subfolders included; returns 0 when the path is
		// not a directory.
		int left = 0;
		File file = new File(strFolderPath);
		if (!file.isDirectory()) {
			left = 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = " + filelist.length);
			left = filelist.length;
		}
		return left;
	}

	/**
	 * 下载相册
	 */
	private void downAlbum() {
		clearImg();
		// Clearing the flag ends the polling loops of any download threads still running for the
		// previous page, since they check bIndownload on every pass.
		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		// Both calls only post messages, so the show and the dismiss run in order on the UI thread
		// after this method returns.
		myHandler.showMyDialog();

		int iStarts = 0;
		int iEnds = 0;

		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
		strRelativePath = getRelativePath(mDataURLList);

		int iTask = 0;
		// For example, page index 2 with 12 albums gives start 10 and end 14; end is clamped to
		// 11, so two albums are processed.
		iStarts = miPageIndex * NumPerPage;
		iEnds = iStarts + NumPerPage - 1;

		if (iStarts >= mDataAlbum.size())
			iStarts = mDataAlbum.size() - 1;
		if (iEnds >= mDataAlbum.size()) {
			iEnds = mDataAlbum.size() - 1;
		}

		GenUtil.systemPrintln("iStarts = " + iStarts);
		GenUtil.systemPrintln("iEnds = " + iEnds);

		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {
			Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				Object[] arrObjects = getObjectList(album);
				String strLocalImgPath = (String) arrObjects[1];
				// In local mode slot 1 is album.image itself, so a bookmark whose cover file is
				// missing gets no row; the page can then show fewer rows than it has albums.
				if (FileUtil.fileExist(strLocalImgPath)) {
					// 本地已有缓存，直接显示
					addAdapterData(album.name);
				} else {
					if (bLocal) {
					}
					// 本地没有缓存
					else {
						// iTask runs 0, 1, 2, so at most three download tasks start per page, each
						// after a 300 ms sleep on the calling UI thread; the rest go to
						// mDataAlbumProc.
						if (iTask <= 2) {
							// 每次最多启动3个下载任务，
							// 使用多线程下载提高下载速度
							try {
								Thread.currentThread();
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							bIndownload = true;
							QueryImgTask qit = new QueryImgTask();
							qit.execute(arrObjects);
							iTask++;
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
	 * Returns slot 0 = source URL, 1 = local image path, 2 = download thread count as a string and
	 * 3 = album name; QueryImgTask reads slot 2 with parseInt and passes slot 3 back in its
	 * completion message.
	 */
	private Object[] getObjectList(Album localAlbum) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = localAlbum.indexurl;
			arrObjects[1] = localAlbum.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// Remote mode mirrors the same relative path under the web root and under mPath, so a
			// finished download lands where addAdapterData later looks for it.
			arrObjects[0] = strWebImgRootURL + strRelativePath
					+ localAlbum.image;
			arrObjects[1] = mPath + strRelativePath
					+ localAlbum.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = localAlbum.name;
			
		}
		GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	/**
	 * 清空图片数据
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		// Both lists are emptied together, which keeps names and bitmaps aligned by position.
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bmp = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	/**
	 * 获取相对路径
	 * 
	 * @param mURLList
	 * @return
	 */
	private String getRelativePath(List<String> mURLList) {
		// Returns the tail of the last URL after the length of the first one, e.g. first "a/" and
		// last "a/b/" gives "b/". This assumes the last URL starts with the first and is at least
		// as long.
		String relativePath = "";
		if (mURLList.size() <= 1)
			relativePath = "";
		else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
	}

	/**
	 * Returns "" when no album has that name, so the decoded path reduces to the directory prefix
	 * alone.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * 添加一条相册数据到适配器
	 * 
	 */
	private void addAdapterData(String strImgName) {
		// Name and bitmap are appended in step so that index i in both lists describes the same
		// row. decodeFile returns null for an unreadable file, and that row then shows no image.
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal)
			strImgPath = mPath + strRelativePath + strImgPath;
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
		Bitmap bitmap = BitmapFactory.decodeFile(strImgPath);

		mDataImg.add(bitmap);
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取显示数据
	 * 
	 * @return
	 */
	private int getSize() {
		// The row count comes from the bitmap list, so it matches the number of covers added for
		// the current page.
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * 获取指定位置索引的数据
	 * 
	 * @param iIndex
	 * @return
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size()
				+ ", iIndex=" + iIndex
				+ ", miPageIndex=" + miPageIndex);
		// Valid indices are limited both to the list size and to one page's worth (0 to 4);
		// anything else yields null.
		return mDataImg != null
				&& iIndex >= 0
				&& iIndex < NumPerPage
				&& iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex)
				: null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;
		switch (keyCode) {
		// Back always opens the quit confirmation and the key is consumed; other keys go to the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			quitSystem();
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	/**
	 * 退出系统
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.txt_quit_title)).setMessage(
				getResources().getString(R.string.txt_quit_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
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

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// This menu item only shows an informational toast and changes no data.
		case R.id.deletealbum:
			String msgString = getResources().getString(
					R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}

	/**
	 * 异步调用
	 */
	class QueryImgTask extends AsyncTask {
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = (iPercent + "%");
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Returns right after starting the download and a watcher thread; completion is reported
		 * later by the watcher through MyHandler, not by this task's result.
		 */
		protected Object doInBackground(Object[] arrParams) {

			
			String bookFolderTMP= "/sdcard/WPViewernew/tmp/";
			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread,
					(String) arrParams[0],
					(String) arrParams[1],
					bookFolderTMP);
			multiDownload.start();
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long starttime = new Date().getTime();
					long lastdata = 0;
					// Polls every 200 ms while the percentage is below 100 and bIndownload is
					// still set; each pass posts the current percentage as a string.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							long endtime = new Date().getTime();
							long currData = multiDownload
									.getFileDownloadTotal();

							if (currData != lastdata) {
								starttime = endtime;
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = ("" + multiDownload.getPercntInt());
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							// What -1 matches no handler case, so an interrupt produces no visible
							// change.
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// A finished download posts NOTIFY_DATA with the album name and dismisses the
					// dialog; a loop stopped by bIndownload being cleared posts SHOW_DIALOG, which
					// shows the loading dialog again.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else
						m.what = MyHandler.SHOW_DIALOG;
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}

	}

	/**
	 * 管理显示，图片、信息
	 * 
	 */
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GenUtil.systemPrintln("getView: position=" + position);

			ViewHolder holder = null;
			// The standard view-holder pattern: the row layout is inflated once, its child views
			// are cached in the tag, and recycled rows reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ImageCategory.this).inflate(
						R.layout.album_list, null);
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.album);
				holder.tv_txt_cat = (TextView) convertView
						.findViewById(R.id.tv_txt_cat);
				holder.tv_txt_cat1 = (TextView) convertView
						.findViewById(R.id.tv_txt_cat1);
				holder.tv_txt_cat2 = (TextView) convertView
						.findViewById(R.id.tv_txt_cat2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Bitmap bitmap = (Bitmap) getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			// The name at this row's position identifies the album; it is looked up again in the
			// full list to get its indexurl.
			String strCategory = (String) mDataAlbumName.get(position);
			Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);
			int iImgs = 0;
			String strParent = "";
			if (album.indexurl.indexOf(strWebImgRootURL) > -1) {
				holder.tv_txt_cat
						.setText(getResources().getText(R.string.txt_netimg));
				// The parent label is the path after the web root, cut at its last slash and then
				// at the one before, e.g. "a/b/" becomes "a/b" and then "a".
				strParent = album.indexurl.substring(strWebImgRootURL.length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));
				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1)
					strParent = strParent.substring(0, iPosIndex);
				holder.tv_txt_cat1.setText(strParent);

				String strRelative = album.indexurl.substring(strWebImgRootURL
						.length());
				// Index files for network albums are cached under a mirror of their relative path
				// in the local cache folder.
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/"))
					strLocal += "/";
				String strContent = null;
				// A cached index.xml is read and decoded with XMEnDecrypt on the UI thread while the
				// row is bound; otherwise index1.xml is downloaded into the cache as index.xml on a
				// background thread and the list is refreshed afterwards.
				if (FileUtil
						.fileExist(strLocal + "index.xml")) {

					strContent = new String(
							XMEnDecrypt
									.XMDecryptString(FileUtil
											.readFile(strLocal
													+ "index.xml")));
				} else {
					try {
						// 本地如果没有目录，需要创建目录
						FileUtil.createFolder(strLocal + "/");

					} catch (Exception e) {
						e.printStackTrace();
					}
					// 远程下载图片信息文件，存放在本地
					final String strIndexUrl = album.indexurl;
					final String strLocalIndex = strLocal;
					if (!mIndexLoading.contains(strLocalIndex)) {
						mIndexLoading.add(strLocalIndex);
						new Thread(new Runnable() {
							public void run() {
								String strDown = Protocals.getInstance().downWebContent(
										strIndexUrl + "index1.xml",
										strLocalIndex + "index.xml");
								if (strDown != null)
									myHandler.post(new Runnable() {
										public void run() {
											myAdapter.notifyDataSetChanged();
										}
									});
							}
						}).start();
					}
				}
				if (strContent != null) {
					try {
						// Every match of the four-tag Name/Type/CoverImg/Category sequence counts
						// as one picture; if the regex step throws, the count so far is still
						// shown.
						Pattern pattern = Pattern
								.compile(
										"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
										Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(strContent);
						while (matcher.find()) {
							iImgs++;
						}
					} catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
				} else
					holder.tv_txt_cat2.setText("0 pics");
			} else {
				holder.tv_txt_cat
						.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
				iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					// Local collection albums get their parent label the same way, relative to the
					// mycollection folder.
					strParent = album.indexurl
							.substring("/sdcard/WPViewernew/mycollection/".length());
					strParent = strParent.substring(0,
							strParent.lastIndexOf('/'));
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1)
						strParent = strParent.substring(0, iPosIndex);
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);
					if (FileUtil.fileExist(album.indexurl)) {
						byte[] bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {

							byte[] btBuffers = XMEnDecrypt
									.XMDecryptString(bContent);
							try {
								// This branch decodes the content as UTF-8, while the network
								// branch uses the platform default charset.
								String strContent = new String(btBuffers, 0,
										btBuffers.length, "utf-8");
								GenUtil.systemPrint("strContent=" + strContent);
								Pattern pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.MULTILINE
														| Pattern.CASE_INSENSITIVE);
								Matcher matcher = pattern.matcher(strContent);
								while (matcher.find()) {
									iImgs++;
								}
								GenUtil.systemPrint("iImgs=" + iImgs);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
					strParent = "My saved";
					// The file count in myimage is halved with integer division, e.g. 7 files
					// shows "3 pics".
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/") / 2;
				}

				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
			}
			return convertView;
		}
	}

	/**
	 * Caches one row's cover image, source label, parent name and picture count views.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:// 对应startActivityForResult第二个参数
			switch (resultCode)// 对应setResult第一个参数
			{
			// An OK result from GridActivity (request 0) switches the tab host to tab 1 when it
			// exists.
			case Activity.RESULT_OK:
				if (MainActivity.tabHost != null) {
					MainActivity.tabHost.setCurrentTab(1);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Kept apart from MyHandler's own codes (1 to 8), so the ad trigger never collides with them.
	 */
	private final static int NOTIFY_ADS =20;
	
	/**
	 * Created with the no-argument constructor in initData on the UI thread, so handleMessage runs
	 * on the main looper and may touch views.
	 */
	class MyHandler extends Handler {
		/**
		 * Only NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG and SHOW_MSG, plus the outer NOTIFY_ADS,
		 * have cases; any other code just reaches the base handler.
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

		/**
		 * 关闭加载对话框
		 */
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * 通知更新数据
		 */
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		/**
		 * 显示加载对话框
		 */
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_ADS:
				doAds(0);
				break;
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();
				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();
				break;
			case SHOW_MSG:
				// SHOW_MSG expects its text in the message Bundle under the INFO key; neither
				// button does anything beyond closing the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImageCategory.this)
							.setTitle("Message:").setIcon(
									R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									/* User clicked Cancel */
								}
							}).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
	private void doAds(int iIndex) {
		Log.v("SplashActivity","doAds called iIndex = " + iIndex);		
		// Reads the ad unit at the given index, so the list must hold that many entries; each call
		// adds one more banner to the adview layout and requests an ad for it.
		String sAds = MainActivity.mAdsList.get(iIndex);
		adView = new AdView(this, AdSize.BANNER, sAds);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
		layout.addView(adView);
		AdRequest request = new AdRequest();		
		adView.loadAd(request);		
	}

}
