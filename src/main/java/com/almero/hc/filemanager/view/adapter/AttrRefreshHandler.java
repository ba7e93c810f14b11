/*
 * Computes a summary string for each file item on a background thread and stores it on the item: a
 * file count plus a subfolder count for folders, or a formatted size for files. After storing it,
 * it posts to a Handler that calls notifyDataSetChanged on the adapter. startHandler cancels the
 * running worker and starts a new one, and the new worker first joins the worker stopped before
 * it. While a folder is being counted, a helper thread reads the shared counters every 500 ms and
 * publishes the partial text. The static setNotPublish flag suppresses these notifications for
 * every instance.
 */
package com.almero.hc.filemanager.view.adapter;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.search.engine.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttrRefreshHandler {

	private final Global global;
	private GetAttrThread mGetAttrThread;
	/**
	 * Last worker stopped by stopHandler; the next worker captures it when constructed and joins
	 * it before touching mDirFileNum.
	 */
	private GetAttrThread mStoppedThread;
	/**
	 * Counters shared by the worker and the progress thread: index 0 counts subfolders, 1 files
	 * and 2 size. The local walk fills only 0 and 1; the MTP branch reads the array returned by
	 * the manager.
	 */
	private long[] mDirFileNum;
	private FileAdapter<FileItem> mAdapter = null;
	/**
	 * Static, so one call to setNotPublish affects the workers and progress threads of every
	 * handler.
	 */
	private static boolean mIsNotPublish;
	
	private final String strfiles;
	private final String strFolders;

	public AttrRefreshHandler( Global global, FileAdapter<FileItem> adapter, String strFiles, String strDirectories ) {
		this.global = global;
		mAdapter = adapter;
		strfiles = strFiles;
		strFolders = strDirectories;
		mDirFileNum = new long[3];
	}
	
	public void startHandler(List<FileItem> items) {
		
		// Stopping first matters: it records the old worker in mStoppedThread, and the new
		// worker's field initializer picks that up so it can wait for it.
		stopHandler();
		mGetAttrThread = new GetAttrThread(items);
		mGetAttrThread.start();
		
	}
	
	public void stopHandler() {

		// Raises the global MTP cancel flag so a running MTP query can stop; the next worker
		// clears it only after joining its predecessor.
		MtpManager.setIsCancel(true);
		if ( mGetAttrThread != null ) {
			mGetAttrThread.stopThread();
			mStoppedThread = mGetAttrThread;
			mGetAttrThread = null;
		}
		
		
	}
	

	public static void setNotPublish( boolean bSet ) {
		
		mIsNotPublish = bSet;
		
	}
	
	
	
	
	
	private class GetAttrThread extends Thread implements Runnable {

		/**
		 * Filled element by element, so the loop's size stays fixed even if the adapter later
		 * swaps in another list.
		 */
		private final List<FileItem> mFileItems = new ArrayList<FileItem>();
		UpdateAttrThread mUpdateAttrThread = null;
		private boolean isCanceled = false;
		private GetAttrThread mPrevThread = mStoppedThread;
		
		public GetAttrThread(List<FileItem> items) {
			for ( int i = 0; i < items.size(); i++ ) {
				mFileItems.add(items.get(i));				
			}
		}
		
		@Override
		public void run() {
			// Waits for the cancelled worker to finish before resetting the shared counters and
			// the cancel flag.
			if ( mPrevThread != null ) {
				try {
					mPrevThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mPrevThread = null;
			}
			MtpManager.setIsCancel(false);
			FileItem item;
			int indexCount = mFileItems.size();
			for ( int i = 0; i < indexCount && !isCanceled; i++ ) {
				
				mDirFileNum[0] = 0;
				mDirFileNum[1] = 0;
				mDirFileNum[2] = 0;
				
				item = mFileItems.get(i);
				if ( item == null ) {
					continue;
				}
				// Items that already have a string are skipped. A cancelled item's string is reset
				// to null, so a restart computes only what is missing.
				if ( item.getAttrString() == null ) {

					String attr = getAttrString(item);

					// On cancel, getAttrString has already reset the item to null; breaking here
					// keeps the partial text from being stored.
					if ( isCanceled ) {
						break;
					}
					item.setAttrString( attr );
					
					// publish only every fifth item and the last few ones
					if ((i+5 <= indexCount) && (i%5 != 0)) {
						// With 12 items, only i up to 7 can skip; of those 1-4 and 6-7 skip, so
						// indices 0, 5 and 8 to 11 publish.
						continue;
					}
					if ( !mIsNotPublish && !isCanceled) {
						mAttrUpdateHandler.sendEmptyMessage(0);
					}
				}

			}
			MtpManager.setIsCancel(false);
		}
		
		/**
		 * Only sets flags that the loop and the directory walk poll; the thread is not
		 * interrupted.
		 */
		public void stopThread() {
			isCanceled = true;
			if ( mUpdateAttrThread != null ) {
				mUpdateAttrThread.stopThread();
			}
		}
		
		/**
		 * Walks local folders synchronously, asks the MTP manager for MTP items, and reads length
		 * for files. It sets the item's date string, then formats the text from the counts or the
		 * size.
		 */
		private String getAttrString(FileItem fileItem) {
			int nFile = 0;
			int nFolder = 0;
			long nSize = 0;
			String attr = "";

			if (!fileItem.isDateItem()) {
				if (fileItem.getFile() != null) {
					if (fileItem.isDirectory()) {
						mDirFileNum[0] = 0;
						mDirFileNum[1] = 0;
						mDirFileNum[2] = 0;
						if (!isCanceled) {
							mUpdateAttrThread = new UpdateAttrThread(this,fileItem);
							mUpdateAttrThread.start();
						}
						// Runs on this thread while the progress thread samples the same counters,
						// which is how partial counts appear.
						getDirFileNum(fileItem.getFile());
						
						nFolder += mDirFileNum[0];
						nFile   += mDirFileNum[1];
						
						
						if ( mUpdateAttrThread != null ) {
							mUpdateAttrThread.stopThread();
						}
						
						fileItem.setDateStr(global.getFileManager().getLastModifyDate(fileItem.getFile()));

					} else if (fileItem.isFile()) {
						nSize = fileItem.getFile().length();
						fileItem.setDateStr(global.getFileManager().getLastModifyDate(fileItem.getFile()));
					}
				} else if (fileItem.getMtpObjInfo() != null) {
					fileItem.setDateStr(DateFormat.getDateFormat(global).format(fileItem.getDate()));
					mDirFileNum[0] = 0;
					mDirFileNum[1] = 0;
					mDirFileNum[2] = 0;
					mUpdateAttrThread = new UpdateAttrThread(this,fileItem);
					mUpdateAttrThread.start();

					long[] dirFileNum = global.getMtpManager().getObjectAttrString(
							fileItem, mDirFileNum);

					// One is taken off the returned folder count; the progress thread applies the
					// same offset to items without a File.
					nFolder = (int) dirFileNum[0] - 1;
					nFile = (int) dirFileNum[1];
					nSize = dirFileNum[2];

					if (mUpdateAttrThread != null) {
						mUpdateAttrThread.stopThread();
					}
				}
			} 

			// A cancelled item returns empty text and is reset to null so a later run recomputes
			// it.
			if ( isCanceled ) {
				
				fileItem.setAttrString( null );
				
			} else if ( fileItem.isDirectory() ) {

				// For 3 files and 2 folders this yields "3 <files>, 2 <folders>"; for 0 and 0 it
				// yields "0 <files>" and marks the folder empty, which selects the empty-folder
				// icon.
				if (nFile >= 0) {
					attr += nFile + " " + strfiles;
				}

				if (nFolder > 0) {
					attr += ", " + nFolder + " " + strFolders;
				}

				if (nFile == 0 && nFolder == 0) {
					fileItem.setEmptyDir(true);
				} else {
					fileItem.setEmptyDir(false);
				}

			} else if (fileItem.getMtpObjInfo() != null) {
					attr = global.getFileManager().getMtpStringFilesize(nSize);
			} else {
					attr = global.getFileManager().getStringFilesize(nSize);
			}
			
			return attr;
		}
		
		/**
		 * Counts readable files and readable folders at every depth and skips hidden entries
		 * unless the hidden setting is on. A folder holding a.txt and sub/b.txt gives folders 1
		 * and files 2; size is not added.
		 */
		private void getDirFileNum(File dir) {

			File[] files = dir.listFiles();

			if (files != null) {

				for ( int i = 0, nCount = files.length; i < nCount && !isCanceled; i++) {
					if (files[i].isHidden()
							&& !global.getSettingDB().getProperty_Hidden()) {
						continue;
					} else {
						if (files[i].isFile() && files[i].canRead()) {
							mDirFileNum[1] += 1;
						} else if (files[i].isDirectory() && files[i].canRead()) {
							getDirFileNum(files[i]);
							mDirFileNum[0] += 1;
						}
					}
				}

			}
		}
		
	}
	
	/**
	 * While a folder is counted, rebuilds the same text from the live counters every DELAY_TIME ms
	 * and publishes it until stopped.
	 */
	class UpdateAttrThread extends Thread implements Runnable {
		private GetAttrThread mAttrThread;
		private FileItem mItem;
		private boolean isPlay = false;
		private static final long DELAY_TIME = 500;
		
		public UpdateAttrThread(GetAttrThread attr, FileItem item) {
			isPlay = true;
			mAttrThread = attr;
			mItem = item;
		}
	 
		/**
		 * Synchronized together with the publish block below, so once this returns, the loop can
		 * no longer overwrite the item's final string.
		 */
		public synchronized void stopThread() {
			isPlay = false;
		}
		
		@Override
		public void run() {
			super.run();
			
			int nFile = 0;
			int nFolder = 0;
			long nSize = 0;
			StringBuffer attr = new StringBuffer();

			while (isPlay) {

				// MTP items have no File, so one is subtracted, matching getAttrString.
				nFolder = (int) mDirFileNum[0] - (mItem.getFile() != null ? 0 : 1);
				nFile = (int) mDirFileNum[1];
				nSize = mDirFileNum[2];
				if (attr.length() > 0) {
					attr.setLength(0);
				}

				if (mItem.isDirectory()) {
					if (nFile >= 0) {
						attr.append(nFile).append(" ").append(strfiles);;
					}
					if (nFolder > 0) {
						attr.append(", ").append(nFolder).append(" ").append(strFolders);
					}
				} else {
					attr.append(global.getFileManager().getStringFilesize(nSize));
				}

				synchronized (this) {
					if (mAttrThread != null && (isPlay) && !mIsNotPublish) {
						mItem.setAttrString(attr.toString());
						mAttrUpdateHandler.sendEmptyMessage(0);
					}
				}

				try {
					Thread.sleep(DELAY_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * builds this object; the message contents are ignored.
	 */
	private final Handler mAttrUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if ( mAdapter != null ) {
				mAdapter.notifyDataSetChanged();
			}
			
		}
	};
	
}
