/*
 * Tests the search screen and supplies the helpers the other search tests import statically. The
 * helpers build a phone whose files all carry "report" in the name, reach the search screen from
 * the home screen or from the browser, type queries, pick categories, and read the result names
 * back as a sorted list. Custom search goes through the Customize screen and returns its result to
 * the search activity by hand. The tests cover keystroke search, folder scope, category filters,
 * collections, opening results and saved suggestions.
 */
package com.almero.hc.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.RecentSuggestionsProvider;
import com.almero.hc.filemanager.search.view.SearchCustomActivity;

import example.Start;

/** The search screen, run from the home screen's Search item and from MainView's Search. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileSearchTest {
    /**
     * Per-test folder for the fake phone.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Phone phone;

    @Before
    public void mount() throws Exception {
        phone = phoneWithFiles(tmp);
    }

    /** The phone with the files every search test looks for; OTG is left unmounted. */
    static Phone phoneWithFiles(TemporaryFolder tmp) throws Exception {
        // Mixes folders, extensions and storages so that each category and scope has its own
        // match; Docs/Reports is a folder whose name also matches.
        Phone phone = new Phone(tmp);
        Phone.write(phone.internal, "Docs/report.txt", "r");
        Phone.write(phone.internal, "Docs/Reports/report-old.pdf", "p");
        Phone.write(phone.internal, "Pictures/report.jpg", "j");
        Phone.write(phone.internal, "Music/report.mp3", "m");
        Phone.write(phone.internal, "Movies/report.mp4", "v");
        Phone.write(phone.microsd, "report-sd.txt", "s");
        return phone;
    }

    /** OTG counts as mounted while its folder exists. */
    static void mountOtg(Phone phone) throws Exception {
        // Writing the file creates the OTG folder, which is what the mount check looks at.
        Phone.write(phone.otg, "report-otg.txt", "o");
    }

    // ---- the screens, as the user reaches them ----

    static Activity searchFromHome() throws Exception {
        // Home screen, then its Search menu item.
        Activity menu = Start.launch();
        shadowOf(menu).clickMenuItem(MainMenu.MENU_SEARCH);
        return Phone.next(menu);
    }

    /** Home screen, All tile, then a tap on each folder in turn. */
    static Activity browserAt(String... folders) throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_all).performClick();
        Activity browser = Phone.next(menu);
        for (String folder : folders) {
            AbsListView v = visible(browser, R.id.listview_main, R.id.gridview_main);
            tap(v, folder);
            Start.settle();
        }
        return browser;
    }

    /**
     * The browser's own Search item, which scopes the search to the folder on show.
     */
    static Activity searchFrom(Activity browser) throws Exception {
        shadowOf(browser).clickMenuItem(MainView.MENU_SEARCH);
        return Phone.next(browser);
    }

    /**
     * Sets the query without submitting it; the search runs from the text change.
     */
    static void type(Activity search, String text) throws Exception {
        ((SearchView) search.findViewById(R.id.search_edit_view)).setQuery(text, false);
        Start.settle();
    }

    /**
     * Selecting a navigation item runs the category's listener, as a pick from the list would.
     */
    static void pickCategory(Activity search, int position) throws Exception {
        search.getActionBar().setSelectedNavigationItem(position);
        Start.settle();
    }

    /**
     * List and grid share the same results; the grid is taken whenever the list is not visible.
     */
    static AbsListView visible(Activity activity, int listId, int gridId) {
        AbsListView list = activity.findViewById(listId);
        return list.getVisibility() == View.VISIBLE ? list : (AbsListView) activity.findViewById(gridId);
    }

    static AbsListView results(Activity search) {
        return visible(search, R.id.search_listview, R.id.search_gridview);
    }

    /**
     * Sorted so that asserts do not depend on the adapter's order; the sort is by char code, so
     * "Reports" comes before "report".
     */
    static List<String> names(AbsListView v) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            out.add(((FileItem) v.getAdapter().getItem(i)).getFile().getName());
        }
        Collections.sort(out);
        return out;
    }

    static List<String> names(Activity search) {
        return names(results(search));
    }

    /**
     * Adapter position of the first item with that exact file name; a missing name fails the test
     * and lists what was there.
     */
    static int position(AbsListView v, String name) {
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            if (((FileItem) v.getAdapter().getItem(i)).getFile().getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + names(v));
    }

    /**
     * Only rows on screen have a child view; the position doubles as the item id.
     */
    static void tap(AbsListView v, String name) {
        int i = position(v, name);
        v.performItemClick(v.getChildAt(i - v.getFirstVisiblePosition()), i, i);
    }

    /**
     * Depth-first search that returns the first EditText found, which is how the text field inside
     * the SearchView is reached; null if there is none.
     */
    static EditText searchField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = searchField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Customize in the category list, the options given, then OK, back into the search. Returns
     * the scopes that were offered.
     */
    static List<String> customSearch(Activity search, String name, String type, String scope,
            boolean recursive) throws Exception {
        // Customize opens only when picked from another category, as on a phone.
        if (search.getActionBar().getSelectedNavigationIndex() == FileSearchActivity.SearchOptionCategory.CUSTOM_CATEGORY) {
            // Leaving Customize first makes the next pick a change, so it opens the screen again.
            pickCategory(search, FileSearchActivity.SearchOptionCategory.ALL_CATEGORY);
        }
        pickCategory(search, FileSearchActivity.SearchOptionCategory.CUSTOM_CATEGORY);
        Activity custom = Phone.next(search);
        ((EditText) custom.findViewById(SearchCustomActivity.NAME_EDIT_TEXT_ID)).setText(name);
        ((EditText) custom.findViewById(SearchCustomActivity.TYPE_EDIT_TEXT_ID)).setText(type);
        // The scope must be one of the spinner's entries, or the index below would be -1.
        assertTrue(scope + " not in " + scopes(custom), scopes(custom).contains(scope));
        Spinner spinner = custom.findViewById(R.id.searchInSpinner);
        // The spinner is selected by the index of the scope's label.
        spinner.setSelection(scopes(custom).indexOf(scope));
        Start.settle();
        CheckBox box = custom.findViewById(R.id.recursiveCheckBox);
        // Clicks only when the box differs from what is wanted, since each click flips it.
        if (box.isChecked() != recursive) {
            box.performClick();
        }
        custom.findViewById(R.id.searchOKBtn).performClick();
        // OK must finish the custom screen.
        assertTrue(custom.isFinishing());
        // Its result code and intent are delivered to the search activity by hand.
        shadowOf(search).receiveResult(custom.getIntent(), shadowOf(custom).getResultCode(),
                shadowOf(custom).getResultIntent());
        Start.settle();
        // The spinner entries are read after OK, from the finished screen.
        return scopes(custom);
    }

    /**
     * Spinner labels in spinner order, unsorted.
     */
    static List<String> scopes(Activity custom) {
        Spinner spinner = custom.findViewById(R.id.searchInSpinner);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            out.add(spinner.getItemAtPosition(i).toString());
        }
        return out;
    }

    // ---- jobs ----

    @Test
    public void searchByNameFromHomeListsMatchesOnEachKeystroke() throws Exception {
        Activity search = searchFromHome();
        View progress = search.findViewById(R.id.searching_prog_layout);

        ((SearchView) search.findViewById(R.id.search_edit_view)).setQuery("REP", false);
        // The progress bar is up while the search is still pending and gone once it has settled.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Start.settle();
        assertEquals(View.GONE, progress.getVisibility());
        // Case-insensitive part of the name, files and folders, internal storage and microSD.
        assertEquals(Arrays.asList("Reports", "report-old.pdf", "report-sd.txt", "report.jpg",
                "report.mp3", "report.mp4", "report.txt"), names(search));
        // The dot narrows the match: report-old.pdf, report-sd.txt and Reports do not contain
        // "report." and drop out.
        type(search, "REPort.");
        assertEquals(Arrays.asList("report.jpg", "report.mp3", "report.mp4", "report.txt"), names(search));
        // An empty query lists nothing rather than everything.
        type(search, "");
        assertEquals(Collections.emptyList(), names(search));
    }

    @Test
    public void searchFromMainViewCoversTheCurrentFolderAndItsSubfolders() throws Exception {
        Activity search = searchFrom(browserAt("Docs"));
        type(search, "report");
        // Only Docs and what is below it: report.txt, the Reports folder and the file inside it.
        assertEquals(Arrays.asList("Reports", "report-old.pdf", "report.txt"), names(search));
        assertTrue(Phone.texts(search).contains("Docs (including subfolders)"));
    }

    @Test
    public void categoryListFiltersTheResultsByTheExtensionLists() throws Exception {
        Activity search = searchFromHome();
        type(search, "report");
        // Six navigation items; only the first five are checked here, by label and by result.
        assertEquals(6, search.getActionBar().getNavigationItemCount());
        int[] labels = {R.string.all_items, R.string.images, R.string.music, R.string.movies, R.string.documents};
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Reports", "report-old.pdf", "report-sd.txt", "report.jpg", "report.mp3",
                        "report.mp4", "report.txt"),
                Arrays.asList("report.jpg"),
                Arrays.asList("report.mp3"),
                Arrays.asList("report.mp4"),
                Arrays.asList("report-old.pdf", "report-sd.txt", "report.txt"));
        // All (position 0) is picked last, so it too is a change from another category.
        for (int position : new int[] {1, 2, 3, 4, 0}) {
            pickCategory(search, position);
            assertTrue(Phone.texts(search).contains(search.getString(labels[position])));
            // Documents takes both pdf and txt, on both storages.
            assertEquals(expected.get(position), names(search));
        }
    }

    @Test
    public void searchFromACollectionCoversThatCollectionWithAFixedCategory() throws Exception {
        Activity menu = Start.launch();
        menu.findViewById(R.id.main_menu_image).performClick();
        // Search started from the Images collection.
        Activity search = searchFrom(Phone.next(menu));
        type(search, "report");
        assertEquals(Arrays.asList("report.jpg"), names(search));
        // A collection search has no category list; the action bar title names the collection and
        // the path row is hidden.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, search.getActionBar().getNavigationMode());
        assertEquals(search.getString(R.string.images), search.getActionBar().getTitle().toString());
        assertEquals(View.GONE, search.findViewById(R.id.search_path_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openingAResultRunsAFileAndOpensAFolderInMainView() throws Exception {
        Activity search = searchFromHome();
        type(search, "report");
        tap(results(search), "report.jpg");
        // A file is opened through a view intent carrying its file Uri and MIME type.
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(phone.internal, "Pictures/report.jpg")), view.getData());
        assertEquals("image/jpeg", view.getType());

        tap(results(search), "Reports");
        // A folder result finishes the search and shows that folder's contents in the browser.
        assertTrue(search.isFinishing());
        Activity browser = Phone.next(search);
        assertTrue(browser instanceof MainView);
        assertEquals(Arrays.asList("report-old.pdf"),
                names(visible(browser, R.id.listview_main, R.id.gridview_main)));
    }

    @Test
    public void doneSavesTheQueryAndItComesBackAsARecentSuggestion() throws Exception {
        Activity search = searchFromHome();
        EditText field = searchField(search.findViewById(R.id.search_edit_view));
        for (String query : new String[] {"report", "holiday"}) {
            type(search, query);
            // Done on the keyboard saves each query.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Start.settle();
        }
        // The suggestions provider is asked with "rep" as the selection argument; of the two saved
        // queries only "report" matches.
        Cursor c = search.getContentResolver().query(
                Uri.parse("content://" + RecentSuggestionsProvider.AUTHORITY + "/search_suggest_query"),
                null, " ?", new String[] {"rep"}, null);
        List<String> found = new ArrayList<String>();
        while (c.moveToNext()) {
            found.add(c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
        }
        c.close();
        assertEquals(Arrays.asList("report"), found);
    }
}
