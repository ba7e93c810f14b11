/*
 * Tests for the documents picker, which shows every file of a few document types from all mounted
 * storages in one flat list. Each test builds a fresh Phone over a temporary folder. It starts the
 * picker through FileChooserTest.pick, which resolves a GET_CONTENT request through the manifest
 * and waits for the load. The tests then drive the shown list or grid by file name, through the
 * static helpers here, and check the result intent, the saved settings or the rescan after an
 * eject. The helpers find a row by its adapter position, so each test must call them after the
 * list has loaded.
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
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.TextView;

import com.almero.hc.filemanager.dialog.SkyWheelSortingPicker;
import com.almero.hc.filemanager.search.engine.FileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileChooserDocumentsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        // Of the six files, b.png and page.html are the ones the picker must leave out,
        // Documents/deep.docx checks that subfolders are flattened, and sd.xls checks that the SD
        // card is included.
        Phone.write(phone.internal, "report.pdf", "pdf");
        Phone.write(phone.internal, "notes.txt", "txt");
        Phone.write(phone.internal, "Documents/deep.docx", "docx");
        Phone.write(phone.internal, "b.png", "png");
        Phone.write(phone.internal, "page.html", "html");
        Phone.write(phone.microsd, "sd.xls", "xls");
    }

    /**
     * The returned activity has been through setup and its first load, so names() can read it at
     * once.
     */
    static FileChooserDocuments documents(Intent intent) throws Exception {
        return FileChooserTest.pick(intent, FileChooserDocuments.class).get();
    }

    /**
     * The picker shows either a list view or a grid view, depending on its own view setting, so
     * the helpers read whichever one is visible and fall back to the grid.
     */
    static AbsListView shown(Activity a) {
        AbsListView list = a.findViewById(R.id.listview_main);
        return list.isShown() ? list : (AbsListView) a.findViewById(R.id.gridview_main);
    }

    /**
     * Reads the adapter, not the child views, so it lists every item even if some rows are not
     * laid out, in display order.
     */
    static List<String> names(Activity a) {
        AbsListView list = shown(a);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(((FileItem) list.getItemAtPosition(i)).getFileName());
        }
        return out;
    }

    /**
     * getChildAt takes an index among the laid-out children, so the adapter position is shifted by
     * the first visible position. The assertion fails with the current list when the name is
     * absent, which stops the lookup from returning a wrong row.
     */
    static View row(Activity a, String name) {
        AbsListView list = shown(a);
        int pos = names(a).indexOf(name);
        assertTrue(name + " in " + names(a), pos >= 0);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static void tap(Activity a, String name) {
        AbsListView list = shown(a);
        int pos = names(a).indexOf(name);
        // The row view, the position and the item id passed here are what the list's
        // OnItemClickListener receives, as a real tap would deliver them.
        list.performItemClick(row(a, name), pos, list.getItemIdAtPosition(pos));
    }

    /** A finger held on the row until the long-press timeout has passed. */
    static void longPress(Activity a, String name) {
        AbsListView list = shown(a);
        View row = row(a, name);
        // Uses the middle of the row, in the list's coordinates, so that the list's own hit test
        // resolves the touch to this row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper runs past the tap timeout plus the long-press timeout, with 100 ms to
        // spare, so the list's pending long-press check fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The up event keeps the down time of the press, so it belongs to the same gesture; a
        // second idle then runs any work the release posts.
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickOneDocumentFromTheFlatList() throws Exception {
        FileChooserDocuments docs = documents(FileChooserTest.getContent("*/*"));
        List<String> shown = names(docs);
        // Only four of the six files are listed: the PNG and the HTML page are not document types
        // for this picker.
        assertEquals(shown.toString(), 4, shown.size());
        assertTrue(shown.toString(), shown.contains("report.pdf") && shown.contains("notes.txt")
                && shown.contains("deep.docx") && shown.contains("sd.xls"));
        // The documents picker hides the top area, so there is no storage chooser or path bar to
        // drive.
        assertEquals(View.GONE, docs.findViewById(R.id.top_area).getVisibility());

        tap(docs, "deep.docx");
        assertTrue(docs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(docs).getResultCode());
        Intent result = shadowOf(docs).getResultIntent();
        // The tapped file came from the Documents subfolder, and the result carries its real file
        // path even though the list showed it flat.
        assertEquals(Uri.fromFile(new File(phone.internal, "Documents/deep.docx")), result.getData());
        // A single pick answers with getData only; a ClipData appears only for several files.
        assertNull(result.getClipData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aRequestedTypeListsOnlyItsExtension() throws Exception {
        // Each MIME type narrows the list to the one matching extension: application/pdf keeps
        // report.pdf and text/plain keeps notes.txt.
        assertEquals("[report.pdf]", names(documents(FileChooserTest.getContent("application/pdf"))).toString());
        assertEquals("[notes.txt]", names(documents(FileChooserTest.getContent("text/plain"))).toString());
    }

    @Test
    public void longPressPicksSeveral() throws Exception {
        FileChooserDocuments docs = documents(FileChooserTest.getContent("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        TextView ok = docs.findViewById(R.id.bottom_confirm_btn);
        longPress(docs, "report.pdf");
        assertTrue(docs.isMultiMode());
        // The long press itself selects report.pdf without finishing; the check box of notes.txt
        // then adds the second, so the title reads 2 selected.
        assertFalse(docs.isFinishing());
        row(docs, "notes.txt").findViewById(R.id.check_box).performClick();
        TextView title = docs.getWindow().getDecorView().findViewById(R.id.multimode_title_text);
        assertEquals("2 selected", title.getText().toString());
        assertTrue(ok.isShown());
        ok.performClick();

        assertTrue(docs.isFinishing());
        Intent result = shadowOf(docs).getResultIntent();
        ClipData clip = result.getClipData();
        assertEquals(2, clip.getItemCount());
        // The clip items follow the order of selection, report.pdf first, then notes.txt, and the
        // clip's MIME type is the requested one.
        assertEquals(Uri.fromFile(new File(phone.internal, "report.pdf")), clip.getItemAt(0).getUri());
        assertEquals(Uri.fromFile(new File(phone.internal, "notes.txt")), clip.getItemAt(1).getUri());
        assertEquals("*/*", clip.getDescription().getMimeType(0));
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void viewAndSortChoicesAreThePickersOwn() throws Exception {
        SettingDB db = ((Global) RuntimeEnvironment.getApplication()).getSettingDB();
        // The shared browser setting is set to list first, so the later checks can tell the
        // picker's own setting apart from it.
        db.setProperty_ViewOption(SettingDB.VIEWOPTION_LIST);
        FileChooserDocuments docs = documents(FileChooserTest.getContent("*/*"));
        assertTrue(docs.findViewById(R.id.listview_main).isShown());

        shadowOf(docs).clickMenuItem(FileChooserDocuments.MENU_VIEWOPTION);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SettingDB.VIEWOPTION_ICON);
        assertTrue(docs.findViewById(R.id.gridview_main).isShown());
        // Choosing the icon view changes only the picker's document view option; the shared view
        // option still reads list.
        assertEquals(SettingDB.VIEWOPTION_ICON, db.getProperty_PickerDocViewOption());
        assertEquals(SettingDB.VIEWOPTION_LIST, db.getProperty_ViewOption());

        shadowOf(docs).clickMenuItem(FileChooserDocuments.MENU_SORTINGOPTION);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        SkyWheelSortingPicker wheel = sort.findViewById(R.id.sortingPicker);
        // Name order descending gives sd.xls, report.pdf, notes.txt, deep.docx, the reverse of the
        // alphabetical order.
        wheel.setCurrentMainType(SettingDB.SORTING1_NAME);
        wheel.setCurrentSubType(SettingDB.SORTING2_DSCENDING);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sort confirmation may post its reload, so the looper is idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[sd.xls, report.pdf, notes.txt, deep.docx]", names(docs).toString());
        // The picker's sort choice leaves the shared sort direction on ascending.
        assertEquals(SettingDB.SORTING2_ASCENDING, db.getProperty_SortingOption2());
    }

    @Test
    public void ejectRescansWithoutTheEjectedStorage() throws Exception {
        FileChooserDocuments docs = documents(FileChooserTest.getContent("*/*"));
        assertTrue(names(docs).contains("sd.xls"));
        Uri sd = Uri.fromFile(phone.microsd);
        // The folder is removed before the broadcast, as an ejected card would vanish, so a rescan
        // cannot find sd.xls again.
        new File(phone.microsd, "sd.xls").delete();
        phone.microsd.delete();
        docs.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, sd));
        // The eject starts a new load, and ready waits for its progress circle to go away before
        // the list is read.
        FileChooserTest.ready(docs);
        // The three files from internal storage remain.
        assertEquals(3, names(docs).size());
        assertFalse(names(docs).contains("sd.xls"));
    }
}
