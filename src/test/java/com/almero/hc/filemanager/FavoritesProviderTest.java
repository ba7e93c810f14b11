/*
 * Works the favourites content provider through the application's ContentResolver, as another app
 * would. It checks the rows seeded from the default folders, single-row id URIs, MIME types, how
 * selections combine with ids, the whole-table update and rejected URIs. It also checks that a
 * FAVORITE_UPDATE broadcast makes the Favorites screen show the changed rows. mount() creates the
 * three default folders before any query, since seeding happens on first use, so the rows start as
 * ids 1 to 3.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.Start;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FavoritesProviderTest {
    /**
     * Table URI; a single row is this URI plus its numeric _id.
     */
    private static final Uri DATA = Uri.parse("content://com.almero.hc.filemanager.FavoritesProvider/data");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    private ContentResolver other;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        // The favourites provider seeds itself from these when it is first used.
        for (String d : new String[] {"Download", "DCIM", "Music"}) {
            new File(phone.internal, d).mkdir();
        }
        other = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private String path(String name) {
        return new File(phone.internal, name).getAbsolutePath();
    }

    /** Each row as "id path-under-internal", in id order. */
    private List<String> rows(Uri uri) {
        List<String> out = new ArrayList<String>();
        // Sorting on _id keeps the order stable. Stripping the internal storage prefix makes a row
        // read like "2 /DCIM" wherever the temporary folder is. The cursor is closed when the
        // block ends.
        try (Cursor c = other.query(uri, null, null, null, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getLong(c.getColumnIndex("_id")) + " "
                        + c.getString(c.getColumnIndex("_path")).replace(phone.internal.getAbsolutePath(), ""));
            }
        }
        return out;
    }

    private static ContentValues pathOf(String path) {
        ContentValues v = new ContentValues();
        v.put("_path", path);
        return v;
    }

    @Test
    public void anotherAppsChangesShowInTheFavoritesList() throws Exception {
        Uri added = other.insert(DATA, pathOf(path("Work")));
        // The seeds hold ids 1 to 3, so the first insert gets id 4.
        assertEquals(Uri.withAppendedPath(DATA, "4"), added);
        // Row 3 (Music) now points at Movies and row 1 (Download) is deleted, leaving DCIM, Movies
        // and Work.
        assertEquals(1, other.update(Uri.withAppendedPath(DATA, "3"), pathOf(path("Movies")), null, null));
        assertEquals(1, other.delete(Uri.withAppendedPath(DATA, "1"), null, null));
        // The new folders are made before the broadcast and before the list opens, so all three
        // favourites exist on disk when shown.
        new File(phone.internal, "Work").mkdir();
        new File(phone.internal, "Movies").mkdir();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.almero.hc.filemanager.FileManager.FAVORITE_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();

        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_fav).performClick();
        Activity fav = Phone.next(menu);
        // The screen lists favourites sorted by name, not by id.
        assertEquals(Arrays.asList("DCIM", "Movies", "Work"),
                Arrays.asList(FavoritesViewTest.names((AbsListView) fav.findViewById(R.id.listview_favorites))));
    }

    @Test
    public void theProviderSeedsTheDefaultFoldersThatExistAndMatchesOneRowById() throws Exception {
        assertEquals(Arrays.asList("1 /Download", "2 /DCIM", "3 /Music"), rows(DATA));
        // The MIME types are asserted with the spelling the provider returns.
        assertEquals("vnd.android.cursor.dir/favoirtes", other.getType(DATA));
        assertEquals("vnd.android.cursor.item/favoirtes", other.getType(Uri.withAppendedPath(DATA, "2")));
        assertEquals(Arrays.asList("2 /DCIM"), rows(Uri.withAppendedPath(DATA, "2")));

        // A selection is ANDed onto the id, so its OR cannot reach other rows.
        assertEquals(1, other.delete(Uri.withAppendedPath(DATA, "1"), "_path = 'none' OR 1 = 1", null));
        // With an id URI and a selection that matches nothing, the update writes no row, and DCIM
        // stays at row 2.
        assertEquals(0, other.update(Uri.withAppendedPath(DATA, "2"), pathOf("/x"), "_path = ?",
                new String[] {"/none"}));
        assertEquals(Arrays.asList("2 /DCIM", "3 /Music"), rows(DATA));

        // The whole-table update writes default folder i, if it exists, back on row i + 1 while
        // that row still holds it, and reports the rows it wrote.
        assertEquals(1, other.update(DATA, pathOf("/ignored"), null, null));
        other.update(Uri.withAppendedPath(DATA, "2"), pathOf("/moved"), null, null);
        // With row 2 moved off its default folder, the whole-table update writes nothing, and
        // /ignored never lands in a row.
        assertEquals(0, other.update(DATA, pathOf("/ignored"), null, null));
        assertEquals(Arrays.asList("2 /moved", "3 /Music"), rows(DATA));

        // On the table URI the selection alone picks the rows, here the Music row.
        assertEquals(1, other.delete(DATA, "_path = ?", new String[] {path("Music")}));
        assertEquals(Arrays.asList("2 /moved"), rows(DATA));
        // Each call must throw IllegalArgumentException: one URI has an extra segment after the
        // id, and the other names a table the provider does not know. fail() raises
        // AssertionError, which the catch lets through.
        for (Runnable bad : new Runnable[] {
                () -> other.getType(Uri.withAppendedPath(DATA, "2/3")),
                () -> other.delete(Uri.parse("content://com.almero.hc.filemanager.FavoritesProvider/other"), null, null),
                () -> other.update(Uri.parse("content://com.almero.hc.filemanager.FavoritesProvider/other"), pathOf("/x"), null, null)}) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
