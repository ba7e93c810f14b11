/*
 * Tests folder browsing, switching between storages and opening MainView at a given path, and
 * holds the static helpers the other browser tests share. The helpers that change folder end by
 * calling loaded. loaded runs the main looper until the progress circle hides, so each assertion
 * that follows sees the finished list. names and tap read from whichever of the list and the grid
 * is visible, so the same checks work in either view mode.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import example.Start;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    /** Starts the home screen, taps the tile and starts the MainView it asked for. */
    static ActivityController<MainView> open(int tile) throws Exception {
        Activity menu = Start.launch();
        // The tile only records the start of MainView under Robolectric, so the recorded intent is
        // taken and the activity is built from it here.
        menu.findViewById(tile).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // setup takes the activity through create, start and resume.
        ActivityController<MainView> c = Robolectric.buildActivity(MainView.class, intent).setup();
        loaded(c.get());
        return c;
    }

    /** Runs the main looper until the list being loaded is shown (the progress circle is gone). */
    static void loaded(MainView v) throws InterruptedException {
        View circle = v.findViewById(R.id.progcircle);
        // The loop always idles once (i is 0), so a load whose circle is not yet shown still gets
        // its posted work run. After that it keeps going while the circle is visible, for at most
        // 500 rounds of 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && (i == 0 || circle.getVisibility() == View.VISIBLE); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives work running off the main thread time to move between idles.
            Thread.sleep(10);
        }
        // One more idle runs anything posted in the same step that hid the circle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AbsListView shown(MainView v) {
        View list = v.findViewById(R.id.listview_main);
        // The list is used when it is visible; otherwise the grid is assumed to be the view on
        // screen.
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : v.findViewById(R.id.gridview_main));
    }

    /** The names the shown list holds, less the app's cache folder that Robolectric puts in storage. */
    static List<String> names(MainView v) {
        AbsListView view = shown(v);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            String name = ((FileItem) view.getAdapter().getItem(i)).getFileName();
            if (!name.equals(v.getPackageName() + "-cache")) {
                out.add(name);
            }
        }
        return out;
    }

    static void tap(MainView v, String name) throws Exception {
        tapNoWait(v, name);
        loaded(v);
    }

    private static void tapNoWait(MainView v, String name) {
        AbsListView view = shown(v);
        int pos = 0;
        // This is a linear search by file name over every adapter position, and it stops at the
        // first match.
        while (pos < view.getCount() && !name.equals(((FileItem) view.getItemAtPosition(pos)).getFileName())) {
            pos++;
        }
        // The failure message lists the names that are shown, which helps when a name is missing.
        assertTrue(name + " in " + names(v), pos < view.getCount());
        // The child index is the position minus the first visible one, because an AbsListView only
        // holds views for the rows on screen.
        view.performItemClick(view.getChildAt(pos - view.getFirstVisiblePosition()), pos, pos);
    }

    static void click(MainView v, int id) throws Exception {
        v.findViewById(id).performClick();
        loaded(v);
    }

    static CharSequence path(MainView v) {
        return ((TextView) v.findViewById(R.id.path)).getText();
    }

    static void back(MainView v) throws Exception {
        // Both a down and an up event are sent, so the activity sees a whole Back press.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        loaded(v);
    }

    static File png(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // Writes a real 40 by 30 RGB PNG, so code that reads images gets a file it can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    static void deleteTree(File f) {
        // listFiles gives null for a plain file, which ends the recursion. Children are deleted
        // first because File.delete fails on a folder that is not empty.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    @Test
    public void browseFolders() throws Exception {
        Phone.write(phone.internal, "Download/sub/c.txt", "c");
        Phone.write(phone.internal, "Download/b.txt", "b");
        Phone.write(phone.internal, "a.txt", "a");
        Phone.write(phone.internal, ".hidden.txt", "h");
        new File(phone.internal, ".hdir").mkdirs();
        new File(phone.internal, "Empty").mkdirs();
        new File(phone.internal, "DCIM").mkdirs();

        MainView v = open(R.id.main_menu_all).get();
        // Entries starting with a dot are left out, and folders come before files.
        assertEquals(Arrays.asList("DCIM", "Download", "Empty", "a.txt"), names(v));
        assertEquals("Internal storage", path(v).toString());
        // At the storage root there is no parent, so the top button is disabled and the home
        // button is hidden.
        assertFalse(v.findViewById(R.id.topbtn).isEnabled());
        assertEquals(View.GONE, v.findViewById(R.id.homebtn).getVisibility());

        // tapNoWait leaves the load running, so the progress circle can be seen before loaded
        // waits it out.
        tapNoWait(v, "Download");
        assertEquals(View.VISIBLE, v.findViewById(R.id.progcircle).getVisibility());
        loaded(v);
        assertEquals(View.INVISIBLE, v.findViewById(R.id.progcircle).getVisibility());
        assertEquals(Arrays.asList("sub", "b.txt"), names(v));
        Spanned label = (Spanned) path(v);
        assertEquals("Internal storage/Download", label.toString());
        // Only the last path segment, the current folder, is bold.
        StyleSpan bold = label.getSpans(0, label.length(), StyleSpan.class)[0];
        assertEquals("Download", label.subSequence(label.getSpanStart(bold), label.getSpanEnd(bold)).toString());
        assertTrue(v.findViewById(R.id.topbtn).isEnabled());

        tap(v, "sub");
        assertEquals("Internal storage/Download/sub", path(v).toString());
        click(v, R.id.topbtn);
        assertEquals("Internal storage/Download", path(v).toString());
        tap(v, "sub");
        // Two levels down, the home button shows and goes straight back to the storage root.
        assertEquals(View.VISIBLE, v.findViewById(R.id.homebtn).getVisibility());
        click(v, R.id.homebtn);
        assertEquals("Internal storage", path(v).toString());

        tap(v, "Empty");
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty_image).getVisibility());
        assertEquals("Folder is empty", ((TextView) v.findViewById(R.id.empty_text)).getText().toString());
        // An empty folder shows its text and image in place of the grid.
        assertEquals(View.GONE, v.findViewById(R.id.gridview_main).getVisibility());

        back(v);
        assertEquals("Internal storage", path(v).toString());
        assertEquals(Arrays.asList("DCIM", "Download", "Empty", "a.txt"), names(v));
        // Back at the root does not close the browser until the following Back press.
        assertFalse(v.isFinishing());
        back(v);
        assertTrue(v.isFinishing());
    }

    @Test
    public void storageDropDownSwitchesRoot() throws Exception {
        Phone.write(phone.internal, "in.txt", "i");
        Phone.write(phone.microsd, "card.txt", "c");
        Phone.write(phone.otg, "usb.txt", "u");

        MainView v = open(R.id.main_menu_all).get();
        // The three storages, internal, SD card and USB, each hold a file, so all three are
        // offered.
        assertEquals(3, v.getActionBar().getNavigationItemCount());
        v.getActionBar().setSelectedNavigationItem(1);
        loaded(v);
        assertEquals("SD card", path(v).toString());
        assertEquals(Arrays.asList("card.txt"), names(v));
        v.getActionBar().setSelectedNavigationItem(2);
        loaded(v);
        assertEquals("USB storage", path(v).toString());
        assertEquals(Arrays.asList("usb.txt"), names(v));
        v.getActionBar().setSelectedNavigationItem(0);
        loaded(v);
        assertEquals("Internal storage", path(v).toString());
        assertEquals(Arrays.asList("in.txt"), names(v));

        // Without OTG storage the drop-down offers the other two.
        deleteTree(phone.otg);
        // After another pick and reload the entries are counted again, and the removed OTG storage
        // is gone from them.
        v.getActionBar().setSelectedNavigationItem(1);
        loaded(v);
        assertEquals(2, v.getActionBar().getNavigationItemCount());
    }

    @Test
    public void targetPathOpensThatFolder() throws Exception {
        Phone.write(phone.internal, "Download/sub/x.txt", "x");
        Phone.write(phone.internal, "in.txt", "i");
        // As a launcher folder shortcut starts it.
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), MainView.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(MainView.EXTRA_GOTO_TARGET_PATH, new File(phone.internal, "Download/sub").getPath());
        MainView v = Robolectric.buildActivity(MainView.class, shortcut).setup().get();
        loaded(v);
        assertEquals(Arrays.asList("x.txt"), names(v));
        assertEquals("Internal storage/Download/sub", path(v).toString());
        back(v);
        // Back from a folder opened by shortcut lands on the storage root, not on Download.
        assertEquals("Internal storage", path(v).toString());

        // A shortcut to a folder that is gone shows the current folder instead.
        shortcut.putExtra(MainView.EXTRA_GOTO_TARGET_PATH, new File(phone.internal, "gone").getPath());
        v = Robolectric.buildActivity(MainView.class, shortcut).setup().get();
        loaded(v);
        assertEquals(Arrays.asList("Download", "in.txt"), names(v));

        // As a favourite opens it.
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_fav).performClick();
        Activity favorites = Phone.next(menu);
        AbsListView list = (AbsListView) favorites.findViewById(R.id.listview_favorites);
        // The first favourite is Download, which opens in a new MainView.
        list.performItemClick(list.getChildAt(0), 0, 0);
        v = (MainView) Phone.next(favorites);
        assertEquals("Internal storage/Download", path(v).toString());
        assertEquals(Arrays.asList("sub"), names(v));
    }
}
