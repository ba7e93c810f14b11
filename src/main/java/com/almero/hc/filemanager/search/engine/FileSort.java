/*
 * Sorts a list of FileItem in place by name, modified date, size or type, in either direction. It
 * first splits directories from files, orders each group with one of the static comparators chosen
 * by sort key and direction, then clears the caller's list and refills it. Ascending puts
 * directories before files; descending puts files first. Under size and type sorts, directories
 * are still ordered by name.
 */
package com.almero.hc.filemanager.search.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSort {
	/**
	 * These are the only sortType values sort accepts; any other value throws.
	 */
	public static final int SORT_NAME = 0;
	public static final int SORT_MODIFIED_DATE = 1;
	public static final int SORT_SIZE = 2;
	public static final int SORT_TYPE = 3;

	/**
	 * Descending comparators negate the matching ascending result, so ties stay ties and keep
	 * their incoming order, since Collections.sort is stable.
	 */
	private static final Comparator<FileItem> sizeAscSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			Long first = item1.getSize();
			Long second = item2.getSize();
			return first.compareTo(second);
		}
	};

	private static final Comparator<FileItem> sizeDescSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			Long first = item1.getSize();
			Long second = item2.getSize();
			return -first.compareTo(second);
		}
	};

	/**
	 * Case is ignored, so "b.txt" and "B.txt" compare equal and keep their relative order.
	 */
	private static final Comparator<FileItem> nameAscSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return item1.getFileName().compareToIgnoreCase(item2.getFileName());
		}
	};

	private static final Comparator<FileItem> nameDescSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return -item1.getFileName().compareToIgnoreCase(item2.getFileName());
		}
	};

	/**
	 * Type order is the file extension from getExt, compared ignoring case.
	 */
	private static final Comparator<FileItem> typeAscSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return item1.getExt().compareToIgnoreCase(item2.getExt());
		}
	};

	private static final Comparator<FileItem> typeDescSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return -item1.getExt().compareToIgnoreCase(item2.getExt());
		}
	}; 
	
	/**
	 * Date order relies on the compareTo of whatever getDate returns.
	 */
	private static final Comparator<FileItem> dateAscSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return item1.getDate().compareTo(item2.getDate());
		}
	};

	private static final Comparator<FileItem> dateDescSort = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return -item1.getDate().compareTo(item2.getDate());
		}
	};	

	/**
	 * @=== 사용법 ====
	 * FileSort.sort(mArrayList, true, FileSort.SORT_NAME);
	 * @param sortType SORT_NAME, SORT_MODIFIED_DATE, SORT_SIZE or SORT_TYPE
	 **/
	public static void sort(List<FileItem> list, boolean isAsc, int sortType) {
		// 먼저 폴더와 파일을 분리해낸다.
		List<FileItem> dirList = new ArrayList<FileItem>();
		// Keeping two lists lets directories and files use different keys and stay in separate
		// blocks of the result.
		List<FileItem> fileList = new ArrayList<FileItem>();
		for (FileItem tmpItem : list) {
			if (tmpItem.isDirectory())
				dirList.add(tmpItem);
			else
				fileList.add(tmpItem);
		}

		// 폴더와 파일 분리된 각각의 리스트를 sorting한다
		switch (sortType) {
		case SORT_NAME:
			Collections.sort(dirList, isAsc? nameAscSort : nameDescSort);
			Collections.sort(fileList, isAsc? nameAscSort : nameDescSort);			
			break;
		case SORT_MODIFIED_DATE:
			Collections.sort(dirList, isAsc? dateAscSort : dateDescSort);
			Collections.sort(fileList, isAsc? dateAscSort : dateDescSort);
			break;
		case SORT_SIZE:
			// Directories are ordered by name here, not by size.
			Collections.sort(dirList, isAsc? nameAscSort : nameDescSort);
			Collections.sort(fileList, isAsc? sizeAscSort : sizeDescSort);
			break;
		case SORT_TYPE:
			Collections.sort(dirList, isAsc? nameAscSort : nameDescSort);
			Collections.sort(fileList, isAsc? typeAscSort : typeDescSort);
			break;
		default:
			// This throws before the list is cleared, so the caller's list is left as it was.
			throw new RuntimeException("cannot reach here in sort() method");
		}
		
		// 다시 리스트에 넣는다. 오름차순, 내림차순에 따라 폴더와 파일의 순서가 달라짐. 
		list.clear();
		if (isAsc) {
			for (FileItem tmpItem : dirList)
				list.add(tmpItem);
			for (FileItem tmpItem : fileList)
				list.add(tmpItem);
		} else {
			for (FileItem tmpItem : fileList)
				list.add(tmpItem);
			for (FileItem tmpItem : dirList)
				list.add(tmpItem);
		}

	}

}
