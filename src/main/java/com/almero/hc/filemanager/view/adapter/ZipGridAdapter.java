package com.almero.hc.filemanager.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.RecycleUtils;
import com.almero.hc.filemanager.ZipFileView;
import com.almero.hc.filemanager.zip.ZipItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : Class for Zip Grid Adapter.<br>
 */
public class ZipGridAdapter extends FileAdapter<ZipItem> {

    //internal view resource
    private Bitmap mDefaultFolderIcon;

    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
    private ZipFileView mZipFileView;

    /**
     * constructor of {@link ZipGridAdapter}<br>
     *
     * it loads the default folder icon<br>
     *
     * @param context
     *            It is activity context<br>
     * @param layout
     *            It is item layout<br>
     * @param list
     *            It is file list<br>
     */
    public ZipGridAdapter(final Context context, final int layout, final List<ZipItem> list) {
        // This constructor leaves mZipFileView null. getView then works only for directory items,
        // because file items call mZipFileView.
        super(context, layout, list);

        // This instance field is always null at this point, so every adapter decodes its own
        // folder bitmap, and recycle() releases it.
        if (mDefaultFolderIcon == null) {
            mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_folder);
        }

    }

    /**
     * constructor of {@link ZipGridAdapter}<br>
     *
     * it loads the default folder icon<br>
     *
     * @param context
     *            It is activity context<br>
     * @param layout
     *            It is item layout<br>
     * @param list
     *            It is file list<br>
     */
    public ZipGridAdapter(final ZipFileView context, final int layout, final List<ZipItem> list) {
        super(context, layout, list);
        mZipFileView = context;
        if (mDefaultFolderIcon == null) {
            mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_folder);
        }

    }

    /** get Zip Iteam from List.<br>
     *
     * @param position
     *                item position of List
     * @return Item in List
     */
    @Override
    public ZipItem getItem(final int position) {
        // There is no bounds check, so an out-of-range position throws from List.get.
        return list.get(position);
    }


    /**
     * The shared folder bitmap is released before the row views. After this, directory cells would
     * be bound to a null bitmap.
     */
    public void recycle() {
        if (mDefaultFolderIcon != null) {
            mDefaultFolderIcon.recycle();
            mDefaultFolderIcon = null;
        }
        for (WeakReference<View> viewref : mRecycleList) {
            RecycleUtils.recursiveRecycle(viewref.get());
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ZipGridViewHolder gridViewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
            // view value setting
            gridViewHolder = new ZipGridViewHolder();
            gridViewHolder.identyView = (ImageView) convertView.findViewById(R.id.type_griditem);
            gridViewHolder.nameView = (TextView) convertView.findViewById(R.id.name_griditem);
            gridViewHolder.wrapperView = convertView.findViewById(R.id.list_item_wrapper);
            gridViewHolder.thumbnailView = (ImageView) convertView.findViewById(R.id.type_thumbnail);
            convertView.setTag(gridViewHolder);
        } else {
            gridViewHolder = (ZipGridViewHolder) convertView.getTag();
        }
        ZipItem item = getItem(position);
        if (item.isDirectory()) {
            gridViewHolder.identyView.setImageBitmap(mDefaultFolderIcon);
        } else {
            mZipFileView.setFileIcon(gridViewHolder.identyView, item.getExt());
        }
        // set Text
        gridViewHolder.nameView.setText(checkFileExt(item));
        // The wrapper is reset to INVISIBLE on every bind, so a reused cell never carries a
        // visible wrapper over.
        gridViewHolder.wrapperView.setVisibility(View.INVISIBLE);
        // The view is added on every bind, so a reused cell can appear more than once.
        mRecycleList.add(new WeakReference<View>(convertView));
        return convertView;
    }

}
