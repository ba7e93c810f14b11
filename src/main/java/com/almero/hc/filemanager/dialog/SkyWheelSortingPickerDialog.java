package com.almero.hc.filemanager.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.almero.hc.filemanager.R;

/**
 * Dialog hosting a SkyWheelSortingPicker with OK and Cancel. The chosen pair reaches
 * OnSortSetListener only on OK.
 */
public class SkyWheelSortingPickerDialog extends AlertDialog implements 
  DialogInterface.OnClickListener, SkyWheelSortingPicker.OnSortChangedListener{

  /**
   * The callback interface used to indicate the user is done choosing
   * the sort (they clicked on the OK button).
   */
  public interface OnSortSetListener {
  
    /**
     * @param picker The view associated with this listener.
     * @param mainType The mainType that was set.
     * @param subType The subType that was set.
     */
    void onSortSet(SkyWheelSortingPicker picker, int mainType, int subType);
  }
  
  private final SkyWheelSortingPicker mSortPicker;

  private final OnSortSetListener mCallback;

  private int mInitValueMainPicker;

  private int mInitValueSubPicker;
  
  private LinearLayout mllLeft;
  
  private LinearLayout mllRight;

  /**
   * @param context Parent.
   * @param callBack How parent is notified.
   * @param initMainType The initial value of the main picker.
   * @param initSubType The initial value of the sub picker.
   * @param nType The sort dialog type.
   */
  public SkyWheelSortingPickerDialog(Context context,
    OnSortSetListener callBack,
    int initMainType, int initSubType, int nType) {
    // Theme 0 selects the default alert dialog theme of the context.
    this(context, 0, callBack, initMainType, initSubType, nType);
  }
  
  public SkyWheelSortingPickerDialog(Context context,
    OnSortSetListener callBack) {
    // Normal dialog type, starting on name with the first sub option.
    this(context, 0, callBack, 0, 0, 0);
  }

  /**
   * @param context Parent.
   * @param theme the theme to apply to this dialog
   * @param callBack How parent is notified.
   * @param initMainType The initial value of the main picker.
   * @param initSubType The initial value of the sub picker.
   * @param nType The sort dialog type.
   */
  public SkyWheelSortingPickerDialog(Context context,
    int theme,
	OnSortSetListener callBack,
    int initMainType, int initSubType, final int nType) {
    super(context, theme);        
  
    mCallback = callBack;
    mInitValueMainPicker = initMainType;
    mInitValueSubPicker = initSubType;
  
    setIcon(0);
    setTitle(context.getString(R.string.sorting_options));
  
 
    setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok_2), this);
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), this);
 
    LayoutInflater inflater =
      (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.scrolling_sorting_picker_dialog, null);
    setView(view);
    
    
    
    mSortPicker = (SkyWheelSortingPicker) view.findViewById(R.id.sortingPicker);
   
    // initialize state
    mSortPicker.setInitSortDlgType(nType);
    mSortPicker.setInitMaxValue();
    mSortPicker.setOnSortChangedListener(this);
    mSortPicker.setInitValue(mInitValueMainPicker, mInitValueSubPicker);
    
    mllLeft = (LinearLayout) view.findViewById(R.id.linearlayout_left);
    mllRight = (LinearLayout) view.findViewById(R.id.linearlayout_right);
    
    // Dark side backgrounds for TYPE_BLACK and TYPE_BLACK_DIALOG, matching the picker's selection
    // highlight.
    if( (SkyWheelSortingPickerHelper.getTheme(context)==2) || (SkyWheelSortingPickerHelper.getTheme(context)==3) ){
    	mllLeft.setBackgroundResource(R.drawable.pt_popup_bg_sort_left_dark);
    	mllRight.setBackgroundResource(R.drawable.pt_popup_bg_sort_right_dark);
    }
    else{
    	mllLeft.setBackgroundResource(R.drawable.pt_popup_bg_sort_left);
    	mllRight.setBackgroundResource(R.drawable.pt_popup_bg_sort_right);
    }
    
  
  }

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			// The window size comes from dimension resources; getDimension returns pixels,
			// truncated here to int.
			int skywheel_sorting_w = (int)getContext().getResources().getDimension(R.dimen.skywheel_sorting_w);
			int skywheel_sorting_h = (int)getContext().getResources().getDimension(R.dimen.skywheel_sorting_h);
			getWindow().setLayout(skywheel_sorting_w, skywheel_sorting_h);
		}
	}

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every button dismisses the dialog; only the positive one reports the choice.
    switch (which) {
      case BUTTON_POSITIVE:
        tryNotifyTimeSet();
        break;
    }
    dismiss();
  }

  private void tryNotifyTimeSet() {
    if (mCallback != null) {
      mSortPicker.clearFocus();
      // Reports the types stored in the picker, not read from the wheels.
      mCallback.onSortSet(mSortPicker,
          mSortPicker.getCurrentMainType(),
          mSortPicker.getCurrentSubType());
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    mSortPicker.clearFocus();
  }

  /**
   * Called when the sort in the picker changes; nothing to do here.
   * 
   * @param mainType The mainType that was set.
   * @param subType The subType that was set.
   */
  public void onSortChanged(SkyWheelSortingPicker view,
      int mainType, int subType) {
  }
  
  @Override
  public Bundle onSaveInstanceState() {
    Bundle state = super.onSaveInstanceState();
    
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
}
