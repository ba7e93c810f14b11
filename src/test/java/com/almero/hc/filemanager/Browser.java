/*
 * Drives MainView's file grid the way a finger would, for tests. browse() reaches the grid from
 * the main menu's All tile. select() starts a selection with a real long press and extends it with
 * item clicks. done() and tap() work the selection bar. Whether a selection is open is read from
 * the activity's private mActionMode field through mode(), which select, done and tap all rely on.
 * Rows are found by their visible text, so only rows laid out on screen can be reached, and each
 * action ends with Start.settle() before the caller asserts.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import example.Start;

/** A user's hands on MainView's grid and its selection bar. */
public class Browser {

    /** MainMenu, then the "All" tile: the browser on internal storage. */
    public static MainView browse() throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        // The cast throws ClassCastException if the activity started from the menu is not a
        // MainView.
        return (MainView) Phone.next(menu);
    }

    public static AbsListView grid(Activity browser) {
        return (AbsListView) browser.findViewById(R.id.gridview_main);
    }

    /** Long-presses the first name (unless a selection is open), then taps the others. */
    public static void select(Activity browser, String... names) throws Exception {
        AbsListView grid = grid(browser);
        int from = 0;
        // With no selection bar open, the first name has to start one by long press, so from = 1
        // keeps the loop from also tapping it; with a bar already open, every name is tapped.
        if (mode(browser) == null) {
            View row = row(grid, names[0]);
            // Row coordinates are relative to the grid, which is what the grid's own
            // dispatchTouchEvent expects; the touch lands on the row's centre.
            float x = row.getLeft() + row.getWidth() / 2f;
            float y = row.getTop() + row.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Runs the main looper past the long-press timeout so the grid's pending long-press
            // check fires while the finger is still down; the UP then ends the same gesture
            // because it shares down time t.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 1000, TimeUnit.MILLISECONDS);
            grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            Start.settle();
            from = 1;
        }
        for (int i = from; i < names.length; i++) {
            View row = row(grid, names[i]);
            // The position comes from the laid-out row view, so it is the adapter position even
            // when the grid is scrolled.
            int pos = grid.getPositionForView(row);
            grid.performItemClick(row, pos, grid.getItemIdAtPosition(pos));
        }
        Start.settle();
    }

    /**
     * List.contains compares each TextView's full text, so the name must match a whole text
     * exactly; the first laid-out child holding it wins, and the error lists every text shown.
     */
    public static View row(AbsListView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown in " + texts(grid));
    }

    /**
     * Collects texts depth first, with a view's own text before its children's, in child order.
     */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    public static ActionMode mode(Activity browser) {
        return ReflectionHelpers.getField(browser, "mActionMode");
    }

    /** Closes the selection bar (its Done button). */
    public static void done(Activity browser) throws Exception {
        // Assumes a selection is open; with mActionMode null this throws NullPointerException.
        mode(browser).finish();
        Start.settle();
    }

    /** Taps an item of the selection bar, which must be offered. */
    public static void tap(Activity browser, int id) throws Exception {
        ActionMode mode = mode(browser);
        // The id must be in the bar's menu and its item must be visible, or the test fails before
        // the action runs.
        assertTrue(mode.getMenu().findItem(id).getTitle() + " offered", mode.getMenu().findItem(id).isVisible());
        mode.getMenu().performIdentifierAction(id, 0);
        Start.settle();
    }
}
