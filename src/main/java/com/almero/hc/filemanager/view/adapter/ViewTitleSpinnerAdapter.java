/*
 * Shows the titles in the platform's spinner layouts: simple_spinner_item when closed,
 * simple_spinner_dropdown_item in the open list.
 */
package com.almero.hc.filemanager.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The storage labels of the action bar's drop-down list.
 */
public class ViewTitleSpinnerAdapter extends ArrayAdapter<String> {

	public ViewTitleSpinnerAdapter(Context context, ArrayList<String> titles) {
		super(context, android.R.layout.simple_spinner_item, titles);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
