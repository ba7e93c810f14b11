/*
 * Exercises the MTP host from the start screen. A temporary Galaxy folder holding a Phone storage
 * is plugged in with Start.plugInMtpDevice, the connection dialog is accepted, and the MainView
 * that follows is browsed, opened from and checked against disk and the app's caches. The static
 * helpers open a device, read and tap list rows, drive the action bar and storage drop-down, and
 * scan dialog texts. MtpDeviceEditTest and OtgStorageTest also use them, so changing one changes
 * those tests too. Helpers that start work end with Start.settle, so the next assertion sees the
 * finished list.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.hc.filemanager.mtphost.MtpHostStartActivity;
import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.mtphost.Path;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import example.Start;
import stubs.mtp.ShadowMtpDevice;

/** The MTP host from the start: a device folder plugged in as the phone does it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MtpHostTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    private File device;

    @Before
    public void mount() throws Exception {
        // A fresh session, as after a phone restart: new handles, and no path tree from before.
        ShadowMtpDevice.reset();
        Path.clearAll();
        // Kept because the size-limit test registers StatFs figures on phone.internal.
        phone = new Phone(tmp);
        device = tmp.newFolder("Galaxy");
        Phone.write(device, "Phone/DCIM/Camera/a.txt", "aaa");
        Phone.write(device, "Phone/notes.txt", "notes");
        // .hidden is only listed once the hidden-files setting is on, as the browse test checks at
        // its end.
        Phone.write(device, "Phone/.hidden", "h");
    }

    @After
    public void unplug() {
        ShadowMtpDevice.reset();
    }

    /** Plugs the device in, accepts the connection dialog and follows into MainView. */
    static MainView openDevice(File device) throws Exception {
        Start.launch();
        ActivityController<? extends Activity> start = Start.plugInMtpDevice(device, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        // 1500 ms of main-looper time lets the delayed start after OK run. The attach test shows
        // that Back pressed before this wait stops anything from opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Phone.next takes the intent the start activity queued and builds MainView with it.
        MainView view = (MainView) Phone.next(start.get());
        // The phone destroys the finished activity; its detach receiver would end the JVM.
        start.pause().stop().destroy();
        return view;
    }

    static List<String> names(MainView view) {
        // Reads names in adapter order, so callers' assertions depend on the list's sort. Every
        // adapter item is cast to FileItem.
        ListView list = (ListView) view.findViewById(R.id.listview_main);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    static void tap(MainView view, String name) throws Exception {
        ListView list = (ListView) view.findViewById(R.id.listview_main);
        int pos = names(view).indexOf(name);
        // A missing name fails here with the current list in the message, before position -1 could
        // reach performItemClick.
        assertTrue(name + " in " + names(view), pos >= 0);
        // A fresh row view is built for the click, and the position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        Start.settle();
    }

    /**
     * Collects the text of visible TextViews depth-first. An invisible or gone group hides its
     * whole subtree, because its children are never visited. Buttons are TextViews, so their
     * labels are collected too.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return out;
    }

    @Test
    public void attachShowsTheConnectionDialogAndOkOpensTheDevice() throws Exception {
        Start.launch();
        ActivityController<? extends Activity> start = Start.plugInMtpDevice(device, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Device connection")
                && texts.contains("MTP device connected. Open File Manager?"));
        TextView battery = (TextView) dialog.findViewById(R.id.message_battery);
        // The battery line stays hidden until a battery broadcast arrives.
        assertFalse(battery.isShown());
        // Level 40 on scale 200 is 20%, and at that level the warning is expected to appear.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(battery.isShown());

        dialog.findViewById(R.id.positiveBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // peek leaves the intent queued, so Phone.next can still take it below.
        Intent next = shadowOf(start.get()).peekNextStartedActivity();
        assertEquals(MainView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("MtpHostStarted", false));
        MainView view = (MainView) Phone.next(start.get());
        start.pause().stop().destroy();
        assertEquals(Arrays.asList("DCIM", "notes.txt"), names(view));

        // OK, then Back before the wait ends: the screen closes and nothing opens after it.
        ActivityController<MtpHostStartActivity> again = Robolectric.buildActivity(MtpHostStartActivity.class).setup();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.positiveBtn).performClick();
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(again.get().isFinishing());
        assertNull(shadowOf(again.get()).peekNextStartedActivity());
        // The latest dialog is still the second one, so Back did not lead to another dialog.
        assertEquals(second, ShadowDialog.getLatestDialog());
        again.pause().stop().destroy();
    }

    @Test
    public void attachWithoutAReadyDeviceShowsTheNotice() throws Exception {
        Start.launch();
        // The locked folder is never created, so no device is found and the notice is shown
        // instead of the connection dialog.
        Start.plugInMtpDevice(new File(tmp.getRoot(), "locked"), false);
        List<String> texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Notice") && texts.contains(
                "No MTP device found. Unlock the connected device and set its USB mode to MTP."));
    }

    @Test
    public void browseTheDeviceThroughTheDropDownAndTheFolders() throws Exception {
        File pic = new File(device, "Phone/DCIM/Camera/pic.jpg");
        // A real 64x48 JPEG, so decoding a thumbnail for it can succeed.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", pic);
        MainView view = openDevice(device);
        MtpManager mtp = ((Global) RuntimeEnvironment.getApplication()).getMtpManager();
        // The device storage is labelled as device folder name, then storage name in parentheses,
        // after the phone's two storages.
        assertEquals(Arrays.asList("Internal storage", "SD card", "Galaxy(Phone)"), storages(view));
        assertEquals(Arrays.asList("DCIM", "notes.txt"), names(view));

        tap(view, "DCIM");
        tap(view, "Camera");
        assertEquals("Galaxy(Phone)/DCIM/Camera", mtp.getPathStack());
        FileItem item = item(view, "pic.jpg");
        File camera = pic.getParentFile();
        // The path ends with the handles of DCIM, Camera and pic.jpg in that order, read back from
        // ShadowMtpDevice for the same files.
        assertEquals("/mtphost/1002/" + 0x00010001 + "/0/" + ShadowMtpDevice.handleOf(camera.getParentFile())
                + "/" + ShadowMtpDevice.handleOf(camera) + "/" + ShadowMtpDevice.handleOf(pic),
                item.getMtpPath().toString());
        ListView list = (ListView) view.findViewById(R.id.listview_main);
        // Building pic.jpg's row starts its thumbnail load. After settling, the JPEG has a cached
        // bitmap and a.txt has none.
        list.getAdapter().getView(names(view).indexOf("pic.jpg"), null, list);
        Start.settle();
        assertNotNull(((Global) RuntimeEnvironment.getApplication()).getCacheanager()
                .getBitmapFromMemCache(Utils.makeChcheKey(item)));
        assertNull(((Global) RuntimeEnvironment.getApplication()).getCacheanager()
                .getBitmapFromMemCache(Utils.makeChcheKey(item(view, "a.txt"))));

        // Each Back pops one folder level. At the storage root the top list shows again and the
        // activity does not finish.
        back(view);
        assertEquals(Arrays.asList("Camera"), names(view));
        assertEquals("Galaxy(Phone)/DCIM", mtp.getPathStack());
        back(view);
        assertEquals(Arrays.asList("DCIM", "notes.txt"), names(view));
        assertFalse(view.isFinishing());

        ((Global) RuntimeEnvironment.getApplication()).getSettingDB().setProperty_Hidden(true);
        // Entering DCIM first shows that choosing the storage again reloads from its root: the
        // stack shrinks back to the storage, and the new hidden setting takes effect. .hidden
        // sorts between DCIM and notes.txt.
        tap(view, "DCIM");
        storage(view, "Galaxy(Phone)");
        assertEquals(Arrays.asList("DCIM", ".hidden", "notes.txt"), names(view));
        assertEquals("Galaxy(Phone)", mtp.getPathStack());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openingADeviceFileCopiesItToTheTemporaryFolderAndOpensIt() throws Exception {
        MainView view = openDevice(device);
        // MtpManager.mtpHostDir is fixed when the class loads, under the first test's storage.
        new File(MtpManager.mtpHostDir).getParentFile().mkdirs();
        tap(view, "notes.txt");
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The copy keeps the device file's name, and the ACTION_VIEW data points at it.
        File copy = new File(MtpManager.mtpHostDir, "notes.txt");
        assertEquals(copy.getAbsolutePath(), open.getData().getPath());
        assertEquals("notes", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test
    public void openingADeviceFileKeepsToTheSizeLimits() throws Exception {
        // huge.mp4 is 4294967295 bytes (2^32 - 1) and big.mp4 is 3L << 30 = 3221225472 bytes. Both
        // are sparse, so they take little real disk space.
        sparse(new File(device, "Phone/huge.mp4"), 4294967295L);
        sparse(new File(device, "Phone/big.mp4"), 3L << 30);
        MainView view = openDevice(device);
        tap(view, "huge.mp4");
        assertEquals("Files larger than 4 GB cannot be copied", ShadowToast.getTextOfLatestToast());

        // 100 free and available blocks are far below 3221225472 bytes, so big.mp4 is refused for
        // space.
        ShadowStatFs.registerStats(phone.internal, 1000, 100, 100);
        tap(view, "big.mp4");
        assertEquals("Not enough storage space", ShadowToast.getTextOfLatestToast());

        // 4 GiB divided by the block size gives a block count that fits an int. Total, free and
        // available space then each equal 4 GiB, above big.mp4's size.
        long blocks = 4L * 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(phone.internal, (int) blocks, (int) blocks, (int) blocks);
        new File(MtpManager.mtpHostDir).getParentFile().mkdirs();
        tap(view, "big.mp4");
        // With enough room, a confirmation titled Open file comes before the copy starts.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open file", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 3 GB copy's percent moves; its Cancel stops it, and nothing opens.
        percentMoves().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Start.settle();
        assertNull(shadowOf(view).getNextStartedActivity());
        // Cancel leaves no partial copy behind in mtpHostDir.
        assertFalse(new File(MtpManager.mtpHostDir, "big.mp4").exists());
    }

    static void sparse(File f, long length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // setLength grows the file without writing data, which keeps multi-gigabyte files
            // cheap where the file system supports holes.
            raf.setLength(length);
        }
    }

    /** Idles the main thread until a shown transfer dialog's percent is between 1% and 99%. */
    static AlertDialog percentMoves() throws Exception {
        // Polls for up to 20 seconds of wall-clock time, sleeping 10 ms between rounds, because
        // progress arrives in real time and not in looper time. Each round idles the main looper
        // so that posted progress updates reach the dialog.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView percent = (TextView) d.findViewById(R.id.paste_dlg_text_percent);
                // [1-9]\d?% matches 1% to 99%. 0% fails on its first digit and 100% has one digit
                // too many, so only a copy under way is caught.
                if (d.isShowing() && percent != null && percent.getText().toString().matches("[1-9]\\d?%")) {
                    return (AlertDialog) d;
                }
            }
        }
        throw new AssertionError("the percent did not move");
    }

    static void select(MainView view, String... names) {
        ListView list = (ListView) view.findViewById(R.id.listview_main);
        for (String name : names) {
            // Looks each name up again in the current adapter before checking its row.
            list.setItemChecked(names(view).indexOf(name), true);
        }
    }

    /** Taps an item of the multi-select action bar. */
    static void action(MainView view, int id) throws Exception {
        // Reads MainView's private action mode by reflection. A selection must be active first, or
        // there is no mode to act on.
        ActionMode mode = ReflectionHelpers.getField(view, "mActionMode");
        mode.getMenu().performIdentifierAction(id, 0);
        Start.settle();
    }

    static FileItem item(MainView view, String name) {
        ListView list = (ListView) view.findViewById(R.id.listview_main);
        return (FileItem) list.getAdapter().getItem(names(view).indexOf(name));
    }

    static void back(MainView view) throws Exception {
        // Calls onKeyDown directly, so Back goes through MainView's own key handling and not a
        // dispatched event.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Start.settle();
    }

    /** Picks a storage from the action bar's drop-down. */
    static void storage(MainView view, String label) throws Exception {
        // Selects by the label's position in the drop-down, so the label must match one from
        // storages exactly.
        view.getActionBar().setSelectedNavigationItem(storages(view).indexOf(label));
        Start.settle();
    }

    /** The labels of the action bar's storage drop-down. */
    static List<String> storages(MainView view) {
        // The action bar's drop-down is looked up by the framework's own action_bar_spinner id,
        // found through getIdentifier in the android package.
        Spinner spinner = (Spinner) view.getWindow().getDecorView().findViewById(
                view.getResources().getIdentifier("action_bar_spinner", "id", "android"));
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            labels.add(spinner.getAdapter().getItem(i).toString());
        }
        return labels;
    }
}
