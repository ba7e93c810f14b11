/*
 * Checks the storage capacity dialog that the main menu's capacity item opens. It covers the
 * total, used and free sizes and the bar percentage shown for internal storage, the microSD card,
 * an OTG drive and an MTP device's storages, and how those sections appear and vanish as media
 * mount, eject or detach. Sizes come from ShadowStatFs stats registered on the Phone's storage
 * folders: in mount() for internal storage and the card, and per test for the OTG folder. Each
 * expected string can therefore be worked out from block counts. unplug() clears the MTP shadow
 * and the static device list so one test's USB device does not show in the next.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.hc.filemanager.mtphost.MtpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import example.Start;
import stubs.mtp.ShadowMtpDevice;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CapacityViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        // Blocks of 4096 bytes: 4,096,000,000 bytes in all, 1,024,000,000 free, so 2.9 GB used.
        ShadowStatFs.registerStats(phone.internal, 1000000, 250000, 250000);
        // 409,600,000 bytes in all, 102,400,000 free.
        ShadowStatFs.registerStats(phone.microsd, 100000, 25000, 25000);
    }

    @After
    public void unplug() {
        ShadowMtpDevice.reset();
        MtpManager.getMtpDescDevList().clear();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int shown(AlertDialog d, int id) {
        return d.findViewById(id).getVisibility();
    }

    /**
     * The activity shows its content as a dialog; callers fetch it with
     * ShadowAlertDialog.getLatestAlertDialog().
     */
    private Activity openCapacity() throws Exception {
        Activity menu = Start.launch();
        shadowOf(menu).clickMenuItem(MainMenu.MENU_CAPACITY);
        Activity capacity = Phone.next(menu);
        assertTrue(capacity instanceof CapacityView);
        return capacity;
    }

    @Test
    public void capacityShowsUsedFreeAndTotalForEachMountedStorage() throws Exception {
        assertTrue(phone.otg.mkdir());
        // 8,192,000,000 bytes in all and 6,144,000,000 free: 7.6 GB total, 1.9 GB used, 5.7 GB
        // free, and a bar at 25.
        ShadowStatFs.registerStats(phone.otg, 2000000, 1500000, 1500000);
        Activity capacity = openCapacity();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Storage capacity", shadowOf(d).getTitle().toString());

        // Each size is divided by 1024 to a power and shown to one decimal: 4,096,000,000 /
        // 1,073,741,824 is 3.81, shown as 3.8 GB. The bar shows used over total, 3,072,000,000 of
        // 4,096,000,000, as 75.
        assertEquals("3.8 GB", text(d, R.id.tv_internal_catacity));
        assertEquals("Used: 2.9 GB", text(d, R.id.tv_internal_used));
        assertEquals("Free: 976.6 MB", text(d, R.id.tv_internal_remain));
        assertEquals(75, ((ProgressBar) d.findViewById(R.id.internal_pgbar)).getProgress());

        assertEquals(View.VISIBLE, shown(d, R.id.layout_external));
        assertEquals("390.6 MB", text(d, R.id.tv_external_catacity));
        // 307,200,000 bytes is 292.97 MB, and the rounded 293.0 is shown without its trailing .0.
        assertEquals("Used: 293 MB", text(d, R.id.tv_external_used));
        assertEquals("Free: 97.7 MB", text(d, R.id.tv_external_remain));

        assertEquals(View.VISIBLE, shown(d, R.id.layout_otg_sd));
        assertEquals(View.VISIBLE, shown(d, R.id.otg_separater));
        assertEquals("7.6 GB", text(d, R.id.tv_otg_catacity));
        assertEquals("Used: 1.9 GB", text(d, R.id.tv_otg_used));
        assertEquals("Free: 5.7 GB", text(d, R.id.tv_otg_remain));
        assertEquals(25, ((ProgressBar) d.findViewById(R.id.otg_pgbar)).getProgress());
        // With no USB device listed, the MTP section stays hidden.
        assertEquals(View.GONE, shown(d, R.id.layout_mtp_host));

        // The positive button finishes the activity; idling runs the click's posted work before
        // the check.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capacity.isFinishing());
    }

    private static void send(Intent intent) {
        // Receivers run on the main looper, so idling there lets the dialog handle the broadcast
        // before the test reads it.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void capacityFollowsMountAndEjectAndBackCloses() throws Exception {
        Activity capacity = openCapacity();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, shown(d, R.id.layout_external));
        assertEquals(View.GONE, shown(d, R.id.layout_otg_sd));

        // The folder is removed before the eject broadcast so the dialog's recount no longer finds
        // the card; the separator between internal storage and the card goes with it.
        assertTrue(phone.microsd.delete());
        send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(phone.microsd)));
        assertEquals(View.GONE, shown(d, R.id.layout_external));
        assertEquals(View.GONE, shown(d, R.id.internal_vs_sd_separater));

        // The OTG folder and its stats must exist before the mount broadcast that makes the dialog
        // recount.
        assertTrue(phone.otg.mkdir());
        ShadowStatFs.registerStats(phone.otg, 2000000, 1500000, 1500000);
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(phone.otg)));
        assertEquals(View.VISIBLE, shown(d, R.id.layout_otg_sd));
        assertEquals("7.6 GB", text(d, R.id.tv_otg_catacity));

        // A single Back key down, with no up, is enough to close the dialog and finish the
        // activity.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(capacity.isFinishing());
    }

    /** A USB device as the phone lists it, named by its bus address. */
    static UsbDevice usbDevice(String name) {
        // Builds the device through the platform's hidden UsbDevice.Builder, so the parameter
        // types here must match that constructor exactly or the reflective call fails. The bus
        // address is the first argument.
        Object builder = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, name), ClassParameter.from(int.class, 0x04e8),
                ClassParameter.from(int.class, 0x6860), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "Robolectric"), ClassParameter.from(String.class, "Phone"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(String.class, "0001"), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        Class<?> reader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(),
                "android.hardware.usb.IUsbSerialReader");
        // Implements the hidden serial-reader interface: getSerial answers "0001", matching the
        // builder's serial argument, and every other method answers null.
        Object serial = java.lang.reflect.Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader},
                (proxy, method, args) -> method.getName().equals("getSerial") ? "0001" : null);
        return ReflectionHelpers.callInstanceMethod(builder, "build", ClassParameter.from(reader, serial));
    }

    @Test
    public void capacityListsTheStoragesOfAnMtpDeviceUntilItIsDetached() throws Exception {
        // ShadowMtpDevice serves the Camera folder as the device, and its Phone subfolder shows as
        // one storage, named Camera(Phone) in the dialog.
        File device = tmp.newFolder("Camera");
        new File(device, "Phone").mkdir();
        ShadowMtpDevice.setDeviceFolder(device);
        UsbDevice usb = usbDevice("/dev/bus/usb/001/002");
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants permission for the device, so the app can open it.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);

        openCapacity();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, shown(d, R.id.layout_mtp_host));
        assertEquals(View.VISIBLE, shown(d, R.id.layout_mtp_host_internal));
        assertEquals("Camera(Phone)", text(d, R.id.tv_internal_mtp_name));
        // No StatFs stats are registered for this folder, so the expected total is the folder's
        // real getTotalSpace run through the same formatter.
        assertEquals(CapacityView.getStringFilesize(new File(device, "Phone").getTotalSpace()),
                text(d, R.id.tv_internal_mtp_catacity));
        assertTrue(text(d, R.id.tv_internal_mtp_used).startsWith("Used: "));

        // The device leaves the manager's list before the detach broadcast, so the dialog's
        // refresh finds no device.
        shadowOf(usbManager).removeUsbDevice(usb);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        assertEquals(View.GONE, shown(d, R.id.layout_mtp_host));
        assertEquals(View.GONE, shown(d, R.id.mtp_vs_fm_separater));
    }

    @Test
    public void sizesAreFormattedAsTheCommentsSay() {
        // getStringFilesize keeps sizes below 1024 in B with a thousands separator. Larger sizes
        // get one decimal in the next unit: 1536 / 1024 = 1.5 KB, and 4,000,000,000 /
        // 1,073,741,824 = 3.73, shown as 3.7 GB.
        assertEquals("0 B", CapacityView.getStringFilesize(0));
        assertEquals("1.5 KB", CapacityView.getStringFilesize(1536));
        assertEquals("1,023 B", CapacityView.getStringFilesize(1023));
        assertEquals("3.7 GB", CapacityView.getStringFilesize(4000000000L));
        // The omit-decimal form shows a negative size as 0 B. It shows sizes just under a unit
        // boundary in the next unit: 1023 B as 1 KB, and 1,048,000 B, below 1,048,576, as 1 MB. It
        // drops decimals for KB and MB but keeps one for GB and TB, as 1,649,267,441,664 = 1.5 ×
        // 1024^4 shows.
        assertEquals("0 B", CapacityView.getStringFilesizeOmitDecimal(-1));
        assertEquals("1 MB", CapacityView.getStringFilesizeOmitDecimal(1048000));
        assertEquals("1 KB", CapacityView.getStringFilesizeOmitDecimal(1023));
        assertEquals("512 KB", CapacityView.getStringFilesizeOmitDecimal(524288));
        assertEquals("3.7 GB", CapacityView.getStringFilesizeOmitDecimal(4000000000L));
        assertEquals("1.5 TB", CapacityView.getStringFilesizeOmitDecimal(1649267441664L));
    }
}
