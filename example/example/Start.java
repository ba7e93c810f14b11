package example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import stubs.media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does, with Robolectric as the phone: it mounts the storage folders,
 * registers their capacities and the media-store stand-in, starts the launcher activity, prints
 * the texts in its window and writes a screenshot.
 * Settings (system properties): fm.internal.dir (required), fm.microsd.dir, fm.otg.dir,
 * fm.screenshot (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        mountStorage(new File(System.getProperty("fm.internal.dir")));
        Activity launcher = launch();
        printTexts(launcher.getWindow().getDecorView());
        File png = new File(System.getProperty("fm.screenshot", "target/start.png"));
        screenshot(launcher.getWindow().getDecorView(), png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The phone's part before the app starts: storage, capacities and the media store. */
    public static void mountStorage(File internal) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath());
        for (String dir : new String[] {internal.getPath(), System.getProperty("fm.microsd.dir"),
                System.getProperty("fm.otg.dir")}) {
            if (dir != null && new File(dir).isDirectory()) {
                File f = new File(dir);
                long block = ShadowStatFs.BLOCK_SIZE;
                ShadowStatFs.registerStats(f, (int) (f.getTotalSpace() / block),
                        (int) (f.getFreeSpace() / block), (int) (f.getUsableSpace() / block));
            }
        }
        RuntimeEnvironment.getApplication();
        MediaStoreProvider.register();
    }

    /** Starts the activity that the manifest names as the launcher and lets its loaders finish. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the app's worker threads have posted their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void screenshot(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
