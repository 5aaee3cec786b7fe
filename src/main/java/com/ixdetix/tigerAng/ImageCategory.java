/*
 * Builds a paged list of the user's bookmarked wallpaper albums, five per page, read from the
 * bookmark XML file under the SD card collection folder. showAlbums loads every album into
 * mDataAlbum and clamps the page. downAlbum then fills two parallel lists, mDataAlbumName and
 * mDataImg, with the current page's names and decoded cover bitmaps, and MyAdapter draws rows from
 * them. Each row also shows a picture count, taken from a cached or downloaded index for web
 * albums and from a local index or folder for local ones. MyHandler runs UI work posted from
 * background threads: dialog changes and the ad banner, which is added once a polling thread sees
 * an ad unit id.
 */
package com.ixdetix.tigerAng;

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

public class ImageCategory extends BaseImgActivity {

	private ListView mListView;

	private MyAdapter myAdapter;

	/**
	 * Cover bitmaps for the current page only, kept index-aligned with mDataAlbumName; getView
	 * reads row i from both lists.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();

	/**
	 * Every album from the last showAlbums call; mDataAlbumProc holds albums of the current page
	 * queued once three downloads are already running.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Every path passed to showAlbums, in call order; getRelativePath takes the last one relative
	 * to the first.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Cached index files whose download is running or has returned content; used on the UI
	 * thread only.
	 */
	private List<String> mDataIndexDown = new ArrayList<String>();

	private String strRelativePath = "";
	private boolean bLocal = true;
	private String strWebImgRootURL = "";

	private ProgressDialog dialog;
	private ProgressBar mProgressBar;
	private MyHandler myHandler;

	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnGoto;

	/**
	 * Zero-based page index; album n of the full list sits on page n / NumPerPage.
	 */
	private int miPageIndex;// from 0
	private int miPageTotal;

	/**
	 * caclTotalPages uses a literal 5 rather than this constant, so both must stay equal.
	 */
	public static final int NumPerPage = 5;

	/**
	 * Shared with the download polling threads: downAlbum resets it to false, which ends any
	 * polling loop from the previous page.
	 */
	private boolean bIndownload;
	private String mPath;
	/**
	 * Row picked by a long press; delBookMark deletes that row's album.
	 */
	private int iDeletePosition = -1;

	private AdView adView;

	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not load the
	 * bookmarks a second time.
	 */
	private boolean mbResume;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.category);

		// initData must run before initView because the ad thread started in initView sends
		// messages to myHandler.
		initData();
		initView();
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");

	}

	private void initData() {
		mbResume = false;
		myHandler = new MyHandler();
		miPageIndex = 0;
		dialog = new ProgressDialog(this);
		bIndownload = false;

		String SDCARDPATH = "/sdcard/WPViewernew/";
		// Uses the SD card folder only when external storage is mounted, otherwise an internal
		// data path; mPath is the base for downloaded cover images.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			mPath = SDCARDPATH;
		} else {
			mPath = "/data/WPViewer/";
		}

		strWebImgRootURL = "http://wallpapers.example/wallpaperhd/";

	}

	private void initView() {

		mListView = (ListView) findViewById(R.id.category_list);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mBtnGoto = (ImageButton) findViewById(R.id.btn_goto);

		mProgressBar = (ProgressBar) findViewById(R.id.cat_progressbar);

		myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		
		Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());
		
		// wait until an ad unit id is available, then ask the handler to show the ad
		Thread tdAds = new Thread(new Runnable() {
			public void run() {
				
				Log.v("SplashActivity", "Running thread! ");
				Boolean bStop = true;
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
					}
					catch (InterruptedException e) {
					}
				}
			}
		});
		tdAds.start();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Each page button changes the page index, rebuilds that page's rows and then
				// refreshes the arrows and the page label.
				miPageIndex--;
				downAlbum();
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				miPageIndex++;
				downAlbum();
				updateView();
			}
		});
		
		
		// Opens the app store listing for this app's own package name.
		mBtnGoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				getPackageManager();
			    String packagename=getPackageName();
			    Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));

			    startActivity(localIntent);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
				GenUtil.systemPrintln("arg2 = "+ arg2);
				GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = "+ foldCounter("/sdcard/WPViewernew/myimage/"));
				
				// Row 0 on page 0 is the saved-images album; a file count of 1 matches that folder
				// after clearMyImage, which keeps only index.jpg, so a toast replaces the grid.
				if (arg2 == 0 && foldCounter("/sdcard/WPViewernew/myimage/") == 1 && miPageIndex == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_no_image, Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					// Looks the album up by the row's name, then passes the folder part of its
					// index path, up to and including the last '/', to GridActivity under "url".
					Protocals.Album album = getAlbum(mDataAlbumName.get(arg2));
					Object[] arrObjects = getObjectList(album);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					String strURLTmp = (String) arrObjects[0];
					strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
					bundle.putString("url", strURLTmp);
					intent.putExtras(bundle);
					intent.setClass(ImageCategory.this, GridActivity.class);
					startActivityForResult(intent, 0);

				}
				
			}
		});

		// Returning true consumes the long press so no click follows; the delete itself waits for
		// the dialog's OK button.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView arg0, View arg1,
					int arg2, long arg3) {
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

	/**
	 * Only the positive button acts, calling delBookMark; Cancel just closes the dialog.
	 */
	public void showInfoDelBookMark(String msgTitle, String msgString) {
		new AlertDialog.Builder(ImageCategory.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton( getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								delBookMark();
							}
						})
				.setNegativeButton( getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	public void delBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		// The row's album is deleted by its entry's value: rows leave out albums whose cover is
		// missing and entries with fewer than three fields, so page and row alone can point at
		// another bookmark.
		Protocals.Album album = getAlbum(mDataAlbumName.get(iDeletePosition));
		GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+iDeletePosition);
		// the saved-images album, wherever its entry stands, is cleared instead of removed
		if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
			clearMyImage();	
		}
		else {
			bUtil.delete(album.name + "|||" + album.indexurl + "|||" + album.image);
		}
		
		// refresh table data here.
		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	}
	
	/**
	 * Deletes every file in the saved-images folder except index.jpg.
	 */
	private void clearMyImage() {
		File file = new File("/sdcard/WPViewernew/myimage/");
		File[] filelist = file.listFiles();
		for (int i = 0; i < filelist.length; i++) {
			if (!filelist[i].getName().equals("index.jpg"))
				filelist[i].delete();
		}
	}
	
	/**
	 * Linear search by exact name; the first match wins when names repeat, and null comes back
	 * when none match.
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
	 * Each call appends strURL to mDataURLList before loading, which is what getRelativePath
	 * measures against.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataURLList.add(strURL);
			mDataAlbum.clear();
			if (bLocal) {
				mDataAlbum = getAlbumBookMark(strURL);
			} else {
				mDataAlbum = Protocals.getInstance().getCategories(strURL);
			}

			// With no albums, the page count becomes 0, the rows are cleared, and the host
			// switches to tab 1.
			if (mDataAlbum.size() == 0) {
				miPageTotal = 0;
				updateView();
				mDataAlbumName.clear();
				mDataImg.clear();
				myAdapter.notifyDataSetChanged();
				MainActivity.tabHost.setCurrentTab(1);
			} else {
				miPageTotal = caclTotalPages(mDataAlbum.size());
				// Keeps the page valid after a deletion, e.g. 11 albums dropping to 10 cut the
				// pages from 3 to 2, so page index 2 moves to 1.
				if (miPageIndex > miPageTotal - 1)
					miPageIndex = miPageTotal - 1;

				downAlbum();
				updateView();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ceiling division by 5, e.g. 12 albums give 12 / 5 = 2 with remainder 2, so 3 pages; 0 albums
	 * give 0.
	 */
	private int caclTotalPages(int albumCount) {
		int iPages = albumCount / 5;
		if (albumCount % 5 != 0)
			iPages++;
		return iPages;
	}

	private void dismissProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the arrow that would leave the page range; for page index 0 of 3 the prev arrow hides,
	 * next shows, and the label ends in "1/3".
	 */
	private void updateView() {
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
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	@Override
	public void onResume() {
		// Reloads bookmarks on every resume after the first, so changes made on other screens
		// appear when the user returns.
		if (mbResume) {
			showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	/**
	 * Always reads the fixed bookmark path, whatever strBookMarkLoc holds.
	 */
	private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
		List<Protocals.Album> list = new ArrayList<Protocals.Album>();
		BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
		List<String> listBookMark = bUtil.getElementList();

		// each bookmark entry is "name|||indexurl|||image"
		for ( int i = 0 ; i < listBookMark.size(); i++ ) {
			// Splits on the literal "|||"; entries with fewer than three fields are skipped, and
			// "%20" in the name becomes a space.
			String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
			if (strTmpArray.length >= 3) {
				Protocals p = new Protocals();
				Protocals.Album album = p.new Album();
				album.name = strTmpArray[0].replaceAll("%20", " ");
				album.indexurl = strTmpArray[1];
				album.image = strTmpArray[2];
				album.category = "S";
				
				GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl="+album.indexurl);
				GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
				GenUtil.systemPrint("______________-" + "album.name = " + album.name);
				if (album.name.equals("My saved")) {
					list.add(album);
				}
				else {				
					list.add(album);
				}
			}
		}

		return list;
	}

	/**
	 * Counts every entry in the folder, files and subfolders alike; a path that is not a directory
	 * counts as 0.
	 */
	private int foldCounter(String strFolderPath) {
		int iCount = 0;
		File file = new File(strFolderPath);

		if (!file.isDirectory()) {
			return 0;
		} else {
			File[] filelist = file.listFiles();
			GenUtil.systemPrint("______________-filelist.length = "+ filelist.length);
			iCount = filelist.length;
			return iCount;
		}

	}

	/**
	 * Row count is the number of decoded bitmaps, so only the current page's albums appear.
	 */
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {

		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int arg0) {
			return getElement(arg0);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			GenUtil.systemPrintln("getView: position=" + position);
			ViewHolder holder;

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

			// Takes the bitmap and name at the same position, relying on addAdapterData appending
			// to both lists together.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			String strCategory = mDataAlbumName.get(position);
			Protocals.Album album = getAlbum(strCategory);
			GenUtil.systemPrintln("holder: indexurl=" + album.indexurl);

			String strParent = "";

			// For web albums the label is the folder above the album's own folder, e.g. a relative
			// path "animals/tigers/" becomes "animals/tigers", then "animals".
			if (album.indexurl.indexOf("http://wallpapers.example/wallpaperhd/")>-1) {
				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_netimg));
				strParent = album.indexurl.substring("http://wallpapers.example/wallpaperhd/".length());
				strParent = strParent.substring(0, strParent.lastIndexOf('/'));

				int iPosIndex = strParent.lastIndexOf('/');
				if (iPosIndex > -1) {
					strParent = strParent.substring(0, iPosIndex);
				}
				
				holder.tv_txt_cat1.setText(strParent);

				int iImgs = 0;
				String strRelative = album.indexurl.substring("http://wallpapers.example/wallpaperhd/".length());
				String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
				if (!strLocal.endsWith("/")) {
					strLocal += "/";
				}

				// use the cached index if present, otherwise download it into the cache
				String strContent;
				// Uses the cached index.xml through XMEnDecrypt.XMDecryptString when it exists;
				// otherwise the row shows "0 pics" while index1.xml is downloaded once, on a worker
				// thread, and saved into the cache as index.xml; the list is drawn again when that
				// returns content.
				if (FileUtil.fileExist(strLocal + "index.xml")) {

					strContent = new String(	XMEnDecrypt.XMDecryptString( FileUtil.readFile(strLocal + "index.xml")));

				} else {

					try {
						FileUtil.createFolder(strLocal + "/");
					} catch (Exception e3) {
						e3.printStackTrace();
					}

					strContent = null;
					final String strIndexURL = album.indexurl + "index1.xml";
					final String strIndexLocal = strLocal + "index.xml";
					if (!mDataIndexDown.contains(strIndexLocal)) {
						mDataIndexDown.add(strIndexLocal);
						new Thread(new Runnable() {
							public void run() {
								final String strResult = Protocals.getInstance().downWebContent(
										strIndexURL,
										strIndexLocal);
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
				if (strContent!=null) {
					try {
						// Each Name, Type, CoverImg, Category group found counts as one picture,
						// so a null index shows "0 pics".
						Pattern pattern = Pattern.compile("<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						Matcher matcher = pattern.matcher(strContent);

						while (matcher.find()) {
							iImgs++;
						}
					}						
					catch (Exception e) {
						GenUtil.systemPrintln(e.getMessage());
						e.printStackTrace();
					}
					holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
					
				}
				else {
					holder.tv_txt_cat2.setText("0 pics");
				}

			} else {

				holder.tv_txt_cat.setText(getResources().getText(R.string.txt_localimg));
				GenUtil.systemPrint("0 album.indexurl = "+ album.indexurl);
				int iImgs = 0;
				GenUtil.systemPrint("1 album.indexurl=" + album.indexurl);
				// Albums under mycollection get the same parent-folder label and read their own
				// index file directly for the picture count.
				if (album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
					strParent = album.indexurl.substring( "/sdcard/WPViewernew/mycollection/".length());					
					
					strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					
					int iPosIndex = strParent.lastIndexOf('/');
					if (iPosIndex > -1) {
						strParent = strParent.substring(0, iPosIndex);
					}
					
					GenUtil.systemPrint("2 album.indexurl=" + album.indexurl);					
					if (FileUtil.fileExist(album.indexurl)) {

						byte[] bContent = FileUtil.readFile(album.indexurl);
						if (bContent != null) {
							byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);

							String strContent;
							try {
								strContent = new String(btBuffers, 0,
										btBuffers.length, "utf-8");
								GenUtil.systemPrint(new StringBuilder().append("strContent=").append(strContent).toString());
								Pattern pattern = Pattern
										.compile(
												"<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>",
												Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
								Matcher matcher = pattern.matcher(strContent);

								while (matcher.find()) {
									iImgs++;
								}
								GenUtil.systemPrint(new StringBuilder().append("iImgs=").append(iImgs).toString());
							}							
							catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						}
					}
				}	
				else if (album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
					strParent = "My saved";
					iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
				}
				holder.tv_txt_cat1.setText(strParent);
				holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");

				
			}
			return convertView;
		}
	}

	/**
	 * Caches the row's four child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
		public TextView tv_txt_cat;
		public TextView tv_txt_cat1;
		public TextView tv_txt_cat2;
	}

	/**
	 * Clears the shown rows first, so pages never mix; albums whose cover file exists are added at
	 * once.
	 */
	private void downAlbum() {
		clearImg();

		bIndownload = false;
		mDataAlbumProc.clear();
		myAdapter.notifyDataSetChanged();

		myHandler.showMyDialog();
		GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList) );
		strRelativePath = getRelativePath(mDataURLList);

		int iTask = 0;
		// Works out the page's inclusive index range clamped to the list end, e.g. page index 2
		// with 12 albums gives 10 to 14, clamped to 10 to 11.
		int iStarts = miPageIndex * NumPerPage;
		int iEnds = iStarts + NumPerPage - 1;
		if (iStarts >= mDataAlbum.size())
			iStarts = mDataAlbum.size() - 1;
		if (iEnds >= mDataAlbum.size())
			iEnds = mDataAlbum.size() - 1;
		
		GenUtil.systemPrintln("iStarts = "+ iStarts);
		GenUtil.systemPrintln("iEnds = "+ iEnds);
		
		for (int iIndex = iStarts; iIndex <= iEnds; iIndex++) {

			Protocals.Album album = mDataAlbum.get(iIndex);
			if (album != null) {
				Object[] arrObjects = getObjectList(album);
				
				String strLocalImgPath = (String) arrObjects[1];

				if (FileUtil.fileExist(strLocalImgPath)) {
					addAdapterData(album.name);
				} else if (!bLocal) {
					// at most three downloads at once, the rest are queued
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
						iTask++;
					}
					else {
						mDataAlbumProc.add(album);
					}
				}
			}

		}

		// The show and dismiss dialog requests are both queued messages, so they run in order
		// after downAlbum returns.
		myHandler.dismissMyDialog();

	}

	/**
	 * Builds the four slots QueryImgTask reads by position: source, local image path, download
	 * thread count as a string, and album name; local albums leave the last two empty.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = album.indexurl;
			arrObjects[1] = album.image;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;
			arrObjects[1] = mPath + strRelativePath + album.image;
			arrObjects[2] = String.valueOf(3);
			arrObjects[3] = album.name;
		}
		GenUtil.systemPrintln("arrObjects[0] = "+ arrObjects[0]);
		GenUtil.systemPrintln("arrObjects[1] = "+ arrObjects[1]);
		GenUtil.systemPrintln("arrObjects[2] = "+ arrObjects[2]);
		GenUtil.systemPrintln("arrObjects[3] = "+ arrObjects[3]);
		return arrObjects;
	}

	/**
	 * Clears both parallel lists; the bitmap list is cleared while holding its own lock.
	 */
	private void clearImg() {
		mDataAlbumName.clear();
		synchronized (mDataImg) {
			for (int i = 0; i < mDataImg.size(); i++) {
				Bitmap bitmap = (Bitmap) mDataImg.get(i);
			}
			mDataImg.clear();
		}
	}

	/**
	 * Returns the last path with the first path's length cut off, e.g. "/a/b.xml" then "/a/b.xml"
	 * gives "", and "" when at most one path is stored.
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size()<=1) {
			return "";
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		strLast = strLast.substring(strFirst.length());

		return strLast;
	}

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
	 * Appends the name and its decoded bitmap together, keeping the two lists index-aligned; a
	 * decode failure adds null, and that row shows no image.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = GetImagePathByName(strImgName);
		if (!bLocal) {
			strImgPath = mPath + strRelativePath + strImgPath;
		}
		GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		myAdapter.notifyDataSetChanged();
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Indexes at or above NumPerPage give null, since mDataImg holds only one page.
	 */
	private Bitmap getElement(int iIndex) {
		GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
		return mDataImg != null && iIndex >= 0 && iIndex < NumPerPage
				&& iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex)
				: null;
	}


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
			m.obj = "" + iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Starts the multi-part download with the thread count from slot 2, then returns while a
		 * separate thread polls progress.
		 */
		protected Object doInBackground(Object[] arrParams) {

			String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
			final int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			multiDownload.start();
			// poll the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					new Date().getTime();
					long lastdata = 0;
					// Polls every 200 ms, posting the percentage, until the download reaches 100
					// or bIndownload is reset by a page change; an interrupt posts what -1.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// The final message carries the album name only when the download finished
					// while still wanted; otherwise a show-dialog message is sent instead.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}
					else {
						m.what = MyHandler.SHOW_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}
	}

	class MyHandler extends Handler {

		private static final int NOTIFY_DATA = 1;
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
		 * Runs on the main thread; only the dialog cases, SHOW_MSG and ad message 20 take action.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case SHOW_DIALOG:
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case SHOW_MSG:

				/* create the Dialog */
				Bundle bundle = msg.getData();
				if (bundle != null) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImageCategory.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(	"Never show", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});

					alertBuilder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					}).show();
					
					
				}
				break;
			case 20:
				doAds(0);
				break;
				
			}
			super.handleMessage(msg);
		}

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
	}

	/**
	 * Back is consumed and asks for quit confirmation; only the Yes button finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() {
		new AlertDialog.Builder(ImageCategory.this)
				.setTitle(getResources().getString(R.string.txt_quit_title))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(	getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ImageCategory.this.finish();
							}
						})
				.setNegativeButton( getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);

		// The delete-album item only shows an explanatory toast, and every item is reported as
		// handled.
		switch (menuItem.getItemId()) {
		case R.id.deletealbum:
			String   msgString = getResources().getString(R.string.txt_deletealbum_msg);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;

		}

		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A RESULT_OK from GridActivity, request code 0, switches the host to tab 1.
		switch (requestCode) {
		case 0:

			switch (resultCode) {
			case RESULT_OK:
				if (MainActivity.tabHost != null) {
					MainActivity.tabHost.setCurrentTab(1);
				}
				break;
			}
			break;

		}

	}
	
	
	/**
	 * Builds a banner with the ad unit id at iIndex, adds it to the adview layout and asks for an
	 * ad; each call adds another banner view.
	 */
	private void doAds(int iIndex) {
		 
		Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
        String sAds = MainActivity.mAdsList.get(iIndex);
         
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, sAds);
        
        LinearLayout layout = (LinearLayout) findViewById(R.id.adview);
        
        // Add the adView to it
        layout.addView(adView);
        
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());        
        
    }
	
}
