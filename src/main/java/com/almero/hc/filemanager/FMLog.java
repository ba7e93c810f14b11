/*
 * Static wrappers around android.util.Log that tag every message "FileManager" and log only while
 * DEBUG is true; the class has only a private constructor.
 */
package com.almero.hc.filemanager;

import android.util.Log;

public class FMLog {
	
	/**
	 * As a compile-time constant, setting this false turns each method into a no-op.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG="FileManager";
	
	private FMLog() {
		super();
	}
	
	public static void v(String message) {
		if(DEBUG)
			Log.v(TAG, message);
	}

	public static void i(String message) {
		if(DEBUG)
			Log.i(TAG, message);
	}

	public static void d(String message) {
		if(DEBUG)
			Log.d(TAG, message);
	}

	public static void w(String message) {
		if(DEBUG)
			Log.w(TAG, message);
	}

	public static void e(String message) {
		if(DEBUG)
			Log.e(TAG, message);
	}
}
