package com.almero.hc.filemanager.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Description : Zip File Grid View Adapter View Holder.<br>
 */
class ZipGridViewHolder {
    /**
     * These are the cached child views of one zip grid cell, filled once at inflation.
     */
    public ImageView identyView;
    public TextView nameView;
    public View wrapperView;
    public ImageView thumbnailView;
}
