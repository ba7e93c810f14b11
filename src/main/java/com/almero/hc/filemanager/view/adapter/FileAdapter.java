/*
 * A base list adapter that holds the items, the row layout id, an inflater and the application
 * Global, and leaves getView to subclasses. It offers two row-binding helpers. One builds display
 * names that drop the extension when the extension setting is off. The other shows an overlay view
 * only for items in the copy manager's pending cut list.
 */
package com.almero.hc.filemanager.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.zip.ZipItem;

import java.util.List;

public abstract class FileAdapter<T> extends BaseAdapter {

	protected final int layout;
	protected final Context context;
	protected final LayoutInflater inflater;
	protected List<T> list;
	protected final Global mGlobal;
	
	public FileAdapter(Context context, int layout, List<T> list) {
        
		this.context		= context;
		this.inflater		= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list			= list;
        this.layout			= layout;
        // The cast requires the application object to be a Global, or construction throws
        // ClassCastException.
        this.mGlobal 		= (Global)context.getApplicationContext();
	}

	public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return (T)list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Only swaps the reference; it does not call notifyDataSetChanged.
     */
    public void setList(List<T> list) {
    	this.list = list;
    }
	
	/**
	 * Strips from the last dot when the extension setting is off and the item is not a folder.
	 * "a.b.jpg" becomes "a.b"; a name with no dot is kept whole.
	 */
	protected String checkFileExt(FileItem item) {
		
		String name = item.getFileName();
		int rposTemp = name.lastIndexOf(".");

		if (item.isDirectory() || rposTemp == -1 || mGlobal.getSettingDB().getProperty_FileExtensionValue()) {
			; // none
		} else {
			name = name.substring(0, rposTemp );
		}
		
		// case of file was removed at filebrowser while running.
		if (item.getFile() != null && !item.getFile().exists() && rposTemp != -1 ) {
			if (!mGlobal.getSettingDB().getProperty_FileExtensionValue()) {
				name = name.substring(0, rposTemp	);
			}
		}
		
		return name;
	}
	
	protected String checkFileExt(ZipItem item) {
		
		String name = item.getItemName();
		int rposTemp = name.lastIndexOf(".");

		if (item.isDirectory() || rposTemp == -1 || 
				mGlobal.getSettingDB().getProperty_FileExtensionValue()) { // extent off
			; // none
		} else {
			name = name.substring(0, rposTemp );
		}
		
		return name;
	}
	
	/**
	 * In MTP mode an entry matches the path stack plus "/" plus the name; otherwise it matches the
	 * file's absolute path. The first match shows the overlay and returns. Any non-match, an empty
	 * list or no cut mode leaves it invisible.
	 */
	protected void setWrapperView(View wrapperView, FileItem item) {

		if ((wrapperView != null) && (item != null)) {

			if (mGlobal.getCopyManager().isCut()) {
				List<String> cutList = mGlobal.getCopyManager().getCutList();
				if (cutList.size() > 0) {
					if(item.getMtpObjInfo() != null && (mGlobal.getMtpManager().getMtpModeSelected())) {
					  for (String cutItem : cutList) {
						if (cutItem.equals(mGlobal.getMtpManager().getPathStack()
								+ "/" + item.getFileName())) {

						  wrapperView.setVisibility(View.VISIBLE);
						  return;
						} else {
						  wrapperView.setVisibility(View.INVISIBLE);
						}
					}
					} else if((item.getFile() != null) && (!mGlobal.getMtpManager().getMtpModeSelected())) {
					   for (String cutItem : cutList) {
						   if (cutItem.equals(item.getFile().getAbsolutePath())) {
							   wrapperView.setVisibility(View.VISIBLE);
							   return;
						   } else {
							   wrapperView.setVisibility(View.INVISIBLE);
						   }
					   } 
					} else {
						wrapperView.setVisibility(View.INVISIBLE);
					}
				} else {
					wrapperView.setVisibility(View.INVISIBLE);
				}
			} else {
				wrapperView.setVisibility(View.INVISIBLE);
			}
		}
		
	} 

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
}
