/*
 * Browses local storage (internal memory, microSD, OTG), media collections and storage on
 * MTP-connected USB devices, showing one shared file list through either a list adapter or a grid
 * adapter. Every navigation request goes through updateListfromDir_async. It picks a list type,
 * sets the MTP mode flag on MtpManager, and starts an AsyncUpdateListfromDir task. That task's
 * background step asks FileManager or MtpManager for the items, and its post step refills
 * mFileList and redraws whichever view mode is active. Multi-selection runs through the platform's
 * modal multi-choice ActionMode in ModeCallback, which moves mCurrentMode between MAIN_MODE and
 * MULTI_MODE and hands mSelectedList to OptionMenuActor actions. Broadcast receivers, NFC beam,
 * the copy listeners and activity results all feed back into the same refresh path.
 */
package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import stubs.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.dialog.SkyWheelSortingPicker;
import com.almero.hc.filemanager.dialog.SkyWheelSortingPickerDialog;
import com.almero.hc.filemanager.dialog.SkyWheelSortingPickerHelper;
import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.search.engine.CopyManager;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.share.FileShare;
import com.almero.hc.filemanager.view.CustomCheckBox;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.ScrollTextView;
import com.almero.hc.filemanager.view.adapter.AttrRefreshHandler;
import com.almero.hc.filemanager.view.adapter.GridAdapter;
import com.almero.hc.filemanager.view.adapter.ListAdapter;
import com.almero.hc.filemanager.view.adapter.ViewTitleSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity registers itself for several callbacks. initView, initListview and initGridview
 * register it for clicks and touches. onCreate registers it for NFC beam URIs. setActionBarTitle
 * registers it for action bar list navigation. OptionMenuActor reports finished tasks through
 * complete().
 */
public class MainView extends FileBrowserActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, NfcAdapter.CreateBeamUrisCallback, OptionMenuActor.CompleteTaskListener,
		ActionBar.OnNavigationListener {
	/**
	 * Constant switch read in onResume; while true, the activity registers the USB-detach receiver
	 * that shuts down an MTP session.
	 */
	public static final boolean MTP_HOST_FEATURE = true;

	/**
	 * Message codes exposed as public constants; this class does not switch on them, so their
	 * meaning lives with whatever handler receives them.
	 */
	public static final int PROGRESS_UPDATE = 1;
    public static final int COUNT_UPDATE = 0;
    public static final int FILENAME_UPDATE = 2;
	public static final int PROGRESS_DISMISS = 3;
	public static final int NO_FILES = 4;
	public static final int SAME_ITEM = 5;
	public static final int OVERWRITE_DIALOG = 6;
	public static final int NO_SPACE_LEFT = 7;
	public static final int LIST_UPDATE = 8;
	public static final int MTP_OVERWRITE_DIALOG = 9;            // MTP Host//
	public static final int MTP_PROGRESS_RENEW = 10;             // MTP Host//
	public static final int MTP_PROGRESS_DISMISS = 11;    	     // MTP Host//	
	public static final int INCLUDE_EMOJI = 12;
	
	private MenuItem mSearchMenuItem;
	
	/**
	 * Static, so the value is shared by every instance and survives activity recreation. onCreate
	 * resets it to -1 before restoring, and changeCurrentMode copies the old value into
	 * mPreviousMode only when the mode actually changes.
	 */
	public static int mCurrentMode = -1;
	public static int mPreviousMode = -1;

	/**
	 * Item ids for the options menu. onCreateOptionsMenu adds every item, onPrepareOptionsMenu
	 * toggles visibility by these ids, and onOptionsItemSelected dispatches on them.
	 */
	public static final int MENU_SEARCH = 2;
	public static final int MENU_PASTE = 4;
	public static final int MENU_CANCEL_COPY = 5;
	public static final int MENU_CANCEL_CUT = 6;
	public static final int MENU_NEWFOLDER = 7;
	public static final int MENU_VIEWOPTION = 8;
	public static final int MENU_SORTINGOPTION = 9;
	public static final int MENU_CAPACITY = 10;
	public static final int MENU_REFRESH = 11;
	public static final int MENU_SETTINGS = 12;

	/**
	 * Key for a string of selected row positions separated by semicolons. onSaveInstanceState
	 * writes it and onCreateActionMode parses it after recreation.
	 */
	private static final String BUNDLE_SELECTED="BUNDLE_SELECTED";
    
    private static final int TIMER_HANDLER_MSG_DETACH_DEV = 4;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on FAVORITES_ACTIVITY
	 * and ZIPFILEVIEW_ACTIVITY, and also on a literal 1000 that is not named here.
	 */
	public static final int ZIPFILEVIEW_ACTIVITY = 2;
	public static final int FAVORITES_ACTIVITY = 1;
	public static final int SETTINGS_ACTIVITY = 3;
	/**
	 * Values for mCurrentMode. MAIN_MODE is plain browsing and MULTI_MODE is active while the
	 * selection ActionMode is open.
	 */
	public static final int MAIN_MODE = 0;
	public static final int MULTI_MODE = 1;
	private ActionBar mActionBar;
	/**
	 * Collection constant chosen in initCollectionMode from the launch intent. NONE means ordinary
	 * directory browsing; any other value makes updateListfromDir_async load that collection
	 * instead of a folder.
	 */
	public int mCollectionMode = Collection.NONE;
	/**
	 * Set once the user leaves a collection for a real folder, for example by opening a directory
	 * or picking a paste target. While it is true, folder navigation works normally; cancel-copy
	 * and back at the root call switchCollection to reload the collection.
	 */
	public boolean mReturnToCollection = false;
	/**
	 * Set by procedureBackkey when the back key should leave the activity; onKeyDown then lets the
	 * default back handling run. dispatchTouchEvent clears it on every touch.
	 */
	private boolean mExitConfirm = false;
	private ArrayList<String> mActionList;
	private ArrayList<Integer> mSelectedIndex;
	private List<FileItem> mSelectedZipList;
	private List<FileItem> mSelectedUnZipList;
	private List<FileItem> mZipList;
	private ArrayList<String> mPasteTarList;
	private AlertDialog mViewOption;
	private AlertDialog m_sortDlg = null;
	private CompressionThread mZipThread;
	private ViewTitleSpinnerAdapter mTitleAdapter;
	private ActionMode mActionMode;
	private AsyncUpdateListfromDir mListUpdater;
	private RelativeLayout mProgCircle = null;
	private boolean mIsRefresh = false;
	private ModeCallback mModeCallback;
	private NfcAdapter mNfcAdapter;
	private boolean mNeedUpdateFileList = false;
	private int mReturnPosition = 0;
	/**
	 * List types passed to updateListfromDir_async and AsyncUpdateListfromDir. Local types 0
	 * through 6 clear the MTP mode flag, and MTP types 12 through 17 set it. The collection types,
	 * including DHF at 18, are used only inside the collection branch.
	 */
	public static final int LIST_TYPE_INTERNAL_MEM_HOME = 0;
	public static final int LIST_TYPE_EXTERNAL_MEM_HOME = 1;
	public static final int LIST_TYPE_OTG_MEM_HOME = 2;
	public static final int LIST_TYPE_CURR_DIR = 3;
	public static final int LIST_TYPE_SELECTED_DIR = 4;
	public static final int LIST_TYPE_PREVIOUS_DIR = 5;
	public static final int LIST_TYPE_PARENT_DIR = 6;
	public static final int LIST_TYPE_COLLECTION_IMAGE = 7;
	public static final int LIST_TYPE_COLLECTION_MOVIE = 8;
	public static final int LIST_TYPE_COLLECTION_MUSIC = 9;
	public static final int LIST_TYPE_COLLECTION_DOC = 10;
	public static final int LIST_TYPE_COLLECTION_APK = 11;
	public static final int LIST_TYPE_COLLECTION_DHF = 18;
	public static final int LIST_TYPE_MTP_MAIN_HOME = 12;
	public static final int LIST_TYPE_MTP_SUB_HOME = 13;
	public static final int LIST_TYPE_MTP_CURR_DIR = 14;
	public static final int LIST_TYPE_MTP_PARENT_DIR = 15;
	public static final int LIST_TYPE_MTP_PREVIOUS_DIR = 16;
	public static final int LIST_TYPE_MTP_SELECTED_DIR = 17;

	private static final String KEY_CURRENTMODE = "currentmode";
	private static final String KEY_COLLECTION = "collection";
	private static final String KEY_PREVIOUSMODE = "previousmode";
	private static final String KEY_PASTESEARCH = "existpastesearch";

	/**
	 * Intent extra keys. EXTRA_GOTO_TARGET_PATH and EXTRA_GOTO_FAVORITE_LIST are overwritten after
	 * use in onCreate so that a rotation does not repeat the jump.
	 */
	static final String EXTRA_COLLECTION_VIEW = "com.almero.hc.filemanager.FileManager.GOTO_GOLLECTION_LIST";
	private static final String EXTRA_GOTO_FAVORITE_LIST = "com.almero.hc.filemanager.FileManager.GOTO_FAVORITE_LIST";
	public static final String EXTRA_GOTO_TARGET_PATH = "com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH";
	public static final String EXTRA_SHOW_OTG_STG_POPUP = "com.almero.hc.filemanager.FileManager.SHOW_OTG_STG_POPUP";
	static final String EXTRA_PASTE_VIEW = "com.almero.hc.filemanager.FileManager.GOTO_PASTE_VIEW";
	static final String EXTRA_PASTE_VIEW_LIST_TYPE = "com.almero.hc.filemanager.FileManager.LIST_TYPE";
	public static final String EXTRA_PASTE_VIEW_VALUE_COPY = "copy";
	private static final String KEY_REMEMBER_CURR_MODE = "remember_current_mode";
	
	/**
	 * True when the activity was opened as a paste view. Cancelling the copy then calls finish()
	 * instead of staying on the list.
	 */
	private boolean mIsPasteView = false;
    
    /**
     * Set in onPause and cleared in onResume; onItemClick ignores taps while it is true, so no
     * viewer is launched from a paused activity.
     */
    private boolean mIsPauseState = false;

	/**
	 * Instantiates a new main view.
	 */
	public MainView() {

	}

	/**
	 * The Interface Collection.
	 */
	public interface Collection {
		
		/** The none. */
		int NONE = 0;
		
		/** The image. */
		int IMAGE = 1;
		
		/** The movie. */
		int MOVIE = 2;
		
		/** The music. */
		int MUSIC = 3;
		
		/** The doc. */
		int DOC = 4;
		
		/** The apk. */
		int APK = 5;
		
		/** The dhf */
		int DHF = 6;
	}

	private Menu mMenu;
	private Locale mPreLocale;
	private int mCurrentModeWhenKeyDown;
	private ScrollTextView mTvPath;
	private TextView mTvEmpty;
	private ImageView mIvEmpty;
	private MtpManager mMtpManager;

	/**
	 * Toggles the focused row's checked state from hardware keys while in MULTI_MODE. It returns
	 * false so the list still processes the key itself.
	 */
	private View.OnKeyListener mButtonsKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			//for DPAD center key event
			if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// Enter toggles on key-up only if the mode was already MULTI_MODE at key-down.
				// This way the same press that opens the selection mode does not immediately
				// uncheck its row.
				if(event.getAction() == KeyEvent.ACTION_UP && mCurrentMode == MULTI_MODE) {
					if(mCurrentModeWhenKeyDown == mCurrentMode) {
						// SparseBooleanArray.get yields false for a position never stored, so an
						// untouched row is treated as unchecked and the press checks it.
						boolean isChecked = mCheckedStates.get(mListview.getSelectedItemPosition());
						mListview.setItemChecked(mListview.getSelectedItemPosition(), !isChecked);
					}
				}
				else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					mCurrentModeWhenKeyDown = mCurrentMode;
				}
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// The DPAD centre key toggles on key-down instead, including repeats, whenever the
				// mode is MULTI_MODE.
				if(event.getAction() == KeyEvent.ACTION_DOWN && mCurrentMode == MULTI_MODE) {
					boolean isChecked = mCheckedStates.get(mListview.getSelectedItemPosition());
					mListview.setItemChecked(mListview.getSelectedItemPosition(), !isChecked);
				}
				else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					mCurrentModeWhenKeyDown = mCurrentMode;
				}
			}
			return false;
		}		
	};

	/**
	 * Stores the two sort options chosen in the wheel picker for the current collection mode, then
	 * reloads the visible directory so the new order takes effect.
	 */
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener =  new SkyWheelSortingPickerDialog.OnSortSetListener() {
		@Override
		public void onSortSet(SkyWheelSortingPicker view, int sortOption1, int sortOption2) {
			mGlobal.getSettingDB().setProperty_SortingOption1(mCollectionMode,sortOption1);
			// For inverse-sort subtypes the second option is stored flipped: 0 becomes 1 and any
			// other value becomes 0. MENU_SORTINGOPTION applies the same flip when it opens the
			// dialog, so the user sees the value they picked while the settings store the
			// opposite.
			if(SkyWheelSortingPickerHelper.isInverseSortSubtype(sortOption1)){
			    if(sortOption2 == 0){
			    	mGlobal.getSettingDB().setProperty_SortingOption2(mCollectionMode,1);
			    }else{
			    	mGlobal.getSettingDB().setProperty_SortingOption2(mCollectionMode,0);		
			    }
			}else{
				mGlobal.getSettingDB().setProperty_SortingOption2(mCollectionMode,sortOption2);
			}
			/* ++ [MTP Host] ++ */
			if(mMtpManager.getMtpModeSelected()) {
				updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
			} else {
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
			}
			/* -- [MTP Host] -- */
		}
	};

	/**
	 * Called when the user picks a storage for a cut or copy. It ends the selection ActionMode and
	 * opens the home folder of that storage, so the paste can happen there.
	 */
	private CopyManager.SelectCopyTargetListener mSelectCopyTargetListener = new CopyManager.SelectCopyTargetListener() {
		@Override
		public void select(CopyManager.TargetStorage target) {
			// Remembers that the user left a collection, so cancelling the copy later returns to
			// it through switchCollection.
			if (mCollectionMode != Collection.NONE) {
				mReturnToCollection = true;
			}
			mModeCallback.finishAllActionMode();
			switch (target) {
			case INTERNAL_MEMORY:
				updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
				break;
			case EXTERNAL_MEMORY:
				updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
				break;
			case OTG_MEMORY:
				updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
				break;
			case MTP_HOST_MAIN_MEMORY:
				updateListfromDir_async(LIST_TYPE_MTP_MAIN_HOME, null);
				break;
			case MTP_HOST_SUB_MEMORY:
				updateListfromDir_async(LIST_TYPE_MTP_SUB_HOME, null);
				break;
			// Choosing the current directory leaves the list where it is during normal browsing. A
			// collection has no real folder, so that case falls back to the internal memory home.
			case CURRENT_DIRECTORY:
				if (mCollectionMode != Collection.NONE) {
					updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
				}
				break;
			default:
				break;
			}
			// Rebuilds the options menu so that paste and cancel-copy appear now that a copy list
			// exists.
			invalidateOptionsMenu();
		}
	};

	/**
	 * Runs after OptionMenuActor finishes a paste and reloads the folder being shown, MTP or
	 * local.
	 */
	private CopyManager.CopyCompleteListener mCopyCompleteListener = new CopyManager.CopyCompleteListener() {
		@Override
		public void copyComplete() {
			if (mMtpManager != null && mMtpManager.getMtpModeSelected()) {
				updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
			} else {
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
			}
		}
	};

	/**
	 * When true, the next onNavigationItemSelected call is consumed without loading anything.
	 * setActionBarTitle(true) sets it before it rebuilds the spinner, because rebuilding the
	 * spinner fires that callback.
	 */
	private boolean mNoUpdate;

	private ImageButton mPreviousBtn;
	private ImageButton mHomeBtn;

	public static final int NAME_MAX = 64;
	/**
	 * Key under which saveState's bundle is stored in the instance state.
	 */
	public static final String String_key = "save";

	/**
	 * The folder most recently created through the new-folder action. It stays flagged as newly
	 * created for the adapters until releaseNewItem clears the flag.
	 */
	private FileItem newlyCreatedFileItem;
	private ApplicationExecutor mApplicationExecutor;
	private ApplicationExecutorMTP mApplicationExecutorMTP;
	private ProgressDialog mMtpShutdownDlg;
	/**
	 * Selected positions restored from the saved state. onCreateActionMode consumes the value and
	 * then nulls it, so it is applied once.
	 */
	private String mBundleSelected;
	/**
	 * Per-position checked flags, created in setListAdapter. The list adapter, the key listener,
	 * onCheckedChanged and ModeCallback all share this one object.
	 */
	private SparseBooleanArray mCheckedStates;
	/**
	 * True while a share popup started from the action mode is open.
	 * onActionItemClickedInMultiMode checks it so a second tap does not open another popup, and
	 * complete() clears it.
	 */
	private boolean mIsActiveShare = false;
	private boolean mStartActionMode = false;
	/**
	 * The mode to return to when the ActionMode ends. mBackUpRememberCurrMode carries it across
	 * recreation through KEY_REMEMBER_CURR_MODE.
	 */
	private int mRememberCurrentMode = 0;
	private int mBackUpRememberCurrMode = 0;

	/**
	 * Sets up the screen in a fixed order. Views and list objects come first, then adapters over
	 * mFileList, then the list and grid views that take those adapters, then the menu actor and
	 * action bar. The mode is entered last and any launch-intent target is applied after that.
	 * Adapters must exist before initListview and initGridview attach them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    FMLog.i("MainView onCreate()");
		super.onCreate(savedInstanceState);
		// Turns on strict-mode detection only for debuggable builds; see initStrictMode.
		initStrictMode();

		// check model name
		if (!checkModelName())
			return;

		// set screen
		setContentView(R.layout.main);
		// Taken before initView because later steps such as refreshPath and changeCurrentMode call
		// into MtpManager.
		mMtpManager = mGlobal.getMtpManager();                         
		mApplicationExecutor = new ApplicationExecutor();
		mApplicationExecutorMTP = new ApplicationExecutorMTP();
		// init fields
		initView();

		// init array list
		initArrayList();
		
		// The static field may still hold a value from a previous instance. Resetting it makes the
		// restore branch below, or changeCurrentMode, decide the mode.
		mCurrentMode = -1;

		// After recreation the list is rebuilt from FileManager's current directory or collection
		// rather than from the bundle. Only the selection positions and the remembered mode come
		// from the saved state.
		if (savedInstanceState != null) { // enter view : activity created with saved instance
			mCollectionMode = savedInstanceState.getBundle(String_key).getInt(KEY_COLLECTION);
			List<FileItem> list;
			if (mCollectionMode == Collection.NONE) {
				list = mGlobal.getFileManager().refreshCurDirFileList();
			} else {
				list = mGlobal.getFileManager().refreshCollectionFileList(mCollectionMode);
			}
			mFileList.addAll(list);
			
			//restore selected rows
			mBundleSelected = savedInstanceState.getString(BUNDLE_SELECTED);
			
			mBackUpRememberCurrMode = savedInstanceState.getInt(KEY_REMEMBER_CURR_MODE);
		}

		// set adapter
		setListAdapter();
		setGridAdapter();

		Intent intent = getIntent();
	    // Sets the MTP mode flag and mIsStartedbyCable from the launch intent, but only on a fresh
	    // start. The target-path handling below depends on mIsStartedbyCable.
	    startMtpHost(intent, savedInstanceState);                               
		// set field values relating to collections
	    initCollectionMode(intent);
		
		// init progressCircle
		initProgCircle();

		// init list/grid view
		initListview();
		initGridview();

		// init menu actor
		initMenuActor();

		// update path label
		setActionBarTitle(false);
		// Draws the path label and the state of the previous and home buttons for whatever
		// directory FileManager currently holds.
		refreshPath();

		// Opening from a favorite resets FileManager's path stack, so back navigation starts from
		// the favorite.
		if (intent.getBooleanExtra("fromFavorites", false)) {
			mGlobal.getFileManager().resetStack(null);
		}
		
		// On recreation in folder mode, mCurrentMode takes the saved previous mode. onResume then
		// passes it to changeCurrentMode. The saved current-mode value is read but not kept.
		if (savedInstanceState != null && mCollectionMode == Collection.NONE) { // enter view : activity created with
			// saved instance
			Bundle temp = savedInstanceState.getBundle(String_key);
			if (temp != null) {
				temp.getInt(KEY_CURRENTMODE);
				mCurrentMode = temp.getInt(KEY_PREVIOUSMODE);

			}
		} else if (savedInstanceState != null && mCollectionMode != Collection.NONE) {
			if (mMtpManager.getMtpModeSelected()) {
				mMtpManager.setTarDevice(mMtpDevMainStorageName);
			}
			// A recreated collection view enters main mode without reloading, since the list was
			// already refilled above.
			changeCurrentMode(MAIN_MODE, false);
		} else { // enter view : new creation
			if (mMtpManager.getMtpModeSelected()) {
				mMtpManager.setTarDevice(mMtpDevMainStorageName);
			}
			// On a new launch the current directory is reloaded only when no target path was
			// given; otherwise the handleIntent block loads the target.
			changeCurrentMode(MAIN_MODE, intent.getStringExtra(EXTRA_GOTO_TARGET_PATH) == null ? true : false);
		}
		// Cleared so that onResume, which runs next, does not start a second reload.
		mNeedUpdateFileList = false;
		
		// A label on the if statement lets the nested checks leave the whole intent handling with
		// break.
		handleIntent:
		if (intent != null) {
			boolean gotoFavoriteList = intent.getBooleanExtra(EXTRA_GOTO_FAVORITE_LIST, false);
			// Clears the flag in the intent so a rotation does not open the favorites screen
			// again.
			intent.putExtra(EXTRA_GOTO_FAVORITE_LIST, false); // prevents from launching favorites activity again when screen rotates.
			
			if (gotoFavoriteList) {
				Intent iFavorites = new Intent(this, FavoritesView.class);
				iFavorites.putExtra("path", "");
				startActivityForResult(iFavorites, FAVORITES_ACTIVITY);
			} else {
				String path = intent.getStringExtra(EXTRA_GOTO_TARGET_PATH);
				if (path != null && path.length() > 0) {
				    // clear the target path so that it is handled only once
				    intent.putExtra(EXTRA_GOTO_TARGET_PATH, "");
					File target = new File(path);
					// A target path that no longer exists falls back to reloading the current
					// directory and skips the paste-view handling below.
					if (!target.exists()) {
						updateListfromDir_async(LIST_TYPE_CURR_DIR, null); // the current dir instead
						break handleIntent; // do not update code below if selected goto path is not available.
					}
					 // When the session was started by an MTP cable, the local target folder is
					 // not opened, so the MTP view chosen by startMtpHost stays on screen.
					 if(mIsStartedbyCable == false) { //[MTP Host]
					    updateListfromDir_async(LIST_TYPE_SELECTED_DIR, new FileItem(target));
						
					    // show OTG storage unmount help dialog
						mShowOtgPopup = intent.getBooleanExtra(EXTRA_SHOW_OTG_STG_POPUP, false);
						if (mShowOtgPopup && !mGlobal.getSettingDB().getNotShowHelpDlgPreferences()) {
							displayOtgStgDialog();
						}
					 }
				}

				// If the target is the OTG root and OTG storage is not mounted, the rest of the
				// intent is ignored.
				if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
					if(Environment.getOTGStorageDirectory().getAbsolutePath().equals(path) &&
							!Environment.MEDIA_MOUNTED.equals(Environment.getOTGStorageState())) {
						break handleIntent;
					}
				}
				
				// A paste-view launch opens the list type given in the intent and marks the
				// activity so that cancel-copy finishes it.
				String pasteView = intent.getStringExtra(EXTRA_PASTE_VIEW);
				if (pasteView != null && pasteView.length() > 0) {
					int tarDirListType = intent.getIntExtra(EXTRA_PASTE_VIEW_LIST_TYPE, 0);

					if (pasteView.equals(EXTRA_PASTE_VIEW_VALUE_COPY)) {
						mIsPasteView = true;
						updateListfromDir_async(tarDirListType, null);
					}
				}
			}
		}
		// Clears the launch intent so later getIntent calls in this activity see no extras.
		setIntent(null);
		
		mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		// Devices without NFC get a null adapter, in which case no beam callback is registered.
		if (mNfcAdapter != null) {
			mNfcAdapter.setBeamPushUrisCallback(this, this);
		}
	}

	/**
	 * Tears down in an order where stopping comes before releasing. The menu actor is destroyed,
	 * adapters stop their attribute refresh before recycling, and the zip thread stops before its
	 * handler is removed. Open dialogs are dismissed, the USB receiver is unregistered and
	 * MtpManager removes its temporary file and listener. Finally every bitmap under the window is
	 * recycled.
	 */
	@Override
	/**
	 * Frees memory and eliminates static reference.
	 */
	protected void onDestroy() {
		// Must run first, while mMenuActor is still set; it is nulled immediately after.
		mMenuActor.doDestroy();
		mMenuActor = null;

		// release members of view
		if (mTvPath != null)
			mTvPath = null;
		if (mTvEmpty != null)
			mTvEmpty = null;
		if (mIvEmpty != null)
			mIvEmpty = null;
		if (mPreviousBtn != null)
			mPreviousBtn = null;
		if (mHomeBtn != null)
			mHomeBtn = null;
		if (mListview != null)
			mListview = null;
		if (mGridview != null)
			mGridview = null;

		// release list and adapters
		if (mListAdapter != null) {
			// Stopping the refresh handler before recycle keeps queued attribute updates from
			// reaching a recycled adapter.
			mListAdapter.stopAttrRefreshHandler();
			mListAdapter.recycle();
			mListAdapter = null;
		}
		if (mGridAdapter != null) {
			mGridAdapter.stopAttrRefreshHandler();
			mGridAdapter.recycle();
			mGridAdapter = null;
		}
		if (mFileList != null) {
			mFileList.clear();
			mFileList = null;
		}
		if (mSelectedList != null) {
			mSelectedList.clear();
			mSelectedList = null;
		}

		if (mSelectedZipList != null) {
			mSelectedZipList.clear();
			mSelectedZipList = null;
		}
		if (mSelectedUnZipList != null) {
			mSelectedUnZipList.clear();
			mSelectedUnZipList = null;
		}
		if (mSelectedIndex != null) {
			mSelectedIndex.clear();
			mSelectedIndex = null;
		}
		if (mZipList != null) {
			mZipList.clear();
			mZipList = null;
		}
		if (mPasteTarList != null) {
			mPasteTarList.clear();
			mPasteTarList = null;
		}
		// etc
		if (mActionBar != null) {
			mActionBar = null;
		}
		if (mActionList != null) {
			mActionList.clear();
			mActionList = null;
		}
		if (mNoApplicationToast != null) {
			mNoApplicationToast = null;
		}
		if (mGlobal != null) {
			mGlobal = null;
		}
		if (mMenu != null) {
			mMenu = null;
		}
		if (newlyCreatedFileItem != null) {
			newlyCreatedFileItem = null;
		}
		if(mApplicationExecutor != null) {
			mApplicationExecutor = null;
		}
		if(mApplicationExecutorMTP != null) {
			mApplicationExecutorMTP = null;
		}
		if (mModeCallback != null) {
			mModeCallback = null;
		}
		if (mZipThread != null) {
			mZipThread.stopCompression();
			mZipThread.removeHandler();
			mZipThread = null;
		}
		if(mCheckedStates != null) {
			mCheckedStates.clear();
			mCheckedStates = null;
		}
		if(mNfcAdapter != null){
		    mNfcAdapter = null;
		}
		if(m_sortDlg != null) {
	          m_sortDlg.dismiss();
              m_sortDlg = null;	
        }
		if(mProgressMainDlg != null) {
			mProgressMainDlg.dismiss();
			mProgressMainDlg = null;
		}
		// The USB receiver is registered once in onResume and unregistered here, while the media
		// receiver is paired with onPause.
		if(MtpHostUSBStatusReceiver != null) {
			unregisterReceiver(MtpHostUSBStatusReceiver);
		}
    	// Stops any running MTP import and drops the device listener that onResume added.
    	if(mMtpManager != null) {
			mMtpManager.removeMtpHostTmpFile();
			mMtpManager.removeDevListener();
			mMtpManager.stopImport(); 
			mMtpManager = null;
		}
    	/*
    	 * recycle all bitmap drawables used by background and adapters. 
    	 */
		final Window window = getWindow();
		if (window != null) {
			// Walks the decor view tree to free bitmap drawables before the activity goes away.
			RecycleUtils.recursiveRecycle(window.getDecorView());
		}
		
		System.gc();
		super.onDestroy();
	}

	/**
	 * Re-enters the current mode, reloading the list only if a returning activity or launched
	 * viewer set mNeedUpdateFileList. It then checks whether the storage under the current folder
	 * is still mounted and registers the receivers this screen relies on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mGlobal.setMainViewActive(true);
		mIsPauseState = false;
		changeCurrentMode(mCurrentMode, mNeedUpdateFileList);		
		checkMediaState();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media mount broadcasts carry a file: URI, and an IntentFilter with no data scheme does
		// not match intents that carry data, so the scheme is required for mBRSdcard to fire.
		filter.addDataScheme("file");
		registerReceiver(mBRSdcard, filter);
		
		mMtpManager.addDevListener(); // For [MTP Host]
		           
		if(MTP_HOST_FEATURE) {                                         
			IntentFilter MptHostFilter = new IntentFilter();                            
			MptHostFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);                    
			// The flag keeps the USB receiver from being registered twice when the activity
			// resumes repeatedly; it is unregistered only in onDestroy.
			if (!mUsbReceiverRegistered) {
				registerReceiver(MtpHostUSBStatusReceiver, MptHostFilter);
				mUsbReceiverRegistered = true;
			}
		}                                                            		
		// Saved so that onConfigurationChanged can detect a locale change.
		mPreLocale = Locale.getDefault();
	}

	/**
	 * Unregisters the media receiver registered in onResume and closes a share popup left open by
	 * FileShare, since that popup is held in a static field.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mIsPauseState = true;
		mGlobal.setMainViewActive(false);
		unregisterReceiver(mBRSdcard);

		if (FileShare.mSharePopup != null) {
			FileShare.mSharePopup.dismiss();
			FileShare.mSharePopup = null;
		}

	}

	/**
	 * In MULTI_MODE the positions of the selected items are saved as text. For example, selections
	 * at rows 2 and 5 produce "2;5;". Each selected item is compared against every list entry, so
	 * an item equal to several entries records each of their positions.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBundle(String_key, saveState());

		StringBuffer sb;
		List<FileItem> fileList;
		if(mCurrentMode == MULTI_MODE) {
			if(mSelectedList.size() > 0) {
				fileList = mFileList;              				
				sb = new StringBuffer();
				for(int i=0;i<mSelectedList.size();i++){
					FileItem fi = mSelectedList.get(i);
					for(int j=0; j<fileList.size(); j++){
						if(fi.equals(fileList.get(j))){
							sb.append(j).append(";");
						}
					}					
				}   
				outState.putString(BUNDLE_SELECTED, sb.toString());
			}
			// The remembered mode is saved only in MULTI_MODE, because it matters only for
			// restoring an open ActionMode.
			outState.putInt(KEY_REMEMBER_CURR_MODE, mRememberCurrentMode);
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * In main mode the options menu is rebuilt for the new configuration. If the locale object
	 * differs from the one saved in onResume and the view-option dialog is open, the dialog is
	 * rebuilt so its labels use the new strings.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    Log.d("filemanager","onConfigurationChanged()"); 
	    super.onConfigurationChanged(newConfig);
	    if (mCurrentMode == MAIN_MODE){
	        invalidateOptionsMenu();
	    }
	    if(mPreLocale != newConfig.locale) {
	    	if(mViewOption != null && mViewOption.isShowing()) {
		    	mViewOption.dismiss();
		    	displayViewOptionDialog();
	    	}
	    }
	}
	
    /**
     * Maps the spinner label the user picked to a list type by comparing it with the storage name
     * strings and the MTP device names. A label that matches none of them returns false.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Swallows the selection event caused by setActionBarTitle rebuilding the spinner, then
        // re-arms normal handling.
        if (mNoUpdate) {
            mNoUpdate = false;
            return true;
        } else {            
        		String root = mTitleAdapter.getItem(itemPosition);
            if (root.equals(getString(R.string.internal_memory))) {
            		updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
                return true;
            } else if (root.equals(getString(R.string.microsd))) {
            		updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
                return true;
            } else if (root.equals(getString(R.string.otg_storage))) {
                updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
                return true;
            }else if(root.equals(mMtpDevMainStorageName)) { /* ++ [MTP Host] ++ */
            	updateListfromDir_async(LIST_TYPE_MTP_MAIN_HOME, null);
            	return true;
            }else if(root.equals(mMtpDevSubStorageName)) {  /*    [MTP Host]   */
            	updateListfromDir_async(LIST_TYPE_MTP_SUB_HOME, null); 
            	return true;
            } /* -- [MTP Host] -- */
        }
        return false;
    }
    
    /**
     * Closes the view-option, sort and new-folder dialogs if any of them is showing.
     */
    public void dismissMenuDialog() {
    	if (mViewOption != null && mViewOption.isShowing()) {
    		mViewOption.dismiss();
    	}
    	if (m_sortDlg != null && m_sortDlg.isShowing()){
    		m_sortDlg.dismiss();
    	}
    	if (mMenuActor.mNewFolderDlg != null && mMenuActor.mNewFolderDlg.isShowing()){
    		mMenuActor.mNewFolderDlg.dismiss();
    	}    	
    }

	/**
	 * Adds every menu item unconditionally; onPrepareOptionsMenu decides which ones are visible.
	 * Inside a collection the top path area is hidden unless the user has moved into a real
	 * folder.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.mMenu = menu;
		this.mMenu.clear();

		mSearchMenuItem = mMenu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, getString(R.string.search)).setIcon(R.drawable.textfield_search_ic_search);
		mSearchMenuItem.setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mMenu.add(Menu.NONE, MENU_PASTE, Menu.NONE, getString(R.string.paste)).setIcon(R.drawable.actionbar_icon_paste_w);
		mMenu.add(Menu.NONE, MENU_CANCEL_COPY, Menu.NONE, getString(R.string.cancel_copy));
		mMenu.add(Menu.NONE, MENU_CANCEL_CUT, Menu.NONE, getString(R.string.cancel_cut));
		mMenu.add(Menu.NONE, MENU_NEWFOLDER, Menu.NONE, getString(R.string.new_folder)).setIcon(R.drawable.actionbar_icon_newfolder_w);
		mMenu.add(Menu.NONE, MENU_VIEWOPTION, Menu.NONE, getString(R.string.view_options));
		mMenu.add(Menu.NONE, MENU_SORTINGOPTION, Menu.NONE, getString(R.string.sorting_options));
		mMenu.add(Menu.NONE, MENU_CAPACITY, Menu.NONE, getString(R.string.capacity));
		mMenu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getString(R.string.refresh));
		mMenu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getString(R.string.settings));
		if(mCollectionMode != Collection.NONE && !mReturnToCollection) {
			findViewById(R.id.top_area).setVisibility(View.GONE);
		}

		return super.onCreateOptionsMenu(mMenu);
	}

	/**
	 * Adjusts items only in MAIN_MODE. A pending copy or cut shows paste as an action-bar button
	 * plus the matching cancel item and hides search. Without one, search shows and new folder
	 * shows only outside collections. MTP mode then hides search, and a camera device also hides
	 * new folder.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (mCurrentMode == MAIN_MODE) {
			if (mGlobal.getCopyManager().isExistCopyList()) {
				menu.findItem(MENU_SEARCH).setVisible(false);
				menu.findItem(MENU_NEWFOLDER).setVisible(true);
				menu.findItem(MENU_PASTE).setVisible(true);
                // MTP Host//                     			
				menu.findItem(MENU_PASTE).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);                                     
				if (mGlobal.getCopyManager().isCut()) {
					menu.findItem(MENU_CANCEL_COPY).setVisible(false);
					menu.findItem(MENU_CANCEL_CUT).setVisible(true);
				} else {
					menu.findItem(MENU_CANCEL_COPY).setVisible(true);
					menu.findItem(MENU_CANCEL_CUT).setVisible(false);
				}
			} else {
				menu.findItem(MENU_SEARCH).setVisible(true);
				menu.findItem(MENU_PASTE).setVisible(false);
                // MTP Host//                 
				menu.findItem(MENU_PASTE).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 				
				menu.findItem(MENU_CANCEL_COPY).setVisible(false);
				menu.findItem(MENU_CANCEL_CUT).setVisible(false);
				if (mCollectionMode == Collection.NONE) {
					menu.findItem(MENU_NEWFOLDER).setVisible(true);
				} else {
					menu.findItem(MENU_NEWFOLDER).setVisible(false);
				}
			}
            /* ++ [MTP Host] ++ */		
			if(mMtpManager.getMtpModeSelected()) {                             
				menu.findItem(MENU_SEARCH).setVisible(false);
				if(mMtpManager.isCamera()){
					menu.findItem(MENU_NEWFOLDER).setVisible(false);
				}
			}
			/* -- [MTP Host] -- */
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			// The search screen gets the current view mode. Folder mode passes the current
			// directory and lets the user change category. A collection passes a fixed category
			// number and its own file list instead.
			Intent isrch = new Intent(this, FileSearchActivity.class);
			isrch.putExtra("view_mode", this.getViewMode());
			if (mCollectionMode == Collection.NONE) {
			    isrch.putExtra("path", mGlobal.getFileManager().getCurrentDir());
				isrch.putExtra("category", 0);
				isrch.putExtra("enable_change_category", true);
				isrch.putExtra("collection", Collection.NONE);
			} else {
				isrch.putExtra("enable_change_category", false);
				isrch.putExtra("collection", mCollectionMode);
			    // Category numbers follow this mapping: IMAGE to 1, MUSIC to 2, MOVIE to 3, DOC to
			    // 4 and APK to 5. DHF and any other value put no category extra.
			    switch (mCollectionMode) {
                case Collection.IMAGE:
                    isrch.putExtra("category", 1);
                    break;
                case Collection.MOVIE:
                    isrch.putExtra("category", 3);
                    break;
                case Collection.MUSIC:
                    isrch.putExtra("category", 2);
                    break;
                case Collection.DOC:
                    isrch.putExtra("category", 4);
                    break;
                case Collection.APK:
                    isrch.putExtra("category", 5);
                    break;
                default:
                    break;
                }
                // The cast requires mFileList to be an ArrayList, because
                // putParcelableArrayListExtra takes that type.
                isrch.putParcelableArrayListExtra("collection_file_list", (ArrayList<FileItem>) mFileList);
            }
			startActivity(isrch);
			break;
		case MENU_PASTE:
			// Attribute refresh stops on both adapters before pasting. The target storage is the
			// device storage in MTP mode, otherwise it comes from the local current dir.
			mListAdapter.stopAttrRefreshHandler();
			mGridAdapter.stopAttrRefreshHandler();
			CopyManager.TargetStorage target = getTargetStorage();
			FileItem tarDir;
            /* ++ [MTP Host] ++ */            
			if(mMtpManager.getMtpModeSelected()) {                                      
				tarDir = mMtpManager.getCurrentDirFileItem();                                     
			}else {			
				String path = mGlobal.getFileManager().getCurrentDir();
				tarDir = new FileItem(new File(path));
			}
			/* -- [MTP Host] -- */
			mMenuActor.actionPaste(this, tarDir, target, mCopyCompleteListener);
			break;

		// Both cancel items clear the copy list through the menu actor and redraw the visible
		// adapter. Afterwards the screen returns to the collection if the user left one, closes
		// itself if it is a paste view, or else only rebuilds the menu.
		case MENU_CANCEL_CUT:
		case MENU_CANCEL_COPY:
			mMenuActor.actionCancelCopy(mGlobal);
			// View mode 1 is the list view and 0 is the grid view throughout this class.
			if (getViewMode() == 1)
				mListAdapter.notifyDataSetChanged();
			else if (getViewMode() == 0) {
				mGridAdapter.notifyDataSetChanged();
			}
			if (mCollectionMode != Collection.NONE && mReturnToCollection) {
				switchCollection();
			} else if (mIsPasteView) {
				finish();
			} else {
				invalidateOptionsMenu();
			}
			break;
		case MENU_NEWFOLDER:
			mMenuActor.action(8, null);
			break;
		case MENU_VIEWOPTION:
			displayViewOptionDialog();
			break;
		case MENU_SORTINGOPTION:
			int sortOpion1 = mGlobal.getSettingDB().getProperty_SortingOption1(mCollectionMode);
			int sortOpion2 = mGlobal.getSettingDB().getProperty_SortingOption2(mCollectionMode);
			// Flips the stored second option for inverse-sort subtypes so the picker shows what
			// the user chose; SortPickerListener flips it back when saving.
			if(SkyWheelSortingPickerHelper.isInverseSortSubtype(sortOpion1)) {
			    if(sortOpion2 == 0){
			    	sortOpion2 = 1;
			    }else{
			    	sortOpion2 = 0;				    	
			    }
			}
			m_sortDlg = new SkyWheelSortingPickerDialog(this,SortPickerListener,sortOpion1,sortOpion2,0);				
			m_sortDlg.show();
			break;
		case MENU_CAPACITY:
			mMenuActor.action(1, null);
			break;
		case MENU_REFRESH:
			// Makes AsyncUpdateListfromDir show the "refreshed" toast when this reload finishes;
			// onPostExecute then clears the flag.
			mIsRefresh = true;
            /* ++ [MTP Host] ++ */
            if(mMtpManager.getMtpModeSelected()) {                                              
                updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);              
            }			
			else { 
			      updateListfromDir_async(LIST_TYPE_CURR_DIR, null); 
			}   /*-- [MTP Host] -- */			
			break;
		case MENU_SETTINGS:
			mMenuActor.action(2, null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets list adapter with list main instance data.
	 */
	@Override
	protected void setListAdapter() {
		// Creates a fresh checked-state array each time the list adapter is built and shares it
		// with the adapter, so both see the same selection.
		mListAdapter = new ListAdapter(this, R.layout.list_item_main, mFileList);
		mCheckedStates = new SparseBooleanArray();
		mListAdapter.setMultiCheckStates(mCheckedStates);
	}

	/**
	 * Sets grid adapter with list main instance data
	 */
	@Override
	protected void setGridAdapter() {
		// The grid adapter gets no checked-state array.
		mGridAdapter = new GridAdapter(this, R.layout.grid_item_main, mFileList);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch cancels a pending exit confirmation, so a back press after touching the list
		// first navigates instead of leaving.
		mExitConfirm = false;
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Back is consumed while the progress overlay is showing. Otherwise procedureBackkey navigates
	 * and may set mExitConfirm. If it does, the copy list is cleared and the key falls through to
	 * the default handling, which closes the activity. If it does not, the key is consumed.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent evt) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			if (isUpdatingFileList()) // do not do anything during updating
				return true;
			procedureBackkey(true);
			if (mExitConfirm) {
				mMenuActor.actionCancelCopy(mGlobal);
				break;
			}
			return true;
		}
		return super.onKeyDown(keycode, evt);
	}

	/**
	 * Results only set mNeedUpdateFileList; the actual reload happens in onResume through
	 * changeCurrentMode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case FAVORITES_ACTIVITY:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String folderPath = extras.getString("path");
					// exeFavorites only pushes the folder onto FileManager's path stack, so the
					// reload that onResume starts for LIST_TYPE_CURR_DIR opens it.
					mApplicationExecutor.exeFavorites(folderPath);
				}
				mNeedUpdateFileList = true;
			} else {
				mNeedUpdateFileList = true;
			}
			break;
		case ZIPFILEVIEW_ACTIVITY:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String folderPath = extras.getString("path");
					mApplicationExecutor.exeFavorites(folderPath);
				}
				mNeedUpdateFileList = true;
			} else {
				// A cancelled zip viewer leaves the current list as it was.
				mNeedUpdateFileList = false;
			}
			break;
		case 1000:
		    mNeedUpdateFileList = true; 
		    break;
        default:
            break;
		}
	}

	/**
	 * Each touch resets the thumbnail-cancel and attribute-publish flags so that background
	 * decoration resumes. All touches are blocked while a list load is in progress. On the path
	 * label, the label is deselected and made manually scrollable while the finger is down, then
	 * selected again on release.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ThumbnailCreator.setCancel(false);
		AttrRefreshHandler.setNotPublish(false);

		if (isUpdatingFileList())
			return true; // block all user behavior during updating file list

		switch (v.getId()) {
		case R.id.path:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ScrollTextView) v).pauseScroll();
				v.setSelected(false);
				((ScrollTextView) v).setMovementMethod(new ScrollingMovementMethod());
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setSelected(true);
			}
			break;
		}
		// Returns false so the list, grid and label still run their own touch handling.
		return false;
	}

	@Override
	public void onClick(View v) {

		// The previous and home buttons do nothing while a list load is showing the progress
		// overlay.
		if (isUpdatingFileList())
			return; // block all user behavior during updating file list

		switch (v.getId()) {
		case R.id.topbtn:
			procedureParentDir();
			break;
		case R.id.homebtn:
			procedureHomeDir();
			break;
		}
	}

	/**
	 * Items that carry MTP object info go to the MTP executor, which copies the file locally
	 * first; everything else opens directly.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final FileItem item = mFileList.get(position);
		if(mIsPauseState == false){
		   if(item.getMtpObjInfo() == null) {
		      mApplicationExecutor.execute(item);
		   }else {
			  mApplicationExecutorMTP.execute(item);
		   }
		}
	}

	/**
	 * Mirrors a row checkbox into mCheckedStates and into the list's checked state. setItemChecked
	 * is called only when the states differ, so the change it triggers in
	 * onItemCheckedStateChanged does not bounce back here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		CustomCheckBox customCheckBox = (CustomCheckBox) buttonView;
		mCheckedStates.put(customCheckBox.getIndex(), checked);

		if (mListview.isItemChecked(customCheckBox.getIndex()) != checked) {
			mListview.setItemChecked(customCheckBox.getIndex(), checked);
		}
	}

	//for nfc
	@Override
	public Uri[] createBeamUris(NfcEvent event) {
		// Returns the files Android Beam should push, or null for nothing. More than 800 selected
		// items shows a toast. A single folder beams its visible files but not its subfolders,
		// with the same 800 limit. A single file beams itself. Several items beam only if none of
		// them is a directory.
		if(mSelectedList == null) {
			return null;
		}
		if(mSelectedList.size() <= 0) {
			return null;
		}
		if(mSelectedList.size() > 800) {
			// The toast is posted through an AsyncTask's onPostExecute so it is shown from the
			// main thread, since the beam callback is not called there.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					Toast.makeText(MainView.this, R.string.exceed_max_count, Toast.LENGTH_LONG).show();
					super.onPostExecute(result);
				}
				
			}.execute();
			return null;
		}
		
		if(mSelectedList.size() == 1) {
			final List<FileItem> fileItemsInFolder;
			FileItem fileItem = mSelectedList.get(0);
			if(fileItem.isDirectory()) {
				//if folder does not have any file, return null.
				fileItemsInFolder = getDirFileList(fileItem.getFile().getAbsolutePath());
				// getDirFileList returns an empty list rather than null for a missing or
				// unreadable folder, so the size check below is what ends beaming in that case.
				if(fileItemsInFolder == null) {
					return null;
				}
				if(fileItemsInFolder.size() <= 0) {
					return null;
				}
		    	if(fileItemsInFolder.size() > 800) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							Toast.makeText(MainView.this, R.string.exceed_max_count, Toast.LENGTH_LONG).show();
							super.onPostExecute(result);
						}
						
					}.execute();
					return null;
		    	}
		    	else {
		    		return makeUrlList(fileItemsInFolder);
		    	}
			}
			else{
				return new Uri[]{Uri.fromFile(fileItem.getFile())};
			}
		}
		else {
			// Any directory in a multi-item selection cancels the beam rather than sending only
			// part of the selection.
			for(int i = 0; i < mSelectedList.size(); i++) {
				//if selected files include directory, we return null.
				if(mSelectedList.get(i).isDirectory() == true) {
					return null;
				}
			}
			return makeUrlList(mSelectedList);
		}
	}
	
	/**
	 * Handles completion codes reported by OptionMenuActor. Type 2 inside a collection opens the
	 * parent folder of the target and marks the return to the collection. Type 4 inside a
	 * collection does nothing. Types 3 and 5 end the ActionMode and head back to main mode. Type 6
	 * ends it only when the task completed and clears the share flag. Any other type reloads the
	 * current folder when the screen is in main mode or in a selection opened from main mode.
	 */
	@Override
	public void complete(int asyncType, File target, boolean isComplete) {
		if (asyncType == 2 && mCollectionMode != Collection.NONE) {
			FileItem item = new FileItem(target.getParentFile());
			mReturnToCollection = true;

			updateListfromDir_async(LIST_TYPE_SELECTED_DIR, item);

		} else if (asyncType != 4 || mCollectionMode == Collection.NONE) {
			if (asyncType == 3 || asyncType == 5) {
				if (mActionMode != null) {
					// Set before finish so that onDestroyActionMode switches to MAIN_MODE instead
					// of the remembered mode.
					mModeCallback.setGotoMainMode(true);

					mActionMode.finish();
				}
			} else if (asyncType == 6) {
				if (mActionMode != null) {
					if (isComplete) {
						mActionMode.finish();
					}
				}
				mIsActiveShare = false;
			} else if ((mCurrentMode == MAIN_MODE ||
                    (mCurrentMode == MULTI_MODE && mPreviousMode == MAIN_MODE))) {
                 if(mMtpManager != null) {
                    if(mMtpManager.getMtpModeSelected()) {
                    	updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
                    }else {
                    	updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
                    }
                 }
            }
		}
	}

	/**
	 * Lists only the visible regular files directly inside path, skipping hidden entries and
	 * subdirectories. A missing or unreadable path, or a null listFiles result, gives an empty
	 * list. The returned list cannot be modified.
	 */
	private static List<FileItem> getDirFileList(String path) {
		File file = new File(path);
		List<FileItem> dirFileList = new ArrayList<FileItem>();
		if (file.exists() && file.canRead()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File tmpFile : files) {
					if ((tmpFile != null) && (!tmpFile.isHidden())) {
						FileItem item = new FileItem(tmpFile);
						if (!tmpFile.isDirectory()) {
							dirFileList.add(item);
						}
					}
				}
			}
		}
		return Collections.unmodifiableList(dirFileList);
	}
	
	/**
	 * Converts each item to a file: URI in list order, so the array has exactly one entry per
	 * item.
	 */
	private static Uri[] makeUrlList(List<FileItem> fileItems) {
		Uri[] uriArray = new Uri[fileItems.size()];
		for(int i = 0; i < fileItems.size(); i++) {
			FileItem fileItem = fileItems.get(i);
			uriArray[i] = Uri.fromFile(fileItem.getFile());
		}
		return uriArray;
	}

	/**
	 * Returns true, so onCreate continues past its model check.
	 */
	private boolean checkModelName() {
		return true;
	}

	/**
	 * Only debuggable builds get strict-mode checks. Disk or network work on the main thread, and
	 * leaked activities, closables, registrations or SQLite objects, are logged and sent to the
	 * drop box.
	 */
	private void initStrictMode() {
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll()
					.penaltyDropBox().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectActivityLeaks().detectLeakedClosableObjects()
					.detectLeakedRegistrationObjects().detectLeakedSqlLiteObjects()
					.penaltyDropBox().penaltyLog().build());
		}
	}

	/**
	 * Looks up the path label, empty-state views and navigation buttons, and registers this
	 * activity as their touch or click listener.
	 */
	private void initView() {
		mTvPath = (ScrollTextView) findViewById(R.id.path);
		mTvPath.setOnTouchListener(this);
		mTvEmpty = (TextView) findViewById(R.id.empty_text);
		mIvEmpty = (ImageView) findViewById(R.id.empty_image);
		mPreviousBtn = (ImageButton) findViewById(R.id.topbtn);
		mPreviousBtn.setOnClickListener(this);
		mHomeBtn = (ImageButton) findViewById(R.id.homebtn);
		mHomeBtn.setOnClickListener(this);
	}

	/**
	 * These lists are created once here; onDestroy clears them and sets them to null.
	 */
	private void initArrayList() {
		mActionList = new ArrayList<String>();
		mSelectedZipList = new ArrayList<FileItem>();
		mSelectedUnZipList = new ArrayList<FileItem>();
		mSelectedIndex = new ArrayList<Integer>();
		mZipList = new ArrayList<FileItem>();
		mPasteTarList = new ArrayList<String>();
	}

	private void initProgCircle() {

		// The overlay consumes every touch while visible, and its visibility is also the busy flag
		// that isUpdatingFileList reads.
		mProgCircle = (RelativeLayout) findViewById(R.id.progcircle);
		mProgCircle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true; // block all activity behavior during updating file
				// list
			}
		});
	}

	/**
	 * Multiple-modal choice mode lets a long press start the selection ActionMode handled by
	 * ModeCallback. The list is hidden at startup when the grid view is the selected mode.
	 * initGridview runs afterwards and reuses the callback created here, so both views share one
	 * ModeCallback.
	 */
	private void initListview() {
		if (mModeCallback == null) {
			mModeCallback = new ModeCallback();
		}
		mModeCallback = new ModeCallback();
		mListview = (CustomListView) findViewById(R.id.listview_main);
		mListview.setAdapter(mListAdapter);
		mListview.setOnItemClickListener(this);
		mListview.setOnTouchListener(this);
		mListview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListview.setMultiChoiceModeListener(mModeCallback);
		mListview.setOnKeyListener(mButtonsKeyListener);
		mListview.setOnScrollListener(mScrollListener);
		if (getViewMode() == 0) { // icon view
			mListview.setVisibility(View.GONE);
		}
	}

	/**
	 * Same wiring as the list view except for the key listener. The grid is hidden when the list
	 * view is the selected mode.
	 */
	private void initGridview() {
		if (mModeCallback == null) {
			mModeCallback = new ModeCallback();
		}
		mGridview = (GridView) findViewById(R.id.gridview_main);
		mGridview.setAdapter(mGridAdapter);
		mGridview.setOnItemClickListener(this);
		mGridview.setOnTouchListener(this);
		mGridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGridview.setMultiChoiceModeListener(mModeCallback);
		mGridview.setOnScrollListener(mScrollListener);		
		if (getViewMode() == 1) { // list view
			mGridview.setVisibility(View.GONE);
		}
	}

	/**
	 * The menu actor gets the new-folder listener so that a created folder is appended to the list
	 * and scrolled into view.
	 */
	private void initMenuActor() {
		mMenuActor = new OptionMenuActor(this);
		mMenuActor.setOnCompleteMakeNewFolderListener(mCompleteNewFolderListenr);
	}

	/**
	 * Maps the collection extra string to a Collection value and the matching empty-state text and
	 * icon. A missing or unrecognised value means folder browsing. Collections hide the top path
	 * area because they have no folder path.
	 */
	private void initCollectionMode(Intent i) {
		String collection = i.getStringExtra(EXTRA_COLLECTION_VIEW);
		if ("image".equals(collection)) {
			mCollectionMode = Collection.IMAGE;
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_photo);
		} else if ("movie".equals(collection)) {
			mCollectionMode = Collection.MOVIE;
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_video);
		} else if ("music".equals(collection)) {
			mCollectionMode = Collection.MUSIC;
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_music);
		} else if ("doc".equals(collection)) {
			mCollectionMode = Collection.DOC;
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_file);
		} else if ("apk".equals(collection)) {
			mCollectionMode = Collection.APK;
			mTvEmpty.setText(R.string.no_contents);
			mIvEmpty.setImageResource(R.drawable.icon_non_apk);
		} else if ("dhf".equals(collection)) {
            mCollectionMode = Collection.DHF;
            mTvEmpty.setText(R.string.no_contents);
            mIvEmpty.setImageResource(R.drawable.icon_non_designhome);
        } else {
			mCollectionMode = Collection.NONE;
			mTvEmpty.setText(R.string.empty_folder);
			mIvEmpty.setImageResource(R.drawable.no_folder_icon);
		}
		
		if(mCollectionMode != Collection.NONE) {
			findViewById(R.id.top_area).setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the storage spinner in a fixed order: internal memory if mounted, microSD and OTG
	 * if mounted, then MTP device names. For example, mounted internal memory, an unmounted card
	 * and one MTP device named X give the entries internal and X, and mDafaultMtpDev becomes 1.
	 * Device names are added only when the device set holds one or two entries.
	 */
	private ViewTitleSpinnerAdapter getTitleSpinnerAdapter() {
		mActionList.clear();
		String mMemState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(mMemState)) {
			mActionList.add(getString(R.string.internal_memory));
		}

		// The secondary storages are not offered when the device model string equals one
		// particular SDK add-on name.
		if (!Build.MODEL.equals("almero_sdk_addon")) {
			mMemState = Environment.get2ndExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(mMemState)) {
	        	mActionList.add(getString(R.string.microsd));
	        }
	        if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				mMemState = Environment.getOTGStorageState();
				if (Environment.MEDIA_MOUNTED.equals(mMemState)) {
					mActionList.add(getString(R.string.otg_storage));
				}
			}
		}
        /* ++ [MTP Host] ++ */
		if(mMtpManager != null) { 
			mDevices = mMtpManager.getMtpDescList().keySet(); 
			if(mDevices.size() == 1) {
				// The main or sub device is whichever name comes first or second when the key set
				// is turned into an array.
				mMtpDevMainStorageName = (String)mDevices.toArray()[0];
				mActionList.add(mMtpDevMainStorageName);
				mDafaultMtpDev = mActionList.indexOf(mMtpDevMainStorageName);
			}else if(mDevices.size() == 2) {
				mMtpDevMainStorageName = (String)mDevices.toArray()[0];
				mMtpDevSubStorageName = (String)mDevices.toArray()[1];            
				mActionList.add(mMtpDevMainStorageName);
				mActionList.add(mMtpDevSubStorageName);
				mDafaultMtpDev = mActionList.indexOf(mMtpDevMainStorageName);
			} 
		}   

		mTitleAdapter = new ViewTitleSpinnerAdapter(this, mActionList);
		return mTitleAdapter;
	}

	/**
	 * Stored option values other than icon or list leave the current view mode untouched.
	 */
	private void setViewmode() {
		int mViewOption = mGlobal.getSettingDB().getProperty_ViewOption(mCollectionMode);
		if(mViewOption == SettingDB.VIEWOPTION_ICON) {
			setViewMode(GRID_MODE);
		}
		else if(mViewOption == SettingDB.VIEWOPTION_LIST) {
			setViewMode(LIST_MODE);
		}
	}

	/**
	 * Builds the paste target list from the spinner entries, skipping any entry containing
	 * "dummy". For a camera MTP device, the device's own names are removed, so files cannot be
	 * pasted onto the camera. A "current folder" entry is added only when browsing below a storage
	 * home outside a collection and at least two targets remain.
	 */
	private void setPasteTarList() {
		mPasteTarList.clear();
		for (int i = 0; i < mActionList.size(); i++) {
			String targetStorage = mActionList.get(i);

			if (!targetStorage.contains("dummy")) {
				mPasteTarList.add(targetStorage);
			}
		}       
		/* ++ [MTP Host] ++ */
		if(mMtpManager.isCamera()) { 
			mPasteTarList.remove((Object)mMtpManager.getCurMtpUsbDevice().getDeviceDesc());   
			Iterator<String> iter = mMtpManager.getMtpDescList().keySet().iterator(); 
			while(iter.hasNext()) { 
				mPasteTarList.remove((Object)iter.next());     
			}

			// For a camera the condition checks local mode, while the other branch checks the MTP
			// root instead.
			if(!mMtpManager.getMtpModeSelected() && !mGlobal.getFileManager().isInternalHomeDir() && 
					!mGlobal.getFileManager().isExternalHomeDir() && !mGlobal.getFileManager().isOTGHomeDir() &&   
					mCollectionMode == Collection.NONE) {
				if (mPasteTarList.size() > 1) {
					mPasteTarList.add(getResources().getString(R.string.current_folder));   
				}
			}        
		}else {
			if (!mGlobal.getFileManager().isInternalHomeDir() && !mGlobal.getFileManager().isExternalHomeDir() && 
					!mGlobal.getFileManager().isOTGHomeDir() && !mGlobal.getMtpManager().isRootDir() && 
					mCollectionMode == Collection.NONE) {
				if (mPasteTarList.size() > 1) {
					mPasteTarList.add(getResources().getString(R.string.current_folder));
				}
			}
		} /* -- [MTP Host] -- */
	}

	/**
	 * The progress circle's visibility is the only busy signal, so input handlers stay blocked
	 * exactly as long as it is shown.
	 */
	private boolean isUpdatingFileList() {
		if (mProgCircle != null && mProgCircle.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the path label by replacing the storage root prefix with a formatted root name and
	 * keeping the rest of the path. MTP paths are shown unchanged and any unrecognised path gives
	 * an empty label. Below a storage home the last path segment is drawn in bold. Finally the
	 * previous and home buttons are updated and the label's scrolling is restarted.
	 */
	private void refreshPath() {
		String curPath = mGlobal.getFileManager().getCurrentDir();
        String lablePath;
        if (curPath != null) {
			if (curPath.startsWith(FileManager.getExternalHomeDir())) {
				final String virtualParentPath = String.format(getString(R.string.external_pathform), FileManager.getExternalHomeDir());
                lablePath = replaceStr(curPath, FileManager.getExternalHomeDir(), virtualParentPath);
            } else if (curPath.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
            	final String virtualParentPath = String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir());
                lablePath = replaceStr(curPath, mGlobal.getFileManager().getInternalHomeDir(), virtualParentPath);
            } else if (curPath.startsWith(mGlobal.getFileManager().getOTGHomeDir())) {
            	final String virtualParentPath = String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir());
                lablePath = replaceStr(curPath, mGlobal.getFileManager().getOTGHomeDir(), virtualParentPath);
            } else if (mMtpDevMainStorageName.length() > 0 && curPath.startsWith(mMtpDevMainStorageName) ) { /* ++ [MTP Host] ++ */
            	lablePath = curPath; 
            } else if (mMtpDevSubStorageName.length() > 0 && curPath.startsWith(mMtpDevSubStorageName)) {
            	lablePath = curPath;
            } else {
            	lablePath = ""; 
            } /* -- [MTP Host] -- */
        } else {
        	lablePath = "";
        }

        if(mGlobal.getFileManager().isInternalHomeDir() || mGlobal.getFileManager().isExternalHomeDir() || 
        		mGlobal.getFileManager().isOTGHomeDir()) {
        	mTvPath.setText(lablePath);
        } else {
        	SpannableStringBuilder sps = new SpannableStringBuilder(lablePath);
        	// The bold span runs from just after the last slash to the end; with no slash,
        	// lastIndexOf gives -1 and the whole label becomes bold.
        	sps.setSpan(new StyleSpan(Typeface.BOLD), lablePath.lastIndexOf("/") + 1, lablePath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	mTvPath.setText(sps);
        }

		// At a storage home, or at the top of an MTP device where the path stack holds one entry,
		// there is no parent to go to, so previous is disabled and home is hidden.
		if (mGlobal.getFileManager().isInternalHomeDir()
				|| mGlobal.getFileManager().isExternalHomeDir()
				|| mGlobal.getFileManager().isOTGHomeDir()
				|| (mMtpManager.getMtpModeSelected() && mMtpManager.getPathStackSize() == 1)) { 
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

	/**
	 * If the current folder lies under the microSD or OTG root and that storage is no longer
	 * mounted, leftover dialogs are closed and any selection is ended. The substring comparison is
	 * a prefix test against each storage path.
	 */
	private void checkMediaState() {
		String MemState = Environment.get2ndExternalStorageState();
        String microSDPath = Environment.get2ndExternalStorageDirectory().getPath();
        String OTGMemState = null;
        String OTGPath = null;
        if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
        	OTGMemState = Environment.getOTGStorageState();
        	OTGPath = Environment.getOTGStorageDirectory().getPath();
        }

		String curDir = mGlobal.getFileManager().getCurrentDir();
		this.getViewMode();

		if (curDir != null
				&& curDir.length() >= microSDPath.length()
				&& curDir.substring(0, microSDPath.length()).equals(microSDPath)) {
			// Only the close-dialogs and end-selection steps happen here; reloading the list is
			// left to other callers.
			if (!Environment.MEDIA_MOUNTED.equals(MemState)) {
				//There is a popup window remained on screen, so dismiss all the popup
				mMenuActor.closeAllDialog();
				if (mCurrentMode == MULTI_MODE) {
					mModeCallback.finishAllActionMode();
				}
			}
		} else if (OTGMemState != null && OTGPath != null
				&& curDir != null
				&& curDir.length() >= OTGPath.length()
				&& curDir.substring(0, OTGPath.length()).equals(OTGPath)) {
			if (!Environment.MEDIA_MOUNTED.equals(OTGMemState)) {
				//There is a popup window remained on screen, so dismiss all the popup
				mMenuActor.closeAllDialog();
				if (mCurrentMode == MULTI_MODE) {
					mModeCallback.finishAllActionMode();
				}
			}
		} 
	}
	
	/**
	 * Only the current mode, collection and previous mode are saved; the file list is rebuilt from
	 * FileManager on restore.
	 */
	private Bundle saveState() {
		Bundle bundle = new Bundle();

		bundle.putInt(KEY_CURRENTMODE, mCurrentMode);
		bundle.putInt(KEY_COLLECTION, mCollectionMode);
		bundle.putInt(KEY_PREVIOUSMODE, mPreviousMode);

		return bundle;
	}

	/**
	 * Offers icon view at index 0 and list view at index 1, the same numbers getViewMode uses, so
	 * the checked item is the current mode. The chosen mode is saved per collection.
	 */
	private void displayViewOptionDialog() {
		String[] items = { getString(R.string.icon_view), getString(R.string.list_view) };

		mViewOption = new AlertDialog.Builder(this).setTitle(R.string.view_options)
				.setSingleChoiceItems(items, this.getViewMode(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						changeViewMode(whichButton);
						int viewOption = getViewMode();
						if(viewOption == 0) {
					    	mGlobal.getSettingDB().setProperty_ViewOption(mCollectionMode,0);
						}
						else if(viewOption == 1) {
					    	mGlobal.getSettingDB().setProperty_ViewOption(mCollectionMode,1);
						}
					}
				}).show();
	}

	private boolean mShowOtgPopup;
	private AlertDialog mOtgStgHelpDlg;
	
	/**
	 * Shows the OTG help dialog with a button that opens the system storage settings and a
	 * checkbox that suppresses future popups. The checkbox value is written when the dialog is
	 * dismissed, however it is closed.
	 */
	private void displayOtgStgDialog() {
		Context context = new ContextThemeWrapper(this, 16975640);
		View disconnectBtnLayout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.disconnect_otg_stg_btn, null);
		final CheckBox dontShowAgain = (CheckBox) disconnectBtnLayout.findViewById(R.id.skip_checkbox);
		final Button disconnectOtgBtn = (Button)disconnectBtnLayout.findViewById(R.id.disconnect_btn);
		
		disconnectOtgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
				startActivity(intent);
				mOtgStgHelpDlg.dismiss();
			}
		});
		
		mOtgStgHelpDlg = new AlertDialog.Builder(context)
		.setTitle(R.string.usb_memory_connection)
		.setMessage(R.string.otg_stg_connect_help_msg)
		.setView(disconnectBtnLayout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		}).show();
		
		// The message view is looked up after show(), because AlertDialog creates its content
		// views only when it is first shown.
		TextView tv = (TextView)mOtgStgHelpDlg.findViewById(android.R.id.message);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		
		mOtgStgHelpDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mGlobal.getSettingDB().setNotShowHelpDlgPreferences(dontShowAgain.isChecked());
				mOtgStgHelpDlg = null;
			}
		});
	}
	
	/**
	 * Builds the progress dialog for copying one large MTP file before opening it. The bar and
	 * percent label are kept in fields so the copy task can update them. Cancel shows a brief
	 * notice that closes itself after 1400 ms.
	 */
	private AlertDialog createMtpCopyFileForExeProgressDlg(String name, String dest) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.paste_dlg, (ViewGroup) findViewById(R.id.root_paste));
		mMtpExeCopyProgressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		TextView copyTo, copyName, copyExt, copyCount;
		copyTo = (TextView) layout.findViewById(R.id.paste_dlg_text_to);
		copyName = (TextView) layout.findViewById(R.id.paste_dlg_text_name);
		copyExt = (TextView) layout.findViewById(R.id.paste_dlg_text_type);
		copyCount = (TextView) layout.findViewById(R.id.paste_dlg_text_count);
		mMtpExeCopyProgressPercentr = (TextView) layout.findViewById(R.id.paste_dlg_text_percent);

		copyTo.setText(getResources().getString(R.string.popup_to) + dest);
		copyName.setText(getResources().getString(R.string.popup_file) + Utils.getFileNameExceptExt(name));
		copyExt.setText(getResources().getString(R.string.popup_type) + Utils.getExtFrom(name));
		copyCount.setText("1/1");
		AlertDialog pasteDlg = new AlertDialog.Builder(this)
						.setTitle(R.string.run_large_file_title)
						.setView(layout)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								final ProgressDialog dialog =
					                    ProgressDialog.show(MainView.this, 
							                    MainView.this.getString(R.string.mtp_cancel), 
							                    MainView.this.getString(R.string.mtp_copy_cancel));
								// dismiss the cancel notice after a short delay
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
									}									
								}, 1400L);
							}
						}).create();
		pasteDlg.setCanceledOnTouchOutside(false);
		pasteDlg.setCancelable(true);
		
		// The dismiss listener stops the import. It therefore runs when the user cancels and also
		// when onPostExecute dismisses the dialog after the copy ends.
		pasteDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				Log.d("Filemanager", "MtpCopyFileForExeProgressDlg dismissed");
				if(mGlobal != null) {
					mGlobal.getMtpManager().stopImport();
				}
			}
		});	
		mMtpExeCopyProgressbar.setProgress(0);
		return pasteDlg; 		
	}
	
	/**
	 * Asks the user to confirm opening a file over the large-file threshold. OK starts the copy
	 * for mExecutorMTPFileItem with the progress dialog; cancel does nothing.
	 */
	private AlertDialog createRunLargeFileDlg() {
		AlertDialog runLargeFileDlg = new AlertDialog.Builder(this)
				.setTitle(R.string.run_large_file_title)
				.setMessage(R.string.run_large_file_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						new AsyncMtpCopyFileForExecute(mExecutorMTPFileItem, true).execute();
					}
				})
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
					}
				}).create();
		return runLargeFileDlg;
	}

	/**
	 * Clearing mReturnToCollection first makes updateListfromDir_async take its collection branch,
	 * so the type passed here is not used and the collection reloads. The pending copy list is
	 * discarded as well.
	 */
	private void switchCollection() {
		mReturnToCollection = false;
		mGlobal.getCopyManager().clearCopyList();
		updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
	}

	/**
	 * Marks the new folder as newly created and moves that mark off any earlier folder. The folder
	 * is appended to the end of mFileList rather than sorted in, the view scrolls to it, and the
	 * visible adapter is notified.
	 */
	private OptionMenuActor.CompleteMakeNewFolderListener mCompleteNewFolderListenr = new OptionMenuActor.CompleteMakeNewFolderListener() {
		@Override
		public void completeNewFolder(FileItem newFolder) {
			if (newlyCreatedFileItem != null && newlyCreatedFileItem.isNewlyCreated())
				newlyCreatedFileItem.setNewlyCreated(false);
			if (newFolder != null) {
				newFolder.setNewlyCreated(true);
				newlyCreatedFileItem = newFolder;
				mFileList.add(newFolder);
			}

			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			int viewMode = getViewMode();
			if (viewMode == 1) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);

				mListview.setSelectionFromTop(mFileList.indexOf(newFolder), 0);
				mListAdapter.startAttrRefreshHandler();

			} else if (viewMode == 0) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
				mGridview.setSelection(mFileList.indexOf(newFolder) - 1);
			}

			adapterNotifyDataSetChanged();
		}
	};

	/**
	 * Switches adapters and visibility for the chosen mode. Attribute refresh is stopped on both
	 * adapters and restarted only on the one now visible. The list scrolls back to the top, and
	 * the empty state shows when there are no items.
	 */
	private void changeViewMode(int viewMode) {
		setViewMode(viewMode);
		mListAdapter.stopAttrRefreshHandler();
		mGridAdapter.stopAttrRefreshHandler();
		mZipList.clear();

		releaseNewItem();
		if (viewMode == 1) {
			mListAdapter.startAttrRefreshHandler();
			mListAdapter.notifyDataSetChanged();
		} else if (viewMode == 0) {
			mGridAdapter.startAttrRefreshHandler();
			mGridAdapter.notifyDataSetChanged();
		}
		if (mFileList.size() != 0) {
			mTvEmpty.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			if (viewMode == 1) {
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
				mListview.setSelectionFromTop(0, 0);
			} else if (viewMode == 0) {
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
				mGridview.smoothScrollToPositionFromTop(0, 0, 0);
			}
		} else {
			mTvEmpty.setVisibility(View.VISIBLE);
			mIvEmpty.setVisibility(View.VISIBLE);
			mListview.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
		}

		refreshPath();
	}

	/**
	 * Below the root, back opens the previous folder, MTP or local. The exit flag is set only
	 * inside a collection the user has not left. At the root, a user who left a collection goes
	 * back to it. Otherwise the exit flag is set, and the path stack is cleared if the root is not
	 * a storage home.
	 */
	private void procedureBackkey(boolean isBackkey) {
		if (!mGlobal.getFileManager().isRootDir() && !mMtpManager.isRootDir()) {
			/* ++ [MTP Host] ++ */
			if(mMtpManager.getMtpModeSelected()) {
				updateListfromDir_async(LIST_TYPE_MTP_PREVIOUS_DIR, null);                
			}else { 
			    updateListfromDir_async(LIST_TYPE_PREVIOUS_DIR, null);
			}   /* -- [MTP Host] -- */
			
			mGridview.setSelection(0);
			if (mReturnToCollection) {
				mExitConfirm = false;
			} else if (mCollectionMode != Collection.NONE) {
				mExitConfirm = true;
			} else {
				mExitConfirm = false;
			}
		} else {
			if (mReturnToCollection) {
				switchCollection();
			} else {
				if(mGlobal.getFileManager().isRootDir()) {
					if (!mGlobal.getFileManager().isInternalHomeDir()
							&& !mGlobal.getFileManager().isExternalHomeDir()
							&& !mGlobal.getFileManager().isOTGHomeDir()) {
						mGlobal.getFileManager().clearPathStack();
						mGlobal.getFileManager().clearCurFileList();
					}
				}
				mExitConfirm = true;
			}
		}
	}

	/**
	 * Going up is allowed only below a storage home or the MTP root. The grid is scrolled to its
	 * first item either way.
	 */
	private void procedureParentDir() {
		if (!mGlobal.getFileManager().isInternalHomeDir() && !mGlobal.getFileManager().isExternalHomeDir() && 
				!mGlobal.getFileManager().isOTGHomeDir() && !mMtpManager.isRootDir()) {
			 /* ++ [MTP Host] ++ */
			if(mMtpManager.getMtpModeSelected()) {
			   updateListfromDir_async(LIST_TYPE_MTP_PARENT_DIR, null);
			}else {
			   updateListfromDir_async(LIST_TYPE_PARENT_DIR, null);
			} /* -- [MTP Host] -- */
		}
		mGridview.setSelection(0);
	}

	/**
	 * Picks the storage home whose root path appears in the current path, checking internal, then
	 * microSD, then OTG when that feature is on. In MTP mode the home button does nothing.
	 */
	private void procedureHomeDir() {
		String path = mGlobal.getFileManager().getCurrentDir();
		if(!mMtpManager.getMtpModeSelected()) {     
			if (path.contains(mGlobal.getFileManager().getInternalHomeDir())) {
				updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
			} else if (path.contains(FileManager.getExternalHomeDir())) {
				updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
			} else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				if (path.contains(mGlobal.getFileManager().getOTGHomeDir())) {
					updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
				}
			}       
		}
	}

	/**
	 * Appends each selected folder's absolute path to the stored favorites, marks the item, and
	 * reports how many were added.
	 */
	private void addFavoritesProc() {
		if (mSelectedList.size() > 0) {
			int count = 0;
			ArrayList<String> favoList = mGlobal.getSettingDB().getProperty_Favoritelist();
			for (FileItem tmpItem : mSelectedList) {
				tmpItem.setFavoritesDir(true);
				favoList.add(tmpItem.getFile().getAbsolutePath());
				count++;
			}
			mGlobal.getSettingDB().setProperty_Favoritelist(favoList);
			Toast.makeText(this, String.format(getString(R.string.n_folder_favorites),count), Toast.LENGTH_SHORT).show();
		}								
	}

	/**
	 * Removes the first matching stored path for each selected item and reports the number of
	 * items processed.
	 */
	private void delFavoritesProc() {
		if (mSelectedList.size() > 0) {
			int count = 0;
			ArrayList<String> favoList = mGlobal.getSettingDB().getProperty_Favoritelist();

			for (FileItem item : mSelectedList) {
				item.setFavoritesDir(false);
				favoList.remove(item.getFile().getAbsolutePath());
				count++;
			}
			mGlobal.getSettingDB().setProperty_Favoritelist(favoList);
			Toast.makeText(this, String.format(getString(R.string.n_deleted_favorites),count), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * In MTP mode the target is the device storage being browsed. Anything else not recognized
	 * as external or OTG falls back to INTERNAL_MEMORY.
	 */
	private CopyManager.TargetStorage getTargetStorage() {
		String path = mGlobal.getFileManager().getCurrentDir();
		CopyManager.TargetStorage target = null;

		if (mMtpManager.getMtpModeSelected()) {
			target = mMtpManager.getCurMtpUsbDevice().getDeviceDesc().equals(mMtpDevSubStorageName)
					? CopyManager.TargetStorage.MTP_HOST_SUB_MEMORY : CopyManager.TargetStorage.MTP_HOST_MAIN_MEMORY;
		} else if (mGlobal.getFileManager().isInternalDir(path)) {
			target = CopyManager.TargetStorage.INTERNAL_MEMORY;
		} else if (mGlobal.getFileManager().isExternalDir(path)) {
			target = CopyManager.TargetStorage.EXTERNAL_MEMORY;
		} else if (mGlobal.getFileManager().isOTGDir(path)) {
			target = CopyManager.TargetStorage.OTG_MEMORY;
		}
		if (target == null) {
			target = CopyManager.TargetStorage.INTERNAL_MEMORY;
		}
		return target;
	}

	/**
	 * Only the adapter of the visible view mode is notified.
	 */
	private void adapterNotifyDataSetChanged() {
		if (getViewMode() == 1) {
			mListAdapter.notifyDataSetChanged();
		} else if (getViewMode() == 0) {
			mGridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs the chosen selection action and returns whether ending the mode should switch to
	 * MAIN_MODE. Cut and copy differ only in the show-at flag. Both offer the current folder as a
	 * target only in folder mode.
	 */
	private boolean onActionItemClickedInMultiMode(ActionMode mode, MenuItem item) {
		boolean gotoMainMode = true;

		switch (item.getItemId()) {
		case R.id.details:
			mMenuActor.action(0, mSelectedList);
			gotoMainMode = true;
			break;

		case R.id.cut: {
			boolean isShowAt = true;
			boolean addCurDir = false;
			if (mCollectionMode == Collection.NONE)
				addCurDir = true;
			else
				addCurDir = false;

			mMenuActor.actionCopy(this, mSelectedList, isShowAt, addCurDir,
					mSelectCopyTargetListener);
			gotoMainMode = false;
		}
			break;
		case R.id.copy: {
			boolean isShowAt = false;
			boolean addCurDir;
			if (mCollectionMode == Collection.NONE)
				addCurDir = true;
			else
				addCurDir = false;

			mMenuActor.actionCopy(this, mSelectedList, isShowAt, addCurDir,
					mSelectCopyTargetListener);
			gotoMainMode = false;
		}
			break;
		case R.id.rename:
			mMenuActor.action(5, mSelectedList);
			gotoMainMode = true;
			break;
		case R.id.delete:
			mMenuActor.action(4, mSelectedList);
			gotoMainMode = true;
			break;
		case R.id.zip:
			mMenuActor.action(6, mSelectedList);
			gotoMainMode = false;
			break;
		case R.id.unzip:
			mMenuActor.action(7, mSelectedList);
			gotoMainMode = false;
			break;
		case R.id.favorites:
			if (item.getTitle().equals(getString(R.string.remove_from_favorites))) {
				delFavoritesProc();

			} else {
				// Show favorite (checked->add to Favorites)
				addFavoritesProc();

			}
			gotoMainMode = true;
			break;//finish favorites
		case R.id.share:
			if (!mIsActiveShare) { // prevents multiple share popups
				// The action's result becomes the active flag, so a share that did not open a
				// popup can be tried again.
				mIsActiveShare = mMenuActor.action(3, mSelectedList);
			}
			gotoMainMode = false;
			break;
		//Create Shortcut
		case R.id.shortcut: {
			// The shortcut action receives only the items allowed to become shortcuts; both lists
			// are cleared afterwards.
			List<FileItem> shortcutList = Utils.enableShortcutList(
					mGlobal, mSelectedList);
			mMenuActor.action(9, shortcutList);
			shortcutList.clear();
			mSelectedList.clear();
			gotoMainMode = false;
		}
			break;//Finish Create shortcut
		}//Finish - onActionItemClicked item switch

		// Details, cut, copy, share, zip and unzip leave the ActionMode open while their dialogs
		// run. Every other item ends it here.
		switch (item.getItemId()) {

		case R.id.details:
		case R.id.cut:
		case R.id.copy:
		case R.id.share:
		case R.id.zip:
		case R.id.unzip:
			break;
		default:
			mode.finish();
		}
		return gotoMainMode;
	}

	/**
	 * Replaces every occurrence of old_str, scanning left to right. For example, content "/a/b/a"
	 * with old "/a" and new "X" appends "X", then "/b" and "X", giving "X/bX". With no match,
	 * from_idx stays 0 and content is returned unchanged.
	 */
	private String replaceStr(String content, String old_str, String new_str) {
		int from_idx = 0;
		int to_idx;
		StringBuffer sb = new StringBuffer();
		while (true) {
			to_idx = content.indexOf(old_str, from_idx);
			if (to_idx < 0) {
				break;
			}
			sb.append(content.substring(from_idx, to_idx));
			sb.append(new_str);
			from_idx = to_idx + old_str.length();
		}
		if (from_idx == 0) {
			sb.append(content);
		} else if (from_idx < content.length()) {
			sb.append(content.substring(from_idx));
		}
		return sb.toString();
	}

	/**
	 * Clears the newly-created mark from the remembered folder so it is no longer highlighted,
	 * redraws the visible adapter and forgets the folder.
	 */
	private void releaseNewItem() {
		if (newlyCreatedFileItem != null && newlyCreatedFileItem.isNewlyCreated()) {
			newlyCreatedFileItem.setNewlyCreated(false);
			if (getViewMode() == 0) {
				mGridAdapter.notifyDataSetChanged();
			} else if (getViewMode() == 1) {
				mListAdapter.notifyDataSetChanged();
			}
			newlyCreatedFileItem = null;
		}
	}
	
    private void disableActionInProgress() {
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setActionView(null);
        }
    }
    
    /**
     * Stores the first visible row before a viewer is launched. The reload started on resume
     * scrolls back to it, and onPostExecute then resets it to 0.
     */
    private void setReturnPosition() {
        if(getViewMode() == 0){
            mReturnPosition = mGridview.getFirstVisiblePosition();
        }else if(getViewMode() == 1){
            mReturnPosition = mListview.getFirstVisiblePosition();
        }
    }
    
    /**
     * Finds the row of the first entry in mZipList and scrolls to it. If mZipList is empty or its
     * first entry is not listed, the loop ends at mFileList.size(), one past the last row. It then
     * restarts attribute refresh, sets visibility for the empty or filled state and redraws the
     * path.
     */
    public void updateList(){
        if (mFileList != null) {
            int index, updateIndex;
            for (index = 0; index < mFileList.size(); index++) {
                FileItem tmpFile = mFileList.get(index);
                if (mZipList.size() > 0) {
                    if (tmpFile.getFile().getAbsolutePath()
                            .equals(mZipList.get(0).getFile().getAbsolutePath())) {
                        break;
                    }
                }
            }
            updateIndex = index;
            int viewMode = this.getViewMode();
            if (viewMode == 1) {
                mListAdapter.startAttrRefreshHandler();
                mListAdapter.notifyDataSetChanged();
                mListview.setSelection(updateIndex);
            } else if (viewMode == 0) {
                mGridAdapter.startAttrRefreshHandler();
                mGridAdapter.notifyDataSetChanged();
                mGridview.setSelection(index);
                mGridview.smoothScrollToPositionFromTop(index, 0, 0);
            }
            if (mFileList.size() != 0) {
                mTvEmpty.setVisibility(View.INVISIBLE);
                mIvEmpty.setVisibility(View.INVISIBLE);
                if (viewMode == 1) {
                    mListview.setVisibility(View.VISIBLE);
                    mGridview.setVisibility(View.GONE);
                } else if (viewMode == 0) {
                    mListview.setVisibility(View.GONE);
                    mGridview.setVisibility(View.VISIBLE);
                }
            } else {
                mTvEmpty.setVisibility(View.VISIBLE);
                mIvEmpty.setVisibility(View.VISIBLE);
                mListview.setVisibility(View.GONE);
                mGridview.setVisibility(View.GONE);
            }
            
            refreshPath();
            // Once the user has left a collection, the path area and folder-style empty state are
            // shown again.
            if (mCollectionMode != Collection.NONE && mReturnToCollection) {
                    findViewById(R.id.top_area).setVisibility(View.VISIBLE);
                    mTvEmpty.setText(R.string.empty_folder);
                    mIvEmpty.setImageResource(R.drawable.no_folder_icon);
            }
        }
	}

	public List<FileItem> getZipList() {
		return mZipList;
	}
	
    /**
     * Entering MAIN_MODE restores the navigation buttons and any action-bar custom view stashed
     * earlier. It then either starts a reload or redraws the existing list, with the empty state
     * hidden in MTP mode. Entering MULTI_MODE hides the path area and stashes the custom view. The
     * old mode is copied to mPreviousMode only on a real change.
     */
    public void changeCurrentMode(int mode, boolean needToUpdate) {
        // Cleared first, so a pending reload request is consumed by this call whether or not it
        // reloads.
        mNeedUpdateFileList = false; 
        setViewmode();
        if (mode == MAIN_MODE) {
            mPreviousBtn.setVisibility(View.VISIBLE);
            if (mGlobal.getFileManager().isInternalHomeDir()
                    || mGlobal.getFileManager().isExternalHomeDir()
                    || mGlobal.getFileManager().isOTGHomeDir()) {
                mHomeBtn.setVisibility(View.GONE);
            } else {
                mHomeBtn.setVisibility(View.VISIBLE);
            }

            if (mCollectionMode == Collection.NONE) {
                findViewById(R.id.top_area).setVisibility(View.VISIBLE);
            }

            if (mLastCustomViewforAction != null) {
                mActionBar.setCustomView(mLastCustomViewforAction);
            }

            if (needToUpdate) {
                /* ++ [MTP Host] ++ */
                if(mMtpManager.getMtpModeSelected()) { 
                  updateListfromDir_async(LIST_TYPE_MTP_CURR_DIR, null);
                }else {	
                  updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
                }    /* -- [MTP Host] -- */
            } else {
                // Rebuilds the spinner with noUpdate set, so the rebuild does not trigger a second
                // load through onNavigationItemSelected.
                setActionBarTitle(true);
                int viewMode = this.getViewMode();
                if (mFileList.size() != 0) {
                    mTvEmpty.setVisibility(View.INVISIBLE);
                    mIvEmpty.setVisibility(View.INVISIBLE);
                    if (viewMode == 1) {
                        mListview.setVisibility(View.VISIBLE);
                        mGridview.setVisibility(View.GONE);
                    } else if (viewMode == 0) {
                        mListview.setVisibility(View.GONE);
                        mGridview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!mMtpManager.getMtpModeSelected()) {
                        mTvEmpty.setVisibility(View.VISIBLE);
                        mIvEmpty.setVisibility(View.VISIBLE);
                    }
                    mListview.setVisibility(View.GONE);
                    mGridview.setVisibility(View.GONE);
                }

                if (viewMode == 1) {
                    mListAdapter.startAttrRefreshHandler();
                    mListAdapter.notifyDataSetChanged();
                } else if (viewMode == 0) {
                    mGridAdapter.startAttrRefreshHandler();
                    mGridAdapter.notifyDataSetChanged();
                }

                refreshPath();
            }
        } else if (mode == MULTI_MODE) {
            findViewById(R.id.top_area).setVisibility(View.GONE);
            // Only the first custom view is kept, so repeated entries into MULTI_MODE do not
            // overwrite it with a null view.
            if (mLastCustomViewforAction == null) {
                mLastCustomViewforAction = mActionBar.getCustomView();
            }
            mActionBar.setCustomView(null);
        }
        if (mCurrentMode != mode){
            mPreviousMode = mCurrentMode;
        }
        mCurrentMode = mode;
    }
    

	public void updateListAttr() {
		if (getViewMode() == 1) {
			mListAdapter.startAttrRefreshHandler();
		}
	}

	/**
	 * Update listfrom dir_async.
	 */
	public void updateListfromDir_async(int type) {
		updateListfromDir_async(type, null);
	}

	/**
	 * Starts a list load. Inside a collection the user has not left, the collection's own type is
	 * used and the argument is not used. Otherwise each local type clears the MTP mode flag and
	 * each MTP type sets it before a new AsyncUpdateListfromDir runs. The selected-folder types
	 * pass item as the task parameter, so they need a non-null item. Does nothing after onDestroy
	 * has cleared mGlobal.
	 */
	public void updateListfromDir_async(int type, FileItem item) {
		if(mGlobal != null) {
			// The previous task reference is dropped before starting a new one; that task is not
			// cancelled here.
			if (mListUpdater != null) {
				mListUpdater = null;
			}
			if (mCollectionMode != Collection.NONE && mReturnToCollection) {
				findViewById(R.id.top_area).setVisibility(View.VISIBLE);
				mTvEmpty.setText(R.string.empty_folder);
				mIvEmpty.setImageResource(R.drawable.no_folder_icon);
			}

			if (mCollectionMode != Collection.NONE && !mReturnToCollection) {
				findViewById(R.id.top_area).setVisibility(View.GONE);
				mTvEmpty.setText(R.string.no_contents);
				switch (mCollectionMode) {
				case Collection.IMAGE:
					mIvEmpty.setImageResource(R.drawable.icon_non_photo);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_IMAGE);
					mListUpdater.execute();
					break;
				case Collection.MOVIE:
					mIvEmpty.setImageResource(R.drawable.icon_non_video);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_MOVIE);
					mListUpdater.execute();
					break;
				case Collection.MUSIC:
					mIvEmpty.setImageResource(R.drawable.icon_non_music);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_MUSIC);
					mListUpdater.execute();
					break;
				case Collection.DOC:
					mIvEmpty.setImageResource(R.drawable.icon_non_file);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_DOC);
					mListUpdater.execute();
					break;
				case Collection.APK:
					mIvEmpty.setImageResource(R.drawable.icon_non_apk);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_APK);
					mListUpdater.execute();
					break;
                    case Collection.DHF:
                        mIvEmpty.setImageResource(R.drawable.icon_non_designhome);
                        mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_COLLECTION_DHF);
                        mListUpdater.execute();
                        break;
				}
			} else {
			   switch (type) {
				case LIST_TYPE_INTERNAL_MEM_HOME:
				   if(mMtpManager != null)  /* ++ [MTP Host] ++ */
				   mMtpManager.setMtpModeSelected(false);                          /* -- [MTP Host] -- */  
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_INTERNAL_MEM_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_EXTERNAL_MEM_HOME:
				   if(mMtpManager != null) 
				   mMtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_EXTERNAL_MEM_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_OTG_MEM_HOME:
					if(mMtpManager != null)  /* ++ [MTP Host] ++ */
					mMtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_OTG_MEM_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_PREVIOUS_DIR:
					if(mMtpManager != null)  /* ++ [MTP Host] ++ */
					mMtpManager.setMtpModeSelected(false); 
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PREVIOUS_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_SELECTED_DIR:
					if(mMtpManager != null)  /* ++ [MTP Host] ++ */
					mMtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_SELECTED_DIR);
					// The item becomes params[0] in doInBackground, where its absolute path is
					// opened.
					mListUpdater.execute(item);
					break;
				case LIST_TYPE_PARENT_DIR:
					if(mMtpManager != null)
					mMtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_PARENT_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_CURR_DIR:
	                if(mMtpManager != null)
	                mMtpManager.setMtpModeSelected(false);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_CURR_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_MAIN_HOME:
					if(mMtpManager != null)
					mMtpManager.setMtpModeSelected(true);                 /* ++ [MTP Host] ++ */
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_MAIN_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_SUB_HOME:
					if(mMtpManager != null)
					mMtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_SUB_HOME);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_CURR_DIR:
					if(mMtpManager != null)
					mMtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_CURR_DIR); 
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_PARENT_DIR:
					if(mMtpManager != null)
					mMtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_PARENT_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_PREVIOUS_DIR:
					if(mMtpManager != null)
					mMtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_PREVIOUS_DIR);
					mListUpdater.execute();
					break;
				case LIST_TYPE_MTP_SELECTED_DIR:
					if(mMtpManager != null)
					mMtpManager.setMtpModeSelected(true);
					mListUpdater = new AsyncUpdateListfromDir(LIST_TYPE_MTP_SELECTED_DIR); 
					mListUpdater.execute(item); /* -- [MTP Host] -- */
					break;
				}
			}
		}
	}

	/**
	 * Null checks let this be called after onDestroy has released the adapters.
	 */
	public void stopAttrRefresh() {
		if (mListAdapter != null)
			mListAdapter.stopAttrRefreshHandler();
		if (mGridAdapter != null)
			mGridAdapter.stopAttrRefreshHandler();
	}

	/**
	 * The Class AsyncUpdateListfromDir.
	 */
	public class AsyncUpdateListfromDir extends AsyncTask<FileItem, Void, Void> {
		/**
		 * List type chosen by the caller; it selects the FileManager or MtpManager call made in
		 * doInBackground.
		 */
		private int mListType;
		private String mPath;
		private List<FileItem> mList;
		/**
		 * A one-element array so goPreviousDir can write back the scroll position saved for the
		 * previous folder.
		 */
		private Integer[] mPrevPos = { 0 };

		public AsyncUpdateListfromDir(int listType) {
			mListType = listType;
		}

		/**
		 * Tells FileManager to abandon its listing, hides the overlay and flags a reload for the
		 * next onResume.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			FileManager fm = mGlobal.getFileManager();
			fm.setRefreshFileListCancel(true);

			mProgCircle.setVisibility(View.INVISIBLE);
			mNeedUpdateFileList = true;
			mListUpdater = null;
		}

		/**
		 * Shows the busy overlay, which blocks input, and stops attribute refresh while the list
		 * is replaced. It clears the cancel flags left by earlier loads and rebuilds the spinner
		 * without triggering navigation. The record of pasted items is kept only when reloading
		 * the same folder.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			disableActionInProgress();
			mProgCircle.setVisibility(View.VISIBLE);
			mListAdapter.stopAttrRefreshHandler();
			mGridAdapter.stopAttrRefreshHandler();

			FileManager fm = mGlobal.getFileManager();
			fm.setRefreshFileListCancel(false);
			ThumbnailCreator.setCancel(false);
			AttrRefreshHandler.setNotPublish(false);
			if (mListType != LIST_TYPE_CURR_DIR && mListType != LIST_TYPE_MTP_CURR_DIR) {
				mGlobal.getCopyManager().clearPastedList();
			}
			setActionBarTitle(true);
		}

		/**
		 * Runs off the main thread and only fills mList; all view changes wait for onPostExecute.
		 */
		@Override
		protected Void doInBackground(FileItem... params) {

			switch (mListType) {
			case LIST_TYPE_INTERNAL_MEM_HOME:
				mList = mGlobal.getFileManager().setInternalMemoryHomeDir();
				break;
			case LIST_TYPE_EXTERNAL_MEM_HOME:
				mList = mGlobal.getFileManager().setExternalMemoryHomeDir();
				break;
			case LIST_TYPE_OTG_MEM_HOME:
				mList = mGlobal.getFileManager().setOTGMemoryHomeDir();
				break;
			case LIST_TYPE_CURR_DIR:
				mList = mGlobal.getFileManager().refreshCurDirFileList();
				break;
			case LIST_TYPE_SELECTED_DIR:
				FileItem item = params[0];
				mPath = item.getFile().getAbsolutePath();
				mList = mGlobal.getFileManager().goSelectedDir(mPath,
						getFirstVisiblePosition(), true);
				break;
			case LIST_TYPE_PREVIOUS_DIR:
				mList = mGlobal.getFileManager().goPreviousDir(mPrevPos);
				// The previous folder's saved scroll position becomes the position onPostExecute
				// restores.
				mReturnPosition = mPrevPos[0];
				break;
			case LIST_TYPE_PARENT_DIR:
				// The parent path of the current directory is opened as a selected folder, which
				// pushes it like a normal folder tap.
				String parent = new File(mGlobal.getFileManager().getCurrentDir()).getParent();
				mList = mGlobal.getFileManager().goSelectedDir(parent,
						getFirstVisiblePosition(), true);
				break;
			case LIST_TYPE_COLLECTION_IMAGE:
				mList = mGlobal.getFileManager().refreshCollectionFileList(Collection.IMAGE);
				break;
			case LIST_TYPE_COLLECTION_MOVIE:
				mList = mGlobal.getFileManager().refreshCollectionFileList(Collection.MOVIE);
				break;
			case LIST_TYPE_COLLECTION_MUSIC:
				mList = mGlobal.getFileManager().refreshCollectionFileList(Collection.MUSIC);
				break;
			case LIST_TYPE_COLLECTION_DOC:
				mList = mGlobal.getFileManager().refreshCollectionFileList(Collection.DOC);
				break;
			case LIST_TYPE_COLLECTION_APK:
				mList = mGlobal.getFileManager().refreshCollectionFileList(Collection.APK);
				break;
			/* ++ [MTP Host] ++ */	
            case LIST_TYPE_MTP_MAIN_HOME:
                mList = mMtpManager.getRootObject(mMtpDevMainStorageName);
                break;
            case LIST_TYPE_MTP_SUB_HOME:
                mList = mMtpManager.getRootObject(mMtpDevSubStorageName);
                break;
            case LIST_TYPE_MTP_CURR_DIR:
                mList = mMtpManager.getChildObject(3);
                break;
            case LIST_TYPE_MTP_PARENT_DIR:
                mList = mMtpManager.getChildObject(2);
                break;
            case LIST_TYPE_MTP_PREVIOUS_DIR:
                mList = mMtpManager.getChildObject(2);
                break;
            case LIST_TYPE_MTP_SELECTED_DIR:
                item = params[0];
                mList = mMtpManager.getChildObject(item, 1);
                break; /* -- [MTP Host] -- */
            case LIST_TYPE_COLLECTION_DHF:
                mList = mGlobal.getFileManager().refreshCollectionFileList(Collection.DHF);
                break;
			}

			return null;
		}

		/**
		 * Skipped once onDestroy has released the adapters. Otherwise the fetched items replace
		 * the contents of mFileList, which both adapters wrap. A null result leaves the list empty
		 * and shows the empty state.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (mListAdapter != null) {
				if (!mFileList.isEmpty()) {
					mFileList.clear();
				}
				if (mList != null) {
					mFileList.addAll(mList);
				}
				mZipList.clear();
				releaseNewItem();
				mProgCircle.setVisibility(View.INVISIBLE);

				invalidateOptionsMenu();

				int viewMode = getViewMode();

				if (mFileList.size() != 0) {
					mTvEmpty.setVisibility(View.INVISIBLE);
					mIvEmpty.setVisibility(View.INVISIBLE);
					if (viewMode == 1) {
						mListview.setVisibility(View.VISIBLE);
						mGridview.setVisibility(View.GONE);
					} else if (viewMode == 0) {
						mListview.setVisibility(View.GONE);
						mGridview.setVisibility(View.VISIBLE);
					}
				} else {
					mTvEmpty.setVisibility(View.VISIBLE);
					mIvEmpty.setVisibility(View.VISIBLE);
					mListview.setVisibility(View.GONE);
					mGridview.setVisibility(View.GONE);
				}
				// Both adapters are notified because they share mFileList, even though only one is
				// visible.
				mListAdapter.notifyDataSetChanged();
				mGridAdapter.notifyDataSetChanged();

				if (viewMode == 1) {
					mListAdapter.startAttrRefreshHandler();
					// Restores the saved scroll position and then resets it, so the next load
					// starts at the top unless a caller sets it again.
					mListview.setSelectionFromTop(mReturnPosition, 0);
				} else if (viewMode == 0) {
					mGridAdapter.startAttrRefreshHandler();
					mGridview.smoothScrollToPositionFromTop(mReturnPosition, 0, 0);
				}
				mReturnPosition = 0;

				refreshPath();
				// Only a load started from the refresh menu item shows the toast.
				if (mIsRefresh) {
					Toast.makeText(MainView.this, R.string.refreshed,
							Toast.LENGTH_SHORT).show();
					mIsRefresh = false;
				}

				mListUpdater = null;
			}
		}
	}

	/**
	 * The Class AsyncMtpCopyFileForExecute. For MTP Host.
	 */
	public class AsyncMtpCopyFileForExecute extends AsyncTask<Void, Integer, File>{
		/**
		 * Copies one MTP file into MtpManager.mtpHostDir and then opens the local copy through
		 * ApplicationExecutor. Large files get a progress dialog with a percentage; small files
		 * get a plain waiting dialog.
		 */
		private FileItem mItem;
		
		private boolean mIsLargeFile;
		private AlertDialog mProgressDlg;
		private ProgressDialog mDialog;
		
		public AsyncMtpCopyFileForExecute(FileItem item, boolean isLargeFile) {
			mItem = item; 
			mIsLargeFile = isLargeFile;
		}
		
		/**
		 * Public wrapper that lets MtpManager report progress, since publishProgress is protected;
		 * the task is passed into importFileForExecute for this.
		 */
		public void copyPublishProgress(int count) {
			publishProgress(count);
		}
		
		@Override
		protected void onPreExecute() {
  			mListAdapter.stopAttrRefreshHandler();
			mGridAdapter.stopAttrRefreshHandler();
			if (mIsLargeFile) {
				mProgressDlg = createMtpCopyFileForExeProgressDlg(mItem.getFileName(), MtpManager.mtpHostDir);
				mProgressDlg.show(); 
			} else {
				mDialog = ProgressDialog.show(MainView.this, "", MainView.this.getString(R.string.waiting));	
			}
		}
		
		@Override
		protected File doInBackground(Void... params) {
			// Waits in one-second steps while another MTP copy is marked as running, so the two
			// transfers do not overlap.
			while (mIsMTPCopying == true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return mMtpManager.importFileForExecute(mItem.getMtpObjInfo(), MtpManager.mtpHostDir, this, mIsLargeFile);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress is shown only in the large-file dialog; the small-file waiting dialog has
			// no bar.
			if (mIsLargeFile) {
				mMtpExeCopyProgressbar.setProgress(values[0]);
				mMtpExeCopyProgressPercentr.setText(values[0] + "%");
			}
		}

		@Override
		protected void onPostExecute(File result) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}

			// A null result means no local copy was produced, so nothing is opened.
			if (result != null) {
				FileItem item = new FileItem(result);
				mApplicationExecutor.execute(item);
			}
	
		}
	}

	/**
	 * Inside a collection the user has not left, a fixed title is shown. Otherwise list navigation
	 * shows the storage spinner. With noUpdate, the currently selected label is remembered and
	 * mNoUpdate is armed so the rebuild's selection callback is ignored. The same label is then
	 * reselected by its position in the rebuilt list; for example, microSD at index 1 moves to 0
	 * if internal memory is unmounted.
	 */
	private void setActionBarTitle(boolean noUpdate) {
		if (mActionBar == null) {
			mActionBar = getActionBar();
		}
        mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(false);
		if (mCollectionMode != Collection.NONE && !mReturnToCollection) {
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

			switch (mCollectionMode) {
			case Collection.IMAGE:
				mActionBar.setTitle(R.string.images);
				break;
			case Collection.MOVIE:
				mActionBar.setTitle(R.string.movies);
				break;
			case Collection.MUSIC:
				mActionBar.setTitle(R.string.music);
				break;
			case Collection.DOC:
				mActionBar.setTitle(R.string.documents);
				break;
			case Collection.APK:
				mActionBar.setTitle(R.string.apk);
				break;
			case Collection.DHF:
			    mActionBar.setTitle(R.string.design_home);
			    break;
			}
		} else {
			String selected = null;

			if (noUpdate) {
				mNoUpdate = true;
				if(mTitleAdapter != null) {
				    selected = mTitleAdapter.getItem(mActionBar.getSelectedNavigationIndex());
				}
			}
	        mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(getTitleSpinnerAdapter(), this);

			if (noUpdate && selected != null) {
				mActionBar.setSelectedNavigationItem(mTitleAdapter
						.getPosition(selected));
			}
		}
	}
    
	private View mLastCustomViewforAction;
	private TextView mMtpExeCopyProgressPercentr;
	private AlertDialog mProgressMainDlg;
    /**
     * Rebuilds the paste target list on every media event. On an unmount it closes the OTG help
     * dialog when the event's URI is the OTG root, then runs checkMediaState.
     */
    private BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
        // Compared against the event data's safe string form to recognise the OTG storage.
        private static final String OTG_URI = "file:///storage/otg_storage";

        @Override
        public void onReceive(Context context, Intent intent) {
        
        	setPasteTarList();

        String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                	if (mOtgStgHelpDlg != null) {
                		Uri uri = intent.getData();
                		if (uri != null) {
                			if (OTG_URI.equals(uri.toSafeString())) {
                				mOtgStgHelpDlg.dismiss();
                			}
                		}
                	}
                    checkMediaState();
                }
            }
        }
    };

	private class ModeCallback implements AbsListView.MultiChoiceModeListener {
		/**
		 * When true, ending the ActionMode goes to MAIN_MODE rather than the remembered mode; it
		 * is set from the chosen action's result or by complete().
		 */
		private boolean mGotoMainMode;
		/**
		 * Set after a favorites action so that ending the mode reloads the list, which then shows
		 * the changed favorite marks.
		 */
		private boolean needToUpdate;
		private TextView mTitleText;
		private CheckBox mSelAllChkBox;
		/**
		 * Checking select-all clears the selection and checks every row. Each setItemChecked call
		 * goes through onItemCheckedStateChanged, which refills mSelectedList. Unchecking it ends
		 * the ActionMode.
		 */
		private CompoundButton.OnCheckedChangeListener mSelAllChkBoxListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mSelectedList.clear();
					mSelectedIndex.clear();

					for (int i = 0; i < mFileList.size(); i++) {
						getView().setItemChecked(i, true);
					}

				} else {
					mActionMode.finish();
				}

			}
		};

		/**
		 * Enters MULTI_MODE with empty selection lists and any leftover new-folder mark cleared.
		 * It then restores rows saved before recreation and puts the title view with its count and
		 * select-all box into the action bar.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mRememberCurrentMode = mCurrentMode;
			changeCurrentMode(MULTI_MODE, false);
			mSelectedList.clear();
			mSelectedIndex.clear();
			mZipList.clear();
			releaseNewItem();
			mIsActiveShare = false;
			
			// restore the rows selected before the activity was recreated
			if(mBundleSelected != null && mBundleSelected.length() > 0) {
				// "2;5;" splits into "2" and "5" because split drops trailing empty strings; rows
				// 2 and 5 are then checked and every other row is reset to unchecked.
				String[] ids = mBundleSelected.split(";");
				mBundleSelected = null;
				
				for(int index=0; index<mFileList.size(); index++){
					mCheckedStates.put(index, false);
					for(int i=0; i<ids.length; i++){
						if(Integer.parseInt(ids[i]) == index){
							mCheckedStates.put(index, true);
							mSelectedList.add(mFileList.get(index));
							mSelectedIndex.add(index);
						}
					}
				}
				// A restored selection also restores the mode remembered before recreation,
				// instead of the value set two lines into this method.
				mRememberCurrentMode = mBackUpRememberCurrMode;				
			}			
			
			LayoutInflater actioninflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = actioninflater.inflate(R.layout.multimode_title_layout,
					(ViewGroup) findViewById(R.id.root_multimode));
			mTitleText = (TextView) layout.findViewById(R.id.multimode_title_text);
			mSelAllChkBox = (CheckBox) layout.findViewById(R.id.multimode_sel_all_chk_box);
			mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
			mode.setCustomView(layout);
			mActionMode = mode;
			return true;
		}

		/**
		 * Returns to MAIN_MODE or the remembered mode, reloading only after a favorites action. It
		 * then clears the checked states and the selection and drops the mode reference.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mRememberCurrentMode = mGotoMainMode ? MAIN_MODE : mRememberCurrentMode;
			changeCurrentMode(mRememberCurrentMode, needToUpdate);
			needToUpdate = false;
			mGotoMainMode = false;
			invalidateOptionsMenu();
			mCheckedStates.clear();
			mSelectedList.clear();
			mActionMode = null;
		}

		/**
		 * Rebuilds the menu from XML on every invalidate, which happens after each selection
		 * change. Unzip shows only for a single zip file, and zip hides for one. MTP mode hides
		 * zip, unzip, favorites and shortcut, and a camera also hides cut and rename. More than
		 * 100 items hides shortcut.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (mMenu != null) {
				mMenu.close();
			}
			menu.clear();
			mode.getMenuInflater().inflate(R.menu.list_select_menu, menu);

			// if selected file is not zip file
			if (mSelectedList.size() != 1
					|| (mSelectedList.size() == 1 && !mSelectedList.get(0).getExt()
							.equalsIgnoreCase("zip"))) {
				menu.findItem(R.id.unzip).setVisible(false);
			}
			// if the only selected file is a zip file
			if ((mSelectedList.size() == 1 && mSelectedList.get(0).getExt()
					.equalsIgnoreCase("zip"))) {
				menu.findItem(R.id.zip).setVisible(false);
			}
			
			if (mSelectedList.size() > 0) {
				MenuItem favoMenu = menu.findItem(R.id.favorites);
				if (favoMenu != null) {
					setMenuFovorite(favoMenu);
				}
				//if we can not create shortcut more.
				if( !mMtpManager.getMtpModeSelected() && !Utils.enableShortcut(
					mGlobal, mSelectedList)) {
					menu.findItem(R.id.shortcut).setVisible(false);
				}
				/* ++ [MTP Host] ++ */
				if(mMtpManager.getMtpModeSelected()) {
					menu.findItem(R.id.zip).setVisible(false);
					menu.findItem(R.id.unzip).setVisible(false); 
					menu.findItem(R.id.favorites).setVisible(false);
					menu.findItem(R.id.shortcut).setVisible(false);
					//moving and renaming are not allowed when the mtp device is a camera
					if (mMtpManager.isCamera()) {
						menu.findItem(R.id.cut).setVisible(false);
						menu.findItem(R.id.rename).setVisible(false);
					}
				}	/* -- [MTP Host] -- */
				
				//limit shortcut creation.
				if(mSelectedList.size() > 100){
				    menu.findItem(R.id.shortcut).setVisible(false);
				}
			}//multimode. select item count > 0
			setShareMenuItem(mode);
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			// The action's return value decides where onDestroyActionMode goes, so it is stored
			// before the mode can finish.
			mGotoMainMode = onActionItemClickedInMultiMode(mode, item);
			if (item.getItemId() == R.id.favorites) {
				needToUpdate = true;
			}

			return false;
		}

		/**
		 * Keeps mSelectedList and mSelectedIndex in step with the checked rows, adding an item
		 * only if it is absent. It updates the count title and ends the mode when nothing is
		 * checked.
		 */
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			if (position >= 0) { // ignore invalid positions
				FileItem item = mFileList.get(position);
				if(checked){
					int idx = mSelectedList.indexOf(item);
					if(idx < 0){
						item.setSelectItem(true);
						mSelectedList.add(item);
						mSelectedIndex.add(position);
					}

					if(mSelectedList.size() == mFileList.size()){
						// The listener is detached while the box changes state so that setChecked
						// does not run the select-all or finish logic.
						mSelAllChkBox.setOnCheckedChangeListener(null);
						mSelAllChkBox.setChecked(true);
						mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
					}
				}else{
					int idx = mSelectedList.indexOf(item);
					if(idx != -1){
						item.setSelectItem(false);
						mSelectedList.remove(idx);
						// idx is an int, so this removes by position and keeps mSelectedIndex
						// parallel to mSelectedList.
						mSelectedIndex.remove(idx);
					}

					mSelAllChkBox.setOnCheckedChangeListener(null);
					mSelAllChkBox.setChecked(false);
					mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
				}
				int checkedCount = mSelectedList.size();
				mTitleText.setText(String.format(
						getString(R.string.n_selected), checkedCount));
				mCheckedStates.put(position, checked);

				if (checkedCount > 0) {
					mode.invalidate();
				} else if (checkedCount == 0) {
					mode.finish();
				}
			}
		}

		/**
		 * Forces the return mode to MAIN_MODE before finishing, so external events such as an
		 * unmount or a paste-target pick land in main mode.
		 */
		public void finishAllActionMode() {
			mRememberCurrentMode = MAIN_MODE;
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}

		public void setGotoMainMode(boolean gotoMain) {
			mGotoMainMode = gotoMain;

		}
	}
	
	/* ============================= MTP Host ================================ 
	 * Main view of MTP Host
	 */
	
	private void startMtpHost(Intent intent, Bundle savedInstanceState) {

		// Reads the launch intent only on a fresh start. An MtpHostStarted extra puts the screen
		// in MTP mode and records a cable start, which stops onCreate from opening a target path.
		// Otherwise MTP mode is cleared. On recreation the MTP flag is left as MtpManager holds
		// it.
		Log.i("Filemanager","MainView startMtpHost()");                                
 
		mMtpManager = mGlobal.getMtpManager();  

		if(savedInstanceState == null) {
			if(getIntent().getBooleanExtra("MtpHostStarted", false) == true) {
			   mMtpManager.setMtpModeSelected(true);
				mIsStartedbyCable = true;
			} else {
				mMtpManager.setMtpModeSelected(false);
				mIsStartedbyCable = false;
			}
		}
	}  
	
	/**
	 * Opens a local item: readable folders are browsed, and files are handed to a viewer chosen by
	 * extension or MIME type.
	 */
	private class ApplicationExecutor {                         
		private FileItem mFileItem;
		
		/**
		 * Folders that cannot be read, and files that no longer exist, only show a toast. WebP
		 * files are scanned into the media store and opened by the resulting content URI. Zip
		 * files go to ZipFileView for a result. Other files open by MIME type, with images
		 * switched to a content URI when Utils provides one.
		 */
		private void execute(FileItem fileItem) {
			
		    mFileItem = fileItem;
			
		      if (mFileItem.isDirectory()) {
		    	  if (mFileItem.canRead()) {
		    		  if (mCollectionMode != Collection.NONE) {
		    			  // Opening a folder from a collection marks that the user left it, so
		    			  // back or cancel returns to the collection.
		    			  mReturnToCollection = true;
		    		  }

		    		  updateListfromDir_async(LIST_TYPE_SELECTED_DIR, mFileItem);
		    	  } else {
		    		  Toast.makeText(MainView.this, R.string.cannot_read_folder, Toast.LENGTH_SHORT).show();
		    	  }
		      } else {
		    	  if (!mFileItem.exists()) {
		    		  Toast.makeText(MainView.this, R.string.no_exist_file, Toast.LENGTH_SHORT).show();
		    	  } else {
		    		  Intent intent = new Intent();
		    		  Uri fileUri = Uri.fromFile(mFileItem.getFile());

                      if(mFileItem.getExt().equalsIgnoreCase("webp")) {
		    		    // The anonymous client connects in its instance initialiser. After the
		    		    // scan completes, the viewer is started with the content URI and the
		    		    // connection is closed.
		    		    new MediaScannerConnection.MediaScannerConnectionClient() {
		    		        private MediaScannerConnection msc = null;
                            {
                                msc = new MediaScannerConnection(getApplicationContext(), this); 
                                msc.connect();
                            }
                            @Override
                            public void onMediaScannerConnected()  {
                                msc.scanFile(mFileItem.getFile().getAbsolutePath(),null); 
                            }
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);                                                                    
                                intent.putExtra("SingleItemOnly", false);
                                intent.putExtra("mediaTypes", 1); 
      
                                try {
                                    if (!mMtpManager.getMtpModeSelected()) {
                		    	        // In local mode the scroll position is saved and a reload
                		    	        // is requested, so the list is refreshed when the viewer
                		    	        // returns.
                		    	        setReturnPosition();
                		    	        mNeedUpdateFileList = true;
                		            }
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    mNoApplicationToast.show();
                                } 
                                msc.disconnect();
                            }
                        };
		    		}else if(mFileItem.getExt().equalsIgnoreCase("zip")) {
		    			
		    			intent = new Intent(MainView.this, ZipFileView.class);
		    			intent.putExtra("zip", mFileItem.getFile().getAbsolutePath());		    
		    			MainView.this.startActivityForResult(intent, ZIPFILEVIEW_ACTIVITY);
		    			
		    		} else if (mFileItem.getExt().equalsIgnoreCase("psf") || mFileItem.getExt().equalsIgnoreCase("dhf")) {
		    			
		    			intent.setAction(Intent.ACTION_VIEW);
		    			intent.setDataAndTypeAndNormalize(fileUri, "");
			    		
						try {
							MainView.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
		    			    mNoApplicationToast.show();
		    			}
		    		} else {
		    			// check mimetype
		    			String mimeType = mFileItem.getMimeType(mGlobal);
		    			Log.i("Filemanager", fileUri.toString() + ", mimeType=" + mimeType);
		    			
		    			if (mimeType != null && mimeType.length() > 0) {
		    				if (FileManager.isImage(mFileItem.getFile())) {
		    					Uri uri = Utils.getUriFromPath(mGlobal, mFileItem.getFile().getAbsolutePath());
		    					if (uri != null) {
		    						fileUri = uri;
		    					}
		    					
		    					intent.putExtra("gallery_photoview", "callby_filemanager");
		    					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    				}
		    				
		    				intent.setAction(Intent.ACTION_VIEW);
		    				intent.setDataAndType(fileUri, mimeType);
		    				
				    		try{
				    		    if (!mMtpManager.getMtpModeSelected()) {
                                    setReturnPosition();
                                    mNeedUpdateFileList = true;
                                }
				    			startActivity(intent);
				    		}catch (ActivityNotFoundException e) {
				    		    // When no activity handles the MIME type, the menu actor may offer
				    		    // an app to download; the plain toast shows only if it does not.
				    		    if(!mMenuActor.actionGoToDownloadApp(mFileItem)){
				    		        mNoApplicationToast.show();
				    		    }
				    		}
		    			} else { // mimeType is null
		    				//use empty mimeType
		    				intent.setAction(Intent.ACTION_VIEW);
		    				// With no MIME type known, the system picks a handler from the file
		    				// URI alone.
		    				intent.setDataAndTypeAndNormalize(fileUri, "");
		    				
				    		try {
				    			startActivity(intent);
				    		} catch (ActivityNotFoundException e){
				    			mNoApplicationToast.show();
				    		}
		    			}
		    		}
		    	}
		      }
		   }  
		
		/**
		 * Pushes the path onto FileManager's stack without loading; the reload triggered by
		 * mNeedUpdateFileList in onResume shows it.
		 */
		private void exeFavorites(String filePath) {
			mGlobal.getFileManager().pushPathStack(filePath,true);
		}               
	} 
	
	/**
	 * Opens an item from an MTP device: folders are browsed on the device and files are first
	 * copied into local storage.
	 */
	private class ApplicationExecutorMTP {             

		private void execute(FileItem fileItem) {
			mExecutorMTPFileItem = fileItem;
			
      	    if (mExecutorMTPFileItem.getMtpObjInfo() != null) {
      	    	
      	    	if (mExecutorMTPFileItem.isDirectory()) {
      	    		updateListfromDir_async(LIST_TYPE_MTP_SELECTED_DIR, mExecutorMTPFileItem);
      	    	} else {
					long size = mExecutorMTPFileItem.getSize();
					// Sizes of 4294967295 bytes or more are refused before any space check.
					if (size >= 4294967295L) {
						//can not create a file which is larger than 4G.
						Toast.makeText(MainView.this, R.string.over_4g_size, Toast.LENGTH_SHORT).show();
						return;
					}
					long availSize = CapacityView.getAvailableExternalMemorySize();
					// Free external space must be larger than the file. Above 700 MiB (734,003,200
					// bytes) the user confirms first; for example, an 800 MiB file with 2 GiB free
					// shows the dialog, while a 100 MiB file copies at once.
					if (availSize > size) {
						if (size > 700 * 1024 * 1024) {
							//if the size is larger than 700MB, we have to alert the user to quit other tasks.
							createRunLargeFileDlg().show();
						} else {
							new AsyncMtpCopyFileForExecute(fileItem, false).execute();
						}
					} else {
						//memory is not enough.
						Toast.makeText(MainView.this, R.string.memory_not_sufficient, Toast.LENGTH_LONG).show();
					}
      	    	}
      	    }
		}
	}
	
	/**
	 * The execute-copy task polls this flag and waits while it is true.
	 */
	private boolean mIsMTPCopying= false;
	private ProgressBar mMtpExeCopyProgressbar;
	private Set<String> mDevices;
	/**
	 * Handler on the main thread; the detach receiver uses it to delay the MTP shutdown by one
	 * second.
	 */
	private Handler mMtpHandler = new Handler();
	/**
	 * Empty strings stand for no device; refreshPath checks the length before matching paths
	 * against these names.
	 */
	private String mMtpDevMainStorageName = "";
	private String mMtpDevSubStorageName = "";
	private int mDafaultMtpDev;
	private FileItem mExecutorMTPFileItem;
	/**
	 * True when the screen was launched by the MTP cable event; it stops onCreate from opening a
	 * local target path.
	 */
	private boolean mIsStartedbyCable = false;
	private boolean mUsbReceiverRegistered = false;
	
	/**
	 * On USB detach it stops any copy. In MTP mode it also shows a shutdown dialog and closes open
	 * menu dialogs, then after one second closes the MTP host. If a screen of this app is on top,
	 * it shows a toast and reloads the current local folder; otherwise it goes to the internal
	 * memory home.
	 */
	BroadcastReceiver MtpHostUSBStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null) {
				if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					mGlobal.getCopyManager().stopCopy();
					if (mMtpManager != null) {
						if (mMtpManager.getMtpModeSelected()) {
							mMtpShutdownDlg = ProgressDialog.show(MainView.this, "",
									getString(R.string.mtp_shutdown), true);
                            mMenuActor.closeAllDialog(); // close any dialog still showing
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (mMtpManager != null) {
										mMtpManager.closeMtpHost();
									}

									mMtpShutdownDlg.dismiss();
									ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
									List<ActivityManager.RunningTaskInfo> recentTasks = am
											.getRunningTasks(1);
									if (recentTasks.get(0).topActivity
											.getClassName()
											.contains("com.almero.hc.filemanager.")) { // on
																						// foreground
										Toast.makeText(MainView.this,
												R.string.mtp_unexpected_end, Toast.LENGTH_SHORT).show();
										// LIST_TYPE_CURR_DIR clears the MTP mode flag, so the
										// reload shows the local current folder instead of the
										// detached device.
										updateListfromDir_async(LIST_TYPE_CURR_DIR);
									} else { // on background
										updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME);
									}
								}
							};

							if (mMtpHandler != null) {
								mMtpHandler.postDelayed(runnable, 1000);
							}
						}
					}
				}
			}
		}
	};
	/* -------------- MTP Host END -------------- */

}
