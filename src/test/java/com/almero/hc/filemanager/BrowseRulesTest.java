/*
 * Checks three rules of the browser's list against real files: FileSort's orders, FileManager's
 * hidden-entry filter and FileAdapter's extension trimming. Before each test a Phone is built on a
 * new temporary folder and the Global application supplies the FileManager and setting DB. Each
 * assertion compares the names produced, in order, with an expected list, and the last two tests
 * switch a setting midway to see the rule change.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;
import com.almero.hc.filemanager.search.engine.FileSort;
import com.almero.hc.filemanager.view.adapter.FileAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the browser's list rests on: sort order, the hidden-file filter and extension hiding. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BrowseRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;
    private Global global;

    @Before
    public void mount() throws Exception {
        phone = new Phone(tmp);
        global = (Global) RuntimeEnvironment.getApplication();
    }

    /**
     * Reduces items to their names so whole orders compare as plain string lists.
     */
    private static List<String> names(List<FileItem> items) {
        List<String> out = new ArrayList<String>();
        for (FileItem item : items) {
            out.add(item.getFileName());
        }
        return out;
    }

    /**
     * Sorts a copy, so every assertion starts from the same input order and items stays unchanged.
     */
    private static List<String> sorted(List<FileItem> items, boolean asc, int type) {
        List<FileItem> list = new ArrayList<FileItem>(items);
        FileSort.sort(list, asc, type);
        return names(list);
    }

    @Test
    public void foldersComeFirstAscendingAndTheWholeOrderTurnsDescending() throws Exception {
        long now = System.currentTimeMillis();
        File dirB = new File(phone.internal, "b");
        File dirA = new File(phone.internal, "A");
        dirB.mkdirs();
        dirA.mkdirs();
        File[] files = {dirB, Phone.write(phone.internal, "m.JPG", "1"), dirA,
                Phone.write(phone.internal, "a.txt", "123456789"), Phone.write(phone.internal, "Z.doc", "12345")};
        // Ages in milliseconds, index for index with files: b and Z.doc one minute old, m.JPG and
        // A now, a.txt two minutes; the file contents are 1, 9 and 5 characters long.
        long[] ages = {60000, 0, 0, 120000, 60000};
        List<FileItem> items = new ArrayList<FileItem>();
        for (int i = 0; i < files.length; i++) {
            files[i].setLastModified(now - ages[i]);
            items.add(new FileItem(files[i]));
        }

        // Names ignore case; size and type order the files only, folders keep their name order.
        assertEquals(Arrays.asList("A", "b", "a.txt", "m.JPG", "Z.doc"), sorted(items, true, FileSort.SORT_NAME));
        // Oldest first: folder b before A, then a.txt, Z.doc, m.JPG.
        assertEquals(Arrays.asList("b", "A", "a.txt", "Z.doc", "m.JPG"),
                sorted(items, true, FileSort.SORT_MODIFIED_DATE));
        // Sizes 1, 5 and 9 order m.JPG, Z.doc, a.txt.
        assertEquals(Arrays.asList("A", "b", "m.JPG", "Z.doc", "a.txt"), sorted(items, true, FileSort.SORT_SIZE));
        // Extensions compare without case: doc, JPG, txt.
        assertEquals(Arrays.asList("A", "b", "Z.doc", "m.JPG", "a.txt"), sorted(items, true, FileSort.SORT_TYPE));
        // Descending reverses each part, and the files then come before the folders.
        assertEquals(Arrays.asList("Z.doc", "m.JPG", "a.txt", "b", "A"), sorted(items, false, FileSort.SORT_NAME));
        assertEquals(Arrays.asList("m.JPG", "Z.doc", "a.txt", "A", "b"),
                sorted(items, false, FileSort.SORT_MODIFIED_DATE));
        // Largest first, 9, 5, 1, with the folders reversed to b, A after them.
        assertEquals(Arrays.asList("a.txt", "Z.doc", "m.JPG", "b", "A"), sorted(items, false, FileSort.SORT_SIZE));
        assertEquals(Arrays.asList("a.txt", "m.JPG", "Z.doc", "b", "A"), sorted(items, false, FileSort.SORT_TYPE));
    }

    @Test
    public void hiddenEntriesAndHiddenFoldersShowOnlyWithTheSetting() throws Exception {
        File box = new File(phone.internal, "Box");
        Phone.write(box, "v.txt", "v");
        Phone.write(box, ".h.txt", "h");
        Phone.write(box, ".hd/x.txt", "x");
        FileManager fm = global.getFileManager();

        // By default only v.txt lists; inside .hd nothing shows, not even the visible x.txt.
        assertEquals(Arrays.asList("v.txt"), names(fm.goSelectedDir(box.getPath(), 0, true)));
        assertEquals(Arrays.asList(), names(fm.goSelectedDir(new File(box, ".hd").getPath(), 0, true)));

        global.getSettingDB().setProperty_Hidden(true);
        // The current folder is still .hd from the last goSelectedDir, so the refresh now reveals
        // x.txt.
        assertEquals(Arrays.asList("x.txt"), names(fm.refreshCurDirFileList()));
        // Folders come first, so .hd leads the two files.
        assertEquals(Arrays.asList(".hd", ".h.txt", "v.txt"), names(fm.goSelectedDir(box.getPath(), 0, true)));
    }

    /** The list and grid adapters' name rule. */
    private static class Names extends FileAdapter<FileItem> {
        Names(Global global) {
            super(global, 0, new ArrayList<FileItem>());
        }

        /**
         * Wraps checkFileExt so a test can ask for the name shown for a plain File.
         */
        String shown(File f) {
            return checkFileExt(new FileItem(f));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No row is ever drawn here, so no view is built.
            return null;
        }
    }

    @Test
    public void extensionsAreCutAtTheLastDotUnlessShownOrAFolder() throws Exception {
        File gz = Phone.write(phone.internal, "a.tar.gz", "z");
        File plain = Phone.write(phone.internal, "noext", "n");
        File dot = Phone.write(phone.internal, ".nomedia", "");
        File dir = new File(phone.internal, "my.dir");
        dir.mkdirs();
        Names names = new Names(global);

        // Only the part after the last dot goes: a.tar.gz keeps a.tar, .nomedia becomes empty, and
        // my.dir is a folder so it keeps its dot.
        assertEquals(Arrays.asList("a.tar", "noext", "", "my.dir"),
                Arrays.asList(names.shown(gz), names.shown(plain), names.shown(dot), names.shown(dir)));
        // With extensions shown, names come back whole.
        global.getSettingDB().setProperty_FileExtension(true);
        assertEquals(Arrays.asList("a.tar.gz", ".nomedia"), Arrays.asList(names.shown(gz), names.shown(dot)));
    }
}
