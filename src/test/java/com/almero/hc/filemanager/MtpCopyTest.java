/*
 * Tests copy, cut, cancel and detach between an MTP device and phone storage, driven through
 * MainView. The device is a folder named Galaxy whose Phone subfolder is shown as the storage
 * "Galaxy(Phone)". mount resets ShadowMtpDevice and clears Path's static store before each test,
 * and unplug resets the device again after it, so no handles or paths carry over between tests.
 * Most tests select items on one side, pick a target storage from the copy manager's list with
 * target, paste, and then check the files on disk and the latest toast.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ListView;

import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.mtphost.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import example.Start;
import stubs.mtp.ShadowMtpDevice;

/** Copy, cut and paste between the stand-in device and phone storage, and detach, from the start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MtpCopyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    private File device;
    private File storage;

    @Before
    public void mount() throws Exception {
        // Both ShadowMtpDevice and Path keep static state, which has to be wiped before a new
        // device tree is built.
        ShadowMtpDevice.reset();
        Path.clearAll();
        phone = new Phone(tmp);
        device = tmp.newFolder("Galaxy");
        storage = new File(device, "Phone");
        Phone.write(storage, "DCIM/Camera/a.txt", "aaa");
        Phone.write(storage, "DCIM/b.txt", "bb");
        // The device holds five items: notes.txt, DCIM, DCIM/Camera, a.txt and b.txt.
        Phone.write(storage, "notes.txt", "notes");
    }

    @After
    public void unplug() {
        ShadowMtpDevice.reset();
    }

    /** Picks an entry of the copy manager's target storage list. */
    private static void target(String label) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Storages are matched on the toString of each adapter item, which is the label the
            // dialog shows.
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                // The row view comes from the adapter rather than from the list's children, so the
                // click works even before the list has laid out its rows.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Start.settle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private static void paste(MainView view) throws Exception {
        shadowOf(view).clickMenuItem(MainView.MENU_PASTE);
        Start.settle();
    }

    /** The phone storage browser, opened from the home screen while the device is plugged in. */
    private MainView openPhoneStorage() throws Exception {
        Activity menu = Start.launch();
        ActivityController<? extends Activity> start = Start.plugInMtpDevice(device, false);
        // Declines the dialog that plugging in opens, so the app stays with phone storage.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn).performClick();
        // The activity started by the plug-in is taken through to destroy, and browsing then
        // starts from the home screen.
        start.pause().stop().destroy();
        menu.findViewById(R.id.main_menu_all).performClick();
        return (MainView) Phone.next(menu);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void copyAndCutFromTheDeviceToPhoneStorage() throws Exception {
        MainView view = MtpHostTest.openDevice(device);
        MtpHostTest.select(view, "notes.txt", "DCIM");
        MtpHostTest.action(view, R.id.copy);
        target("Internal storage");
        paste(view);
        assertEquals("notes", read(new File(phone.internal, "notes.txt")));
        assertEquals("aaa", read(new File(phone.internal, "DCIM/Camera/a.txt")));
        // All five device items count, folders included.
        assertEquals("5 item(s) pasted", ShadowToast.getTextOfLatestToast());
        // A copy leaves the source on the device.
        assertTrue(new File(storage, "notes.txt").exists());

        // Returns to the device storage root before the cut.
        MtpHostTest.storage(view, "Galaxy(Phone)");
        MtpHostTest.select(view, "notes.txt");
        MtpHostTest.action(view, R.id.cut);
        target("SD card");
        paste(view);
        assertEquals("notes", read(new File(phone.microsd, "notes.txt")));
        // The cut removes the source from the device once it has been pasted to the SD card.
        assertFalse(new File(storage, "notes.txt").exists());
    }

    @Test
    public void cancelStopsAPasteFromTheDevice() throws Exception {
        // The existing notes.txt makes the paste stop on a name clash.
        Phone.write(phone.internal, "notes.txt", "old");
        MainView view = MtpHostTest.openDevice(device);
        MtpHostTest.select(view, "notes.txt", "DCIM");
        MtpHostTest.action(view, R.id.copy);
        target("Internal storage");
        paste(view);
        // The copy waits on the name clash; the paste dialog's Cancel stops it.
        AlertDialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The paste's progress dialog is found by its title, Paste; if there are several, the
            // last one shown wins.
            if (d instanceof AlertDialog && "Paste".equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                progress = (AlertDialog) d;
            }
        }
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.settle();
        assertEquals("old", read(new File(phone.internal, "notes.txt")));
        // DCIM was never created, so the cancel came before any of the copy reached the phone.
        assertFalse(new File(phone.internal, "DCIM").exists());
        assertEquals("0 item(s) pasted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThreeGigabyteDeviceFileCopiesWithAMovingPercentUntilCancelled() throws Exception {
        // The device file is a sparse 3 GiB (3 << 30 bytes), so it takes little real disk.
        MtpHostTest.sparse(new File(storage, "big.mkv"), 3L << 30);
        // 4 GiB in blocks of BLOCK_SIZE is registered as free, more than the 3 GiB file needs, so
        // the space check passes.
        long blocks = 4L * 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(phone.internal, (int) blocks, (int) blocks, (int) blocks);
        MainView view = MtpHostTest.openDevice(device);
        MtpHostTest.select(view, "big.mkv");
        MtpHostTest.action(view, R.id.copy);
        target("Internal storage");
        // There is no settle here, so the copy is still running when percentMoves watches the
        // progress.
        shadowOf(view).clickMenuItem(MainView.MENU_PASTE);
        // percentMoves returns the progress dialog once its percent has changed, and its negative
        // button cancels the copy partway through the file.
        MtpHostTest.percentMoves().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.settle();
        // The cancelled copy leaves no partial big.mkv behind.
        assertFalse(new File(phone.internal, "big.mkv").exists());
        assertEquals("0 item(s) pasted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceFolderPastesIntoASiblingWhoseHandleBeginsWithItsOwn() throws Exception {
        ShadowMtpDevice.setDeviceFolder(device);
        File a = new File(storage, "A");
        a.mkdir();
        // Handles are given in the order they are asked for, so folder A gets 1.
        assertEquals(1, ShadowMtpDevice.handleOf(a));
        // The files 2.txt to 9.txt take handles 2 to 9, so B gets 10, whose digits begin with A's
        // handle 1.
        for (int i = 2; i < 10; i++) {
            ShadowMtpDevice.handleOf(Phone.write(a, i + ".txt", "" + i));
        }
        File b = new File(storage, "B");
        b.mkdir();
        assertEquals(10, ShadowMtpDevice.handleOf(b));
        MainView view = MtpHostTest.openDevice(device);
        MtpHostTest.select(view, "A");
        MtpHostTest.action(view, R.id.copy);
        // The target is the device itself, so this paste goes from the device back onto the same
        // device.
        target("Galaxy(Phone)");
        MtpHostTest.tap(view, "B");
        // MtpManager.mtpHostCopyDir is fixed when the class loads, under the first test's storage.
        new File(MtpManager.mtpHostCopyDir).getParentFile().mkdirs();
        paste(view);
        // 9.txt, the last file made in A, arrives under B/A.
        assertEquals("9", read(new File(b, "A/9.txt")));
    }

    @Test
    public void copyFromPhoneStorageToTheDevice() throws Exception {
        Phone.write(phone.internal, "memo.txt", "memo");
        Phone.write(phone.internal, "Docs/sub/x.txt", "x");
        MainView view = openPhoneStorage();
        MtpHostTest.select(view, "memo.txt", "Docs");
        MtpHostTest.action(view, R.id.copy);
        target("Galaxy(Phone)");
        // Picking the device as target shows its root, which holds only DCIM and notes.txt before
        // the paste.
        assertEquals(Arrays.asList("DCIM", "notes.txt"), MtpHostTest.names(view));
        paste(view);
        assertEquals("memo", read(new File(storage, "memo.txt")));
        assertEquals("x", read(new File(storage, "Docs/sub/x.txt")));
        // After the paste the device list shows the copied folder and file alongside the old
        // entries.
        assertEquals(Arrays.asList("DCIM", "Docs", "memo.txt", "notes.txt"), MtpHostTest.names(view));
    }

    @Test
    public void detachStopsTheCopyAndReturnsToPhoneStorage() throws Exception {
        // notes.txt also exists on the device, so the copy stops on that name clash.
        Phone.write(phone.internal, "notes.txt", "new");
        Phone.write(phone.internal, "memo.txt", "memo");
        MainView view = openPhoneStorage();
        MtpHostTest.select(view, "notes.txt", "memo.txt");
        MtpHostTest.action(view, R.id.copy);
        target("Galaxy(Phone)");
        // The parent of DCIM is the device storage root's Path, kept so the check below can see
        // whether the path tree was dropped.
        Path root = MtpHostTest.item(view, "DCIM").getMtpPath().getParent();
        paste(view);
        // Robolectric lists no running task; a phone lists this app's, with MainView on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(view, MainView.class);
        shadowOf((ActivityManager) view.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        // While the copy waits on the name clash, the device is pulled out.
        UsbManager usb = (UsbManager) view.getSystemService(Context.USB_SERVICE);
        // Takes the one attached USB device, which is the one removed below.
        UsbDevice usbDevice = usb.getDeviceList().values().iterator().next();
        shadowOf(usb).removeUsbDevice(usbDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        // Idling the main looper delivers the detach broadcast and shows the disconnect dialog.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = MtpHostTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Device disconnected. Closing..."));
        // FileManagerReceiver has closed the MTP host, which drops the path tree.
        assertNotSame(root, Path.fromString(root.toString()));
        // One second of looper time lets the delayed closing run before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Start.settle();
        // memo.txt never reached the device, and notes.txt keeps its old content, so the detach
        // stopped the copy.
        assertFalse(new File(storage, "memo.txt").exists());
        assertEquals("notes", read(new File(storage, "notes.txt")));
        // MTP mode is switched off, and the browser is back on phone storage with the device
        // storage no longer offered.
        assertFalse(((Global) RuntimeEnvironment.getApplication()).getMtpManager().getMtpModeSelected());
        assertTrue(MtpHostTest.names(view).toString(), MtpHostTest.names(view).contains("memo.txt"));
        assertFalse(MtpHostTest.storages(view).contains("Galaxy(Phone)"));
        assertTrue(ShadowToast.showedToast("The device was disconnected"));
    }
}
