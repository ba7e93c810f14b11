/*
 * Wraps the inherited MTP client so the file manager can browse, copy to and from, rename, delete
 * and preview objects on USB-attached MTP devices. A static map of MtpUsbDevice entries, one per
 * device storage, is rebuilt when devices attach and is keyed by a description string. Selecting
 * an entry with setTarDevice or getRootObject sets tarDevice, deviceName and storageId, which
 * nearly every later call passes to the base client. Browsing caches the last listing in
 * objectList and tracks navigation in pathStack. Creating, renaming and deleting edit that cached
 * list in place so the screen can refresh without a reload.
 */
package com.almero.hc.filemanager.mtphost;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.MainView;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileSort;
import com.almero.hc.filemanager.search.engine.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class MtpManager extends MtpClient implements MtpClient.Listener {
	
	/**
	 * Shared by every instance; setIsCancel lets another thread stop the recursive walk in
	 * getObjectListInfoDir between objects.
	 */
	private static boolean mIsCancel = false;
	/**
	 * Static, so all instances see the same map; rebuilt by initMtpDevices and emptied on removal
	 * or feature-off.
	 */
	private static HashMap<String, MtpUsbDevice> devices = new HashMap<String, MtpUsbDevice>();
    /**
     * Direction codes passed to getChildObject and on to MtpUsbDevice.reload to say how the
     * listing moves.
     */
    public final static int search_root = 0;
    public final static int search_foreward = 1;
    public final static int search_backward = 2;
    public final static int search_refresh_all = 3;
    public final static int search_refresh = 4;
    /**
     * Equals 2^32 - 1, the largest value an unsigned 32-bit size can hold; the size checks treat
     * any file at or above it as too large.
     */
    public final static long MTP_MAX_FILE_SIZE = 4294967295L;
    private Global mGlobal;
    private List<MtpDevice> mDeviceList;
    /**
     * Scratch folder for whole-object copies made by getTempFile and playAndDelete;
     * removeMtpHostTmpFile empties it.
     */
    public static final String mtpHostDir = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/MtpHostTempFile").toString();
    public static final String mtpHostCopyDir = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/MtpHostTempCopyFile/").toString();
    public String[] MtpHostCopyList;
    public int ListCount;
    public int TotalCopyCount;
    public int CopyingCount;
    public String CopyingFilePath;
    private FileItem MtpObject;
    int loop = 0;
    /**
     * Folders made by createNewFolder(String) in this session; cleared by initObjectList.
     */
    private List<FileItem> newObjectList = new ArrayList<FileItem>();
    /**
     * Read through getMtpModeSelected, which also reports false whenever the MTP storage feature
     * is off.
     */
    private boolean mtpModeSelected = false;  //true : mtp host mode 
    
    MtpUsbDevice tarDevice;
    public String deviceName;
    public int storageId;
	List<FileItem> objectList; 
    /**
     * Bottom element is the selected device description; each forward step pushes "/" plus a
     * folder name, so its size is the folder depth plus one.
     */
    private Stack<String> pathStack;
    private Context context;
    
    /**
     * The listener is registered before the first scan so that devices attaching from then on
     * trigger initMtpDevices.
     */
    public MtpManager(Global global){
    	super(global.getApplicationContext());    	
    	mGlobal = global;
    	context = global.getApplicationContext();
    	addDevListener();
    	pathStack = new Stack<String>();
    	initMtpDevices();
    }
    
    public static HashMap<String, MtpUsbDevice> getMtpDescDevList(){
    	return devices;
    }
    
    public static void setIsCancel(boolean is) {
    	mIsCancel = is;
    }
    
    public static boolean getIsCancel() {
    	return mIsCancel;
    }    
    
    /**
     * Rebuilds the shared map from the client's current device list when the MTP storage feature
     * is on, otherwise leaves it empty.
     */
    private void initMtpDevices(){
    	Log.i("Filemanager", "MtpManager initMtpDevices()");
    	if(Global.getFeature(Global.FEATURE_INDEX_MTP_STORAGE)){
    	mDeviceList = getDeviceList();  //MtpDevice list..
        devices.clear();
        for(MtpDevice mDevice : mDeviceList)
        {       	
        	int[] mtpStorages = mDevice.getStorageIds();
        	int mDeviceId = mDevice.getDeviceId();
        	// Devices that report no storage ids get no entry.
        	if(mtpStorages == null){
        		continue; 
        	} else{
        		// Each storage becomes its own entry, so a device with two storages yields two
        		// selectable items; entries with an equal description overwrite each other.
        		for(int i=0;i<mtpStorages.length;i++){
        			MtpUsbDevice mtpDevice = new MtpUsbDevice(mGlobal, context, mDeviceId, mtpStorages[i], this);
        			devices.put(mtpDevice.getDeviceDesc(), mtpDevice);
        		}
        	}
        }
    	}else{
    		devices.clear();
    	}
    }
    
    public void addDevListener(){
    	addListener(this);    	
    }
    
    public void removeDevListener(){
    	removeListener(this);
    }

    /**
     * Any attach rescans every device rather than adding just the new one.
     */
    public void deviceAdded(MtpDevice arg0) {
		initMtpDevices();
	}

    /**
     * Any detach drops every entry, including devices that are still connected.
     */
    public void deviceRemoved(MtpDevice arg0) {
		devices.clear();
	}

	/**
	 * Rescans on every call, so the returned map reflects devices attached at this moment.
	 */
	public HashMap<String, MtpUsbDevice> getMtpDescList(){
		initMtpDevices();
		return devices;
	}
	
    /**
     * Resets navigation to the root of the chosen entry; an unknown key leaves tarDevice null and
     * keeps the previous deviceName and storageId.
     */
    public void setTarDevice(String selectedItem){
    	pathStack.clear();
    	pathStack.push(selectedItem);
    	tarDevice = devices.get(selectedItem);
    	if (tarDevice != null){
    		deviceName = tarDevice.getDeviceName();
    		storageId = tarDevice.getStorageId();
    	}
    }
    
	/**
	 * Same selection as setTarDevice, then loads and sorts the root listing using the saved sort
	 * order and sort type.
	 */
	public List<FileItem> getRootObject(String select){
		pathStack.clear();
		pathStack.push(select);
        
		tarDevice = devices.get(select);
		if (tarDevice != null){ 
			
			deviceName = tarDevice.getDeviceName();
			storageId = tarDevice.getStorageId();
			objectList = tarDevice.reload(search_root); 
			if (objectList != null){
				FileSort.sort(objectList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());
				// The view shares objectList, so later in-place edits by removeObject,
				// createNewFolder and changeObjectName show through it.
				return Collections.unmodifiableList(objectList);
			}				
		}
		
		return null;
	}
	
	/**
	 * Reloads the current folder of tarDevice in the given direction and sorts the result; returns
	 * null when there is no device or no listing.
	 */
	public List<FileItem> getChildObject(int direct){
		switch(direct){
    	case search_backward:
    		// Backward pops a path level and then continues into the reload below with the
    		// backward code.
    		pathStack.pop();
    	case search_root:
    	case search_refresh_all:
    	default:
    		if (tarDevice != null){  
    			objectList = tarDevice.reload(direct);
    			if (objectList == null)
    				return null;
    		} else return null;
    		break;
    	case search_foreward:
    		// Moving forward needs a target folder, which only the FileItem overload takes.
    		return null;
    	case search_refresh:
    		// Refresh hands back the cached list as is, without reloading or sorting.
    		return objectList;
    	}
		
    	FileSort.sort(objectList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());
		return Collections.unmodifiableList(objectList);
	}
	
	/**
	 * Updates pathStack for the move, then reloads relative to fileItem; example: forward into
	 * "DCIM" pushes "/DCIM" before the reload.
	 */
	public List<FileItem> getChildObject(FileItem fileItem, int direct){		
		switch(direct){
    	case search_foreward:
    		pathStack.push("/" + fileItem.getFileName());
    		break;
    	case search_backward:
    		pathStack.pop();
    		break;
    	case search_refresh:
    		return objectList;
    	case search_root:
    	case search_refresh_all:
    		break;
    	}
		
		List<FileItem> fList = null;
		if(tarDevice == null)
			return new ArrayList<FileItem>();
		objectList = tarDevice.reload(fileItem, direct);
		FileSort.sort(objectList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());
		fList = Collections.unmodifiableList(objectList);
    	return fList;    
	}

	public String[] getRootChildObjectFileName(){
		
		if (tarDevice != null){
			 
			deviceName = tarDevice.getDeviceName();
			storageId = tarDevice.getStorageId();
			// A reload that gives no list returns null.
			List<FileItem> list = tarDevice.reload(search_root);
			if (list == null)
				return null;
			String[] result = new String[list.size()];
			for(int i=0; i<list.size(); i++){
				result[i] = list.get(i).getFileName();
			} return result;
		}
		
		return null;
	}

    /**
     * Lists the children of fileItem on the selected device by name, in the order getChild returns
     * them.
     */
    public String[] getChildObjectFileName(FileItem fileItem){
    	
    	List<FileItem> list = tarDevice.getChild(fileItem);
		String[] result = new String[list.size()];
		for(int i=0; i<list.size(); i++){
			result[i] = list.get(i).getFileName();
		}
		
		return result;
    }
    
	public FileItem[] getChildObjectFileItems(FileItem fileItem){
    	
    	List<FileItem> list = tarDevice.getChild(fileItem);
		FileItem[] result = new FileItem[list.size()];
		for(int i=0; i<list.size(); i++){
			result[i] = list.get(i);
		}
		
		return result;
    }

	/**
	 * Builds an item for the folder being shown from the current path and the object info of the
	 * current parent handle, or null when that info cannot be read.
	 */
	public FileItem getCurrentDirFileItem(){
		
		Path curPath = tarDevice.getCurItemPath();
		MtpObjectInfo mtpObjInfo = getObjectInfo(tarDevice.getCurParentId());
		if(mtpObjInfo == null) {
			Log.d("Filemanager", "getCurrentDirFileItem() mtpObjInfo == null");
			return null;
		}
		
		FileItem result = new FileItem(mtpObjInfo, curPath);
		return result;		
	}
    
	/**
	 * A null item counts as not empty; a plain file, or a folder without object info, counts as
	 * empty.
	 */
	public boolean isEmptyFolder(FileItem selectedItem) {
		boolean result = true;
		if (selectedItem == null)
			return false;
		if (selectedItem.isDirectory()) {
			if (selectedItem.getMtpObjInfo() != null) {
				result = isEmptyObj(deviceName, storageId, selectedItem.getMtpObjInfo().getObjectHandle());
			}
		}

		return result;
	}
  
    /**
     * Reports empty unless the device answers with at least one child handle, so a device that
     * cannot be found also reads as empty.
     */
    private boolean isEmptyObj(String deviceName, int storageId, int parent) {
    	boolean result = true;
    	MtpDevice mDevice = getDevice(deviceName);
    	if (mDevice != null) {
	    	// Handle 0 is sent as -1 (0xFFFFFFFF), which asks MtpDevice for the children of the
	    	// storage root; format 0 matches every format.
	    	if (parent == 0) parent = -1;
	    	int mtpObjHandles[] = mDevice.getObjectHandles(storageId, 0, parent);
	    	if(mtpObjHandles != null) {
		    	if (mtpObjHandles.length > 0) {
			    	result = false;
			    	return result;
		    	}  	
	    	}
    	}

    	return result;
    }
	
	/**
	 * Appends target paths to MtpHostCopyList at index ListCount; the caller must size the array
	 * to hold every file that will be added.
	 */
	public void makeMtpHostCopyList(FileItem copyfile, String tarDirPath){
		MtpObject = copyfile;
		
		if(MtpObject.getMtpFormat() == MtpConstants.FORMAT_ASSOCIATION){
			makeMtpHostFolderCopyList(MtpObject.getMtpObjInfo(), tarDirPath);
		}
		else{
			MtpHostCopyList[ListCount++] = (tarDirPath+"/"+MtpObject.getMtpObjInfo().getName());
		}
	}
	
	/**
	 * Flattens the folder tree: each file at any depth maps to tarDirPath plus its own name, so
	 * A/B/x.jpg becomes tarDirPath/x.jpg and no folder paths are added.
	 */
	private void makeMtpHostFolderCopyList(MtpObjectInfo objInfo, String tarDirPath){
		List<MtpObjectInfo> childObjList = getObjectList(deviceName, storageId, objInfo.getObjectHandle());
		if(childObjList == null)
			return;
		for(MtpObjectInfo objInfoAll:childObjList){
			if(objInfoAll.getFormat() == MtpConstants.FORMAT_ASSOCIATION){
				makeMtpHostFolderCopyList(objInfoAll,tarDirPath);
			}else{
				MtpHostCopyList[ListCount++] = (tarDirPath+"/"+objInfoAll.getName());
			}
		}
	}
	
    /**
     * Creates the object record on the device under the parent handle, then streams the local
     * file's data into it through a read-only descriptor.
     */
    public boolean exportFile(File srcFile, Path tarDirPath) {
    
    	boolean result = false;    
    	int parent = 0;
    	
    	if(tarDirPath == null)
    		parent = 0;
    	else
    		parent = Integer.parseInt(tarDirPath.getSuffix());
    	
    	int format = getFormat(srcFile);
    	long length = srcFile.length();
    	// sendObjectInfo must run before copyFile, which sends the data for the handle it returns.
    	int targetHandle = sendObjectInfo(deviceName, storageId, parent, format, length, srcFile.getName());
    	
    	try{
	    	// A directory gets only its object record on the device, and the method still returns
	    	// false because no data was sent.
	    	if(srcFile.isDirectory() == false){
    			ParcelFileDescriptor pF = ParcelFileDescriptor.open(srcFile, ParcelFileDescriptor.MODE_READ_ONLY);
    			int fd = pF.getFd();
    		
    			if(copyFile(targetHandle, length, fd)){
    				pF.close(); 
    				result = true;
    			}
    			else{
    				pF.close();
    			}
	       	}
    	}
    	catch(Exception e){
    		result = false;
    	}    	
    	
    	return result;
    }
	
	/**
	 * Sends the bytes read from the descriptor into an object that sendObjectInfo already created.
	 */
	public boolean copyFile(int objHandle, long fileLength, int fd){
		boolean result;
		
		 result = sendObject(deviceName, objHandle, fileLength, fd);		
		 Log.d("Filemanager", "sendObject() SUCCESS");
		 return result;
	}
	
	public Path getCurrentPath(){
		if(tarDevice != null){
			return tarDevice.getCurItemPath();
		}else 
			return null;
	}
	
	/**
	 * Picks an MTP format code from the text after the last dot of the absolute path,
	 * case-insensitively; "photo.JPG" gives FORMAT_EXIF_JPEG and "song.ogg" gives
	 * FORMAT_UNDEFINED.
	 */
	private int getFormat(File item){
        		
		int format = MtpConstants.FORMAT_UNDEFINED;

		if(item.isDirectory()){
			format = MtpConstants.FORMAT_ASSOCIATION;
		}else{
			
			String path = item.getAbsolutePath();     
	        String extension = "";
	        // The dot is searched in the whole path, so "/sdcard/my.dir/readme" yields
	        // "dir/readme" and falls to FORMAT_UNDEFINED.
	        if (path.lastIndexOf(".") >= 0)
	            extension = path.substring(path.lastIndexOf(".") + 1, path.length());
			
			if(extension.equalsIgnoreCase("JPEG")){
				format = MtpConstants.FORMAT_EXIF_JPEG;
			} else if(extension.equalsIgnoreCase("MP3")){
				format = MtpConstants.FORMAT_MP3;
			} else if(extension.equalsIgnoreCase("3GPA")){
				format = MtpConstants.FORMAT_3GP_CONTAINER;
			} else if(extension.equalsIgnoreCase("bmp")){
				format = MtpConstants.FORMAT_BMP;
			} else if(extension.equalsIgnoreCase("avi")){
				format = MtpConstants.FORMAT_AVI;
			} else if(extension.equalsIgnoreCase("mpeg")){
				format = MtpConstants.FORMAT_MPEG;
			} else if(extension.equalsIgnoreCase("html")){
				format = MtpConstants.FORMAT_HTML;
			} else if(extension.equalsIgnoreCase("jpg")){
				format = MtpConstants.FORMAT_EXIF_JPEG;
			} else format = MtpConstants.FORMAT_UNDEFINED;
		}
		return format;
	}
	
	/**
	 * Copies one non-folder object into tarDirPath for opening, optionally with simulated
	 * progress, and returns the local file or null.
	 */
	public File importFileForExecute(MtpObjectInfo objInfo, String tarDirPath,
									MainView.AsyncMtpCopyFileForExecute asyncTask,
									boolean mIsLargeFile) {

		if(objInfo.getFormat() != MtpConstants.FORMAT_ASSOCIATION){
			File tarFileDir = new File(tarDirPath);
			
			File tarTarget = new File(tarFileDir, objInfo.getName());
			// The name comes from the device, so a name such as "../x" would resolve outside
			// tarDirPath; such objects are not copied.
			if (!isInsideDir(tarFileDir, tarTarget)) {
				return null;
			}
			String tarFilePath = tarTarget.getAbsolutePath();			
			File tarFile = null;
			
			if(tarFileDir.mkdir() || tarFileDir.isDirectory()){
				int objHandle = objInfo.getObjectHandle();
				int fSize = (int) objInfo.getCompressedSizeLong();
				ImportForExeDummyProgressThread dummyProgressThread = null;

				// For large files a side thread reports progress by watching the target file grow,
				// because the import call blocks until done.
				if (mIsLargeFile) {
					dummyProgressThread = new ImportForExeDummyProgressThread(objInfo, tarFilePath, asyncTask );
					dummyProgressThread.start();
				}
				// On success the polling thread is stopped first, so the final 100 it publishes
				// cannot be followed by a stale lower value.
				if(partial_importFile(deviceName, objHandle, tarFilePath, fSize)){
					if (dummyProgressThread != null) {
						dummyProgressThread.cancel();
						asyncTask
								.copyPublishProgress(100);
					}
					tarFile = new File(tarFilePath);				
				}else{
					// A failed import deletes the partial target so no truncated file is left
					// behind.
					if (dummyProgressThread != null) dummyProgressThread.cancel();
					new File(tarFilePath).delete();
				}
			}
			return tarFile;
		}else{
			return null;
		}
	}
    
    /**
     * Recursively copies a device object into tarDirPath: folders are created locally and their
     * children imported into them, and the first failing child stops the whole copy with false.
     */
    public boolean importDevToDevFile(MtpObjectInfo objInfo, String tarDirPath, String deviceName, int storageId){
    	
    	boolean result = false;
    	
    	try{
    		if(objInfo.getFormat() == MtpConstants.FORMAT_ASSOCIATION){
    			File resultDir;
				resultDir = new File(tarDirPath, objInfo.getName());
    			// Same containment check as in importFileForExecute, applied to the folder name
    			// before it is created.
    			if (!isInsideDir(new File(tarDirPath), resultDir)) {
    				return false;
    			}
    			resultDir.mkdir();
    			
    			List<MtpObjectInfo> childObjList = getObjectList(deviceName, storageId, objInfo.getObjectHandle());
    			
    			// A folder whose children cannot be listed is kept as an empty folder and counts
    			// as success.
    			if(childObjList == null){
    				return true;
    			}
    			
    			for(MtpObjectInfo objInfoAll : childObjList){
    				if(importDevToDevFile(objInfoAll, resultDir.getAbsolutePath(), deviceName, storageId) == false) return false;
    			}
    			result = true;
    		}
    		else{
    			result = copyFile(objInfo, tarDirPath);
    		}
    	}
    	catch(Exception e){
    		// result keeps its value
    	}
    	
    	return result;
    }

	/**
	 * Compares canonical paths after adding a trailing separator, so for dir "/a/b" the file
	 * "/a/bc/x" is rejected while "/a/b/x" passes.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

  	/**
  	 * Imports one object's data to localPath, which here is the full file path and not a folder.
  	 */
  	public boolean copyFile(MtpObjectInfo objInfo, String localPath){
		boolean result;
  		int objHandle = objInfo.getObjectHandle();
		
		if(partial_importFile(deviceName, objHandle, localPath, (int) objInfo.getCompressedSizeLong())){
			result = true;
		} else{
			result = false;
		}
		return result;
	}

	/**
	 * Returns {folders, files, bytes} for one item; example: a folder holding files of 10 and 20
	 * bytes gives {1, 2, 30}.
	 */
	public long[] getObjectAttrString(FileItem fileItem){		
		long[] DirFileNum = new long[3];
	 	ArrayList<MtpObjectInfo> buffer=new ArrayList<MtpObjectInfo>();
	 	buffer.add(fileItem.getMtpObjInfo());
	 	if(fileItem.isDirectory()){
	 		getObjectListInfo(buffer,DirFileNum);
	 	}else{
	 		DirFileNum[1]++;
	 		DirFileNum[2]+=fileItem.getSize();	
	 	}
	 	
	 	return DirFileNum;
	}
	
	/**
	 * Adds into the caller's array, so counts build up across calls. A plain file adds its size
	 * to [2].
	 */
	public long[] getObjectAttrString(FileItem fileItem, long[] DirFileNum){		
	 	ArrayList<MtpObjectInfo> buffer=new ArrayList<MtpObjectInfo>();
	 	buffer.add(fileItem.getMtpObjInfo());
	 	if(fileItem.isDirectory()){
	 		getObjectListInfoEx(buffer,DirFileNum);
	 	}else{
	 		DirFileNum[1]++;
	 		DirFileNum[2]+=fileItem.getSize();	
	 	}
	 	return DirFileNum;
	}
	
	/**
	 * Total byte size of a file, or of every file under a folder, taken from the [2] slot.
	 */
	public long getFileSize(FileItem fileItem){		
		long[] DirFileNum = getObjectAttrString(fileItem);
		return DirFileNum[2];	
	}
	
	/**
	 * Returns {folders, files} without sizes; a selected folder counts itself in slot 0.
	 */
	public int[] getDirFileNum(FileItem fileItem){		
		int[] DirFileNum = new int[2];
	 	ArrayList<MtpObjectInfo>buffer=new ArrayList<MtpObjectInfo>();
	 	buffer.add(fileItem.getMtpObjInfo());
	 	if(fileItem.isDirectory()){
	 		getDirFileNumInfo(buffer,DirFileNum);
	 	}else{
	 		DirFileNum[1]++;
	 	}
	 	return DirFileNum;
	}
	
	/**
	 * Asks the client to stop the import running on the selected device.
	 */
	public void stopImport(){
		Log.d("Filemanager", "CopyManager stopImport()");
		stopImportFile(deviceName);
		   
	 }
	 
	/**
	 * Walks the tree through getObjectList and adds into buffer as {folders, files, bytes};
	 * callers must pass an array of at least three slots.
	 */
	public void getObjectListInfo(ArrayList<MtpObjectInfo> selectBucket, long[] buffer) {		
		 for (MtpObjectInfo objInfoAll:selectBucket){
		    	if(objInfoAll.getFormat()!=MtpConstants.FORMAT_ASSOCIATION){
		    		// getCompressedSizeLong gives the unsigned 32-bit size, summed into the long
		    		// total.
		    		buffer[2]+= objInfoAll.getCompressedSizeLong();
		    		buffer[1]++;
		    	} else {
		    		buffer[0]++;
		    		ArrayList<MtpObjectInfo> childObjList = (ArrayList<MtpObjectInfo>) getObjectList(deviceName, storageId, objInfoAll.getObjectHandle());
		    		if(childObjList==null){
		    			// A folder whose children cannot be listed is skipped, and its later
		    			// siblings are still counted.
		    			continue;
		    		}else{
		    			getObjectListInfo(childObjList,buffer);
		    		}
		    	}	    	
		    }
		 
		return;
	}
	
	/**
	 * For a folder this sums the files beneath it and returns 0 when its children cannot be
	 * listed; for a file it returns its own size.
	 */
	public long getDirSize(MtpObjectInfo objInfo){
		
		long ret = 0;
		long[] buffer = new long[3];
		
		if(objInfo.getFormat() == MtpConstants.FORMAT_ASSOCIATION){
			ArrayList<MtpObjectInfo> childObjList = (ArrayList<MtpObjectInfo>) getObjectList(deviceName, storageId, objInfo.getObjectHandle());
			if(childObjList == null) return 0;
			getObjectListInfo(childObjList, buffer);
			ret = buffer[2];
		}else{
			ret = objInfo.getCompressedSizeLong();
		}
		
		return ret;
	}

	// MTP파일중 4G이상의 파일이 존재하는지가 중요.
	public boolean mtpCheckFileSize(ArrayList<MtpObjectInfo> selectBucket) {		
		 // Returns false at the first file of MTP_MAX_FILE_SIZE bytes or more, at any depth; a
		 // file of exactly 4294967295 bytes already fails.
		 for (MtpObjectInfo objInfoAll:selectBucket){
		    	if(objInfoAll.getFormat()!=MtpConstants.FORMAT_ASSOCIATION){
		    		if(objInfoAll.getCompressedSizeLong()<MTP_MAX_FILE_SIZE) continue;
		    		else {
		    			return false;
		    		}
		    	} else {
		    		ArrayList<MtpObjectInfo> childObjList = (ArrayList<MtpObjectInfo>) getObjectList(deviceName, storageId, objInfoAll.getObjectHandle());
		    		if(childObjList==null){
		    			// A folder whose children cannot be listed ends the whole check with true,
		    			// leaving its later siblings unchecked.
		    			return true;
		    		}else{
		    			if(mtpCheckFileSize(childObjList)==false){
		    				return false;
		    			}
		    		}
		    	}	    	
		    }
		 
		return true;
	}
	
	// Returns true if a file of 4 GB or more is found in the tree.
	public boolean mtpCheckOverSize(ArrayList<MtpObjectInfo> selectBucket) {		
		 // Mirror of mtpCheckFileSize with the opposite result, except that an unlistable folder
		 // is skipped and its siblings are still checked.
		 for (MtpObjectInfo objInfoAll:selectBucket){
		    	if(objInfoAll.getFormat()!=MtpConstants.FORMAT_ASSOCIATION){
		    		if(objInfoAll.getCompressedSizeLong()<MTP_MAX_FILE_SIZE) continue;
		    		else {
		    			return true;
		    		}
		    	} else {
		    		ArrayList<MtpObjectInfo> childObjList = (ArrayList<MtpObjectInfo>) getObjectList(deviceName, storageId, objInfoAll.getObjectHandle());
		    		if(childObjList==null){
		    			continue;
		    		}else{
		    			if(mtpCheckOverSize(childObjList)){
		    				return true;
		    			}
		    		}
		    	}	    	
		    }
		 
		return false;
	}
	
	/**
	 * Variant of getObjectListInfo that reads handles straight from the device and honours the
	 * static cancel flag during the walk.
	 */
	private void getObjectListInfoEx(ArrayList<MtpObjectInfo> selectBucket,long[] buffer) {
		for (MtpObjectInfo objInfoAll : selectBucket) {
			if (objInfoAll.getFormat() != MtpConstants.FORMAT_ASSOCIATION) {
				getObjectListInfoFile(objInfoAll, buffer);
			} else {
				getObjectListInfoDir(objInfoAll, buffer);				
			}
		}

		return;
	}

	private void getObjectListInfoFile(MtpObjectInfo objInfoFile, long[] buffer) {
		if (objInfoFile.getFormat() != MtpConstants.FORMAT_ASSOCIATION) {
			buffer[2] += objInfoFile.getCompressedSizeLong();
			buffer[1]++;
		} 
		return;
	}

	/**
	 * Counts this folder, then fetches each child handle's info one at a time and recurses into
	 * subfolders, returning early once mIsCancel is set.
	 */
	private void getObjectListInfoDir(MtpObjectInfo objInfoDir, long[] buffer) {
		Log.i("Filemanager", "MtpManager getObjectListInfoDir()");
		if (objInfoDir.getFormat() == MtpConstants.FORMAT_ASSOCIATION) {
			buffer[0]++;
			MtpDevice mDevice = getDevice(deviceName);
			int parent = objInfoDir.getObjectHandle();
			if(mDevice != null){
				// Same root mapping as in isEmptyObj: handle 0 becomes -1 so only root children
				// are returned.
				if(parent == 0) parent = -1;
				int mtpObjHandles[] = mDevice.getObjectHandles(storageId, 0, parent);
				if (mIsCancel)
					return;
				if(mtpObjHandles != null){
					for (int mtpObjHandle : mtpObjHandles) {		
						MtpObjectInfo newObjInfo = mDevice.getObjectInfo(mtpObjHandle);
						if (newObjInfo != null) {
							if (mIsCancel) {
								return;
							}
							if (newObjInfo.getFormat() != MtpConstants.FORMAT_ASSOCIATION) {
								getObjectListInfoFile(newObjInfo, buffer);
							} else {
								getObjectListInfoDir(newObjInfo, buffer);
							}
						} else {
							// An unreadable child info ends the walk of this folder, so its
							// remaining children are not counted.
							return;
						}
					}
				}
			}
		}

		return;
	}
	
	/**
	 * Adds {folders, files} into buffer; counts build up across recursive calls.
	 */
	private void getDirFileNumInfo(ArrayList<MtpObjectInfo> selectBucket,int[] buffer){		
		 for (MtpObjectInfo objInfoAll:selectBucket){
		    	if(objInfoAll.getFormat()!=MtpConstants.FORMAT_ASSOCIATION){
		    		buffer[1]++;
		    	} else {
		    		buffer[0]++;
		    		// Get child objects in device!! 
		    		ArrayList<MtpObjectInfo> childObjList = (ArrayList<MtpObjectInfo>) getObjectList(deviceName, storageId, objInfoAll.getObjectHandle());
		    		if(childObjList==null){
		    			// An unlistable folder stops the loop at this level, so siblings after it
		    			// are not counted.
		    			break;
		    		}else{
		    			getDirFileNumInfo(childObjList,buffer);
		    		}
		    	}	    	
		    }
		 
		return;
	}	
   
	/**
	 * Deletes each item on the device and returns how many deletions succeeded; only items also in
	 * the cached listing are dropped from it and from the device's item cache.
	 */
	public int removeObject(List<FileItem> selectBucket){
  		int result = 0;
  		
		for(FileItem fitem: selectBucket){
            if(deleteObject(deviceName, fitem.getMtpObjHandle())){
            	result++;
            	// Items from another folder's listing are deleted on the device without touching
            	// objectList.
            	if(objectList.contains(fitem)){
            		objectList.remove(fitem);
            		tarDevice.removeObjectItem(fitem.getMtpObjHandle());
            	}
            }
        }
		
  		return result;
  	}
	
	public boolean removeObject(FileItem selectedItem){
		boolean result = false;
		int mtpObjHandle = selectedItem.getMtpObjHandle();
        if(deleteObject(deviceName, mtpObjHandle)){
        	if(objectList.contains(selectedItem)){
        		objectList.remove(selectedItem);
        		tarDevice.removeObjectItem(mtpObjHandle);
    		}
        	result = true;
        }
		return result;
	}
	
	public boolean removeObject(int mtpObjHandle){
		return deleteObject(deviceName, mtpObjHandle);
	}

	

	/**
	 * Creates a folder under the folder being shown and confirms it by reading back its info.
	 */
	public FileItem createNewFolder(String folderName){
		Log.i("Filemanager", "MtpManager createNewFolder()");
		MtpObjectInfo newFolder = null;
		FileItem newFolderItem = null;
		int parentId = tarDevice.getCurParentId();
		
		int newFolderHandle = sendObjectInfo(deviceName, storageId, parentId, MtpConstants.FORMAT_ASSOCIATION, 0, folderName);
		newFolder = getObjectInfo(deviceName, newFolderHandle);
		
		// The read-back must match the requested name and be a folder, otherwise null is returned
		// and the caches are left untouched.
		if(newFolder == null || !newFolder.getName().equals(folderName) || newFolder.getFormat() != MtpConstants.FORMAT_ASSOCIATION ){
			return null;
		}
		
		newFolderItem = tarDevice.createObjectItem(newFolder);
		// The new item joins the shown listing and the session's new-folder list read by
		// getNewObjectList.
		objectList.add(newFolderItem);
		newObjectList.add(newFolderItem);
		
		
		return newFolderItem;
	}
	
	/**
	 * Creates a folder under tarDir, or at handle 0 when tarDir is null; unlike the other overload
	 * it does not add the item to objectList or newObjectList.
	 */
	public FileItem createNewFolder(FileItem tarDir, String folderName){
		Log.i("Filemanager", "MtpManager createNewFolder()");
		MtpObjectInfo newFolder = null;
		int parentId;
		
		if(tarDir == null){
			parentId = 0;
		}else{
			parentId = tarDevice.getParentId(tarDir);
		}
		
		
		int newFolderHandle = sendObjectInfo(deviceName, storageId, parentId, MtpConstants.FORMAT_ASSOCIATION, 0, folderName);
		newFolder = getObjectInfo(deviceName, newFolderHandle);
		
		if(newFolder == null || !newFolder.getName().equals(folderName) || newFolder.getFormat() != MtpConstants.FORMAT_ASSOCIATION ){
			return null;
		}
		
		// The item's path comes from tarDir when given; otherwise createObjectItem builds it from
		// the current location.
		FileItem newFolderItem = (tarDir == null) ? tarDevice.createObjectItem(newFolder)
				: tarDevice.createObjectItem(tarDir.getMtpPath(), newFolder, parentId);
		
		
		return newFolderItem;
	}
	
	/**
	 * Renames through the object's file-name property, then replaces the cached item with one
	 * rebuilt from the fresh info.
	 */
	public boolean changeObjectName(FileItem item, String newFileName){
		Log.i("Filemanager", "MtpManager changeObjectName()");
		boolean result = false;
		int objHandle = item.getMtpObjHandle();
		
		if(setObjectPropValue(deviceName, objHandle, MtpConstants.PROPERTY_OBJECT_FILE_NAME, newFileName)){
			MtpObjectInfo objInfo = getObjectInfo(deviceName, objHandle);
			if(objInfo != null){
			
				// The rebuilt item is appended at the end, so the cached list stays unsorted until
				// the next sort.
				objectList.remove(objectList.indexOf(item));
				item = tarDevice.modifyObjectItem(item, objInfo);
				objectList.add(item);
				
				result = true;
			}
		}
		
		return result;
	}
	
	public List<FileItem> getNewObjectList(){
		return newObjectList;
	}

	/**
	 * Empties the session's new-folder list; pair with getNewObjectList once its items have been
	 * handled.
	 */
	public void initObjectList(){
		if(!newObjectList.isEmpty())
		newObjectList.clear();
	}
	
	/**
	 * Loads the whole object into memory and writes it to mtpHostDir under its own name, returning
	 * the file or null on any failure.
	 */
	public File getTempFile(FileItem selectedItem){		
		 
		long mtpObjLength = (long)selectedItem.getSize();		
		// The size is cast to int for getObject, so the byte count read and written is limited to
		// the int range.
		byte[] mtpObjBytes = getObject(deviceName, selectedItem.getMtpObjHandle(), (int)mtpObjLength);
		
		File mFile = null;
		FileOutputStream outputStream = null; 
		try { 
			mFile = new File(mtpHostDir, selectedItem.getFileName());			
			File filedir = new File(mtpHostDir);
			// Rejects device names that would place the file outside mtpHostDir.
			if (!isInsideDir(filedir, mFile)) {
				return null;
			}
		   
		    if (filedir.mkdir() || filedir.isDirectory()){
		    	mFile.createNewFile();
		    	outputStream = new FileOutputStream(mFile);
		    	outputStream.write(mtpObjBytes, 0, (int)mtpObjLength); 
		        outputStream.close();
		    }

		} catch (Exception e) {
			return null;
		} finally{
		    if (outputStream != null) {
		        try {
		            // Close the writer regardless of results.
		        	outputStream.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
		
		return mFile;
	}
	
	/**
	 * Copies the object to mtpHostDir like getTempFile, then asks the system to open it with a
	 * viewer for its MIME type; items without a MIME type are not copied.
	 */
	public boolean playAndDelete(FileItem selectedItem){
		boolean result = false;
		long mtpObjLength = (long)selectedItem.getSize();	
		String mimetype = selectedItem.getMimeType(mGlobal);
		
		if(mimetype != null){
						
			byte[] mtpObjBytes = getObject(deviceName, selectedItem.getMtpObjHandle(), (int)mtpObjLength);
			
			File mFile = null;
			FileOutputStream outputStream = null; 
			try { 
				
				mFile = new File(mtpHostDir, selectedItem.getFileName());			
				File filedir = new File(mtpHostDir);
				if (!isInsideDir(filedir, mFile)) {
					return result;
				}
			   
			    if (filedir.mkdir() || filedir.isDirectory()){
			    	mFile.createNewFile();
					
			    	outputStream = new FileOutputStream(mFile);
			    	outputStream.write(mtpObjBytes, 0, (int)mtpObjLength); 
			        outputStream.close();
			    }

			} catch (Exception e) {
				return result;
			} finally{
			    if (outputStream != null) {
			        try {
			            // Close the writer regardless of results.
			        	outputStream.close();
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			    }
			}
			
			Intent playIntent = new Intent();  
			playIntent.setAction(android.content.Intent.ACTION_VIEW);
			// The context is the application context, which can start an activity only with
			// FLAG_ACTIVITY_NEW_TASK.
			playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			playIntent.setDataAndType(Uri.fromFile(mFile), mimetype);
	        context.startActivity(playIntent);  
	        
	        result = true;
		}
		
		return result;
	}

	/**
	 * Even when MTP mode was selected, this reports false while the MTP storage feature is off.
	 */
	public boolean getMtpModeSelected() {
		if(Global.getFeature(Global.FEATURE_INDEX_MTP_STORAGE)){
			return mtpModeSelected;
		}else{
			return false;
		}
	}

	public void setMtpModeSelected(boolean mtpModeSelected) {
		this.mtpModeSelected = mtpModeSelected;
	}
	
	/**
	 * Joins the stack from bottom to top; device "Cam", then "/DCIM" and "/100" give
	 * "Cam/DCIM/100".
	 */
	public String getPathStack(){
		StringBuffer newTitle = new StringBuffer();
		
		for(int i=0; i<pathStack.size(); i++ ){
			newTitle.append(pathStack.get(i));
		}
		
		return newTitle.toString();
	}
	public int getPathStackSize(){

		return pathStack.size();
	}	
    public MtpUsbDevice getCurMtpUsbDevice(){
    	return tarDevice;
    }
	/**
	 * Fetches the device's thumbnail and scales it to the thumb_w by thumb_h dimensions without
	 * keeping aspect ratio; returns null when no thumbnail exists or it cannot be decoded.
	 */
	public Bitmap getThumbBitmap(FileItem fileItem, int size) {

		byte[] thumb = getThumbnail(deviceName, fileItem.getMtpObjHandle());

		Bitmap bitmap = null;
		if (thumb != null) {
			bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);

			if (bitmap != null) {
				int width = (int) context.getResources().getDimension(
						R.dimen.thumb_w);
				int height = (int) context.getResources().getDimension(
						R.dimen.thumb_h);
				// The last argument false turns off bilinear filtering when scaling.
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			}
			if (bitmap == null) {
				return null;
			}
		}

		return bitmap;

	}
	
	public Bitmap getThumbBitmap(int mtpObjHandle, int size) {

		byte[] thumb = getThumbnail(deviceName, mtpObjHandle);

		Bitmap bitmap = null;
		if (thumb != null) {
			bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);

			if (bitmap != null) {
				int width = (int) context.getResources().getDimension(
						R.dimen.thumb_w);
				int height = (int) context.getResources().getDimension(
						R.dimen.thumb_h);
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			}
			if (bitmap == null) {
				return null;
			}
		}

		return bitmap;

	}
	
	/**
	 * Root means MTP mode is on and the stack holds at most the device entry.
	 */
	public boolean isRootDir(){
		if(!mtpModeSelected){
			return false;
		}
		
		if(pathStack.size() > 1){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Deletes only the files directly inside mtpHostDir; subfolders are not walked.
	 */
	public void removeMtpHostTmpFile(){
		File MtpHostTmpFilePath = new File(mtpHostDir);
		
		if(MtpHostTmpFilePath.exists()){
			File[] files = MtpHostTmpFilePath.listFiles();
			if (files != null)
				for(int i=0; i<files.length; i++){
					files[i].delete();
				}
			else return;
		}else return;
		
	}
	
	/**
	 * Closes every device from the last scan and then clears Path's shared state.
	 */
	public void closeMtpHost(){
		Log.i("Filemanager","MtpManager closeMtpHost");
		if(mDeviceList != null){
		      for (MtpDevice device : mDeviceList) {
		          device.close();
		      }
		}
		Path.clearAll();
	}
	
	/**
	 * Exact, case-sensitive name search in the cached listing of the current folder.
	 */
	public boolean exists(String fileName) {
		Log.e("FileManger", "exists = " + fileName);
		boolean result = false;
		for (int i = 0; i < objectList.size(); i++) {
			FileItem fi = objectList.get(i);
			if (fi.getFileName().equals(fileName)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public int getStorageId() {
		return storageId;
	}
    
	/**
	 * Estimates progress for a blocking import by polling the target file's length every 500 ms
	 * and reporting it as a percentage of the object size.
	 */
	public class ImportForExeDummyProgressThread extends Thread {
		private String mTarPath;
		private MtpObjectInfo mObjInfo; 
		/**
		 * Volatile so a cancel from the importing thread is seen by this polling loop.
		 */
		private volatile boolean isCancel = false;
		private MainView.AsyncMtpCopyFileForExecute mAsyncTask;

		public ImportForExeDummyProgressThread(MtpObjectInfo objInfo
				, String tarPath, MainView.AsyncMtpCopyFileForExecute task) {
			this.mAsyncTask = task;
			this.mTarPath = tarPath;
			this.mObjInfo = objInfo;

			this.isCancel = false;
		}		
		
		public void cancel() { 
			this.isCancel = true;
		} 
		/**
		 * Stops when cancelled, when there is no task, or once the file reaches the expected size;
		 * example: 250 of 1000 bytes publishes 25.
		 */
		public void run() {
			long total_size = this.mObjInfo.getCompressedSizeLong();
			while (true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("Filemanager", "ImportForExeDummyProgressThread start");
				File paste_file = new File(this.mTarPath);
				if ( this.isCancel || (mAsyncTask == null)) {
					break;
				}
				long curr_size = paste_file.length();
				if( (mAsyncTask != null) && (total_size > curr_size) ){
					mAsyncTask.copyPublishProgress( (int)((curr_size * 100) / total_size));
				}  else {
					break;
				}
			}
		}

	}
	public long getCurrImportFileSize() {
		return getCurrImportFileSize(deviceName);
	}
	
	/**
	 * remove the disconnected usbmtp item.
	 */
	public void demonstrationMTP() {
		// If any registered entry no longer matches a connected device, the whole map is cleared
		// and not just that entry.
		Collection<MtpUsbDevice> mtpdevices = devices.values();
		for(Iterator iter = mtpdevices.iterator();iter.hasNext();){
			MtpUsbDevice mdev = (MtpUsbDevice)iter.next();
			MtpDevice dev = getDevice(mdev.getDeviceName());
			if(dev==null) {
				devices.clear();
				break;
			}
		}
	}
	
	/**
	 * Reads object info from the selected device.
	 */
	public MtpObjectInfo getObjectInfo(int mtpObjectHandle) {
		return getObjectInfo(deviceName, mtpObjectHandle);
	}
}
