/*
 * Shows a grid of thumbnail images for one album folder, taken either from the local collection or
 * saved-image folders or downloaded from a remote root into a cache folder. onCreate and onResume
 * both call showAlbums, which resets the shared lists, picks local or remote mode from the root
 * URL, fetches the album list through Protocals, and for each entry either shows an existing file
 * at once or starts a QueryImgTask download. Download monitors report back through MyHandler,
 * which adds each finished image to the grid and starts the next queued download. The lists
 * mDataAlbumName, mDataImg and mDataImgSet grow together, index by index, and back MyAdapter.
 * Tapping a thumbnail opens a detail screen, and an OK result from it closes this grid.
 */
package com.ixdetix.butterfly;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity
  extends BaseImgActivity
{
  private static final int DIALOG_ADDFAVORITE = 0;
  private static final int NumPerPage = 100;
  private static final String TAG = "GridActivity";
  private static boolean bPageInterrupt;
  /**
   * Loaded in onCreate and shared by MyAdapter, which plays it once per thumbnail the first time
   * that thumbnail is drawn.
   */
  public static Animation myAnimation;
  /**
   * Cache root chosen by initData; local paths for remote images are mPath + strRelativePath +
   * album name.
   */
  private static String mPath;
  private ProgressDialog dialog;
  private MyAdapter mAdapter;
  /**
   * Albums waiting to be downloaded because three downloads were already started; MyHandler takes
   * one from the front each time a download finishes.
   */
  private List<Protocals.Album> mDataAlbumProc = new ArrayList();
  /**
   * Decoded thumbnails at the same index as their name in mDataAlbumName; an entry is null when
   * BitmapFactory.decodeFile could not decode the file.
   */
  private List mDataImg = new ArrayList();
  /**
   * Per-position flag telling whether the thumbnail was already shown: true for files found on
   * disk, false for fresh downloads so that they animate once.
   */
  private List mDataImgSet = new ArrayList();
  private TextView mDownloadPercent;
  private GridView mGridView;
  private ProgressBar mProgress;
  private RelativeLayout mProgressLayout;
  private MyHandler myHandler = new MyHandler();
  /**
   * True when the root URL names one of the local folders; in that mode nothing is downloaded and
   * paths point straight into those folders.
   */
  private Boolean bLocal = Boolean.valueOf(false);
  /**
   * Polled by every download monitor thread; showAlbums, a thumbnail tap and onDestroy set it
   * false, which makes running monitors stop and send the dismiss message instead of an image.
   */
  private volatile boolean bIndownload = false;
  private Boolean bResume = Boolean.valueOf(false);
  /**
   * Set for the saved-image folder; it changes the local path in getObjectList and the activity
   * opened on a tap.
   */
  private Boolean bSaved = Boolean.valueOf(false);
  private String strBookMark = "";
  /**
   * Tail of the root URL after the base prefix, computed by getRelativePath in showAlbums.
   */
  private String strRelativePath = "";
  private String strWebImgRootURL = "";
  /**
   * Copy of the URL from the intent, which onResume reloads each time.
   */
  private String strWebImgRootURLOriginal = "";
  private List<String> mDataAlbumName = new ArrayList();
  private List<Protocals.Album> mDataAlbum = new ArrayList();
  /**
   * Holds exactly two entries after showAlbums: the base prefix for the mode, then the full root
   * URL.
   */
  private List<String> mDataURLList = new ArrayList();
  
  /*
   * Builds the download task parameters for an album:
   * [0] remote URL, [1] local file path, [2] thread count, [3] image name.
   */
  private Object[] getObjectList(Protocals.Album album)
  {
    Object[] arrObjects = new Object[4];
    // Local mode needs only the file path; the URL, thread count and name stay empty because
    // nothing is downloaded.
    if (bLocal.booleanValue())
    {
      arrObjects[0] = "";
      if (bSaved.booleanValue()) {
        arrObjects[1] = ("/sdcard/WPViewernew/myimage/" + album.name);
      } else {
        arrObjects[1] = ("/sdcard/WPViewernew/mycollection/" + strRelativePath + album.name);
      }
      arrObjects[2] = "";
      arrObjects[3] = "";
    }
    else
    {
      arrObjects[0] = (strWebImgRootURL + album.name);
      // For example, with mPath "/sdcard/WPViewernew/cache/", strRelativePath "cats/" and name
      // "sm_1.jpg", the download goes to "/sdcard/WPViewernew/cache/cats/sm_1.jpg".
      arrObjects[1] = (mPath + strRelativePath + album.name);
      // Each download uses a single thread; doInBackground parses this string back into an int.
      arrObjects[2] = String.valueOf(1);
      arrObjects[3] = album.name;
    }
    GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
    GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
    GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
    return arrObjects;
  }
  
  /**
   * Linear search over mDataAlbum; returns the image field of the first album with that exact
   * name, or an empty string when none matches.
   */
  private String GetImagePathByName(String strImgName)
  {
    for (int i = 0; i < mDataAlbum.size(); i++)
    {
      Protocals.Album album = (Protocals.Album)mDataAlbum.get(i);
      if (album.name.equals(strImgName)) {
        return album.image;
      }
    }
    return "";
  }
  
  // Tells whether the file named by strPrefix + strName lies in the folder that strPrefix designates.
  private static boolean isInsideFolder(String strPrefix, String strName)
  {
    try
    {
      // Appending "x" and taking the parent gives the directory part of the prefix: "/a/cats/"
      // yields "/a/cats", while "/a/cats" yields "/a".
      File base = new File(strPrefix + "x").getAbsoluteFile().getParentFile();
      String basePath = base.getCanonicalPath();
      // The trailing separator keeps a sibling such as "/a/cats2/..." from passing the startsWith
      // test for the base "/a/cats".
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      // Canonical form resolves ".." and links, so a name such as "../x" ends up outside the base
      // and the method returns false.
      String targetPath = new File(strPrefix + strName).getCanonicalPath();
      return targetPath.startsWith(basePath);
    }
    catch (IOException e)
    {
      // Any failure to resolve a path counts as outside, so showAlbums skips that album.
      return false;
    }
  }
  
  // Returns the part of the last URL that follows the first (root) URL.
  private String getRelativePath(List<String> mURLList)
  {
    if (mURLList.size() > 1)
    {
      String strFirst = (String)mURLList.get(0);
      String strLast = (String)mURLList.get(mURLList.size() - 1);
      // Assumes the last URL starts with the first; "/sdcard/WPViewernew/mycollection/" and
      // "/sdcard/WPViewernew/mycollection/cats/" give "cats/". If the last URL is shorter,
      // substring throws and the catch in showAlbums ends the load.
      String diffURL = strLast.substring(strFirst.length());
      return diffURL;
    }
    return "";
  }
  
  /**
   * Empties the bitmap list; it must be cleared together with mDataAlbumName and mDataImgSet so
   * that all three stay the same length.
   */
  private void clearImg()
  {
    for (int i = 0; i < mDataImg.size(); i++)
    {
      Bitmap bitmap = (Bitmap)mDataImg.get(i);
    }
    mDataImg.clear();
  }
  
  /**
   * Linear search by exact name; returns the first match when names repeat, or null when there is
   * none.
   */
  public Protocals.Album getAlbum(String strAlbumName)
  {
    int i = 0;
    for (i = 0; i < mDataAlbum.size(); i++)
    {
      String strAlbumNameTmp = ((Protocals.Album)mDataAlbum.get(i)).name;
      if (strAlbumNameTmp.equals(strAlbumName)) {
        return (Protocals.Album)mDataAlbum.get(i);
      }
    }
    return null;
  }
  
  private void initData()
  {
    dialog = new ProgressDialog(this);
    
    String sdCardExist = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED. mPath is static, so every instance of
    // this activity shares the choice made last.
    if (sdCardExist.equals("mounted")) {
      mPath = "/sdcard/WPViewernew/cache/";
    } else {
      mPath = "/data/WPViewer/cache";
    }
  }
  
  private void initView()
  {
    mProgressLayout = ((RelativeLayout)findViewById(R.id.progress_layout));
    mProgress = ((ProgressBar)findViewById(R.id.img_progressbar));
    mDownloadPercent = ((TextView)findViewById(R.id.txt_progress));
    mGridView = ((GridView)findViewById(R.id.grid));
    mAdapter = new MyAdapter();
    mGridView.setAdapter(mAdapter);
    // Only names containing "sm_" open a detail screen; the text after the first "sm_" is passed
    // on, so "sm_rose.jpg" becomes "rose.jpg".
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        GenUtil.systemPrintln("arg2 = " + position);
        Log.v("newinfo", "setOnItemClickListenerarg2 = " + position);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        
        String strName = (String)mDataAlbumName.get(position);
        int iStart = strName.indexOf("sm_");
        Log.v("newinfo", "setOnItemClickListener strName = " + strName);
        if (iStart >= 0)
        {
          // Clearing the flag stops every running download monitor before the detail screen opens.
          bIndownload = false;
          iStart += "sm_".length();
          
          bundle.putString("album_name", strName.substring(iStart));
          bundle.putInt("image_pos", position);
          bundle.putString("base_url", strWebImgRootURL);
          bundle.putString("bookmark", strBookMark);
          intent.putExtras(bundle);
          if (bSaved.booleanValue()) {
            intent.setClass(GridActivity.this, ImgSaveAsActivity.class);
          } else {
            intent.setClass(GridActivity.this, ImgActivity.class);
          }
          // Request code 0 is what onActivityResult checks for.
          startActivityForResult(intent, 0);
        }
      }
    });
    // Returning true consumes long presses, so they neither open the image nor reach other
    // handlers.
    mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        return true;
      }
    });
  }
  
  /**
   * Returns false and changes nothing when the name is already listed; otherwise it appends to the
   * name, flag and bitmap lists in that order and refreshes the grid. MyHandler starts a queued
   * download whatever the result.
   */
  private Boolean addAdapterData(String strImgName, Boolean bSet)
  {
    for (int i = 0; i < mDataAlbumName.size(); i++)
    {
      String strTmp = (String)mDataAlbumName.get(i);
      if (strTmp.equals(strImgName)) {
        return Boolean.valueOf(false);
      }
    }
    mDataAlbumName.add(strImgName);
    mDataImgSet.add(bSet);
    
    String strImgPath = strImgName;
    // Rebuilds the same cache path that getObjectList gave as the download target, so the file
    // that was just written is decoded here.
    strImgPath = mPath + strRelativePath + strImgPath;
    
    GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
    Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
    
    mDataImg.add(pngBM);
    
    mAdapter.notifyDataSetChanged();
    return Boolean.valueOf(true);
  }
  
  /**
   * Unlike addAdapterData, this has no duplicate check and stores the full file path as the name,
   * so the "sm_" search on a tap runs over the whole path.
   */
  private void addAdapterDataLocal(String strImgPath)
  {
    mDataImgSet.add(Boolean.valueOf(true));
    mDataAlbumName.add(strImgPath);
    
    GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);
    Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
    mDataImg.add(pngBM);
    
    mAdapter.notifyDataSetChanged();
  }
  
  /**
   * Starts the first album waiting in mDataAlbumProc, if any, in a freed download slot.
   */
  private void startQueuedAlbum()
  {
    if (mDataAlbumProc.size() > 0)
    {
      QueryImgTask qit = new QueryImgTask();
      Protocals.Album album = (Protocals.Album)mDataAlbumProc.get(0);
      qit.execute(getObjectList(album));
      mDataAlbumProc.remove(0);
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
    GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);
    switch (requestCode)
    {
    case 0: 
      // -1 is RESULT_OK. Outside the saved-image mode it passes OK on to this screen's caller with
      // an empty intent; any other result leaves the grid open.
      switch (resultCode)
      {
      case -1: 
        if (!bSaved.booleanValue())
        {
          Intent intent = new Intent();
          setResult(-1, intent);
        }
        finish();
        break;
      }
      break;
    }
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.grid_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // 4 is KEYCODE_BACK; the activity finishes and the key still goes to the superclass.
    if (keyCode == 4)
    {
      if (keyCode == 4) {
        finish();
      }
      return super.onKeyDown(keyCode, event);
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    super.onOptionsItemSelected(item);
    switch (item.getItemId())
    {
    case R.id.savegrid: 
      String msgString;
      // A null or empty bookmark skips saving and shows the same "already saved" text as a failed
      // add.
      if ((strBookMark != null) && (!strBookMark.equals("")))
      {
        if (setBookMark()) {
          msgString = getResources().getString(R.string.txt_album_save);
        } else {
          msgString = getResources().getString(R.string.txt_album_save_exist);
        }
      }
      else
      {
        msgString = getResources().getString(R.string.txt_album_save_exist);
      }
      // Duration 1 is Toast.LENGTH_LONG. The method returns true for every item, handled or not.
      Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
      toast.show();
      break;
    }
    return true;
  }
  
  public boolean setBookMark()
  {
    BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
    // The caller picks its message from this result: true shows the "saved" text, false the
    // "already saved" text.
    return bUtil.add(strBookMark);
  }
  
  private void showAlbums(String strURL)
  {
    try
    {
      // Every list is emptied first so that the grid's indexes start again from zero and the
      // parallel lists stay in step.
      mDataAlbum.clear();
      mDataAlbumName.clear();
      mDataAlbumProc.clear();
      mDataImgSet.clear();
      clearImg();
      
      // Makes monitors from an earlier load stop, so their late results are not added to this
      // load.
      bIndownload = false;
      mDataURLList.clear();
      // The mode comes from a substring test on the root URL, and the matching base prefix becomes
      // the first entry of mDataURLList.
      if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
      {
        bLocal = Boolean.valueOf(true);
        bSaved = Boolean.valueOf(false);
        mDataURLList.add("/sdcard/WPViewernew/mycollection/");
      }
      else if (strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1)
      {
        bLocal = Boolean.valueOf(true);
        bSaved = Boolean.valueOf(true);
        mDataURLList.add("/sdcard/WPViewernew/myimage/");
      }
      else
      {
        bLocal = Boolean.valueOf(false);
        bSaved = Boolean.valueOf(false);
        mDataURLList.add("http://www.wallhost.example/wallpaperhd/");
      }
      mDataURLList.add(strWebImgRootURL);
      
      mAdapter.notifyDataSetChanged();
      
      // The list comes from strURL, which is the original intent URL in both calls to this method.
      mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://www.wallhost.example/wallpaperhd/", "/sdcard/WPViewernew/cache/");
      
      GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());
      GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());
      // An empty list shows a dialog whose button closes the activity.
      if (mDataAlbum.size() == 0)
      {
        String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
        String msgString = getResources().getString(R.string.txt_no_wifi_data);
        showInfoNoWifi(msgTitle, msgString);
      }
      else
      {
        WifiUtil wifiUtil = new WifiUtil(this);
        Boolean bConn = Boolean.valueOf(true);
        
        myHandler.showMyDialog();
        String diffURL = getRelativePath(mDataURLList);
        GenUtil.systemPrintln("getRelativePath = " + diffURL);
        strRelativePath = getRelativePath(mDataURLList);
        
        int iTask = 0;
        // Only the first 51 albums are handled: 80 albums give iMax 51, and 20 albums give 20.
        int iMax = 51;
        int iIndex = 0;
        int iDataCount = 0;
        if (mDataAlbum.size() < iMax) {
          iMax = mDataAlbum.size();
        }
        for (iIndex = 0; iIndex < iMax; iIndex++)
        {
          Protocals.Album album = (Protocals.Album)mDataAlbum.get(iIndex);
          // In remote mode a name must resolve inside the cache folder, or the album is skipped
          // without counting.
          if ((album != null) && (album.name != null) && (bLocal.booleanValue() || isInsideFolder(mPath + strRelativePath, album.name)))
          {
            Object[] arrObjects = getObjectList(album);
            String strLocalImgPath = (String)arrObjects[1];
            // A file already on disk is shown at once, flagged true so that it does not animate.
            if (FileUtil.fileExist(strLocalImgPath))
            {
              iDataCount++;
              if (bLocal.booleanValue()) {
                addAdapterDataLocal(strLocalImgPath);
              } else {
                addAdapterData(album.name, Boolean.valueOf(true));
              }
            }
            else if ((!bLocal.booleanValue()) && (bConn.booleanValue()))
            {
              // A missing remote image counts as data even though it appears only after its
              // download finishes.
              iDataCount++;
              // At most three downloads start at once; the rest are queued.
              if (iTask <= 2)
              {
                try
                {
                  Thread.currentThread();
                  Thread.sleep(300L);
                }
                catch (InterruptedException e)
                {
                  e.printStackTrace();
                }
                bIndownload = true;
                new QueryImgTask().execute(arrObjects);
                iTask++;
              }
              else
              {
                mDataAlbumProc.add(album);
              }
            }
          }
        }
        myHandler.dismissMyDialog();
        GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());
        // A zero count means no album had a file on disk or a download started, so only a toast is
        // shown.
        if (iDataCount == 0)
        {
          String msgString = getResources().getString(R.string.txt_no_wifi_data);
          Toast toast = Toast.makeText(getApplicationContext(), msgString, 1);
          toast.show();
        }
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "showAlbums failed", e);
      myHandler.dismissMyDialog();
    }
  }
  
  public void showInfoNoWifi(String msgTitle, String msgString)
  {
    // The only button closes this activity, so an empty album list ends the screen.
    new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString).setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface arg0, int arg1)
      {
        finish();
      }
    }).show();
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    fullScreen();
    setContentView(R.layout.grid);
    // initView must run first because it creates mAdapter, which showAlbums refreshes; initData
    // sets mPath, which the paths depend on.
    initView();
    initData();
    
    myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
    
    Intent intent = getIntent();
    // The intent must carry extras with "url"; "bookmark" may be absent, and the menu handler
    // checks for null.
    Bundle extras = intent.getExtras();
    strWebImgRootURL = extras.getString("url");
    strWebImgRootURLOriginal = strWebImgRootURL;
    strBookMark = extras.getString("bookmark");
    showAlbums(strWebImgRootURL);
  }
  
  public void onResume()
  {
    GenUtil.systemPrintln("-------------- OnResume called !");
    // Android calls onResume after onCreate, so the first display loads the album list twice; this
    // second pass clears and rebuilds everything.
    showAlbums(strWebImgRootURLOriginal);
    super.onResume();
  }
  
  protected void onDestroy()
  {
    // Ends the download monitors.
    bIndownload = false;
    super.onDestroy();
  }
  
  private int getSize()
  {
    // The adapter's item count is the number of bitmaps, which equals the number of names because
    // both lists grow together.
    return mDataImg == null ? 0 : mDataImg.size();
  }
  
  private Bitmap getElement(int iIndex)
  {
    GenUtil.systemPrintln("-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
    // An index out of range gives null, which getView shows as an empty cell.
    if ((mDataImg == null) || (iIndex < 0) || (iIndex >= mDataImg.size())) {
      return null;
    }
    return (Bitmap)mDataImg.get(iIndex);
  }
  
  /**
   * Pairs a thumbnail with its album; tag starts at -1.
   */
  class AlbumInfo
  {
    Bitmap mThumbnail;
    Protocals.Album mAlbum;
    int tag = -1;
    
    public AlbumInfo() {}
  }
  
  class MyAdapter
    extends BaseAdapter
  {
    public MyAdapter() {}
    
    public int getCount()
    {
      return getSize();
    }
    
    public Object getItem(int iIndex)
    {
      return getElement(iIndex);
    }
    
    public long getItemId(int position)
    {
      return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
      GridActivity.ViewHolder holder;
      // Recycled cells keep their ImageView in a ViewHolder tag, so each cell's layout is inflated
      // only once.
      if (convertView == null)
      {
        holder = new GridActivity.ViewHolder();
        convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
        holder.iv_img_cat = ((ImageView)convertView.findViewById(R.id.grid_img));
        convertView.setTag(holder);
      }
      else
      {
        holder = (GridActivity.ViewHolder)convertView.getTag();
      }
      GenUtil.systemPrintln("getView:pos=" + position);
      
      Bitmap bitmap = getElement(position);
      
      holder.iv_img_cat.setImageBitmap(bitmap);
      if (bitmap != null)
      {
        // Animate each image only the first time it is shown.
        Boolean b = (Boolean)mDataImgSet.get(position);
        if ((!b.booleanValue()) && (position < mDataImgSet.size()))
        {
          holder.iv_img_cat.startAnimation(GridActivity.myAnimation);
          // Marking the position true keeps scrolling and later redraws from replaying the
          // animation.
          mDataImgSet.set(position, Boolean.valueOf(true));
        }
      }
      return convertView;
    }
  }
  
  class MyHandler
    extends Handler
  {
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
    
    MyHandler() {}
    
    private void notifyDataSetChanged()
    {
      Message localMessage = new Message();
      localMessage.what = 1;
      sendMessage(localMessage);
    }
    
    private void dismissMyDialog()
    {
      sendEmptyMessage(7);
    }
    
    private void showMyDialog()
    {
      sendEmptyMessage(6);
    }
    
    /**
     * Runs on the thread that created the handler, the activity's main thread, so background
     * monitors change the lists and views only through these messages.
     */
    public void handleMessage(Message msg)
    {
      String strImgName1 = (String)msg.obj;
      Log.v("handleMessage", msg.what + " " + strImgName1);
      switch (msg.what)
      {
      case 1: 
        if (dialog != null) {
          dialog.dismiss();
        }
        String strImgName = (String)msg.obj;
        // When a download finishes and albums wait in the queue, the front album is downloaded next,
        // so at most three downloads run at once until the queue is empty.
        Boolean bTmp = addAdapterData(strImgName, Boolean.valueOf(false));
        // Start the next queued download once one has finished.
        startQueuedAlbum();
        break;
      case 6: 
        if (dialog != null)
        {
          dialog.setMessage("Loading...");
          dialog.show();
        }
        break;
      case 7: 
        if (dialog != null) {
          dialog.dismiss();
        }
        // arg1 1 comes from a failed download, whose slot goes to the next queued album.
        if (msg.arg1 == 1) {
          startQueuedAlbum();
        }
        break;
      case 8: 
        Bundle bundle = msg.getData();
        if (bundle != null)
        {
          // Shows the text under "info" in the message bundle; both buttons only close the dialog.
          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
          
          alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
          
          alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which) {}
          });
          alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which) {}
          }).show();
        }
        break;
      }
      super.handleMessage(msg);
    }
  }
  
  class QueryImgTask
    extends AsyncTask
  {
    QueryImgTask() {}
    
    protected void onCancelled()
    {
      super.onCancelled();
    }
    
    protected void onPreExecute()
    {
      super.onPreExecute();
    }
    
    protected void onPostExecute(String strtxt)
    {
      myHandler.sendEmptyMessage(1);
    }
    
    protected void onProgressUpdate(int iPercent)
    {
      Message m = new Message();
      m.what = 6;
      m.obj = (iPercent + "%");
      myHandler.sendMessageDelayed(m, 0L);
    }
    
    /**
     * params follows the getObjectList layout: URL, target path, thread count as text, and image
     * name. The method returns right after starting the monitor thread, so the task completes
     * before the download does.
     */
    protected Object doInBackground(Object[] params)
    {
      String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
      
      int startThread = Integer.parseInt((String)params[2]);
      
      System.out.println((String)params[0]);
      System.out.println((String)params[1]);
      System.out.println(bookFolderTMP);
      
      final String strAlbumImage = (String)params[3];
      
      final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolderTMP);
      multiDownload.start();
      // Polls the download progress until it completes, fails or downloading is stopped.
      Thread tdDownload = new Thread(new Runnable()
      {
        public void run()
        {
          long currData = 0L;long lastdata = 0L;long lastTime = new Date().getTime();
          // Checks every 200 ms and stops when the download reaches 100 percent, bIndownload is
          // cleared or the download has ended short of it.
          while ((multiDownload.getPercntInt() < 100) && (bIndownload) && (multiDownload.isAlive())) {
            try
            {
              Thread.sleep(200L);
              currData = multiDownload.getFileDownloadTotal();
              
              long thisTime = new Date().getTime();
              if (currData != lastdata)
              {
                lastdata = currData;
                
                lastTime = thisTime;
              }
              Message m = new Message();
              m.obj = ("" + multiDownload.getPercntInt());
              m.what = 2;
              myHandler.sendMessage(m);
            }
            catch (InterruptedException e)
            {
              Message m = new Message();
              m.what = -1;
              myHandler.sendMessage(m);
            }
          }
          Message m = new Message();
          // A complete download sends message 1 with the image name so MyHandler adds it to the
          // grid; a stopped one sends 7, which dismisses the dialog. A failed one, with bIndownload
          // still set, sends 7 with arg1 1 so MyHandler starts the next queued album in its place.
          if ((multiDownload.getPercntInt() == 100) && (bIndownload))
          {
            m.obj = strAlbumImage;
            m.what = 1;
          }
          else
          {
            m.what = 7;
            if (bIndownload) {
              m.arg1 = 1;
            }
          }
          myHandler.sendMessage(m);
        }
      });
      tdDownload.start();
      return Boolean.valueOf(true);
    }
  }
  
  /**
   * Keeps a cell's ImageView so getView can reuse it without looking it up again.
   */
  public final class ViewHolder
  {
    public ImageView iv_img_cat;
    
    public ViewHolder() {}
  }
}
