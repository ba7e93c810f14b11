/*
 * Browses one storage unit of an MTP device attached over USB, keeping a current Path that moves
 * as folders are opened, left or refreshed. Each reload variant works out an object handle from
 * the current or given path and hands it to getObjectItem. getObjectItem asks the MtpManager for
 * that folder's children and turns each one into a FileItem under a child Path, reusing a FileItem
 * already held by that Path instead of building a new one. Device and storage descriptions come
 * from the MtpDevice looked up by its USB device name, and the space getters re-query the storage
 * info on every call.
 */
package com.almero.hc.filemanager.mtphost;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.search.engine.FileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MtpUsbDevice {
	private Context mContext;
	private Global mGlobal;
	private final String mDeviceName;
	private final int mDeviceId;
	private final MtpDeviceInfo devInfo;
	private MtpStorageInfo stgInfo;
	private final MtpManager manager;
	private final int mStorageId;
	/**
	 * Raw child list from the most recent getObjectItem call; each load replaces it.
	 */
	private List<MtpObjectInfo> mChildren;
	
	private Stack<Path> pathStack = new Stack<Path>();
	private Path mCurPath;
	private Path rootPath;
	
	/**
	 * Modes for the reload methods; SEARCH_FOREWARD is handled only by the FileItem overload, so
	 * reload(int) returns an empty list for it.
	 */
	public final static int SEARCH_ROOT = 0;
	public final static int SEARCH_FOREWARD = 1;
	public final static int SEARCH_BACKWARD = 2;
	public final static int SEARCH_REFRESH_ALL = 3;
	
	public MtpUsbDevice(Global global, Context context, int deviceId, int storageId, MtpManager mtpManager) {
		this.mContext = context;
		this.mGlobal = global;
		this.manager = mtpManager;
		this.mDeviceId = deviceId;
		this.mStorageId = storageId;
		// Turns the numeric USB id into the device-name string, which is the key MtpManager uses
		// for every device lookup here.
		this.mDeviceName = UsbDevice.getDeviceName(deviceId);
		
		MtpDevice device = manager.getDevice(this.mDeviceName);
		// If the device cannot be found, devInfo and stgInfo stay null, and getDeviceDesc then
		// returns an empty string.
		if (device != null) {
			devInfo = device.getDeviceInfo();
			stgInfo = device.getStorageInfo(storageId);
		} else {
			devInfo = null;
			stgInfo = null;
		}
		
		mChildren = new ArrayList<MtpObjectInfo>();
		
		// Root path: /mtphost/<deviceId>/<storageId>/0
		this.rootPath = Path.fromString("/mtphost/" + String.valueOf(deviceId) + "/" + storageId + "/" + 0);
		this.mCurPath = rootPath;
	}
	
	/**
	 * Never returns null: an unhandled mode or a failed load gives an empty list.
	 */
	public List<FileItem> reload(int search) {
		List<FileItem> fileList = null;
		
		switch(search) {
		case SEARCH_ROOT:
			mCurPath = this.rootPath;
			fileList = getObjectItem(0, this.mCurPath);
			break;
		case SEARCH_BACKWARD:
			mCurPath = mCurPath.getParent();
			// root(storage) 
			int prt = Integer.parseInt(mCurPath.getSuffix());
			int pid = (prt == this.mStorageId) ? 0 : prt;
			fileList = getObjectItem(pid, mCurPath);
			break;
		case SEARCH_REFRESH_ALL:
			// Re-lists the current folder without moving mCurPath, using the same storage-id-to-0
			// mapping as the backward case.
			int cid = Integer.parseInt(mCurPath.getSuffix());
			pid = (cid == this.mStorageId) ? 0 : cid;
			fileList = getObjectItem(pid, mCurPath);
			break;
		}
		
		if (fileList == null)
			fileList = new ArrayList<FileItem>();
			
		return fileList;
	}
	
	/**
	 * With a null item this defers to reload(int); with an item, SEARCH_BACKWARD leaves mCurPath
	 * unchanged and returns an empty list.
	 */
	public List<FileItem> reload(FileItem fileItem, int search) {
		List<FileItem> fileList = null;
		
		if(fileItem == null)
			fileList = reload(search);
		else {
			switch(search) {
			case SEARCH_BACKWARD:
				break;
			case SEARCH_FOREWARD:
				// mCurPath moves to the opened folder, and its children are listed under that path.
				mCurPath = fileItem.getMtpPath();
				int pid = fileItem.getMtpObjHandle();
				fileList = getObjectItem(pid, mCurPath);
				break;
			}
		}
		
		if (fileList == null)
			fileList = new ArrayList<FileItem>();
			
		return fileList;
	}
	
	/**
	 * Lists a folder under the item's own path without moving mCurPath, though it still replaces
	 * mChildren.
	 */
	public List<FileItem> getChild(FileItem fileItem) {
		List<FileItem> fileList = getObjectItem(fileItem.getMtpObjHandle(), fileItem.getMtpPath());

		return fileList;
	}

	
	private List<MtpObjectInfo> loadItems(int storageId, int objectId, Path path) {
		ArrayList<MtpObjectInfo> cList = (ArrayList<MtpObjectInfo>)mGlobal.getMtpManager().getObjectList(mDeviceName, storageId, objectId);
		
		return cList;
	}
	
	private ArrayList<FileItem> getObjectItem(int objId, Path path) {
		ArrayList<FileItem> cList = new ArrayList<FileItem>();
		
		mChildren = loadItems(mStorageId, objId, path);
		if (mChildren != null) {
			for (MtpObjectInfo child : mChildren) {
				// Child paths come from the path argument.
				Path curPath = path.getChild(child.getObjectHandle());
				FileItem fItem = curPath.getObject();
				if (fItem == null)
					fItem = new FileItem(child, curPath);
				else
					fItem.updateMtpContent(child);

				// The emptiness flag is recomputed on every listing, including for reused
				// FileItems.
				boolean isEmpty = manager.isEmptyFolder(fItem);
				fItem.setEmptyDir(isEmpty);
				
				// Add File Items in List
				if(mGlobal.getSettingDB().getProperty_Hidden() == false) {
					if(!fItem.getFileName().startsWith("."))
						cList.add(fItem);
				} else
					cList.add(fItem);
			}
		}
		
		return cList;
	}
	
	public FileItem createObjectItem(MtpObjectInfo info) {
		Path p = getCurItemPath();
		Path curPath = p.getChild(info.getObjectHandle());
		FileItem f = new FileItem(info, curPath);
		
		return f;
	}
	
	/**
	 * parentHandle is not used; the child path is built from p alone.
	 */
	public FileItem createObjectItem(Path p, MtpObjectInfo info, int parentHandle) {
		Path curPath = p.getChild(info.getObjectHandle());
		FileItem f = new FileItem(info, curPath);
		
		return f;
	}
	
	/**
	 * fItem is ignored: a new FileItem is built under the current path and installed on that child
	 * Path through resetObject.
	 */
	public FileItem modifyObjectItem(FileItem fItem, MtpObjectInfo info) {
		Path p = getCurItemPath();
		Path curPath = p.getChild(info.getObjectHandle());
		FileItem f = new FileItem(info, curPath);
		curPath.resetObject(f);

		return f;
	}
	
	public void removeObjectItem(int handle) {
		getCurItemPath().removeItem(handle);
	}
	
	public Path getCurItemPath() {
		return mCurPath;
	}
	
	public int getCurParentId() {
		int objId = Integer.parseInt(getCurItemPath().getSuffix());
		
		return objId;
	}
	
	public int getParentId(FileItem fItem) {
		int hd = Integer.parseInt(fItem.getMtpPath().getSuffix());
		
		return hd;
	}
	
	/**
	 * Gives an empty string without device info, the model alone without storage info, and
	 * otherwise "model(description)".
	 */
	public String getDeviceDesc() {
		return (devInfo == null) ? "" : (
				(stgInfo == null) ? devInfo.getModel() : 
									devInfo.getModel() + "(" + stgInfo.getDescription() + ")");
	}
	
	/**
	 * Re-reads storage info on each call so the figure follows the device, and gives 0 once the
	 * device can no longer be found.
	 */
	public long getFreeSpace() {
		MtpDevice device = manager.getDevice(this.mDeviceName);
		if (device != null) {
			stgInfo = device.getStorageInfo(this.mStorageId);
		} else
			stgInfo = null;
		
		return (stgInfo == null) ? 0 : stgInfo.getFreeSpace();
	}
	
	public long getTotalSpace() {
		MtpDevice device = manager.getDevice(this.mDeviceName);
		if (device != null) {
			stgInfo = device.getStorageInfo(this.mStorageId);
		} else
			stgInfo = null;
		
		return (stgInfo == null) ? 0 : stgInfo.getMaxCapacity();
	}
	
	public String getDeviceName() {
		return mDeviceName;
	}
	
	public int getStorageId() {
		return mStorageId;
	}
	
	/**
	 * Drops the root path and calls the static Path.clearAll; after this, reload(SEARCH_ROOT)
	 * would set mCurPath to null.
	 */
	public void finishCache() {
		this.rootPath = null;
		Path.clearAll();
	}

}
