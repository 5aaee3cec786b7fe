/*
 * Sets up the app's main tabbed screen once external storage is confirmed mounted. On first run it
 * creates the image folder and a "My saved" bookmark; on each launch it seeds a cover image and
 * copies packaged wallpapers, listed in an encrypted asset index, into a per-app collection folder
 * that is then bookmarked. It also starts a background task that downloads an ad list into the
 * static mAdsList. strAdsPath must be set in onCreate before that task starts, since the task
 * reads it. The options menu adds a launcher shortcut or shares the app by SMS, email chooser or
 * browser.
 */
package com.ixdetix.crazyRacer;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.dorveza.util.AssetUtil;
import com.dorveza.util.BookMarkUtil;
import com.dorveza.util.Download;
import com.dorveza.util.FileMatch;
import com.dorveza.util.FileUtil;
import com.dorveza.util.GenUtil;
import com.dorveza.util.WifiUtil;
import com.dorveza.util.XMEnDecrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity {

    /**
     * Rebuilt by readAds on the background task's thread: cleared, then filled with every line of
     * the downloaded ad file after its first.
     */
    public static ArrayList<String> mAdsList = new ArrayList<String>();
    /**
     * Remote ad list fetched by DoAsync through getWebFile.
     */
    public static String strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
    /**
     * Empty until onCreate assigns it, which happens before DoAsync is executed; the task would
     * otherwise get an empty destination path.
     */
    public static String strAdsPath = "";

    private int iNowTab = 0;
    private int iPreTab = 0;
    /**
     * Assigned in initTab; stays null when onCreate returns early because storage is missing.
     */
    public static TabHost tabHost = null;
    /**
     * Keeps the no-network alert to at most one showing per activity instance.
     */
    private boolean bWarning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every path this activity uses is on the sdcard, so without mounted storage it shows a
        // dialog whose OK button finishes the activity and skips all other setup.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(
                            getResources().getText(R.string.txt_wifi_none_title))
                    .setIcon(R.drawable.toast_warnning);
            // The message is read from the saved-state bundle's "nosdcard" key; on a fresh launch
            // the bundle is null, so the dialog shows no message.
            alertBuilder = alertBuilder.setMessage(savedInstanceState == null ? null
                    : savedInstanceState.getString("nosdcard"));
            alertBuilder.setPositiveButton(R.string.btn_ok,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    }).show();
            // The framework requires super.onCreate to be called even on this early-exit path.
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        // Full screen and no title are requested before initTab inflates content, because a window
        // feature must be requested before content is added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String strImageFolder = "/sdcard/WPViewernew/myimage/";
        strAdsPath = "/sdcard/WPViewernew//ads.txt";
        
        // A missing image folder marks a first run: the folder is created and one "My saved"
        // bookmark is added, with fields joined by "|||" as label, index xml path and cover image
        // path.
        File file = new File(strImageFolder);
        if(!file.exists())
        {
            try
            {
                FileUtil.createFolders(strImageFolder);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
            String strBookMarkTmp = "My saved" + "|||"
                    + "/sdcard/WPViewernew/myimage/index.xml" + "|||"
                    + "/sdcard/WPViewernew/myimage/index.jpg";
            bUtil.add(strBookMarkTmp);
        }
            
        copyAssetWallpaper_index(); // 把index.jpg复制到另一个新的目录
        copyAssetWallpaper(); // 把内置的墙纸icon图拷贝到指定目录
        
        // 后台广告
        DoAsync task = new DoAsync();
        Object[] objs = null;
        task.execute(objs);

        // Tabhost
        initTab();
        
        WifiUtil wifiUtil = new WifiUtil(this);

        // The network warning uses the bookmark title string as its heading.
        Boolean bConn = wifiUtil.wifiConnect();
        if (!bConn && bWarning) {
            bWarning = false;
            // 当网络无法连接时，立即发出提醒Alter
            String strTitle = getResources().getString(
                    R.string.txt_bookmark_title);
            String strMsg = getResources().getString(R.string.txt_wifi_warning);
            showAlert(strTitle, strMsg);
        }
    }

    /**
     * Non-cancelable dialog whose OK button only dismisses it.
     */
    private void showAlert(String strTitle, String strMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                strTitle).setMessage(strMsg);
        builder.setPositiveButton(R.string.btn_ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface paramInterface, int paramInt) {
            }
        }).setCancelable(false).show();
    }

    /**
     * Inflates the main layout into the tab content view, then adds three tabs in order 0, 1, 2,
     * each hosting its own activity: ImageCategory, ImageLibrary and MoreApk.
     */
    private void initTab() {
        tabHost = getTabHost();
        @SuppressWarnings("deprecation")
        TabWidget tabWg = tabHost.getTabWidget();

        final Resources resources = getResources();
        final LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.main, tabHost.getTabContentView(), true);

        Intent imageCategoryIntent = new Intent(this, ImageCategory.class);
        tabHost.addTab(tabHost
                .newTabSpec("MyFaorite")
                .setIndicator(getResources().getString(R.string.title_myalumb),
                        resources.getDrawable(R.drawable.mywallpaper))
                .setContent(imageCategoryIntent));

        Intent imageLibraryIntent = new Intent(this, ImageLibrary.class);
        tabHost.addTab(tabHost
                .newTabSpec("MyLib")
                .setIndicator(
                        getResources().getString(R.string.title_morealumb),
                        resources.getDrawable(R.drawable.mylibrary))
                .setContent(imageLibraryIntent));

        Intent moreApkIntent = new Intent(this, MoreApk.class);
        tabHost.addTab(tabHost
                .newTabSpec("MoreApps")
                .setIndicator(getResources().getString(R.string.title_bestapk),
                        resources.getDrawable(R.drawable.more))
                .setContent(moreApkIntent));

    }

    /**
     * Copies packaged wallpapers into the collection only when its folder is missing, so an
     * existing collection is never overwritten. It then adds the collection bookmark whenever the
     * asset list was read, whether or not the copy ran this time.
     */
    private void copyAssetWallpaper() {
        // 保证预制收藏能够显示
        String strAppName = getResources().getString(R.string.app_name)
                .replace(" ", "");

        // The app name has its spaces removed, so a name such as "My Pics" gives the folder
        // mycollection/MyPics/.
        String strDestFolder = "/sdcard/WPViewernew/mycollection/" + strAppName + "/";

        List<String> listFile = null;

        try {
            listFile = getSplitsFiles("index.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null list means the index asset could not be read or decoded; nothing is copied and no
        // bookmark is added.
        if (null == listFile) {
            GenUtil.systemPrintln("No packaged wallpapers");
            return;
        }

        if (!FileUtil.fileExist(strDestFolder)) {
            try {
                FileUtil.createFolders(strDestFolder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AssetUtil aUtil = new AssetUtil(this);
            
            String strOrigFile =  "index.xml";
            String strDestFile = strDestFolder + strOrigFile;
            aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
            
            GenUtil.systemPrintln("packaged wallpapers = " + listFile.size());
            
            strOrigFile = "index.jpg";
            strDestFile = strDestFolder + strOrigFile;
            aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
            
            // Each listed name is a thumbnail; its full-size image has the same name with every
            // "sm_" removed, so "sm_car01.jpg" also copies "car01.jpg".
            for (int i = 0; i < listFile.size(); i++) {
                // 把缩略图写入
                String strAssetFile = listFile.get(i);
                strDestFile = strDestFolder + strAssetFile;
                aUtil.releaseAssetRes(strAssetFile, strDestFile, true);
                // 把大图写入
                strAssetFile = strAssetFile.replace("sm_", "");
                strDestFile = strDestFolder + strAssetFile;
                aUtil.releaseAssetResRet(strAssetFile, strDestFile, true);
                GenUtil.systemPrintln("");
            }
        }

        // 下面用于把内置的BMFolder写到收藏夹
        BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
        // Bookmark line in the same "|||" layout: label, index xml path, cover image path.
        String strContent = strAppName + "|||"
                + strDestFolder + "index.xml" + "|||" + strDestFolder
                + "index.jpg";
        bUtil.add(strContent);

    }

    /**
     * Seeds the "My saved" cover image from the index_saved.jpg asset, only when that file is not
     * already present.
     */
    private void copyAssetWallpaper_index() {
        String strDestFile = "/sdcard/WPViewernew/myimage/index.jpg";
        
        if (!FileUtil.fileExist(strDestFile)) {
            AssetUtil aUtil = new AssetUtil(this);
            String strOrigFile =  "index_saved.jpg";
            aUtil.releaseAssetRes(strOrigFile, strDestFile, true);
        }
    }

    /**
     * Reads an asset whole, decrypts it, decodes it as UTF-8 and extracts the values of its "Name"
     * entries. It returns null when one read does not fill the buffer or UTF-8 is unsupported, and
     * throws IOException when the asset cannot be opened.
     */
    public List<String> getSplitsFiles(String strFileName) throws IOException {

        AssetManager assetManager = this.getAssets();
        List<String> lstFiles = null;
        // apk 内部文件作为输入流
        InputStream finstream = assetManager.open(strFileName);
        if (finstream != null) {
            // The buffer is sized by available(), and a single read must fill it exactly or the
            // result stays null.
            int iLen = finstream.available();
            byte[] btBuffer = new byte[iLen];
            int iReadedLen = finstream.read(btBuffer);
            if (iReadedLen == iLen) {
                byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer); // 解密
                String strContent;
                try {
                    strContent = new String(btContent, "utf-8");
                    GenUtil.systemPrintln(strContent);
                    lstFiles = FileMatch.matchRootListNoencode(strContent,
                            "Name");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            try {
                finstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lstFiles;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, paramMenu);
        return super.onCreateOptionsMenu(paramMenu);
    }

    /**
     * Returns true for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        super.onOptionsItemSelected(paramMenuItem);
        switch (paramMenuItem.getItemId()) {
        case R.id.shortcut:
            addShortCut();
            break;
        case R.id.share:
            // The listener's index follows the order of the select_share_methods array: 0 is SMS,
            // 1 is an email-style chooser, 2 is the browser share. Reordering the array changes
            // which action runs.
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alertdialog_share);
            localBuilder.setItems(R.array.select_share_methods,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface,
                                int paramInt) {
                            switch (paramInt) {
                            case 0:
                                // Opens the messaging app through the mms-sms type, with the
                                // subject and content joined by a space as the body.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.putExtra("sms_body", getResources()
                                        .getString(R.string.txt_mailsubject)
                                        + " "
                                        + getResources().getString(
                                                R.string.txt_mailcontent));
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                startActivity(smsIntent);
                                break;
                            case 1:
                                // Plain-text send intent wrapped in a chooser so the user picks
                                // the app.
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("plain/text");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        getResources().getString(
                                                R.string.txt_mailsubject));
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                        getResources().getString(
                                                R.string.txt_mailcontent));
                                startActivity(Intent.createChooser(sendIntent,
                                        getResources().getString(
                                                R.string.txt_choice)));
                                break;
                            case 2:
                                // Unlike the SMS body, subject and content are joined here with no
                                // separator.
                                Browser.sendString(MainActivity.this,
                                        getResources().getString(
                                                R.string.txt_mailsubject)
                                                + getResources().getString(
                                                        R.string.txt_mailcontent));
                                break;
                            }
                        }
                    });
            localBuilder.create().show();
            break;
        }
        return true;
    }

    /**
     * Broadcasts the launcher's install-shortcut action carrying the app name, icon and a MAIN
     * intent for this activity; "duplicate" false asks the launcher not to add a second copy.
     */
    public void addShortCut() {
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");

        // shortcut name
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

        // not duplicate
        shortcut.putExtra("duplicate", false);

        // intent
        ComponentName componentName = new ComponentName(getPackageName(), "."
                + this.getLocalClassName());

        Intent shortcutintent = new Intent(Intent.ACTION_MAIN)
                .setComponent(componentName);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutintent);

        // icon
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // send broadcast
        sendBroadcast(shortcut);
        Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
    }

    /**
     * Downloads the file only if it is absent, then parses it into mAdsList. If no ad lines
     * result, the file is deleted so the next launch downloads it again; a file holding only its
     * header line leaves 0 entries and is deleted. From DoAsync, strDestFile and strAdsPath are
     * the same path.
     */
    public void getWebFile(String strURL, String strDestFile) {
        Log.v("SplashActivity", "strURL = " + strURL);
        Log.v("SplashActivity", "strDestFile = " + strDestFile);
        Log.v("SplashActivity", "check if file exist strDestFile = "
                + strDestFile);
        if (!FileUtil.fileExist(strDestFile)) {
            // run() is called directly, so the download finishes on this thread before the
            // existence check that follows.
            Download dload = new Download(0, strURL, strDestFile);
            dload.run();
        }
        if (FileUtil.fileExist(strAdsPath)) {
            Log.v("SplashActivity", "strDestFile exist" + strDestFile);
            readAds(strDestFile);
        }
        Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
        if (0 == mAdsList.size()) {
            FileUtil.delFile(strDestFile);
        }
    }

    /**
     * Clears mAdsList, skips the first line and adds each remaining line as one entry. Read errors
     * are swallowed, leaving whatever lines were already added. The encoding is the constant
     * "utf-8", so the reader always takes the explicit-charset branch.
     */
    private void readAds(String strConfigPath) {
        String encoding = "utf-8";
        StringBuffer sb = new StringBuffer("");
        FileInputStream fs = null;
        try {
            int iCount = 0;
            mAdsList.clear();
            fs = new FileInputStream(strConfigPath);
            InputStreamReader isr;
            if (encoding.equals("")) {
                isr = new InputStreamReader(fs);
            } else {
                isr = new InputStreamReader(fs, encoding);
            }
            BufferedReader br = new BufferedReader(isr);
            String data = "";
            // 第一行跳过，其余每行是一条广告
            while ((data = br.readLine()) != null) {
                if (iCount > 0) {
                    addAds(data);
                }
                iCount++;
            }
        } catch (IOException e) {
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The log wraps the value in "A" markers, so leading or trailing spaces in an entry are
     * visible.
     */
    private void addAds(String strSite) {
        mAdsList.add(strSite);
        Log.v("SplashActivity", "strSite = A" + strSite + "A");
    }

    /**
     * Only doInBackground does work: it fetches and parses the ad list. The other overrides just
     * call through to AsyncTask.
     */
    private class DoAsync extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            getWebFile(MainActivity.strAdsURL, MainActivity.strAdsPath);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
