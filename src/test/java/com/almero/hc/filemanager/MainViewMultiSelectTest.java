/*
 * Tests the multi-select mode that a long-press starts: its count title, the select-all check box,
 * which menu items are visible for each selection, and two of its actions. Details shows one
 * item's name, date, location and size, or a combined count and size worked out in the background.
 * Add to favourites makes the folder appear in the launcher's Favorites screen. Each test opens
 * the All browser from the launcher and drives it through the shared touch and menu helpers.
 */
package com.almero.hc.filemanager;

import static com.almero.hc.filemanager.MainViewFileOperationsTest.act;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.click;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.dialog;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.longPress;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.offered;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.open;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.openAll;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.shown;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.tap;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.text;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import example.Start;

/**
 * MainView's multi-select mode from a long-press: its title, the select-all box and the menu rules,
 * then Details and Add to favourites from its menu.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewMultiSelectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    @Test
    public void multiSelectTitleSelectAllAndMenuFollowTheSelection() throws Exception {
        Phone.write(phone.internal, "a.zip", "zip");
        Phone.write(phone.internal, "b.txt", "b");
        Phone.write(phone.internal, "Dir/c.txt", "c");
        new File(phone.internal, "Empty").mkdir();
        // Writes 101 files, 0.txt to 100.txt, one more than the shortcut limit tested at the end.
        for (int i = 0; i <= 100; i++) {
            Phone.write(phone.internal, "Many/" + i + ".txt", "");
        }
        MainView mv = openAll();

        longPress(mv, "a.zip");
        assertEquals("1 selected", title(mv));
        // A single zip offers Unzip but not Zip, and a file selection gives no favourites entry.
        assertTrue(offered(mv, R.id.unzip));
        assertFalse(offered(mv, R.id.zip));
        assertTrue(offered(mv, R.id.share));
        assertFalse(offered(mv, R.id.favorites));
        tap(mv, "b.txt");
        assertEquals("2 selected", title(mv));
        assertFalse(offered(mv, R.id.unzip));
        // With a second file added, Unzip hides and Zip shows.
        assertTrue(offered(mv, R.id.zip));
        tap(mv, "b.txt");
        // Tapping a checked row unchecks it.
        tap(mv, "a.zip");
        assertNull(Browser.mode(mv)); // deselecting the last item ends the mode

        longPress(mv, "Dir");
        assertTrue(offered(mv, R.id.favorites));
        assertTrue(offered(mv, R.id.share)); // one folder holding a file
        tap(mv, "Empty");
        assertTrue(offered(mv, R.id.favorites));
        // Share goes once an empty folder is in the selection, while favourites stays as long as
        // only folders are selected.
        assertFalse(offered(mv, R.id.share));
        tap(mv, "b.txt");
        // One file in the selection removes Add to favourites.
        assertFalse(offered(mv, R.id.favorites));

        CheckBox all = mv.getWindow().getDecorView().findViewById(R.id.multimode_sel_all_chk_box);
        // The box checks every shown row, so the title count equals the view's item count.
        all.performClick();
        Start.settle();
        assertEquals(shown(mv).getCount() + " selected", title(mv));
        assertEquals(shown(mv).getCount(), shown(mv).getCheckedItemCount());
        // A second click clears all rows, which ends the mode just as deselecting the last item
        // does.
        all.performClick();
        Start.settle();
        assertNull(Browser.mode(mv));

        // Home-screen shortcuts are offered for at most 100 items.
        open(mv, "Many");
        longPress(mv, "0.txt");
        // The earlier mode has ended, so the box is found again for the mode the new long-press
        // starts.
        all = mv.getWindow().getDecorView().findViewById(R.id.multimode_sel_all_chk_box);
        all.performClick();
        Start.settle();
        assertEquals("101 selected", title(mv));
        // 101 items is over the limit, so Shortcut is hidden.
        assertFalse(offered(mv, R.id.shortcut));
        tap(mv, "0.txt");
        assertEquals("100 selected", title(mv));
        // Exactly 100 items is within the limit.
        assertTrue(offered(mv, R.id.shortcut));
    }

    @Test
    public void detailsShowOneItemOrATotalCountedInTheBackground() throws Exception {
        Phone.write(phone.internal, "Dir/in.txt", "hello");
        Phone.write(phone.internal, "Dir/sub/deep.txt", "deep");
        Phone.write(phone.internal, "x.txt", "xyz");
        MainView mv = openAll();

        longPress(mv, "Dir");
        act(mv, R.id.details);
        AlertDialog details = dialog();
        // A single item shows its name, its last-modified date and time in the device's formats,
        // and its location.
        assertEquals("Dir", text(details, R.id.name_details));
        Date date = new Date(new File(phone.internal, "Dir").lastModified());
        assertEquals(DateFormat.getDateFormat(mv).format(date) + " " + DateFormat.getTimeFormat(mv).format(date),
                text(details, R.id.modified_details));
        assertEquals("Internal storage", text(details, R.id.location_details));
        // Size reads Calculating... until the background count settles.
        assertEquals("Calculating...", text(details, R.id.size_details));
        Start.settle();
        // Worked totals for Dir: files in.txt and sub/deep.txt and folder sub, with a size of 5 +
        // 4 = 9 bytes.
        assertEquals("2 files, 1 folders", text(details, R.id.contents_details));
        assertEquals("9 B", text(details, R.id.size_details));
        click(details, AlertDialog.BUTTON_POSITIVE);

        tap(mv, "x.txt");
        act(mv, R.id.details);
        Start.settle();
        details = dialog();
        // With several items selected, the name and date rows are hidden.
        assertEquals(View.GONE, details.findViewById(R.id.name_layout_datails).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.date_layout_datails).getVisibility());
        assertEquals("Internal storage", text(details, R.id.location_details));
        // The selected Dir now counts as a folder too: 3 files (in, deep, x) and 2 folders (Dir,
        // sub), with a size of 5 + 4 + 3 = 12 bytes.
        assertEquals("3 files, 2 folders", text(details, R.id.contents_details));
        assertEquals("12 B", text(details, R.id.size_details));
        click(details, AlertDialog.BUTTON_POSITIVE);
        // The mode is ended by hand, so the tap on Dir opens it instead of toggling it.
        Browser.mode(mv).finish();

        open(mv, "Dir");
        longPress(mv, "in.txt");
        act(mv, R.id.details);
        Start.settle();
        // Location is the containing folder, written as a path under the storage name.
        assertEquals("Internal storage/Dir", text(dialog(), R.id.location_details));
        // A file has no contents row, and its size is its own 5 bytes.
        assertEquals(View.GONE, dialog().findViewById(R.id.contents_layout_datails).getVisibility());
        assertEquals("5 B", text(dialog(), R.id.size_details));
    }

    @Test
    public void addToFavouritesPutsTheFolderInFavoritesView() throws Exception {
        new File(phone.internal, "Songs").mkdir();
        // The launcher activity is kept so its Favorites tile can be clicked after the action.
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        MainView mv = (MainView) Phone.next(menu);

        longPress(mv, "Songs");
        act(mv, R.id.favorites);
        Start.settle();
        assertEquals("1 folder(s) added to Favorites", ShadowToast.getTextOfLatestToast());
        assertNull(Browser.mode(mv));

        menu.findViewById(R.id.main_menu_fav).performClick();
        Activity favorites = Phone.next(menu);
        assertTrue(favorites instanceof FavoritesView);
        // The texts go into the failure message if Songs is missing.
        assertTrue(Phone.texts(favorites).toString(), Phone.texts(favorites).contains("Songs"));
    }
}
