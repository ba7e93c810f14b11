/*
 * Runs a zip or unzip job on its own thread and reports to the UI through an Android Handler. Each
 * notification is posted as a Runnable that then sends a Message such as START_PROGRESS,
 * UPDATE_FILENAME, PROGRESS_UPDATE, NO_SPACE_LEFT, UNSUPPORTED_ZIP or END_PROGRESS. One
 * constructor takes a single archive to extract, the other a list of items to compress. run resets
 * the counters, does the chosen operation, maps a cancel or failure to a final status and, while a
 * handler is set, ends by posting END_PROGRESS. stopCompression and removeHandler may be called
 * from other threads to cancel the job or to silence its messages.
 */
package com.almero.hc.filemanager;

import android.os.Handler;
import android.os.Message;

import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.SingleMediaScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class CompressionThread extends Thread {
	/**
	 * Archive to extract; in the list constructor it is the first item's file.
	 */
	private File mSrcFile;
	private File mDestFile;
	private int mOption = 0;
	private List<FileItem> mSrcZipList;
	private Handler mHandler;
	private Global mGlobal;
	/**
	 * Volatile so the copy loops see a stop request from the UI thread.
	 */
	private volatile boolean mStop = false;
	/**
	 * Encodes entry names when zipping and decodes them when unzipping.
	 */
	private static final String mCharSetName = "EUC-KR";
 
	public static final int COMPRESSION_ZIP = 0;
	public static final int COMPRESSION_UNZIP = 1;
	public static final int COMPRESSION_ZIP_CANCEL = 2;
	public static final int COMPRESSION_UNZIP_CANCEL = 3;
	public static final int COMPRESSION_ERROR = 4;

	private static final int COMPRESSION_RETURN_SUCCESS = 0;
	private static final int COMPRESSION_RETURN_CANCEL = 1;
	/**
	 * Returned by the list zip when a source no longer exists; run maps it to COMPRESSION_ERROR.
	 */
	private static final int COMPRESSION_RETURN_NOT_EXIST = 2;

	private static boolean debug = true;
	
	
	/**
	 * Per-run totals: entries handled, the byte total that percentages use, and bytes copied so
	 * far.
	 */
	private int mFileCount = 0;
	private long mFileSize = 0;
	private long mUpdateSize;
	
	
    public static final int START_PROGRESS = 0;
    public static final int END_PROGRESS = 1;
    public static final int UPDATE_FILENAME = 2;
    public static final int PROGRESS_UPDATE = 3;
    public static final int NO_SPACE_LEFT = 4;
    public static final int UNSUPPORTED_ZIP = 5;
	


	/**
	 * Class construct
	 * 
	 * @param srcFile
	 *            file to process
	 * @param destFile
	 *            path where file zipped
	 * @param handler
	 *            Handler class
	 * @param option
	 *            compression or decompression
	 */
	public CompressionThread(Global global, File srcFile, File destFile, Handler handler, int option) {
		// Extraction form; with a null item list, this form must not be run with COMPRESSION_ZIP.
		mSrcZipList = null;
		mDestFile = destFile;
		mHandler = handler;
		mOption = option;
		mGlobal = global;
		mSrcFile = srcFile;
	}

	public CompressionThread(Global global, List<FileItem> srclist, File destFile,
			Handler handler, int option) {
		mSrcZipList = srclist;
		mDestFile = destFile;
		mHandler = handler;
		mOption = option;
		mGlobal = global;
		// The first item's file becomes mSrcFile, so srclist must not be empty.
		mSrcFile = srclist.get(0).getFile();
	}

	public void removeHandler() {
		// Runnables already posted check mHandler again and drop their message; a running zip also
		// stops after its current item.
		mHandler = null;
	}

	public void stopCompression() {
		mStop = true;
	}

	public void setFileSize(long fileSize) {
		// Only unzip relies on this; the zip branch of run recomputes the total from its sources.
		mFileSize = fileSize;
	}
	


	@Override
	public void run() {
		
		// Reset on each run so END_PROGRESS reports only this job's entry count and percentages
		// start from zero.
		mFileCount = 0;
		mUpdateSize = 0;
		
		
		switch (mOption) {

		case COMPRESSION_ZIP:
		
			mFileSize = getFileSize(mSrcZipList);

			try {
					
					// true keeps each source folder's name as the top path component in the
					// archive.
					int result = zip(mSrcZipList, mDestFile, mCharSetName, true);
					// mStop is checked after the call, so a stop request gives the cancel status
					// even if zipping had finished.
					if (mStop || result == COMPRESSION_RETURN_CANCEL) {
						mOption = COMPRESSION_ZIP_CANCEL;
					}

					else if (result == COMPRESSION_RETURN_NOT_EXIST) {
						
						// A source that disappeared before it was zipped is reported as a general
						// error.
						mOption = COMPRESSION_ERROR;
					}
	
			} catch (IOException e) {
				e.printStackTrace();
				// Every I/O failure is announced as NO_SPACE_LEFT, and the error status follows in
				// END_PROGRESS.
				noSpaceDevice();

				mOption = COMPRESSION_ERROR;
			}
		break;

		case COMPRESSION_UNZIP:
			
			// Only unzip posts START_PROGRESS; the zip branch sends none here.
			startProgress(mOption);
			
			try {
				
				int result = unzip(mSrcFile, mDestFile, mCharSetName);
				if (mStop || result == COMPRESSION_RETURN_CANCEL) {
					mOption = COMPRESSION_UNZIP_CANCEL;
				}
	
			} catch (UnsupportedZipFeatureException e) {
				// Caught ahead of IOException, its superclass, so unsupported zip features get
				// their own UNSUPPORTED_ZIP message.
				e.printStackTrace();
				// Copied to a local so the null check and the post use the same handler even if
				// removeHandler runs at the same time.
				final Handler handler = mHandler;
				if(handler!= null ) {
					
					handler.post(new Runnable() {

						public void run() {
							if (mHandler != null) {
								// send msg
								Message msg = mHandler.obtainMessage();
	
								msg.what = UNSUPPORTED_ZIP;
	
								msg.sendToTarget();
							}
						}
					});
				}else{
					// With no handler, nothing can be delivered, so run ends here without
					// END_PROGRESS.
					return;
				}
			
				mOption = COMPRESSION_ERROR;
	
			} catch (IOException e) {
				e.printStackTrace();
				noSpaceDevice();

				mOption = COMPRESSION_ERROR;
			}
			break;
		
		}
		
		// arg1 carries the final status, which on success is still the option given to the
		// constructor.
		endProgress(mOption);
		
	}
	private void startProgress(final int option) {
		
			
		// start progressbar
		mHandler.post(new Runnable() {
	
			public void run() {
				if (mHandler != null) {
					// send msg
					Message msg = mHandler.obtainMessage();
	
					msg.what = START_PROGRESS;
	
					// Tells the receiver whether extraction or compression is starting.
					msg.arg1 = option;
					
					msg.sendToTarget();
				}
			}
		});
		

	}
	private void endProgress(final int option) {
		final Handler handler = mHandler;
		if(handler != null ) {
			
			handler.post(new Runnable() {

				public void run() {
					// Checked again on the handler's thread because removeHandler may have run
					// between posting and delivery.
					if (mHandler != null) {
						// send msg
						Message msg = mHandler.obtainMessage();
	
						msg.what = END_PROGRESS;
						// obj is the destination, arg1 the final status and arg2 the number of
						// entries handled.
						msg.obj = mDestFile;
						msg.arg1 = option;
						msg.arg2 = mFileCount;
						msg.sendToTarget();
					}
				}
	
			});
		}
		
	}
	

	private void updateFileName(final String fileName ,final int count) {

		final Handler handler = mHandler;
		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					if (mHandler != null) {
						// send msg
						Message msg = mHandler.obtainMessage();

						msg.what = UPDATE_FILENAME;
						// obj carries the entry name and arg1 its running count.
						msg.obj = fileName;
						msg.arg1 = count;
						msg.sendToTarget();
					}
				}

			});
		
		}
	}

	private void updateProgress(final long size) {

		final Handler handler = mHandler;
		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					if (mHandler != null) {
						// send msg
						Message msg = mHandler.obtainMessage();

						msg.what = PROGRESS_UPDATE;
						// A zero or negative total reports 0 instead of dividing; otherwise 512
						// KiB done of 2048 KiB gives 524,288 × 100 / 2,097,152 = 25.
						if (mFileSize <= 0){
							msg.arg1 = 0;
						}
						
						else{
							msg.arg1 = (int) ((size * 100) / mFileSize);
						}
							
						msg.sendToTarget();
					}
				}

			});
		}
	}
	
	private void noSpaceDevice() {
		// Maybe SD is Full
		final Handler handler = mHandler;
		if (handler != null) {
			
			handler.post(new Runnable() {

				public void run() {
					if (mHandler != null) {
						// send msg
						Message msg = mHandler.obtainMessage();

						msg.what = NO_SPACE_LEFT;

						msg.sendToTarget();
					}
				}
			});
		
		}

	}

	
	/**
	 * Folders are sized through the file manager's getDirSize and regular files by length; other
	 * items add nothing.
	 */
	private long getFileSize(List<FileItem> list) {

		long fileSize = 0;
		for (Iterator<FileItem> iterator = list.iterator(); iterator
				.hasNext();) {

			FileItem tmpItem = iterator.next();
			if (tmpItem.isDirectory()) {
				fileSize += mGlobal.getFileManager().getDirSize(
						tmpItem.getFile().getAbsolutePath());
			} else {
				if (tmpItem.getFile().isFile()) {
					fileSize += tmpItem.getFile().length();
				}

			}

		}
		return fileSize;
	}
	
	/**
	 * Opens the archive file and closes it in finally, whether extraction returns or throws.
	 */
	private int unzip(File zippedFile, File destDir, String charsetName)
			throws IOException {

		int ret = 0;
		InputStream is = null;
		try {
			is = new FileInputStream(zippedFile);
			ret = unzip(is, destDir, charsetName);
		} finally {
			if (is != null)
				is.close();
		}

		return ret;
	}

	/**
	 * Reads entries one at a time, creating folders and writing files. It returns 1 if stopped and
	 * 0 otherwise, and the zip stream is closed on every exit.
	 */
	private int unzip(InputStream is, File destDir, String charsetName)
			throws IOException {

		if (mStop) {
			return 1;
		}

		byte buf[] = new byte[8192];
		int temp = 0;
		int result = 0;

		// false turns off Unicode extra fields, so names are decoded only with charsetName.
		ZipArchiveInputStream zis = new ZipArchiveInputStream(is,
				charsetName, false);

		// if destination folder does not exists create it
		if (!destDir.exists() && !destDir.mkdirs()) {
			zis.close();
			throw new IOException("Unable to create folder" + destDir);
		}

		try {

		

		while (!mStop) {
			ZipArchiveEntry entry = zis.getNextZipEntry();

			if (entry == null)
				break;

			String name = entry.getName();
			File target = new File(destDir, name);
			// Names that resolve outside destDir, such as "../x", are skipped before they are
			// counted or announced.
			if (!isInsideDir(destDir, target)) {
				debug("skipped : " + name);
				continue;
			}
			mFileCount += 1;
			
			updateFileName(name, mFileCount);
			
			if (entry.isDirectory()) {
				// create folder
				// if folder already exists ignore
				if (!target.exists()) {
					target.mkdirs();
				}

				debug("dir  : " + name);
				continue;
			}
			
			// Parent folders are created only for names containing File.separator.
			if (name.indexOf(File.separator) != -1) {
				// parent folder of the entry
				File dir = target.getParentFile();

				// if directory path does not exists create it
				if (!dir.exists() && !dir.mkdirs()) {
					zis.close();
					throw new IOException("Unable to create folder" + target);
				}
			}

	
			// if the file already exists, delete it and create it again
			if (!target.createNewFile()) {

				debug("createNewFile is faild : " + name);

				// createNewFile returns false for an existing path, so the old file or folder is
				// deleted through the file manager and the file is created again.
				mGlobal.getFileManager().deleteTarget(
						target.getAbsolutePath());

				target.createNewFile();
			}
		
			// if target is not a regular file, skip it
			if (!target.isFile()) {

				debug("isFile is failed : " + name);

				continue;
			}

			// Both streams are closed in finally whether copying ends, stops or throws. bos.close
			// also closes fos, and if it throws, fos is closed directly.
			FileOutputStream fos = new FileOutputStream(target);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			try {
				while (!mStop) {
					int nWritten = zis.read(buf);

					
					if (nWritten < 0)
						break;

					bos.write(buf, 0, nWritten);

					mUpdateSize += nWritten;

					// Progress goes out on the first buffer and then every third (temp 0, 3, 6,
					// …); temp carries across entries.
					if (temp % 3 == 0)
						updateProgress(mUpdateSize);

					temp += 1;
				}
			} finally {

				try {
					bos.close();
					fos.close();
				} catch (IOException e) {

					fos.close();
				}

			}

			debug("file : " + name);
			// Created with each extracted file's absolute path; the instance is not kept.
			SingleMediaScanner msc = new SingleMediaScanner(
									mGlobal, target.getAbsolutePath(), false);
			
		}
		} finally {
			zis.close();
		}
		if (mStop) {

			result = 1;
		}

		return result;
	}

	/**
	 * Stops at the first missing item with COMPRESSION_RETURN_NOT_EXIST and skips unreadable
	 * items. It also stops at the first non-success result or once the handler is removed, and
	 * returns the last result.
	 */
	private int zip(List<FileItem> fileList, File destFile, String charSetName,
			boolean includeSrc) throws IOException {

		FileOutputStream fos;
		
		int ret = 0;
			
		
		// create new file if not exist.
		if ( !destFile.exists() ) {
			destFile.createNewFile();
		}
		
		// Opened before the try, so a failure to open throws before there is anything to close.
		fos = new FileOutputStream(destFile);
		ZipArchiveOutputStream zos = new ZipArchiveOutputStream(fos);

		try {

			FileItem tmpItem;
			for (Iterator<FileItem> iterator = fileList.iterator(); iterator
					.hasNext();) {

				tmpItem = iterator.next();
				if ( !tmpItem.exists() ) {
					ret = COMPRESSION_RETURN_NOT_EXIST;
					break;
				}

				if (tmpItem.canRead()) {

					ret = zip(tmpItem.getFile(), zos, charSetName, includeSrc);

					
					if ( ret != COMPRESSION_RETURN_SUCCESS) {
						break;
					} // if
										
				} // if

				// stop when the handler has been removed
				if (mHandler == null) {
					break;
				}
			}
		} finally {

			// the archive must be finished before its file stream is closed
			try {
				zos.close();
			} finally {
				// Runs even when zos.close throws, so the file descriptor is released either way.
				fos.close();
			}
		}

		return ret;
	}

	/**
	 * Walks one source with an explicit stack, naming entries relative to root. With includeSrc,
	 * folder /a/b yields "b/" and "b/x.txt"; without it, only "x.txt".
	 */
	private int zip(File src, ZipArchiveOutputStream zos, String charsetName,
			boolean includeSrc) throws IOException {

		if (mStop) {
			return 1;
		}

		// Applied to the shared stream before this source adds any entry.
		zos.setEncoding(charsetName);

		int temp = 0;

		int result = 0;

		byte[] buf = new byte[8192];

		Stack<File> stack = new Stack<File>();
		File root = null;


		if (src.isDirectory()) {
			if (includeSrc) {
				stack.push(src);
				root = src.getParentFile();
			} else {
				File[] fs = src.listFiles();
				if (fs != null) {
					for (int k = 0; k < fs.length; k++) {

						if (mStop) {
							break;
						}

						stack.push(fs[k]);
					}
				}
				root = src;
			}
		} else {
			stack.push(src);
			root = src.getParentFile();
		}

		while (!stack.isEmpty() && !mStop) {

			File f = stack.pop();
			String name = toPath(root, f);
			
			
			if (f.isDirectory()) {
				debug("dir  : " + name);

				File[] fs = f.listFiles();
				if (fs != null) {
					for (int k = 0; k < fs.length; k++) {
						if (fs[k].isDirectory()) {
							stack.push(fs[k]);
						} else {
							// Subfolders go on top and are opened next, while files go to the
							// bottom, so all folder entries precede the file entries.
							stack.add(0, fs[k]);
						}
					}
				} // if

				// The name from toPath ends in "/", so empty folders remain as entries.
				ZipArchiveEntry ze = new ZipArchiveEntry(name);
				zos.putArchiveEntry(ze);

			} else {

				FileInputStream fis = null;

				//updateCount
				
				mFileCount += 1;

				updateFileName(name, mFileCount);
				
				debug("file : " + name);

				ZipArchiveEntry ze = new ZipArchiveEntry(name);

				zos.putArchiveEntry(ze);
				int length = 0;
				try {
					fis = new FileInputStream(f);

					while (!mStop) {
						length = fis.read(buf, 0, buf.length);
						if (length < 0)
							break;

						zos.write(buf, 0, length);
						mUpdateSize += length;

						if (temp % 3 == 0)
							updateProgress(mUpdateSize);

						temp += 1;
					}

				} finally {

					if (fis != null)
						fis.close();
				}

			}
			// Closes the entry opened in this pass, including a file cut short by a stop.
			zos.closeArchiveEntry();
		}

		if (mStop) {
			result = 1;
		}

		return result;
	}

	/**
	 * Removes root's absolute path and converts separators to "/". For root /sd, file /sd/a/b.txt
	 * becomes "a/b.txt" and folder /sd/a becomes "a/".
	 */
	private String toPath(File root, File dir) {
		String path = dir.getAbsolutePath();
		path = path.substring(root.getAbsolutePath().length()).replace(
				File.separatorChar, '/');
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (dir.isDirectory() && !path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	private static boolean isInsideDir(File dir, File target) throws IOException {
		// Canonical paths resolve ".." and links before comparing.
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		// The added separator stops a sibling such as /data/out2 from matching /data/out, and
		// destDir itself does not match.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	private static void debug(String msg) {
		if (debug) {

			System.out.println(msg);
		}
	}
}
