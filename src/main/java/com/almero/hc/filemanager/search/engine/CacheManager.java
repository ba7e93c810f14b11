/*
 * Produces thumbnail bitmaps for file items through two caches: an in-memory LruCache sized in
 * bytes and a DiskLruCache in a thumbnails directory. addThumbnailBitmap looks in memory first,
 * then in MediaStore image thumbnails, then on disk. Only if all of those miss does it build a
 * bitmap itself, from an MTP object, a dhf JSON preview, an APK icon or a downsampled image
 * decode. Anything found below the memory cache goes through addBitmapToCache, which writes new
 * bitmaps to disk, recycles them and loads the disk copy into memory, so callers end up holding
 * the memory-cached instance.
 */
package com.almero.hc.filemanager.search.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.mtp.MtpObjectInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {

	private final Global mGlobal;

	/**
	 * Upper bound in bytes for the on-disk thumbnail cache.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	private static final String DISK_CACHE_SUBDIR = "thumbnails";

	private LruCache<String, Bitmap> mMemoryCache;
	private DiskLruCache mDiskCache;
	
	public final static int CACHE_FILENAME_MAX_LENGTH = 230;

	public CacheManager(Global global){
		mGlobal = global;
		// Find out how much memory we have to work with.
		final ActivityManager activityManager = (ActivityManager) mGlobal.getSystemService(Context.ACTIVITY_SERVICE);
		// Memory class is the per-app heap limit in megabytes.
		final int memClass = activityManager.getMemoryClass();
		
		// Initialized mem cache
		final int memCacheSize = 1024 * 1024 * memClass / 8;
		
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize){
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counting byte size makes the LruCache limit a byte budget rather than an entry
				// count.
				return bitmap.getByteCount();
			}
		};
		
		// Initialize disk cache
		final File diskCacheDir = getCacheDir(mGlobal, DISK_CACHE_SUBDIR);
		// Every later disk access checks mDiskCache for null, so the class still works with
		// memory-only caching.
		mDiskCache = DiskLruCache.openCache(mGlobal, diskCacheDir, DISK_CACHE_SIZE);
	}
	
	public Bitmap addThumbnailBitmap(FileItem file){
		final String chcheKey = Utils.makeChcheKey(file);
		final String extension = FileItem.extractExtFrom(file.getFileName());
		// Each source below is tried only when the previous one returned null.
		Bitmap thumbnail = getBitmapFromMemCache(chcheKey);

		if(thumbnail == null){
			/*
			 * Special case images
			 */
			thumbnail = getThumbnailMediaDB(file);
			if(thumbnail == null){
				thumbnail = getBitmapFromDiskCache(chcheKey, extension);
				
				if(thumbnail == null){
					thumbnail = crateThumbnail(file);
					if(thumbnail != null)
						addBitmapToCache(chcheKey, thumbnail, extension);
				}else
					addBitmapToCache(chcheKey, thumbnail, extension);
			
			}else
				addBitmapToCache(chcheKey, thumbnail, extension);
			
		}

		// addBitmapToCache may have recycled the bitmap found above after writing it to disk, so
		// the live copy is fetched back from memory; that fetch can return null if the disk reload
		// failed.
		if(thumbnail != null && thumbnail.isRecycled())
			thumbnail = getBitmapFromMemCache(chcheKey);
		return thumbnail;
	}
	
	public void clearMemCache(){
		if(mMemoryCache != null)
			mMemoryCache.evictAll();
	}
	
	public void clearAllCache(){
		clearMemCache();
		if(mDiskCache != null)
			mDiskCache.clearCache();
	}
	
	public Bitmap getBitmapFromMemCache(String key){
		return mMemoryCache.get(key);
	}
	
	private Bitmap getBitmapFromDiskCache(String key, String extension){
		Bitmap bitmap = null;
		if(mDiskCache != null){
			bitmap = mDiskCache.get(key, extension);
		}	
		return bitmap;
	}
	
	/**
	 * A bitmap whose key is not yet on disk is written there and then recycled, which makes the
	 * caller's reference unusable; if the key is already on disk, the bitmap is neither stored nor
	 * recycled. In both cases the memory cache is filled from the disk copy when it lacks the key.
	 */
	private void addBitmapToCache(String key, Bitmap bitmap, String extension){
		if(mDiskCache != null){
			if(!mDiskCache.containsKey(key)){
				mDiskCache.put(key, bitmap);
				bitmap.recycle();
				bitmap = null;
			}
				
			Bitmap memThumb = getBitmapFromMemCache(key);
			if(memThumb == null){
				memThumb = mDiskCache.get(key, extension);
				if(memThumb != null){
					mMemoryCache.put(key, memThumb);
				}
			}else
				memThumb = null;
		}
	}
	public File makeDiskCacheDir(){
		return getCacheDir(mGlobal, DISK_CACHE_SUBDIR);
	}
	
	/**
	 * Prefers the app's external cache directory when external storage is mounted, tries to create
	 * it when it is missing, and otherwise falls back to internal cache storage.
	 */
	private static File getCacheDir(Context context, String uniqueName){
		final String cachePath;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			if(context.getExternalCacheDir() != null){
				cachePath = context.getExternalCacheDir().getPath();
			}else{
				if(makeExternalCacheDir(context) && context.getExternalCacheDir() != null)
					cachePath = context.getExternalCacheDir().getPath();
				else
					cachePath = context.getCacheDir().getPath();
					
			}
		}else
			cachePath = context.getCacheDir().getPath();
			
		return new File(cachePath + File.separator + uniqueName);
	}

	public static boolean makeExternalCacheDir(Context context){
		final File dir;
		
		final String ext_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String path = ext_path + "/Android/data/" + context.getPackageName() + "/chche/";
		dir = new File(path);
		// mkdirs returns false when the directory already exists, so failure is reported only when
		// the directory is still absent afterwards.
		boolean result = dir.mkdirs();
		if (!dir.exists()) {
			if(!result){
				Log.e("Filemanager", "Can't create base directory: " + dir.getPath());
				return false;
			}
		}
		return true;
	}

	private Bitmap crateThumbnail(FileItem file){
		
		Bitmap bitmap = null;
		
		// An item with MTP object info always takes the MTP path, whatever its extension.
		if (file.getMtpObjInfo() != null) {
			bitmap = createMTPThumbnail(file.getMtpObjInfo());
		} else if (FileItem.extractExtFrom(file.getFileName()).equals("dhf")) {
			bitmap = createDhfThumbnail(file.getFile());
		} else if (FileItem.extractExtFrom(file.getFileName()).equals("apk")) {
			bitmap = createApkThumbnail(file.getFile());
		} else {
			
			// Decode the file path to a bitmap
			String path = file.getFile().getPath();
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Bounds-only pass: this fills outWidth and outHeight without allocating pixels, so
			// the sample size can be chosen first.
			options.inJustDecodeBounds = true;
			try{
				BitmapFactory.decodeFile(path, options);
			}catch(OutOfMemoryError oome){
				oome.printStackTrace();
				System.gc();
				return null;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 128;
			// The larger of the two ratios is used, e.g. a 1600x1200 image with 100x100 thumb
			// dimensions gives 16 and 12, so 16.
			int scalex = (int) (options.outWidth / mGlobal.getResources().getDimension(R.dimen.thumb_w));
			int scaley = (int) (options.outHeight / mGlobal.getResources().getDimension(R.dimen.thumb_h));
			int scale = scalex > scaley ? scalex : scaley;
	
			// Odd factors other than 1 are rounded up to even, e.g. 3 becomes 4; an image smaller
			// than the thumb gives 0, which BitmapFactory treats as 1.
			if (scale != 1 && scale % 2 != 0)
				scale++;

			options.inSampleSize = scale;
			options.inPurgeable = true;
			// RGB_565 uses 2 bytes per pixel instead of 4, at the cost of alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			try {
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			}
			
		}
		return bitmap;
	}

	private Bitmap createApkThumbnail(File f) {
		Bitmap bitmap = null;
		if(f == null)
			return bitmap;
		
		PackageInfo packageInfo = mGlobal.getPackageManager().getPackageArchiveInfo(f.getPath(),
				PackageManager.GET_ACTIVITIES);
		// Application Information and Icon load
		if (packageInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			// Pointing both source dirs at the archive lets loadIcon resolve the icon from the APK
			// file itself.
			if (Build.VERSION.SDK_INT >= 8) {
				appInfo.sourceDir = f.getPath();
				appInfo.publicSourceDir = f.getPath();
			}
			Drawable icon = appInfo.loadIcon(mGlobal.getPackageManager());

			if (icon instanceof BitmapDrawable) {
				// A mutable copy keeps the drawable's own bitmap out of the cache, so a later
				// recycle in addBitmapToCache touches only the copy.
				bitmap = ((BitmapDrawable) icon).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			} else if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
				// Other drawables are rasterized at their intrinsic size; drawables without a
				// positive size give no thumbnail.
				bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				icon.draw(canvas);
			}
		}
		return bitmap;
	}
	
	private Bitmap createDhfThumbnail(File f) {
		Bitmap bitmap = null;
		FileInputStream is = null;
		String previewBuf = null;
		
		try {
			is = new FileInputStream(f);
			// The whole file is read into one buffer sized by available().
			int length = is.available();

			byte[] buf = new byte[length];
			while (length > 0 && (is.read(buf)) != -1) {
			}

			is.close();
			is = null;
			String json = new String(buf);
			// The file is parsed as a JSON array, and the Base64 "preview" string of its first
			// object is used; a missing file, a read error or a parse error all return null.
			JSONArray jarray = new JSONArray(json);
			JSONObject obj = jarray.getJSONObject(0);
			previewBuf = obj.getString("preview");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Filemanager", "createDhfThumbnail() fail : "+e.getMessage());
			return null;
		}finally{
        	if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
		}
		
		if(previewBuf != null){
			byte[] buf;
			try {
				// Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException and
				// yields null.
				buf = Base64.decode(previewBuf, 0);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			}
			if(buf != null){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try{
					BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
				}catch(OutOfMemoryError oome){
					oome.printStackTrace();
					System.gc();
					return null;
				}
				options.inJustDecodeBounds = false;
				int imgs = Math.min(options.outWidth, options.outHeight);

				options.inSampleSize = 128;
                int rw = (int)mGlobal.getResources().getDimension(R.dimen.thumb_w);
                int rh = (int)mGlobal.getResources().getDimension(R.dimen.thumb_h);
				// If the shorter side fits the thumb width, the preview is decoded at full size;
				// otherwise, e.g. 800x600 against 100x100 gives max(8, 6) - 1 = 7.
				if(imgs <= rw){
					options.inSampleSize = 1;
				}else{
					options.inSampleSize = Math.max(options.outWidth/rw , options.outHeight/ rh) -1;
				}
				options.inPurgeable = true;
				try {
					bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
				}	
			}

		}

		return bitmap;
	}
	
	private Bitmap createMTPThumbnail(MtpObjectInfo mFile) {
		// The object's handle and compressed thumbnail size are passed to the manager, which
		// fetches the device's own thumbnail.
		return mGlobal.getMtpManager().getThumbBitmap(mFile.getObjectHandle(), mFile.getThumbCompressedSize());
	}
	
	private Bitmap getThumbnailMediaDB(FileItem item){
		Bitmap rst = null;
		if(item.getFile() != null){
			Cursor c = null;
			// Looks up the image row whose DATA column equals the file's absolute path and then
			// asks for its MINI_KIND thumbnail.
			c = mGlobal.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
					MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
					new String[] { item.getFile().getAbsolutePath() }, null
			);
			if(c != null && c.moveToFirst()){
				final int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
				rst = MediaStore.Images.Thumbnails.getThumbnail(mGlobal.getContentResolver(),
						id, MediaStore.Images.Thumbnails.MINI_KIND,	null);
				// The cursor is closed and nulled here, so the close below runs only when the
				// cursor had no rows.
				c.close();
				c = null;
			}
			
			if(c != null){
				c.close();
			}
		}
		
		return rst;
	}
	
}
