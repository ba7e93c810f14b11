/*
 * Shows a modal dialog with the capacity of internal storage, a second external volume, an OTG
 * volume and attached MTP host storage, each as total, used and free text plus a progress bar.
 * onCreate inflates the dialog layout and caches its widgets before calCapacity runs. calCapacity
 * shows or hides each section by mount state, feature flag and MTP device list, then fills it
 * through one of the two getCapacity overloads. Local sizes come from StatFs through the static
 * getters, and MTP sizes come from the MtpUsbDevice entries in MtpManager's list. Receivers
 * registered in onResume and removed in onPause refresh the dialog on media events and hide the
 * MTP sections when a USB device is detached.
 */
package com.almero.hc.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import stubs.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.mtphost.MtpUsbDevice;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Set;

public class CapacityView extends Activity {

	/**
	 * Every widget field below stays null until getWidgets fills it from the inflated dialog view,
	 * so no method that touches them may run before createCapacityDialog.
	 */
	private LinearLayout layout = null;
	private TextView internalTotal_CP = null;
	private TextView externalTotal_CP = null;
	private TextView otgTotal_CP = null;
	private TextView internalUsed_CP = null;
	private TextView externalUsed_CP = null;
	private TextView otgUsed_CP = null;
	private TextView internalRemain_CP = null;
	private TextView externalRemain_CP = null;
	private TextView otgRemain_CP = null;
    private ProgressBar internal_pg = null;
    private ProgressBar external_pg = null;
    private ProgressBar otg_pg = null;
    private LinearLayout otgLayout = null;
    /**
     * Mount states read in calCapacity and checked again by getCapacity(int). otgMemoryState is
     * refreshed only while the OTG feature is on, so otherwise it keeps its previous value, which
     * starts as null.
     */
    private String exMemoryState = null;
    private String otgMemoryState = null;
    
    //외부 저장소 섹션 타이틀 및 디스크 아이콘
    private ImageView internal_img = null;
    private ImageView external_img = null;
    
    //MTP Host
    private LinearLayout mtpLayout = null;
    
    private LinearLayout internalLayout = null;
    private LinearLayout externalLayout = null;

    //MTP 호스트 기기 내 메모리와 외부 SD 구분
    private LinearLayout mtpInternalLayout = null;
    private LinearLayout mtpSdCardLayout = null;

    private TextView internal_Mtp_Total_CP = null;
    private TextView internal_Mtp_Used_CP = null;
    private TextView internal_Mtp_Remain_CP = null;
    private TextView internal_Mtp_Name = null;
    private ProgressBar internal_Mtp_pg = null;
    private LinearLayout internal_Mtp_Layout = null;
    private ImageView internal_Mtp_img = null;

    private TextView external_Mtp_Total_CP = null;
    private TextView external_Mtp_Used_CP = null;
    private TextView external_Mtp_Remain_CP = null;
    private TextView external_Mtp_Name = null;
    private ProgressBar external_Mtp_pg = null;
    private LinearLayout external_Mtp_Layout = null;
    private ImageView external_Mtp_img = null;
    
    private Set<String> mtpDeviceNames;

    /**
     * Holds the dialog returned by show so onDestroy can dismiss it.
     */
    private AlertDialog capacityDialog = null;


    
    //separater 구분선 처리
    private View separater_sd = null;
    private View separater_usb = null;
    private View separater_mtp= null;

    //MTP 호스트 기기 내 메모리와 외부 SD 구분
    private View separater_mtp_sd= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The activity's own content is a blank View, and everything the user sees is in the
        // dialog shown over it.
        final View vw = new View(this);
        setContentView(vw);

        // Must come before calCapacity, because getWidgets inside it assigns every field that
        // calCapacity dereferences.
        createCapacityDialog();

        calCapacity();
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the superclass teardown so its window is not left
		// attached to a finishing activity.
		if(capacityDialog != null) {
			capacityDialog.dismiss();
			capacityDialog = null;
		}
		if(layout != null) {
			layout = null;
		}
		if(internalTotal_CP != null) {
			internalTotal_CP = null;
		}
		if(externalTotal_CP != null) {
			externalTotal_CP = null;
		}
		if(otgTotal_CP != null) {
			otgTotal_CP = null;
		}
		if(internalUsed_CP != null) {
			internalUsed_CP = null;
		}
		if(externalUsed_CP != null) {
			externalUsed_CP = null;
		}
		if(otgUsed_CP != null) {
			otgUsed_CP = null;
		}
		if(internalRemain_CP != null) {
			internalRemain_CP = null;
		}
		if(externalRemain_CP != null) {
			externalRemain_CP = null;
		}
		if(otgRemain_CP != null) {
			otgRemain_CP = null;
		}
		if(internal_pg != null) {
			internal_pg = null;
		}
		if(external_pg != null) {
			external_pg = null;
		}
		if(otg_pg != null) {
			otg_pg = null;
		}
		if(otgLayout != null) {
			otgLayout = null;
		}
		if(exMemoryState != null) {
			exMemoryState = null;
		}
		if(otgMemoryState != null) {
			otgMemoryState = null;
		}
		if(internal_img != null) {
			internal_img = null;
		}
		if(external_img != null) {
			external_img = null;
		}
        // getWindow can return null, so the root view is passed to RecycleUtils.recursiveRecycle
        // only when a window exists.
        Window window = getWindow();
        if(window != null) {
        	View v = window.getDecorView();
        	RecycleUtils.recursiveRecycle(v); 
        }
        System.gc();
		super.onDestroy();
	}

	/**
	 * Get the current information of all storage 
	 */
	public void calCapacity(){
		// Both states are read fresh on every call, so a refresh after a mount or eject event sees
		// the new state.
		exMemoryState = Environment.get2ndExternalStorageState();
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
			otgMemoryState = Environment.getOTGStorageState();
		}
		
		// Display internal storage info always
		getCapacity(0);
		
		// A section is filled only when its volume reports MEDIA_MOUNTED, and any other state,
		// including null, hides the section and its separator line.
		if( Environment.MEDIA_MOUNTED.equals(exMemoryState) ){
			externalLayout.setVisibility(View.VISIBLE);
			separater_sd.setVisibility(View.VISIBLE);
			//Display SD card info if mounted
			getCapacity(1);
		} else {
			externalLayout.setVisibility(View.GONE);
			separater_sd.setVisibility(View.GONE);
		}
		//Display OTG info if feature support and mounted
		if ( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) ) {			
			// When the OTG feature is off, otgMemoryState is never read here, and the else branch
			// hides OTG whatever the field holds.
			if( Environment.MEDIA_MOUNTED.equals(otgMemoryState) ){
				otgLayout.setVisibility(View.VISIBLE);
				separater_usb.setVisibility(View.VISIBLE);
				getCapacity(2);
			} else {
				separater_usb.setVisibility(View.GONE);				
				otgLayout.setVisibility(View.GONE);
			}
		} else {
			separater_usb.setVisibility(View.GONE);	
			otgLayout.setVisibility(View.GONE);
		}

		
		// The MTP section is shown whenever MtpManager's device list is non-empty, whatever the
		// storage ids in it are.
		if(MtpManager.getMtpDescDevList().size() > 0 ){
			// Display MTP Host Device Storage 
			separater_mtp.setVisibility(View.VISIBLE);
			mtpLayout.setVisibility(View.VISIBLE);
				
			//MTP 호스트 기기 내 메모리와 외부 SD 구분
			mtpInternalLayout.setVisibility(View.GONE);
			mtpSdCardLayout.setVisibility(View.GONE);

			Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
				
			while(it.hasNext() ) {
				MtpUsbDevice mtp = it.next();
					
			//MTP 호스트 기기 내 메모리와 외부 SD 구분 (65537: internal storage id)
		    if(mtp.getStorageId() == 65537) {
                mtpInternalLayout.setVisibility(View.VISIBLE);
                separater_mtp_sd.setVisibility(View.VISIBLE);
                    
            } else {
                mtpSdCardLayout.setVisibility(View.VISIBLE);
            }
					// getCapacity(mtp) writes into the internal or SD widgets by the same id test,
					// so two devices of one kind overwrite each other and the one iterated last is
					// what stays on screen.
					getCapacity(mtp);
			}
		} else {
			separater_mtp.setVisibility(View.GONE);
			mtpLayout.setVisibility(View.GONE);

			//MTP 호스트 기기 내 메모리와 외부 SD 구분
			mtpInternalLayout.setVisibility(View.GONE);
			mtpSdCardLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Look up the widgets of the capacity layout
	 */
	 private void getWidgets(View dlgView) {
			
			// The cast types must match the elements in capacity_fm, or a ClassCastException is
			// thrown here.
			layout = (LinearLayout) dlgView.findViewById(R.id.main_layout); 
			internalTotal_CP = (TextView)dlgView.findViewById(R.id.tv_internal_catacity);
			internalUsed_CP = (TextView)dlgView.findViewById(R.id.tv_internal_used);
			internalRemain_CP  = (TextView)dlgView.findViewById(R.id.tv_internal_remain);
			internal_pg  = (ProgressBar)dlgView.findViewById(R.id.internal_pgbar);
			externalUsed_CP = (TextView)dlgView.findViewById(R.id.tv_external_used);
			externalRemain_CP  = (TextView)dlgView.findViewById(R.id.tv_external_remain);
			externalTotal_CP = (TextView)dlgView.findViewById(R.id.tv_external_catacity);
			external_pg  = (ProgressBar)dlgView.findViewById(R.id.external_pgbar);
			otgUsed_CP = (TextView)dlgView.findViewById(R.id.tv_otg_used);
			otgRemain_CP  = (TextView)dlgView.findViewById(R.id.tv_otg_remain);
			otgTotal_CP = (TextView)dlgView.findViewById(R.id.tv_otg_catacity);
			otg_pg = (ProgressBar)dlgView.findViewById(R.id.otg_pgbar);
			otgLayout = (LinearLayout)dlgView.findViewById(R.id.layout_otg_sd);
			
			//MTP Host
			mtpLayout = (LinearLayout)dlgView.findViewById(R.id.layout_mtp_host);
            
			//sd카드 사용량 표시 UI 처리
			internalLayout = (LinearLayout)dlgView.findViewById(R.id.layout_internal);
			externalLayout = (LinearLayout)dlgView.findViewById(R.id.layout_external);
			
			//MTP 호스트 기기 내 메모리와 외부 SD 구분
			mtpInternalLayout = (LinearLayout)dlgView.findViewById(R.id.layout_mtp_host_internal);
			mtpSdCardLayout = (LinearLayout)dlgView.findViewById(R.id.layout_mtp_host_sdcard);

			internal_Mtp_Total_CP = (TextView)dlgView.findViewById(R.id.tv_internal_mtp_catacity);
			internal_Mtp_Used_CP = (TextView)dlgView.findViewById(R.id.tv_internal_mtp_used);
			internal_Mtp_Remain_CP  = (TextView)dlgView.findViewById(R.id.tv_internal_mtp_remain);
			internal_Mtp_Name = (TextView)dlgView.findViewById(R.id.tv_internal_mtp_name);
			internal_Mtp_pg = (ProgressBar)dlgView.findViewById(R.id.internal_mtp_pgbar);
			internal_Mtp_Layout = (LinearLayout)dlgView.findViewById(R.id.internal_mtp_capacity_layout);
			
			external_Mtp_Total_CP = (TextView)dlgView.findViewById(R.id.tv_external_catacity_mtp);
			external_Mtp_Used_CP = (TextView)dlgView.findViewById(R.id.tv_external_used_mtp);
			external_Mtp_Remain_CP = (TextView)dlgView.findViewById(R.id.tv_external_remain_mtp);
			external_Mtp_Name = (TextView)dlgView.findViewById(R.id.tv_external_mtp_name);
			external_Mtp_pg = (ProgressBar)dlgView.findViewById(R.id.external_pgbar_mtp);
			external_Mtp_Layout = (LinearLayout)dlgView.findViewById(R.id.external_capacity_layout_mtp);
			
			//separater 구분선 처리
			separater_sd = dlgView.findViewById(R.id.internal_vs_sd_separater);
			separater_usb = dlgView.findViewById(R.id.otg_separater);
			separater_mtp = dlgView.findViewById(R.id.mtp_vs_fm_separater);
			
			//MTP 호스트 기기 내 메모리와 외부 SD 구분
			separater_mtp_sd = dlgView.findViewById(R.id.mtp_storage_separater);
	 }
	 
	 /**
	  * Fills the MTP internal or SD section from one device, choosing the widget set by the same
	  * storage id test that calCapacity uses.
	  */
	 private void getCapacity(MtpUsbDevice device) {
		 long per = 0;
		
		 long mTotalMemorySize = device.getTotalSpace();
		 long mFreeMemorySize = device.getFreeSpace();
		 
		 long usedMtpSize = mTotalMemorySize - mFreeMemorySize;
			
		 // A zero total gives 0 instead of dividing by zero. With a 32 GB total and 8 GB free,
		 // used is 24 GB and the bar gets 75. Unlike the local volumes, there is no 5 percent
		 // minimum.
		 per = mTotalMemorySize > 0 ? (long)((usedMtpSize*100)/mTotalMemorySize) : 0;
			
		 if (device.getStorageId() == 65537)  {
			
			internal_Mtp_Name.setText(device.getDeviceDesc());
			internal_Mtp_Total_CP.setText(getStringFilesize(device.getTotalSpace()));
			internal_Mtp_Remain_CP.setText(this.getString(R.string.free) + ": " + getStringFilesize(device.getFreeSpace()));
			internal_Mtp_Used_CP.setText(this.getString(R.string.used) + ": " + getStringFilesize(usedMtpSize));
			
			internal_Mtp_pg.setProgress((int)per);
		} else {
			
			external_Mtp_Name.setText(device.getDeviceDesc());
			external_Mtp_Total_CP.setText(getStringFilesize(device.getTotalSpace()));
			external_Mtp_Remain_CP.setText(this.getString(R.string.free) + ": " + getStringFilesize(device.getFreeSpace()));
			external_Mtp_Used_CP.setText(this.getString(R.string.used) + ": " + getStringFilesize(usedMtpSize));
			external_Mtp_pg.setProgress((int)per);
		 }
	 }

	/**
	 * idx 0 is internal storage, 1 the second external volume and 2 OTG, and any other value fills
	 * nothing. The internal percentage is computed before the switch on every call, whichever idx
	 * is passed.
	 */
	private void getCapacity(int idx){
		
		long used_ex = getUsedExternalMemorySize();
		long per_ex = 0;
		
		per_ex = (long)((used_ex*100)/getTotalExternalMemorySize());

			switch(idx) {
				case 0:
						internalTotal_CP.setText(getStringFilesize(getTotalExternalMemorySize()));
						internalUsed_CP.setText(this.getString(R.string.used) + ": " + getStringFilesize(used_ex));
						internalRemain_CP.setText(this.getString(R.string.free) + ": " + getStringFilesize(getAvailableExternalMemorySize()));
						
						// The bar is raised to at least 5, so an almost empty volume still shows a
						// sliver. At 2 percent used, the bar reads 5.
						if ( per_ex < 5 ){ 
							per_ex = 5;
						}
						internal_pg.setProgress((int)per_ex);	
	
					break;
					
				case 1:
	
						// The mount state is checked again, so a direct call with idx 1 on an
						// unmounted volume leaves the section untouched.
						if(Environment.MEDIA_MOUNTED.equals(exMemoryState)){
							long used_ex2 = getUsed2ndExternalMemorySize();
							long per_ex2 =0;
							per_ex2 = (long)((used_ex2*100)/getTotal2ndExternalMemorySize());
							
							externalTotal_CP.setText(getStringFilesize(getTotal2ndExternalMemorySize()));
							externalUsed_CP.setText(this.getString(R.string.used) + ": " + getStringFilesize(used_ex2));
							externalRemain_CP.setText(this.getString(R.string.free) + ": " + getStringFilesize(getAvailable2ndExternalMemorySize()));
							
							if ( per_ex2 < 5 ){ 
								per_ex2 = 5;
							}
								external_pg.setProgress((int)per_ex2);
						}
	
					break;
					
				case 2:
						// Filled only when the feature flag is on and the OTG volume is mounted,
						// which is the same test calCapacity uses before calling with idx 2.
						if ( Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
							long used_ex2 = getUsedOTGMemorySize();
							long per_ex2 =0;
							per_ex2 = (long)((used_ex2*100)/getTotalOTGMemorySize());
							
							otgTotal_CP.setText(getStringFilesize(getTotalOTGMemorySize()));	
							otgUsed_CP.setText(this.getString(R.string.used) + ": " + getStringFilesize(used_ex2));						
							otgRemain_CP.setText(this.getString(R.string.free) + ": " + getStringFilesize(getAvailableOTGMemorySize()));
								
							if ( per_ex2 < 5 ){ 
								per_ex2 = 5;
							}
							otg_pg.setProgress((int)per_ex2);	
						} 
					break;
					
				default:
					break;
			}		
	}

	
	/**
	 * Get the main internal storage name of MTP
	 * @return name of internal storage of MTP
	 */
	public static String getTotalMTPMainMemoryName(){
		
		// Returns the description of the first device in the map's iteration order whose id is
		// 65537, or an empty string if there is none.
		String name = "";
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() == 65537 ){
				name = mtp.getDeviceDesc();
				break;
			}
		}
		
		return name;
	}

	/**
	 * Get the main sub storage name of MTP
	 * @return name of sub storage of MTP
	 */
	public static String getTotalMTPSubMemoryName(){
		// The mirror of the method above, matching the first device whose id is anything other
		// than 65537.
		String name = "";
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() != 65537 ){
				name = mtp.getDeviceDesc();
				break;
			}
		}
		
		return name;
	}

	/**
	 * Return the string file size according to the given value 
	 * @param size The sum of file length, unit is the byte
	 * @return the formatted size with its unit
	 */
	
	public static String getStringFilesize( long size ) {
		
		//binary (1024) byte unit calculate
		if( size <= 0 ){
			// Zero and negative sizes both return early, which also keeps the logarithm below from
			// seeing a non-positive argument.
			return "0 B";
		}
		
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// digGrp is the floor of log base 1024 of size. For 1536 it is 1, so 1536 / 1024 gives
		// "1.5 KB". Sizes below 1024^5 keep digGrp within the five units.
		int digGrp = (int)(Math.log10(size )/Math.log10(1024));
		
		// The pattern groups thousands and keeps at most one decimal, so 1126.4 MB prints as
		// "1,126.4 MB".
		return new DecimalFormat("#,##0.#").format(size /Math.pow(1024, digGrp)) + " " + units[digGrp];

	}
	
	/**
	 * Like getStringFilesize, but below GB it prints whole numbers and moves up a unit once a
	 * value would need four digits.
	 */
	public static String getStringFilesizeOmitDecimal( long size ) {
		
		if (size <= 0) {
			return "0 B";
		}
		
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digGrp = (int)(Math.log10(size )/Math.log10(1024));

		// For 1,048,000 bytes, digGrp starts at 1, giving 1023.4 KB. Since that is at least 1000,
		// it moves to MB and prints "1 MB" after rounding 0.999.
		if ( digGrp < 3 && (size /(Math.pow(1024, digGrp))) >= 1000) ++digGrp;
		
		// B, KB and MB print with no decimals, while GB and TB keep one decimal place.
		if( digGrp < 3) 
			return new DecimalFormat("#,##0").format(size /Math.pow(1024, digGrp)) + " " + units[digGrp];
		else
			return new DecimalFormat("#,##0.#").format(size /Math.pow(1024, digGrp)) + " " + units[digGrp];
	}
	
	/**
	 * Total bytes are the block count times the block size. For example, 1,000,000 blocks of 4096
	 * bytes give 4,096,000,000. Both values are read into longs, so the product is not computed in
	 * int.
	 */
	public static long getTotalExternalMemorySize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        return totalBlocks * blockSize;
	}
	
	/**
	 * Same computation on the second external directory. Unlike the OTG getters, it has no null
	 * check on the path.
	 */
	public static long getTotal2ndExternalMemorySize() {
        File path = Environment.get2ndExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        return totalBlocks * blockSize;
	}

	/**
	 * Returns the OTG volume's total bytes from StatFs when the feature is on and a directory
	 * exists.
	 */
	public static long getTotalOTGMemorySize() {
		// Stays 0 when the OTG storage feature is off or there is no OTG directory, so the derived
		// used size is also 0.
		long size = 0;
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
	        File path = Environment.getOTGStorageDirectory();
	        
	        if(path != null) {
		        StatFs stat = new StatFs(path.getPath());
		        long blockSize = stat.getBlockSize();
		        long totalBlocks = stat.getBlockCount();
		
		        size= totalBlocks * blockSize;
	        }
		}
		return size;
	}

	/**
	 * Used means total minus available. When the feature is off or there is no directory, both are
	 * 0, so used is 0 too.
	 */
	public static long getUsedOTGMemorySize() {
		return getTotalOTGMemorySize() - getAvailableOTGMemorySize();
	}
	
	/**
	 * This and the other MTP getters scan MtpManager's list, take the first device in iteration
	 * order that passes the id test, and return 0 when none matches.
	 */
	public static long getTotalMTPMainMemorySize() {
		long size = 0;
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() == 65537 ){
				size = mtp.getTotalSpace();
				break;
			}
		}
		
		return size;
	}
	
	public static long getUsedMTPMainMemorySize() {
		long size = 0;
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() == 65537 ){
				// Used is total minus free. For 64 GB total and 10 GB free this gives 54 GB.
				size = mtp.getTotalSpace() - mtp.getFreeSpace();
				break;
			}
		}
		return size;
	}
	
	/**
	 * Gets the sub memory total size of MTP 
	 * @return total size of the sub storage, or 0 if none
	 */
	public static long getTotalMTPSubMemorySize() {
		long size = 0;
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() != 65537 ){
				size = mtp.getTotalSpace();
				break;
			}
		}
		return size;
	}
	
	/**
	 * Gets the sub used size of MTP
	 * @return used size of the sub storage, or 0 if none
	 */
	public static long getUsedMTPSubMemorySize() {
		long size = 0;
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() != 65537 ){
				size = mtp.getTotalSpace() - mtp.getFreeSpace();
				break;
			}
		}
		return size;
	}
	

	/**
	 * Computes the same OTG total as getTotalOTGMemorySize, with the same feature flag and null
	 * path checks.
	 */
	public static long getTotalMemorySize() {
		long size = 0;
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
	        File path = Environment.getOTGStorageDirectory();
	        if(path != null) {
		        StatFs stat = new StatFs(path.getPath());
		        long blockSize = stat.getBlockSize();
		        long totalBlocks = stat.getBlockCount();
		
		        size = totalBlocks * blockSize;
	        }
		}
		return size;
	}

	/**
	 * Available counts only the blocks that are free to the app, so the used figure derived from
	 * it can exceed what the files themselves take.
	 */
	public static long getAvailableExternalMemorySize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
	}
	
	/**
	 * Two separate StatFs reads, so if the volume changes between them, the difference reflects
	 * two slightly different moments.
	 */
	public static long getUsedExternalMemorySize() {
		return getTotalExternalMemorySize() - getAvailableExternalMemorySize();
	}
	
	public static long getAvailable2ndExternalMemorySize() {
        File path = Environment.get2ndExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
	}
	
	public static long getUsed2ndExternalMemorySize() {
		return getTotal2ndExternalMemorySize() - getAvailable2ndExternalMemorySize();
	}

	/**
	 * Returns 0 under the same conditions as getTotalOTGMemorySize, keeping the pair consistent
	 * when OTG is absent.
	 */
	public static long getAvailableOTGMemorySize() {
		long size = 0;
		if(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)){
	        File path = Environment.getOTGStorageDirectory();
	        if(path != null) {
		        StatFs stat = new StatFs(path.getPath());
		        long blockSize = stat.getBlockSize();
		        long availableBlocks = stat.getAvailableBlocks();
		        size = availableBlocks * blockSize;
	        }
		}
		return size;
    }

	public static long getAvailableMTPMainMemorySize() {
		long size = 0;
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() == 65537 ){
				size = mtp.getFreeSpace();
				break;
			}
		}
		
		return size;
	}
	
	/**
	 * Gets the available size of MTP
	 * @return free size of the sub storage, or 0 if none
	 */
	public static long getAvailableMTPSubMemorySize() {
		long size = 0;
		Iterator<MtpUsbDevice> it = MtpManager.getMtpDescDevList().values().iterator();
		while(it.hasNext() ) {
			MtpUsbDevice mtp = it.next();
			if( mtp.getStorageId() != 65537 ){
				size = mtp.getFreeSpace();
				break;
			}
		}
		
		return size;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	   	// The receivers are registered here and unregistered in onPause, so they only fire while
	   	// the activity is in the foreground.
	   	IntentFilter userFilter = new IntentFilter();
	   	userFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	   	userFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	   	userFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
	   	userFilter.addAction(Intent.ACTION_MEDIA_EJECT);		
	   	// Media broadcasts carry a file URI, and a filter without the file scheme would not match
	   	// them.
	   	userFilter.addDataScheme("file");		
	   	registerReceiver(mBRSdcard, userFilter);
	   	
	   	IntentFilter MptHostFilter = new IntentFilter();
	   	MptHostFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	   	registerReceiver(MtpHostUSBStatusReceiver, MptHostFilter);
	   	
		// Recomputes on every resume, so the figures are current when returning to the activity.
		// Right after launch this runs a second time after onCreate.
		calCapacity();
	}
 
	@Override
	protected void onPause() {
		super.onPause();
		// Each registration from onResume is matched here, and unregistering a receiver that was
		// never registered would throw.
		unregisterReceiver(mBRSdcard);
		unregisterReceiver(MtpHostUSBStatusReceiver);
	}
	
	/**
	 *	Media Removed check Listener
	 */
	BroadcastReceiver mBRSdcard = new BroadcastReceiver() {
		  
		@Override
		  public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			  if(action != null)
			  {
				   // Only mount and eject trigger a refresh. The unmounted and removed branches
				   // deliberately do nothing.
				   if(action.equals(Intent.ACTION_MEDIA_MOUNTED))
				   {
					   calCapacity();
				   }
				   else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
				   {    
					   // nothing to do
				   } 
				   else if(action.equals(Intent.ACTION_MEDIA_REMOVED))
				   {
					   // nothing to do
				   }     
				   else if(action.equals(Intent.ACTION_MEDIA_EJECT))
				   {    
					   calCapacity();
				   }    
			  }
		  }
	  };

	//MTP 호스트 기기 내 메모리와 외부 SD 구분 start
	BroadcastReceiver MtpHostUSBStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action != null){
				if( action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED) ){
					// Assumes the application object is a Global, and any other application class
					// would throw a ClassCastException here.
					Global mGlobal = (Global) CapacityView.this.getApplicationContext();
					MtpManager mtpManager = mGlobal.getMtpManager();

					// Any USB detach closes the MTP host and hides all MTP sections, without
					// checking which device left.
					mtpManager.closeMtpHost();
					separater_mtp.setVisibility(View.GONE);
					mtpLayout.setVisibility(View.GONE);
					
					//MTP 호스트 기기 내 메모리와 외부 SD 구분 
                    mtpInternalLayout.setVisibility(View.GONE);
                    mtpSdCardLayout.setVisibility(View.GONE);
				}
			}
		}
	};
	//MTP 호스트 기기 내 메모리와 외부 SD 구분 end
	private void createCapacityDialog() {
		
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent, because the view is handed to the dialog through setView
		// instead of being added to a layout.
		View dlgView = (View)factory.inflate(R.layout.capacity_fm, null);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(CapacityView.this);
		ad.setTitle(R.string.capacity);
		
		getWidgets(dlgView);

	    ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialog, int which) {
	        	finish(); 
	        }
	    });
	    
        // Because the dialog is not cancelable, Back does not dismiss it by itself, so the key
        // listener below handles Back.
        ad.setCancelable(false);  

       	ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
    		public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event) { 
    			boolean ret = false;     		
    			switch( keyCode ) {
    			// Back finishes the activity and returns true to consume the key. Any other key
    			// returns false and keeps its default handling.
    			case KeyEvent.KEYCODE_BACK:  
    				finish();
    				ret = true;    				
                    break;
	            default:
	                break;
    			}   			
    			return ret;
    		}
    	});
               
        ad.setView( dlgView );
        // show builds and displays the dialog in one call, and the dialog it returns is kept for
        // onDestroy.
        capacityDialog = ad.show();
	}
}
