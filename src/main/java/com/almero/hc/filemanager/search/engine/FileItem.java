/*
 * Represents one entry shown by the file manager: a local File, an MTP object paired with its
 * Path, or a date header that groups other items in a list. Each constructor fills a different
 * subset of fields. Methods such as isDirectory, getSize and getChildFiles branch on whether file
 * or mMtpObjInfo is set, and hand directory sizes and MTP children to the managers reached through
 * Global. Type checks and MIME lookup work from the extension cut from the name. Flags are kept as
 * bytes so the Parcelable code can write and read them in one fixed order.
 */
package com.almero.hc.filemanager.search.engine;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.mtp.MtpConstants;
import android.mtp.MtpObjectInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.almero.hc.filemanager.AdditionalMimeType;
import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.mtphost.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileItem implements Parcelable{
	public enum SecretType {NONE, IMAGE, VIDEO, MUSIC, VOICE, OTHERS};
	
	/**
	 * Flag fields hold BOOL_TRUE or BOOL_FALSE rather than boolean. A flag no constructor or
	 * setter assigns stays 0, which every getter reads as false.
	 */
	private byte isFavorite;
	/**
	 * Stays null for MTP items and date headers, while mMtpObjInfo stays null for local and date
	 * items, and the getters branch on which one is set.
	 */
	private File file = null;
	private MtpObjectInfo mMtpObjInfo = null;
	private Path mMtpPath;
	private int mMtpFormat;
	private int mMtpObjectId;
	private long mMtpDateTaken;
	private int mMtpThumbSize;

	private String mFileName;
	private String ext;
	private long mSize;
	private long mDataModified;
	private String mDateStr;
	private byte isSelected;
	private byte isNewlyCreated;
	private String attrString;
	private byte isEmpty;
	private byte mIsDateItem;
	private List<FileItem> mList;
	private byte mIsHidden;
	
	/**
	 * Copies handle, format, creation date and thumbnail size out of the info up front, then
	 * registers this item with its path through setObject so the path can reach it.
	 */
	public FileItem(MtpObjectInfo objInfo, Path path) {
		mMtpObjInfo = objInfo;
		mMtpFormat = objInfo.getFormat();
		mMtpObjectId = objInfo.getObjectHandle();
		mMtpDateTaken = objInfo.getDateCreated();
		mMtpThumbSize = objInfo.getThumbCompressedSize();
		mMtpPath = path;

		mFileName = objInfo.getName();
		// MTP reports the size as an unsigned 32-bit value
		mSize = objInfo.getCompressedSizeLong();
		mDataModified = objInfo.getDateModified();
		
		ext = extractExtFrom(objInfo.getName());
		mMtpPath.setObject(this);
	}
	
	public FileItem(Parcel in) {
		readFromParcel(in);
	}
	
    /**
     * file.list() returns null for plain files and for directories it cannot read, so those count
     * as empty along with directories that have no entries.
     */
    public FileItem(File file){
    	this.file = file;
    	ext = extractExtFrom(file.getName());
		isSelected = BOOL_FALSE;
		mIsDateItem = BOOL_FALSE;
		mList = null;
		mIsHidden = BOOL_FALSE;
		
        mDataModified = file.lastModified();
        mFileName = file.getName();
        mSize = file.length();
        String[] nameArr = file.list();
		if(nameArr == null || nameArr.length == 0)
			isEmpty = BOOL_TRUE;
		else
			isEmpty = BOOL_FALSE;
    }

    /**
     * A date header has neither a File nor MTP info, so isDirectory reports false. It is the only
     * kind of item created with a list, so addList only stores children here.
     */
    public FileItem(String date) {
    	ext = "";
    	isSelected = BOOL_FALSE;
    	mIsDateItem = BOOL_TRUE;
    	mDateStr = date;
    	mList = new ArrayList<FileItem>();
    	mIsHidden = BOOL_FALSE;
    }
    
	public void setEmptyDir(boolean set) {
		if (set)
			isEmpty = BOOL_TRUE;
		else
			isEmpty = BOOL_FALSE;
	}	
	
	public void setHidden(boolean isHidden) {
		if (isHidden)
			mIsHidden = BOOL_TRUE;
		else
			mIsHidden = BOOL_FALSE;
	}
		
	public boolean isEmptyDir() {
		return (isEmpty == BOOL_TRUE);
	}
	
	public String getAttrString() {
		return attrString;
	}

	public void setAttrString(String attr) {
		this.attrString = attr;
	}
	
    /**
     * For directories the cached mSize is replaced by a fresh total from the file manager for
     * local paths or from the MTP manager. Files, and directories with neither source, return
     * mSize.
     */
    public Long getSize(Global global) {
    	Long l = getSize();
    	if (isDirectory()) {
    		if (getFile() != null)
    			l = Long.valueOf(global.getFileManager().getDirSize(getFile().getAbsolutePath()));
    		else if (getMtpObjInfo() != null)
    			l = Long.valueOf(global.getMtpManager().getFileSize(this));
    	}
    	return l;
    }
    
    public Long getSize() {
    	return mSize;
    }
    
	public String getFileName() {
		return mFileName;
	}
	public String getExt() {
		return ext;
	}

    public Long getDate() {
    	return mDataModified;
    }
    
    public File getFile() {
    	return this.file;
    }

	public String getDateStr() {
		return mDateStr;
	}
	
	public List<FileItem> getList() {
		return mList;
	}
	
	/**
	 * Returns null when this is not a directory, and an empty array when list() fails. Local
	 * children are built from parent path plus "/" plus name, for example "/sdcard/DCIM" and
	 * "a.jpg" give "/sdcard/DCIM/a.jpg". MTP children come from the MTP manager.
	 */
	public FileItem[] getChildFiles(Global global) {
		FileItem[] childArray = null;
		
		if (this.isDirectory()) {
			if (getFile() != null) {
				String[] list = getFile().list();
				if (list != null) {
					childArray = new FileItem[list.length];
					for (int i = 0; i < list.length; i++) {
						childArray[i] = new FileItem(
								new File(getFile().getAbsolutePath() + "/" + list[i]));
					}
	            }
				else
					childArray = new FileItem[0];
			}
			else if (getMtpObjInfo() != null) {
				childArray = global.getMtpManager().getChildObjectFileItems(this);
			}
		}
		return childArray;
	}
	
	public void setMtpObjInfo(MtpObjectInfo objInfo) {
		mMtpObjInfo = objInfo;
	}
	public MtpObjectInfo getMtpObjInfo() {
		return mMtpObjInfo;
	}
	public Path getMtpPath() {
		return mMtpPath;
	}
	public int getMtpFormat() {
		return mMtpFormat;
	}
	/**
	 * Reads the current info rather than the size cached in the constructor, and gives 0 when
	 * there is no MTP info.
	 */
	public int getThumbSize() {
		return (mMtpObjInfo != null ? mMtpObjInfo.getThumbCompressedSize() : 0);
	}

	/**
	 * Only the MTP format is checked, so only EXIF JPEG objects report a thumbnail.
	 */
	public boolean hasThumbnail() {
		return (mMtpFormat == MtpConstants.FORMAT_EXIF_JPEG);
	}
	public int getMtpObjHandle() {
		return mMtpObjectId;
	}
	
	public boolean isHidden() {
		return (mIsHidden == BOOL_TRUE);
	}
	
	public boolean isDateItem() {
		return (mIsDateItem == BOOL_TRUE);
	}
	
    /**
     * Matching ignores case. "DCF" and "AK3G" also appear in the video list, so an item with
     * either extension answers true to both checks.
     */
    public boolean isMusicFile() {	
		if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("wav")
				|| ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("mid") 
				|| ext.equalsIgnoreCase("flac") || ext.equalsIgnoreCase("xmf")
				|| ext.equalsIgnoreCase("mxmf") || ext.equalsIgnoreCase("aac")
				|| ext.equalsIgnoreCase("AMR") || ext.equalsIgnoreCase("AWB")
				|| ext.equalsIgnoreCase("QCP") || ext.equalsIgnoreCase("MKA")
				|| ext.equalsIgnoreCase("3GPA") || ext.equalsIgnoreCase("AC3")
				|| ext.equalsIgnoreCase("QCP") || ext.equalsIgnoreCase("EC3")
				|| ext.equalsIgnoreCase("DTS") || ext.equalsIgnoreCase("DTSHD")
				|| ext.equalsIgnoreCase("CPT") || ext.equalsIgnoreCase("DCF")
				|| ext.equalsIgnoreCase("AK3G") 
				|| ext.equalsIgnoreCase("midi") || ext.equalsIgnoreCase("SMF")
				|| ext.equalsIgnoreCase("IMY") || ext.equalsIgnoreCase("WMA")
				|| ext.equalsIgnoreCase("SPMID")) {
			return true;
    	}
		else {
			return false;
		}
    }
	
    public boolean isImageFile() {		
		if (ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("bmp")
				|| ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png")
				|| ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("tif")) {
			return true;
    	}
		else {
			return false;
		}
    }
    
    public boolean isVideoFile() {		
		if (ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("m4v") || ext.equalsIgnoreCase("wmv")
				|| ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("mkv") 
				|| ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("skm")
				|| ext.equalsIgnoreCase("ts") || ext.equalsIgnoreCase("divx")
				|| ext.equalsIgnoreCase("k3g") || ext.equalsIgnoreCase("flv")
				|| ext.equalsIgnoreCase("3GPP")
				|| ext.equalsIgnoreCase("3G2") || ext.equalsIgnoreCase("3GPP2")
				|| ext.equalsIgnoreCase("asf") || ext.equalsIgnoreCase("DCF")	
				|| ext.equalsIgnoreCase("AK3G") || ext.equalsIgnoreCase("MPEG")	
				|| ext.equalsIgnoreCase("MPG") || ext.equalsIgnoreCase("webm")) {	
			return true;
    	}
		else {
			return false;
		}
    }
    
    public boolean isApplicationFile() {
		if (ext.equalsIgnoreCase("apk")) {
			return true;
    	}
		else {
			return false;
		}
    }
    
    public boolean isHtmlFile() {		
		if (ext.equalsIgnoreCase("html")) {	
			return true;
    	}
		else {
			return false;
		}
    }
    
    public boolean isTxtFile() {		
		if (ext.equalsIgnoreCase("txt")) {	
			return true;
    	}
		else {
			return false;
		}
    }
    
    /**
     * MTP info takes precedence over the File, and the association format marks an MTP folder.
     * Date headers and items with neither source report false.
     */
    public boolean isDirectory() {
    	boolean isDirectory = false;
    	
    	if (mMtpObjInfo != null)
    		isDirectory = (mMtpFormat == MtpConstants.FORMAT_ASSOCIATION);
    	else if (file != null && mIsDateItem != BOOL_TRUE)
    		isDirectory = file.isDirectory();
    	
    	return isDirectory;
    }
    
    public boolean isFile() {
    	boolean isFile = false;
    	
    	if (mMtpObjInfo != null)
    		isFile = (mMtpFormat != MtpConstants.FORMAT_ASSOCIATION);
    	else
    		isFile = (!file.isDirectory());
    	
    	return isFile;
    }
	
    public boolean canRead() {
    	return file.canRead();
    }
    
     public boolean exists() {
    	return file != null ? file.exists(): false;
    }
     
	public void setFavoritesDir(boolean set) {		
		if (set)
			isFavorite = BOOL_TRUE;
		else
			isFavorite = BOOL_FALSE;
	}

	public boolean isFavoritesDir() {		
		return (isFavorite == BOOL_TRUE);
	}
    
    /**
     * Only the File and extension change; the cached name, size and modification date keep their
     * earlier values.
     */
    public void replaceItem(File file) {
		this.file = file;
    	ext = extractExtFrom(file.getName());
	}
    
	public void setSelectItem(boolean set) {		
		if (set)
			isSelected = BOOL_TRUE;
		else
			isSelected = BOOL_FALSE;
	}

	public boolean isSelectedItem() {		
		return (isSelected == 1);
	}

	public boolean isNewlyCreated() {		
		return (isNewlyCreated == BOOL_TRUE);
	}

	public void setNewlyCreated(boolean set) {		
		if (set)
			isNewlyCreated = BOOL_TRUE;
		else
			isNewlyCreated = BOOL_FALSE;
	}
    
    public void setDateStr(String dateStr) {
    	mDateStr = dateStr;
    }
    
    public void addList(FileItem item) {
    	if (mList != null)
    		mList.add(item);
    }

	/**
	 * Handle and creation date are replaced together when either differs; format, name and size
	 * are left as they were.
	 */
	public void updateMtpContent(MtpObjectInfo info) {
		if (mMtpObjectId != info.getObjectHandle() || mMtpDateTaken != info.getDateCreated()) {
			mMtpObjectId = info.getObjectHandle();
			mMtpDateTaken = info.getDateCreated();
		}
	}
    
	/**
	 * "3gp" and "mp4" can hold audio only, so they probe the file for a video track, and "dcf"
	 * asks the media database through Utils. The other video extensions all map to "video/3gpp".
	 * Anything else tries the platform map with the lowercased extension, then AdditionalMimeType.
	 * An unknown type becomes "" rather than null.
	 */
	public String getMimeType(Context context) {
		String type = null;
		
		if (ext.equalsIgnoreCase("3gp")) {
			// For an MTP item file is null, so isVideoFile reports false and the audio type is
			// chosen.
			if (isVideoFile(file))
				type = "video/3gpp";
			else
				type = "audio/3gpp";
		} else if (ext.equalsIgnoreCase("mp4")) {
			if (isVideoFile(file))
				type = "video/mp4";
			else
				type = "audio/mp4";
		}
		else if (ext.equalsIgnoreCase("dcf")) {
			if (Utils.isVideoFileInDB(context, file))
				type = "video/3gpp";
			else
				type = "audio/mpeg3";
		}

		else if (ext.equalsIgnoreCase("m4v") || ext.equalsIgnoreCase("wmv")
				|| ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("avi") 
				|| ext.equalsIgnoreCase("skm") || ext.equalsIgnoreCase("ts")
				|| ext.equalsIgnoreCase("divx") || ext.equalsIgnoreCase("k3g") 
				|| ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("3GPP")
				|| ext.equalsIgnoreCase("3G2") || ext.equalsIgnoreCase("3GPP2")
				|| ext.equalsIgnoreCase("asf") || ext.equalsIgnoreCase("AK3G")
				|| ext.equalsIgnoreCase("MPEG") || ext.equalsIgnoreCase("MPG")	
				|| ext.equalsIgnoreCase("webm")) {	
			type = "video/3gpp";
		} 
		else if (ext.equalsIgnoreCase("hwp")) {
			type = "application/x-hwp";
		}
		else {
			MimeTypeMap map = MimeTypeMap.getSingleton();
		    type = map.getMimeTypeFromExtension(ext.toLowerCase());
		    
		    if (type == null)
				type = AdditionalMimeType.getMimeTypeFromExtension(ext.toLowerCase());
		}
	    
	    if (type == null) type = "";
	    
	    return type;
	}
	
	/**
	 * Checks whether any directory in the path contains a dot. For example "/sdcard/.thumbs/a.jpg"
	 * cuts to "/sdcard/.thumbs" and gives true, and "/sdcard/my.dir/b.txt" also gives true, while
	 * "/sdcard/Music/a.mp3" gives false.
	 */
	public boolean haveHiddenPath() {
		
		String path = file.getAbsolutePath();
		int dirOffset = path.lastIndexOf("/");
		
		return path.substring(0, dirOffset).contains(".");
		
	}
	
	/**
	 * Takes the text after the last dot. For example "a.tar.gz" gives "gz", while "README" and
	 * "name." both give "".
	 */
	public static String extractExtFrom(String fileName) {
		
		String ext = "";
		
		int extOffset = fileName.lastIndexOf(".");
		if (extOffset != -1)
			ext = fileName.substring(extOffset + 1, fileName.length());
		
		return ext;
	}
		
	/**
	 * METADATA_KEY_HAS_VIDEO is non-null only when the retriever finds a video track. A null file
	 * or a RuntimeException from setDataSource leaves it null, so the answer is false. The
	 * retriever is released in finally whatever happens, and errors from release are ignored.
	 */
	private boolean isVideoFile(File file)
	{
		boolean isVideo;
		String metaData_video = null;
		MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
		
		try {
			if (file != null) {
				mMMR.setDataSource(file.getAbsolutePath());
				metaData_video = mMMR.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
			}
		}
		catch(RuntimeException runtimeException) {
		}
		finally {
			if(mMMR != null)
				try { mMMR.release(); } catch (java.io.IOException e) { }
		}
			
		isVideo = metaData_video != null;
		
		return isVideo;
	}
	
	/**
	 * Static fields are set when the class loads, before any constructor runs, so declaring them
	 * after the constructors that use them is fine.
	 */
	private static byte BOOL_TRUE = 1;
	private static byte BOOL_FALSE = 0;
	
	/**
	 * Android looks up this static CREATOR field to rebuild FileItems from a Parcel, going through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public FileItem createFromParcel(Parcel in) {
			return new FileItem(in);
		}

		public FileItem[] newArray(int size) {
			return new FileItem[size];
		}
	};

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly. MTP fields, mMtpPath and mList are
		// not written, so a rebuilt item has no MTP info and isDirectory falls back to the File.
		// writeValue stores the File as a Serializable and handles null.
		dest.writeByte(isFavorite);
		dest.writeValue(file);
		dest.writeString(mFileName);
		dest.writeString(ext);
		dest.writeString(mDateStr);
		dest.writeByte(isSelected);
		dest.writeByte(isNewlyCreated);
		dest.writeString(attrString);
		dest.writeByte(isEmpty);
		dest.writeByte(mIsDateItem);
		dest.writeByte(mIsHidden);
		dest.writeLong(mDataModified);
		dest.writeLong(mSize);
	}
	
	/**
	 * Reads fields back in the same order writeToParcel wrote them; changing one side without the
	 * other shifts every later field.
	 */
	private void readFromParcel(Parcel in) {
		isFavorite = in.readByte();
		file = (File) in.readValue(FileItem.class.getClassLoader());
		mFileName = in.readString();
		ext = in.readString();
		mDateStr = in.readString();
		isSelected = in.readByte();
		isNewlyCreated = in.readByte();
		attrString = in.readString();
		isEmpty = in.readByte();
		mIsDateItem = in.readByte();
		mIsHidden = in.readByte();
		mDataModified = in.readLong();
		mSize = in.readLong();
	}

}
