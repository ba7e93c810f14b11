/*
 * Drives multi-select on the search results the way a finger would. A long press starts the
 * selection mode, then the tests tap its menu items and check the files on disk, the dialogs, the
 * intents and the refreshed result list. The private mode field of the search activity is read by
 * reflection, which shows whether the selection mode is still open. Each test sets up its own
 * phone with the shared search files plus a zip holding one entry, so unzip has something to
 * extract.
 */
package com.almero.hc.filemanager;

import static com.almero.hc.filemanager.FileSearchTest.names;
import static com.almero.hc.filemanager.FileSearchTest.position;
import static com.almero.hc.filemanager.FileSearchTest.results;
import static com.almero.hc.filemanager.FileSearchTest.searchFromHome;
import static com.almero.hc.filemanager.FileSearchTest.type;
import static com.almero.hc.filemanager.FileSearchTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.Start;

/** Multi-select on the search results: the action-mode menu and the tasks it starts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileSearchActionsTest {
    /**
     * Fresh folder per test; the fake phone's storages are built inside it and removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set in mount before each test; the tests read its storage folders to check files on disk.
     */
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = FileSearchTest.phoneWithFiles(tmp);
        // The zip sits in Pictures beside report.jpg and holds a single text entry, so the unzip
        // test can look for that entry's name next to the archive.
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(new File(phone.internal, "Pictures/report.zip")))) {
            zip.putNextEntry(new ZipEntry("inside.txt"));
            zip.write("inside".getBytes("UTF-8"));
            zip.closeEntry();
        }
    }

    /** A long press on the named result, as a finger does; it starts the selection mode. */
    private static void longPress(Activity search, String name) throws Exception {
        // Lets the grid lay out the results and draw their thumbnails first: a refresh during the
        // press cancels it, as on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Start.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Results come from the list or the grid, whichever is on show.
        AbsListView v = results(search);
        int i = position(v, name);
        // Children exist only for rows on screen, so the adapter position is shifted to a child
        // index: result 5 with first visible position 3 is child 2.
        View child = v.getChildAt(i - v.getFirstVisiblePosition());
        // Centre of the cell; a child with left 0 and width 200 is pressed at x = 100.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger down for longer than the tap timeout plus twice the long-press timeout,
        // so the long-press callback has surely run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 2 * ViewConfiguration.getLongPressTimeout()));
        t = SystemClock.uptimeMillis();
        // Lifting after the long press has fired ends the gesture without also counting as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The press counts only if it checked the item; otherwise the test fails here, naming the
        // file.
        assertTrue(name, v.isItemChecked(i));
    }

    /**
     * Reads the activity's private action-mode field; null means no selection mode is open, which
     * the tests use to check that an action ended it.
     */
    private static ActionMode mode(Activity search) throws Exception {
        Field f = FileSearchActivity.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(search);
    }

    /**
     * Visibility of a menu item in the open selection mode, for items the current selection should
     * hide.
     */
    private static boolean offered(Activity search, int id) throws Exception {
        return mode(search).getMenu().findItem(id).isVisible();
    }

    /** Taps a menu item of the selection mode; only an item on show can be tapped. */
    private static void act(Activity search, int id) throws Exception {
        // The item is looked up twice, once to check that it is on show and once to fire it, so a
        // hidden item fails with its title before anything runs.
        MenuItem item = mode(search).getMenu().findItem(id);
        assertTrue(item.getTitle() + " is not offered", item.isVisible());
        mode(search).getMenu().performIdentifierAction(id, 0);
        Start.settle();
    }

    /**
     * The dialog most recently shown in the test, which is whatever the last action opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Confirms the latest dialog with its positive button, then settles twice before the caller
     * checks files and results.
     */
    private static void ok() throws Exception {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        Start.settle();
    }

    @Test
    public void detailsRenameAndDeleteActOnTheSelectionAndRefreshTheResults() throws Exception {
        // Every file in the fixture has "report" in its name, so the query lists them all.
        Activity search = searchFromHome();
        type(search, "report");

        longPress(search, "report.txt");
        act(search, R.id.details);
        // Details shows the selected file's name in its own dialog.
        assertEquals("report.txt", ((TextView) dialog().findViewById(R.id.name_details)).getText().toString());
        dialog().dismiss();
        // Closing the details dialog also closes the selection mode.
        assertNull(mode(search));

        longPress(search, "report.txt");
        act(search, R.id.rename);
        ((EditText) dialog().findViewById(R.id.input_rename)).setText("report-new");
        ok();
        assertTrue(new File(phone.internal, "Docs/report-new.txt").exists());
        assertFalse(new File(phone.internal, "Docs/report.txt").exists());
        // The result list is refreshed to the new name without typing the query again.
        assertTrue(names(search).contains("report-new.txt"));
        assertFalse(names(search).contains("report.txt"));
        assertNull(mode(search));

        // The renamed file is selected under its new name, so this also proves the results hold
        // the renamed entry.
        longPress(search, "report-new.txt");
        act(search, R.id.delete);
        ok();
        assertFalse(new File(phone.internal, "Docs/report-new.txt").exists());
        assertFalse(names(search).contains("report-new.txt"));
    }

    @Test
    public void zipAndUnzipFollowTheSelectionAndRefreshTheResults() throws Exception {
        Activity search = searchFromHome();
        type(search, "report");

        longPress(search, "report.zip");
        // With a single zip selected, Zip is hidden and Unzip is offered.
        assertFalse("zip offered for one zip", offered(search, R.id.zip));
        act(search, R.id.unzip);
        ok();
        // The entry is extracted into the zip's own folder, Pictures.
        assertTrue(new File(phone.internal, "Pictures/inside.txt").exists());
        assertNull(mode(search));

        longPress(search, "report.txt");
        // For a plain text file it is the other way round: Unzip hidden, Zip offered.
        assertFalse("unzip offered for a text file", offered(search, R.id.unzip));
        act(search, R.id.zip);
        ((EditText) dialog().findViewById(R.id.input_rename)).setText("report-pack");
        ok();
        assertTrue(new File(phone.internal, "Docs/report-pack.zip").exists());
        assertTrue(names(search).contains("report-pack.zip"));
        assertNull(mode(search));
    }

    @Test
    public void favouritesShareAndShortcutGoThroughTheMenuActor() throws Exception {
        // A made-up send activity that accepts any type is registered, so a share has exactly one
        // app to go to.
        ComponentName sender = new ComponentName("com.example.mail", "com.example.mail.Send");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sender);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sender, send);
        Activity search = searchFromHome();
        type(search, "report");

        // Reports is a folder; adding it stores its absolute path in the favourite list of the
        // settings database.
        longPress(search, "Reports");
        act(search, R.id.favorites);
        String reports = new File(phone.internal, "Docs/Reports").getAbsolutePath();
        assertTrue(((Global) search.getApplication()).getSettingDB().getProperty_Favoritelist().contains(reports));

        longPress(search, "report.txt");
        // Favourites is hidden once the selection is a file.
        assertFalse("favourites offered for a file", offered(search, R.id.favorites));
        act(search, R.id.share);
        // Taking the started intent removes it from the queue, so later checks do not see it
        // again.
        Intent shared = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(sender, shared.getComponent());
        assertEquals(Uri.fromFile(new File(phone.internal, "Docs/report.txt")),
                shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing to the one app ends the selection, as a pick in the chooser does.
        assertNull(mode(search));

        longPress(search, "report.txt");
        act(search, R.id.shortcut);
        // Only install-shortcut broadcasts are collected, so other broadcasts sent during the test
        // do not count.
        List<String> shortcuts = new ArrayList<String>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                shortcuts.add(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            }
        }
        // Exactly one shortcut, named after the file.
        assertEquals(Arrays.asList("report.txt"), shortcuts);
    }

    @Test
    public void copyAndCutOpenMainViewInPasteModeOnTheChosenStorage() throws Exception {
        Activity search = searchFromHome();
        type(search, "report");

        longPress(search, "report.txt");
        // Copy first asks, in a list dialog, which storage to paste on.
        act(search, R.id.copy);
        shadowOf(dialog()).clickOnItem(1); // internal storage, microSD
        // Peeking leaves the intent queued, so Phone.next below can still start the browser from
        // it.
        Intent paste = shadowOf(search).peekNextStartedActivity();
        assertEquals("copy", paste.getStringExtra(MainView.EXTRA_PASTE_VIEW));
        // Picking item 1 maps to the microSD home list type.
        assertEquals(MainView.LIST_TYPE_EXTERNAL_MEM_HOME, paste.getIntExtra(MainView.EXTRA_PASTE_VIEW_LIST_TYPE, -1));
        Activity browser = Phone.next(search);
        // The browser opens on the microSD root, where the fixture has only report-sd.txt.
        assertEquals(Arrays.asList("report-sd.txt"), names(visible(browser, R.id.listview_main, R.id.gridview_main)));
        shadowOf(browser).clickMenuItem(MainView.MENU_PASTE);
        Start.settle();
        Start.settle();
        // The copy lands in the microSD root, under the same name.
        assertTrue(new File(phone.microsd, "report.txt").exists());

        longPress(search, "report.jpg");
        act(search, R.id.cut);
        // Item 0 maps to the internal storage home list type.
        shadowOf(dialog()).clickOnItem(0);
        paste = shadowOf(search).getNextStartedActivity();
        // The same "copy" paste-view value is expected for cut.
        assertEquals("copy", paste.getStringExtra(MainView.EXTRA_PASTE_VIEW));
        assertEquals(MainView.LIST_TYPE_INTERNAL_MEM_HOME, paste.getIntExtra(MainView.EXTRA_PASTE_VIEW_LIST_TYPE, -1));
    }
}
