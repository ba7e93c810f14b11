/*
 * Runs a file search screen whose search is driven by SearchHandler, which fills the inherited
 * mFileList and signals mSearchListUpdateHandler so the list or grid adapter redraws. Intent
 * extras choose the start directory or a file collection, the first category and the view mode.
 * Action bar list navigation changes the category filter, and its custom item opens
 * SearchCustomActivity for a result that sets a custom filter and query. A modal multi-choice mode
 * in ModeCallback keeps mSelectedList and mCheckedStates in step, sends actions to mMenuActor, and
 * complete() ends the mode and searches again when a task finishes.
 */
package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.hc.filemanager.search.engine.CopyManager;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.SearchHandler;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.search.view.ExtManager;
import com.almero.hc.filemanager.search.view.FileSearchView;
import com.almero.hc.filemanager.search.view.SearchCustomActivity;
import com.almero.hc.filemanager.view.CustomCheckBox;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.ScrollTextView;
import com.almero.hc.filemanager.view.adapter.GridAdapter;
import com.almero.hc.filemanager.view.adapter.ListAdapter;
import com.almero.hc.filemanager.view.adapter.ViewTitleSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSearchActivity extends FileBrowserActivity implements OptionMenuActor.CompleteTaskListener {

	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_VIEW_MODE = "view_mode";
	public static final String EXTRA_COLLECTION_FILE_LIST = "collection_file_list";
	public static final String EXTRA_ENABLE_CHANGE_CATEGORY = "enable_change_category";
	public static final String EXTRA_COLLECTION = "collection";
	public static final String EXTRA_CATEGORY = "category";
	/**
	 * Request code for MainView; no result handling for it is shown here.
	 */
	public static final int MAINVIEW_ACTIVITY_REQUEST_CODE = 1;
	/**
	 * Request code matched in onActivityResult to take the custom search result.
	 */
	public static final int SEARCHCUSTOM_ACTIVITY_REQUEST_CODE = 2;

	/**
	 * Navigation index from EXTRA_CATEGORY; initActionBar selects it before the requested
	 * position.
	 */
	private int mSearchCategory;
	/**
	 * Zero means a directory search; any other value loads a collection list and picks the fixed
	 * title in setTitleText.
	 */
	private int mSearchCollection;
	/**
	 * Directory to search; when null, refreshPath labels the path from mSpinnerItem instead.
	 */
	private String mPathText;
	/**
	 * 1 shows the list view, any other value shows the grid; the default is 1.
	 */
	private int mViewMode;
	/**
	 * False hides the path bar and shows a fixed title instead of the category list.
	 */
	private boolean mEnableChangeCategory;
	
	private ArrayList<String> mActionList;
	private ActionBar mActionBar;
	private ActionMode mActionMode;
	private ModeCallback mModeCallback;
	private ViewTitleSpinnerAdapter mTitleSpinnerAdapter;
	/**
	 * Per-position check states read by ListAdapter; only setListAdapter creates it, so it stays
	 * null in grid mode, hence the null checks.
	 */
	private SparseBooleanArray mCheckedStates;

	/**
	 * Null unless mSearchCollection is nonzero.
	 */
	private ArrayList<FileItem> mCollectionFileList;
	private ArrayList<String> mSearchCategoryList;
	private SearchHandler mSearchHandler;
	private FileSearchView mSearchView;

	/**
	 * True from onCreateActionMode until onDestroyActionMode.
	 */
	private boolean mIsMultiMode;
	/**
	 * Blocks a second share action until complete reports task 6.
	 */
	private boolean mIsActiveShare;
	private Global mGlobal;

	private ScrollTextView mPathView;
	/**
	 * Storage index from the custom search result, one of the SPINNER_ITEM values.
	 */
	private int mSpinnerItem;
	private boolean mGotoCustomSearchActivity;
	/**
	 * Last non-custom navigation item, reselected when the custom search is cancelled.
	 */
	private int mPreviousSelectedIndex;
	
	/**
	 * Item clicks are ignored while this is true.
	 */
	private boolean mIsPauseState;
	
	/**
	 * Type codes for gotoFileBrowser; ZIP, UNZIP and FOLDER all pass a target path.
	 */
	private interface GoToBrowserType {
		int GOTO_COPY = 0;
		int GOTO_ZIP = 1;
		int GOTO_UNZIP = 2;
		int GOTO_FOLDER = 3;
	};
	
	/**
	 * Navigation positions; they follow the order in which initSearchCategory adds the labels.
	 */
	public interface SearchOptionCategory {
		int ALL_CATEGORY = 0;
		int IMAGE_CATEGORY = 1;
		int AUDIO_CATEGORY = 2;
		int VIDEO_CATEGORY = 3;
		int DOC_CATEGORY = 4;
		int CUSTOM_CATEGORY = 5;
	};
	
	public static final int SPINNER_ITEM_ALL_DIRECTORIES = 0;
	public static final int SPINNER_ITEM_INTERNAL_MEMORY = 1;
	public static final int SPINNER_ITEM_MICRO_SD = 2;
	public static final int SPINNER_ITEM_OTG_STORAGE = 3;

	/**
	 * Extra keys read from the SearchCustomActivity result.
	 */
	public static final String EXTRA_SEARCH_CUSTOM_VALUE_NAME = "nameContainEdit";
	public static final String EXTRA_SEARCH_CUSTOM_VALUE_TYPE = "fileTypeEdit";
	public static final String EXTRA_SEARCH_CUSTOM_VALUE_RECURSIVE = "isRecursive";

	/**
	 * Order matters: the search handler is built in initSearchOption before initActionBar, whose
	 * navigation listener calls it, and before initView hands it to the search view; refreshPath
	 * needs mPathView from initView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_view);

		mGlobal = (Global) getApplicationContext();

		initMenuActor();

		initSearchOption();

		initActionBar(mSearchCategory);

		initView();

		initViewMode();

		refreshPath();
	}

	@Override
	protected void onResume() {
		mIsPauseState = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		mIsPauseState = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mMenuActor != null) {
			mMenuActor.doDestroy();
			mMenuActor = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SEARCHCUSTOM_ACTIVITY_REQUEST_CODE) {
			// On a result the flag is set before initActionBar, which reselects a navigation item
			// and so calls mTitleNavigationListener. With the flag set, the custom item does not
			// reopen SearchCustomActivity, and other items skip research. Only a selection of the
			// custom item clears the flag, so it is left unset on cancel: the restored item then
			// searches again with its own filter.
			if (resultCode == RESULT_OK) {
				mGotoCustomSearchActivity = true;
				// call custom search
				initActionBar(SearchOptionCategory.CUSTOM_CATEGORY);
				searchCustomValue(data);
			} else {
				// not call custom search
				initActionBar(mPreviousSelectedIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean isMultiMode() {
		return mIsMultiMode;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Row checkbox handler: the per-row state is stored first, and the list is told only when
		// its own checked state differs, so the two stay in step without a redundant update.
		CustomCheckBox checkboxView = (CustomCheckBox) buttonView;
		mCheckedStates.put(checkboxView.getIndex(), isChecked);
		if (mListview.isItemChecked(checkboxView.getIndex()) != isChecked) {
			mListview.setItemChecked(checkboxView.getIndex(), isChecked);
		}
	}
	/*
	 * Private
	 */
	private void initSearchHandler() {
		mSearchHandler = new SearchHandler(mGlobal, this,
		                                   mCollectionFileList,
		                                   mFileList,
		                                   mSearchListUpdateHandler,
		                                   new ExtManager(getResources()));
	}

	private void initSearchCategory() {
		// Labels are added in SearchOptionCategory order, so position 5 is the custom item.
		mSearchCategoryList = new ArrayList<String>();
		mSearchCategoryList.add(getString(R.string.all_items));
		mSearchCategoryList.add(getString(R.string.images));
		mSearchCategoryList.add(getString(R.string.music));
		mSearchCategoryList.add(getString(R.string.movies));
		mSearchCategoryList.add(getString(R.string.documents));
		mSearchCategoryList.add(getString(R.string.customize));
	}

	private void initSearchOption() {
		// Defaults when an extra is missing: category 0, no collection, view mode 1, category
		// change enabled.
		Intent intent = getIntent();
		mPathText = intent.getStringExtra(EXTRA_PATH);
		mSearchCategory = intent.getIntExtra(EXTRA_CATEGORY, 0);
		mSearchCollection = intent.getIntExtra(EXTRA_COLLECTION, 0);
		mViewMode = intent.getIntExtra(EXTRA_VIEW_MODE, 1);
		mEnableChangeCategory = intent.getBooleanExtra(EXTRA_ENABLE_CHANGE_CATEGORY, true);
		// initCollectionFileList replaces the list read here with a new list or null before the
		// handler is built with it.
		mCollectionFileList = intent.getParcelableArrayListExtra(EXTRA_COLLECTION_FILE_LIST);
		initCollectionFileList();
		initSearchHandler();
		mSearchHandler.setSearchDirPath(mPathText);
		mSearchHandler.setColletionMode(mSearchCollection);
	}

	private void initCollectionFileList() {
		// For example, collection 1 gives a fresh list filled from refreshCollectionFileList(1);
		// collection 0 gives null so the handler searches mPathText.
		if (mSearchCollection != 0) {
			mCollectionFileList = new ArrayList<FileItem>();
			mCollectionFileList.addAll(mGlobal.getFileManager().refreshCollectionFileList(
			        mSearchCollection));
		} else {
			mCollectionFileList = null;
		}
	}

	private void initActionBar(int position) {
		// The adapter is rebuilt on every call, including after each custom search result.
		initTitleSpinnerAdapter();
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(false);
		if (mEnableChangeCategory) {
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(mTitleSpinnerAdapter, mTitleNavigationListener);
			// The start category is selected first and then the requested position; when they
			// differ, the second selection is the one left shown.
			mActionBar.setSelectedNavigationItem(mSearchCategory);
			mActionBar.setSelectedNavigationItem(position);
		} else {
			// With category change disabled the title comes from the collection number.
			mActionBar.setDisplayShowTitleEnabled(true);
			setTitleText();
		}
	}

	private void initView() {
		mSearchView = (FileSearchView) findViewById(R.id.search_edit_view);
		// Expands the search field at once, since this screen is opened for searching.
		mSearchView.onActionViewExpanded();
		mSearchView.setSearchHandler(mSearchHandler);

		mPathView = (ScrollTextView) findViewById(R.id.search_path);
		LinearLayout pathLayout = (LinearLayout) findViewById(R.id.search_path_layout);
		if (mEnableChangeCategory) {
			pathLayout.setVisibility(View.VISIBLE);
		} else {
			pathLayout.setVisibility(View.GONE);
		}
	}

	private void initMenuActor() {
		mMenuActor = new OptionMenuActor(this);
	}

	private void initViewMode() {
		// Records the mode so getViewMode, used by notifyDataSetChanged and the update handler,
		// returns it.
		setViewMode(mViewMode);
		mModeCallback = new ModeCallback();
		mListview = (CustomListView) findViewById(R.id.search_listview);
		mGridview = (GridView) findViewById(R.id.search_gridview);

		// Only the visible view gets an adapter, so the other adapter field stays null.
		if (mViewMode == 1) {
			mListview.setVisibility(View.VISIBLE);
			mGridview.setVisibility(View.GONE);
			initListview();
		} else {
			mGridview.setVisibility(View.VISIBLE);
			mListview.setVisibility(View.GONE);
			initGridview();
		}
	}

	private void initListview() {
		setListAdapter();
		mListview.setAdapter(mListAdapter);
		mListview.setOnItemClickListener(mItemClickListener);
		mListview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListview.setMultiChoiceModeListener(mModeCallback);
		mListview.setOnScrollListener(mScrollListener);
	}

	@Override
	protected void setListAdapter() {
		mListAdapter = new ListAdapter(this, R.layout.list_item_main, mFileList);
		// A fresh state array per adapter; ModeCallback and onCheckedChanged write into it.
		mCheckedStates = new SparseBooleanArray();
		mListAdapter.setMultiCheckStates(mCheckedStates);
	}

	private void initGridview() {
		setGridAdapter();
		mGridview.setAdapter(mGridAdapter);
		mGridview.setOnItemClickListener(mItemClickListener);
		mGridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGridview.setMultiChoiceModeListener(mModeCallback);
		mGridview.setOnScrollListener(mScrollListener);
	}

	@Override
	protected void setGridAdapter() {
		mGridAdapter = new GridAdapter(this, R.layout.grid_item_main, mFileList);
	}

	private void initTitleSpinnerAdapter() {
		mActionList = new ArrayList<String>();
		initSearchCategory();
		for (String category : mSearchCategoryList) {
			mActionList.add(category);
		}
		mTitleSpinnerAdapter= new ViewTitleSpinnerAdapter(this, mActionList);
	}

	private void setTitleText() {
		// Collection numbers map to titles in a different order than the categories: 2 is movies,
		// 3 is music, 5 is the apk title; other values leave the title as it is.
		if (mActionBar == null)
			mActionBar = getActionBar();
		switch(mSearchCollection) {
		case 0:
			mActionBar.setTitle(R.string.all_items);
			break;
		case 1:
			mActionBar.setTitle(R.string.images);
			break;
		case 2:
			mActionBar.setTitle(R.string.movies);
			break;
		case 3:
			mActionBar.setTitle(R.string.music);
			break;
		case 4:
			mActionBar.setTitle(R.string.documents);
			break;
		case 5:
			mActionBar.setTitle(R.string.apk);
			break;
		}
	}

	public void refreshPath() {
		String pathViewText = null;
		// A known storage root shows its storage name; any other path shows only its last segment,
		// so "/x/y/Music" shows "Music" plus the recursive suffix.
		if (mPathText != null) {
			if (mPathText.equals(mGlobal.getFileManager().getInternalHomeDir())) {
				pathViewText = getString(R.string.internal_memory) + getRecurisveString();
			} else if (mPathText.equals(FileManager.getExternalHomeDir())) {
				pathViewText = getString(R.string.microsd) + getRecurisveString();
			} else if (mPathText.equals(mGlobal.getFileManager().getOTGHomeDir())) {
				pathViewText = getString(R.string.otg_storage) + getRecurisveString();
			} else {
				pathViewText = makeCurrentDirNameOnly(mPathText) + getRecurisveString();
			}
			mPathView.setText(pathViewText);
		} else {
			// With no start directory, the label follows the storage chosen in the custom search;
			// unknown values fall to all directories.
			switch(mSpinnerItem) {
			case SPINNER_ITEM_INTERNAL_MEMORY:
				pathViewText = getString(R.string.internal_memory) + getRecurisveString();
				break;
			case SPINNER_ITEM_MICRO_SD:
				pathViewText = getString(R.string.microsd) + getRecurisveString();
				break;
			case SPINNER_ITEM_OTG_STORAGE:
				pathViewText = getString(R.string.otg_storage) + getRecurisveString();
				break;
			case SPINNER_ITEM_ALL_DIRECTORIES:
			default:
				pathViewText = getString(R.string.all_directories_recursive);
				break;
			}
		}
		mPathView.setText(pathViewText);
		// Pausing and restarting the scroll makes the marquee run over the new text.
		mPathView.pauseScroll();
		mPathView.startScroll();
	}

	private String getRecurisveString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(" (");
		// Fixed to true, so the suffix always reads the recursive label, as " (" + label + ")".
		boolean isRecursive = true;
		strBuilder.append(isRecursive ? getString(R.string.recursive) : getString(R.string.not_recursive));
		strBuilder.append(")");
		return strBuilder.toString();
	}

	private void searchCustomValue(Intent intent) {
		String nameContainEdit = intent.getStringExtra(EXTRA_SEARCH_CUSTOM_VALUE_NAME);
		String filterType = intent.getStringExtra(EXTRA_SEARCH_CUSTOM_VALUE_TYPE);
		// A missing spinner extra yields -1, which processCustomResult rejects with an exception.
		mSpinnerItem = intent.getIntExtra("spinner",-1);
		boolean isRecursive = intent.getBooleanExtra(EXTRA_SEARCH_CUSTOM_VALUE_RECURSIVE,false);
		// Set before the search below runs.
		mSearchHandler.setIgnoreFirstSearch(false);
		processCustomResult(nameContainEdit, filterType, mSpinnerItem, isRecursive);
		mSearchView.setEditTextFocusable();
	}

	private void processCustomResult(String nameContainEdit, String filterType, int spinner, boolean isRecursive) {
		// The filter is applied before the query text is set and the search starts, and
		// refreshPath comes last so it sees the new mSpinnerItem.
		if (spinner < 0) throw new RuntimeException("spinner index is invalid : " + spinner);
		mSearchHandler.changeCustomFilter(filterType, spinner, isRecursive);
		mSearchView.setEditText(nameContainEdit);
		mSearchHandler.search(nameContainEdit, false, true);
		refreshPath();
	}

	private String makeCurrentDirNameOnly(String curPath) {
		// Returns the text after the last slash: "/a/Docs" gives "Docs", "/a/" gives "" and a path
		// with no slash gives "".
		return curPath.lastIndexOf('/') >=0 ? curPath.substring(curPath.lastIndexOf('/')+1) : "";
	}

	private ActionBar.OnNavigationListener mTitleNavigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			boolean ret = false;
			switch (itemPosition) {
			case SearchOptionCategory.ALL_CATEGORY:
				mSearchHandler.changeFilter(0);
				ret = true;
				break;
			case SearchOptionCategory.IMAGE_CATEGORY:
				mSearchHandler.changeFilter(1);
				ret = true;
				break;
			case SearchOptionCategory.AUDIO_CATEGORY:
				mSearchHandler.changeFilter(2);
				ret = true;
				break;
			case SearchOptionCategory.VIDEO_CATEGORY:
				mSearchHandler.changeFilter(3);
				ret = true;
				break;
			case SearchOptionCategory.DOC_CATEGORY:
				mSearchHandler.changeFilter(4);
				ret = true;
				break;
			case SearchOptionCategory.CUSTOM_CATEGORY:
				// Consumes the flag set in onActivityResult so the returned result does not reopen
				// the custom screen.
				if (mGotoCustomSearchActivity) {
					mGotoCustomSearchActivity = false;
				} else {
					// goto SearchCustomActivity
					gotoSearchCustomActivity();
				}
				ret = true;
				break;
			default:
				break;
			}
			if (itemPosition != SearchOptionCategory.CUSTOM_CATEGORY) {
				mPreviousSelectedIndex = itemPosition;
				// While the flag is set, a non-custom selection only changes the filter without
				// searching, because the custom result search follows.
				if (!mGotoCustomSearchActivity) {
					mSearchHandler.research(false);
				}
			}
			return ret;
		}
	};

	private void gotoSearchCustomActivity() {
		// Drops list navigation while away; initActionBar restores it in onActivityResult.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		Intent intent = new Intent(this, SearchCustomActivity.class);
		intent.putExtra("currentDir", mPathText);
		intent.putExtra("currentSearchText", mSearchView.getQuery().toString());
		// Passes the current directory, query and filter type so the custom screen starts from
		// them.
		intent.putExtra("fileTypeEdit", mSearchHandler.getSearchFilterFileType());
		startActivityForResult(intent, SEARCHCUSTOM_ACTIVITY_REQUEST_CODE);
	}

	private View.OnClickListener mSpinnerCustomClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Setting the flag first makes the next custom-item selection return without opening
			// the screen again.
			mGotoCustomSearchActivity = true;
			// goto SearchCustomActivity
			gotoSearchCustomActivity();
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			FileItem item = mFileList.get(position);
			// Clicks that arrive while paused are dropped.
			if (!mIsPauseState) {
				if (item.isDirectory()) {
					// A folder opens MainView at that path and this search screen closes; a file
					// is run directly.
					gotoFileBrowser(GoToBrowserType.GOTO_FOLDER,item.getFile().getAbsolutePath());
					finish();
				} else {
					runFile(item);
				}
			}
		}
	};

	private Handler mSearchListUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getViewMode() == 1) {
				if (mListAdapter != null) {
					mListAdapter.startAttrRefreshHandler();
				}
			}
			notifyDataSetChanged();
		};
	};

	// Opens the main view in paste mode on the storage chosen as copy target
	private CopyManager.SelectCopyTargetListener mSelectCopyTargetListener = new CopyManager.SelectCopyTargetListener() {
		@Override
		public void select(CopyManager.TargetStorage target) {
			// The selection mode ends before MainView opens.
			mActionMode.finish();
			switch (target) {
			// Roots sent as LIST_TYPE: internal and current directory 0, external 1, OTG 2, MTP
			// host main 12, MTP host sub 13; other targets open nothing.
			case INTERNAL_MEMORY:
			case CURRENT_DIRECTORY:
				gotoFileBrowser(GoToBrowserType.GOTO_COPY, 0);
				break;
			case EXTERNAL_MEMORY:
				gotoFileBrowser(GoToBrowserType.GOTO_COPY, 1);
				break;
			case OTG_MEMORY:
				gotoFileBrowser(GoToBrowserType.GOTO_COPY, 2);
				break;
			case MTP_HOST_MAIN_MEMORY:
				gotoFileBrowser(GoToBrowserType.GOTO_COPY, 12);
				break;
			case MTP_HOST_SUB_MEMORY:
				gotoFileBrowser(GoToBrowserType.GOTO_COPY, 13);
				break;
			default:
				break;
			}
		}
	};

	private void notifyDataSetChanged() {
		// Only the adapter of the visible view is notified; a null adapter is skipped.
		if (getViewMode() == 1) {
			if (mListAdapter != null)
				mListAdapter.notifyDataSetChanged();
		} else {
			if (mGridAdapter != null)
				mGridAdapter.notifyDataSetChanged();
		}
	}

	private void gotoFileBrowser(int type, String targetDir) {
		Intent intent = new Intent(this,MainView.class);
		switch(type) {
		// A copy sets only the paste extra and ignores targetDir; the other types pass targetDir
		// as the path to open.
		case GoToBrowserType.GOTO_COPY:
			intent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_PASTE_VIEW", "copy");
			break;
		case GoToBrowserType.GOTO_ZIP:
		case GoToBrowserType.GOTO_UNZIP:
		case GoToBrowserType.GOTO_FOLDER:
			intent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH",targetDir);
			break;
		}
		startActivityForResult(intent,MAINVIEW_ACTIVITY_REQUEST_CODE);
	}

	private void gotoFileBrowser(int type, int targetRoot) {
		Intent intent = new Intent(this, MainView.class);
		switch(type) {
			// Only a copy adds extras; any other type opens MainView with none.
			case GoToBrowserType.GOTO_COPY:
			intent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_PASTE_VIEW", "copy");
			intent.putExtra("com.almero.hc.filemanager.FileManager.LIST_TYPE", targetRoot);
			break;

			default:
			break;
		}
		startActivityForResult(intent, MAINVIEW_ACTIVITY_REQUEST_CODE);
	}
	
	/*
	 * Sub Class
	 */
	private class ModeCallback implements AbsListView.MultiChoiceModeListener {
		
		private CheckBox mSelAllChkBox;
		private TextView mTitleText;
		
		private CompoundButton.OnCheckedChangeListener mSelAllChkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Checking the box clears the selection and checks every row through getView();
	            // each setItemChecked reaches onItemCheckedStateChanged, which rebuilds
	            // mSelectedList. Unchecking ends the mode.
	            if (isChecked) {
	            	mSelectedList.clear();
	            	for (int i = 0 ; i < mFileList.size() ; i++) {
	            		getView().setItemChecked(i,true);
	            	}
	            	
	            } else {
	            	mActionMode.finish();
	            }
            }
		};
		
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Clears selection and share state and hides the search field for the length of the
			// mode.
			mIsMultiMode = true;
			mSelectedList.clear();
			mIsActiveShare = false;

			final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customNav = inflater.inflate(R.layout.multimode_title_layout, (ViewGroup)findViewById(R.id.root_multimode));

			mTitleText = (TextView)customNav.findViewById(R.id.multimode_title_text);
			mSelAllChkBox = (CheckBox)customNav.findViewById(R.id.multimode_sel_all_chk_box);
			mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);

			mode.setCustomView(customNav);

			mActionMode = mode;

			mSearchView.setVisibility(View.GONE);
			return true;
        }

		@Override
        public void onDestroyActionMode(ActionMode mode) {
	        // Undoes onCreateActionMode: menus are rebuilt, selection and check states are
	        // cleared, and the search field shows again.
	        invalidateOptionsMenu();
	        mSelectedList.clear();
	        if (mCheckedStates != null) {
	        	mCheckedStates.clear();
	        }
	        mSearchView.setVisibility(View.VISIBLE);
	        mActionMode = null;
	        mIsMultiMode = false;
        }

		@Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is rebuilt from scratch each time the mode is invalidated.
			menu.clear();
			mode.getMenuInflater().inflate(R.menu.list_select_menu, menu);

	        // Unzip shows only when exactly one zip file is selected, and in that case zip is
	        // hidden.
	        if(!(mSelectedList.size() == 1
	                          && mSelectedList.get(0).getExt().equalsIgnoreCase("zip"))) {
				menu.findItem(R.id.unzip).setVisible(false);
	        }
	        if(mSelectedList.size() == 1
	                       && mSelectedList.get(0).getExt().equalsIgnoreCase("zip")) {
	            menu.findItem(R.id.zip).setVisible(false);
	        }
	        if (mSelectedList.size() > 0) {
				MenuItem favoMenu = menu.findItem(R.id.favorites);
				if(favoMenu != null)
					setMenuFovorite(favoMenu);

				// Shortcut is hidden when Utils rejects the selection or more than 100 items are
				// selected.
				if(!Utils.enableShortcut(mGlobal, mSelectedList)) {
					menu.findItem(R.id.shortcut).setVisible(false);
				}

				if(mSelectedList.size() > 100) {
					menu.findItem(R.id.shortcut).setVisible(false);
				}
			}
			
			setShareMenuItem(mode);
	        
	        return false;
        }

		@Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The helper decides whether the mode ends right away.
			if (onActionItemClickedInMultiMode(mode, item)) {
	        	mode.finish();
	        }
	        return false;
        }

		@Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// Negative positions are ignored.
			if (position >= 0) {
				FileItem item = mFileList.get(position);
				if (checked) {
					// indexOf guards against adding the same item twice.
					int idx = mSelectedList.indexOf(item);
					if (idx < 0) {
						item.setSelectItem(true);
						mSelectedList.add(item);
					}
					// For example, with 3 files, checking the third makes size 3 equal 3 and ticks
					// the box; the listener is detached so setChecked does not run the select-all
					// logic.
					if (mSelectedList.size() == mFileList.size()) {
						mSelAllChkBox.setOnCheckedChangeListener(null);
						mSelAllChkBox.setChecked(true);
						mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
					}
				} else {
					int idx = mSelectedList.indexOf(item);
					if (idx != -1) {
						item.setSelectItem(false);
						mSelectedList.remove(idx);
					}
					// Any uncheck clears the box, again with the listener detached so the mode is
					// not finished by it.
					mSelAllChkBox.setOnCheckedChangeListener(null);
					mSelAllChkBox.setChecked(false);
					mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
				}
				
				final int checkedCount = mSelectedList.size();
				
				mTitleText.setText(String.format(
                                                getString(R.string.n_selected), checkedCount));

				if ( mCheckedStates != null ) {
					mCheckedStates.put(position, checked);
				}
				
				// A nonzero count recomputes the menu through onPrepareActionMode; zero ends the
				// mode.
				if (checkedCount > 0) {
					mode.invalidate();
				} else if (checkedCount == 0) {
					mode.finish();
				}
			}
        }
		
		/**
		 * Returns true when the mode should end at once; actions that return false are ended later
		 * by complete or by the copy target listener.
		 */
		private boolean onActionItemClickedInMultiMode(ActionMode mode, MenuItem item) {
			boolean gotoMainMode = true;
	        switch (item.getItemId()) {
	            case R.id.details:
	            	mMenuActor.action(0, mSelectedList);
					break;

	            case R.id.copy:
	            	mMenuActor.actionCopy(FileSearchActivity.this,
					                      mSelectedList,
	            	                      false,
	            	                      false,
			                              mSelectCopyTargetListener);	            	
	            	gotoMainMode = false;
					break;

	            case R.id.cut:
	            	mMenuActor.actionCopy(FileSearchActivity.this,
					                      mSelectedList,
					                      true,
			                              false,
	            	                      mSelectCopyTargetListener);
	            	gotoMainMode = false;
					break;

	            case R.id.rename:
	            	mMenuActor.action(5, mSelectedList);
					gotoMainMode = false;
					break;
					
	            case R.id.zip:
	            	mMenuActor.action(6, mSelectedList);
					gotoMainMode = false;
					break;

	            case R.id.unzip:
	            	mMenuActor.action(7, mSelectedList);
					gotoMainMode = false;
					break;

	            case R.id.delete:
	            	mMenuActor.action(4, mSelectedList);
					gotoMainMode = false;
					break;

	            case R.id.favorites:	
	            	// Adds only when the item carries the add label; otherwise the mode just ends.
	            	if (item.getTitle().equals(getString(R.string.add_to_favorites))) {
						mMenuActor.action(10, mSelectedList);
	                }
	            	gotoMainMode = true;
					break;
	            
	            case R.id.share:
	            	// The share action runs only when no share is active; its result marks one as
	            	// active.
	            	if( !mIsActiveShare ) {
	            		mIsActiveShare = mMenuActor.action(3, mSelectedList);
	            	}
	            	gotoMainMode = false;
	            	break;
					
				case R.id.shortcut:
					// Only the items Utils allows become shortcuts; both lists are cleared
					// afterwards.
					List<FileItem> shortcutList = Utils.enableShortcutList(mGlobal, mSelectedList);
					mMenuActor.action(9, shortcutList);

					shortcutList.clear();
					mSelectedList.clear();
					gotoMainMode = true;
					break;

				default:
					break;
	        }
	        return gotoMainMode;
		}
		
	}

	@Override
    public void complete(int taskId, File target, boolean success) {
		switch(taskId) {
		case 0:
		case 1:
		case 2:
		case 4:
			mActionMode.finish();
			mSearchHandler.research(false);
			break;

		case 6:
			if( mActionMode != null && success ) {
				mActionMode.finish();
			}
			mIsActiveShare = false;
			break;
			
		default:
			break;
		}
    }

}
