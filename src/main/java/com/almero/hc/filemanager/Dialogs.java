/*
 * Builds and shows the file manager's sort, view-mode, reset and progress dialogs, reading current
 * choices from a SettingDB and writing the user's picks back to it. Each instance is bound at
 * construction to one screen (a MainView, SettingView or FileChooser), and that screen is what
 * gets refreshed after a setting changes. The sort dialog's layout and AlertDialog stay in fields
 * so callers can read or set its spinners and check or force its dismissal. Each dialog but the
 * progress one forwards its dismissal to an optional OnDlgDismissListener.
 */
package com.almero.hc.filemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

public class Dialogs {
	
	
	private AlertDialog.Builder sortDialog = null;
	private AlertDialog.Builder settingDialog = null;
	private AlertDialog.Builder viewDialog = null;
	private ProgressDialog init_prgDial = null;
	/**
	 * Sort layout inflated by showSortDialog; getSortingOption1, getSortingOption2 and
	 * setSortingOption look up the spinners in it, so they need showSortDialog to have run first.
	 */
	View dialogView = null;
	ArrayAdapter<CharSequence> valueAdapter = null;
	ArrayAdapter<CharSequence> typeAdapter = null;
	Context newcon = null;
	private MainView mainV = null;
	private SettingView setview = null;
	private FileChooser mFileChooser = null;
	private SettingDB mDB = null;
	
	/**
	 * Dialog returned by the sort builder; null until showSortDialog runs and again after
	 * sortDlgdismiss closes it.
	 */
	private AlertDialog sortDlg = null; 
	
	private Context mContext = null;
	
	/**
	 * Called when the sort, view or reset dialog is dismissed, whichever button or action closed
	 * it; the progress dialog does not report here.
	 */
	private OnDlgDismissListener dlgDismissListener = null;
	
	public interface OnDlgDismissListener {
		public void onDismiss();
	}

	/**
	 * Leaves every reference null, including the SettingDB, so the show methods need one of the
	 * other constructors.
	 */
	public Dialogs() {
		super();
	}
	
	public Dialogs(Context con, SettingDB setDB, MainView main) {
		super();
		mContext = con;
		mDB = setDB;
		newcon = con;
		mainV = main;
		setview = null;
		mFileChooser = null;
	}
	
	/**
	 * Binds to the settings screen, the only target the view and reset dialogs refresh.
	 */
	public Dialogs(Context con, SettingDB setDB, SettingView setview) {
		super();
		mContext = con;
		mDB = setDB;
		newcon = con;
		this.setview = setview;
		mainV = null;
		mFileChooser = null;
	}
	
	public Dialogs(Context con, SettingDB setDB, FileChooser fileChooser) {
		super();
		mContext = con;
		mDB = setDB;
		newcon = con;
		mFileChooser = fileChooser;
		setview = null;
		mainV = null;		
	}
	
	public void setOnDismissListener(OnDlgDismissListener l) {
		dlgDismissListener = l;
	}
	
	public void showSortDialog () { 
		dialogView = LayoutInflater.from(newcon).inflate(R.layout.dialog_sorting, null);
		sortDialog = new AlertDialog.Builder(newcon);
		
		sortDialog.setTitle(R.string.sorting_options);
		sortDialog.setView(dialogView);
		
		valueAdapter = ArrayAdapter.createFromResource(newcon, R.array.values, android.R.layout.simple_spinner_dropdown_item);
		typeAdapter = ArrayAdapter.createFromResource(newcon, R.array.type, android.R.layout.simple_spinner_dropdown_item);
		
		final Spinner spValue = (Spinner)dialogView.findViewById(R.id.spinner_sortValue);
		final Spinner spType = (Spinner)dialogView.findViewById(R.id.spinner_sortType);
		spValue.setAdapter(valueAdapter);
		spType.setAdapter(typeAdapter);
		
		// Stored options are plain indexes into R.array.values and R.array.type, so reordering
		// those arrays changes what saved settings mean.
		spValue.setSelection(mDB.getProperty_SortingOption1());
		spType.setSelection(mDB.getProperty_SortingOption2());
	
		sortDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				mDB.setProperty_SortingOption1(spValue.getSelectedItemPosition());
				mDB.setProperty_SortingOption2(spType.getSelectedItemPosition());
				
				// Exactly one target is refreshed, checked in the order settings screen, main
				// screen, file chooser; with none bound the new order is only stored.
				if (setview != null) {
					setview.applyPage();
				} else if (mainV != null) {
					mainV.updateListfromDir_async(3, null);
				} else if (mFileChooser != null) {
					mFileChooser.updateListfromDir_async(3, null);
				}
				
				
				
			}

		});
		
		sortDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}

		});
		
		sortDlg = sortDialog.show();
		
		// The listener is attached to the shown dialog, so it fires for OK, Cancel, back or an
		// outside tap alike.
		sortDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if(dlgDismissListener != null) {
					dlgDismissListener.onDismiss();
				}
			}
		});
		
	}
	
	/**
	 * Reads the live spinner rather than SettingDB, so it reflects an unconfirmed choice while the
	 * dialog is open.
	 */
	public int getSortingOption1() {
		
		Spinner spValue = (Spinner)dialogView.findViewById(R.id.spinner_sortValue);
		
		return spValue.getSelectedItemPosition(); 
	}
	
	public int getSortingOption2() {
		
		Spinner spType = (Spinner)dialogView.findViewById(R.id.spinner_sortType);
		
		return spType.getSelectedItemPosition();
	}
	
	/**
	 * Changes only what the spinners show; nothing is stored until OK is pressed.
	 */
	public void setSortingOption(int option1, int option2) {
	
		final Spinner spValue = (Spinner)dialogView.findViewById(R.id.spinner_sortValue);
		final Spinner spType = (Spinner)dialogView.findViewById(R.id.spinner_sortType);
		
		spValue.setSelection(option1);
		spType.setSelection(option2);
		
	}
	
	public boolean isSortDlgShowing() {
		if ( sortDlg != null ) {
			return sortDlg.isShowing();
		} else {
			return false;
		}
	}
	
	/**
	 * The reference is cleared only when this call closes the dialog; a dialog already closed by
	 * its buttons keeps its reference, which isSortDlgShowing still reports as not showing.
	 */
	public void sortDlgdismiss() {
		if ( sortDlg != null ) {
			if ( sortDlg.isShowing() ) {
				sortDlg.dismiss();
				sortDlg = null;
			}
		}
	}
	
	public void showViewDialog() {
		
		int mode;
		// Any stored value other than 0 preselects item 1; for example a stored 2 opens with grid
		// checked.
		if(mDB.getProperty_ViewOption() == 0)
			mode = 0;
		else
			mode = 1;
			
		viewDialog = new AlertDialog.Builder(newcon);
		
		viewDialog.setTitle(mContext.getString(R.string.view_options));
		viewDialog.setSingleChoiceItems(R.array.view, mode, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking item 0 or 1 stores it and closes the dialog; any other index changes
				// nothing stored and leaves it open, though the refresh below still runs.
				switch(which) {
				case 0: //list 
					mDB.setProperty_ViewOption(0);
					dialog.dismiss();
					break;
				case 1: //grid
					mDB.setProperty_ViewOption(1);
					dialog.dismiss();
					break;
				}
				if ( setview != null ) {
					setview.applyPage();
				} else {
					Toast.makeText(newcon, "Under Construction...", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		viewDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if(dlgDismissListener != null) {
					dlgDismissListener.onDismiss();
				}
			}
		});
	}
	
	public void showProgrssDialog() {
		  
		  // Each call makes a new progress dialog and replaces the field, which showInitDialog
		  // then checks and cancels.
		  init_prgDial = new ProgressDialog(newcon);
		  init_prgDial.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		  init_prgDial.setMessage("initializing...");
		  init_prgDial.show();
	}
		
		
	
	public void showInitDialog() {
		settingDialog = new AlertDialog.Builder(newcon);
		settingDialog.setTitle(R.string.initialize);
		settingDialog.setMessage(R.string.reset_settings_q);
		
		settingDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resets stored settings, then refreshes only a bound settings screen; a main
				// screen or chooser is not reloaded here.
				mDB.setInit();
				
				if ( setview!= null) {
					setview.applyPage();
				}
				
				showProgrssDialog();
				
				Toast.makeText(newcon,mContext.getString(R.string.initialized),Toast.LENGTH_SHORT ).show();
				if(init_prgDial.isShowing())
					init_prgDial.cancel();
			}
		});
		
		settingDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		settingDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if(dlgDismissListener != null) {
					dlgDismissListener.onDismiss();
				}
			}
		});
	}
}
