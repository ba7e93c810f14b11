/*
 * Wraps one child name from a zip directory listing with its full path and archive entry, and
 * derives the display name, directory flag, extension, size and date that sorting uses.
 */
package com.almero.hc.filemanager.zip;

import java.io.File;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

public class ZipItem {

	private String mItemName;
	private String mPath;
	private String mExt;
	private ZipArchiveEntry mZipEntry;

	public ZipItem ( String name )
	{
		mItemName = name;
		mZipEntry = null;
		// Must run after mItemName is set, because extractExtFrom calls isDirectory.
		mExt = extractExtFrom(name);
	}

	public String getItemName() {
		// Directory names keep their trailing separator internally; "b/" is shown as "b".
		return mItemName.endsWith(File.separator) ? mItemName.substring(0, mItemName.lastIndexOf(File.separator)) : mItemName;
	}

	public void setZipEntry(ZipArchiveEntry zipEntry){
		this.mZipEntry = zipEntry;
	}

	public ZipArchiveEntry getZipEntry(){
		return this.mZipEntry;
	}

	public boolean isDirectory() {
		return mItemName.endsWith(File.separator);
	}

	public void setFullpathName(String name){
		mPath = name;
	}

	public String getFullpathName(){
		return mPath;
	}

	public String getExt(){
		return mExt;
	}
	
	public Long getModifiedDate(){
		long modifiedDate = 0; 
		// Without an entry, as for directories implied only by deeper paths, date and size read as
		// 0.
		if(mZipEntry != null)
			modifiedDate = mZipEntry.getTime();
			
		return modifiedDate;
	}

	public Long getSize() {
		long size = 0;
		if(mZipEntry != null)
			size = mZipEntry.getSize();
		
		return size;
	}

	private String extractExtFrom(String fileName)
	{
		int index = fileName.lastIndexOf(".");
		// Text after the last dot, so "x.tar.gz" gives "gz"; directories and names without a dot
		// give "".
		String ext = (isDirectory() || index == -1)? "" : fileName.substring(index + 1, fileName.length());
		return ext;
	}
}
