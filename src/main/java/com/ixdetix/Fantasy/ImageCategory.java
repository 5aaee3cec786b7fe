/*
 * Shows the saved bookmark albums as a paged list, five rows per page, each with a cover bitmap, a
 * source label, a parent-folder name and a picture count. showAlbums reads the bookmark entries
 * into mDataAlbum, works out the page total and calls downAlbum, which decodes the current page's
 * covers into mDataImg and their names into mDataAlbumName; MyAdapter builds rows from those two
 * parallel lists. Tapping a row opens GridActivity for the album's folder, a long press deletes a
 * bookmark, and prev/next move miPageIndex and reload. Work started on background threads reaches
 * the UI through MyHandler, which initData creates on the main thread.
 */
package com.ixdetix.Fantasy;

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

public class ImageCategory extends BaseImgActivity
{
	  private ImageButton mBtnPrev;
	  private ImageButton mBtnNext;
	  private ImageButton mBtnGoto;

	  private TextView mPageInfo;
	  private ProgressBar mProgressBar;
	  private ListView mListView;
	  private MyAdapter myAdapter;
	  /**
	   * Decoded cover bitmaps for the rows of the current page only, in the same order as
	   * mDataAlbumName; the adapter's row count is its size.
	   */
	  private List mDataImg = new ArrayList();
	  private List<String> mDataAlbumName = new ArrayList();
	  /**
	   * Every album read by the last showAlbums call; the rows of a page start at
	   * miPageIndex*NumPerPage in this list.
	   */
	  private List<Protocals.Album> mDataAlbum = new ArrayList();
	  /**
	   * Albums on a page beyond the third download started; downAlbum clears it on every page load
	   * and then adds to it.
	   */
	  private List<Protocals.Album> mDataAlbumProc = new ArrayList();
	  /**
	   * Each path passed to showAlbums is appended here, and getRelativePath compares its first
	   * and last entries.
	   */
	  private List<String> mDataURLList = new ArrayList();
	  // Index files whose download a row has started, so a redraw does not start it again
	  private List<String> mIndexLoading = new ArrayList();

	  /**
	   * Zero-based page on screen; showAlbums clamps it to the last page, and updateView hides the
	   * buttons that would move it out of range.
	   */
	  private int miPageIndex;
	  private String strRelativePath = "";
	  private ProgressDialog dialog;
	  private MyHandler myHandler;
	  public static final int NumPerPage = 5;
	  private boolean bLocal = true;
	  /**
	   * QueryImgTask's polling threads keep running only while this is true; downAlbum sets it
	   * false at the start of every page load.
	   */
	  private boolean bIndownload;
	  private String mPath;
	  private boolean mbResume;
	  private int miPageTotal;
	  private String strWebImgRootURL = "";
	  private AdView adView;
	  /**
	   * Row within the page of the last long press; delBookMark turns it into an index over all
	   * bookmarks.
	   */
	  private int iDeletePosition = -1;

	  
	  /** Called when the activity is first created. */
	  @Override
	  public void onCreate(Bundle savedInstanceState)
	  {
		  super.onCreate(savedInstanceState);

	        setContentView(R.layout.category);
	        
	        // initData must run before initView and showAlbums, because they use myHandler, dialog
	        // and the page index that it sets.
	        initData();
	        initView();
	        showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	  }


	    private void initData()
	    {
	    	// onResume skips its first call while this is false, since onCreate has just loaded
	    	// the list itself.
	    	mbResume = false;
	    	// Created on the main thread, so its messages and posted runnables run there and may
	    	// touch views.
	    	this.myHandler = new MyHandler();

	    	this.miPageIndex = 0;
	    	dialog = new ProgressDialog(this);
	        bIndownload = false;
	        
	        // Picks the base folder that remote images are stored under, used by getObjectList and
	        // addAdapterData.
	        if (Environment.getExternalStorageState().equalsIgnoreCase("mounted")) 
	        {
	            mPath = "/sdcard/WPViewernew/";
	        }
	        else
	        {       	    	
	            mPath = "/data/WPViewer/";
	        }  
	        		        
	        strWebImgRootURL = "http://www.wallpaper-server.example/wallpaperhd/";
	    }

	    private void initView()
	    {
	    	
	    	mListView = ((ListView)findViewById(R.id.category_list));
	    	

	    	mPageInfo = ((TextView)findViewById(R.id.page_info));
	    	mBtnPrev = ((ImageButton)findViewById(R.id.prev));
	    	mBtnNext = ((ImageButton)findViewById(R.id.next));
	    	mBtnGoto = ((ImageButton)findViewById(R.id.btn_goto));
	        
	    	mProgressBar = ((ProgressBar)findViewById(R.id.cat_progressbar));
	        
	        myAdapter = new MyAdapter();
	        mListView.setAdapter(myAdapter);

	        Log.v("SplashActivity", "Image Category MainActivity.mAdsList.size() = " + MainActivity.mAdsList.size());

	        // Wait until an ad id is available, then ask the handler to show the banner
	        Thread tdAds = new Thread(new Runnable() {
	            public void run() {
	            	// Cleared once the ad message has been sent, which ends the loop.
	            	Boolean bStop = true;
	            	Log.v("SplashActivity", "Running thread! ");
	            	
	            	
	            	// Checks once a second until the ad id list is non-empty or the activity is
	            	// finishing. It then posts what=20 so the banner is built on the handler's thread.
	            	while(bStop && !ImageCategory.this.isFinishing())
	            	{
	            		try 
	            		{
	            			Thread.sleep(1000);
	            			Log.v("SplashActivity", "Sleep for 1000 ");
	            			
	            			int iIndex = 0;
	            			
	            			if(MainActivity.mAdsList.size() > iIndex)
	            			{
	            				
		            			Message m_Ads = new Message();
		        	    		m_Ads.obj = "" + iIndex;
		        	    		
		    	            	m_Ads.what = 20;
		    	            	myHandler.sendMessage(m_Ads);  
		    	            	bStop = false;
		            		}
	            		}
	            		catch(InterruptedException e) 
	            		{
					
	            		}
	            	}
	            	
	            }           
	        });		        
	        
	        tdAds.start();
			
	        
	        mBtnPrev.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	              // updateView hides this button on the first page and Next on the last, which
	              // keeps the index inside 0..miPageTotal-1.
	              miPageIndex -= 1;
	              downAlbum();
	              updateView();
	            }
	        });
	        
	        mBtnNext.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	              miPageIndex += 1;
	              downAlbum();
	              updateView();
	            }
	        });
	        
	        mBtnGoto.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	                getPackageManager();
	                // Opens the store listing for this app's own package name.
	                String packagename = getPackageName();
	                Intent localIntent = new Intent("android.intent.action.VIEW", 		
	                Uri.parse("http://market.android.com/details?id=" + packagename + "&feature=search_result"));
	                startActivity(localIntent);
	            }
	        });
	        
	        
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            public void onItemClick(AdapterView parent, View view, int position, long id)
	            {
        		  GenUtil.systemPrintln("arg2 = " + position);
        		  GenUtil.systemPrintln("foldCounter(Folder.MYIMAGE) = " + foldCounter("/sdcard/WPViewernew/myimage/"));

        		  // On the first page, row 0 gets a toast instead of the grid when the saved-image
        		  // folder holds exactly one entry; clearMyImage leaves only index.jpg there, so
        		  // one entry is that cleared state.
        		  if((position == 0) && (foldCounter("/sdcard/WPViewernew/myimage/") == 1) && (miPageIndex == 0))
        		  {
        			  Toast toast = Toast.makeText(getApplicationContext(),
        					  R.string.txt_no_image, Toast.LENGTH_LONG);		        		
        			  toast.show();
        		  }
        		  else
        		  {
        			  // mDataAlbumName holds only this page's names, so the row position indexes
        			  // it directly.
        			  Protocals.Album album = getAlbum((String)mDataAlbumName.get(position)); 
            		  Object[] arrObjects = getObjectList(album);
        		        	
            		  Intent intent = new Intent();
            		  Bundle bundle = new Bundle();
            		  String strURLTmp = (String)arrObjects[0];
            		  // Keeps the folder part up to and including the last '/', e.g.
            		  // '/sdcard/WPViewernew/mycollection/nature/sea/index.xml' becomes
            		  // '/sdcard/WPViewernew/mycollection/nature/sea/'.
            		  strURLTmp = strURLTmp.substring(0, strURLTmp.lastIndexOf("/") + 1);
            		  bundle.putString("url", strURLTmp);
            		  
            		  intent.putExtras(bundle);	        		
            		  intent.setClass(ImageCategory.this, GridActivity.class);
            		  // Request code 0 is the one matched in onActivityResult.
            		  startActivityForResult(intent, 0);	        
        		  }
	              
	            }
	        });	    
	        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				public boolean onItemLongClick(AdapterView parent, View view,
						int position, long id) {
					// Kept for delBookMark, which runs only if the dialog's OK button is pressed.
					ImageCategory.this.iDeletePosition = position;
					String strTitle = getResources().getString(R.string.txt_bookmark_title);
					String strBody = getResources().getString(R.string.txt_delbookmark_body);
					showInfoDelBookMark(strTitle, strBody);
					// Returning true consumes the long press so no normal click follows it.
					return true;
				}	        	
	        });
	    }
	    
	    /**
	     * Asks for confirmation before deleting; OK calls delBookMark, and Cancel only closes the
	     * dialog.
	     */
	    public void showInfoDelBookMark(String msgTitle, String msgString)
	    {
	    	new AlertDialog.Builder(ImageCategory.this)
			.setTitle(msgTitle)
			.setMessage(msgString)
			.setPositiveButton(getResources().getString(R.string.btn_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {   
					ImageCategory.this.delBookMark();
				}
			}).setNegativeButton(getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
	    }
	    
	    public void delBookMark()
	    {
	    	BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
	    	// Converts the row within the page into an index over all bookmarks, e.g. page 1, row
	    	// 2 gives 1*5+2 = 7.
	    	iDeletePosition = this.miPageIndex*NumPerPage+iDeletePosition;
	    	GenUtil.systemPrint("-------------- ddddddddddddd > iDeletePosition ="+ iDeletePosition);
	    	// Overall index 0 is not removed from the bookmark file; the saved-image folder is
	    	// emptied instead.
	    	if(iDeletePosition==0){
	    		clearMyImage();
	    	}else{
	    		bUtil.delete(iDeletePosition);
	    	}
	    	// Reloading recomputes the page total and clamps the page index if the list shrank.
	    	showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	    	
	    }
	    
	    /**
	     * Deletes every entry in the saved-image folder except index.jpg, and returns at once when
	     * listFiles gives null because the folder is missing or cannot be listed.
	     */
	    private void clearMyImage() {
	    	File file=new File("/sdcard/WPViewernew/myimage/");
	    	File[] filelist=file.listFiles();
	    	if(filelist == null)
	    		return;
	    	
			for(int i=0; i<filelist.length; i++)
			{
				if(!filelist[i].getName().equals("index.jpg"))
					filelist[i].delete();
			}
		}

		/**
		 * Linear search by name that returns the first match, or null if none matches. Every name
		 * in mDataAlbumName is copied from mDataAlbum by downAlbum, so a lookup from a row finds
		 * its album.
		 */
		public Protocals.Album getAlbum(String strAlbumName)
	    {
	    	Protocals.Album album = null;
        
	    	for(int i = 0; i< this.mDataAlbum.size(); i++)
	    	{
	    		
	    		String strAlbumNameTmp = this.mDataAlbum.get(i).name;
	    		if(strAlbumNameTmp.equals(strAlbumName))
	    		{
	    			album = this.mDataAlbum.get(i);
	    			break;
	    		}
	    	}
	    	
        	return album;
	    	
	    }
	    

	    
	    
	    /**
	     * Loads the album list, from the bookmark file or from Protocals, then sets the page total
	     * and refills the current page; any exception while loading is swallowed.
	     */
	    private void showAlbums(String strURL)
	    {
	    	
			try
			{					
				// Appended on every call, so the list grows with each reload.
				mDataURLList.add(strURL);
	    		this.mDataAlbum.clear();
	    		
	    		if(this.bLocal)
	    		{
	    			mDataAlbum = getAlbumBookMark(strURL);
	    		}
	    		else
	    		{
	    			mDataAlbum = Protocals.getInstance().getCategories(strURL);
	    		}
	            

	    		
		    	// With no albums, the page info shows 0/0, both row lists are emptied and the main
		    	// tab host is switched to tab 1.
		    	if(mDataAlbum.size() == 0)
		    	{
		    		miPageTotal = 0;
		    		updateView();	            
		    		mDataAlbumName.clear();
		    		mDataImg.clear();
		    		
		    		myAdapter.notifyDataSetChanged();
		    		
		    		MainActivity.tabHost.setCurrentTab(1);
		    	}
		    	else
		    	{		    	
			    	miPageTotal = caclTotalPages(mDataAlbum.size());
			    	// Clamps the page after the list shrinks, e.g. 11 albums drop to 10 after a
			    	// delete: the page total becomes 2, so index 2 moves back to 1.
			    	if(this.miPageIndex > (miPageTotal - 1))
			    	{
			    		this.miPageIndex = miPageTotal - 1;
			    	}
			    	
			    	downAlbum();		            
			        updateView();		    		    
		    	}
	    		
			}
            catch(Exception e)
            {
            	
            }    		
	    }
	    
	    /**
	     * Rounds up: 12 albums give 12/5 = 2 with remainder 2, so 3 pages; 10 give exactly 2; 0
	     * gives 0.
	     */
	    private int caclTotalPages(int albumCount)
	    {
	    	int iPages = (int)albumCount/NumPerPage;
	    	int iRemain = albumCount%NumPerPage;
	    	if(iRemain != 0)
	    		iPages++;
	    	
	    	return iPages;
	    }
	    
	    
	    private void dismissProgress() 
	    {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	    
	    private void updateView()
	    {
	                // E.g. index 1 of 3 pages shows both buttons and the text head + "2/3"; with 0
	                // pages both buttons are hidden and "0/0" is shown.
	                if (this.miPageIndex <= 0)
	                {
	                	this.mBtnPrev.setVisibility(View.INVISIBLE);
	                }
	                else {
	                	this.mBtnPrev.setVisibility(View.VISIBLE);
	                }
	                if (this.miPageIndex < this.miPageTotal - 1)
	                {
	                	this.mBtnNext.setVisibility(View.VISIBLE);
	                }
	                else
	                {
	                	this.mBtnNext.setVisibility(View.INVISIBLE);
	                }
	                
	                if(miPageTotal == 0)
	                {
	                	this.mPageInfo.setText(this.getResources().getString(R.string.page_info_head) + "0/0");	
	                }
	                else
	                {
		                StringBuilder sb = new StringBuilder(this.getResources().getString(R.string.page_info_head));
		                sb.append(1 + this.miPageIndex).append("/");
		                sb.append(this.miPageTotal);
		                this.mPageInfo.setText(sb.toString());
	                }
	    }

	    /**
	     * Builds one row per decoded cover on the current page, reading the shared lists in the
	     * activity.
	     */
	    class MyAdapter extends BaseAdapter
	    {
		    public MyAdapter(){
		    
		    }

			@Override
		    public int getCount()
		    {
		        // Row count equals the number of decoded bitmaps, which addAdapterData keeps equal
		        // to the number of names.
		        return getSize();		        	        
		    }
		
		    @Override
		    public Object getItem(int iIndex)
		    {
		    	return getElement(iIndex);     
		    }
		
		    @Override
		    public long getItemId(int position)
		    {
		        return position;
		    }


		    @Override
		    public View getView(int position, View convertView, ViewGroup parent)
		    {
		        ViewHolder holder;
		        GenUtil.systemPrintln("getView: position="+position);
                
		        // New rows are inflated once and their views cached in a ViewHolder tag; recycled
		        // rows reuse that holder.
		        if (convertView == null)
		        {
		            holder = new ViewHolder();  
		            convertView = LayoutInflater.from(ImageCategory.this).inflate(R.layout.album_list, null);
		            holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.album);
		            holder.tv_txt_cat = (TextView)convertView.findViewById(R.id.tv_txt_cat);
		           
		            holder.tv_txt_cat1 = (TextView)convertView.findViewById(R.id.tv_txt_cat1);
		            holder.tv_txt_cat2 = (TextView)convertView.findViewById(R.id.tv_txt_cat2);

		            convertView.setTag(holder);
		        } 
		        else 
		        {
		            holder = (ViewHolder)convertView.getTag();
		        }
		        
		        // getElement returns null for a position without a bitmap, and that leaves the
		        // image view empty.
		        Bitmap bitmap = getElement(position);
		        holder.iv_img_cat.setImageBitmap(bitmap); 
		        
		        String strCategory = (String)mDataAlbumName.get(position);
		        Protocals.Album album = getAlbum(strCategory);

		        
		        
		        GenUtil.systemPrintln("holder: indexurl="+album.indexurl);
		      
		        String strParent= "";

		        // Albums whose index URL contains the web image root count as network albums; all
		        // others are treated as local.
		        if(album.indexurl.indexOf("http://www.wallpaper-server.example/wallpaperhd/") > -1)
		        {
		        	holder.tv_txt_cat.setText(ImageCategory.this.getResources().getText(R.string.txt_netimg));

		        	// Takes the path below the root and drops its last two segments, e.g. root +
		        	// "nature/sea/" gives "nature/sea/", then "nature/sea", then "nature".
		        	strParent = album.indexurl.substring("http://www.wallpaper-server.example/wallpaperhd/".length());
		        	strParent = strParent.substring(0, strParent.lastIndexOf('/'));

		        	int iPosIndex = strParent.lastIndexOf('/');
		        	if(iPosIndex > -1)
		        		strParent = strParent.substring(0, iPosIndex);

		        	holder.tv_txt_cat1.setText(strParent);
		        	
		        	int iImgs = 0;
		        	
		        	// Mirrors the remote folder under the cache folder, e.g.
		        	// "/sdcard/WPViewernew/cache/nature/sea/", adding a trailing slash if needed.
		        	String strRelative = album.indexurl.substring("http://www.wallpaper-server.example/wallpaperhd/".length());
		        	String strLocal = "/sdcard/WPViewernew/cache/" + strRelative;
		        	if(!strLocal.endsWith("/"))
		        	{
		        		strLocal += "/";
		        	}
		        	
		    		String strContent = null;
		        	
		    		// A cached index is decrypted and decoded with the platform default charset.
		    		if(FileUtil.fileExist(strLocal + "index.xml"))
		    		{			
		    			byte[] bContent = FileUtil.readFile(strLocal + "index.xml");
		    			strContent = new String(XMEnDecrypt.XMDecryptString(bContent));
		    		}
		    		else
		    		{
		    			try 
						{
							FileUtil.createFolder(strLocal + "/");
						} 
		    			catch (Exception e)
						{
							e.printStackTrace();
						}
		    			// Fetches "index1.xml" from the album URL but stores it locally as
		    			// "index.xml", the name checked above.
		    			final String strIndexUrl = album.indexurl + "index1.xml";
		    			final String strIndexLocal = strLocal + "index.xml";
		    			// Entries stay in the list, so each path is fetched at most once while
		    			// this activity lives, even when redraws ask for it again.
		    			if(!mIndexLoading.contains(strIndexLocal))
		    			{
		    				mIndexLoading.add(strIndexLocal);
			    			new Thread(new Runnable() {
			    				public void run() {
			    					// A non-null result is taken as success; the adapter refresh
			    					// is posted to the handler so it runs on the main thread, and
			    					// that redraw then reads the cached file.
			    					if(Protocals.getInstance().downWebContent(strIndexUrl, strIndexLocal) != null)
			    					{
			    						myHandler.post(new Runnable() {
			    							public void run() {
			    								myAdapter.notifyDataSetChanged();
			    							}
			    						});
			    					}
			    				}
			    			}).start();
		    			}
		    		}
		        	
		    		if(strContent != null)
		    		{
		    			try
					    {
							// Each match is one picture entry: the four tags must follow each
							// other with nothing between them. Tag names match in any case.
							String patternStr = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
							Pattern r = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
							Matcher m = r.matcher(strContent);
							while(m.find())
							{  
								iImgs++;
							}
						}
						catch(Exception e)
						{
							GenUtil.systemPrintln(e.getMessage());
							e.printStackTrace();
						}
		    			
		        		// Until the index is cached, the count shows "0 pics".
		        		holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
		    		}
		    		else
		    		{
		        		holder.tv_txt_cat2.setText("0 pics");
		    		}		        	
		        }
		        else
		        {
		        	holder.tv_txt_cat.setText(ImageCategory.this.getResources().getText(R.string.txt_localimg));

		        	GenUtil.systemPrint("0 album.indexurl = " + album.indexurl);
		        	int iImgs = 0;
		        	GenUtil.systemPrint("1 album.indexurl="+album.indexurl);

		        	// Bookmarks inside the collection folder get their folder name and picture
		        	// count from the index file their URL points to.
		        	if(album.indexurl.indexOf("/sdcard/WPViewernew/mycollection/") > -1)
		        	{
		        		
		        		// E.g. "/sdcard/WPViewernew/mycollection/nature/sea/index.xml" gives
		        		// "nature/sea/index.xml", then "nature/sea", then "nature".
		        		strParent = album.indexurl.substring("/sdcard/WPViewernew/mycollection/".length());
						strParent = strParent.substring(0, strParent.lastIndexOf('/'));
					
						int iPosIndex = strParent.lastIndexOf('/');
						if(iPosIndex > -1)
							strParent = strParent.substring(0, iPosIndex);
			
			
				        GenUtil.systemPrint("2 album.indexurl="+album.indexurl);

				        // Here the index URL is the index file itself, not a folder, and it is
				        // decoded as UTF-8.
				        if(FileUtil.fileExist(album.indexurl))
		        		{
				        	byte[] bContent = FileUtil.readFile(album.indexurl);
				        	
				        	if(bContent != null)
				        	{
				                
				                byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
				                try 
				                {
				                	String strContent = new String(btBuffers,0,btBuffers.length,"utf-8");
				                	GenUtil.systemPrint("strContent="+strContent);
				                	
			                		String patternStr = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
			                		Pattern r = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);
			                		Matcher m = r.matcher(strContent);
			                		while(m.find())
			                		{  
			                			iImgs++;
			                		}
			                		GenUtil.systemPrint("iImgs="+iImgs);
								}
				                catch (UnsupportedEncodingException e)
				                {
									e.printStackTrace();
								}
				            }			            
		        		}
		        	}
		        	else if(album.indexurl.indexOf("/sdcard/WPViewernew/myimage/") > -1)
		        	{
		        		strParent = "My saved";
		        		// Half the folder's entry count, using integer division, e.g. 7 entries
		        		// give 3.
		        		iImgs = foldCounter("/sdcard/WPViewernew/myimage/")/2;
		        	}
		        	
			        holder.tv_txt_cat1.setText(strParent);
			        holder.tv_txt_cat2.setText(String.valueOf(iImgs) + " pics");
		        }
		        
		        return convertView;
		    }
	    }
	    
	    /**
	     * Holds the views of one row, stored in the row's tag so a recycled row skips
	     * findViewById.
	     */
	    public final class ViewHolder
	    {
	            public ImageView iv_img_cat;
	            public TextView tv_txt_cat;
	            public TextView tv_txt_cat1;
	            public TextView tv_txt_cat2;
	    }


	    @Override
	    public void onResume()
	    {
	    	// Reloads on every resume after the first, so bookmark changes made elsewhere show up
	    	// when the user returns.
	    	if(mbResume)
	    	{ 		    		
	    		showAlbums("/sdcard/WPViewernew/mycollection/bookmark.xml");
	    	}
	    	else
	    		mbResume = true;
	    	
	    	super.onResume();
	    }

			
			/**
			 * Ignores its argument and reads the fixed bookmark file. Each entry is split on the
			 * literal "|||", entries with fewer than three fields are skipped, and every album
			 * gets category "S".
			 */
			private List<Protocals.Album> getAlbumBookMark(String strBookMarkLoc) {
				List<Protocals.Album> list = new ArrayList<Protocals.Album>();
				BookMarkUtil bUtil = new BookMarkUtil("/sdcard/WPViewernew/mycollection/bookmark.xml", "bookmark");
				List<String> listBookMark = bUtil.getElementList();
				for (int i = 0; i < listBookMark.size(); i++) {
					String[] strTmpArray = listBookMark.get(i).split("\\|\\|\\|");
					if(strTmpArray.length>=3){
					Protocals p = new Protocals();
					Protocals.Album album = p.new Album();

					// "%20" in the stored name becomes a space, so "My%20saved" is shown as "My
					// saved".
					album.name = strTmpArray[0].replaceAll("%20", " ");
					album.indexurl = strTmpArray[1];
					album.image = strTmpArray[2];
					album.category = "S";
					GenUtil.systemPrint("getAlbumBookMark i=" + i + " album.indexurl=" + album.indexurl);
					GenUtil.systemPrint("______________-Folder.MYSAVED = My saved");
					GenUtil.systemPrint("______________-album.name = "+album.name);
					if(album.name.equals("My saved")){
						list.add(album);
					}else{
						list.add(album);
					}
					}
				}
				return list;
		}
			
			/**
			 * Returns the number of entries directly inside the folder, or 0 when the path is not
			 * a directory.
			 */
			private int foldCounter(String strFolderPath){
		    	int foldCount=0;
		    	File file=new File(strFolderPath);
		    	if(!file.isDirectory()){
		    		foldCount=0;
		    	}else{
		    		File[] filelist=file.listFiles();
		    		GenUtil.systemPrint("______________-filelist.length = "+filelist.length);
		    		foldCount=filelist.length;
		    	}
		    	return foldCount;
		    }
		    
		    
	    /**
	     * Rebuilds the rows for miPageIndex: it clears both row lists, then adds each album of the
	     * page whose cover is local or already on disk, and starts downloads for the rest.
	     */
	    private void downAlbum()
	    {	    	
    		clearImg();
			
			bIndownload = false;
			
			mDataAlbumProc.clear();
			myAdapter.notifyDataSetChanged();

			// Show and dismiss are both queued messages; since this runs on the main thread, they
			// are handled after the method returns, in that order.
			myHandler.showMyDialog();		        
		        
			GenUtil.systemPrintln("getRelativePath = " + getRelativePath(mDataURLList));
    		strRelativePath = getRelativePath(mDataURLList);
    		
    		int iTask = 0;
    		
    		// E.g. page 2 of 12 albums: iStarts = 10, iEnds = 14, which is clamped to 11, so rows
    		// 10 and 11 are loaded.
    		int iStarts = this.miPageIndex*NumPerPage;
    		int iEnds = (iStarts + 5) - 1;
    		if(iStarts >= mDataAlbum.size())
    			iStarts = mDataAlbum.size()-1;
    		if(iEnds >= mDataAlbum.size())
    			iEnds = mDataAlbum.size()-1;
	        GenUtil.systemPrintln("iStarts = " + iStarts);
	        GenUtil.systemPrintln("iEnds = " + iEnds);

    		for(int iIndex = iStarts; iIndex <= iEnds; iIndex++)
			{
            	Protocals.Album album = mDataAlbum.get(iIndex);
            	           	

	            if(album != null)
	            {
		            Object[] arrObjects = getObjectList(album);	        	
		        	String strLocalImgPath = (String)arrObjects[1];
			            	 
			      	// Local albums are always added straight away; remote ones only when their
			      	// image file already exists.
			      	if (FileUtil.fileExist(strLocalImgPath) || bLocal) //Already downloaded, or local
		        	{
		        		addAdapterData(album.name);
		        	}
		        	else
		        	{    
					    if(!bLocal)
		            	{
					    	// At most three downloads (iTask 0, 1 and 2) start per page; later
					    	// albums go into mDataAlbumProc.
					    	if(iTask <= 2)
					    	{
					    		try
								{
									// Sleeps the calling thread for 300 ms before starting each
									// download.
									Thread.currentThread().sleep(300);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
					    		
					    		bIndownload = true;
					    		QueryImgTask qit = new QueryImgTask();
				            	qit.execute(arrObjects);    
				            	iTask++;
					    	}
					    	else
					    	{
					    		mDataAlbumProc.add(album);
					    	}
		            	}
		        	}
        		}
	            
			}
			
    		myHandler.dismissMyDialog();
	    }
	    
	    /**
	     * Packs the QueryImgTask arguments: [0] source URL or index path, [1] local image path,
	     * [2] download thread count, [3] album name.
	     */
	    private Object[] getObjectList(Protocals.Album album)
	    {
	    	Object[] arrObjects = new Object[4];
		
	    	if(this.bLocal)
			{
	        	arrObjects[0] = album.indexurl;		        	 
	        	arrObjects[1] = album.image;
	        	
	        	arrObjects[2] = "";
	        	arrObjects[3] = "";
			}
			else
			{		    		
	        	// Both paths are the root joined with the relative path and the image name, e.g.
	        	// root + "" + "a.jpg" when the relative path is empty.
	        	arrObjects[0] = strWebImgRootURL + strRelativePath + album.image;	
	        	arrObjects[1] = mPath + strRelativePath + album.image;
	        	
	        	int startThread = 3;
	        	arrObjects[2] = String.valueOf(startThread);
	        	arrObjects[3] = album.name;	
			}	

	    	GenUtil.systemPrintln("arrObjects[0] = " + arrObjects[0]);
	    	GenUtil.systemPrintln("arrObjects[1] = " + arrObjects[1]);
	    	GenUtil.systemPrintln("arrObjects[2] = " + arrObjects[2]);
	    	GenUtil.systemPrintln("arrObjects[3] = " + arrObjects[3]);

	        return arrObjects;
	    }
	    
	    /**
	     * Empties both parallel row lists before a page reload; mDataImg is cleared while holding
	     * its own lock.
	     */
	    private void clearImg()
	    {
    		mDataAlbumName.clear();
			
    	    synchronized(mDataImg)
			{
	    		Bitmap bitmap = null;
	    		for(int i = 0; i< mDataImg.size(); i++)
	    		{
	    			bitmap = (Bitmap)mDataImg.get(i);
	    		}
        	
    			mDataImg.clear();            
			}
	    }
	    
	    /**
	     * Returns the suffix of the last listed path beyond the first one's length, e.g. first
	     * "/a/" and last "/a/b/" give "b/"; with zero or one entry it gives "".
	     */
	    private String getRelativePath(List<String> mURLList)
	    {
	    	String strPath = "";
	    	if(mURLList.size() <= 1)
	    		strPath = "";
	    	else
	    	{
	    		String strFirst = mURLList.get(0);
	    		String strLast = mURLList.get(mURLList.size() - 1);
	    		strPath = strLast.substring(strFirst.length());	    		
	    	}
	    	
	    	return strPath;
	    }
	        
	    
	    /**
	     * Raw AsyncTask whose doInBackground receives the four-element array built by
	     * getObjectList.
	     */
	    class QueryImgTask extends AsyncTask
	    {

	    	 protected void onCancelled() {
	    		super.onCancelled();
	    	 }
	    	 
	    	 protected void onPreExecute() {
	    		super.onPreExecute();
	    	 }
	    	 
	    	 protected void onPostExecute(String result) {
	    		 myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	    	 }
	    	 
				protected void onProgressUpdate(int iPercent) {
						Message m = new Message();
						m.what = MyHandler.SHOW_DIALOG;
						m.obj = iPercent+"%";
		        		myHandler.sendMessageDelayed(m, 0);	        	
				}
				
				/**
				 * Starts the multi-part download and a thread that watches it, then returns at
				 * once while the download continues on its own threads.
				 */
				protected Object doInBackground(Object[] arrParams) 
	        	{    		
					String bookFolderTMP = "/sdcard/WPViewernew/tmp/";
					MultiDownloadNew multiDownload;
	        		
					// Element 2 carries the download thread count, "3" for remote albums.
					int startThread = Integer.parseInt((String)arrParams[2]);
					System.out.println((String)arrParams[0]);
					System.out.println((String)arrParams[1]);
					System.out.println(bookFolderTMP);
					final String strAlbumImage = (String)arrParams[3];
					    
	        		multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);			    
								
			        multiDownload.start();
			        final MultiDownloadNew multiDownload1 = multiDownload;	
			        

			        // Polls the download progress and reports it to the handler
			        Thread tdDownload = new Thread(new Runnable() {
				          public void run() {
						  	Date timeStartSpeed = new Date();
							long startdata = timeStartSpeed.getTime();
							long lastdata = 0;
							// Stops once the download reports 100 percent, or when downAlbum
							// clears bIndownload for a new page.
							while(multiDownload1.getPercntInt() < 100 && bIndownload){
								try {
									Thread.sleep(200);

									Date timeSpeed = new Date();
									
									long currData = multiDownload1.getFileDownloadTotal();
									if(currData != lastdata)
									{
										lastdata = currData;
									}
									
									// Every 200 ms the current percent is sent as a string with
									// what=2.
									Message m = new Message();
									m.obj = multiDownload1.getPercntInt()+"";
									m.what = 2;
									myHandler.sendMessage(m);
	
								} 
								catch (InterruptedException localInterruptedException) 
								{
									// An interrupted sleep sends what=-1, which reaches the
									// handler's default case.
									Message localMessage1 = new Message();
								    localMessage1.what = -1;
								    ImageCategory.this.myHandler.sendMessage(localMessage1);
								}
							}
							Message localMessage2 = new Message();
							

							// On completion the album name is sent with what=1, which dismisses
							// the progress dialog; otherwise what=6 shows it.
							if (multiDownload1.getPercntInt() == 100 && bIndownload) {
								localMessage2.obj = strAlbumImage;
								localMessage2.what = 1;
							} else {
							    localMessage2.what = 6;
							}
							
							ImageCategory.this.myHandler.sendMessage(localMessage2);						  
				          }			          
				        });			        
				        tdDownload.start();

	        		return true;
	        	}	    	

	    }
	    
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	        boolean bRet = false;
	        // The back key opens a quit confirmation, and returning true consumes it, so the
	        // default back handling does not run.
	        if (keyCode == KeyEvent.KEYCODE_BACK)
	        {
	            quitSystem();            
	            bRet = true;
	        }
	        else
	        {
	        	bRet = super.onKeyDown(keyCode, event);
	        }
	        	
	        
	        return bRet;
	    }
		
		   /**
		    * Finishes the activity only when the user confirms; Cancel just closes the dialog.
		    */
		   public void quitSystem()
		   {
			          new AlertDialog.Builder(ImageCategory.this)
			          	.setTitle(getResources().getString(R.string.txt_quit_title))
			          	.setMessage(getResources().getString(R.string.txt_quit_body))
			          	.setIcon(R.drawable.icon)
			          	.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener()
			          	{
			            	public void onClick(DialogInterface dialog, int whichButton)
			            	{			              
			              		finish();
			            	}
			          })
			          .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
			          {
			            	public void onClick(DialogInterface dialog, int whichButton)
			            	{
			              
			            	}
			          })
			          .show();
		   }
		  
		   /**
		    * Returns the image path of the first album with that name, or "" when none matches.
		    */
		   private String GetImagePathByName(String strImgName)
		   {
			   String strImagePath = "";
			   for(int i = 0; i< this.mDataAlbum.size(); i++)
			   {
				   Protocals.Album album = this.mDataAlbum.get(i);
				   if(album.name.equals(strImgName))
				   {
					   strImagePath = album.image;
					   break;
				   }
			   }
			   
			   return strImagePath;
		   }
		   
		   /**
		    * Appends the name and the decoded bitmap together so both lists keep the same order.
		    * decodeFile returns null for a file it cannot read, and that null is stored and later
		    * shown as an empty image.
		    */
		   private void addAdapterData(String strImgName)
		   {
      			  mDataAlbumName.add(strImgName);

		          String strImgPath = GetImagePathByName(strImgName);
		          
		          if(!this.bLocal)
		          {
		        	  // Remote images are read from their downloaded location under mPath.
		        	  strImgPath = mPath + strRelativePath + strImgPath;
		          }

					GenUtil.systemPrintln("addAdapterData: strImgPath = " + strImgPath);
	    			Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
    				mDataImg.add(pngBM); 		          
    				myAdapter.notifyDataSetChanged();
		          
		   }

		   private int getSize()
		   {
			   return mDataImg != null ? mDataImg.size() : 0;
		   }

		   private Bitmap getElement(int iIndex)
		   {
			   GenUtil.systemPrintln("getElement: mDataImg.size=" + mDataImg.size() + ", iIndex=" + iIndex + ", miPageIndex=" + miPageIndex);
			   // Only indexes 0..4 that exist in the list return a bitmap; anything else gives
			   // null.
			   if(mDataImg != null && iIndex >= 0 && iIndex < NumPerPage && iIndex < mDataImg.size())
				   return (Bitmap)mDataImg.get(iIndex);
			   return null;
		   }

	       /**
	        * set the menu file to view
	        */
	       @Override
	       public boolean onCreateOptionsMenu(Menu menu) {
	    	   MenuInflater menuInflater = getMenuInflater();
	           menuInflater.inflate(R.menu.local_menu, menu);
	           return super.onCreateOptionsMenu(menu);
	       }
	       
	       /**
	        * Menu selected event
	        */ 
	       @Override
	       public boolean onOptionsItemSelected(MenuItem menuItem) {
	    	   // The only handled item shows a toast; every item returns true.
	    	   super.onOptionsItemSelected(menuItem);
	           String msgString = "";
	           switch (menuItem.getItemId()) {
	           	
	               case R.id.deletealbum:
	            	   msgString = getResources().getString(R.string.txt_deletealbum_msg);
	            	   Toast toast = Toast.makeText(getApplicationContext(),
	            			   msgString, Toast.LENGTH_LONG);		        		
	        		   toast.show();	            	   
	               		break;
	           }    
	           return true;
	       }

	       @Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				switch (requestCode) {
				case 0:
					switch (resultCode) {
					case RESULT_OK:
						// A RESULT_OK from GridActivity switches the main tab host to tab 1.
						if(MainActivity.tabHost != null){
							MainActivity.tabHost.setCurrentTab(1);
						}
						break;
					default:
						break;
					}
					break;

				default:
					break;
				}
			}
	       
	      // Shows a banner ad using the ad id at the given index
	      private void doAds(int iIndex)
	      {
	    	  Log.v("SplashActivity", "doAds called iIndex = " + iIndex);
	    	  
	    	  String sAds = MainActivity.mAdsList.get(iIndex);
		        // Builds the banner with the chosen ad id and adds it to the adview layout; the
		        // handler calls this on the main thread.
		        adView = new AdView(this, AdSize.BANNER, sAds);
		        LinearLayout layout = (LinearLayout)findViewById(R.id.adview);
		        layout.addView(adView);
		        adView.loadAd(new AdRequest());
	      }
				
				/**
				 * Carries work from background threads to the main thread; what=1 and 7 dismiss
				 * the progress dialog, 6 shows it, 8 shows an alert, and 20 adds the banner ad.
				 */
				class MyHandler extends Handler
				{
			
				  /**
				   * NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG and SHOW_MSG have the same values as
				   * cases 1, 6, 7 and 8 in handleMessage.
				   */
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
			      
			      private void showMyDialog() {
						sendEmptyMessage(SHOW_DIALOG);
				}
		
				private void dismissMyDialog() {
						sendEmptyMessage(DISMISS_DIALOG);
				}
						
				/**
				 * Sends what=1, which handleMessage treats as dismissing the progress dialog.
				 */
				private void notifyDataSetChanged()
				{
					Message localMessage = new Message();
					localMessage.what = 1;
				    sendMessage(localMessage);
				}
									
				@Override
				public void handleMessage(Message paramMessage)
				{
				      switch (paramMessage.what)
				      {
				      case 1:
							if (dialog != null) {
								dialog.dismiss();
							}
						      
							break;
				      case 6:
							if (dialog != null) {
								dialog.setMessage("Loading...");
								dialog.show();
							}
				    	  break;
				      case 7:
							if (dialog != null) {
								dialog.dismiss();
							}				    	  
				    	  break;
					  case 8:
							// Shows the bundle's "info" string in an alert; both of its buttons
							// only close it.
							Bundle localBundle = paramMessage.getData();

							if (localBundle != null) {
								AlertDialog.Builder localBuilder = new AlertDialog.Builder(ImageCategory.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
								AlertDialog.Builder localBuilder2 = localBuilder.setMessage(localBundle.getString("info"));
								AlertDialog.Builder localBuilder3 = localBuilder2.setPositiveButton(
										"Never show", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
											}
										});
								localBuilder3.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
									}
								}).show();
							}
							break;
							
					  // Sent once by the ad thread in initView when the first ad id becomes
					  // available.
					  case 20:
							doAds(0);
							break;
				      default:
				    	  break;
				      }
					
				      super.handleMessage(paramMessage);
				}
				
				  
				}			    
}
