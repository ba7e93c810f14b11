/*
 * Exercises zipping and unzipping started from the browser's multi-select action mode. mount
 * registers ScanRecordingStore under the media authority, so the zip test can check that the new
 * archive was sent to the media scanner. Each test writes files into Phone's storage folders,
 * opens the browser through the start menu and checks grid items to get the action mode. It then
 * runs Zip or Unzip and answers the dialogs. Since the work can need several settle rounds,
 * results are awaited with waitFor, which settles until the expected toast appears or forty rounds
 * pass.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.almero.hc.filemanager.search.engine.FileItem;
import example.Start;
import stubs.media.MediaStoreProvider;

/** Zip and unzip from the browser's multi-select menu (OptionMenuActor actions 6 and 7). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZipUnzipTest {
    /**
     * A fresh folder per test, under which Phone keeps its internal, SD card and USB folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    /** The media store stand-in, noting each path the media scanner is asked to scan. */
    public static class ScanRecordingStore extends MediaStoreProvider {
        /**
         * Static, so tests read it without a handle on the provider instance; synchronized,
         * because calls may come on a thread other than the test's. It survives between tests, so
         * mount clears it.
         */
        static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only scan_file requests are recorded; every call is still passed to the parent
            // provider.
            if ("scan_file".equals(method)) {
                scanned.add(arg);
            }
            return super.call(method, arg, extras);
        }
    }

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        ScanRecordingStore.scanned.clear();
        // "media" is the MediaStore authority, so the app's media-store calls reach this provider.
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(ScanRecordingStore.class).create(info);
    }

    @Test
    public void zipKeepsTheTreeWritesEucKrNamesIntoTheChosenStorageAndScansIt() throws Exception {
        Phone.write(phone.internal, "Docs/a.txt", "aaa");
        Phone.write(phone.internal, "Docs/sub/b.txt", "bbb");
        Phone.write(phone.internal, "Docs/한글.txt", "kor");
        // A file already named Zip 01.zip makes the dialog propose the next number, Zip 02.
        Phone.write(phone.internal, "Docs/Zip 01.zip", "taken");
        // Creating the USB folder makes USB storage one of the save targets.
        phone.otg.mkdir();
        MainView browser = openAll();
        tap(browser, "Docs");

        // Only sub and 한글.txt are checked, so a.txt and the other zip must stay out of the
        // archive.
        ActionMode mode = select(browser, "sub", "한글.txt");
        assertTrue(mode.getMenu().findItem(R.id.zip).isVisible());
        mode.getMenu().performIdentifierAction(R.id.zip, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zip 02", ((EditText) dialog.findViewById(R.id.input_rename)).getText().toString());
        Spinner saveTo = (Spinner) dialog.findViewById(R.id.spinner_savefolder);
        String docs = new File(phone.internal, "Docs").getPath();
        // The save spinner offers the three storage roots and then the current folder, which is
        // preselected.
        assertEquals(Arrays.asList("Internal storage", "SD card", "USB storage", docs), items(saveTo));
        assertEquals(docs, saveTo.getSelectedItem());
        // Position 1 is SD card, so the archive must land in phone.microsd.
        saveTo.setSelection(1);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Start.settle();

        File archive = new File(phone.microsd, "Zip 02.zip");
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To: Zip 02.zip", ((TextView) progress.findViewById(R.id.paste_dlg_text_to)).getText().toString());
        assertFalse(progress.isShowing());
        assertEquals("Compression complete", ShadowToast.getTextOfLatestToast());
        // The names decode back to 한글.txt only if they were written in EUC-KR. Folder entries keep
        // paths relative to Docs, such as sub/b.txt.
        try (ZipFile zip = new ZipFile(archive, Charset.forName("EUC-KR"))) {
            assertEquals(new HashSet<String>(Arrays.asList("sub/", "sub/b.txt", "한글.txt")), names(zip));
            assertEquals("bbb", new String(zip.getInputStream(zip.getEntry("sub/b.txt")).readAllBytes(), "UTF-8"));
        }
        // The raw EUC-KR bytes of the name must appear in the file, confirming the name is not
        // stored in another encoding.
        assertTrue(contains(Files.readAllBytes(archive.toPath()), "한글.txt".getBytes("EUC-KR")));
        // The scanner is asked for the archive's canonical path.
        assertTrue(ScanRecordingStore.scanned.toString(), ScanRecordingStore.scanned.contains(archive.getCanonicalPath()));
    }

    @Test
    public void cancellingAZipDeletesThePartialArchive() throws Exception {
        // 16 MiB of seeded random bytes barely compress, so zipping takes long enough to cancel,
        // and each run sees the same data.
        byte[] noise = new byte[16 << 20];
        new Random(1).nextBytes(noise);
        try (FileOutputStream out = new FileOutputStream(new File(phone.internal, "big.bin"))) {
            out.write(noise);
        }
        MainView browser = openAll();
        // No Zip 01.zip exists here, so the proposed name is Zip 01; that is the file checked for
        // afterwards.
        select(browser, "big.bin").getMenu().performIdentifierAction(R.id.zip, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the OK tap runs before Cancel: idling on would also run the zip's progress
        // updates until it has finished.
        shadowOf(Looper.getMainLooper()).runOneTask();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is now the progress dialog, recognised by its progress bar.
        assertTrue(progress.findViewById(R.id.progress_paste_dlg) != null);
        press(progress, AlertDialog.BUTTON_NEGATIVE);
        waitFor("Compression cancelled");

        // After Cancel, the partly written archive is deleted.
        assertFalse(new File(phone.internal, "Zip 01.zip").exists());
    }

    @Test
    public void unzipIntoANewSubfolderWithAValidName() throws Exception {
        zip(new File(phone.internal, "photos.zip"), "docs/", "docs/img/p.txt", "top.txt");
        MainView browser = openAll();

        unzipDialog(browser, "photos.zip");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unzip proposes the current folder first.
        assertEquals("Current folder", ((EditText) dialog.findViewById(R.id.input_rename)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.checkbox_createNewFolder)).performClick();
        EditText folder = (EditText) dialog.findViewById(R.id.input_folder);
        // Checking the box suggests the archive's base name, photos, as the new folder.
        assertEquals("photos", folder.getText().toString());
        folder.setText(".out");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // A name starting with a dot is refused with a toast.
        assertEquals("Name cannot start with a dot", ShadowToast.getTextOfLatestToast());

        // The archive stays selected, so the dialog is reopened on the same selection. Checking
        // the box again restores the suggested name photos.
        unzipDialog(browser, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox_createNewFolder)).performClick();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor("Extraction complete");

        assertEquals("entry docs/img/p.txt", read(new File(phone.internal, "photos/docs/img/p.txt")));
        assertEquals("entry top.txt", read(new File(phone.internal, "photos/top.txt")));
        // The refused name was never created.
        assertFalse(new File(phone.internal, ".out").exists());
    }

    @Test
    public void existingNamesAskBeforeOverwritingAndEscapingEntriesAreRefused() throws Exception {
        // ../escaped.txt points outside the destination; the test checks that it is not written
        // into the temporary root.
        zip(new File(phone.internal, "a.zip"), "top.txt", "docs/p.txt", "../escaped.txt");
        // An existing top.txt makes the unzip ask before overwriting.
        Phone.write(phone.internal, "top.txt", "old");
        MainView browser = openAll();

        unzipDialog(browser, "a.zip");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Files with the same name exist. Overwrite?", message(prompt));
        // Declining the prompt extracts nothing at all: top.txt keeps its old text and docs is not
        // created.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        Start.settle();
        assertEquals("old", read(new File(phone.internal, "top.txt")));
        assertFalse(new File(phone.internal, "docs").exists());

        unzipDialog(browser, "a.zip");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        // Accepting the prompt overwrites top.txt and extracts the rest of the tree.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("Extraction complete");
        assertEquals("entry top.txt", read(new File(phone.internal, "top.txt")));
        assertEquals("entry docs/p.txt", read(new File(phone.internal, "docs/p.txt")));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void aCorruptOrMissingArchiveShowsTheLostZipFileMessage() throws Exception {
        // Three failures: a file that is not a zip, an archive deleted while the dialog is open,
        // and one spoilt while the overwrite prompt waits.
        Phone.write(phone.internal, "bad.zip", "this is not an archive");
        zip(new File(phone.internal, "gone.zip"), "x.txt");
        zip(new File(phone.internal, "clash.zip"), "x.txt");
        Phone.write(phone.internal, "x.txt", "here");
        MainView browser = openAll();

        unzipDialog(browser, "bad.zip");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        assertEquals("Unable to open the zip file", ShadowToast.getTextOfLatestToast());

        // Clearing toasts stops the previous failure's message from satisfying the next assertion.
        ShadowToast.reset();
        unzipDialog(browser, "gone.zip");
        // The archive is deleted after the dialog opens but before OK is pressed.
        assertTrue(new File(phone.internal, "gone.zip").delete());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        assertEquals("Unable to open the zip file", ShadowToast.getTextOfLatestToast());

        // Spoilt while the overwrite prompt is up: the count after OK reads it again.
        ShadowToast.reset();
        unzipDialog(browser, "clash.zip");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        Phone.write(phone.internal, "clash.zip", "spoilt");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        assertEquals("Unable to open the zip file", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private MainView openAll() throws Exception {
        // Returns the browser started by the start menu's all-files item.
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        return (MainView) Phone.next(menu);
    }

    private static GridView grid(MainView browser) {
        return (GridView) browser.findViewById(R.id.gridview_main);
    }

    /**
     * Matches on file name and fails with an AssertionError if the name is not in the grid.
     */
    private static int position(MainView browser, String name) {
        GridView grid = grid(browser);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((FileItem) grid.getItemAtPosition(i)).getFileName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static void tap(MainView browser, String name) throws Exception {
        GridView grid = grid(browser);
        int pos = position(browser, name);
        // Clicks with a freshly made item view, the way a real tap passes the tile's view, then
        // settles.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, grid.getItemIdAtPosition(pos));
        Start.settle();
    }

    /** Checks the named items, as a long press and taps on their check boxes do. */
    private static ActionMode select(MainView browser, String... names) throws Exception {
        for (String name : names) {
            grid(browser).setItemChecked(position(browser, name), true);
        }
        return Browser.mode(browser);
    }

    /**
     * Selects the archive (null keeps the current selection) and taps Unzip in the multi-select
     * menu, which offers it for one zip.
     */
    private static void unzipDialog(MainView browser, String archive) throws Exception {
        ActionMode mode = archive == null ? Browser.mode(browser) : select(browser, archive);
        // Unzip must be offered before it is tapped.
        assertTrue(mode.getMenu().findItem(R.id.unzip).isVisible());
        mode.getMenu().performIdentifierAction(R.id.unzip, 0);
    }

    /** Taps a dialog button; the dialog handles the tap through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String toast) throws Exception {
        // Up to 40 settle rounds, stopping as soon as the toast matches. If it never does, the
        // assertion reports the last toast seen.
        for (int i = 0; i < 40 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Start.settle();
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lists every spinner entry in order; each is a plain string.
     */
    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            out.add((String) spinner.getItemAtPosition(i));
        }
        return out;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view holding an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Set<String> names(ZipFile zip) {
        Set<String> out = new HashSet<String>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            out.add(e.nextElement().getName());
        }
        return out;
    }

    /**
     * Compares part against data at every start offset i with i + part.length <= data.length. An
     * empty part matches at offset 0.
     */
    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }

    /** An archive made with java.util.zip; each file entry holds "entry " + its name. */
    static void zip(File archive, String... names) throws Exception {
        // Directory entries, named with a trailing slash, get no data. Every other entry is closed
        // after its bytes are written.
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

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
