/*
 * Runs MainView under Robolectric to check that the sort wheel and the Settings screen change the
 * file list only when the user confirms or returns. Each test writes files into the storage that
 * Phone builds, opens the browser through MainViewTest.open, then works menus and dialogs and
 * reads the shown names back through MainViewTest.names. Settings is reached through the helpers
 * settings and backFrom, which must be called in that order. The first stops the browser and
 * starts SettingView from the intent the browser asked for. The second finishes SettingView, hands
 * the result back and replays the browser's return to the front, so it reloads before the next
 * check.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.almero.hc.filemanager.dialog.SkyWheelSortingPicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewOptionsTest {
    /**
     * A new folder is made for each test and removed after it; mount hands it to Phone.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        // A new Phone is built before every test from that test's own temporary folder, so files
        // written by one test are not seen by the next.
        phone = new Phone(tmp);
    }

    /** Taps the lower half of a wheel of the sort dialog, which moves it to the next value. */
    private static void wheelNext(Dialog dialog, int wheel) {
        View w = dialog.findViewById(wheel);
        long t = SystemClock.uptimeMillis();
        // Down and up land on the same point, x 1 and y equal to the view's height (its bottom
        // edge), with the up 10 ms after the down, so no movement is reported between them.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, w.getHeight(), 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, w.getHeight(), 0));
    }

    /** Opens Settings from the options menu; the browser stops behind it. */
    private static SettingView settings(ActivityController<MainView> c) throws Exception {
        shadowOf(c.get()).clickMenuItem(MainView.MENU_SETTINGS);
        // The request code is checked here; backFrom's receiveResult matches its result to this
        // pending request by the same intent.
        ShadowActivity.IntentForResult request = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(OptionMenuActor.REQUEST_ACTION_SETTINGS, request.requestCode);
        // Pausing and stopping the browser mirrors Settings covering it, and backFrom restarts it
        // from this stopped state.
        c.pause().stop();
        // SettingView is built from the exact intent the browser started, so its getIntent is the
        // one backFrom passes to receiveResult.
        return Robolectric.buildActivity(SettingView.class, request.intent).setup().get();
    }

    /** Leaves Settings as Back does: the browser gets the result and comes back. */
    private static void backFrom(SettingView s, ActivityController<MainView> c) throws Exception {
        s.finish();
        // The result is RESULT_CANCELED with no data, as Back gives, so any change the browser
        // shows afterwards must come from stored settings rather than from the result.
        shadowOf(c.get()).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
        // Restart, start and resume replay the browser coming back to the front, and loaded waits
        // for the reload this triggers.
        c.restart().start().resume();
        MainViewTest.loaded(c.get());
    }

    @Test
    public void sortWheelResortsOnOkAndCancelChangesNothing() throws Exception {
        long now = System.currentTimeMillis();
        // The files are 3, 10 and 1 bytes, and 2 minutes, 0 and 1 minute old. Each file therefore
        // takes a different place under name, size and date sorting, so the expected lists tell
        // the three sorts apart.
        Phone.write(phone.internal, "a.txt", "aaa").setLastModified(now - 120000);
        Phone.write(phone.internal, "b.txt", "bbbbbbbbbb").setLastModified(now);
        Phone.write(phone.internal, "c.txt", "c").setLastModified(now - 60000);
        new File(phone.internal, "D1").mkdirs();
        new File(phone.internal, "D2").mkdirs();
        MainView v = MainViewTest.open(R.id.main_menu_all).get();
        // The default order is by name, with the two folders ahead of the files.
        List<String> byName = Arrays.asList("D1", "D2", "a.txt", "b.txt", "c.txt");
        assertEquals(byName, MainViewTest.names(v));
        SettingDB db = ((Global) v.getApplication()).getSettingDB();

        shadowOf(v).clickMenuItem(MainView.MENU_SORTINGOPTION);
        Dialog wheel = ShadowDialog.getLatestDialog();
        // The main wheel moves one step and then Cancel is pressed, so neither the list nor the
        // stored main sort may change.
        wheelNext(wheel, R.id.main);
        ((AlertDialog) wheel).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainViewTest.loaded(v);
        assertFalse(wheel.isShowing());
        assertEquals(byName, MainViewTest.names(v));
        // Collection.NONE is the key this all-files browser's sort is stored under, and it is
        // still by name.
        assertEquals(SettingDB.SORTING1_NAME, db.getProperty_SortingOption1(MainView.Collection.NONE));

        // Size, then its second choice, "smallest": ascending, folders first.
        shadowOf(v).clickMenuItem(MainView.MENU_SORTINGOPTION);
        wheel = ShadowDialog.getLatestDialog();
        wheelNext(wheel, R.id.main);
        wheelNext(wheel, R.id.main);
        // One step on the sub wheel gives the second choice, which the reopened picker reports as
        // sub type 1.
        wheelNext(wheel, R.id.sub);
        ((AlertDialog) wheel).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainViewTest.loaded(v);
        // The folders stay first, and the files go smallest first: c.txt (1 byte), a.txt (3),
        // b.txt (10).
        assertEquals(Arrays.asList("D1", "D2", "c.txt", "a.txt", "b.txt"), MainViewTest.names(v));
        assertEquals(SettingDB.SORTING1_SIZE, db.getProperty_SortingOption1(MainView.Collection.NONE));
        assertEquals(SettingDB.SORTING2_ASCENDING, db.getProperty_SortingOption2(MainView.Collection.NONE));
        // The IMAGE collection still holds date, so the choice is stored per collection and does
        // not touch the others.
        assertEquals(SettingDB.SORTING1_DATE, db.getProperty_SortingOption1(MainView.Collection.IMAGE));

        // The wheel opens on the choice made.
        shadowOf(v).clickMenuItem(MainView.MENU_SORTINGOPTION);
        // The picker inside the newly opened dialog reads its starting place from the stored sort.
        SkyWheelSortingPicker picker = (SkyWheelSortingPicker) ShadowDialog.getLatestDialog().findViewById(R.id.sortingPicker);
        assertEquals(SettingDB.SORTING1_SIZE, picker.getCurrentMainType());
        assertEquals(1, picker.getCurrentSubType());
    }

    @Test
    public void settingsApplyOnReturnAndResetRestoresDefaults() throws Exception {
        Phone.write(phone.internal, "Work/a.txt", "a");
        // The dot-prefixed .h.txt stays unlisted until hidden files are switched on.
        Phone.write(phone.internal, "Work/.h.txt", "h");
        new File(phone.internal, "Download").mkdirs();
        new File(phone.internal, "Music").mkdirs();
        ActivityController<MainView> c = MainViewTest.open(R.id.main_menu_all);
        MainView v = c.get();
        shadowOf(v).clickMenuItem(MainView.MENU_VIEWOPTION);
        // This picks the second entry of the view options list; the reset later brings the grid
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        MainViewTest.tap(v, "Work");
        assertEquals(Arrays.asList("a.txt"), MainViewTest.names(v));
        List<String> texts = Phone.texts(v);
        // With extensions off, the row shows a and not a.txt.
        assertTrue(texts.toString(), texts.contains("a") && !texts.contains("a.txt"));
        assertEquals(View.VISIBLE, MainViewTest.shown(v).getChildAt(0).findViewById(R.id.attribute).getVisibility());

        SettingView s = settings(c);
        // Tapping a row flips its check box; each of these three moves away from the default that
        // the reset restores below.
        s.findViewById(R.id.tr_fonly_listview).performClick();
        s.findViewById(R.id.tr_file_extensions).performClick();
        s.findViewById(R.id.tr_show_hidden).performClick();
        backFrom(s, c);
        // .h.txt is listed now and sorts ahead of a.txt by name.
        assertEquals(Arrays.asList(".h.txt", "a.txt"), MainViewTest.names(v));
        texts = Phone.texts(v);
        assertTrue(texts.toString(), texts.contains("a.txt") && texts.contains(".h.txt"));
        // Child 1 is the a.txt row, and its attribute line is gone after the first of the three
        // options was flipped.
        assertEquals(View.GONE, MainViewTest.shown(v).getChildAt(1).findViewById(R.id.attribute).getVisibility());

        // DCIM is made only now, yet it appears in the favourites after the reset, so the reset
        // builds them from the folders present at that moment.
        new File(phone.internal, "DCIM").mkdirs();
        s = settings(c);
        s.findViewById(R.id.tr_initial).performClick();
        // Confirms the reset; idling the main looper then runs the posted work that shows the
        // toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings reset", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) s.findViewById(R.id.cb_fonly_listview)).isChecked());
        assertFalse(((CheckBox) s.findViewById(R.id.cb_file_extensions)).isChecked());
        assertFalse(((CheckBox) s.findViewById(R.id.cb_show_hidden)).isChecked());
        SettingDB db = ((Global) v.getApplication()).getSettingDB();
        // The check compares sets, so the order of the favourites does not matter.
        assertEquals(new HashSet<String>(Arrays.asList(new File(phone.internal, "Download").getPath(),
                new File(phone.internal, "DCIM").getPath(), new File(phone.internal, "Music").getPath())),
                new HashSet<String>(db.getProperty_Favoritelist()));
        backFrom(s, c);
        // Back in the browser, the reset shows as the grid being visible again and .h.txt being
        // hidden once more.
        assertEquals(View.VISIBLE, v.findViewById(R.id.gridview_main).getVisibility());
        assertEquals(Arrays.asList("a.txt"), MainViewTest.names(v));
    }
}
