/*
 * Checks, through MainView's menus, the cases where a paste is refused and the overwrite prompt
 * shown during a paste. The shared steps come from the other browser tests: a long press starts a
 * selection, act runs an action-bar command, choose picks the target storage in the copy manager's
 * list, and paste runs the paste and waits. Each test builds files in a new Phone storage, then
 * checks the files on disk and the text of the latest toast.
 */
package com.almero.hc.filemanager;

import static com.almero.hc.filemanager.MainViewCopyPasteTest.choose;
import static com.almero.hc.filemanager.MainViewCopyPasteTest.paste;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.act;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.click;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.dialog;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.longPress;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.open;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.openAll;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.read;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.tap;
import static com.almero.hc.filemanager.MainViewFileOperationsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import example.Start;

/**
 * The rules a paste rests on, run from MainView's menus: CopyManager's refusals before copying and
 * the overwrite prompt during it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewPasteRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        // A new Phone, built on this test's own temporary folder, gives each test empty storages.
        phone = new Phone(tmp);
    }

    @Test
    public void pasteRefusesAGoneSourceAPasteIntoItselfAndAFullTarget() throws Exception {
        Phone.write(phone.internal, "A/f.txt", "f");
        new File(phone.internal, "AB").mkdir();
        // gone.txt is kept as a reference so it can be deleted after the copy and before the
        // paste.
        File gone = Phone.write(phone.internal, "gone.txt", "g");
        Phone.write(phone.internal, "c.txt", "c");
        MainView mv = openAll();

        longPress(mv, "A");
        act(mv, R.id.copy);
        choose("Internal storage");
        open(mv, "A");
        // Pasting A into A itself is refused with a toast before any copying starts.
        paste(mv);
        assertEquals("Cannot paste into the same folder or its subfolder", ShadowToast.getTextOfLatestToast());
        // The top button goes up one level, and settle lets the reload finish before the next long
        // press.
        mv.findViewById(R.id.topbtn).performClick();
        Start.settle();
        // A sibling whose name starts with the source's name is no part of it.
        open(mv, "AB");
        paste(mv);
        // The paste into AB succeeds and nests A, together with its file, inside AB.
        assertEquals("f", read(new File(phone.internal, "AB/A/f.txt")));

        mv.findViewById(R.id.topbtn).performClick();
        Start.settle();
        longPress(mv, "gone.txt");
        act(mv, R.id.copy);
        choose("Internal storage");
        // The file is removed between copy and paste, so the check made at paste time finds the
        // source missing.
        gone.delete();
        paste(mv);
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());

        longPress(mv, "c.txt");
        act(mv, R.id.copy);
        choose("SD card");
        ShadowStatFs.registerStats(phone.microsd, 10000, 2559, 2559); // just under 10 MB free
        paste(mv);
        assertEquals("Not enough storage space", ShadowToast.getTextOfLatestToast());
        // A refused paste writes nothing to the target.
        assertFalse(new File(phone.microsd, "c.txt").exists());
    }

    @Test
    public void overwritePromptAppliesToAllOrSkipsOne() throws Exception {
        Phone.write(phone.internal, "Dir/one.txt", "new1");
        Phone.write(phone.internal, "Dir/two.txt", "new2");
        Phone.write(phone.internal, "Out/one.txt", "old1");
        Phone.write(phone.internal, "Out/two.txt", "old2");
        MainView mv = openAll();
        open(mv, "Dir");

        longPress(mv, "one.txt");
        // The long press starts the selection with one.txt, and the tap adds two.txt to it.
        tap(mv, "two.txt");
        act(mv, R.id.copy);
        choose("Internal storage");
        open(mv, "Out");
        paste(mv);
        // Both names already exist in Out, so the paste stops at the first clash, one.txt.
        AlertDialog prompt = dialog();
        assertEquals("one.txt already exists. Overwrite?", text(prompt, R.id.msg_error_dlg));
        // The wake lock stays held while the paste waits on the prompt.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        CheckBox all = prompt.findViewById(R.id.checkbox_error_dlg);
        // With two items in the paste the apply-to-all box is shown; in the one-item paste below
        // it is hidden.
        assertEquals(View.VISIBLE, all.getVisibility());
        all.setChecked(true);
        // Checking the box and pressing Overwrite answers both clashes, so both files are replaced
        // and the count is 2.
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        Start.settle();
        assertEquals("new1", read(new File(phone.internal, "Out/one.txt")));
        assertEquals("new2", read(new File(phone.internal, "Out/two.txt")));
        assertEquals("2 item(s) pasted", ShadowToast.getTextOfLatestToast());

        // The source changes to "newer", so a skipped overwrite can be told apart from a done one.
        Phone.write(phone.internal, "Dir/one.txt", "newer");
        mv.findViewById(R.id.topbtn).performClick();
        Start.settle();
        open(mv, "Dir");
        longPress(mv, "one.txt");
        act(mv, R.id.copy);
        choose("Internal storage");
        open(mv, "Out");
        paste(mv);
        prompt = dialog();
        assertEquals(View.GONE, prompt.findViewById(R.id.checkbox_error_dlg).getVisibility());
        // The negative button skips this file, so Out/one.txt keeps new1 and nothing counts as
        // pasted.
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        Start.settle();
        assertEquals("new1", read(new File(phone.internal, "Out/one.txt")));
        assertEquals("0 item(s) pasted", ShadowToast.getTextOfLatestToast());
    }
}
