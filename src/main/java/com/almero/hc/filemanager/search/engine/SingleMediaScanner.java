/*
 * Scans one file path through the platform media scanner and, when asked, deletes the file and its
 * media record once the scan returns. The constructor connects at once, and the connection
 * callback starts the scan. The completion callback disconnects, optionally deletes, and then
 * notifies an optional listener.
 */
package com.almero.hc.filemanager.search.engine;

import android.content.ContentResolver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.almero.hc.filemanager.Global;

import java.io.File;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private Global mGlobal;
	private MediaScannerConnection mMs;
    private OnFinishScanListener mFinishScanListener;
    private String mPath;
    private boolean mIsDelete;
    private ContentResolver mCr;
    
    public interface OnFinishScanListener {
    	public void onFinishScan();
    }
	
	public SingleMediaScanner(Global context, String absolutePath, boolean isDelete) {
		mGlobal = context;
		mPath = absolutePath;
		mIsDelete = isDelete;

		mCr = context.getContentResolver();
		mMs = new MediaScannerConnection(context, this);
		mMs.connect();
	}
	/**
	 * Runs once the connect() call made in the constructor succeeds. The null MIME type leaves the
	 * scanner to infer the type from the file.
	 */
	public void onMediaScannerConnected() {
		mMs.scanFile(mPath, null);
		
		Log.i("Scanner", "scanning... : " + mPath);
	}
	
	public void onScanCompleted(String path, Uri uri) {
		mMs.disconnect(); // calls MediaScannerConnection.disconnect() method.
		
		Log.i("Scanner", "scan completed... : " + path + ", URI : " + uri);

		// The media row and the file are removed only when delete is set and the scan returned a
		// URI. The listener is called after every scan.
		if(mIsDelete && uri != null) {
			int ret = mCr.delete(uri, null, null);
			File delFile = new File(path);
			delFile.delete();
			Log.i("Scanner", "delete... " + ret);
		}
		// The listener is read only at this point, so it must be set before the scan finishes to
		// receive the call.
		if(mFinishScanListener != null) mFinishScanListener.onFinishScan();
	}

	public void setOnFinishScanListenr(OnFinishScanListener l) {
		mFinishScanListener = l;
	}

}
