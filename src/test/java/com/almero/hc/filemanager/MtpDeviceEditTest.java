/*
 * Drives editing on a plugged-in MTP device from the start screen. Each test builds a Galaxy
 * folder whose Phone storage holds DCIM/Camera/a.txt, DCIM/b.txt and notes.txt, and opens it
 * through MtpHostTest.openDevice. It then acts through the options menu or the multi-select action
 * bar and checks both the files on disk and the names MainView lists. mount clears the shadow
 * device's handles and the Path tree before building, and unplug clears the handles again, so no
 * handle carries over between tests.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.almero.hc.filemanager.mtphost.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import example.Start;
import stubs.mtp.ShadowMtpDevice;

/** New folder, delete and details on the stand-in device, from the start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MtpDeviceEditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File device;
    private File storage;

    @Before
    public void mount() throws Exception {
        ShadowMtpDevice.reset();
        Path.clearAll();
        // The instance is not kept; its constructor sets the storage properties and mounts
        // internal storage, and that is all these tests need from it.
        new Phone(tmp);
        device = tmp.newFolder("Galaxy");
        // The Phone folder is not created here; Phone.write makes it and every missing parent when
        // the first file is written.
        storage = new File(device, "Phone");
        Phone.write(storage, "DCIM/Camera/a.txt", "aaa");
        Phone.write(storage, "DCIM/b.txt", "bb");
        Phone.write(storage, "notes.txt", "notes");
    }

    @After
    public void unplug() {
        ShadowMtpDevice.reset();
    }

    @Test
    public void newFolderOnTheDevice() throws Exception {
        MainView view = MtpHostTest.openDevice(device);
        MtpHostTest.tap(view, "DCIM");
        // The dialog's suggested name is accepted unchanged, so the first new folder in DCIM is
        // expected to be Folder 00, on disk and in the list.
        shadowOf(view).clickMenuItem(MainView.MENU_NEWFOLDER);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(new File(storage, "DCIM/Folder 00").isDirectory());
        assertTrue(MtpHostTest.names(view).toString(), MtpHostTest.names(view).contains("Folder 00"));
    }

    @Test
    public void deleteOnTheDevice() throws Exception {
        MainView view = MtpHostTest.openDevice(device);
        // Both top-level entries are checked, so deleting them must remove DCIM together with its
        // nested Camera folder and files.
        MtpHostTest.select(view, "notes.txt", "DCIM");
        MtpHostTest.action(view, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertFalse(new File(storage, "notes.txt").exists());
        assertFalse(new File(storage, "DCIM").exists());
        // An empty list shows that the view reloaded from the device and did not keep the deleted
        // rows.
        assertEquals(Arrays.asList(), MtpHostTest.names(view));
    }

    @Test
    public void detailsOnTheDeviceCountAndSize() throws Exception {
        MainView view = MtpHostTest.openDevice(device);
        MtpHostTest.select(view, "DCIM");
        MtpHostTest.action(view, R.id.details);
        List<String> texts = MtpHostTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // DCIM holds a.txt (3 bytes) and b.txt (2 bytes), which gives 2 files and 5 B. Camera is
        // its only subfolder, so the expected 2 folders count DCIM itself as well.
        assertTrue(texts.toString(), texts.contains("2 files, 2 folders"));
        assertTrue(texts.toString(), texts.contains("5 B"));
    }

}
