package com.almero.hc.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose row clicks can be switched off, as the multi-select modes do.
 */
public class CustomListView extends ListView {
	private boolean mIgnoreClick;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIgnoreClick(boolean ignore) {
		mIgnoreClick = ignore;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		return !mIgnoreClick && super.performItemClick(view, position, id);
	}
}
