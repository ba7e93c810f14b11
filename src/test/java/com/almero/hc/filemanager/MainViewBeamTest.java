package com.almero.hc.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import example.Start;

/** NFC Beam of the browser's selection: MainView answers the phone's createBeamUris. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewBeamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void beamSendsTheSelectedFilesOrTheFilesDirectlyInOneFolder() throws Exception {
        Phone phone = new Phone(tmp);
        File a = Phone.write(phone.internal, "a.txt", "a");
        File b = Phone.write(phone.internal, "b.jpg", "b");
        File kept = Phone.write(phone.internal, "Docs/kept.txt", "k");
        Phone.write(phone.internal, "Docs/.hidden.txt", "h");
        Phone.write(phone.internal, "Docs/Sub/deep.txt", "d");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        assertNotNull(adapter);

        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        MainView browser = (MainView) Phone.next(menu);
        // MainView took the phone's adapter and set itself as its Beam callback (since Android
        // 14 the adapter keeps no Beam callback to read back, so the adapter it holds is checked).
        assertSame(adapter, ReflectionHelpers.getField(browser, "mNfcAdapter"));
        NfcAdapter.CreateBeamUrisCallback callback = browser;
        NfcEvent touch = ReflectionHelpers.callConstructor(NfcEvent.class,
                ClassParameter.from(NfcAdapter.class, adapter), ClassParameter.from(byte.class, (byte) 0x11));

        assertNull(callback.createBeamUris(touch));
        select(browser, "a", "b");
        assertArrayEquals(new Uri[] {Uri.fromFile(a), Uri.fromFile(b)}, callback.createBeamUris(touch));
        select(browser, "Docs"); // a third item, and a folder: nothing is sent
        assertNull(callback.createBeamUris(touch));
        ((ActionMode) ReflectionHelpers.getField(browser, "mActionMode")).finish();
        Start.settle();

        select(browser, "Docs");
        assertArrayEquals(new Uri[] {Uri.fromFile(kept)}, callback.createBeamUris(touch));
    }

    /** Long-presses the first name (unless a selection is open), then taps the others. */
    private static void select(Activity browser, String... names) throws Exception {
        AbsListView grid = (AbsListView) browser.findViewById(R.id.gridview_main);
        int from = 0;
        if (ReflectionHelpers.getField(browser, "mActionMode") == null) {
            View row = row(grid, names[0]);
            float x = row.getLeft() + row.getWidth() / 2f;
            float y = row.getTop() + row.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 1000, TimeUnit.MILLISECONDS);
            grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            Start.settle();
            from = 1;
        }
        for (int i = from; i < names.length; i++) {
            View row = row(grid, names[i]);
            int pos = grid.getPositionForView(row);
            grid.performItemClick(row, pos, grid.getItemIdAtPosition(pos));
        }
        Start.settle();
    }

    private static View row(AbsListView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown in " + texts(grid));
    }

    private static List<String> texts(View v) {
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
}
