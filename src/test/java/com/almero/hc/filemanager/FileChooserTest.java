/*
 * Tests for the main file picker, started as another app would start it: a GET_CONTENT or
 * CONTENT_MANAGE intent that the manifest resolves to FileChooser. The static helpers are shared
 * with the documents picker's tests. pick builds and sets up the activity and then calls ready,
 * which runs the main looper until the progress circle is gone. Helpers such as tap, chooseStorage
 * and back call ready after each action, so the next read sees the new folder. The tests drive the
 * storage spinner, the grid and the action bar's multi-mode title, and check the result intent,
 * toasts, dialogs, deletions and the lock-screen request.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.hc.filemanager.search.engine.FileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.Start;

/** The file picker as other apps start it: GET_CONTENT or CONTENT_MANAGE through the manifest. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileChooserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        // a.jpg sits in the DCIM folder, so tests can check that folders stay listed under type
        // filters and that tapping a folder navigates into it.
        Phone.write(phone.internal, "DCIM/a.jpg", "jpg");
        Phone.write(phone.internal, "b.png", "png");
        Phone.write(phone.internal, "c.txt", "txt");
        Phone.write(phone.internal, "d.mp3", "mp3");
        Phone.write(phone.microsd, "e.jpg", "jpg");
    }

    /** Another app's request, resolved through the manifest's filters to the given picker. */
    static <T extends Activity> ActivityController<T> pick(Intent intent, Class<T> cls) throws Exception {
        // The package manager matches the intent against the manifest's intent filters, as the
        // system would for another app. The loop keeps the match for the requested class only.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(cls.getName())) {
                // Pins the intent to the matched activity, so the built activity gets exactly the
                // intent the manifest accepted.
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
                ready(c.get());
                return c;
            }
        }
        // Fails the test when the manifest does not route this intent to the class, instead of
        // building the activity without the filter match.
        throw new AssertionError(intent + " does not resolve to " + cls.getName());
    }

    /** Runs the main looper until the picker's list load has finished. */
    static void ready(Activity a) throws InterruptedException {
        View busy = a.findViewById(R.id.progcircle);
        // Polls at most 500 times with a 10 ms sleep, about five seconds. If the circle is still
        // up after that, the method returns without failing, and the test's own assertions show
        // the unfinished state.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Any state other than visible, that is gone or invisible, counts as a finished load.
            if (busy.getVisibility() != View.VISIBLE) return;
            // The sleep gives work running off the main thread time to post its result before the
            // next idle.
            Thread.sleep(10);
        }
    }

    /**
     * CATEGORY_OPENABLE together with the type is what the manifest's GET_CONTENT filters are
     * matched against in pick.
     */
    static Intent getContent(String type) {
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
    }

    static List<String> names(Activity a) {
        // FileChooser shows its files in the grid view, so this reads only the grid's adapter,
        // unlike the documents tests' helper.
        GridView grid = a.findViewById(R.id.gridview_main);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            out.add(((FileItem) grid.getItemAtPosition(i)).getFileName());
        }
        return out;
    }

    static void tap(Activity a, String name) throws Exception {
        GridView grid = a.findViewById(R.id.gridview_main);
        int pos = names(a).indexOf(name);
        assertTrue(name + " in " + names(a), pos >= 0);
        // The adapter position is shifted by the first visible position to find the laid-out
        // child; the item must be on screen for the click to carry a row view.
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, grid.getItemIdAtPosition(pos));
        // A tap may open a folder, which starts a load, so the helper waits before the caller
        // reads the grid.
        ready(a);
    }

    static Spinner spinner(View v) {
        // A depth-first search that returns the first visible Spinner. Hidden spinners are
        // skipped, so a storage chooser that is not on screen gives null.
        if (v instanceof Spinner && v.isShown()) return (Spinner) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner s = spinner(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    static List<String> storages(Activity a) {
        Spinner s = spinner(a.getWindow().getDecorView());
        List<String> out = new ArrayList<String>();
        // Yields an empty list when no visible spinner exists, so a test can assert that the
        // chooser is gone.
        for (int i = 0; s != null && i < s.getCount(); i++) out.add(String.valueOf(s.getItemAtPosition(i)));
        return out;
    }

    static void chooseStorage(Activity a, String name) throws Exception {
        Spinner s = spinner(a.getWindow().getDecorView());
        // The index comes from the spinner's item labels, so a storage is chosen by its display
        // name; the new selection starts a load that ready waits for.
        s.setSelection(storages(a).indexOf(name));
        ready(a);
    }

    static String path(Activity a) {
        return ((TextView) a.findViewById(R.id.path)).getText().toString();
    }

    static void back(Activity a) throws Exception {
        // A full key press, down then up, is sent, since back handling may act on either event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ready(a);
    }

    @Test
    public void pickOneImageFromTheMountedStorages() throws Exception {
        // The USB folder is created and filled before pick, so the picker lists it among the
        // mounted storages from the start.
        phone.otg.mkdir();
        Phone.write(phone.otg, "f.gif", "gif");
        FileChooser fc = pick(getContent("image/*"), FileChooser.class).get();
        assertEquals("[Internal storage, SD card, USB storage]", storages(fc).toString());
        List<String> shown = names(fc);
        assertTrue(shown.toString(), shown.contains("DCIM") && shown.contains("b.png"));
        assertFalse(shown.toString(), shown.contains("c.txt") || shown.contains("d.mp3"));

        chooseStorage(fc, "SD card");
        assertEquals("[e.jpg]", names(fc).toString());
        chooseStorage(fc, "USB storage");
        assertEquals("[f.gif]", names(fc).toString());
        chooseStorage(fc, "Internal storage");
        // The path bar shows the storage's display name instead of a file system path.
        assertEquals("Internal storage", path(fc));

        tap(fc, "DCIM");
        assertEquals("[a.jpg]", names(fc).toString());
        assertEquals("Internal storage/DCIM", path(fc));
        // The top button, the home button and the back key each return from DCIM to the storage
        // root here, one level up, so each check sees b.png again.
        fc.findViewById(R.id.topbtn).performClick();
        ready(fc);
        assertTrue(names(fc).contains("b.png"));
        tap(fc, "DCIM");
        fc.findViewById(R.id.homebtn).performClick();
        ready(fc);
        assertTrue(names(fc).contains("b.png"));
        tap(fc, "DCIM");
        back(fc);
        assertTrue(names(fc).contains("b.png"));
        // Back from a subfolder goes up a level and does not close the picker.
        assertFalse(fc.isFinishing());

        tap(fc, "b.png");
        assertTrue(fc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fc).getResultCode());
        Intent result = shadowOf(fc).getResultIntent();
        // The result is a file URI for the tapped file, with read permission granted to the
        // caller.
        assertEquals(Uri.fromFile(new File(phone.internal, "b.png")), result.getData());
        assertNull(result.getClipData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void listsFilesOfTheRequestedType() throws Exception {
        Phone.write(phone.internal, "g.wav", "wav");
        List<String> all = names(pick(getContent("*/*"), FileChooser.class).get());
        assertTrue(all.toString(), all.containsAll(Arrays.asList("DCIM", "b.png", "c.txt", "d.mp3", "g.wav")));
        List<String> mpeg = names(pick(getContent("audio/mpeg"), FileChooser.class).get());
        assertTrue(mpeg.toString(), mpeg.contains("DCIM") && mpeg.contains("d.mp3"));
        // audio/mpeg matches only the MP3. The WAV file, though also audio, and the text file are
        // left out, while the folder stays listed.
        assertFalse(mpeg.toString(), mpeg.contains("g.wav") || mpeg.contains("c.txt"));
    }

    @Test
    public void aTapAfterAFailedOneReturnsOnlyTheTappedFile() throws Exception {
        FileChooser fc = pick(getContent("*/*"), FileChooser.class).get();
        // The file is deleted after the list was loaded, so the grid still offers it and the tap
        // has to find it missing.
        new File(phone.internal, "c.txt").delete();
        tap(fc, "c.txt");
        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
        // A failed tap shows a toast and keeps the picker open.
        assertFalse(fc.isFinishing());
        tap(fc, "b.png");
        assertTrue(fc.isFinishing());
        Intent result = shadowOf(fc).getResultIntent();
        assertEquals(Uri.fromFile(new File(phone.internal, "b.png")), result.getData());
        // Only b.png comes back, with no clip data, so the failed tap left nothing behind in the
        // result.
        assertNull(result.getClipData());
    }

    static TextView title(Activity a) {
        View custom = a.getActionBar().getCustomView();
        // Returns null while multi mode is off, that is while the action bar has no custom view or
        // it is hidden; callers in multi mode read the selection count from it.
        return custom == null || !custom.isShown() ? null : (TextView) custom.findViewById(R.id.multimode_title_text);
    }

    static CheckBox selectAll(Activity a) {
        return (CheckBox) a.getActionBar().getCustomView().findViewById(R.id.multimode_sel_all_chk_box);
    }

    @Test
    public void pickSeveralWithChecksSelectAllAndOk() throws Exception {
        FileChooser fc = pick(getContent("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), FileChooser.class).get();
        TextView ok = fc.findViewById(R.id.bottom_confirm_btn);
        // With several picks allowed, the confirm button is shown from the start, before anything
        // is checked.
        assertTrue(ok.isShown());
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // Confirming with nothing checked shows a toast instead of returning an empty result.
        assertEquals("Select files", ShadowToast.getTextOfLatestToast());
        assertFalse(fc.isFinishing());

        tap(fc, "b.png");
        tap(fc, "c.txt");
        GridView grid = fc.findViewById(R.id.gridview_main);
        // In multi mode a tap toggles the check of a file instead of returning it.
        assertTrue(grid.isItemChecked(names(fc).indexOf("c.txt")));
        assertEquals("2 selected", title(fc).getText().toString());
        assertFalse(selectAll(fc).isChecked());
        selectAll(fc).performClick();
        // Select all raises the count from 2 to 3: it checks the three files and not the DCIM
        // folder.
        assertEquals("3 selected", title(fc).getText().toString());
        assertTrue(selectAll(fc).isChecked());

        ok.performClick();
        assertTrue(fc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fc).getResultCode());
        Intent result = shadowOf(fc).getResultIntent();
        // Several files come back in ClipData only, with getData left null.
        assertNull(result.getData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ClipData clip = result.getClipData();
        assertEquals("*/*", clip.getDescription().getMimeType(0));
        List<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        assertEquals(3, uris.size());
        for (String n : new String[] {"b.png", "c.txt", "d.mp3"}) {
            assertTrue(uris.toString(), uris.contains(Uri.fromFile(new File(phone.internal, n))));
        }
    }

    @Test
    public void checkMemoryRefusesFilesThatDoNotFit() throws Exception {
        // The internal storage is registered with 100 blocks and none free or available, so no
        // file can fit.
        ShadowStatFs.registerStats(phone.internal, 100, 0, 0);
        FileChooser fc = pick(getContent("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra("check_memory", true), FileChooser.class).get();
        tap(fc, "b.png");
        fc.findViewById(R.id.bottom_confirm_btn).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Import file", shadowOf(dlg).getTitle().toString());
        assertEquals("Not enough memory to import files", shadowOf(dlg).getMessage().toString());
        // The dialog is the whole outcome: the picker stays open with no result.
        assertFalse(fc.isFinishing());
    }

    @Test
    public void manageDeletesTheCheckedFilesAndReturnsNothing() throws Exception {
        // The custom manage action opens the same picker, in a mode whose confirm button deletes
        // the checked files.
        FileChooser fc = pick(new Intent("com.almero.hc.filemanager.CONTENT_MANAGE")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), FileChooser.class).get();
        TextView button = fc.findViewById(R.id.bottom_confirm_btn);
        assertEquals("Delete", button.getText().toString());
        tap(fc, "c.txt");
        button.performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Start.settle is called so that the deletion has completed before the files and the grid
        // are checked.
        Start.settle();
        assertFalse(new File(phone.internal, "c.txt").exists());
        assertTrue(new File(phone.internal, "b.png").exists());
        assertFalse(names(fc).contains("c.txt"));
        assertTrue(names(fc).contains("b.png"));
        assertFalse(fc.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fc).getResultCode());
        // Managing returns nothing: the picker stays open and its result stays canceled with no
        // intent.
        assertNull(shadowOf(fc).getResultIntent());
    }

    @Test
    public void collectionListsTheExtensionFromTheMediaStore() throws Exception {
        // A second .txt file sits in a subfolder, so the listing must reach below the storage
        // root.
        Phone.write(phone.internal, "DCIM/x.txt", "x");
        // The collection extra with an extension lists the files with that extension.
        FileChooser fc = pick(getContent("*/*").putExtra("collection", true).putExtra("extension", "txt"),
                FileChooser.class).get();
        assertEquals(View.GONE, fc.findViewById(R.id.top_area).getVisibility());
        assertEquals("Select file", String.valueOf(fc.getActionBar().getTitle()));
        List<String> shown = names(fc);
        // Both text files appear in one flat list, c.txt from the root and x.txt from DCIM, with
        // no folders.
        assertEquals(shown.toString(), 2, shown.size());
        assertTrue(shown.toString(), shown.contains("c.txt") && shown.contains("x.txt"));
        tap(fc, "x.txt");
        assertEquals(Uri.fromFile(new File(phone.internal, "DCIM/x.txt")), shadowOf(fc).getResultIntent().getData());
    }

    @Test
    public void importForTheSecretBoxHidesMediaAndAsksTheLockScreen() throws Exception {
        ActivityController<FileChooser> c = pick(getContent("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra("from_secretfiles", true), FileChooser.class);
        FileChooser fc = c.get();
        assertEquals("Import", ((TextView) fc.findViewById(R.id.bottom_confirm_btn)).getText().toString());
        List<String> shown = names(fc);
        assertTrue(shown.toString(), shown.contains("DCIM") && shown.contains("c.txt"));
        // Images and audio are hidden here, while the folder and the text file stay.
        assertFalse(shown.toString(), shown.contains("b.png") || shown.contains("d.mp3"));

        // Taking the activity through a stop and restart is what triggers the lock-screen request
        // checked next.
        c.pause().stop().restart().start().resume();
        ShadowActivity.IntentForResult lock = shadowOf(fc).getNextStartedActivityForResult();
        assertEquals("com.almero.app.safebox.lockscreen", lock.intent.getAction());
        assertEquals(1000, lock.requestCode);
        // A canceled lock screen closes the picker; the test expects result code 100.
        shadowOf(fc).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        assertTrue(fc.isFinishing());
        assertEquals(100, shadowOf(fc).getResultCode());
    }

    /** The home-deco app's design list, as many rows as the test says. */
    public static class DesignFiles extends ContentProvider {
        /**
         * Static, so a test sets the count before a query and may change it between taps; every
         * query reads the current value.
         */
        static int rows;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            // Every row holds only an _id, numbered from 0, so callers can rely on nothing but the
            // row count.
            for (int i = 0; i < rows; i++) c.addRow(new Object[] {i});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void maxCountRefusesChecksBeyondTheHomeDecoLimit() throws Exception {
        ProviderInfo info = new ProviderInfo();
        // The provider is registered under the authority the picker queries for existing designs.
        info.authority = "com.almero.homedeco.provider.designfile";
        Robolectric.buildContentProvider(DesignFiles.class).create(info);
        DesignFiles.rows = 1;
        FileChooser fc = pick(getContent("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra("max_count", 3), FileChooser.class).get();
        GridView grid = fc.findViewById(R.id.gridview_main);
        tap(fc, "b.png");
        // Select all would check three files, which is more than 2, so it is refused as a whole
        // and the count stays at 1.
        selectAll(fc).performClick();
        assertEquals("You can add only 2 more items", ShadowToast.getTextOfLatestToast());
        assertEquals("1 selected", title(fc).getText().toString());
        tap(fc, "c.txt");
        // The third check is over the limit of 2 and is refused, so d.mp3 stays unchecked and the
        // count stays at 2.
        tap(fc, "d.mp3");
        assertEquals("You can add only 2 more items", ShadowToast.getTextOfLatestToast());
        assertFalse(grid.isItemChecked(names(fc).indexOf("d.mp3")));
        assertEquals("2 selected", title(fc).getText().toString());

        // Unchecking c.txt brings the count back to 1, with b.png left checked.
        tap(fc, "c.txt");
        DesignFiles.rows = 2;
        // With 2 rows the limit is 3 - 2 = 1, already used by b.png, so checking c.txt is refused
        // and the message says 1 more item.
        tap(fc, "c.txt");
        assertEquals("You can add only 1 more item", ShadowToast.getTextOfLatestToast());
        DesignFiles.rows = 3;
        // With 3 rows the limit is 3 - 3 = 0, which gives the message for no more items; the count
        // shows that b.png stays checked.
        tap(fc, "c.txt");
        assertEquals("You cannot add any more items", ShadowToast.getTextOfLatestToast());
        assertEquals("1 selected", title(fc).getText().toString());
    }

    @Test
    public void ejectingTheShownStorageLeavesIt() throws Exception {
        FileChooser fc = pick(getContent("*/*"), FileChooser.class).get();
        chooseStorage(fc, "SD card");
        assertEquals("[e.jpg]", names(fc).toString());
        Uri sd = Uri.fromFile(phone.microsd);
        for (File f : phone.microsd.listFiles()) f.delete();
        // The card's files and folder are removed first, so a rescan after the eject cannot see it
        // as present.
        phone.microsd.delete();
        fc.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, sd));
        ready(fc);
        // The ejected card leaves the spinner, and the view falls back to the internal storage
        // root.
        assertEquals("[Internal storage]", storages(fc).toString());
        assertTrue(names(fc).toString(), names(fc).contains("b.png"));
        assertEquals("Internal storage", path(fc));
    }
}
