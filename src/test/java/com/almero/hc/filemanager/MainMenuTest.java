/*
 * Tests the home screen on a fake phone holding two new files and one file aged twenty days. It
 * checks the storage rows, the recent-files count, the tiles and menu items and the screens they
 * open, and the storage rows after mount, unmount and eject broadcasts.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.List;

import example.Start;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainMenuTest {
    /**
     * Per-test folder for the fake phone.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        Phone.write(phone.internal, "Download/new.txt", "new");
        Phone.write(phone.internal, "DCIM/pic.jpg", "jpg");
        File old = Phone.write(phone.internal, "Download/old.txt", "old");
        // 20 days in milliseconds, 20 × 24 × 3600 × 1000, pushes old.txt back so only the other
        // two files count as recent.
        old.setLastModified(System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
    }

    @Test
    public void homeScreenShowsTilesRecentCountAndMountedStorages() throws Exception {
        Activity menu = Start.launch();
        assertTrue(menu instanceof MainMenu);
        List<String> texts = Phone.texts(menu);
        assertTrue(texts.contains("Internal storage"));
        assertTrue(texts.contains("SD card"));
        // OTG is not mounted yet, so its row is absent.
        assertFalse(texts.contains("USB storage"));
        // The recent count is 2: new.txt and pic.jpg.
        assertEquals("2", ((TextView) menu.findViewById(R.id.recent_num)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.main_menu_location_layout_3line).getVisibility());
    }

    @Test
    public void allTileOpensTheBrowserOnInternalStorage() throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        Activity browser = Phone.next(menu);
        assertTrue(browser instanceof MainView);
        List<String> texts = Phone.texts(browser);
        // Both top-level folders are listed on internal storage.
        assertTrue(texts.toString(), texts.contains("DCIM") && texts.contains("Download"));
    }

    @Test
    public void tilesAndMenuOpenTheirScreens() throws Exception {
        Activity menu = Start.launch();
        // Seven tiles, but only the first five are collections; the last two open the recent and
        // favourites screens and carry no collection extra.
        int[] tiles = {R.id.main_menu_image, R.id.main_menu_movie, R.id.main_menu_music,
                R.id.main_menu_doc, R.id.main_menu_apk, R.id.main_menu_update, R.id.main_menu_fav};
        String[] collections = {MainMenu.IMAGE_COLLECTION, MainMenu.MOVIE_COLLECTION,
                MainMenu.MUSIC_COLLECTION, MainMenu.DOC_COLLECTION, MainMenu.APK_COLLECTION};
        Class<?>[] screens = {MainView.class, MainView.class, MainView.class, MainView.class,
                MainView.class, RecentView.class, FavoritesView.class};
        for (int i = 0; i < tiles.length; i++) {
            menu.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(menu).peekNextStartedActivity();
            if (i < collections.length) {
                // The collection name travels as a string extra under this key.
                assertEquals(collections[i], next.getStringExtra(
                        "com.almero.hc.filemanager.FileManager.GOTO_GOLLECTION_LIST"));
            }
            assertEquals(screens[i], Phone.next(menu).getClass());
        }
        // Menu items in the same order as their expected screens.
        Class<?>[] menuScreens = {FileSearchActivity.class, CapacityView.class, SettingView.class};
        int[] items = {MainMenu.MENU_SEARCH, MainMenu.MENU_CAPACITY, MainMenu.MENU_SETTINGS};
        for (int i = 0; i < items.length; i++) {
            shadowOf(menu).clickMenuItem(items[i]);
            assertEquals(menuScreens[i], Phone.next(menu).getClass());
        }
    }

    @Test
    public void storageRowsFollowMountUnmountAndEject() throws Exception {
        Activity menu = Start.launch();
        // Creating the OTG folder and sending the mount broadcast adds the USB row; deleting it
        // and unmounting removes the row again.
        assertTrue(phone.otg.mkdir());
        menu.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(phone.otg)));
        Start.settle();
        assertTrue(Phone.texts(menu).contains("USB storage"));
        assertTrue(phone.otg.delete());
        menu.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(phone.otg)));
        Start.settle();
        assertFalse(Phone.texts(menu).contains("USB storage"));
        // Ejecting microSD after deleting its folder removes the SD card row.
        assertTrue(phone.microsd.delete());
        menu.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(phone.microsd)));
        Start.settle();
        assertFalse(Phone.texts(menu).contains("SD card"));
    }
}
