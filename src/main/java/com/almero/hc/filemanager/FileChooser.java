package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import stubs.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.dialog.SkyWheelSortingPicker;
import com.almero.hc.filemanager.dialog.SkyWheelSortingPickerDialog;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.view.CustomCheckBox;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.ScrollTextView;
import com.almero.hc.filemanager.view.adapter.GridAdapter;
import com.almero.hc.filemanager.view.adapter.ListAdapter;
import com.almero.hc.filemanager.view.adapter.ViewTitleSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for choosing (or managing) files.
 */
public class FileChooser extends FileBrowserActivity implements AdapterView.OnItemClickListener,
				View.OnClickListener, View.OnTouchListener,
				OptionMenuActor.CompleteTaskListener, ActionBar.OnNavigationListener{

	
 	private final static String TAG = "Filemanager";

    /**
     * Request code for the lock-screen activity; onActivityResult matches on it.
     */
    private static final int REQUEST_ACTION_FINGERSCAN = 1000;
    
	/**
	 * From EXTRA_ALLOW_MULTIPLE. It puts both views in multiple-choice mode, shows the bottom
	 * confirm button and swaps the spinner for a selected-count title while anything is chosen.
	 */
	private boolean mAllowMultiple;
	/**
	 * True only for the CONTENT_MANAGE action. The confirm button then deletes the selection
	 * instead of returning it, and mMenuActor exists only in this mode.
	 */
	private boolean mManage;
	/**
	 * Collection mode lists files matching mInputExtension instead of a directory tree. It hides
	 * the top path bar, ignores the requested list type and lets back leave the activity.
	 */
	private boolean mCollection;
	/**
	 * Secret-files mode has three effects: the lock screen is shown on restart, image, video and
	 * music files are dropped from each listing, and the confirm button reads as import.
	 */
	private boolean mIsFromSecretFiles;
	/**
	 * Toggled by callFingerScan and onActivityResult so the restart caused by the lock screen's
	 * own return does not launch it a second time.
	 */
	private boolean mRestartFlag;
	private OptionMenuActor mMenuActor;

	private FileManager mFileManager;
	
	private TextView mTvEmpty;
    private ImageView mIvEmpty;
    private ScrollTextView mTvPath;
    private ImageButton mPreviousBtn;
    private ImageButton mHomeBtn;

    
    /**
     * From max_count. When positive, the chosen files plus the rows already in the design content
     * provider may not exceed it; 0 or less disables the limit.
     */
    private int mMax;
    private String mMimeType; 
    private ApplicationExecutor applicationExecutor; 
    private ActionBar mActionBar; 						// Actionbar
    /**
     * Labels of the currently mounted storages behind the navigation spinner, rebuilt on every
     * getTitleSpinnerAdapter call.
     */
    private ArrayList<String> mActionListRootDir;
    private ViewTitleSpinnerAdapter mTitleAdapter; 
    private TextView mTitleText;
    private Window mWindow;

	/**
	 * Only the files of mFileList, without directories; the select-all checkbox is shown checked
	 * when mSelectedList has the same size.
	 */
	private List<FileItem> mOnlyFileList;
    /**
     * Keys are positions in mFileList, so callers clear it whenever the listing moves to another
     * directory.
     */
    private SparseBooleanArray mCheckedStates; 			// checked state per list position
    
	/**
	 * From check_memory. completeChoose refuses when the chosen files together are at least as
	 * large as the free external memory.
	 */
	private boolean mCheckMemory;
	/**
	 * Set just before a programmatic setSelectedNavigationItem so the callback it triggers is
	 * swallowed instead of reloading that storage root.
	 */
	private boolean mNoUpdate;
	/**
	 * Extension passed to refreshSpecialFileList in collection mode.
	 */
	private String mInputExtension; 
	private String mViewMode;
	/**
	 * Spinner label remembered when a multi-selection replaces the spinner with the count title;
	 * restored and cleared once the selection is empty again.
	 */
	private String mPreviousRoot; 						
	private Button mConfirmBtn;
	private LinearLayout mBottomButtonLayout;


	private CheckBox mSelAllChkBox;
    private Menu menu;
    private AlertDialog m_sortDlg = null;
    /**
     * Full-screen progress overlay; its visibility doubles as the busy flag read by
     * isUpdatingFileList.
     */
    private RelativeLayout mProgCircle = null;
    /**
     * Set by the refresh menu item so the next completed update shows a "refreshed" toast, then
     * reset.
     */
    private boolean mIsRefresh = false;						

    public static final int MENU_DONE = Menu.FIRST;
	public static final int MENU_SORTINGOPTION = Menu.FIRST+1;
    public static final int MENU_REFRESH = Menu.FIRST+2;
    
    
	/**
	 * One toast reused for every limit warning so repeated taps change its text instead of
	 * stacking new toasts.
	 */
	private Toast mExceedToast;
	/**
	 * Task started most recently; onCancelled clears it only if it still points at the cancelled
	 * task.
	 */
	private AsyncUpdateListfromDir mListUpdater;
	
	
	/**
	 * List types understood by updateListfromDir_async; doInBackground maps each one to a
	 * FileManager call.
	 */
	public static final int LIST_TYPE_INTERNAL_MEM_HOME = 0;
	public static final int LIST_TYPE_EXTERNAL_MEM_HOME = 1;
	public static final int LIST_TYPE_OTG_MEM_HOME = 2;
	public static final int LIST_TYPE_CURR_DIR = 3;
	public static final int LIST_TYPE_SELECTED_DIR = 4;
	public static final int LIST_TYPE_PREVIOUS_DIR = 5;
	public static final int LIST_TYPE_PARENT_DIR = 6;
	public static final int LIST_TYPE_COLLECTION = 7;

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Listing state is read from the intent first because setViewMode, setActionBarTitle and
		// the adapters below all depend on those flags.
		setContentView(R.layout.main);
		final Intent intent = getIntent();
		String action = intent.getAction();
		mAllowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		if (action != null) {
			// With a null action mManage keeps its default of false.
			mManage = action.equals("com.almero.hc.filemanager.CONTENT_MANAGE");
		}
		if (mManage)
			mMenuActor = new OptionMenuActor(FileChooser.this);

		mIsFromSecretFiles = intent.getBooleanExtra("from_secretfiles", false); 
		mInputExtension = intent.getStringExtra("extension");

		mCollection = intent.getBooleanExtra("collection", false);  
		mCheckMemory = intent.getBooleanExtra("check_memory", false);

		mViewMode = intent.getStringExtra("viewmode");
		mMax =  intent.getIntExtra("max_count", 0);
		mMimeType = intent.getType();
		
		mFileManager = new FileManager(mGlobal);

		applicationExecutor = new ApplicationExecutor();

		mActionBar = getActionBar();
		mTvPath = (ScrollTextView)findViewById(R.id.path);
		mTvPath.setOnTouchListener(this);
		
        mTvEmpty = (TextView) findViewById(R.id.empty_text);
        mIvEmpty = (ImageView) findViewById(R.id.empty_image);
        
        mPreviousBtn = (ImageButton) findViewById(R.id.topbtn);
        mHomeBtn = (ImageButton) findViewById(R.id.homebtn);
        mPreviousBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        
        // The lists must exist before the adapters are created and before setActionBarTitle reads
        // mSelectedList.
        mFileList = new ArrayList<FileItem>();
        mSelectedList = new ArrayList<FileItem>();
        mOnlyFileList = new ArrayList<FileItem>();
        
        mCheckedStates = new SparseBooleanArray();

		// The view mode must be set before initListview and initGridview, which show and wire only
		// the view that matches it.
		setViewMode();
        initProgCircle();
        setActionBarTitle(false);
        setBottonConfirmBtn();
        initListview();
        initGridview();
        
        // In collection mode refreshPath does nothing, and the top area is hidden just below.
        refreshPath();
        
		registerReceiver(); // register broadcast receiver

		if(mCollection){
			findViewById(R.id.top_area).setVisibility(View.GONE);
			mTvEmpty.setText(R.string.no_file);
			mIvEmpty.setImageResource(R.drawable.no_folder_icon_2);
			// A fresh collection start loads at once; after recreation the restore branch below
			// loads instead.
			if (savedInstanceState == null)
				updateListfromDir_async(LIST_TYPE_COLLECTION, null);
		}

		// Make toast message : max count
		mExceedToast = Toast.makeText(this, R.string.dhf_exceeded_maximum_num_singular, Toast.LENGTH_SHORT);

		// Restores the saved checked positions and pushes the saved directory onto FileManager's
		// path stack before reloading it. A state bundle without SAVE_DATA ends the activity.
		if (savedInstanceState != null) {
			// Restore previous state
			Bundle savedInstBundle = savedInstanceState
					.getBundle("SAVE_DATA");
			if (savedInstBundle != null) {
				boolean[] savedChecedStates = savedInstBundle
						.getBooleanArray("CHECKED_STATES");
				// Only true entries are copied; the array length equals the size mFileList had
				// when it was saved.
				for (int index = 0; index < savedChecedStates.length; index++) {
					if (savedChecedStates[index])
						mCheckedStates.put(index, true);
				}
				mFileManager.pushPathStack(savedInstBundle
						.getString("CURRENT_DIR"), true);
				// The restored positions are turned back into mSelectedList by onPostExecute, as
				// long as the reloaded listing has the same order.
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
				return;
			} else
				finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return to this activity in secret-files mode goes through callFingerScan, which may
		// show the lock screen again.
		if (mIsFromSecretFiles) {
			callFingerScan();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ACTION_FINGERSCAN:
				// Result codes 100 and 101 and a cancel end this activity with result 100. Codes
				// 31, 32 and 33 and RESULT_OK set mRestartFlag, so the onRestart that follows
				// skips the lock screen once.
				if (resultCode == 100 || resultCode == 101 || resultCode == RESULT_CANCELED) {
					setResult(100);
					finish();
				} else if (resultCode == 31 || resultCode == 32 || resultCode == 33 || resultCode == RESULT_OK) {
					mRestartFlag = true;
				}
	
				break;
		}
	}

	/**
	 * Registered for mount, unmount, removal and eject of file-scheme media. Of these, only
	 * ACTION_MEDIA_EJECT reaches checkMediaState.
	 */
	BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action != null
					&& !action.equals(Intent.ACTION_MEDIA_MOUNTED)
					&& !action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					&& !action.equals(Intent.ACTION_MEDIA_REMOVED)) {
				if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					checkMediaState();
				}

			}
		}
	};


	/**
	 * checkMediaState
	 */
	private void checkMediaState() {
		// Decides whether the current directory sat on storage that is no longer mounted. If so,
		// the selection is dropped and the title is redrawn without re-selecting the spinner;
		// otherwise the title is redrawn and the spinner re-selects its root.
		String exMemoryState = Environment.get2ndExternalStorageState();
		String newState = exMemoryState;
		String exMemoryPath = Environment.get2ndExternalStorageDirectory().getPath();
		String newPath = exMemoryPath;
		
		String otgMemoryState = null;
		String newState2 = null;
		String otgStoragePath = null;
		String newPath2 = null;
		
		// With the OTG feature off, the OTG values stay null, so the OTG branch below can never
		// match.
		if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
			otgMemoryState = Environment.getOTGStorageState();
			newState2 = otgMemoryState;

			otgStoragePath = Environment.getOTGStorageDirectory().getPath();
			newPath2 = otgStoragePath;
		}
		
		// Check microSD unmounted
		String curPath = mFileManager.getCurrentDir();
		// Prefix test: a current directory "/x/sd/Music" lies under the microSD path "/x/sd". If
		// the microSD check matches and that storage is still mounted, the OTG branch is not
		// tried.
		if (curPath != null && curPath.length() >= newPath.length()
				&& curPath.substring(0, newPath.length()).equals(newPath)) {
			if (!Environment.MEDIA_MOUNTED.equals(newState)) {
				// Clear selected item
				if (!mSelectedList.isEmpty())
					mSelectedList.clear();
				setActionBarTitle(false);
				return;
			}

		// Check OTG Storage unmounted
		} else if(newState2 != null && newPath2 != null && curPath != null && curPath.length() >= newPath2.length()
					&& curPath.substring(0, newPath2.length()).equals(newPath2)
					&& !Environment.MEDIA_MOUNTED.equals(newState2)) {
			if (!mSelectedList.isEmpty())
				mSelectedList.clear();
			setActionBarTitle(false);
			return;
		}
		setActionBarTitle(true);
	}

	protected void onDestroy(){
		// The menu actor is destroyed before the fields are dropped, because it exists only in
		// manage mode.
		if (mMenuActor != null) {
			mMenuActor.doDestroy();
			mMenuActor = null;
		}

		if (mTvPath != null)	mTvPath = null;
		if (mTvEmpty != null)	mTvEmpty = null;
		if (mIvEmpty != null)	mIvEmpty = null;
		if (mPreviousBtn != null)	mPreviousBtn = null;
		if (mHomeBtn != null)	mHomeBtn = null;
		
		if (mListview != null) mListview = null;
		if (mListAdapter != null) {
			// The list adapter is recycled before its reference is dropped.
			mListAdapter.recycle();
			mListAdapter = null;
		}
		if (mCheckedStates != null)	mCheckedStates = null;
		
		if (mFileList != null){
			mFileList.clear();
			mFileList = null;
		}
		if (mSelectedList != null){
			mSelectedList.clear();
			mSelectedList = null;
		}
		if (mOnlyFileList != null){
			mOnlyFileList.clear();
			mOnlyFileList = null;
		}
		if (mActionListRootDir != null){
			mActionListRootDir.clear();
			mActionListRootDir = null;
		}

		if (mActionBar != null)	mActionBar = null;
		if (mGlobal != null) mGlobal = null;
		if (menu != null) menu = null;
		if (m_sortDlg != null) m_sortDlg = null;
		if (applicationExecutor != null) applicationExecutor = null;

		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mBRSdcard);
	
		Window window = getWindow();
        if (window != null) {                  	
	        // The whole decor view tree is passed to RecycleUtils.recursiveRecycle after the
	        // fields above are released.
	        RecycleUtils.recursiveRecycle(window.getDecorView());
        }
        
		System.gc();
		super.onDestroy();
	};
	
	protected void onResume() {
		super.onResume();
		if (mIsFromSecretFiles) { 
			// Re-applies the window's current layout attributes each time a secret-files session
			// resumes.
			setKeyguardWallpaper(true);
		}
	}
	protected void onPause() {
		super.onPause();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only files keep a true entry, and directories are always saved as false. Example:
		// [folder, a.txt checked, b.txt] saves [false, true, false]. The current directory is
		// saved with them for onCreate to push back.
		boolean[] booleanArray = new boolean[mFileList.size()];
		for (int index = 0; index < mFileList.size(); index++) {
			if (mFileList.get(index).isFile() && mCheckedStates.get(index))
				booleanArray[index] = true;
			else
				booleanArray[index] = false;
		}
		Bundle myBundle = new Bundle();
		myBundle.putBooleanArray("CHECKED_STATES", booleanArray);
		myBundle.putString("CURRENT_DIR", mFileManager.getCurrentDir());
		outState.putBundle("SAVE_DATA", myBundle);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void setListAdapter() {
		// The list adapter receives mFileList and the shared checked-state map.
		mListAdapter = new ListAdapter(this, R.layout.list_item_main, mFileList);
		mListAdapter.setMultiCheckStates(mCheckedStates);
	}

	protected void setGridAdapter() {
		mGridAdapter = new GridAdapter(this, R.layout.grid_item_main, mFileList);
	}
	/**
	 * Listener method for OptionMenuActor. Whatever the type or result, it clears the selection
	 * and reloads the current directory.
	 */
	public void complete(int asyncType, File target, boolean result) {
		deselectAll();
		updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, long itemId) {
		boolean retValue = true;
		// Swallows the one callback caused by setActionBarTitle re-selecting the spinner, and
		// reports it as handled.
		if (mNoUpdate)
			mNoUpdate = false;
		else {
			// The chosen label is compared with the localized storage names to decide which root
			// to load. The OTG root is used only when the OTG feature is enabled.
			String root = mTitleAdapter.getItem(itemPosition);
			if (root.equals(getString(R.string.internal_memory))) {
				updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
				refreshPath();
			} else if (root.equals(getString(R.string.microsd))) {
				updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
				refreshPath();
	        } else if (root.equals(getString(R.string.otg_storage)) && Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
				refreshPath();
	        }
			retValue = false;
		}
		return retValue;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CustomCheckBox customCheckBox = ((CustomCheckBox) buttonView);
		FileItem fi = mFileList.get(customCheckBox.getIndex());
		if (!fi.isDirectory()) {
			mCheckedStates.put(customCheckBox.getIndex(), isChecked);
			if (mListview.isItemChecked(customCheckBox.getIndex()) != isChecked) {
				mListview.setItemChecked(customCheckBox.getIndex(), isChecked);
			}
			if (isChecked) {
				if (mSelectedList.indexOf(fi) == -1) {
					mSelectedList.add(fi);
					setActionBarTitle(true);
				}
			} else if (mSelectedList.indexOf(fi) != -1) { 
				mSelectedList.remove(fi);
				setActionBarTitle(true);
			}
			invalidateOptionsMenu();
		}
	}
	
	public boolean isAllowMuliple() {
		return mAllowMultiple;
	}

	private void registerReceiver() {
		// Media broadcasts carry a file URI, so the filter needs the "file" scheme to match them.
		IntentFilter sdFilter = new IntentFilter();
		sdFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdFilter.addDataScheme("file"); 
		registerReceiver(mBRSdcard, sdFilter);
	}
	
    /**
     * callFingerScan
     */
	private void callFingerScan() {
		// When mRestartFlag is false and secret mode is not unlocked, it sets the flag and starts
		// the lock screen. When the flag is already true, it only clears it. This way each
		// lock-screen round trip costs one skipped check.
		if(!mRestartFlag){
            if(!Utils.isSecretModeUnlock(mGlobal)) {
                mRestartFlag = true;
                Intent intent = new Intent();
                intent.setAction("com.almero.app.safebox.lockscreen");
                startActivityForResult(intent, REQUEST_ACTION_FINGERSCAN);
            }
        }else{
			mRestartFlag = false;
		}
	}

	private void setKeyguardWallpaper(boolean flag) {
		if (mWindow==null)	mWindow = getWindow();
		if (mWindow != null) {
			WindowManager.LayoutParams attr = mWindow.getAttributes();
			mWindow.setAttributes(attr);
		}
	}	

	private void refreshPath(){
		// Builds the path label. The storage root prefix is replaced by a formatted storage name,
		// and the external root is tested first, so a path under both uses the external form.
		// Paths outside every known root get an empty label.
		if(!mCollection){
		String lablePath = null;
		final String curPath = mFileManager.getCurrentDir();
		
		if (curPath != null) {
			if (curPath.startsWith(FileManager.getExternalHomeDir())) {
				lablePath = replaceStr(curPath, FileManager.getExternalHomeDir(),
						String.format(getString(R.string.external_pathform), FileManager.getExternalHomeDir()));
			} else if (curPath.startsWith(mFileManager.getInternalHomeDir())) {
				lablePath = replaceStr(curPath, mFileManager.getInternalHomeDir(),
						String.format(getString(R.string.internal_pathform), mFileManager.getInternalHomeDir()));
			} else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
				if (curPath.startsWith(mFileManager.getOTGHomeDir())) {
					lablePath = replaceStr(curPath, mFileManager.getOTGHomeDir(),
							String.format(getString(R.string.otg_pathform), mFileManager.getOTGHomeDir()));
				}else{
					lablePath = "";
				}				
			} else {
				lablePath = "";
			}
		}

		if (mFileManager.isInternalHomeDir() || mFileManager.isExternalHomeDir() || mFileManager.isOTGHomeDir()) {
			mTvPath.setText(lablePath);
		} else {
			// Below a root, the last path segment is bold: for "SD/Music/Rock" the span covers
			// "Rock", from after the last '/' to the end.
			final SpannableStringBuilder sps = new SpannableStringBuilder(
					lablePath);
			sps.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					lablePath.lastIndexOf("/") + 1, lablePath.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTvPath.setText(sps);
		}
		
		// At a storage root there is no parent to go to
		if (mFileManager.isInternalHomeDir() || mFileManager.isExternalHomeDir() || mFileManager.isOTGHomeDir()) {
			mPreviousBtn.setEnabled(false);
			mHomeBtn.setVisibility(View.GONE);
		} else {			
			mPreviousBtn.setEnabled(true);
			mHomeBtn.setEnabled(true);
			mHomeBtn.setVisibility(View.VISIBLE);
			
			}
		mTvPath.pauseScroll();
		mTvPath.startScroll();
		}
	}

	/**
	 * Redraws the action bar for the current selection. A multi-selection shows a custom view with
	 * the count and a select-all box; with nothing selected, collection mode shows a plain title
	 * and other modes show the storage spinner. With updateSpinner true, the previous root is
	 * re-selected and mNoUpdate stops that from reloading.
	 */
	private void setActionBarTitle(boolean updateSpinner) {
		
		if (mAllowMultiple) {
			if (mSelectedList.size() > 0) {
				// The spinner label is remembered only while the spinner is still showing, so
				// later redraws keep the original root.
				if (mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
					mPreviousRoot = (String) mTitleAdapter.getItem(mActionBar.getSelectedNavigationIndex());
				}
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				mActionBar.setDisplayShowTitleEnabled(false);
				mActionBar.setDisplayShowCustomEnabled(true);
				View layout = mActionBar.getCustomView();
				// The custom title view is inflated once and reused on later calls.
				if (layout == null) {
					LayoutInflater actioninflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = actioninflater.inflate(R.layout.multimode_title_layout,
							(ViewGroup) findViewById(R.id.root_multimode));
					mTitleText = (TextView)layout.findViewById(R.id.multimode_title_text);
					mSelAllChkBox = (CheckBox) layout.findViewById(R.id.multimode_sel_all_chk_box);
					mActionBar.setCustomView(layout);
				}

				// Example: three files with three selected shows the box checked; two of three
				// shows it unchecked.
				if (mSelectedList.size() == mOnlyFileList.size()) {
					// The listener is detached while the box is set so setChecked does not run the
					// select-all logic.
					mSelAllChkBox.setOnCheckedChangeListener(null);
					mSelAllChkBox.setChecked(true);
					mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
				} else {
					mSelAllChkBox.setOnCheckedChangeListener(null);
					mSelAllChkBox.setChecked(false);
					mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
				}
				mTitleText.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
			} else { 
				mActionBar.setDisplayShowCustomEnabled(false);
				if (mCollection) {
					mActionBar.setDisplayShowTitleEnabled(true);
					mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					mActionBar.setTitle(R.string.select_file);
				} else {
					String root = null;
					if (updateSpinner) {
						if (mPreviousRoot != null) 
							root = mPreviousRoot;
						else 
							root = (String) mTitleAdapter.getItem(mActionBar.getSelectedNavigationIndex());
					}
					mPreviousRoot = null;
					mActionBar.setDisplayShowTitleEnabled(false);
					mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					mActionBar.setListNavigationCallbacks(getTitleSpinnerAdapter(), this);
					if (updateSpinner && root != null) {
						mNoUpdate = true;
						// getPosition maps the remembered label back to its index in the rebuilt
						// adapter.
						mActionBar.setSelectedNavigationItem(mTitleAdapter.getPosition(root));
					}
				}
			}
		} else {
			if (mCollection) {
				mActionBar.setDisplayShowTitleEnabled(true);
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				mActionBar.setTitle(R.string.select_file);
			} else {
				String root = null;
				if (updateSpinner) 
					root = (String) mTitleAdapter.getItem(mActionBar.getSelectedNavigationIndex());
				mActionBar.setDisplayShowTitleEnabled(false);
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				mActionBar.setListNavigationCallbacks(getTitleSpinnerAdapter(), this);
				if (updateSpinner && root != null) {
					mNoUpdate = true;
					mActionBar.setSelectedNavigationItem(mTitleAdapter.getPosition(root));
				}

			}
		}
	}

	/**
	 * Select-all checkbox handler, selecting every file in mFileList or clearing everything.
	 */
	private CheckBox.OnCheckedChangeListener mSelAllChkBoxListener = new CheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Limit check: start from mMax minus the provider count and subtract one per file,
				// stopping once below zero. Example: mMax 5, provider count 3 and three files give
				// 2-3 = -1, so the toast shows and nothing is selected.
				if (mMax > 0) {
					int currentCount = getCurrentDesignHomePannelCount();
					int remainCount = mMax - currentCount;
					for (FileItem fileItem : mFileList) {
						if (fileItem.isFile())
							remainCount --;
						if (remainCount < 0)
							break;
					}
					
					if (remainCount < 0) {
						showExceedToast();
						return;
					}
				}
				mSelectedList.clear();
				for (FileItem fileItem : mFileList) {
					if (fileItem.isFile()) {
						// indexOf returns the first equal item's position; that position is
						// checked in both views and in mCheckedStates.
						int index = mFileList.indexOf(fileItem);
						mListview.setItemChecked(index, true);
						mGridview.setItemChecked(index,  true);
						mCheckedStates.put(index,  true);
						if ((mSelectedList.indexOf(fileItem) == -1))
							mSelectedList.add(fileItem);
					}
				}
			} else {
				// Deselecting clears every position, directories included.
				mSelectedList.clear();
				for (int index = 0; index < mFileList.size(); index++) {
					mListview.setItemChecked(index, false);
					mGridview.setItemChecked(index, false);
					mCheckedStates.put(index, false);
				}
			}
			setActionBarTitle(true);
		}
	};

	/**
	 * Rebuilds the spinner entries from the storages that are mounted now. The internal entry
	 * follows the primary external storage state. On the device model named here, the microSD and
	 * OTG entries are never added.
	 */
	private ViewTitleSpinnerAdapter getTitleSpinnerAdapter() {
		if (mActionListRootDir == null)
			mActionListRootDir = new ArrayList<String>();
		else 
			mActionListRootDir.clear();
		String inMemoryState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
			mActionListRootDir.add(getString(R.string.internal_memory));
		}
		if(!Build.MODEL.equals("almero_sdk_addon")){
			String exMemoryState = Environment.get2ndExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
				mActionListRootDir.add(getString(R.string.microsd));
			}
			if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
				String otgMemoryState = Environment.getOTGStorageState();
				if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
					mActionListRootDir.add(getString(R.string.otg_storage));
				}
			}		
		}
		mTitleAdapter = new ViewTitleSpinnerAdapter(this, mActionListRootDir); 
		return mTitleAdapter;
	}

	private void initProgCircle(){
		mProgCircle = (RelativeLayout) findViewById(R.id.progcircle);
		// The overlay consumes every touch, so nothing under it can be tapped while a listing
		// loads.
		mProgCircle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	/**
	 * View mode 1 shows and wires the list view; any other mode hides it. It is still looked up
	 * because select-all and deselectAll call setItemChecked on both views.
	 */
	private void initListview(){		 
		mListview = (CustomListView) findViewById(R.id.listview_main);
        if(getViewMode()==1){
        	mListview.setVisibility(View.VISIBLE);
        	setListAdapter();
        	mListview.setAdapter(mListAdapter);
        	mListview.setOnItemClickListener(this);
        	mListview.setOnTouchListener(this);
        	mListview.setOnScrollListener(mScrollListener);
		    mListview.setOnKeyListener(mMultiFileViewKeyListener);
            if (mAllowMultiple) {
         	   mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else {
         	   mListview.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
        }else{
        	mListview.setVisibility(View.GONE);
        }
		
		
	}
	/**
	 * View mode 0 shows and wires the grid; any other mode hides it.
	 */
	private void initGridview(){
		mGridview = (GridView) findViewById(R.id.gridview_main);
        if(getViewMode()==0){
        	mGridview.setVisibility(View.VISIBLE);
        	setGridAdapter();
    		mGridview.setAdapter(mGridAdapter);
    		mGridview.setOnItemClickListener(this);
    		mGridview.setOnTouchListener(this);
            if (mAllowMultiple) {
           	   mGridview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
              } else {
           	   mGridview.setChoiceMode(ListView.CHOICE_MODE_NONE);
              }
        }else{
        	mGridview.setVisibility(View.GONE);
        }
		
		
	}

    /**
     * In single-choice mode the button is hidden because tapping a file returns at once. In
     * multiple mode the label follows this priority: delete in manage mode, import in secret-files
     * mode, OK otherwise.
     */
    private void setBottonConfirmBtn(){		
    	if (mConfirmBtn == null) {
    		mConfirmBtn = (Button)findViewById(R.id.bottom_confirm_btn);
    	}
    	if (mBottomButtonLayout == null) {
    		mBottomButtonLayout = (LinearLayout)findViewById(R.id.confirm_btn_layout);
    	}
    	if (mAllowMultiple) {
    		mBottomButtonLayout.setVisibility(View.VISIBLE);
    		if (mManage) {
    			Drawable top = getResources().getDrawable(R.drawable.btn_bottom_del);
    			mConfirmBtn.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    			mConfirmBtn.setText(R.string.delete);
    		} else if (mIsFromSecretFiles) {
    			Drawable top = getResources().getDrawable(R.drawable.btn_bottom_add);
    			mConfirmBtn.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    			mConfirmBtn.setText(R.string.import_text);
    		} else {
    			Drawable top = getResources().getDrawable(R.drawable.btn_bottom_add);
    			mConfirmBtn.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    			mConfirmBtn.setText(R.string.ok);
    		}
    		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				actionPositivBtn();
    			}
    		});
    	} else {
    		mBottomButtonLayout.setVisibility(View.GONE);
    	}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
    	// The menu is cleared before adding, so repeated calls never duplicate items.
    	menu.clear();
		menu.add(0, MENU_SORTINGOPTION, 0, getString(R.string.sorting_options))
		.setIcon(R.drawable.actionbar_icon_array_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh))
		.setIcon(R.drawable.actionbar_icon_refresh_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	menu.clear();
    	// The menu is rebuilt each time it is prepared and stays empty while any file is selected.
    	if (mSelectedList.size() == 0) {
    		menu.add(0, MENU_SORTINGOPTION, 0, getString(R.string.sorting_options))
    		.setIcon(R.drawable.actionbar_icon_array_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    		menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh))
    		.setIcon(R.drawable.actionbar_icon_refresh_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    	}

    	return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;

		// While a listing loads, the item goes straight to the base class.
		if(isUpdatingFileList())
			retValue = super.onOptionsItemSelected(item);
		else{
			
			switch (item.getItemId()) { 
			case MENU_SORTINGOPTION:
							
				int sortOpion1 = mGlobal.getSettingDB().getProperty_SortingOption1();	
				int sortOpion2 = mGlobal.getSettingDB().getProperty_SortingOption2();
				
				// For inverse main types the stored subtype is flipped before the picker opens,
				// and onSortSet flips it back. Example: main type 1 with stored subtype 0 opens
				// the picker at subtype 1.
				if(isInverseSubtype(sortOpion1))
				{
					if (sortOpion2 == 0)
						sortOpion2 = 1;
					else
						sortOpion2 = 0;
				}
				
				m_sortDlg = new SkyWheelSortingPickerDialog(FileChooser.this, SortPickerListener,
				sortOpion1, sortOpion2, 0);
				
				m_sortDlg.show();	
				
				break; 
			case MENU_REFRESH:
				mIsRefresh = true;
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);	
				
				break; 
			}
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener() {

		@Override
		public void onSortSet(SkyWheelSortingPicker view, int mainType, int subType) {
			mGlobal.getSettingDB().setProperty_SortingOption1(mainType);
			if(isInverseSubtype(mainType)) {
				if (subType == 0)
					mGlobal.getSettingDB().setProperty_SortingOption2(1);
				else
					mGlobal.getSettingDB().setProperty_SortingOption2(0);
			} else {
				mGlobal.getSettingDB().setProperty_SortingOption2(subType);					
			}
			updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
		}
		
	};
	
	// This method determines the inverse of the subtypes
	private boolean isInverseSubtype(int mainType) {
		boolean isInverse = false;
		switch(mainType) {
		case 0:
			isInverse = false;
			break;
		case 1:
			isInverse = true;
			break;
		case 2:
			isInverse = true;
			break;
		case 3:
			isInverse = false;
			break;
		default:
			break;
		}
		return isInverse;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The menu is rebuilt for the new configuration and closed if it was open; this relies on
		// menu having been set by onCreateOptionsMenu.
		invalidateOptionsMenu();
		menu.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A directory opens. In multiple mode only a grid tap toggles here, since list rows toggle
		// through their checkbox. In single mode the tapped file is returned at once.
		if (mFileList.get(position).isDirectory()) { 
			applicationExecutor.execute(mFileList.get(position));
		} else if (mAllowMultiple) {
			if (parent instanceof GridView) {
				onChangeCheckStateGridItem((GridView)parent, position);
			}
		} else {
			mSelectedList.clear();
			mSelectedList.add(mFileList.get(position));
			actionPositivBtn();
		}
		invalidateOptionsMenu();
	}

	/**
	 * When this runs, the grid has already toggled its own checked position, so bid holds the new
	 * state.
	 */
	private void onChangeCheckStateGridItem(GridView gridView, int position) {
		SparseBooleanArray bid = gridView.getCheckedItemPositions();
		FileItem item = mFileList.get(position);
		boolean isChecked = bid.get(position);
		if (isChecked) {
			if (mMax > 0) {
				// Only a position that is not yet checked counts against the limit. Example: mMax
				// 5, provider count 3 and two selected give 5 >= 5, so the tap is undone and the
				// toast shows.
				if (!mCheckedStates.get(position)) {
					int currentCnt = getCurrentDesignHomePannelCount();
					if (mSelectedList.size() + currentCnt >= mMax) {
						mGridview.setItemChecked(position, false);
						showExceedToast();
						return;
					}
				}
			}
			if (mSelectedList.indexOf(item) == -1) {
				mSelectedList.add(item);
				mCheckedStates.put(position, true);
			}
		} else {
			if (mSelectedList.indexOf(item) != -1) { 
				mSelectedList.remove(item);
				mCheckedStates.put(position, false);
			}
		}

		// The confirm button is disabled while nothing is selected.
		if (mSelectedList.size() == 0)
			mConfirmBtn.setEnabled(false);
		else
			mConfirmBtn.setEnabled(true);
		setActionBarTitle(true);
	}

	public void onClick(View v) {
		if(!isUpdatingFileList()){
			// Positions from the old listing do not apply to the directory being opened, so the
			// selection is cleared first.
			mSelectedList.clear();
			mCheckedStates.clear();

			if (v.getId() == R.id.homebtn) {
				procedureHomeDir();
			} else {
				procedureParentDir();
			}
			invalidateOptionsMenu();
		}
	}

	/**
	 * Replaces every non-overlapping occurrence, scanning left to right. Example: ("/a/x/a", "/a",
	 * "L") appends L, then "/x" and L, ending at index 6 with no tail, and gives "L/xL". With no
	 * match the content is returned unchanged.
	 */
	private String replaceStr(String content, String old_str, String new_str) {
		final StringBuffer sb = new StringBuffer();
		int from_idx = 0;
		int to_idx = 0;
		
		while (true) {
			to_idx = content.indexOf(old_str, from_idx);
			if (to_idx < 0){
				break;
			}else{
				sb.append(content.substring(from_idx, to_idx));
				sb.append(new_str);
				from_idx = to_idx+old_str.length();
			}
		}

		if (from_idx == 0) {
			sb.append(content);
		} else {
			if (from_idx < content.length()) {
				sb.append(content.substring(from_idx));
			}
		}
		return sb.toString();
	}

    @Override
    public boolean onKeyDown(int keycode, KeyEvent evt) {
        boolean retValue = false;
	        switch (keycode) {
	        case KeyEvent.KEYCODE_BACK:
				// Back is swallowed while a listing loads. Otherwise procedureBackkey decides, and
				// false lets the default back behaviour close the activity.
				if(isUpdatingFileList())
					retValue = true;
				else{
     
		            if (procedureBackkey() == false)
		            	retValue = super.onKeyDown(keycode, evt);
		            else
		            	retValue = true;
					}


	            break;
	
	        default:
	        	retValue = super.onKeyDown(keycode, evt);
	            break;
	        }
        return retValue;

    }

	private boolean procedureBackkey(){
		// At a storage root or in collection mode there is nothing to go back to, so false is
		// returned. Otherwise the selection is cleared and FileManager's previous directory is
		// loaded.
		if (mFileManager.isInternalHomeDir() || mFileManager.isExternalHomeDir() || mFileManager.isOTGHomeDir() || mCollection) {
			return false;
		} else {
			mCheckedStates.clear();
			mSelectedList.clear();
			updateListfromDir_async(LIST_TYPE_PREVIOUS_DIR, null);
			return true;
		}

	}

    private void procedureParentDir() {
		// The parent is loaded through goSelectedDir with the flag true, using the parent path of
		// the current directory.
		if (mFileManager.isInternalHomeDir() || mFileManager.isExternalHomeDir() || mFileManager.isOTGHomeDir())
            return;
        else {
			mCheckedStates.clear();
			mSelectedList.clear();
			updateListfromDir_async(LIST_TYPE_PARENT_DIR, null);
		}
    }

	private void deleteChoose() {
		// Passes the selection to OptionMenuActor with action code 4; complete is the listener
		// method this activity provides to it.
		mMenuActor.action(4, mSelectedList);
    }

    private void completeChoose(){

    	// The selection is returned only when no listing is loading. A file that vanished after
    	// being listed stops the whole return with a toast.
    	if(!isUpdatingFileList()){
    	
	    	// Check a file is exist in this path
	    	for (FileItem fileItem : mSelectedList) {
				if (!fileItem.exists()) {
					// No exist
					Toast.makeText(FileChooser.this, R.string.no_exist_file, Toast.LENGTH_SHORT).show();
					return;
				}
			}
	    	if(mCheckMemory){	    	
		    	long selFilesSize = 0;
				long remainMemSize = CapacityView.getAvailableExternalMemorySize();
				 for(FileItem fileItem : mSelectedList){
					 selFilesSize += fileItem.getSize();
				 }
				 // The check is at least, not more than: a total equal to the free space is also
				 // refused.
				 if(selFilesSize>=remainMemSize){
					 displayNoMemoryDlg();
					 return;
				 }
			}
	    	
	    	Intent intent = new Intent();
	        ArrayList<Uri> uris = new ArrayList<Uri>();
	        for(FileItem item : mSelectedList){
	          uris.add(Uri.fromFile(item.getFile()));
	        }

        // With one file the URI goes in the intent data. With several, ClipData carries them all,
        // labelled with mMimeType; for example, three files give one item built first and two
        // added. Read permission is granted on the URIs in both cases.
        if (uris.size() == 0) {
   		Toast.makeText(this, R.string.select_files, Toast.LENGTH_SHORT).show();
  		return;
  		}
        else if(uris.size()!=1) {
        	String[] mimeType = {mMimeType};
            ClipData clipData= new ClipData(null, mimeType, new ClipData.Item(uris.get(0)));
            for(int i = 1; i < uris.size(); i++) {
                clipData.addItem(new ClipData.Item(uris.get(i)));
            }
            intent.setClipData(clipData);
        } else {
            intent.setData(uris.get(0));
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, intent);
        finish();
	}
    }


    private void actionPositivBtn() {
    	if (mManage) {
    		deleteChoose();
    	} else
    		completeChoose();
    }

    /**
     * Goes to the root of whichever storage the current path contains. Internal storage is tested
     * first, and OTG only when the feature is on; an unmatched path loads nothing.
     */
    private void procedureHomeDir() {
		String path = mFileManager.getCurrentDir();	

		 mCheckedStates.clear();
         mSelectedList.clear();
         if(path != null){
        	 if (path.contains(mFileManager.getInternalHomeDir())) {
        		 updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
        	 } else if (path.contains(FileManager.getExternalHomeDir())) {
        		 updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
        	 } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
		         if (path.contains(mFileManager.getOTGHomeDir())) {
		        	 updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
		         }
        	 }
         }
    }
	
	private void adapterNotifyDataSetChanged() {
		// Only the adapter of the visible view is notified: mode 1 is the list, any other mode the
		// grid.
		if (getViewMode() == 1) {
			mListAdapter.notifyDataSetChanged();
		} else {
			mGridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the selection everywhere: the list, the map, and every position in both views. The
	 * spinner is then left as it is.
	 */
	private void deselectAll() {
		mSelectedList.clear();
		mCheckedStates.clear();
		for (int index = 0; index < mFileList.size(); index++) {
			mListview.setItemChecked(index, false);
			mGridview.setItemChecked(index, false);
		}

		setActionBarTitle(false);
	}

	private void setViewMode() {
        	if (mViewMode != null && mViewMode.equals("grid"))
				setViewMode(GRID_MODE);
        	else
                setViewMode(GRID_MODE);
	}

	private void displayNoMemoryDlg() {
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.import_file)
			.setMessage(R.string.dhf_no_memory)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setCancelable(false)
			.create();
		dlg.show();
	}

	/**
	 * Picks the wording from how many more designs fit. Example: mMax 5 and provider count 3 leave
	 * 2, so the plural text with 2 is used. Exactly 1 uses the singular text, and 0 or less the
	 * zero text.
	 */
	private void showExceedToast() {
		int currentCnt = getCurrentDesignHomePannelCount();
		int remainCount = mMax - currentCnt;
		if (remainCount == 1) {
			mExceedToast.setText(R.string.dhf_exceeded_maximum_num_singular);
		} else if (remainCount > 1) {
			mExceedToast.setText(getString(R.string.dhf_exceeded_maximum_num, remainCount));
		} else {
			mExceedToast.setText(R.string.dhf_exceeded_maximum_num_zero);
		}
		mExceedToast.show();
	}

	/**
	 * Row count of the design content provider; a failed query or any exception counts as 0, so
	 * the limit then rests on mMax alone.
	 */
	private int getCurrentDesignHomePannelCount() {
		Uri uri = Uri.parse("content://com.almero.homedeco.provider.designfile/mydesign");
		ContentResolver contentResolver = getContentResolver();
		int count;
		try {
			Cursor c = contentResolver.query(uri, null, null, null, null);
			count = c.getCount();
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		}
		return count;
	}
	
	
	/**
	 * Opens a directory item. The selection is cleared first, and a readable directory is loaded
	 * by its file name; an unreadable one only shows a toast.
	 */
	private class ApplicationExecutor 
	{
		private void execute(final FileItem fileItem )
		{
			if(fileItem != null)
			{
				if(fileItem.isDirectory()){
					mCheckedStates.clear();
					mSelectedList.clear();
					if(fileItem.canRead())
						updateListfromDir_async(LIST_TYPE_SELECTED_DIR, fileItem.getFileName());
					else
						Toast.makeText(FileChooser.this, R.string.cannot_read_folder,Toast.LENGTH_SHORT).show();					
				}
			}
		}
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retValue = false;
		if (isUpdatingFileList()) {
			retValue = true;
		} else {
			switch (v.getId()) {
			case R.id.path :
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ScrollTextView)v).pauseScroll();
					v.setSelected(false);
					((ScrollTextView)v).setMovementMethod(new ScrollingMovementMethod());
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setSelected(true);
				}
			break;
			}
		}
		return retValue;
	}
	
	private View.OnKeyListener mMultiFileViewKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter on key up or D-pad centre on key down flips mCheckedStates at the focused list
			// row and redraws the list. Returning false lets the list handle the key too.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
				    boolean chkVal = mCheckedStates.get(mListview.getSelectedItemPosition());
					mCheckedStates.put(mListview.getSelectedItemPosition(), chkVal ? false : true);
					mListAdapter.notifyDataSetChanged(); 
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
		    		boolean chkVal = mCheckedStates.get(mListview.getSelectedItemPosition());
					mCheckedStates.put(mListview.getSelectedItemPosition(), chkVal ? false : true);
					mListAdapter.notifyDataSetChanged(); 
				}
			}
			return false;
		}
	};

	public ListView getListView() {
		return mListview;
	}
	
	// Cancels any running list update and starts a new one of the given type
	public void updateListfromDir_async(int listType, String path) {
		// Besides AsyncTask.cancel, the old task's mIsCancel is set so its doInBackground drops
		// its result, and FileManager is told to stop scanning. The new task's onPreExecute clears
		// that FileManager flag again when execute is called.
		if(mListUpdater!=null){
			mListUpdater.cancel(true);
			mListUpdater.mIsCancel = true;
			mFileManager.setRefreshFileListCancel(true);
		}

		// Collection mode always runs a collection listing, whatever listType says. Only
		// LIST_TYPE_SELECTED_DIR uses path, and any other unhandled value starts no task.
		if (mCollection) {
			mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION);
			mListUpdater.execute("");
		} else {
			switch (listType) {
			case LIST_TYPE_INTERNAL_MEM_HOME:

				mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_INTERNAL_MEM_HOME);
				mListUpdater.execute("");
				break;
			case LIST_TYPE_EXTERNAL_MEM_HOME:
				mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_EXTERNAL_MEM_HOME);
				mListUpdater.execute("");
				break;
			case LIST_TYPE_OTG_MEM_HOME:
				mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_OTG_MEM_HOME);
				mListUpdater.execute("");
				break;		
			case LIST_TYPE_CURR_DIR:			

				mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_CURR_DIR);
				mListUpdater.execute("");
				break;
			case LIST_TYPE_SELECTED_DIR:

				mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_SELECTED_DIR);
				mListUpdater.execute(path);
				break;
			case LIST_TYPE_PREVIOUS_DIR:

				mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PREVIOUS_DIR);
				mListUpdater.execute("");
				break;
			case LIST_TYPE_PARENT_DIR:
				
				mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PARENT_DIR);
				mListUpdater.execute("");
				break;
			}
		}
	}
	
	public boolean isUpdatingFileList() {
		// Shown in onPreExecute and hidden by onPostExecute or by onCancelled of the current task.
		return mProgCircle.getVisibility() == View.VISIBLE;
	}

	/**
	 * Loads one listing off the UI thread and applies it on the UI thread; each instance runs once
	 * for its mListType.
	 */
	public class AsyncUpdateListfromDir extends AsyncTask<String,Void,Void> { 

		/**
		 * One-element array handed to goPreviousDir; whatever it holds afterwards is the position
		 * scrolled to. Other list types leave it at 0.
		 */
		Integer[] mPrevPos = new Integer[] { 0 };
		private List<FileItem> mList;
		private List<FileItem> mTempList;
		private boolean mIsCancel;
		private int mListType;
		private String mPath;

		public AsyncUpdateListfromDir(int listType){
			mListType = listType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			mProgCircle.setVisibility(View.VISIBLE);
			if(menu!=null) {
				if(menu.findItem(MENU_SORTINGOPTION)!=null)
					menu.findItem(MENU_SORTINGOPTION).setEnabled(false);	
				if(menu.findItem(MENU_REFRESH)!=null)
					menu.findItem(MENU_REFRESH).setEnabled(false);
			}
			mGridview.setSelection(0);
			if (mListAdapter != null){
			mListAdapter.stopAttrRefreshHandler();
			}

			mFileManager.setRefreshFileListCancel(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mIsCancel = true;
			// A task already replaced by a newer one leaves the overlay and mListUpdater to that
			// newer task.
			if (mListUpdater == this) {
				mProgCircle.setVisibility(View.INVISIBLE);
				mListUpdater = null;
			}
		}

		@Override
		protected Void doInBackground(String... strings) {
			mTempList = new ArrayList<FileItem>();

			// Each list type moves FileManager to a new directory or refreshes it and returns its
			// entries; collection mode searches by mInputExtension.
			switch (mListType) {
			case LIST_TYPE_INTERNAL_MEM_HOME:
				mList = mFileManager.setInternalMemoryHomeDir();
				break;
			case LIST_TYPE_EXTERNAL_MEM_HOME:
				mList = mFileManager.setExternalMemoryHomeDir();
				break;
			case LIST_TYPE_OTG_MEM_HOME:
				mList = mFileManager.setOTGMemoryHomeDir();
				break;
			case LIST_TYPE_CURR_DIR:
				mList = mFileManager.refreshCurDirFileList();
				break;
			case LIST_TYPE_SELECTED_DIR:
				 mPath = strings[0];
				 mList = mFileManager.goSelectedDir(mPath,getFirstVisiblePosition(),false);
				break;
			case LIST_TYPE_PREVIOUS_DIR:
				mList = mFileManager.goPreviousDir(mPrevPos);
				break;
			case LIST_TYPE_PARENT_DIR:
				mList = mFileManager.goSelectedDir
						(new File(mFileManager.getCurrentDir()).getParent(),getFirstVisiblePosition(),true);
				
				break;
			case LIST_TYPE_COLLECTION:
				mList = mFileManager.refreshSpecialFileList(new String[] { mInputExtension });
				break;
			}

			if (mList != null && !mIsCancel) {
				if (mMimeType == null)	mTempList.addAll(mList);
				else if (mMimeType.equals("*/*")) mTempList.addAll(mList);
				else {
					String mimeCategory = mMimeType.substring(0,mMimeType.indexOf("/"));
		            if(mMimeType.lastIndexOf("*") == ( mMimeType.length() - 1 )) {        	
		            	for (FileItem item : mList) {
							if(item.isDirectory() || item.getMimeType(mGlobal).startsWith(mimeCategory))
								mTempList.add(item);
						}
		            } else {
		            	for (FileItem item : mList) {
							if(item.isDirectory() || item.getMimeType(mGlobal).equals(mMimeType))
								mTempList.add(item);
						}
		            }
		        }
	        }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgCircle.setVisibility(View.INVISIBLE);

			// A cancelled task, or one finishing after onDestroy cleared mFileList, leaves the
			// views untouched.
			if (mFileList != null && !mIsCancel )  {
				mFileList.clear();
				mFileList.addAll(mTempList);
				mTempList.clear();
				// Secret-files filtering runs before mOnlyFileList is built, so removed media
				// never count for select-all.
				if (mIsFromSecretFiles) checkAvailSecretFiles();

				mOnlyFileList.clear();
				for (FileItem item : mFileList) {
					if (item.isFile())
						mOnlyFileList.add(item);
				}
				if (mIsRefresh)	{
					Toast.makeText(FileChooser.this,R.string.refreshed,Toast.LENGTH_SHORT).show();
					mIsRefresh = false;
				}

	            if (mFileList.size() != 0) {
				mTvEmpty.setVisibility(View.INVISIBLE);
				mIvEmpty.setVisibility(View.INVISIBLE);

				adapterNotifyDataSetChanged();
				// List mode restarts attribute refresh and jumps to mPrevPos. Grid mode scrolls
				// there smoothly and clears every grid check.
				if (getViewMode() == 1) {
					mListAdapter.startAttrRefreshHandler();
					mListview.setSelectionFromTop(mPrevPos[0], 0);
				} else {
					mGridview.smoothScrollToPositionFromTop(mPrevPos[0], 15, 0);
					for (int index = 0; index < mFileList.size(); index++) {
						mGridview.setItemChecked(index, false);
					}
				}
	            } else { 
	            	adapterNotifyDataSetChanged();
					mTvEmpty.setVisibility(View.VISIBLE);
					mIvEmpty.setVisibility(View.VISIBLE);
	            }
				if (menu != null) {
					if(menu.findItem(MENU_SORTINGOPTION)!=null)
						menu.findItem(MENU_SORTINGOPTION).setEnabled(true);	
					if(menu.findItem(MENU_REFRESH)!=null)
						menu.findItem(MENU_REFRESH).setEnabled(true);
				}

				// Rebuilds mSelectedList from mCheckedStates for the new listing. Example: a
				// restored {2: true} adds the item now at position 2, unless it is already listed.
				for (int index = 0; index < mFileList.size(); index++) {
					if (mCheckedStates.get(index)) {
						FileItem item = mFileList.get(index);
						if(mSelectedList.indexOf(item) == -1 ){
							mSelectedList.add(item);
						}
					}
				}
				refreshPath();
			}
		}

		
		/**
		 * Walks from the end so each remove only shifts entries already visited. Example: [a.jpg,
		 * b.txt, c.mp3] removes index 2, then index 0, leaving [b.txt].
		 */
		private void checkAvailSecretFiles() {
	        if (mFileList.size() != 0) {
	            for (int count = mFileList.size() - 1; count >= 0; count--) {
	            	FileItem item = mFileList.get(count);
	            	if (item.isImageFile() || item.isVideoFile() || item.isMusicFile()) {
	            		mFileList.remove(count);
	            	}
	            }
	        }
		}
		
	}

}
