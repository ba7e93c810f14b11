/*
 * Feeds a recent-files list in which date header rows and file rows share one row layout and come
 * from the inherited list. getView inflates a row once, keeps its child views in a
 * RecentListViewHolder stored as the row's tag, and then shows either the header part or the file
 * part. While RecentView.mCurrentMode is 0, touching a row sets the owning view's list choice
 * mode. Check boxes appear only on file rows in check mode. Bound file rows are kept as weak
 * references so that recycle can release their view trees.
 */
package com.almero.hc.filemanager.view.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.RecentView;
import com.almero.hc.filemanager.RecycleUtils;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.view.CustomCheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : Recent View  Adapter.<br>
 */
public class RecentListAdapter extends FileAdapter <FileItem>{

    /**
     * Owning screen, used to set file icons and to change its list choice mode when a row is
     * touched.
     */
    private RecentView mRecentView;
    /**
     * Weak references to file rows bound by getView, so recycle can reach them without keeping
     * them alive. An entry is added on every bind, so a reused row can appear many times.
     */
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
    /**
     * Read on each getView call, so a change shows only on rows bound after it.
     */
    private boolean mIsCheckMode = false;
    /**
     * Built with the localized files and folders labels; startHandler is handed the adapter's
     * current list.
     */
    private AttrRefreshHandler mAttrRefreshHandler ;

    /**
     * RecentListAdapter Constuctor.<br>
     *
     * @param context
     *            RecentView
     * @param layout
     *            int
     * @param list
     *            List<FileItem>
     */
    public RecentListAdapter(final RecentView context, final int layout, final List<FileItem> list) {
        super(context, layout, list);
        mRecentView = context;
        mAttrRefreshHandler = new AttrRefreshHandler (context.getGlobal(),this,
                context.getString(R.string.files),context.getString(R.string.folders));
    }

    /**
     * stopAttrRefreshHandler .stop refresh handler<br>
     *
     */
    public void stopAttrRefreshHandler() {
        mAttrRefreshHandler.stopHandler();
    }

    /**
     * startAttrRefreshHandler. Start refresh Handler<br>
     *
     */
    public void startAttrRefreshHandler() {
        // Passes the same list that getView reads, so the handler works on the items being shown.
        mAttrRefreshHandler.startHandler(list);
    }

    /**
     * setCheckMode.<br>
     *
     * @param checkMode
     *            boolean
     */
    public void setCheckMode(final boolean checkMode) {
        mIsCheckMode = checkMode;
    }

    /**
     * recycle.<br>
     *        Release Resource used by view Hierachy
     */
    public void recycle() {
        for (WeakReference<View> viewref : mRecycleList) {
            // Entries are never removed here, so a second call visits the same views again.
            RecycleUtils.recursiveRecycle(viewref.get());
        }
    }

    @Override
    public Object getItem(final int position) {
        // Returns null instead of throwing for a position at or past the end, for example position
        // 5 in a list of 5 items. getView relies on this when it looks one item ahead.
        return list.size() > 0 && list.size() > position ? list.get(position) : null;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        RecentListViewHolder viewHolder = null;
        // Only a new row is inflated and searched for its children; a reused row gets its holder
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
            viewHolder = new RecentListViewHolder();
            viewHolder.mDateTitleLay = (LinearLayout) convertView.findViewById(R.id.date_title);
            viewHolder.mDateDividerUp = (ImageView) convertView.findViewById(R.id.date_title_divier_up);
            viewHolder.mDateTitleText = (TextView) convertView.findViewById(R.id.date_title_text);
            viewHolder.mDateArrow = (ImageView) convertView.findViewById(R.id.date_arrow);
            viewHolder.mItemLay = (LinearLayout) convertView.findViewById(R.id.file_list_item);
            viewHolder.mNameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mAttrLayout = (RelativeLayout) convertView.findViewById(R.id.attr_layout);
            viewHolder.mSizeView = (TextView) convertView.findViewById(R.id.size);
            viewHolder.mDateView = (TextView) convertView.findViewById(R.id.last_modify_date);
            viewHolder.mIdentyView = (ImageView) convertView.findViewById(R.id.identy_img);
            viewHolder.mItemDividerDown = (ImageView) convertView
                    .findViewById(R.id.file_list_item_divier_down);
            viewHolder.mCheckArea = (RelativeLayout) convertView.findViewById(R.id.check_area);
            viewHolder.mCheckBox = (CustomCheckBox) convertView.findViewById(R.id.check_box);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecentListViewHolder) convertView.getTag();
        }

        // Null only for a position past the end; the row is then returned without being bound.
        FileItem item = (FileItem) getItem(position);
        if (item != null) {
            if(item.isDateItem()){
                viewHolder.mDateTitleLay.setVisibility(View.VISIBLE);
                viewHolder.mItemLay.setVisibility(View.GONE);
                viewHolder.mDateTitleText.setText(item.getDateStr());

                // The first header has no divider above it; every later header gets one to
                // separate it from the group before it.
                if(position == 0) {
                    viewHolder.mDateDividerUp.setVisibility(View.GONE);
                } else {
                    viewHolder.mDateDividerUp.setVisibility(View.VISIBLE);
                }
                // A hidden group shows the down arrow and an open group shows the up arrow.
                if(item.isHidden()) {
                    viewHolder.mDateArrow.setImageResource (R.drawable.indexbar_btn_down);
                } else {
                    viewHolder.mDateArrow.setImageResource (R.drawable.indexbar_btn_up);
                }

                // A new listener is set on every bind, replacing the one from the row's last use.
                // Header rows set choice mode 0. Returning false lets the touch go on to the
                // list's own handling.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(RecentView.mCurrentMode == 0) {
                                mRecentView.setListChoiceMode(0);
                            }
                        }
                        return false;
                    }
                });
            }else{
                //DATE ITEM
                viewHolder.mDateTitleLay.setVisibility(View.GONE);
                //NORMAL ITEM
                viewHolder.mItemLay.setVisibility(View.VISIBLE);
                // Looks one row ahead. For rows header, file, file, header, the file at position 2
                // hides its lower divider. The last row gets null from getItem and keeps its
                // divider.
                FileItem nextItem = (FileItem) getItem(position+1);
                if (nextItem != null && nextItem.isDateItem()) {
                    // If next item is date title, hide divider.
                    viewHolder.mItemDividerDown.setVisibility(View.GONE);
                }else{
                    viewHolder.mItemDividerDown.setVisibility(View.VISIBLE);
                }
                // set Type Image
                mRecentView.setFileIconList(viewHolder.mIdentyView, item, position);

                // set Text
                viewHolder.mNameView.setText(checkFileExt(item));
                viewHolder.mSizeView.setText(item.getAttrString());
                viewHolder.mDateView.setText(item.getDateStr());

                // With the detail setting on, the attribute block is shown and the icon takes the
                // full list size. With it off, the icon takes the one-line size. The icon's layout
                // params are changed in place, so both branches must set them on reused rows.
                if (mGlobal.getSettingDB().getProperty_Detail()) {
                    viewHolder.mAttrLayout.setVisibility(View.VISIBLE);
                    viewHolder.mIdentyView.getLayoutParams().height = mGlobal.getResources().getDimensionPixelSize(
                            R.dimen.thumb_list_h);
                    viewHolder.mIdentyView.getLayoutParams().width = mGlobal.getResources().getDimensionPixelSize(
                            R.dimen.thumb_list_w);
                } else {
                    viewHolder.mAttrLayout.setVisibility(View.GONE);
                    viewHolder.mIdentyView.getLayoutParams().height = mGlobal.getResources().getDimensionPixelSize(
                            R.dimen.thumb_list_h_1line);
                    viewHolder.mIdentyView.getLayoutParams().width = mGlobal.getResources().getDimensionPixelSize(
                            R.dimen.thumb_list_w_1line);
                }
                // Only file rows are recorded for recycle; header rows are not.
                mRecycleList.add(new WeakReference<View>(convertView));

                // File rows set choice mode 3 instead of the header's 0, under the same
                // mCurrentMode check.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(RecentView.mCurrentMode == 0) {
                                mRecentView.setListChoiceMode(3);
                            }
                        }
                        return false;
                    }
                });
            }

            // Header rows never show a check box. The else branch also hides it when a file row
            // that was in check mode is reused.
            if (!item.isDateItem() && mIsCheckMode) {
                viewHolder.mCheckArea.setVisibility(View.VISIBLE);
                viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                // Binds the check box to this list position, since reused rows move between
                // positions.
                viewHolder.mCheckBox.setIndex(position);
                if (item.isSelectedItem())
                {
                    viewHolder.mCheckBox.setIndex(position);
                    viewHolder.mCheckBox.setChecked(true);
                } else {
                    viewHolder.mCheckBox.setChecked(false);
                }
                viewHolder.mCheckBox.setFocusable(false);
            } else {
                viewHolder.mCheckArea.setVisibility(View.GONE);
                viewHolder.mCheckBox.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
