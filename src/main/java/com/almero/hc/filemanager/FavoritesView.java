/*
 * Shows the folders saved as favorites and lets the user open, add, remove, rename and re-sort
 * them. Paths stored in the setting DB are loaded into mFileList as FileItems and sorted with the
 * stored options. The list is then bound to both a list adapter and a grid adapter, and only the
 * view chosen by mViewMode is visible. A long press starts a multi-choice action mode, handled by
 * ModeCallbackFavorites, which keeps mSelectedList and mCheckedStates in step; its actions remove
 * entries, rename folders through AsyncRenameFiles, or pass the selection to OptionMenuActor.
 * Changes to the list are written back with saveFavoriteList and followed by an adapter refresh,
 * and a selection survives recreation as an index string that the next action mode restores.
 */
package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.dialog.SkyWheelSortingPicker;
import com.almero.hc.filemanager.dialog.SkyWheelSortingPickerDialog;
import com.almero.hc.filemanager.dialog.SkyWheelSortingPickerHelper;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.view.CustomCheckBox;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.adapter.GridAdapter;
import com.almero.hc.filemanager.view.adapter.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritesView extends FileBrowserActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, OptionMenuActor.CompleteTaskListener 

{
	/**
	 * These two values serve both as mCurrentMode values and as mViewMode values; for mViewMode, 0
	 * is the grid and 1 the list.
	 */
	private static final int MAIN_MODE = 0;
	private static final int MULTI_MODE = 1;
	/**
	 * Request codes that onActivityResult switches on.
	 */
	public static final int REQ_MULTIFOLDERCHOOSER = 1;
	public static final int REQ_SETTING = 2;
	/**
	 * Bundle key for the ";"-separated positions of the selected items.
	 */
	private static final String BUNDLE_SELECTED = "BUNDLE_SELECTED";
	/**
	 * Static, so one value is shared by every instance of this class and outlives an instance;
	 * comparisons against MAIN_MODE in this class mean "grid".
	 */
	public static int mViewMode = MAIN_MODE; // 0:GRID, 1:LIST;
	protected ButtonsKeyListener mButtonsKeyListener;
	private SettingDB mDB;
	private Global mGlobal;
	private AlertDialog m_sortDlg = null;
	private android.app.AlertDialog.Builder sortDialog = null;
	private View dialogView = null;
	private ArrayAdapter<CharSequence> valueAdapter = null;
	private ArrayAdapter<CharSequence> typeAdapter = null;
	private int mCurrentMode = MAIN_MODE;
	/**
	 * Mode recorded on key down, so that key up toggles a check only when the press began while
	 * multi mode was already active.
	 */
	private int mCurrentModeWhenKeyDown;
	private OptionMenuActor mMenuActor;
	private ActionMode mActionMode;
	private ModeCallbackFavorites mModeCallbackFavo;
	private ActionBar mActionBar;
	private Menu menu;
	private ImageView mIvEmpty;
	private TextView mTvEmpty, mTvEmpty2;
	private ListAdapter mFavoritesListAdapter;
	private GridAdapter mFavoritesGridAdapter;
	public CheckBox checkBox;
	private AlertDialog progress_dlg;
	/**
	 * Position-to-checked map; it is handed to the list adapter in setListAdapter and updated by
	 * onItemCheckedStateChanged, onCheckedChanged and the key listener.
	 */
	private SparseBooleanArray mCheckedStates;
	private int mOrientation;
	private AlertDialog mRenameDlg;
	private EditText mRenameEditText;
	/**
	 * Text as it was before the latest edit, put back by renameWatcher when an emoji is typed.
	 */
	private String mDummyString;
	private Toast mToastNoti;
	private Button mRenamePositiveBtn;
	private AsyncRenameFiles mAsyncRenameFiles;
	/**
	 * Selected positions restored from saved state; they wait here until onCreateActionMode
	 * applies them, and are then cleared.
	 */
	private String mBundleSelected;

	/**
	 * Stores the picker's choice as the favorites sort options, re-sorts the list and redraws only
	 * the visible view. onOptionsItemSelected applies the same inversion when it opens the picker,
	 * so a stored pair always round-trips to the wheel position the user left. For example, an
	 * inverse main type picked with subType 0 is stored as 1 and shown as 0 again next time.
	 */
	private SkyWheelSortingPickerDialog.OnSortSetListener SortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener()
	{
		@Override
		public void onSortSet(SkyWheelSortingPicker view, int mainType, int subType)
		{
			mGlobal.getSettingDB().setProperty_FavSortingOption1(mainType);
			// inverse subtypes are stored with the opposite value
			if (SkyWheelSortingPickerHelper.isInverseSortSubtype(mainType))
			{
				if (subType == 0)
				{
					mGlobal.getSettingDB().setProperty_FavSortingOption2(1);
				}
				else
				{
					mGlobal.getSettingDB().setProperty_FavSortingOption2(0);
				}
			}
			else
			{
				mGlobal.getSettingDB().setProperty_FavSortingOption2(subType);
			}
			// sortFavoritesList reads the options back from the DB, so it must run after the
			// setters above.
			sortFavoritesList();
			// Only the adapter of the view on screen is notified; changeViewMode notifies the
			// other one when the user switches.
			if (mViewMode == 1)
			{
				if (mFavoritesListAdapter != null)
					mFavoritesListAdapter.notifyDataSetChanged();
			}
			else if (mFavoritesGridAdapter != null)
			{
				mFavoritesGridAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Order matters here: mGlobal and mDB must exist before the list is loaded and sorted. The
		// list must be filled before the adapters are built on it, and initListView creates
		// mModeCallbackFavo, which initGridView then attaches to the grid.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_view);
		Configuration config = getResources().getConfiguration();
		mOrientation = config.orientation;
		mCurrentMode = MAIN_MODE;
		mGlobal = (Global)getApplicationContext();
		mDB = mGlobal.getSettingDB();
		initActionBar();
		initFavoList();
		sortFavoritesList();
		mTvEmpty = (TextView) findViewById(R.id.empty_favorites);
		mTvEmpty2 = (TextView) findViewById(R.id.empty_favorites_2);
		mIvEmpty = (ImageView) findViewById(R.id.empty_favorites_img);
		checkBox = (CheckBox) findViewById(R.id.check_box);
		// Loads the stored view option into mViewMode before the visibility choice below.
		getViewmode();
		mMenuActor = new OptionMenuActor(FavoritesView.this);
		setListAdapter();
		setGridAdapter();
		initListView();
		initGridView();
		// With favorites present the empty-state views are hidden and only the list or grid is
		// shown; with none, empty views are registered so each AdapterView shows them in place of
		// its content.
		if (mFileList.size() > 0)
		{
			mTvEmpty.setVisibility(View.GONE);
			mTvEmpty2.setVisibility(View.GONE);
			mIvEmpty.setVisibility(View.GONE);
			if(mViewMode == MAIN_MODE)
			{
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
			else
			{
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			}
		}
		else
		{
			if(mViewMode == MAIN_MODE)
			{
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
				mListview.setEmptyView (mTvEmpty);
				mListview.setEmptyView(mTvEmpty2);
				mGridview.setEmptyView (mIvEmpty);		
			}
			else
			{
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
				mListview.setEmptyView (mTvEmpty);
				mListview.setEmptyView(mTvEmpty2);
				mGridview.setEmptyView (mIvEmpty);
			}
		}
		// Only the string is kept here; the selection itself is rebuilt once an action mode is
		// created.
		if(savedInstanceState != null)
		{
			mBundleSelected = savedInstanceState.getString(BUNDLE_SELECTED);	
		}
	}

	@Override
	protected void onDestroy() 
	{
		// Lets the menu actor release what it holds before the activity goes away.
		if(mMenuActor!=null)
		{
			mMenuActor.doDestroy();
			mMenuActor = null;
		}
		if(mListview != null)
			mListview = null;
		if(mTvEmpty != null)
			mTvEmpty = null;
		if(mTvEmpty2 != null)
			mTvEmpty2 = null;
		if(mIvEmpty != null)
			mIvEmpty = null;
		if (mFileList != null)
		{
			mFileList.clear();
			mFileList = null;
		}
		if (mSelectedList != null)
		{
			mSelectedList.clear();
			mSelectedList = null;
		}
		// Adapters are recycled before the window's views are walked by RecycleUtils below.
		if (mFavoritesListAdapter != null)
		{
			mFavoritesListAdapter.recycle();
			mFavoritesListAdapter = null;
		}
		if (mFavoritesGridAdapter != null)
		{
			mFavoritesGridAdapter.recycle();
			mFavoritesGridAdapter = null;
		}
		if (mDB != null)
			mDB = null;
		if (mGlobal != null)
			mGlobal = null;
		if (mActionBar != null)
			mActionBar = null;
		if (menu != null)
			menu = null;
		if (sortDialog != null)
			sortDialog = null;
		if (dialogView != null)
			dialogView = null;
		if (valueAdapter != null)
			valueAdapter = null;
		if (mModeCallbackFavo != null)
			mModeCallbackFavo = null;
		if (checkBox != null)
			checkBox = null;
		if (mCheckedStates != null)
			mCheckedStates = null;
		if(mBundleSelected != null)
			mBundleSelected = null;
		if (mToastNoti != null)
			mToastNoti = null;
		// Dismisses an open rename dialog so it does not remain attached to the finished activity.
		if (mRenameDlg != null)
		{
			mRenameDlg.dismiss();
			mRenameDlg = null;
		}
		Window window = getWindow();
		if(window != null)
		{
			RecycleUtils.recursiveRecycle(window.getDecorView());
		}
		System.gc();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the selection as positions in mFileList, matched by absolute path. For example, if
		// the first and third favorites are selected, "0;2;" is stored. onCreate reloads and
		// re-sorts the list with the stored options, so these positions name the same folders as
		// long as the stored list and options are unchanged.
		if(mCurrentMode == MULTI_MODE && mSelectedList.size() > 0){
		StringBuffer sb = new StringBuffer();
		for ( int i = 0 ; i < mSelectedList.size() ; i++ ) {

			final FileItem fi = mSelectedList.get(i);

			for ( int j = 0; j < mFileList.size(); j++ ) {

				if(fi.getFile().getAbsolutePath().equals(mFileList.get(j).getFile().getAbsolutePath())){
					sb.append(j).append(";");
				}
			}
		}
		
		outState.putString(BUNDLE_SELECTED, sb.toString());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Completion reports from OptionMenuActor are accepted and ignored.
	 */
	@Override
	public void complete(int asyncType, File target, boolean isComplete){
		
		
	}
	@Override
	protected void setListAdapter()
	{
		// A fresh check-state map is created with each list adapter, so rebuilding the adapter
		// also clears all check marks.
		mFavoritesListAdapter = new ListAdapter(FavoritesView.this, R.layout.list_item_main, mFileList);
		mCheckedStates= new SparseBooleanArray();
        mFavoritesListAdapter.setMultiCheckStates(mCheckedStates);
	}
	
	@Override
	protected void setGridAdapter()
	{
		// The grid adapter gets no check-state map, so check marks are drawn only from the list
		// adapter's map.
		mFavoritesGridAdapter = new GridAdapter(FavoritesView.this, R.layout.grid_item_main, mFileList);
	}
	
	/**
	 * True from onCreateActionMode until onDestroyActionMode.
	 */
	public boolean isMultiMode()
	{
		if (mCurrentMode == MULTI_MODE)
			return true;
		else
			return false;
	}
	
	private void initActionBar()
	{
		mActionBar = getActionBar();
		mActionBar.setTitle(R.string.favorites);
		mActionBar.setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Rebuilds the favorites from the stored path list, unsorted; callers sort afterwards. An
	 * existing list is cleared rather than replaced, so the same object that was handed to the
	 * adapters is the one refilled. Stored paths are taken as they are, with no check that they
	 * still exist.
	 */
	private void initFavoList()
	{
		ArrayList<String> list = mDB.getProperty_Favoritelist();
		if (mFileList == null)
			mFileList = new ArrayList<FileItem>();
		else
			mFileList.clear();
		for (String path : list)
		{
			FileItem item = new FileItem(new File(path));
			item.setFavoritesDir(true);
			mFileList.add(item);
		}
	}
	
	/**
	 * Modal multiple choice makes a long press start an action mode driven by mModeCallbackFavo,
	 * which is created here and reused by the grid.
	 */
	private void initListView()
	{
		mModeCallbackFavo = new ModeCallbackFavorites();
		mButtonsKeyListener = new ButtonsKeyListener();
		mListview = (CustomListView) findViewById(R.id.listview_favorites);
		mListview.setAdapter(mFavoritesListAdapter);
		mListview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListview.setMultiChoiceModeListener(mModeCallbackFavo);
		mListview.setOnItemClickListener(this);
		mListview.setOnKeyListener(mButtonsKeyListener);
	}

	public void initGridView()
	{
		// A second listener instance replaces the field; both instances read the same activity
		// fields, so the list and the grid behave alike.
		mButtonsKeyListener = new ButtonsKeyListener();
		mGridview = (GridView) findViewById(R.id.gridview_favorites);
		mGridview.setAdapter(mFavoritesGridAdapter);
		mGridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGridview.setMultiChoiceModeListener(mModeCallbackFavo);
		mGridview.setOnItemClickListener(this);
		mGridview.setOnKeyListener(mButtonsKeyListener);
	}

	/**
	 * Switches between the empty state and whichever view mViewMode selects. Callers use it after
	 * the list has grown or shrunk.
	 */
	private void updateView()
	{
		if (mFileList.size() > 0)
		{
			mTvEmpty.setVisibility(View.GONE);
			mTvEmpty2.setVisibility(View.GONE);
			mIvEmpty.setVisibility(View.GONE);
			if(mViewMode == 1)
			{
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
			}
			else
			{
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mTvEmpty.setVisibility(View.VISIBLE);
			mTvEmpty2.setVisibility(View.VISIBLE);
			mIvEmpty.setVisibility(View.VISIBLE);
		mListview.setVisibility(View.INVISIBLE);
		mGridview.setVisibility(View.INVISIBLE);
			
		}
	}

	/**
	 * When the stored main option is 3, the list is sorted by name. Otherwise getFavSortTypeIndex
	 * must yield SORT_NAME or SORT_MODIFIED_DATE, because StringSort.sort throws for any other
	 * value.
	 */
	private void sortFavoritesList()
	{
		if (mDB.getProperty_FavSortingOption1() == 3)
			StringSort.sort(mFileList, mDB.isFavAscendingSort(),StringSort.SORT_NAME);
		else
			StringSort.sort(mFileList, mDB.isFavAscendingSort(),mDB.getFavSortTypeIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps a reference to the menu; the three items below always go to the overflow menu.
		this.menu = menu;
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorites_action_menu, menu);
		menu.findItem(R.id.favor_view_options).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.findItem(R.id.favor_capacity).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.findItem(R.id.favor_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case falls through to the superclass call at the end, so the item is also reported
		// as handled there.
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.favor_add:
			gotoMultiFolderChooser();
			break;
		case R.id.favor_view_options:
			displayViewOptionDialog();
			break;
		case R.id.favor_sort:
			// Maps the stored options back to wheel positions before opening the picker, the
			// reverse of the mapping in SortPickerListener.
			int sortOpion1 = mGlobal.getSettingDB().getProperty_FavSortingOption1();
			int sortOpion2 = mGlobal.getSettingDB().getProperty_FavSortingOption2();
			
			if( SkyWheelSortingPickerHelper.isInverseSortSubtype(sortOpion1) )
			{
				if( sortOpion2 == 0 )
				{
					sortOpion2 = 1;
				}
				else
				{
					sortOpion2 = 0;
				}
			}
			
			m_sortDlg = new SkyWheelSortingPickerDialog(FavoritesView.this, SortPickerListener, sortOpion1, sortOpion2, 1);
			m_sortDlg.show();
			break;
		case R.id.favor_capacity:
			Intent iCatacity = new Intent(FavoritesView.this,CapacityView.class);
			startActivity(iCatacity);
			break;
		case R.id.favor_settings:
			Intent iSetting = new Intent(FavoritesView.this,SettingView.class);
			startActivityForResult(iSetting, REQ_SETTING);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by CustomCheckBox rows, whose index is the row position. The state is recorded first,
	 * and the list is told only when its own state differs; an equal call would report the same
	 * change back through onItemCheckedStateChanged for nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		CustomCheckBox customCheckBox = (CustomCheckBox) buttonView;
		mCheckedStates.put(customCheckBox.getIndex(), isChecked);
		if (mListview.isItemChecked(customCheckBox.getIndex()) != isChecked)
			mListview.setItemChecked(customCheckBox.getIndex(), isChecked);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For REQ_MULTIFOLDERCHOOSER, only a successful result carries the "file_path" list.
		// REQ_SETTING is handled on any result code and reloads the favorites and view option from
		// the DB, then re-applies view mode, order and visibility.
		switch(requestCode)
		{
		case REQ_MULTIFOLDERCHOOSER:
			if (resultCode == Activity.RESULT_OK)
			{
				ArrayList<String> list = data.getStringArrayListExtra("file_path");
				// addFavoritesProc saves the list before this sort, so the stored order may be
				// unsorted; onCreate sorts on every load anyway.
				addFavoritesProc(list);
				sortFavoritesList();
				updateView();
			}
			break;
		case REQ_SETTING:
			initFavoList();
			getViewmode();
			changeViewMode(mViewMode);
			sortFavoritesList();
			updateView();
			if(mViewMode == 1){
				mFavoritesListAdapter.notifyDataSetChanged();
			}else{
				mFavoritesGridAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	private void gotoMultiFolderChooser()
	{
		Intent intent = new Intent(FavoritesView.this, MultiFolderChooser.class);
		startActivityForResult(intent, REQ_MULTIFOLDERCHOOSER);
	}

	/**
	 * Appends each chosen path that is not already a favorite, comparing absolute path strings
	 * exactly. The inner loop ends with i equal to the list size only when no match was found. For
	 * example, with /a and /b present and /b, /c, /c chosen, only /c is added and the toast
	 * reports 1.
	 */
	private void addFavoritesProc(ArrayList<String> list)
	{
		int count = 0;
		for (String favoPath : list)
		{
			int i = 0;
			for (i = 0; i < mFileList.size(); i++)
			{
				if (favoPath.equals(mFileList.get(i).getFile().getAbsolutePath()))
				{
					break;
				}
			}
			if (i == mFileList.size())
			{
				FileItem item = new FileItem(new File(favoPath));
				item.setFavoritesDir(true);
				mFileList.add(item);
				count++;
			}
		}
		saveFavoriteList();
		if(mViewMode == 1){
		mFavoritesListAdapter.notifyDataSetChanged();
		}else{
			mFavoritesGridAdapter.notifyDataSetChanged();
		}
		Toast.makeText(FavoritesView.this, String.format(getString(R.string.n_folder_favorites), count), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes all paths in the current order of mFileList, replacing the stored list.
	 */
	private void saveFavoriteList()
	{
		ArrayList<String> pathList = new ArrayList<String>();
		for (FileItem item : mFileList)
		{
			pathList.add(item.getFile().getAbsolutePath());
		}
		mDB.setProperty_Favoritelist(pathList);	
	}
	
	/**
	 * The item index equals the mViewMode value (0 icon grid, 1 list), so the current mode is
	 * preselected and "which" can be passed straight to changeViewMode.
	 */
	private void displayViewOptionDialog()
	{
		String[] items = { getString(R.string.icon_view), getString(R.string.list_view) };
		new AlertDialog.Builder(this).setTitle(R.string.view_options).setSingleChoiceItems(items, mViewMode, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				changeViewMode(which);
				if(mViewMode == MAIN_MODE)
				{
					mGlobal.getSettingDB().setProperty_FavViewOption(0);
				}
				else if(mViewMode == 1)
				{
					mGlobal.getSettingDB().setProperty_FavViewOption(1);
				}
			}
		}).show();
	}

	/**
	 * With an empty list both views are hidden here, and the empty-state views are left as they
	 * are; updateView is the method that shows them.
	 */
	private void changeViewMode(int viewMode)
	{
		mViewMode = viewMode;
		setViewMode(mViewMode);
		if (mFileList.size() != 0)
		{
			mTvEmpty.setVisibility(View.INVISIBLE);
			mTvEmpty2.setVisibility(View.INVISIBLE);
			mIvEmpty.setVisibility(View.INVISIBLE);
			if (mViewMode == 1)
			{
				mListview.setVisibility(View.VISIBLE);
				mGridview.setVisibility(View.GONE);
				mFavoritesListAdapter.notifyDataSetChanged();
			}
			else
			{
				mListview.setVisibility(View.GONE);
				mGridview.setVisibility(View.VISIBLE);
				mFavoritesGridAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			mListview.setVisibility(View.GONE);
			mGridview.setVisibility(View.GONE);
		}
	}
	/**
	 * A stored value other than 0 or 1 leaves mViewMode at its current value, which, being static,
	 * may come from an earlier instance.
	 */
	private void getViewmode(){
		
		int mViewOption = mGlobal.getSettingDB().getProperty_FavViewOption();
		if(mViewOption == 0){
			mViewMode=0;
		} else if(mViewOption == 1){
			mViewMode = 1;
		}
		setViewMode(mViewMode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// This callback runs only for configuration changes the activity handles itself. Outside
		// multi mode the options menu is rebuilt; inside it the action mode is invalidated
		// instead.
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
		if (mCurrentMode == MAIN_MODE)
		{
			invalidateOptionsMenu();
		}
		else if (mCurrentMode == MULTI_MODE)
		{
			mModeCallbackFavo.onConfigurationChanged(mOrientation);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The clicked folder is checked before opening. A missing folder is dropped from the
		// favorites, an unreadable one only shows a toast, and any other is opened in MainView at
		// its path.
		FileItem item = (FileItem) parent.getItemAtPosition(position);
		File file = item.getFile();
		if (!file.exists())
		{
			// The removal uses the clicked position, so it has to happen before the list is
			// re-sorted.
			mFileList.remove(position);
			sortFavoritesList();
			saveFavoriteList();
			displayNotFoundDialog(item.getFileName());
			if(mViewMode == 1){
				mFavoritesListAdapter.notifyDataSetChanged();
				}else{
					mFavoritesGridAdapter.notifyDataSetChanged();
				}
		}
		else if (!file.canRead())
		{
			Toast.makeText(FavoritesView.this, R.string.cannot_read_folder, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent intent = new Intent(FavoritesView.this, MainView.class);
			intent.putExtra("fromFavorites", true);
			intent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH",file.getAbsolutePath());
			startActivity(intent);
		}
	}

	/**
	 * The view is updated only when the dialog is confirmed, so the empty state, if reached,
	 * appears after the message.
	 */
	private void displayNotFoundDialog(String msg)
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.path_not_found)
		.setMessage(String.format(getString(R.string.cannot_find_folder_favorites), msg))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				updateView();
			}
		})
		.show();
	}

	/**
	 * Removes the selected entries from the favorites only; nothing here touches the folders on
	 * disk. Items are removed by object, and the selected items are taken from mFileList itself.
	 * The count is the number of selected items. An empty selection changes nothing and shows no
	 * toast.
	 */
	private void deleteProc()
	{
		int count = 0;
		if(mSelectedList.size() > 0){
			for (FileItem item : mSelectedList)
				{
				mFileList.remove(item);
				count++;
				}
			sortFavoritesList();
			Toast.makeText(FavoritesView.this, String.format(getString(R.string.n_deleted_favorites), count), Toast.LENGTH_SHORT).show();
			saveFavoriteList();
			if(mViewMode == 1){
				mFavoritesListAdapter.notifyDataSetChanged();
				}else{
					mFavoritesGridAdapter.notifyDataSetChanged();
				}
		}
	}

	private class ButtonsKeyListener implements View.OnKeyListener
	{
		// toggles the selected item's check state with enter / d-pad center in multi mode
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// ENTER is read from the event and DPAD_CENTER from the keyCode argument; both
			// branches do the same thing.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				if (event.getAction() == KeyEvent.ACTION_UP && mCurrentMode == MULTI_MODE)
				{
					// A press whose key down happened before multi mode started, for example the
					// press that opened it, does not toggle on release.
					if (mCurrentModeWhenKeyDown == mCurrentMode)
					{
						boolean isChecked = mCheckedStates.get(getView().getSelectedItemPosition());
						getView().setItemChecked(getView().getSelectedItemPosition(), !isChecked);
					}
				}
				else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
				{
					mCurrentModeWhenKeyDown = mCurrentMode;
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
				if (event.getAction() == KeyEvent.ACTION_UP && mCurrentMode == MULTI_MODE)
				{
					if (mCurrentModeWhenKeyDown == mCurrentMode)
					{
						boolean isChecked = mCheckedStates.get(getView().getSelectedItemPosition());
						getView().setItemChecked(getView().getSelectedItemPosition(), !isChecked);
					}
				}
				else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
				{
					mCurrentModeWhenKeyDown = mCurrentMode;
				}
			}
			// Returning false leaves the key to the view's own handling as well.
			return false;
		}
	}
	
	/**
	 * Multi-choice callback shared by the list and grid; it owns the action mode's custom title
	 * with a count and a select-all box.
	 */
	class ModeCallbackFavorites  implements AbsListView.MultiChoiceModeListener {

		private LayoutInflater actioninflater;
		private CheckBox mSelAllChkBox;
		private TextView mTitleText;
		
		/**
		 * Requires an active action mode; it is called only when mCurrentMode is MULTI_MODE.
		 */
		public void onConfigurationChanged(int orientation){
			
			mActionMode.invalidate();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			// Starting multi mode clears any earlier selection and then applies a restored one
			// once. For example, "0;2;" splits into {"0","2"}, marks positions 0 and 2 as checked
			// and 1 as unchecked, and adds items 0 and 2 to mSelectedList. Positions at or beyond
			// the list size are never reached by the loop.
			mCurrentMode = MULTI_MODE;
			mSelectedList.clear();
			if(mBundleSelected != null && mBundleSelected.length() > 0) {
				String[] ids = mBundleSelected.split(";");
				for(int j = 0; j < mFileList.size() ; j++) {
					mCheckedStates.put(j , false);
					for(int i = 0; i < ids.length ; i++) {
					if(Integer.parseInt(ids[i]) == j){
					mCheckedStates.put(j , true);
					mSelectedList.add(mFileList.get(j));
					}
					}
				}
				// The restored marks are drawn through the list adapter, the adapter that shares
				// mCheckedStates.
				mFavoritesListAdapter.notifyDataSetChanged();	
				mBundleSelected = null;
			}
			
			actioninflater = (LayoutInflater) FavoritesView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = actioninflater.inflate(R.layout.multimode_title_layout, (ViewGroup) FavoritesView.this.findViewById(R.id.root_multimode));
			mTitleText = (TextView)layout.findViewById(R.id.multimode_title_text);
			mSelAllChkBox = (CheckBox)layout.findViewById(R.id.multimode_sel_all_chk_box);
			mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
			mode.setCustomView(layout);
			mActionMode = mode;
			return true;
		}

		/**
		 * Checking the box clears the selection and then checks every position. With the action
		 * mode running, each setItemChecked call reports back through onItemCheckedStateChanged,
		 * which refills mSelectedList in list order. Unchecking ends the action mode, and
		 * onDestroyActionMode clears all state.
		 */
		private CompoundButton.OnCheckedChangeListener mSelAllChkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
					
					mSelectedList.clear();
					
					for(int index=0;index < mFileList.size();index++)
					{
						getView().setItemChecked(index, true);
					}
				} else {
					mActionMode.finish();
				}
			}
		};

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resets every piece of selection state, so the next action mode starts empty, and
			// rebuilds the normal options menu.
			mCurrentMode = MAIN_MODE;
			invalidateOptionsMenu();
			mSelectedList.clear();
			mCheckedStates.clear();
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is rebuilt on each prepare; the shortcut action is hidden once more than
			// 100 items are selected.
			menu.clear();
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.favorite_list_select_menu, menu);
			if (mSelectedList.size() > 100)
			{
				menu.findItem(R.id.shortcut).setVisible(false);
			}
			return false;
		}


		@Override
		public boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			switch (item.getItemId())
			{
				// After removal the mode is finished, which clears the selection, and updateView
				// then shows the empty state if nothing is left.
				case R.id.remove_favorite:
					deleteProc();
					mode.finish();
					updateView();
					break;
				case R.id.rename:
					// Rename leaves the action mode open; AsyncRenameFiles finishes it when the
					// rename completes.
					displayRenameDialog();
					break;
				case R.id.details:
					mMenuActor.action(0,mSelectedList);
					break;
				case R.id.shortcut:
					mMenuActor.action(9, mSelectedList);
					// The toast reads the selection size before the list is cleared on the next
					// line.
					Toast.makeText(FavoritesView.this, String.format(getString(R.string.n_folder_shortcuts), mSelectedList.size()), Toast.LENGTH_SHORT).show();
					mSelectedList.clear();
					mode.finish();
					break;
				default:
					break;
			}
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode,
				int position, long id, boolean checked) {
			
			// Keeps mSelectedList free of duplicates and the select-all box in step. For example,
			// with three favorites and two selected, checking the third makes both sizes 3, so the
			// box is checked; unchecking any item clears it. The box's listener is detached around
			// setChecked so that the change does not run the select-all logic. When the count
			// reaches 0 the mode ends.
			if(position >= 0)
			{
				FileItem item=mFileList.get(position);
				if(checked)
				{	
					if(mSelectedList.indexOf(item)<0)
					{
						item.setSelectItem(true);
						mSelectedList.add(item);
					}
					if(mSelectedList.size() == mFileList.size())
					{
						mSelAllChkBox.setOnCheckedChangeListener(null);
						mSelAllChkBox.setChecked(true);
						mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
					}
				} else {
					
					int idx=mSelectedList.indexOf(item);
					if(idx != -1)
					{
						item.setSelectItem(false);
						mSelectedList.remove(idx);
					}
					mSelAllChkBox.setOnCheckedChangeListener(null);
					mSelAllChkBox.setChecked(false);
					mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
				}
				int checkedCount = mSelectedList.size();
				mTitleText.setText(String.format(getString(R.string.n_selected), checkedCount));
				// Recorded in mCheckedStates so the list adapter draws the same state that the
				// view holds.
				mCheckedStates.put(position, checked);
				if(checkedCount==0)
				{
					mode.finish();
				}
			}

		}
	}

	/**
	 * Sorts favorites by name or by modified date, in either direction. Collections.sort is
	 * stable, so items with equal keys keep their previous relative order.
	 */
	public static class StringSort {
		public static final int SORT_NAME = 0;
		public static final int SORT_MODIFIED_DATE = 1;

		private static final Comparator<FileItem> sizeAscSortStr = new Comparator<FileItem>(){ 
			public int compare(FileItem o1, FileItem o2){ 
				Long first =o1.getSize(); 
				Long second=o2.getSize(); 
				return first.compareTo(second); 
			} 
		}; 

		private static final Comparator<FileItem> sizeDescSortStr = new Comparator<FileItem>(){ 
			public int compare(FileItem o1, FileItem o2){ 
				Long first =o1.getSize(); 
				Long second=o2.getSize(); 
				return -first.compareTo(second); 
			} 
		}; 

		/**
		 * Name order ignores case, so "apple" sorts before "Banana"; the descending variant
		 * negates the result.
		 */
		private static final Comparator<FileItem> nameAscSortStr = new Comparator<FileItem>(){ 
			public int compare(FileItem o1, FileItem o2){ 
				return o1.getFileName().compareToIgnoreCase(o2.getFileName()); 
			} 
		}; 

		private static final Comparator<FileItem> nameDescSortStr = new Comparator<FileItem>(){ 
			public int compare(FileItem o1, FileItem o2){ 
				return -o1.getFileName().compareToIgnoreCase(o2.getFileName()); 
			} 
		}; 

		/**
		 * Compares the dates returned by getDate with their own compareTo; the descending variant
		 * negates it.
		 */
		private static final Comparator<FileItem> dateAscSortStr = new Comparator<FileItem>(){ 
			public int compare(FileItem o1, FileItem o2){ 
				return o1.getDate().compareTo(o2.getDate()); 
			} 
		};

		private static final Comparator<FileItem> dateDescSortStr = new Comparator<FileItem>(){ 
			public int compare(FileItem o1, FileItem o2){ 
				return -o1.getDate().compareTo(o2.getDate()); 
			} 
		}; 

		/**
		 * Only SORT_NAME and SORT_MODIFIED_DATE are accepted; any other type throws.
		 */
		public static void sort(List<FileItem> list, boolean isAsc, int sortType) {
			switch (sortType) {
			case SORT_NAME:
				Collections.sort(list, isAsc ? nameAscSortStr : nameDescSortStr);
				break;
			case SORT_MODIFIED_DATE:
				Collections.sort(list, isAsc ? dateAscSortStr : dateDescSortStr);
				break;
			default:
				throw new RuntimeException("cannot reach here in sort() method");
			}
		}
	}
	/**
	 * Builds the rename dialog for the current selection. The field is prefilled with the first
	 * selected folder's name, and the name is checked against that folder's parent directory.
	 * Validation codes -1 to -5 each show their own toast; any other value hides the keyboard,
	 * closes the dialog and starts the rename task with the typed text.
	 */
	private void displayRenameDialog()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rename_dlg, (ViewGroup)findViewById(R.id.root_rename));
		mRenameEditText = (EditText)layout.findViewById(R.id.input_rename);
		mRenameDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.rename)
		.setView(layout)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				mRenameDlg.dismiss();
				mRenameDlg = null;
			}
		})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The trimmed newName appears only in the already-exists message; validation and
				// the rename task receive the text as typed.
				String newName = Global.trimFolderName(mRenameEditText.getText().toString());
				String path = mSelectedList.get(0).getFile().getAbsolutePath();
				// Parent directory of the first selection; for example, "/sdcard/Music" gives
				// "/sdcard".
				String folderName = path.substring(0, path.lastIndexOf('/'));
				int retNameValue = mGlobal.isValidName(folderName, mRenameEditText.getText().toString());
				
				if ( retNameValue == -1 ) {
					Toast.makeText(FavoritesView.this, R.string.input_name, Toast.LENGTH_SHORT).show();
				}
				else if ( retNameValue == -2 ) {
					Toast.makeText(FavoritesView.this, R.string.input_file_name, Toast.LENGTH_SHORT).show();
				}
				else if ( retNameValue == -3 ) {
					Toast.makeText(FavoritesView.this, R.string.cant_start_with_dot, Toast.LENGTH_SHORT).show();
				}
				else if ( retNameValue == -4 ) {
					Toast.makeText(FavoritesView.this, R.string.cant_end_with_dot, Toast.LENGTH_SHORT).show();
				}
				else if ( retNameValue == -5 ) {
					Toast.makeText(FavoritesView.this, String.format(getString(R.string.file_already_exist), newName), Toast.LENGTH_SHORT).show();
				}else {
					hideIME(mRenameEditText.getWindowToken());
					mRenameDlg.dismiss();
					mRenameDlg = null;
					createRenameProgressDlg(mRenameEditText.getText().toString());
				}
			}
		})
		.create();
		
		mRenameDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mRenameDlg.show();
		
		// The button is fetched after show(), because AlertDialog creates its buttons when it is
		// first shown.
		mRenamePositiveBtn = mRenameDlg.getButton(AlertDialog.BUTTON_POSITIVE);
		// The watcher is attached before the text is set, so the prefilled name enables the OK
		// button at once.
		mRenameEditText.addTextChangedListener(renameWatcher);
		// The prefilled text is the last path segment; for example, "/sdcard/Music" gives "Music",
		// with the cursor placed at its end.
		mRenameEditText.setText(mSelectedList.get(0).getFile().getAbsolutePath().substring(mSelectedList.get(0).getFile().getAbsolutePath().lastIndexOf("/")+1));
		mRenameEditText.setSelection(mRenameEditText.length());
		
		Handler handler = new Handler();
		// Asks for the soft keyboard after a 500 ms delay, and only if the field still exists by
		// then.
		handler.postDelayed(new Runnable() 
		{ 	
			@Override
			public void run() {
				if(mRenameEditText != null)
				{
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if(mgr != null)
					{
						mgr.showSoftInput(mRenameEditText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
				
			} 
		}, 500);
		// TextView applies input filters when setText is called, so installing them after the
		// prefill leaves the initial name unfiltered; later edits pass through them.
		mRenameEditText.setFilters(new InputFilter[]{
				mGlobal.getFileManager().fileNameFilter,
				mGlobal.getFileManager().fileNameFilterLineBreak,
				new FileNameFilter(FavoritesView.this) });
		mRenameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if ( hasFocus )
				{
					mRenameDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Keeps the OK button enabled only while the field is non-empty, and rejects emoji by
	 * restoring the text from before the edit. The restoring setText runs these callbacks again.
	 * One toast instance is reused, so repeated emoji input refreshes a single notice.
	 */
	TextWatcher renameWatcher = new TextWatcher() 
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (mRenameEditText.getText().length() > 0)
			{
				mRenamePositiveBtn.setEnabled(true);
			}
			else
			{
				mRenamePositiveBtn.setEnabled(false);
			}
		}
		
		@Override
		public void beforeTextChanged( CharSequence s, int start, int count,int after)
		{
			mDummyString = s.toString();
		}
		
		@Override
		public void afterTextChanged(Editable s) 
		{
			if (Global.hasEmoji(s ))
			{
				mRenameEditText.setText(mDummyString);
				mRenameEditText.setSelection(mRenameEditText.length());
				int length = mRenameEditText.getText().length();
				if (mToastNoti == null)
				{
					mToastNoti = Toast.makeText(FavoritesView.this, R.string.file_name_emoji, Toast.LENGTH_SHORT);
				}
				if (mToastNoti != null)
				{
					mToastNoti.setText(R.string.file_name_emoji);
					mToastNoti.show();
				}
			}
		}
	};
	
	/**
	 * Closes the soft keyboard for the window that owns the given token.
	 */
	private void hideIME(IBinder mToken)
	{	
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mToken, 0);
	}
	
	/**
	 * Renames each selected folder to one new name in the background, with a "(n)" suffix where
	 * the name is taken. Each success is reported to the UI thread with the old and new path. The
	 * result is 0 on success, -1 when renameTarget fails, and 1 when the suffix counter reaches
	 * Integer.MAX_VALUE.
	 */
	public class AsyncRenameFiles extends AsyncTask<String, Bundle, Integer> {
		
		final int RETURN_FAIL = -1;
		final int RETURN_SUCCESS = 0;
		final int RETURN_EXIST = 1;

		private int mFileNum;
		private int mTotlaFileNum;
		private int mRenameCount;
		private int mRenamedNum;
		private ProgressBar mProgressBar;
		private TextView tvRenameTo;
		private TextView tvFileName;
		private TextView tvRenamePercent;
		private TextView tvRenameCouont;
		private String mNewFileName;
		private String mOldFileName;
		private String mFileName;

		public AsyncRenameFiles( int fileNum, int totalFileNum, ProgressBar progressBar, TextView rename_to ,TextView file_name,TextView text_percent,TextView text_count ) {

			mFileNum = fileNum;
			mTotlaFileNum = totalFileNum;
			mRenameCount = 0;
			mRenamedNum = 0;
			mProgressBar = progressBar;
			tvRenameTo = rename_to;
			tvFileName = file_name;
			tvRenamePercent = text_percent;
			tvRenameCouont = text_count;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Runs on the UI thread instead of onPostExecute once the task is cancelled; it drops the
		 * shared task reference and closes the progress dialog.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			mAsyncRenameFiles = null;
			if ( progress_dlg != null )
				progress_dlg.dismiss();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			if(mSelectedList.size() > 0){
			
				// The same base name is used for every selected folder. For example, two selected
				// folders in one parent renamed to "X" become "X" and then "X(1)", because the
				// first rename already occupies "X".
				mFileName = OptionMenuActor.trimFolderName(params[0]);
												
				for ( FileItem f : mSelectedList ) {
					String path = f.getFile().getAbsolutePath();
	
					// Cancellation is checked once per folder, before its rename starts.
					if ( isCancelled() )
						break;
					
					// appends "(n)" until the name is free in the same folder
					for ( int i = 0 ;; i++ ) {
						
						String postStr = "";
						
						if ( i == 0 )
							postStr = "";
						else
							postStr = String.format("(%d)",i);

						// Stops before the counter can overflow and reports it as result 1.
						if ( i == Integer.MAX_VALUE ) {
							return 1;
						}

						// The prefix keeps the trailing slash, so the candidate is parent + "/" +
						// name + suffix.
						if ( !(new File( path.substring(0, path.lastIndexOf("/")+1) + mFileName + postStr )).exists() ) {
							mNewFileName = mFileName + postStr;
							mOldFileName = f.getFileName();
							// A return of 0 is treated as success; any other value aborts the
							// whole task, and later selected folders are not renamed.
							if(mGlobal.getFileManager().renameTarget(f.getFile(), mNewFileName ) == 0 ) {
							
								// onProgressUpdate replaces the renamed item at the same index
								// with a FileItem for the new path, since the old one still
								// points at the former path; order is restored by the sort in
								// onPostExecute.
								mRenameCount++;
								plusTotalRenamedNum();
								Bundle bundle = new Bundle();
								bundle.putString("old_path", path);
								bundle.putString("new_path", path.substring(0, path.lastIndexOf("/")+1) + mNewFileName);
								publishProgress(bundle);
								break;
							}
							else {
								return -1;
							}
						}
					}
				}
			}
			return RETURN_SUCCESS;
		}
		
		public void plusTotalRenamedNum(){
			mRenamedNum++;
		}
		
		/**
		 * Runs on the UI thread, so mFileList is changed here rather than in doInBackground. The
		 * labels show the latest names, and the percent uses integer math; for example, 1 of 3
		 * renamed gives 33%.
		 */
		@Override
		protected void onProgressUpdate(Bundle... progress) {
			super.onProgressUpdate(progress);
			if (progress.length > 0 && progress[0].containsKey("old_path")) {
				String oldPath = progress[0].getString("old_path");
				for (int i = 0; i < mFileList.size(); i++) {
					if (oldPath.equals(mFileList.get(i).getFile().getAbsolutePath())) {
						FileItem item = new FileItem(new File(progress[0].getString("new_path")));
						item.setFavoritesDir(true);
						mFileList.set(i, item);
						break;
					}
				}
			}
			
			tvRenameTo.setText(getResources().getString(R.string.popup_rename_to) + mNewFileName);
			tvFileName.setText(getResources().getString(R.string.popup_file) + mOldFileName);
			final int count = mRenameCount;
			final int progressValue = mTotlaFileNum != 0 ? mRenamedNum * 100 / mTotlaFileNum : 0;			
			tvRenameCouont.setText(String.format("%d", count) + "/"+ mFileNum);			
			tvRenamePercent.setText(progressValue+"%");
			
			if ( mTotlaFileNum != 0 )
				mProgressBar.setProgress(progressValue);
			else
				mProgressBar.setProgress(0);
		}
		
		/**
		 * Runs on the UI thread after a normal finish; result codes 1 and -1 show their error
		 * toasts, and anything else shows the renamed count. The list is then re-sorted, redrawn
		 * and saved, and the action mode is finished, which clears the selection.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progress_dlg.dismiss();	
			if(result == 1){
				Toast.makeText(FavoritesView.this, String.format(getString(R.string.file_already_exist), mFileName ), Toast.LENGTH_SHORT).show();
			} else if(result == -1){
				Toast.makeText(FavoritesView.this, String.format(getString(R.string.file_name_error), mFileName ), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FavoritesView.this, String.format(getString(R.string.n_renamed), mRenameCount ), Toast.LENGTH_SHORT).show();
			}
			mRenameCount = 0;
			sortFavoritesList();
			if(mViewMode == 1) {
			mFavoritesListAdapter.notifyDataSetChanged();
			}else{
				mFavoritesGridAdapter.notifyDataSetChanged();
			}
			saveFavoriteList();
			
			
			if (mActionMode != null)
				mActionMode.finish();
		}
	};

	/**
	 * Reuses the paste progress layout with its type line hidden. The task is created before the
	 * dialog so that both the cancel button and the dismiss listener can reach it. Any dismissal
	 * cancels the task, and touches outside the dialog do not dismiss it. The task starts only
	 * after the dialog is showing.
	 */
	private void createRenameProgressDlg(String newName ) {

		// Each selected folder is renamed once, so the percent goes over the selection.
		int totlaFileNum = mSelectedList.size();
		
		View layout = LayoutInflater.from(this).inflate(R.layout.paste_dlg, null);
		TextView text_to = (TextView) layout.findViewById(R.id.paste_dlg_text_to);
		TextView text_name = (TextView) layout.findViewById(R.id.paste_dlg_text_name);
		TextView text_type = (TextView) layout.findViewById(R.id.paste_dlg_text_type);
		TextView text_percent = (TextView) layout.findViewById(R.id.paste_dlg_text_percent);
		TextView text_count = (TextView) layout.findViewById(R.id.paste_dlg_text_count);
		ProgressBar progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg);
		text_type.setVisibility(android.view.View.GONE);

		// The selection size is passed twice: as the count shown in the "n/total" label and as the
		// divisor for the percent.
		mAsyncRenameFiles = new AsyncRenameFiles( mSelectedList.size(), totlaFileNum, progressbar,text_to,text_name,text_percent,text_count);
		
		String dlgTitle =  getString(R.string.rename);
		progress_dlg = new AlertDialog.Builder(this)
		.setTitle(dlgTitle)
		.setView(layout)
		.setCancelable(true)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton ) {
                    // cancel(true) also interrupts the worker thread; doInBackground checks
                    // isCancelled only between folders.
                    if ( mAsyncRenameFiles != null )
                    	mAsyncRenameFiles.cancel(true);
              }
        })
		.create();
		  
		progress_dlg.setCanceledOnTouchOutside(false);
		progress_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mAsyncRenameFiles != null)
				{
					mAsyncRenameFiles.cancel(true);
				}
			}
		});
		progress_dlg.show();
		mAsyncRenameFiles.execute(newName);
	}
}
