/*
 * Caches a grid cell's child views so reused cells skip repeated findViewById lookups.
 */
package com.almero.hc.filemanager.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class GridViewHolder {
	public ImageView identyView;
	public TextView nameView;
	public View wrapperView;
	public ImageView thumbnailView;
}
