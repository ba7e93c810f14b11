package com.almero.hc.filemanager.search.engine;

import android.os.Build;
import stubs.os.Environment;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.R;
import com.almero.hc.filemanager.search.view.ExtManager;

import java.io.File;
import java.util.List;

/**
 * Holds the result-filter state and fills a result list, either by walking storage directories or
 * by scanning a prepared collection list.
 */
public class SearchFilter {
	private final Global mGlobal;

	/* 필터링 조건 변수 */
	public interface Filter {
	   // 일반 필터
	   public static final int ALL = 0;
	   public static final int IMAGE = 1;
	   public static final int MUSIC = 2;
	   public static final int MOVIE = 3;
	   public static final int DOC = 4;
	   public static final int CUSTOM = 5;
	}

	/* 
	 * 아래 변수들은 모두 필터조건 변수이다.
	 * 해당 변수의 값에 따라 필터링 조건이 달라진다.
	 */
	private int filterValue;  // 검색 필터값 - Filter interface 참조
	private String fileType = "";  // 사용자가 custom으로 입력한 검색 필터값 - image, music, movie 등.
	/* custom filter에서 spinner값을 지정 - search dialog에서 결과 필터 컨트롤러에 의해 값 결정됨
	 * 모든 경로 - 0
	 * 내장 메모리 - 1
	 * 외장 메모리 - 2
	 * OTG - 3
	 * 해당 메모리 현재 위치 - 4
	 */
	private int spinnerValue; 
	private boolean isRecursive = true; // 서브 폴더 포함 여부 (true - 포함 / false 미포함
	/**
	 * -1 means no mode has been set; both filtering methods add nothing while it stays -1.
	 */
	private int mCollectionMode = -1; // 현재 검색 모드(일반 또는 카테고리)
	private boolean mIgnoreFirstSearch = false; // 최초 검색조건(필터링), 검색 모드, 서브폴더 여부를 무시하고 무조건 검색할것인지 flag.
	private String mFolderPath; // 스피너 설정이 4번일 경우 현재 메모리 카드의 특정 위치를 지정할 경우 사용한다.

	// 각각의 분류의 확장자들을 콤마 형식으로 정리해 놓은 변수
	private final String IMAGES_EXT;
	private final String MOVIES_EXT;
	private final String MUSIC_EXT;
	private final String DOCS_EXT;

	/**
	 * Each extension array is joined once here. For example, {"jpg","png"} becomes "jpg,png",
	 * which fileTypeCheck later splits again.
	 */
	SearchFilter(ExtManager extLoader, Global global) {
		mGlobal = global;
		filterValue = Filter.ALL;
		IMAGES_EXT = commaSeparatedString(extLoader.loadExtImages());
		MOVIES_EXT = commaSeparatedString(extLoader.loadExtMovies());
		MUSIC_EXT = commaSeparatedString(extLoader.loadExtMusic());
		DOCS_EXT = commaSeparatedString(extLoader.loadExtDocs());
	}

	/**
	 * 결과 필터 조건을 초기 상태로 리셋한다. - custom 제외
	 */
	void reset() {
		filterValue = Filter.ALL;
		fileType = "";
		// -1 matches no spinner case, so a custom search adds nothing until a spinner value is
		// set.
		spinnerValue = -1;
		mFolderPath = null;
		isRecursive = true;
	}

	/**
	 * 결과 필터 Custom 조건을 초기 상태로 리셋한다.
	 */
	void resetCustomOption() {
		fileType = "";
		spinnerValue = -1;
		isRecursive = true;
	}
	
	/**
	 * 결과 필터 Custom 조건을 입력받은 파라미터값을 이용해 다시 설정한다.
	 * - 현재 결과 필터 조건이 custom일때만 동작
	 */
	void resetCustomOption(String extContain) {
		if (filterValue == Filter.CUSTOM) {
			fileType = extContain;
			// 0 selects every available storage root.
			spinnerValue = 0;
			isRecursive = true;			
		} else {
			fileType = "";
			spinnerValue = -1;
			isRecursive = true;			
		}
	}

	void setFilterValue(int value) {
		filterValue = value;
	}
	
	void setFolderPath(String folder) {
		mFolderPath = folder;
	}

	void setCustomFilterOption(String fileType, int spinner, boolean isRecursive) {
		this.fileType = fileType;
		this.spinnerValue = spinner;
		this.isRecursive = isRecursive;
	}
	
	/**
	 * Custom filter가 적용됐을때 custom로 입력된 확장자명(image, music 등등의 문자열)
	 */
	String getFileType() {
		return fileType;
	}

	void setFileType(String fileType) {
		this.fileType = fileType;
	}

	int getSpinnerValue() {
		return spinnerValue;
	}

	void setSpinnerValue(int value) {
		spinnerValue = value;
	}

	boolean isRecursive() {
		return isRecursive;
	}

	void setRecursive(boolean isRecursive) {
		this.isRecursive = isRecursive;
	}

	void setColletionMode(int collection) {
		mCollectionMode = collection;
	}
	
	int getColletionMode() {
		return mCollectionMode;
	}
	
	void setIgnoreFirstSearch(boolean ignore) {
		mIgnoreFirstSearch = ignore;
	}
	
	boolean getIgnoreFirstSearch() {
		return mIgnoreFirstSearch;
	}
	
	/**
	 * Runs only for the custom filter or a non-empty query. A set mIgnoreFirstSearch is consumed
	 * here: that call clears it and searches nothing.
	 */
	void filtering(SearchHandler.AsyncSearchTask.PublishProgress publishProgress, List<FileItem> targetList, String query) {

		// 나의 파일
		if (filterValue == Filter.CUSTOM || query.length() != 0) {
			if (mIgnoreFirstSearch) { 
				mIgnoreFirstSearch = false;
			} else {
				if(mCollectionMode != -1) {			
					String type = "";
					if (filterValue == Filter.ALL) { type = ""; }
					else if (filterValue == Filter.IMAGE) { type = IMAGES_EXT; }
					else if (filterValue == Filter.DOC) { type = DOCS_EXT; }
					else if (filterValue == Filter.MOVIE) { type = MOVIES_EXT; }
					else if (filterValue == Filter.MUSIC) { type = MUSIC_EXT; }
					else if (filterValue == Filter.CUSTOM) { type = fileType; }
					
					if (filterValue == Filter.CUSTOM) {
						switch(spinnerValue) {
						case 0: // 모든 디렉터리
							filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getInternalHomeDir(), query, fileType, isRecursive);
							
							if(mGlobal.getFileManager().isExistExternalHome()) {
								filterWithCustomOption(publishProgress, targetList, FileManager.getExternalHomeDir(), query, fileType, isRecursive);								
							}
							
							if(mGlobal.getFileManager().isExistOTGHome()) {
								filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getOTGHomeDir(), query, fileType, isRecursive);
							}							
							break;
						case 1: // 내장 메모리 
							filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getInternalHomeDir(), query, fileType, isRecursive);
							break;
						case 2: // 외장 메모리
							filterWithCustomOption(publishProgress, targetList, FileManager.getExternalHomeDir(), query, fileType, isRecursive);
							break;
						case 3: // OTG
							// The OTG root is searched only when the OTG storage feature is on;
							// otherwise this case adds nothing.
							if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
								filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getOTGHomeDir(), query, fileType, isRecursive);
							}
							break;
						case 4: // 현재 디렉터리
							// With no folder set, the current-directory choice falls back to all
							// roots, as in case 0.
							if (mFolderPath == null) {
								filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getInternalHomeDir(), query, fileType, isRecursive);
								if (mGlobal.getFileManager().isExistExternalHome()) {
									filterWithCustomOption(publishProgress, targetList, FileManager.getExternalHomeDir(), query, fileType, isRecursive);
								}
								
								if (mGlobal.getFileManager().isExistOTGHome()) {
									filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getOTGHomeDir(), query, fileType, isRecursive);
								}
							} else {
								filterWithCustomOption(publishProgress, targetList, mFolderPath, query, fileType, isRecursive);
							}
							break;
						}
					} else {
						if (mFolderPath != null) {
							// With a folder path set, the built-in filters always recurse and
							// ignore isRecursive.
							if (filterValue == Filter.ALL) { filterWithCustomOption(publishProgress, targetList, mFolderPath, query, "", true); }
							else if (filterValue == Filter.IMAGE) { filterWithCustomOption(publishProgress, targetList, mFolderPath, query, IMAGES_EXT, true); }
							else if (filterValue == Filter.DOC) { filterWithCustomOption(publishProgress, targetList, mFolderPath, query, DOCS_EXT, true); }
							else if (filterValue == Filter.MOVIE) { filterWithCustomOption(publishProgress, targetList, mFolderPath, query, MOVIES_EXT, true); }
							else if (filterValue == Filter.MUSIC) { filterWithCustomOption(publishProgress, targetList, mFolderPath, query, MUSIC_EXT, true); }
						} else {			
							// Each root is searched only when its storage state is MEDIA_MOUNTED.
							String inMemoryState = Environment.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(inMemoryState)) {
								filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getInternalHomeDir(), query, type, isRecursive);
							}
	
							// On the model named in this check, only internal storage is searched.
							if (!Build.MODEL.equals("almero_sdk_addon")) {
								String exMemoryState = Environment.get2ndExternalStorageState();
								if (Environment.MEDIA_MOUNTED.equals(exMemoryState)) {
									filterWithCustomOption(publishProgress, targetList, FileManager.getExternalHomeDir(), query, type, isRecursive);
								}
	
								if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
									String otgMemoryState = Environment.getOTGStorageState();
									if (Environment.MEDIA_MOUNTED.equals(otgMemoryState)) {
										filterWithCustomOption(publishProgress, targetList, mGlobal.getFileManager().getOTGHomeDir(), query, type, isRecursive);						
									}
								}
							}
						}
					}
				}
			}
		}
	}

	void filtering(SearchHandler.AsyncSearchTask.PublishProgress publishProgress, List<FileItem> collectionList, List<FileItem> targetList, String query) {
		// Returns unless (custom filter or non-empty query) and the collection has items.
		if (!((filterValue == Filter.CUSTOM || query.length() != 0) && collectionList != null && collectionList.size() != 0)) {
			return;
		}
		
		// The custom filter never searches a collection; it can only consume the ignore flag.
		if (mIgnoreFirstSearch) {
			mIgnoreFirstSearch = false;		
		} else if (mCollectionMode != -1 && filterValue != Filter.CUSTOM){
			// Category
			filterWithCustomOption(publishProgress, collectionList, targetList, query);
		}
	}

	/**
	 * File 별로 파일명 검사
	 * 
	 * searchedFileList
	 *            최종 검색 결과
	 * dir
	 *            검색 시작할 dir
	 * query
	 *            text filter
	 * fileType
	 *            파일 타입 ( 기본필터, 이미지, 음악 .. )
	 * isRecursive 
	 *            서브폴더 포함 ( true, false )                        
	 */
	private void filterWithCustomOption( SearchHandler.AsyncSearchTask.PublishProgress publishProgress, 
										 List<FileItem> searchedFileList,
										 String dir, 
										 String query, 
										 String fileType, 
										 boolean isRecursive) {
		File root_dir = new File(dir);

		// Every exit calls doPublishProgress, so the list refreshes even when nothing was added.
		if (root_dir.isHidden()) {
			if (mGlobal.getSettingDB().getProperty_Hidden() == false) {
				publishProgress.doPublishProgress();
				return;
			}
		}
		// listFiles returns null when the path is not a readable directory or listing fails.
		File [] list = root_dir.listFiles();

		if(list == null || !root_dir.canRead()) {
			publishProgress.doPublishProgress();
			return;
		}
		
		for( File check : list ) {
			if( check.isHidden() ) {
				if(mGlobal.getSettingDB().getProperty_Hidden() == false) {
					continue;
				}
			}
			String name = check.getName();
			// Matching is a case-insensitive substring test; an empty query matches every name.
			if ( check.isFile() && (query.length()==0||name.toLowerCase().contains(query.toLowerCase() ))) 
			{
				fileTypeCheck(publishProgress, searchedFileList, query, check, fileType);
			} 
			else if( check.isDirectory() ) 
			{
				if( query.length()==0||name.toLowerCase().contains(query.toLowerCase())) {
					// A directory whose name matches goes through the same type check as a file,
					// so with a type list it is kept only if its extension matches.
					fileTypeCheck(publishProgress, searchedFileList, query, check, fileType);
				}
				// Children of "/" are listed but not descended into. Recursion depth follows
				// directory depth.
				if( isRecursive && check.canRead() && !dir.equals("/") ) {
					filterWithCustomOption(publishProgress, searchedFileList,check.getAbsolutePath(), query, fileType, isRecursive );
				}
			}
		}

		publishProgress.doPublishProgress();

	}
	
	/**
	 * File Item 별로 파일명 검사 
	 * @param collectionFileList	collection별로 분류되어 있는 전체 아이템
	 * @param searchedFileList		검색 결과 리스트
	 * @param query					검색어
	 */
	private void filterWithCustomOption(SearchHandler.AsyncSearchTask.PublishProgress publishProgress,
									    List<FileItem> collectionFileList,
									    List<FileItem> searchedFileList,
									    String query) {
		// An empty query adds nothing and publishes no progress.
		if (query == null || query.length() == 0) {
			return;
		}

		for (FileItem item : collectionFileList) {
			String name = item.getFileName();
			
			// Directories in the collection are never added.
			if (item.isDirectory() == false) {
				if (name.toLowerCase().contains(query.toLowerCase())) {
					searchedFileList.add(item);
				}
			}
		}
		publishProgress.doPublishProgress();
	}
	
	/**
	 * 검사 파일의 조건 처리 (문서, 이미지, 음악 .. )
	 * 
	 * searchedFileList
	 *            최종 검색 결과
	 * query
	 *            text filter
	 * check
	 *            검사 파일 ( 명 )
	 * fileType
	 *            파일 타입 ( 기본필터, 이미지, 음악 .. )
	 */
	private void fileTypeCheck(SearchHandler.AsyncSearchTask.PublishProgress publishProgress,
						  	   List<FileItem> searchedFileList, 
						  	   String query, 
						  	   File check, 
						  	   String fileType) {
		
		SecretFileManager secretFileMgr = SecretFileManager.getInstance();
		
		// Extensions are compared as written after splitting on commas, so spaces around a comma
		// become part of the extension.
		if (fileType != null && fileType.length() > 0) {
			String[] fileTypes = fileType.split(",");
			for( String fType : fileTypes ) {
				FileItem fileItem = new FileItem(check);

				if( fileItem.getExt().toLowerCase().equals(fType.toLowerCase()) ) {

					// Items for which isMoveFile is true are never added.
					if (!secretFileMgr.isMoveFile(fileItem)) {
						searchedFileList.add(fileItem);
						publishProgress.doPublishProgress();
					}
				}
			}
		} else {
			// With no type list and an empty query, nothing is added.
			if(query.length() > 0)
			{
				FileItem fileItem = new FileItem(check);
				if(check.isDirectory() ){
					// Only in this branch is a matching directory flagged as a favorite.
					if (mGlobal.getSettingDB().getProperty_Favoritelist().contains(check.getAbsolutePath())){
						fileItem.setFavoritesDir(true);
					}
				}
				
				if(!secretFileMgr.isMoveFile(fileItem)) {
					searchedFileList.add(fileItem);
				}
			}
		}
	}

	/**
	 * String Array를 ,로 구분한 하나의 String으로 반환
	 * 
	 * @param extensions
	 *            ( Images, Movies ... )
	 * @return 입력 가능한 양식의 String ( jpeg,gif,png ...)
	 */
	private String commaSeparatedString(String[] extensions) {
		StringBuilder strBuilder = new StringBuilder();
		// An empty array gives "", which fileTypeCheck treats as no type restriction.
		for (int i = 0; i < extensions.length; i++) {
			strBuilder.append(extensions[i]);
			if (i < extensions.length - 1 ) strBuilder.append(",");
		}
		return strBuilder.toString();
	}
	
	public boolean isCustomFilter() {
		return (filterValue == Filter.CUSTOM);
	}
	
	/**
	 * Returns the label of the custom search scope. It is empty for non-custom filters, spinner
	 * -1, or unavailable OTG.
	 */
	public String getCustomPathString() {
		String strPath = "";
		if(filterValue != Filter.CUSTOM) return strPath;
		switch(spinnerValue) {
		case 0: strPath = mGlobal.getString(R.string.all_directories); break;
		case 1: strPath = mGlobal.getFileManager().getInternalHomeDir(); break;
		case 2: strPath = FileManager.getExternalHomeDir(); break;
		case 3: 
			if (Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE)) {
				strPath = mGlobal.getFileManager().getOTGHomeDir();
			} else {
				strPath = "";
			}
			break;
		case 4: strPath = mGlobal.getFileManager().getCurrentDir(); break;
		}
		return strPath;
	}
}
