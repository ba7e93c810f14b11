/*
 * Zips a list of files and folders into one archive, or extracts one archive into a folder, on the
 * caller's thread, and passes progress to an optional AsyncZipFiles task. The constructor fixes
 * the sources, destination and operation; startZip or startUnzip then runs the job and returns a
 * status code. Both directions update the same counters (entries handled, bytes copied, total
 * size), and percentages are computed from them. stopCompression sets a volatile flag that every
 * copy loop checks, so another thread can cancel partway through. Entry names are encoded and
 * decoded with EUC-KR.
 */
package com.almero.hc.filemanager;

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

public class Compression {
	
	private File mSrcFile;
	private File mDestFile;
	private int mOption = 0;
	private List<FileItem> mSrcZipList;
	/**
	 * May be null, in which case progress and file-name updates are skipped.
	 */
	private OptionMenuActor.AsyncZipFiles mAsyncZip;
	private Global mGlobal;
	/**
	 * Volatile so a stop requested from another thread is seen by the copy loops without locking.
	 */
	private volatile boolean mStop = false;
	/**
	 * Used both to write entry names when zipping and to read them when unzipping.
	 */
	private static final String mCharSetName = "EUC-KR";
 
	public static final int COMPRESSION_ZIP = 0;
	public static final int COMPRESSION_UNZIP = 1;
	public static final int COMPRESSION_ZIP_CANCEL = 2;
	public static final int COMPRESSION_UNZIP_CANCEL = 3;
	public static final int COMPRESSION_ERROR = 4;

	/**
	 * Results of the private zip and unzip helpers; the unzip helpers return a literal 1 for a
	 * stop.
	 */
	private static final int COMPRESSION_RETURN_SUCCESS = 0;
	private static final int COMPRESSION_RETURN_CANCEL = 1;

	
	private static boolean debug = true;
	
	
	/**
	 * Running totals shared by zip and unzip: mFileCount counts entries handled, mUpdateSize
	 * counts bytes copied, and mFileSize is the total that percentages are measured against.
	 */
	private int mFileCount = 0;
	private long mFileSize = 0;
	private long mUpdateSize;
	
	
    public static final int START_PROGRESS = 0;
    public static final int UPDATE_FILENAME = 2;
    public static final int PROGRESS_UPDATE = 3;
    public static final int NO_SPACE_LEFT = 4;
    public static final int UNSUPPORTED_ZIP = 5;
	


	/**
	 * Class construct
	 * 
	 * @param srclist
	 *            files to compress
	 * @param destFile
	 *            path where file zipped
	 * @param option
	 *            compression or decompression
	 * @param async
	 *            task that receives progress updates
	 */
	
	public Compression(Global global, List<FileItem> srclist, File destFile,
			int option, OptionMenuActor.AsyncZipFiles async) {
		mSrcZipList = srclist;
		mDestFile = destFile;
		mOption = option;
		mGlobal = global;
		// Only the first item's file is kept, as the archive to extract; srclist must hold at
		// least one item.
		mSrcFile = srclist.get(0).getFile();
		mAsyncZip = async;
		
	}

	public void stopCompression() {
		mStop = true;
	}

	/**
	 * Supplies the total for unzip percentages; startZip replaces it with the summed size of its
	 * sources.
	 */
	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
	
	

	public int startZip() {
		// Summed first so updateProgress can turn bytes written into a percentage.
		mFileSize = getFileSize(mSrcZipList);

		try {
				
				// true keeps each source folder's own name as the top path component inside the
				// archive.
				int result = zip(mSrcZipList, mDestFile, mCharSetName, true);
				// mStop is checked after the helper returns, so a stop request yields the cancel
				// code even if the helper finished.
				if (mStop || result == COMPRESSION_RETURN_CANCEL) {
					mOption = COMPRESSION_ZIP_CANCEL;

				}
				
				

		} catch (IOException e) {
			e.printStackTrace();

			mOption = COMPRESSION_ERROR;
		}
		// On success this is still the option given to the constructor.
		return mOption;
 
	}

	public int startUnzip() {
 
		try {
			int result = unzip(mSrcFile, mDestFile, mCharSetName);

			if (mStop || result == COMPRESSION_RETURN_CANCEL) {
				mOption = COMPRESSION_UNZIP_CANCEL;
			}

		} catch (UnsupportedZipFeatureException e) {
			// Caught ahead of IOException, its superclass, so archives that use unsupported zip
			// features report UNSUPPORTED_ZIP instead of COMPRESSION_ERROR.
			e.printStackTrace();

			mOption = UNSUPPORTED_ZIP;

		} catch (IOException e) {
			e.printStackTrace();

			mOption = COMPRESSION_ERROR;
		}
		return mOption;
	}

	private void updateProgress(long size) {

		if (mAsyncZip != null) {
			// Multiplies before dividing to keep integer precision; for example 3,000,000 of
			// 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
			mAsyncZip.setCompressedSize((int) ((size * 100) / mFileSize));

			mAsyncZip.zipPublishProgress();
		}
	}
	
	private void updateFileName(String fileName,int count) {

		if (mAsyncZip != null) {
	
			mAsyncZip.setCompressedCount(count);
			mAsyncZip.setCompressedFileName(fileName);
		}
	}
	

	
	/**
	 * Folders are sized through the file manager's getDirSize on their absolute path and regular
	 * files by length; any other item adds nothing.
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
	 * Reads entries one at a time: it creates folders, writes each file and feeds progress. It
	 * returns 1 if stopped and 0 otherwise. The zip stream is closed on every exit.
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
			// An entry whose name resolves outside destDir, such as "../x", is skipped and is
			// neither counted nor announced.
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
			
			// Parent folders are created only for names that contain File.separator; a name
			// without it sits directly in destDir.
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

				// createNewFile returns false when the path already exists, so the old file or
				// folder is removed through the file manager and the file is created again.
				mGlobal.getFileManager().deleteTarget(
						target.getAbsolutePath());

				target.createNewFile();
			}
		
			// if target is not a regular file, skip it
			if (!target.isFile()) {

				debug("isFile is failed : " + name);

				continue;
			}

			
			
			// On a read or write failure the catch deletes the partial file, closes this stream
			// and rethrows.
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(target));

			try {
				while (!mStop) {
					int nWritten = zis.read(buf);

					
					if (nWritten < 0)
						break;

					bos.write(buf, 0, nWritten);

					mUpdateSize += nWritten;

					// Progress goes out on the first buffer and then on every third (temp 0, 3, 6,
					// …), which keeps updates sparse; temp carries across entries.
					if (temp % 3 == 0)
						updateProgress(mUpdateSize);

					temp += 1;
				}
			} catch (IOException e) {
				target.delete();

				bos.close();

				throw e;
			}

			bos.close();
			debug("file : " + name);
			// Created with each extracted file's absolute path; the instance is not used
			// afterwards.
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
	 * Writes every readable item into one archive at destFile and skips unreadable ones. It stops
	 * at the first item whose result is not success and returns the last result.
	 */
	private int zip(List<FileItem> fileList, File destFile, String charSetName,
			boolean includeSrc) throws IOException {

		
		ZipArchiveOutputStream zos = null;
		FileOutputStream fos = null;
		int ret = 0;

		try {
			// create new file if not exist.
			if ( !destFile.exists() ) {
				destFile.createNewFile();
			}

			fos = new FileOutputStream(destFile);
			zos = new ZipArchiveOutputStream(fos);


			FileItem tmpItem;
			for (Iterator<FileItem> iterator = fileList.iterator(); iterator
					.hasNext();) {

				tmpItem = iterator.next();

				if (tmpItem.canRead()) {

					ret = zip(tmpItem.getFile(), zos, charSetName, includeSrc);
					if (ret != COMPRESSION_RETURN_SUCCESS) {
						break;
					} // if
				} // if
			}
		} finally {
			// If closing the zip stream throws, the file stream is closed before the error is
			// rethrown; otherwise it is closed afterwards.
			try {
				if ( zos != null ) {
					zos.close();
				}
			} catch (IOException e) {
				if ( fos != null ) {
					fos.close();
				}
				throw e;
			}

			// close FileOutputStream
			if ( fos != null ) {
				fos.close();
			}
		}

		return ret;
	}

	/**
	 * Walks one source with an explicit stack instead of recursion, naming entries relative to
	 * root. With includeSrc, folder /a/b gives "b/" and "b/x.txt"; without it, only "x.txt".
	 */
	private int zip(File src, ZipArchiveOutputStream zos, String charsetName,
			boolean includeSrc) throws IOException {

		if (mStop) {
			return 1;
		}

		// Sets the name encoding on the shared stream before any entry from this source is added.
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
							// bottom, so all folder entries come out before the files are written.
							stack.add(0, fs[k]);
						}
					}
				} // if

				// toPath ends folder names with "/", so empty folders are kept in the archive as
				// entries.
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
			// Closes the entry opened in this pass, whether for a folder or a file, including a
			// file cut short by a stop.
			zos.closeArchiveEntry();
		}

		if (mStop) {
			result = 1;
		}

		return result;
	}

	/**
	 * Strips root's absolute path and turns separators into "/". For root /sd, file /sd/a/b.txt
	 * gives "a/b.txt" and folder /sd/a gives "a/". dir must lie under root.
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

	/**
	 * Canonical paths resolve ".." and links. The trailing separator keeps /data/out2 from
	 * counting as inside /data/out. The folder itself does not count as inside.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	private static void debug(String msg) {
		if (debug) {

			System.out.println(msg);
		}
	}
}
