/*
 * Lets the user browse internal, microSD or OTG storage and tick several folders, then returns
 * their absolute paths as a string list extra with RESULT_OK. Every listing change goes through
 * AsyncUpdateListfromDir: onPreExecute shows a progress overlay, doInBackground asks the shared
 * file manager for the new directory, and onPostExecute keeps only directories, sorts them and
 * rebuilds the selection. mFileList, mCheckedStates and mSelectedList are kept in step by list
 * position, so navigation clears the selection before loading. The overlay's visibility is the
 * busy flag that blocks touches, keys and menu actions. Favorites folders are re-selected on each
 * reload but are never counted or returned.
 */
package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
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
import com.almero.hc.filemanager.dialog.SkyWheelSortingPickerHelper;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.FileSort;
import com.almero.hc.filemanager.view.CustomCheckBox;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.ScrollTextView;
import com.almero.hc.filemanager.view.adapter.ListAdapter;
import com.almero.hc.filemanager.view.adapter.ViewTitleSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is MultiFolderChooser activity.
 *
 */

public class MultiFolderChooser extends FileBrowserActivity implements
		View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, ActionBar.OnNavigationListener {

	private static final String TAG = "Filemanager";
	/**
	 * Option menu item ids, read by onCreateOptionsMenu, onPrepareOptionsMenu and
	 * onOptionsItemSelected, and looked up by AsyncUpdateListfromDir to disable items while a load
	 * runs.
	 */
	public static final int MENU_SORTINGOPTION = 2;
	public static final int MENU_DONE = 1;
	public static final int MENU_REFRESH = 3;
	private final String inMemoryState = Environment.getExternalStorageState();

	private AlertDialog m_sortDlg = null;
	private CheckBox mSelAllChkBox;
	private Menu mMenu;
	private TextView mTitleText;
	private RelativeLayout mProgCircle = null;
	private ScrollTextView mTvPath;
	private TextView mTvEmpty;
	private ImageView mIvEmpty;
	private ImageButton mPreviousBtn;
	private ImageButton mHomeBtn;
	private Button mConfirmBtn;
	private LinearLayout mBottomButtonLayout;
	private ApplicationExecutor applicationExecutor;
	private ActionBar mActionBar;
	private ViewTitleSpinnerAdapter mTitleSpinner;
	private ArrayList<String> mActionListRootDir;
	/**
	 * Checked flags keyed by position in mFileList. The same instance is handed to the list
	 * adapter in setListAdapter, so it is only cleared, never replaced. Keys go stale when the
	 * listing changes order or content.
	 */
	private SparseBooleanArray mCheckedStates;
	/**
	 * Set by the refresh menu item so that the next finished load shows a "refreshed" toast;
	 * onPostExecute then resets it.
	 */
	private boolean mIsRefresh = false;
	/**
	 * Number of selected items that are not favorites folders, recomputed in changeActionTitle and
	 * shown in the selection title.
	 */
	private int mSelNum;
	/**
	 * True while at least one non-favorite is selected; switches the action bar from the storage
	 * list to the selection title.
	 */
	private boolean mIsSelected = false;
	/**
	 * One-shot flag: while true, the next onNavigationItemSelected call only resets it and loads
	 * nothing. setActionBarTitle sets it from its argument.
	 */
	private boolean mNoUpdate = false;

	/**
	 * List types that choose which file manager call AsyncUpdateListfromDir.doInBackground makes.
	 */
	public static final int LIST_TYPE_INTERNAL_MEM_HOME = 0;
	public static final int LIST_TYPE_EXTERNAL_MEM_HOME = 1;
	public static final int LIST_TYPE_OTG_MEM_HOME = 2;
	public static final int LIST_TYPE_CURR_DIR = 3;
	public static final int LIST_TYPE_SELECTED_DIR = 4;
	public static final int LIST_TYPE_PREVIOUS_DIR = 5;
	public static final int LIST_TYPE_PARENT_DIR = 6;

	/**
	 * Key of the result extra holding the chosen folders' absolute paths.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";

	/**
	 * Registered in onResume and unregistered in onPause. Of the media actions in its filter, only
	 * eject triggers a check of the current directory.
	 */
	BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents without an action are ignored, so equals below cannot fail on null.
			if (action == null)
				return;
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				checkMediaState();
			}
		}
	};

	/**
	 * Header "select all" box. Checking it selects every row. Unchecking it deselects every row
	 * except favorites folders, which stay checked and selected, matching deselectAll.
	 */
	private CompoundButton.OnCheckedChangeListener mSelAllChkBoxListener =new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				mSelectedList.clear();
				for (FileItem fi : mFileList) {
					int i = mFileList.indexOf(fi);
					mListview.setItemChecked(i, true);
					mCheckedStates.put(i, true);

					// The list was just cleared, so this only skips a second item that equals one
					// already added.
					if (mSelectedList.indexOf(fi) == -1) {
						mSelectedList.add(fi);
					}
				}
			} else {
				mSelectedList.clear();
				for (int i = 0; i < mFileList.size(); i++) {
					FileItem fi = mFileList.get(i);
					if(fi.isFavoritesDir()) {
						mListview.setItemChecked(i, true);
						mCheckedStates.put(i, true);
						mSelectedList.add(fi);
					}
					else {
						mListview.setItemChecked(i, false);
						mCheckedStates.put(i, false);
					}
				}
			}
			// Recounts non-favorites, toggles the confirm button and redraws the title.
			changeActionTitle();
		}
    };

	/**
	 * Order matters here. The lists must exist before setListAdapter wraps mFileList, and the
	 * adapter must exist before initListview attaches it. On restore, setActionBarTitle(true) arms
	 * mNoUpdate so one navigation callback cannot reload a storage root over the restored
	 * directory.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		applicationExecutor = new ApplicationExecutor();

		mActionBar = getActionBar();
		mTvPath = (ScrollTextView) findViewById(R.id.path);
		mTvPath.setOnTouchListener(this);
		mTvEmpty = (TextView) findViewById(R.id.empty_text);
		mIvEmpty = (ImageView) findViewById(R.id.empty_image);
		mPreviousBtn = (ImageButton) findViewById(R.id.topbtn);
		mHomeBtn = (ImageButton) findViewById(R.id.homebtn);
		mPreviousBtn.setOnClickListener(this);
		mHomeBtn.setOnClickListener(this);

		mFileList = new ArrayList<FileItem>();
		mSelectedList = new ArrayList<FileItem>();
		setListAdapter();
		initProgCircle();
		initListview();
		initGridview();
		setActionBarTitle(savedInstanceState != null);
		setViewMode(LIST_MODE);
		setBottonConfirmBtn();
		refreshPath();

		// Checked flags are put back by index before the reload, because onPostExecute rebuilds
		// mSelectedList from mCheckedStates. The saved directory is pushed on the path stack and
		// reloaded as the current directory.
		if (savedInstanceState != null) {
			/* Make sure last state is applied(Especially checked states) */
			Bundle b = savedInstanceState.getBundle("SAVE_DATA");
			// Reads the bundle written by onSaveInstanceState. Only true entries are copied,
			// because absent keys already read as false.
			boolean[] savedChecedStates = b.getBooleanArray("CHECKED_STATES");

			for (int i = 0; i < savedChecedStates.length; i++) {
				if (savedChecedStates[i] == true) {
					mCheckedStates.put(i, true);
				}
			}

			mGlobal.getFileManager().pushPathStack(b.getString("CURRENT_DIR"),
					true);
			updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
		}
	}

	/**
	 * If the current directory lies under the microSD path while that card is not mounted, or
	 * under the OTG path while OTG is not mounted, it drops the selection and jumps home. The jump
	 * passes position 0 to the navigation handler, which resolves it through the title spinner's
	 * labels. If mNoUpdate is armed, the call is swallowed.
	 */
	private void checkMediaState() {

		String exMemoryState = null;
		String microSDPath = null;
		String otgMemoryState = null;
		String otgStoragePath = null;

		exMemoryState = Environment.get2ndExternalStorageState();
		microSDPath = Environment.get2ndExternalStorageDirectory()
				.getPath();

		// With the feature off, both OTG values stay null, which disables the OTG branch below.
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE))
		{
			otgMemoryState = Environment.getOTGStorageState();
			otgStoragePath = Environment.getOTGStorageDirectory().getPath();
		}
		String currentPath = mGlobal.getFileManager().getCurrentDir();
		if(null != currentPath)	{
			// A prefix test: the current path must be at least as long as the card path and begin
			// with it.
			if (currentPath.length() >= microSDPath.length() &&
					currentPath.substring(0, microSDPath.length()).equals(microSDPath))
			{
				if(!Environment.MEDIA_MOUNTED.equals(exMemoryState))
				{
					if(!mSelectedList.isEmpty()){
						mSelectedList.clear();
					}
					onNavigationItemSelected(LIST_TYPE_INTERNAL_MEM_HOME, 0);

				}

			}
			else if (null != otgMemoryState && null != otgStoragePath
					&& null != currentPath
					&& currentPath.length() >= otgStoragePath.length()
					&& currentPath.substring(0, otgStoragePath
							.length()).equals(otgStoragePath)) {
				if(!(Environment.MEDIA_MOUNTED.equals(otgMemoryState))){
					if(!mSelectedList.isEmpty()){
						mSelectedList.clear();
					}
					onNavigationItemSelected(LIST_TYPE_INTERNAL_MEM_HOME, 0);
				}

			}
		}
	}


	/**
	 * Drops view, list and menu references and recycles the adapter and the window's view tree
	 * before super.onDestroy. After this, a late onPostExecute finds mFileList null and returns.
	 */
	@Override
	protected void onDestroy() {
		if(mTvPath!= null) {
			mTvPath = null;
		}
		if(mTvEmpty!=null) {
			mTvEmpty = null;
		}
		if(mIvEmpty!=null) {
			mIvEmpty = null;
		}
		if(mPreviousBtn != null) {
			mPreviousBtn = null;
		}
		if(mHomeBtn!=null) {
			mHomeBtn = null;
		}
		if(mListview!=null) {
			mListview = null;
		}
		if(mListAdapter!=null) {
			mListAdapter.recycle();
			mListAdapter = null;
		}
		if(mCheckedStates!=null) {
			mCheckedStates = null;
		}
		if(mFileList!=null) {
			mFileList.clear();
			mFileList = null;
		}
		if(mSelectedList!=null) {
			mSelectedList.clear();
			mSelectedList = null;
		}
		if(mActionListRootDir !=null) {
			mActionListRootDir.clear();
			mActionListRootDir = null;
		}
		if(mActionBar!=null) {
			mActionBar = null;
		}
		if(mGlobal!=null) {
			mGlobal = null;
		}
		if(mMenu!=null) {
			mMenu = null;
		}
		if(m_sortDlg!=null) {
			m_sortDlg = null;
		}
		if(applicationExecutor!=null) {
			applicationExecutor = null;
		}

		Window window = getWindow();
 		if (window != null) {
			RecycleUtils.recursiveRecycle(window.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Media may have changed while paused, so the state is checked before the receiver starts
	 * listening again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkMediaState();
		registerReceiver();
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBRSdcard);
	}	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/*
		 * # save data during screen rotation.
		 */
		boolean[] checkedStates = new boolean[mFileList.size()];
		// Flattens the sparse flags into an array sized to the current list.
		// SparseBooleanArray.get returns false for missing keys. Example: three rows with only key
		// 1 true gives [false, true, false].
		for(int i=0; i<mFileList.size(); i++)
			if(mCheckedStates.get(i)==true)
				checkedStates[i]=true;
			else
				checkedStates[i]=false;

		// Stored together with the current directory under "SAVE_DATA", which onCreate reads back.
		Bundle b = new Bundle();
		b.putBooleanArray("CHECKED_STATES", checkedStates);
		b.putString("CURRENT_DIR", mGlobal.getFileManager().getCurrentDir());
		outState.putBundle("SAVE_DATA", b);
	}

	/**
	 * Builds the adapter over mFileList and gives it the one mCheckedStates instance it shares
	 * with this activity.
	 */
	@Override
	protected void setListAdapter() {
		mListAdapter = new ListAdapter(this,
				R.layout.list_item_main_folder_chooser, mFileList);
		mCheckedStates = new SparseBooleanArray();
		mListAdapter.setMultiCheckStates(mCheckedStates);
	}
	/**
	 * No grid adapter; initGridview keeps the grid hidden.
	 */
	@Override
	protected void setGridAdapter() { }

	/**
	 * Maps the chosen spinner label back to a storage root by string comparison and starts loading
	 * it. A new root always clears the selection. refreshPath runs right away and again when the
	 * load finishes. It returns false in every case.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		if(mNoUpdate == false) {
			mSelectedList.clear();
			mCheckedStates.clear();
			String selRoot = mTitleSpinner.getItem(itemPosition);

			if(selRoot.equals(getString(R.string.internal_memory))) {
				updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
				refreshPath();
			} else if(selRoot.equals(getString(R.string.microsd))) {
				updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
				refreshPath();
			} else if(selRoot.equals(getString(R.string.otg_storage)) &&
					Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
				refreshPath();
			}
		} else {
			// Consumes the one callback that setActionBarTitle armed.
			mNoUpdate = false;
		}
		return false;
	}

	/**
	 * Fired by a row's CustomCheckBox, which carries its row index. It records the flag by index,
	 * mirrors it into the ListView's own checked state, and adds or removes the item in
	 * mSelectedList. Unlike setSelectedList, it does not skip favorites.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (mMenu != null) {
			mMenu.close();
		}
		CustomCheckBox cb = (CustomCheckBox) buttonView;
		FileItem fi = mFileList.get(cb.getIndex());
		mCheckedStates.put(cb.getIndex(), isChecked);

		// setItemChecked is called only when the two states differ, so an unchanged row is left
		// alone.
		if (mListview.isItemChecked(cb.getIndex()) != isChecked)
			mListview.setItemChecked(cb.getIndex(), isChecked); // need to sync
																// between
																// listview and
																// checkbox

		if (isChecked) {
			if (mSelectedList.indexOf(fi) == -1) {
				mSelectedList.add(fi);

				changeActionTitle();
			}
		} else {
			if (mSelectedList.indexOf(fi) != -1) {
				mSelectedList.remove(fi);

				changeActionTitle();
			}
		}

		// Makes onPrepareOptionsMenu re-evaluate item visibility for the new selection count.
		invalidateOptionsMenu();

	}
	/**
	 * Media broadcasts carry file: URIs as data. A filter with no data scheme would not match
	 * them, so the "file" scheme is added.
	 */
	private void registerReceiver() {
		IntentFilter iF = new IntentFilter();
		iF.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iF.addAction(Intent.ACTION_MEDIA_REMOVED);
		iF.addAction(Intent.ACTION_MEDIA_EJECT);
		iF.addDataScheme("file");
		registerReceiver(mBRSdcard, iF);
	}
	/**
	 * Counts selected non-favorites. Example: a selection of [favorite, A, B] gives mSelNum 2,
	 * enables confirm and shows the selection title. A count of 0 disables confirm and restores
	 * the storage list. It ends with setActionBarTitle(true), which arms mNoUpdate.
	 */
	private void changeActionTitle(){
		/* change action title in xx Selected */
		mSelNum = 0;
		for (int i =0; i<mSelectedList.size(); i++) {
			if(!mSelectedList.get(i).isFavoritesDir()) {
				mSelNum++;
			}
		}
		if(mSelNum == 0) {
			mIsSelected = false;
			mConfirmBtn.setEnabled(false);
		} else {
			if(mMenu!=null)
				mMenu.close();
			mIsSelected = true;
			mConfirmBtn.setEnabled(true);
		}
		setActionBarTitle(true);
	}
	/**
	 * Builds the path label by replacing the storage root in the current path with that root's
	 * formatted label. The external root is tested first, so it keeps its own label even if it
	 * lies under the internal root. At a root, the label is plain and the up button is disabled.
	 * Elsewhere, the last path segment is shown in bold.
	 */
	private void refreshPath() {
		String lablePath = null;
		String curPath = mGlobal.getFileManager().getCurrentDir();
		if(null != curPath) {
			if(curPath.startsWith(FileManager.getExternalHomeDir())) {
				/* microsd card */
				lablePath = replaceStr(curPath, FileManager.getExternalHomeDir(),
									String.format(getString(R.string.external_pathform), FileManager.getExternalHomeDir()));
			} else if(curPath.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
				/* internal */
				lablePath = replaceStr(curPath, mGlobal.getFileManager().getInternalHomeDir(),
									String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
			} else if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				if (curPath.startsWith(mGlobal.getFileManager().getOTGHomeDir())) {
					/* otg */
					lablePath = replaceStr(curPath, mGlobal.getFileManager().getOTGHomeDir(),
							String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
				} else {
					lablePath = "";
				}
			} else {
				lablePath = "";
			}
		}

		if(mGlobal.getFileManager().isInternalHomeDir() || mGlobal.getFileManager().isExternalHomeDir()
				|| mGlobal.getFileManager().isOTGHomeDir()) {
			mTvPath.setText(lablePath);
		} else {
			// Example: the label "Label/DCIM/Camera" bolds "Camera". A label with no slash gives
			// lastIndexOf -1, so the whole text is bold.
			SpannableStringBuilder sps = new SpannableStringBuilder(lablePath);
			sps.setSpan(new StyleSpan(Typeface.BOLD), lablePath.lastIndexOf("/") + 1,
					 lablePath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTvPath.setText(sps);
		}
		if(mGlobal.getFileManager().isInternalHomeDir() || mGlobal.getFileManager().isExternalHomeDir()
				|| mGlobal.getFileManager().isOTGHomeDir()) {
			mPreviousBtn.setEnabled(false);
			mHomeBtn.setVisibility(View.GONE);
		} else {
			mPreviousBtn.setEnabled(true);
			mHomeBtn.setEnabled(true);
			mHomeBtn.setVisibility(View.VISIBLE);
		}
		// Pausing and restarting makes the scrolling text start again for the new label.
		mTvPath.pauseScroll();
		mTvPath.startScroll();
	}

	/**
	 * Counts rows that are not favorites folders. onPrepareOptionsMenu subtracts this from the
	 * list size to get the number of favorites.
	 */
	private int getNoFavoFileListSize() {
		int noFavoListSize = 0;
		for (int i =0; i<mFileList.size(); i++) {
			if(!mFileList.get(i).isFavoritesDir()) {
				noFavoListSize++;
			}
		}
		return noFavoListSize;
	}
	/**
	 * In selection mode, it inflates the selection header once, reuses it later, and rebinds its
	 * text and select-all listener each time. Otherwise, it removes the custom view and reinstalls
	 * list navigation with a freshly built spinner adapter.
	 */
	private void setActionBarTitle(boolean nUpdt) {

		mNoUpdate = nUpdt;

		if(mActionBar ==null ) {
			mActionBar = getActionBar();
		}
		mActionBar.setDisplayShowTitleEnabled(false);

		/* Show the selection title instead of the navigation list
		 * while items are selected
		 */
		if(mIsSelected){
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			View layout = mActionBar.getCustomView();
			if(layout == null) {
				LayoutInflater actioninflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout =actioninflater.inflate(R.layout.multimode_title_layout,
														(ViewGroup) findViewById(R.id.root_multimode));
				mActionBar.setCustomView(layout);
			}
			mTitleText = (TextView)layout.findViewById(R.id.multimode_title_text);
			mTitleText.setText(String.format(getString(R.string.n_selected), mSelNum));
			mSelAllChkBox = (CheckBox) layout.findViewById(R.id.multimode_sel_all_chk_box);
			mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);

			if(mActionBar.getCustomView() == null) {
				mActionBar.setCustomView(layout);
			}
		} else {
			mActionBar.setCustomView(null);
			mActionBar.setDisplayShowCustomEnabled(false);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(getTitleSpinnerAdapter(), this);
		}
	}
	/**
	 * Looks up the bottom views only once. The confirm button ends the chooser through
	 * completeChoose.
	 */
	private void setBottonConfirmBtn() {
		if(mConfirmBtn == null) {
			mConfirmBtn = (Button) findViewById(R.id.bottom_confirm_btn);
		}
		if(mBottomButtonLayout == null) {
			mBottomButtonLayout = (LinearLayout) findViewById(R.id.confirm_btn_layout);
		}
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				completeChoose();
			}
		});
	}
	/**
	 * Rebuilds the storage list from the current mount state on every call. Internal memory is
	 * added only if primary storage is mounted. microSD is added only if the second storage is
	 * mounted and the model is not the SDK add-on. Positions shift with what is mounted: without
	 * internal memory, microSD is position 0.
	 */
	private ViewTitleSpinnerAdapter getTitleSpinnerAdapter() {

		if(mActionListRootDir == null) {
			mActionListRootDir = new ArrayList<String>();
		} else {
			mActionListRootDir.clear();
		}
		String exMemoryState = null;
		// This local shadows the field of the same name and is read fresh on each call.
		String inMemoryState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(inMemoryState)){
			mActionListRootDir.add(getString(R.string.internal_memory));
		}
		if(!Build.MODEL.equals("almero_sdk_addon")) { //False, if it's SDK emulator
			exMemoryState = Environment.get2ndExternalStorageState();

			if(Environment.MEDIA_MOUNTED.equals(exMemoryState)){
				mActionListRootDir.add(getString(R.string.microsd));
			}
		}
		mTitleSpinner = new ViewTitleSpinnerAdapter(this, mActionListRootDir);

		return mTitleSpinner;
	}
	/**
	 * The overlay consumes every touch, so the list beneath it cannot be used during a load. Its
	 * visibility is also what isUpdatingFileList reports.
	 */
	private void initProgCircle() {
		mProgCircle = (RelativeLayout) findViewById(R.id.progcircle);
		mProgCircle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent evt) { return true; }
		});
	}
	/**
	 * Multiple choice mode lets the ListView track checked rows alongside mCheckedStates.
	 */
	private void initListview() {
		mListview  = (CustomListView) findViewById(R.id.listview_main);
		mListview.setAdapter(mListAdapter);
		mListview.setOnItemClickListener(this);
		mListview.setOnTouchListener(this);
		mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	private void initGridview() {
		mGridview  = (GridView) findViewById(R.id.gridview_main);
		mGridview.setVisibility(View.GONE);
	}
	/**
	 * Keeps the menu for later close and enable calls. It clears the menu first so a rebuilt menu
	 * does not gain duplicate items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu ;
		menu.clear();
		menu.add(0, MENU_SORTINGOPTION, 0, getString(R.string.sorting_options)).setIcon(R.drawable.actionbar_icon_array_w)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh)).setIcon(R.drawable.actionbar_icon_refresh_w)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * The final visibility comes from comparing the selection size with the number of favorites in
	 * the list. Example: with 5 rows, 2 of them favorites, and only those 2 selected, 2 ≤ 2 shows
	 * the items. Selecting one more gives 3 > 2, which hides them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if(isUpdatingFileList()){
			menu.findItem(MENU_SORTINGOPTION).setVisible(false);
			menu.findItem(MENU_REFRESH).setVisible(false);
		}
		if(mSelectedList.size() <= mFileList.size() - getNoFavoFileListSize()){
			menu.findItem(MENU_SORTINGOPTION).setVisible(true);
			menu.findItem(MENU_REFRESH).setVisible(true);
		} else {
			menu.findItem(MENU_SORTINGOPTION).setVisible(false);
			menu.findItem(MENU_REFRESH).setVisible(false);
		}

		return true;
	}
	/**
	 * Does nothing while loading. For sorting, the stored sub-option is flipped 0↔1 when the main
	 * option is an inverse subtype, mirroring the flip in SortPickerListener, so the dialog opens
	 * on the value the user last picked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(isUpdatingFileList()){ return super.onOptionsItemSelected(item);}

		switch(item.getItemId()) {
			case MENU_SORTINGOPTION:
				int sortOpion1 = mGlobal.getSettingDB().getProperty_FavSortingOption1();
				int sortOpion2 = mGlobal.getSettingDB().getProperty_FavSortingOption2();
				if (SkyWheelSortingPickerHelper.isInverseSortSubtype(sortOpion1)) {
					if(sortOpion2 == 0)
						sortOpion2 = 1;
					else
						sortOpion2 = 0;
				}
				m_sortDlg = new SkyWheelSortingPickerDialog(this, SortPickerListener,
															sortOpion1, sortOpion2,
															1);
				m_sortDlg.show();
				break;
			case MENU_DONE:
				completeChoose();
				break;
			case MENU_REFRESH:
				// Makes the finished reload show its confirmation toast.
				mIsRefresh = true;
				updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reattaches the adapter and invalidates the data so the rows are rebuilt for the new
	 * configuration, and closes any open menu.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		invalidateOptionsMenu();

		mListview.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetInvalidated();

		mMenu.close();
	}
	/**
	 * A tap on a row tries to open it as a folder. Selection happens through the row checkboxes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		applicationExecutor.execute(mFileList.get(position));
		invalidateOptionsMenu();
	}
	/**
	 * Handles the home and up buttons, but only when no load is running. The selection is cleared
	 * first because checked positions refer to the current listing.
	 */
	@Override
	public void onClick(View v) {
		if(isUpdatingFileList() == false)
		{
			mSelectedList.clear();
			mCheckedStates.clear();
			switch(v.getId())
			{
				case R.id.homebtn:
					procedureHomeDir();
					break;
				case R.id.topbtn:
					procedureParentDir();
					break;
				default:
					break;
			}
			invalidateOptionsMenu();
		}
	}

	/**
	 * Replaces every occurrence, not only a leading one. Example: content "/a/x/a", old "/a", new
	 * "X" gives "X/xX". If nothing matches, from_idx stays 0 and the content is returned
	 * unchanged.
	 */
	private String replaceStr(String content,String old_str,String new_str){
		StringBuffer sb = new StringBuffer();

		int to_idx=0;
		int from_idx=0;

		while( (to_idx=content.indexOf(old_str,from_idx)) >=0 ){
			sb.append( content.substring( from_idx, to_idx ) );
			sb.append( new_str );

			from_idx = to_idx + old_str.length();
		}

		if( from_idx==0 ) sb.append(content);
		else if( from_idx < content.length() ) sb.append( content.substring(from_idx) );

		return sb.toString();
	}

	/**
	 * Back is consumed while loading. At a storage root, back is passed to super, which finishes
	 * the activity. Elsewhere it loads the previous directory and is consumed.
	 */
	@Override
	public boolean onKeyDown( int keycode, KeyEvent evt ) {

		boolean bResult = true;

		switch( keycode ) {
		case KeyEvent.KEYCODE_BACK:
			if(isUpdatingFileList()==false){
				if(procedureBackkey() == true)
					bResult = super.onKeyDown( keycode, evt );
			}
			break;
		default:
			bResult = super.onKeyDown( keycode, evt );
			break;
		}

		return bResult;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);

	}

	// return true : finish activity
	// return false: go previous dir
	private boolean procedureBackkey(){
		// Returns true only at a storage root. Otherwise it clears the selection, queues the
		// previous-directory load and returns false so the activity stays.
		boolean bResult = false;
		if(mGlobal.getFileManager().isInternalHomeDir() || mGlobal.getFileManager().isExternalHomeDir()
				|| mGlobal.getFileManager().isOTGHomeDir()) {
			bResult = true;
		} else {
			mCheckedStates.clear();
			mSelectedList.clear();
			updateListfromDir_async(LIST_TYPE_PREVIOUS_DIR, null);
			bResult = false;
		}
		return bResult;
	}
	/**
	 * At a storage root the up button does nothing. Elsewhere, the parent is worked out from the
	 * current directory inside the background task.
	 */
	private void procedureParentDir(){
		if(mGlobal.getFileManager().isInternalHomeDir() || mGlobal.getFileManager().isExternalHomeDir()
				|| mGlobal.getFileManager().isOTGHomeDir()) {
			// do not anything
		}else {
			mCheckedStates.clear();
			mSelectedList.clear();
			updateListfromDir_async(LIST_TYPE_PARENT_DIR, null);
		}
	}
	/**
	 * Does nothing while loading. If any selected item, favorites included, no longer exists, it
	 * shows a toast and aborts. Favorites are left out of the result. An empty result shows a
	 * toast and keeps the chooser open. Otherwise the paths go into the launching intent, which is
	 * returned with RESULT_OK.
	 */
	private void completeChoose() {
		if( isUpdatingFileList() ) return;
		for( FileItem fi : mSelectedList ) {
			if( fi.exists() ) continue;

			Toast.makeText( this, R.string.no_exist_file, Toast.LENGTH_SHORT ).show();
			return;
		}

		Intent i = getIntent();

		ArrayList<String> listFile = new ArrayList<String>();
		for(FileItem sFile : mSelectedList) {
			if(!sFile.isFavoritesDir()) {
				listFile.add(sFile.getFile().getAbsolutePath());
			}
		}
		if(listFile.size() == 0){
			Toast.makeText(this, R.string.select_fav_folder, Toast.LENGTH_SHORT).show();
			return;
		}
		i.putStringArrayListExtra(EXTRA_FILE_PATH, listFile);
		setResult( Activity.RESULT_OK, i );
		finish();
	}
	/**
	 * Picks the home of the storage that holds the current path, using contains. Internal home is
	 * chosen only when the path does not also contain the external root. If nothing matches, the
	 * selection is still cleared but no load starts.
	 */
	private void procedureHomeDir(){
		String path = mGlobal.getFileManager().getCurrentDir();

		mCheckedStates.clear();
		mSelectedList.clear();
		if( path != null ) {
			if(path.contains(mGlobal.getFileManager().getInternalHomeDir())
					&& !path.contains(FileManager.getExternalHomeDir())) {
				updateListfromDir_async(LIST_TYPE_INTERNAL_MEM_HOME, null);
			} else if(path.contains(FileManager.getExternalHomeDir())) {
				updateListfromDir_async(LIST_TYPE_EXTERNAL_MEM_HOME, null);
			} else if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				if(path.contains(mGlobal.getFileManager().getOTGHomeDir())){
					updateListfromDir_async(LIST_TYPE_OTG_MEM_HOME, null);
				}
			}
		}
	}

	/**
	 * Deselects every non-favorite row while keeping favorites checked and selected, then
	 * refreshes the title.
	 */
	private void deselectAll() {
		mSelectedList.clear();
		for(int i=0; i<mFileList.size(); i++) {
			FileItem fi = mFileList.get(i);
			if(fi.isFavoritesDir()) {
				mListview.setItemChecked(i, true);
				mCheckedStates.put(i, true);
				mSelectedList.add(fi);
			} else {
				mListview.setItemChecked(i, false);
				mCheckedStates.put(i, false);
			}

		}
		changeActionTitle();
	}

	/**
	 * While loading, touches on the path label and the list are consumed. On the path label, a
	 * press pauses the scrolling, deselects the view and allows manual scrolling; a release
	 * selects it again. It returns false so the view still handles the event itself.
	 */
	@Override public boolean onTouch(View v, MotionEvent event)
	{
		boolean retValue = false;

		if( isUpdatingFileList() == true ) return true;

		switch(v.getId()) {
			case R.id.path:
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					((ScrollTextView)v).pauseScroll();
					v.setSelected(false);
					((ScrollTextView)v).setMovementMethod(new ScrollingMovementMethod());
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setSelected(true);
				}
				break;
			default: break;
		}

		return retValue;
	}

	/**
	 * Ignores favorites. The confirm state set here from the raw list size is overwritten by
	 * changeActionTitle, which bases it on the non-favorite count.
	 */
	public void setSelectedList(int position, boolean selected) {
		FileItem fi = mFileList.get(position);
		if( fi.isFavoritesDir() ) return;
		if(selected) {
			if (mSelectedList.indexOf(fi) == -1) {
				mSelectedList.add(fi);
			}
		} else {
			if (mSelectedList.indexOf(fi) != -1) {
				mSelectedList.remove(fi);
			}
		}
		if(mSelectedList.size() == 0) {
			mConfirmBtn.setEnabled(false);
		} else {
			mConfirmBtn.setEnabled(true);
		}
		changeActionTitle();
	}

	/**
	 * Sorts mFileList in place with the stored direction. When the stored main option is 3, the
	 * sort type index is forced to 0; otherwise the stored index is used.
	 */
	private void sortList()
	{
		SettingDB db = mGlobal.getSettingDB();

		if(db.getProperty_FavSortingOption1() == 3) {
			FileSort.sort(mFileList, db.isFavAscendingSort(), 0);
		} else {
			FileSort.sort(mFileList, db.isFavAscendingSort(), db.getFavSortTypeIndex());
		}
	}
	/**
	 * Saves the picked options. For inverse main types, subtype 0 is stored as 1 and any other
	 * subtype as 0. It then clears the checked flags and reloads the current directory, so
	 * sortList applies the new order in onPostExecute.
	 */
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener() {
		@Override
		public void onSortSet(SkyWheelSortingPicker view, int sortMainType, int sortSubType) {
			mGlobal.getSettingDB().setProperty_FavSortingOption1((int)sortMainType);
			if(SkyWheelSortingPickerHelper.isInverseSortSubtype(sortMainType)) {
				if(sortSubType == 0)
					mGlobal.getSettingDB().setProperty_FavSortingOption2(1);
				else
					mGlobal.getSettingDB().setProperty_FavSortingOption2(0);
			} else {
				mGlobal.getSettingDB().setProperty_FavSortingOption2((int)sortSubType);
			}
			mCheckedStates.clear();
			updateListfromDir_async(LIST_TYPE_CURR_DIR, null);
		}
	};
	/**
	 * Each call starts a new task, because an AsyncTask runs only once. Only the
	 * selected-directory type passes a real path. The others pass "", which doInBackground
	 * ignores. An unknown type starts nothing.
	 */
	private void updateListfromDir_async(int listType, String path) {
		switch(listType) {
			case LIST_TYPE_INTERNAL_MEM_HOME:
				AsyncUpdateListfromDir internalListUpdater =  new AsyncUpdateListfromDir(LIST_TYPE_INTERNAL_MEM_HOME);
				internalListUpdater.execute("");
				break;

			case LIST_TYPE_EXTERNAL_MEM_HOME:
				AsyncUpdateListfromDir exInternalListUpdater =  new AsyncUpdateListfromDir(LIST_TYPE_EXTERNAL_MEM_HOME);
				exInternalListUpdater.execute("");
				break;

			case LIST_TYPE_OTG_MEM_HOME:
				AsyncUpdateListfromDir exOtgListUpdater =  new AsyncUpdateListfromDir(LIST_TYPE_OTG_MEM_HOME);
				exOtgListUpdater.execute("");
				break;

			case LIST_TYPE_CURR_DIR:
				AsyncUpdateListfromDir currDirListUpdater =  new AsyncUpdateListfromDir(LIST_TYPE_CURR_DIR);
				currDirListUpdater.execute("");
				break;

			case LIST_TYPE_SELECTED_DIR:
				AsyncUpdateListfromDir selDirListUpdater =  new AsyncUpdateListfromDir(LIST_TYPE_SELECTED_DIR);
				selDirListUpdater.execute(path);
				break;

			case LIST_TYPE_PREVIOUS_DIR:
				AsyncUpdateListfromDir preDirListUpdater =  new AsyncUpdateListfromDir(LIST_TYPE_PREVIOUS_DIR);
				preDirListUpdater.execute("");
				break;

			case LIST_TYPE_PARENT_DIR:
				AsyncUpdateListfromDir parentDirListUpdater =  new AsyncUpdateListfromDir(LIST_TYPE_PARENT_DIR);
				parentDirListUpdater.execute("");
				break;
		}
	}
	/**
	 * Busy means the progress overlay is visible. onPreExecute sets it visible and onPostExecute
	 * sets it invisible.
	 */
	public boolean isUpdatingFileList() {
		return (mProgCircle.getVisibility() == View.VISIBLE)? true : false ;
	}

 	/**
 	 * Opens a tapped item only if it is a directory. A readable directory is loaded after the
 	 * selection is cleared. An unreadable one shows a toast, although the selection has already
 	 * been cleared.
 	 */
 	private class ApplicationExecutor {
 		private void execute( FileItem fi )
 		{
 			if(fi==null) return;
 			if( !fi.isDirectory() ) return;
 			mCheckedStates.clear();
 			mSelectedList.clear();

 			if( fi.canRead() )
 				updateListfromDir_async( LIST_TYPE_SELECTED_DIR, fi.getFileName() );
 			else
 				Toast.makeText( MultiFolderChooser.this, R.string.cannot_read_folder, Toast.LENGTH_SHORT).show();
 		}
 	}

	/**
	 * Runs one file manager navigation off the UI thread, then rebuilds the list, selection and
	 * labels on the UI thread.
	 */
	public class AsyncUpdateListfromDir extends AsyncTask<String, Void, Void>
	{
		private int mListType;
		private List<FileItem> mList;
		private String mPath;
		/**
		 * A one-element array, so goPreviousDir can hand back a list position. The other types
		 * leave it 0, so their listing is shown from the top.
		 */
		Integer[] mPrevPos = {0};

		public AsyncUpdateListfromDir(int listType){
			mListType = listType;
		}

		/**
		 * Marks the activity busy, disables the sort and refresh items, and stops the adapter's
		 * attribute refresh while mFileList is about to be rewritten.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgCircle.setVisibility(View.VISIBLE);

			if(mMenu!=null) {
				if(mMenu.findItem(MENU_SORTINGOPTION) != null) {
					mMenu.findItem(MENU_SORTINGOPTION).setEnabled(false);
				}
				if(mMenu.findItem(MENU_REFRESH) != null) {
					mMenu.findItem(MENU_REFRESH).setEnabled(false);
				}
			}
			mListAdapter.stopAttrRefreshHandler();
		}

		@Override
		protected Void doInBackground(String... param) {
			switch(mListType)
			{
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
					mPath = param[0];
					mList = mGlobal.getFileManager().goSelectedDir(mPath, getFirstVisiblePosition(), false);
					break;
				case LIST_TYPE_PREVIOUS_DIR:
					mList = mGlobal.getFileManager().goPreviousDir(mPrevPos);
					break;
				case LIST_TYPE_PARENT_DIR:
					// Up navigation goes to the parent of the current directory.
					mList = mGlobal.getFileManager().goSelectedDir(new File(mGlobal.getFileManager().getCurrentDir()).getParent(),
							getFirstVisiblePosition(), true);
					break;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);

			if(mFileList!=null) {
				mFileList.clear();
				for(FileItem fi : mList){
					if(fi.isDirectory()){
						mFileList.add(fi);
					}
				}
			}
			else
			{
				return;
			}

			// The sort runs before checked positions are matched to rows below.
			sortList();

			if( mIsRefresh ) {
				Toast.makeText( MultiFolderChooser.this, R.string.refreshed, Toast.LENGTH_SHORT ).show();
				mIsRefresh = false;
			}

			mProgCircle.setVisibility(View.INVISIBLE);

			if (mFileList.size() != 0){
				mTvEmpty.setVisibility(View.INVISIBLE);
				mIvEmpty.setVisibility(View.INVISIBLE);
				mBottomButtonLayout.setVisibility(View.VISIBLE);
			} else {
				mTvEmpty.setVisibility(View.VISIBLE);
				mIvEmpty.setVisibility(View.VISIBLE);
				mBottomButtonLayout.setVisibility(View.INVISIBLE);
			}

			if(mMenu!=null) {
				if(mMenu.findItem(MENU_SORTINGOPTION) != null) {
					mMenu.findItem(MENU_SORTINGOPTION).setEnabled(true);
				}
				if(mMenu.findItem(MENU_REFRESH) != null) {
					mMenu.findItem(MENU_REFRESH).setEnabled(true);
				}
			}
			// Rebuilds the selection by position from mCheckedStates, adding every favorites
			// folder as well. Example: after a refresh with index 2 checked, if a folder now sorts
			// ahead of it, the item at index 2 becomes the selected one.
			mSelectedList.clear();
			for(int i =0; i<mFileList.size(); i++){
				FileItem fi = mFileList.get(i);
				if(mCheckedStates.get(i)|| fi.isFavoritesDir()){
					if(mSelectedList.indexOf(fi)==-1){
						mSelectedList.add(fi);
					}
				}
			}

			// Restarts the adapter's attribute refresh, redraws the rows, restores the list
			// position, and then updates the path label, the title and the confirm button.
			mListAdapter.startAttrRefreshHandler();
			mListAdapter.notifyDataSetChanged();
			mListview.setSelectionFromTop(mPrevPos[0], 0);
			refreshPath();
			changeActionTitle();
		}
	}
}
