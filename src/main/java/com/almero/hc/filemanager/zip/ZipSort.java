/*
 * Orders a zip directory listing in place. Items are split into directories and files, each group
 * is sorted with the comparator for the chosen key and direction, and the list is refilled with
 * directories first when ascending and files first when descending. Collections.sort is stable, so
 * items with equal keys keep their listing order.
 */
package com.almero.hc.filemanager.zip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ZipSort {

	/**
	 * These are the sortType values sort accepts; any other value throws.
	 */
	public static final int SORT_NAME = 0;
	public static final int SORT_TYPE = 3;
	public static final int SORT_SIZE = 2;
	public static final int SORT_MODIFIED_DATE = 1;
	
	/**
	 * Items with no zip entry count as size 0.
	 */
	private static final Comparator<ZipItem> sizeAscSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			Long first = (item1).getSize();
			Long second = (item2).getSize();			
			return first.compareTo(second);
		}
	};

	/**
	 * Each descending comparator negates the result of its ascending one.
	 */
	private static final Comparator<ZipItem> sizeDescSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			Long first = (item1).getSize();
			Long second = (item2).getSize();
			return -first.compareTo(second);
		}
	};

	private static final Comparator<ZipItem> nameAscSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			
			return (item1).getItemName().compareToIgnoreCase(item2.getItemName());
		}
	};

	private static final Comparator<ZipItem> nameDescSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			return -(item1).getItemName().compareToIgnoreCase(item2.getItemName());
		}
	};

	/**
	 * Every directory has extension "", so sorting by type keeps directories in listing order.
	 */
	private static final Comparator<ZipItem> typeAscSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			return item1.getExt().compareToIgnoreCase(item2.getExt());
		}
	};

	private static final Comparator<ZipItem> typeDescSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			return -item1.getExt().compareToIgnoreCase(item2.getExt());
		}
	};
	
	private static final Comparator<ZipItem> dateAscSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			return (item1).getModifiedDate().compareTo(item2.getModifiedDate());
		}
	};

	private static final Comparator<ZipItem> dateDescSort = new Comparator<ZipItem>() {
		public int compare(ZipItem item1, ZipItem item2) {
			return -(item1).getModifiedDate().compareTo(item2.getModifiedDate());
		}
	};

	/**
	 * Example: ascending by name turns "b/", "a.txt", "A/" into "A/", "b/", "a.txt"; descending
	 * gives "a.txt", "b/", "A/".
	 */
	public static void sort(List<ZipItem> list, boolean isAsc, int sortType) {
		List<ZipItem> dirList = new ArrayList<ZipItem>();
		List<ZipItem> fileList = new ArrayList<ZipItem>();

		for(ZipItem tmpItem : list)
		{
			if (tmpItem.isDirectory()) 
			{
				dirList.add(tmpItem);
			} 
			else 
			{
				fileList.add(tmpItem);
			}
		}

		switch (sortType) 
		{
		case SORT_NAME:
			Collections.sort(dirList, isAsc ? nameAscSort : nameDescSort);
			Collections.sort(fileList, isAsc ? nameAscSort : nameDescSort);
			break;
		case SORT_TYPE:
			Collections.sort(dirList, isAsc ? typeAscSort : typeDescSort);
			Collections.sort(fileList, isAsc ? typeAscSort : typeDescSort);
			break;
		case SORT_SIZE:
			Collections.sort(dirList, isAsc ? sizeAscSort : sizeDescSort);
			Collections.sort(fileList, isAsc ? sizeAscSort : sizeDescSort);
			break;
		case SORT_MODIFIED_DATE:
			Collections.sort(dirList, isAsc ? dateAscSort : dateDescSort);
			Collections.sort(fileList, isAsc ? dateAscSort : dateDescSort);
			break;
		default:
			throw new RuntimeException("cannot reach here in sort() method");
		}

		// The caller's list object is cleared and refilled, so it holds the result.
		list.clear();
		if (isAsc) 
		{
			for(ZipItem tmpItem : dirList)
				list.add(tmpItem);

			for(ZipItem tmpItem : fileList)
				list.add(tmpItem);
		} 
		else 
		{
			for(ZipItem tmpItem : fileList)
				list.add(tmpItem);

			for(ZipItem tmpItem : dirList)
				list.add(tmpItem);
		}
	}
}
