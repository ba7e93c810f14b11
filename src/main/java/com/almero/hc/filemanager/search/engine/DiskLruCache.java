package com.almero.hc.filemanager.search.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thumbnail cache of one bitmap file per key in a single folder, capped by total bytes. Files
 * left by earlier runs are indexed on open, oldest first, so the cap covers them too.
 */
public class DiskLruCache {
	private static final String TAG = "DiskLruCache";
	private static final String CACHE_FILENAME_PREFIX = "cache_";
	private static final int JPEG_QUALITY = 85;

	private final File mCacheDir;
	private final long mMaxByteSize;
	private long mByteSize = 0;
	/** File name to file, in access order: the first entry is the least recently used. */
	private final LinkedHashMap<String, File> mFiles = new LinkedHashMap<String, File>(32, 0.75f, true);

	/**
	 * Creates the folder if needed. Null when it is not a writable directory. The context is not
	 * used.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (cacheDir == null)
			return null;
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		if (!cacheDir.isDirectory() || !cacheDir.canWrite())
			return null;
		return new DiskLruCache(cacheDir, maxByteSize);
	}

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxByteSize = maxByteSize;
		File[] files = listCacheFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				final long x = a.lastModified(), y = b.lastModified();
				return x < y ? -1 : (x == y ? 0 : 1);
			}
		});
		for (File f : files) {
			mFiles.put(f.getName(), f);
			mByteSize += f.length();
		}
		trimToSize();
	}

	public synchronized boolean containsKey(String key) {
		return mFiles.containsKey(fileNameOf(key));
	}

	/**
	 * Writes PNG when the bitmap has alpha (e.g. apk icons), JPEG otherwise. A key already
	 * present is overwritten. The bitmap is not recycled.
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null || bitmap.isRecycled())
			return;
		final String name = fileNameOf(key);
		final File file = new File(mCacheDir, name);
		final File old = mFiles.remove(name);
		if (old != null)
			mByteSize -= old.length();
		OutputStream out = null;
		boolean ok = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file), Utils.IO_BUFFER_SIZE);
			ok = bitmap.hasAlpha() ? bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
					: bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			Log.e(TAG, "put() fail : " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					ok = false;
				}
			}
		}
		if (!ok) {
			file.delete();
			return;
		}
		mFiles.put(name, file);
		mByteSize += file.length();
		trimToSize();
	}

	/**
	 * Decodes the cached file, or null on a miss. The extension is the source file's (e.g. "jpg",
	 * "png"): formats that may carry transparency decode as ARGB_8888, the rest as RGB_565.
	 */
	public synchronized Bitmap get(String key, String extension) {
		final File file = mFiles.get(fileNameOf(key));
		if (file == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = hasAlpha(extension) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "get() out of memory");
			return null;
		}
		if (bitmap == null) {
			// Unreadable or deleted behind our back: forget it.
			mFiles.remove(file.getName());
			file.delete();
			mByteSize = 0;
			for (File f : mFiles.values())
				mByteSize += f.length();
		} else
			file.setLastModified(System.currentTimeMillis());
		return bitmap;
	}

	/** Deletes every cache file in the folder. */
	public synchronized void clearCache() {
		for (File f : listCacheFiles())
			f.delete();
		mFiles.clear();
		mByteSize = 0;
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, File>> it = mFiles.entrySet().iterator();
		while (mByteSize > mMaxByteSize && it.hasNext()) {
			File eldest = it.next().getValue();
			mByteSize -= eldest.length();
			eldest.delete();
			it.remove();
		}
	}

	private File[] listCacheFiles() {
		File[] files = mCacheDir.listFiles();
		if (files == null)
			return new File[0];
		int n = 0;
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith(CACHE_FILENAME_PREFIX))
				files[n++] = f;
		}
		return Arrays.copyOf(files, n);
	}

	/** URL-encodes the key (and '*', which the encoder keeps) so any key is a safe file name. */
	private static String fileNameOf(String key) {
		try {
			return CACHE_FILENAME_PREFIX + URLEncoder.encode(key, "UTF-8").replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean hasAlpha(String extension) {
		if (extension == null)
			return false;
		final String ext = extension.toLowerCase();
		return ext.equals("png") || ext.equals("gif") || ext.equals("webp") || ext.equals("apk");
	}
}
