/*
 * Public fields pairing one ImageView with one TextView.
 */
package com.almero.hc.filemanager.view.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Description : Basic View Holder<br>
 */
class ViewHolder {
    public ImageView imageView;
    public TextView textView;
}
