/*
 * Checks the Android Beam answer of the browser, where MainView itself is the adapter's
 * CreateBeamUrisCallback. createBeamUris returns file URIs only for a selection of plain files or
 * of exactly one folder, and null otherwise. The test writes files and a folder tree and turns on
 * NFC in the shadow package manager. It then opens the browser from the launcher's All tile and
 * calls the callback directly, changing the selection between calls.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.view.ActionMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import example.Start;

import static com.almero.hc.filemanager.Browser.*;

/** NFC Beam of the browser's selection: MainView answers the phone's createBeamUris. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainViewBeamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void beamSendsTheSelectedFilesOrTheFilesDirectlyInOneFolder() throws Exception {
        Phone phone = new Phone(tmp);
        File a = Phone.write(phone.internal, "a.txt", "a");
        File b = Phone.write(phone.internal, "b.jpg", "b");
        File kept = Phone.write(phone.internal, "Docs/kept.txt", "k");
        Phone.write(phone.internal, "Docs/.hidden.txt", "h");
        Phone.write(phone.internal, "Docs/Sub/deep.txt", "d");
        // Without the NFC feature reported, getDefaultAdapter gives no adapter, which the next
        // assert guards against.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        assertNotNull(adapter);

        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        MainView browser = (MainView) Phone.next(menu);
        // MainView took the phone's adapter and set itself as its Beam callback (since Android
        // 14 the adapter keeps no Beam callback to read back, so the adapter it holds is checked).
        assertSame(adapter, ReflectionHelpers.getField(browser, "mNfcAdapter"));
        NfcAdapter.CreateBeamUrisCallback callback = browser;
        // createBeamUris takes an NfcEvent, so one is built by reflection around the same adapter;
        // no real touch takes place.
        NfcEvent touch = ReflectionHelpers.callConstructor(NfcEvent.class,
                ClassParameter.from(NfcAdapter.class, adapter), ClassParameter.from(byte.class, (byte) 0x11));

        // With nothing selected yet, nothing is sent.
        assertNull(callback.createBeamUris(touch));
        select(browser, "a", "b");
        // Two plain files give their two file URIs, a first and then b.
        assertArrayEquals(new Uri[] {Uri.fromFile(a), Uri.fromFile(b)}, callback.createBeamUris(touch));
        select(browser, "Docs"); // a third item, and a folder: nothing is sent
        assertNull(callback.createBeamUris(touch));
        ((ActionMode) ReflectionHelpers.getField(browser, "mActionMode")).finish();
        Start.settle();

        select(browser, "Docs");
        // One folder alone sends only the files directly in it: the dot file and everything under
        // Sub are left out.
        assertArrayEquals(new Uri[] {Uri.fromFile(kept)}, callback.createBeamUris(touch));
    }
}
