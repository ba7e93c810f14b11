/*
 * Robolectric tests of the recent-files screen, which is opened from the home menu's update tile.
 * Each test writes files into temporary phone storage and backdates them with aged so they fall on
 * chosen sides of a day or window boundary. It then opens the screen through openRecent and reads
 * the list back with rows, which flattens headers and files into strings that one equality can
 * compare. tap stands in for a finger on a row, so collapsing a header and opening a file both go
 * through the row's touch path and then the list's click.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.almero.hc.filemanager.search.engine.FileItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import example.Start;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecentViewTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * Each test gets its own folder from this rule, which mount hands to Phone.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    /**
     * Backdates f's modification time to millis before now and returns f, so it can wrap a
     * Phone.write call inline.
     */
    static File aged(File f, long millis) {
        f.setLastModified(System.currentTimeMillis() - millis);
        return f;
    }

    /**
     * Formats f's modification date with the activity's locale date format, which is the text the
     * assertions expect inside a date header.
     */
    private static String day(Activity a, File f) {
        return DateFormat.getDateFormat(a).format(new Date(f.lastModified()));
    }

    /**
     * Opens the recent screen as a user would: launch the home menu, click its update tile, and
     * take the activity that started next, failing if it is not a RecentView.
     */
    static Activity openRecent() throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_update).performClick();
        Activity recent = Phone.next(menu);
        assertTrue(recent instanceof RecentView);
        return recent;
    }

    static ListView list(Activity recent) {
        return (ListView) recent.findViewById(R.id.listview_recent);
    }

    /** The row texts as the list shows them: a date header's text, or a file's name. */
    static List<String> rows(Activity recent) {
        ListView list = list(recent);
        String[] out = new String[list.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) {
            FileItem item = (FileItem) list.getAdapter().getItem(i);
            // Headers are bracketed so that a header's text can never be mistaken for a file name
            // in the compared lists.
            out[i] = item.isDateItem() ? "[" + item.getDateStr() + "]" : item.getFileName();
        }
        return Arrays.asList(out);
    }

    /** A tap on row pos: the touch the row's own listener sees, then the list's item click. */
    static View tap(ListView list, int pos) {
        // A new row view from the adapter, with no view to reuse, so its listeners are set the way
        // getView sets them.
        View row = list.getAdapter().getView(pos, null, list);
        // An ACTION_DOWN at (1,1) with no meta state reaches the row first; performItemClick then
        // fires the list's listener with the row's position and id.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 1, 1, 0);
        row.dispatchTouchEvent(down);
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        return row;
    }

    @Test
    public void recentTileListsChangedFilesUnderCollapsibleDateHeaders() throws Exception {
        // a is 2 s old and b is new, so both sit under one header with b first; c, 3 days back,
        // gets its own header. Expected: [a's day], b.txt, a.txt, [c's day], c.jpg.
        File a = aged(Phone.write(phone.internal, "Download/a.txt", "a"), 2000);
        Phone.write(phone.internal, "Download/b.txt", "b");
        File c = aged(Phone.write(phone.internal, "DCIM/c.jpg", "c"), 3 * DAY);
        Activity recent = openRecent();
        ListView list = list(recent);
        assertEquals(Arrays.asList("[" + day(recent, a) + "]", "b.txt", "a.txt", "[" + day(recent, c) + "]", "c.jpg"),
                rows(recent));
        assertEquals(View.GONE, recent.findViewById(R.id.recent_empty_layout).getVisibility());

        // Tapping header 0 hides its two files and leaves the other group as it was; a second tap
        // brings them back in the same order.
        tap(list, 0);
        assertEquals(Arrays.asList("[" + day(recent, a) + "]", "[" + day(recent, c) + "]", "c.jpg"), rows(recent));
        tap(list, 0);
        assertEquals(Arrays.asList("[" + day(recent, a) + "]", "b.txt", "a.txt", "[" + day(recent, c) + "]", "c.jpg"),
                rows(recent));

        // A file written after the screen opened appears only after a refresh: the progress circle
        // is visible while it runs and invisible once settled, a Refreshed toast follows, and
        // d.mp3, the newest, sits right under the first header.
        Phone.write(phone.internal, "Music/d.mp3", "d");
        shadowOf(recent).clickMenuItem(RecentView.MENU_REFRESH);
        assertEquals(View.VISIBLE, recent.findViewById(R.id.recent_progcircle).getVisibility());
        Start.settle();
        assertEquals(View.INVISIBLE, recent.findViewById(R.id.recent_progcircle).getVisibility());
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        assertEquals("d.mp3", rows(recent).get(1));
    }

    @Test
    public void fourteenDayWindowIsStrictAndAnEmptyListShowsTheEmptyView() throws Exception {
        // One file is 1 hour inside 14 days and one is 1 minute beyond: only inside.txt is listed,
        // under its header, for 2 rows.
        aged(Phone.write(phone.internal, "Download/inside.txt", "a"), 14 * DAY - 3600 * 1000);
        aged(Phone.write(phone.internal, "Download/outside.txt", "b"), 14 * DAY + 60 * 1000);
        Activity recent = openRecent();
        List<String> rows = rows(recent);
        assertEquals(rows.toString(), 2, rows.size());
        assertEquals("inside.txt", rows.get(1));
        assertEquals(View.GONE, recent.findViewById(R.id.recent_empty_layout).getVisibility());

        // Pushing the last file to 15 days and refreshing leaves the adapter empty, and the empty
        // view is shown.
        aged(new File(phone.internal, "Download/inside.txt"), 15 * DAY);
        shadowOf(recent).clickMenuItem(RecentView.MENU_REFRESH);
        Start.settle();
        assertEquals(0, list(recent).getAdapter().getCount());
        assertEquals(View.VISIBLE, recent.findViewById(R.id.recent_empty_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingARecentFileOpensZipsInsideAndOtherFilesInAViewer() throws Exception {
        // pack.zip is newest and note.txt is 2 s older, so they are rows 1 and 2 under the single
        // header.
        File zip = Phone.write(phone.internal, "Download/pack.zip", "PK");
        File txt = aged(Phone.write(phone.internal, "Download/note.txt", "n"), 2000);
        Activity recent = openRecent();
        ListView list = list(recent);
        assertEquals(Arrays.asList("pack.zip", "note.txt"), rows(recent).subList(1, 3));

        // A zip opens in ZipFileView, with its path in the zip extra.
        tap(list, 1);
        Intent open = shadowOf(recent).getNextStartedActivity();
        assertEquals(ZipFileView.class.getName(), open.getComponent().getClassName());
        assertEquals(zip.getAbsolutePath(), open.getStringExtra("zip"));

        // Any other file goes out as ACTION_VIEW with its file Uri, here typed text/plain for a
        // .txt file.
        tap(list, 2);
        Intent view = shadowOf(recent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(txt), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void withNoViewerAnOfficeFileOffersTheDownloadAndAnyOtherFileShowsAToast() throws Exception {
        Phone.write(phone.internal, "Download/note.txt", "n");
        aged(Phone.write(phone.internal, "Music/song.mp3", "m"), 2000);
        Activity recent = openRecent();
        // Set only after the screen is open, so just the taps below run with this check on: a
        // start with no matching app then throws instead of being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ListView list = list(recent);

        // note.txt, the newest, is at row 1; its tap brings up a dialog titled Office Viewer.
        tap(list, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals("Office Viewer", shadowOf(prompt).getTitle().toString());

        // song.mp3 at row 2 gets no such offer, so its tap ends in a toast.
        tap(list, 2);
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }
}
