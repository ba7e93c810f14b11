/*
 * Tests for the app's broadcast receivers, with broadcasts delivered as a phone would deliver them
 * through send. It sends intents through the application and also to the receivers that the
 * package manager resolves for intents with data. One test checks that only a mount of the OTG
 * path opens the browser with its notice. The other checks that a USB detach, even of a device the
 * MTP host never opened, closes the open MTP device. ShadowMtpDevice and MtpManager's device list
 * are static, so each test clears them afterwards.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.net.Uri;
import android.os.Looper;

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

import java.io.File;

import example.Start;
import stubs.mtp.ShadowMtpDevice;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileManagerReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    /**
     * Clears the static MTP state so that a device opened in one test does not carry over to the
     * next.
     */
    @After
    public void unplug() {
        ShadowMtpDevice.reset();
        MtpManager.getMtpDescDevList().clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sends a broadcast as the phone does. Robolectric registers the manifest receiver under one
     * filter made of its actions only, without the {@code <data android:scheme="file"/>}, so an
     * intent with data misses it; the phone matches the manifest's own filters, which the package
     * manager resolves, so the receivers it names get such an intent here.
     */
    static void send(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        // An intent without data already reaches the receivers through sendBroadcast, so only
        // data-bearing intents are also delivered by hand.
        if (intent.getData() != null) {
            for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app(), intent);
            }
        }
        // Runs whatever the receivers posted, such as activity starts, before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otgMountOpensTheBrowserWithTheOtgNotice() throws Exception {
        Start.launch();
        // Clears the activities started by the launch, so the next started activity can only come
        // from a broadcast.
        shadowOf(app()).clearNextStartedActivities();
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/otg_storage/")));
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(phone.microsd)));
        // A mount of the OTG path with a trailing slash, or of the SD card, starts no activity:
        // the path must match exactly.
        assertNull(shadowOf(app()).getNextStartedActivity());

        send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/otg_storage")));
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(MainView.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The browser opens in a new task with the extra that asks it to show the OTG storage
        // notice.
        assertTrue(open.getBooleanExtra("com.almero.hc.filemanager.FileManager.SHOW_OTG_STG_POPUP", false));
    }

    @Test
    public void anyUsbDetachClosesTheMtpHost() throws Exception {
        File device = tmp.newFolder("Camera");
        new File(device, "Phone").mkdir();
        // The Camera folder, with its Phone subfolder, stands in for the device's storage, so
        // opening it gives it storage ids.
        ShadowMtpDevice.setDeviceFolder(device);
        UsbDevice camera = CapacityViewTest.usbDevice("/dev/bus/usb/001/002");
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        // Adding the device with permission granted lets the launch open it through the MTP
        // manager.
        shadowOf(usb).addOrUpdateUsbDevice(camera, true);
        Start.launch();
        MtpDevice open = ((Global) app()).getMtpManager().getDevice(camera.getDeviceName());
        // Non-null storage ids show that the device is open before the detach.
        assertNotNull(open.getStorageIds());

        // A keyboard leaves; the MTP client ignores a device it never opened, the receiver does not.
        UsbDevice keyboard = CapacityViewTest.usbDevice("/dev/bus/usb/001/003");
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        // Null storage ids after a detach of a different device show that the receiver closed the
        // open MTP device anyway.
        assertNull(open.getStorageIds());
    }
}
