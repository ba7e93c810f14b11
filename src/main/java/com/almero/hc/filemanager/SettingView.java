/*
 * Shows the settings screen and keeps three on/off options in step with SettingDB. onCreate must
 * create setDB and dig before getWidgets attaches the row click listeners that use them. applyPage
 * runs last because it reads the stored values into the checkboxes. Each option row flips its
 * checkbox with chechCB and writes the new state straight to SettingDB. The initial row opens a
 * Dialogs dialog instead, guarded by mIsDialogShown, which the dismiss listener clears.
 */
package com.almero.hc.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SettingView extends Activity {

	private CheckBox fnoly_CheckBox = null;
	private CheckBox file_CheckBox = null;
	private CheckBox show_CheckBox = null;
	
	private ScrollView mSettingView = null;
	
	private LinearLayout init_TR = null;
	private LinearLayout view_TR = null;
	private LinearLayout sort_TR = null;
	private LinearLayout fonly_listview_TR = null;
	private LinearLayout file_extensions_TR = null;	
	private LinearLayout show_hidden_TR = null;

	private SettingDB setDB = null;
	
	private ActionBar sActionBar = null;
	
	/**
	 * True from the moment the initial dialog is opened until Dialogs reports its dismissal; taps
	 * on the initial row are ignored while it is true.
	 */
	private boolean mIsDialogShown = false;
	
	Dialogs dig = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_fm);

		sActionBar = getActionBar();
		initActionBar();
		
		setDB = new SettingDB(getApplicationContext());
		
		dig = new Dialogs(this, setDB, this);
		// Without this reset, mIsDialogShown would stay true after the first dialog closes and the
		// initial row could never open another.
		dig.setOnDismissListener(new Dialogs.OnDlgDismissListener() {

			public void onDismiss() {
				mIsDialogShown = false;
			}
			
		});
		
		getWidgets();
        applyPage();
	}
	
	@Override
	protected void onDestroy() {
		if(fnoly_CheckBox != null)
			fnoly_CheckBox = null;
		if(file_CheckBox != null)
			file_CheckBox = null;
		if(show_CheckBox != null)
			show_CheckBox = null;
		if(mSettingView != null)
			mSettingView = null;
		if(init_TR != null)
			init_TR = null;
		if(view_TR != null)
			view_TR = null;
		if(sort_TR != null)
			sort_TR = null;
		if(fonly_listview_TR != null)
			fonly_listview_TR = null;
		if(file_extensions_TR != null)
			file_extensions_TR = null;
		if(show_hidden_TR != null)
			show_hidden_TR = null;
		if(setDB != null)
			setDB = null;
		if(sActionBar != null)
			sActionBar = null;
		if(dig !=null)
			dig = null;
		Window window = getWindow();
		if(window != null)
			RecycleUtils.recursiveRecycle(window.getDecorView());
		System.gc();
		super.onDestroy();
	}
	
	private void getWidgets(){
		
		mSettingView = (ScrollView) findViewById(R.id.setting_settings_fm);
		
		init_TR = (LinearLayout)findViewById(R.id.tr_initial);
		init_TR.setOnClickListener(new View.OnClickListener() {
					
			public void onClick(View arg0) {
				if(!mIsDialogShown) {
					dig.showInitDialog();
					mIsDialogShown = true;
				}
			}
		});		
		
		fonly_listview_TR = (LinearLayout)findViewById(R.id.tr_fonly_listview);
		// The listener reads fnoly_CheckBox only at click time, so assigning that field just below
		// is enough. It flips the box first and then saves the new state: a checked box becomes
		// unchecked and setProperty_Detail(false) is stored.
		fonly_listview_TR.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				chechCB(fnoly_CheckBox);
				setDB.setProperty_Detail(fnoly_CheckBox.isChecked());
				
			}
		});
		fnoly_CheckBox = (CheckBox)findViewById(R.id.cb_fonly_listview);
		// The box itself cannot be toggled, so every change goes through the row listener, which
		// also saves it; the other two boxes work the same way.
		fnoly_CheckBox.setClickable(false);		
		
		file_extensions_TR = (LinearLayout)findViewById(R.id.tr_file_extensions);
		file_extensions_TR.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				chechCB(file_CheckBox);
				setDB.setProperty_FileExtension(file_CheckBox.isChecked());
			}
		});		
		file_CheckBox = (CheckBox)findViewById(R.id.cb_file_extensions);
		file_CheckBox.setClickable(false);
		
		show_hidden_TR = (LinearLayout)findViewById(R.id.tr_show_hidden); 
		show_hidden_TR.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				chechCB(show_CheckBox);
				setDB.setProperty_Hidden(show_CheckBox.isChecked());
			}
		});
		show_CheckBox = (CheckBox)findViewById(R.id.cb_show_hidden);
		show_CheckBox.setClickable(false);
		
	}
	
	/**
	 * Only sets each checkbox from SettingDB and writes nothing back; getWidgets must have run
	 * first, or the checkbox fields are still null.
	 */
	void applyPage(){
		
		fnoly_CheckBox.setChecked(setDB.getProperty_Detail());	
		file_CheckBox.setChecked(setDB.getProperty_FileExtensionValue());
		show_CheckBox.setChecked(setDB.getProperty_Hidden());
				
	}
	
	private void initActionBar() {
		sActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		sActionBar.setTitle(R.string.settings);
		sActionBar.setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}
		// Returns true for every item, so any options item counts as handled here, not just home.
		return true;
	}
	
	/**
	 * Inverts the checked and selected states together so they always match after a call; callers
	 * then read isChecked for the value to store.
	 */
	public void chechCB(CheckBox cb){
		if(cb.isChecked()){
			cb.setSelected(false);
			cb.setChecked(false);
		}else{
			cb.setSelected(true);
			cb.setChecked(true);
		}
	}

}
