/*
 * Sets up the storage that a test's app sees. Internal and microSD folders are made in the JUnit
 * temporary folder, and an otg location is named there but not created. The microSD and otg paths
 * go to the app through system properties, and internal storage is mounted through
 * Start.mountStorage. The static helpers write test files, launch the activity another one asked
 * for, and gather the texts visible in a window.
 */
package com.almero.hc.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import example.Start;

import static org.robolectric.Shadows.shadowOf;

/** The phone for a test: internal storage and microSD folders, mounted as the start mounts them. */
public class Phone {
    public final File internal;
    public final File microsd;
    public final File otg;

    /**
     * One Phone per TemporaryFolder: newFolder throws on a name that already exists, so a second
     * construction fails.
     */
    public Phone(TemporaryFolder tmp) throws Exception {
        internal = tmp.newFolder("internal");
        microsd = tmp.newFolder("microsd");
        otg = new File(tmp.getRoot(), "otg");
        // System properties are JVM-wide, so each construction overwrites them for everything that
        // reads them later.
        System.setProperty("fm.microsd.dir", microsd.getPath());
        System.setProperty("fm.otg.dir", otg.getPath());
        Start.mountStorage(internal);
    }

    public static File write(File dir, String name, String text) throws Exception {
        // Overwrites any existing file with the text's UTF-8 bytes. It returns the file so that
        // calls can be nested, as in aged(Phone.write(...)).
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    /** Starts the activity that the given one asked for last, as the phone would. */
    public static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call takes one request.
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Start.settle();
        return activity;
    }

    /** The texts shown in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree, since its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
