package com.almero.hc.filemanager.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Description : Zip File List View Adapter View Holder.<br>
 */
class ZipListViewHolder {
    /**
     * These are the cached child views of one zip list row, filled once at inflation.
     */
    public TextView attrView;
    public TextView nameView;
    public ImageView identyView;
    public View wrapperView;

}
