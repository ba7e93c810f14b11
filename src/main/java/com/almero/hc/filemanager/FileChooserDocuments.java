/*
 * Lets the user pick one or more document files that match the mime type of the launching intent,
 * and returns them as file Uris in the activity result. A background task asks FileManager for
 * files with the allowed extensions and sorts them. It then copies them into mFileList, which both
 * the list adapter and the grid adapter were built with; only one of the two views is visible at a
 * time. A plain tap returns that file at once. When multiple selection is allowed, a modal action
 * mode keeps mCheckedStates, mSelectedList and mSelectedIndex in step until the confirm button
 * calls completeChoose. The progress overlay's visibility is the shared "loading" flag that menus,
 * touches and completion check.
 */
package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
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
import com.almero.hc.filemanager.search.engine.FileSort;
import com.almero.hc.filemanager.search.view.ExtManager;
import com.almero.hc.filemanager.view.CustomCheckBox;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.adapter.GridAdapter;
import com.almero.hc.filemanager.view.adapter.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Across this class, view mode 1 is the list and 0 is the grid, as the visibility checks in
 * initListview and initGridview show.
 */
public class FileChooserDocuments extends FileBrowserActivity implements
        OnItemClickListener, OnTouchListener {
    public static final int MENU_VIEWOPTION = 1;
    public static final int MENU_SORTINGOPTION = 2;
    public static final int MENU_REFRESH = 3;

    private ActionBar mActionBar;

    private GridView mGridview;
    private CustomListView mListview;
    private TextView mTvEmpty;
    private ImageView mIvEmpty;
    private RelativeLayout mProgCircle = null;
    private LinearLayout mBottomButtonLayout;
    private Button mConfirmBtn;
    private AlertDialog mSortDlg = null;
    /**
     * Cleared in onDestroy; no other code here fills it.
     */
    private ArrayList<String> mActionListAllSelect;

    private Menu mMenu;
    private String mMimeType;
    private boolean mAllowMultiple;
    /**
     * File extensions passed to FileManager when the list is loaded; it holds one entry unless the
     * request was for every type.
     */
    private String[] mExtArr;

    /**
     * Shared by both adapters, so its contents are replaced in place on reload and the list object
     * itself is never reassigned while the activity lives.
     */
    private List<FileItem> mFileList;
    /**
     * Files currently chosen, in the order they were checked; completeChoose builds the result
     * from this list.
     */
    private List<FileItem> mSelectedList;
    /**
     * Runs parallel to mSelectedList: entry k is the list position of mSelectedList entry k, so
     * removals must use the same index in both.
     */
    private ArrayList<Integer> mSelectedIndex;
    private FileManager mFileMgr;
    private ModeCallback mModeCallback;
    private boolean mIsMultiMode;
    private boolean mIsRefresh;
    /**
     * Set when a key press toggled a row, so the item click that the same key produces does not
     * finish the chooser.
     */
    private boolean mIsKeyEvent;
    /**
     * True from the start of the action mode until the next touch release on the grid.
     */
    private boolean mStartActionMode;
    /**
     * Checked flag per list position; created in setListAdapter and also written from item
     * checkboxes and the action mode.
     */
    private SparseBooleanArray mCheckedStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Intent intent = getIntent();
        mMimeType = intent.getType();

        // "*/*" means every supported document type is selectable,
        // otherwise only the extension of the requested mime type
        if (mMimeType != null && mMimeType.equals("*/*")) {
            ExtManager extLoader = new ExtManager(getResources());
            mExtArr = extLoader.loadExtPickerDocs();
        } else {
            // MimeTypeMap returns null for a type it does not know, in which case the array holds
            // a single null entry.
            mExtArr = new String[] { MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mMimeType) };
        }

        // Only KitKat and above support multi-selection
        if (Global.isKitKat) {
            // The caller asks for multiple selection through EXTRA_ALLOW_MULTIPLE; it is honoured
            // only where Global.isKitKat is true.
            mAllowMultiple = intent.getBooleanExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE, false);
        } else {
            mAllowMultiple = false;
        }

        // Lists must exist before the init calls below, because the adapters are constructed
        // around mFileList.
        mFileMgr = new FileManager(mGlobal);
        mActionBar = getActionBar();
        mFileList = new ArrayList<FileItem>();
        mSelectedList = new ArrayList<FileItem>();
        mSelectedIndex = new ArrayList<Integer>();
        mModeCallback = new ModeCallback();

        // Order matters: the view mode is read before the list and grid choose their visibility,
        // and initListview creates mCheckedStates, which the restore block below writes into.
        initEmptyView();
        initViewmode();
        initProgCircle();
        initActionBar();
        initListview();
        initGridview();
        setBottonConfirmBtn();

        // On recreation the saved paths are rebuilt into FileItems instead of rescanning storage,
        // and saved checks are put back by position. For example, states [false, true] with two
        // paths mark only position 1 as checked.
        if (savedInstanceState != null) {
            Bundle savedata = savedInstanceState.getBundle("SAVE_DATA");
            boolean[] checkStates = savedata.getBooleanArray("CHECKED_STATES");
            for (int i = 0; i < checkStates.length; i++) {
                if (checkStates[i] == true) {
                    mCheckedStates.put(i, true);
                }
            }
            String[] files = savedata.getStringArray("FILE_LIST");
            for (String path : files) {
                mFileList.add(new FileItem(new File(path)));
            }
        } else {
            // A fresh start loads the list in the background; until it finishes the progress
            // overlay is visible.
            updateListfromDir_async();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops view and list references and empties the lists before handing off to the
        // superclass.
        if (mActionBar != null) mActionBar= null;
        if (mTvEmpty != null) mTvEmpty = null;
        if (mIvEmpty != null) mIvEmpty = null;
        if (mProgCircle != null) mProgCircle = null;
        if (mListview != null) mListview = null;
        if (mGridview != null) mGridview = null;
        if (mCheckedStates != null) mCheckedStates = null;
        if (mFileList != null) {
            mFileList.clear();
            mFileList = null;
        }
        if (mSelectedList != null) {
            mSelectedList.clear();
            mSelectedList = null;
        }
        if (mSelectedIndex != null) {
            mSelectedIndex.clear();
            mSelectedIndex = null;
        }
        if (mActionListAllSelect != null) {
            mActionListAllSelect.clear();
            mActionListAllSelect = null;
        }
        if (mMenu != null) mMenu = null;
        if (mSortDlg != null) mSortDlg = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The receiver is registered here and unregistered in onPause, so storage events are
        // handled only while the screen is in the foreground.
        registerReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBRSdcard);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both arrays have one slot per loaded file so positions line up again on restore.
        boolean[] checkStates = new boolean[mFileList.size()];
        String[] files = new String[mFileList.size()];
        for (int i = 0; i < mFileList.size(); i++) {
            files[i] = mFileList.get(i).getFile().getAbsolutePath();

            // Only real files keep their check mark; any other entry is always saved as unchecked.
            if (mFileList.get(i).isFile() && mCheckedStates.get(i) == true) {
                checkStates[i] = true;
            } else {
                checkStates[i] = false;
            }
        }

        Bundle save = new Bundle();
        save.putBooleanArray("CHECKED_STATES", checkStates);
        save.putStringArray("FILE_LIST", files);

        outState.putBundle("SAVE_DATA", save);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        menu.clear();
        // All three items stay in the overflow menu; their visibility is decided in
        // onPrepareOptionsMenu.
        menu.add(0, MENU_VIEWOPTION, 0, getString(R.string.view_options))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(0, MENU_SORTINGOPTION, 0, getString(R.string.sorting_options))
                .setIcon(R.drawable.actionbar_icon_array_w)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(0, MENU_REFRESH, 0, getString(R.string.refresh))
                .setIcon(R.drawable.actionbar_icon_refresh_w)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The selection-count check below runs after this one, so it sets the final visibility of
        // the three items on every call.
        if (isUpdatingFileList()) {
            menu.findItem(MENU_VIEWOPTION).setVisible(false);
            menu.findItem(MENU_SORTINGOPTION).setVisible(false);
            menu.findItem(MENU_REFRESH).setVisible(false);
        }

        // With nothing selected the items are shown; once anything is selected they are hidden.
        if (mSelectedList.size() == 0) {
            menu.findItem(MENU_VIEWOPTION).setVisible(true);
            menu.findItem(MENU_SORTINGOPTION).setVisible(true);
            menu.findItem(MENU_REFRESH).setVisible(true);
        } else {
            menu.findItem(MENU_VIEWOPTION).setVisible(false);
            menu.findItem(MENU_SORTINGOPTION).setVisible(false);
            menu.findItem(MENU_REFRESH).setVisible(false);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateOptionsMenu();

        // Adapters are reattached after the configuration change and the visible one is
        // invalidated, so the rows are rebuilt for the new layout.
        mListview.setAdapter(mListAdapter);
        mGridview.setAdapter(mGridAdapter);

        if (getViewMode() == 1) {
            mListAdapter.notifyDataSetInvalidated();
        } else {
            mGridAdapter.notifyDataSetInvalidated();
        }
        // Closes the menu through the instance saved in onCreateOptionsMenu.
        mMenu.close();

        // In list mode with an action mode open, the callback replays the selection; otherwise
        // only the options menu is rebuilt.
        if (mIsMultiMode) {
            if (getViewMode() != 0) {
                if (getViewMode() == 1)
                    mModeCallback.onConfigurationChanged(newConfig);
            }
        } else {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox carries the list position it belongs to, so the state is stored under that
        // position.
        CustomCheckBox cb = (CustomCheckBox) buttonView;
        mCheckedStates.put(cb.getIndex(), isChecked);
        // The list is updated only when its state differs, which avoids an extra checked-state
        // round trip for a row that is already in the requested state.
        if (getViewMode() == 1
                && mListview.isItemChecked(cb.getIndex()) != isChecked) {
            mListview.setItemChecked(cb.getIndex(), isChecked);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading, menu choices are passed to the superclass and none of the cases below
        // run.
        if (isUpdatingFileList()) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
        case MENU_VIEWOPTION:
            displayViewOptionDialog();
            break;

        case MENU_SORTINGOPTION: {
            int mainType = mGlobal.getSettingDB()
                    .getProperty_PickerDocSortingOption1();
            int subType = mGlobal.getSettingDB()
                    .getProperty_PickerDocSortingOption2();

            // For main types 1 and 2 the stored subtype is shown flipped in the dialog. For
            // example, a stored 0 opens the wheel at 1, and mSortPickerListener flips it back when
            // saving.
            if (isInverseSubtype(mainType) == true) {

                if (subType == 0)
                    subType = 1;
                else
                    subType = 0;
            }

            mSortDlg = new SkyWheelSortingPickerDialog(this,
                    mSortPickerListener, mainType, subType, 0);
            mSortDlg.show();
            break;
        }
        case MENU_REFRESH:
            // The flag makes the finished load show a "refreshed" toast once.
            mIsRefresh = true;
            updateListfromDir_async();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setListAdapter() {
        mListAdapter = new ListAdapter(this, R.layout.list_item_main, mFileList);
        // A new check-state array is created each time the list adapter is built and handed to it,
        // so the adapter and this activity share the same map.
        mCheckedStates = new SparseBooleanArray();
        mListAdapter.setMultiCheckStates(mCheckedStates);
    }

    @Override
    protected void setGridAdapter() {
        mGridAdapter = new GridAdapter(this, R.layout.grid_item_main, mFileList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        // A tap returns that file at once unless a multi-selection action mode is running or the
        // click came from a key press that already toggled the row.
        if (mIsKeyEvent == false && (!mAllowMultiple || !mIsMultiMode)) {
            mSelectedList.clear();
            mSelectedList.add(mFileList.get(position));
            completeChoose();
        }
        // Always reset, so only the click directly after a key toggle is skipped.
        mIsKeyEvent = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // consume touches while the file list is being loaded
        if (isUpdatingFileList()) {
            return true;
        }
        boolean result = false;
        switch (v.getId()) {
        case R.id.gridview_main:
            // Every branch below returns false so the grid still handles the touch; the only
            // effect is clearing mStartActionMode on the first release after the action mode
            // began.
            if (mAllowMultiple && mIsMultiMode) {
                if (mStartActionMode) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mStartActionMode = false;
                    }
                    return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return result;
    }

    /**
     * The top area is hidden on this screen; the empty text and image stay in their layout state
     * until a load decides whether to show them.
     */
    private void initEmptyView() {
        findViewById(R.id.top_area).setVisibility(View.GONE);
        mTvEmpty = (TextView) findViewById(R.id.empty_text);
        mIvEmpty = (ImageView) findViewById(R.id.empty_image);
        mTvEmpty.setText(R.string.no_file);
        mIvEmpty.setImageResource(R.drawable.no_folder_icon_2);
    }

    private void initViewmode() {
        int initViewmode = mGlobal.getSettingDB()
                .getProperty_PickerDocViewOption();
        // A stored value that is neither option leaves the view mode as it was.
        if (initViewmode == SettingDB.VIEWOPTION_ICON) {
            setViewMode(GRID_MODE);
        } else if (initViewmode == SettingDB.VIEWOPTION_LIST) {
            setViewMode(LIST_MODE);
        }
    }

    private void initProgCircle() {
        mProgCircle = (RelativeLayout) findViewById(R.id.progcircle);
        // The overlay consumes every touch so nothing under it reacts while it is visible.
        mProgCircle.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initActionBar() {
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.select_file);
    }

    /**
     * The adapter must be created before it is attached, and setListAdapter also creates
     * mCheckedStates.
     */
    private void initListview() {
        setListAdapter();
        mListview = (CustomListView) findViewById(R.id.listview_main);
        mListview.setAdapter(mListAdapter);
        mListview.setOnItemClickListener(this);
        mListview.setOnKeyListener(mListViewKeyListener);
        mListview.setOnScrollListener(mScrollListener);
        mListview.setOnTouchListener(this);

        // Modal multi choice lets a long press open the action mode driven by ModeCallback;
        // without multiple selection the list keeps no check state.
        if (mAllowMultiple) {
            mListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListview.setMultiChoiceModeListener(mModeCallback);
        } else {
            mListview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        if (getViewMode() == 1) {
            mListview.setVisibility(View.VISIBLE);
        } else {
            mListview.setVisibility(View.GONE);
        }

    }

    /**
     * Mirrors initListview for the grid, using the same click, touch, scroll and action mode
     * listeners.
     */
    private void initGridview() {
        setGridAdapter();
        mGridview = (GridView) findViewById(R.id.gridview_main);
        mGridview.setAdapter(mGridAdapter);
        mGridview.setOnItemClickListener(this);
        mGridview.setOnTouchListener(this);
        mGridview.setOnScrollListener(mScrollListener);

        if (mAllowMultiple) {
            mGridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mGridview.setMultiChoiceModeListener(mModeCallback);
        } else {
            mGridview.setChoiceMode(GridView.CHOICE_MODE_NONE);
        }

        if (getViewMode() == 0) {
            mGridview.setVisibility(View.VISIBLE);
        } else {
            mGridview.setVisibility(View.GONE);
        }
    }

    /**
     * Drives multi-selection for whichever view started the action mode, keeping the selected
     * list, the index list and mCheckedStates in step and showing a "n selected" title with a
     * select-all checkbox.
     */
    private class ModeCallback implements GridView.MultiChoiceModeListener {
        private ActionMode mActionMode;
        private TextView mTitleText;
        private CheckBox mSelAllChkBox;
        private boolean mNeedUpdateTitle;
        private boolean mDisableClickSound;
        private LayoutInflater actioninflater;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mIsMultiMode = true;
            mStartActionMode = true;
            // The selection is rebuilt from mCheckedStates, so rows checked before the mode
            // opened, such as restored ones, are carried into it in position order.
            mSelectedList.clear();
            mSelectedIndex.clear();
            mNeedUpdateTitle = true;
            mActionBar.setCustomView(null);

            if (mCheckedStates != null   && mCheckedStates.size() > 0) {
                for (int i = 0; i < mFileList.size(); i++) {
                    if (mCheckedStates.get(i)) {
                        mSelectedList.add(mFileList.get(i));
                        mSelectedIndex.add(i);
                    }
                }
            }
            // set multimode title layout
            actioninflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The action mode shows a custom title view holding the count text and the select-all
            // box instead of a menu.
            View mCustomView = actioninflater.inflate(R.layout.multimode_title_layout,
                    (ViewGroup) findViewById(R.id.root_multimode));
            mTitleText = (TextView) mCustomView.findViewById(R.id.multimode_title_text);
             mSelAllChkBox = (CheckBox) mCustomView.findViewById(R.id.multimode_sel_all_chk_box);
             mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);

             mode.setCustomView(mCustomView);
             mActionMode = mode;

            initView();
            return true;
        }

        CompoundButton.OnCheckedChangeListener mSelAllChkBoxListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Checking the box marks every position through the visible view; each
                // setItemChecked call is reported back through onItemCheckedStateChanged, which
                // refills the lists. Unchecking ends the action mode, and onDestroyActionMode then
                // clears everything.
                if (arg1) {
                    mSelectedList.clear();
                    mSelectedIndex.clear();
                    mDisableClickSound = true;
                    for (int i = 0; i < mFileList.size(); i++) {
                        if (i == mFileList.size() - 1) {
                             mNeedUpdateTitle = true;
                        } else {
                             mNeedUpdateTitle = false;
                        }

                        if (getViewMode() == 1) {
                            mListview.setItemChecked(i, true);
                        } else {
                            mGridview.setItemChecked(i, true);
                        }
                    }
                    mDisableClickSound = false;
                } else {
                    mActionMode.finish();
                }
            }

        };

        /**
         * In list mode the list gets the multi-select selector and its clicks are set to be
         * ignored while the mode lasts.
         */
        private void initView(){
            if(getViewMode() == 1 && mListview != null){
                mListview.setSelector(R.drawable.list_selector_bg);
                mListview.setIgnoreClick(true);
            }
        }

        /**
         * Replays the list selection after a configuration change: the saved indices are copied,
         * both lists are emptied, and each position is checked again in its original order. For
         * example, indices [4, 1] are re-checked as 4 then 1, which rebuilds both lists with that
         * order.
         */
        public void onConfigurationChanged(Configuration newConfig) {
            mActionMode.invalidate();
            int start;
            if (getViewMode() == 1) {
                mSelectedList.clear();
                start = mSelectedIndex.size();
                ArrayList<Integer> tempIndex = (ArrayList<Integer>) mSelectedIndex
                        .clone();
                mSelectedIndex.clear();
                mDisableClickSound = true;
                for (int i = 0; i < start; i++) {
                    if (i == start - 1) {
                        mNeedUpdateTitle = true;
                    } else {
                        mNeedUpdateTitle = false;
                    }
                    mListview.setItemChecked(tempIndex.get(i), true);
                    
                }
                mDisableClickSound = false;
                mListAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Leaving the mode clears all three selection stores and puts back the normal list
         * selector and click handling before restoring the plain title.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mIsMultiMode = false;
            invalidateOptionsMenu();
            mCheckedStates.clear();
            mSelectedList.clear();
            mSelectedIndex.clear();
            if(getViewMode() == 1){
                mListview.setSelector(R.drawable.list_selector);
                mListview.setIgnoreClick(false);
            }
            mBottomButtonLayout.setVisibility(View.GONE);

            mode.setCustomView(null);
            initActionBar();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Closes any open options menu and keeps the action menu empty; returning false
            // reports that the menu was not changed.
            if (mMenu != null) {
                mMenu.close();
            }
            menu.clear();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            // Negative positions are ignored before any list access.
            if (position < 0)
                return;

            int checkedCount;
            FileItem currentFile = mFileList.get(position);

                if (checked) {
                    // The indexOf check keeps a file from being added twice when the same position
                    // is reported checked again.
                    int idx = mSelectedList.indexOf(currentFile);
                    if(idx < 0){
                        currentFile.setSelectItem(true);
                        mSelectedList.add(currentFile);
                        mSelectedIndex.add(position);
                    }
                    if(mSelectedList.size() > 0){
                        mBottomButtonLayout.setVisibility(View.VISIBLE);
                    }
                    if (mSelectedList.size() == mFileList.size()) {
                            // The listener is detached while the select-all box is set, so marking
                            // it checked does not run the select-all loop again.
                            mSelAllChkBox.setOnCheckedChangeListener(null);
                            mSelAllChkBox.setChecked(true);
                            mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
                    }
                } else {
                    // Removing the same index from both lists keeps positions paired with files.
                    int idx = mSelectedList.indexOf(currentFile);
                    if (idx != -1) {
                        currentFile.setSelectItem(false);
                        mSelectedList.remove(idx);
                        mSelectedIndex.remove(idx);
                    }
                    if(mSelectedList.size() == 0){
                        mBottomButtonLayout.setVisibility(View.GONE);
                    }
                     // The box is cleared with its listener detached, because its listener would
                     // otherwise finish the whole action mode.
                     if (mSelectedList.size() < mFileList.size()) {
                          mSelAllChkBox.setOnCheckedChangeListener(null);
                          mSelAllChkBox.setChecked(false);
                          mSelAllChkBox.setOnCheckedChangeListener(mSelAllChkBoxListener);
                     }
                }

                checkedCount = mSelectedList.size();

            // The per-position map is updated for every report, even when the file was already in
            // or out of the selection.
            mCheckedStates.put(position, checked);
                // Dropping to zero selected files ends the action mode; otherwise the title shows
                // the count, such as 3 for three checked rows.
                if (checkedCount == 0) {
                    mode.finish();
                } else {
                    mTitleText
                    .setText(String.format(
                            FileChooserDocuments.this
                                    .getString(R.string.n_selected),
                            checkedCount));
                }

        }
    }

    /**
     * The views are looked up once; the confirm button is wired to completeChoose only when
     * multiple selection is allowed.
     */
    private void setBottonConfirmBtn() {
        if (mConfirmBtn == null) {
            mConfirmBtn = (Button) findViewById(R.id.bottom_confirm_btn);
        }
        if (mBottomButtonLayout == null) {
            mBottomButtonLayout = (LinearLayout) findViewById(R.id.confirm_btn_layout);
        }

        if (mAllowMultiple) {
            mBottomButtonLayout.setVisibility(View.VISIBLE);
            mConfirmBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeChoose();
                }
            });
        } else {
            mBottomButtonLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Toggles the focused row on Enter or D-pad center release, but only if the action mode was
     * already active when the key first went down. This keeps the release of a press that opened
     * the mode from toggling a row.
     */
    OnKeyListener mListViewKeyListener = new OnKeyListener() {
        private boolean mIsMultiModeWhenKeyDown;

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mIsMultiMode) {
                        if (mIsMultiModeWhenKeyDown) {
                            // The focused row's current flag comes from mCheckedStates, and the
                            // view is set to its opposite, which in turn reports through
                            // ModeCallback.
                            boolean isChecked = mCheckedStates
                                    .get(mListview.getSelectedItemPosition());
                            mListview.setItemChecked(
                                    mListview.getSelectedItemPosition(),
                                    !isChecked);

                            mIsKeyEvent = true;
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only the first down event records the mode state; auto-repeat events leave
                    // it unchanged.
                    if (event.getRepeatCount() == 0) {
                        mIsMultiModeWhenKeyDown = mIsMultiMode;
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && mIsMultiMode == true && mIsMultiModeWhenKeyDown) {
                    boolean isChecked = mCheckedStates.get(mListview
                            .getSelectedItemPosition());
                    mListview.setItemChecked(mListview.getSelectedItemPosition(),
                            !isChecked);
                    mIsKeyEvent = true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    mIsMultiModeWhenKeyDown = mIsMultiMode;
                }
            }
            // Returning false lets the list run its own key handling as well.
            return false;
        }
    };

    /**
     * Confirms the current selection through the same checks as the bottom button.
     */
    OnClickListener mViewPositiveBtnListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            completeChoose();
        }
    };

    /**
     * Clears the selection in both views and in the stored lists.
     */
    OnClickListener mViewNegativeBtnListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            deselectAll();
        }
    };

    private SkyWheelSortingPickerDialog.OnSortSetListener mSortPickerListener = new SkyWheelSortingPickerDialog.OnSortSetListener() {
        @Override
        public void onSortSet(SkyWheelSortingPicker view, int mainType,
                int subType) {

            // The main type is stored as picked; for main types 1 and 2 the subtype is flipped
            // back before saving, matching the flip done when the dialog was opened. For example,
            // picking subtype 1 stores 0.
            mGlobal.getSettingDB().setProperty_PickerDocSortingOption1(mainType);
            if (isInverseSubtype(mainType)) {
                if (subType == 0) {
                    mGlobal.getSettingDB().setProperty_PickerDocSortingOption2(1);
                } else {
                    mGlobal.getSettingDB().setProperty_PickerDocSortingOption2(0);
                }
            } else {
                mGlobal.getSettingDB().setProperty_PickerDocSortingOption2(
                        subType);
            }

            // The loaded list is re-sorted in place with the newly saved settings, and only the
            // visible view's adapter is notified.
            FileSort.sort(
                    mFileList,
                    mGlobal.getSettingDB().isPickerDocAscendingSort(),
                    mGlobal.getSettingDB().getPickerDocSortTypeIndex());

            if (getViewMode() == 1) {
                mListAdapter.notifyDataSetChanged();
            } else {
                mGridAdapter.notifyDataSetChanged();
            }
        }
    };

    BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Of the four actions registered, only media eject reloads the list, through
            // refreshAll, which also drops the selection.
            if (action != null) {
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED) == false &&
                        action.equals(Intent.ACTION_MEDIA_UNMOUNTED) == false &&
                        action.equals(Intent.ACTION_MEDIA_REMOVED) == false) {
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        refreshAll();
                    }
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file Uris, so the filter needs the file scheme to match them.
        iFilter.addDataScheme("file");

        registerReceiver(mBRSdcard, iFilter);
    }

    /**
     * Loads and sorts the matching files on a worker thread into its own list, then copies them
     * into mFileList on the UI thread so the adapters never see a half-built list.
     */
    private class AsyncUpdateListfromDir extends AsyncTask<Void, Void, Void> {
        private List<FileItem> mList;

        public AsyncUpdateListfromDir() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing the overlay is what makes isUpdatingFileList return true for the duration of
            // the load.
            mProgCircle.setVisibility(View.VISIBLE);
            if (mMenu != null) {
                if (mMenu.findItem(MENU_SORTINGOPTION) != null) {
                    mMenu.findItem(MENU_SORTINGOPTION).setEnabled(false);
                }
                if (mMenu.findItem(MENU_REFRESH) != null) {
                    mMenu.findItem(MENU_REFRESH).setEnabled(false);
                }
            }
            mGridview.setSelection(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mList = new ArrayList<FileItem>();
            // The scan and the sort run off the UI thread; only the private mList is written here.
            List<FileItem> temp = mFileMgr.refreshSpecialFileList(mExtArr);
            mList.addAll(temp);

            FileSort.sort(
                    mList,
                    mGlobal.getSettingDB().isPickerDocAscendingSort(),
                    mGlobal.getSettingDB().getPickerDocSortTypeIndex());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The null check stops the update after onDestroy has dropped the list.
            if (mFileList != null) {
                mFileList.clear();
                mFileList.addAll(mList);

                if (mIsRefresh) {
                    Toast.makeText(FileChooserDocuments.this, R.string.refreshed, Toast.LENGTH_SHORT).show();
                    mIsRefresh = false;
                }

                mProgCircle.setVisibility(View.INVISIBLE);
                if (mFileList.size() != 0) {
                    mTvEmpty.setVisibility(View.GONE);
                    mIvEmpty.setVisibility(View.GONE);
                    if (mSelectedList.size() > 0) {
                        mBottomButtonLayout.setVisibility(View.VISIBLE);
                    } else {
                        mBottomButtonLayout.setVisibility(View.GONE);
                    }

                    if (getViewMode() == 1) {
                        mListAdapter.notifyDataSetChanged();
                        // The list scrolls back to the top after each load; in grid mode the
                        // checked flags of the first getChildCount positions are cleared first.
                        mListview.setSelectionFromTop(0, 0);
                    } else {
                        for (int i = 0; i < mGridview.getChildCount(); i++) {
                            mGridview.setItemChecked(i, false);
                        }
                        mGridAdapter.notifyDataSetChanged();
                    }
                } else {
                    mTvEmpty.setVisibility(View.VISIBLE);
                    mIvEmpty.setVisibility(View.VISIBLE);
                    // With no files, the empty placeholder is shown and the confirm area is
                    // hidden.
                    mBottomButtonLayout.setVisibility(View.GONE);
                }

                if (mMenu != null) {
                    if (mMenu.findItem(MENU_SORTINGOPTION) != null) {
                        mMenu.findItem(MENU_SORTINGOPTION).setEnabled(true);
                    }

                    if (mMenu.findItem(MENU_REFRESH) != null) {
                        mMenu.findItem(MENU_REFRESH).setEnabled(true);
                    }
                }
                {
                    // Positions still marked in mCheckedStates are matched against the new list,
                    // and their files are added to the selection if missing. The match is by
                    // position, so it pairs a mark with whatever file now sits at that position.
                    for (int i = 0; i < mFileList.size(); i++) {
                        if (mCheckedStates.get(i)) {
                            FileItem item = mFileList.get(i);
                            int idx = mSelectedList.indexOf(item);
                            if(idx == -1) {
                                mSelectedList.add(item);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * A new task is created per call, since an AsyncTask can run only once.
     */
    public void updateListfromDir_async() {
        AsyncUpdateListfromDir listUpdater = new AsyncUpdateListfromDir();
        listUpdater.execute();
    }

    private void refreshAll() {
        deselectAll();
        updateListfromDir_async();
    }

    private void displayViewOptionDialog() {
        final String[] item = { getString(R.string.icon_view),
                getString(R.string.list_view) };

        // Item order matches the mode values: index 0 is the icon (grid) view and 1 the list, so
        // the chosen index is passed straight to changeViewMode and saved under
        // "picker_doc_view_option".
        new AlertDialog.Builder(FileChooserDocuments.this)
                .setTitle(R.string.view_options)
                .setSingleChoiceItems(item, getViewMode(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                changeViewMode(which);
                                if (getViewMode() == 0) {
                                    mGlobal.getSettingDB().setProperty_ViewOption(
                                            "picker_doc_view_option",
                                            0);
                                } else if (getViewMode() == 1) {
                                    mGlobal.getSettingDB().setProperty_ViewOption(
                                            "picker_doc_view_option",
                                            1);
                                }
                            }
                        }).show();
    }

    private void changeViewMode(int mode) {
        setViewMode(mode);
        // Switching hides the confirm area, shows the chosen view and scrolls it to the top; the
        // grid scroll uses a 15-pixel offset and zero duration.
        if (mFileList.size() != 0) {
            mTvEmpty.setVisibility(View.INVISIBLE);
            mIvEmpty.setVisibility(View.INVISIBLE);
            mBottomButtonLayout.setVisibility(View.GONE);
            if (mode == 1) {
                mListAdapter.notifyDataSetChanged();
                mListview.setVisibility(View.VISIBLE);
                mGridview.setVisibility(View.GONE);
                mListview.setSelectionFromTop(0, 0);
            } else if (mode == 0) {
                mListview.setVisibility(View.GONE);
                mGridview.setVisibility(View.VISIBLE);
                mGridAdapter.notifyDataSetChanged();
                mGridview.smoothScrollToPositionFromTop(0, 15, 0);
            }
        } else {
            mTvEmpty.setVisibility(View.VISIBLE);
            mIvEmpty.setVisibility(View.VISIBLE);
            mBottomButtonLayout.setVisibility(View.GONE);
        }
    }

    public ListView getListView() {
        return this.mListview;
    }

    public boolean isMultiMode() {
        return this.mIsMultiMode;
    }

    /**
     * The progress overlay doubles as the loading flag, so this is true from onPreExecute until
     * onPostExecute hides it.
     */
    public boolean isUpdatingFileList() {
        return (mProgCircle.getVisibility() == View.VISIBLE);
    }

    private boolean isInverseSubtype(int mainType) {
        boolean ret = false;
        // Main types 1 and 2 store their subtype flipped relative to the picker; 0, 3 and any
        // other value do not.
        switch (mainType) {
        case 0:
            ret = false;
            break;
        case 1:
            ret = true;
            break;
        case 2:
            ret = true;
            break;
        case 3:
            ret = false;
            break;
        }
        return ret;
    }

    private void deselectAll() {
        mSelectedList.clear();
        mCheckedStates.clear();

        // Both views are unchecked position by position, whichever one is visible.
        for (int i = 0; i < mFileList.size(); i++) {
            mListview.setItemChecked(i, false);
            mGridview.setItemChecked(i, false);
        }

    }

    private void completeChoose() {
        // Ignored while a reload is running, since mFileList is about to be replaced.
        if (isUpdatingFileList()) {
            return;
        }

        // Every selected file must still exist; if one has gone, a toast is shown and the chooser
        // stays open.
        for (FileItem item : mSelectedList) {
            if (item.exists() == false) {
                Toast.makeText(FileChooserDocuments.this, R.string.no_exist_file,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent resultIntent = new Intent();
        if (mSelectedList.size() == 0) {
            Toast.makeText(FileChooserDocuments.this, R.string.select_files, Toast.LENGTH_SHORT).show();
            return;
        } else if (mSelectedList.size() == 1) {
            resultIntent.setData(Uri.fromFile(mSelectedList.get(0).getFile()));
        } else if (mSelectedList.size() > 1) {
            String[] mimeTypes = { mMimeType };
            ClipData clp = new ClipData(null, mimeTypes, new ClipData.Item(
                    Uri.fromFile(mSelectedList.get(0).getFile())));
            for (int i = 1; i < mSelectedList.size(); i++) {
                clp.addItem(new ClipData.Item(Uri.fromFile(mSelectedList.get(i)
                        .getFile())));
            }
            resultIntent.setClipData(clp);
        }

        // The read grant is set on the result so the caller can open the returned Uris before this
        // activity finishes.
        resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
