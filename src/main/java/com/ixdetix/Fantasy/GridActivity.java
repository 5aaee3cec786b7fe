/*
 * Shows a grid of album thumbnails for one category, taken from a local collection folder or
 * downloaded from the web into a cache folder. showAlbums gets the album list from Protocals and
 * decodes thumbnails already on disk straight into the adapter lists. It starts up to three
 * QueryImgTask downloads and queues the rest in mDataAlbumProc. Each finished download posts
 * NOTIFY_DATA to MyHandler on the main thread, which adds the bitmap and starts the next queued
 * album, so only a few downloads run at once. Tapping a thumbnail opens a viewer, and the viewer's
 * OK result closes this screen as well.
 */
package com.ixdetix.Fantasy;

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

import com.ixdetix.Fantasy.Protocals.Album;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.MultiDownloadNew;
import com.dorveza.util.WifiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
    private static final String TAG = "GridActivity";

    private MyAdapter mAdapter;
    private GridView mGridView;
    private ProgressBar mProgress;
    private RelativeLayout mProgressLayout;
    private TextView mDownloadPercent;

    /**
     * Read by every download monitor thread. Setting it to false makes their polling loops end and
     * report DISMISS_DIALOG instead of NOTIFY_DATA. It is cleared when showAlbums starts over and
     * when a thumbnail is tapped.
     */
    private boolean bIndownload = false;

    /**
     * Decoded thumbnails, one per grid cell, in the same order as mDataAlbumName. An entry is null
     * when decoding failed, and that cell then shows no image.
     */
    private List mDataImg = new ArrayList();
    /**
     * Per-cell flag that says whether the fade-in animation has already run. getView reads it by
     * grid position.
     */
    private List mDataImgSet = new ArrayList();
    /**
     * What each grid cell stands for: the album name for web entries, the full file path for local
     * ones. addAdapterData also checks this list for duplicates.
     */
    private List<String> mDataAlbumName = new ArrayList<String>();
    private List<Album> mDataAlbum = new ArrayList<Album>();
    /**
     * Albums that are still missing and wait for a free download slot. MyHandler takes them from
     * the front, one per finished download.
     */
    private List<Album> mDataAlbumProc = new ArrayList<Album>();
    /**
     * After showAlbums it holds exactly two entries: the root for the source type, then the
     * current URL. getRelativePath uses them to work out the sub-path.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    private String strRelativePath = "";
    private String strWebImgRootURL = "";
    private String strWebImgRootURLOriginal = "";
    private ProgressDialog dialog;
    private Boolean bResume = false;
    private static boolean bPageInterrupt;
    private String strBookMark = "";

    private Boolean bLocal = false;
    private Boolean bSaved = false;

    private MyHandler myHandler = new MyHandler();
    /**
     * Cache root chosen in initData. It is prefixed to every web thumbnail path, so initData must
     * run before showAlbums.
     */
    private static String mPath;

    public static Animation myAnimation;
    private static final int NumPerPage = 100;
    private static final int DIALOG_ADDFAVORITE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullScreen();
        setContentView(R.layout.grid);
        initView();
        initData();

        // The animation is stored in a static field, so all instances share the one loaded last.
        // getView plays it on freshly downloaded thumbnails.
        this.myAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The starting intent must carry extras with "url". If there are no extras, getExtras
        // returns null and this line throws.
        strWebImgRootURL = bundle.getString("url");
        // Kept apart from strWebImgRootURL because onResume reloads the grid from this value.
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark = bundle.getString("bookmark");

        // onResume runs right after onCreate and calls showAlbums again, which clears and rebuilds
        // the lists.
        showAlbums(strWebImgRootURL);
    }

    /**
     * Rebuilds the grid. strURL only chooses what getCategories loads, while the local/web choice
     * and all file paths come from the strWebImgRootURL field. Any exception thrown inside is
     * caught and logged, and the grid keeps whatever was added before it.
     */
    private void showAlbums(String strURL) {
        try {
            mDataAlbum.clear();
            mDataAlbumName.clear();
            mDataAlbumProc.clear();
            clearImg();
            mDataImgSet.clear();
            // Makes monitor threads left over from an earlier load stop, so their late results do
            // not land in the new grid.
            bIndownload = false;

            mDataURLList.clear();
            // The root picked here decides the mode: the collection folder means local and not
            // saved, the image folder means local and saved (saved opens ImgSaveAsActivity), and
            // anything else means web.
            if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/mycollection/") > -1) {
                bLocal = true;
                bSaved = false;
                mDataURLList.add("/sdcard/WPViewernew/mycollection/");
            }else if(strWebImgRootURL.indexOf("/sdcard/WPViewernew/myimage/") > -1) {
                bLocal = true;
                bSaved = true;
                mDataURLList.add("/sdcard/WPViewernew/myimage/");
            }else {
                bLocal = false;
                bSaved = false;
                mDataURLList.add("http://wallpaper-host.example/wallpaperhd/");
            }
            // Example: root "/sdcard/WPViewernew/mycollection/" and URL
            // "/sdcard/WPViewernew/mycollection/cats/" give the relative path "cats/".
            mDataURLList.add(strWebImgRootURL);
            mAdapter.notifyDataSetChanged();

            mDataAlbum = Protocals.getInstance().getCategories(strURL, "http://wallpaper-host.example/wallpaperhd/", "/sdcard/WPViewernew/cache/"); //init the album list.

            GenUtil.systemPrintln("------------> mDataAlbum.size() = " + mDataAlbum.size());

            GenUtil.systemPrintln("------------> mDataImg.size()begin = " + mDataImg.size());

            // An empty list shows a dialog whose OK button finishes the activity.
            if (mDataAlbum.size() == 0) {
                String msgTitle = getResources().getString(R.string.txt_wifi_none_title);
                String msgString = getResources().getString(R.string.txt_no_wifi_data);

                this.showInfoNoWifi(msgTitle, msgString);
            }else {
                new WifiUtil(this);
                Boolean bConn = true;

                // Both this call and dismissMyDialog below only post messages. Because showAlbums
                // runs on the main thread, they are handled after it returns, in order.
                myHandler.showMyDialog();

                GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
                strRelativePath = getRelativePath(mDataURLList);

                int iTask = 0;
                // Only the first 51 albums are looked at. With 30 albums the limit becomes 30.
                int iMaxTmp = 51;
                int iIndex = 0;
                int iDataCount = 0;

                if (mDataAlbum.size() < iMaxTmp){
                    iMaxTmp = mDataAlbum.size();
                }

                for (int m = iIndex; m < iMaxTmp; m++) {
                    Album album = (Album) this.mDataAlbum.get(m);
                    if(album == null)
                        continue;

                    Object objects[] = getObjectList(album);
                    String imgPath = (String) objects[1];

                    // A file already on disk is decoded at once and counted, with no download.
                    if (FileUtil.fileExist(imgPath)) {
                        iDataCount++;
                        if(bLocal)
                            addAdapterDataLocal(imgPath);
                        else
                            addAdapterData(album.name, true);
                        continue;
                    }

                    // A local album whose file is missing is skipped, because local mode never
                    // downloads.
                    if(bLocal) continue;

                    if(!bConn) continue;

                    iDataCount++;
                    // The first three missing albums start downloading now and the others are
                    // queued. Example: 10 missing gives 3 tasks and 7 queued. The 300 ms sleep
                    // pauses the calling thread before each start.
                    if(iTask <= 2) {
                        try {
                            Thread.currentThread().sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bIndownload = true;
                        new QueryImgTask().execute(objects);
                        iTask++;
                    }else {
                        mDataAlbumProc.add(album);
                    }
                }
                myHandler.dismissMyDialog();
                GenUtil.systemPrintln("------------> mDataImg.size() = " + mDataImg.size());

                // iDataCount counts albums that were found or sent to download. It is zero only
                // when every album in range was null or a missing local file.
                if( iDataCount == 0 ){
                    String msgString = getResources().getString(R.string.txt_no_wifi_data);

                    Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }catch(Exception e){
            Log.e(TAG, "showAlbums failed", e);
        }
    }

    /**
     * Builds the download argument array: [0] source URL, [1] target file path, [2] downloader
     * thread count as text, [3] album name sent back when the download finishes. In local mode
     * only [1] is filled. Example: mPath "/sdcard/WPViewernew/cache/", relative "cats/", name
     * "sm_a.jpg" gives "/sdcard/WPViewernew/cache/cats/sm_a.jpg".
     */
    private Object[] getObjectList(Album album){
        Object[] objects = new Object[4];
        if(bLocal){
            objects[0] = "";
            if(bSaved){
                objects[1] = "/sdcard/WPViewernew/myimage/"+album.name;
            }else{
                // Collection files keep the category sub-path, while saved images sit directly in
                // the image folder.
                objects[1] = "/sdcard/WPViewernew/mycollection/"+strRelativePath+album.name;
            }
            objects[2] = "";
            objects[3] = "";
        }else{
            objects[0] = strWebImgRootURL + album.name;
            // Must match the path built in addAdapterData, because that method decodes the file
            // this download writes.
            objects[1] = mPath + strRelativePath + album.name;
            objects[2] = String.valueOf(1);
            objects[3] = album.name;
        }

        GenUtil.systemPrintln("arrObjects[0] = " + objects[0]);
        GenUtil.systemPrintln("arrObjects[1] = " + objects[1]);
        GenUtil.systemPrintln("arrObjects[2] = " + objects[2]);
        return objects;
    }

    /**
     * Empties only the thumbnail list. showAlbums clears the name list separately.
     */
    private void clearImg() {
        for (int i = 0; i < mDataImg.size(); i++) {
            Bitmap img = (Bitmap) mDataImg.get(i);
        }
        this.mDataImg.clear();
    }

    /**
     * Returns the last entry with the first entry's length cut off the front, or "" when there are
     * fewer than two entries. This assumes the last entry starts with the first.
     */
    private String getRelativePath(List<String> URLList) {
        String strImgPath = "";

        if (URLList.size() <= 1) {
            //no relative path
            strImgPath = "";
        } else {
            String strFirst = URLList.get(0);
            String strRelative = URLList.get(URLList.size() - 1);

            strImgPath = strRelative.substring(strFirst.length());
        }

        return strImgPath;
    }

    /**
     * Creates the progress dialog that MyHandler shows and hides. It picks the external cache
     * folder when external storage is mounted and the internal one otherwise.
     */
    private void initData() {
        dialog = new ProgressDialog(this);
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            mPath = "/sdcard/WPViewernew/cache/";
        }else{
            mPath = "/data/WPViewer/cache";
        }
    }

    private void initView() {
        mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
        mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

        mGridView = (GridView) findViewById(R.id.grid);
        mAdapter = new MyAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Only names containing "sm_" open the viewer. The album name passed on is the text
            // after the first "sm_", so "sm_001.jpg" gives "001.jpg".
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                GenUtil.systemPrintln("arg2 = " + position);
                Log.v("newinfo", "setOnItemClickListenerarg2 = " + position);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                String strName = (String) mDataAlbumName.get(position);

                int iStart = strName.indexOf("sm_");

                Log.v("newinfo", "setOnItemClickListener strName = " + strName);

                if (iStart >= 0) {

                    // Stops all running monitor threads. Their downloads then report
                    // DISMISS_DIALOG, so no queued album starts after a tap.
                    bIndownload = false;

                    iStart = iStart + "sm_".length();
                    bundle.putString("album_name", strName.substring(iStart));
                    bundle.putInt("image_pos", position);

                    bundle.putString("base_url", strWebImgRootURL);
                    bundle.putString("bookmark", strBookMark);

                    intent.putExtras(bundle);
                    if(bSaved)
                        intent.setClass(GridActivity.this,ImgSaveAsActivity.class);
                    else
                        intent.setClass(GridActivity.this,ImgActivity.class);
                    // Request code 0 is the one onActivityResult checks for.
                    startActivityForResult(intent, 0);
                }
            }

        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }

        });

    }

    /**
     * Linear search by name that returns the first match, or null when no album has that name.
     */
    public Album getAlbum(String strAlbumName) {
        for (int i = 0; i < mDataAlbum.size(); i++) {
            String strAlbumNameTmp = mDataAlbum.get(i).name;
            if (strAlbumNameTmp.equals(strAlbumName)) {
                return mDataAlbum.get(i);
            }
        }
        return null;
    }

    /**
     * Back finishes the activity, then the key still goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            bReturn = super.onKeyDown(keyCode, event);
        } else
            bReturn = super.onKeyDown(keyCode, event);

        return bReturn;
    }

    /**
     * A viewer that returns RESULT_OK closes this screen too. Except in saved mode, RESULT_OK is
     * passed on to this screen's own caller so it can close in turn.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GenUtil.systemPrintln("GridActivity.requestCode = " + requestCode);
        GenUtil.systemPrintln("GridActivity.resultCode = " + resultCode);

        switch(requestCode) {
            case 0:
                switch(resultCode){
                    case RESULT_OK:
                        if (!bSaved) {
                            Intent i = new Intent();
                            setResult(RESULT_OK, i);
                        }
                        finish();
                        break;
                    default: break;
                }
            default: break;
        }
    }

    /**
     * Serves grid cells from mDataImg through getSize and getElement. An item's id is its
     * position.
     */
    private class MyAdapter extends BaseAdapter {
        public MyAdapter() {
            super();
        }

        public int getCount() {
            return getSize();
        }

        public Object getItem(int index) {
            return getElement(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled cell views through the ViewHolder tag instead of inflating every
            // time.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.grid_img, null);
                holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GenUtil.systemPrintln("getView:pos=" + position);

            // 加载图片
            Bitmap bitmap = getElement(position);
            holder.iv_img_cat.setImageBitmap(bitmap);

            // A thumbnail whose flag is false plays the animation once and is then marked true.
            // Downloaded thumbnails are added with false, while cached and local ones start as
            // true and never animate.
            if (bitmap != null) {
                Boolean bSet = (Boolean)mDataImgSet.get(position);
                if(!bSet && position < mDataImgSet.size())
                {
                    holder.iv_img_cat.startAnimation(myAnimation);
                    mDataImgSet.set(position, true);
                }
            }

            return convertView;
        }
    }

    public final class ViewHolder {
        public ImageView iv_img_cat;
    }

    private int getSize() {
        return mDataImg != null ? mDataImg.size() : 0;
    }

    /**
     * Returns null for any position outside mDataImg instead of throwing.
     */
    private Bitmap getElement(int pos) {
        GenUtil.systemPrintln("-----getElement:" + pos + ", mDataImg.size=" + mDataImg.size() + " " + mDataImgSet.size());
        Bitmap result = null;

        if (mDataImg != null && pos >= 0 && pos < mDataImg.size())
            result = (Bitmap) mDataImg.get(pos);

        return result;
    }

    /**
     * Returns the image field of the first album with that name, or "" when none matches.
     */
    private String GetImagePathByName(String strName) {
        for (int i = 0; i < mDataAlbum.size(); i++) {
            Album album = mDataAlbum.get(i);
            if (album.name.equals(strName)) {
                return album.image;
            }
        }

        return "";
    }

    class AlbumInfo {
        Bitmap mThumbnail;
        Album mAlbum;
        int tag = -1;
    }

    /**
     * Adds one web thumbnail. It returns false and adds nothing if the name is already present,
     * and in that case MyHandler does not start the next queued download. set is true for files
     * that were already cached and false for fresh downloads.
     */
    private Boolean addAdapterData(String strName, Boolean set) {
        for (int i = 0; i < mDataAlbumName.size(); i++) {
            String strTmp = mDataAlbumName.get(i);
            if (strTmp.equals(strName)) {
                return false;
            }
        }

        mDataAlbumName.add(strName);
        mDataImgSet.add(set);

        String strImgPath = strName;
        strImgPath = mPath + strRelativePath + strImgPath;
        GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);

        // decodeFile gives null for a missing or unreadable file. The null is still added so the
        // two lists keep the same positions.
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);

        mAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Local variant: no duplicate check, the name list gets the full path, and the cell never
     * animates.
     */
    private void addAdapterDataLocal(String strImgPath) {
        this.mDataImgSet.add(true);

        mDataAlbumName.add(strImgPath);

        GenUtil.systemPrintln("addAdapterDataLocal: strImgPath = " + strImgPath);

        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * doInBackground only starts the downloader and a monitor thread, then returns at once.
     * Completion is reported by the monitor's messages, not by the task's result.
     */
    class QueryImgTask extends AsyncTask<Object, Integer, Object> {
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String strtxt) {
            myHandler.sendEmptyMessage(1);
        }

        protected void onProgressUpdate(int iPercent) {
            Message m = new Message();
            m.what = 6;
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);

        }

        protected Object doInBackground(Object[] params) {
            String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
            // params[2] is the downloader thread count, given as text by getObjectList.
            int startThread = Integer.parseInt((String)params[2]);

            System.out.println((String)params[0]);
            System.out.println((String)params[1]);
            System.out.println(bookFolderTMP);

            final String strAlbumImage = (String) params[3];

            final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
            (String)params[0],
            (String)params[1],
            bookFolderTMP);

            multiDownload.start();

            // Polls the downloader every 200 ms until it reports 100 percent or bIndownload is
            // cleared.
            Thread tdDownload = new Thread(new Runnable() {
                public void run() {
                    Date date = new Date();
                    long lasttime = date.getTime();
                    long lastdata = 0;
                    long currData;
                    while (multiDownload.getPercntInt() < 100 && bIndownload == true) {
                        try {
                            Thread.sleep(200);

                            date = new Date();
                            long currtime = date.getTime();
                            currData = multiDownload.getFileDownloadTotal();

                            if (currData != lastdata) {
                                lastdata = currData;
                            }
                            Message m = new Message();
                            m.obj =  "" + multiDownload.getPercntInt();
                            // Posts the percent as SHOW_PROGRESSBAR, and handleMessage takes no
                            // action for that code.
                            m.what = 2;
                            myHandler.sendMessage(m);

                        } catch (InterruptedException e) {
                            Message m = new Message();
                            m.what = -1;
                            myHandler.sendMessage(m);
                        }
                    }
                    Message m = new Message();

                    // Success only when the download reached 100 and the flag is still set; that
                    // sends NOTIFY_DATA with the album name. Example: if the flag is cleared at 60
                    // percent, DISMISS_DIALOG is sent instead.
                    if(multiDownload.getPercntInt() == 100 && bIndownload == true){
                        m.obj = strAlbumImage;
                        m.what = 1;
                    }else{
                        m.what = 7;
                    }

                    myHandler.sendMessage(m);
                }
            });

            tdDownload.start();

            return true;
        }
    }

    /**
     * Built as a field while the activity is constructed on the main thread, so the messages that
     * monitor threads post are handled there and may touch views and lists.
     */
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

        private void notifyDataSetChanged() {
            Message msg = new Message();
            msg.what = NOTIFY_DATA;

            sendMessage(msg);
        }

        private void dismissMyDialog() {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        private void showMyDialog() {
            sendEmptyMessage(SHOW_DIALOG);
        }

        public void handleMessage(Message msg) {
            // msg.obj is cast to String for every code, so any message sent here must carry a
            // String or null.
            String strName = (String) msg.obj;
            Log.v("handleMessage", "" + msg.what + " " + strName);
            switch (msg.what) {
                case NOTIFY_DATA:
                    if( dialog != null )
                        dialog.dismiss();

                    strName = (String) msg.obj;
                    // false lets getView animate the new thumbnail once.
                    Boolean bTmp = addAdapterData(strName, false);

                    // Each successful add starts exactly one queued album. This chain keeps the
                    // number of parallel downloads at the three started in showAlbums.
                    if(mDataAlbumProc.size()>0 && bTmp){
                        QueryImgTask qit = new QueryImgTask();
                        Album album = mDataAlbumProc.get(0);
                        qit.execute(getObjectList(album));
                        mDataAlbumProc.remove(0);
                    }
                    break;
                case SET_PAGEINFO:
                    break;
                case SHOW_PROGRESSBAR:
                    break;
                case SHOW_DOWNLOAD_PERCENT:
                    break;
                case SHOW_DIALOG:
                    if (dialog != null) {
                        dialog.setMessage("Loading...");
                        dialog.show();
                    }
                    break;
                case DISMISS_DIALOG:
                    if( dialog != null )
                        dialog.dismiss();
                    break;
                // Reads the text under INFO from the message bundle. Nothing in this class sends
                // this code, and both buttons only close the dialog.
                case SHOW_MSG:
                    Bundle bRecevie = msg.getData();
                    if(bRecevie != null) {

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
                                .setTitle("Message:")
                                .setIcon(R.drawable.toast_warnning);

                        alertBuilder.setMessage(bRecevie.getString(this.INFO))
                                .setPositiveButton("Never show", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.grid_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case R.id.savegrid:
                String msgString;

                // Saves only when a bookmark was passed in. A missing or empty one shows the
                // "already exists" text.
                if(strBookMark != null && ! strBookMark.equals("")) {
                    if(setBookMark()){
                        msgString = getResources().getString(R.string.txt_album_save);
                    }else{
                        msgString = getResources().getString(R.string.txt_album_save_exist);
                    }
                }else{
                    msgString = getResources().getString(R.string.txt_album_save_exist);
                }


                Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                toast.show();
                break;
        }

        // Reports every menu item as handled.
        return true;
    }

    /**
     * Adds strBookMark to bookmark.xml in the collection folder and returns whatever
     * BookMarkUtil.add reports.
     */
    public boolean setBookMark()
    {
        String localpath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
        String relativepath = "bookmark";

        BookMarkUtil bUtil = new BookMarkUtil(localpath,relativepath);

        return bUtil.add(strBookMark);
    }

    /**
     * The dialog's OK button finishes the activity, leaving the screen.
     */
    public void showInfoNoWifi(String msgTitle, String msgString){
        new AlertDialog.Builder(this)
                .setTitle(msgTitle)
                .setMessage(msgString)
                .setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        GenUtil.systemPrintln("-------------- OnResume called !");
        // Reloads from the original URL every time the screen comes back to the front, for example
        // when returning from the viewer.
        showAlbums(strWebImgRootURLOriginal);

        super.onResume();
    }

}
