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
 * Description : the base adapter of list view for {@link ZipFileView}.<br>
 * optimize scroll speed by reuse view.<br>
 * implement base {@link FileAdapter}.<br>
 */
public class ZipListAdapter extends FileAdapter<ZipItem> {
    /**
     * This separator sits between the file-count part and the folder-count part of a folder's
     * attribute line.
     */
    private static final String DIVISION_CHARACTER = ", ";
    private Bitmap mDefaultFolderIcon; // for folder
    private ZipFileView mZipFileView;
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

    /**
     * constructor of {@link ZipListAdapter}<br>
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
    public ZipListAdapter(final ZipFileView context, final int layout, final List<ZipItem> list) {
        super(context, layout, list);
        mZipFileView = context;
        if (mDefaultFolderIcon == null) {
            mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_folder_list);
        }

    }

    /**
     * constructor of {@link ZipListAdapter}.<br>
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
    public ZipListAdapter(final Context context, final int layout, final List<ZipItem> list) {
        // This constructor leaves mZipFileView null, but getView uses it for both folders and
        // files. Rows can be bound only after using the ZipFileView constructor.
        super(context, layout, list);
        if (mDefaultFolderIcon == null) {
            mDefaultFolderIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_folder_list);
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
     * recycle.<br>
     *        Release Resource used by view Hierachy
     */
    public void recycle() {

        // After this call the folder bitmap is null, so the adapter must not bind rows again.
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
        ZipListViewHolder listViewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);

            // view value setting
            listViewHolder = new ZipListViewHolder();
            listViewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            listViewHolder.attrView = (TextView) convertView.findViewById(R.id.attribute);
            listViewHolder.identyView = (ImageView) convertView.findViewById(R.id.identy_img);
            listViewHolder.wrapperView = convertView.findViewById(R.id.list_item_wrapper);
            convertView.setTag(listViewHolder);
        } else {
            listViewHolder = (ZipListViewHolder) convertView.getTag();
        }
        String attrStr = "";

        ZipItem item = getItem(position);
        if (item.isDirectory()) {
            // [0] = folder count, [1] = file count
            int[] DirFileNum = mZipFileView.getZipLoader().getFileDirNum(item.getFullpathName());
            int totalDir = 0;
            totalDir += DirFileNum[0];
            int totalFile = 0;
            totalFile += DirFileNum[1];

            // Zero files still prints, so an empty folder reads "0 <files>". Folders are appended
            // only when the count is positive. For example, 3 files and 2 folders gives "3
            // <files>, 2 <folders>".
            if (totalFile >= 0) {
                attrStr = totalFile + " " + context.getString(R.string.files);
            }
            // set Dir string
            if (totalDir > 0) {
                attrStr += DIVISION_CHARACTER + totalDir + " " + context.getString(R.string.folders);
            }
            // set Type Image
            listViewHolder.identyView.setImageBitmap(mDefaultFolderIcon);
        } else {
            // Files show their formatted entry size instead of counts.
            attrStr = mGlobal.getFileManager().getStringFilesize(item.getZipEntry().getSize());
            // set Type Image
            mZipFileView.setFileIcon(listViewHolder.identyView, item.getExt());
        }

        // set Text
        listViewHolder.nameView.setText(checkFileExt(item));
        listViewHolder.attrView.setText(attrStr);
        // The attribute line is shown only when the detail setting is on. The text is set either
        // way.
        if (mGlobal.getSettingDB().getProperty_Detail()) {
            listViewHolder.attrView.setVisibility(View.VISIBLE);
        } else {
            listViewHolder.attrView.setVisibility(View.GONE);
        }

        listViewHolder.wrapperView.setVisibility(View.INVISIBLE);
        // The view is added on every bind, so a reused row can appear more than once.
        mRecycleList.add(new WeakReference<View>(convertView));
        return convertView;
    }
}
