/*
 * Checks MtpManager against a simulated device. plugIn resets ShadowMtpDevice and Path's shared
 * instances, and writes a Galaxy folder whose Phone and Card subfolders act as storages. It plugs
 * that folder in through Start, tears the start activity down and keeps the application's
 * MtpManager. The tests read storage names, walk the object tree and check the format each export
 * requests. They also copy a file off the device while watching the byte count and stopping the
 * copy midway.
 */
package com.almero.hc.filemanager.mtphost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.mtp.MtpConstants;

import com.almero.hc.filemanager.Global;
import com.almero.hc.filemanager.Phone;
import com.almero.hc.filemanager.search.engine.FileItem;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import example.Start;
import stubs.mtp.ShadowMtpDevice;

/** The rules the MTP jobs rest on: storage names, the path tree, formats, and the import. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MtpManagerTest {
    /**
     * The piece size the import works in; the pipe test sees the copy advance exactly one piece at
     * a time.
     */
    private static final int PIECE = 256 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File device;
    private MtpManager mtp;

    @Before
    public void plugIn() throws Exception {
        // The shadow's state is static, so it is reset before each test and again in unplug.
        ShadowMtpDevice.reset();
        // Path.fromString hands back the same object for the same string, as assertSame relies on,
        // so that table is cleared between tests.
        Path.clearAll();
        new Phone(tmp);
        device = tmp.newFolder("Galaxy");
        Phone.write(device, "Phone/DCIM/Camera/a.txt", "aaa");
        Phone.write(device, "Card/b.txt", "b");
        ActivityController<? extends Activity> start = Start.plugInMtpDevice(device, false);
        start.pause().stop().destroy();
        mtp = ((Global) RuntimeEnvironment.getApplication()).getMtpManager();
    }

    @After
    public void unplug() {
        ShadowMtpDevice.reset();
    }

    private static FileItem named(List<FileItem> items, String name) {
        for (FileItem item : items) {
            if (item.getFileName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void eachStorageIsNamedModelAndStorage() {
        // Each storage is named after the device folder with the storage folder in brackets;
        // comparing sets ignores their order.
        assertEquals(new TreeSet<String>(Arrays.asList("Galaxy(Card)", "Galaxy(Phone)")),
                new TreeSet<String>(mtp.getMtpDescList().keySet()));
        assertEquals("b.txt", mtp.getRootObject("Galaxy(Card)").get(0).getFileName());
    }

    @Test
    public void pathsFollowTheObjectTree() throws Exception {
        // getMtpDescList is called before objects are read, as in the import test.
        mtp.getMtpDescList();
        FileItem dcim = named(mtp.getRootObject("Galaxy(Phone)"), "DCIM");
        int storage = mtp.getStorageId();
        // The root of the chosen storage, built from its storage id; top-level objects must have
        // this very object as parent.
        Path root = Path.fromString("/mtphost/1002/" + storage + "/0");
        assertSame(root, dcim.getMtpPath().getParent());
        FileItem camera = named(mtp.getChildObject(dcim, MtpManager.search_foreward), "Camera");
        assertSame(dcim.getMtpPath(), camera.getMtpPath().getParent());
        assertSame(camera.getMtpPath(), Path.fromString(camera.getMtpPath().toString()));
        // After listing inside DCIM, the path stack reads storage name then folder.
        assertEquals("Galaxy(Phone)/DCIM", mtp.getPathStack());

        // A folder made inside another one, as a paste of a folder does, lies under that one.
        FileItem made = mtp.createNewFolder(camera, "New");
        assertTrue(new File(device, "Phone/DCIM/Camera/New").isDirectory());
        assertSame(camera.getMtpPath(), made.getMtpPath().getParent());
    }

    @Test
    public void sentFilesGetTheFormatOfTheirExtension() throws Exception {
        final List<Integer> formats = new ArrayList<Integer>();
        // This probe records the format of each export instead of sending anything.
        MtpManager probe = new MtpManager((Global) RuntimeEnvironment.getApplication()) {
            @Override
            public int sendObjectInfo(String deviceName, int storageId, int parent, int format, long size, String name) {
                formats.add(format);
                return -1;
            }
        };
        // JPEG in upper case still maps to the JPEG format, while a missing extension and .txt
        // both get FORMAT_UNDEFINED.
        for (String name : new String[] {"photo.JPEG", "song.mp3", "clip.avi", "page.html", "noext", "doc.txt"}) {
            probe.exportFile(Phone.write(tmp.getRoot(), name, "x"), null);
        }
        // A folder is exported with FORMAT_ASSOCIATION.
        probe.exportFile(tmp.newFolder("folder"), null);
        probe.close();
        assertEquals(Arrays.asList(MtpConstants.FORMAT_EXIF_JPEG, MtpConstants.FORMAT_MP3, MtpConstants.FORMAT_AVI,
                MtpConstants.FORMAT_HTML, MtpConstants.FORMAT_UNDEFINED, MtpConstants.FORMAT_UNDEFINED,
                MtpConstants.FORMAT_ASSOCIATION), formats);
    }

    @Test
    public void importCountsItsBytesAndStopsWhenAsked() throws Exception {
        File big = new File(device, "Phone/big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // Four full pieces plus 10 bytes, so the last piece is a partial one.
            raf.setLength(4 * PIECE + 10);
        }
        mtp.getMtpDescList();
        FileItem item = named(mtp.getRootObject("Galaxy(Phone)"), "big.bin");
        File copy = new File(tmp.getRoot(), "copy.bin");
        assertTrue(mtp.copyFile(item.getMtpObjInfo(), copy.getPath()));
        assertEquals(4 * PIECE + 10, mtp.getCurrImportFileSize());
        assertTrue(Arrays.equals(Files.readAllBytes(big.toPath()), Files.readAllBytes(copy.toPath())));

        // Into a pipe, so the import waits on each piece until this test reads it.
        final File pipe = new File(tmp.getRoot(), "pipe");
        // mkfifo needs a POSIX system. Writes into the pipe block until this test reads them.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        final boolean[] result = {true};
        // The result comes out of the lambda through a one-element array; it starts true so only
        // copyFile can turn it false.
        Thread importer = new Thread(() -> result[0] = mtp.copyFile(item.getMtpObjInfo(), pipe.getPath()));
        importer.start();
        long read = 0;
        try (InputStream in = new FileInputStream(pipe)) {
            byte[] buffer = new byte[PIECE];
            while (read < PIECE) {
                read += in.read(buffer, 0, (int) (PIECE - read));
            }
            long deadline = System.currentTimeMillis() + 10000;
            // Waits up to 10 s for the count to reach one piece once that piece has been read.
            while (mtp.getCurrImportFileSize() < PIECE && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            assertEquals(PIECE, mtp.getCurrImportFileSize());
            // The piece in flight when the stop is asked for is still written. So the drain, the
            // count and the false result all reflect exactly two pieces.
            mtp.stopImport();
            for (int n; (n = in.read(buffer)) > 0; ) {
                read += n;
            }
        }
        importer.join(10000);
        assertFalse(result[0]);
        assertEquals(2 * PIECE, read);
        assertEquals(2 * PIECE, mtp.getCurrImportFileSize());
    }
}
