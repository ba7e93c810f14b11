/*
 * Runs file searches on a background AsyncSearchTask and feeds the results to a list the caller
 * owns. search and research flag any running task as cancelled and start a new one, whose
 * background work hands the query to SearchFilter. SearchFilter either scans storage directories
 * or matches names within a given collection list. Each progress publish copies the results so far
 * into mSearchList and posts message 0 to the update handler; completion hides the progress layout
 * and may show a result-count toast. The filter setters here only forward state to SearchFilter,
 * which the next search reads.
 */
package com.almero.hc.filemanager.search.engine;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.search.view.ExtManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchHandler {
	/**
	 * Holds the last query started; an unforced search for the same text returns without doing
	 * anything.
	 */
	private String mQueryText = new String();
	private AsyncSearchTask mAsyncSearchTask;
	
	private List<FileItem> mSearchList;
	private List<FileItem> mCollectionFileList;
	private SearchFilter mSearchFilter;
	private Toast mSearchResultToast;
	private LinearLayout mProgCircle;
	private Handler mListUpdateHandler;
	private Activity mSearchActivity;
	private Global mGlobal;

	public SearchHandler(Global global, Activity activity, List<FileItem> collectionFileList, List<FileItem> searchList, Handler listUpdateHandler, ExtManager extLoader) {
		mGlobal = global;
		mSearchActivity = activity;
		mSearchList = searchList;
		mCollectionFileList = collectionFileList;
		mListUpdateHandler = listUpdateHandler;
		mSearchFilter = new SearchFilter(extLoader, global);
		
		mProgCircle = (LinearLayout) mSearchActivity.findViewById(R.id.searching_prog_layout);
		mProgCircle.setVisibility(View.GONE);
		mSearchResultToast = Toast.makeText(activity, R.string.n_found, Toast.LENGTH_SHORT);
	}
	
	public void search(String query, boolean noToast, boolean isForce) {
		if (isForce == false && mQueryText.equals(query)) {
			return;
		}
		// Cancelling only sets a flag, so the old scan keeps running. Its progress updates and
		// completion then leave the shared list and handler alone.
		if (mAsyncSearchTask != null) {
			mAsyncSearchTask.mIsCancel = true;
			mAsyncSearchTask = null;
		}
		mQueryText = query;
		
		mAsyncSearchTask = new AsyncSearchTask(noToast);
		mAsyncSearchTask.execute(mQueryText);
	}
	
	/**
	 * Reruns the stored query without the equality check, for use after filter settings change.
	 */
	public void research(boolean noToast) {
		if (mAsyncSearchTask != null) {
			mAsyncSearchTask.mIsCancel = true;
			mAsyncSearchTask = null;
		}
		
		mAsyncSearchTask = new AsyncSearchTask(noToast);
		mAsyncSearchTask.execute(mQueryText);
	}
	
	public class AsyncSearchTask extends AsyncTask<String, Void, Void> {
		/**
		 * Synchronized because the worker thread adds results while the UI thread copies them in
		 * onProgressUpdate.
		 */
		private final List<FileItem> mSearchedFileList = Collections.synchronizedList(new ArrayList<FileItem>());
		/**
		 * Lets SearchFilter trigger this task's protected publishProgress from its recursive scan.
		 */
		private final PublishProgress mPublishProgress = new PublishProgress(this);
		
		public boolean mIsCancel;		
		public boolean mNoToast;
		
		public AsyncSearchTask(boolean noToast) {
			mNoToast = noToast;
		}
		
		protected void onPreExecute() {
			if (mProgCircle != null) {
				mProgCircle.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... param) {
			final String query = param[0];

			// Posts a progress update at the start, before any result is found.
			mPublishProgress.doPublishProgress();
			
			mSearchedFileList.clear();
			// With no collection list, SearchFilter walks the storage roots; otherwise it only
			// matches file names within the collection.
			if (mCollectionFileList == null) {
				mSearchFilter.filtering(mPublishProgress, mSearchedFileList, query);
			} else {
				mSearchFilter.filtering(mPublishProgress, mCollectionFileList, mSearchedFileList, query);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// Each update replaces the whole visible list with a snapshot of the results so far.
			if (mListUpdateHandler != null && mIsCancel == false) {
				if (mSearchList != null) {
					mSearchList.clear();
					mSearchList.addAll(mSearchedFileList);
				}
				mListUpdateHandler.sendEmptyMessage(0);				
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task leaves the progress layout as it is, because the newer task shows
			// and hides it.
			if (mIsCancel) {
				return;
			}
			if (mProgCircle != null) {
				mProgCircle.setVisibility(View.GONE);
			}
			
			if (mSearchList != null) {
				mSearchList.clear();
				mSearchList.addAll(mSearchedFileList);
			}

			// R.string.n_found is used as a format string filled with the result count; no toast
			// is shown for zero results.
			if (mSearchList != null && mSearchList.size() > 0 && mNoToast == false) {
				mSearchResultToast.setText(String.format(mSearchActivity.getString(R.string.n_found), mSearchList.size()));
				mSearchResultToast.show();		
			}
			
			if (mListUpdateHandler != null && mIsCancel == false) mListUpdateHandler.sendEmptyMessage(0);
			super.onPostExecute(result);
		}

		class PublishProgress {
			private final AsyncSearchTask mSearchAsyncTask;
			PublishProgress(AsyncSearchTask searchAsyncTask) {
				mSearchAsyncTask = searchAsyncTask;
			}
			
			public void doPublishProgress() {
				mSearchAsyncTask.publishProgress();
			}
		}
	}

	/**
	 * Choosing a plain filter clears any custom extension, spinner and recursion options.
	 */
	public void changeFilter(int filterValue) {
		mSearchFilter.setFilterValue(filterValue);
		mSearchFilter.resetCustomOption();
	}
	
	public void changeCustomFilter(String filterType, int spinner, boolean isRecursive) {
		mSearchFilter.setFilterValue(SearchFilter.Filter.CUSTOM);
		mSearchFilter.setCustomFilterOption(filterType, spinner, isRecursive);
	}
	
	public String getSearchFilterFileType() {
		return mSearchFilter.getFileType();
	}

	public void setColletionMode(int collection) {
		mSearchFilter.setColletionMode(collection);
	}
	
	/**
	 * When a path is set, SearchFilter searches that folder in place of the storage roots.
	 */
	public void setSearchDirPath(String path) {
		mSearchFilter.setFolderPath(path);
	}
	
	/**
	 * When set, the next filtering call skips the search once and clears the flag.
	 */
	public void setIgnoreFirstSearch(boolean ignore) {
		mSearchFilter.setIgnoreFirstSearch(ignore);
	}
}
