/*
 * Builds the app's three-tab screen and prepares external storage before the tabs load. On create,
 * it checks that external storage is mounted, creates the working folders and a saved-images
 * bookmark on first run, and copies bundled wallpaper assets named in a decrypted index asset. It
 * then starts a background task that downloads a remote list and parses it into the static
 * mAdsList, builds the tabs, and warns once if Wi-Fi is not connected. The options menu adds a
 * home-screen shortcut or shares text three ways. strAdsPath is a static field set in onCreate,
 * and the background task started later reads it, so that order must hold.
 */
package com.ixdetix.policeCar;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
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

/**
 * 
 *        All tabs are here
 */
public class MainActivity extends TabActivity {

    /**
     * Filled by readAds with one entry per line of the downloaded file, skipping the first line,
     * and cleared at the start of each readAds call. Being static, it outlives this activity and
     * is written from the background task's worker thread.
     */
    public static ArrayList<String> mAdsList = new ArrayList<String>();
    /**
     * Remote source that the background task passes to getWebFile.
     */
    public static String strAdsURL = "http://www.wallpaper-ads.example/ads_secondWP2.txt";
    /**
     * Empty until onCreate assigns it; getWebFile tests this path, not its own argument, to decide
     * whether to parse.
     */
    public static String strAdsPath = "";
    /**
     * Assigned in initTab; static so code outside this activity can reach the tab host.
     */
    public static TabHost tabHost = null;


    private int iNowTab=0;
    private int iPreTab=0;
    /**
     * Keeps the Wi-Fi warning to at most one showing per instance; it is cleared just before the
     * dialog appears.
     */
    private boolean bWarning=true;


    public void onCreate(Bundle savedInstanceState) {

        // The missing folder also marks a first run: the saved-images bookmark below is added only
        // when this folder does not yet exist.
        final String strSDCardFolder="/sdcard/WPViewernew/myimage/";

        String strState = Environment.getExternalStorageState();
        // Nothing below can work without mounted external storage, so this path shows a dialog
        // whose OK button finishes the activity and returns early.
        if(!strState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
                    .setTitle(getResources().getText(R.string.txt_wifi_none_title))
                    .setIcon(R.drawable.toast_warnning);
            localBuilder=localBuilder.setMessage("SD card is not available.");
            localBuilder
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt)
                        {
                            finish();
                        }
                    })
                    .show();

            // Still called on the early-exit path, because an activity that skips super.onCreate
            // makes the framework throw.
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        getWindow().addFlags(1024);
        requestWindowFeature(1);

        // Set before DoAsync starts further down, because doInBackground reads this static path.
        strAdsPath = "/sdcard/WPViewernew//ads.txt";


        //create folder in sdcard
        File fpath = new File(strSDCardFolder);
        // A failure to create the folders is only logged, and the bookmark is still added.
        if(!fpath.exists()){
            try {
                FileUtil.createFolders(strSDCardFolder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //add bookmark for users saved image
            final String strBookMarkPath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
            BookMarkUtil bUtil = new BookMarkUtil(strBookMarkPath, "bookmark");
            // Bookmark entries are three fields joined by "|||": display name, index file path and
            // thumbnail path. copyAssetWallpaper builds its entry the same way.
            String strBookMarkTmp = "My saved|||/sdcard/WPViewernew/myimage/index.xml|||/sdcard/WPViewernew/myimage/index.jpg";

            bUtil.add(strBookMarkTmp);
        }


		/*
		 * copy wallpaper
		 * to sdcard
		 */
        copyAssetWallpaper_index();
        // The saved-images thumbnail is copied first, then the packaged set. Both copies are
        // skipped when their destination already exists, but the bookmark add at the end of
        // copyAssetWallpaper runs on every launch that finds the index.
        copyAssetWallpaper();


        //download and read the ads list in background
        DoAsync task = new DoAsync();
        Object[] objs = null;
        // A null varargs array is passed because doInBackground ignores its parameters.
        task.execute(objs);


        // Runs after the asset copies, so the tab activities start with the files already in
        // place.
        initTab();

        //check if wifi is connected
        //if not, give warning
        WifiUtil wifiUtil = new WifiUtil(this);
        Boolean bConn =  wifiUtil.wifiConnect();
        // Shows the warning only when Wi-Fi is down and it has not yet been shown by this
        // instance.
        if (!bConn&&bWarning)
        {
            bWarning=false;
            String strTitle = this.getResources().getString(R.string.txt_bookmark_title);
            String strMsg = this.getResources().getString(R.string.txt_wifi_warning);
            showAlert(strTitle,  strMsg);
        }

    }


    /**
     * The dialog cannot be cancelled, so the user must press OK. That button only dismisses it.
     */
    private void showAlert(String strTitle,  String strMsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                .setTitle(strTitle)
                .setMessage(strMsg);


        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }
        )
                .setCancelable(false)
                .show();

    }

    /** init each tabs*/
    private void initTab() {

        // Stored in the static field so other classes can reach the same host.
        tabHost = getTabHost();
        tabHost.getTabWidget();
        Resources res = getResources();
        // The main layout is inflated into the tab content area before any tab is added. Each tab
        // then gets an Intent, so each one runs its own activity.
        LayoutInflater.from(this).inflate(R.layout.main,tabHost.getTabContentView(),true);

        Intent intent_s  = new Intent(this,ImageCategory.class);
        // The tag strings are internal identifiers. The order of the addTab calls fixes tab
        // positions 0, 1 and 2.
        tabHost.addTab(tabHost.newTabSpec("MyFaorite").setIndicator(res.getString(R.string.title_myalumb),res.getDrawable(R.drawable.mywallpaper)).setContent(intent_s));

        Intent intent_duanzi = new Intent(this,ImageLibrary.class);
        tabHost.addTab(tabHost.newTabSpec("MyLib").setIndicator(res.getString(R.string.title_morealumb),res.getDrawable(R.drawable.mylibrary)).setContent(intent_duanzi));

        Intent intent_xiaohua = new Intent(this,MoreApk.class);
        tabHost.addTab(tabHost.newTabSpec("MoreApps").setIndicator(res.getString(R.string.title_bestapk),res.getDrawable(R.drawable.more)).setContent(intent_xiaohua));


    }



    /**
     *
     * Copy wallpaper in assest to SDcard
     * Add a record in bookmark.xml
     */
    private void copyAssetWallpaper()
    {

        // The destination folder comes from the app name with its spaces removed. For example, a
        // name "My Walls" gives /sdcard/WPViewernew/mycollection/MyWalls/.
        String strPackFolder = this.getResources().getString(R.string.app_name);
        strPackFolder = strPackFolder.replace(" ","");
        String strDestFolder="/sdcard/WPViewernew/mycollection/"+strPackFolder+"/" ;

        List<String>  listFile = null;
        try {
            // An IOException from opening or reading the asset is only logged. listFile then stays
            // null and the method returns before any copy or bookmark.
            listFile = getSplitsFiles("index.xml");
        } catch (IOException e) {

            e.printStackTrace();
        }


        // Also reached when getSplitsFiles could not read the whole asset or decode it.
        if(listFile==null)
        {
            GenUtil.systemPrintln( "No packaged wallpapers");
            return;
        }


        //copy wallpaper if not exist
        if(!FileUtil.fileExist(strDestFolder) )
        {
            //create folder
            try {
                FileUtil.createFolders(strDestFolder);
            } catch (Exception e1) {

                e1.printStackTrace();
            }


            // Copying happens only when the destination folder did not exist, so once the folder
            // is present later launches copy nothing.
            AssetUtil aUtil = new AssetUtil(this);

            final String strDestExt = strDestFolder;
            String strOrigFile = "index.xml";
            String strDestFile = strDestExt+strOrigFile;
            // index.xml and index.jpg are copied first, then each file named in the index.
            aUtil.releaseAssetRes( strOrigFile, strDestFile,true);

            GenUtil.systemPrintln( "packaged wallpapers = "+listFile.size());
            strOrigFile = "index.jpg";
            strDestFile = strDestExt+strOrigFile;
            aUtil.releaseAssetRes( strOrigFile, strDestFile,true);


            for(int i=0; i< listFile.size(); i++)
            {
                // Each listed name is copied, then the same name with every "sm_" removed. For
                // example, sm_car1.jpg is copied and then car1.jpg. replace strips all
                // occurrences, not only a leading one. The second copy uses releaseAssetResRet,
                // and its result is not used here.
                strOrigFile = listFile.get(i);
                strDestFile = strDestExt+strOrigFile;
                aUtil.releaseAssetRes( strOrigFile, strDestFile,true);

                //same file without the "sm_" prefix
                strOrigFile =strOrigFile.replace("sm_", "");
                strDestFile = strDestExt+strOrigFile;
                aUtil.releaseAssetResRet( strOrigFile, strDestFile,true);
                GenUtil.systemPrintln( "");
            }
        }




        //add to bookmark
        final String strBookMarkPath = "/sdcard/WPViewernew/mycollection/bookmark.xml";
        BookMarkUtil bUtil = new BookMarkUtil(strBookMarkPath, "bookmark");
        // Built in the same three-field "|||" format as the first-run bookmark, for example
        // MyWalls|||<folder>index.xml|||<folder>index.jpg. It runs whenever the index was read,
        // even if nothing was copied.
        String strContent = strPackFolder+"|||"+strDestFolder+"index.xml"+"|||"+strDestFolder+"index.jpg";

        bUtil.add(strContent);
    }


    /*
     * copy index_saved.jpg to myimage/index.jpg
     */
    private void copyAssetWallpaper_index()
    {

        // This thumbnail is the image the first-run "My saved" bookmark points to.
        final String strDestFile="/sdcard/WPViewernew/myimage/index.jpg" ;

        //index.jpg not exist, so copy. 
        if(!FileUtil.fileExist(strDestFile) )
        {
            AssetUtil aUtil = new AssetUtil(this);
            String strOrigFile = "index_saved.jpg";
            aUtil.releaseAssetRes( strOrigFile, strDestFile,true);
        }

    }

    /*
     * get files list from index.xml
     */
    public List<String> getSplitsFiles(String strFileName) throws IOException
    {
        // Reads the whole asset, decrypts it with XMEnDecrypt, decodes it as UTF-8 and lets
        // FileMatch collect the values under "Name". A failure in open propagates to the caller as
        // IOException.
        AssetManager assetManager = getAssets();
        InputStream finstream = assetManager.open(strFileName);
        List<String> lstFiles = null;
        if (finstream != null) {
            // available() is taken as the full length and one read fills the buffer. If read
            // returns fewer bytes, the content is not parsed and null is returned.
            int iLen = finstream.available(); // 获取文字长度
            byte[] btBuffer = new byte[iLen]; // 创建文字缓冲
            int iReadedLen = finstream.read(btBuffer); // 文字读入缓冲

            // 检测缓冲大小是否足够,面且无出错
            String strContent ;
            if ((btBuffer != null) && (iReadedLen == iLen)) {

                //解密
                byte[] btContent = XMEnDecrypt.XMDecryptString(btBuffer);

                try {
                    strContent = new String(btContent,"utf-8");
                    GenUtil.systemPrintln(strContent );

                    //match all splits files
                    lstFiles = FileMatch.matchRootListNoencode( strContent, "Name");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }

            }
            // The stream is closed here whether or not parsing succeeded. An exception from read
            // escapes before this point.
            try {
                finstream.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        // Null when the read was short or UTF-8 decoding threw; otherwise it holds whatever
        // FileMatch returned.
        return lstFiles;
    }





    /**
     *
     *      OPTION MENU ACTIONS
     *
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        // Every item is reported as handled by returning true, whatever the switch did.
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
            case R.id.shortcut: //add to shortcut
                addShortCut();

                break;
            case R.id.share: //share


                AlertDialog.Builder localBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.alertdialog_share);
                localBuilder
                        .setItems(R.array.select_share_methods, new DialogInterface.OnClickListener()
                            {
                                    public void onClick(DialogInterface paramDialogInterface, int paramInt)
                                    {
                                        // paramInt is the position picked from
                                        // select_share_methods. Position 0 opens the SMS composer
                                        // with a body, 1 sends a SEND intent through a chooser,
                                        // and 2 passes subject and content to Browser.sendString,
                                        // joined with no separator.
                                        switch (paramInt)
                                        {
                                            case 0:
                                                Intent intent_t = new Intent("android.intent.action.VIEW");
                                                intent_t.putExtra("sms_body",
                                                        MainActivity.this.getResources().getString(R.string.txt_mailsubject)+" "+MainActivity.this.getResources().getString(R.string.txt_mailcontent) );

                                                intent_t.setType("vnd.android-dir/mms-sms");
                                                MainActivity.this.startActivity(intent_t);
                                                break;
                                            case 1:
                                                Intent localIntent = new Intent("android.intent.action.SEND");
                                                localIntent.setType("plain/text");
                                                localIntent.putExtra("android.intent.extra.SUBJECT",MainActivity.this.getResources().getString(R.string.txt_mailsubject));
                                                localIntent.putExtra("android.intent.extra.TEXT", MainActivity.this.getResources().getString(R.string.txt_mailcontent));
                                                MainActivity.this.startActivity(Intent.createChooser(localIntent, MainActivity.this.getResources().getString(R.string.txt_choice)));
                                                break;
                                            case 2:
                                                Browser.sendString(MainActivity.this,
                                                        MainActivity.this.getResources().getString(R.string.txt_mailsubject)
                                                                +MainActivity.this.getResources().getString(R.string.txt_mailcontent));
                                                break;
                                            default:
                                                break;
                                        }


                                    }
                                }
                        );
                localBuilder.create().show();


            default:
                break;
        }

        return true;
    }



    /*
     * add shortcut on desktop
     */
    public void addShortCut(){
        //create shortcut
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        //shortcut name
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

        //no duplicate
        shortcut.putExtra("duplicate", false);
        //shortcut action
        ComponentName comp = new ComponentName(getPackageName(), "."+getLocalClassName() );
        // The component is built from the package name and "." plus the local class name. The
        // "duplicate" extra set above is false, which asks the launcher not to add a second copy.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
        //image resource
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        //send broadcast
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut);
        Toast.makeText(this, R.string.tip_set_shortcut, 1000).show();
    }


    /**
     *
     * get web file
     *
     *
     * @param strURL
     * @param strDestFile
     */
    public void getWebFile(String strURL, String strDestFile)

    {
        // Runs on the DoAsync worker thread. Download.run is invoked directly, so the download
        // executes on this thread and finishes before the parse step. The download happens only
        // when the destination is absent, so a file kept from an earlier run is reused.
        Log.v("SplashActivity","strURL = "+strURL);
        Log.v("SplashActivity","strDestFile = "+strDestFile);


        Log.v("SplashActivity","check if file exist strDestFile = "+strDestFile);

        if(!FileUtil.fileExist(strDestFile))
        {
            Download dload = new Download(0, strURL, strDestFile);
            dload.run();


        }

        if(FileUtil.fileExist(strAdsPath)) {
            Log.v("SplashActivity" ,"strDestFile exist"+ strDestFile);
            readAds(strDestFile);
        }

        Log.v( "SplashActivity","mAdsList.size() = "+mAdsList.size() );
        // Deleting an empty result makes the next launch download again. For example, a file with
        // only its first line yields zero entries and is removed.
        if(mAdsList.size()==0)
            FileUtil.delFile(strDestFile);


    }



    /**
     * 读取配置文件
     */
    private void readAds(String strConfigPath)
    {
        // The encoding is never empty, so the reader is always built with UTF-8.
        String encoding = "utf-8";
        StringBuffer strBForTitle=new StringBuffer("");
        mAdsList.clear();
        FileInputStream fs = null;

        // 打开文件
        try
        {
            BufferedReader br = null;

            // 考虑到编码格式
            fs = new FileInputStream(strConfigPath);
            InputStreamReader is = null;
            if (!encoding.equals(""))
            {
                is = new InputStreamReader(fs, encoding);
            }
            else
            {
                is = new InputStreamReader(fs);
            }

            br = new BufferedReader(is);

            String data = "";
            int iCount =0;
            // the first line is skipped
            while ((data = br.readLine()) != null)
            {
                // The first line is skipped. A file with the lines "header", "a", "b" gives
                // mAdsList ["a", "b"]. An IOException ends the loop silently, and entries read
                // before it stay in the list.
                if(iCount>0)
                    addAds(data);

                iCount++;
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            // Closing the file stream releases the file; the readers wrapping it are not closed
            // separately.
            if (fs != null)
            {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void addAds(String strSite)
    {
        mAdsList.add(strSite);
        // Wrapping the value in "A" markers makes leading or trailing whitespace visible in the
        // log.
        Log.v("SplashActivity", "strSite = A"+strSite+"A");
    }




    /**
     * Only doInBackground does work; the other callbacks just defer to their super methods. It
     * runs getWebFile off the UI thread, so the list fills after onCreate has already returned.
     */
    private class DoAsync extends AsyncTask
    {
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Object doInBackground(Object... params) {
            // Reads both static fields, so strAdsPath must be set before execute is called.
            getWebFile(strAdsURL, strAdsPath);

            return null;
        }
        @SuppressWarnings("deprecation")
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
