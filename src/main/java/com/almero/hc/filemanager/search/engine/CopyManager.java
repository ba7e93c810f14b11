/*
 * Holds one shared list of files and device objects picked for copy or cut, then lets the user
 * choose a destination storage from a dialog. doCopy then runs AsyncCheckEnableCopy on a worker
 * thread to check that the paste is allowed and fits; only if that succeeds does it start
 * AsyncCopyTask. AsyncCopyTask walks the items recursively and moves bytes between host files and
 * MTP device objects, while the UI thread shows progress and overwrite prompts. The two threads
 * coordinate through fields such as the cancel and overwrite flags and the running byte counters.
 * doCopy does nothing until displayTargetListDlg has filled the copy list, and a cut deletes each
 * source only after its copy has succeeded.
 */
package com.almero.hc.filemanager.search.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.mtp.MtpObjectInfo;
import android.os.AsyncTask;
import android.os.Build;
import stubs.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.hc.filemanager.CapacityView;
import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.mtphost.Path;
import com.almero.hc.filemanager.view.adapter.PasteStgListAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Single shared manager; the copy list, pasted list, target and wake lock are static, so they live
 * as long as the class and not the Activity.
 */
public class CopyManager{
	/**
	 * Created lazily by getInstance and reset to null by freeInstance, which makes the next
	 * getInstance build a new manager.
	 */
	private static CopyManager 		mManager;
	/**
	 * Items chosen for the current copy or cut. Filled only by displayTargetListDlg and read by
	 * both background tasks. Cleared when the target dialog is cancelled, after a successful or
	 * cancelled copy, and at the end of any cut.
	 */
	private static List<FileItem> 	mCopyList; 
	/**
	 * Names of the top-level items that copyToDirectory finished in the last copy run; emptied
	 * when each new copy task starts.
	 */
	private static List<String> 	mPastedList;
	/**
	 * Destination kind chosen for the current paste. When the destination FileItem is null, the
	 * MTP values make it mean the device's root.
	 */
	private static TargetStorage 	mTarStg;
	private Context 				mActivity;
	private Global 					mGlobal;
	/**
	 * True for a move: each source is deleted only after its copy succeeds. Reset when the target
	 * dialog is cancelled and whenever a copy task finishes.
	 */
	private boolean 				mIsCut;
	
	/**
	 * Labels shown in the target dialog; a click position indexes straight into this list, so the
	 * order in which setPasteTarList adds entries matters.
	 */
	private ArrayList<String> 		mPasteTarList;	
	private SelectCopyTargetListener 	mSelTarListener;
	private AlertDialog 				mPasteTargetDialog;	
	private PasteStgListAdapter<String>	mPasteTargetAdt;
	private AlertDialog 				mCopyProgressDlg;
	private AlertDialog 				mOverWriteDlg;
	/**
	 * The running copy task, or null when none runs; stopCopy only acts while this is set.
	 */
	private AsyncCopyTask 				mAsyncCopyTask; 
	
	/**
	 * Kept as fields rather than locals so closeAllStream can close whichever of the four streams
	 * a host-to-host copy managed to open.
	 */
	private BufferedOutputStream 		mBOutStream = null;
	private BufferedInputStream 		mBInStream = null;
	private FileOutputStream 			mFOutSstream = null;
	private FileInputStream 			mFInStream = null;
	
	private CopyCompleteListener 		mCopyCompleteListener;	
	/**
	 * Names of the one or two device storages. They are shown as dialog labels and compared
	 * against the clicked label to pick an MTP target.
	 */
	private String 						mMtpDevMainStorageName;
	private String 						mMtpDevSubStorageName;
	 
	/**
	 * Partial wake lock held only while the copy loop runs, so the CPU keeps working with the
	 * screen off.
	 */
	private static PowerManager.WakeLock mWakeLock;
	
	public interface SelectCopyTargetListener {
		void select(TargetStorage target);
	}
	
	public interface CopyCompleteListener {
		void copyComplete();
	}
	
	public enum TargetStorage {
		INTERNAL_MEMORY,
		EXTERNAL_MEMORY,
		OTG_MEMORY,
		MTP_HOST_MAIN_MEMORY,
		MTP_HOST_SUB_MEMORY,
		CURRENT_DIRECTORY
	}
	
	/**
	 * The adapter wraps mPasteTarList itself, so each refill by setPasteTarList is what the dialog
	 * shows.
	 */
	private CopyManager(Global global) {		
		mGlobal = global;
		mCopyList = new ArrayList<FileItem>();		
		mPastedList = new ArrayList<String>();
		mPasteTarList = new ArrayList<String>();
				
		mPasteTargetAdt = new PasteStgListAdapter<String>(mGlobal, 		
				R.layout.paste_storage_dialog_item, mPasteTarList, null, null);
	}
	
	/**
	 * Returns the same manager on every call until freeInstance runs; the Global passed on later
	 * calls is not used.
	 */
	public static CopyManager getInstance(Global global) {
		if(mManager == null) {
			mManager = new CopyManager(global);
		}
		return mManager;
	}

	/**
	 * Drops every reference and nulls the static lists. After this, getInstance must be called
	 * again before any other method, because the lists are gone.
	 */
	public void freeInstance() {
		mGlobal = null;
		mActivity = null;
		mPasteTargetAdt = null;
		mSelTarListener = null;
		
		if(mCopyList != null) {
			mCopyList.clear();
			mCopyList = null;
		}
		if(mPastedList != null) {
			mPastedList.clear();
			mPastedList = null;
		}
		if(mPasteTarList != null) {
			mPasteTarList.clear();
			mPasteTarList = null;
		}
		
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		
		// Dismissing the progress dialog also fires its dismiss listener, which sets the running
		// task's cancel flag.
		closeAllDlg();
			
		mManager = null;
	}
	
	/**
	 * The paste target dialog reference is cleared here. The progress and overwrite dialogs are
	 * dismissed but their references are kept.
	 */
	public void closeAllDlg() {
		if (mPasteTargetDialog != null) {
			mPasteTargetDialog.dismiss();
			mPasteTargetDialog = null;
		}
		if (mCopyProgressDlg != null) {
			mCopyProgressDlg.dismiss();
		}
		if (mOverWriteDlg != null) {
			mOverWriteDlg.dismiss();
		}
	}
	
	/**
	 * The flag is checked between items, between directory children and between buffer reads.
	 * stopImport interrupts a device transfer in progress.
	 */
	public void stopCopy() {
		if (mAsyncCopyTask != null) {
			mAsyncCopyTask.mIsCancel = true;		
			mGlobal.getMtpManager().stopImport();
		}
	}
	
	public void setOnSelectCopyTargetListener(SelectCopyTargetListener listener) {
		mSelTarListener = listener;
	}
	
	public void setOnCopyCompleteListener(CopyCompleteListener listener) {
		mCopyCompleteListener = listener;
	}
	
	public List<String> getPastedList() {
		return mPastedList;
	}
	
	public void clearPastedList() {
		mPastedList.clear();
	}
	
	/**
	 *  Shows the target storage list, or selects the current directory
	 *  directly (returning false) when there is no choice to make.
	 */
	public boolean displayTargetListDlg(Context context, List<FileItem> copyList, boolean isCut, boolean addCurDir) {  
		boolean result = true;
		
		// Replaces the list contents with the caller's items, so later edits to the caller's list
		// do not change what gets pasted.
		if(mCopyList != null) {
			mCopyList.clear();
			mCopyList.addAll(copyList);
		}
		
		mActivity = context;
		mIsCut = isCut;
				
		// With a single storage entry, for example only internal memory mounted, no dialog is
		// shown and the current directory is chosen at once. setPasteTarList never adds the
		// current-folder entry to a list shorter than two.
		int size = setPasteTarList(addCurDir);
		if (size <= 1) {
			result = false;
			if(mSelTarListener != null) {
				mSelTarListener.select(TargetStorage.CURRENT_DIRECTORY);
			}
		} else {
			showPasteTargetListDlg();
		}
		
		return result;
	}
	
	/**
	 * Synchronized so two calls cannot overlap while setting the shared activity and target.
	 * targetDir may be null when the target is a device storage; later steps then use the device
	 * root.
	 */
	public synchronized void doCopy(Context activity, 
			FileItem targetDir, TargetStorage target) {
		mActivity = activity;		
		mTarStg = target;
		
		Log.i("Filemanager", "CopyManager doCopy()");
		Log.i("Filemanager", "CopyManager fileNum = " + mCopyList.size());
		Log.i("Filemanager", "CopyManager target = " + target);
		
		// With an empty list no check or copy task starts, so callers get no feedback at all.
		if (mCopyList.size() > 0)
			new AsyncCheckEnableCopy().execute(targetDir);
	}
	
	public boolean isExistCopyList() {
		return (mCopyList.size() > 0);
	}
	
	public boolean isCut() {
		return mIsCut;
	}
	
	public void clearCopyList() {
		mIsCut = false;
		mCopyList.clear();
	}
	
	/**
	 * Absolute paths of the host files being cut; device-only items are left out. The list is
	 * empty when the mode is copy.
	 */
	public List<String> getCutList() {
		List<String> cutList = new ArrayList<String>();
		
		if (mIsCut) {
			for (FileItem item : mCopyList) {
				if (item.getFile() != null) {
					cutList.add(item.getFile().getAbsolutePath());
				}
			}
			return cutList;
		} else {
			return cutList;
		}
	}
	
	/**
	 * Backing out of the target dialog abandons the whole operation: the list is emptied and cut
	 * mode is turned off.
	 */
	private DialogInterface.OnCancelListener mPasteTargetDlgCancelListener 
		= new DialogInterface.OnCancelListener() {	
		@Override
		public void onCancel(DialogInterface dialog) {			
			if (mIsCut) {
				mIsCut = false;
				Toast.makeText(mActivity, R.string.cut_canceld, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, R.string.copy_canceld, Toast.LENGTH_SHORT).show();
			}
			mCopyList.clear();			
			mPasteTargetDialog = null;
		}
	};
	
	/**
	 * Maps the clicked label back to a TargetStorage by comparing text. Internal and microSD also
	 * need their storage still mounted at click time; if no branch matches, select is not called.
	 */
	private android.content.DialogInterface.OnClickListener mPasteTargetListClickListener = 
		new android.content.DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int select) {
			String pasteTarget = mPasteTarList.get(select);
			
			// The file-count toast runs on its own task while the target listener proceeds, so the
			// two are not ordered.
			new AsyncCalculFileNum().execute();
			 
			if (mSelTarListener != null) {
				if (pasteTarget.equals(mGlobal.getString(R.string.internal_memory)) && 
						Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {		
					mSelTarListener.select(TargetStorage.INTERNAL_MEMORY);			
				} else if (pasteTarget.equals(mGlobal.getString(R.string.microsd)) && 
						Environment.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {		
					mSelTarListener.select(TargetStorage.EXTERNAL_MEMORY);
				} else if (pasteTarget.equals(mGlobal.getString(R.string.otg_storage))) {		
					mSelTarListener.select(TargetStorage.OTG_MEMORY);
				} else if (pasteTarget.equals(mGlobal.getString(R.string.current_folder))) {		
					mSelTarListener.select(TargetStorage.CURRENT_DIRECTORY);
				} else if (pasteTarget.equals(mMtpDevMainStorageName)) {		
					mSelTarListener.select(TargetStorage.MTP_HOST_MAIN_MEMORY);
				} else if (pasteTarget.equals(mMtpDevSubStorageName)) {		
					mSelTarListener.select(TargetStorage.MTP_HOST_SUB_MEMORY);
				}	
			}
			
			mPasteTargetDialog.dismiss();
			mPasteTargetDialog = null;
		}	
	};
	
	/**
	 * Counts the files in the copy list off the UI thread behind a spinner, then toasts that count
	 * with a copy or cut message depending on mIsCut.
	 */
	private class AsyncCalculFileNum extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mWaitProgDlg;
		int totalFileNum;
		
		@Override
		protected void onPreExecute() {			
			mWaitProgDlg = ProgressDialog.show(mActivity, 
					"", 
					mGlobal.getString(R.string.waiting),
					true);

			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			totalFileNum = mGlobal.getFileManager().getTotalFileNum(mCopyList);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mWaitProgDlg.dismiss();			
			
			if(mIsCut) {
				Toast.makeText(mActivity,
						String.format(mGlobal.getString(R.string.n_file_cut), totalFileNum), 
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity,
						String.format(mGlobal.getString(R.string.n_file_copy), totalFileNum), 
						Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * The click listener receives the position within mPasteTarList, which the adapter displays.
	 */
	private void showPasteTargetListDlg() {
		mPasteTargetDialog = new AlertDialog.Builder(mActivity)
			.setTitle(R.string.choose_target_device)
			.setOnCancelListener(mPasteTargetDlgCancelListener)
			.setAdapter(mPasteTargetAdt, mPasteTargetListClickListener)
			.create();
		mPasteTargetDialog.show();
	}
	
	/**
	 * Rebuilds the labels in a fixed order: internal, microSD, OTG, device storages, then current
	 * folder. Returns the count. Example: internal and microSD mounted, addCurDir true and the
	 * browser not at a home directory gives 3 entries, so the dialog is shown.
	 */
	private int setPasteTarList(boolean addCurDir) {  
		mPasteTarList.clear();

		String inMemoryState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
			mPasteTarList.add(mGlobal.getString(R.string.internal_memory));
		} 		
		// On the build model tested here, the second external storage and OTG storage are never
		// offered.
		if(!Build.MODEL.equals("almero_sdk_addon")) {
			String exMemoryState = Environment.get2ndExternalStorageState();			
			if(Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
				mPasteTarList.add(mGlobal.getString(R.string.microsd));
			}
			
			/*OTG Support*/
			if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				String otgMemoryState = Environment.getOTGStorageState();			
			    if(Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
				    mPasteTarList.add(mGlobal.getString(R.string.otg_storage));
			    }
		    }
		}
		
		// Device storages are offered only when an MTP manager exists and the device is not a
		// camera. Exactly one or two storages are listed; any other count clears both names and
		// adds none.
		if(mGlobal.getMtpManager() != null && !mGlobal.getMtpManager().isCamera()) {
			Set<String> devices = mGlobal.getMtpManager().getMtpDescList().keySet();
			if(devices.size() == 1) {				
				// Main and sub follow the iteration order of the key set, not any ranking of the
				// storages.
				mMtpDevMainStorageName = (String)devices.toArray()[0];
				mMtpDevSubStorageName = null;
				mPasteTarList.add(mMtpDevMainStorageName);
				mPasteTargetAdt.setMtpDevName(mMtpDevMainStorageName, "");				
			} else if(devices.size() == 2) {
				mMtpDevMainStorageName = (String)devices.toArray()[0];
				mMtpDevSubStorageName = (String)devices.toArray()[1];
				mPasteTarList.add(mMtpDevMainStorageName);
				mPasteTarList.add(mMtpDevSubStorageName);
				mPasteTargetAdt.setMtpDevName(mMtpDevMainStorageName, mMtpDevSubStorageName);
			} else {
				mMtpDevMainStorageName = null;
				mMtpDevSubStorageName = null;
			}
		}		
		
		// The current-folder entry needs at least two other entries. In MTP mode it also needs a
		// known device storage and a position below the device root; otherwise the browser must
		// not sit at any storage's home directory.
		if (addCurDir && mPasteTarList.size()>=2) { 	
			if(mGlobal.getMtpManager().getMtpModeSelected()) {
				if ((mMtpDevMainStorageName != null || mMtpDevSubStorageName != null) && 
						!mGlobal.getMtpManager().isRootDir()) {
					mPasteTarList.add(mGlobal.getResources().getString(R.string.current_folder));
				}
			} else {
				if (!mGlobal.getFileManager().isInternalHomeDir() && !mGlobal.getFileManager().isExternalHomeDir() && 
						!mGlobal.getFileManager().isOTGHomeDir()) 
				{
					mPasteTarList.add(mGlobal.getResources().getString(R.string.current_folder));
				}
			}
		}
		
		return mPasteTarList.size();
	}
	
	/**
	 * Copies every item in mCopyList into the destination passed to execute. Integer progress
	 * codes tell onProgressUpdate which UI change to make, and the result code picks the final
	 * message.
	 */
	public class AsyncCopyTask extends AsyncTask<FileItem, Integer, Integer> {
		private final static int SUCCESS	     		= 0;
		private final static int ERROR_CANCEL    		= 1;
		private final static int ERROR_NO_FILE			= 2;
		private final static int ERROR_NO_READ			= 3;
		private final static int ERROR_NO_WRITE 		= 4;	
		private final static int ERROR_NO_EXECUTE 		= 5;
			
		private final static int PUBLISH_REFRESH_DLG 	= 100;
		private final static int PUBLISH_PROGRESS_DLG 	= 101;
		private final static int PUBLISH_OVERWRITE_DLG 	= 102;
		
		/**
		 * Chunk size in bytes for host-to-host stream copies.
		 */
		private final static int BUFFER 	= 2048;	
		
		private FileItem 	mDestDir;
		/**
		 * Set from the UI thread (cancel button, dialog dismissal, stopCopy) and polled by the
		 * worker thread.
		 */
		private boolean 	mIsCancel;
		private boolean 	mIsOverWrite;
		/**
		 * Set from the overwrite dialog's checkbox. Once overwrite-all is chosen, later items skip
		 * the name check; once skip-all is chosen, later clashes are passed without asking.
		 */
		private boolean 	mOverWriteAllFiles;
		private boolean 	mNotOverWriteAllFiles;		
		/**
		 * The worker thread spins on this flag while the overwrite dialog is up; the dialog's
		 * dismiss listener clears it.
		 */
		private boolean 	mDisplayOverWriteDlg;
		
		/**
		 * Bytes counted as done, including skipped items, so the percentage can still reach 100.
		 * mCopiedFilesDummySize is the running estimate that the MTP watcher threads publish
		 * during a single long transfer.
		 */
		private long 		mCopiedFileSize;
		private long 		mCopiedFilesDummySize;
		private String 		mCopyFileName;
		private int 		mTotalFileNum;
		private long 		mTotalFileSize;
		private int 		mCopiedFileNum;
		private int 		mPassedFileNum;		// overwrite no
		
		private TextView 	mDlgTextTo;
		private TextView 	mDlgTextName;
		private TextView 	mDlgTextType;
		private TextView 	mDlgTextCount;
		private TextView 	mDlgTextPercent;
		private ProgressBar mCopyProgressbar;
		
		@Override
		protected void onPreExecute() {
			Log.d("Filemanager", "CopyManager Start AsyncCopyTask()");
			
			// Cleared so the pasted list reports only this run.
			mPastedList.clear();
			mCopyProgressDlg = createCopyProgressDlg();
			mCopyProgressDlg.show();
		}
		
		@Override
		protected void onCancelled() {
			mIsCancel = true;
			super.onCancelled();
		}
		
		@Override
		protected Integer doInBackground(FileItem... tarDir) {
			mDestDir = tarDir[0];
			mPassedFileNum = 0;
			int err = SUCCESS;
			
			mTotalFileNum = mGlobal.getFileManager().getTotalFileNum(mCopyList);
			mTotalFileSize = getTotalFileSize(mCopyList);
			
			Log.d("Filemanager", "CopyManager mTotalFileNum=" + mTotalFileNum);
			Log.d("Filemanager", "CopyManager mTotalFileSize=" + Long.toString(mTotalFileSize));
			
			publishProgress(PUBLISH_REFRESH_DLG);			
			
			String[] curDirFileList = getCurDirFileList(mDestDir);
			
			// Any lock left from an earlier run is released before a fresh one is taken, so at
			// most one is held.
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}

			final PowerManager pm = (PowerManager)mGlobal.getSystemService(
					Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Filemanager");
			mWakeLock.acquire();

			// Stops at the first cancel, missing source or failed copy; items after that point are
			// not touched.
			for (FileItem item : mCopyList) {
				boolean existSameFileName = false;
				mIsOverWrite = false;
				
				if (mIsCancel) {
					err = ERROR_CANCEL;
					break;
				}
				if(!fileExist(item)) {
					err = ERROR_NO_FILE;
					break;
				} 
				
				mCopyFileName = item.getFileName();
				publishProgress(PUBLISH_REFRESH_DLG);
				
				if(!mOverWriteAllFiles) {
					for(int index=0; index<curDirFileList.length; index++) {
						if(curDirFileList[index].equals(mCopyFileName)) {
							existSameFileName = true;
							if(!mOverWriteAllFiles && !mNotOverWriteAllFiles) {								
								// The dialog is built on the UI thread through onProgressUpdate,
								// while this thread sleeps in 300 ms steps until the dismiss
								// listener clears the flag. Either button dismisses the dialog, so
								// the loop always ends once the user answers.
								publishProgress(PUBLISH_OVERWRITE_DLG);
								mDisplayOverWriteDlg = true;
								while(mDisplayOverWriteDlg)	{									
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							} 
							break;
						}
					}
				}
								
				// A skipped item still counts toward the totals. Its files are added to the passed
				// count, its size to the copied bytes and 1 to the copied count, so progress moves
				// past it.
				if(existSameFileName && !mOverWriteAllFiles) {					
					if(mNotOverWriteAllFiles) {
						mPassedFileNum += mGlobal.getFileManager().getTotalFileNum(item);
						mCopiedFileSize += item.getSize(mGlobal);
						mCopiedFileNum += 1;
						continue;
					} else if(!mIsOverWrite) {
						mPassedFileNum += mGlobal.getFileManager().getTotalFileNum(item);
						mCopiedFileSize += item.getSize(mGlobal);
						mCopiedFileNum += 1;
						continue;
					}
				} 
				
				err = copyToDirectory(item, mDestDir);				
				if(err != SUCCESS) {
					break;
				} else {
					// Only top-level names are recorded; the contents of copied folders are not.
					mPastedList.add(item.getFileName());
				}
			}

			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			
			return err;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			int publish = PUBLISH_REFRESH_DLG;			
			if (values != null)
				publish = values[0];
			
			switch (publish) {
			// update overall progress
			case PUBLISH_REFRESH_DLG:									
				Log.d("Filemanager", "AsyncCopyTask PUBLISH_REFRESH_DLG");
				Log.d("Filemanager", "mCopiedFileSize=" + mCopiedFileSize + ", mTotalFileSize=" + mTotalFileSize);
				Log.d("Filemanager", "mCopyFileName=" + mCopyFileName);
				
				if (mCopyProgressDlg != null) {
					// A null destination means a device root, so the device description is shown
					// instead of a folder name.
					mDlgTextTo.setText(mActivity.getString(R.string.popup_to) + (mDestDir != null ? mDestDir.getFileName()
							: mGlobal.getMtpManager().getCurMtpUsbDevice().getDeviceDesc()));
					mDlgTextName.setText(mActivity.getString(R.string.popup_file) + Utils.getFileNameExceptExt(mCopyFileName));
					mDlgTextType.setText(mActivity.getString(R.string.popup_type) + Utils.getExtFrom(mCopyFileName));					
					mDlgTextCount.setText(mCopiedFileNum + "/" + mTotalFileNum);
					int percent = 0;
					if(mTotalFileSize != 0) {
						// Multiplying before dividing keeps precision in long arithmetic. Example:
						// 50 MB done of 200 MB gives 5000 / 200 = 25 percent.
						percent = (int)((mCopiedFileSize * 100) / mTotalFileSize);
					}
					mDlgTextPercent.setText(percent + "%");
					mCopyProgressbar.setProgress(percent);
				}
				break;
			// animate between PUBLISH_REFRESH_DLG states
			case PUBLISH_PROGRESS_DLG:				
				Log.d("Filemanager", "AsyncCopyTask PUBLISH_PROGRESS_DLG");
				Log.d("Filemanager", "mCopiedFilesDummySize=" + mCopiedFilesDummySize + ", mTotalFileSize=" + mTotalFileSize);
				
				if (mCopyProgressDlg != null) {
					mDlgTextTo.setText(mActivity.getString(R.string.popup_to) + (mDestDir != null ? mDestDir.getFileName()
							: mGlobal.getMtpManager().getCurMtpUsbDevice().getDeviceDesc()));
					mDlgTextName.setText(mActivity.getString(R.string.popup_file) + Utils.getFileNameExceptExt(mCopyFileName));
					mDlgTextType.setText(mActivity.getString(R.string.popup_type) + Utils.getExtFrom(mCopyFileName));					
					mDlgTextCount.setText(mCopiedFileNum + "/" + mTotalFileNum);
					int percent = 0;
					if(mTotalFileSize != 0) {
						// Same layout as the refresh case, but the percentage comes from the
						// watcher threads' estimate, so it moves during a single long device
						// transfer.
						percent = (int)((mCopiedFilesDummySize * 100) / mTotalFileSize);
					}
					mDlgTextPercent.setText(percent + "%");
					mCopyProgressbar.setProgress(percent);
				}
				break;
			case PUBLISH_OVERWRITE_DLG:				
				Log.d("Filemanager", "AsyncCopyTask PUBLISH_OVERWRITE_DLG");
				
				// A new dialog is built for each clash, and it resets the overwrite-all flag
				// before asking.
				mOverWriteDlg = createOverwriteDlg();
				mOverWriteDlg.show();
				break;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.d("Filemanager", "CopyManager Finish AsyncCopyTask() err=" + result);
			int copiedFileNum;
			
			switch(result) {
			case SUCCESS:
				mCopyList.clear();
				
				copiedFileNum = mCopiedFileNum - mPassedFileNum;
				if (copiedFileNum < 0)
					copiedFileNum = 0;
				
				Toast.makeText(mActivity, 
						String.format(mGlobal.getString(R.string.n_pasted), copiedFileNum), 
						Toast.LENGTH_SHORT).show();
				break;			
			case ERROR_CANCEL:
				mCopyList.clear();
				
				if (mCopiedFileNum >= 1)
					copiedFileNum = mCopiedFileNum - 1;
				else
					copiedFileNum = 0;
				
				copiedFileNum -= mPassedFileNum;
				if (copiedFileNum < 0)
					copiedFileNum = 0;
				Toast.makeText(mActivity, 
						String.format(mGlobal.getString(R.string.n_pasted), copiedFileNum), 
						Toast.LENGTH_SHORT).show();				
				break;
			case ERROR_NO_FILE:
			case ERROR_NO_READ:
			case ERROR_NO_WRITE:
			case ERROR_NO_EXECUTE:
				displayErrorDialog(R.string.execution_error);
				break;
			}
			
			// Cut mode always ends here, whatever the result, so a failed move is not retried from
			// the same list.
			if (mIsCut) {
				mIsCut = false;
				mCopyList.clear();
			}
			
			if (mCopyProgressDlg != null) {
				mCopyProgressDlg.dismiss();
				mCopyProgressDlg = null;
			}
			
			if(mCopyCompleteListener != null) {				
				mCopyCompleteListener.copyComplete();
			}
			
			// Clearing the task lets stopCopy become a no-op until the next copy starts.
			mAsyncCopyTask = null;
		}
		
		/**
		 * Binds the progress views that onProgressUpdate writes to. Totals are zeroed because
		 * onPreExecute runs before doInBackground computes them.
		 */
		private AlertDialog createCopyProgressDlg() {
			LayoutInflater li = (LayoutInflater)mGlobal.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.paste_dlg, null);
			
			mDlgTextTo = (TextView)view.findViewById(R.id.paste_dlg_text_to);
			mDlgTextName = (TextView)view.findViewById(R.id.paste_dlg_text_name);
			mDlgTextType = (TextView)view.findViewById(R.id.paste_dlg_text_type);
			mDlgTextPercent = (TextView)view.findViewById(R.id.paste_dlg_text_percent);
			mDlgTextCount = (TextView)view.findViewById(R.id.paste_dlg_text_count);
			mCopyProgressbar = (ProgressBar)view.findViewById(R.id.progress_paste_dlg);
			mTotalFileNum = 0;
			mTotalFileSize = 0;
			
			mCopyProgressbar.setProgress(0);
			mDlgTextCount.setText
				(String.format("%d/%d", 0, mTotalFileNum));
			
			AlertDialog pasteDlg = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.paste)
				.setView(view)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					// Besides setting the flag, this aborts a device transfer in progress, which
					// the flag alone cannot interrupt.
					public void onClick(DialogInterface dialog, int which) {
						mIsCancel = true;
						mGlobal.getMtpManager().stopImport();						
					}
				})			
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// Any dismissal sets the cancel flag, including closeAllDlg and the dismiss in
					// onPostExecute.
					public void onDismiss(DialogInterface dialog) {
						mIsCancel = true;
					}	
				})
				.create();
			pasteDlg.setCanceledOnTouchOutside(false);
			
			return pasteDlg;
		}
		
		/**
		 * Asks whether to replace a same-named item. OK overwrites this item, and with the box
		 * ticked every later one. Cancel skips it, and with the box ticked every later clash.
		 */
		private AlertDialog createOverwriteDlg() {
			LayoutInflater li = (LayoutInflater)mGlobal.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.overwrite_error_dlg, null);
			
			TextView tv = (TextView)view.findViewById(R.id.msg_error_dlg);
			tv.setText(mGlobal.getString(R.string.mtp_same_filename, mCopyFileName));
			
			final CheckBox ctCheck = (CheckBox)view.findViewById(R.id.checkbox_error_dlg);
			
			// The "apply to all" checkbox is shown only when there are at least two items in the
			// list.
			if(mCopyList.size() >= 2) {
				ctCheck.setVisibility(View.VISIBLE);
			} else{
				ctCheck.setVisibility(View.GONE);
			}			
			mOverWriteAllFiles = false;
			
			AlertDialog overwriteDlg = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.check_name)
				.setView(view)				
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						mIsOverWrite = true;
						mNotOverWriteAllFiles = false;
						mOverWriteAllFiles = ctCheck.isChecked();
					}
				})				
				.setCancelable(true)						
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsOverWrite = false;
						mOverWriteAllFiles = false;
						mNotOverWriteAllFiles = ctCheck.isChecked();
					}
				})
				.create();
			// Back-key cancel also reaches this listener without a button press. mIsOverWrite then
			// keeps the false set at the start of the loop, so the item is skipped.
			overwriteDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDisplayOverWriteDlg = false;
				}
			});	
			overwriteDlg.setCanceledOnTouchOutside(false);
			
			return overwriteDlg;
		}
			
		private void displayErrorDialog(int msgId) {
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.paste_error)
					.setMessage(msgId)
					.setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// nothing to do
								}
							}).show();
		}
		
		/**
		 * Recursive copy of one item. A file goes to one of four transfer methods, chosen by
		 * whether the source is a host File or a device object and whether the destination is a
		 * host folder, a device folder, or null meaning the device root. A folder is created at
		 * the destination and its children are copied into it.
		 */
		private int copyToDirectory(FileItem srcFileItem, FileItem destDirItem) {
			Log.d("Filemanager", "copyToDirectory()");
			Log.d("Filemanager", "srcFile : " + srcFileItem.getFileName());
			
			FileItem[] files = null;				
			
			// Only host sources can be checked for read permission here; device objects pass
			// straight through.
			if (srcFileItem.getFile() != null && !srcFileItem.getFile().canRead()) {
				return ERROR_NO_READ;
			}			
			
			// A host destination must be a writable directory; device and null destinations are
			// not checked here.
			if (destDirItem != null && destDirItem.getFile() != null && 
					(!destDirItem.getFile().canWrite() || !destDirItem.getFile().isDirectory())) {
				return ERROR_NO_WRITE;
			}
			
			if (mIsCancel) {
				return ERROR_CANCEL;
			}
			
			if(srcFileItem.isFile()) {
				String fileName = null;
				if(destDirItem != null && destDirItem.getFile() != null) {
					// The destination name is passed through Utils.checkIllegalChar together with
					// the destination path. Device destinations keep the source name unchanged.
					fileName = Utils.checkIllegalChar(srcFileItem.getFileName(), destDirItem.getFile().getAbsolutePath());
				} else {
					fileName = srcFileItem.getFileName();
				}
				
				mCopiedFileNum++;
				
				if(destDirItem == null) {
					if(mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) {
						File srcFile = srcFileItem.getFile();
						if(srcFile != null) {
							return copyFromHostFileToDev(srcFile, null);
						}
						
						MtpObjectInfo srcMtpObj = srcFileItem.getMtpObjInfo();						
						if(srcMtpObj != null) {
							return copyFromDevFileToDev(srcFileItem, null);
						}
					}
				} else if(destDirItem.getFile() != null){
					File copyFile = new File(destDirItem.getFile().getAbsolutePath() + "/" + fileName);
					// Canonical paths stop a name that resolves outside the destination. For
					// example, a name of "../x" points at the parent folder and is refused with
					// ERROR_NO_WRITE.
					if (!isInsideDir(destDirItem.getFile(), copyFile)) {
						return ERROR_NO_WRITE;
					}
					
					if(srcFileItem.getFile() != null) {
						return copyFromHostFileToHost(srcFileItem.getFile(), copyFile);
					} else if(srcFileItem.getMtpObjInfo() != null) {
						return copyFromDevFileToHost(srcFileItem.getMtpObjInfo(), copyFile);
					}
				} else if(destDirItem.getMtpObjInfo() != null) {
					if(srcFileItem.getFile() != null) {
						return copyFromHostFileToDev(srcFileItem.getFile(), destDirItem);
					} else if(srcFileItem.getMtpObjInfo() != null) {
						return copyFromDevFileToDev(srcFileItem, destDirItem);
					}
				}						
			} else if (srcFileItem.isDirectory()) {
				// A folder whose children cannot be listed fails the whole paste with a read
				// error.
				files = srcFileItem.getChildFiles(mGlobal);
				if (files == null) {
					return ERROR_NO_READ;
				}
				
				int 	len 		= files.length;
				String 	folderName 	= srcFileItem.getFileName();
				FileItem dirFileItem = null;
				
				if(destDirItem == null) {
					if(mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) {
						// A null parent asks the MTP manager to create the folder at the device
						// root.
						dirFileItem = mGlobal.getMtpManager().createNewFolder(destDirItem, folderName);
					}
				} else if(destDirItem.getFile() != null) {
					String dir = destDirItem.getFile().getAbsolutePath() + "/" + folderName; // change to make folder

					File dirFile = new File(dir);
					if (!isInsideDir(destDirItem.getFile(), dirFile)) {
						return ERROR_NO_WRITE;
					}
					dirFileItem = new FileItem(dirFile);
					
					// An existing folder of the same name is reused, so its contents merge; only a
					// newly made folder is registered in the media database.
					if (!dirFile.exists()) {
						if (!dirFile.mkdir()) {
							return ERROR_NO_WRITE;
						} else {
							mGlobal.getFileManager().makeDirInMediaDB(dirFile);
						}
					}
				} else if(destDirItem.getMtpObjInfo() != null) {
					dirFileItem = mGlobal.getMtpManager().createNewFolder(destDirItem, folderName);
				}
				
				// The folder itself counts as one item in the n/m counter shown in the dialog.
				mCopiedFileNum++;
				mCopyFileName = srcFileItem.getFileName();
				publishProgress(PUBLISH_REFRESH_DLG);
				
				for (int i = 0; i < len; ++i) {
					if (mIsCancel) {
						return ERROR_CANCEL;
					}
					
					int err = copyToDirectory(files[i], dirFileItem);
					if (err != SUCCESS) {
						return err;
					}
				}

				// Reached only when every child returned SUCCESS. Cut files were already deleted
				// by the transfer methods, and File.delete removes a directory only when it is
				// empty.
				if (mIsCut) {
					File srcFile = srcFileItem.getFile();
					if(srcFile != null) {
						srcFile.delete();
						new SingleMediaScanner(mGlobal, srcFile.getAbsolutePath(), true);						
					}
					
					MtpObjectInfo srcMtpObj = srcFileItem.getMtpObjInfo();
					if(srcMtpObj != null) {
						mGlobal.getMtpManager().removeObject(srcMtpObj.getObjectHandle());
					}
				}
			}

			return SUCCESS;
		}
		
		/**
		 * Appending the separator stops a prefix match on a sibling. For example, base "/a/b/"
		 * matches "/a/b/c" but not "/a/bc/x". If a canonical path cannot be built, the answer is
		 * false.
		 */
		private boolean isInsideDir(File dir, File file) {
			try {
				String base = dir.getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Closes each stream that is still open. On a failure it nulls that field and calls itself
		 * again, so the remaining streams are still closed.
		 */
		private void closeAllStream() {
			if(mBOutStream != null) {
				try {
					mBOutStream.close();					
					mBOutStream = null;
				} catch (IOException e) {
					e.printStackTrace();
					mBOutStream = null;
					closeAllStream();
				} 
			}
			if(mBInStream != null) {
				try {
					mBInStream.close();					
					mBInStream = null;
				} catch (IOException e) {
					e.printStackTrace();
					mBInStream = null;
					closeAllStream();
				}
			}
			if(mFOutSstream != null) {
				try {
					mFOutSstream.close();					
					mFOutSstream = null;
				} catch (IOException e) {
					e.printStackTrace();
					mFOutSstream = null;
					closeAllStream();
				}
			}
			if(mFInStream != null) {
				try {
					mFInStream.close();					
					mFInStream = null;
				} catch (IOException e) {
					e.printStackTrace();
					mFInStream = null;
					closeAllStream();
				}
			}
		}		
				
		/**
		 * Host-to-host copy. Copying a file onto itself only advances the counters. A cut within
		 * one storage first tries a rename and falls back to a byte copy if the rename fails. A
		 * cancelled copy deletes the partial destination.
		 */
		private int copyFromHostFileToHost(File srcFile, File destFile) {		
			Log.d("Filemanager", "CopyManager Start copyFromHostFileToHost()");	
			Log.i("Filemanager", "srcFile : " + srcFile.getAbsolutePath());
			Log.i("Filemanager", "destFile: " + destFile.getAbsolutePath());	
			
			mCopyFileName = srcFile.getName();
			publishProgress(PUBLISH_REFRESH_DLG);
			
			if(srcFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {	
				mCopiedFileSize += srcFile.length();					
				publishProgress(PUBLISH_REFRESH_DLG);	
				
				return SUCCESS;
			} else if(mIsCut && (
					(mGlobal.getFileManager().isInternalDir(srcFile.getAbsolutePath()) && 
							mGlobal.getFileManager().isInternalDir(destFile.getAbsolutePath())) || 
			    	(mGlobal.getFileManager().isExternalDir(srcFile.getAbsolutePath()) &&
			    			mGlobal.getFileManager().isExternalDir(destFile.getAbsolutePath())))) 
			{
				// moving within the same storage: try a plain rename first
				if(mGlobal.getFileManager().renameTarget(srcFile, destFile, true) == SUCCESS) {
					mCopiedFileSize += destFile.length();
					publishProgress(PUBLISH_REFRESH_DLG);
					
					return SUCCESS;
				}
			} 
			
			try {
				long temp = 0;				
				mFOutSstream = new FileOutputStream(destFile);
				mFInStream = new FileInputStream(srcFile);
				mBOutStream = new BufferedOutputStream(mFOutSstream);
				mBInStream = new BufferedInputStream(mFInStream);

				byte[] data = new byte[BUFFER];
				while(!mIsCancel) {
					int read = mBInStream.read(data, 0, BUFFER);

					if (read == -1) {
						break;
					}
					mBOutStream.write(data, 0, read);
					mCopiedFileSize += read;

					// With 2048-byte chunks, refreshing every 500 reads updates the dialog about
					// every 1,024,000 bytes, and only while the main view is active. Because temp
					// starts at 0, the first chunk also publishes.
					if (temp % 500 == 0 && mGlobal.isMainViewActive()) {
						publishProgress(PUBLISH_REFRESH_DLG);
					}
					temp++;
				}
				
				publishProgress(PUBLISH_REFRESH_DLG);

				if (mIsCancel) {
					destFile.delete();
					return ERROR_CANCEL;
				}
				
				// The source is removed only after the full byte copy has finished, and the media
				// scanner is told of both the removal and the new file.
				if (mIsCut) { 	
					srcFile.delete();
					new SingleMediaScanner(mGlobal, srcFile.getAbsolutePath(), true);
				}
				
				new SingleMediaScanner(mGlobal, destFile.getAbsolutePath(), false);				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return ERROR_NO_EXECUTE;
			} catch (IOException e) {
				e.printStackTrace();
				destFile.delete();
				return ERROR_NO_EXECUTE;
			} finally {
				// Runs on every path out of the try, so no stream stays open after a failure.
				closeAllStream();
			}


			return SUCCESS;
		}
		
		/**
		 * Imports one device object to a host file. A failed import deletes any partial file and
		 * returns ERROR_CANCEL, which onPostExecute reports like a user cancel.
		 */
		private int copyFromDevFileToHost(MtpObjectInfo srcMtpObjInfo, File destFile) {
			Log.d("Filemanager", "CopyManager Start copyFromDevFileToHost()");
			Log.i("Filemanager", "destFile : " + destFile.getAbsolutePath());
			
			MtpImportProgressThread 	progressThread = null;	
			int result = SUCCESS;
			
			mCopyFileName = srcMtpObjInfo.getName();
			publishProgress(PUBLISH_REFRESH_DLG);
			
			// getCompressedSizeLong takes the unsigned 32-bit size, so sizes of 2 GB or more stay
			// positive.
			long size = srcMtpObjInfo.getCompressedSizeLong();				
			
			// 30 * 1024 * 1024 is 31,457,280 bytes. Only transfers larger than that get a watcher
			// thread that reports progress while the blocking copy runs.
			if(size > (long)(30 * 1024 * 1024)) {
				progressThread = new MtpImportProgressThread(destFile.getAbsolutePath(), false);
				progressThread.start();
			}	
			
			if(mGlobal.getMtpManager().copyFile(srcMtpObjInfo, destFile.getAbsolutePath())) {
				mCopiedFileSize += size;					
				publishProgress(PUBLISH_REFRESH_DLG);
				
				new SingleMediaScanner(mGlobal, destFile.getAbsolutePath(), false);
				
				if(mIsCut) {
					mGlobal.getMtpManager().removeObject(srcMtpObjInfo.getObjectHandle());
				}
			} else {
				File file = new File(destFile.getAbsolutePath());
				if(file.exists()) {
					file.delete();
				}
				result = ERROR_CANCEL;
			} 
			
			if(progressThread != null) {
				progressThread.cancel();
			}			
			
			return result;
		}
		
		/**
		 * Exports one host file to the device folder of destMtpItem, or to the device root when it
		 * is null. On success, a cut deletes the host source.
		 */
		private int copyFromHostFileToDev(File srcFile, FileItem destMtpItem) {
			Log.d("Filemanager", "CopyManager Start copyFromHostFileToDev()");
			Log.i("Filemanager", "srcFile : " + srcFile.getAbsolutePath());
			
			int result = SUCCESS;
			MtpExportProgressThread progressThread = null;
			
			mCopyFileName = srcFile.getName();
			publishProgress(PUBLISH_REFRESH_DLG);
			
			long size = srcFile.length();
			
			// Same 30 MiB threshold. This watcher reads the transfer size from the MTP manager,
			// because the destination is not a host file it could measure.
			if(size > (long)(30 * 1024 * 1024)) {
				progressThread = new MtpExportProgressThread(false);
				progressThread.start();
			}		
			
			Path tarDirPtah = null;
			if(destMtpItem == null) {
				tarDirPtah = null;
			} else {
				tarDirPtah = destMtpItem.getMtpPath();
			}
			
			if(mGlobal.getMtpManager().exportFile(srcFile, tarDirPtah)) {
				mCopiedFileSize += size;					
				publishProgress(PUBLISH_REFRESH_DLG);	
				
				if(mIsCut) { 
					srcFile.delete();
					new SingleMediaScanner(mGlobal, srcFile.getAbsolutePath(), true);
				}				
			} else {
				result = ERROR_CANCEL;
			} 
			
			if(progressThread != null) {
				progressThread.cancel();
			}			
			
			return result;
		}
	
		/**
		 * Device-to-device copy in two stages, through a temporary host file: import, then export.
		 * Each stage credits half the object's size, so a 100 MB object adds 50 MB after the
		 * import and 50 MB after the export.
		 */
		private int copyFromDevFileToDev(FileItem srcItem, FileItem destMtpItem) {		
			Log.d("Filemanager", "CopyManager Start copyFromDevFileToDev()");
			Log.i("Filemanager", "srcHandle: " + srcItem.getMtpObjHandle());
			
			int result = SUCCESS;
			mCopyFileName = srcItem.getFileName();
			publishProgress(PUBLISH_REFRESH_DLG);

			if(srcItem.isDirectory()) {
				return ERROR_NO_EXECUTE;
			}
			
			// the object is first imported to a temporary host file, then exported to the device
			File tempDir = new File(MtpManager.mtpHostCopyDir);
			// A name that resolves outside the temporary folder is refused before anything is
			// written.
			File tempFile = new File(tempDir.getAbsolutePath() + File.separator + srcItem.getFileName());
			if (!isInsideDir(tempDir, tempFile)) {
				return ERROR_NO_EXECUTE;
			}

			// mkdir returns false when the folder already exists, so an existing directory is
			// accepted here.
			if (!tempDir.mkdir() && !tempDir.isDirectory()) {
				return ERROR_NO_EXECUTE;
			}

			MtpImportProgressThread progressThread = null;

			if (srcItem.getSize() > (long) (30 * 1024 * 1024)) {
				progressThread = new MtpImportProgressThread(tempFile.getAbsolutePath(), true);
				progressThread.start();
			}

			if (mGlobal.getMtpManager().copyFile(srcItem.getMtpObjInfo(), 
					tempFile.getAbsolutePath())) {
				Log.i("Filemanager", "copyFile() = success");
				mCopiedFileSize += srcItem.getSize() / 2;

				publishProgress(PUBLISH_REFRESH_DLG);
			} else {
				Log.i("Filemanager", "copyFile() = fail");
				tempFile.delete();
				result = ERROR_CANCEL;
			}

			if (progressThread != null) {
				progressThread.cancel();
			}


			// The export runs only after a successful import. The temporary file is deleted
			// afterwards, whether the export succeeds or not.
			if (result == SUCCESS) {
				if (!tempFile.exists()) {
					return ERROR_NO_EXECUTE;
				}

				MtpExportProgressThread exportProgressThread = null;
				if (tempFile.length() > (long) (30 * 1024 * 1024)) {
					exportProgressThread = new MtpExportProgressThread(true);
					exportProgressThread.start();
				}

				Path tarDirPtah = null;
				if(destMtpItem == null) {
					tarDirPtah = null;
				} else {
					tarDirPtah = destMtpItem.getMtpPath();
				}
				
				if ((mGlobal.getMtpManager()).exportFile(tempFile, tarDirPtah)) {
					mCopiedFileSize += tempFile.length() / 2;

					publishProgress(PUBLISH_REFRESH_DLG);

					if (mIsCut) {
						(mGlobal.getMtpManager())
								.removeObject(srcItem.getMtpObjHandle());
					}
				} else {					
					result = ERROR_CANCEL;
				}

				if (exportProgressThread != null) {
					exportProgressThread.cancel();
				}

				tempFile.delete();
			} 
			
			return result;
		}
		
		/**
		 * Watches a host file grow during a device import. Every 500 ms it adds the file's length,
		 * halved for the device-to-device import stage, to the bytes counted when the thread
		 * started, and publishes an estimate refresh.
		 */
		private class MtpImportProgressThread extends Thread {
			/**
			 * This flag shadows the task's cancel flag, so cancel() stops only this watcher, not
			 * the copy.
			 */
			private boolean mIsCancel = false;
			private String mPath;
			private boolean mIsDevToDev;

			public MtpImportProgressThread(String tarPath, boolean isDevToDev) {
				mPath = tarPath;
				mIsDevToDev = isDevToDev;
				mIsCancel = false;
			}
			
			public void cancel() {
				mIsCancel = true;
			}
			
			@Override
			public void run() {
				long size = mCopiedFileSize;
				long totlaSize = mTotalFileSize;
				File file = new File(mPath);
			
				while(true) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A zero total would make any percentage meaningless, so the watcher exits at
					// once.
					if(mIsCancel || totlaSize == 0) {
						break;
					}
					
					long l = 0;
					if(mIsDevToDev) {
						l = file.length() / 2;
					} else {
						l = file.length();
					}
					mCopiedFilesDummySize = size + l;
					
					// Once the transfer method credits the real byte count, the real count reaches
					// the estimate and the watcher ends by itself.
					if(mCopiedFilesDummySize != 0 && mCopiedFileSize >= mCopiedFilesDummySize) {
						break;
					}
					
					publishProgress(PUBLISH_PROGRESS_DLG);
				}
			}
		}
		
		/**
		 * Same polling as the import watcher, but the size comes from the MTP manager's
		 * current-transfer counter, halved for the export stage of a device-to-device copy.
		 */
		private class MtpExportProgressThread extends Thread {
			private boolean isCancel = false;
			private boolean mIsDevToDev;

			public MtpExportProgressThread(boolean isDevToDev) {				
				mIsDevToDev = isDevToDev;
				isCancel = false;
			}
			
			public void cancel() {
				isCancel = true;
			}
			
			@Override
			public void run() {
				long size = mCopiedFileSize;
				long totlaSize = mTotalFileSize;
				
				while(true) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(isCancel || totlaSize == 0) {
						break;
					}
					
					long l = 0;
					if(mIsDevToDev) {
						l = mGlobal.getMtpManager().getCurrImportFileSize() / 2;
					} else {
						l = mGlobal.getMtpManager().getCurrImportFileSize();
					}
					mCopiedFilesDummySize = size + l;
					
					Log.i("Filemanager", "MtpExportProgressThread");
					Log.i("Filemanager", "mCopiedFilesDummySize=" + mCopiedFilesDummySize 
							+ ", mCopiedFileSize=" + mCopiedFileSize);
					
					if(mCopiedFilesDummySize != 0 && mCopiedFileSize >= mCopiedFilesDummySize) {
						break;
					}
					publishProgress(PUBLISH_PROGRESS_DLG);
				}				
			}
		}		
				
		/**
		 * Names already in the destination: host folder, device folder or device root. Never null;
		 * an unknown or unlistable destination gives an empty array.
		 */
		private String[] getCurDirFileList(FileItem dir) {
			String[] fileNameList = null;
			
			if(dir == null) {
				if(mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) {
					fileNameList = mGlobal.getMtpManager().getRootChildObjectFileName();
				}
			} else if(dir.getFile() != null) {
				fileNameList = dir.getFile().list();	
			} else if(dir.getMtpObjInfo() != null) {
				fileNameList = mGlobal.getMtpManager().getChildObjectFileName(dir);
			}
			
			if(fileNameList == null) {
				fileNameList = new String[0];
			}
			
			return fileNameList;
		}
		
		/**
		 * A host item must exist on disk; a device item must still return object info. An item
		 * with neither counts as missing.
		 */
		private boolean fileExist(FileItem item) {
			boolean exist = false;
			
			if(item.getFile() != null) {
				exist = item.getFile().exists();
			} else if(item.getMtpObjInfo() != null) {				
				if(mGlobal.getMtpManager().getObjectInfo(item.getMtpObjHandle()) == null) {
					exist = false;
				} else {
					exist = true;
				}
			}
			
			return exist;
		}
	}
	
	/**
	 * Checks a paste before copying and stops at the first rule broken. The per-item rules, in
	 * order, are: no camera target, no paste into a source or its subfolder, source exists, no cut
	 * onto itself, no emoji name. Free space and the 4 GB limit are checked after the loop.
	 */
	private class AsyncCheckEnableCopy extends AsyncTask<FileItem, Void, Integer> {
		private final static int SUCCESS			= 0;
		private final static int ERROR_NO_FILE		= 1;
		private final static int ERROR_NO_SPACE		= 2;
		private final static int ERROR_NO_SPACE_HOST= 3;
		private final static int ERROR_OVER_SIZE	= 4;
		private final static int ERROR_COPY_NOT_HERE= 5;
		private final static int ERROR_NOT_SUPPORT_PTP = 6;
		private final static int ERROR_NOT_SUPPORT_EMOJI = 7;
		
		/**
		 * Safety margin of 10,485,760 bytes that must remain free after the copy.
		 */
		private final static long AVAIL_MB			= 10 * 1024 * 1024;  
		
		private FileItem 	mTargetItem;
		private long 		mAvailStgSize;
		private long 		mTotalCopySize; 	
		private ProgressDialog mCheckWaitProgDlg;
		
		@Override
		protected void onPreExecute() {
			Log.d("Filemanager", "CopyManager Start AsyncCheckEnableCopy()");
			
			mCheckWaitProgDlg = ProgressDialog.show(mActivity, "", 
					mGlobal.getString(R.string.waiting), true);

			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(FileItem... target) {			
			mTargetItem = target[0];
			Path path = null;
			
			// Stays empty when there is no target item and the target is not a device storage.
			String tarPath = "";
			if(mTargetItem != null) {
				if(mTargetItem.getFile() != null) {
					tarPath = mTargetItem.getFile().getAbsolutePath();
				} else if(mTargetItem.getMtpObjInfo() != null) {
					tarPath = mTargetItem.getMtpPath().toString();
				}
			} else {
				if(mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || 
				   mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) {
					path = mGlobal.getMtpManager().getCurrentPath();
					if(path != null) {
						tarPath = path.toString();
					}
				}				
			}
		
			if((mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) 
					&& mGlobal.getMtpManager().isCamera()) {				
				return ERROR_NOT_SUPPORT_PTP;
			}
				
			switch (mTarStg) {
			case INTERNAL_MEMORY:
				mAvailStgSize = CapacityView.getAvailableExternalMemorySize();
				break;
			case EXTERNAL_MEMORY:
				mAvailStgSize = CapacityView.getAvailable2ndExternalMemorySize();
				break;
			case OTG_MEMORY:
				mAvailStgSize = CapacityView.getAvailableOTGMemorySize();
				break;
			case MTP_HOST_MAIN_MEMORY:				
				mAvailStgSize = mGlobal.getMtpManager().getCurMtpUsbDevice().getFreeSpace();
				break;
			case MTP_HOST_SUB_MEMORY:
				mAvailStgSize = mGlobal.getMtpManager().getCurMtpUsbDevice().getFreeSpace();
				break;
			default:
				break;
			}
			
			// Sizes are summed for every item, while each item is checked against the rules in the
			// same pass.
			for (int i = 0; i < mCopyList.size(); i++) {
				FileItem fileItem = mCopyList.get(i);					
				if(fileItem.isFile()) {
					mTotalCopySize += fileItem.getSize();
				} else if(fileItem.isDirectory()) {
					if(fileItem.getFile() != null) {
						mTotalCopySize += mGlobal.getFileManager().getDirSize(fileItem.getFile().getAbsolutePath());
					} else if(fileItem.getMtpObjInfo() != null) {
						mTotalCopySize += mGlobal.getMtpManager().getDirSize(fileItem.getMtpObjInfo());
					}
				}
				
				if(fileItem.getFile() != null) {
					// A target path equal to a source path, or under it, means the paste would land
					// in the source folder itself or one of its subfolders.
					if((tarPath + "/").startsWith(fileItem.getFile().getAbsolutePath() + "/")) {
						// For example, source "/s/a" and target "/s/a/b" give "/s/a/b/" starting
						// with "/s/a/", so the paste is refused. Target "/s/ab" gives "/s/ab/",
						// which does not start with "/s/a/".
						return ERROR_COPY_NOT_HERE;
					}					
					if(!fileItem.getFile().exists()) {
						return ERROR_NO_FILE;
					}
				} else if(fileItem.getMtpObjInfo() != null) {
					if(mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || 
					   mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) {
						Log.e("CopyMgr", "fileItem.getMtpPath() = " + fileItem.getMtpPath().toString());
						if((tarPath + "/").startsWith(fileItem.getMtpPath().toString() + "/")) {
							return ERROR_COPY_NOT_HERE;
						}
					}
					if(mGlobal.getMtpManager().getObjectInfo(fileItem.getMtpObjHandle()) == null) {
						return ERROR_NO_FILE;
					}
				}
				
				// A cut whose destination path equals the source path would move an item onto
				// itself, so it is refused.
				if(mIsCut) {
					File file = null;
					String targetName = null;
					String desName = null;
					
					file = fileItem.getFile();
					if(file != null) {
						targetName = file.getAbsolutePath();
						desName = tarPath + "/" + fileItem.getFileName();						
					} else if(fileItem.getMtpObjInfo() != null) {
						targetName = fileItem.getMtpPath().toString();
						desName = tarPath + "/" + fileItem.getMtpPath().getSuffix();
					}
										
					if(targetName != null && desName != null) {
						if(desName.equals(targetName)) {
							return ERROR_COPY_NOT_HERE;
						}
					}
				}
				
				if(Global.hasEmoji(fileItem.getFileName())) {
					return ERROR_NOT_SUPPORT_EMOJI;
				}
			}
			
			// Both the current free space and the space left after the copy must reach the margin.
			// Example: 100 MB free and 95 MB to copy leaves 5 MB, which is below 10 MB, so the
			// paste is refused.
			if(mAvailStgSize < AVAIL_MB 
					|| (mAvailStgSize - mTotalCopySize) < AVAIL_MB) {
				return ERROR_NO_SPACE;
			} else {
				boolean over4Gsize = false;
				
				// The items coming from a device.
				List<FileItem> mtpArr = new ArrayList<FileItem>();
				for(int i=0; i<mCopyList.size(); i++) {
					if(mCopyList.get(i).getMtpObjInfo() != null) {
						mtpArr.add(mCopyList.get(i));
					}
				}
				// Copying to a device checks every item against the 4 GB limit; copying to host
				// storage checks only the items that come from a device.
				if(mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || 
				   mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) {
					over4Gsize = checkOverSize(mCopyList);
				} else {
					if(mtpArr.size() > 0) {
						over4Gsize = checkOverSize(mtpArr);
					}					
				}
				
				if(over4Gsize) {
					return ERROR_OVER_SIZE;
				} else if(mTarStg == TargetStorage.MTP_HOST_MAIN_MEMORY || 
						  mTarStg == TargetStorage.MTP_HOST_SUB_MEMORY) {		 
					if(mtpArr != null && mtpArr.size() > 0) {
						// Device-to-device copies pass through a temporary host file, so host
						// internal storage must also hold the whole copy plus the margin.
						long hostAvailSize =  CapacityView.getAvailableExternalMemorySize();
						
						if((hostAvailSize - mTotalCopySize) < AVAIL_MB) {
							mtpArr.clear();
							return ERROR_NO_SPACE_HOST;
						}
						mtpArr.clear();
					}					
				}
			}											
			
			return SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.d("Filemanager", "CopyManager Finish AsyncCheckEnableCopy() err=" + result);
			
			mCheckWaitProgDlg.dismiss();
												
			switch(result){
			case SUCCESS :
				// The copy task starts from the UI thread only after every check has passed, and
				// is stored so stopCopy can reach it.
				mAsyncCopyTask = new AsyncCopyTask();
				mAsyncCopyTask.execute(mTargetItem);
				break;
				
			case ERROR_NO_FILE :
				Toast.makeText(mActivity, R.string.no_files, Toast.LENGTH_SHORT).show();
				break;
				
			case ERROR_NO_SPACE :
				Toast.makeText(mActivity, R.string.memory_not_sufficient, Toast.LENGTH_LONG).show();
				break;
				
			case ERROR_NO_SPACE_HOST:
				new AlertDialog.Builder(mActivity)
					.setTitle(R.string.Insufficient_capacity)
					.setMessage(R.string.Insufficient_capacity_internal_memory)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();
				break;
				
			case ERROR_OVER_SIZE :
				Toast.makeText(mActivity, R.string.over_4g_size, Toast.LENGTH_SHORT).show();
				break;
				
			case ERROR_COPY_NOT_HERE :
				Toast.makeText(mActivity, R.string.cannot_paste_sameitem, Toast.LENGTH_LONG).show();
				break;
			
			case ERROR_NOT_SUPPORT_PTP:
				Toast.makeText(mActivity, R.string.ptp_not_supported, Toast.LENGTH_SHORT).show();
				break;
			case ERROR_NOT_SUPPORT_EMOJI:
				Toast.makeText(mActivity, R.string.paste_file_error, Toast.LENGTH_SHORT).show();
				break;
			}		
		}
	}
	
	/**
	 * Host folders are sized by the file manager, host files by their length and device items by
	 * the MTP manager. Items of neither kind add nothing.
	 */
	private long getTotalFileSize(List<FileItem> files) {
		long totalSize = 0;
		for(FileItem item : files) {
			if(item.getFile() != null) {
				if(item.isDirectory()) {
					totalSize += mGlobal.getFileManager().getDirSize(item.getFile().getAbsolutePath());
				} else if(item.isFile()) {
					totalSize += item.getFile().length();
				}
			} else if(item.getMtpObjInfo() != null) {
				totalSize += mGlobal.getMtpManager().getFileSize(item);
			}
		}
		return totalSize;
	}	
	
	/**
	 * 4294967295 is 2^32 − 1, the largest unsigned 32-bit value, so any file at or above it is
	 * flagged. Host folders are searched recursively through their listed children; device folders
	 * are handed to the MTP manager.
	 */
	private boolean checkOverSize(List<FileItem> files) {
		boolean result = false;
		
		for(int i=0; i<files.size(); i++) {
			FileItem item = files.get(i);
			
			if(item.isFile()) {
				if(item.getSize() >= 4294967295L) {
					return true;
				}
			} else if(item.isDirectory()) {
				if(item.getFile() != null) {
					File[] listFiles = item.getFile().listFiles();
					
					List<FileItem> items = new ArrayList<FileItem>();
					if(listFiles != null)	{				
						for(File file : listFiles)
						{
							items.add(new FileItem(file));
						}
					}
														
					// A false result from a subfolder lets the loop go on to the next item; only a
					// true result ends the search.
					result = checkOverSize(items);
					if(result) {
						break;
					}				
				} else if(item.getMtpObjInfo() != null) {
					ArrayList<MtpObjectInfo> list = new ArrayList<MtpObjectInfo>();
					list.add(item.getMtpObjInfo());
					result = mGlobal.getMtpManager().mtpCheckOverSize(list);
					if(result) {
						break;
					}
				}
			}
		}
		
		return result;
	}
}
