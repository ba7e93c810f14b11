/*
 * Caches one list row's name, attribute, date, wrapper and icon views for reuse.
 */
package com.almero.hc.filemanager.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ListViewHolder
{
    public TextView nameView;
    public TextView attrView;
    public TextView mDateView;
    public View wrapperView;
    public ImageView identyView;
}
