/*
 * Home screen of the file browser: it shows category buttons, a count of recently updated files
 * and up to four storage rows with used and total sizes, and it starts the matching activity for
 * each choice. onCreate binds the views and reads two one-shot flags from the starting intent.
 * Each onResume refreshes the storage rows, counts recent files on a background thread that hands
 * the count to a main-thread Handler, and registers two broadcast receivers that onPause
 * unregisters. While the screen is resumed, media mount changes and USB device detach redraw the
 * storage rows.
 */
package com.almero.hc.filemanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import stubs.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.SecretFileManager;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Activity for the main menu; it implements CompleteTaskListener only to satisfy OptionMenuActor,
 * and its complete callback does nothing.
 */
public class MainMenu extends Activity implements View.OnClickListener, OptionMenuActor.CompleteTaskListener {
	/**
	 * Collection keys sent to MainView as the value of the GOTO_GOLLECTION_LIST extra by the
	 * category buttons in onClick.
	 */
	public static final String IMAGE_COLLECTION = "image";
    public static final String MOVIE_COLLECTION = "movie";
    public static final String MUSIC_COLLECTION = "music";
    public static final String DOC_COLLECTION = "doc";
    public static final String APK_COLLECTION = "apk";
    public static final String DHF_COLLECTION = "dhf";
	
	/** Option Menu */
    public static final int MENU_SEARCH						= Menu.FIRST + 1;
    /**
     * Option item ids sit two and three above Menu.FIRST, with MENU_SEARCH one above it, and
     * onOptionsItemSelected switches on all three.
     */
    public static final int MENU_CAPACITY					= Menu.FIRST + 2;
    public static final int MENU_SETTINGS					= Menu.FIRST + 3;
    
    /**
     * Receives the recent file count from mRecentNumHandler after RecentNumThread finishes.
     */
    private TextView mRecentNumText;
    
    /**
     * Storage rows: row 1 is internal memory, row 2 microSD, row 3 an OTG drive or the first MTP
     * storage, row 4 the second MTP storage.
     */
    private TextView mLocationText_1stStg;
    private TextView mLocationText_2ndStg;
    private TextView mLocationText_3rdStg;
    private TextView mLocationText_4thStg;
    private TextView mLocationUsedSize_1stStg;
    private TextView mLocationUsedSize_2ndStg;
    private TextView mLocationUsedSize_3rdStg;
    private TextView mLocationUsedSize_4thStg;
    private TextView mLocationTotalSize_1stStg;
    private TextView mLocationTotalSize_2ndStg;
    private TextView mLocationTotalSize_3rdStg;
    private TextView mLocationTotalSize_4thStg;
    /**
     * Spacer views for rows 2 to 4, always shown or hidden together with their row.
     */
    private RelativeLayout mLocationText_2ndStg_lineSpace;
    private RelativeLayout mLocationText_3rdStg_lineSpace;
    private RelativeLayout mLocationText_4thStg_lineSpace;
    private LinearLayout mLocationLayout_1line;
    private LinearLayout mLocationLayout_2line;
    private LinearLayout mLocationLayout_3line;
    private LinearLayout mLocationLayout_4line;
    
    /**
     * Application object, the source of the FileManager, the setting database and the MtpManager
     * used below.
     */
    private Global mGlobal;
    
    /**
     * Request code for FavoritesView; onActivityResult takes no action on it.
     */
    public static final int FAVORITES_ACTIVITY = 1;
    
    /**
     * Intent extra key; when it is true in the starting intent, onCreate opens the favorites list
     * at once.
     */
    private static final String EXTRA_GOTO_FAVORITE_LIST =
    	    "com.almero.hc.filemanager.FileManager.GOTO_FAVORITE_LIST";
    
    /**
     * Refetched from mGlobal on every popupNoti call.
     */
    public MtpManager mtpManager;
	
	private OptionMenuActor mMenuActor;
	
	// Set when started by the MTP host; forwards to MainView on resume
	private boolean gotoMainViewForMtp = false;
	
	/**
	 * Built on first use and reused for each MTP notice, so repeated taps replace one toast.
	 */
	private Toast mToast;
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main_menu);
	    
	    findViewById(R.id.main_menu_all).setOnClickListener(this);
	    findViewById(R.id.main_menu_update).setOnClickListener(this);
	    findViewById(R.id.main_menu_fav).setOnClickListener(this);
	    findViewById(R.id.main_menu_image).setOnClickListener(this);
	    findViewById(R.id.main_menu_movie).setOnClickListener(this);
	    findViewById(R.id.main_menu_music).setOnClickListener(this);
	    findViewById(R.id.main_menu_doc).setOnClickListener(this);
	    findViewById(R.id.main_menu_apk).setOnClickListener(this);
	    
	    // This cast needs the application class declared for the app to be Global, or it throws
	    // ClassCastException.
	    mGlobal = (Global) getApplicationContext();
	    
	    mRecentNumText = (TextView)findViewById(R.id.recent_num);
	    mLocationText_1stStg = (TextView)findViewById(R.id.main_menu_location_text_1line);
	    mLocationText_2ndStg = (TextView)findViewById(R.id.main_menu_location_text_2line);
	    mLocationText_3rdStg = (TextView)findViewById(R.id.main_menu_location_text_3line);
	    mLocationText_4thStg = (TextView)findViewById(R.id.main_menu_location_text_4line);
	    mLocationUsedSize_1stStg = (TextView)findViewById(R.id.main_menu_location_used_size_1line);
	    mLocationUsedSize_2ndStg = (TextView)findViewById(R.id.main_menu_location_used_size_2line);
	    mLocationUsedSize_3rdStg = (TextView)findViewById(R.id.main_menu_location_used_size_3line);
	    mLocationUsedSize_4thStg = (TextView)findViewById(R.id.main_menu_location_used_size_4line);
	    mLocationTotalSize_1stStg = (TextView)findViewById(R.id.main_menu_location_total_size_1line);
	    mLocationTotalSize_2ndStg = (TextView)findViewById(R.id.main_menu_location_total_size_2line);
	    mLocationTotalSize_3rdStg = (TextView)findViewById(R.id.main_menu_location_total_size_3line);
	    mLocationTotalSize_4thStg = (TextView)findViewById(R.id.main_menu_location_total_size_4line);
	    mLocationLayout_1line = (LinearLayout)findViewById(R.id.main_menu_location_layout_1line);
	    mLocationLayout_2line = (LinearLayout)findViewById(R.id.main_menu_location_layout_2line);
	    mLocationLayout_3line = (LinearLayout)findViewById(R.id.main_menu_location_layout_3line);
	    mLocationLayout_4line = (LinearLayout)findViewById(R.id.main_menu_location_layout_4line);
	    mLocationText_2ndStg_lineSpace = (RelativeLayout)findViewById(R.id.main_menu_location_text_2line_space);
	    mLocationText_3rdStg_lineSpace = (RelativeLayout)findViewById(R.id.main_menu_location_text_3line_space);
	    mLocationText_4thStg_lineSpace = (RelativeLayout)findViewById(R.id.main_menu_location_text_4line_space);
	    
	    // Kept for the activity's lifetime and torn down in onDestroy.
	    mMenuActor = new OptionMenuActor(this);
	    
	    Intent i = getIntent();
	    
	    // Each flag is read and then set back to false in the held intent, so a later read of
	    // getIntent() no longer triggers the jump.
	    if(i != null){
	        // Only recorded here; the actual forward to MainView runs in onResume, once the
	        // activity is in front.
	        gotoMainViewForMtp = i.getBooleanExtra("MtpHostStarted", false);
	        i.putExtra("MtpHostStarted", false);
	        
	        boolean gotoFav = i.getBooleanExtra(EXTRA_GOTO_FAVORITE_LIST, false);
			i.putExtra(EXTRA_GOTO_FAVORITE_LIST, false);
			if (gotoFav) {
				Intent iFavorites = new Intent(MainMenu.this, FavoritesView.class);
				// An empty path is passed, the same as when the favorites button is tapped.
				iFavorites.putExtra("path", "");
				startActivityForResult(iFavorites, FAVORITES_ACTIVITY);
			}            
        }
	}
	
	@Override
	protected void onDestroy() {
		// The null check and reset mean doDestroy runs at most once, even if onDestroy is called
		// again.
		if(mMenuActor != null){mMenuActor.doDestroy(); mMenuActor = null;}
		
		SecretFileManager.freeInstance();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Storage can mount or unmount while the screen is paused, so the rows are rebuilt on each
		// resume.
		setLocationView(); 
		
		// A new thread is started on every resume, so the count shown is fresh each time the
		// screen returns.
		RecentNumThread mRecentNumThread = new RecentNumThread();
		mRecentNumThread.start();
		
        IntentFilter sdCard = new IntentFilter();
        sdCard.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdCard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdCard.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdCard.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, and a filter without that scheme would not
        // match them.
        sdCard.addDataScheme("file");
        // Both receivers are registered here and unregistered in onPause, so the pair must stay
        // balanced: unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(mBRSdcard, sdCard);
        
        IntentFilter MptHostFilter = new IntentFilter();
        MptHostFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(MtpHostUSBStatusReceiver, MptHostFilter);
        
        // The flag is cleared before the start, so MainView opens only on the first resume after
        // an MTP host launch.
        if (gotoMainViewForMtp) {
        	gotoMainViewForMtp = false;
			Intent i = new Intent(this, MainView.class);
			i.putExtra("MtpHostStarted", true);
			startActivity(i);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mBRSdcard);
        unregisterReceiver(MtpHostUSBStatusReceiver);
	}
	
	
	/**
	 * Every button except "all" shows the MTP notice before it starts its view; the category
	 * buttons reuse MainView with a collection key.
	 */
	public void onClick(View v) {
	    switch (v.getId()) {
        case R.id.main_menu_all:
        {
        	Intent iAll = new Intent(MainMenu.this, MainView.class);
			startActivity(iAll);
        }
            break;
        case R.id.main_menu_update:
        {
        	popupNoti();
            startActivity(new Intent(MainMenu.this, RecentView.class));
        }
            break;
        case R.id.main_menu_fav:
        {
        	popupNoti();
        	Intent iFavorites = new Intent(MainMenu.this, FavoritesView.class);
			iFavorites.putExtra("path", "");
			startActivityForResult(iFavorites, FAVORITES_ACTIVITY);
        }
            break;
        case R.id.main_menu_image:
        {
        	popupNoti();
        	Intent iImg = new Intent(MainMenu.this, MainView.class);
        	// MainView must read this exact key string, including its spelling.
        	iImg.putExtra("com.almero.hc.filemanager.FileManager.GOTO_GOLLECTION_LIST", IMAGE_COLLECTION);
			startActivity(iImg);
        }
            break;
        case R.id.main_menu_movie:
        {
        	popupNoti();
        	Intent iMov = new Intent(MainMenu.this, MainView.class);
        	iMov.putExtra("com.almero.hc.filemanager.FileManager.GOTO_GOLLECTION_LIST", MOVIE_COLLECTION);
			startActivity(iMov);
        }
            break;
        case R.id.main_menu_music:
        {
        	popupNoti();
        	Intent iMus = new Intent(MainMenu.this, MainView.class);
        	iMus.putExtra("com.almero.hc.filemanager.FileManager.GOTO_GOLLECTION_LIST", MUSIC_COLLECTION);
			startActivity(iMus);
        }
            break;
        case R.id.main_menu_doc:
        {
        	popupNoti();
        	Intent idoc = new Intent(MainMenu.this, MainView.class);
        	idoc.putExtra("com.almero.hc.filemanager.FileManager.GOTO_GOLLECTION_LIST", DOC_COLLECTION);
			startActivity(idoc);
        }
            break;
        case R.id.main_menu_apk:
        {
        	popupNoti();
        	Intent iapk = new Intent(MainMenu.this, MainView.class);
        	iapk.putExtra("com.almero.hc.filemanager.FileManager.GOTO_GOLLECTION_LIST", APK_COLLECTION);
			startActivity(iapk);
        }
            break;
        }
	}
	
    private Menu mMenu;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is cleared first so that a rebuilt menu does not collect duplicate items.
    	mMenu = menu;
    	mMenu.clear();
    	MenuItem item = mMenu.add(0, MENU_SEARCH, 0, this.getString(R.string.search));
    	item.setIcon(R.drawable.textfield_search_ic_search);
    	// Search always stays in the action bar, while capacity and settings go to the overflow
    	// menu.
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	mMenu.add(0, MENU_CAPACITY, 0, this.getString(R.string.capacity)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    mMenu.add(0, MENU_SETTINGS, 0, this.getString(R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;
        
        switch (item.getItemId()) {
        case MENU_SEARCH:
        {
        	popupNoti();
        	// The view mode from setting index 0 is passed to search, which opens with category 0
        	// and collection 0 and lets the user change the category.
        	int mViewOption = mGlobal.getSettingDB().getProperty_ViewOption(0);
			i = new Intent(MainMenu.this, FileSearchActivity.class);
			i.putExtra("view_mode", mViewOption);
			i.putExtra("category", 0);
			i.putExtra("collection", 0);
			i.putExtra("enable_change_category", true);	
			startActivity(i);
        }
            break;
        case MENU_CAPACITY:
        {	
        	i = new Intent(MainMenu.this, CapacityView.class);
        	startActivity(i);
        }
            break;
        case MENU_SETTINGS:
        {
            i = new Intent(MainMenu.this, SettingView.class);
	    	startActivity(i);
    	}
            break;
        default:
            break;
        }
        // The return value comes from the superclass for every item, including the ones handled
        // above.
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case FAVORITES_ACTIVITY:
            break;
        default:
            break;
        }
    }
	
	/**
	 * Receives all four media actions registered in onResume; each one just redraws the storage
	 * rows from the current state.
	 */
	BroadcastReceiver mBRSdcard = new BroadcastReceiver(){
        public void onReceive(Context _Context, Intent _Intent)
        {
            String	strAction = _Intent.getAction();            
            if(strAction != null){
            	// Mount, unmount, removal and eject refresh the storage rows.
            	if(strAction.equals(Intent.ACTION_MEDIA_MOUNTED)){
            		setLocationView(); 
            	}
            	else if(strAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
            		setLocationView(); 
            		
            	}
            	else if(strAction.equals(Intent.ACTION_MEDIA_REMOVED)){            		
            		setLocationView(); 
            		
            	}
            	else if(strAction.equals(Intent.ACTION_MEDIA_EJECT)){
            		setLocationView(); 
            	}
            }
        }
    };
    /**
     * Redraws the rows when a USB device is detached, so MTP rows 3 and 4 follow the new device
     * count.
     */
    BroadcastReceiver MtpHostUSBStatusReceiver = new BroadcastReceiver(){
        public void onReceive(Context _Context, Intent _Intent)
        {
            String    strAction = _Intent.getAction();
            if(strAction != null){  
                if(strAction.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")){
                    setLocationView();
                }
            }
        }
    };
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * handleMessage runs on the UI thread, where touching the TextView is allowed.
     */
    private final Handler mRecentNumHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mRecentNumText != null){
				// The count travels in msg.what; for example, 12 recent files show as "12".
				mRecentNumText.setText(String.format("%d", msg.what));
			}
			super.handleMessage(msg);
		}
    };
	/**
	 * Fetches the recent file list off the UI thread and posts only its size, because the view
	 * cannot be changed from this thread.
	 */
	private class RecentNumThread extends Thread{
		@Override
		public void run() {
			FileManager filemanager = mGlobal.getFileManager();
			// Only the size of this list is used; the items themselves are dropped.
			List<FileItem> recentList = filemanager.getRecentUpdateFilesNoDateBar();
			int num = 0;
			num = recentList.size();
			Message msg = new Message();
			msg.what = num;
			mRecentNumHandler.sendMessage(msg);
			super.run();
		}
	}
	
	/**
	 * Rebuilds each storage row from the current storage state, setting name, used and total size
	 * text and hiding any row whose storage is absent.
	 */
	private void setLocationView() {
		
		// Row 1 is shown only when the state string equals MEDIA_MOUNTED; any other state hides
		// it.
		String inMemoryState = Environment.getExternalStorageState();
	    if(Environment.MEDIA_MOUNTED.equals(inMemoryState)){
	    	String name = this.getString(R.string.internal_memory);
	    	String used = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getUsedExternalMemorySize());
	    	String total = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getTotalExternalMemorySize());
	    	mLocationLayout_1line.setVisibility(View.VISIBLE);
	        mLocationText_1stStg.setText(name);
	        mLocationUsedSize_1stStg.setText(used);
	        mLocationTotalSize_1stStg.setText(total);
	    } else {
	    	mLocationLayout_1line.setVisibility(View.GONE);
		}
	    
	    // Rows 2 to 4 are updated only when Build.MODEL differs from this exact string; otherwise
	    // they keep whatever visibility they had.
	    if((Build.MODEL.equals("almero_sdk_addon")) == false) {
			String exMemoryState = Environment.get2ndExternalStorageState();
		    if(Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
		    	String name = this.getString(R.string.microsd);
		    	String used = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getUsed2ndExternalMemorySize());
		    	String total = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getTotal2ndExternalMemorySize());
		    	mLocationLayout_2line.setVisibility(View.VISIBLE);
		    	mLocationText_2ndStg_lineSpace.setVisibility(View.VISIBLE);
		        mLocationText_2ndStg.setText(name);
		        mLocationUsedSize_2ndStg.setText(used);
		        mLocationTotalSize_2ndStg.setText(total);
		    } else {
		    	mLocationLayout_2line.setVisibility(View.GONE);
		    	mLocationText_2ndStg_lineSpace.setVisibility(View.GONE);
			}
		    // With the OTG feature off, rows 3 and 4 are never touched and keep their layout
		    // visibility.
		    if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE))
		    {
		    	String otgMemoryState = Environment.getOTGStorageState();
		    	
		    	if(Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
		    		
		    		// If a size query throws IllegalArgumentException, a toast is shown and the
		    		// activity finishes instead of showing partial rows.
		    		try {
		    		String name = this.getString(R.string.otg_storage);
	    	    	String used = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getUsedOTGMemorySize());
	    	    	String total = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getTotalOTGMemorySize());
	    	    	 mLocationLayout_3line.setVisibility(View.VISIBLE);
	    	    	 mLocationText_3rdStg_lineSpace.setVisibility(View.VISIBLE);
	    	    	 mLocationText_3rdStg.setText(name);
	    	    	 mLocationUsedSize_3rdStg.setText(used);
	    	    	 mLocationTotalSize_3rdStg.setText(total);
	    	    	
	    	    	 // A mounted OTG drive uses row 3 only, so row 4 is hidden.
	    	    	 mLocationLayout_4line.setVisibility(View.GONE);
 		    	     mLocationText_4thStg_lineSpace.setVisibility(View.GONE);
		    		} catch (IllegalArgumentException e) {
		    			Toast.makeText(this, R.string.mtp_unexpected_end, Toast.LENGTH_SHORT).show();
		    			finish();
		    		}
		    	} else {
		    		// The number of MTP devices picks the layout: 1 fills row 3 with the main
		    		// memory, 2 fills rows 3 and 4 with the main and sub memory, and 0 or more
		    		// than 2 hides both rows.
		    		Set<String> deviceList = mGlobal.getMtpManager().getMtpDescList().keySet();
			    	
		    		if(deviceList.size() == 1){    	    		
	    	    		String name = CapacityView.getTotalMTPMainMemoryName();
	    	    		String used = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getUsedMTPMainMemorySize());
	    	    		String total = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getTotalMTPMainMemorySize());
	    	    		mLocationLayout_3line.setVisibility(View.VISIBLE);
	    	    		mLocationText_3rdStg_lineSpace.setVisibility(View.VISIBLE);
	    	    		mLocationText_3rdStg.setText(name);
	    	    		mLocationUsedSize_3rdStg.setText(used);
	    	    		mLocationTotalSize_3rdStg.setText(total);
	    	    		
	    	    		mLocationLayout_4line.setVisibility(View.GONE);
		    	    	mLocationText_4thStg_lineSpace.setVisibility(View.GONE);
	    	    	}else if(deviceList.size() == 2){
	    	    		String name = CapacityView.getTotalMTPMainMemoryName();
	    	    		String used = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getUsedMTPMainMemorySize());
	    	    		String total = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getTotalMTPMainMemorySize());	    	
	    	    		
	    	    		mLocationLayout_3line.setVisibility(View.VISIBLE);
	    	    		mLocationText_3rdStg_lineSpace.setVisibility(View.VISIBLE);
	    	    		mLocationText_3rdStg.setText(name);
	    	    		mLocationUsedSize_3rdStg.setText(used);
	    	    		mLocationTotalSize_3rdStg.setText(total);
	    	    		
	    	    		name = CapacityView.getTotalMTPSubMemoryName();
	    	    		used = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getUsedMTPSubMemorySize());
	    	    		total = CapacityView.getStringFilesizeOmitDecimal(CapacityView.getTotalMTPSubMemorySize());
	    	    		
	    	    		mLocationLayout_4line.setVisibility(View.VISIBLE);
	    	    		mLocationText_4thStg_lineSpace.setVisibility(View.VISIBLE);
	    	    		mLocationText_4thStg.setText(name);
	    	    		mLocationUsedSize_4thStg.setText(used);
	    	    		mLocationTotalSize_4thStg.setText(total);
	    	    	}else{
	    	    		mLocationLayout_3line.setVisibility(View.GONE);
		    	        mLocationText_3rdStg_lineSpace.setVisibility(View.GONE);
		    	        
		    	        mLocationLayout_4line.setVisibility(View.GONE);
		    	        mLocationText_4thStg_lineSpace.setVisibility(View.GONE);
	    	    	}
		    	}
		    }
		}
	}
	
	// Shows a notice when an MTP host device is connected
	private void popupNoti() {
		// The notice shows only when at least one MTP device is listed; with none, the tap goes
		// straight through.
		mtpManager = mGlobal.getMtpManager();
		Set<String> deviceList = mtpManager.getMtpDescList().keySet();
    	
		if(deviceList.size() > 0){				
			// The toast is created once, and each call sets its text again and shows it, replacing
			// any toast still on screen.
			if(mToast==null){
				mToast = Toast.makeText(this,R.string.mtp_check,Toast.LENGTH_SHORT);
			}
			if(mToast!=null){					
				mToast.setText(R.string.mtp_check);
				mToast.show();
			}
    	}
	}

	@Override
	public void complete(int asyncType, File target, boolean isComplete) {
		//do nothing
	}
}
