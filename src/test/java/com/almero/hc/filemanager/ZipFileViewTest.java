/*
 * Drives the archive viewer end to end under Robolectric. Each test writes a zip into Phone's
 * internal storage, opens the browser from the start menu and taps the archive there. It then
 * builds ZipFileView from the intent that tap started. The browser controller stays in a field, so
 * a second openArchive taps in whatever folder the browser already shows. The details test relies
 * on that after moving into a subfolder. The helpers read and tap entries in whichever of the list
 * or grid is visible, and every tap is followed by Start.settle before anything is asserted.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.zip.ZipItem;
import example.Start;

/** The archive viewer, ZipFileView, opened by tapping a .zip in the browser. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZipFileViewTest {
    /**
     * A fresh folder for each test, handed to Phone, whose internal storage folder the archives
     * are written into.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    /**
     * Null at the start of every test, because JUnit makes a new instance per test; only
     * openBrowser sets it.
     */
    private ActivityController<MainView> browser;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    @Test
    public void browsingEntersFoldersAndLeavesWithUpBackAndHome() throws Exception {
        // The archive has no entry for nodir, and late/ comes after its own child. The viewer must
        // still list each folder once, inferred from the file paths, next to the plain file z.txt.
        zip(new File(phone.internal, "x.zip"), "docs/", "docs/readme.txt", "docs/img/", "docs/img/p.txt",
                "z.txt", "nodir/inner.txt", "late/x.txt", "late/");
        ZipFileView view = openArchive("x.zip").get();

        // ShadowDialog keeps dialogs after they close. So this finds a progress dialog that was
        // shown while the archive loaded and was dismissed by the time setup and settle returned.
        boolean waited = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            waited |= d instanceof ProgressDialog && !d.isShowing();
        }
        assertTrue(waited);
        // Archive entries open in the grid; the list view stays hidden.
        assertEquals(View.VISIBLE, view.findViewById(R.id.gridview_main).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.listview_main).getVisibility());
        assertEquals(Arrays.asList("docs", "late", "nodir", "z.txt"), entries(view));
        // At the archive root the path label is only the archive name, and the up button is
        // disabled because there is no level above it.
        assertPath(view, "x.zip", false);

        tap(view, "docs");
        assertEquals(Arrays.asList("img", "readme.txt"), entries(view));
        tap(view, "img");
        assertPath(view, "x.zip/docs/img", true);
        // The up button climbs one level, from x.zip/docs/img back to x.zip/docs.
        view.findViewById(R.id.topbtn).performClick();
        assertPath(view, "x.zip/docs", true);
        // A full Back press, down then up, also climbs one level instead of closing the viewer, so
        // it lands on the root listing again.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertPath(view, "x.zip", false);
        assertEquals(Arrays.asList("docs", "late", "nodir", "z.txt"), entries(view));
        assertFalse(view.isFinishing());

        // Home leaves the viewer outright, even from the archive root.
        shadowOf(view).clickMenuItem(android.R.id.home);
        assertTrue(view.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEntryOpensFromTheTemporaryFolderThatResumeEmpties() throws Exception {
        // The entries are written by hand here because big.bin needs real size: 10 * 1024 * 1024 +
        // 1 bytes, one byte over the limit the toast calls 10 MB.
        File archive = new File(phone.internal, "x.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry("docs/readme.txt"));
            out.write("read me".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("big.bin"));
            out.write(new byte[10 * 1024 * 1024 + 1]);
        }
        ActivityController<ZipFileView> controller = openArchive("x.zip");
        ZipFileView view = controller.get();

        tap(view, "big.bin");
        assertEquals("Files larger than 10 MB cannot be opened", ShadowToast.getTextOfLatestToast());
        // A refused entry starts no viewer activity.
        assertNull(shadowOf(view).getNextStartedActivity());

        tap(view, "docs");
        tap(view, "readme.txt");
        // The chosen entry is copied flat into Android/data/<package>/ on internal storage,
        // without its docs/ folder.
        File temp = new File(phone.internal, "Android/data/" + view.getPackageName() + "/readme.txt");
        assertEquals("read me", read(temp));
        // The copy is offered to other apps as ACTION_VIEW on its file URI, with the type
        // text/plain for a .txt entry.
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(temp), open.getData());
        assertEquals("text/plain", open.getType());

        // Going through pause and resume, then letting 200 ms of main-looper time pass, must
        // remove the extracted copy.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(temp.exists());
    }

    @Test
    public void extractAllIntoANewFolderThatTheBrowserThenOpens() throws Exception {
        zip(new File(phone.internal, "x.zip"), "docs/", "docs/img/", "docs/img/p.txt", "z.txt");
        ActivityController<ZipFileView> controller = openArchive("x.zip");
        ZipFileView view = controller.get();

        // The extract dialog proposes the current folder as its destination.
        shadowOf(view).clickMenuItem(ZipFileView.MENU_EXTRACT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Current folder", ((EditText) dialog.findViewById(R.id.input_rename)).getText().toString());
        CheckBox newFolder = (CheckBox) dialog.findViewById(R.id.checkbox_createNewFolder);
        newFolder.performClick();
        // The new-folder name field is found as the sibling right after the check box in the same
        // row; it is prefilled with the archive name without .zip.
        ViewGroup row = (ViewGroup) newFolder.getParent();
        assertEquals("x", ((EditText) row.getChildAt(row.indexOfChild(newFolder) + 1)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Start.settle();

        // Checking the box puts the entries under internal/x, keeping their folder tree.
        File dest = new File(phone.internal, "x");
        assertEquals("entry docs/img/p.txt", read(new File(dest, "docs/img/p.txt")));
        assertEquals("entry z.txt", read(new File(dest, "z.txt")));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To: x", text(progress, R.id.paste_dlg_text_to));
        // All four entries are counted, the two directory entries as well as the two files.
        assertEquals("4/4", text(progress, R.id.paste_dlg_text_count));
        assertEquals("Extraction complete", ShadowToast.getTextOfLatestToast());
        // After extracting, the viewer finishes and hands the destination path back in the "path"
        // extra of an OK result.
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals(dest.getPath(), shadowOf(view).getResultIntent().getStringExtra("path"));

        // The result is delivered to the browser by hand, as Robolectric does not route it between
        // the two controllers. Once resumed, the browser shows the contents of x rather than x
        // itself.
        shadowOf(browser.get()).receiveResult(view.getIntent(), Activity.RESULT_OK, shadowOf(view).getResultIntent());
        browser.resume();
        Start.settle();
        List<String> shown = Phone.texts(browser.get());
        assertTrue(shown.toString(), shown.contains("docs") && shown.contains("z") && !shown.contains("x"));
    }

    @Test
    public void detailsShowTheArchivesNameSizeDateAndLocation() throws Exception {
        // The archive sits in the Down subfolder, so the location line must read Internal
        // storage/Down.
        File archive = new File(phone.internal, "Down/x.zip");
        archive.getParentFile().mkdirs();
        zip(archive, "z.txt");
        // The browser is opened and moved into Down first, so openArchive reuses it and taps x.zip
        // there.
        openBrowser();
        tap(browser.get(), "Down");
        ZipFileView view = openArchive("x.zip").get();

        shadowOf(view).clickMenuItem(ZipFileView.MENU_DETAIL);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        Date date = new Date(archive.lastModified());
        assertEquals("x.zip", text(details, R.id.name_details));
        // The size is compared with the app's own formatter, so the test does not fix the units or
        // rounding.
        assertEquals(((Global) view.getApplication()).getFileManager().getStringFilesize(archive.length()),
                text(details, R.id.size_details));
        // The modified line is the date and then the time, each in the device locale's format.
        assertEquals(DateFormat.getDateFormat(view).format(date) + " " + DateFormat.getTimeFormat(view).format(date),
                text(details, R.id.modified_details));
        assertEquals("Internal storage/Down", text(details, R.id.location_details));
        // The contents section of the details dialog is hidden for an archive.
        assertEquals(View.GONE, details.findViewById(R.id.contents_layout_datails).getVisibility());
    }

    // ---- helpers ----

    private void openBrowser() throws Exception {
        // The start menu's all-files item starts the browser, which is built from the intent that
        // click produced.
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        browser = Robolectric.buildActivity(MainView.class, shadowOf(menu).getNextStartedActivity()).setup();
        Start.settle();
    }

    /** Taps the archive in the browser (opened on internal storage unless open already). */
    private ActivityController<ZipFileView> openArchive(String name) throws Exception {
        if (browser == null) {
            openBrowser();
        }
        tap(browser.get(), name);
        // The browser is paused before its started intent is read, as it would be once the viewer
        // comes to the front. The extract test later resumes it.
        browser.pause();
        Intent intent = shadowOf(browser.get()).getNextStartedActivity();
        // The intent carries the archive's full path in the "zip" extra.
        assertEquals(name, new File(intent.getStringExtra("zip")).getName());
        ActivityController<ZipFileView> controller = Robolectric.buildActivity(ZipFileView.class, intent).setup();
        Start.settle();
        return controller;
    }

    /**
     * Whichever of the list or the grid is visible, so callers work in both the browser and the
     * viewer.
     */
    private static AbsListView shown(Activity activity) {
        AbsListView list = (AbsListView) activity.findViewById(R.id.listview_main);
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) activity.findViewById(R.id.gridview_main);
    }

    /**
     * The viewer's adapter holds ZipItem objects and the browser's holds FileItem objects; each
     * names its entry differently.
     */
    private static String nameAt(AbsListView view, int i) {
        Object item = view.getItemAtPosition(i);
        return item instanceof ZipItem ? ((ZipItem) item).getItemName() : ((FileItem) item).getFileName();
    }

    static List<String> entries(Activity activity) {
        AbsListView view = shown(activity);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++) {
            out.add(nameAt(view, i));
        }
        return out;
    }

    /**
     * Fails with the name if it is not listed. Otherwise it clicks with a freshly made item view,
     * the way a real tap passes the row's view.
     */
    static void tap(Activity activity, String name) throws Exception {
        AbsListView view = shown(activity);
        int pos = entries(activity).indexOf(name);
        assertTrue(name + " not shown", pos >= 0);
        view.performItemClick(view.getAdapter().getView(pos, null, view), pos, view.getItemIdAtPosition(pos));
        Start.settle();
    }

    private static void assertPath(ZipFileView view, String label, boolean upEnabled) {
        assertEquals(label, ((TextView) view.findViewById(R.id.path)).getText().toString());
        assertEquals(upEnabled, view.findViewById(R.id.topbtn).isEnabled());
    }

    /**
     * Button handlers run through the main looper, so it is idled before the caller asserts.
     */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** An archive made with java.util.zip; each file entry holds "entry " + its name. */
    static void zip(File archive, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(("entry " + name).getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
