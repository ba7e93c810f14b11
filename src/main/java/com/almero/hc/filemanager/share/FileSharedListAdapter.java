/*
 * Builds each share-chooser row on the platform's select_dialog_item TextView, with the app's icon
 * on its left sized from the row's text.
 */
package com.almero.hc.filemanager.share;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The rows of the share chooser: each app's icon and label.
 */
public class FileSharedListAdapter extends ArrayAdapter<CharSequence> {
	private final Drawable[] mIcons;

	public FileSharedListAdapter(Context context, CharSequence[] labels, Drawable[] icons) {
		super(context, android.R.layout.select_dialog_item, labels);
		mIcons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// Icons must be at least as long as the labels; a null icon still reaches
		// setCompoundDrawables, clearing any icon a reused row held.
		Drawable icon = mIcons[position];
		if (icon != null) {
			// Example: 20px text gives a 40px square icon and 10px padding.
			int size = (int) (row.getTextSize() * 2);
			icon.setBounds(0, 0, size, size);
		}
		row.setCompoundDrawables(icon, null, null, null);
		row.setCompoundDrawablePadding((int) row.getTextSize() / 2);
		return row;
	}
}
