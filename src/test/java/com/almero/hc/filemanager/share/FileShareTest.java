/*
 * Each test writes files under the phone's internal storage with Phone.write, registers fake
 * receiving apps in Robolectric's package manager through receiver(), opens the browser, selects
 * entries by name and taps Share. It then checks one of three results: the chooser dialog, the
 * latest toast, or the intent Robolectric recorded as started. The phone is rebuilt for every test
 * over the rule's temporary folder. Receivers added during a test stay registered for the rest of
 * that test, so a later tap sees more apps than an earlier one. pick() ties a label to a chooser
 * row, which makes it independent of row order.
 */
package com.almero.hc.filemanager.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.almero.hc.filemanager.MainView;
import com.almero.hc.filemanager.Phone;
import com.almero.hc.filemanager.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.Start;

import static com.almero.hc.filemanager.Browser.*;

/** Share from the browser's multi-select: the app's own chooser, the intent it sends, its refusals. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileShareTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; mount() builds the phone
     * over it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
    }

    @Test
    public void shareTwoFilesThroughTheAppsOwnChooser() throws Exception {
        File a = Phone.write(phone.internal, "a.txt", "a");
        File b = Phone.write(phone.internal, "b.jpg", "b");
        // Beta Mail is registered before Alpha Chat, yet row 0 below is Alpha Chat, so the chooser
        // orders apps by label rather than by registration.
        receiver("com.beta.mail", "Beta Mail", "*/*");
        receiver("com.alpha.chat", "Alpha Chat", "*/*");
        MainView browser = browse();
        select(browser, "a", "b");
        tap(browser, R.id.share);

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share", shadowOf(chooser).getTitle());
        ListAdapter rows = chooser.getListView().getAdapter();
        assertTrue(rows instanceof FileSharedListAdapter);
        assertEquals(2, rows.getCount());
        TextView first = (TextView) rows.getView(0, null, chooser.getListView());
        assertEquals("Alpha Chat", first.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so the row shows an icon beside
        // the label.
        assertNotNull(first.getCompoundDrawables()[0]);
        assertEquals("Beta Mail", rows.getItem(1).toString());

        // Back closes it without a pick: the selection stays and Share answers again.
        chooser.cancel();
        Start.settle();
        assertNotNull(mode(browser));
        tap(browser, R.id.share);
        // A different dialog object proves Share built a new chooser instead of reshowing the
        // cancelled one.
        assertNotSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
        chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());

        // Row 1 is Beta Mail, given the label order checked above, so the expected component is
        // com.beta.mail.Send, the name receiver() builds.
        shadowOf(chooser).clickOnItem(1);
        Start.settle();
        Intent sent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("*/*", sent.getType());
        assertEquals(new ComponentName("com.beta.mail", "com.beta.mail.Send"), sent.getComponent());
        // Both files go as file Uris, in the order a then b.
        assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)),
                sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // complete(6, null, true) reached MainView: the selection mode has ended.
        assertNull(mode(browser));
    }

    @Test
    public void drmFilesAndMoreThan800FilesAreRefused() throws Exception {
        Phone.write(phone.internal, "a.txt", "a");
        Phone.write(phone.internal, "song.dcf", "drm");
        Phone.write(phone.internal, "clip.PYV", "drm");
        new File(phone.internal, "Many").mkdir();
        receiver("com.alpha.chat", "Alpha Chat", "*/*");
        MainView browser = browse();
        // i runs from 0 through 800, which makes 801 files, one more than the 800 in the test's
        // name.
        for (int i = 0; i <= 800; i++) {
            Phone.write(phone.internal, "Many/f" + i + ".txt", "" + i);
        }
        String drm = browser.getString(R.string.drm_protected);
        String tooMany = browser.getString(R.string.exceed_max_count);

        select(browser, "a", "song");
        tap(browser, R.id.share);
        assertEquals(drm, ShadowToast.getTextOfLatestToast());
        done(browser);

        // Without the reset, the DRM toast from the previous share would still be the latest one
        // and could satisfy the next assertion.
        ShadowToast.reset();
        // The upper-case extension PYV is still refused as DRM, as the next assertion checks.
        select(browser, "clip");
        tap(browser, R.id.share);
        assertEquals(drm, ShadowToast.getTextOfLatestToast());
        done(browser);

        // A folder of 801 files.
        ShadowToast.reset();
        select(browser, "Many");
        tap(browser, R.id.share);
        assertEquals(tooMany, ShadowToast.getTextOfLatestToast());
        // A refusal starts no activity.
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void aFolderSharesTheFilesDirectlyInIt() throws Exception {
        File kept = Phone.write(phone.internal, "Docs/kept.txt", "k");
        Phone.write(phone.internal, "Docs/.hidden.txt", "h");
        Phone.write(phone.internal, "Docs/Sub/deep.txt", "d");
        receiver("com.beta.mail", "Beta Mail", "*/*");
        receiver("com.alpha.chat", "Alpha Chat", "*/*");
        MainView browser = browse();
        select(browser, "Docs");
        tap(browser, R.id.share);
        // Row 0 is Alpha Chat by label order; the test checks only what is sent, not to whom.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Start.settle();
        Intent sent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("*/*", sent.getType());
        // Only kept.txt is sent: the hidden file and the file in the Sub folder are both left out.
        assertEquals(Arrays.asList(Uri.fromFile(kept)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withNoAppOrOneAppTheShareGuardIsReleased() throws Exception {
        Phone.write(phone.internal, "a.txt", "a");
        MainView browser = browse();
        select(browser, "a");
        tap(browser, R.id.share);
        assertEquals(browser.getString(R.string.no_share_app), ShadowToast.getTextOfLatestToast());
        // After the reset, the second assertion can pass only if the second tap shows the toast
        // again.
        ShadowToast.reset();
        tap(browser, R.id.share);
        assertEquals("a second Share answers again", browser.getString(R.string.no_share_app),
                ShadowToast.getTextOfLatestToast());

        // One app: it is started at once, as a pick in the chooser would be, and the selection ends.
        receiver("com.alpha.chat", "Alpha Chat", "*/*");
        // With exactly one app, no chooser appears and the intent goes straight to that app.
        tap(browser, R.id.share);
        assertEquals(new ComponentName("com.alpha.chat", "com.alpha.chat.Send"),
                shadowOf(browser).getNextStartedActivity().getComponent());
        assertNull(mode(browser));
    }

    @Test
    public void textGoesToRawHandlersSmartBeamGetsRawAndYouTubeGetsMediaStoreUris() throws Exception {
        File note = Phone.write(phone.internal, "note.txt", "n");
        File clip = Phone.write(phone.internal, "clip.mkv", "v");
        File gone = Phone.write(phone.internal, "gone.mkv", "v");
        Phone.write(phone.internal, "Videos/v1.mkv", "1");
        Phone.write(phone.internal, "Videos/v2.avi", "2");
        // Notes takes only text/plain, so it never appears for the text file below.
        receiver("com.notes", "Notes", "text/plain");
        MainView browser = browse();

        // A text file goes only to apps that take binary/raw: none yet.
        select(browser, "note");
        tap(browser, R.id.share);
        assertEquals(browser.getString(R.string.no_share_app), ShadowToast.getTextOfLatestToast());
        receiver("com.almero.app.smartbeam", "SmartBeam", "binary/raw");
        receiver("com.mail", "Mail", "*/*");
        receiver("com.google.android.youtube", "YouTube", "video/*");
        tap(browser, R.id.share);
        assertEquals(Arrays.asList("Mail", "SmartBeam"), labels(ShadowAlertDialog.getLatestAlertDialog()));
        Intent sent = pick(browser, "SmartBeam");
        // A single file goes as ACTION_SEND, with one Parcelable in EXTRA_STREAM instead of a
        // list.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("binary/raw", sent.getType());
        assertEquals(Uri.fromFile(note), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        select(browser, "clip");
        tap(browser, R.id.share);
        sent = pick(browser, "YouTube");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The .mkv file is sent to YouTube with the type video/3gpp.
        assertEquals("video/3gpp", sent.getType());
        Uri media = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(media.toString(), media.toString().startsWith("content://media/external/video/media/"));
        // The query is answered by the provider registered for the authority media; its _data
        // column holding the clip's path shows that the Uri names the same file.
        Cursor c = browser.getContentResolver().query(media, new String[] {"_data"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(clip.getPath(), c.getString(0));
        c.close();

        // A video the media store does not know (another app removed it meanwhile) keeps its file Uri.
        select(browser, "gone");
        // The file is deleted after it was selected but before Share, so no media-store row exists
        // for it when the Uri is looked up.
        assertTrue(gone.delete());
        tap(browser, R.id.share);
        sent = pick(browser, "YouTube");
        assertEquals(Uri.fromFile(gone), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // A folder sends the media-store Uris of its videos.
        select(browser, "Videos");
        tap(browser, R.id.share);
        sent = pick(browser, "YouTube");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // Both the .mkv and the .avi count, so two Uris go out with SEND_MULTIPLE.
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    // --- the phone's part and the user's taps ---

    /** An app on the phone that takes SEND and SEND_MULTIPLE for the given type. */
    private static void receiver(String pkg, String label, String type) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".Send");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The chooser shows this label, and labels() and pick() match against it.
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        // Android resolves implicit activity intents only to filters with CATEGORY_DEFAULT, so
        // without it no receiver would be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws MalformedMimeTypeException on a bad type, which is why the method
        // declares throws Exception.
        filter.addDataType(type);
        pm.addIntentFilterForActivity(cn, filter);
    }

    private static List<String> labels(AlertDialog chooser) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++) {
            // The adapter's items print as their app labels, in the row order the user sees.
            out.add(chooser.getListView().getAdapter().getItem(i).toString());
        }
        return out;
    }

    /** Picks the app with this label in the share chooser; returns what was sent to it. */
    private static Intent pick(Activity browser, String label) throws Exception {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(labels(chooser).indexOf(label));
        Start.settle();
        // Robolectric removes each started intent from its queue as it returns it, so a later pick
        // in the same test cannot get an earlier intent again.
        return shadowOf(browser).getNextStartedActivity();
    }
}
