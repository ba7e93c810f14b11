/*
 * Holds one authority string constant, and the private constructor blocks creating instances.
 */
package com.almero.hc.filemanager;

public final class FileManagerDB {
	public static final String AUTHORITY = "com.almero.hc.filemanager.FileManager";

	private FileManagerDB() {}
}
