package com.almero.hc.filemanager.mtphost;

import com.almero.hc.filemanager.search.engine.FileItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Interned node of the MTP object tree, written as /mtphost/<device>/<storage>/.../<handle>.
 * The same string, or the same chain of getChild calls, always gives the same instance, so a
 * node can carry the FileItem built for it. All state is guarded by the Path class lock.
 */
public class Path {
	private static final Path sRoot = new Path(null, "");

	private final Path mParent;
	private final String mSegment;
	private WeakReference<FileItem> mObject;
	private HashMap<String, Path> mChildren;

	private Path(Path parent, String segment) {
		mParent = parent;
		mSegment = segment;
	}

	/**
	 * Empty segments are skipped, so "/mtphost/1/2/0" and "mtphost/1/2/0/" give the same node.
	 */
	public static Path fromString(String s) {
		synchronized (Path.class) {
			Path current = sRoot;
			for (String segment : s.split("/")) {
				if (segment.length() > 0)
					current = current.getChild(segment);
			}
			return current;
		}
	}

	/**
	 * Drops every interned node. Paths already handed out keep working but are no longer the
	 * instances that fromString and getChild return.
	 */
	public static void clearAll() {
		synchronized (Path.class) {
			sRoot.mChildren = null;
		}
	}

	/**
	 * Null for a top-level path such as /mtphost.
	 */
	public Path getParent() {
		return (mParent == sRoot) ? null : mParent;
	}

	public Path getChild(int handle) {
		return getChild(String.valueOf(handle));
	}

	private Path getChild(String segment) {
		synchronized (Path.class) {
			if (mChildren == null)
				mChildren = new HashMap<String, Path>();
			Path p = mChildren.get(segment);
			if (p == null) {
				p = new Path(this, segment);
				mChildren.put(segment, p);
			}
			return p;
		}
	}

	/**
	 * Forgets the child with this handle, so the next getChild gives a fresh node with no object.
	 */
	public void removeItem(int handle) {
		synchronized (Path.class) {
			if (mChildren != null)
				mChildren.remove(String.valueOf(handle));
		}
	}

	/**
	 * The last segment, e.g. the object handle (or storage id) as text.
	 */
	public String getSuffix() {
		return mSegment;
	}

	/**
	 * The cached item, held weakly; null once it has been collected.
	 */
	public FileItem getObject() {
		synchronized (Path.class) {
			return (mObject == null) ? null : mObject.get();
		}
	}

	/**
	 * Keeps an item that is already cached; use resetObject to replace it.
	 */
	public void setObject(FileItem object) {
		synchronized (Path.class) {
			if (mObject == null || mObject.get() == null)
				mObject = new WeakReference<FileItem>(object);
		}
	}

	public void resetObject(FileItem object) {
		synchronized (Path.class) {
			mObject = (object == null) ? null : new WeakReference<FileItem>(object);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Path p = this; p != sRoot && p != null; p = p.mParent)
			sb.insert(0, p.mSegment).insert(0, '/');
		return sb.toString();
	}
}
