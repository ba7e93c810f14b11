package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.List;

import example.Start;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainMenuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        Phone.write(phone.internal, "Download/new.txt", "new");
        Phone.write(phone.internal, "DCIM/pic.jpg", "jpg");
        File old = Phone.write(phone.internal, "Download/old.txt", "old");
        old.setLastModified(System.currentTimeMillis() - 20L * 24 * 3600 * 1000);
    }

    @Test
    public void homeScreenShowsTilesRecentCountAndMountedStorages() throws Exception {
        Activity menu = Start.launch();
        assertTrue(menu instanceof MainMenu);
        List<String> texts = Phone.texts(menu);
        assertTrue(texts.contains("Internal storage"));
        assertTrue(texts.contains("SD card"));
        assertFalse(texts.contains("USB storage"));
        assertEquals("2", ((TextView) menu.findViewById(R.id.recent_num)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.main_menu_location_layout_3line).getVisibility());
    }

    @Test
    public void allTileOpensTheBrowserOnInternalStorage() throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        Activity browser = Phone.next(menu);
        assertTrue(browser instanceof MainView);
        List<String> texts = Phone.texts(browser);
        assertTrue(texts.toString(), texts.contains("DCIM") && texts.contains("Download"));
    }
}
