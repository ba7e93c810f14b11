/*
 * Static helpers for a file manager. They include version checks that pick a newer platform API or
 * an older fallback, file name and extension splitting, and cache-key and string building.
 * MediaStore lookups map a file path to a content URI or to a SecretType category. Other methods
 * decide which items can become shortcuts and test whether secret mode is both enabled and
 * unlocked. The methods share no state, and each works only from its arguments, the build version
 * and the content providers it queries.
 */
package com.almero.hc.filemanager.search.engine;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class containing some static utility methods.
 */
public class Utils {
    private Utils() {
    };

    public static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * Workaround for bug pre-Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        // HTTP connection reuse which was buggy pre-froyo
        if (hasHttpConnectionBug()) {
            // Turning off keep-alive makes each request open a new connection on the affected
            // versions.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Get the size in bytes of a bitmap.
     * @param bitmap
     * @return size in bytes
     */
    @SuppressLint("NewApi")
    public static int getBitmapSize(Bitmap bitmap) {
        // API 12 adds getByteCount. Before that the size is derived as bytes per row times row
        // count, for example 400 rows of 1600 bytes give 640000.
        if (Build.VERSION.SDK_INT >= 12) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false otherwise.
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        // Before API 9 there is no call to ask, so storage is assumed removable.
        if (Build.VERSION.SDK_INT >= 9) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    @SuppressLint("NewApi")
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Check how much usable space is available at a given path.
     *
     * @param path The path to check
     * @return The space available in bytes
     */
    @SuppressLint("NewApi")
    public static long getUsableSpace(File path) {
        if (Build.VERSION.SDK_INT >= 9) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        // Each factor is widened to long before multiplying so large volumes do not overflow int.
        // For example, 4096-byte blocks times 1000000 blocks gives 4096000000, which is beyond int
        // range.
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    /**
     * Get the memory class of this device (approx. per-app memory limit)
     */
    public static int getMemoryClass(Context context) {
        // The memory class is reported in megabytes.
        return ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * Check if OS version has a http URLConnection bug.
     */
    public static boolean hasHttpConnectionBug() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }
    
    /**
     * Check if OS version has built-in external cache dir method.
     */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasActionBar() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * The key is the date, the size, and then the decimal value of each byte of the name without
     * its extension. For example, date 1000, size 20 and name "ab.jpg" give "1000_20_9798". Bytes
     * outside ASCII appear as negative numbers.
     */
    public static String makeChcheKey(FileItem item) {
    	StringBuffer keyStrBuf = new StringBuffer();
    	String fileName = getFileNameExceptExt(item.getFileName());
        byte[] byteName = fileName.getBytes();
    	
		keyStrBuf.append(item.getDate()).append("_").append(item.getSize()).append("_");
		
        for(int i=0; i < byteName.length; i++)  {
        	// The length is checked before each append, so the key can end a few characters past
        	// 230 bytes.
        	if(keyStrBuf.toString().getBytes().length < 230) keyStrBuf.append(byteName[i]);
        	else break;
        }
        
    	return keyStrBuf.toString();
    }
    
    /**
     * Returns the text after the last dot. "a.tar.gz" gives "gz", a name without a dot gives "",
     * and null gives null.
     */
    public static String getExtFrom(String fileName)  {
    	String ext = null;
    	
    	if(fileName != null) { 
    	
    		int index = fileName.lastIndexOf(".");
    		
    		if(index != -1)
    			ext = fileName.substring(index+1, fileName.length());
    		else 
    			ext = "";
    	}
    	
    	return ext;
    }
    
    /**
     * Returns the text before the last dot. "a.tar.gz" gives "a.tar", ".nomedia" gives "", a name
     * with no dot is returned unchanged, and null stays null.
     */
    public static String getFileNameExceptExt(String fileName) {
    	String name = null;
    	
    	if(fileName != null) {
    		
    		int index = fileName.lastIndexOf(".");
    		
    		if(index != -1) 
    			name = fileName.substring(0, index);
    		else
    			name = fileName;
    	}
    	
    	return name;
    }
    
    /**
     * Treats the int's bits as unsigned by adding 2^32 to negative values. So -1 becomes
     * 4294967295, and 5 stays 5.
     */
    public static long convertFromUint32ToLong(int srcVal) {
    	long    longVal = srcVal;

    	if(srcVal < 0) longVal = (long) srcVal + 4294967296L;
    	return longVal;
    }
    
    /**
     * Looks the path up in the external images table by its DATA column and builds a content URI
     * from the row's _ID. Returns null when the context or path is null, the query gives no
     * cursor, or no row matches.
     */
    public static Uri getUriFromPath(Context context, String filePath) {
    	Uri	uri = null;
    	
    	if(context == null || filePath == null) return uri;
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		        null, MediaStore.Images.Media.DATA + " = ?", new String[] { filePath }, null);   
		
		if(c != null) {
			// Moves to the first row before reading, and getCount guards the read when there are
			// no rows.
			c.moveToNext();
			if(c.getCount() > 0) {
				int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			}
			c.close();
		}
		return uri;
    }

    /**
     * Keeps every directory. Also keeps each existing file whose extension is one of the four
     * listed ones, in any case, or that has a non-empty MIME type. Files that do not exist are
     * dropped, and the input order is kept.
     */
    public static List<FileItem> enableShortcutList(Context context, List<FileItem> list) {
    	List<FileItem> shortcutList = new ArrayList<FileItem>();
    	
    	for(FileItem tmpItem : list) {
    		if(tmpItem.isDirectory()) {
    			shortcutList.add(tmpItem);
    			continue;
    		}
    		
    		if(tmpItem.exists()) {
    			
    			if(tmpItem.getExt().equalsIgnoreCase("webp") ||
    					tmpItem.getExt().equalsIgnoreCase("zip") ||
    					tmpItem.getExt().equalsIgnoreCase("psf") ||
    					tmpItem.getExt().equalsIgnoreCase("dhf")) {
    				shortcutList.add(tmpItem);
    				continue;
    			}
    			
    			String mimeType = tmpItem.getMimeType(context);
    			if(mimeType != null && mimeType.length() > 0) {
    				shortcutList.add(tmpItem);
    			}
    		}
    	}

    	return shortcutList;
    }
    
    /**
     * Applies the same test as enableShortcutList but returns true at the first item that
     * qualifies. An empty list gives false.
     */
    public static boolean enableShortcut(Context context, List<FileItem> list) {
    	boolean enable = false;
    	
    	for(FileItem tmpItem : list) {
    		if(tmpItem.isDirectory()) {
    			enable = true;
    			break;
    		}
    		
    		if(tmpItem.exists()) {
        			if(tmpItem.getExt().equalsIgnoreCase("webp") ||
        					tmpItem.getExt().equalsIgnoreCase("zip") ||
        					tmpItem.getExt().equalsIgnoreCase("psf") ||
        					tmpItem.getExt().equalsIgnoreCase("dhf")) {
    				enable = true;
    				break;
    			}

    			String mimeType = tmpItem.getMimeType(context);
    			if(mimeType != null && mimeType.length() > 0) {
    				enable = true;
    				break;
    			}
    		}
    	}
    	
    	return enable;
    }
    
    /**
     * Replaces every non-overlapping occurrence, scanning left to right. For example, content
     * "a.b.c" with old "." and new "/" gives "a/b/c": the matches at 1 and 3 move from_idx to 2
     * and 4, and the tail "c" is added after the loop.
     */
    public static String replaceStr(String content, String old_str, String new_str) {
        StringBuffer sb = new StringBuffer();
        int to_idx, from_idx = 0;
        while (true) {
            to_idx = content.indexOf(old_str, from_idx);
            if (to_idx < 0)
                break;

            sb.append(content.substring(from_idx, to_idx));
            sb.append(new_str);
            from_idx = to_idx + old_str.length();
        }
        // from_idx stays 0 only when nothing matched, so the original text is copied whole. A
        // match that ends the content leaves no tail to add.
        if (from_idx == 0) {
            sb.append(content);
        } else if (from_idx < content.length()) {
            sb.append(content.substring(from_idx));
        }
        return sb.toString();
    }
    
    /**
     * Directories are NONE. Image, video, audio and the listed ogg and flac types are classified
     * only if the path has a row in the matching MediaStore table, and otherwise stay NONE. Any
     * other MIME type becomes OTHERS without a query. mimeType must be non-null, since it is
     * tested with startsWith.
     */
    public static FileItem.SecretType getSecretType(Context context, File file, String mimeType) {
    	FileItem.SecretType type = FileItem.SecretType.NONE;
    	
    	if(file.isDirectory()) return type;

    	ContentResolver cr = context.getContentResolver();
		Uri fileUri = Uri.fromFile(file);
    	String filePath = fileUri.getPath();
		if(mimeType.startsWith("image/")) {
			Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[] { filePath }, null);
			if(c != null) {
				if(c.moveToFirst()) {
					if(c.getCount() > 0)  type = FileItem.SecretType.IMAGE;
				}
			}
			if(c != null) c.close();
		}
		else if(mimeType.startsWith("video/")) {
			Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " = ?", new String[] { filePath }, null);
			if(c != null) {
				if(c.moveToFirst()) {
					if(c.getCount() > 0)  type = FileItem.SecretType.VIDEO;
				}
			}
			if(c != null) c.close();
		}
		else if(mimeType.startsWith("audio/")) {
			Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[] { filePath }, null);
			if(c != null) {
				if(c.moveToFirst()) {
					if(c.getCount() > 0) {
						// Audio inside a folder named voicerec, callrec or aarec is VOICE when its
						// MIME type is one of the listed recorder types or its extension is m4a.
						// All other indexed audio is MUSIC.
						String dirName = file.getParentFile().getName();
						if( dirName.equals("voicerec") || dirName.equals("callrec") || dirName.equals("aarec") ) {
							FileItem item = new FileItem(file);
							
							if(mimeType.equals("audio/qcelp") || mimeType.equals("audio/x-qcelp") || mimeType.equals("audio/qcp") ||
									mimeType.equals("audio/amr") || mimeType.equals("audio/mp4") || item.getExt().equalsIgnoreCase("m4a") )
								type = FileItem.SecretType.VOICE;
							else
								type = FileItem.SecretType.MUSIC;
						}
						else {
							type = FileItem.SecretType.MUSIC;
						}
					}
				}
			}
			if(c != null) c.close();
		}
		else if(mimeType.equals("application/ogg") || mimeType.equals("application/x-ogg") || mimeType.equals("application/x-flac") ) {
			Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[] { filePath }, null);
			if(c != null) {
				if(c.moveToFirst()) {
					if(c.getCount() > 0)  type = FileItem.SecretType.MUSIC;
				}
			}

			if(c != null) c.close();
		}
		else {
			type = FileItem.SecretType.OTHERS;
		}
		
    	return type;
    }
    
    /**
     * Returns the last path segment of old, keeping its leading slash when old has one. When
     * newDir lies under the external home directory, control bytes 0 to 31 and each listed byte
     * value from index 1 onward are replaced by 95, and the bytes are turned back into a string.
     * Otherwise the segment is returned as it is.
     */
    public static String checkIllegalChar(String old, String newDir) {
    	String fileName;
    	boolean sepicalCharacter = false;
    	if(old.lastIndexOf("/") >= 0)
    		fileName = old.substring(old.lastIndexOf("/"), old.length());
    	else
    		fileName = old;
		
    	if(newDir.startsWith(FileManager.getExternalHomeDir())) {
    		byte[] byteFileName = fileName.getBytes();
    		// Index 0 is not checked, which leaves the leading slash from the substring in place.
    		for(int j=1; j<byteFileName.length; ++j) {
    			if( ( byteFileName[j] >= 0 && byteFileName[j] <= 31 ) || byteFileName[j] == 60 ||
    				byteFileName[j] == 62 || byteFileName[j] == 58 || byteFileName[j] == 47 ||
    				byteFileName[j] == 92 || byteFileName[j] == 124|| byteFileName[j] == 63 ||
    				byteFileName[j] == 42 ||byteFileName[j] == 34) {
    				byteFileName[j] = 95;
    				sepicalCharacter = true;
    			}
    		}

    		if(sepicalCharacter) fileName = new String(byteFileName);
    	}

    	return fileName;
    }

	/**
	 * True when the external video table has any row whose DATA column equals the file's path. A
	 * null context or file, or no cursor, gives false.
	 */
	public static boolean isVideoFileInDB(Context context, File file) {
		boolean isVideo = false;
		
		if(context == null) return isVideo;
		if(file == null) return isVideo;
		
    	ContentResolver cr = context.getContentResolver();
		Uri fileUri = Uri.fromFile(file);
    	String filePath = fileUri.getPath();
    	
		Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " = ?", new String[] { filePath }, null);
		if(c != null) {
			if(c.getCount() > 0) isVideo = true;
			c.close();
		}
    	
		return isVideo;
	}
	
	/**
	 * Both conditions must hold: the system property reads 1, and the settings provider reports a
	 * non-zero unlock flag.
	 */
	public static boolean isSecretModeUnlock(Context context) {
		boolean isSecretMode = isSecretMode();
		boolean isSecretModeUnlock = getSecretModeUnlock(context);
		
		return isSecretMode && isSecretModeUnlock;
	}
	
	private static boolean isSecretMode() {
		// A missing property defaults to 0, which counts as not in secret mode.
		int secretMode = SystemProperties.getInt("persist.sky.kg.secretmode", 0);
		

		return secretMode == 1;
	}
	
	private static boolean getSecretModeUnlock(Context context) {
    	Uri uri = Uri.parse("content://com.almero.app.safebox/settings");
    	String columns[] = {"setting_secret_mode_unlock"};
    	Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);

    	int ret = 0;
    	// Only the first column of the first row is read. No cursor or an empty result leaves ret
    	// at 0, which counts as locked.
    	if (cursor != null && cursor.moveToFirst()) {
    		ret = cursor.getInt(0);
    	}
 
    	if (cursor != null) {
    		cursor.close();
    	}
		return ret !=0;
	}
}
