/*
 * Indexes a zip archive's entry names into a directory tree and lets callers browse, count and
 * extract entries from it. The constructor reads every entry once and fills mZipEntryMap, which
 * maps a directory key such as "/a/b/" to the names of its direct children, with directory names
 * ending in the separator. mPathStack holds the keys of the directories entered, and its top is
 * the current one; getRootDirList must run before the other navigation calls so the stack is not
 * empty. getCurFileList turns the current key's names into sorted ZipItems, and unzipForEntry
 * streams one of those items out of the archive into a single scratch directory.
 */
package com.almero.hc.filemanager.zip;

import android.util.Log;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.search.engine.SingleMediaScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipEntryLoader {

	private ZipFile zipFile;
	/**
	 * Keys of entered directories, with root "/" at the bottom; each pushed value must be a
	 * mZipEntryMap key such as "/a/b/".
	 */
	private final Stack<String> mPathStack = new Stack<String>();


	/**
	 * Maps a directory key to its child names; a directory entry also adds an empty name under its
	 * own key, and readers skip it.
	 */
	private final HashMap<String, List<String>> mZipEntryMap = new HashMap<String, List<String>>();
	private Global mGlobal;
	/**
	 * The extraction streams are fields so closeAllStream can close whatever unzipForEntry opened;
	 * overlapping extractions on one loader would overwrite them.
	 */
	ZipArchiveInputStream zis;
	BufferedOutputStream bos;
	FileInputStream fis;
	FileOutputStream fos;

	public ZipEntryLoader(Global global, File archive) throws ZipException, IOException {
		mGlobal = global;
		// Entry names are decoded as EUC-KR and must use File.separator between path parts, since
		// all splitting below relies on it.
		zipFile = new ZipFile(archive, "EUC-KR");
		try {
		Enumeration<ZipArchiveEntry> enumZipEntry = zipFile.getEntries();
		System.out.println("getEntries");

		while(enumZipEntry.hasMoreElements()) {
			ZipArchiveEntry zipEntry = enumZipEntry.nextElement();

			// A bare separator entry would add an empty name under the root, so it is skipped.
			if(zipEntry.getName().equals(File.separator))
				continue;

			int depth = getDepth(zipEntry.getName());
			StringBuffer key = new StringBuffer();

			List<String> value;

			// For "a/b/c.txt" this gives ["a","b","c.txt"]; for "a/b/" the trailing empty part is
			// dropped, giving ["a","b"].
			String[] dirDepth = zipEntry.getName().split(File.separator);
			// Example: "a/b/c.txt" has depth 2, key "/a/b/" and value "c.txt"; "a/b/" has depth 1,
			// key "/a/" and value "b/".
			if(depth == 0)
			{
				key.append(File.separator);
			}
			else
			{
				key.append(File.separator).append(getKey(zipEntry.getName())).append(File.separator);
			}
			if(mZipEntryMap.containsKey(key.toString()))
				value = mZipEntryMap.get(key.toString());
			else
				value = new ArrayList<String>();

			String valueStr;
			if(zipEntry.getName().endsWith(File.separator))
				valueStr = dirDepth[dirDepth.length-1] + File.separator;
			else
				valueStr = dirDepth[dirDepth.length-1];
			if(!value.contains(valueStr))
				value.add(valueStr);
			mZipEntryMap.put(key.toString(), value);

			// Registers every ancestor level too, so directories that have no entry of their own
			// still appear; for "a/b/c.txt" this adds "a/" under "/", "b/" under "/a/" and "c.txt"
			// under "/a/b/".
			if(dirDepth.length > 0)
			{
				StringBuffer keyBuf = new StringBuffer();
				keyBuf.append(File.separator);
				int last;
				// A directory entry walks one step further, to i equal to its part count, and adds
				// "" under its own key so an empty directory still has a list.
				if(zipEntry.getName().endsWith(File.separator))
					last = dirDepth.length;
				else
					last = dirDepth.length-1;

				for(int i =0 ; last>=i; i++){
					if(i < last)
						valueStr = dirDepth[i] + File.separator;
					else if(i == last && !zipEntry.getName().endsWith(File.separator))
						valueStr = dirDepth[i];
					else if(i == last)
						valueStr = "";
					else{
						valueStr = "";
					}                                

					List<String> subValue;
					if(mZipEntryMap.containsKey(keyBuf.toString()))
						subValue = mZipEntryMap.get(keyBuf.toString());
					else
						subValue = new ArrayList<String>();

					if(!subValue.contains(valueStr)){
						subValue.add(valueStr);
						mZipEntryMap.put(keyBuf.toString(), subValue);
					}

					// Appending the value moves the key down one level for the next step.
					keyBuf.append(valueStr);
				}
			}
		}


		} finally {
			// The archive is closed once indexing ends, even when reading throws.
			zipFile.close();
		}
	}

	/**
	 * Counts separators after index 0, minus a trailing one: "a/b/c.txt" gives 2, "a/b/" gives 1
	 * and "a.txt" gives 0.
	 */
	private int getDepth(String src)
	{
		int depth = 0;
		int index = 0 ;
		String sub = File.separator;
		while((index = src.indexOf(sub, index)) > 0)
		{
			depth++;
			index = index + sub.length();
		}
		if(src.endsWith(File.separator))
			depth -= 1;

		return depth;
	}

	/**
	 * Returns the parent path without outer separators: "a/b/c.txt" gives "a/b" and "a/b/" gives
	 * "a". It is only called when depth is above 0, so a parent separator exists.
	 */
	private String getKey(String src)
	{
		Log.d("Filemanager", "src : " + src);
		String keyStr;
		if(src.endsWith(File.separator))
		{
			String subStr = src.substring(0, src.lastIndexOf(File.separator));
			keyStr = subStr.substring(0, subStr.lastIndexOf(File.separator));
		}
		else
		{
			keyStr = src.substring(0, src.lastIndexOf(File.separator));
		}


		return keyStr;
	}

	/**
	 * get root directory
	 */
	public List<ZipItem> getRootDirList() {
		// Clearing first lets this reset navigation from any depth.
		mPathStack.clear();
		mPathStack.push(File.separator);
		return getCurFileList();
	}

	/**
	 * enter the given directory
	 */
	public List<ZipItem> getSpecificDirList(String dir) {
		// dir is not checked against the map; an unknown key yields an empty list, and
		// getPreviousDirList pops it again.
		mPathStack.push(dir);
		return getCurFileList();
	}

	/**
	 * get previous directory
	 */
	public List<ZipItem> getPreviousDirList() {
		// The root key is never popped, so peek keeps working after getRootDirList.
		if (mPathStack.size() > 1) {
			mPathStack.pop();
		}
		return getCurFileList();
	}

	/**
	 * get current directory
	 */
	public String getCurrentDir() {
		// Throws EmptyStackException if getRootDirList has not run yet.
		return mPathStack.peek();
	}

	/**
	 * is root directory?
	 */
	public boolean isRootDir() {
		return mPathStack.peek().equals(File.separator);
	}

	/**
	 * get filelist of current directory
	 */
	public List<ZipItem> getCurFileList() {
		String path = mPathStack.peek();		
		List<String> list = mZipEntryMap.get(path);
		List<ZipItem> itemList = new ArrayList<ZipItem>();

		if(list != null){
			for(String entryStr : list){
				// Skips the empty marker added for directory entries.
				if(entryStr.length() > 0){
					String entryName = path + entryStr;		
					ZipItem item = new ZipItem(entryStr);
					item.setFullpathName(entryName);
					// Drops the leading separator to match archive names, so "/a/b/c.txt" looks up
					// "a/b/c.txt". Directories known only from deeper paths have no entry and stay
					// null, so their size and date read as 0.
					item.setZipEntry(zipFile.getEntry(entryName.substring(1, entryName.length())));
					System.out.print("ZipItem name:" + item.getItemName());
					if(item.getZipEntry() != null)
					{
						System.out.println(", size:" + item.getZipEntry().getSize() + ", modified date:" + item.getZipEntry().getTime());
					}
					else
					{
						System.out.println("ZipEntry is NULL!");
					}
					itemList.add(item);
				}
			}
		}
		// The order is read from the sort settings on every call.
		ZipSort.sort(itemList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex()); 
		return itemList;
	}

	/**
	 * close all open streams
	 */
    private void closeAllStream() {
        // Each failed close nulls its field before recursing, so the recursion closes the
        // remaining streams and ends; bos is closed before fos so buffered bytes are flushed
        // first.
        if (fis != null) {
            try {
                fis.close();
                fis = null;
            } catch (IOException e) {
            	fis = null;
            	closeAllStream();
                e.printStackTrace();
            }
        }

        if (bos != null) {
            try {
                bos.close();
                bos = null;
            } catch (IOException e) {
            	bos = null;
            	closeAllStream();
                e.printStackTrace();
            }
        }

        if (zis != null) {
            try {
                zis.close();
                zis = null;
            } catch (IOException e) {
            	zis = null;
            	closeAllStream();
                e.printStackTrace();
            }
        }

        if (fos != null) {
            try {
                fos.close();
                fos = null;
            } catch (IOException e) {
            	fos = null;
            	closeAllStream();
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * unzip zipItem of file
	 */
    public File unzipForEntry(File src, ZipItem item){

    	// Returns the extracted file, or null when the archive cannot be opened or the target
    	// cannot be created or written. item must carry a non-null zip entry, whose name is
    	// matched.
    	File target = null;
    	File parent = null;
    	byte[] buf = new byte[8192];
    	String targetPath = mGlobal.getFileManager().getInternalHomeDir() + "/Android/data/" + mGlobal.getPackageName() + File.separator;
    	
    	try {
            fis = new FileInputStream(src);	
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		} 
    	
    	// A new sequential stream is read from the start, so the cost grows with the entry's
    	// position in the archive.
    	zis = new ZipArchiveInputStream(fis, "EUC-KR", false);
    	try {
    		ZipArchiveEntry entry;
    		// Advances until the entry name equals the item's; the stream then reads that entry's
    		// data.
    		do{
    			entry = zis.getNextZipEntry();
    		}while(entry != null && !entry.getName().equals(item.getZipEntry().getName()));

    	} catch (IOException e) {
    		closeAllStream();
    		return null;
    	}

    	
    	// Every file already in the scratch directory is passed to SingleMediaScanner and deleted,
    	// so one extraction replaces the previous one.
    	parent = new File(targetPath);
    	if(parent.exists()){
    		File[] fileList = parent.listFiles();
    		if(fileList != null){
    			for(File tmpFile : fileList){
    				new SingleMediaScanner(mGlobal, tmpFile.getAbsolutePath(), true);
    				tmpFile.delete();
    			}
    		}
    		
    	}
    	// The file is named by the item name only, without the entry's directories.
    	target = new File(targetPath, item.getItemName());
    	parent = target.getParentFile();
    	if(!parent.exists()) {
    		if(!parent.mkdirs()) {
    			target = null;
    			closeAllStream();
    			return target;
    		}
    	}

        Log.i("unzip", "target=" + target.getAbsolutePath());

    	try {
			target.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			closeAllStream();
			return null;
		}
        try {
            fos = new FileOutputStream(target);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            closeAllStream();
            return null;
        }
    	
        bos = new BufferedOutputStream(fos );

        int nWritten;
        
        try {
			// Copies in 8192-byte chunks until read returns -1 at the end of the entry.
			while((nWritten = zis.read(buf))>=0){
				bos.write(buf, 0, nWritten);
			}
		} catch (IOException e) {
			closeAllStream();
			return null;
		}
        
        // Streams are closed before the scan so the buffered bytes are already in the file.
        closeAllStream();
        new SingleMediaScanner(mGlobal, target.getAbsolutePath(), false);
    	
    	return target;    	
    }
	
	/**
	 * Get the number of directories and files.
	 */
	public int[] getFileDirNum(String dir){
		// Returns {directories, files} counted at all levels below dir, which must be a key such
		// as "/a/"; a null or unknown key gives {0, 0}.
		CalcFileDirNum calcFileDirNum = new CalcFileDirNum(dir);
		return calcFileDirNum.getTotalFileDirNum();
	}

	/**
	 * assist getFileDirNum()
	 */
	private class CalcFileDirNum {
		private int _fileNum = 0;
		private int _dirNum = 0;

		public CalcFileDirNum(String dir) {
			getFileDirNum(dir);
		}

		public int[] getTotalFileDirNum() {
			// Directories come first in the array.
			int[] ret = { _dirNum, _fileNum };
			return ret;
		}

		public void getFileDirNum(String dir) {
			if (dir == null)
				return;

			List<String> list = mZipEntryMap.get(dir);
			
			if(list != null){
				for (String tmpEntry : list){
					if(tmpEntry.length() == 0)
						continue;
					
					String entryStr = dir + tmpEntry;
					if(entryStr.endsWith(File.separator)){
						_dirNum++;
						// Recurses into the child's key, e.g. "/a/" plus "b/" gives "/a/b/".
						getFileDirNum(dir + tmpEntry);
					}else{
						_fileNum++;
					}
				}
			}	
		}
	}

}
