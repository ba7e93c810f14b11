/*
 * Binds FileItem rows to list-row views for several file browser screens, choosing per activity
 * type which detail lines, thumbnail size, name colour and checkbox a row shows. The constructor
 * decodes four folder bitmaps once and builds an AttrRefreshHandler, which startAttrRefreshHandler
 * and stopAttrRefreshHandler drive with the current list. getView reuses row views through a
 * ListViewHolder tag, sets the icon (folders through setFolderIcon, files through the activity),
 * then runs the branch for the hosting activity. Checkbox state is read from the
 * SparseBooleanArray given to setMultiCheckStates. Each bound row is held weakly so recycle can
 * release it along with the folder bitmaps.
 */
package com.almero.hc.filemanager.view.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.hc.filemanager.FavoritesView;
import com.almero.hc.filemanager.FileBrowserActivity;
import com.almero.hc.filemanager.FileChooser;
import com.almero.hc.filemanager.FileChooserDocuments;
import com.almero.hc.filemanager.FileSearchActivity;
import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.MainView;
import com.almero.hc.filemanager.MultiFolderChooser;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.RecycleUtils;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.view.CustomCheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The list, context, inflater, layout and mGlobal fields used below are not declared here and are
 * inherited from FileAdapter.
 */
public class ListAdapter extends FileAdapter<FileItem> {

    /**
     * Checked flags keyed by row position; while null, checkboxes are still shown or hidden but
     * get no listener, index or checked state.
     */
    SparseBooleanArray      mCheckedStates;
    protected FileBrowserActivity mActivity;
    private Bitmap mDefaultFolderIcon;
    private Bitmap mFavoriteFolderIcon;
    private Bitmap mEmptyFolderIcon;
    private Bitmap mEmptyFavoriteFolderIcon;
    /**
     * Weak references let discarded rows be garbage collected while recycle can still reach the
     * rows that remain.
     */
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
    private AttrRefreshHandler attrRefreshHandler;

    public ListAdapter(FileBrowserActivity activity, int layout, List<FileItem> aryList) {
        super(activity, layout, aryList);
        mActivity = activity;
        init();
    }

    private void init() {
        // The handler gets the application Global, this adapter and the localized "files" and
        // "folders" labels; it is built before the bitmaps and is only driven later through the
        // start and stop methods.
        attrRefreshHandler = new AttrRefreshHandler((Global) context.getApplicationContext(), this, context.getString(R.string.files), context.getString(R.string.folders));
        // The four folder bitmaps are decoded once per adapter and shared by every row; recycle
        // frees them.
        if (mDefaultFolderIcon == null) {
            mDefaultFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.video_ic_folder_nor);
        }
        if (mFavoriteFolderIcon == null) {
            mFavoriteFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.icon_fav_folder_grid);
        }
        if (mEmptyFolderIcon == null) {
            mEmptyFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.video_ic_folder_empty);
        }
        if (mEmptyFavoriteFolderIcon == null) {
            mEmptyFavoriteFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.icon_fav_folder_empty);
        }
    }

    public void stopAttrRefreshHandler() {
        attrRefreshHandler.stopHandler();
    }

    public void startAttrRefreshHandler() {
        // Passes the adapter's current list, so call this again after the list object is replaced.
        attrRefreshHandler.startHandler(list);
    }

    @Override
    public FileItem getItem(int position) {
        // Returns null when the list is empty or position is at or past its size, which makes
        // getView leave the row unbound; for example a size of 3 and position 3 gives null.
        return list.size() > 0 && list.size() > position ? list.get(position) : null;
    }

    public FileBrowserActivity getActivity(){
        return mActivity;
    }

    /**
     * After this call all four folder icon fields are null, so rows bound later get a null bitmap
     * from setFolderIcon.
     */
    public void recycle() {
        if(mDefaultFolderIcon != null) {
            mDefaultFolderIcon.recycle();
            mDefaultFolderIcon = null;
        }
        if(mFavoriteFolderIcon != null) {
            mFavoriteFolderIcon.recycle();
            mFavoriteFolderIcon = null;
        }
        if(mEmptyFolderIcon!= null) {
            mEmptyFolderIcon.recycle();
            mEmptyFolderIcon = null;
        }
        if(mEmptyFavoriteFolderIcon!= null) {
            mEmptyFavoriteFolderIcon.recycle();
            mEmptyFavoriteFolderIcon = null;
        }
        // A row already collected yields null from get(), and that null is passed on to
        // RecycleUtils.recursiveRecycle.
        for (WeakReference<View> view : mRecycleList) {
            RecycleUtils.recursiveRecycle(view.get());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ListViewHolder holder;
        // A new row is inflated and its child views are looked up once, then cached as the tag;
        // reused rows read the cached holder back instead.
        if (convertView == null)  {
            convertView = inflater.inflate(layout, parent, false);
            holder = new ListViewHolder();
            holder.nameView     = (TextView)convertView.findViewById(R.id.name);
            holder.attrView     = (TextView)convertView.findViewById(R.id.attribute);
            holder.mDateView    = (TextView)convertView.findViewById(R.id.last_modify_date);
            holder.identyView  = (ImageView)convertView.findViewById(R.id.identy_img);
            holder.wrapperView    = convertView.findViewById(R.id.list_item_wrapper);
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder)convertView.getTag();
        }
        FileItem fileItem = getItem(position);
        if ( fileItem != null ) {
            // Folders use the shared bitmaps, while file icons are delegated to the activity,
            // which also receives the row position.
            if(fileItem.isDirectory()){
                setFolderIcon(holder, fileItem);
            }else{
                mActivity.setFileIconList(holder.identyView, fileItem, position);
            }
            // The displayed name comes from the inherited checkFileExt rather than straight from
            // the item.
            holder.nameView.setText(checkFileExt(fileItem));
            holder.attrView.setText(fileItem.getAttrString());
            holder.mDateView.setText(fileItem.getDateStr());
            // Full two-line rows with the large thumbnail appear when the detail setting is on for
            // MainView or FileSearchActivity, and always for FavoritesView and FileChooser; the
            // tests run in this order, so an activity matching an earlier test never reaches a
            // later one.
            if(mGlobal.getSettingDB().getProperty_Detail() && (((mActivity instanceof MainView)) || (mActivity instanceof FileSearchActivity))){
                holder.attrView.setVisibility(View.VISIBLE);
                holder.mDateView.setVisibility(View.VISIBLE);
                holder.identyView.getLayoutParams().height = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_h);
                holder.identyView.getLayoutParams().width = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_w);
            }else if(mActivity instanceof FavoritesView){
                holder.attrView.setVisibility(View.VISIBLE);
                holder.mDateView.setVisibility(View.VISIBLE);
                holder.identyView.getLayoutParams().height = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_h);
                holder.identyView.getLayoutParams().width = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_w);
            }else if(mActivity instanceof FileChooser){
                holder.attrView.setVisibility(View.VISIBLE);
                holder.mDateView.setVisibility(View.VISIBLE);
                holder.identyView.getLayoutParams().height = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_h);
                holder.identyView.getLayoutParams().width = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_w);
            }else{
                // Every other case hides attribute and date and uses the smaller one-line
                // thumbnail size.
                holder.attrView.setVisibility(View.GONE);
                holder.mDateView.setVisibility(View.GONE);
                holder.identyView.getLayoutParams().height = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_h_1line);
                holder.identyView.getLayoutParams().width = mActivity.getResources().getDimensionPixelSize(R.dimen.thumb_list_w_1line);
            }
            // In MainView the name uses the highlight colour if the item is newly created, its
            // file name is in the copy manager's pasted list, or the item is in the zip list;
            // otherwise it uses the normal colour.
            if(mActivity instanceof MainView){
                if(fileItem.isNewlyCreated()){
                    holder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_new_selector));
                }else if(mActivity.getGlobal().getCopyManager().getPastedList().contains(fileItem.getFileName())){
                    holder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_new_selector));
                }else if(((MainView)mActivity).getZipList().contains(fileItem)){
                    holder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_new_selector));
                }else{
                    holder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.list_main_text_1stline_selector));
                }
                setWrapperView(holder.wrapperView, fileItem);
                // Checkbox and its touch area are looked up on every bind, since the holder does
                // not cache them.
                CustomCheckBox checkbox = (CustomCheckBox)convertView.findViewById(R.id.check_box);
                RelativeLayout area_checkbox = (RelativeLayout)convertView.findViewById(R.id.check_area);
                // mode 1: multi-select (check) mode
               if(MainView.mCurrentMode == 1){
                    checkbox.setVisibility(View.VISIBLE);
                    area_checkbox.setVisibility(View.VISIBLE);
                    if(mCheckedStates != null){
                        if (mActivity != null) {
                            // The activity is the listener and setIndex tells it which position
                            // changed; the index must be reset on every bind because reused rows
                            // carry the index of the item they showed before.
                            checkbox.setOnCheckedChangeListener(mActivity);
                        }
                        checkbox.setIndex(position);
                        // SparseBooleanArray.get returns false for a position never stored, so
                        // unchecked rows need no entry.
                        checkbox.setChecked(mCheckedStates.get(position));
                    }
                }else{
                    checkbox.setVisibility(View.GONE);
                    area_checkbox.setVisibility(View.GONE);
                }
            }else if(mActivity instanceof FileChooser){
                // Choosers and the search, favorites and document screens hide the wrapper with
                // INVISIBLE, which keeps its space in the layout.
                holder.wrapperView.setVisibility(View.INVISIBLE);
                CustomCheckBox checkbox = (CustomCheckBox)convertView.findViewById(R.id.check_box);
                RelativeLayout area_checkbox = (RelativeLayout)convertView.findViewById(R.id.check_area);
                // With multiple selection only files get a visible checkbox; the checkbox is still
                // bound below even when it is hidden.
                if(((FileChooser)mActivity).isAllowMuliple()){
                    if(fileItem.isDirectory()){
                        checkbox.setVisibility(View.GONE);
                        area_checkbox.setVisibility(View.GONE);
                    }else{
                        checkbox.setVisibility(View.VISIBLE);
                        area_checkbox.setVisibility(View.VISIBLE);
                    }
                }else{
                    checkbox.setVisibility(View.GONE);
                    area_checkbox.setVisibility(View.GONE);
                }
                if (mCheckedStates != null) {
                    if (mActivity != null) {
                        checkbox.setOnCheckedChangeListener(mActivity);
                    }
                    checkbox.setIndex(position);
                    checkbox.setChecked(mCheckedStates.get(position));
                }
            }else if(mActivity instanceof MultiFolderChooser){
                holder.wrapperView.setVisibility(View.INVISIBLE);
                CustomCheckBox checkbox = (CustomCheckBox)convertView.findViewById(R.id.check_box);
                RelativeLayout area_checkbox = (RelativeLayout)convertView.findViewById(R.id.check_area);
                // The folder chooser shows checkboxes only on directories.
                if(fileItem.isDirectory()){
                    checkbox.setVisibility(View.VISIBLE);
                    area_checkbox.setVisibility(View.VISIBLE);
                }else{
                    checkbox.setVisibility(View.GONE);
                    area_checkbox.setVisibility(View.GONE);
                }
                if (mCheckedStates != null) {
                    if (mActivity != null) {
                        checkbox.setOnCheckedChangeListener(mActivity);
                    }
                    checkbox.setIndex(position);
                    // Favorite folders are forced checked and disabled regardless of
                    // mCheckedStates; other rows are re-enabled, since a reused row may have been
                    // disabled before.
                    if(fileItem.isFavoritesDir()){
                        checkbox.setChecked(true);
                        checkbox.setEnabled(false);
                    }else{
                        checkbox.setChecked(mCheckedStates.get(position));
                        checkbox.setEnabled(true);
                    }
                }
            }else if(mActivity instanceof FileChooserDocuments){
                holder.wrapperView.setVisibility(View.INVISIBLE);
                CustomCheckBox checkbox = (CustomCheckBox)convertView.findViewById(R.id.check_box);
                RelativeLayout area_checkbox = (RelativeLayout)convertView.findViewById(R.id.check_area);
                if(((FileChooserDocuments)mActivity).isMultiMode()){
                    checkbox.setVisibility(View.VISIBLE);
                    area_checkbox.setVisibility(View.VISIBLE);
                    if (mCheckedStates != null) {
                        if (mActivity != null) {
                            checkbox.setOnCheckedChangeListener(mActivity);
                        }
                        checkbox.setIndex(position);
                        checkbox.setChecked(mCheckedStates.get(position));
                    }
                }else{
                    checkbox.setVisibility(View.GONE);
                    area_checkbox.setVisibility(View.GONE);
                }
            }else if(mActivity instanceof FileSearchActivity){
                // The name colour is set explicitly here, so a reused row never keeps a colour set
                // by another branch.
                holder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.list_main_text_1stline_selector));
                holder.wrapperView.setVisibility(View.INVISIBLE);
                CustomCheckBox checkbox = (CustomCheckBox)convertView.findViewById(R.id.check_box);
                RelativeLayout area_checkbox = (RelativeLayout)convertView.findViewById(R.id.check_area);
                if(((FileSearchActivity)mActivity).isMultiMode()){
                    checkbox.setVisibility(View.VISIBLE);
                    area_checkbox.setVisibility(View.VISIBLE);
                    if (mCheckedStates != null) {
                        if (mActivity != null) {
                            checkbox.setOnCheckedChangeListener(mActivity);
                        }
                        checkbox.setIndex(position);
                        checkbox.setChecked(mCheckedStates.get(position));
                    }
                }else{
                    checkbox.setVisibility(View.GONE);
                    area_checkbox.setVisibility(View.GONE);
                }
            }else if(mActivity instanceof FavoritesView){
                holder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.list_main_text_1stline_selector));
                // Favorites rows replace the attribute line with the item's path, where a
                // recognised storage root is passed to Utils.replaceStr together with a labelled
                // form built from a format string.
                String path = fileItem.getFile().getAbsolutePath();
                String filePath = null;
                // Roots are tried in order internal, external, then OTG, and OTG only when that
                // feature flag is on; the first root contained in the path wins.
                if (path.contains(mGlobal.getFileManager().getInternalHomeDir() )) {
                    filePath = Utils.replaceStr(path, mGlobal.getFileManager().getInternalHomeDir(),
                            String.format(context.getString(R.string.internal_pathform), mGlobal.getFileManager().getInternalHomeDir()));
                } else if (path.contains(FileManager.getExternalHomeDir())) {
                    filePath = Utils.replaceStr(path, FileManager.getExternalHomeDir(),
                            String.format(context.getString(R.string.external_pathform), FileManager.getExternalHomeDir()));

                } else if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
                    // feature 0: OTG storage support
                    if (path.contains(mGlobal.getFileManager().getOTGHomeDir())) {
                        filePath = Utils.replaceStr(path, mGlobal.getFileManager().getOTGHomeDir(),
                                String.format(context.getString(R.string.otg_pathform), mGlobal.getFileManager().getOTGHomeDir()));
                    }
                }
                // This overwrites the attribute text set earlier; when no root matched, filePath
                // stays null and the TextView shows empty text.
                holder.attrView.setText(filePath);
                holder.wrapperView.setVisibility(View.INVISIBLE);
                CustomCheckBox checkbox = (CustomCheckBox)convertView.findViewById(R.id.check_box);
                RelativeLayout area_checkbox = (RelativeLayout)convertView.findViewById(R.id.check_area);
                if(((FavoritesView)mActivity).isMultiMode()){
                    checkbox.setVisibility(View.VISIBLE);
                    area_checkbox.setVisibility(View.VISIBLE);
                    if (mCheckedStates != null) {
                        if (mActivity != null) {
                            checkbox.setOnCheckedChangeListener(mActivity);
                        }
                        checkbox.setIndex(position);
                        checkbox.setChecked(mCheckedStates.get(position));
                    }
                }else{
                    checkbox.setVisibility(View.GONE);
                    area_checkbox.setVisibility(View.GONE);
                }
            }
            // Added only for non-null items and on every bind, so one reused row can be referenced
            // more than once.
            mRecycleList.add(new WeakReference<View>(convertView));
        }
        return convertView;
    }

    /**
     * Stores the caller's array itself, so later changes by the caller show up the next time rows
     * are bound.
     */
    public void setMultiCheckStates(SparseBooleanArray checkStates) {
        mCheckedStates = checkStates;
    }

    /**
     * FileChooser never shows favorite icons; other screens pick the empty or non-empty variant
     * and, in each case, the favorite or plain variant.
     */
    private void setFolderIcon(ListViewHolder holder, FileItem fileItem) {
        if (fileItem.isDirectory()) {
            if (fileItem.getFile() != null) {
                if (mActivity instanceof FileChooser) {
                    if (fileItem.isEmptyDir()) {
                        holder.identyView.setImageBitmap(mEmptyFolderIcon);
                    } else {
                        holder.identyView.setImageBitmap(mDefaultFolderIcon);
                    }
                } else {
                    if (fileItem.isEmptyDir()) {
                        if (fileItem.isFavoritesDir()) {
                            holder.identyView.setImageBitmap(mEmptyFavoriteFolderIcon);
                        } else {
                            holder.identyView.setImageBitmap(mEmptyFolderIcon);
                        }

                    } else {
                        if(fileItem.isFavoritesDir() ){
                            holder.identyView.setImageBitmap(mFavoriteFolderIcon);
                        }else{
                            holder.identyView.setImageBitmap(mDefaultFolderIcon);
                        }
                    }
                }
            } else {
                // A directory with no File but with MTP object info gets the plain or empty icon;
                // with neither, the icon is left unchanged, so a reused row keeps its previous
                // image.
                if (fileItem.getMtpObjInfo() != null) {
                    if (fileItem.isEmptyDir()) {
                        holder.identyView.setImageBitmap(mEmptyFolderIcon);
                    } else {
                        holder.identyView.setImageBitmap(mDefaultFolderIcon);
                    }
                }
            }
        }
    }

}
