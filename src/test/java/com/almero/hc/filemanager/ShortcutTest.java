/*
 * Robolectric tests of the home-screen shortcuts made from the browser's multi-select, and of
 * ShortcutFileActor, the activity that zip shortcuts start. The tests pick items with the Browser
 * helpers, tap the shortcut action, and collect the launcher's install broadcasts by name with
 * shortcuts(). Each shortcut's inner intent is then started as the launcher would start it, either
 * directly or through open, which reuses one shortcut intent aimed at other files. The broadcasts
 * are read from the application's shadow, so they accumulate over the whole test.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import example.Start;

import static com.almero.hc.filemanager.Browser.*;

/** Home-screen shortcuts from the browser's multi-select, and ShortcutFileActor, which opens them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShortcutTest {
    /**
     * The launcher's install-shortcut broadcast action; shortcuts() keeps only broadcasts with
     * this action.
     */
    private static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    @Test
    public void shortcutsForAFolderAZipAndAFileReachTheLauncher() throws Exception {
        // One item of each kind: a folder (the parent of song.txt), a zip with one entry, a typed
        // file, and x.qqq, whose extension has no type.
        File music = Phone.write(phone.internal, "Music/song.txt", "s").getParentFile();
        File zip = zip(new File(phone.internal, "pack.zip"), "inside.txt");
        File note = Phone.write(phone.internal, "note.txt", "n");
        Phone.write(phone.internal, "x.qqq", "no type");
        MainView browser = browse();
        // The four items are picked by name with the extension left off.
        select(browser, "Music", "pack", "note", "x");
        tap(browser, R.id.shortcut);

        // x.qqq has no type, so three shortcuts are made.
        assertEquals(String.format(browser.getString(R.string.n_folder_shortcuts), 3),
                ShadowToast.getTextOfLatestToast());
        Map<String, Intent> sent = shortcuts();
        assertEquals(3, sent.size());

        // A folder shortcut uses the packaged folder icon resource, sets duplicate to false, and
        // opens MainView by ACTION_MAIN with the folder's path in EXTRA_GOTO_TARGET_PATH.
        Intent folder = sent.get("Music");
        Intent.ShortcutIconResource icon = folder.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(browser.getResources().getResourceName(R.drawable.shortcut_folder_144), icon.resourceName);
        assertFalse(folder.getBooleanExtra("duplicate", true));
        Intent opens = folder.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName(browser, MainView.class), opens.getComponent());
        assertEquals(Intent.ACTION_MAIN, opens.getAction());
        assertEquals(music.getAbsolutePath(), opens.getStringExtra(MainView.EXTRA_GOTO_TARGET_PATH));

        // A zip gets a bitmap icon and goes through ShortcutFileActor, which receives the path in
        // EXTRA_APPLICATION_EXCUTE.
        Intent pack = sent.get("pack.zip");
        assertTrue(pack.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        opens = pack.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName(browser, ShortcutFileActor.class), opens.getComponent());
        assertEquals(zip.getAbsolutePath(), opens.getStringExtra(ShortcutFileActor.EXTRA_APPLICATION_EXCUTE));

        // A plain file's shortcut does not go through the actor: it is ACTION_VIEW on the file
        // Uri, with the type of a .txt file.
        Intent file = sent.get("note.txt");
        assertTrue(file.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        opens = file.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.fromFile(note), opens.getData());
        assertEquals("text/plain", opens.getType());

        // The launcher starts the folder's shortcut: the browser opens in that folder.
        Activity shown = Robolectric.buildActivity(MainView.class, folder.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT))
                .setup().get();
        // Settled before the grid is read; if the check fails, the message lists all the texts on
        // screen.
        Start.settle();
        assertTrue(Phone.texts(shown).toString(), texts(grid(shown)).contains("song"));
    }

    @Test
    public void shortcutIsOfferedForUpTo100ItemsWithAType() throws Exception {
        // x.qqq on its own has no type, so the shortcut action is hidden.
        Phone.write(phone.internal, "x.qqq", "no type");
        new File(phone.internal, "Many").mkdir();
        // 101 files, one more than the limit allows.
        for (int i = 0; i < 101; i++) {
            Phone.write(phone.internal, "Many/f" + i + ".txt", "" + i);
        }
        MainView browser = browse();
        select(browser, "x");
        assertFalse(mode(browser).getMenu().findItem(R.id.shortcut).isVisible());
        done(browser);

        open(browser, "Many");
        select(browser, "f0");
        ((View) mode(browser).getCustomView().findViewById(R.id.multimode_sel_all_chk_box)).performClick();
        Start.settle();
        assertFalse(mode(browser).getMenu().findItem(R.id.shortcut).isVisible());
        // One fewer: 100 items may be put on the home screen.
        AbsListView grid = grid(browser);
        View row = row(grid, "f0");
        // The click goes through the grid's item click, as a tap in selection mode does, and takes
        // f0 back out of the selection.
        grid.performItemClick(row, grid.getPositionForView(row), 0);
        Start.settle();
        assertTrue(mode(browser).getMenu().findItem(R.id.shortcut).isVisible());
    }

    @Test
    public void zipShortcutOpensTheZipInTheZipViewer() throws Exception {
        // Only the zip's shortcut is needed here; it is taken from the install broadcasts by its
        // full name.
        File zip = zip(new File(phone.internal, "pack.zip"), "inside.txt");
        MainView browser = browse();
        select(browser, "pack");
        tap(browser, R.id.shortcut);
        Intent opens = shortcuts().get("pack.zip").getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // The actor is started with the shortcut intent, as the launcher would start it, and is
        // finishing once it has handed the zip on.
        Activity actor = Robolectric.buildActivity(ShortcutFileActor.class, opens).setup().get();
        Start.settle();
        assertTrue(actor.isFinishing());
        // peek leaves the recorded start in place for Phone.next below.
        Intent started = shadowOf(actor).peekNextStartedActivity();
        assertEquals(new ComponentName(actor, ZipFileView.class), started.getComponent());
        assertEquals(zip.getAbsolutePath(), started.getStringExtra("zip"));
        Activity viewer = Phone.next(actor);
        assertTrue(Phone.texts(viewer).toString(), Phone.texts(viewer).contains("inside"));
    }

    @Test
    public void shortcutFileActorOpensImagesPsfAndOtherFilesAndRefusesAGoneFile() throws Exception {
        // One zip shortcut is made, and its intent is reused below for every other file; the
        // second pic.jpg sits in the dot folder .thumbs.
        File zip = zip(new File(phone.internal, "pack.zip"), "inside.txt");
        File pic = Phone.write(phone.internal, "DCIM/pic.jpg", "jpg");
        File hidden = Phone.write(phone.internal, ".thumbs/pic.jpg", "jpg");
        File psf = Phone.write(phone.internal, "show.psf", "psf");
        File note = Phone.write(phone.internal, "note.txt", "n");
        MainView browser = browse();
        select(browser, "pack");
        tap(browser, R.id.shortcut);
        Intent shortcut = shortcuts().get("pack.zip").getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // An image is scanned first, and the gallery gets its media-store Uri.
        Intent sent = open(shortcut, pic);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.getDataString(), sent.getDataString().startsWith("content://media/external/images/media/"));
        assertFalse(sent.getBooleanExtra("SingleItemOnly", true));
        assertEquals(1, sent.getIntExtra("mediaTypes", 0));

        sent = open(shortcut, hidden);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.fromFile(hidden), sent.getData());
        assertEquals("image/*", sent.getType());

        // A .psf file is opened with ACTION_VIEW on its file Uri; its type is not checked.
        sent = open(shortcut, psf);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.fromFile(psf), sent.getData());

        sent = open(shortcut, note);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.fromFile(note), sent.getData());
        assertEquals("text/plain", sent.getType());

        // With the zip deleted, the original shortcut is refused: a no_exist_file toast appears
        // during setup, the actor is finishing, and nothing is started.
        assertTrue(zip.delete());
        Activity actor = Robolectric.buildActivity(ShortcutFileActor.class, shortcut).setup().get();
        assertEquals(actor.getString(R.string.no_exist_file), ShadowToast.getTextOfLatestToast());
        assertTrue(actor.isFinishing());
        assertNull(shadowOf(actor).getNextStartedActivity());
    }

    /** Starts ShortcutFileActor with the shortcut's intent, pointed at another file. */
    private static Intent open(Intent shortcut, File file) throws Exception {
        // A copy of the shortcut with only the path extra replaced, so the caller's intent still
        // points at the zip.
        Intent intent = new Intent(shortcut).putExtra(ShortcutFileActor.EXTRA_APPLICATION_EXCUTE, file.getAbsolutePath());
        Activity actor = Robolectric.buildActivity(ShortcutFileActor.class, intent).setup().get();
        Start.settle();
        // Each call builds a new actor, so its shadow holds only the start for this file; if no
        // start was recorded, the assertion fails with the file name.
        Intent sent = shadowOf(actor).getNextStartedActivity();
        assertNotNull(file.getName() + " opened", sent);
        return sent;
    }

    /** The install-shortcut broadcasts sent so far, by shortcut name. */
    private static Map<String, Intent> shortcuts() {
        // Keyed by EXTRA_SHORTCUT_NAME, so a later broadcast with the same name replaces an
        // earlier one; file names here keep their extensions.
        Map<String, Intent> out = new HashMap<String, Intent>();
        // Every broadcast the application has sent so far in this test, not only those from the
        // last action.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (INSTALL_SHORTCUT.equals(i.getAction())) {
                out.put(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), i);
            }
        }
        return out;
    }

    private static File zip(File file, String entry) throws Exception {
        // A single entry holding the bytes of "inside"; closing the stream finishes the archive so
        // it can be read back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("inside".getBytes("UTF-8"));
            out.closeEntry();
        }
        return file;
    }

    /** Taps a folder to open it. */
    private static void open(Activity browser, String name) throws Exception {
        AbsListView grid = grid(browser);
        View row = row(grid, name);
        int pos = grid.getPositionForView(row);
        // Clicked with the row's own position and id, as a tap on the grid would be, then settled
        // before the caller reads the grid.
        grid.performItemClick(row, pos, grid.getItemIdAtPosition(pos));
        Start.settle();
    }
}
