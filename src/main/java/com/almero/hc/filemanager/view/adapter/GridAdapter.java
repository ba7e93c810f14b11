/*
 * Binds FileItems to grid cells. Folders get one of four bitmaps decoded once, chosen by empty and
 * favourite state; for files, icon and thumbnail setup is delegated to the activity. The adapter
 * owns an AttrRefreshHandler pointed back at itself, so background attribute computation, which
 * also sets each folder's empty flag, redraws the grid and can change the folder icon. In
 * MainView, names are coloured when new, pasted or zipped, and the cut overlay is shown. recycle
 * frees the bitmaps and recursively recycles the cell views it tracked.
 */
package com.almero.hc.filemanager.view.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.hc.filemanager.FileBrowserActivity;
import com.almero.hc.filemanager.FileChooser;
import com.almero.hc.filemanager.MainView;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.RecycleUtils;
import com.almero.hc.filemanager.search.engine.FileItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends FileAdapter<FileItem> {

	private FileBrowserActivity mActivity;
	private AttrRefreshHandler attrRefreshHandler = null;

	private Bitmap mDefaultFolderIcon;
	private Bitmap mFavoriteFolderIcon;
	private Bitmap mEmptyFolderIcon;
	private Bitmap mEmptyFavoriteFolderIcon;
	
	
	/**
	 * Weak references let recycle reach bound cells without the list keeping them alive.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
	public GridAdapter(FileBrowserActivity activity, int layout, List<FileItem> list) {

		super(activity, layout, list);
		
		mActivity = activity;
		// Passing this adapter means each attribute update ends in notifyDataSetChanged here. The
		// handler's Handler binds to the thread running this constructor.
		attrRefreshHandler = new AttrRefreshHandler(mActivity.getGlobal(), this,
										context.getString(R.string.files), context.getString(R.string.folders));
		
        // Each bitmap is decoded once per adapter and shared by every cell until recycle.
        if (mDefaultFolderIcon == null) {
            mDefaultFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.video_ic_folder_nor);
        }
        if (mFavoriteFolderIcon == null) {
            mFavoriteFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.icon_fav_folder_grid);
        }
        if(mEmptyFolderIcon == null){
            mEmptyFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.video_ic_folder_empty);
        }
        if(mEmptyFavoriteFolderIcon == null){
            mEmptyFavoriteFolderIcon = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.icon_fav_folder_empty);
        }
		
	}
	
	public void stopAttrRefreshHandler() {
		
		attrRefreshHandler.stopHandler();
		
	}
	
	public void startAttrRefreshHandler() {
		
		// Hands over the current list, which the worker copies, so replacing the list afterwards
		// needs another start.
		attrRefreshHandler.startHandler(list);
		
	}

	@Override
	public FileItem getItem(int position) {

		if (list.size() > 0) {
			if(list.size() > position) {
				return (FileItem) list.get(position);
			}
		}
		
		return null;
	}
	
	/**
	 * Releases the four bitmaps and nulls them, then passes each tracked cell view to
	 * RecycleUtils.
	 */
	public void recycle() {
		if (mDefaultFolderIcon != null) {
			mDefaultFolderIcon.recycle();
			mDefaultFolderIcon = null;
		}

		if (mFavoriteFolderIcon != null) {
			mFavoriteFolderIcon.recycle();
			mFavoriteFolderIcon = null;
		}
		if (mEmptyFolderIcon != null) {
			mEmptyFolderIcon.recycle();
			mEmptyFolderIcon = null;
		}
		if (mEmptyFavoriteFolderIcon != null) {
			mEmptyFavoriteFolderIcon.recycle();
			mEmptyFavoriteFolderIcon = null;
		}
		
		for (WeakReference<View> ref : mRecycleList) {
			RecycleUtils.recursiveRecycle(ref.get());
		}
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		GridViewHolder viewHolder;
		
		// Inflation and child lookups happen once per cell; reused cells get the holder back from
		// the tag.
		if (v == null) {
			v = inflater.inflate(layout, parent,false);
			
			viewHolder = new GridViewHolder();
			viewHolder.identyView = (ImageView) v.findViewById(R.id.type_griditem);
			viewHolder.nameView = (TextView) v.findViewById(R.id.name_griditem);
			viewHolder.wrapperView = v.findViewById(R.id.list_item_wrapper);
			viewHolder.thumbnailView = (ImageView) v.findViewById(R.id.type_thumbnail);
			
			v.setTag(viewHolder);

		} else {
			
			viewHolder = (GridViewHolder) v.getTag();
			
		}
		
		FileItem item = getItem(position);
		
		if (item != null) {

			if (item.isDirectory()) {
				viewHolder.thumbnailView.setVisibility(View.INVISIBLE);  // folder has none thumbnail.
				viewHolder.identyView.setVisibility(View.VISIBLE);
				setFolderIcon(viewHolder, item);
			} else {
				
				mActivity.setFileIcon(viewHolder.identyView, viewHolder.thumbnailView, item, position);
				
			}

			viewHolder.nameView.setText(checkFileExt(item));
			
			// Highlight colour applies when the item is newly created, was pasted by name, or is
			// in the activity's zip list.
			if (mActivity instanceof MainView) {
				
				if((item.isNewlyCreated()) ||
					   (mActivity.getGlobal().getCopyManager().getPastedList().contains(item.getFileName())) ||
					   ((MainView) mActivity).getZipList().contains(item)){
					
					viewHolder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.text_new_selector));
				} else {
					viewHolder.nameView.setTextColor(mActivity.getResources().getColorStateList(R.drawable.list_text_1stline_selector));
				}
				
				setWrapperView(viewHolder.wrapperView, item);
			} else if (mActivity instanceof FileChooser) {
				viewHolder.wrapperView.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.wrapperView.setVisibility(View.INVISIBLE);
			}
			
			// A reference is added on every bind, including rebinding a reused cell.
			mRecycleList.add(new WeakReference<View>(v));
			
		}

		return v;
	}

	/**
	 * FileChooser and MTP folders choose only empty versus normal; other local folders also pick a
	 * favourite variant. isEmptyDir is filled in by the attribute worker, so a folder's icon can
	 * change after its count finishes.
	 */
	private void setFolderIcon(GridViewHolder viewHolder, FileItem item) {
		
		if (item.isDirectory()) {
            
			if (item.getFile() != null) {
                
				if (mActivity instanceof FileChooser) {
                   
					if (item.isEmptyDir()) {
						viewHolder.identyView.setImageBitmap(mEmptyFolderIcon);
					} else {
						viewHolder.identyView.setImageBitmap(mDefaultFolderIcon);
					}
					
				} else {
                          
					if (item.isEmptyDir()) {
                           
						if(item.isFavoritesDir()){
							viewHolder.identyView.setImageBitmap(mEmptyFavoriteFolderIcon);
						}else{
							viewHolder.identyView.setImageBitmap(mEmptyFolderIcon);
						}
						
					} else {
						if(item.isFavoritesDir()){
							viewHolder.identyView.setImageBitmap(mFavoriteFolderIcon);
						}else{
							viewHolder.identyView.setImageBitmap(mDefaultFolderIcon);
						}
						
					}
					
				}
			} else if (item.getMtpObjInfo() != null) {
                    if(item.isEmptyDir()){
                         viewHolder.identyView.setImageBitmap(mEmptyFolderIcon);
                     }else{
                         viewHolder.identyView.setImageBitmap(mDefaultFolderIcon); 
                     }
			}
			
		}

	} 
}
