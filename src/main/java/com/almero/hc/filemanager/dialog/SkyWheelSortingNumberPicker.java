package com.almero.hc.filemanager.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.almero.hc.filemanager.R;

/**
 * One wheel of SkyWheelSortingPicker. It shows the label of the current value in an EditText with
 * the id sortingpicker_input. A tap on the upper half steps back and a tap on the lower half steps
 * forward; a vertical scroll steps once per input height and a fling steps once. Stepping wraps
 * around the range. Only user steps that change the value reach the listener; setValue does not.
 */
public class SkyWheelSortingNumberPicker extends LinearLayout {

    /**
     * Height in dp of the input, which is also the scroll distance of one step.
     */
    private static final int INPUT_MIN_HEIGHT_DP = 48;

    /**
     * The callback interface used to indicate the value has been changed by the user.
     */
    public interface OnValueChangeListener {

        /**
         * @param picker The picker whose value changed.
         * @param oldVal The previous value.
         * @param newVal The new value.
         */
        void onValueChange(SkyWheelSortingNumberPicker picker, int oldVal, int newVal);
    }

    private EditText mInput;

    private GestureDetector mGestureDetector;

    private OnValueChangeListener mOnValueChangeListener;

    private int mMinValue;

    private int mMaxValue;

    private int mValue;

    /**
     * Labels indexed by value minus mMinValue, or null to show the number itself.
     */
    private String[] mDisplayedValues;

    /**
     * Scroll distance of the current gesture not yet turned into steps.
     */
    private float mScrollRemainder;

    /**
     * Whether the current gesture has already stepped, so a fling after a scroll does not step
     * again.
     */
    private boolean mSteppedInGesture;

    public SkyWheelSortingNumberPicker(Context context) {
        this(context, null);
    }

    public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mInput = new EditText(context);
        mInput.setId(R.id.sortingpicker_input);
        mInput.setGravity(Gravity.CENTER);
        mInput.setSingleLine(true);
        mInput.setBackground(null);
        mInput.setMinHeight(dpToPx(INPUT_MIN_HEIGHT_DP));
        addView(mInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                mScrollRemainder = 0;
                mSteppedInGesture = false;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                changeValueByOne(e.getY() >= getHeight() / 2f);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging up (positive distanceY) moves to the next value, as on a wheel.
                mScrollRemainder += distanceY;
                float step = getStepDistance();
                while (Math.abs(mScrollRemainder) >= step) {
                    boolean increment = mScrollRemainder > 0;
                    changeValueByOne(increment);
                    mScrollRemainder += increment ? -step : step;
                    mSteppedInGesture = true;
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mSteppedInGesture && Math.abs(velocityY) > Math.abs(velocityX)) {
                    changeValueByOne(velocityY < 0);
                }
                return true;
            }
        });
    }

    /**
     * Takes every touch from the input, which is neither focusable nor editable here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Set the callback that indicates the value has been changed by the user.
     */
    public void setOnValueChangedListener(OnValueChangeListener onValueChangedListener) {
        mOnValueChangeListener = onValueChangedListener;
    }

    /**
     * Sets the lower bound. A max below it is raised to it, and the value is kept in range.
     */
    public void setMinValue(int minValue) {
        mMinValue = minValue;
        if (mMaxValue < mMinValue) {
            mMaxValue = mMinValue;
        }
        setValueInternal(mValue, false);
    }

    /**
     * Sets the upper bound. A min above it is lowered to it, and the value is kept in range.
     */
    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        if (mMinValue > mMaxValue) {
            mMinValue = mMaxValue;
        }
        setValueInternal(mValue, false);
    }

    /**
     * Sets the labels shown for the values from min to max, or null to show the numbers. The array
     * is used as given; a missing or null entry shows nothing.
     */
    public void setDisplayedValues(String[] displayedValues) {
        mDisplayedValues = displayedValues;
        updateInputTextView();
    }

    /**
     * Sets the value, limited to the range, without notifying the listener.
     */
    public void setValue(int value) {
        setValueInternal(value, false);
    }

    private void setValueInternal(int value, boolean notifyChange) {
        int newValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        int oldValue = mValue;
        mValue = newValue;
        updateInputTextView();
        if (notifyChange && oldValue != newValue && mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(this, oldValue, newValue);
        }
    }

    /**
     * Steps to the next or previous value, wrapping at the ends of the range.
     */
    private void changeValueByOne(boolean increment) {
        int value;
        if (increment) {
            value = (mValue >= mMaxValue) ? mMinValue : mValue + 1;
        } else {
            value = (mValue <= mMinValue) ? mMaxValue : mValue - 1;
        }
        setValueInternal(value, true);
    }

    private void updateInputTextView() {
        String text;
        if (mDisplayedValues == null) {
            text = Integer.toString(mValue);
        } else {
            int index = mValue - mMinValue;
            text = (index >= 0 && index < mDisplayedValues.length) ? mDisplayedValues[index] : null;
        }
        mInput.setText(text);
    }

    private float getStepDistance() {
        int height = mInput.getHeight();
        return (height > 0) ? height : dpToPx(INPUT_MIN_HEIGHT_DP);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
