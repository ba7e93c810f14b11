/*
 * Checks that USB storage reached over OTG shows in MainView by three routes: the storage
 * drop-down, a MEDIA_MOUNTED broadcast handled by FileManagerReceiver, and the OTG start screen's
 * dialog. mount fills the otg folder that Phone points the app at, so every route is expected to
 * list Music and readme.txt. Activities asked for by the receiver or the start screen are built
 * from their queued intents, as a phone would launch them.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import example.Start;

/** OTG USB storage: the drop-down, the mount broadcast and the OTG start screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OtgStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        // Phone only names the otg folder; this first write creates it.
        Phone.write(phone.otg, "Music/song.mp3", "mp3");
        Phone.write(phone.otg, "readme.txt", "otg");
        // Robolectric merges the actions of a manifest receiver's filters and drops their data
        // scheme, so it never routes MEDIA_MOUNTED (file:) to FileManagerReceiver as a phone does.
        // Its manifest filter for that is registered here.
        IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mounted.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new FileManagerReceiver(), mounted);
    }

    /** Starts the activity that the application (a receiver) asked for last. */
    private static Activity nextFromApplication() throws Exception {
        // A receiver starts activities through the application context, so the intent is queued on
        // the application and not on an activity, as it is for Phone.next.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Start.settle();
        return activity;
    }

    private static void mediaMounted() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/otg_storage")));
        // Idling delivers the broadcast to FileManagerReceiver, which queues MainView's start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseOtgStorageThroughTheDropDown() throws Exception {
        Activity menu = Start.launch();
        // The All entry of the start menu opens the browser, where the drop-down lists USB
        // storage.
        menu.findViewById(R.id.main_menu_all).performClick();
        MainView view = (MainView) Phone.next(menu);
        assertTrue(MtpHostTest.storages(view).contains("USB storage"));
        MtpHostTest.storage(view, "USB storage");
        assertEquals(Arrays.asList("Music", "readme.txt"), MtpHostTest.names(view));
    }

    @Test
    public void mountBroadcastOpensOtgStorageWithThePopup() throws Exception {
        Start.launch();
        mediaMounted();
        MainView view = (MainView) nextFromApplication();
        assertEquals(Arrays.asList("Music", "readme.txt"), MtpHostTest.names(view));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(MtpHostTest.texts(popup.getWindow().getDecorView()).contains(
                "Before removing the USB storage, tap Disconnect to unmount it safely."));
        ((CheckBox) popup.findViewById(R.id.skip_checkbox)).setChecked(true);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(((Global) RuntimeEnvironment.getApplication()).getSettingDB().getNotShowHelpDlgPreferences());

        // With the choice stored, a second mount opens the list and no alert dialog is left
        // showing.
        mediaMounted();
        MainView again = (MainView) nextFromApplication();
        assertEquals(Arrays.asList("Music", "readme.txt"), MtpHostTest.names(again));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void otgStartScreenWarnsOfLowBatteryAndOpensOtgStorage() throws Exception {
        Activity menu = Start.launch();
        // As FileManagerReceiver starts it when the phone maker's popup feature is on.
        Intent intent = new Intent(menu, OTGStartActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity start = Robolectric.buildActivity(OTGStartActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(MtpHostTest.texts(dialog.getWindow().getDecorView()).contains(
                "USB storage connected. Open File Manager?"));
        TextView battery = (TextView) dialog.findViewById(R.id.message_battery);
        assertFalse(battery.isShown());
        // Level 15 on scale 100 is 15%, and the warning is expected to appear on this screen too.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(battery.isShown());

        dialog.findViewById(R.id.positiveBtn).performClick();
        // Idling runs the start screen's request for MainView, which Phone.next then builds.
        shadowOf(Looper.getMainLooper()).idle();
        MainView view = (MainView) Phone.next(start);
        assertEquals(Arrays.asList("Music", "readme.txt"), MtpHostTest.names(view));
    }
}
