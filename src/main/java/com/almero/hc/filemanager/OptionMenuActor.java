/*
 * Runs the file actions offered from an option menu for whatever items the caller has selected.
 * Each call copies the selection into mList, then starts an activity or opens a dialog. A
 * confirmed dialog launches an AsyncTask that works through mList in the background, while one
 * shared progress dialog shows file names, counts and percentages. Copy and paste go to the
 * CopyManager held by the application-wide Global. Results go back to the owning Activity, which
 * must implement CompleteTaskListener. Extraction first runs a plain thread that checks for name
 * clashes and counts archive entries, then posts a code that UnZipWaitHandler turns into a
 * warning, a prompt or the start of the unzip task.
 */
package com.almero.hc.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import stubs.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.search.engine.CopyManager;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.share.FileShare;
import com.almero.hc.filemanager.zip.ZipEntryLoader;
import com.almero.hc.filemanager.zip.ZipItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Keeps one selection at a time in mList. Every dialog handler and every background task except
 * AsyncAddShortcut reads that field directly, not a copy, so a later action or actionCopy call
 * refills the list those tasks read.
 */
public class OptionMenuActor {

    /**
     * Action codes accepted by action(int, List). Any other value matches no case, so action does
     * nothing and returns true.
     */
    public static final int ACTION_CAPACITY = 1;
    public static final int ACTION_SETTINGS = 2;
    public static final int ACTION_SHARE = 3;
    public static final int ACTION_DELETE = 4;
    public static final int ACTION_DETAIL = 0;
    public static final int ACTION_RENAME = 5;
    public static final int ACTION_ZIP = 6;
    public static final int ACTION_UNZIP = 7;
    public static final int ACTION_NEWFOLDER = 8;
    public static final int ACTION_ADD_SHORTCUT = 9;
    public static final int ACTION_ADD_FAVORITE = 10;
    public static final String ACTION_FINGER_SCAN = "com.almero.app.safebox.lockscreen";
    /**
     * Launcher broadcast action that asks the home screen to add a shortcut. addShortcutProc sends
     * one of these for each selected item.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Extra key sent with the shortcut broadcast; false asks the launcher not to add a second
     * shortcut with the same name.
     */
    private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
    /**
     * Package that displayGoToDownloadDialog looks for. If it is not installed, the same value is
     * passed as the PACKAGENAME extra of the download intent.
     */
    private static final String OFFICE_VIEWER_PKG = "com.tf.thinkdroid.almero";

    /**
     * Request code for the settings activity. Its result comes back to the hosting Activity's
     * onActivityResult, not to this class.
     */
    public static final int REQUEST_ACTION_SETTINGS = 1000;


    /**
     * Each dialog field is non-null only while its dialog is open: the button handlers and
     * closeAllDialog dismiss the dialog and null the field, so a null check tells whether the
     * dialog is showing.
     */
    private AlertDialog mRenameDlg;
    private AlertDialog mZipDlg;
    private AlertDialog mUnZipDlg;
    public AlertDialog mNewFolderDlg;
    private AlertDialog mDelConfirmDlg;
    /**
     * A single progress dialog shared by the rename, delete, zip and unzip tasks.
     * createProgressDlg builds it only when this is null, and each task's onPostExecute dismisses
     * and clears it.
     */
    private AlertDialog mProgressDlg;
    private AlertDialog mGotoDLDlg;

    private EditText mRenameEditText;
    private EditText mNewFolderEditText;

    private EditText mZipNameEditText;
    private Button mZipNamePositiveBtn;

    /**
     * Handles to running tasks. They are non-null from creation until the task's onPostExecute
     * clears them, and the progress dialog's cancel button, its dismiss listener and doDestroy use
     * them to stop work.
     */
    private AsyncRenameFiles mAsyncRenameFiles;
    private AsyncDeleteFiles mAsyncDeleteFiles;

    private AsyncRenameFilesMTP mAsyncRenameFilesMTP;
    private AsyncDeleteFilesMTP mAsyncDeleteFilesMTP;

    private AsyncZipFiles mAsyncZipFiles;
    /**
     * Extraction uses the same AsyncZipFiles class as zipping, created with ASYNC_ACTION_UNZIP.
     * doUnzipWaitProcess creates it before its check thread runs, so that thread can set the entry
     * count and size before UnZipWaitHandler executes it.
     */
    private AsyncZipFiles mAsyncUnZipFiles;

    /**
     * Views inside the progress dialog. They are bound again each time createProgressDlg inflates
     * a new dialog, and each task's onProgressUpdate writes to them.
     */
    private TextView mDlgTextTo;
    private TextView mDlgTextName;
    private TextView mDlgTextType;
    private TextView mDlgTextPercent;
    private TextView mDlgTextCount;

    private ProgressBar mDlgProgressbar;
    private Context mContext;
    private Activity mActivity;

    /**
     * Static, so every instance shares it and each constructor reassigns it; the static
     * getTotalFileNum depends on it having been set by some constructor.
     */
    private static Global mGlobal;
    /**
     * Created in the extract OK handler on the UI thread, so its messages are handled there. It
     * receives one UNZIP_WAIT_MSG_* code per check run.
     */
    private UnZipWaitHandler mWaitHandler;
    /**
     * Indeterminate "waiting" spinner shared by the unzip checks and the shortcut task. Each user
     * shows it only if it is null, and whoever finishes dismisses it and sets it back to null.
     */
    private ProgressDialog mWaitProgDlg;
    private DrmManagerClient mDrmManagerClient;
    private Button mRenamePositiveBtn;

    /**
     * Folder of the item being renamed. It is set at the end of displayRenameDialog and read by
     * the OK handler to check the new name against that folder.
     */
    private String mRenameDirName;
    /**
     * One Toast reused by all four text watchers for the emoji warning; it is created on first
     * need and only its text is reset afterwards.
     */
    private Toast mToastNoti;
    private CompleteTaskListener mCompleteTaskListener;
    private CompleteMakeNewFolderListener mCompleteMakeNewFolderListener;

    /**
     * Progress dialog types. getDialogTitleStringID maps each to a title and setDialogToVisivility
     * decides whether the "to" line is shown.
     */
    private static final int DIALOG_TYPE_RENAME = 0;
    private static final int DIALOG_TYPE_DELETE = 1;
    private static final int DIALOG_TYPE_ZIP = 2;
    private static final int DIALOG_TYPE_UNZIP = 3;
    /**
     * Codes the extraction check threads leave in mUnzipHandlerMsg and post to UnZipWaitHandler.
     */
    private static final int UNZIP_WAIT_MSG_END_PROGRESS = 0;
    private static final int UNZIP_WAIT_MSG_ERROR = 1;
    private static final int UNZIP_WAIT_MSG_LOST_ZIPFILE = 2;
    private static final int UNZIP_WAIT_MSG_EXIST_FILE = 3;
    private static final int UNZIP_WAIT_MSG_DO_UNZIP = 4;
    /**
     * Written by a background check thread and read by the Runnable that thread posts to
     * mWaitHandler, which sends it as the message code.
     */
    private int mUnzipHandlerMsg = 0;
    /**
     * Set by the clash scan in doUnzipWaitProcess and reset there before reporting, so the next
     * extraction starts from false.
     */
    private boolean mUnzipFileExists = false;
    /**
     * Folder the archive is extracted into: the archive's own folder, or a new subfolder of it
     * when the user asks for one.
     */
    private File mDestDir;
    private Button mNewFolderPositiveBtn;
    private EditText mUnzipFolderEditText;
    private Button mUnzipFolderPositiveBtn;
    private CheckBox newFolderCheck;
    /**
     * Text of the field just before the latest edit, saved by each watcher's beforeTextChanged.
     * afterTextChanged restores it when the edit added an emoji; all four watchers share this one
     * field.
     */
    private String mDummyString;

    /**
     * Current selection, refilled by action and actionCopy. Tasks iterate it on background
     * threads, and doDestroy clears it and sets it to null.
     */
    private List<FileItem> mList;
    private List<FileItem> mSecretImageList;
    private List<FileItem> mSecretVideoList;
    private List<FileItem> mSecretMusicList;
    private List<FileItem> mSecretVoiceList;
    private List<FileItem> mSecretOthersList;

    /**
     * The Activity must implement CompleteTaskListener and its application context must be a
     * Global, or the casts below throw ClassCastException.
     */
    public OptionMenuActor(Activity activity){

        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mGlobal = (Global)mActivity.getApplicationContext();
        mList = new ArrayList<FileItem>();
        mSecretImageList= new ArrayList<FileItem>();
        mSecretVideoList= new ArrayList<FileItem>();
        mSecretMusicList= new ArrayList<FileItem>();
        mSecretVoiceList= new ArrayList<FileItem>();
        mSecretOthersList= new ArrayList<FileItem>();
        mCompleteTaskListener = (CompleteTaskListener)activity;

    }

    /**
     * Closes only the input dialogs and the copy manager's dialogs. The progress dialog, the
     * spinner and running tasks are left alone; doDestroy handles those.
     */
    public void closeAllDialog(){

        if(mRenameDlg != null){
            mRenameDlg.dismiss();
            mRenameDlg = null;
        }

        if(mZipDlg != null){
            mZipDlg.dismiss();
            mZipDlg = null;
        }

        if(mUnZipDlg != null){
            mUnZipDlg.dismiss();
            mUnZipDlg = null;
        }

        if(mNewFolderDlg != null){
            mNewFolderDlg.dismiss();
            mNewFolderDlg = null;
        }

        if(mDelConfirmDlg != null){
            mDelConfirmDlg.dismiss();
            mDelConfirmDlg = null;
        }

        if(mGlobal.getCopyManager() != null){
            mGlobal.getCopyManager().closeAllDlg();
        }
    }

    /**
     * The listener is registered before doCopy starts, so the copy manager can report completion
     * to it.
     */
    public void actionPaste(Context context, FileItem tarDir, CopyManager.TargetStorage target, CopyManager.CopyCompleteListener listener){
        mGlobal.getCopyManager().setOnCopyCompleteListener(listener);
        mGlobal.getCopyManager().doCopy(context, tarDir, target);
    }

    /**
     * A null list does nothing. Otherwise the selection is kept in mList, and the copy manager
     * gets the listener and shows its target picker for the list.
     */
    public void actionCopy(Context context, List<FileItem> list, boolean isCut, boolean isCollection, CopyManager.SelectCopyTargetListener listener){
        if(list != null){
            mList.clear();
            mList.addAll(list);

            mGlobal.getCopyManager().setOnSelectCopyTargetListener(listener);
            mGlobal.getCopyManager().displayTargetListDlg(context, list, isCut, isCollection);
        }
    }

    /**
     * The cancel toast appears only if a copy or cut list was pending, worded by whether it was a
     * cut. The listener and the pending list are then cleared either way.
     */
    public void actionCancelCopy(Context context){

        mList.clear();

        if(mGlobal.getCopyManager().isExistCopyList()){
            if(mGlobal.getCopyManager().isCut()){
                Toast.makeText(mActivity, R.string.cut_canceld, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(mActivity, R.string.copy_canceld, Toast.LENGTH_SHORT).show();
            }
        }
        mGlobal.getCopyManager().setOnSelectCopyTargetListener(null);
        mGlobal.getCopyManager().clearCopyList();
    }

    /**
     * Returns true only when the download prompt was shown, meaning the caller should not try to
     * open the item itself.
     */
    public boolean actionGoToDownloadApp(FileItem item){

        return displayGoToDownloadDialog(item);
    }

    /**
     * A null list keeps the previous selection, which is enough for actions such as capacity,
     * settings or new folder that ignore it. The result is false only when FileShare.share returns
     * false; every other path returns true.
     */
    public boolean action(int act, List<FileItem> list){

        boolean result = true;

        if(list != null ){
            mList.clear();
            mList.addAll(list);
        }

        switch(act){
            case ACTION_DETAIL:
                AsyncDisplayDetailDialog asyncDisplayDetailDialog = new AsyncDisplayDetailDialog();
                asyncDisplayDetailDialog.execute();
                break;
            case ACTION_CAPACITY:
                Intent iCatacity = new Intent(mActivity, CapacityView.class);
                mActivity.startActivity(iCatacity);
                break;
            case ACTION_SETTINGS:
                Intent iSetting = new Intent(mActivity, SettingView.class);
                mActivity.startActivityForResult(iSetting, REQUEST_ACTION_SETTINGS);
                break;
            // Share, delete, rename, zip and extract drop any pending copy or cut list before
            // acting. New folder, shortcuts, favorites and details keep it.
            case ACTION_SHARE:
                if(mGlobal.getCopyManager().isExistCopyList()){
                    mGlobal.getCopyManager().clearCopyList();
                }
                result = FileShare.share(mActivity, mList, mDrmManagerClient, mCompleteTaskListener);
                break;
            case ACTION_DELETE:
                if(mGlobal.getCopyManager().isExistCopyList()){
                    mGlobal.getCopyManager().clearCopyList();
                }
                displayDelConfirmPopup();
                break;
            case ACTION_RENAME:
                if(mGlobal.getCopyManager().isExistCopyList()){
                    mGlobal.getCopyManager().clearCopyList();
                }
                displayRenameDialog();
                break;
            case ACTION_ZIP:
                if(mGlobal.getCopyManager().isExistCopyList()){
                    mGlobal.getCopyManager().clearCopyList();
                }
                displayZipDialog();
                break;
            case ACTION_UNZIP:
                if(mGlobal.getCopyManager().isExistCopyList()){
                    mGlobal.getCopyManager().clearCopyList();
                }
                displayUnZipDialog();
                break;
            case ACTION_NEWFOLDER:
                displayNewFolderDialog();
                break;
            case ACTION_ADD_SHORTCUT:
                AsyncAddShortcut asyncAddShortcut = new AsyncAddShortcut();
                asyncAddShortcut.execute();
                break;
            case ACTION_ADD_FAVORITE:
                addFavoritesProc();
                break;
        }
        return result;
    }

    public void setOnCompleteMakeNewFolderListener(CompleteMakeNewFolderListener listener){

        mCompleteMakeNewFolderListener = listener;
    }

    /**
     * The "extract to" field only shows the fixed current-folder label. The optional folder field
     * is the only name the user can edit, and only while the checkbox is ticked.
     */
    private void displayUnZipDialog(){
        // Wraps the activity in the theme with this resource id, so the inflater and the dialog
        // builder both use that theme.
        Context context = new ContextThemeWrapper(mActivity, 16975579);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.unzip_name_dlg, (ViewGroup)mActivity.findViewById(R.id.root_rename));
        TextView message = (TextView) layout.findViewById(R.id.message_rename);
        EditText zipName = (EditText)layout.findViewById(R.id.input_rename);

        newFolderCheck = (CheckBox)layout.findViewById(R.id.checkbox_createNewFolder);
        mUnzipFolderEditText =(EditText)layout.findViewById(R.id.input_folder);

        message.setText(R.string.extract_to);
        int titleId = R.string.extract;

        String name = mActivity.getString(R.string.current_folder);
        zipName.setText(name);

        mUnZipDlg = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(layout)
                .setNegativeButton(R.string.cancel,
                                   new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mUnZipDlg.dismiss();
                                            mUnZipDlg = null;
                                        }
                                   })
                .setPositiveButton(R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Only the first selected item is used as the archive
                                            // whose folder the extraction targets.
                                            FileItem fileItem = mList.get(0);
                                            mWaitHandler = new UnZipWaitHandler();

                                            String newName = null;
                                            // With the checkbox ticked, the folder name is checked
                                            // against the archive's folder. An invalid name shows
                                            // its toast and returns before any spinner or
                                            // extraction starts.
                                            if(newFolderCheck.isChecked()){
                                                newName = trimFolderName(mUnzipFolderEditText.getText().toString());

                                                int retNameValue = mGlobal.isValidName(fileItem.getFile().getParent(), mUnzipFolderEditText.getText().toString());

                                                if(retNameValue != 0){
                                                    showToastFileNameError(retNameValue, newName);
                                                    return;
                                                }
                                            }

                                            // Reuses the spinner if one is already showing. It
                                            // stays up until UnZipWaitHandler gets the check
                                            // result.
                                            if (mWaitProgDlg == null){
                                                mWaitProgDlg = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.waiting), true);
                                            }
                                            // Returns at once. The clash check and entry count run
                                            // on a separate thread, and extraction itself starts
                                            // only when the handler receives
                                            // UNZIP_WAIT_MSG_DO_UNZIP.
                                            doUnzipWaitProcess(fileItem.getFile().getParent(), newName);

                                            // The listener hears about the OK press right away,
                                            // before any check or extraction has finished.
                                            if(mCompleteTaskListener != null){
                                                mCompleteTaskListener.complete(CompleteTaskListener.TASK_UNZIP_DLG_OK, null, true);
                                            }

                                            mUnZipDlg.dismiss();
                                            mUnZipDlg = null;
                                        }
                                   })
                .create();

        mUnZipDlg.show();

        // Buttons of an AlertDialog exist only after show(), so the OK button is fetched here for
        // the folder-name watcher to enable and disable.
        mUnzipFolderPositiveBtn = mUnZipDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        // Disabled at first, because extraction goes into the archive's own folder until the
        // checkbox is ticked.
        mUnzipFolderEditText.setEnabled(false);
        mUnzipFolderEditText.addTextChangedListener(upzipFolderTextWatcher);

        newFolderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUnzipFolderEditText.setEnabled(isChecked);

                // Ticking fills the field with the archive name up to its last dot, e.g.
                // "photos.zip" becomes "photos", selects it all and asks for the keyboard right
                // away, since the dialog is already visible.
                if(isChecked){
                    String zipName = mList.get(0).getFileName();
                    mUnzipFolderEditText.setText(zipName.substring(0, zipName.lastIndexOf(".")));
                    mUnzipFolderEditText.setSelection(0, mUnzipFolderEditText.length());
                    mUnzipFolderEditText.requestFocus();
                    showIME(mUnzipFolderEditText, InputMethodManager.SHOW_IMPLICIT, mUnZipDlg, false);
                }else{
                    // Unticking re-enables OK even if the field was empty, because extracting into
                    // the current folder needs no name; clearing the field keeps the watcher from
                    // disabling it.
                    mUnzipFolderPositiveBtn.setEnabled(true);
                    mUnzipFolderEditText.setText("");
                    zipName.requestFocus();
                }
            }
        });

        // Three input filters run on every edit: the file manager's name filter, its line-break
        // filter, and a FileNameFilter.
        mUnzipFolderEditText.setFilters(new InputFilter[] { mGlobal.getFileManager().fileNameFilter,
                                                            mGlobal.getFileManager().fileNameFilterLineBreak,
                                                            new FileNameFilter(mActivity)});
    }

    /**
     * The save-to spinner lists the internal storage label, the second external storage and OTG
     * labels when available, then each distinct parent folder of the selection that is not itself
     * one of the home folders.
     */
    private void displayZipDialog(){

        int value = 1;
        Context context = new ContextThemeWrapper(mActivity, 16975579);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.zip_name_dlg, (ViewGroup)mActivity.findViewById(R.id.root_rename));
        TextView message = (TextView) layout.findViewById(R.id.message_rename);
        mZipNameEditText =(EditText)layout.findViewById(R.id.input_rename);
        Spinner spSaveto = (Spinner)layout.findViewById(R.id.spinner_savefolder);


        ArrayList<String> adapterList = new ArrayList<String>();

        // The internal storage label is always the first entry.
        adapterList.add(mActivity.getString(R.string.internal_toplevel));

        // The second external storage and OTG entries appear only while mounted. OTG also requires
        // the OTG storage feature.
        if("mounted".equals(Environment.get2ndExternalStorageState())){
            adapterList.add(mActivity.getString(R.string.microsd_toplevel));
        }

        if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && "mounted".equals(Environment.getOTGStorageState())){
            adapterList.add(mActivity.getString(R.string.otg_storage_toplevel));
        }
        // For example, selecting <home>/A/x, <home>/A/y and <home>/B/z adds "<home>/A" and
        // "<home>/B" once each; a file sitting directly in a home folder adds nothing, because the
        // label already stands for that folder.
        for(FileItem item : mList){
            String parentPath = item.getFile().getParent();

            if(!adapterList.contains(parentPath) &&
                    !parentPath.equals(mGlobal.getFileManager().getInternalHomeDir()) &&
                    !parentPath.equals(FileManager.getExternalHomeDir()) &&
                    !parentPath.equals(mGlobal.getFileManager().getOTGHomeDir())){
                adapterList.add(parentPath);
            }
        }
        ArrayAdapter<String> apSaveto = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, adapterList);
        spSaveto.setAdapter(apSaveto);

        // The spinner starts on the first item's folder, or on the matching label when that folder
        // is a home folder.
        String selectedPath = mList.get(0).getFile().getParent();

        if (selectedPath.equals(mGlobal.getFileManager().getInternalHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(mActivity.getString(R.string.internal_toplevel)));
        }else if(selectedPath.equals(FileManager.getExternalHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(mActivity.getString(R.string.microsd_toplevel)));
        }else if(selectedPath.equals(mGlobal.getFileManager().getOTGHomeDir())){
            spSaveto.setSelection(adapterList.indexOf(mActivity.getString(R.string.otg_storage_toplevel)));
        }else{
            spSaveto.setSelection(adapterList.indexOf(selectedPath));
        }
        message.setText(R.string.insert_zip_name);
        int titleId = R.string.zip_name;

        mZipDlg = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(layout)
                .setNegativeButton(R.string.cancel,
                                   new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            mZipDlg.dismiss();
                                            mZipDlg = null;
                                        }
                                   })
                .setPositiveButton(R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                             // Storage labels are turned back into their home
                                             // folder paths; any other entry is already a path.
                                             String path =(String)spSaveto.getSelectedItem();
                                             if(path.equals(mActivity.getString(R.string.internal_toplevel))){
                                                 path = mGlobal.getFileManager().getInternalHomeDir();
                                             }else if(path.equals(mActivity.getString(R.string.microsd_toplevel))){
                                                 path = FileManager.getExternalHomeDir();
                                             }else if(path.equals(mActivity.getString(R.string.otg_storage_toplevel))){
                                                 path = mGlobal.getFileManager().getOTGHomeDir();
                                             }

                                             // The name is trimmed before ".zip" is added, e.g. "
                                             // Zip 03 " becomes "Zip 03.zip", and that full name
                                             // is what isValidName checks in the chosen folder.
                                             String newName = trimFolderName(mZipNameEditText.getText().toString());
                                             newName = newName + ".zip";

                                             int retNameValue = mGlobal.isValidName(path, newName);
                                             if(retNameValue != 0){
                                                 showToastFileNameError(retNameValue, newName);

                                             }else{
                                                 if(mCompleteTaskListener != null){
                                                     mCompleteTaskListener.complete(CompleteTaskListener.TASK_ZIP_DLG_OK, null, true);
                                                 }

                                                 hideIME(mZipNameEditText.getWindowToken());
                                                 mZipDlg.dismiss();
                                                 mZipDlg = null;
                                                 // Besides isValidName's checks, an existing file of
                                                 // that name is reported with the -5 "already exists"
                                                 // message and no task is started.
                                                 File newFile = new File(path + File.separator + newName);

                                                 if(newFile.exists()){
                                                     showToastFileNameError(-5, newName);
                                                 }else{
                                                     // The count from getTotalFileNum counts files inside
                                                     // folders but not the folders themselves, and it is
                                                     // the denominator shown as n/N in the progress
                                                     // dialog.
                                                     mAsyncZipFiles = new AsyncZipFiles(AsyncZipFiles.ASYNC_ACTION_ZIP, newFile);
                                                     mAsyncZipFiles.setFileCount(getTotalFileNum(mList));
                                                     mAsyncZipFiles.execute();
                                                 }
                                             }
                                        }
                                   })
                .create();

        // Resize mode lets the dialog shrink rather than be hidden behind the keyboard.
        mZipDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mZipDlg.show();

        mZipNamePositiveBtn = mZipDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        mZipNameEditText.addTextChangedListener(zipNameTextWatcher);

        final String tempFilename = "Zip";
        // DecimalFormat("00") pads to at least two digits, so names run "Zip 01", "Zip 02" and so
        // on up to "Zip 99", then "Zip 100".
        String name = String.format(tempFilename + " " + new DecimalFormat("00").format(value));

        // Pick the first "Zip NN" name that does not exist yet in the source folder
        while(true){
            // The search checks the folder of the first selected item, not the folder picked in
            // the spinner. If "Zip 01.zip" and "Zip 02.zip" exist there, the field starts as "Zip
            // 03".
            File file = new File(selectedPath + "/" + name + ".zip");

            if(!file.exists()){
                break;
            }
            value++;
            name = String.format(tempFilename + " " + new DecimalFormat("00").format(value));
        }

        mZipNameEditText.setText(name);
        mZipNameEditText.setSelection(mZipNameEditText.length());
        // Passing true only registers a focus listener; the keyboard appears when the field gains
        // focus, because the listener then sets the dialog window's soft input mode to always
        // visible.
        showIME(mZipNameEditText, InputMethodManager.SHOW_IMPLICIT, mZipDlg, true);

        mZipNameEditText.setFilters(new InputFilter[] { mGlobal.getFileManager().fileNameFilter,
                                                        mGlobal.getFileManager().fileNameFilterLineBreak,
                                                        new FileNameFilter(mActivity)});
    }

    /**
     * Returns false for any MIME type getPackageName does not map, or when the viewer package is
     * installed; the caller then handles the item itself. Otherwise it shows a dialog with a link
     * to the viewer's download page.
     */
    private boolean displayGoToDownloadDialog(FileItem item){

        String mimeType = item.getMimeType(mGlobal);
        String pkgName = getPackageName(mimeType);

        if(pkgName == null){
            return false;
        }

        // A successful lookup means the viewer is present. GET_UNINSTALLED_PACKAGES also finds
        // packages that are uninstalled but still have data, which likewise return false here.
        PackageManager packageManager = mContext.getApplicationContext().getPackageManager();
        try {
          packageManager.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
          return false;
        } catch (PackageManager.NameNotFoundException e) {
          // viewer app is not installed, offer the download link
        }

        Context context = mContext;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.goto_download_dlg, (ViewGroup)mActivity.findViewById(R.id.root_goto_dl));

        TextView msgText = (TextView) layout.findViewById(R.id.msg);
        TextView linkText = (TextView) layout.findViewById(R.id.link);

        int titleID = 0;

        // The title stays 0 for any package other than the viewer constant. getPackageName returns
        // only that constant, so the comparison always matches when this point is reached.
        if(pkgName == OFFICE_VIEWER_PKG){
            titleID = R.string.office_viewer;
        }

        // The message joins two strings, the not-installed notice and the download info, each
        // filled in with the viewer's display name.
        msgText.setText(String.format("%s%s",
                                      String.format(mActivity.getString(R.string.uninstall_app), mContext.getString(titleID)),
                                                    String.format(mContext.getString(R.string.download_info), mContext.getString(titleID))));
        linkText.setText(mContext.getString(R.string.go_to_download));
        // The underline flag is added to the paint so the plain TextView looks like a link; click
        // handling is set up just below.
        linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        linkText.setClickable(true);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store detail view for the viewer package. NEW_TASK is set because the
                // intent targets another app, and the prompt is dismissed once the store opens.
                Intent downIntent = new Intent();
                downIntent.setAction("com.almero.app.appsplay.action.DETAILVIEW");
                downIntent.putExtra("PACKAGENAME", OFFICE_VIEWER_PKG);
                downIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(downIntent);
                mGotoDLDlg.dismiss();
            }
        });

        // The dismiss listener clears mGotoDLDlg however the dialog closes. The OK button has no
        // action beyond closing the dialog.
        mGotoDLDlg = new AlertDialog.Builder(mActivity)
                        .setTitle(titleID)
                        .setView(layout)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mGotoDLDlg = null;
                            }
                        })
                        .setPositiveButton(R.string.ok,
                                           new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                           })
                       .show();
        return true;
    }

    /**
     * The target folder is read once when the dialog opens. OK creates the folder there even if
     * the current directory changes while the dialog is up.
     */
    private void displayNewFolderDialog(){
        final String path = mGlobal.getFileManager().getCurrentDir();
        int value = 0;

        Context context = new ContextThemeWrapper(mActivity, 16975579);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.newname_dlg, (ViewGroup)mActivity.findViewById(R.id.root_rename));
        TextView message = (TextView) layout.findViewById(R.id.message_rename);
        mNewFolderEditText =(EditText)layout.findViewById(R.id.input_rename);

        message.setText(R.string.folder_name);

        mNewFolderDlg = new AlertDialog.Builder(context)
                        .setTitle(R.string.new_folder)
                        .setView(layout)
                        .setNegativeButton(R.string.cancel,
                                           new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    mNewFolderDlg.dismiss();
                                                    mNewFolderDlg = null;
                                                }
                                            })
                        .setPositiveButton(R.string.ok,
                                           new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Guards against a click arriving after the dialog
                                                    // was already dismissed and the field cleared.
                                                    if(mNewFolderDlg != null){

                                                        String newName = trimFolderName(mNewFolderEditText.getText().toString());

                                                        // The name is checked as typed, but the trimmed form
                                                        // is what gets created and reported.
                                                        int retNameValue = mGlobal.isValidName(path, mNewFolderEditText.getText().toString());

                                                        if(retNameValue != 0){
                                                            showToastFileNameError(retNameValue, newName);
                                                        }else {
                                                            hideIME(mNewFolderEditText.getWindowToken());

                                                            mNewFolderDlg.dismiss();
                                                            mNewFolderDlg = null;

                                                            // In MTP mode the folder is created by MtpManager
                                                            // and a null result means failure. Otherwise
                                                            // createDir returns 0 on success, and the listener
                                                            // gets a FileItem built from the new path.
                                                            if(mGlobal.getMtpManager().getMtpModeSelected()){
                                                                FileItem item = mGlobal.getMtpManager().createNewFolder(newName);
                                                                if(item != null){
                                                                    if(mCompleteMakeNewFolderListener != null){
                                                                        mCompleteMakeNewFolderListener.completeNewFolder(item);
                                                                    }
                                                                    Toast.makeText(mActivity, R.string.new_folder_created, Toast.LENGTH_SHORT).show();
                                                                }else{
                                                                    Toast.makeText(mActivity, R.string.cannot_create_folder, Toast.LENGTH_SHORT).show();
                                                                }

                                                            }else{
                                                                int mkdirResult = mGlobal.getFileManager().createDir(path, newName);

                                                                if(mkdirResult == 0){
                                                                    if(mCompleteMakeNewFolderListener != null){
                                                                        FileItem item = new FileItem(new File(path + '/' + newName));
                                                                        mCompleteMakeNewFolderListener.completeNewFolder(item);
                                                                    }
                                                                    Toast.makeText(mActivity, R.string.new_folder_created, Toast.LENGTH_SHORT).show();
                                                                }else{
                                                                    Toast.makeText(mActivity, R.string.cannot_create_folder, Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            })
                        .create();

        mNewFolderDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mNewFolderDlg.show();

        mNewFolderPositiveBtn = mNewFolderDlg.getButton(AlertDialog.BUTTON_POSITIVE);

        mNewFolderEditText.addTextChangedListener(newNameTextWatcher);

        // Both loops start at "Folder 00"-style names, with the label from R.string.folder, and
        // take the first that does not exist. For example, if "… 00" exists and "… 01" does not,
        // the field starts with "… 01". MTP mode asks MtpManager, local mode checks the file
        // system.
        String tempFilename;
        String name;
        if(mGlobal.getMtpManager().getMtpModeSelected()){
            do {
                tempFilename = mContext.getString(R.string.folder);
                name = String.format(tempFilename) + " " + new DecimalFormat("00").format(value);
                value++;
            }while(mGlobal.getMtpManager().exists(name));
        }else{
            do {
                tempFilename = mContext.getString(R.string.folder);
                name = String.format(tempFilename) + " " + new DecimalFormat("00").format(value);
                File file = new File(mGlobal.getFileManager().getCurrentDir() + "/" + name);
                if(!file.exists()){
                    break;
                }
                value++;
            }while(true);
        }

        mNewFolderEditText.setText(name);
        mNewFolderEditText.setSelection(mNewFolderEditText.length());
        // As in the zip dialog, true means the keyboard shows when the field gets focus, not
        // immediately.
        showIME(mNewFolderEditText, InputMethodManager.SHOW_IMPLICIT, mNewFolderDlg, true);

        mNewFolderEditText.setFilters(new InputFilter[] { mGlobal.getFileManager().fileNameFilter,
                                                          mGlobal.getFileManager().fileNameFilterLineBreak,
                                                          new FileNameFilter(mActivity)});
    }

    /**
     * For files, the field shows the name without its extension. The OK handler and the rename
     * tasks add the original extension back, so the user can change only the base name.
     */
    private void displayRenameDialog(){

        Context context = new ContextThemeWrapper(mActivity, 16975579);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rename_dlg, (ViewGroup)mActivity.findViewById(R.id.root_rename));
        mRenameEditText =(EditText)layout.findViewById(R.id.input_rename);
        int titleId = R.string.rename;

        mRenameDlg = new AlertDialog.Builder(context)
        .setTitle(titleId)
        .setView(layout)
        .setNegativeButton(R.string.cancel,
                           new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    mRenameDlg.dismiss();
                                    mRenameDlg = null;
                                }
                           })
        .setPositiveButton(R.string.ok,
                           new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // For a file "report.pdf" renamed to "final", the check runs
                                    // on "final.pdf" in mRenameDirName, the same full name the
                                    // task will try first.
                                    String newName = trimFolderName(mRenameEditText.getText().toString());
                                    FileItem item = mList.get(0);
                                    String fileExt = "";

                                    if(item.isFile()){
                                        if(item.getExt().length() > 0 && item.getExt() != null)
                                            fileExt = "."+item.getExt();
                                        else
                                            fileExt = item.getExt();
                                    }
                                    int retNameValue = mGlobal.isValidName(mRenameDirName, mRenameEditText.getText().toString() + fileExt);

                                    if(retNameValue != 0){
                                        showToastFileNameError(retNameValue, newName);
                                    }else{
                                        hideIME(mRenameEditText.getWindowToken());
                                        mRenameDlg.dismiss();
                                        mRenameDlg = null;

                                        // MTP selections are renamed through MtpManager and local
                                        // ones through FileManager. Both tasks get the trimmed
                                        // base name as their only parameter.
                                        if(mGlobal.getMtpManager().getMtpModeSelected()){
                                            mAsyncRenameFilesMTP = new AsyncRenameFilesMTP();
                                            mAsyncRenameFilesMTP.execute(newName);
                                        }else{
                                            mAsyncRenameFiles = new AsyncRenameFiles();
                                            mAsyncRenameFiles.execute(newName);
                                        }
                                    }
                                }
                           })
        .create();

        mRenameDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mRenameDlg.show();

        mRenamePositiveBtn = mRenameDlg.getButton(AlertDialog.BUTTON_POSITIVE);

        FileItem targetItem = mList.get(0);
        String strTargetFileName = targetItem.getFileName();

        mRenameEditText.addTextChangedListener(renameWatcher);

        // Folders keep their full name, dots included. Files lose everything from the last dot,
        // e.g. "archive.tar.gz" shows "archive.tar", and a file with no dot shows its whole name.
        if (targetItem.isDirectory()){
            mRenameEditText.setText(strTargetFileName);

        }else{
            int LastIndex = strTargetFileName.lastIndexOf(".");
            if (LastIndex > -1){

            String strFileName = strTargetFileName.substring(0, LastIndex);
            mRenameEditText.setText(strFileName);
            }else{
                mRenameEditText.setText(strTargetFileName);
            }
        }

        mRenameEditText.setSelection(mRenameEditText.length());
        showIME(mRenameEditText, InputMethodManager.SHOW_IMPLICIT, mRenameDlg, true);

        mRenameEditText.setFilters(new InputFilter[] {mGlobal.getFileManager().fileNameFilter,
                                                      mGlobal.getFileManager().fileNameFilterLineBreak,
                                                      new FileNameFilter(mActivity)});
        // Set after the dialog is shown but before any click can happen. For an MTP item with no
        // File, getDirPath returns MtpManager's current path.
        mRenameDirName = getDirPath(targetItem);
    }

    /**
     * The message counts top-level selected items only; items inside selected folders are not
     * counted.
     */
    private void displayDelConfirmPopup(){

        mDelConfirmDlg = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.delete)
                        .setMessage(String.format(mContext.getString(R.string.delete_n_item), mList.size()))
                        .setPositiveButton(R.string.ok,
                                           new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    if(mGlobal.getMtpManager().getMtpModeSelected()){
                                                        mAsyncDeleteFilesMTP = new AsyncDeleteFilesMTP();
                                                        mAsyncDeleteFilesMTP.execute();
                                                    }else{
                                                        mAsyncDeleteFiles = new AsyncDeleteFiles();
                                                        mAsyncDeleteFiles.execute();
                                                    }
                                                    // The builder's buttons dismiss the dialog
                                                    // themselves, so only the field needs clearing.
                                                    mDelConfirmDlg = null;
                                                }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDelConfirmDlg = null;
                                }
                        })
                        .show();
    }

    /**
     * Runs on AsyncAddShortcut's background thread. Folders get a shortcut that opens MainView at
     * that path, zip files one that opens ShortcutFileActor, and any other file a VIEW intent with
     * its file URI and MIME type.
     */
    private void addShortcutProc(List<FileItem > fileList){
        Intent shortcutIntent;
        Intent shortcutAddIntent;


        for(FileItem item : fileList){
            if(item.isDirectory()) {
                shortcutIntent = new Intent(mContext, MainView.class);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shortcutIntent.putExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH", item.getFile().getAbsolutePath());
            }else{
                // Only the exact lowercase extension "zip" takes the ShortcutFileActor path; "ZIP"
                // is treated as an ordinary file.
                if(item.isFile() && item.getExt().equals("zip")){
                    shortcutIntent = new Intent(mContext, ShortcutFileActor.class);
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    shortcutIntent.putExtra("com.almero.hc.filemanager.FileManager.APPLICATION_EXCUTE", item.getFile().getAbsolutePath());
                }else{
                    Uri fileUri = Uri.fromFile(item.getFile());
                    shortcutIntent = new Intent();
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.setDataAndType(fileUri, item.getMimeType(mGlobal));
                }
            }

            shortcutAddIntent = new Intent(ACTION_INSTALL_SHORTCUT);
            shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, item.getFileName());
            shortcutAddIntent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
            shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            // Folders use a fixed folder icon. Files use their cached thumbnail when the memory
            // cache has one, and otherwise the icon Global gives for their type.
            if(item.isDirectory()){
                shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, R.drawable.shortcut_folder_144));
            }else{
                String key = Utils.makeChcheKey(item);
                Bitmap thumb = mGlobal.getCacheanager().getBitmapFromMemCache(key);
                if(thumb != null){
                    final int width = thumb.getWidth();
                    // The thumbnail is scaled to 128 pixels wide with its aspect ratio kept, e.g.
                    // 400×300 becomes 128×96.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumb, 128, (thumb.getHeight() * 128) / width, true);
                    shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledBitmap);
                }else{
                    shortcutAddIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mGlobal.getFileIconBitmap(item.getExt(), item));
                }
            }
            mContext.sendBroadcast(shortcutAddIntent);
        }
    }
    /**
     * Adds each selected path that is not already a favorite, then writes the whole list back and
     * toasts how many were new. Selecting three items when one is already a favorite adds two and
     * reports 2.
     */
    private void addFavoritesProc(){
        String favoPath = null;
        ArrayList<String> mFavoritesList = mGlobal.getSettingDB().getProperty_Favoritelist();

        int count = 0;
        for(FileItem item : mList){
            favoPath = item.getFile().getAbsolutePath();
            int i=0;
            // Linear search: the loop ends with i equal to the size only when no entry matched,
            // which is the "not yet a favorite" case.
            for(i=0; i<mFavoritesList.size();i++){
                if(favoPath.equals(mFavoritesList.get(i))){
                    break;
                }
            }
            if(i==mFavoritesList.size()){
                mFavoritesList.add(favoPath);
                count ++;
            }
        }
        mGlobal.getSettingDB().setProperty_Favoritelist(mFavoritesList);
        Toast.makeText(mActivity, String.format(mActivity.getString(R.string.n_folder_favorites), count), Toast.LENGTH_SHORT).show();
    }

    private void removeFileInFileList(List<FileItem> fileList, List<FileItem> removeFileList){
        for(int i=0; i<removeFileList.size(); i++){
            FileItem removeItem = removeFileList.get(i);

            if(removeItem.getFile() != null){
                for(int j=fileList.size()-1; j>=0;j--){
                    FileItem item = fileList.get(j);
                    File file = item.getFile();

                    if(file != null){
                        if(file.getAbsolutePath().equals(removeItem.getFile().getAbsolutePath())){
                            fileList.remove(item);
                        }
                    }else if(item.isDateItem()){
                        List<FileItem> recentList = item.getList();
                        for(FileItem recentItem : recentList){
                            if(recentItem.getFile().getAbsolutePath().equals(removeItem.getFile().getAbsolutePath())){
                                recentList.remove(recentItem);
                               break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With no new name, the archive's folder is used directly; otherwise a subfolder of that name,
     * which does not need to exist yet.
     */
    private void doUnzipWaitProcess(final String dir, final String newName) {
        mDestDir = null;
        if(newName != null){
            mDestDir = new File(dir + "/" + newName);
        }else{
            mDestDir = new File(dir);
        }

        // The unzip task is created now but executed only by UnZipWaitHandler, after the thread
        // below has set its entry count and size.
        mAsyncUnZipFiles = new AsyncZipFiles(AsyncZipFiles.ASYNC_ACTION_UNZIP, mDestDir);

        // Archive reading and file checks run off the UI thread, which keeps showing the spinner.
        // The thread's only output is the code it posts at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {

                mUnzipHandlerMsg = UNZIP_WAIT_MSG_END_PROGRESS;

                try {
                    // Each selected archive's top-level entries are looked up in the destination
                    // folder. The first one that already exists stops the whole scan.
                    for(int i=0; i<mList.size(); i++){
                        ZipEntryLoader mZipLoader = new ZipEntryLoader(mGlobal, new File(mList.get(i).getFile().toString()));
                        List<ZipItem> list = mZipLoader.getRootDirList();

                        for(int j=0; j<list.size(); j++){
                            if(mDestDir == null){
                                 return;
                            }else{
                                File file = new File(mDestDir + "/" + list.get(j).getFullpathName());

                                if(file.exists()){
                                        mUnzipFileExists = true;
                                        break;
                                }
                            }
                        }

                        if(mUnzipFileExists){
                            break;
                        }
                    }

                    // The flag is reset before reporting, since the field outlives this run.
                    if(mUnzipFileExists){
                        mUnzipFileExists = false;
                        mUnzipHandlerMsg = UNZIP_WAIT_MSG_EXIST_FILE;
                    }else{
                        // Only the first archive is counted. Every entry, folders included, adds
                        // one to the count and its uncompressed size to the total; three entries
                        // of 10, 20 and 30 bytes give a count of 3 and a size of 60.
                        int fileCount = 0;
                        long fileSize = 0;

                        // The archive is closed in the finally block even when reading its entries
                        // fails.
                        ZipFile zipFile = new ZipFile(mList.get(0).getFile());
                        try {
                        Enumeration<ZipArchiveEntry> enumZipEntry = zipFile.getEntries();

                        while(enumZipEntry.hasMoreElements()){
                            ZipArchiveEntry zipEntry = enumZipEntry.nextElement();
                            fileSize += zipEntry.getSize();
                            fileCount ++;
                        }
                        } finally {
                            zipFile.close();
                        }
                        if(mAsyncUnZipFiles != null){
                            mAsyncUnZipFiles.setFileCount(fileCount);
                            mAsyncUnZipFiles.setFileSize(fileSize);
                        }
                        mUnzipHandlerMsg = UNZIP_WAIT_MSG_DO_UNZIP;
                    }

                } catch (ZipException e) {
                     e.printStackTrace();
                     mUnzipHandlerMsg = UNZIP_WAIT_MSG_LOST_ZIPFILE;
                } catch (IOException e) {
                     e.printStackTrace();
                     // commons-compress wraps that ZipException in an IOException, and reports a
                     // missing archive as NoSuchFileException; both are lost zip files too.
                     mUnzipHandlerMsg = (e.getCause() instanceof ZipException || e instanceof NoSuchFileException) ? UNZIP_WAIT_MSG_LOST_ZIPFILE : UNZIP_WAIT_MSG_ERROR;
                }

                // Posting to the handler moves the send onto the thread that created it, where
                // handleMessage acts on the code.
                mWaitHandler.post(new Runnable() {
                    public void run() {
                        Message msg = mWaitHandler.obtainMessage();
                        msg.what = mUnzipHandlerMsg;
                        msg.sendToTarget();
                    }
                });
            }
        }).start();
    }


    /**
     * Codes -1 to -6 come from isValidName. The zip dialog also passes -5 directly for an existing
     * file. Any other code, 0 included, shows nothing.
     */
    private void showToastFileNameError(int errorCode, String newName){

        switch(errorCode){
            case -1:
                Toast.makeText(mActivity, R.string.input_name, Toast.LENGTH_SHORT).show();
                break;
            case -2:
                Toast.makeText(mActivity, R.string.input_file_name, Toast.LENGTH_SHORT).show();
                break;
            case -3:
                Toast.makeText(mActivity, R.string.cant_start_with_dot, Toast.LENGTH_SHORT).show();
                break;
            case -4:
                Toast.makeText(mActivity, R.string.cant_end_with_dot, Toast.LENGTH_SHORT).show();
                break;
            case -5:
                Toast.makeText(mActivity, String.format(mContext.getString(R.string.file_already_exist), newName), Toast.LENGTH_SHORT).show();
                break;
            case -6:
                Toast.makeText(mActivity, mContext.getString(R.string.file_name_error), Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * With showDlg true, this only registers a focus listener that sets the dialog window to
     * always show the keyboard once the field gains focus. With false, it asks InputMethodManager
     * to show the keyboard now using flag; flag is used only in that branch.
     */
    private void showIME(final EditText et, final int flag, final AlertDialog dialog, boolean showDlg){
        if(showDlg){
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
        }else{
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, flag);
        }
    }

    /**
     * Callers run this before dismissing their dialog, while the field's window token is still
     * valid.
     */
    private void hideIME(IBinder token) {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Any unknown type returns 0.
     */
    private int getDialogTitleStringID(int dlgType) {
        int title = 0;

        switch(dlgType){
            case DIALOG_TYPE_RENAME:
            title = R.string.rename;
            break;
            case DIALOG_TYPE_DELETE:
            title = R.string.delete_dlg_title;
            break;
            case DIALOG_TYPE_ZIP:
            title = R.string.zip;
            break;
            case DIALOG_TYPE_UNZIP:
            title = R.string.extract;
            break;
        }

        return title;
    }

    /**
     * Only delete hides the "to" line; the other types show it. Nothing happens before
     * createProgressDlg has bound the view.
     */
    private void setDialogToVisivility(int dlgType) {

        if(mDlgTextTo != null){
            switch(dlgType){
                case DIALOG_TYPE_RENAME:
                     mDlgTextTo.setVisibility(View.VISIBLE);
                     break;

                case DIALOG_TYPE_DELETE:
                     mDlgTextTo.setVisibility(View.GONE);
                     break;

                case DIALOG_TYPE_ZIP:
                     mDlgTextTo.setVisibility(View.VISIBLE);
                     break;

                case DIALOG_TYPE_UNZIP:
                     mDlgTextTo.setVisibility(View.VISIBLE);
                     break;
            }
        }
    }

    private int getDialogMsgStringID(int dlgType) {

        int stringID = 0;

        switch (dlgType) {
            case DIALOG_TYPE_RENAME:
                stringID = R.string.rename;
                break;

            case DIALOG_TYPE_DELETE:
                stringID = R.string.deleting;
                break;
            case DIALOG_TYPE_ZIP:
                stringID = R.string.zipping;
                break;
            case DIALOG_TYPE_UNZIP:
                stringID = R.string.extracting;
                break;
        }

        return stringID;
    }

    /**
     * When a dialog already exists, the call does nothing, so a task that starts while another's
     * dialog is showing keeps that dialog's title and layout.
     */
    private void createProgressDlg(final int dlgType){
        if(mProgressDlg == null){

            LayoutInflater inflaterProgressDlg = LayoutInflater.from(mActivity);
            View paste_dlg_view = inflaterProgressDlg.inflate(R.layout.paste_dlg, null);

            mDlgProgressbar = (ProgressBar)paste_dlg_view.findViewById(R.id.progress_paste_dlg);
            mDlgTextTo = (TextView)paste_dlg_view.findViewById(R.id.paste_dlg_text_to);
            mDlgTextName = (TextView)paste_dlg_view.findViewById(R.id.paste_dlg_text_name);
            mDlgTextType = (TextView)paste_dlg_view.findViewById(R.id.paste_dlg_text_type);
            mDlgTextPercent = (TextView)paste_dlg_view.findViewById(R.id.paste_dlg_text_percent);
            mDlgTextCount = (TextView)paste_dlg_view.findViewById(R.id.paste_dlg_text_count);

            String dlgTitle = mContext.getString(getDialogTitleStringID(dlgType));
            setDialogToVisivility(dlgType);

            mProgressDlg = new AlertDialog.Builder(mActivity)
                 .setTitle(dlgTitle)
                 .setView(paste_dlg_view)
                 .setCancelable(true)
                 .setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {

                         if(mAsyncRenameFiles != null){
                             mAsyncRenameFiles.mIsCancel = true;
                         }

                         if(mAsyncDeleteFiles != null){
                             mAsyncDeleteFiles.mIsCancel = true;
                         }

                         if(mAsyncRenameFilesMTP != null){
                             mAsyncRenameFilesMTP.mIsCancel = true;
                         }

                         if(mAsyncDeleteFilesMTP != null){
                             mAsyncDeleteFilesMTP.mIsCancel = true;
                         }

                         if(mAsyncZipFiles != null){
                             mAsyncZipFiles.mCompression.stopCompression();
                             mAsyncZipFiles = null;
                         }

                         if(mAsyncUnZipFiles != null){
                             mAsyncUnZipFiles.mCompression.stopCompression();
                             mAsyncUnZipFiles = null;
                         }


                     }
                 })
                 .create();

            // Touches outside the dialog are ignored. Since it stays cancelable, the back key
            // still closes it and runs the dismiss listener.
            mProgressDlg.setCanceledOnTouchOutside(false);

            // Runs whenever the dialog goes away, including when a task dismisses it after
            // finishing, not only when the user cancels.
            mProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    if(mAsyncRenameFiles != null){
                        mAsyncRenameFiles.mIsCancel = true;
                    }
                    if(mAsyncDeleteFiles != null){
                        mAsyncDeleteFiles.mIsCancel = true;
                    }

                    if(mAsyncRenameFilesMTP != null){
                        mAsyncRenameFilesMTP.mIsCancel = true;
                    }

                    if(mAsyncDeleteFilesMTP != null){
                        mAsyncDeleteFilesMTP.mIsCancel = true;
                    }


                    if(mAsyncZipFiles != null){
                        mAsyncZipFiles.mCompression.stopCompression();
                        mAsyncZipFiles = null;
                    }

                    if(mAsyncUnZipFiles != null){
                        mAsyncUnZipFiles.mCompression.stopCompression();
                        mAsyncUnZipFiles = null;
                    }
                }
            });
            mProgressDlg.show();
        }
    }

    /**
     * Asks whether to extract over existing names. Cancel does nothing, leaving the unzip task
     * from doUnzipWaitProcess built but never executed.
     */
    private void displayUnZipExistDialog(){

        new AlertDialog.Builder(mActivity)
            .setTitle(R.string.extract)
            .setMessage(R.string.same_filename)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })

            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // OK skips the clash scan and repeats only the entry counting on a new
                            // thread, then posts the result to the same handler. That lets
                            // UNZIP_WAIT_MSG_DO_UNZIP start the existing unzip task.
                            if (mWaitProgDlg == null){
                               mWaitProgDlg = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.waiting), true);
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    mUnzipHandlerMsg = UNZIP_WAIT_MSG_END_PROGRESS;

                                    try {
                                        int fileCount = 0;
                                        long fileSize = 0;

                                        ZipFile zipFile = new ZipFile(mList.get(0).getFile());
                                        try {
                                        Enumeration<ZipArchiveEntry> enumZipEntry = zipFile.getEntries();

                                        while(enumZipEntry.hasMoreElements()){
                                            ZipArchiveEntry zipEntry = enumZipEntry.nextElement();
                                            fileSize += zipEntry.getSize();
                                            fileCount ++;
                                        }
                                        } finally {
                                            zipFile.close();
                                        }
                                        if(mAsyncUnZipFiles != null){
                                            mAsyncUnZipFiles.setFileCount(fileCount);
                                            mAsyncUnZipFiles.setFileSize(fileSize);
                                        }
                                        mUnzipHandlerMsg = UNZIP_WAIT_MSG_DO_UNZIP;
                                    } catch (ZipException e) {
                                        e.printStackTrace();
                                        mUnzipHandlerMsg = UNZIP_WAIT_MSG_LOST_ZIPFILE;

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        mUnzipHandlerMsg = (e.getCause() instanceof ZipException || e instanceof NoSuchFileException) ? UNZIP_WAIT_MSG_LOST_ZIPFILE : UNZIP_WAIT_MSG_ERROR;
                                    }

                                    mWaitHandler.post(new Runnable() {
                                        public void run() {
                                            Message msg = mWaitHandler.obtainMessage();
                                            msg.what = mUnzipHandlerMsg;
                                            msg.sendToTarget();
                                        }
                                    });
                                }
                            }).start();
                        }
            })
            .show();
    }

    /**
     * Skipped once doDestroy has released the activity.
     */
    private void displayErrorDialog(int titleID, int msgId){

        if(mActivity != null){

            new AlertDialog.Builder(mActivity)
                .setTitle(titleID)
                .setMessage(msgId)
                .setPositiveButton(R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                   })
                .show();
        }
    }

    /**
     * Each name field has its own watcher. onTextChanged enables OK only while the field is
     * non-empty, and afterTextChanged undoes any edit that adds an emoji.
     */
    TextWatcher renameWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mRenameEditText.getText().length() > 0) {
                mRenamePositiveBtn.setEnabled(true);
            } else {
                mRenamePositiveBtn.setEnabled(false);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // Saves the text before the edit, so afterTextChanged can put it back.
            mDummyString = s.toString();
        }

        public void afterTextChanged(Editable s) {

            if(Global.hasEmoji(s)) {

                // Restoring the old text fires the watcher again, but that text has no emoji, so
                // it stops there. Typing "ab" and then an emoji leaves "ab" with the cursor at the
                // end.
                mRenameEditText.setText(mDummyString);
                mRenameEditText.setSelection(mRenameEditText.length());
                @SuppressWarnings("unused")
                int mlength = mRenameEditText.getText().length();
                // The shared toast is created once and then only re-texted and re-shown, so
                // repeated rejections reuse one Toast object.
                if(mToastNoti == null)
                    mToastNoti = Toast.makeText(mActivity, R.string.file_name_emoji, Toast.LENGTH_SHORT);
                if(mToastNoti != null) {
                    mToastNoti.setText(R.string.file_name_emoji);
                    mToastNoti.show();

                }

            }
        }
    };

    /**
     * Same rules as renameWatcher, applied to the new-folder field and its OK button.
     */
    TextWatcher newNameTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mNewFolderEditText.getText().length() > 0) {
                mNewFolderPositiveBtn.setEnabled(true);
            } else {
                mNewFolderPositiveBtn.setEnabled(false);
            }

        }
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

                mDummyString = s.toString();

        }
        public void afterTextChanged(Editable s) {
            if(Global.hasEmoji(s)) {

                       mNewFolderEditText.setText(mDummyString);
                       mNewFolderEditText.setSelection(mNewFolderEditText.length());
                       @SuppressWarnings("unused")
                           int mlength = mNewFolderEditText.getText().length();
                       if(mToastNoti == null)
                            mToastNoti = Toast.makeText(mActivity, R.string.file_name_emoji, Toast.LENGTH_SHORT);
                       if(mToastNoti != null) {
                            mToastNoti.setText(R.string.file_name_emoji);
                            mToastNoti.show();
                       }
            }
        }
    };

    /**
     * Same rules as renameWatcher, applied to the zip name field and its OK button.
     */
    TextWatcher zipNameTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mZipNameEditText.getText().length() > 0) {
                mZipNamePositiveBtn.setEnabled(true);
            } else {
                mZipNamePositiveBtn.setEnabled(false);
            }

        }
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

                mDummyString = s.toString();

        }
        public void afterTextChanged(Editable s) {
            if(Global.hasEmoji(s)) {

                       mZipNameEditText.setText(mDummyString);
                       mZipNameEditText.setSelection(mZipNameEditText.length());
                       @SuppressWarnings("unused")
                           int mlength = mZipNameEditText.getText().length();
                       if(mToastNoti == null)
                            mToastNoti = Toast.makeText(mActivity, R.string.file_name_emoji, Toast.LENGTH_SHORT);
                       if(mToastNoti != null) {
                            mToastNoti.setText(R.string.file_name_emoji);
                            mToastNoti.show();
                       }
            }
        }
    };

    /**
     * The button is toggled only while the new-folder checkbox is ticked. When unticking clears
     * the field, the empty text does not disable OK.
     */
    TextWatcher upzipFolderTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if(newFolderCheck.isChecked()){
                if (mUnzipFolderEditText.getText().length() > 0) {
                    mUnzipFolderPositiveBtn.setEnabled(true);
                } else {
                    mUnzipFolderPositiveBtn.setEnabled(false);
                }
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

                mDummyString = s.toString();

        }
        public void afterTextChanged(Editable s) {
            if(Global.hasEmoji(s)) {

                mUnzipFolderEditText.setText(mDummyString);
                mUnzipFolderEditText.setSelection(mUnzipFolderEditText.length());
                @SuppressWarnings("unused")
                    int mlength = mUnzipFolderEditText.getText().length();
                if(mToastNoti == null)
                     mToastNoti = Toast.makeText(mActivity, R.string.file_name_emoji, Toast.LENGTH_SHORT);
                if(mToastNoti != null) {
                     mToastNoti.setText(R.string.file_name_emoji);
                     mToastNoti.show();
                }
            }
        }
    };

    /**
     * Every code first dismisses the waiting spinner. END_PROGRESS and ERROR stop there,
     * LOST_ZIPFILE also shows a toast, EXIST_FILE opens the overwrite prompt, and DO_UNZIP
     * executes the prepared unzip task.
     */
    private class UnZipWaitHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UNZIP_WAIT_MSG_END_PROGRESS:
                    if(mWaitProgDlg != null){
                       mWaitProgDlg.dismiss();
                       mWaitProgDlg = null;
                    }
                break;

            case UNZIP_WAIT_MSG_ERROR:
                    if(mWaitProgDlg != null){
                        mWaitProgDlg.dismiss();
                        mWaitProgDlg = null;
                    }
                break;

            case UNZIP_WAIT_MSG_LOST_ZIPFILE:
                if(mWaitProgDlg != null){
                    mWaitProgDlg.dismiss();
                    mWaitProgDlg = null;
                }
                Toast.makeText(mActivity, R.string.lost_zipfile, Toast.LENGTH_SHORT).show();
                break;

            case UNZIP_WAIT_MSG_EXIST_FILE:
                if(mWaitProgDlg != null){
                   mWaitProgDlg.dismiss();
                   mWaitProgDlg = null;
                }
                displayUnZipExistDialog();
                break;

            case UNZIP_WAIT_MSG_DO_UNZIP:
                if(mWaitProgDlg != null){
                   mWaitProgDlg.dismiss();
                   mWaitProgDlg = null;
                }
                if(mAsyncUnZipFiles != null){
                   mAsyncUnZipFiles.execute();
                }
                break;
            }
        }
    }
    /**
     * Local items give their parent folder's absolute path, and MTP items MtpManager's current
     * path. An item with neither gives null, which the details dialog shows as no location or "-".
     */
    private String getDirPath(FileItem item) {

        if((item.getFile()) != null){

            return item.getFile().getParentFile().getAbsolutePath();

        }else if(item.getMtpObjInfo() != null){

            return mGlobal.getMtpManager().getPathStack();
        }

        return null;

    }

    /**
     * Returns {folders, files} as calculateAttr reads them. When an item has both a File and MTP
     * info, the MTP count replaces the local one; with neither, both counts are 0.
     */
    private int[] getDirFileNum(FileItem item){

        int[] dirFileNum = new int[2];

        if((item.getFile()) != null){

            dirFileNum = mGlobal.getFileManager().getDirFileNum(item.getFile());
        }

        if((item.getMtpObjInfo()) != null){

            dirFileNum = mGlobal.getMtpManager().getDirFileNum(item);

        }
        return dirFileNum;
    }

    /**
     * Folders are sized by walking them through FileManager or MtpManager; a folder with neither
     * source counts as 0. Files use their own stored size.
     */
    private long getFileSize(FileItem item){
        long size = 0;
        if(item.isDirectory()){
            if((item.getFile()) != null){

               size = mGlobal.getFileManager().getDirSize(item.getFile().getAbsolutePath());

            }else if((item.getMtpObjInfo()) != null){

               size = mGlobal.getMtpManager().getFileSize(item);

            }
        }else{
            size = item.getSize();
        }

        return size;
    }

    /**
     * Case-insensitive match against word-processor, spreadsheet, presentation, RTF, plain text,
     * CSV and PDF types. Any other type returns null, which means no download prompt.
     */
    private String getPackageName(String mimeType) {

        String pkgName = null;

        if (mimeType.equalsIgnoreCase("application/msword")
                || mimeType.equalsIgnoreCase("application/dot")
                || mimeType.equalsIgnoreCase("application/x-dot")
                || mimeType.equalsIgnoreCase("application/doc")
                || mimeType.equalsIgnoreCase("application/microsoft_word")
                || mimeType.equalsIgnoreCase("application/mswor2c")
                || mimeType.equalsIgnoreCase("application/x-msword")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || mimeType.equalsIgnoreCase("application/rtf")
                || mimeType.equalsIgnoreCase("text/rtf")
                || mimeType.equalsIgnoreCase("text/plain")
                || mimeType.equalsIgnoreCase("text/csv")
                || mimeType.equalsIgnoreCase("application/vnd.ms-excel")
                || mimeType.equalsIgnoreCase("application/x-msexcel")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                || mimeType.equalsIgnoreCase("application/vnd.ms-excel")
                || mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint")
                || mimeType.equalsIgnoreCase("application/x-mspowerpoint")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                || mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.slideshow")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.template")
                || mimeType.equalsIgnoreCase("application/pdf")) {

            pkgName = OFFICE_VIEWER_PKG;
        }

        return pkgName;
    }
    /**
     * Shows the details dialog at once with "calculating" placeholders, works out sizes and counts
     * in the background, then fills them in only if the dialog is still open.
     */
    private class AsyncDisplayDetailDialog extends AsyncTask<Void, Void, Void>{

        private AlertDialog mDialog;
        /**
         * Both strings start as the placeholder text and are replaced by calculateAttr only where
         * it has a value.
         */
        private String mStrSize=mGlobal.getString(R.string.calculating);
        private String mStrContents=mGlobal.getString(R.string.calculating);
        private LinearLayout mSizeLayout;
        private TextView mTvContents;
        private TextView mTvSize;

        @Override
        protected void onPreExecute() {

            displayDetailDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {

            calculateAttr();

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
              // A null dialog means the user closed it before the background work ended, so the
              // results are dropped.
              if(mDialog != null){
                  // An empty size string hides the whole size row rather than showing a blank
                  // value.
                  if(mStrSize.length() == 0){
                      mSizeLayout.setVisibility(View.GONE);
                  }
                  mTvContents.setText(mStrContents);
                  mTvSize.setText(mStrSize);
              }

        }

        /**
         * For a single folder, only its contents are counted, not the folder itself. With several
         * items, each folder also counts itself, so a folder holding 2 files and 1 subfolder plus
         * one loose file gives "3 files, 2 folders". A single file leaves the contents text as it
         * is, because that row is hidden.
         */
        private void calculateAttr(){
            int totalDir = 0;
            int totalFile = 0;

            if(mList.size() == 1){

                FileItem item = mList.get(0);

                if(item.isDirectory()){
                    int[] DirFileNum = getDirFileNum(item);
                    totalDir += DirFileNum[0];
                    totalFile += DirFileNum[1];

                    mStrSize = mGlobal.getFileManager().getStringFilesize(getFileSize(item));
                    mStrContents = totalFile + " " + mContext.getString(R.string.files) + ", " +
                                   totalDir + " " + mContext.getString(R.string.folders);
                }else{
                    if(item.getFile() != null){
                        mStrSize = mGlobal.getFileManager().getStringFilesize(item.getSize());
                    }else if(item.getMtpObjInfo() != null){
                        // MTP file sizes go through their own formatter; in the multi-item case
                        // below, files of both kinds use the plain formatter.
                        mStrSize = mGlobal.getFileManager().getMtpStringFilesize(item.getSize());
                    }
                }
            }else if(mList.size() > 1){

                long fileSize = 0;

                for(FileItem tmpItem : mList){

                    if(tmpItem.isDirectory()){
                        totalDir ++;

                        int[] DirFileNum = getDirFileNum(tmpItem);
                        totalDir += DirFileNum[0];
                        totalFile += DirFileNum[1];


                        fileSize += getFileSize(tmpItem);
                    }else{
                        fileSize += tmpItem.getSize();
                        totalFile ++;
                    }
                }
                mStrSize = mGlobal.getFileManager().getStringFilesize(fileSize);
                mStrContents = totalFile + " " + mContext.getString(R.string.files) + ", " +
                   totalDir + " " + mContext.getString(R.string.folders);
            }
        }

        /**
         * For one item, it shows name, modified time, location and whether a contents row applies.
         * For several items, it shows a location only when all share one folder, otherwise "-",
         * and hides the name and date rows.
         */
        private void displayDetailDialog(){
            String strName=new String();
            String strModifiedDate="";
            String strLocation="";
            String tempLocation= "";

            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.details_dlg, (ViewGroup)mActivity.findViewById(R.id.parent_layout_datails));

            TextView tvName = (TextView) layout.findViewById(R.id.name_details);
            TextView tvModified = (TextView) layout.findViewById(R.id.modified_details);
            TextView tvLocation = (TextView) layout.findViewById(R.id.location_details);

            LinearLayout nameLayout = (LinearLayout) layout.findViewById(R.id.name_layout_datails);
            LinearLayout contentsLayout = (LinearLayout) layout.findViewById(R.id.contents_layout_datails);
            LinearLayout dateLayout = (LinearLayout) layout.findViewById(R.id.date_layout_datails);
            mSizeLayout = (LinearLayout) layout.findViewById(R.id.size_layout_datails);

            mTvContents= (TextView) layout.findViewById(R.id.contents_details);
            mTvSize= (TextView) layout.findViewById(R.id.size_details);

            if(mList.size() == 1){

                FileItem item = mList.get(0);
                strName = strName + item.getFileName();

                // The item's date is used as milliseconds since the epoch and formatted with the
                // device's date format and time format.
                Date modDate = new Date(item.getDate());
                strModifiedDate = strModifiedDate +
                                  DateFormat.getDateFormat(mContext).format(modDate) + " " +
                                  DateFormat.getTimeFormat(mContext).format(modDate);

                tempLocation = getDirPath(item);

                if(tempLocation != null){
                    // The first storage root that prefixes the path wins. replaceStr swaps every
                    // occurrence of that root for its labelled form, e.g. "<ext>/DCIM" becomes the
                    // external label's text followed by "/DCIM".
                    if(tempLocation.startsWith(FileManager.getExternalHomeDir())){
                        strLocation = strLocation + replaceStr(tempLocation,
                                FileManager.getExternalHomeDir(),
                                String.format(mContext.getString(R.string.external_pathform), FileManager.getExternalHomeDir()));
                    }else if(tempLocation.startsWith(mGlobal.getFileManager().getInternalHomeDir())){
                        strLocation = strLocation + replaceStr(tempLocation,
                                mGlobal.getFileManager().getInternalHomeDir(),
                                String.format(mContext.getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
                    }else if(tempLocation.startsWith(mGlobal.getFileManager().getOTGHomeDir())){
                        strLocation = strLocation + replaceStr(tempLocation,
                                mGlobal.getFileManager().getOTGHomeDir(),
                                String.format(mContext.getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
                    }else if(mGlobal.getMtpManager().getMtpModeSelected()){
                        strLocation =mGlobal.getMtpManager().getPathStack();
                    }
                }

                if(item.isDirectory()){
                    contentsLayout.setVisibility(View.VISIBLE);
                }else{
                    contentsLayout.setVisibility(View.GONE);
                }

            }else if(mList.size() > 1){
                boolean isSameLocation = true;

                // The first item's folder seeds tempLocation, which starts empty, and every later
                // folder is compared with it. If getDirPath returns null, tempLocation becomes
                // null and the location falls back to "-".
                for(FileItem tmpItem : mList){

                    if(tempLocation != null){
                        if(tempLocation.length() ==0){
                            tempLocation = getDirPath(tmpItem);
                        }else if(!tempLocation.equals(getDirPath(tmpItem))){
                            isSameLocation = false;
                        }
                    }
                }

                if(isSameLocation && tempLocation != null){
                    if(tempLocation.startsWith(FileManager.getExternalHomeDir())){
                        strLocation = strLocation + replaceStr(tempLocation,
                                FileManager.getExternalHomeDir(),
                                String.format(mContext.getString(R.string.external_pathform), FileManager.getExternalHomeDir()));
                    }else if(tempLocation.startsWith(mGlobal.getFileManager().getInternalHomeDir())){
                        strLocation = strLocation + replaceStr(tempLocation,
                                mGlobal.getFileManager().getInternalHomeDir(),
                                String.format(mContext.getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
                    }else if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
                        // The OTG label is applied only when the OTG storage feature is on.
                        if(tempLocation.startsWith(mGlobal.getFileManager().getOTGHomeDir())){
                            strLocation = strLocation + replaceStr(tempLocation,
                                                                   mGlobal.getFileManager().getOTGHomeDir(),
                                                                   String.format(mContext.getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
                        }
                    }
                }else{
                    strLocation = strLocation + "-";
                }
                nameLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
            }

            // Contents and size still hold the placeholders here; onPostExecute overwrites them
            // once calculateAttr is done.
            tvName.setText(strName);
            mTvContents.setText(mStrContents);
            mTvSize.setText(mStrSize);
            tvModified.setText(strModifiedDate);
            tvLocation.setText(strLocation);

            mDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.details)
                    .setView(layout)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mDialog = null;
                        }
                    })
                    .setPositiveButton(R.string.ok,
                                       new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                       })
                    .show();
        }
    }

    /**
     * Gives every selected item the same new base name. Each file keeps its own extension, and
     * "(n)" is added before it whenever the plain name is already taken in that item's folder.
     */
    public class AsyncRenameFiles extends AsyncTask<String, Void, Integer>{

        final int RETURN_FAIL = -1;
        final int RETURN_SUCCESS = 0;
        final int RETURN_EXIST = 1;

        private String mFileName;
        private String mNewFileName;
        private String mOldFileName;
        private int mFileNum = 0;
        private int mRenamedCount = 0;
        private int mTotlaFileNum = 0;
        private int mTotlaRenamedCount = 0;
        public boolean mIsCancel;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When hosted by MainView, its stopAttrRefresh is called before any file is renamed.
            if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();
            }

            createProgressDlg(DIALOG_TYPE_RENAME);
            // The number of top-level items is the denominator of both the percentage and the n/N
            // text.
            mFileNum = mList.size();
            mRenamedCount = 0;
            mIsCancel = false;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Integer doInBackground(String... params) {
            if(mFileNum > 0){

                    mFileName = params[0];

                    mTotlaFileNum = getTotalFileNum(mList);
                    // The first update shows 0/N before any rename happens.
                    publishProgress();

                    String fileExt;

                    for (FileItem f : mList){

                        // A cancel returns success, so the result toast reports how many items
                        // were renamed before it.
                        if (isCancelled() == true || mIsCancel)
                            return RETURN_SUCCESS;

                        if(f.getFile().isFile()) {
                            if(f.getExt().length() > 0 && f.getExt() != null)
                                 fileExt = "."+f.getExt();
                                else
                                fileExt = "";
                        }	else{
                            fileExt = "";
                        }

                        String filePath = f.getFile().getAbsolutePath();
                        int count = 0;
                        String replace;
                        // Append "(n)" until the new name does not collide with an existing file
                        while(true) {
                            // Count 0 tries the plain name, then "(1)", "(2)" and so on. The
                            // item's own current name counts as taken, so renaming "a.txt" to "a"
                            // gives "a(1).txt", and if "final.pdf" exists the next file becomes
                            // "final(1).pdf".
                            if(count == 0)
                                replace = "";
                            else
                                replace = String.format("(%d)", count);
                                count++;
                            // The counter turns negative only after int overflow, which is the
                            // only way this loop returns RETURN_EXIST.
                            if(count < 0)
                                return RETURN_EXIST;
                            if(new File(filePath.substring(0, filePath.lastIndexOf("/")+1) + mFileName + replace + fileExt).exists() == false) {
                                break;
                            }
                        }
                            mNewFileName = mFileName + replace + fileExt;
                            mOldFileName = f.getFileName();

                        // renameTarget returns 0 on success. Any other value stops the loop, so
                        // the remaining items keep their names and the task reports failure.
                        if(mGlobal.getFileManager().renameTarget(f.getFile(), mNewFileName) == 0){
                            mRenamedCount ++;
                            publishProgress();
                        }else{
                            return RETURN_FAIL;
                        }
                    }
            }
            return RETURN_SUCCESS;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);

            int count = mRenamedCount;
            int percent = 0;
            // Integer percentage of top-level items done, e.g. 2 of 3 shows 66.
            if(mFileNum != 0)
                percent = count * 100 / mFileNum;

            mDlgTextTo.setText(mActivity.getResources().getString(R.string.popup_rename_to) + mNewFileName);
            mDlgTextName.setText(mActivity.getResources().getString(R.string.popup_file) + Utils.getFileNameExceptExt(mOldFileName));
            mDlgTextType.setText(mActivity.getResources().getString(R.string.popup_type) + Utils.getExtFrom(mOldFileName));
            mDlgTextPercent.setText(percent + "%");
            mDlgTextCount.setText(String.format("%d", count) + "/" + mFileNum);
            mDlgProgressbar.setProgress(percent);
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            boolean isComplete = false;

            if(result.intValue() == RETURN_EXIST) {
                if(mActivity != null){
                    Toast.makeText(mActivity, String.format(mActivity.getString(R.string.file_already_exist), mFileName), Toast.LENGTH_SHORT).show();
                }
            }else if(result.intValue() == RETURN_FAIL){
                if(mActivity != null){
                    Toast.makeText(mActivity, mActivity.getString(R.string.file_name_error), Toast.LENGTH_SHORT).show();
                }
            }else{
                isComplete = true;
                if(mActivity != null){
                    Toast.makeText(mActivity, String.format(mActivity.getString(R.string.n_renamed), mRenamedCount), Toast.LENGTH_SHORT).show();
                }
            }
            // The listener is called on every outcome, with isComplete true only for a full or
            // cancelled run.
            mCompleteTaskListener.complete(CompleteTaskListener.TASK_RENAME, null, isComplete);
            mRenamedCount = 0;
            mAsyncRenameFiles = null;
        }
    }

    /**
     * MTP version of the rename. The suffix comes from how many items have already been renamed,
     * not from a name check: the first item gets the plain name, the second "(1)", the third
     * "(2)". This doInBackground returns only success or failure.
     */
    public class AsyncRenameFilesMTP extends AsyncTask<String, Void, Integer>{

        final int RETURN_FAIL = -1;
        final int RETURN_SUCCESS = 0;
        final int RETURN_EXIST = 1;

        private String mFileName;
        private String mNewFileName;
        private String mOldFileName;
        private int mFileNum = 0;
        private int mRenamedCount = 0;
        public boolean mIsCancel;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();
            }

            createProgressDlg(DIALOG_TYPE_RENAME);
            mFileNum = mList.size();
            mRenamedCount = 0;
            mIsCancel = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Integer doInBackground(String... params) {

            if(mFileNum > 0){

                    mFileName = params[0];

                for (FileItem f : mList){

                    if (isCancelled() == true || mIsCancel)
                        return RETURN_SUCCESS;

                    String fileExt;
                    String replace;

                    if(mRenamedCount == 0)
                        replace = "";
                    else
                        replace = String.format("(%d)", mRenamedCount);

                    if(f.isDirectory() == false) {
                        if(f.getExt().length() > 0 && f.getExt() != null)
                             fileExt = "."+f.getExt();
                            else
                            fileExt = "";
                    }	else{
                        fileExt = "";
                    }
                    mNewFileName = mFileName + replace + fileExt;
                    mOldFileName = f.getFileName();

                    if(mGlobal.getMtpManager().changeObjectName(f, mNewFileName)){
                        mRenamedCount ++;
                        // Progress is published only while MainView is active; otherwise the
                        // dialog simply stays at its last values.
                        if(mGlobal.isMainViewActive()){
                            renamePublishProgress();
                        }
                    }else{
                        return RETURN_FAIL;
                    }
                }
            }
            return RETURN_SUCCESS;
        }

        public void renamePublishProgress(){
            publishProgress();
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);

            int count = mRenamedCount;
            int percent = 0;
            if(mFileNum != 0)
                percent = count * 100 / mFileNum;

            mDlgTextTo.setText(mActivity.getResources().getString(R.string.popup_rename_to) + mNewFileName);
            mDlgTextName.setText(mActivity.getResources().getString(R.string.popup_file) + Utils.getFileNameExceptExt(mOldFileName));
            mDlgTextType.setText(mActivity.getResources().getString(R.string.popup_type) + Utils.getExtFrom(mOldFileName));
            mDlgTextPercent.setText(percent + "%");
            mDlgTextCount.setText(String.format("%d", count) + "/" + mFileNum);
            if(mDlgProgressbar != null)
                mDlgProgressbar.setProgress(percent);
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            boolean isComplete = false;

            if(result.intValue() == RETURN_EXIST) {
                if(mActivity != null){
                    Toast.makeText(mActivity, String.format(mActivity.getString(R.string.file_already_exist), mFileName), Toast.LENGTH_SHORT).show();
                }

            }else if(result.intValue() == RETURN_FAIL){
                if(mActivity != null){
                    Toast.makeText(mActivity, mActivity.getString(R.string.file_name_error), Toast.LENGTH_SHORT).show();
                }
            }else{
                isComplete = true;
                if(mActivity != null){
                    Toast.makeText(mActivity, String.format(mActivity.getString(R.string.n_renamed), mRenamedCount), Toast.LENGTH_SHORT).show();
                }
            }

            mCompleteTaskListener.complete(CompleteTaskListener.TASK_RENAME, null, isComplete);
            mRenamedCount = 0;
            mAsyncRenameFilesMTP = null;
        }
    }

    /**
     * Wraps Compression for both zipping and extraction. Compression gets this task, and the
     * public setCompressed* setters and zipPublishProgress are how progress reaches
     * onProgressUpdate, which shows whatever values were stored last.
     */
    public class AsyncZipFiles extends AsyncTask<Void, Void, Integer>{

        public static final int ASYNC_ACTION_ZIP = 0;
        public static final int ASYNC_ACTION_UNZIP = 1;

        private String mFileName;

        private int mFileNum = 0;
        private int mZipCount = 0;
        private int mCompressedSize = 0;
        private int mAction;

        private File mDestFile;

        public Compression mCompression;
        public AsyncZipFiles(int action, File destFile) {
            mAction = action;
            mDestFile = destFile;
            // Compression is built with the shared mList, the destination and the action as they
            // stand when the task is created.
            mCompression = new Compression(mGlobal, mList, mDestFile, mAction, this);
        }

        /**
         * The byte total goes to Compression; the file count below stays here, only for the n/N
         * text.
         */
        public void setFileSize(long fileSize){
            mCompression.setFileSize(fileSize);
        }

        public void setFileCount(int count){
            mFileNum = count;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if(mAction == ASYNC_ACTION_ZIP){
               createProgressDlg(DIALOG_TYPE_ZIP);
            }else if(mAction == ASYNC_ACTION_UNZIP){
               createProgressDlg(DIALOG_TYPE_UNZIP);
            }
            mZipCount = 0;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onCancelled runs instead of onPostExecute after cancel(true), for example from case
            // 5 of returnErrorMsg, so it stops compression and closes the progress dialog itself.
            mCompression.stopCompression();
            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Result codes, as handled in returnErrorMsg: 0 zip done, 1 unzip done, 2 zip
            // cancelled, 3 unzip cancelled, 4 out of space, 5 archive lost. Any other value shows
            // nothing.
            int result = 0;
            if(mAction == ASYNC_ACTION_ZIP){
                result = mCompression.startZip();
            }else if(mAction == ASYNC_ACTION_UNZIP){
                result = mCompression.startUnzip();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            returnErrorMsg(result);

            // Compression reports 0 for a finished zip and 1 for a finished unzip
            if(mAction == ASYNC_ACTION_ZIP){
                if(result.intValue() == 0) {
                    mCompleteTaskListener.complete(CompleteTaskListener.TASK_ZIP, mDestFile, true);
                }else{
                    mCompleteTaskListener.complete(CompleteTaskListener.TASK_ZIP, mDestFile, false);
                }

            }else{
                if(result.intValue() == 1) {
                    mCompleteTaskListener.complete(CompleteTaskListener.TASK_UNZIP, mDestFile, true);
                }else{
                    mCompleteTaskListener.complete(CompleteTaskListener.TASK_UNZIP, mDestFile, false);
                }
            }

            // Both fields are cleared whichever action this task ran.
            mAsyncZipFiles = null;
            mAsyncUnZipFiles = null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
            // mCompressedSize is shown directly as the percentage and bar value, so it is expected
            // to be 0 to 100.
            mDlgTextTo.setText(mActivity.getResources().getString(R.string.popup_to) + mDestFile.getName());
            mDlgTextName.setText(mActivity.getResources().getString(R.string.popup_file) + mFileName);
            mDlgTextType.setText(mActivity.getResources().getString(R.string.popup_type)+ Utils.getExtFrom(mFileName));
            mDlgTextPercent.setText(mCompressedSize + "%");
            mDlgTextCount.setText(String.format("%d", mZipCount) + "/" + mFileNum);
            mDlgProgressbar.setProgress(mCompressedSize);

        }

        public void setCompressedCount(int count) {
             mZipCount = count;

        }
        public void setCompressedFileName(String name){
             mFileName = name;

        }

        public void setCompressedSize(int size){
             mCompressedSize =size;
        }

        public void zipPublishProgress(){
            publishProgress();
        }

        private void returnErrorMsg(int error){

            switch(error){
                case 0:
                     Toast.makeText(mActivity, R.string.zip_complete, Toast.LENGTH_SHORT).show();
                     // After a finished zip, an anonymous scanner client connects in its
                     // initializer, asks for the new archive to be scanned once connected, and
                     // disconnects when the scan completes.
                     new MediaScannerConnection.MediaScannerConnectionClient() {
                         private MediaScannerConnection msc = null;
                         {
                             msc = new MediaScannerConnection(mContext, this);
                             msc.connect();
                         }

                         public void onMediaScannerConnected() {
                             msc.scanFile(mDestFile.getAbsolutePath(), null);
                         }

                         public void onScanCompleted(String path, Uri uri) {
                             msc.disconnect();
                         }
                     };
                    break;
                case 1:
                     Toast.makeText(mActivity, R.string.unzip_complete, Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                     // A cancelled zip removes the partly written archive before the cancel toast.
                     mGlobal.getFileManager().deleteTarget(mDestFile.getAbsolutePath());
                     if(mActivity != null){
                         Toast.makeText(mActivity, R.string.zip_cancel, Toast.LENGTH_SHORT).show();
                     }
                    break;

                case 3:
                    if(mActivity != null){
                       Toast.makeText(mActivity, R.string.unzip_cancel, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 4:

                    if(mAction == ASYNC_ACTION_ZIP){
                        displayErrorDialog(R.string.zip_error, R.string.no_space);

                    }else if(mAction == ASYNC_ACTION_UNZIP){
                        displayErrorDialog(R.string.unzip_error, R.string.no_space);
                    }
                    break;

                case 5:
                    // A lost archive cancels the task held in mAsyncZipFiles, if any, before
                    // showing the error.
                    if(mAsyncZipFiles != null){
                        mAsyncZipFiles.cancel(true);
                    }
                    displayErrorDialog(R.string.unzip_error, R.string.lost_zipfile);
                    break;
             }
        }
    }

    /**
     * Keeps two counts: mDelCount counts top-level items, shown as n/N, while mTotalDelCount over
     * mTotalFileNum drives the percentage. Deleting one folder with nine files shows 0/1 while the
     * percentage climbs.
     */
    public class AsyncDeleteFiles extends AsyncTask<Void, Void, Void>{
        private String mFileName;
        private int mFileNum = 0;
        private int mDelCount = 0;
        private int mTotalFileNum = 0;
        private int mTotalDelCount = 0;
        public boolean mIsCancel;

        /**
         * Advanced once for each file and folder deleted inside the selection, including those
         * within folders.
         */
        public void plusTotalDelCount(){
            ++mTotalDelCount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();
            }

            mFileNum = mList.size();
            mDelCount = 0;
            mIsCancel = false;

            // The counters are reset before the dialog is created, so the first update starts from
            // zero.
            createProgressDlg(DIALOG_TYPE_DELETE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if(mFileNum > 0){

                // The denominator counts every file and folder, matching what plusTotalDelCount
                // tallies.
                mTotalFileNum = mGlobal.getFileManager().getTotalFileNum(mList);

                for(FileItem f : mList){

                    if (isCancelled() == true || mIsCancel)
                        return null;

                    mFileName = f.getFileName();

                    // deleteTarget gets this task, so it can call plusTotalDelCount and
                    // deletePublishProgress while it works. A result of -1 is a failure, which is
                    // not counted, and the loop goes on to the next item.
                    if(mGlobal.getFileManager().deleteTarget(this, f) != -1){
                        mDelCount ++;

                        if(mGlobal.isMainViewActive()){
                            publishProgress();
                        }
                    }
                }
            }
            return null;
        }

        /**
         * publishProgress is protected in AsyncTask; this wrapper lets code outside the task
         * trigger an update.
         */
        public void deletePublishProgress(){
            publishProgress();
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);

            int count = mDelCount;
            int percent = 0;
            if(mTotalFileNum != 0)
                percent = mTotalDelCount * 100 / mTotalFileNum;

            mDlgTextName.setText(mActivity.getResources().getString(R.string.popup_file) + Utils.getFileNameExceptExt(mFileName));
            mDlgTextType.setText(mActivity.getResources().getString(R.string.popup_type) + Utils.getExtFrom(mFileName));
            mDlgTextPercent.setText(percent + "%");
            mDlgTextCount.setText(String.format("%d", count) + "/" + mFileNum);
            if(mDlgProgressbar != null)
                mDlgProgressbar.setProgress(percent);
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // The listener always gets true, even when some items could not be deleted.
            mCompleteTaskListener.complete(CompleteTaskListener.TASK_DELETE, null, true);
            if(mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }

            // The toast is shown when either reference is set; after doDestroy both are null and
            // it is skipped.
            if(mActivity != null || mContext != null)
                Toast.makeText(mActivity, String.format(mContext.getString(R.string.n_file_deleted), mDelCount), Toast.LENGTH_SHORT).show();

            mAsyncDeleteFiles = null;
        }

    }

    /**
     * MTP version of delete with no per-entry total. Both the percentage and the n/N text come
     * from top-level items, e.g. 1 of 4 deleted shows 25%.
     */
    public class AsyncDeleteFilesMTP extends AsyncTask<Void, Void, Void>{
        private String mFileName;
        private int mFileNum = 0;
        private int mDelCount = 0;
        public boolean mIsCancel;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mActivity instanceof MainView){
                ((MainView)mActivity).stopAttrRefresh();
            }

            createProgressDlg(DIALOG_TYPE_DELETE);

            mFileNum = mList.size();
            mDelCount = 0;
            mIsCancel = false;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if(mFileNum > 0){
                for(FileItem f : mList){
                    if (isCancelled() == true || mIsCancel){
                        return null;
                    }
                    mFileName = f.getFileName();

                    if(mGlobal.getFileManager().deleteTarget(this, f) != -1){
                        mDelCount ++;
                        publishProgress();
                    }
                }
            }
            return null;
        }

        public void deletePublishProgress(){
            publishProgress();
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);

            int count = mDelCount;
            int percent = 0;
            if(mFileNum != 0)
                percent = mDelCount * 100 / mFileNum;

            mDlgTextName.setText(mActivity.getResources().getString(R.string.popup_file) + Utils.getFileNameExceptExt(mFileName));
            mDlgTextType.setText(mActivity.getResources().getString(R.string.popup_type) + Utils.getExtFrom(mFileName));
            mDlgTextPercent.setText(percent + "%");
            mDlgTextCount.setText(String.format("%d", count) + "/" + mFileNum);
            if(mDlgProgressbar != null){
                mDlgProgressbar.setProgress(percent);
            }
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            mCompleteTaskListener.complete(CompleteTaskListener.TASK_DELETE, null, true);
            if(mProgressDlg != null) {
               mProgressDlg.dismiss();
               mProgressDlg = null;
            }

            if(mActivity != null){
                Toast.makeText(mActivity, String.format(mContext.getString(R.string.n_file_deleted), mDelCount), Toast.LENGTH_SHORT).show();
            }
            mAsyncDeleteFilesMTP = null;
        }
    }

    /**
     * Copies the selection in onPreExecute, so later changes to mList do not affect the shortcuts
     * being added. The count toast appears before any shortcut is sent.
     */
    public class AsyncAddShortcut extends AsyncTask<Void, Void, Integer>{
        private List<FileItem> mAddShortcutList;

        @Override
        protected void onPreExecute() {
            if (mWaitProgDlg == null){
                mWaitProgDlg = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.waiting), true);
            }

            mAddShortcutList = new ArrayList<FileItem>();
            mAddShortcutList.addAll(mList);
            Toast.makeText(mActivity, String.format(mActivity.getString(R.string.n_folder_shortcuts), mAddShortcutList.size()), Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            addShortcutProc(mAddShortcutList);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(mWaitProgDlg != null){
               mWaitProgDlg.dismiss();
               mWaitProgDlg = null;
            }
            mAddShortcutList.clear();
            super.onPostExecute(result);
        }
    }
    /**
     * Told about a folder created by the new-folder dialog, with a FileItem for it.
     */
    public interface CompleteMakeNewFolderListener{
        public void completeNewFolder(FileItem item);
    }

    /**
     * taskType is one of the TASK_* codes. file is the destination for TASK_ZIP and TASK_UNZIP and
     * null for the others, and bSuccess reports the outcome.
     */
    public interface CompleteTaskListener{
        static final public int TASK_RENAME = 0;
        static final public int TASK_DELETE = 1;
        static final public int TASK_ZIP = 2;
        static final public int TASK_ZIP_DLG_OK = 3;
        static final public int TASK_UNZIP = 4;
        static final public int TASK_UNZIP_DLG_OK = 5;
        static final public int TASK_SHARE = 6;

        void complete(int taskType, File file, boolean bSuccess);
    }

    /**
     * A folder adds only the file count from getDirFileNum, not itself or its subfolders, and a
     * file adds 1. A folder holding 4 files and 2 subfolders plus "a.txt" gives 5.
     */
    private static int getTotalFileNum(List<FileItem> list){
        int retTotal =0;

        for(FileItem tmpItem : list){

            if(tmpItem.isDirectory()){

                retTotal += mGlobal.getFileManager().getDirFileNum(tmpItem.getFile())[1];
            }else{
                retTotal++;
            }
        }

        return retTotal;
    }
    /**
     * Closes dialogs, stops or flags every running task, and drops the activity, context and
     * lists. mList is null afterwards, so no action method may be called on this instance again.
     */
    public void doDestroy(){

        closeAllDialog();

        if(mAsyncRenameFiles != null){
            mAsyncRenameFiles.mIsCancel = true;
        }

        if(mAsyncDeleteFiles != null){
            mAsyncDeleteFiles.mIsCancel = true;
        }

        if(mAsyncRenameFilesMTP != null){
            mAsyncRenameFilesMTP.mIsCancel = true;
        }

        if(mAsyncDeleteFilesMTP != null){
            mAsyncDeleteFilesMTP.mIsCancel = true;
        }

        if(mAsyncZipFiles != null){
            mAsyncZipFiles.mCompression.stopCompression();
            mAsyncZipFiles = null;
        }

        if(mAsyncUnZipFiles != null){
            mAsyncUnZipFiles.mCompression.stopCompression();
            mAsyncUnZipFiles = null;
        }

        if(mProgressDlg != null){
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }

        // The toast reference is only dropped; a toast already on screen is not cancelled.
        if(mToastNoti != null){
            mToastNoti = null;
        }

        if(mContext != null){
            mContext = null;
        }

        if(mActivity != null){
            mActivity = null;
        }

        if(mList != null){
            mList.clear();
            mList = null;
        }

        if(mSecretImageList != null){
            mSecretImageList.clear();
            mSecretImageList = null;
        }

        if(mSecretVideoList != null){
            mSecretVideoList.clear();
            mSecretVideoList = null;
        }

        if(mSecretMusicList != null){
            mSecretMusicList.clear();
            mSecretMusicList = null;
        }

        if(mSecretVoiceList != null){
            mSecretVoiceList.clear();
            mSecretVoiceList = null;
        }

        if(mSecretOthersList != null){
            mSecretOthersList.clear();
            mSecretOthersList = null;
        }
    }

    /**
     * Null or empty input gives "", and anything else is trimmed of surrounding whitespace. "  a b
     * " gives "a b", and all-space input gives "".
     */
    public static String trimFolderName(String folderName){
        String trimedFolderName = "";

        if(folderName != null && folderName.length() > 0){
            trimedFolderName  = folderName.trim();

            if(trimedFolderName == null || trimedFolderName.length() <= 0){
                trimedFolderName = "";
            }
        }
        return trimedFolderName;
    }

    /**
     * Replaces every non-overlapping occurrence of old_str from left to right. With no match,
     * content comes back unchanged; ("/a/x/a", "/a", "[A]") gives "[A]/x[A]".
     */
    private static String replaceStr(String content, String old_str, String new_str) {
        StringBuffer sb = new StringBuffer();
        int from_idx = 0;
        int to_idx =0;
        while (true) {
            to_idx = content.indexOf(old_str, from_idx);

            if (to_idx < 0) {

            if(from_idx == 0){
                sb.append(content);
            }else{
                if (from_idx < content.length())
                    sb.append( content.substring(from_idx) );
            }

                break;
            }
            sb.append( content.substring(from_idx, to_idx) );
            sb.append( new_str );
            from_idx = to_idx + old_str.length();
        }
        return sb.toString();
    }
}
