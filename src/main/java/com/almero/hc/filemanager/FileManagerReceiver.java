/*
 * Reacts to three broadcasts, matched by exact action string. A favorite update reloads the
 * favorite list from the settings database held by the Global application object. A media-mounted
 * broadcast for the OTG storage uri, with the OTG feature enabled, opens either OTGStartActivity
 * or MainView pointed at a storage path, depending on the popup feature. A USB device detach
 * closes the MTP host and calls demonstrationMTP on the manager.
 */
package com.almero.hc.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import stubs.os.Environment;

import com.almero.hc.filemanager.mtphost.MtpManager;

public class FileManagerReceiver extends BroadcastReceiver {
	private static final String ACTION_FAVORITE_UPDATE = "com.almero.hc.filemanager.FileManager.FAVORITE_UPDATE";
	private static final String ACTION_OTG_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
	private static final String ACTION_MTP_UNMOUNTED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
	private static final String OTG_URI = "file:///storage/otg_storage";
	private static final String EXTRA_GOTO_TARGET_PATH = "com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH";
	@Override
	public void onReceive(Context context, Intent intent) {
	    if(ACTION_FAVORITE_UPDATE.equals(intent.getAction())) {
	        Global g = (Global) context.getApplicationContext();
	        if (g != null) {
	            SettingDB mDB = g.getSettingDB();
	            if (mDB != null) {
	                mDB.updateFavoriteListFromDB();
	            }
	        }
	    } else if (ACTION_OTG_MOUNTED.equals(intent.getAction())) {
	    	if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
	    		Uri uri = intent.getData();
	    		// Mount broadcasts for any other volume are ignored, because the data uri must
	    		// equal OTG_URI exactly.
	    		if (uri != null && OTG_URI.equals(uri.toString())) {
	    			if(Global.getFeature(Global.FEATURE_INDEX_OTG_STG_POPUP)){
						Intent i = new Intent(context, OTGStartActivity.class);    			
						i.setAction(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_LAUNCHER);
						
				        // NEW_TASK is needed because a receiver's context is not an activity.
				        // CLEAR_TOP brings an existing instance forward instead of stacking
				        // another.
				        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				                | Intent.FLAG_ACTIVITY_CLEAR_TOP 
				                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						
						context.startActivity(i);
					}else{			    		
						Intent i = new Intent(context, MainView.class);
						i.setAction(Intent.ACTION_MAIN);

				        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				                | Intent.FLAG_ACTIVITY_CLEAR_TOP 
				                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);	
				        
				    	if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				    		// Tells MainView which directory to open and to show the OTG popup.
				    		i.putExtra(EXTRA_GOTO_TARGET_PATH, Environment.getOTGStorageDirectory().getAbsolutePath());
				    		
				    		i.putExtra("com.almero.hc.filemanager.FileManager.SHOW_OTG_STG_POPUP", true);
						} else {
						    i.putExtra(EXTRA_GOTO_TARGET_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
						}	
						context.startActivity(i);	
					}
	    		}
	    	}
	    } else if (ACTION_MTP_UNMOUNTED.equals(intent.getAction())){
	    	// The cast requires the application class to be Global.
	    	Global mGlobal = (Global)context.getApplicationContext();
	    	
	    	MtpManager mtpManager = mGlobal.getMtpManager();
	    	mtpManager.closeMtpHost();
			mtpManager.demonstrationMTP();			
	    }
	}
}
