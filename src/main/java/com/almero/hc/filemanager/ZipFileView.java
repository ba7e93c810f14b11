/*
 * Shows the contents of a zip archive, whose path arrives in the "zip" intent extra, as a
 * browsable list or grid. It can open single entries in other apps and extract the whole archive
 * into the file manager's current folder. Slow work runs on plain worker threads that never touch
 * views. They post messages to WaitProgressHandler, which shows a wait dialog and, on
 * END_WAITPROGRESS, acts on arg1: fill the root listing, start extraction, launch a viewer or
 * report an error. ZipEntryLoader keeps the folder being browsed, updateListfromDir copies its
 * listings into the list both adapters share, and ZipProgressHandler drives the extraction dialog
 * and finishes with the result path.
 */
package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.SingleMediaScanner;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.view.ScrollTextView;
import com.almero.hc.filemanager.view.adapter.ZipGridAdapter;
import com.almero.hc.filemanager.view.adapter.ZipListAdapter;
import com.almero.hc.filemanager.zip.ZipEntryLoader;
import com.almero.hc.filemanager.zip.ZipItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Activity that is its own listener for item taps, the up button, touches on the path bar and
 * lists, and OptionMenuActor completions.
 */
public class ZipFileView extends Activity implements AdapterView.OnItemClickListener, 
                                                     View.OnClickListener, 
                                                     View.OnTouchListener,
                                                     OptionMenuActor.CompleteTaskListener{
    private static final String   TAG = "Filemanager";
    /*** private variable : resource object **/
    private ListView    mListview;
    private GridView    mGridview;
    /**
     * Entries of the folder now shown. This one list instance is handed to whichever adapter is
     * built, so it is always refilled in place (clear, then add) and never replaced.
     */
    private List<ZipItem> mFileList;
    /**
     * Only one of the two adapters is built in onCreate, chosen by mViewMode; the other stays null
     * and its view is hidden.
     */
    private ZipListAdapter mListAdapter;
    private ZipGridAdapter mGridAdapter;    
    private ScrollTextView mTvPath;
    private TextView mTvEmpty;
    private ImageView mIvEmpty;
    private ImageButton mPreviousBtn;
    private ActionBar mActionBar;
    private Global mGlobal;
    private ApplicationExecutor applicationExecutor;
    /**
     * Archive being viewed, taken from the intent extra; its name labels the action bar, the path
     * bar and the details dialog, and it is reopened for unpacking and extraction.
     */
    private File mZipFile;
    /**
     * Target folder of the latest extraction, set by doUnzipProcess and read by ZipProgressHandler
     * for the "to" line of the progress dialog.
     */
    private File mDestDir;
    /**
     * mOldOrientation is compared with mOrientation in onConfigurationChanged, so the list adapter
     * is rebuilt only when the orientation really changes.
     */
    private int mOrientation = 0;           // 화면회전 정보 저장
    private int mOldOrientation = 0;
        
    /*** private variable : eidt name dialog***/
    private EditText mUnzipFolderEditText;             
    /**
     * Positive button of the extract dialog, fetched after show(); the text watcher disables it
     * while a new-folder name is empty.
     */
    private Button mUnzipFolderPositiveBtn;
    private CheckBox newFolderCheck;
    private AlertDialog m_unzipDlg = null;
    
    /*** private variable : flag***/
    private boolean mIsResumed = false;
    /**
     * Set just before a tapped entry is unpacked for viewing and cleared when the wait dialog
     * ends, so onItemClick ignores taps in between.
     */
    private boolean mCallOtherApp = false;  
    
    /*** private variable : thread***/
    private CompressionThread zipThread;
    
    /*** private variable : handler ***/
    private WaitProgressHandler waitHandler = new WaitProgressHandler();
    /**
     * Both handlers are created with the activity on the main thread, so their handleMessage code
     * runs there, whatever thread sends.
     */
    private ZipProgressHandler zipProgresshandler = new ZipProgressHandler();
    
    /*** private variable : public View value***/
    public static final int LIST_MODE = 1;
    /**
     * MENU_DETAIL and MENU_EXTRACT double as menu item ids in onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    public static final int GRID_MODE = 0;
    public static final int MENU_DETAIL = 2;
    public static final int MENU_EXTRACT = 3;
    
    /*** private variable : & field***/
    private final static int NO_AVAILABLE_FILE = 0x07;
    private final static int UNSUPPORTED_FIEL = 0x08;
    private final static int START_WAITPROGRESS = 0x00;
    private final static int END_WAITPROGRESS = 0x01;
    private final static int START_THREAD = 0x02;
    private final static int ADAPTER_INIT = 0x03;
    private final static int START_ACTIVITY = 0x04;
    private final static int LOST_ZIPFILE = 0x05;
    private final static int UNZIP_EXIST = 0x06;
    
    private static final int ACTION_VIEW = 0;
    

    /**
     * Static, so every instance shares it; getViewmode overwrites it from the settings database in
     * each onCreate.
     */
    public static int mViewMode = 0; // 0:Grid,1:List  
    /**
     * Entry count of the archive, set by doUnzipProcess before extraction starts; used as the
     * total in the "n/total" counter.
     */
    private int fileNum = 0;
    
    /*** public void **/
    @Override
    public void complete(int asyncType, File target, boolean isComplete) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Intent i = getIntent();
        Log.i(TAG, "getStringExtra="+i.getStringExtra("zip"));
        final String zipName = i.getStringExtra("zip");
        // The "zip" extra is required, since new File(null) throws NullPointerException.
        mZipFile = new File(zipName);
        
        Configuration config = getResources().getConfiguration();
        mOldOrientation = mOrientation = config.orientation;
        
        this.applicationExecutor = new ApplicationExecutor();
        this.mGlobal = (Global) getApplicationContext();
        this.mActionBar = getActionBar();
        this.mTvPath = (ScrollTextView) findViewById(R.id.path);
        this.mTvPath.setOnTouchListener(this);
        this.mTvEmpty = (TextView)findViewById(R.id.empty_text);
        this.mIvEmpty = (ImageView)findViewById(R.id.empty_image); 
        this.mPreviousBtn = (ImageButton) findViewById(R.id.topbtn);
        // Only the up-one-level button is used in this screen; the home button is hidden.
        findViewById(R.id.homebtn).setVisibility(View.GONE);
        this.mPreviousBtn.setOnClickListener(this);
        this.mFileList = new ArrayList<ZipItem>();
        
        // The entry list is loaded whenever this instance has no loader yet, including when the
        // activity is recreated while an extraction thread existed.
        if (mZipLoader == null) {
            // The loader constructor reads the archive and may be slow, so it runs on a worker
            // thread. Every UI effect is posted to waitHandler in order: the wait dialog first,
            // then END_WAITPROGRESS with ADAPTER_INIT on success, or LOST_ZIPFILE on a
            // ZipException or IOException, which closes the activity.
            new Thread(new Runnable() {
                public void run() {
                    waitHandler.post(new Runnable() {
                        public void run() {
                            Message msg = waitHandler.obtainMessage();
                            msg.what = START_WAITPROGRESS;
                            msg.sendToTarget();
                        }
                    });
                    try {
                        // Assigned on the worker thread; the main thread reads it only after
                        // END_WAITPROGRESS with ADAPTER_INIT arrives, which is posted after this
                        // assignment.
                        mZipLoader = new ZipEntryLoader(mGlobal, new File(zipName));
                        waitHandler.post(new Runnable() {
                            public void run() {
                                Message msg = waitHandler.obtainMessage();
                                msg.what = END_WAITPROGRESS;
                                msg.arg1 = ADAPTER_INIT;
                                msg.sendToTarget();
                            }
                        });
                    } catch (ZipException e) {
                        e.printStackTrace();
                        waitHandler.post(new Runnable() {
                            public void run() {
                                Message msg = waitHandler.obtainMessage();
                                msg.what = END_WAITPROGRESS;
                                msg.arg1 = LOST_ZIPFILE;
                                msg.sendToTarget();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        waitHandler.post(new Runnable() {
                            public void run() {
                                Message msg = waitHandler.obtainMessage();
                                msg.what = END_WAITPROGRESS;
                                msg.arg1 = LOST_ZIPFILE;
                                msg.sendToTarget();
                            }
                        });
                    }
                }
            }).start();
        }
        
        // Must run before the adapters are built, since mViewMode decides which adapter exists.
        getViewmode();
        
        if (mFileList.size() != 0){
           	mTvEmpty.setVisibility(View.GONE); 
           	mIvEmpty.setVisibility(View.GONE); 	
        }
        
        if(mViewMode == LIST_MODE){
            // An orientation other than portrait or landscape leaves mListAdapter null here.
            if(mOrientation == Configuration.ORIENTATION_PORTRAIT){
                mListAdapter = new ZipListAdapter(this, R.layout.list_item_main, mFileList);
            }
            else if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
                mListAdapter = new ZipListAdapter(this, R.layout.list_item_main_land, mFileList);
            }
        }        
        else{
            mGridAdapter = new ZipGridAdapter(this, R.layout.grid_item_main, mFileList);
        }
        
        // Both view initialisers run whatever the mode. Each binds its adapter, possibly null, and
        // hides its view when the other mode is active.
        initActionBar();
        initListview();
        initGridview();
        
        // Toasts are built once and reused; mErrorToast gets its text replaced before each show.
        mExitToast = Toast.makeText(this, R.string.top_level_directory, Toast.LENGTH_LONG);
        mNoApplicationToast = Toast.makeText(this, R.string.no_available_file, Toast.LENGTH_SHORT);
        mSizeOverTheLimitToast = Toast.makeText(this, R.string.size_over_the_limit, Toast.LENGTH_SHORT);
        mErrorToast = Toast.makeText(this, R.string.lost_zipfile, Toast.LENGTH_SHORT);
    }
    
    @Override
    protected void onDestroy () {
        if (mTvPath != null) {
            mTvPath = null;
        }
        if (mTvEmpty != null) { 
        	mTvEmpty = null; 
        }  
        if (mIvEmpty != null) { 
        	mIvEmpty = null; 
        }
        if (mPreviousBtn != null) {
            mPreviousBtn = null;
        }
        if (mListview != null) {
            mListview = null;
        }
        if (mGridview != null){
        	mGridview = null;
        }
        if (zipThread != null){
            // stopCompression is called before the reference is dropped, so a running extraction
            // is asked to stop rather than left running.
            zipThread.stopCompression();
            zipThread = null;
        }
        if (mListAdapter != null){
            mListAdapter.recycle();
            mListAdapter = null;
        }
        if (mGridAdapter != null){
        	mGridAdapter.recycle();
            mGridAdapter = null;
        }
        if (mFileList != null) {
        	mFileList.clear();
            mFileList = null;
        }
        if (mActionBar != null) {
            mActionBar = null;
        }
        if (mExitToast != null) {
            mExitToast = null;
        }
        if (mToastNoti != null) {
            mToastNoti = null;
        }
        if (mGlobal != null){
            mGlobal = null;
        }
        if (mZipLoader != null) {
        	mZipLoader = null;
        }
        if (mZipFile != null){
            mZipFile = null;
        }
        if (mNoApplicationToast != null) {
            mNoApplicationToast = null;
        }
        if (mSizeOverTheLimitToast != null) {
            mSizeOverTheLimitToast = null;
        }
        if (applicationExecutor != null) {
            applicationExecutor = null;
        }

        if (mUnzipFolderEditText != null) {            
            mUnzipFolderEditText = null;
        }
        if (m_unzipDlg != null) {
            m_unzipDlg.dismiss();
            m_unzipDlg = null;
        }
        if (waitHandler != null) {
        	// After this, WaitProgressHandler ignores every message and has dismissed its own wait
        	// dialog.
        	waitHandler.onDestroy();
        }        
        if (progress_dlg != null) {
        	progress_dlg.dismiss();
        	progress_dlg = null;
        }
        final Window window = this.getWindow();
        if (window != null) {
            // Hands the whole decor view tree to RecycleUtils after all dialogs above are
            // dismissed.
            RecycleUtils.recursiveRecycle(window.getDecorView());
        }
        System.gc();
        super.onDestroy();
    }

    /*** onResume ***/
    @Override
    protected void onResume() {
        // When the app folder <internal home>/Android/data/<package>/ holds files, schedules their
        // removal 100 ms later, passing each file to SingleMediaScanner before deleting it. The
        // outer check only decides whether to schedule. The delayed task re-lists the folder, so
        // files added in the meantime are included.
        super.onResume();
        mIsResumed = true;
        String targetPath = mGlobal.getFileManager().getInternalHomeDir()
                + "/Android/data/" + mGlobal.getPackageName() + File.separator;
        File parent = new File(targetPath);
        if (parent.exists()) {
            final File[] fileList = parent.listFiles();
            if (fileList != null && fileList.length > 0) {
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        // Checked again inside the delayed task, so nothing is deleted if the
                        // activity was paused within those 100 ms.
                        if (mIsResumed) {
                            String targetPath = mGlobal.getFileManager()
                                    .getInternalHomeDir()
                                    + "/Android/data/"
                                    + mGlobal.getPackageName() 
                                    + File.separator;
                            File parent = new File(targetPath);
                            if (parent.exists()) {
                                final File[] fileList = parent.listFiles();
                                if (fileList != null) {
                                    for (final File tmpFile : fileList) {
                                        new SingleMediaScanner(mGlobal, tmpFile
                                                .getAbsolutePath(), true);
                                        // A file that cannot be deleted stays in the folder and is
                                        // tried again on a later resume.
                                        tmpFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }, 100);
            }
        }
    }
    
    @Override
    protected void onPause () {
        super.onPause();
        // Cleared so a cleanup still pending from onResume skips its work.
        mIsResumed = false;
    }
    
    /*** dispatch Touch Event ***/
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere cancels mExitToast before normal dispatch.
        mExitToast.cancel();
        return super.dispatchTouchEvent(ev);
    }

    /*** private void  ***/
    private void getViewmode(){
        // Maps setting 0 to grid and 1 to list. Any other value leaves mViewMode as it was: the
        // static default 0 (grid) or the choice of an earlier instance.
        if(mGlobal.getSettingDB().getProperty_ViewOption() == 0){
            mViewMode = GRID_MODE;
        }
        else if(mGlobal.getSettingDB().getProperty_ViewOption() == 1){
            mViewMode = LIST_MODE;
        }
    }
    
    private void refreshPath(){
        // Label is the archive name plus the current folder without its trailing separator, with
        // the last segment in bold. For example, archive a.zip with current dir "/docs/img/" gives
        // "a.zip/docs/img" with "img" bold. At the root "/", the label is just "a.zip" in plain
        // text and the up button is disabled.
        String lablePath = null;
        String curPath = mZipLoader.getCurrentDir();
        
        if(curPath.equals(File.separator)){
            lablePath = mZipFile.getName();
        }
        else{
            lablePath = mZipFile.getName() + curPath.substring(0, curPath.lastIndexOf(File.separator));
        } 
        if (mZipLoader.isRootDir() == false) {
            SpannableStringBuilder sps = new SpannableStringBuilder(lablePath);
            sps.setSpan(new StyleSpan(Typeface.BOLD), (lablePath.lastIndexOf("/")) + 1, 
                    lablePath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvPath.setText(sps); 
        } else {            
            mTvPath.setText(lablePath);
        }
        if (mZipLoader.isRootDir()) {
            mPreviousBtn.setEnabled(false);
        } else {
            mPreviousBtn.setEnabled(true);
        }
        mTvPath.pauseScroll();
        mTvPath.startScroll();
    }  
    
    private void initActionBar() {
        // The up arrow shown here is handled as android.R.id.home in onOptionsItemSelected, where
        // it finishes the activity.
        mActionBar.setTitle(mZipFile.getName());
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setIcon(R.drawable.shortcut_unzip);
       }
    
    private void initListview(){
        // Item taps go to onItemClick with positions into mFileList, and touches to onTouch, for
        // both the list and the grid.
        mListview = (ListView)findViewById(R.id.listview_main);  
        mListview.setAdapter(mListAdapter);
        mListview.setOnItemClickListener(this);
        mListview.setOnTouchListener(this);
        
        if(mViewMode == GRID_MODE){
            mListview.setVisibility(View.GONE);
        }
    }
    
    private void initGridview(){
        mGridview = (GridView)findViewById(R.id.gridview_main);
        mGridview.setAdapter(mGridAdapter);
        mGridview.setOnItemClickListener(this);
        mGridview.setOnTouchListener(this);
        
        if(mViewMode == LIST_MODE){
        	mGridview.setVisibility(View.GONE);
        }        

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Details stays in the overflow menu and Extract is always on the action bar; their ids
        // are the MENU_ constants handled in onOptionsItemSelected.
        menu.clear();
        menu.add(Menu.NONE, MENU_DETAIL, 0, getString(R.string.details))
        .setIcon(R.drawable.actionbar_icon_fileinformation_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, MENU_EXTRACT, 0, getString(R.string.extract))
        .setIcon(R.drawable.actionbar_icon_unzip_w).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
      
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes without setting a result, unlike a completed extraction.
        switch (item.getItemId()) {
        case MENU_DETAIL:
            displayDetailDialog();
            break;
        case MENU_EXTRACT:
            displayUnZipDialog();
            break;
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private TextView mDlgTextTo;
    private TextView mDlgTextName;
    private TextView mDlgTextType;
    private TextView mDlgTextPercent;
    private TextView mDlgTextCount;
    private ProgressBar progressbar;
    private AlertDialog progress_dlg;
    
    /**
     * Inflates the paste dialog layout and stores its text views and progress bar in fields that
     * ZipProgressHandler updates. Cancel and any dismissal both stop zipThread and drop it.
     * Because Cancel also dismisses the dialog, the null check keeps the stop from running twice.
     * Dismissing the dialog on completion in ZipProgressHandler runs the same listener.
     */
    private AlertDialog createZipProgressDlg(int option){        
        View layout = LayoutInflater.from(this).inflate(R.layout.paste_dlg,null);        
        mDlgTextTo = (TextView) layout.findViewById(R.id.paste_dlg_text_to);
        mDlgTextName = (TextView) layout.findViewById(R.id.paste_dlg_text_name);
        mDlgTextType = (TextView) layout.findViewById(R.id.paste_dlg_text_type);
        mDlgTextPercent = (TextView) layout.findViewById(R.id.paste_dlg_text_percent);
        mDlgTextCount = (TextView) layout.findViewById(R.id.paste_dlg_text_count);
        
        progressbar = (ProgressBar) layout.findViewById(R.id.progress_paste_dlg); 
        
        String dlgTitle = getString(R.string.extract);        
        AlertDialog zipDlg =  new AlertDialog.Builder(this)    
        .setTitle(dlgTitle)
        .setView(layout)
        .setCancelable(true)        
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {                
                if(zipThread != null){                    
                    zipThread.stopCompression();
                    zipThread = null;                    
                }                
            }
        })
        .create();
        
        // Outside taps do not close it. Back still cancels it, since it is cancelable, and that
        // dismissal stops the thread through the listener below.
        zipDlg.setCanceledOnTouchOutside(false);
        
        zipDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if(zipThread != null){                    
                    zipThread.stopCompression();
                    zipThread = null;                    
                }  
            }
        });
        
        return zipDlg;        
    }
    
    /**
     * Asks where to extract: the file manager's current folder by default, or a new subfolder when
     * the checkbox is ticked. The folder field starts disabled and filtered, and the text watcher
     * keeps OK enabled only while a ticked folder name is non-empty. Extracting into the current
     * folder first compares root entries with existing files. On a clash it asks for overwrite
     * confirmation via UNZIP_EXIST instead of extracting.
     */
    private void displayUnZipDialog() {
        Context context = new ContextThemeWrapper(this, 16975579);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.unzip_name_dlg, (ViewGroup) findViewById(R.id.root_rename));

        TextView message = (TextView) layout.findViewById(R.id.message_rename);
        final EditText zipName = (EditText) layout.findViewById(R.id.input_rename);
        newFolderCheck = (CheckBox) layout.findViewById(R.id.checkbox_createNewFolder);
        mUnzipFolderEditText = (EditText) layout.findViewById(R.id.input_folder);

        int titleId = 0;
       
        message.setText(R.string.extract_to);

        titleId = R.string.extract;
        
        zipName.setText(R.string.current_folder);

        // Ticking pre-fills the archive name up to its last dot (for example "photos.tar.zip"
        // becomes "photos.tar"), selects it and shows the keyboard. Unticking clears the field and
        // re-enables OK, since the watcher only toggles the button while the box is ticked.
        newFolderCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                mUnzipFolderEditText.setEnabled(arg1);
                if(arg1){
                    String zipName = mZipFile.getName();
                    mUnzipFolderEditText.setText(zipName.substring(0, zipName.lastIndexOf("."))); 
                    mUnzipFolderEditText.setSelection(0, mUnzipFolderEditText.length());
                    mUnzipFolderEditText.requestFocus();

                    InputMethodManager mInputManager = (InputMethodManager) 
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (null != mInputManager) {
                        mInputManager.showSoftInput(mUnzipFolderEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }                
                else{
                    mUnzipFolderPositiveBtn.setEnabled(true);
                    mUnzipFolderEditText.setText("");
                    zipName.requestFocus();
                }
            }
        });
        
        m_unzipDlg =  new AlertDialog.Builder(context)        
            .setTitle(titleId)
            .setView(layout)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    m_unzipDlg.dismiss();
                    m_unzipDlg = null;
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    //newfolder 체크되지 않았을 때
                    if(!newFolderCheck.isChecked()){   
                        //데이터 베이스의 현재 폴더 경로 사용
                        File currentPath = new File(mGlobal.getFileManager().getCurrentDir());
                        // The root entries are read by stepping to "/" and back, so the folder
                        // being browsed stays as it is (getRootDirList would reset it).
                        List<ZipItem> returnList = mZipLoader.getSpecificDirList(File.separator);
                        mZipLoader.getPreviousDirList();
                        // Only the root-level entries of the archive are compared with paths in
                        // the current folder; deeper entries are not checked here.
                        for(int j = 0; j < returnList.size(); j++){
                            //추출할 파일이 현재 폴더에 있는 파일명과 같을 때 overwrite 알림창 나타내기
                            File file = new File(mGlobal.getFileManager().getCurrentDir() + "/"+returnList.get(j).getFullpathName());
                            if (file.exists()) {
                                // Posted to waitHandler, so the confirmation appears after this
                                // dialog is dismissed; its OK then calls doUnzipProcess(null).
                                waitHandler.post(new Runnable() {
                                    public void run() {
                                        Message msg = waitHandler.obtainMessage();
                                        msg.what = UNZIP_EXIST;
                                        msg.sendToTarget();
                                    }
                                });
                                m_unzipDlg.dismiss();
                                m_unzipDlg = null;
                                return;
                            }
                        }
                        //unzip 스레드 생성
                        doUnzipProcess(null);
                        m_unzipDlg.dismiss();
                        m_unzipDlg = null;                       
                    }
                    else{
                        String newName = Global.trimFolderName(mUnzipFolderEditText.getText().toString());
                        int retNameValue = mGlobal.isValidName(mGlobal.getFileManager().getCurrentDir(), 
                                mUnzipFolderEditText.getText().toString());

                        // isValidName returns 0 for an acceptable name and a negative code
                        // otherwise, which showToastFileNameError turns into a message. Only on 0
                        // is the dialog released here and extraction started.
                        if (retNameValue != 0) { 
                            showToastFileNameError(retNameValue, newName);
                        } else {
                            m_unzipDlg.dismiss();
                            m_unzipDlg = null;
                            doUnzipProcess(newName);  
                        }  
                    }
                }                            
            }).create();

        m_unzipDlg.show();
        // Fetched after show(), because AlertDialog.getButton returns null before the dialog is
        // shown.
        mUnzipFolderPositiveBtn = m_unzipDlg.getButton(AlertDialog.BUTTON_POSITIVE);

        mUnzipFolderEditText.setId(0);
        // Stays disabled until the new-folder checkbox is ticked.
        mUnzipFolderEditText.setEnabled(false);
        mUnzipFolderEditText.addTextChangedListener(upzipFolderTextWatcher);

        mUnzipFolderEditText.setFilters(new InputFilter[] { mGlobal.getFileManager().fileNameFilter, 
                mGlobal.getFileManager().fileNameFilterLineBreak, new FileNameFilter(this) });
    }  
    
    /**
     * beforeTextChanged saves the text as it was before each edit. If the edit introduced emoji,
     * afterTextChanged puts the saved text back, moves the cursor to the end and shows a toast.
     * With the box ticked, onTextChanged enables OK only for non-empty text.
     */
    TextWatcher upzipFolderTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(newFolderCheck.isChecked()){
                if (mUnzipFolderEditText.getText().length() > 0) {
                    mUnzipFolderPositiveBtn.setEnabled(true);                
                } 
                else {
                    mUnzipFolderPositiveBtn.setEnabled(false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mDummyString = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (Global.hasEmoji(s)) {
                mUnzipFolderEditText.setText(mDummyString);
                mUnzipFolderEditText.setSelection(mUnzipFolderEditText.length());
                int txtLength = mUnzipFolderEditText.getText().length();

                // Created on first use and reused for later emoji warnings.
                if (mToastNoti == null) {
                    mToastNoti=Toast.makeText(ZipFileView.this, R.string.file_name_emoji, Toast.LENGTH_SHORT);
                }
                if (null != mToastNoti) {
                    mToastNoti.setText(R.string.file_name_emoji);
                    mToastNoti.show(); 
                }
            }
        }
    };
	
	/**
	 * Maps the negative codes from isValidName to messages; -5 formats the attempted name into the
	 * "already exists" text. Any other code, including 0, shows nothing.
	 */
	private void showToastFileNameError(int errorCode, String newName) {
        switch (errorCode) {
        case -6:
            Toast.makeText(ZipFileView.this, getApplicationContext().getString(R.string.file_name_error), Toast.LENGTH_SHORT).show();        
            break;
        case -5:
            Toast.makeText(ZipFileView.this, String.format(getApplicationContext().getString(R.string.file_already_exist), newName), Toast.LENGTH_SHORT).show();            
            break;
        case -4:
            Toast.makeText(ZipFileView.this, R.string.cant_end_with_dot, Toast.LENGTH_SHORT).show();
            break;
        case -3:
            Toast.makeText(ZipFileView.this, R.string.cant_start_with_dot, Toast.LENGTH_SHORT).show();
            break;
        case -2:
            Toast.makeText(ZipFileView.this, R.string.input_file_name, Toast.LENGTH_SHORT).show();
            break;
        case -1:
            Toast.makeText(ZipFileView.this, R.string.input_name, Toast.LENGTH_SHORT).show();
            break;
        default:
            break;
        }
    }
	
    /**
     * One-button alert used by ZipProgressHandler for the out-of-space and lost-archive errors; OK
     * just closes it.
     */
    private void displayNoSpaceDialog(int titleID, int msgId) {
        new AlertDialog.Builder(this)
        .setTitle(titleID)
        .setMessage(msgId)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        })
        .show();
    }

    /**
     * Shows the name, size, modified date and location of the archive file itself, not of its
     * entries; the contents row is hidden. The location replaces the external, internal or, with
     * the OTG feature on, OTG home path with a formatted storage label. External is tested first,
     * and a path under none of them leaves the location blank.
     */
    private void displayDetailDialog(){
        String strName = "";
        String strContents = "";
        String strSize = "";
        String strModifiedDate = "";
        String strLocation = "";
     
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.details_dlg, (ViewGroup) findViewById(R.id.parent_layout_datails));

        TextView tvName = (TextView) layout.findViewById(R.id.name_details);
        TextView tvContents = (TextView) layout.findViewById(R.id.contents_details);
        TextView tvSize = (TextView) layout.findViewById(R.id.size_details);
        TextView tvModified = (TextView) layout.findViewById(R.id.modified_details);
        TextView tvLocation = (TextView) layout.findViewById(R.id.location_details);
        LinearLayout contentsLayout = (LinearLayout) layout.findViewById(R.id.contents_layout_datails);

        strName += mZipFile.getName();

        Date modDate = new Date(mZipFile.lastModified());
       strModifiedDate += DateFormat.getDateFormat(getApplicationContext()).format(modDate)
               + " " + DateFormat.getTimeFormat(getApplicationContext()).format(modDate);

        String tempLocation = mZipFile.getParentFile().getAbsolutePath();
        
        if (tempLocation.startsWith(FileManager.getExternalHomeDir())) {
            // replaceStr replaces every occurrence of the home path, not only the leading one.
            strLocation += replaceStr(tempLocation, FileManager.getExternalHomeDir(),
                    String.format(getString(R.string.external_pathform), FileManager.getExternalHomeDir()));
        } else if (tempLocation.startsWith(mGlobal.getFileManager().getInternalHomeDir())) {
            strLocation += replaceStr(tempLocation, mGlobal.getFileManager().getInternalHomeDir(),
                    String.format(getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
        } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && tempLocation.startsWith(mGlobal.getFileManager().getOTGHomeDir())) {
            strLocation += replaceStr(tempLocation, mGlobal.getFileManager().getOTGHomeDir(),
                    String.format(getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
        }
        
        strSize += mGlobal.getFileManager().getStringFilesize(mZipFile.length());
        
        contentsLayout.setVisibility(View.GONE);
        tvName.setText(strName);
        tvContents.setText(strContents);
        tvSize.setText(strSize);
        tvModified.setText(strModifiedDate);
        tvLocation.setText(strLocation);

        new AlertDialog.Builder(this)    
        .setTitle(R.string.details)
        .setView(layout)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

            }
        })
        .show();           
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        default:
            return;
        }
    }    
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        
        invalidateOptionsMenu();
        if(mOldOrientation != mOrientation){
            if(mViewMode == LIST_MODE){
                if(mOrientation == Configuration.ORIENTATION_PORTRAIT){
                    mListAdapter = new ZipListAdapter(this, R.layout.list_item_main, mFileList);   
                    mListview.setAdapter(mListAdapter);
                    mListAdapter.notifyDataSetInvalidated();          
                }
                else if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
                    mListAdapter = new ZipListAdapter(this, R.layout.list_item_main_land, mFileList);
                    mListview.setAdapter(mListAdapter);
                    mListAdapter.notifyDataSetInvalidated();
                }
            }
            mOldOrientation = mOrientation;
        }
    }

    /*** onItemClick ***/
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if(mCallOtherApp == false){
            applicationExecutor.execute(mFileList.get(position));
        }
    }
    
    /*** onClick ***/
    @Override
    public void onClick(View v) {
        procedureParentDir();
    }
 
    /*** public void  ***/
    public void updateListfromDir(List<ZipItem> list){
        if(!mFileList.isEmpty()){
            mFileList.clear();
        }
        for (ZipItem item : list) {
            mFileList.add(item);
        }
        if (mFileList.size() != 0) {
            mTvEmpty.setVisibility(View.INVISIBLE);  
            mIvEmpty.setVisibility(View.INVISIBLE); 
            if(mViewMode == LIST_MODE){
            	mListview.setVisibility(View.VISIBLE); 	
            	mGridview.setVisibility(View.GONE);
            }
            else if(mViewMode == GRID_MODE){
            	mListview.setVisibility(View.GONE);
            	mGridview.setVisibility(View.VISIBLE);     	
            }
        } else {
            mTvEmpty.setVisibility(View.VISIBLE);
            mIvEmpty.setVisibility(View.VISIBLE);
            mListview.setVisibility(View.GONE); //list
            mGridview.setVisibility(View.GONE); //grid
        }
        if(mViewMode == LIST_MODE){
            mListAdapter.notifyDataSetChanged();
            mListview.setSelectionFromTop(0, 0);
        }
        else if(mViewMode == GRID_MODE){
            mGridAdapter.notifyDataSetChanged();
            // Scrolls the grid to its first item with a 15 px offset and a duration of 0.
            mGridview.smoothScrollToPositionFromTop(0, 15, 0);
        }
        refreshPath();
    }
    
    /*** private String ***/
    private String replaceStr(String content, String old_str, String new_str) {
        StringBuffer sb = new StringBuffer();
        int from_idx = 0, to_idx;
        while ((to_idx = content.indexOf(old_str, from_idx)) >= 0) {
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
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent evt) {
        if (bIsCompletedInit) {
            switch (keycode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mZipLoader.isRootDir() == false) {
                        procedureBackkey(true);
                    } else {
                        return super.onKeyDown(keycode, evt);
                    }
                    break;
                default:
                    return super.onKeyDown(keycode, evt);
            }
        }
        return true;
    }
    
    /**
     * Goes up one folder; at the root it does nothing.
     */
    private void procedureBackkey(boolean isBackkey) {
        if (mZipLoader.isRootDir() == false) {
            updateListfromDir(mZipLoader.getPreviousDirList());
        }
    }

    /**
     * Same move up as the Back key, and the grid's selection is also reset to the first item.
     */
    private void procedureParentDir() {
        if (mZipLoader.isRootDir() == false) {
            updateListfromDir(mZipLoader.getPreviousDirList());
            refreshPath();
            mGridview.setSelection(0);
        }
    }
    
    public void setFileIcon(ImageView img, String ext) {
        img.setImageBitmap(mGlobal.getFileIconBitmap(ext, null));
    }    

    public Global getGlobal() {
        return mGlobal;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()){
            case R.id.path:                
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ScrollTextView)v).pauseScroll();
                    v.setSelected(false);
                    ((ScrollTextView) v).setMovementMethod(new ScrollingMovementMethod());
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setSelected(true);   
                }                
        }
        return false;
    }

    /**
     * Null until the worker in onCreate has built the loader, and again after onDestroy.
     */
    public ZipEntryLoader getZipLoader() {
        return mZipLoader;
    }
    
    /**
     * Runs on the main thread. START_WAITPROGRESS shows an indeterminate wait dialog, and
     * END_WAITPROGRESS closes it and performs the follow-up named by arg1. After onDestroy every
     * message is dropped.
     */
    private class WaitProgressHandler extends Handler {

        ProgressDialog waitProgDlg;
        boolean destroyed;

        public void onDestroy () {
        	destroyed = true;
        	if (waitProgDlg != null) {
        		if (waitProgDlg.isShowing()) {
        			waitProgDlg.dismiss();
        		}
        		waitProgDlg = null;
        	}
        }
        
        @Override
        public void handleMessage(Message msg) {

            if (destroyed) {
                return;
            }
            switch(msg.what){
            case START_WAITPROGRESS:
                waitProgDlg = ProgressDialog.show(ZipFileView.this, "", getString(R.string.waiting), true);
                break;
            case END_WAITPROGRESS:
                // Cleared whatever the outcome, so taps on entries work again.
                mCallOtherApp = false;
                // Each worker posts START before END to this handler from the same thread, so
                // waitProgDlg has been created by the time END arrives.
                if (waitProgDlg.isShowing())
                    waitProgDlg.dismiss();
                
                if(msg.arg1 == START_THREAD){
                    // zipThread was created by doUnzipProcess but is started only here, after
                    // fileNum and the total size have been set.
                    zipThread.start();
                }
                else if(msg.arg1 == ADAPTER_INIT){
                    // Appends the root entries; mFileList is still empty at this point after
                    // onCreate.
                    List<ZipItem> list = mZipLoader.getRootDirList();
                    for(ZipItem item : list){
                        mFileList.add(item);
                    }
                    
                    if (mFileList.size() != 0) {
                        mTvEmpty.setVisibility(View.GONE);  
                        mIvEmpty.setVisibility(View.GONE); 
                    }

                    refreshPath();
                    if(mViewMode == LIST_MODE){
                        mListAdapter.notifyDataSetChanged();
                    }
                    else if(mViewMode == GRID_MODE){
                        mGridAdapter.notifyDataSetChanged();
                    }
                    // From here on onKeyDown handles Back instead of swallowing it.
                    bIsCompletedInit = true;
                }
                else if(msg.arg1 == START_ACTIVITY){
                    startActivityForFile((File)msg.obj);
                }
                else if(msg.arg1 == LOST_ZIPFILE){
                    mErrorToast.setText(R.string.lost_zipfile);
                    mErrorToast.show();
                    finish();
                }
                else if(msg.arg1 == NO_AVAILABLE_FILE){
                    mErrorToast.setText(R.string.no_available_file);
                    mErrorToast.show();
                }
                else if(msg.arg1 == UNSUPPORTED_FIEL){                    
                    mErrorToast.setText(R.string.lost_zipfile);
                    mErrorToast.show();
                }  
                break;
            // Cancel does nothing; OK extracts into the current folder even though same-named
            // files exist.
            case UNZIP_EXIST:
                new AlertDialog.Builder(ZipFileView.this)
                .setTitle(R.string.extract)
                .setMessage(R.string.same_filename)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        doUnzipProcess(null);
                    }
                })
                .show();
                break;
            }
        }
    }

    /**
     * Handles what codes from the CompressionThread it is given to. 0 builds and shows the
     * progress dialog; 2 updates destination, name, type and the count for the entry named in obj;
     * 3 sets the percentage and bar from arg1. 1 ends the job, and 4 and 5 show error alerts.
     */
    private class ZipProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                        String fileName = (String) msg.obj;
                        mDlgTextTo.setText(getResources().getString(R.string.popup_to)+mDestDir.getName());
                        mDlgTextName.setText(getResources().getString(R.string.popup_file)+Utils.getFileNameExceptExt(fileName));    
                        mDlgTextType.setText(getResources().getString(R.string.popup_type)+Utils.getExtFrom(fileName));
                        
                        // For example, arg1 3 with fileNum 10 shows "3/10".
                        mDlgTextCount.setText(String.format("%d", msg.arg1) + "/"+ fileNum);    
                    }
                    break;
                case 3:
                    //paste bar percent
                    mDlgTextPercent.setText(String.valueOf(msg.arg1)+"%");
                    progressbar.setProgress(msg.arg1);
                    break;
                case 0: {
                        progress_dlg = createZipProgressDlg(msg.arg1);
                        progress_dlg.show();
                    }
                    break;
                // arg1 1 (done) and 3 (cancelled) both return the destination folder from obj as
                // "path" with RESULT_OK, then finish and show a toast. No result is set if the
                // launching intent had no extras. arg1 4 only closes the dialog, and other values
                // do the same without a toast.
                case 1: {
                        if (progress_dlg != null) {
                            progress_dlg.dismiss();                            
                            progress_dlg = null;                            
                        }
                        String toastStr = null;
                        if (msg.arg1 == 1) {
                            toastStr = getString(R.string.unzip_complete);
                            File newDir = (File)msg.obj;
                            Bundle extras = getIntent().getExtras();
                            if (extras != null) {
                                extras.putString("path",newDir.getAbsolutePath());
                                Intent i = new Intent();
                                i.putExtras(extras);
                                setResult(RESULT_OK, i);
                            }
                            ZipFileView.this.finish();
                        } else if (msg.arg1 == 3) {
                            toastStr = getString(R.string.unzip_cancel);
                            File newDir = (File)msg.obj;
                            Bundle extras = getIntent().getExtras();
                            if (extras != null) {
                                extras.putString("path",newDir.getAbsolutePath());
                                Intent i = new Intent();
                                i.putExtras(extras);
                                setResult(RESULT_OK, i);
                            }
                            ZipFileView.this.finish();
                        } else if (msg.arg1 == 4) {
                            break;
                        }
                        if (toastStr != null) {
                            Toast.makeText(ZipFileView.this, toastStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 4: {
                    displayNoSpaceDialog(R.string.unzip_error, R.string.no_space);
            }
            break;
            case 5: {
                displayNoSpaceDialog(R.string.unzip_error, R.string.lost_zipfile);
            }
            break;
        }
    }
}
   
    
    /**
     * Launches a viewer for an unpacked entry. With a known MIME type, an image gets the media Uri
     * from Utils when one is found, plus extra flags. If no activity handles the type,
     * OptionMenuActor is asked to offer a download, and a toast appears when it cannot. With no
     * MIME type, the intent is sent with an empty type, falling back to the toast.
     */
    private void startActivityForFile(File file) {
        Uri fileUri = Uri.fromFile(file);
        Intent intent = new Intent();

        FileItem item = new FileItem(file);
        String mimeType = item.getMimeType(mGlobal);
        Log.i(TAG, fileUri.toString()+", mimeType="+mimeType);
        
        if (mimeType != null && mimeType.length() > 0) {
          if (FileManager.isImage(file)) {
              Uri uri = Utils.getUriFromPath(mGlobal, file.getAbsolutePath());
              if (uri != null) {
                  fileUri = uri;
              }

              intent.putExtra("gallery_photoview", "callby_filemanager");
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          }
          intent.setAction(Intent.ACTION_VIEW);
          
          intent.setDataAndType(fileUri, mimeType);
          try {
              startActivity(intent);
          } catch (ActivityNotFoundException e) {
              OptionMenuActor menuActor = new OptionMenuActor(this);
                if (menuActor.actionGoToDownloadApp(new FileItem(file)) == false) {
                    mNoApplicationToast.show();
                }
          }
      } else {
          intent.setAction(Intent.ACTION_VIEW);
          intent.setDataAndTypeAndNormalize(fileUri, "");
          try {
              startActivity(intent);
          } catch (ActivityNotFoundException e) {
              mNoApplicationToast.show();
          }
      }
  }
   
	/**
	 * Sets the destination, either the current folder or a new subfolder named newName, and
	 * creates the CompressionThread without starting it. A worker sums the uncompressed sizes and
	 * counts the entries, stores the count in fileNum and the total in the thread, then asks the
	 * main thread to start it via START_THREAD. For example, entries of 100, 200 and 0 bytes give
	 * fileNum 3 and a size of 300.
	 */
	private void doUnzipProcess(String newName){

	    if (newName != null) {
	        mDestDir = new File(mGlobal.getFileManager().getCurrentDir() + "/" + newName);
	    } else {
	        mDestDir = new File(mGlobal.getFileManager().getCurrentDir());	                            
	    }
	    zipThread = new CompressionThread(mGlobal, mZipFile, mDestDir, zipProgresshandler, 1);
	    new Thread(new Runnable() {
	        @Override
	        public void run() {                  
	            waitHandler.post(new Runnable() {
	                public void run() {
	                    Message msg = waitHandler.obtainMessage();
	                    msg.what = START_WAITPROGRESS;
	                    msg.sendToTarget();
	                }
	            });
	            try {
	                long fileSize = 0;
	                int fileCount = 0;
	                ZipFile zipFile = new ZipFile(mZipFile);
	                Enumeration<ZipArchiveEntry> enumZipEntry = zipFile.getEntries();            
	                ZipArchiveEntry zipEntry = null;
	                while (enumZipEntry.hasMoreElements()) {
	                    zipEntry = enumZipEntry.nextElement();
	                    fileSize += zipEntry.getSize();
	                    fileCount ++;
	                }
	                zipFile.close();
	                fileNum = fileCount;
	                zipThread.setFileSize(fileSize);
	            } catch (IOException e) {
	                e.printStackTrace();
	            }            
	            waitHandler.post(new Runnable() {
	                public void run() {
	                    Message msg = waitHandler.obtainMessage();
	                    msg.what = END_WAITPROGRESS;
	                    msg.arg1 = START_THREAD;
	                    msg.sendToTarget();
	                }
	            });
	        }
	    }).start();	
	}
	
    /**
     * Set by the worker in onCreate. It holds the browsing position read by refreshPath and by the
     * Back and up handlers.
     */
    private ZipEntryLoader mZipLoader;
    /**
     * Becomes true once the first root listing is shown; onKeyDown swallows keys until then.
     */
    private boolean bIsCompletedInit = false;

    /**
     * 
     * UI 
     */
    
    private Toast mExitToast;        
    private Toast mToastNoti;
    private Toast mNoApplicationToast;
    private Toast mSizeOverTheLimitToast;
    private Toast mErrorToast;
    /**
     * Text of the folder field before the latest edit, restored when an edit adds emoji.
     */
    private String mDummyString;
    
    /*** ApplicationExecutor Class  ***/
    private class ApplicationExecutor {
        private ApplicationExecutor() {
        }

        private void execute(final ZipItem zipItem) {
            if (zipItem.isDirectory()) {
                updateListfromDir(mZipLoader.getSpecificDirList(zipItem.getFullpathName()));
            } else {
                // entries larger than 10 MB are not opened
                if (zipItem.getSize() > 10485760L) {
                    mSizeOverTheLimitToast.show();
                } else {
                    // Set before the worker starts, so further taps are ignored until
                    // END_WAITPROGRESS clears it.
                    mCallOtherApp = true;
                    new Thread(new Runnable() {
                        public void run() {
                            waitHandler.post(new Runnable() {
                                public void run() {
                                    Message msg = waitHandler.obtainMessage();
                                    msg.what = START_WAITPROGRESS;
                                    msg.sendToTarget();
                                }
                            });
                            // A null result ends the wait with NO_AVAILABLE_FILE and a toast.
                            // Otherwise the file travels in msg.obj to startActivityForFile via
                            // START_ACTIVITY.
                            final File file = mZipLoader.unzipForEntry(mZipFile, zipItem);
                            if (file == null) {
                                waitHandler.post(new Runnable() {
                                    public void run() {
                                        Message msg = waitHandler.obtainMessage();
                                        msg.what = END_WAITPROGRESS;
                                        msg.arg1 = NO_AVAILABLE_FILE;
                                        msg.sendToTarget();
                                    }
                                });
                            } else {
                                System.out.println("file="+file.getAbsolutePath());
                                waitHandler.post(new Runnable() {
                                    public void run() {
                                        Message msg = waitHandler.obtainMessage();

                                        msg.what = END_WAITPROGRESS;
                                        msg.obj = file;
                                        msg.arg1 = START_ACTIVITY;
                                        msg.sendToTarget();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    }
}
