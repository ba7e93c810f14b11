/*
 * Compound view with two wheels: one picks the main sort key and one picks the sub order for that
 * key. The chosen pair is kept in two ints and reported to an OnSortChangedListener. Ranges and
 * labels come from a SkyWheelSortingPickerHelper, so callers must call setInitSortDlgType, then
 * setInitMaxValue, then setInitValue, because the helper's counts and labels depend on the dialog
 * type. Turning the main wheel stores the new main type and reloads the sub wheel's labels;
 * turning the sub wheel only stores the sub type. Both ints are also written to and read back from
 * the view's saved instance state.
 */
package com.almero.hc.filemanager.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.almero.hc.filemanager.R;

import java.util.Locale;

public class SkyWheelSortingPicker extends FrameLayout{
    
    private static final String TAG = "SkyWheelSortingPicker";
    
    private static final boolean DEFAULT_ENABLED_STATE = true;
    
    private static final int INPUT_LENGTH_TWO = 2;

    /**
     * Default listener installed by init, so that a value change before the caller attaches its
     * own listener has a target that does nothing.
     */
    private static final OnSortChangedListener NO_OP_CHANGE_LISTENER = new OnSortChangedListener() {
        public void onSortChanged(SkyWheelSortingPicker view, int mainType, int subType) {
        }
    };
    
    /**
     * Index of the main sort key, starting at 0 (TYPE_MAIN_NAME). It is written only through
     * setCurrentMainType, which also notifies the listener.
     */
    private int mCurrentMainType;

    /**
     * Index of the sub order within the current main type, 0 or 1. It is not reset when the main
     * type changes, so the same index is kept under the new labels.
     */
    private int mCurrentSubType;
   
    /**
     * Source of the wheel ranges and labels. Its dialog type must be set before setInitMaxValue
     * reads the counts.
     */
    private SkyWheelSortingPickerHelper mHelper;
    
    /**
     * The main type picker.
     */
    private SkyWheelSortingNumberPicker mMainPicker;
    
    /**
     * The <code>EditText</code> for <code>mMainPicker</code>.
     */
    private EditText mMainInput;
    
    /**
     * The sub type picker.
     */
    private SkyWheelSortingNumberPicker mSubPicker;
    
    /**
     * The <code>EditText</code> for <code>mSubPicker</code>.
     */
    private EditText mSubInput;

    /**
     * The callback interface used to indicate the sort has been adjusted.
     */
    private OnSortChangedListener mOnSortChangedListener;
    
    /**
     * Whether this widget is enabled.
     */
    private boolean mIsEnabled = DEFAULT_ENABLED_STATE;
    /**
     * The current locale. Used to detect locale changes.
     */
    private Locale mCurrentLocale;
    
    /**
     * Highlight view behind the selected row. Its drawable is picked from the theme in init.
     */
    private View mSeletion;
    
    public SkyWheelSortingPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }
    
    public SkyWheelSortingPicker(Context context, AttributeSet attrs, int defStyle){
       super(context, attrs, defStyle);
       init(context, attrs);
    }
    
    public SkyWheelSortingPicker(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout, wires both wheels to the sort state, and applies theme and
     * accessibility defaults. The constructors reach this before any setInit* call, so the wheels
     * have no range or labels yet when it ends.
     */
    private void init(Context ctx, AttributeSet attrs) {
        Context context = ctx;

        // initialization based on locale
        setCurrentLocale(Locale.getDefault());
        // The layout can be overridden through the first attribute of the NumberPicker styleable;
        // if it is not set, the default sorting layout is used.
        TypedArray attributesArray = context.obtainStyledAttributes(
          attrs, R.styleable.NumberPicker);
        int layoutResourceId = attributesArray.getResourceId(
          0, R.layout.scrolling_sorting_picker_holo);
        // The TypedArray must be recycled once the layout id has been read out of it.
        attributesArray.recycle();
        
        mHelper = new SkyWheelSortingPickerHelper(context);
        
        LayoutInflater inflater = (LayoutInflater) getContext().
          getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's views as children of this view, which
        // the findViewById calls below depend on.
        inflater.inflate(layoutResourceId, this, true);

        mMainPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.main);
       
        mMainPicker.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {
          
         @Override
         public void onValueChange(
           SkyWheelSortingNumberPicker picker,  
           int oldVal, int newVal) {
            
            // Logs each main wheel change at error level, for example "oldVal0newVal1" when moving
            // from name to date.
            Log.e(TAG, "onValueChange : oldVal" + oldVal + "newVal"+ newVal);
            
            updateInputState();
            
            
            // Stores the new main type, which notifies the listener with the old sub type still in
            // place. After that the sub wheel's labels are swapped. For example, going from name
            // with Z to A (sub 1) to date leaves sub 1, which is now shown as the second date
            // label.
            setCurrentMainType(newVal);
            
            updateCurrentSubType(newVal);
            
          }
        });
        
        mMainInput = (EditText) mMainPicker.findViewById(R.id.sortingpicker_input);
        // The wheel's text field gets no input type and no focus, so values can only be changed by
        // scrolling and never by typing.
        mMainInput.setInputType(EditorInfo.TYPE_NULL);
        mMainInput.setFocusable(false);        
               
        mSubPicker = (SkyWheelSortingNumberPicker) findViewById(R.id.sub);
     
        mSubPicker.setOnValueChangedListener(new SkyWheelSortingNumberPicker.OnValueChangeListener() {

         @Override
         public void onValueChange(
          SkyWheelSortingNumberPicker spinner, int oldVal, int newVal) {
            updateInputState();
            
            setCurrentSubType(newVal);
          }

        });
        
        mSubInput = (EditText) mSubPicker.findViewById(R.id.sortingpicker_input);
        mSubInput.setInputType(EditorInfo.TYPE_NULL);
        mSubInput.setFocusable(false);

        // A real listener replaces the default one later through setOnSortChangedListener.
        setOnSortChangedListener(NO_OP_CHANGE_LISTENER);
        
        // Selection highlight, dark variant for the black themes.
        mSeletion = findViewById(R.id.view_selection);
        
        // Theme values 2 and 3 are the helper's TYPE_BLACK and TYPE_BLACK_DIALOG. Any other result
        // uses the light selection drawable.
        if( (SkyWheelSortingPickerHelper.getTheme(context)==2) || (SkyWheelSortingPickerHelper.getTheme(context)==3) )
        	mSeletion.setBackgroundResource(R.drawable.pt_popup_sort_selection_dark);
        else
        	mSeletion.setBackgroundResource(R.drawable.pt_popup_sort_selection);
  
        // If not explicitly specified this view is important for accessibility.
        if (!isEnabled()) {
            // mIsEnabled starts true, so this runs only if it was already false by the time init
            // got here.
            setEnabled(false);
        }
        // An accessibility setting of AUTO is raised to YES, so the view is not left out of the
        // accessibility tree.
        if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }
    
    public void setInitSortDlgType(int sortDlgType){
    	
    	mHelper.setSortDlgType(sortDlgType);
    }

    /**
     * The helper returns counts of items, and the wheels take inclusive indices, so one is
     * subtracted. For example, a normal dialog gives 4 main types, so indices 0 to 3, and 2 sub
     * orders, so indices 0 to 1. The sub wheel starts out with the labels for name (type 0).
     */
    public void setInitMaxValue()
    {
    	mMainPicker.setMinValue(0);
		mMainPicker.setMaxValue(mHelper.getMainMaxValue()-1);
		mMainPicker.setDisplayedValues(mHelper.getTypeMainTexts());
		
    	mSubPicker.setMinValue(0);
		mSubPicker.setMaxValue(mHelper.getSubMaxValue()-1);
		mSubPicker.setDisplayedValues(mHelper.getSubTypeText(0));
    	
    }

    /**
     * Each setCurrent* call fires the listener, so this fires it twice: first with the new main
     * type and the old sub type, then with both new values.
     */
    public void setInitValue(int initMainType, int initSubType){
    	
    		mMainPicker.setValue(initMainType);
    		setCurrentMainType(initMainType);
    		
    		// The sub wheel gets the labels for the initial main type before its value is set, so
    		// the chosen index is shown with the right text.
    		mSubPicker.setDisplayedValues(mHelper.getSubTypeText(initMainType));
    		mSubPicker.setValue(initSubType);
    		setCurrentSubType(initSubType);
    	
    }
    
    /**
     * Each known main type (0 to 3) loads that type's two sub labels. An unknown index keeps the
     * current labels but still invalidates the wheel.
     */
    private void updateCurrentSubType(int CurrentMainType){
    	Log.e(TAG, "updateCurrentSubType: CurrentMainType " + CurrentMainType);
    	switch (CurrentMainType){

			case SkyWheelSortingPickerHelper.TYPE_MAIN_NAME :
				mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
				break;
			case SkyWheelSortingPickerHelper.TYPE_MAIN_DATE :
				mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
				break;
			case SkyWheelSortingPickerHelper.TYPE_MAIN_SIZE :
				mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
				break;
			case SkyWheelSortingPickerHelper.TYPE_MAIN_TYPE :
				mSubPicker.setDisplayedValues(mHelper.getSubTypeText(CurrentMainType));
				break;
			default:
				break;
    	}
    	mSubPicker.invalidate();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Skipping a call that does not change the state avoids pushing the same state to both
        // wheels again.
        if (mIsEnabled == enabled) {
            return;
        }
        super.setEnabled(enabled);
        mSubPicker.setEnabled(enabled);
        mMainPicker.setEnabled(enabled);
        mIsEnabled = enabled;
    }
    
    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setCurrentLocale(newConfig.locale);
    }
    
    /**
     * Sets the current locale.
     * 
     * @param locale The current locale.
     */
    private void setCurrentLocale(Locale locale) {
        // Nothing is stored when the locale is unchanged. Otherwise the locale is only recorded;
        // no labels are reloaded here.
        if (locale.equals(mCurrentLocale)) {
            return;
        }
        mCurrentLocale = locale;
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the two sort ints are saved along with the parent state.
        return new SavedState(superState, getCurrentMainType(),
          getCurrentSubType());
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring goes through the setters, so the listener fires twice. Only the stored ints
        // are set; the wheels' positions and labels are not touched here.
        setCurrentMainType(ss.getMainType());
        setCurrentSubType(ss.getSubType());
    }

    /**
     * Set the callback that indicates the sort has been adjusted by the user.
     * 
     * @param onSortChangedListener the callback.
     */
    public void setOnSortChangedListener(OnSortChangedListener onSortChangedListener) {
    	// Null is accepted; onSortChanged checks for it before calling.
    	mOnSortChangedListener = onSortChangedListener;
    }
    
    /**
     * @return The current Main Type.
     */
    public int getCurrentMainType() {
    	return mCurrentMainType;
    }
    
    /**
     * @return The current sub type.
     */
    public int getCurrentSubType() {
    	return mCurrentSubType;
    }
    
     /**
     * Sets the current Main type.
     *
     */
    public void setCurrentMainType(int mainType) {
    	mCurrentMainType = mainType;
    	onSortChanged();
    }
    
    /**
     * Sets the current sub type.
     *
     */
    public void setCurrentSubType(int subType) {
    	mCurrentSubType = subType;
    	onSortChanged();
    }

    @Override
    public int getBaseline() {
    	// Baseline alignment follows the main wheel.
    	return mMainPicker.getBaseline();
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    	onPopulateAccessibilityEvent(event);
    	// Returns true after this view alone has filled in the event, so the children are not
    	// asked to add to it.
    	return true;
    }
    
    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
    	super.onPopulateAccessibilityEvent(event);
    }
    
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
    	super.onInitializeAccessibilityEvent(event);
    	// Accessibility services see this compound view's class instead of FrameLayout's.
    	event.setClassName(SkyWheelSortingPicker.class.getName());
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    	super.onInitializeAccessibilityNodeInfo(info);
    	info.setClassName(SkyWheelSortingPicker.class.getName());
    }
    
  //Notify Sort Changed
    private void onSortChanged() {
    	// A selection event is sent for every stored change before the listener is told about it.
    	sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    	if (mOnSortChangedListener != null) {
    		mOnSortChangedListener.onSortChanged(this, getCurrentMainType(),
    			getCurrentSubType());
    	}
    }
    
    private void updateInputState() {
        // Make sure that if the user changes the value and the IME is active
        // for one of the inputs if this widget, the IME is closed.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the main wheel or the sub input holds the active input method, it loses focus and the
        // soft keyboard is hidden for this window. Only the first match is handled.
        if (inputMethodManager != null) {
        	if (inputMethodManager.isActive(mMainPicker)) {
                mMainPicker.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            } else if (inputMethodManager.isActive(mSubInput)) {
            	mSubInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }
    
    /**
     * The callback interface used to indicate that the sort has been adjusted.
     */
    public interface OnSortChangedListener {

        /**
         * @param view The view associated with this listener.
         * @param mainType The mainType that was set.
         * @param subType The subType  that was set.
         */
        void onSortChanged(SkyWheelSortingPicker view, int mainType, 
          int subType);
    }
    
    /**
     * Class for managing state storing/restoring.
     */
    private static class SavedState extends BaseSavedState {

      private final int mMainType;
      private final int mSubType;

      /**
       * Constructor called from {@link SkyWheelSortingPicker#onSaveInstanceState()}
       */
      private SavedState(Parcelable superState, int Maintype, int SubType) {
        super(superState);
        mMainType = Maintype;
        mSubType = SubType;
      }

      /**
       * Constructor called from {@link #CREATOR}
       */
      private SavedState(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them: the parent state, then the
        // main type, then the sub type. Both methods must change together.
        super(in);
        mMainType = in.readInt();
        mSubType = in.readInt();
      }

      public int getMainType() {
        return mMainType;
      }
      
      public int getSubType() {
    	return mSubType;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mMainType);
        dest.writeInt(mSubType);
      }

      /**
       * The framework finds this creator by its public static name to rebuild a SavedState from a
       * Parcel.
       */
      public static final Parcelable.Creator<SavedState> CREATOR =
        new Creator<SavedState>() {

          @Override
          public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
          }

          @Override
          public SavedState[] newArray(int size) {
            return new SavedState[size];
          }
      };
    }
}
