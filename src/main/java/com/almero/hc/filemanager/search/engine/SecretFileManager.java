/*
 * Keeps five static lists of FileItem entries, one for each SecretType except NONE, that record
 * which files are queued to be moved, and answers whether a given file is among them. Callers get
 * the shared instance through getInstance, add batches with addMoveFiles, test single items with
 * isMoveFile, and empty one list or all of them. freeInstance clears every list and drops the
 * instance, so the next getInstance builds a fresh one. The lists are static, so every instance
 * sees the same entries.
 */
package com.almero.hc.filemanager.search.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SecretFileManager {
	/**
	 * Created lazily by getInstance and set back to null by freeInstance.
	 */
	private static SecretFileManager mInstance;
	private static List<FileItem> mMoveFileListImage = new ArrayList<FileItem>();
	private static List<FileItem> mMoveFileListVideo = new ArrayList<FileItem>();
	private static List<FileItem> mMoveFileListMusic = new ArrayList<FileItem>();
	private static List<FileItem> mMoveFileListVoice = new ArrayList<FileItem>();
	private static List<FileItem> mMoveFileListFile = new ArrayList<FileItem>();
	
	public static SecretFileManager getInstance() {
		if(mInstance == null) {
			mInstance = new SecretFileManager();
		}
		return mInstance;
	}

	public static void freeInstance() {
		clearAllMoveFiles();
		mInstance = null;
	}
	
	/**
	 * Clearing the lists here means a newly built instance never inherits entries left over from
	 * an earlier one.
	 */
	private SecretFileManager() {
		clearAllMoveFiles();
	}
	
	public static void clearAllMoveFiles() {
		mMoveFileListImage.clear();
		mMoveFileListMusic.clear();
		mMoveFileListFile.clear();
		mMoveFileListVideo.clear();
		mMoveFileListVoice.clear();
	}
	
	/**
	 * Appends the whole batch to the list for the given type, and NONE falls to default and is
	 * ignored. Duplicates are not filtered, so adding the same item twice stores it twice.
	 */
	public synchronized void addMoveFiles(FileItem.SecretType type, List<FileItem> list) {
		switch (type) {
		case IMAGE:
			mMoveFileListImage.addAll(list);
			break;
		case VIDEO:
			mMoveFileListVideo.addAll(list);
			break;
		case MUSIC:
			mMoveFileListMusic.addAll(list);
			break;
		case VOICE:
			mMoveFileListVoice.addAll(list);
			break;
		case OTHERS:
			mMoveFileListFile.addAll(list);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Empties only the list for the given type. For NONE no list is chosen and nothing changes.
	 */
	public synchronized void clearMoveFiles(FileItem.SecretType type) {
		List<FileItem> moveFileList = null;
		switch (type) {
		case IMAGE:
			moveFileList = mMoveFileListImage;
			break;
		case VIDEO:
			moveFileList = mMoveFileListVideo;
			break;
		case MUSIC:
			moveFileList = mMoveFileListMusic;
			break;
		case VOICE:
			moveFileList = mMoveFileListVoice;
			break;
		case OTHERS:
			moveFileList = mMoveFileListFile;
			break;
		default:
			break;
		}

		if(moveFileList != null) moveFileList.clear();
	}
	
	/**
	 * Matches by absolute path, not by object identity. Checks the image, video, music, voice and
	 * other lists in turn and returns true at the first hit. An item with a null file, and list
	 * entries whose file is null, never match.
	 */
	public synchronized boolean isMoveFile(FileItem item) {
		if(item == null) return false;
		
		File srcfile = item.getFile();
		if(srcfile == null) return false;
		
		String srcPath = srcfile.getAbsolutePath();
		int i = 0;


		if(mMoveFileListImage.size() > 0) {
			for(i = 0; i < mMoveFileListImage.size(); i++) {
				File file = mMoveFileListImage.get(i).getFile();
				if(file == null) continue;
				
				if(srcPath.equals(file.getAbsolutePath())) break;
			}
			// The loop leaves i below size only when it broke on a match, because a full pass ends
			// with i equal to size.
			if(i < mMoveFileListImage.size()) return true;
		}

		if(mMoveFileListVideo.size() > 0) {
			for(i = 0; i < mMoveFileListVideo.size(); i++) {
				File file = mMoveFileListVideo.get(i).getFile();
				if(file == null) continue;
				
				if(srcPath.equals(file.getAbsolutePath())) break;
			}
			if(i < mMoveFileListVideo.size()) return true;
		}
		
		if(mMoveFileListMusic.size() > 0) {
			for(i = 0; i < mMoveFileListMusic.size(); i++) {
				File file = mMoveFileListMusic.get(i).getFile();
				if(file == null) continue;
				
				if(srcPath.equals(file.getAbsolutePath())) break;
			}
			if(i < mMoveFileListMusic.size()) return true;
		}

		if(mMoveFileListVoice.size() > 0) {
			for(i = 0; i < mMoveFileListVoice.size(); i++) {
				File file = mMoveFileListVoice.get(i).getFile();
				if(file == null) continue;
				
				if(srcPath.equals(file.getAbsolutePath())) break;
			}
			if(i < mMoveFileListVoice.size()) return true;
		}
		
		if(mMoveFileListFile.size() > 0) {
			for(i = 0; i < mMoveFileListFile.size(); i++) {
				File file = mMoveFileListFile.get(i).getFile();
				if(file == null) continue;
				
				if(srcPath.equals(file.getAbsolutePath())) break;
			}
			if(i < mMoveFileListFile.size()) return true;
		}
			
		return false;
	}
}
