/*
 * Checks that the application object starts with its file manager, its settings database and the
 * OTG indexing feature turned on. It also checks the name validator: each bad name gets its own
 * code, and 0 means the name is accepted.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @Test
    public void applicationStartsWithItsManagersAndValidatesNames() throws Exception {
        Global global = (Global) RuntimeEnvironment.getApplication();
        assertNotNull(global.getFileManager());
        assertNotNull(global.getSettingDB());
        assertTrue(Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE));

        File dir = global.getCacheDir();
        // A folder that already exists, for the duplicate-name case.
        assertTrue(new File(dir, "taken").mkdir());
        String path = dir.getAbsolutePath();
        // Spaces around an inner-dot name are accepted with code 0, while a name of only spaces
        // counts as zero length.
        assertEquals(0, global.isValidName(path, " a.b "));
        assertEquals(Global.ZERO_LENGTH, global.isValidName(path, "   "));
        assertEquals(Global.ONLY_DOT, global.isValidName(path, ".."));
        assertEquals(Global.START_DOT, global.isValidName(path, ".a"));
        assertEquals(Global.FINISH_DOT, global.isValidName(path, "a."));
        assertEquals(Global.ALEADY_EXIST, global.isValidName(path, "taken"));
    }
}
