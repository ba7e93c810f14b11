/*
 * Drives the recent-files screen's multi-select mode. Rows are long-pressed with real touch events
 * and further rows are tapped. The action mode's menu items are then run, checking what the menu
 * offers and that checks stay on their files while a date header folds. It also checks that
 * delete, rename, zip, unzip, copy, cut, details, share and shortcut change the disk or send the
 * expected intents and broadcasts. In these tests row 0 is a date header, so the newest file is
 * row 1, and RecentViewTest.aged sets the file order.
 */
package com.almero.hc.filemanager;

import static com.almero.hc.filemanager.RecentViewTest.aged;
import static com.almero.hc.filemanager.RecentViewTest.list;
import static com.almero.hc.filemanager.RecentViewTest.openRecent;
import static com.almero.hc.filemanager.RecentViewTest.rows;
import static com.almero.hc.filemanager.RecentViewTest.tap;
import static com.almero.hc.filemanager.Browser.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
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
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.Start;

/** Recent files: the long-press selection and the tasks run on it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecentViewSelectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    /** A long press on row pos, as the finger gives it: down, held past the long-press timeout, up. */
    static void longPress(AbsListView list, int pos) {
        // The first 100 ms idle lets the list lay out before the press. getChildAt counts only
        // on-screen rows, so the position is made relative to the first visible one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for the long-press timeout plus 200 ms lets the pending long press fire before
        // ACTION_UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + 200));
        // The up event keeps the down time t, so both events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActionMode mode(Activity recent) {
        return ReflectionHelpers.getField(recent, "mActionMode");
    }

    private static boolean offered(Activity recent, int id) {
        // An item counts as offered only if it is in the action mode's menu and visible.
        MenuItem item = mode(recent).getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    static File zipOf(File zip, String entry, String text) throws Exception {
        // Writes a zip with a single entry and creates its parent folders first.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes("UTF-8"));
            out.closeEntry();
        }
        return zip;
    }

    @Test
    public void theSelectionMenuFollowsWhatIsChecked() throws Exception {
        zipOf(new File(phone.internal, "Download/pack.zip"), "in.txt", "x");
        aged(Phone.write(phone.internal, "Download/note.txt", "n"), 2000);
        Activity recent = openRecent();
        ListView list = list(recent);

        // Row 1 is pack.zip. A single zip selection offers unzip and shortcut, but not zip or
        // favorites.
        longPress(list, 1);
        assertTrue(Phone.texts(recent).contains("1 selected"));
        assertTrue(offered(recent, R.id.unzip));
        assertFalse(offered(recent, R.id.zip));
        assertTrue(offered(recent, R.id.shortcut));
        assertFalse(offered(recent, R.id.favorites));

        // In selection mode a tap adds note.txt. With two rows checked, unzip goes and zip
        // appears.
        tap(list, 2);
        assertTrue(Phone.texts(recent).contains("2 selected"));
        assertFalse(offered(recent, R.id.unzip));
        assertTrue(offered(recent, R.id.zip));
    }

    @Test
    public void checksStayOnTheirFilesWhileADateHeaderFoldsAndUnfolds() throws Exception {
        Phone.write(phone.internal, "Download/a.txt", "a");
        aged(Phone.write(phone.internal, "DCIM/c.jpg", "c"), 3 * RecentViewTest.DAY);
        Activity recent = openRecent();
        ListView list = list(recent);

        // Rows: 0 today's header, 1 a.txt, 2 the older header, 3 c.jpg. Folding header 0 moves
        // c.jpg to row 2, and its check moves with it. Unfolding puts it back at 3 and leaves
        // a.txt unchecked.
        longPress(list, 3);
        tap(list, 0);
        assertEquals("c.jpg", rows(recent).get(2));
        assertTrue(list.isItemChecked(2));
        tap(list, 0);
        assertEquals("c.jpg", rows(recent).get(3));
        assertTrue(list.isItemChecked(3));
        assertFalse(list.isItemChecked(1));
        assertTrue(Phone.texts(recent).contains("1 selected"));
    }

    private static void act(Activity recent, int id) {
        mode(recent).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog confirm() {
        // Presses OK on the newest alert dialog and returns that dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return d;
    }

    @Test
    public void selectionTasksRunAndTheListReloads() throws Exception {
        File zip = zipOf(new File(phone.internal, "Download/pack.zip"), "in.txt", "x");
        File note = aged(Phone.write(phone.internal, "Download/note.txt", "n"), 2000);
        aged(Phone.write(phone.internal, "Download/keep.txt", "k"), 4000);
        Activity recent = openRecent();
        ListView list = list(recent);

        // Row 2 is note.txt, which sits between the newer pack.zip and the older keep.txt. After
        // the delete, keep.txt moves up to row 2.
        longPress(list, 2);
        act(recent, R.id.delete);
        confirm();
        Start.settle();
        assertFalse(note.exists());
        assertEquals(Arrays.asList("pack.zip", "keep.txt"), rows(recent).subList(1, 3));

        longPress(list, 2);
        act(recent, R.id.rename);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_rename)).setText("kept");
        confirm();
        Start.settle();
        assertEquals(Arrays.asList("pack.zip", "kept.txt"), rows(recent).subList(1, 3));

        longPress(list, 2);
        act(recent, R.id.zip);
        // Zipping kept.txt writes Zip 01.zip next to pack.zip and then opens the browser on that
        // folder.
        confirm();
        Start.settle();
        assertTrue(new File(zip.getParentFile(), "Zip 01.zip").isFile());
        Intent browse = shadowOf(recent).getNextStartedActivity();
        assertEquals(MainView.class.getName(), browse.getComponent().getClassName());
        assertEquals(zip.getParent(), browse.getStringExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH"));

        longPress(list, 1);
        act(recent, R.id.unzip);
        confirm();
        Start.settle();
        assertTrue(new File(zip.getParentFile(), "in.txt").isFile());
        browse = shadowOf(recent).getNextStartedActivity();
        assertEquals(zip.getParent(), browse.getStringExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH"));
        // A RESULT_OK from the browser makes the list reload, so it picks up both new files.
        shadowOf(recent).receiveResult(browse, Activity.RESULT_OK, null);
        Start.settle();
        assertTrue(rows(recent).toString(), rows(recent).containsAll(Arrays.asList("in.txt", "Zip 01.zip")));
    }

    private static void chooseStorage(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        // Clicks entry which in the latest alert dialog's storage list: index 1 is external
        // storage and index 0 is internal.
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, lv.getAdapter().getItemId(which));
    }

    @Test
    public void copyAndCutOpenTheBrowserInPasteModeOnTheChosenStorage() throws Exception {
        Phone.write(phone.internal, "Download/note.txt", "n");
        Activity recent = openRecent();
        ListView list = list(recent);

        longPress(list, 1);
        act(recent, R.id.copy);
        chooseStorage(1);
        Intent paste = shadowOf(recent).getNextStartedActivity();
        assertEquals(MainView.class.getName(), paste.getComponent().getClassName());
        assertEquals("copy", paste.getStringExtra("com.almero.hc.filemanager.FileManager.GOTO_PASTE_VIEW"));
        assertEquals(MainView.LIST_TYPE_EXTERNAL_MEM_HOME, paste.getIntExtra("com.almero.hc.filemanager.FileManager.LIST_TYPE", -1));

        longPress(list, 1);
        act(recent, R.id.cut);
        chooseStorage(0);
        paste = shadowOf(recent).getNextStartedActivity();
        // Cut is expected to carry the same copy value for the paste view; only the storage
        // differs.
        assertEquals("copy", paste.getStringExtra("com.almero.hc.filemanager.FileManager.GOTO_PASTE_VIEW"));
        assertEquals(MainView.LIST_TYPE_INTERNAL_MEM_HOME, paste.getIntExtra("com.almero.hc.filemanager.FileManager.LIST_TYPE", -1));
        Start.settle();
    }

    @Test
    public void detailsShareAndShortcutReachTheirTargets() throws Exception {
        File pic = Phone.write(phone.internal, "DCIM/pic.jpg", "p");
        Activity recent = openRecent();
        ListView list = list(recent);
        // A single app resolves SEND for image/jpeg, so sharing goes straight to it with no
        // chooser.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.share";
        app.activityInfo.name = "com.example.share.Send";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.example.share";
        shadowOf(recent.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);

        longPress(list, 1);
        act(recent, R.id.details);
        Start.settle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(texts(details.getWindow().getDecorView()).containsAll(Arrays.asList("Details", "pic.jpg")));
        // The selection is still active after details, so share runs from the same action mode
        // without a new long press.
        details.dismiss();

        act(recent, R.id.share);
        Intent sent = shadowOf(recent).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(pic), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sharing to the one app ends the selection, as a pick in the chooser does.
        longPress(list, 1);
        act(recent, R.id.shortcut);
        Start.settle();
        // The shortcut goes out as the application's last broadcast, so it is read from the end of
        // the list.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("pic.jpg", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }
}
