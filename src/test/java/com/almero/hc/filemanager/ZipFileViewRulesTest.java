/*
 * Robolectric tests of the archive viewer's rules: entries ordered by the saved view and sort
 * settings, extraction that asks before overwriting and does not write the ../ entry into the
 * temporary folder's root, and an error dialog when extraction fails. Archives are opened from a
 * real browser activity held in the browser field, which is paused for each opening and resumed
 * before the next. Archive building, entry reading and dialog presses come from ZipFileViewTest's
 * helpers.
 */
package com.almero.hc.filemanager;

import static com.almero.hc.filemanager.ZipFileViewTest.entries;
import static com.almero.hc.filemanager.ZipFileViewTest.press;
import static com.almero.hc.filemanager.ZipFileViewTest.read;
import static com.almero.hc.filemanager.ZipFileViewTest.tap;
import static com.almero.hc.filemanager.ZipFileViewTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.Start;

/** The rules the archive viewer rests on: the sort setting, the overwrite prompt, the error end. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZipFileViewRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    /**
     * Built on the first openArchive call and reused after that, so later openings skip the home
     * screen; it is null until then.
     */
    private ActivityController<MainView> browser;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    @Test
    public void entriesFollowTheListViewAndTheDateOrTypeSortSetting() throws Exception {
        long day = 24L * 3600 * 1000;
        // A fixed base time in milliseconds; each entry is dated a whole number of days after it.
        long base = 1577836800000L;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(phone.internal, "s.zip")))) {
            String[] names = {"a.txt", "b.jpg", "c.doc"};
            // Day offsets: a.txt 3, b.jpg 1, c.doc 2.
            long[] days = {3, 1, 2};
            for (int i = 0; i < names.length; i++) {
                ZipEntry e = new ZipEntry(names[i]);
                e.setTime(base + days[i] * day);
                out.putNextEntry(e);
                // One byte per entry; the next putNextEntry, or the stream's close, ends each
                // entry.
                out.write(1);
            }
        }
        Activity menu = Start.launch();
        SettingDB settings = ((Global) menu.getApplication()).getSettingDB();
        // View option 1 shows the list and hides the grid; sort option 1 orders these entries by
        // date, oldest first: b (day 1), c (day 2), a (day 3).
        settings.setProperty_ViewOption(1);
        settings.setProperty_SortingOption1(1);
        ZipFileView byDate = openArchive(menu, "s.zip");
        assertEquals(View.VISIBLE, byDate.findViewById(R.id.listview_main).getVisibility());
        assertEquals(View.GONE, byDate.findViewById(R.id.gridview_main).getVisibility());
        assertEquals(Arrays.asList("b.jpg", "c.doc", "a.txt"), entries(byDate));

        // Sort option 3 orders these entries by extension: doc, jpg, txt. The browser that
        // openArchive paused is resumed before the archive is opened again.
        settings.setProperty_SortingOption1(3);
        browser.resume();
        Start.settle();
        assertEquals(Arrays.asList("c.doc", "b.jpg", "a.txt"), entries(openArchive(menu, "s.zip")));
    }

    @Test
    public void theOverwritePromptKeepsTheFolderBrowsedAndEscapingEntriesAreRefused() throws Exception {
        // ../escaped.txt points above the extraction folder, and z.txt clashes with a file that
        // already exists there.
        zip(new File(phone.internal, "x.zip"), "docs/", "docs/readme.txt", "z.txt", "../escaped.txt");
        Phone.write(phone.internal, "z.txt", "old");
        ZipFileView view = openArchive(Start.launch(), "x.zip");
        // Browsing into docs first shows that the prompt does not move the viewer out of that
        // folder.
        tap(view, "docs");

        extractHere(view);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Files with the same name exist. Overwrite?", message(prompt));
        // Declining leaves the viewer in x.zip/docs, and Back then steps up to the archive root
        // instead of closing the viewer.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("x.zip/docs", ((TextView) view.findViewById(R.id.path)).getText().toString());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(view.isFinishing());
        assertEquals("x.zip", ((TextView) view.findViewById(R.id.path)).getText().toString());
        // Nothing was extracted, so z.txt still holds its old text.
        assertEquals("old", read(new File(phone.internal, "z.txt")));

        extractHere(view);
        // Accepting overwrites z.txt and writes docs/readme.txt beside the archive, even though
        // docs was being browsed; escaped.txt does not appear in the temporary folder's root, and
        // the viewer closes.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        assertEquals("entry z.txt", read(new File(phone.internal, "z.txt")));
        assertEquals("entry docs/readme.txt", read(new File(phone.internal, "docs/readme.txt")));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertTrue(view.isFinishing());
    }

    @Test
    public void aFailedExtractionShowsTheNoSpaceMessage() throws Exception {
        // The archive needs a folder d where a plain file d already exists, so the extraction
        // fails.
        zip(new File(phone.internal, "x.zip"), "d/", "d/x.txt");
        Phone.write(phone.internal, "d", "a file where the archive has a folder");
        ZipFileView view = openArchive(Start.launch(), "x.zip");

        extractHere(view);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        // The failure shows the no-space message in a dialog that stays open.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough storage space", message(error));
        assertTrue(error.isShowing());
    }

    // ---- helpers ----

    /** Taps the archive in the browser, opened from the home screen on internal storage once. */
    private ZipFileView openArchive(Activity menu, String name) throws Exception {
        // The home screen is used only once: main_menu_all starts the browser on internal storage,
        // and its controller is kept for later calls.
        if (browser == null) {
            menu.findViewById(R.id.main_menu_all).performClick();
            browser = Robolectric.buildActivity(MainView.class, shadowOf(menu).getNextStartedActivity()).setup();
            Start.settle();
        }
        tap(browser.get(), name);
        // Paused as it would be when the viewer covers it; a later call resumes it first.
        browser.pause();
        Intent intent = shadowOf(browser.get()).getNextStartedActivity();
        ZipFileView view = Robolectric.buildActivity(ZipFileView.class, intent).setup().get();
        Start.settle();
        return view;
    }

    /** Extract, into the current folder (the new-folder box left unchecked). */
    private static void extractHere(ZipFileView view) throws Exception {
        // The extract menu's first dialog is confirmed as it stands; any overwrite prompt after it
        // is left to the caller.
        shadowOf(view).clickMenuItem(ZipFileView.MENU_EXTRACT);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
    }

    private static String message(AlertDialog dialog) {
        // The dialog's standard message TextView.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
