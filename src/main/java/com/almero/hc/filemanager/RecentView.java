/*
 * Shows recently updated files grouped under date header rows, opens a file when it is tapped, and
 * offers a multi-select action mode for details, share, delete, cut, copy, rename, zip, unzip and
 * shortcut. AsyncUpdateFileList fetches the list from the FileManager in the background, then
 * rebuilds mFileList on the UI thread; the RecentListAdapter holds that same list object.
 * Selection is kept in three places that must stay in step: the ListView's checked rows,
 * mCheckedStates keyed by row position, and mSelectedList holding the FileItem objects. Folding a
 * header removes or reinserts its child rows, which shifts positions, so the checked flags are
 * rebuilt afterwards. Menu actions go to OptionMenuActor, which reports back through complete().
 */
package com.almero.hc.filemanager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.search.engine.CopyManager;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.adapter.RecentListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentView extends Activity implements OptionMenuActor.CompleteTaskListener{
	
	public static final int MAINVIEW_ACTIVITY_RESULT_CODE = 1;
	public static final int CALL_OTHER_APP = 2;
 
	public static final int MENU_CAPACITY = Menu.FIRST + 1;
	public static final int MENU_REFRESH = Menu.FIRST + 2;
	public static final int MENU_SETTINGS = Menu.FIRST + 3;

	public static final int MAIN_MODE  = 0;
	public static final int MULTI_MODE = 1;
	/**
	 * Static, so every instance of this activity shares it; it is -1 until the first onCreate,
	 * then flips between MAIN_MODE and MULTI_MODE as the action mode starts and ends.
	 */
	public static int mCurrentMode = -1;

	private static final int GOTO_TYPE_COPY = 1;
	private static final int GOTO_TYPE_ZIP = 2;
	private static final int GOTO_TYPE_UNZIP = 3;
	private Global mGlobal;
	private ActionBar mActionBar;
	private FileManager mFileManager;
	private Menu mMenu;
	private CustomListView mListview;
	private LinearLayout mEmptyView;
	private RelativeLayout mProgCircle;
	private AsyncUpdateFileList mListUpdater;
	private ActionMode mActionMode;
	private ModeCallback mModeCallbackList;
	private int mCheckableItemCount = 0;
	/**
	 * This and mVisibleItemCount are updated by mScrollListener and read by mHandle to decide
	 * whether a finished thumbnail is on screen.
	 */
	private int mFirstVisibleItemIndex = 0;
	private int mVisibleItemCount = 0;
	/**
	 * First visible row saved when a file is opened; the next load scrolls back to it and then
	 * resets it to 0.
	 */
	private int mReturnPosition = 0;
	private String mZipedFilePath;
	private boolean mIsScrolling = false;
	private boolean mIsRefresh = false;
	private boolean mIsPauseState = false;
	/**
	 * Set just before a viewer is started with plain startActivity, so onResume knows to reload
	 * the list when the user comes back.
	 */
	private boolean mIsCallOtherApp = false;
	/**
	 * Holds the share action's return value so that repeated taps don't start a second share;
	 * cleared in complete() for request code 6 and whenever a new action mode starts.
	 */
	private boolean mIsActiveShare = false;
	/**
	 * True while toggleHiddenState re-checks rows itself, so onItemCheckedStateChanged ignores the
	 * callbacks raised by those setItemChecked calls.
	 */
	private boolean mIsSyncingChecks = false;
	private String mMtpDevMainStorageName = "";
	private String mMtpDevSubStorageName = "";
	private Toast mNoApplicationToast;
	
	private ApplicationExecutor mApplicationExecutor;
	private RecentListAdapter mAdapter;
	private List<FileItem> mFileList;
	private List<FileItem> mSelectedList;
	/**
	 * Keyed by row position in mFileList, not by item, so any change to the row layout makes these
	 * flags point at the wrong rows until they are rebuilt.
	 */
	private SparseBooleanArray mCheckedStates;
	
	private OptionMenuActor mMenuActor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_update);
		
		mGlobal = (Global)getApplicationContext();
		mFileManager = mGlobal.getFileManager();
		mMenuActor = new OptionMenuActor(this);
		mApplicationExecutor = new ApplicationExecutor();
		mFileList = new ArrayList<FileItem>();
		mSelectedList = new ArrayList<FileItem>();
		mCheckedStates = new SparseBooleanArray();
		// The adapter is given mFileList itself, so clearing and refilling that list in
		// onPostExecute or toggleHiddenState changes what the adapter shows once it is notified.
		mAdapter = new RecentListAdapter(this, R.layout.recent_list_item_main, mFileList);
		
		initActionBar();
		initEmptyView();
		initProgCircle();
		initListview();
		mCurrentMode = MAIN_MODE;
		mNoApplicationToast = Toast.makeText(RecentView.this, R.string.no_available_file, Toast.LENGTH_SHORT);
		
		// On restore the load is started by onRestoreInstanceState instead, after it has put back
		// the checked flags that onPostExecute turns into selected items.
		if(savedInstanceState == null) {
			updateFileList();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mMenuActor != null) {
			mMenuActor.doDestroy();
			mMenuActor = null;
		}
		
		if(mFileList != null) {
			mFileList.clear();
			mFileList = null;
		}
		
		if(mSelectedList != null) {
			mSelectedList.clear();
			mSelectedList = null;
		}
		
		if(mCheckedStates != null) {
			mCheckedStates.clear();
			mCheckedStates = null;
		}
		
		if(mEmptyView != null) {
			mEmptyView = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// One flag per current row, and header rows are always saved as false. Example: rows
		// [header, a.txt, b.jpg] with b.jpg checked save {false, false, true}.
		boolean mCheckedItem[] = new boolean[mFileList.size()];
		int mSelectedItemSize = mSelectedList.size();
		
		for(int i=0; i<mFileList.size(); i++) {
			if(mFileList.get(i).isDateItem() == false && mCheckedStates.get(i)) {
				mCheckedItem[i] = true;
			}else {
				mCheckedItem[i] = false;
			}
		}
		
		Bundle handler = new Bundle();
		handler.putBooleanArray("CHECKED_STATES", mCheckedItem);
		handler.putInt("SELECTED_SIZE", mSelectedItemSize);
		outState.putBundle("SAVE_DATA", handler);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		Bundle handler = savedInstanceState.getBundle("SAVE_DATA");		
		boolean[] savedChecedStates = handler.getBooleanArray("CHECKED_STATES");
		
		// Only true entries are put back. The indices are assumed to match the reloaded list,
		// because onPostExecute marks the items at these positions as selected.
		for(int i=0; i<savedChecedStates.length; i++) {
			if(savedChecedStates[i]) {
				mCheckedStates.put(i, true);
			}
		}
		
		updateFileList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mIsPauseState = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
			
		mIsPauseState = false;
	
		// The viewer may have changed the file, so the list is reloaded on return; the flag is
		// reset first so later resumes don't reload.
		if(mIsCallOtherApp == true) {
			mIsCallOtherApp = false;
			updateFileList();
		}	
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		mMenu.clear();
		mMenu.add(Menu.NONE, MENU_CAPACITY, Menu.NONE, getString(R.string.capacity));
		mMenu.add(Menu.NONE, MENU_REFRESH,  Menu.NONE, getString(R.string.refresh));
		mMenu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getString(R.string.settings));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each invalidate. While the progress circle is visible it stays
		// empty, so refresh and settings can't be started during a load; onPreExecute and
		// onPostExecute both invalidate it.
		menu.clear();
		if(!isUpdatingFileList()) {
			menu.add(Menu.NONE, MENU_CAPACITY, Menu.NONE, getString(R.string.capacity));
			menu.add(Menu.NONE, MENU_REFRESH,  Menu.NONE, getString(R.string.refresh));
			menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getString(R.string.settings));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
		    finish();
		    break;
		case MENU_CAPACITY:
			mMenuActor.action(1, null);
			break;
		case MENU_REFRESH:
			// Makes the next onPostExecute show a toast and scroll to the top.
			mIsRefresh = true;
			updateFileList();
			break;
		case MENU_SETTINGS:
			mMenuActor.action(2, null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Each listed request code reloads the list. For CALL_OTHER_APP the flag is also cleared
		// here, because onResume runs after this callback and would otherwise start a second load.
		switch(requestCode) {
		case MAINVIEW_ACTIVITY_RESULT_CODE:
			updateFileList();
			break;
		case CALL_OTHER_APP:
			mIsCallOtherApp = false;
			updateFileList();
			break;
		case 1000:
			updateFileList();
			break;
		}
	}
	
	@Override
	public void complete(int requestCode, File target, boolean isComplete) {
		// The request codes come from OptionMenuActor. Code 2 carries the new zip file and opens
		// the browser at its parent folder; code 4 opens the browser at the target path; any other
		// code except 6 reloads the list. The browser is started for a result, so returning from
		// it reloads through onActivityResult.
		switch(requestCode) {
			case 6:
				if(mActionMode != null && isComplete) {
					mActionMode.finish();
				}
				mIsActiveShare = false;
			break;
			case 2:
				if (isComplete) {
					gotoFileBrowser(GOTO_TYPE_ZIP, target.getParent());
					// Set before the scanner client is created, because onMediaScannerConnected
					// reads this field later, once the connection is up.
					mZipedFilePath = target.getAbsolutePath();
					// Scan the new zip file so that it shows up in the media store
					new MediaScannerConnection.MediaScannerConnectionClient() {
						private MediaScannerConnection msc = null;
						{ msc = new MediaScannerConnection(getApplicationContext(), this); msc.connect(); }
						public void onMediaScannerConnected() {
							msc.scanFile(mZipedFilePath, null);
						}
						public void onScanCompleted(String path, Uri uri) {
							msc.disconnect();
						}
					};
				}
			break;
			case 4:
				gotoFileBrowser(GOTO_TYPE_UNZIP, target.getAbsolutePath());
			break;
			default:
				updateFileList();
			break;
		}
	}

	
	public Global getGlobal() {
		return mGlobal;
	}
	
	public void setListChoiceMode(int mode) {
		mListview.setChoiceMode(mode);
	}
	
	/**
	 * Sets the generic type icon at once. For image and apk extensions it then uses a cached
	 * thumbnail if one exists; otherwise it starts a ThumbnailCreator that messages mHandle with
	 * the row position when it is done.
	 */
	public void setFileIconList(ImageView img, FileItem item, int position) {
		
		String sub_ext = item.getExt();
		File file = item.getFile();
		img.setImageBitmap(mGlobal.getFileIconBitmap(sub_ext, item));
		
		if( sub_ext.equalsIgnoreCase("png")  || sub_ext.equalsIgnoreCase("jpg") || 
    		sub_ext.equalsIgnoreCase("jpeg") || sub_ext.equalsIgnoreCase("gif") || 
    		sub_ext.equalsIgnoreCase("bmp")  || sub_ext.equalsIgnoreCase("dhf") ||
    		sub_ext.equalsIgnoreCase("icf")  || sub_ext.equalsIgnoreCase("apk") ) {
			// A missing or empty file gives a length of 0 and keeps the generic icon.
			if(file != null && file.length() != 0) {
				String key = Utils.makeChcheKey(item);
	    		Bitmap thumb = mGlobal.getCacheanager().getBitmapFromMemCache(key);
	    		if(thumb == null) {
	    			new ThumbnailCreator(mGlobal, item, mHandle, position).startThread();
	    		}else {
	    			img.setImageBitmap(thumb);
	    		}
			}
    	}
	}
	
    private void initActionBar() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false); 
		mActionBar.setHomeButtonEnabled(false);
		mActionBar.setTitle(R.string.recent_update);
    }
    
	private void initEmptyView() {
		mEmptyView = (LinearLayout)findViewById(R.id.recent_empty_layout);
		mEmptyView.setVisibility(View.VISIBLE);
	}
	
	private void initProgCircle() {
		mProgCircle = (RelativeLayout)findViewById(R.id.recent_progcircle);
		// Returning true consumes every touch on the overlay, so rows beneath it can't be tapped
		// while a load is running.
		mProgCircle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	private void initListview() {
		mModeCallbackList = new ModeCallback();
		
    	mListview = (CustomListView)findViewById(R.id.listview_recent);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(mListItemClikListener);
		mListview.setOnTouchListener(mListItemTouchListener);
		// The list starts without choice mode; the key listener switches it to multiple-modal for
		// file rows before selection can start.
		mListview.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListview.setMultiChoiceModeListener(mModeCallbackList);
		mListview.setOnKeyListener(mListItemKeyListener);
		mListview.setOnScrollListener(mScrollListener);
	} 
	
	private boolean isUpdatingFileList() {
		// Visibility of the progress circle is the only loading flag. It is shown in onPreExecute
		// and hidden in onPostExecute and onCancelled.
		return (mProgCircle.getVisibility() == View.VISIBLE);
	}
	
	private void setReturnPosition() {
		mReturnPosition = mListview.getFirstVisiblePosition();
	}
	
	/**
	 * The new task is stored before it runs, so a cancelled older task finds it replaced in
	 * onCancelled and leaves the spinner to the new one. A cancelled task gets no onPostExecute,
	 * so only the latest result is applied.
	 */
	private void updateFileList() {
		if(mListUpdater != null) {
			mListUpdater.cancel(true);
		}
		mListUpdater = new AsyncUpdateFileList();
		mListUpdater.execute();
	}
	
	/**
	 * Only header rows fold or unfold. Example: rows [H1, a, b, H2, c] with H1 tapped at 0 remove
	 * a and b, whose date string matches H1's, stop at H2 and leave [H1, H2, c]; tapping H1 again
	 * reinserts H1's getList() right after position 0.
	 */
	private void toggleHiddenState(int position){
		FileItem fi = mFileList.get(position);
		
		if(fi.isDateItem()){
			String date = fi.getDateStr();
			if (!fi.isHidden()){
				fi.setHidden(true);
				for (int i= position+1; i < mFileList.size(); i++){
					FileItem item = mFileList.get(i);
					if (date.equals(item.getDateStr())){
						mFileList.remove(i);
						// Steps back so that the row which shifted into the freed slot is checked
						// next.
						i--;					
					}else{
						break;
					}
				}
			}else{
				fi.setHidden(false);
				mFileList.addAll(position+1, fi.getList());
			}
		}
		// Rows have shifted, so the check flags are laid out again from the selected items.
		if(mCurrentMode == MULTI_MODE) {
			mIsSyncingChecks = true;
			mCheckedStates.clear();
			// Cleared without a callback, and the tapped header stays checked, since unchecking the
			// last checked row would end the mode.
			mListview.clearChoices();
			mListview.setItemChecked(position, true);
			for(int i = 0; i < mFileList.size(); i++) {
				if(!mFileList.get(i).isDateItem() && mSelectedList.indexOf(mFileList.get(i)) != -1) {
					mListview.setItemChecked(i, true);
					mCheckedStates.put(i, true);
				}
			}
			mIsSyncingChecks = false;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps the selection state in step with the action mode: entering it clears old selections,
	 * every check change updates the title count, and the mode ends when the count drops to zero.
	 */
	private class ModeCallback implements AbsListView.MultiChoiceModeListener {
		private LayoutInflater actioninflater;
		private TextView mTitleText;
		private CheckBox mSelAllChkBox;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mCurrentMode = MULTI_MODE;
			for(FileItem item : mFileList) {
				item.setSelectItem(false);
			}
			
			mSelectedList.clear();
			mIsActiveShare = false;
			actioninflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The custom title shows the selected count and a select-all box; both are reached
			// later through mTitleText and mSelAllChkBox.
			View v = actioninflater.inflate(R.layout.multimode_title_layout, (ViewGroup)findViewById(R.id.root_multimode));
			mTitleText = (TextView)v.findViewById(R.id.multimode_title_text);
			mSelAllChkBox = (CheckBox)v.findViewById(R.id.multimode_sel_all_chk_box);
			mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
			mode.setCustomView(v);
			mActionMode = mode;
			mAdapter.setCheckMode(true);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			invalidateOptionsMenu();
			mSelectedList.clear();
			mCheckedStates.clear();
			mListview.setSelector(R.drawable.list_selector);
			mListview.setIgnoreClick(false);
			for(FileItem item : mFileList) { item.setSelectItem(false); }
			mAdapter.setCheckMode(false);
			mCurrentMode = MAIN_MODE;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
            case R.id.details:
            	mMenuActor.action(0, mSelectedList);
            	break;
            case R.id.share:
            	// Ignored while a share is still pending, so a second tap doesn't start another
            	// one.
            	if(!mIsActiveShare) {
            		mIsActiveShare = mMenuActor.action(3, mSelectedList);
            	}
            	break;
            case R.id.delete:
            	mMenuActor.action(4, mSelectedList);
            	// Delete, rename, zip, unzip and shortcut end the mode at once; cut and copy end
            	// it only after a target storage is picked in mSelectCopyTargetListener.
            	mode.finish();
            	break;
            case R.id.cut:
            	mMenuActor.actionCopy(RecentView.this, mSelectedList, true, true, mSelectCopyTargetListener);
            	break;
            case R.id.copy:
            	mMenuActor.actionCopy(RecentView.this, mSelectedList, false, true, mSelectCopyTargetListener);
            	break;
            case R.id.rename:
            	mMenuActor.action(5, mSelectedList);
            	mode.finish();
            	break;
            case R.id.zip:
				mMenuActor.action(6, mSelectedList);
				mode.finish();
            	break;
            case R.id.unzip:
            	mMenuActor.action(7, mSelectedList);
            	mode.finish();
            	break;
            case R.id.shortcut:
            	List<FileItem> shortcutList =  Utils.enableShortcutList(mGlobal, mSelectedList);
    			mMenuActor.action(9, shortcutList);
    			mSelectedList.clear();
    			mode.finish();
    			break;
	        }
	        return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if(mMenu != null) {
				mMenu.close();
			}
			menu.clear();
			mode.getMenuInflater().inflate(R.menu.list_select_menu, menu);
			// Unzip stays only when exactly one zip is selected, and zip is removed in that same
			// case. Example: {a.zip} shows unzip but not zip; {a.zip, b.txt} shows zip but not
			// unzip.
			if((mSelectedList.size() != 1) || (!mSelectedList.get(0).getExt().equalsIgnoreCase("zip"))) {
				menu.removeItem(R.id.unzip);
			}
			if((mSelectedList.size() == 1) && (mSelectedList.get(0).getExt().equalsIgnoreCase("zip"))) {
				menu.removeItem(R.id.zip);
			}
			menu.removeItem(R.id.favorites);
			// More than 100 items hide the shortcut without calling Utils.enableShortcut.
			if(mSelectedList.size() > 100) {
    			menu.findItem(R.id.shortcut).setVisible(false);
    		} else {
    			if(!Utils.enableShortcut(mGlobal, mSelectedList)) {
    				menu.findItem(R.id.shortcut).setVisible(false);
    			}
    		}
			return false;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,	long id, boolean checked) {
			// These callbacks come from toggleHiddenState's own re-checking and must not change
			// mSelectedList.
			if(mIsSyncingChecks) {
				return;
			}
			FileItem item ;
			if(position >= 0) {
				item = mFileList.get(position);
				
				if(item.isDateItem()) {
					// A header checked while nothing is selected ends the mode; once items are
					// selected, checking a header folds or unfolds its group instead.
					if(mSelectedList.size() == 0) {
						mode.finish();
					}else{
						toggleHiddenState(position);
					}	
				} else { // normal item					
					if(checked) {
						// The indexOf test keeps an item from being added twice, for example when
						// select-all has already added it through its header.
						int idx = mSelectedList.indexOf(item);
						if(idx < 0) {
							item.setSelectItem(true);
							mSelectedList.add(item);
						}
					} else {
						int idx = mSelectedList.indexOf(item);
						if(idx != -1) {						
							item.setSelectItem(false);
							mSelectedList.remove(idx);
						}
					}
					
					int checkedCount = mSelectedList.size();
				
					// Stored by position so the key listener can toggle the row and
					// onSaveInstanceState can save it.
					mCheckedStates.put(position, checked);
					
					if(checkedCount > 0) {
						mTitleText.setText(String.format(getString(R.string.n_selected), checkedCount));
						mode.invalidate();
					} else if(checkedCount == 0) {
						// Unchecking the last item ends the mode, and onDestroyActionMode then
						// clears all selection state.
						mode.finish();
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Header rows add all of their children directly, including folded ones that have no row;
		 * visible file rows are checked through the list, which calls onItemCheckedStateChanged.
		 * Unchecking the box ends the mode instead of clearing the selection.
		 */
		private CompoundButton.OnCheckedChangeListener mSelAllChkBoxListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(checked) {
					mSelectedList.clear();
					for(int index=0; index < mFileList.size(); index++) {
						if(mFileList.get(index).isDateItem()) {
							for(FileItem item : mFileList.get(index).getList()) {
								item.setSelectItem(true);								
								int idx = mSelectedList.indexOf(item);
								if(idx < 0) {
									mSelectedList.add(item);
								}
							}
							mTitleText.setText(String.format(getString(R.string.n_selected), mSelectedList.size()));
						}
						else {
							mListview.setItemChecked(index, true);
						}
					}
				} else {
					mActionMode.finish();
				}
			}
		};
		
		/**
		 * Maps the chosen storage to the list type number passed to MainView; internal memory and
		 * current directory both map to 0. For any target, the mode then ends and the options menu
		 * is rebuilt.
		 */
		private CopyManager.SelectCopyTargetListener mSelectCopyTargetListener = new CopyManager.SelectCopyTargetListener() {
			@Override
			public void select(CopyManager.TargetStorage target) {
				switch(target) {
					case INTERNAL_MEMORY :
					case CURRENT_DIRECTORY :
						gotoFileBrowser(GOTO_TYPE_COPY, 0);
						break;
					case EXTERNAL_MEMORY :
						gotoFileBrowser(GOTO_TYPE_COPY, 1);
						break;
					case OTG_MEMORY :
						gotoFileBrowser(GOTO_TYPE_COPY, 2);
						break;
					case MTP_HOST_MAIN_MEMORY :
						gotoFileBrowser(GOTO_TYPE_COPY, 12);
						break;
					case MTP_HOST_SUB_MEMORY :
						gotoFileBrowser(GOTO_TYPE_COPY, 13);
						break;
				}
				mActionMode.finish();
				invalidateOptionsMenu();
			}				
		};
	}
	
	/**
	 * The path is added only for zip and unzip; a copy through this overload carries no path.
	 * MainView is started for a result, so the list reloads on return.
	 */
	private void gotoFileBrowser(int type, String targetDir) {
		final Intent intent = new Intent(RecentView.this, MainView.class);
		switch(type) {
		case GOTO_TYPE_COPY :
			intent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_PASTE_VIEW", "copy");
			break;
		case GOTO_TYPE_ZIP :
		case GOTO_TYPE_UNZIP :
			intent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH", targetDir);
			break;
		}
		startActivityForResult(intent, MAINVIEW_ACTIVITY_RESULT_CODE);
	}


	/**
	 * Copy passes the storage root as the list type; zip and unzip add nothing through this
	 * overload.
	 */
	private void gotoFileBrowser(int type, int targetRoot) {
		final Intent intent = new Intent(RecentView.this, MainView.class);
		switch(type) {
		case GOTO_TYPE_COPY :
			intent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_PASTE_VIEW", "copy");
			intent.putExtra("com.almero.hc.filemanager.FileManager.LIST_TYPE", targetRoot);
			break;
		case GOTO_TYPE_ZIP :
		case GOTO_TYPE_UNZIP :
			break;
		}
		startActivityForResult(intent, MAINVIEW_ACTIVITY_RESULT_CODE);
	}
	
	AdapterView.OnItemClickListener mListItemClikListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			FileItem fi = mFileList.get(position);
			
			// Taps that arrive while the activity is paused are dropped. In multi mode, taps on
			// file rows do nothing here, because the list handles the checking.
			if(mIsPauseState == false) {
				
				if(fi.isDateItem()) {
					toggleHiddenState(position);
				} else {
					if(mCurrentMode == MAIN_MODE) {
						mApplicationExecutor.execute(mFileList.get(position));
					}
				}
			}
		}
	};
	
	@SuppressLint("ClickableViewAccessibility")
	View.OnTouchListener mListItemTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true during a load consumes the touch, so the list can't be scrolled or
			// checked while mFileList is being replaced.
			return isUpdatingFileList();
		}
	};
	
	View.OnKeyListener mListItemKeyListener = new View.OnKeyListener() {
		// The mode at key-down; an Enter whose press started the action mode is then not also
		// treated as a toggle on key-up.
		private int mCurrentModeWhenKeyDown;
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if((event.getAction() == KeyEvent.ACTION_UP) && (mCurrentMode == MULTI_MODE)) {
					if(mCurrentModeWhenKeyDown == mCurrentMode) {
						// Flips the selected row's check using the flag in mCheckedStates, and
						// consumes the key so the list doesn't handle it again.
						boolean isChecked = mCheckedStates.get(mListview.getSelectedItemPosition());
						mListview.setItemChecked(mListview.getSelectedItemPosition(), (isChecked == true) ? false : true);
						return true;
					}
				} else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					mCurrentModeWhenKeyDown = mCurrentMode;
					if(mCurrentMode == MAIN_MODE) {
						FileItem item = (FileItem) mListview.getSelectedItem();
						if(item.isDateItem()) {
							// Headers get no choice mode, so Enter on a header can't start the
							// selection mode; file rows get multiple-modal so that it can.
							mListview.setChoiceMode(ListView.CHOICE_MODE_NONE);
						} else {
							mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
						}
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// DPAD_CENTER toggles on key-down rather than on key-up.
				if(event.getAction() == KeyEvent.ACTION_DOWN && (mCurrentMode == MULTI_MODE)) {
					boolean isChecked = mCheckedStates.get(mListview.getSelectedItemPosition());
					mListview.setItemChecked(mListview.getSelectedItemPosition(), (isChecked == true) ? false : true);
					return true;
				} else if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					mCurrentModeWhenKeyDown = mCurrentMode;
				}
			}
			return false;
		}
	};

	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			// During a fling, redraws for finished thumbnails are held back; once the fling stops,
			// one redraw picks up every thumbnail that arrived in the meantime.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mIsScrolling = true;
			} else {
				mIsScrolling = false;
				mAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mFirstVisibleItemIndex = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
		}
	};
	
	final Handler mHandle = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg != null) {
				int position = msg.arg1;
	       		// Redraws only when the finished row is on screen. Example: first visible 10 and
	       		// count 5 accept positions 10 to 15.
	       		if(mFirstVisibleItemIndex <= position && position <= mFirstVisibleItemIndex + mVisibleItemCount) {
	       			if(mAdapter != null && !mIsScrolling) {
	       				mAdapter.notifyDataSetChanged(); 
	       			}
	       		}
			}
	   		return true;
	    }
	});

	/**
	 * Chooses how to open a file from its extension; directories are not opened here.
	 */
	private class ApplicationExecutor {
		private FileItem mFileItem;
		private void execute(FileItem fileItem) {
			mFileItem = fileItem;
			if(mFileItem.isDirectory()) {
			} else {
				if(!mFileItem.exists()) {
					Toast.makeText(RecentView.this, R.string.no_exist_file, Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent();
				Uri fileUri  = Uri.fromFile(mFileItem.getFile());
				setReturnPosition();
				// For webp the file is scanned first, and the media store uri that the scan
				// returns is opened.
				if(mFileItem.getExt().equalsIgnoreCase("webp")) {
					
					// Scan the file first, then open it through the uri the scanner returns
					new MediaScannerConnection.MediaScannerConnectionClient() {
						private MediaScannerConnection msc = null;
						{ msc = new MediaScannerConnection(getApplicationContext(), this); msc.connect(); }
						public void onMediaScannerConnected() {
							msc.scanFile(mFileItem.getFile().getAbsolutePath(), null); 
						}
						public void onScanCompleted(String path, Uri uri_data) {
							Intent intent_j = new Intent("android.intent.action.VIEW").setData(uri_data);
							intent_j.putExtra("SingleItemOnly", false);
							intent_j.putExtra("mediaTypes", 1);
							
							try {
								startActivityForResult(intent_j, CALL_OTHER_APP);
							} catch (ActivityNotFoundException e) {
								mNoApplicationToast.show();
							}
							
							msc.disconnect();
						}
					};
				} else if(mFileItem.getExt().equalsIgnoreCase("zip")) {
					intent = new Intent(RecentView.this, ZipFileView.class);
					intent.putExtra("zip", mFileItem.getFile().getAbsolutePath());
					startActivity(intent);
				} else if(mFileItem.getExt().equalsIgnoreCase("psf") || mFileItem.getExt().equalsIgnoreCase("dhf")) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndTypeAndNormalize(fileUri, "");

					try {
						startActivityForResult(intent, CALL_OTHER_APP);
					} catch (ActivityNotFoundException e) {
						mNoApplicationToast.show();
					}
				} else {
					String mimeType = mFileItem.getMimeType(mGlobal);
					if(mimeType != null && mimeType.length() > 0) {						
						// Images are opened through the uri that Utils finds for the path if there
						// is one; otherwise the plain file uri is kept.
						if(FileManager.isImage(mFileItem.getFile())) {
							Uri uri = Utils.getUriFromPath(mGlobal, mFileItem.getFile().getAbsolutePath());
							if(uri != null) {
								fileUri = uri;
							}
							intent.putExtra("gallery_photoview", "callby_filemanager");
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(fileUri, mimeType);

						try {
							// Set before the call so that it is already true when onResume runs on
							// return; reset only if no download suggestion was shown either.
							mIsCallOtherApp = true;
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							if(!mMenuActor.actionGoToDownloadApp(mFileItem)) {
								mIsCallOtherApp = false;
								mNoApplicationToast.show();
							}
						}
					} else {
						// Files with no known type are offered to any viewer through the file uri,
						// started for a result.
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndTypeAndNormalize(fileUri, "");
						try {
							startActivityForResult(intent, CALL_OTHER_APP);
						} catch (ActivityNotFoundException e) {
							mNoApplicationToast.show();
						}
					}
				}
			}
		}
	}
	
	private class AsyncUpdateFileList extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so no
		 * locking is used.
		 */
		private List<FileItem> mList;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();

			// A newer task may already be running; it must not be disturbed.
			if(mListUpdater != this) {
				return;
			}
			mProgCircle.setVisibility(View.INVISIBLE);
			// Also asks the FileManager to stop its scan.
			mFileManager.setRefreshFileListCancel(true);
			mListUpdater = null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgCircle.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
			// The adapter's attribute refresh is paused while the list is rebuilt and restarted in
			// onPostExecute.
			mAdapter.stopAttrRefreshHandler();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mList = mFileManager.getRecentUpdateFiles();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mProgCircle.setVisibility(View.INVISIBLE);
			invalidateOptionsMenu();

			// Once onDestroy has nulled the list, the result is dropped.
			if(mListview == null || mFileList == null) {
				return;
			}

			
			if(!mFileList.isEmpty()) {
				mFileList.clear();						// file list clear
			}
			
			mFileList.addAll(mList);
			
			if(mFileList.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}
			
			mCheckableItemCount = 0;
			
			for(FileItem item : mFileList) {
				if(!item.isDateItem()) {
					mCheckableItemCount ++;
				}
			}
			
			// Turns position flags, such as those restored from a saved state, back into selected
			// items on the fresh list.
			for(int i=0; i<mFileList.size(); i++) {
				if(mCheckedStates.get(i)) {
					FileItem item = mFileList.get(i);
					item.setSelectItem(true);
					if(mSelectedList.indexOf(item) == -1) {
						mSelectedList.add(item);
					}
				}
			}
			mAdapter.startAttrRefreshHandler();
			mAdapter.notifyDataSetChanged();
			// Returns to the row saved when a file was opened, then resets it so that later loads
			// start at the top.
			mListview.setSelectionFromTop(mReturnPosition, 0);
			mReturnPosition= 0;
			mListUpdater = null;
			// A manual refresh always ends at the top, overriding the restored position.
			if (mIsRefresh) {
				Toast.makeText(RecentView.this, R.string.refreshed, Toast.LENGTH_SHORT).show();
				mListview.setSelectionFromTop(0, 0);
				mIsRefresh = false;
			}
		}
	}

}
