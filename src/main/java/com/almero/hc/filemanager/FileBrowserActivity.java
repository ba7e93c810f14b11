/*
 * Base activity for a file browser that shows FileItem rows in either a list or a grid, with
 * subclasses supplying the adapters. Binding a row calls setFileIcon or setFileIconList, which set
 * a type icon and then use a cached thumbnail or start a ThumbnailCreator that is handed mHandle
 * and the row position. mHandle refreshes the active adapter only when that position is on screen
 * and no fling is in progress. The scroll listener tracks the fling state and the first visible
 * index, and posts one refresh message when scrolling stops so thumbnails that arrived mid-fling
 * appear. The same class also adjusts selection-driven menu items and opens a file with a viewer
 * chosen by its extension.
 */
package com.almero.hc.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.mtp.MtpObjectInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.Utils;
import com.almero.hc.filemanager.view.CustomListView;
import com.almero.hc.filemanager.view.adapter.GridAdapter;
import com.almero.hc.filemanager.view.adapter.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
@Class Name : FileBrowser and it's base Activity
*/
public abstract class FileBrowserActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
    /**
     * The view mode starts as GRID_MODE. getView and getFirstVisiblePosition treat any value other
     * than LIST_MODE as the grid.
     */
    public static final int LIST_MODE = 1;
    public static final int GRID_MODE = 0;
    /**
     * Request code that runFile passes to startActivityForResult when it opens a zip in
     * ZipFileView.
     */
    public static final int ZIPFILEVIEW_ACTIVITY = 1;
    private int mViewMode = GRID_MODE;

	protected List<FileItem> mFileList;
	/**
	 * Current selection read by setShareMenuItem and setMenuFovorite. setShareMenuItem calls
	 * getFile() on each item, so every item needs a file.
	 */
	protected List<FileItem> mSelectedList;
	protected GridAdapter mGridAdapter;
	protected ListAdapter mListAdapter;

	protected Global mGlobal;
	protected OptionMenuActor mMenuActor;
	protected CustomListView mListview;
	protected GridView mGridview;
	/**
	 * Built once in onCreate and reused by every runFile path that finds no activity able to open
	 * the file.
	 */
	protected Toast mNoApplicationToast;

	/**
	 * True only while a fling is in progress. During that time mHandle skips adapter refreshes,
	 * and the switch back to idle posts a catch-up refresh.
	 */
	protected boolean mIsScrolling = false;
	protected int	mFirstVisibleItemIndex = 0;
	protected int	mVisibleItemCount = 0;

	protected abstract void setListAdapter();
	protected abstract void setGridAdapter();

	// Refreshes the visible adapter when a thumbnail for a visible position is ready
	final Handler mHandle = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if(msg != null) {
			// arg1 is the adapter position. Example: visible range 10 to 25 refreshes for position
			// 12 and ignores position 30. If the view for the mode is null, both bounds stay 0, so
			// only position 0 refreshes.
			final int position = msg.arg1;

			int firstVisibile = 0;
			int lastVisible = 0;

			if(mViewMode == LIST_MODE && mListview != null) {
				firstVisibile = mListview.getFirstVisiblePosition();
				lastVisible = mListview.getLastVisiblePosition();
			}
			else if(mViewMode == GRID_MODE && mGridview != null) {
				firstVisibile = mGridview.getFirstVisiblePosition();
				lastVisible = mGridview.getLastVisiblePosition();
			}
			
			// The whole active adapter is notified, not just one row, which rebinds every visible
			// row.
			if(firstVisibile <= position && position <= lastVisible) {
				if(mViewMode == LIST_MODE) {
					if(!mIsScrolling) {
						if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
					}
				}
				else if(mViewMode == GRID_MODE) {
					if(!mIsScrolling) {
							if (mGridAdapter != null) mGridAdapter.notifyDataSetChanged();
					}
				}
				}
			}

			return true;
		}
	});

	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling blocks refreshes. A finger-driven scroll (SCROLL_STATE_TOUCH_SCROLL)
			// clears the flag, so thumbnails still show while the user drags.
			if(scrollState == SCROLL_STATE_FLING) {
				mIsScrolling = true;
			}
			else {
			    mIsScrolling = false;

				if(scrollState == SCROLL_STATE_IDLE) {
				    // The message carries the stored first visible index, which normally lies
				    // inside the visible range. The handler therefore redraws the rows whose
				    // thumbnails finished during the fling.
				    mHandle.post(new Runnable() {
						public void run() {
							Message msg = mHandle.obtainMessage();
							msg.arg1 = mFirstVisibleItemIndex;
							msg.sendToTarget();
						}
					});
				}
			}
		Log.d("FileManager", "scroll state = " + Integer.toString(scrollState));
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Kept current on every scroll so the idle refresh above has a visible position to
			// send.
			mFirstVisibleItemIndex = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// The cast requires the application class to be Global.
		mGlobal = (Global) getApplicationContext();
		mFileList = new ArrayList<FileItem>();
		mSelectedList = new ArrayList<FileItem>();

		mNoApplicationToast = Toast.makeText(this, R.string.no_available_file, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onDestroy() {
		// The adapters are recycled and nulled before super.onDestroy. Thumbnail messages that
		// arrive later then find null adapters and skip the refresh.
		if(mGlobal != null){
			mGlobal = null;
		}
		
		if (mListAdapter != null) {
			mListAdapter.recycle();
			mListAdapter = null;
		}
		if (mGridAdapter != null) {
		    mGridAdapter.recycle();
		    mGridAdapter = null;
		}

		super.onDestroy();
	}

	protected void setViewMode(int viewMode) {
		mViewMode = viewMode;
	}

	protected int getViewMode() {
		return mViewMode;
	}

	protected AbsListView getView() {
		// Can return null when the view for the current mode has not been assigned.
		return (mViewMode == LIST_MODE) ? (AbsListView)mListview : (AbsListView)mGridview;
	}
	
	public Global getGlobal(){
	    return mGlobal;
	}
	
	public int getFirstVisiblePosition() {
		// Returns 0 when no view exists for the current mode.
		return (mViewMode == LIST_MODE && mListview != null) ? mListview.getFirstVisiblePosition() : (mViewMode == GRID_MODE && mGridview != null) ? mGridview.getFirstVisiblePosition() : 0;
	}

	/**
	 * Grid variant. The thumbnail overlay is hidden first because cells are reused, so a recycled
	 * cell never keeps a previous item's image.
	 */
	public void setFileIcon(ImageView img, ImageView thumbnail, FileItem item, int position) {
 		File file = null;
		thumbnail.setVisibility(View.INVISIBLE);
		file = item.getFile();
		MtpObjectInfo mtpObjInfo = item.getMtpObjInfo();
		String sub_ext = item.getExt();
		img.setImageBitmap(getGlobal().getFileIconBitmap(sub_ext, item));

		// A thumbnail is tried only for these extensions, and only if the item is a non-empty
		// local file or an MTP object with a positive thumb size. Example: an empty "a.JPG" keeps
		// just the type icon and starts no thread.
		if((sub_ext.equalsIgnoreCase("png") || sub_ext.equalsIgnoreCase("jpg") 
						|| sub_ext.equalsIgnoreCase("jpeg") || sub_ext.equalsIgnoreCase("gif") 
						|| sub_ext.equalsIgnoreCase("bmp") || sub_ext.equalsIgnoreCase("dhf") || sub_ext.equalsIgnoreCase("icf")  
						|| sub_ext.equalsIgnoreCase("apk")) && 
					((file != null && file.length() != 0) || (mtpObjInfo != null && item.getThumbSize() > 0)) ) {

			String key = Utils.makeChcheKey(item);
		 	Bitmap thumb = mGlobal.getCacheanager().getBitmapFromMemCache(key);
		 	
			// On a cache miss, the creator is given mHandle and this position. The handler's
			// adapter refresh rebinds the row, and this method then runs again and checks the
			// cache.
			if(thumb == null){// THREADING!!
				ThumbnailCreator ti = new ThumbnailCreator(mGlobal, item, mHandle, position);
				ti.startThread();
			}
			else {
				// An apk's cached bitmap replaces the main icon. An image shows a "frame" icon
				// with the bitmap in the overlay on top.
				if(sub_ext.equalsIgnoreCase("apk")) {
					img.setImageBitmap(thumb);
				} else {
					img.setImageBitmap(getGlobal().getFileIconBitmap("frame", item));
					thumbnail.setVisibility(View.VISIBLE);
					thumbnail.setImageBitmap(thumb);
				}
			}
		}
	}

	/**
	 * List variant: there is no overlay, so a cached bitmap replaces the type icon for every
	 * thumbnail type.
	 */
	public void setFileIconList(ImageView img, FileItem item, int position) {
		File file = null;
		MtpObjectInfo mtpObjInfo = null;
		String sub_ext = item.getExt();
		file = item.getFile();
		mtpObjInfo = item.getMtpObjInfo();

		img.setImageBitmap(getGlobal().getFileIconBitmap(sub_ext, item));
		if((sub_ext.equalsIgnoreCase("png") || sub_ext.equalsIgnoreCase("jpg") 
			|| sub_ext.equalsIgnoreCase("jpeg") || sub_ext.equalsIgnoreCase("gif") 
			|| sub_ext.equalsIgnoreCase("bmp") || sub_ext.equalsIgnoreCase("dhf") || sub_ext.equalsIgnoreCase("icf")  
			|| sub_ext.equalsIgnoreCase("apk")) && 
			((file != null && file.length() != 0) || (mtpObjInfo != null && item.getThumbSize() > 0)) ){
			
			String key = Utils.makeChcheKey(item);
			Bitmap thumb = mGlobal.getCacheanager().getBitmapFromMemCache(key);

			if(thumb == null){// THREADING!!
				ThumbnailCreator ti = new ThumbnailCreator(mGlobal, item, mHandle, position);
				ti.startThread();
			}
			else {
				img.setImageBitmap(thumb);
			}
		}
	}
	
	/**
	 * Share is hidden first, and stays hidden in MTP mode or on an empty selection. It is shown
	 * when no selected item is a directory, or when the only selected item is a non-hidden
	 * directory with at least one regular file directly inside. Example: {a.txt, Photos/} stays
	 * hidden.
	 */
	protected void setShareMenuItem(ActionMode actionMode){
		if(actionMode.getMenu().findItem(R.id.share) != null){
			actionMode.getMenu().findItem(R.id.share).setVisible(false);
			
			if(mGlobal.getMtpManager().getMtpModeSelected()){
				return;
			}
			
			if(mSelectedList.size() > 0){
				boolean bNotShareOption = false;

				for(int i=0; i<mSelectedList.size(); i++){
					if(mSelectedList.get(i).getFile().isDirectory()){
						bNotShareOption = true;
						break;
					}
				}

				if(!bNotShareOption){
					actionMode.getMenu().findItem(R.id.share).setVisible(true);
				}
			}
			
			if( (mSelectedList.size() == 1) && 
					mSelectedList.get(0).getFile().isDirectory() && !mSelectedList.get(0).getFile().isHidden()){
				boolean  bExistFile = false; 
				// listFiles returns null on an I/O error, which is treated the same as a folder
				// with no files.
				File filelist[] = mSelectedList.get(0).getFile().listFiles();
				if(filelist != null){
					for(int i = 0;i < filelist.length;i++){
						if(filelist[i].isFile()){						
							bExistFile =  true;
							break;
						}
					}
				}
				
				if(bExistFile){
					actionMode.getMenu().findItem(R.id.share).setVisible(true);
				}
			}
		}
	}

    /**
     * Counts items that are both directories and flagged as favorites.
     */
    protected static int favoCount(List<FileItem> list) {
        int folderCnt = 0;
        for (FileItem tmpItem : list) {
            if (tmpItem.isDirectory() && tmpItem.isFavoritesDir()) {
                folderCnt++;
            }
        }
        return folderCnt;
    }

    /**
     * Returns the number of non-favorite directories, or 0 as soon as any item is not a directory,
     * whatever its position. Example: [dirA(fav), dirB] gives 1, and [dirA, file] gives 0.
     */
    protected static int enableFavoCount(List<FileItem> list) {
        int enableFavoFolderCnt = 0;

        for (FileItem tmpItem : list) {
            if(!tmpItem.isDirectory()) {
                enableFavoFolderCnt = 0;
                break;
            } else if (!tmpItem.isFavoritesDir()) {
                enableFavoFolderCnt++;
            }
        }
        return enableFavoFolderCnt;
    }

    /**
     * "Add to favorites" appears only when every selected item is a non-favorite directory.
     * Example: [dirA, dirB(fav)] gives count 1, which differs from size 2, so the item is hidden.
     * An empty selection also hides it.
     */
    protected void setMenuFovorite(MenuItem menuItem) {
        final int enableFavoCnt = enableFavoCount(mSelectedList);

        if(enableFavoCnt > 0) {
            menuItem.setVisible(false);
            
            if (mSelectedList.size() == enableFavoCnt)  {
                menuItem.setVisible(true).setTitle(R.string.add_to_favorites);
            }
        } else {
            menuItem.setVisible(false);
        }
    }
    
    /**
     * Directories are ignored, and a missing file shows a toast. Otherwise a viewer is chosen by
     * extension: webp through a media scan, zip through ZipFileView, psf and dhf with an empty
     * type, and everything else by the item's MIME type.
     */
    protected void runFile(FileItem fileItem) {
		if(!fileItem.isDirectory()) {
			if(!fileItem.exists()) {
				Toast.makeText(this, R.string.no_exist_file, Toast.LENGTH_SHORT).show();
			}
			else {
				Intent intent = new Intent();
				Uri fileUri = Uri.fromFile(fileItem.getFile());
				if (fileItem.getExt().equalsIgnoreCase("webp")){

					// Scan the file first so it can be opened through its media content uri
					new MediaScannerConnection.MediaScannerConnectionClient() {
						private MediaScannerConnection msc = null; {
							msc = new MediaScannerConnection(getApplicationContext(), this); msc.connect();
						}
						public void onMediaScannerConnected() {
							msc.scanFile(fileItem.getFile().getAbsolutePath(), null);
						}
						public void onScanCompleted(String path, Uri uri) {
							Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
							intent.putExtra("SingleItemOnly", false); 
							intent.putExtra("mediaTypes", 1 /* IMAGE */); 
							try {
								startActivity(intent);
							} catch(ActivityNotFoundException e) {
			  					mNoApplicationToast.show();
							}
							// Disconnects only after the start attempt, whether it succeeded or
							// failed.
							msc.disconnect();
						}
					};
				}
				else if(fileItem.getExt().equalsIgnoreCase("zip")) {
					intent = new Intent(this, ZipFileView.class);
					intent.putExtra("zip", fileItem.getFile().getAbsolutePath());
					startActivityForResult(intent, ZIPFILEVIEW_ACTIVITY);
				}
				else if (fileItem.getExt().equalsIgnoreCase("psf") || fileItem.getExt().equalsIgnoreCase("dhf")) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndTypeAndNormalize(fileUri, "");
					try{
						startActivity(intent);
					}catch(ActivityNotFoundException e) {
					mNoApplicationToast.show();
					}
				}
				else {
					String mimeType = fileItem.getMimeType(mGlobal);
					Log.i("Filemanager", fileUri.toString() + ", mimeType=" + mimeType);

					// A null or empty MIME type falls back to a view intent with an empty type.
					if(mimeType != null && mimeType.length() > 0) {
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(fileUri, mimeType);
						try{
							startActivity(intent);
						}catch(ActivityNotFoundException e) {
		  					// When no viewer exists, the menu actor may offer a download. The
		  					// toast appears only if that returns false, and nothing appears when
		  					// mMenuActor is null.
		  					if(mMenuActor != null){
		  						if(!mMenuActor.actionGoToDownloadApp(fileItem))
		  							mNoApplicationToast.show();
		  					}
						}
					}
					else {
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndTypeAndNormalize(fileUri, "");
						try{
							startActivity(intent);
						}catch(ActivityNotFoundException e) {
		  					mNoApplicationToast.show();
						}

					}
				}
			}
		}
    }

}
