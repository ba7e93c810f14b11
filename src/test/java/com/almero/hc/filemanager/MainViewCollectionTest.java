/*
 * Tests the collection views opened from the launcher's type tiles: images, movies, music,
 * documents and APK files. Each one lists matching files from all mounted storages, newest first,
 * with the path bar hidden. A copy started inside a collection detours into ordinary browsing,
 * Back returns to the collection, and a second Back closes it. The second test checks that the
 * list-or-grid choice is stored per collection, apart from plain browsing, and that Refresh
 * rereads the folder.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ActionMode;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewCollectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    @Test
    public void collectionsListTheirFilesAndReturnFromADetour() throws Exception {
        // Times are set relative to now so each pair has a clear order: a file stamped now sorts
        // before one stamped a minute earlier.
        long now = System.currentTimeMillis();
        MainViewTest.png(phone.internal, "DCIM/old.jpg").setLastModified(now - 60000);
        MainViewTest.png(phone.internal, "Pictures/new.png").setLastModified(now);
        Phone.write(phone.internal, "Music/s.mp3", "m").setLastModified(now - 60000);
        Phone.write(phone.microsd, "card.mp3", "c").setLastModified(now);
        Phone.write(phone.internal, "Movies/m.mp4", "v");
        Phone.write(phone.internal, "Docs/r.pdf", "p").setLastModified(now);
        Phone.write(phone.internal, "Docs/w.docx", "w").setLastModified(now - 60000);
        Phone.write(phone.internal, "Download/app.apk", "a");
        // other.xyz matches no tile, so no collection lists it.
        Phone.write(phone.internal, "other.xyz", "x");

        // Each lists its own files, newest first, from every mounted storage.
        int[] tiles = {R.id.main_menu_image, R.id.main_menu_movie, R.id.main_menu_music, R.id.main_menu_doc,
                R.id.main_menu_apk};
        // Worked order: images give new.png before old.jpg, and music gives card.mp3 from the SD
        // card before s.mp3 from internal storage, so both storages are merged into one list.
        List<List<String>> lists = Arrays.asList(Arrays.asList("new.png", "old.jpg"), Arrays.asList("m.mp4"),
                Arrays.asList("card.mp3", "s.mp3"), Arrays.asList("r.pdf", "w.docx"), Arrays.asList("app.apk"));
        for (int i = 0; i < tiles.length; i++) {
            MainView v = MainViewTest.open(tiles[i]).get();
            assertEquals(lists.get(i), MainViewTest.names(v));
            assertEquals(View.GONE, v.findViewById(R.id.top_area).getVisibility());
        }

        // With one storage, copying from a collection goes straight to internal storage: a detour.
        MainViewTest.deleteTree(phone.microsd);
        MainView v = MainViewTest.open(R.id.main_menu_image).get();
        // Checking the first row, new.png, starts the list's own choice action mode, whose menu is
        // reached through AbsListView's mChoiceActionMode field.
        MainViewTest.shown(v).setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(MainViewTest.shown(v), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.copy, 0);
        // Waits for the internal storage root to load before the now-visible path bar is checked.
        MainViewTest.loaded(v);
        assertEquals(View.VISIBLE, v.findViewById(R.id.top_area).getVisibility());
        assertEquals("Internal storage", MainViewTest.path(v).toString());
        assertTrue(MainViewTest.names(v).toString(), MainViewTest.names(v).contains("DCIM"));
        // The first Back leaves the detour and shows the image collection again, and the activity
        // keeps running.
        MainViewTest.back(v);
        assertFalse(v.isFinishing());
        assertEquals(View.GONE, v.findViewById(R.id.top_area).getVisibility());
        assertEquals(Arrays.asList("new.png", "old.jpg"), MainViewTest.names(v));
        // With no detour left, a second Back closes the activity.
        MainViewTest.back(v);
        assertTrue(v.isFinishing());
    }

    @Test
    public void viewOptionIsStoredPerCollectionAndRefreshReloads() throws Exception {
        Phone.write(phone.internal, "a.txt", "a");
        MainViewTest.png(phone.internal, "DCIM/p.png");
        MainView v = MainViewTest.open(R.id.main_menu_image).get();
        // The image collection starts in the grid.
        assertEquals(View.VISIBLE, v.findViewById(R.id.gridview_main).getVisibility());
        shadowOf(v).clickMenuItem(MainView.MENU_VIEWOPTION);
        // Row 1 of the view-option dialog switches the image collection to the list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, v.findViewById(R.id.listview_main).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.gridview_main).getVisibility());

        // Browsing keeps its own icon view until it is changed there.
        v = MainViewTest.open(R.id.main_menu_all).get();
        assertEquals(View.VISIBLE, v.findViewById(R.id.gridview_main).getVisibility());
        // Reopening images still shows the list, so the choice was stored for that collection.
        assertEquals(View.VISIBLE, MainViewTest.open(R.id.main_menu_image).get().findViewById(R.id.listview_main).getVisibility());

        // b.txt is written after All has loaded, so only the Refresh reload can make it appear.
        Phone.write(phone.internal, "b.txt", "b");
        shadowOf(v).clickMenuItem(MainView.MENU_REFRESH);
        MainViewTest.loaded(v);
        assertEquals(Arrays.asList("DCIM", "a.txt", "b.txt"), MainViewTest.names(v));
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
    }
}
