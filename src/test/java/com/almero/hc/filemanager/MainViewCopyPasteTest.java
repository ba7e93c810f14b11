/*
 * Drives copy and cut end to end through the activity: select rows, pick Copy or Cut, choose a
 * target storage, then Paste from the options menu, and check the files on disk. Static helpers
 * read the chooser's rows, click one by its title, collect the visible options-menu titles and run
 * Paste, settling the background work each one starts. The tests cover copying a tree to the SD
 * card and cutting back to internal storage. They also cover a cut within one storage that keeps
 * its timestamp, and the chooser's rows followed by Cancel copy.
 */
package com.almero.hc.filemanager;

import static com.almero.hc.filemanager.MainViewFileOperationsTest.act;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.dialog;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.longPress;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.open;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.openAll;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.read;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.tap;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.Start;

/**
 * Copy or cut from MainView's multi-select menu, the target-storage chooser, then Paste or Cancel
 * from the options menu in the target folder. The helpers serve MainViewPasteRulesTest too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewCopyPasteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    /** The rows of the target-storage chooser. */
    static List<String> rows(AlertDialog chooser) {
        // Rows come from the dialog's list adapter in the order shown, and each item must be a
        // String.
        ListAdapter adapter = chooser.getListView().getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    static void choose(String row) throws Exception {
        AlertDialog chooser = dialog();
        // The row is looked up by its shown title, so callers must pass one of the chooser's rows;
        // settling lets the chosen target load.
        shadowOf(chooser).clickOnItem(rows(chooser).indexOf(row));
        Start.settle();
    }

    static List<String> options(MainView mv) {
        Menu menu = shadowOf(mv).getOptionsMenu();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items stay in the menu, so only visible ones count as offered.
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getTitle().toString());
            }
        }
        return shown;
    }

    static void paste(MainView mv) throws Exception {
        // Paste must be offered before it is clicked, so a lost pending copy fails the test here.
        assertTrue(options(mv).contains("Paste"));
        shadowOf(mv).clickMenuItem(MainView.MENU_PASTE);
        Start.settle();
    }

    @Test
    public void copyAFolderTreeAndAFileFromInternalStorageToMicroSd() throws Exception {
        Phone.write(phone.internal, "Docs/a.txt", "a");
        Phone.write(phone.internal, "Docs/sub/b.txt", "b");
        Phone.write(phone.internal, "c.txt", "c");
        MainView mv = openAll();

        longPress(mv, "Docs");
        tap(mv, "c.txt");
        act(mv, R.id.copy);
        assertEquals(Arrays.asList("Internal storage", "SD card"), rows(dialog()));
        choose("SD card");
        // Five counts every entry: Docs, Docs/a.txt, Docs/sub, Docs/sub/b.txt and c.txt, so
        // folders are counted along with files.
        assertEquals("5 file(s) ready to copy", ShadowToast.getTextOfLatestToast());
        // Choosing a target ends multi-select and opens the SD card root, which is still empty.
        assertNull(Browser.mode(mv));
        assertTrue(Phone.texts(mv).contains("Folder is empty"));

        paste(mv);
        // The progress dialog ends at 5/5 and is then dismissed, and its wake lock is no longer
        // held.
        assertEquals("5/5", text(dialog(), R.id.paste_dlg_text_count));
        assertFalse(dialog().isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("5 item(s) pasted", ShadowToast.getTextOfLatestToast());
        assertEquals("b", read(new File(phone.microsd, "Docs/sub/b.txt")));
        assertEquals("a", read(new File(phone.microsd, "Docs/a.txt")));
        assertEquals("c", read(new File(phone.microsd, "c.txt")));
        // A copy leaves the source tree in place.
        assertTrue(new File(phone.internal, "Docs/sub/b.txt").exists());
        assertTrue(Phone.texts(mv).containsAll(Arrays.asList("Docs", "c")));
        assertFalse(options(mv).contains("Paste"));
    }

    @Test
    public void cutFromMicroSdToInternalStorageMovesTheFolder() throws Exception {
        Phone.write(phone.microsd, "Pics/p.jpg", "jpg");
        MainView mv = openAll();
        // Navigation item 1 is the SD card, where Pics was written; settling loads its list.
        mv.getActionBar().setSelectedNavigationItem(1);
        Start.settle();

        longPress(mv, "Pics");
        act(mv, R.id.cut);
        choose("Internal storage");
        // Two entries: the Pics folder and its one file.
        assertEquals("2 file(s) ready to move", ShadowToast.getTextOfLatestToast());
        paste(mv);
        assertEquals("jpg", read(new File(phone.internal, "Pics/p.jpg")));
        // The cut removes the source folder from the SD card.
        assertFalse(new File(phone.microsd, "Pics").exists());
        assertTrue(Phone.texts(mv).contains("Pics"));
    }

    @Test
    public void cutWithinOneStorageIsARename() throws Exception {
        File m = Phone.write(phone.internal, "Move/m.txt", "m");
        // A fixed timestamp that the moved file must still carry after the paste.
        m.setLastModified(1000000000000L);
        new File(phone.internal, "Target").mkdir();
        MainView mv = openAll();

        longPress(mv, "Move");
        act(mv, R.id.cut);
        choose("Internal storage");
        // Paste targets the folder open at that moment, here Target inside the chosen storage.
        open(mv, "Target");
        paste(mv);
        File moved = new File(phone.internal, "Target/Move/m.txt");
        assertEquals("m", read(moved));
        assertEquals(1000000000000L, moved.lastModified());
        assertFalse(new File(phone.internal, "Move").exists());
    }

    @Test
    public void chooserOffersEveryMountedStorageAndTheCurrentFolderThenCancel() throws Exception {
        Phone.write(phone.internal, "Dir/a.txt", "a");
        // Creating the USB root adds a third storage row.
        phone.otg.mkdir();
        MainView mv = openAll();
        open(mv, "Dir");

        longPress(mv, "a.txt");
        act(mv, R.id.copy);
        // Inside a folder, the chooser adds Current folder after the storages.
        assertEquals(Arrays.asList("Internal storage", "SD card", "USB storage", "Current folder"), rows(dialog()));
        choose("Current folder");
        assertTrue(options(mv).containsAll(Arrays.asList("Paste", "Cancel copy")));
        // Cancel copy drops the pending copy, so Paste disappears and a toast confirms it.
        shadowOf(mv).clickMenuItem(MainView.MENU_CANCEL_COPY);
        Start.settle();
        assertEquals("Copy cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(options(mv).contains("Paste"));
    }

}
