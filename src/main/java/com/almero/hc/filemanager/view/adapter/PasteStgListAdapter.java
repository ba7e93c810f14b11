/*
 * Shows a list of storage location labels, such as internal memory, microSD, OTG storage, the
 * current folder and up to two MTP device names, each with a matching icon. getView reuses rows
 * through a ViewHolder tag and picks the icon by comparing the item text with string resources and
 * with the stored MTP names. Changing those names through setMtpDevName affects only rows bound
 * afterwards.
 */
package com.almero.hc.filemanager.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.hc.filemanager.R;

import java.util.List;

public class PasteStgListAdapter<T> extends ArrayAdapter<String> {
    private Context mContext;
    private LayoutInflater mInflater;
    private int mLayout;
    private List<String> mItems;
    private String mMtpMain;
    private String mMtpSub;

    /**
     * The MTP names may be null; equals on a non-null item then simply fails for them.
     */
    public PasteStgListAdapter(Context context, int layout, List<String> items, String MtpMain, String MtpSub) {
        super(context, layout, items);
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = layout;
        mItems = items;
        mMtpMain = MtpMain;
        mMtpSub = MtpSub;
    }

    @Override
    public String getItem(int position) {
        // Reads the adapter's own list with no bounds check, so an out-of-range position throws
        // from List.get.
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
            holder = new ViewHolder();
            holder.imageView  = (ImageView)convertView.findViewById(R.id.image);
            holder.textView   = (TextView)convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String item = getItem(position);
        holder.textView.setText(item);

        // Matching is by exact text, tried in this order; an item matching none keeps whatever
        // background the reused view already had.
        if (item.equals(mContext.getResources().getString(R.string.internal_memory))) {
            holder.imageView.setBackgroundResource(R.drawable.icon_internal_storage);

        } else if (item.equals(mContext.getResources().getString(R.string.microsd))) {
            holder.imageView.setBackgroundResource(R.drawable.icon_sd_card);

        }else if (item.equals(mContext.getResources().getString(R.string.otg_storage))) {
            holder.imageView.setBackgroundResource(R.drawable.icon_usb_memory);

        } else if (item.equals(mContext.getResources().getString(R.string.current_folder))) {
            holder.imageView.setBackgroundResource(R.drawable.icon_present_position);

        } else if (item.equals(mMtpMain)) {
            holder.imageView.setBackgroundResource(R.drawable.icon_mtp_host);

        }else if (item.equals(mMtpSub)) {
            holder.imageView.setBackgroundResource(R.drawable.icon_mtp_host);
        }
        return convertView;
    }

    /**
     * Nothing here redraws the list, so visible rows keep their old icons until they are bound
     * again.
     */
    public void setMtpDevName(String main, String sub) {
        mMtpMain = main;
        mMtpSub = sub;
    }
}
