/*
 * Keeps the file browser's navigation state and runs file operations on internal, secondary
 * external and OTG storage, keeping the MediaStore content provider in step. A stack of
 * DirectoryPath entries records the directories entered. refreshCurDirFileList,
 * refreshCollectionFileList and refreshSpecialFileList each rebuild the one shared
 * currentFileList, either from the stack top or from MediaStore queries, then sort it with the
 * user's settings. Rename and delete change the file system first, then update, delete or rescan
 * the matching MediaStore rows; rename does its database work on a background thread. When MTP
 * mode is selected in the global MTP manager, directory queries go to that manager instead of the
 * stack.
 */
package com.almero.hc.filemanager.search.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Build;
import stubs.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.OptionMenuActor;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.search.view.ExtManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

public class FileManager {		
	
	/**
	 * Directories entered, with the top as the current one; each entry also keeps a view position
	 * that is handed back when the entry is popped. Every reset method pushes a home entry again,
	 * except resetStack with a null path, which leaves the stack empty.
	 */
	private final Stack<DirectoryPath> mPathStack = new Stack<DirectoryPath>();
	/**
	 * The one list that every refresh method clears and refills. Callers mostly get an
	 * unmodifiable view of it, and that view reflects later refreshes rather than a snapshot.
	 */
	private final List<FileItem> currentFileList = new ArrayList<FileItem>();	
	/**
	 * Recent files plus the date header items that getRecentUpdateFiles inserts.
	 */
	private final List<FileItem> mRecentFileList = new ArrayList<FileItem>();
	/**
	 * Parallel lists filled by setFilePathList: index i holds a matching source and destination
	 * path, with children before their parent. Both renameTarget overloads clear them before and
	 * after each use.
	 */
	private final List<String> mRenameSrcFilePathes = new ArrayList<String>();
	private final List<String> mRenameDesFilePathes = new ArrayList<String>();

	/**
	 * Absolute path of primary storage. It holds the Environment unmounted-state string when that
	 * storage was not mounted at construction, and the other home paths use the same sentinel.
	 */
	private final String internalHomePath;
	/**
	 * Static, so every instance shares it, and each call to setExternalHomePath overwrites it for
	 * all instances.
	 */
	private static String externalHomePath;
	/**
	 * Stays null until setOTGHomePath assigns it, which happens only on the build-model match or
	 * when the OTG feature is enabled.
	 */
	private String otgHomePath;
	
	private final Global mGlobal;
	
	/**
	 * Stream fields that closeAllStream releases.
	 */
	private BufferedOutputStream o_stream = null;
	private BufferedInputStream i_stream = null;

	private FileOutputStream cp_stream = null;
	private FileInputStream old_stream = null;
	
	private static final int BUFFER = 2048;
	/**
	 * Fourteen days in milliseconds: 1000*60*60*24*14 = 1,209,600,000, which still fits in an int
	 * (max 2,147,483,647). A window of 25 days or more would overflow.
	 */
	private static int RECENT_DATE_DURATION = 1000 * 60 * 60 * 24 * 14;
	
	/**
	 * Cancel flag that refreshCurDirFileList and collectionSearch read to stop listing early. Only
	 * setRefreshFileListCancel changes it, so it stays set until a caller clears it.
	 */
	private boolean mIsCancel = false;
	
	/**
	 * Resolves the storage roots once and starts the stack at internal home, so outside MTP mode
	 * getCurrentDir is non-null right after construction. The OTG path is resolved here only when
	 * the feature is on.
	 */
	public FileManager(Global globals) {
		mGlobal = globals;
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			internalHomePath =
					Environment.getExternalStorageDirectory().getAbsolutePath();
		}else
		{
			internalHomePath = Environment.MEDIA_UNMOUNTED;
		}
		
		setExternalHomePath();
		
		if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) == true)
			setOTGHomePath();
		
		mPathStack.push(new DirectoryPath(internalHomePath, 0));
	}
	
	/**
	 * Read-only view of the shared list; a later refresh changes what it shows.
	 */
	public List<FileItem> getCurrentDirFileList() {
		return Collections.unmodifiableList(currentFileList);
	}
		
	/**
	 * In MTP mode returns the MTP manager's path instead of the local stack; otherwise returns the
	 * stack top, or null when the stack is empty.
	 */
	public String getCurrentDir() {
		return mGlobal.getMtpManager().getMtpModeSelected() ? mGlobal.getMtpManager().getPathStack() : (mPathStack.isEmpty() ? null : mPathStack.peek().mPath);
	}
	
	public String getInternalHomeDir() {
		return internalHomePath;
	}
	
	public static String getExternalHomeDir() {
		return externalHomePath;
	}

	/**
	 * Re-resolves the OTG path on each call so a mount change shows up. With the feature off it
	 * returns whatever was stored last, possibly null.
	 */
	public String getOTGHomeDir() {
		if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) == true) 
			setOTGHomePath();
		return otgHomePath;
	}

	/**
	 * Moves or renames src to des. Paths are collected before renameTo because afterwards the
	 * source tree no longer exists to walk. On success the media rows are updated on a background
	 * thread from copies of the path lists, which is why the lists can be cleared at once. Returns
	 * 0 on success and -1 when renameTo fails, in which case MediaStore is not touched.
	 * Synchronized because both overloads share the two path lists.
	 */
	public synchronized int renameTarget(File src, File des, boolean isMove) {
		mRenameSrcFilePathes.clear();
		mRenameDesFilePathes.clear();
		
		setFilePathList(src, des);
		
		if (src.renameTo(des)) {
			renameMediaContentThread(mRenameSrcFilePathes, mRenameDesFilePathes, isMove);			
			mRenameSrcFilePathes.clear();
			mRenameDesFilePathes.clear();
			return 0;
		} else {
			mRenameSrcFilePathes.clear();
			mRenameDesFilePathes.clear();
			return -1;
		}
	}
	
	/**
	 * Renames within the same parent: for /sdcard/a/old.txt and des new.txt the target is
	 * /sdcard/a/new.txt. An empty name returns -1 without touching anything. Media rows are always
	 * treated as a rename, never as a move.
	 */
	public synchronized int renameTarget(File src, String des) {
		int ret = -1;
		String srcPath = src.getAbsolutePath();
		
		if (des.length() < 1)
			return ret;
				
		String temp = new String(srcPath.substring(0, srcPath.lastIndexOf("/")));				
		File dest = new File(temp + "/" + des);
		
		mRenameSrcFilePathes.clear();
		mRenameDesFilePathes.clear();
		
		setFilePathList(src, dest);
		
		if (src.renameTo(dest)) {
			renameMediaContentThread(mRenameSrcFilePathes, mRenameDesFilePathes, false);			
			mRenameSrcFilePathes.clear();
			mRenameDesFilePathes.clear();
			ret = 0;
		} else {
			mRenameSrcFilePathes.clear();
			mRenameDesFilePathes.clear();
		}
		return ret;
	}

	/**
	 * Starts a single-file media scan of the destination's absolute path, passing isRenameMode to
	 * SingleMediaScanner unchanged.
	 */
	public void renameMediaScan(String destFilePath, boolean isRenameMode) {
		File destPathFile = new File(destFilePath);
		String DestPath = destPathFile.getAbsolutePath();
				
		new SingleMediaScanner(mGlobal, DestPath, isRenameMode);
	}
	
	/**
	 * Creates one folder under curDir, adding a slash if it is missing: curDir /sdcard and name
	 * Docs give /sdcard/Docs. On success it registers the folder in MediaStore and appends it to
	 * the shared list without re-sorting. Returns -1 for an empty curDir or when mkdir fails,
	 * which includes the case where the folder already exists.
	 */
	public int createDir(String curDir, String newFolderName) {
		int len = curDir.length();
		if (len < 1)
			return -1;
		
		if (curDir.charAt(len - 1) != '/') {
			curDir += "/";
		}

		File newDir = new File(curDir + newFolderName);
		
		if (newDir.mkdir()) {
			makeDirInMediaDB(newDir);
			FileItem newDirItem = new FileItem(newDir);
			currentFileList.add(newDirItem);

			return 0;
		}
		return -1;
	}
	
	/**
	 * Inserts a files row whose format is the MTP association code, the MTP format for folders.
	 * DATE_MODIFIED is stored in seconds, hence the division by 1000.
	 */
	public void makeDirInMediaDB(File dirFile) {

		Uri MediaUri = MediaStore.Files.getContentUri("external");
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DATA, dirFile.getAbsolutePath());
		values.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION );
		values.put(MediaStore.Files.FileColumns.DATE_MODIFIED,System.currentTimeMillis()/1000 );
		mGlobal.getContentResolver().insert(MediaUri, values);
	}

	/**
	 * Inserts a files row for a regular file with its name, size and modified time in seconds;
	 * directories are ignored.
	 */
	public void makeFileInMediaDB(File dirFile) {
		if(!dirFile.isDirectory()){
		Uri MediaUri = MediaStore.Files.getContentUri("external");
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DATA, dirFile.getAbsolutePath());
		values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, dirFile.getName());
		values.put(MediaStore.Files.FileColumns.SIZE, dirFile.length());
		values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, dirFile.lastModified() / 1000);
		mGlobal.getContentResolver().insert(MediaUri, values);
		}
	}
	
	/**
	 * Copies the path lists before starting the thread because the caller clears its own lists as
	 * soon as this returns. The copies are processed in order, children before parents, as
	 * setFilePathList built them.
	 */
	private void renameMediaContentThread(List<String> srcList, List<String> desList,
			final boolean isMove) {
		final int size = srcList.size();
		final List<String> srcPathList = new ArrayList<String>();
		final List<String> desPathList = new ArrayList<String>();

		srcPathList.addAll(srcList);
		desPathList.addAll(desList);
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < size; i++) {
					renameMediaContent(srcPathList.get(i), desPathList.get(i), isMove);
				}
				srcPathList.clear();
				desPathList.clear();
			}
		}).start();
	}
	
	/**
	 * Looks the source path up in the image, video, audio and then general files tables, stopping
	 * at the first hit, to get that row's content URI. On a hit, a cut deletes the row and a
	 * rename rewrites DATA and DISPLAY_NAME to the destination; either way a rescan of the
	 * destination follows on another thread. With no hit in any table the destination is scanned
	 * directly. An SQLiteException during lookup is printed and leaves contentUri null.
	 */
	public void renameMediaContent(String srcPath, String destPath, boolean isCut) {
		Uri contentUri = null;
		
		File srcPathFile = new File(srcPath);
		
		ContentResolver cr = mGlobal.getContentResolver();
		final String filePath = Uri.fromFile(srcPathFile).getPath();
		
		try {
			// Image
			Cursor mediaCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
										null,
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
			
			// Each branch closes the cursor it abandons before reusing the variable; the cursor
			// left open is closed after the chain.
			if (mediaCursor.moveToFirst()) {
				int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int id = mediaCursor.getInt(idColumnIndex);
				contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			} else {
				mediaCursor.close();
				
				// Video
				mediaCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
										null,
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
				
				if (mediaCursor.moveToFirst()) {
					int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					int id = mediaCursor.getInt(idColumnIndex);
					contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				} else {
					mediaCursor.close();
					
					// Audio
					mediaCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
										null,
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
					
					if (mediaCursor.moveToFirst()) {
						int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
						int id = mediaCursor.getInt(idColumnIndex);
						contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
					} else {
						mediaCursor.close();
						
						// Files
						mediaCursor = cr.query(MediaStore.Files.getContentUri("external"), 
										null,
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
						
						if (mediaCursor.moveToFirst()) {
							int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
							int id = mediaCursor.getInt(idColumnIndex);
							contentUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
														
						} else {
							new SingleMediaScanner(mGlobal, destPath, false);
						}
					} // Audio
				} // Video
			} // Image
			mediaCursor.close();
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		

		if (contentUri != null) {
			
			File updateFile = new File(destPath);
			
			// A cut removes the old row and relies on the scan below to create a row for the new
			// path. A rename keeps the row id and only rewrites its path and name.
			if (isCut) {
				cr.delete(contentUri, null, null);
			} else {
				//update DB
				updateFile = new File(destPath);  //After the name changes, update the DB
				String targetFileName = updateFile.getName();

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, updateFile.getAbsolutePath());				
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, targetFileName);				
				cr.update(contentUri, values, null, null);				
			}
			// Rescans the destination with rename mode false, off the calling thread.
			new RenameMediaScanThraed(updateFile.getAbsolutePath(), false).start();
		}
		
	}
	
	/**
	 * Decodes only the bounds, so no pixel memory is allocated. BitmapFactory leaves outWidth and
	 * outHeight at -1 when it cannot decode the file, which marks it as not an image. A null or
	 * missing file also returns false.
	 */
	public static boolean isImage(File file) {
		boolean ret = true;
		
		if (file == null || !file.exists()) {
			ret = false;
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // decode only calculate size
			BitmapFactory.decodeFile(file.getPath(), options);
			
			if (options.outWidth == -1 || options.outHeight == -1)
				ret = false;
		}
		
		return ret;
	}

	/**
	 * Strips only the last extension: report.tar.gz gives report.tar, a name with no dot is
	 * returned whole, and .nomedia gives an empty string.
	 */
	public static String getTitle(String targetFileName) {

		int dotPos = targetFileName.lastIndexOf(".");
		String title = targetFileName ;
		if( dotPos != -1 )
			title = targetFileName.substring(0, dotPos);

		return title;
	}
	
	/**
	 * Thread wrapper so the media scan runs off the caller's thread; mIsDelete is handed to
	 * renameMediaScan as its rename-mode flag.
	 */
	private class RenameMediaScanThraed extends Thread {
		
		private String mFilePath;
		private boolean mIsDelete;
		
		public RenameMediaScanThraed(String filePath, boolean isDelete) {
			mFilePath = filePath;
			mIsDelete = isDelete;
		}
		
		@Override
		public void run() {
			super.run();
			
			renameMediaScan(mFilePath, mIsDelete);
		}
	}

	/**
	 * Works depth-first: each child's row and file go first, so the directory is empty when its
	 * own delete runs. For every path it removes the first matching row from the image, video,
	 * audio or files table, then deletes the file. The file delete runs even when no row was found
	 * or the lookup threw.
	 */
	public void deleteMediaContent(String delPath) {
		Uri contentUri = null;
		File fileToDelete = new File(delPath);
		String videoPath = fileToDelete.getAbsolutePath();
		
		if (fileToDelete.exists() && fileToDelete.isDirectory()) {
			String[] dirEntries = fileToDelete.list();
			
			if (dirEntries != null && dirEntries.length > 0) {
				for (int i = 0; i < dirEntries.length; i++) {
					deleteMediaContent(videoPath + "/" + dirEntries[i]);
				}
			}
		}
		
		ContentResolver cr = mGlobal.getContentResolver();
		final String filePath = Uri.fromFile(fileToDelete).getPath();
		
		try {
			// Image
			Cursor mediaCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
										null, 
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
			
			if (mediaCursor.moveToFirst()) {
				int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int id = mediaCursor.getInt(idColumnIndex);
				contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			} else {
				mediaCursor.close();
				
				// Video
				mediaCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
										null, 
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
				
				if (mediaCursor.moveToFirst()) {
					int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					int id = mediaCursor.getInt(idColumnIndex);
					contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				} else {
					mediaCursor.close();
					
					// Audio
					mediaCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
										null, 
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
					
					if (mediaCursor.moveToFirst()) {
						int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
						int id = mediaCursor.getInt(idColumnIndex);
						contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
					} else {
						mediaCursor.close();
						
						mediaCursor = cr.query(MediaStore.Files.getContentUri("external"), 
										null, 
										MediaStore.Images.Media.DATA + " = ?", 
										new String[] { filePath }, 
										null);
						
						if (mediaCursor.moveToFirst()) {
							int idColumnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
							int id = mediaCursor.getInt(idColumnIndex);
							contentUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
						}
					}
				}
			}

			mediaCursor.close();
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
		if (contentUri != null) {
			cr.delete(contentUri, null, null);
		}
		
		fileToDelete.delete();
	}
	
	/**
	 * Deletes the item's file or tree without touching MediaStore. Children go through the
	 * path-string overload, which re-lists the current directory after each one; the item itself
	 * is then removed from the shared list. Returns 0 when the path no longer exists afterwards
	 * and -1 otherwise.
	 */
	public int deleteTarget(FileItem fileItem) {
		/* check if it is a file or a directory */
		File fileToDelete = new File(fileItem.getFile().getAbsolutePath());
		String videoPath = fileToDelete.getAbsolutePath();
		if (fileToDelete.exists() && fileToDelete.isDirectory()) {
			String[] dirEntries = fileToDelete.list();
			if (dirEntries != null && dirEntries.length > 0) {
				for (int i = 0; i < dirEntries.length; i++) {
					deleteTarget(videoPath + "/" + dirEntries[i]);
				}
			}
		}
		
		fileToDelete.delete();
		
		/* remove item from the list */
		removeFileItem(fileItem);
		
		if (fileToDelete.exists())
			return -1;
		else
			return 0;
	}
	
	/**
	 * Recursive delete for the async delete task. For each path it clears MediaStore rows, deletes
	 * the file, bumps the task's count and publishes progress once per file or folder, so a folder
	 * holding 3 files reports 4 steps. Returns -1 for an item with no local File.
	 */
	public int deleteTarget(OptionMenuActor.AsyncDeleteFiles adf, FileItem fileItem) {
		if (fileItem.getFile() == null)
			return -1;

		/* check if it is a file or a directory */
		File fileToDelete = new File(fileItem.getFile().getAbsolutePath());
		String videoPath = fileToDelete.getAbsolutePath();
		if (fileToDelete.exists() && fileToDelete.isDirectory()) {
			String[] dirEntries = fileToDelete.list();
			if (dirEntries != null && dirEntries.length > 0) {
				for (int i = 0; i < dirEntries.length; i++) {
					File chlid = new File(videoPath + "/" + dirEntries[i]);
					FileItem childfItem = new FileItem(chlid);
					deleteTarget(adf, childfItem);
				}
			}
		}

		deleteMediaContent(videoPath);
		fileToDelete.delete();
		/* remove item from the list */
		removeFileItem(fileItem);
		adf.plusTotalDelCount();
		adf.deletePublishProgress();
		
		if (fileToDelete.exists())
			return -1;
		else
			return 0;
	}
	
	/**
	 * MTP variant: removal goes through the MTP manager, and the list entry is dropped only if
	 * that succeeded. It returns 0 whenever MTP info is present, whatever the outcome.
	 */
	public int deleteTarget(OptionMenuActor.AsyncDeleteFilesMTP adf, FileItem fileItem) {
		if (fileItem.getMtpObjInfo() == null)
			return -1;

		if (mGlobal.getMtpManager().removeObject(fileItem))
			removeFileItem(fileItem);
		
		return 0;
	}
	
	/**
	 * Path-based recursive delete used for children. After each file or folder it rebuilds the
	 * shared list from the current directory, so the view drops entries that are gone.
	 */
	public int deleteTarget(String targetFilePath) {
				
		/* check if it is a file or a directory */
		File fileToDelete = new File(targetFilePath);
		String videoPath = fileToDelete.getAbsolutePath();
		if (fileToDelete.exists() && fileToDelete.isDirectory()) {
			String[] dirEntries = fileToDelete.list();
			if (dirEntries != null && dirEntries.length > 0) {
				for (int i = 0; i < dirEntries.length; i++) {
					deleteTarget(videoPath + "/" + dirEntries[i]);
				}
			}
		}
		
		fileToDelete.delete();
		
		refreshCurDirFileList();
		
		if (fileToDelete.exists())
			return -1;
		else
			return 0;
	}
	
	/* remove item from list */
	private boolean removeFileItem(FileItem item) {
		return currentFileList.remove(item);
	}
	
	/**
	 * Flushes the output stream, then closes each stream and nulls its field. When one throws, its
	 * field is nulled and the method re-enters so the remaining streams still get closed. Every
	 * failure nulls a field first, so the number of streams bounds the recursion depth.
	 */
	private void closeAllStream() {
		if (o_stream != null) {
			try {
				o_stream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				o_stream = null;
				
				closeAllStream();
			}
		}

		if (i_stream != null) {
			try {
				i_stream.close();
				i_stream = null;
			} catch (IOException e) {
				e.printStackTrace();
				i_stream = null;

				closeAllStream();
			}
		}
		
		if (o_stream != null) {
			try {
				o_stream.close();
				o_stream = null;
			} catch (IOException e) {
				e.printStackTrace();
				o_stream = null;

				closeAllStream();
			}
		}

		if (cp_stream != null) {
			try {
				cp_stream.close();
				cp_stream = null;
			} catch (IOException e) {
				e.printStackTrace();
				cp_stream = null;

				closeAllStream();
			}
		}

		if (old_stream != null) {
			try {
				old_stream.close();
				old_stream = null;
			} catch (IOException e) {
				e.printStackTrace();
				old_stream = null;

				closeAllStream();
			}
		}
	}
	
	
	
	/**
	 * Resets the stack to internal home and lists it.
	 */
	public List<FileItem> setInternalMemoryHomeDir() {
		/* set path to internal sdcard home */
		goInternalMemory();
		return refreshCurDirFileList();
	}
	
	/**
	 * Re-resolves the external path and makes it the only stack entry; when not mounted, that path
	 * is the unmounted sentinel.
	 */
	public List<FileItem> setExternalMemoryHomeDir() {
		setExternalHomePath();
		mPathStack.clear();
		mPathStack.push(new DirectoryPath(externalHomePath, 0));		
		return refreshCurDirFileList();
	}
	
	/**
	 * Returns null, not an empty list, when the OTG feature is off.
	 */
	public List<FileItem> setOTGMemoryHomeDir() {
		
		if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) == true) {
			setOTGHomePath();
			mPathStack.clear();
			mPathStack.push(new DirectoryPath(otgHomePath, 0));		
			return refreshCurDirFileList();			
		}
		return null;
	}
	
	/**
	 * Pushes destPath unless it equals the current top, so re-entering the same directory does not
	 * stack duplicates. A relative name is joined to the top with a slash, which requires a
	 * non-empty stack. viewPos is stored in the new entry so goPreviousDir can hand it back.
	 */
	public List<FileItem> goSelectedDir(String destPath, int viewPos, boolean isFullPath) {
		
		if (mPathStack.isEmpty() || !destPath.equals(mPathStack.peek().mPath)) {
			if(isFullPath){
				mPathStack.push(new DirectoryPath(destPath, viewPos));
			}else{
				mPathStack.push(new DirectoryPath(mPathStack.peek().mPath +"/"+destPath, viewPos));
			}
		}
		return refreshCurDirFileList();
	}
	
	/**
	 * Same push rule as goSelectedDir but without listing. Returns false when destPath is already
	 * the top, and true after pushing it with view position 0.
	 */
	public boolean pushPathStack(String destPath, boolean isFullPath) {
		if (mPathStack.isEmpty() || !destPath.equals(mPathStack.peek().mPath)) {
			if(isFullPath){
				mPathStack.push(new DirectoryPath(destPath, 0));
			}else{
				mPathStack.push(new DirectoryPath(mPathStack.peek().mPath +"/"+ destPath, 0));
			}
		} else {
			return false;
		}
		return true; 
	}
	
	/**
	 * Pops the current directory and writes its saved view position into viewPos[0]. The last
	 * entry is never popped, and in that case viewPos is left unchanged. Example: stack [/sdcard,
	 * /sdcard/DCIM with position 7] sets viewPos[0] to 7 and lists /sdcard.
	 */
	public List<FileItem> goPreviousDir(Integer[] viewPos) {
		
		if (mPathStack.size() > 1)
			viewPos[0] = mPathStack.pop().mPrevViewPos;
		
		return refreshCurDirFileList();
	}
	
	/**
	 * Checks a name relative to the stack top; returns false when the stack is empty.
	 */
	public boolean isDirectory(String dirName) {
		return mPathStack.isEmpty() ? 
				false : (new File(mPathStack.peek().mPath + "/" + dirName)).isDirectory();
	}
	
	/**
	 * Each call builds a new calculator that walks the whole tree, so asking for size and count
	 * separately walks it twice.
	 */
	public long getDirSize(String dirName) {
		DirSizeCalculator dsc = new DirSizeCalculator(dirName);
				
		return dsc.getDirSize();
	}
	
	public int getFileNum(String dirName) {
		DirSizeCalculator dsc = new DirSizeCalculator(dirName);
		
		return dsc.getFileNum();
	}
	
	public int getFileNum(File f) {
		DirSizeCalculator dsc = new DirSizeCalculator(f);
		
		return dsc.getFileNum();
	}
	
	public int getDirNum(File f) {
		DirSizeCalculator dsc = new DirSizeCalculator(f);
		
		return dsc.getDirNum();
	}
	
	/**
	 * Returns {folders, files} counted recursively, not counting the root itself.
	 */
	public int[] getDirFileNum(File f) {
		DirSizeCalculator dsc = new DirSizeCalculator(f);
		
		return dsc.getDirFileNum();
	}
	
	/**
	 * Local items are walked on disk and MTP items are asked of the MTP manager; returns null when
	 * the item has neither.
	 */
	public int[] getDirFileNum(FileItem fileItem) {
		int[] dirFileNum = null;
		if (fileItem.getFile() != null) {
			DirSizeCalculator dsc = new DirSizeCalculator(fileItem.getFile());
			dirFileNum = dsc.getDirFileNum();
		} else if (fileItem.getMtpObjInfo() != null) {
			dirFileNum = mGlobal.getMtpManager().getDirFileNum(fileItem);
		}
		return dirFileNum;
	}
	
	public void clearPathStack() {
		mPathStack.clear();
		mPathStack.push(new DirectoryPath(internalHomePath, 0));
	}
	
	public void clearCurFileList() {
		currentFileList.clear();
	}
	
	/**
	 * Never root in MTP mode; otherwise root means at most one entry is on the stack.
	 */
	public boolean isRootDir() {
		return mGlobal.getMtpManager().getMtpModeSelected() ? false : (mPathStack.size() <= 1);
	}
	
	public boolean isInternalHomeDir() {
		return mGlobal.getMtpManager().getMtpModeSelected() ? false : internalHomePath.equals(getCurrentDir());
	}

	/**
	 * Prefix test of the current path against the internal root; false in MTP mode or when there
	 * is no current directory.
	 */
	public boolean isInternalDir() {
		return mGlobal.getMtpManager().getMtpModeSelected() ? false : 
				(getCurrentDir()!=null)?getCurrentDir().startsWith(internalHomePath):false;
	}
	
	public boolean isInternalDir(String path) {
		return path==null?false:path.startsWith(internalHomePath);
	}
	
	public boolean isExternalHomeDir() {
		return mGlobal.getMtpManager().getMtpModeSelected() ? false : externalHomePath.equals(getCurrentDir());
	}
	
	public boolean isExternalDir() {
		return mGlobal.getMtpManager().getMtpModeSelected() ? false : 
				(getCurrentDir()!=null)?getCurrentDir().startsWith(externalHomePath):false;
	}
	public boolean isExternalDir(String path) {
		return path==null?false:path.startsWith(externalHomePath);		
	}

	/**
	 * The OTG checks are false when MTP mode is selected or the OTG feature is off.
	 */
	public boolean isOTGHomeDir() {
		return ((mGlobal.getMtpManager().getMtpModeSelected() == false) && Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) ?  
				otgHomePath.equals(getCurrentDir()) : false;
	}
	
	public boolean isOTGDir() {
		return ((mGlobal.getMtpManager().getMtpModeSelected() == false) && Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) ?
				(getCurrentDir()!=null)?getCurrentDir().startsWith(otgHomePath):false : false;
	}
	public boolean isOTGDir(String path) {
		return (path!=null) && Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) ?
				path.startsWith(otgHomePath):false;		
	}

	/**
	 * Picks the unit from the base-1024 logarithm and keeps at most one decimal. 1536 gives a log
	 * of about 1.06, so group 1 and 1536/1024 = 1.5 KB; 1023 stays 1,023 B. Negative sizes give an
	 * empty string.
	 */
	public String getStringFilesize(long fileSize)
	{
		String ret;
		if(fileSize < 0)
			ret = "";
		else if(fileSize == 0)
			ret = "0 B";
		else
		{
			String[] units = {"B", "KB", "MB", "GB", "TB"};
			int digitGroups = (int) (Math.log10(fileSize)/Math.log10(1024));
			ret = new DecimalFormat("#,##0.#").format(fileSize/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
		return ret;
	}
	
	/**
	 * Same formatting as getStringFilesize, except that values of 4294967295 or more give an empty
	 * string.
	 */
	public String getMtpStringFilesize(long value) {
		String ret;

		if (value < 0) {
			ret = "";
		} else if (value == 0) {
			ret = "0 B";
		} else {
			if (value >= 4294967295L) { //0xffff_ffff
				ret = ""; // invalid file size ( > 4G)
			} else {
				String[] units = {"B", "KB", "MB", "GB", "TB"};
				int digitGroups = (int) (Math.log10(value) / Math.log10(1024));
				ret = new DecimalFormat("#,##0.#").format(value / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
			}
		}
		return ret;
	}	
	
	/**
	 * Re-resolves the external path and reports whether it is anything other than the unmounted
	 * sentinel.
	 */
	public boolean isExistExternalHome() {
		setExternalHomePath();
		return externalHomePath.equals(Environment.MEDIA_UNMOUNTED) ? false : true;
	}
	
	/**
	 * Resolves the path first and then checks the feature, so with the feature off this returns
	 * false even when the model check set a path.
	 */
	public boolean isExistOTGHome() {
		setOTGHomePath();
		
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE))
			return otgHomePath.equals(Environment.MEDIA_UNMOUNTED) ? false : true;
		else
			return false;
	}
	
	/**
	 * Builds the parallel source and destination lists by walking sour depth-first and mapping
	 * each child name under des; children are appended before their parent. For sour /a containing
	 * x and des /b, the lists become [/a/x, /a] and [/b/x, /b].
	 */
	private void setFilePathList(File sour, File des) {
		String videoPath = sour.getAbsolutePath();		
		if (sour.exists() && sour.isDirectory()) {
			String[] dirEntries = sour.list();
			if (dirEntries != null && dirEntries.length > 0) {
				for (int i = 0; i < dirEntries.length; i++) {
					setFilePathList(new File(videoPath + "/" + dirEntries[i]),
							new File(des.getAbsolutePath() + "/" + dirEntries[i]));
				}
			}
		}				
		
		mRenameSrcFilePathes.add(sour.getAbsolutePath());
		mRenameDesFilePathes.add(des.getAbsolutePath());
	}
	
	/**
	 * Rebuilds the recent list and inserts date header items. It returns the field itself, so the
	 * caller's list changes on the next call.
	 */
	public List<FileItem> getRecentUpdateFiles() {
		
		if (!mRecentFileList.isEmpty())
			mRecentFileList.clear();
		
		mRecentFileList.addAll(getRecentUpdateFilesNoDateBar());
		
		setDateTitleBar();
		
		return mRecentFileList;
	}

	/**
	 * Scans every row of the external files table. It keeps existing regular files modified within
	 * RECENT_DATE_DURATION that pass isValidFile, are not hidden unless hidden files are shown,
	 * and are not held by SecretFileManager. The result is sorted with the fixed arguments false
	 * and 1, whatever the user's sort settings.
	 */
	public List<FileItem> getRecentUpdateFilesNoDateBar() {
		List<FileItem> recentFileList = new ArrayList<FileItem>();
		Uri uri = MediaStore.Files.getContentUri("external");									
		ContentResolver cr = mGlobal.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor.moveToFirst()) {
			int index;
			File recentFile = null;
			SecretFileManager secretFileMgr = SecretFileManager.getInstance();
			do {
				index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				String path = cursor.getString(index);
				recentFile = new File(path);
				if(recentFile.exists() && recentFile.isFile() && isRecentDate(recentFile.lastModified()) && isValidFile(recentFile)){
					if(recentFile.isHidden() && !mGlobal.getSettingDB().getProperty_Hidden()){
						// continue in a do-while still evaluates moveToNext, so this skips only
						// the current row.
						continue;
					}
					FileItem tempItem = new FileItem(recentFile);
					if(!secretFileMgr.isMoveFile(tempItem))
						recentFileList.add(new FileItem(new File(path)));
				}
				
			}while(cursor.moveToNext());
		}
		cursor.close();
		FileSort.sort(recentFileList, false, 1);
		
		return recentFileList;
	}
	
	/**
	 * Counts every entry the items span. A local folder counts itself plus its subfolders and
	 * files, a file counts 1, and an MTP item counts only its reported folders and files. Example:
	 * a folder with 2 subfolders and 5 files, plus one loose file, gives 2+5+1+1 = 9.
	 */
	public int getTotalFileNum(List<FileItem> fileList) {
		int retTotal = 0;
		int[] dirFileNum;
		FileItem tmpItem;
	
		for (int i = 0; i < fileList.size(); i++) {
			tmpItem = fileList.get(i);
			if (tmpItem.getMtpObjInfo() != null) {
				dirFileNum = getDirFileNum(tmpItem);
				if (dirFileNum != null) {
					retTotal += dirFileNum[0];
					retTotal += dirFileNum[1];
				}
			} else if (tmpItem.getFile().isDirectory()) {
				dirFileNum = getDirFileNum(tmpItem.getFile());
				retTotal += dirFileNum[0];
				retTotal += dirFileNum[1];
				retTotal++; //add folder itself
			} else {
				retTotal++;
			}
		}
		return retTotal;
	}
	
	/**
	 * Single-item form of the same count.
	 */
	public int getTotalFileNum(FileItem fileItem) {
		int retTotal = 0;
		int[] dirFileNum;

		if (fileItem.getMtpObjInfo() != null) {
			dirFileNum = getDirFileNum(fileItem);
			if (dirFileNum != null) {
				retTotal += dirFileNum[0];
				retTotal += dirFileNum[1];
			}
		} else if (fileItem.getFile().isDirectory()) {
			dirFileNum = getDirFileNum(fileItem.getFile());
			retTotal += dirFileNum[0];
			retTotal += dirFileNum[1];
			retTotal++; //add folder itself
		} else {
			retTotal++;
		}
		return retTotal;
	}

	/**
	 * Walks a tree once at construction and keeps the totals; the getters only read them.
	 */
	private class DirSizeCalculator {
		private long totalDirSize;
		private int totalFileNum;
		private int totalDirNum;
		
		private DirSizeCalculator(String dirName) {
			File path = new File(dirName);
			getDirSize(path);
		}
		
		private DirSizeCalculator(File dirFile) {
			getDirSize(dirFile);
		}
		
		public long getDirSize() {
			
			return totalDirSize;
		}
		
		public int getFileNum() {
			
			return totalFileNum;
		}
		
		public int getDirNum() {
			
			return totalDirNum;
		}
		
		public int[] getDirFileNum() {
			int[] retVal = {totalDirNum, totalFileNum};
			return retVal;		
		}
		
		/**
		 * Recursive walk that sums the lengths of readable files and counts readable files and
		 * folders. Unreadable entries and unlistable folders are skipped, and the starting folder
		 * is not counted.
		 */
		private void getDirSize(File path) {
			
			File[] list = path.listFiles();
			
			if (list == null)
				return;

			int len = list.length;
			for (int i = 0; i < len; i++) {
				if (list[i].isFile() && list[i].canRead()) {
					totalDirSize += list[i].length();
					totalFileNum++;
				} else if (list[i].isDirectory() && list[i].canRead()) {
					getDirSize(list[i]);
					totalDirNum++;
				}
			}
		}
	}
	
	/**
	 * Stack entry pairing a path with the view position given when it was pushed.
	 */
	private class DirectoryPath {
		String mPath;
		int mPrevViewPos;
		
		public DirectoryPath(String path, int viewPos) {
			mPath = path;
			mPrevViewPos = viewPos;
		}
	}
	
	private void goInternalMemory() {
		DirectoryPath path = new DirectoryPath(internalHomePath, 0);
		mPathStack.clear();
		mPathStack.push(path);
	}

	/**
	 * Uses a fixed path when the build model contains the checked marker. Otherwise it uses the
	 * secondary external storage if mounted, else the unmounted sentinel.
	 */
	private void setExternalHomePath() {
		if (Build.MODEL.contains("almero_sdk_addon")) {
			externalHomePath = "/mnt/external_sd";
		} else {
			if (Environment.get2ndExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				externalHomePath =
						Environment.get2ndExternalStorageDirectory()
								.getAbsolutePath();
			} else {
				externalHomePath = Environment.MEDIA_UNMOUNTED;
			}
		}
	}
	/**
	 * Rebuilds the stack with only the home whose path curPath contains, checking external before
	 * OTG; anything else falls back to internal home. A null curPath leaves the stack empty, after
	 * which getCurrentDir returns null.
	 */
	public void resetStack(String curPath) {
		mPathStack.clear();
		
		if(curPath != null){
			if(curPath.contains(externalHomePath)){
				mPathStack.push(new DirectoryPath(externalHomePath, 0));
			}else if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) == true) {
				if(curPath.contains(otgHomePath)){
					mPathStack.push(new DirectoryPath(otgHomePath, 0));
				}else{
					mPathStack.push(new DirectoryPath(internalHomePath, 0));
				}
			}
			else{
				mPathStack.push(new DirectoryPath(internalHomePath, 0));				
			}
		}
	}

	private void setOTGHomePath() {
		if (Build.MODEL.contains("almero_sdk_addon")) {
			otgHomePath = "/mnt/otg_storage";
		} else {		
			if( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) == true) {
				if (Environment.getOTGStorageState().equals(Environment.MEDIA_MOUNTED))
					otgHomePath = Environment.getOTGStorageDirectory().getAbsolutePath();			
				else
					otgHomePath = Environment.MEDIA_UNMOUNTED;
			}	
		}
	}
	
	/**
	 * Lists the stack-top directory into the shared list. It skips hidden entries unless the
	 * setting allows them, skips entries held by SecretFileManager, and flags folders found in the
	 * favorites setting. If the directory is missing or unreadable, the stack is reset to internal
	 * home but this call still returns an empty list. The cancel flag stops the loop after the
	 * current child, leaving a partial list that is still sorted.
	 */
	public synchronized List<FileItem> refreshCurDirFileList() {
		
		if (!currentFileList.isEmpty())
			currentFileList.clear();

		// With an empty stack this returns the mutable list itself.
		if (mPathStack.isEmpty()) {
			return currentFileList;
		}
		SecretFileManager secretFileMgr = SecretFileManager.getInstance();		
		File dir = new File(mPathStack.peek().mPath);
		if(dir.exists() && dir.canRead()){			
			// A hidden current directory yields no children unless hidden files are shown.
			if(!dir.isHidden() || mGlobal.getSettingDB().getProperty_Hidden()){
				File[] children = dir.listFiles();
				if (children != null) {
					for (File child : children) {
						if(!child.isHidden() || mGlobal.getSettingDB().getProperty_Hidden()){
							FileItem curItem = new FileItem(child);
							if(secretFileMgr.isMoveFile(curItem))
								continue;
							if (child.isDirectory()) {
								if(mGlobal.getSettingDB().getProperty_Favoritelist().contains(child.getAbsolutePath()))									
									curItem.setFavoritesDir(true);	
								currentFileList.add(curItem);					
	
							} else {							
								currentFileList.add(curItem);
							}
						}
						
						if (mIsCancel)
							break;	// stop listing when cancelled
					}
				}
			}
		} else{
			goInternalMemory();
		}
		
		FileSort.sort(currentFileList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());		
		return Collections.unmodifiableList(currentFileList);
	}
	
	public void setRefreshFileListCancel(boolean flag) {
		mIsCancel = flag;
	}
	
	/**
	 * True only for times strictly after now minus fourteen days, so a file modified exactly at
	 * the boundary is excluded.
	 */
	private boolean isRecentDate(long modifiedTime) {
		boolean retValue = true;
		
		long curTime = System.currentTimeMillis();
		long recentStartTime = curTime - RECENT_DATE_DURATION;
		
		if (modifiedTime > recentStartTime)
			retValue = true;
		else
			retValue = false;
		
		return retValue;
	}
	
	/**
	 * Rejects names with no base or no extension, plus the tmp, dat and info extensions. photo.jpg
	 * passes, .nomedia fails because its base is empty, and cache.tmp fails. An extension that
	 * parses as an integer also fails, for example 001 when getExt yields it.
	 */
	private boolean isValidFile(File file) {
		
		FileItem fileItem = new FileItem(file);
		String fileNameExt = fileItem.getFileName(); 
		String ext = fileItem.getExt();
		String mFileName = fileNameExt;
		
		if (fileNameExt != null) {
			int dotPos = fileNameExt.lastIndexOf( "." );
			if( dotPos != -1 )
			{
				mFileName = fileNameExt.substring(0, dotPos);
			}
		}

		if (fileNameExt == null)
			return false;
		
		if (fileNameExt.length() == 0)
			return false;
		else if (mFileName.length() == 0)
			return false;
		else if (ext.length() == 0)
			return false;
		else if (ext.equalsIgnoreCase("tmp"))
			return false;
		else if (ext.equalsIgnoreCase("dat"))
			return false;
		else if (ext.equalsIgnoreCase("info"))
			return false;
		else {
			try {
				Integer.parseInt(ext);
				return false;
			} catch(NumberFormatException e) {
				return true;
			}
		}
	}
	
	/**
	 * Sets each item's date string, then walks the list and, at the start of each run of equal
	 * date strings, inserts a header item holding that run. After the insert the index still
	 * points at its old position, which now holds the run's last item, so the outer i++ lands on
	 * the next run's first item and the header is never revisited. Example: [a d1, b d1, c d2]
	 * becomes [H d1 (a,b), a, b, H d2 (c), c]. Equal dates must be adjacent for each to get one
	 * header.
	 */
	private void setDateTitleBar() {
		String strTitleDate = null;
		
		/* Date setting */
		for (FileItem ft : mRecentFileList) {
			ft.setDateStr(getLastModifyDate(ft.getFile()));
		}
		
		/* Add TitleBar */
		for (int i=0; i<mRecentFileList.size(); i++) {
			FileItem fileItem = mRecentFileList.get(i);			
			if (!fileItem.getDateStr().equals(strTitleDate)) {
				strTitleDate = fileItem.getDateStr();
				FileItem fItem = new FileItem(strTitleDate);
				int location = i;				
				
				for (; i<mRecentFileList.size(); i++) {
					FileItem tempItem = mRecentFileList.get(i);
					if (!tempItem.getDateStr().equals(strTitleDate)) {
						break;
					}
					fItem.addList(tempItem);
				}
				mRecentFileList.add(location, fItem);				
			}
		}
	}
	
	/**
	 * Formats the modified time with the date format that DateFormat gives for the Global context.
	 */
	public String getLastModifyDate(File file) {
		Date lastModify= new Date(file.lastModified());		
		return DateFormat.getDateFormat(mGlobal).format(lastModify);
	}
	
	/**
	 * Adds files under rootPath whose extension matches any entry of the comma-separated fileType,
	 * ignoring case, and recurses into readable folders. Hidden entries are skipped unless shown.
	 * Starting at / it collects only top-level files, because recursion is suppressed when
	 * rootPath is exactly /. A type listed twice adds a matching file twice.
	 */
	private void collectionSearch(List<FileItem> searchedFileList, String rootPath, String fileType) {

		File root_dir = new File(rootPath);
		if(root_dir.isHidden() && !mGlobal.getSettingDB().getProperty_Hidden()){
			return;
		}
		File[] list = root_dir.listFiles();

		if (list == null || !root_dir.canRead())
			return;

		for (File check : list) {

			if(check.isHidden() && !mGlobal.getSettingDB().getProperty_Hidden()){
				if (mIsCancel)
					break;
				continue;
			}			
			if (check.isFile()) {
				FileItem item = new FileItem(check);
				if(fileType != null && fileType.length() > 0){
					String[] typeList = fileType.split("\\,");
					for(String ext : typeList){
						if (item.getExt().toLowerCase().equals(ext.toLowerCase()) ) {
							searchedFileList.add(item);
						}	
					}
				}
									
			} else if (check.isDirectory() && (check.canRead())) {
				if (!rootPath.equals("/")) {
					collectionSearch(searchedFileList, check.getAbsolutePath(), fileType);
				}
			}
			if (mIsCancel)
				break;
		}
	}
	
	/**
	 * Maps collection codes to extension lists: 4 uses the document list from ExtManager, 5 only
	 * apk, 6 only dhf. Any other code matches nothing.
	 */
	private boolean isMatchExt(int collection, String srcExt) {
		
		boolean result = false;
		
		ExtManager extLoader = new ExtManager(mGlobal.getResources());

		String[] extArr;
		
		if (collection == 4) {
			extArr = extLoader.loadExtDocs();	
		} else if (collection == 5) {
			extArr = new String[1];
			extArr[0] = "apk";
		} else if (collection == 6) {
			extArr = new String[1];
			extArr[0] = "dhf";
		} else {
			return result;			
		}
			
		for (int i=0; i<extArr.length; i++) {
			if (srcExt.equalsIgnoreCase(extArr[i])) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Case-insensitive membership test; a null or empty list matches nothing.
	 */
	private boolean isMatchExt(String[] specialExt, String srcExt) {
		boolean result = false;
		if( specialExt == null || specialExt.length == 0 )
			return result;
		for (int i=0; i<specialExt.length; i++) {
			if (srcExt.equalsIgnoreCase(specialExt[i])) {
				result = true;
				break;
			}
		}		
		return result;
	}

	
	/**
	 * Fills the shared list from MediaStore for a collection code: 1 images, 2 video, 3 audio, and
	 * 4 to 6 rows from the files table with MEDIA_TYPE_NONE, filtered further by isMatchExt. Rows
	 * held by SecretFileManager are skipped, and each collection sorts with its own settings. An
	 * unknown code returns the cleared mutable list without querying.
	 */
	public synchronized List<FileItem> refreshCollectionFileList(int collection) {
		String mediaType = null;
		
		if (!currentFileList.isEmpty())
			currentFileList.clear();
		
		Uri uri;
		if( collection == 1 ){
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}else if( collection == 2 ){
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}else if( collection == 3 ){
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}else if( collection == 4
				|| collection == 5
				|| collection == 6 ) {
			
			uri = MediaStore.Files.getContentUri("external");
			mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
					+ MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
		}else{
			return currentFileList;
		}

		String targetPath = "";
		SecretFileManager secretFileMgr = SecretFileManager.getInstance();
		ContentResolver cr = mGlobal.getContentResolver();		
		Cursor cursor = cr.query(uri, null, mediaType, null, null);
		
		if (cursor.moveToFirst()) {
			int index;
			do {
				String ext;
				index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				targetPath = cursor.getString(index);
				
				if ((collection == 4)||
					(collection == 5)||
					(collection == 6)) {
					ext = FileItem.extractExtFrom(targetPath);
					// continue goes to the loop condition, so the next row is still read.
					if( !isMatchExt(collection, ext) ) continue;
				}				
				
				FileItem tempItem = new FileItem(new File(targetPath));
				if (!secretFileMgr.isMoveFile(tempItem))
				currentFileList.add(tempItem);
			} while (cursor.moveToNext());
		}
		cursor.close();		
		
		
		if (collection == 1) {
			FileSort.sort(currentFileList, mGlobal.getSettingDB().isImgAscendingSort(), mGlobal.getSettingDB().getImgSortTypeIndex());
		} else if (collection == 2) {
			FileSort.sort(currentFileList, mGlobal.getSettingDB().isMovieAscendingSort(), mGlobal.getSettingDB().getMovieSortTypeIndex());
		} else if (collection == 3) {
			FileSort.sort(currentFileList, mGlobal.getSettingDB().isMusicAscendingSort(), mGlobal.getSettingDB().getMusicSortTypeIndex());
		} else if (collection == 4) {
			FileSort.sort(currentFileList, mGlobal.getSettingDB().isDocAscendingSort(), mGlobal.getSettingDB().getDocSortTypeIndex());
		} else if (collection == 5) {
			FileSort.sort(currentFileList, mGlobal.getSettingDB().isApkAscendingSort(), mGlobal.getSettingDB().getApkSortTypeIndex());
		} else if (collection == 6) {
			FileSort.sort(currentFileList, mGlobal.getSettingDB().isDhfAscendingSort(), mGlobal.getSettingDB().getDhfSortTypeIndex());
		} else {
			FileSort.sort(currentFileList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());	
		}
		
		return Collections.unmodifiableList(currentFileList);
	}
	
	/**
	 * Lists every external files row whose extension is in specialExt, ignoring case, skips
	 * SecretFileManager items, and sorts with the general settings. A null or empty specialExt
	 * gives an empty list after a full scan.
	 */
	public synchronized List<FileItem> refreshSpecialFileList(String[] specialExt) {
		
		if (!currentFileList.isEmpty())
			currentFileList.clear();

		Uri uri = MediaStore.Files.getContentUri("external");
		String targetPath = "";
		Cursor cursor;
		ContentResolver cr = mGlobal.getContentResolver();		
		cursor = cr.query(uri, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			int index;
			String ext;
			SecretFileManager secretFileMgr = SecretFileManager.getInstance();
			do {
				index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				targetPath = cursor.getString(index);
				ext = FileItem.extractExtFrom(targetPath);
				if( isMatchExt(specialExt, ext) ) {
					FileItem mFileItem = new FileItem(new File(targetPath));
					if (!secretFileMgr.isMoveFile(mFileItem)) {
						currentFileList.add(mFileItem);
					}	
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		FileSort.sort(currentFileList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());
		return Collections.unmodifiableList(currentFileList);
	}
	
	
	/**
	 * Rejects the whole inserted chunk and shows a toast when it contains a slash, backslash,
	 * colon, asterisk, question mark, double quote, angle bracket or pipe. Returning an empty
	 * string drops the input; returning null keeps it as typed.
	 */
	public InputFilter fileNameFilter = new InputFilter(){
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps  = Pattern.compile(".*[/\\\\:*?\"<>|].*");
			if (ps.matcher(source).matches()) {
				Toast.makeText(new ContextThemeWrapper(mGlobal, 16975579), R.string.cannot_contain_symbols, Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};
	/**
	 * Rejects, with a toast, any inserted chunk that contains the system line separator; other
	 * input passes unchanged.
	 */
	public InputFilter fileNameFilterLineBreak = new InputFilter(){
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			String separator = System.getProperty("line.separator");
			if (source.toString().contains(separator)) {
				Toast.makeText(new ContextThemeWrapper(mGlobal, 16975579), R.string.cannot_contain_linebreak, Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};
}
