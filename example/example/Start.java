package example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import stubs.media.MediaStoreProvider;
import stubs.mtp.ShadowMtpDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does, with Robolectric as the phone: it mounts the storage folders,
 * registers their capacities and the media-store stand-in, starts the launcher activity, prints
 * the texts in its window and writes a screenshot.
 * Settings (system properties): fm.internal.dir (required), fm.microsd.dir, fm.otg.dir,
 * fm.mtp.dir (a folder that stands for a camera plugged in over USB, see ShadowMtpDevice),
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
        String mtpDir = System.getProperty(ShadowMtpDevice.DEVICE_DIR_PROPERTY);
        if (mtpDir != null && !mtpDir.isEmpty()) {
            plugInMtpDevice(new File(mtpDir), true);
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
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

    /**
     * The phone's part of plugging in an MTP device whose storages are the subfolders of
     * {@code folder}: it adds a UsbDevice with one interface, class 6/1/1 (still image, a camera)
     * or else 255/255/0 (MTP, a phone), to UsbManager, grants this app permission as the phone
     * does once the user accepts the app at the device_filter prompt, sends USB_DEVICE_ATTACHED,
     * and starts the activity that the manifest names for it. Returns that activity's controller.
     */
    public static ActivityController<? extends Activity> plugInMtpDevice(File folder, boolean camera)
            throws Exception {
        ShadowMtpDevice.setDeviceFolder(folder);
        UsbConfiguration config = new UsbConfiguration(1, "MTP", 0x80, 250);
        config.setInterfaces(new UsbInterface[] { camera ? new UsbInterface(0, 0, "PTP", 6, 1, 1)
                : new UsbInterface(0, 0, "MTP", 255, 255, 0) });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04e8, 0x6860, 0, 0, 0,
                "Robolectric", folder.getName(), "1.0", new UsbConfiguration[] { config }, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(attached);
        shadowOf(Looper.getMainLooper()).idle();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(attached).setPackage(
                        RuntimeEnvironment.getApplication().getPackageName()), 0);
        attached.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, attached).setup();
        settle();
        return controller;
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
