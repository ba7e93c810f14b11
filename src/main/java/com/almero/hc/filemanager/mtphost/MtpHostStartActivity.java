/*
 * Entry screen for MTP host mode: it asks the MtpManager held by the Global application object
 * which MTP devices are known and shows one of two dialogs. With at least one device, a connection
 * dialog's confirm button checks the devices again after a short delay and opens MainView. With
 * none, a notice's OK button shuts down the MTP host and kills the process. A receiver registered
 * in onCreate and released in onDestroy ends the process when a USB device is detached and, while
 * the connection dialog is shown, warns about a low battery. If the MTP storage feature is off,
 * the activity finishes at once.
 */
package com.almero.hc.filemanager.mtphost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.MainView;
import com.almero.hc.filemanager.R;

import java.util.Set;

public class MtpHostStartActivity extends Activity
{
	/**
	 * Key set of MtpManager's descriptor map, read again each time the device count decides what
	 * to show.
	 */
	private Set<String> devices;
	private MtpManager mtpManager;
	private Global mGlobal;
	
	/* MTP Connection dialog */
	private AlertDialog m_mtpConnectDlg;
	/**
	 * Percentage at or below which the battery warning appears.
	 */
	private static final int BATTERY_WARNING_LEVEL = 20;
	private TextView 	m_message_battery = null;
	private Button 		m_positiveBtn = null;
	private Button 		m_negativeBtn = null;
	/**
	 * True only while the connection dialog is the one shown; both dialogs assign
	 * m_message_battery, but the battery receiver updates it only when this is set.
	 */
	private boolean     m_IsMtpConnectionDialog = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("Filemanager", "MtpHostStartActivity onCreate()");
		mGlobal = (Global) getApplicationContext();
        if (mGlobal != null) {
			mtpManager = mGlobal.getMtpManager();
        	devices = mtpManager.getMtpDescList().keySet();
			Log.i("Filemanager", "devices.size()=" +Integer.toString(devices.size()));
			// With no device yet, the main thread blocks for two seconds and reads the list once
			// more, so a device that appears within that time still leads to the connection
			// dialog.
			if(devices.size() == 0) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}/* try connection again */
				devices = mtpManager.getMtpDescList().keySet();
			}
			
        };
        
    	// Registered before the feature check because onDestroy unregisters it in every case;
    	// without this, finishing at once would make that unregister call throw.
    	IntentFilter MptHostFilter = new IntentFilter();
		MptHostFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		MptHostFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(MtpHostStartReceiver, MptHostFilter);
        
        if (!Global.getFeature(Global.FEATURE_INDEX_MTP_STORAGE))
        {
        	finish();
        }else {
        	Log.i("Filemanager", "devices.size()=" +Integer.toString(devices.size()));
			if (devices.size() == 0){
					Log.i("Filemanager", "MtpHostStartActivity onCreate() createScreenLockDialog()");
					m_IsMtpConnectionDialog = false;
					createScreenLockDialog();
			}
			else {
				View view = new View(this);
				setContentView(view);
				m_IsMtpConnectionDialog = true;
				createMtpConnectionDialog();
			}
        }
    }
	
	/**
	 * The dialog is not cancelable, so Back reaches the key listener, which dismisses it and
	 * finishes the activity; the negative button does the same.
	 */
	private void createMtpConnectionDialog() {
        LayoutInflater factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.mtphost_filemanager_image, (ViewGroup)findViewById(R.id.root_mtp_otg));

		m_negativeBtn 					= (Button) view.findViewById(R.id.negativeBtn);
        m_positiveBtn 					= (Button) view.findViewById(R.id.positiveBtn);
        final TextView message_device	= (TextView) view.findViewById(R.id.message_device);
        m_message_battery				= (TextView) view.findViewById(R.id.message_battery);
        
        message_device.setText(R.string.mtp_notify);
        
        m_mtpConnectDlg = new AlertDialog.Builder(this)
            .setTitle(R.string.device_connection)
            .setView(view)
            .create();
        
        m_mtpConnectDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        m_mtpConnectDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				switch(keyCode)
				{
				case KeyEvent.KEYCODE_BACK:
					if(m_mtpConnectDlg != null)
					{
						m_mtpConnectDlg.dismiss();
					}
					m_mtpConnectDlg = null;
					finish();
					result = true;
					break;	
				}
				return result;
			}
		});
        
	    m_negativeBtn.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				m_positiveBtn.setClickable(false);
				m_negativeBtn.setClickable(false);
	    		m_mtpConnectDlg.dismiss();
    			m_mtpConnectDlg = null;
	    		finish();	
			}
	    });
	    
	    m_positiveBtn.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Both buttons are disabled on the first tap, so a second tap cannot post another
				// delayed start.
				m_positiveBtn.setClickable(false);
				m_negativeBtn.setClickable(false);
				Handler h = new Handler();
				// Waits 1.5 s, then, unless Back closed the screen meanwhile, startActivity()
				// re-checks whether a device is present before leaving.
				h.postDelayed( new Runnable() {
					public void run() {
						if (!isFinishing()) startActivity();	
					}
				}, 1500);
			}
		});
	    
        m_mtpConnectDlg.setCancelable(false);
		m_mtpConnectDlg.show();
	}
	
	/**
	 * Shown both at start-up and when the delayed check in startActivity() finds no device. Only
	 * OK is visible: it closes the MTP host through MtpManager, then 1.5 s later finishes and
	 * kills this process. Back only finishes the activity.
	 */
	private void createScreenLockDialog()
	{
		Log.i("Filemanager", "MtpHostStartActivity createScreenLockDialog()");
		LayoutInflater factory = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.mtphost_filemanager_image, (ViewGroup)findViewById(R.id.root_mtp_otg));
        final Button negativeBtn = (Button) view.findViewById(R.id.negativeBtn);
        final Button positiveBtn = (Button) view.findViewById(R.id.positiveBtn);
        final TextView message_device = (TextView) view.findViewById(R.id.message_device);
        m_message_battery = (TextView) view.findViewById(R.id.message_battery);
        negativeBtn.setVisibility(View.GONE);
        positiveBtn.setText(R.string.ok);
        message_device.setText(R.string.mtp_screen_lock);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	ad.setTitle(R.string.notice);
    	
		positiveBtn.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View view) {
				mtpManager.closeMtpHost();
				Handler h = new Handler();
				h.postDelayed( new Runnable() {
					public void run() {
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());			
					}
				}, 1500);
			}
		});
    	
        ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				switch(keyCode)
				{
				case KeyEvent.KEYCODE_BACK:
					finish();
					result = true;
					break;	
				}
				return result;
			}
		});
        
    	ad.setCancelable(false);
        ad.setView(view);
        ad.show();
	}
	
	/**
	 * A no-argument overload, separate from the Activity.startActivity(Intent) it calls below; it
	 * reads the device list again, since a device may have gone while the dialog was up.
	 */
	private void startActivity() {
		Log.i("Filemanager", "MtpHostStartActivity startActivity()");
		devices = mtpManager.getMtpDescList().keySet();
		if (devices.size() == 0)
		{
			createScreenLockDialog();			
		}
		else
		{/* Start MainView Activity */
	   		Intent intent = new Intent(MtpHostStartActivity.this, MainView.class);
	        // MainView is started at the top of a new or reset task, with extra MtpHostStarted set
	        // to true, and this screen then finishes.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
	        intent.putExtra("MtpHostStarted", true);
	        startActivity(intent);
	        finish();
			
		}
	}
	
	@Override
	protected void onDestroy() {
		if(m_mtpConnectDlg != null)
		{
			m_mtpConnectDlg.dismiss();
			m_mtpConnectDlg = null;
		}
		super.onDestroy();
		// Matches the registration that onCreate makes whether or not the feature is enabled.
		unregisterReceiver(MtpHostStartReceiver);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
    @Override
    protected void onPause()
    {
        super.onPause();
    }
	
	BroadcastReceiver MtpHostStartReceiver = new BroadcastReceiver() {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null)
			{
				// Any USB detach, whatever the device, finishes the activity and exits the whole
				// process.
				if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					finish();
					System.exit(0);
				}
				else if(action.equals(Intent.ACTION_BATTERY_CHANGED)&&m_IsMtpConnectionDialog){
					// The level is scaled to a percentage, with the scale defaulting to 100; for
					// example, level 9 of scale 50 gives 18, which is at or below 20 and shows the
					// warning. Nothing here hides the warning again once it is shown.
					int currentBatteryLevel = (int)((((intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)) * 100))/intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
					if(currentBatteryLevel <= BATTERY_WARNING_LEVEL)
					{
						m_message_battery.setVisibility(View.VISIBLE);
						m_message_battery.setText(R.string.battery_message);
					}
				}
			}
		}
    };
}
