package com.almero.hc.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A row's check box that knows the position of the row it belongs to.
 */
public class CustomCheckBox extends CheckBox {
	private int mIndex;

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}
}
