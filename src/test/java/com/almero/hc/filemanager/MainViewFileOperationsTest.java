/*
 * Tests MainView's new-folder, rename and delete flows end to end, and holds the touch and dialog
 * helpers that the other MainView tests import. The helpers find a row by file name in whichever
 * of the grid or list is visible, press it as a finger would, and tap items of the active
 * multi-select menu. They also click dialog buttons and run the main looper so posted callbacks
 * fire, while ok and open also call Start.settle so background work finishes. The tests then check
 * toasts, progress dialogs, the files on disk and the rows shown.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.almero.hc.filemanager.search.engine.FileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import example.Start;

/**
 * New folder from MainView's options menu, rename and delete from its multi-select menu, each run
 * from the launcher: All, then the options menu or a long-press. The helpers serve the other
 * MainView test classes too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewFileOperationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    // ---- helpers, also used by the other MainView test classes ----

    /** The launcher, then the All tile. */
    static MainView openAll() throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        return (MainView) Phone.next(menu);
    }

    /** The list or grid that MainView shows. */
    static AbsListView shown(Activity mv) {
        AbsListView grid = mv.findViewById(R.id.gridview_main);
        // Returns the grid when it is visible and the list otherwise, so the helpers work with
        // either view option.
        return grid.getVisibility() == View.VISIBLE ? grid : (AbsListView) mv.findViewById(R.id.listview_main);
    }

    /**
     * Searches the adapter rather than the on-screen children, so an off-screen row is still
     * found; an unknown name fails the test with an AssertionError.
     */
    static int position(AbsListView view, String name) {
        for (int i = 0; i < view.getCount(); i++) {
            if (((FileItem) view.getItemAtPosition(i)).getFileName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    /** Holds a finger on the row until the long-press fires, as on a phone. */
    static void longPress(Activity mv, String name) throws Exception {
        AbsListView view = shown(mv);
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one, and the row must be on screen.
        View child = view.getChildAt(position(view, name) - view.getFirstVisiblePosition());
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the looper for twice the long-press timeout lets the view's delayed long-press
        // check run before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        // The UP event keeps t as its down time, so DOWN and UP form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a row: in multi-select it toggles the row. */
    static void tap(Activity mv, String name) throws Exception {
        AbsListView view = shown(mv);
        int pos = position(view, name);
        // performItemClick calls the item click listener with the row's view, position and id, as
        // a tap would.
        view.performItemClick(view.getChildAt(pos - view.getFirstVisiblePosition()), pos, view.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a folder opens it once its list is loaded. */
    static void open(Activity mv, String name) throws Exception {
        tap(mv, name);
        Start.settle();
    }

    static boolean offered(MainView mv, int id) throws Exception {
        // An item counts as offered when it is visible in the multi-select menu; Browser.mode
        // gives null once the mode has ended, so this needs an active mode.
        return Browser.mode(mv).getMenu().findItem(id).isVisible();
    }

    /** Taps an item of the multi-select menu; the dialogs it opens are not settled. */
    static void act(MainView mv, int id) throws Exception {
        // Asserting first makes the test fail with a message when the item is hidden.
        assertTrue("menu item not offered", offered(mv, id));
        Browser.mode(mv).getMenu().performIdentifierAction(id, 0);
    }

    static AlertDialog dialog() {
        // Returns the latest dialog of any kind cast to AlertDialog, which serves for input,
        // confirmation and progress dialogs alike.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A dialog button; the dialog runs its listener from the looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** OK, then the work it starts in the background. */
    static void ok(AlertDialog dialog) throws Exception {
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Start.settle();
    }

    static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String title(MainView mv) {
        return ((TextView) mv.getWindow().getDecorView().findViewById(R.id.multimode_title_text)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void newFolderFromTheOptionsMenuIsNamedCheckedMadeAndShown() throws Exception {
        // With Folder 00 taken, the dialog suggests Folder 01.
        new File(phone.internal, "Folder 00").mkdir();
        MainView mv = openAll();

        // Counts the entries in the internal root before any attempt, to prove later that refused
        // and cancelled names made nothing.
        int before = phone.internal.list().length;
        // Global.isValidName's codes, each with its own message on OK.
        String[][] refused = {
                {"  ", "Enter a name"},
                {"...", "Enter a valid file name"},
                {".a", "Name cannot start with a dot"},
                {"a.", "Name cannot end with a dot"},
                {"Folder 00", "Folder 00 already exists"},
        };
        for (String[] name : refused) {
            // Each pass reopens the dialog, and it still suggests Folder 01.
            shadowOf(mv).clickMenuItem(MainView.MENU_NEWFOLDER);
            EditText field = dialog().findViewById(R.id.input_rename);
            assertEquals("Folder 01", field.getText().toString());
            field.setText(name[0]);
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
            // The name is the assertion message, so a failure shows which input got the wrong
            // toast.
            assertEquals(name[0], name[1], ShadowToast.getTextOfLatestToast());
        }
        // Emoji and the symbols FileNameFilter blocks never get into the field.
        shadowOf(mv).clickMenuItem(MainView.MENU_NEWFOLDER);
        EditText field = dialog().findViewById(R.id.input_rename);
        field.setText("a\uD83D\uDE00");
        assertEquals("Emoji cannot be used in names", ShadowToast.getTextOfLatestToast());
        // The emoji text is rejected whole, and the field keeps its earlier text.
        assertEquals("Folder 01", field.getText().toString());
        field.setText("a/b");
        assertEquals("Name cannot contain special symbols", ShadowToast.getTextOfLatestToast());
        // After "a/b" is rejected the field is left empty and OK is disabled.
        assertEquals("", field.getText().toString());
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Names stop at 250 UTF-8 bytes: Korean text (3 bytes a letter) is cut at a whole letter,
        // and text pasted over one selected letter of a full name is cut to that letter's size.
        String name = "a".repeat(245);
        field.setText(name);
        // Worked bytes: 245 ASCII letters use 245 bytes, and each Korean letter takes 3, so only
        // the first one fits (248) and the other two are dropped.
        field.getText().append("\uAC00\uB098\uB2E4");
        // "bc" adds 2 bytes, filling the name to exactly 250.
        field.getText().append("bc");
        assertEquals(name + "\uAC00bc", field.getText().toString());
        // The name is full, so replacing the 1-byte "a" leaves room for 1 byte: only "x" is kept.
        field.getText().replace(0, 1, "x\uB098\uB2E4");
        assertEquals("x" + name.substring(1) + "\uAC00bc", field.getText().toString());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Cancel made no folder, and neither did the refused names.
        assertEquals(before, phone.internal.list().length);

        shadowOf(mv).clickMenuItem(MainView.MENU_NEWFOLDER);
        // OK with the suggested name makes Folder 01, and ok settles that background work.
        ok(dialog());
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
        File made = new File(phone.internal, "Folder 01");
        assertTrue(made.isDirectory());
        assertTrue(Phone.texts(mv).contains("Folder 01"));
    }

    @Test
    public void renameKeepsEachExtensionAndNumbersTakenNames() throws Exception {
        Phone.write(phone.internal, "note.txt", "n");
        Phone.write(phone.internal, "memo.txt", "m");
        Phone.write(phone.internal, "a.csv", "a");
        Phone.write(phone.internal, "b.csv", "b");
        new File(phone.internal, "Dir").mkdir();
        MainView mv = openAll();

        longPress(mv, "note.txt");
        act(mv, R.id.rename);
        EditText field = dialog().findViewById(R.id.input_rename);
        // Rename shows the name without its extension.
        assertEquals("note", field.getText().toString());
        field.setText("memo");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // memo is refused because the kept .txt turns it into memo.txt, which already exists.
        assertEquals("memo already exists", ShadowToast.getTextOfLatestToast());

        longPress(mv, "note.txt");
        act(mv, R.id.rename);
        ((EditText) dialog().findViewById(R.id.input_rename)).setText("idea");
        ok(dialog());
        assertEquals("1 item(s) renamed", ShadowToast.getTextOfLatestToast());
        // The new name gets note's .txt extension back.
        assertTrue(new File(phone.internal, "idea.txt").exists());
        assertFalse(new File(phone.internal, "note.txt").exists());

        // Several items take one base name: the second csv finds "set.csv" taken.
        longPress(mv, "a.csv");
        tap(mv, "b.csv");
        tap(mv, "Dir");
        act(mv, R.id.rename);
        // The field offers the base name of the first selected item.
        assertEquals("a", ((EditText) dialog().findViewById(R.id.input_rename)).getText().toString());
        ((EditText) dialog().findViewById(R.id.input_rename)).setText("set");
        // Worked names: a.csv becomes set.csv and b.csv becomes set(1).csv, while Dir has no
        // extension and so no clash, and becomes set.
        ok(dialog());
        AlertDialog progress = dialog();
        assertEquals("3/3", text(progress, R.id.paste_dlg_text_count));
        assertEquals("100%", text(progress, R.id.paste_dlg_text_percent));
        // A rename of several items runs a progress dialog that ends at 3/3 and 100% and then
        // closes.
        assertFalse(progress.isShowing());
        assertEquals("3 item(s) renamed", ShadowToast.getTextOfLatestToast());
        assertEquals("a", read(new File(phone.internal, "set.csv")));
        assertEquals("b", read(new File(phone.internal, "set(1).csv")));
        assertTrue(new File(phone.internal, "set").isDirectory());
        assertTrue(Phone.texts(mv).contains("set(1)"));
    }

    @Test
    public void deleteConfirmsThenRemovesFoldersWithTheirContents() throws Exception {
        Phone.write(phone.internal, "Dir/in.txt", "in");
        Phone.write(phone.internal, "Dir/sub/deep.txt", "deep");
        Phone.write(phone.internal, "x.txt", "x");
        Phone.write(phone.internal, "keep.txt", "k");
        MainView mv = openAll();

        longPress(mv, "Dir");
        tap(mv, "x.txt");
        act(mv, R.id.delete);
        // Only selected items are counted: Dir counts once, though it holds three entries.
        assertEquals("Delete 2 item(s)?", shadowOf(dialog()).getMessage().toString());
        ok(dialog());
        assertEquals("2/2", text(dialog(), R.id.paste_dlg_text_count));
        assertEquals("100%", text(dialog(), R.id.paste_dlg_text_percent));
        assertEquals("2 item(s) deleted", ShadowToast.getTextOfLatestToast());
        // Dir is removed with its contents, and keep.txt, which was not selected, remains.
        assertFalse(new File(phone.internal, "Dir").exists());
        assertFalse(new File(phone.internal, "x.txt").exists());
        assertTrue(new File(phone.internal, "keep.txt").exists());
        assertFalse(Phone.texts(mv).contains("Dir"));
        // The finished delete also ends multi-select.
        assertNull(Browser.mode(mv));
    }
}
