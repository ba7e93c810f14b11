/*
 * Stand-in for the phone's media provider (authority "media"), which Robolectric does not have.
 * The app's manifest does not declare it: the start and the tests register it, one line each,
 * with MediaStoreProvider.register().
 *
 * It keeps one SQLite table of the files and folders that really exist under the mounted
 * storage folders (internal storage, microSD, OTG). Before each query, and on "scan_file", it
 * brings the table in step with the file system: new paths are added, changed ones updated and
 * gone ones dropped, and a path keeps its _id. Selections, arguments and sort orders are the
 * caller's, answered by SQLite. Deleting a row does not delete the file.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaFile;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import com.almero.hc.filemanager.AdditionalMimeType;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "files";
    private static final int FORMAT_ASSOCIATION = 0x3001; // MtpConstants.FORMAT_ASSOCIATION
    /** Indexed by media type: NONE 0, IMAGE 1, AUDIO 2, VIDEO 3. */
    private static final String[] KINDS = {"file", "images/media", "audio/media", "video/media"};
    /** Columns that, when the file system says otherwise, make a row be rewritten. */
    private static final String[] CHECKED = {"_display_name", "title", "mime_type", "media_type",
            "format", "parent", "_size", "date_modified"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code = media type * 2, plus 1 when the URI ends in a row id.
        for (String volume : new String[] {"external", "external_primary"}) {
            for (int type = 0; type < KINDS.length; type++) {
                MATCHER.addURI("media", volume + "/" + KINDS[type], type * 2);
                MATCHER.addURI("media", volume + "/" + KINDS[type] + "/#", type * 2 + 1);
            }
        }
    }

    private SQLiteDatabase db;
    private List<String> images, music, movies;

    /** Builds the provider for the authority "media" and registers it with Robolectric. */
    public static MediaStoreProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, mime_type TEXT,"
                + " media_type INTEGER DEFAULT 0, format INTEGER, parent INTEGER DEFAULT 0,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, is_music INTEGER DEFAULT 0)");
        images = extList("extImages");
        music = extList("extMusic");
        movies = extList("extMovies");
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /** The app's own extension list from its resources, or none if it has no such array. */
    private List<String> extList(String name) {
        Resources res = getContext().getResources();
        int id = res.getIdentifier(name, "array", getContext().getPackageName());
        return Arrays.asList(id == 0 ? new String[0] : res.getStringArray(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String where = where(uri, selection);
        sync();
        Cursor c = db.query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int code = code(uri);
        if (code % 2 == 1) throw new IllegalArgumentException("Cannot insert into " + uri);
        String path = values.getAsString("_data");
        File f = path == null ? null : new File(path);
        ContentValues row = f != null && f.exists() ? describe(f, idOf(f.getParent()))
                : new ContentValues();
        row.putAll(values);
        if (code > 0) row.put("media_type", code / 2);
        long id = path == null ? 0 : idOf(path);
        if (id == 0) {
            row.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insertOrThrow(TABLE, null, row);
        } else {
            db.update(TABLE, row, "_id=" + id, null);
        }
        Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = db.update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (code(uri) % 2 == 0) return null;
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** MediaStore.scanFile(resolver, file), which MediaScannerConnection uses, lands here. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return super.call(method, arg, extras);
        sync();
        String path = storagePath(arg);
        Uri uri = null;
        try (Cursor c = db.query(TABLE, new String[] {"_id", "media_type"}, "_data=?",
                new String[] {path}, null, null, null)) {
            if (c.moveToFirst()) {
                uri = Uri.parse("content://media/external/" + KINDS[c.getInt(1)] + "/" + c.getLong(0));
            }
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    private static int code(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** The caller's selection, narrowed to the URI's media type and row id. */
    private static String where(Uri uri, String selection) {
        int code = code(uri);
        List<String> parts = new ArrayList<>();
        if (code / 2 > 0) parts.add("media_type=" + code / 2);
        if (code % 2 == 1) parts.add("_id=" + ContentUris.parseId(uri));
        if (selection != null && !selection.isEmpty()) parts.add("(" + selection + ")");
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private static List<File> roots() {
        List<File> roots = new ArrayList<>();
        addIfMounted(roots, android.os.Environment.getExternalStorageState(),
                android.os.Environment.getExternalStorageDirectory());
        addIfMounted(roots, stubs.os.Environment.get2ndExternalStorageState(),
                stubs.os.Environment.get2ndExternalStorageDirectory());
        addIfMounted(roots, stubs.os.Environment.getOTGStorageState(),
                stubs.os.Environment.getOTGStorageDirectory());
        return roots;
    }

    private static void addIfMounted(List<File> roots, String state, File dir) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) roots.add(dir.getAbsoluteFile());
    }

    /** A scanned path comes canonical (symbolic links resolved): put it back under its root. */
    private static String storagePath(String path) {
        for (File root : roots()) {
            try {
                String canonical = root.getCanonicalPath();
                if (path.equals(canonical) || path.startsWith(canonical + "/")) {
                    return root.getPath() + path.substring(canonical.length());
                }
            } catch (IOException e) {
                // A root that cannot be resolved holds nothing to put back.
            }
        }
        return path;
    }

    private static void walk(File dir, Map<String, File> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            found.put(f.getPath(), f);
            if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) walk(f, found);
        }
    }

    /** Brings the table in step with the files under the mounted storage folders. */
    private synchronized void sync() {
        Map<String, File> found = new LinkedHashMap<>(); // folders before their contents
        for (File root : roots()) walk(root, found);
        Map<String, Long> ids = new HashMap<>();
        Map<String, String> stored = new HashMap<>();
        List<Long> gone = new ArrayList<>();
        List<String> columns = new ArrayList<>(Arrays.asList("_id", "_data"));
        columns.addAll(Arrays.asList(CHECKED));
        try (Cursor c = db.query(TABLE, columns.toArray(new String[0]), null, null, null, null, null)) {
            while (c.moveToNext()) {
                String path = c.getString(1);
                if (path == null || !found.containsKey(path)) {
                    gone.add(c.getLong(0));
                    continue;
                }
                StringBuilder sig = new StringBuilder();
                for (int i = 2; i < c.getColumnCount(); i++) sig.append(c.getString(i)).append('|');
                ids.put(path, c.getLong(0));
                stored.put(path, sig.toString());
            }
        }
        db.beginTransaction();
        try {
            for (long id : gone) db.delete(TABLE, "_id=" + id, null);
            for (File f : found.values()) {
                Long parent = ids.get(f.getParent());
                ContentValues row = describe(f, parent == null ? 0 : parent);
                StringBuilder sig = new StringBuilder();
                for (String column : CHECKED) sig.append(row.getAsString(column)).append('|');
                Long id = ids.get(f.getPath());
                if (id == null) {
                    row.put("date_added", System.currentTimeMillis() / 1000);
                    ids.put(f.getPath(), db.insertOrThrow(TABLE, null, row));
                } else if (!sig.toString().equals(stored.get(f.getPath()))) {
                    db.update(TABLE, row, "_id=" + id, null);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The row id for the path, or 0 (no row, or no path). */
    private long idOf(String path) {
        if (path == null) return 0;
        try (Cursor c = db.query(TABLE, new String[] {"_id"}, "_data=?", new String[] {path},
                null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** The row the media scanner would write for the file (nothing is read from inside it). */
    private ContentValues describe(File f, long parent) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        boolean dir = f.isDirectory();
        String mime = dir ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null && !dir) mime = AdditionalMimeType.getMimeTypeFromExtension(ext);
        int type = dir ? FileColumns.MEDIA_TYPE_NONE : mediaType(ext, mime);
        File folder = f.getParentFile();
        ContentValues row = new ContentValues();
        row.put("_data", f.getPath());
        row.put("_display_name", name);
        row.put("title", dir || dot < 0 ? name : name.substring(0, dot));
        row.put("mime_type", mime);
        row.put("media_type", type);
        row.put("format", dir ? FORMAT_ASSOCIATION : MediaFile.getFormatCode(name, mime));
        row.put("parent", parent);
        row.put("_size", dir ? 0 : f.length());
        row.put("date_modified", f.lastModified() / 1000);
        row.put("bucket_id", folder == null ? 0 : folder.getPath().toLowerCase(Locale.ROOT).hashCode());
        row.put("bucket_display_name", folder == null ? null : folder.getName());
        row.put("is_music", type == FileColumns.MEDIA_TYPE_AUDIO ? 1 : 0);
        boolean visual = type == FileColumns.MEDIA_TYPE_IMAGE || type == FileColumns.MEDIA_TYPE_VIDEO;
        row.put("datetaken", visual ? (Long) f.lastModified() : null);
        return row;
    }

    /** By MIME type first, then by the app's extension lists (music before movies, as for dcf). */
    private int mediaType(String ext, String mime) {
        String kind = mime == null ? "" : mime;
        if (kind.startsWith("image/")) return FileColumns.MEDIA_TYPE_IMAGE;
        if (kind.startsWith("video/")) return FileColumns.MEDIA_TYPE_VIDEO;
        if (kind.startsWith("audio/")) return FileColumns.MEDIA_TYPE_AUDIO;
        if (images.contains(ext)) return FileColumns.MEDIA_TYPE_IMAGE;
        if (music.contains(ext)) return FileColumns.MEDIA_TYPE_AUDIO;
        if (movies.contains(ext)) return FileColumns.MEDIA_TYPE_VIDEO;
        return FileColumns.MEDIA_TYPE_NONE;
    }
}
