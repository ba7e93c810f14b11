/*
 * Builds a share intent for several files, for one file, or for the visible top-level files of one
 * folder, and hands it to an app the user picks. share() rejects empty input, folders inside a
 * multi-selection, files with the DCF, PYV or ODF extension and more than 800 files, then sets the
 * action, the MIME type and the read-permission flag. onCreateChooseMemu finds the matching
 * activities, shows a sorted picker dialog when there are several, or starts the only one
 * directly. Static fields carry the pending share across share(), the dialog callbacks and
 * startResolvedActivity, so a second call to share() overwrites the state of one still pending.
 * mediaShare swaps file Uris for media-store content Uris when the chosen package equals
 * YOUTUBE_PACKAGE_NAME.
 */
package com.almero.hc.filemanager.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.drm.DrmManagerClient;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.almero.hc.filemanager.OptionMenuActor;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.search.engine.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileShare {
	private static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
	/**
	 * Upper bound on the number of files in one share, checked for a multi-selection and for a
	 * folder's contents; 801 files are rejected with a toast.
	 */
	public static final int MAX_FILE_COUNT_TO_SHARE = 800;
    /**
     * Set by share() and nulled after its first complete() call, so each share reports at most
     * once.
     */
    private static OptionMenuActor.CompleteTaskListener mCompleteListener; 	
    
	/**
	 * Set only when more than one target app exists, and reset to null when the dialog is
	 * dismissed.
	 */
	public static Dialog mSharePopup = null;	
	/**
	 * Context of the share in progress; null means none is pending, and onCreateChooseMemu and
	 * startResolvedActivity then do nothing.
	 */
	private static Context mContext = null;
	private static List<FileItem> mFileList = new ArrayList<FileItem>();		// 공유할 파일 목록을 저장한다. 
	
	/**
	 * Returns true when an app was launched or the picker was shown, and false when the input is
	 * rejected or no app can take it. The files are copied into mFileList, which mediaShare reads
	 * later.
	 */
	public static boolean share(Activity context, List<FileItem> files, DrmManagerClient mDrmClient, OptionMenuActor.CompleteTaskListener completeListener) {
		if (files.isEmpty()) {
			return false;
		}

		mCompleteListener = completeListener;
		mFileList.clear();
		mFileList.addAll(files);

		// Two or more files take the multi path; exactly one takes the single path, since an empty
		// list has already returned.
		if (mFileList.size() != 1) {
			// multi-share.
			
			for (int i=0; i < mFileList.size(); i++) {
				// A folder is not allowed in a multi-selection: the whole share is refused, with
				// no toast.
				if (mFileList.get(i).isDirectory()) {
					return false;
				}
				// The extension check ignores case, so "clip.dcf" is rejected just like
				// "clip.DCF".
				if (mFileList.get(i).getExt().equalsIgnoreCase("DCF")
						|| mFileList.get(i).getExt().equalsIgnoreCase("PYV")
						|| mFileList.get(i).getExt().equalsIgnoreCase("ODF")) {
					Toast.makeText(context, R.string.drm_protected, 0).show();
					return false;
				}
			}
			// Check File Count 
			if (mFileList.size() > MAX_FILE_COUNT_TO_SHARE) {									
				Toast.makeText(context, R.string.exceed_max_count , 0).show(); 
				return false;
			}									
			// Create intent for multi files
			mContext = context;
			Intent intentSendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intentSendMultiple.setType(getMimeType(mFileList));
			intentSendMultiple.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The Uri list is added as EXTRA_STREAM inside onCreateChooseMemu, after the app
			// query, not here.
			return onCreateChooseMemu(intentSendMultiple, mContext.getResources().getString(R.string.share), makeUrlList(mFileList));
		} else {
			// a-single-share.
			FileItem tmp = mFileList.get(0);
			
			if(tmp.getExt().equalsIgnoreCase("DCF")
					|| tmp.getExt().equalsIgnoreCase("PYV")
					|| tmp.getExt().equalsIgnoreCase("ODF")){
				Toast.makeText(context, R.string.drm_protected, 0).show();
				return false;
			}
			
			if (tmp.isDirectory()) {
				// Only the folder's direct, non-hidden files are listed; subfolders and their
				// contents are left out.
				List<FileItem> dirFile = getDirFileList(tmp.getFile().getAbsolutePath());
				// A missing, unreadable, empty or all-hidden folder returns false with no toast.
				if (null != dirFile && dirFile.size() > 0) {
					// Check File Count
					if (dirFile.size() > MAX_FILE_COUNT_TO_SHARE) {									
						Toast.makeText(context, R.string.exceed_max_count , 0).show(); 
						return false;
					}	
					for (int i=0; i < dirFile.size(); i++) {
						if (dirFile.get(i).getExt().equalsIgnoreCase("DCF")
								|| dirFile.get(i).getExt().equalsIgnoreCase("PYV")
								|| dirFile.get(i).getExt().equalsIgnoreCase("ODF")) {
							Toast.makeText(context, R.string.drm_protected, 0).show();
							return false;
						}
					}
					// 폴더 바로 아래의 모든 파일들을 공유한다. 
					Intent intentSendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE);
					mContext = context;
					intentSendMultiple.setType("*/*");
					intentSendMultiple.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					return onCreateChooseMemu(intentSendMultiple, mContext.getResources().getString(R.string.share), makeUrlList(dirFile));
				} else {
					return false;
				}
			} else {
				// 단일파일 공유 
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				mContext = context;
				intent.setType(getMimeType(tmp));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The single file travels as a file: Uri; the null list passed below keeps
				// onCreateChooseMemu from replacing this extra.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp.getFile()));
				return onCreateChooseMemu(intent, mContext.getResources().getString(R.string.share), null);
			}
		}	
	}
	
	/**
	 * Returns an unmodifiable list, which is empty when the path is missing or unreadable or when
	 * listFiles returns null.
	 */
	private static List<FileItem> getDirFileList(String mCurrentPath){
		File dir = new File(mCurrentPath);
		List<FileItem> cf = new ArrayList<FileItem>();
		if(dir.exists() && dir.canRead()){
			File[] fList = dir.listFiles();
			if(!(fList==null)){
				for(File file : fList){		
					if(!file.isHidden()){	
						FileItem fi = new FileItem(file);
						if(!file.isDirectory()){
							cf.add(fi);
						}
					}
				}
			}
		}
		return Collections.unmodifiableList(cf);
	}
	
	
	/**
	 * Builds one file: Uri per item, in input order, for EXTRA_STREAM.
	 */
	private static ArrayList<Uri> makeUrlList(List<FileItem> fileArray) {		
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for (int i = 0; i < fileArray.size(); i++) {			
			FileItem temp = fileArray.get(i);
			imageUris.add(Uri.fromFile(temp.getFile()));
		}
		return imageUris;
	}	
	private static ArrayList<Uri> makeVideoMediaUri(List<FileItem> fileArray) {		
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for (int i = 0; i < fileArray.size(); i++) {			
			Cursor c = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Video.Media._ID}, 
					MediaStore.Video.Media.DATA + "=? ", 
					new String[] {fileArray.get(i).getFile().getAbsolutePath()}, 
					null); 
			if (c != null && c.moveToFirst()) {
				int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri uri = Uri.parse("content://media/external/video/media");
				uri = Uri.withAppendedPath(uri, ""+id); 
				imageUris.add(uri);
				c.close();
			} else {
				imageUris.add(Uri.fromFile(fileArray.get(i).getFile()));
				if (c != null)
					c.close(); 
			}
		}
		return imageUris;
	}	
	
	/**
	 * 주어진 단일파일의 MIME Type값을 반환한다.
	 * @param file 대상파일.
	 * @return MIME Type string value.
	 */
	private static String getMimeType(FileItem file) {
		// Asks FileItem first; if that gives nothing, the extension is used, so "xyz" becomes
		// "application/xyz".
		String mimeType = file.getMimeType(mContext);		
		if (mimeType == null || mimeType.length() == 0) {
			mimeType = "application/" + file.getExt();
		}		
		return mimeType;
	}
	
	/**
	 * 주어진 리스트의 MIME Type값을 반환한다.
	 * @param array 대상파일 리스트.
	 * @return MIME Type string value.
	 */
	private static String getMimeType(List<FileItem> array) {
		int imageCount = 0;
		int videoCount = 0;
		int audioCount = 0;
		int etcCount = 0;
		int count = array.size();
		for(int i = 0; i < count; i++) {
			FileItem file = array.get(i); 
			if (file.isImageFile()) {
				imageCount++;
			} else if (file.isVideoFile()) {
				videoCount++;
			} else if (file.isMusicFile()) {
				audioCount++;
			} else {
				etcCount++;
			}			
		}		
		return (count == imageCount) ? "image/*" : (count == videoCount) ? "video/*" : (count == audioCount) ? "audio/*" : "*/*";
	}
	
	/**
	 * 공유 메뉴의 리스트를 작성한다. 
	 * @param intent 공유메뉴를 구성하는 인텐트
	 * @param title  Dialog의 제목 
	 * @return false when no app takes the share
	 */
    private static boolean onCreateChooseMemu(Intent intent, String title, ArrayList<Uri> selectedFileArray) {
		if(mContext==null) {
			return false;
		}

		PackageManager pm = mContext.getPackageManager();
		// The query uses the intent without EXTRA_STREAM, while resolvedIntent is the copy that
		// carries the Uris and is the one launched.
		final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

		final Intent resolvedIntent = new Intent(intent);
		if (selectedFileArray != null) {
			resolvedIntent.putExtra(Intent.EXTRA_STREAM, selectedFileArray);				
		}

		String type = intent.getType();
		// For text/plain, the list's contents are replaced by the activities that accept
		// ACTION_SEND of binary/raw; the dialog callback reads this same list object.
		if (type != null && type.equals("text/plain")) {
			// get all activities which can share a file included a text.
			Intent temp = new Intent(Intent.ACTION_SEND);
			temp.setType("binary/raw");
			temp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			List<ResolveInfo> newlist = pm.queryIntentActivities(temp, 0);
			list.clear();
			list.addAll(newlist);
		}	

		if (list.size() <= 0) {
			Toast.makeText(mContext, R.string.no_share_app, Toast.LENGTH_SHORT).show();
			mContext = null;
			return false;
		}
		
		if (list.size() > 1) { // more than one item.
			final ResolveInfo.DisplayNameComparator comparator = new ResolveInfo.DisplayNameComparator(pm);
			// Sorting by display label keeps the dialog's row index equal to the position in list,
			// which onClick relies on.
			Collections.sort(list, comparator);

			CharSequence[] items = new CharSequence[list.size()];
			Drawable itemsDrawble[] = new Drawable[list.size()];
			for (int i = 0; i < list.size(); i++) {
				final ResolveInfo info = list.get(i);
				items[i] = info.loadLabel(pm).subSequence(0, info.loadLabel(pm).length());
				itemsDrawble[i] = info.loadIcon(pm);
			}
			FileSharedListAdapter adapter = new FileSharedListAdapter(mContext, items, itemsDrawble);
			mSharePopup = new AlertDialog.Builder(mContext)
					.setTitle(title)
					.setAdapter(adapter,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {	
							// Reports success before launching, and nulling the listener stops
							// onDismiss, which also runs when the dialog closes after a click,
							// from reporting false.
							if (mCompleteListener != null) {
								// 공유 대상이 선택되면 complete()의 콜백함수를 호출한다.
								mCompleteListener.complete(OptionMenuActor.CompleteTaskListener.TASK_SHARE, null, true);
								mCompleteListener = null;
							}	
							
							String type = resolvedIntent.getType();
							if (type != null && type.equals("text/plain")) {
								final ResolveInfo info = list.get(which);
								if (info.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
									// SmartBeam 에는 binary/raw 타입으로 전달한다. 
									Intent tempIntent = new Intent(resolvedIntent);
									tempIntent.setType("binary/raw");
									startResolvedActivity(tempIntent, list.get(which));						
									return;
								} 
							}
							startResolvedActivity(resolvedIntent, list.get(which));						
						}
					}).create();
			mSharePopup.show();	
			// Runs both after a selection and on cancel, and clears mSharePopup and mContext in
			// either case.
			mSharePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {		
					// 공유 대상을 선택하지 않고 공유팝업이 닫히면 complete()를 false로 호출한다. 
					if (mCompleteListener != null) {
						mCompleteListener.complete(OptionMenuActor.CompleteTaskListener.TASK_SHARE, null, false);
						mCompleteListener = null;
					}
					mSharePopup = null;
					mContext = null;
				}
			});	
			
		} else { // only one item.
			// With a single matching app, no dialog is shown: success is reported and the app is
			// launched at once.
			if (mCompleteListener != null) {
				mCompleteListener.complete(OptionMenuActor.CompleteTaskListener.TASK_SHARE, null, true);
				mCompleteListener = null;
			}
			String mimeType = resolvedIntent.getType();
			if (mimeType != null && mimeType.equals("text/plain")
					&& list.get(0).activityInfo.packageName.equals("com.almero.app.smartbeam")) {
				// SmartBeam 에는 binary/raw 타입으로 전달한다. 
				Intent tempIntent = new Intent(resolvedIntent);
				tempIntent.setType("binary/raw");
				startResolvedActivity(tempIntent, list.get(0));
			} else {
				startResolvedActivity(resolvedIntent, list.get(0));
			}
		}				
		return true;
     }
    
	/**
	 * Media(video)파일을 공유한다.
	 * @param intent 공유메뉴를 구성하는 인텐트
	 * @param info 공유대상 어플
	 * @return 현재 Media공유 어플만 해당됨으로 나머지의 경우에는 False를 리턴한다. 
	 * 공유대상이 Youtube라면 True를 리턴한다. 
	 */    
    private static boolean mediaShare(Intent intent, ResolveInfo info) {      
    	// Returns false and leaves the intent untouched for any other package, so
    	// startResolvedActivity launches it normally.
    	boolean share = false;     
    	if (info.activityInfo.packageName.equals(YOUTUBE_PACKAGE_NAME)) {
    		String action = intent.getAction();
        	// Rebuilds the Uris from mFileList rather than from the intent's extras; for a folder,
        	// the directory is listed again.
        	ArrayList<Uri> fileArray = makeVideoMediaUri(mFileList.get(0).isDirectory()
        			? getDirFileList(mFileList.get(0).getFile().getAbsolutePath()) : mFileList);
			if (action != null) {
	        	if (action.equals(Intent.ACTION_SEND)) {
	        		// For ACTION_SEND, only the first Uri replaces the file: Uri already in the
	        		// intent.
	        		if (!fileArray.isEmpty()) // not in the media store: the file Uri stays
	        			intent.putExtra(Intent.EXTRA_STREAM, fileArray.get(0));
	        	} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
	        		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileArray);
	        	} 			
			}		        	
        	ActivityInfo ai = info.activityInfo;
			intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
			mContext.startActivity(intent);
			share = true;
    	} else {
    		share = false;
    	}
    	return share;
    }
	    
    /**
     * 실제 공유 작업을 수행한다. 
     * @param intent 공유메뉴를 구성하는 인텐트
     * @param info 공유대상 어플 
     */
    private static void startResolvedActivity(Intent intent, ResolveInfo info) { 
		// A null mContext means the share has already ended, so the call is ignored.
		if (mContext!=null){
			if (!mediaShare(intent, info)) {
				try {
					ActivityInfo ai = info.activityInfo;
					intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
					mContext.startActivity(intent);
				} catch(ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			} 
			// Runs after any launch attempt, including one that failed and was caught, so the next
			// share starts from empty state.
			mFileList.clear();
			mContext = null;
		}
    }
    
}
