/*
 * ArrayAdapter that writes each item's text into a TextView inflated from one layout, for both
 * list rows and drop-down rows. It attaches the optional touch listener to newly inflated
 * drop-down rows. Each view it returns is kept by weak reference, so recycle() can hand every view
 * it still holds to RecycleUtils.recursiveRecycle.
 */
package com.almero.hc.filemanager.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.almero.hc.filemanager.RecycleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomAdapter<T> extends ArrayAdapter<T> {
	private LayoutInflater mInflater;
	/**
	 * Gains one entry per getView or getDropDownView call, reused views included, so one view can
	 * appear many times; weak references do not keep views alive.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>(); 
	private int mResource;
	private int mDropDownResource;
	private View.OnTouchListener mOnTouchListener;


	public CustomAdapter(Context context, int textViewResourceId,
			ArrayList<T> objects) {
		super(context, textViewResourceId, objects);
		// List rows and drop-down rows use the same layout resource.
		mDropDownResource = mResource = textViewResourceId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public CustomAdapter(Context context, int textViewResourceId,
			T[] objects) {
		// Arrays.asList gives a fixed-size list backed by the array, so add or remove on this
		// adapter throws UnsupportedOperationException.
		super(context, textViewResourceId, Arrays.asList(objects));
		mDropDownResource = mResource = textViewResourceId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	
	public void recycle() {
		for (WeakReference<View> ref : mRecycleList) {
			RecycleUtils.recursiveRecycle(ref.get());
		}
	}
	
	public View getView(int position, View convertView,
			ViewGroup parent) {
		View ret = createViewFromResource(position, convertView, parent, mResource, false);
		mRecycleList.add(new WeakReference<View>(ret));
		return ret;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View ret = createViewFromResource(position, convertView, parent, mDropDownResource, true);
		mRecycleList.add(new WeakReference<View>(ret));
		return ret;
	}
	
	public void setOnDropDownPopupTouchListener(View.OnTouchListener listener) {
		mOnTouchListener = listener;
	}	
	
	private View createViewFromResource(int position, View convertView, ViewGroup parent,
			int resource, boolean dropDown) {
		View view;
		TextView text;

		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
			// The listener is attached only when a row is inflated, so a reused convertView keeps
			// whatever listener it already had.
			if (dropDown && mOnTouchListener != null) {
				view.setOnTouchListener(mOnTouchListener);
			}
		} else {
			view = convertView;
		}

		// The layout's root must be a TextView, or this cast throws ClassCastException.
		text = (TextView) view;

		T item = getItem(position);
		// A CharSequence is set as is, keeping any styling spans, while other items are shown
		// through toString().
		if (item instanceof CharSequence) {
			text.setText((CharSequence)item);
		} else {
			text.setText(item.toString());
		}

		return view;
	}

}
