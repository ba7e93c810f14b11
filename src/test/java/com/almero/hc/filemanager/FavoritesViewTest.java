/*
 * Drives the Favorites screen as a user would, starting from the main menu's Favorites tile. The
 * tests cover list and grid views, opening a favourite in the browser, dropping one whose folder
 * is gone, and adding folders through MultiFolderChooser. They also cover the selection-bar
 * actions details, shortcut, remove and rename, plus sorting and D-pad keys in grid mode. mount()
 * makes Download, DCIM and Music under internal storage so the provider seeds them as favourites
 * on first use. The static helpers idle the main looper so the list is laid out before they read
 * it, and names is shared with FavoritesProviderTest. act reaches the open selection bar through
 * the activity's private mActionMode field.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import example.Start;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FavoritesViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        // The favourites provider seeds itself from these when it is first used.
        for (String d : new String[] {"Download", "DCIM", "Music"}) {
            new File(phone.internal, d).mkdir();
        }
    }

    private Activity openFavorites() throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_fav).performClick();
        Activity fav = Phone.next(menu);
        assertTrue(fav instanceof FavoritesView);
        return fav;
    }

    /** The names on the rows of a list or grid, in order. */
    static String[] names(AbsListView view) {
        // Reads every adapter item, shown or not, and casts each one to FileItem, so it fails on
        // an adapter holding other types.
        String[] out = new String[view.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((FileItem) view.getAdapter().getItem(i)).getFileName();
        }
        return out;
    }

    static View row(AbsListView view, int pos) {
        // Idling 100 ms lets the list lay out its rows. Children hold only visible rows, so the
        // index is offset by the first visible position; for a row off screen it is out of range
        // and the result is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view.getChildAt(pos - view.getFirstVisiblePosition());
    }

    static void tap(AbsListView view, int pos) {
        view.performItemClick(row(view, pos), pos, view.getAdapter().getItemId(pos));
    }

    @Test
    public void favoritesTileShowsTheSeededFoldersAsListOrGrid() throws Exception {
        Activity fav = openFavorites();
        AbsListView list = (AbsListView) fav.findViewById(R.id.listview_favorites);
        AbsListView grid = (AbsListView) fav.findViewById(R.id.gridview_favorites);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The folders were seeded as Download, DCIM, Music, but the rows are shown sorted by name.
        assertEquals(Arrays.asList("DCIM", "Download", "Music"), Arrays.asList(names(list)));
        assertTrue(Phone.texts(fav).contains("Internal storage/Download"));

        shadowOf(fav).clickMenuItem(R.id.favor_view_options);
        // The first choice in the view options dialog switches to the grid.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // Called only for its idle, so the grid is laid out before its texts are read.
        row(grid, 0);
        assertTrue(Phone.texts(fav).contains("Music"));

        // Reopening the screen shows the grid again, so the view choice is kept between launches.
        Activity again = openFavorites();
        assertEquals(View.VISIBLE, again.findViewById(R.id.gridview_favorites).getVisibility());
    }

    @Test
    public void tappingAFavoriteOpensTheBrowserThereAndAGoneOneIsDropped() throws Exception {
        Activity fav = openFavorites();
        AbsListView list = (AbsListView) fav.findViewById(R.id.listview_favorites);
        // Row 1 is Download in name order; the tap starts MainView with the folder as
        // GOTO_TARGET_PATH and fromFavorites set.
        tap(list, 1);
        Intent open = shadowOf(fav).getNextStartedActivity();
        assertEquals(MainView.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromFavorites", false));
        assertEquals(new File(phone.internal, "Download").getAbsolutePath(),
                open.getStringExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH"));

        // With DCIM deleted, tapping it shows Path not found and removes it from both the list and
        // the stored favourites list.
        assertTrue(new File(phone.internal, "DCIM").delete());
        tap(list, 0);
        assertEquals("Path not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Arrays.asList("Download", "Music"), Arrays.asList(names(list)));
        assertEquals(2, ((Global) fav.getApplication()).getSettingDB().getProperty_Favoritelist().size());
    }

    @Test
    public void addOpensTheFolderChooserAndAddsTheChosenFolders() throws Exception {
        // Work is a folder and note.txt is a file, so the chooser must list Work and leave out the
        // file.
        Phone.write(phone.internal, "Work/a.txt", "a");
        Phone.write(phone.internal, "note.txt", "n");
        Activity fav = openFavorites();
        shadowOf(fav).clickMenuItem(R.id.favor_add);
        Activity chooser = Phone.next(fav);
        assertTrue(chooser instanceof MultiFolderChooser);
        AbsListView rows = (AbsListView) chooser.findViewById(R.id.listview_main);
        List<String> names = Arrays.asList(names(rows));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("DCIM", "Download", "Music", "Work")));
        assertFalse(names.contains("note.txt"));
        // Folders already in Favorites are checked and disabled, so only new folders can be
        // picked.
        CheckBox dcim = (CheckBox) row(rows, names.indexOf("DCIM")).findViewById(R.id.check_box);
        assertTrue(dcim.isChecked());
        assertFalse(dcim.isEnabled());
        CheckBox work = (CheckBox) row(rows, names.indexOf("Work")).findViewById(R.id.check_box);
        assertFalse(work.isChecked());
        work.performClick();
        // Confirming finishes the chooser with only the newly checked folder in file_path.
        chooser.findViewById(R.id.bottom_confirm_btn).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Arrays.asList(new File(phone.internal, "Work").getAbsolutePath()),
                result.getStringArrayListExtra("file_path"));

        // The result is handed back to Favorites by hand, as if the chooser had returned to it, so
        // the screen adds Work.
        shadowOf(fav).receiveResult(chooser.getIntent(), Activity.RESULT_OK, result);
        assertEquals("1 folder(s) added to Favorites", ShadowToast.getTextOfLatestToast());
        AbsListView list = (AbsListView) fav.findViewById(R.id.listview_favorites);
        assertEquals(Arrays.asList("DCIM", "Download", "Music", "Work"), Arrays.asList(names(list)));
    }

    /** A long press on row pos, as the finger gives it: down, held past the long-press timeout, up. */
    static void longPress(AbsListView view, int pos) {
        View row = row(view, pos);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the touch 200 ms past the long-press timeout so the long press fires before the
        // UP; the final idle lets the selection bar open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void act(Activity fav, int id) {
        // Performs a selection-bar action directly by menu id; this throws NullPointerException if
        // no bar is open.
        ActionMode mode = ReflectionHelpers.getField(fav, "mActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> stored(Activity fav) {
        List<String> out = new ArrayList<String>();
        for (String path : ((Global) fav.getApplication()).getSettingDB().getProperty_Favoritelist()) {
            out.add(new File(path).getName());
        }
        // Sorted, so the comparison ignores the order the settings store keeps.
        Collections.sort(out);
        return out;
    }

    @Test
    public void removeDetailsAndShortcutActOnTheSelectedFavorites() throws Exception {
        Activity fav = openFavorites();
        AbsListView list = (AbsListView) fav.findViewById(R.id.listview_favorites);

        // The long press selects DCIM, row 0, which details and shortcut then act on.
        longPress(list, 0);
        act(fav, R.id.details);
        Start.settle();
        assertTrue(Browser.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .containsAll(Arrays.asList("Details", "DCIM")));
        ShadowDialog.getLatestDialog().dismiss();

        act(fav, R.id.shortcut);
        Start.settle();
        assertEquals("1 shortcut(s) added to the home screen", ShadowToast.getTextOfLatestToast());
        // The shortcut is sent as a broadcast, so the newest broadcast holds it, and its inner
        // intent targets DCIM.
        List<Intent> sent = shadowOf(fav.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new File(phone.internal, "DCIM").getAbsolutePath(),
                target.getStringExtra("com.almero.hc.filemanager.FileManager.GOTO_TARGET_PATH"));

        longPress(list, 0);
        // Rows 0 and 2 are DCIM and Music; removing them leaves Download in the list and keeps
        // both folders on disk.
        tap(list, 2);
        act(fav, R.id.remove_favorite);
        assertEquals("2 item(s) removed from Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Download"), Arrays.asList(names(list)));
        assertEquals(Arrays.asList("Download"), stored(fav));
        assertTrue(new File(phone.internal, "DCIM").isDirectory());
    }

    @Test
    public void renameRenamesTheFoldersOnDiskWithANumberWhenTaken() throws Exception {
        // Files inside the folders show that rename moves each folder together with its contents.
        Phone.write(phone.internal, "DCIM/p.jpg", "p");
        Phone.write(phone.internal, "Music/m.mp3", "m");
        Phone.write(phone.internal, "Music/n.mp3", "n");
        Phone.write(phone.internal, "Music/o.mp3", "o");
        Activity fav = openFavorites();
        AbsListView list = (AbsListView) fav.findViewById(R.id.listview_favorites);

        longPress(list, 0);
        // Selects DCIM and Music; the rename box offers the first selected name, DCIM.
        tap(list, 2);
        act(fav, R.id.rename);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) ask.findViewById(R.id.input_rename);
        assertEquals("DCIM", name.getText().toString());
        name.setText("Download");
        // Download exists already and a name starting with a dot is refused; each refusal comes as
        // a toast, and the same dialog is used again.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download already exists", ShadowToast.getTextOfLatestToast());
        name.setText(".hidden");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name cannot start with a dot", ShadowToast.getTextOfLatestToast());

        name.setText("Media");
        // DCIM becomes Media; Music would then clash with Media, so it becomes Media(1), and the
        // progress dialog ends at 2/2, 100%.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        Start.settle();
        assertEquals("100%", ((TextView) progress.findViewById(R.id.paste_dlg_text_percent)).getText().toString());
        assertEquals("2/2", ((TextView) progress.findViewById(R.id.paste_dlg_text_count)).getText().toString());
        assertEquals("2 item(s) renamed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(phone.internal, "Media/p.jpg").isFile());
        assertTrue(new File(phone.internal, "Media(1)/m.mp3").isFile());
        assertEquals(Arrays.asList("Download", "Media", "Media(1)"), Arrays.asList(names(list)));
        assertEquals(Arrays.asList("Download", "Media", "Media(1)"), stored(fav));
    }

    @Test
    public void sortOffersNameAndDateAndReordersTheList() throws Exception {
        long now = System.currentTimeMillis();
        // Music is newest (1 h old), then Download (2 h), then DCIM (3 h), the reverse of name
        // order.
        new File(phone.internal, "Music").setLastModified(now - 1000L * 3600);
        new File(phone.internal, "Download").setLastModified(now - 2000L * 3600);
        new File(phone.internal, "DCIM").setLastModified(now - 3000L * 3600);
        Activity fav = openFavorites();
        AbsListView list = (AbsListView) fav.findViewById(R.id.listview_favorites);
        assertEquals(Arrays.asList("DCIM", "Download", "Music"), Arrays.asList(names(list)));

        shadowOf(fav).clickMenuItem(R.id.favor_sort);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        View wheel = sort.findViewById(R.id.main);
        TextView label = (TextView) wheel.findViewById(R.id.sortingpicker_input);
        assertEquals("Name", label.getText().toString());
        // Each flick moves the wheel between Name and Date: Name, Date, Name, then Date, which OK
        // applies, so the list is ordered newest first.
        flick(wheel);
        assertEquals("Date", label.getText().toString());
        flick(wheel);
        assertEquals("Name", label.getText().toString());
        flick(wheel);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Music", "Download", "DCIM"), Arrays.asList(names(list)));
    }

    /** A tap on the lower half of a sort wheel, which turns it one step on. */
    private static void flick(View wheel) {
        long t = SystemClock.uptimeMillis();
        // Touches the wheel's bottom pixel row, or row 0 if it has no height yet; DOWN and UP 50
        // ms apart make a tap, not a drag.
        float y = Math.max(wheel.getHeight() - 1, 0);
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, y, 0));
    }

    private static void key(View v, int code) {
        // A full key press needs both DOWN and UP; idling then runs what the key posted.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inGridModeTheSelectionKeysActOnTheGridNotOnTheHiddenList() throws Exception {
        Activity fav = openFavorites();
        shadowOf(fav).clickMenuItem(R.id.favor_view_options);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AbsListView grid = (AbsListView) fav.findViewById(R.id.gridview_favorites);
        AbsListView list = (AbsListView) fav.findViewById(R.id.listview_favorites);
        // The long press on grid row 1 opens the selection bar with that item checked.
        longPress(grid, 1);
        grid.requestFocus();
        key(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, grid.getSelectedItemPosition());

        // ENTER during a selection starts no activity and puts no checks on the hidden list; the
        // grid's checked item and the 1 selected count stay as they were.
        key(grid, KeyEvent.KEYCODE_ENTER);
        assertEquals(null, shadowOf(fav).getNextStartedActivity());
        assertEquals(0, list.getCheckedItemCount());
        assertTrue(grid.isItemChecked(1));
        assertTrue(Phone.texts(fav).contains("1 selected"));
    }
}
