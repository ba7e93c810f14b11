/*
 * Runs the custom search screen from the search screen and checks its effect on the results. Each
 * scenario opens Customize through the category list, fills in name, types, scope and the
 * subfolder box, and hands the screen's result back by hand. The tests check which scopes the
 * spinner offers, which files each scope and recursion setting finds, and that cancelling keeps
 * the previous category and query working.
 */
package com.almero.hc.filemanager;

import static com.almero.hc.filemanager.FileSearchTest.browserAt;
import static com.almero.hc.filemanager.FileSearchTest.customSearch;
import static com.almero.hc.filemanager.FileSearchTest.names;
import static com.almero.hc.filemanager.FileSearchTest.pickCategory;
import static com.almero.hc.filemanager.FileSearchTest.searchFrom;
import static com.almero.hc.filemanager.FileSearchTest.searchFromHome;
import static com.almero.hc.filemanager.FileSearchTest.tap;
import static com.almero.hc.filemanager.FileSearchTest.type;
import static com.almero.hc.filemanager.FileSearchTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import example.Start;

/** Custom search (Customize, SearchCustomActivity) from the search screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileSearchCustomTest {
    /**
     * Per-test folder holding the fake phone's storages.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    /**
     * Only the shared search files; OTG is mounted in the test that needs it.
     */
    @Before
    public void mount() throws Exception {
        phone = FileSearchTest.phoneWithFiles(tmp);
    }

    @Test
    public void customSearchRunsWithNameTypeScopeAndSubfolderChoice() throws Exception {
        // Started from the browser while it is inside Docs.
        Activity search = searchFrom(browserAt("Docs"));
        type(search, "report");
        // When the search was started from a folder, that folder is offered as a fourth scope
        // after the three fixed ones; the type field takes a comma-separated extension list.
        assertEquals(Arrays.asList("All folders", "Internal storage", "SD card", "Docs"),
                customSearch(search, "report", "pdf,txt", "Docs", true));
        // Recursive search of Docs for pdf and txt finds the file inside Reports as well, while
        // the Reports folder itself is left out by the type filter.
        assertEquals(Arrays.asList("report-old.pdf", "report.txt"), names(search));
        // The custom name is copied back into the search field.
        assertEquals("report", ((SearchView) search.findViewById(R.id.search_edit_view)).getQuery().toString());
        // The Customize label stays on show after the search.
        assertTrue(Phone.texts(search).contains(search.getString(R.string.customize)));
    }

    /** Found in use: Cancel came back on Customize, and then the next category skipped its search. */
    @Test
    public void cancellingCustomSearchLeavesThePreviousSearch() throws Exception {
        Activity search = searchFromHome();
        type(search, "report");
        // Images is picked first, so there is an earlier category for Cancel to return to.
        pickCategory(search, FileSearchActivity.SearchOptionCategory.IMAGE_CATEGORY);
        pickCategory(search, FileSearchActivity.SearchOptionCategory.CUSTOM_CATEGORY);
        Activity custom = Phone.next(search);
        // Back finishes the custom screen without OK; the result is passed to the search by hand,
        // with no data.
        custom.onBackPressed();
        shadowOf(search).receiveResult(custom.getIntent(), shadowOf(custom).getResultCode(), null);
        Start.settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(custom).getResultCode());
        // The category list goes back to Images, not to Customize.
        assertEquals(FileSearchActivity.SearchOptionCategory.IMAGE_CATEGORY,
                search.getActionBar().getSelectedNavigationIndex());
        assertEquals(Arrays.asList("report.jpg"), names(search));
        type(search, "repo");
        // A new query still runs under the Images filter.
        assertEquals(Arrays.asList("report.jpg"), names(search));
        // Changing the category afterwards runs its own search.
        pickCategory(search, FileSearchActivity.SearchOptionCategory.AUDIO_CATEGORY);
        assertEquals(Arrays.asList("report.mp3"), names(search));
    }

    // ---- rules: scope choices and subfolder recursion (with the OTG gap: All left OTG out) ----

    @Test
    public void customScopesSearchTheirStoragesAndRecursionFollowsTheBox() throws Exception {
        // Adds a file to the OTG folder, which makes OTG count as mounted.
        FileSearchTest.mountOtg(phone);
        Activity search = searchFrom(browserAt("Docs"));
        type(search, "report");
        // All storages takes in mounted OTG, wherever the search started.
        customSearch(search, "report", "txt", search.getString(R.string.all_directories), true);
        assertEquals(Arrays.asList("report-otg.txt", "report-sd.txt", "report.txt"), names(search));
        // Each single storage scope finds only the file placed on that storage.
        customSearch(search, "report", "txt", search.getString(R.string.internal_memory), true);
        assertEquals(Arrays.asList("report.txt"), names(search));
        customSearch(search, "report", "txt", search.getString(R.string.microsd), true);
        assertEquals(Arrays.asList("report-sd.txt"), names(search));
        customSearch(search, "report", "txt", search.getString(R.string.otg_storage), true);
        assertEquals(Arrays.asList("report-otg.txt"), names(search));
        // An empty type takes any file and an unchecked box keeps to Docs itself: Reports is
        // listed but report-old.pdf inside it is not.
        customSearch(search, "report", "", "Docs", false);
        assertEquals(Arrays.asList("Reports", "report.txt"), names(search));
    }

    // ---- gap: a null folder crashed Customize ----

    @Test
    public void customSearchFromHomeWorksAfterMainViewLeftASubfolder() throws Exception {
        Activity menu = Start.launch();
        // The All tile opens the browser on internal storage.
        menu.findViewById(R.id.main_menu_all).performClick();
        Activity browser = Phone.next(menu);
        tap(visible(browser, R.id.listview_main, R.id.gridview_main), "Docs");
        Start.settle();
        // MainView closes while in Docs, as the way back to the home screen with CLEAR_TOP (the
        // OTG prompt) closes it; the home screen's Search then passes no folder.
        browser.finish();
        Start.settle();
        // Search from the home screen, after the browser has closed.
        shadowOf(menu).clickMenuItem(MainMenu.MENU_SEARCH);
        Activity search = Phone.next(menu);
        type(search, "report");
        // From the home screen no folder scope is offered, only the three fixed ones.
        assertEquals(Arrays.asList("All folders", "Internal storage", "SD card"),
                customSearch(search, "report", "txt", search.getString(R.string.all_directories), true));
        assertEquals(Arrays.asList("report-sd.txt", "report.txt"), names(search));
    }
}
