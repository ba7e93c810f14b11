/*
 * Gates entry to the file browser for OTG storage. When the OTG feature is on and OTG storage is
 * not mounted, onCreate forwards straight to MainMenu. Otherwise it shows a non-cancelable dialog
 * and listens for media broadcasts; the positive button opens MainView at a storage root, while
 * the negative button or Back closes the screen. A battery receiver, registered in onResume and
 * removed in onPause, reveals a warning line inside the dialog. isStartMainMenu records which path
 * onCreate took, so onDestroy unregisters the media receiver only when it was registered.
 */
package com.almero.hc.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import stubs.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class OTGStartActivity extends Activity {
	
	/**
	 * Percent at or below which the battery warning appears; it is also the fallback scale when
	 * the broadcast carries none.
	 */
	private static final int BATTERY_WARNING_LEVEL = 20;
	
    private static final String EXTRA_GOTO_TARGET_PATH = "com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH";

    private AlertDialog m_otgConnectDlg;
    private TextView m_message_battery = null;
    
    private boolean isStartMainMenu = false; // if MainMenu activity is displayed, SD Card\'s intent receiver is not registered. So should be determined if SD Card\'s intent receiver's unregistered.

    /*
     * It should be adapted for SD-Card unmount.
     */
    BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
   
        // Only an eject closes the screen; mounted, unmounted and removed broadcasts are received
        // but ignored.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    finish();
                }
            }                
        }
    };
    
    BroadcastReceiver mBRBattery = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    
                    // Example: level 15 with scale 100 gives 15 percent, so the warning shows. If
                    // both extras are missing, 0 * 100 / 20 gives 0, which also shows the warning.
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", BATTERY_WARNING_LEVEL);
                    int battery_percent = (level * 100) / scale;
                    
                    // The warning is only ever made visible, never hidden again, so it stays up
                    // after the charge rises.
                    if (battery_percent <= BATTERY_WARNING_LEVEL) {
                        m_message_battery.setVisibility(View.VISIBLE);
                        m_message_battery.setText(R.string.battery_message);
                    }
                }
            }                
        }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View vw = new View(OTGStartActivity.this);
        // A bare placeholder view is the content, so the dialog appears over an otherwise empty
        // screen.
        setContentView(vw);
        
        // On this model the OTG mount check is skipped, and the dialog is always shown.
        if (!Build.MODEL.equals("almero_sdk_addon")) {
            if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
            	String otgMemoryState = Environment.getOTGStorageState();
                if(!Environment.MEDIA_MOUNTED.equals(otgMemoryState)){
                    // Set before forwarding, because mBRSdcard is never registered on this path
                    // and onDestroy must not unregister it.
                    isStartMainMenu = true;
                    startMainMenuActivity();
                    return;
                }
            }
        }
            
        createOtgConnectionDialog();

        // Close this screen when the SD card is ejected
        IntentFilter OtgFilter = new IntentFilter();
        OtgFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        OtgFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        OtgFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        OtgFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI as their data, so without this scheme the filter would
        // match none of them.
        OtgFilter.addDataScheme("file");
        registerReceiver(mBRSdcard, OtgFilter);
    }
    
    
    private void createOtgConnectionDialog() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The content is a plain View, so this lookup finds no parent; the inflated layout is
        // attached to the dialog by setView instead.
        View layout = inflater.inflate(R.layout.mtphost_filemanager_image, (ViewGroup)findViewById(R.id.root_mtp_otg));

        Button negativeBtn = (Button)layout.findViewById(R.id.negativeBtn);
        Button positiveBtn = (Button)layout.findViewById(R.id.positiveBtn);
        TextView message = (TextView)layout.findViewById(R.id.message_device);
        // Kept in a field so the battery receiver can show the warning in this dialog.
        m_message_battery = (TextView)layout.findViewById(R.id.message_battery);
        message.setText(R.string.otg_notify);
        
        m_otgConnectDlg = new AlertDialog.Builder(this)
            .setTitle(R.string.device_connection)
            .setView(layout)
            .create();
        
        m_otgConnectDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        
        m_otgConnectDlg.setOnKeyListener( new DialogInterface.OnKeyListener() {
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event ) {
	        	boolean handle = false;
	            switch (keyCode) {
	                case KeyEvent.KEYCODE_BACK:
	                	// This check guards against the dialog having already been dismissed and
	                	// cleared by the negative button.
	                	if (m_otgConnectDlg != null) {
	                		m_otgConnectDlg.dismiss();
	                		m_otgConnectDlg = null;
	                	}
	                	finish();
	                	handle = true;
	                    break;	
	            }
	            
	            return handle;
    		}
    	} );
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	m_otgConnectDlg.dismiss();
            	m_otgConnectDlg = null;
            	finish();
            }

        });

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The handler belongs to the main thread, so the launch runs on a later pass of
                // the message loop rather than inside the click callback.
                Handler h = new Handler();
                h.post(new Runnable() {
                    public void run() {
                        startActivity();
                    }
                });
            }
        });
        
        // With the dialog not cancelable, taps outside it do nothing; Back is still handled by the
        // key listener above.
        m_otgConnectDlg.setCancelable(false);
        m_otgConnectDlg.show();
    }
    
    /**
     * Used when OTG storage is not mounted; it replaces this screen with the main menu.
     */
    private void startMainMenuActivity() {
        Intent i = new Intent(this, MainMenu.class);
        i.setAction(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Overload with no arguments; the call below resolves to Activity.startActivity(Intent).
     * MainView is given a target path: the OTG root when the feature is on, otherwise the external
     * storage root.
     */
    private void startActivity() {
        Intent i = new Intent(this, MainView.class);
        i.setAction(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
        	i.putExtra(EXTRA_GOTO_TARGET_PATH, Environment.getOTGStorageDirectory().getAbsolutePath());
        } else {
        	i.putExtra(EXTRA_GOTO_TARGET_PATH, Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        startActivity(i);
        finish();
    }
    

    @Override
    protected void onDestroy() {
    	// The dialog is dismissed here so its window does not outlive the activity.
    	if (m_otgConnectDlg != null) {
    		m_otgConnectDlg.dismiss();
    		m_otgConnectDlg = null;
    	}
        
        if (! isStartMainMenu) { // if MainMenu activity is displayed, SD Card\'s intent receiver is not registered. So should be determined if SD Card\'s intent receiver's unregistered.
            unregisterReceiver(mBRSdcard);
        }
                
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Registration is paired with onPause. ACTION_BATTERY_CHANGED is sticky, so the current
        // level arrives as soon as the receiver is registered.
        IntentFilter BatteryFilter = new IntentFilter();
        BatteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBRBattery, BatteryFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBRBattery);
        super.onPause();
    }
    
}
