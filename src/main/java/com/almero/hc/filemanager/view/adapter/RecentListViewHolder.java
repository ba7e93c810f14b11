/*
 * Caches the child views of one recent-list row: the date header part and the file part of the
 * same layout. Found once when the row is inflated and kept as its tag, so getView avoids new
 * lookups.
 */
package com.almero.hc.filemanager.view.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.hc.filemanager.view.CustomCheckBox;

/**
 * Description : Recent View List Adapter View Holder<br>
 */
class RecentListViewHolder {
    public ImageView mDateDividerUp;
    public LinearLayout mDateTitleLay;
    public TextView mDateTitleText;
    public ImageView mDateArrow;
    public ImageView mIdentyView;
    public TextView mNameView;
    public TextView mSizeView;
    public TextView mDateView;
    public LinearLayout mItemLay;
    public ImageView mItemDividerDown;
    public RelativeLayout mAttrLayout;
    public RelativeLayout mCheckArea;
    public CustomCheckBox mCheckBox;

}
