/*
 * Stores the file manager's display settings (view mode, sort field, sort direction and several
 * on/off flags) in a private SharedPreferences file, and keeps the rows of FavoritesProvider
 * matched to a path list supplied by the caller. Every setter writes one key through a single
 * shared editor and commits at once. Every getter falls back to a per-key default, and setInit
 * writes those same defaults back explicitly. Methods that take a collection index send indexes 1
 * to 6 to per-collection keys and send every other index to the general keys. Favorite updates are
 * worked out as a difference against the rows the provider already holds, and an app-widget update
 * intent is broadcast after them.
 */
package com.almero.hc.filemanager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class SettingDB {

    /**
     * Name of the preferences file opened in MODE_PRIVATE by the constructor. Renaming it makes
     * every stored setting fall back to its getter default.
     */
    private static final String PREFERENCES_NAME = "filemanager_settings";

    /**
     * View-mode keys, one per collection. Each holds VIEWOPTION_ICON or VIEWOPTION_LIST, and the
     * getters fill in ICON for the general, img and dhf keys and LIST for the rest.
     */
    public static final String KEY_VIEW_OPTION = "view_option";
    public static final String KEY_IMG_VIEW_OPTION = "img_view_option";
    public static final String KEY_MOVIE_VIEW_OPTION = "movie_view_option";
    public static final String KEY_MUSIC_VIEW_OPTION = "music_view_option";
    public static final String KEY_DOC_VIEW_OPTION = "doc_view_option";
    public static final String KEY_APK_VIEW_OPTION = "apk_view_option";
    public static final String KEY_DHF_VIEW_OPTION = "dhf_view_option";

    /**
     * Sort keys come in pairs. OPTION1 holds one of the SORTING1_* field codes and OPTION2 holds
     * one of the SORTING2_* direction codes, and each collection has its own pair.
     */
    public static final String KEY_SORTING_OPTION1 = "sorting_option1";
    public static final String KEY_DHF_SORTING_OPTION1 = "dhf_sorting_option1";
    public static final String KEY_APK_SORTING_OPTION1 = "apk_sorting_option1";
    public static final String KEY_DOC_SORTING_OPTION1 = "doc_sorting_option1";
    public static final String KEY_MUSIC_SORTING_OPTION1 = "music_sorting_option1";
    public static final String KEY_MOVIE_SORTING_OPTION1 = "movie_sorting_option1";
    public static final String KEY_IMG_SORTING_OPTION1 = "img_sorting_option1";
    public static final String KEY_FAV_SORTING_OPTION1 = "fav_sorting_option1";
    public static final String KEY_SORTING_OPTION2 = "sorting_option2";
    public static final String KEY_DHF_SORTING_OPTION2 = "dhf_sorting_option2";
    public static final String KEY_APK_SORTING_OPTION2 = "apk_sorting_option2";
    public static final String KEY_DOC_SORTING_OPTION2 = "doc_sorting_option2";
    public static final String KEY_MUSIC_SORTING_OPTION2 = "music_sorting_option2";
    public static final String KEY_MOVIE_SORTING_OPTION2 = "movie_sorting_option2";
    public static final String KEY_IMG_SORTING_OPTION2 = "img_sorting_option2";
    public static final String KEY_FAV_SORTING_OPTION2 = "fav_sorting_option2";
    /**
     * Boolean flags. Their getters default to true for detail and false for file extension, hidden
     * and the help-dialog flag.
     */
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_FILE_EXTENSION = "file_extension";
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_NOT_SHOW_USB_MEM_HELP_DLG = "not_show_usb_mem_help_dlg";
    public static final String KEY_FAV_VIEW_OPTION = "fav_view_option";
    public static final String KEY_PICKER_DOC_VIEW_OPTION = "picker_doc_view_option";
    public static final String KEY_PICKER_DOC_SORTING_OPTION1 = "picker_doc_sorting_option1";
    public static final String KEY_PICKER_DOC_SORTING_OPTION2 = "picker_doc_sorting_option2";

    /**
     * Boolean key whose getter defaults to false and which setInit resets to false.
     */
    public static final String KEY_MOVE_MICROSD = "move_microsd";

    /**
     * Stored int values for the view keys. Only 0 and 1 are defined, but the getters return
     * whatever int was stored.
     */
    public static final int  VIEWOPTION_ICON     = 0;
    public static final int  VIEWOPTION_LIST     = 1;

    /**
     * Stored int values for the OPTION1 sort keys. The getSortTypeIndex family passes these codes
     * through unchanged.
     */
    public static final int  SORTING1_NAME       = 0;
    public static final int  SORTING1_DATE       = 1;
    public static final int  SORTING1_SIZE       = 2;
    public static final int  SORTING1_TYPE       = 3;

    /**
     * Stored int values for the OPTION2 sort keys. The is*AscendingSort methods treat only 0 as
     * ascending.
     */
    public static final int  SORTING2_ASCENDING  = 0;
    public static final int  SORTING2_DSCENDING  = 1;
    
    /**
     * Kept so that the favorites code can reach the ContentResolver and send broadcasts, in
     * addition to opening the preferences.
     */
    private Context mContext;
    private SharedPreferences mSp;
    /**
     * One editor made in the constructor and used by every setter. Each setter calls commit right
     * after its put, so no pending edits are left between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Opens the preferences once per instance. Instances made from the same context and name share
     * the same underlying preferences, so a value written through one is seen by another.
     */
    public SettingDB(Context context) {

        mContext = context;

        mSp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = mSp.edit();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();          
    }      

    /**
     * Sends a collection index to a per-collection setter. Index 0 and any unknown index (for
     * example 9 or -1) both fall to the default branch and write KEY_VIEW_OPTION. Index 1 writes
     * the img key, 2 movie, 3 music, 4 doc, 5 apk and 6 dhf. The fav and picker doc keys have no
     * index here.
     */
    public void setProperty_ViewOption(int collection, int option)
    {
        switch(collection)
        {
            case 0:
            default:
                setProperty_ViewOption(option);
                return;
            case 1:
                setProperty_ImgViewOption(option);
                return;
            case 2:
                setProperty_MovieViewOption(option);
                return;
            case 3:
                setProperty_MusicViewOption(option);
                return;
            case 4:
                setProperty_DocViewOption(option);
                return;
            case 5:
                setProperty_ApkViewOption(option);
                return;
            case 6:
                setProperty_DhfViewOption(option);
                return;
        }
    }

    /**
     * commit writes to storage synchronously before it returns. Its boolean result is not checked.
     */
    public void setProperty_ViewOption(int option) { 
        editor.putInt(KEY_VIEW_OPTION, option);
        editor.commit();            
    }

    /**
     * Writes an int under any key the caller gives. setInit uses it for
     * KEY_PICKER_DOC_VIEW_OPTION.
     */
    public void setProperty_ViewOption(String key, int option) {
        editor.putInt(key, option);
        editor.commit();            
    }

    /**
     * Same index mapping as the setter, so a value written with collection n is read back with
     * collection n. Unknown indexes read the general key.
     */
    public int getProperty_ViewOption(int collection)
    {
        switch(collection)
        {
            case 0:
            default:
                return getProperty_ViewOption();
            case 1:
                return getProperty_ImgViewOption();
            case 2:
                return getProperty_MovieViewOption();
            case 3:
                return getProperty_MusicViewOption();
            case 4:
                return getProperty_DocViewOption();
            case 5:
                return getProperty_ApkViewOption();
            case 6:
                return getProperty_DhfViewOption();
        }
    }
    
    public int getProperty_ViewOption() { 
        return mSp.getInt(KEY_VIEW_OPTION, VIEWOPTION_ICON);
    }

    /**
     * Defaults to list mode, unlike the general view, which defaults to icon mode.
     */
    public int getProperty_PickerDocViewOption() { 
        return mSp.getInt(KEY_PICKER_DOC_VIEW_OPTION, VIEWOPTION_LIST);
    }
    
    /**
     * Same index mapping as setProperty_ViewOption(int, int), applied to the OPTION1 sort-field
     * keys.
     */
    public void setProperty_SortingOption1(int collection, int option)
    {
        switch(collection)
        {
            case 0:
            default:
                setProperty_SortingOption1(option);
                return;
            case 1:
                setProperty_ImgSortingOption1(option);
                return;
            case 2:
                setProperty_MovieSortingOption1(option);
                return;
            case 3:
                setProperty_MusicSortingOption1(option);
                return;
            case 4:
                setProperty_DocSortingOption1(option);
                return;
            case 5:
                setProperty_ApkSortingOption1(option);
                return;
            case 6:
                setProperty_DhfSortingOption1(option);
                return;
        }
    }

    /**
     * Same index mapping, applied to the OPTION2 sort-direction keys.
     */
    public void setProperty_SortingOption2(int collection, int option)
    {
        switch(collection)
        {
            case 0:
            default:
                setProperty_SortingOption2(option);
                return;
            case 1:
                setProperty_ImgSortingOption2(option);
                return;
            case 2:
                setProperty_MovieSortingOption2(option);
                return;
            case 3:
                setProperty_MusicSortingOption2(option);
                return;
            case 4:
                setProperty_DocSortingOption2(option);
                return;
            case 5:
                setProperty_ApkSortingOption2(option);
                return;
            case 6:
                setProperty_DhfSortingOption2(option);
                return;
        }
    }
    
    /**
     * Reads the sort field for a collection. For index 1 to 6 the default is SORTING1_DATE, and
     * for the general key it is SORTING1_NAME.
     */
    public int getProperty_SortingOption1(int collection)
    {
        switch(collection)
        {
            case 0:
            default:
                return getProperty_SortingOption1();
            case 1:
                return getProperty_ImgSortingOption1();
            case 2:
                return getProperty_MovieSortingOption1();
            case 3:
                return getProperty_MusicSortingOption1();
            case 4:
                return getProperty_DocSortingOption1();
            case 5:
                return getProperty_ApkSortingOption1();
            case 6:
                return getProperty_DhfSortingOption1();
        }
    }
    
    /**
     * Reads the sort direction for a collection. The general key defaults to ascending, and
     * indexes 1 to 6 default to descending.
     */
    public int getProperty_SortingOption2(int collection)
    {
        switch(collection)
        {
            case 0:
            default:
                return getProperty_SortingOption2();
            case 1:
                return getProperty_ImgSortingOption2();
            case 2:
                return getProperty_MovieSortingOption2();
            case 3:
                return getProperty_MusicSortingOption2();
            case 4:
                return getProperty_DocSortingOption2();
            case 5:
                return getProperty_ApkSortingOption2();
            case 6:
                return getProperty_DhfSortingOption2();
        }
    }
    
    public void setProperty_SortingOption1(int option) {
        editor.putInt(KEY_SORTING_OPTION1, option);
        editor.commit();            
    }

    /**
     * Writes the same key as setProperty_PickerDocOption1, so either method sets the picker doc
     * sort field.
     */
    public void setProperty_PickerDocSortingOption1(int option) {
        editor.putInt(KEY_PICKER_DOC_SORTING_OPTION1, option);
        editor.commit();            
    }
    
    public int getProperty_SortingOption1() {
        return mSp.getInt(KEY_SORTING_OPTION1, SORTING1_NAME);
    }
    
    public void setProperty_SortingOption2(int option) {
        editor.putInt(KEY_SORTING_OPTION2, option);
        editor.commit();            
    }

    public int getProperty_SortingOption2() {
        return mSp.getInt(KEY_SORTING_OPTION2, SORTING2_ASCENDING);
    }
    
    public void setProperty_Detail(boolean value) {
        editor.putBoolean(KEY_DETAIL, value);
        editor.commit();            
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public boolean getProperty_Detail() {
        return mSp.getBoolean(KEY_DETAIL, true);
    }

    public void setProperty_FileExtension(boolean value) {
        editor.putBoolean(KEY_FILE_EXTENSION, value);
        editor.commit();            
    }

    public boolean getProperty_FileExtensionValue() {
        return mSp.getBoolean(KEY_FILE_EXTENSION, false);
    }

    public void setProperty_Hidden(boolean value) {
        editor.putBoolean(KEY_HIDDEN, value);
        editor.commit();            
    }

    public boolean getProperty_Hidden() {
        return mSp.getBoolean(KEY_HIDDEN, false);
    }

    public void setProperty_MoveMicrosd(boolean value) {
        editor.putBoolean(KEY_MOVE_MICROSD, value);
        editor.commit();            
    }
    public boolean getProperty_MoveMicrosd() {
        return mSp.getBoolean(KEY_MOVE_MICROSD, false);
    }

    /**
     * Makes the favorites provider hold exactly the given paths. A null or empty list clears every
     * row.
     */
    public void setProperty_Favoritelist(ArrayList<String> list) {       
        updateFavorateDB(list);
    }

    public void setProperty_FavViewOption(int option) { 
        editor.putInt(KEY_FAV_VIEW_OPTION, option);
        editor.commit();            
    }

    /**
     * Favorites default to list view sorted by name ascending, like the general sort defaults but
     * not the general view.
     */
    public int getProperty_FavViewOption() {
        return mSp.getInt(KEY_FAV_VIEW_OPTION, VIEWOPTION_LIST);
    }

    public void setProperty_FavSortingOption1(int option) {
        editor.putInt(KEY_FAV_SORTING_OPTION1, option);
        editor.commit();            
    }

    public int getProperty_FavSortingOption1() {
        return mSp.getInt(KEY_FAV_SORTING_OPTION1, SORTING1_NAME);
    }

    public void setProperty_FavSortingOption2(int option) {
        editor.putInt(KEY_FAV_SORTING_OPTION2, option);
        editor.commit();            
    }
    
    public int getProperty_FavSortingOption2() {
        return mSp.getInt(KEY_FAV_SORTING_OPTION2, SORTING2_ASCENDING);
    }

    public void setProperty_ImgViewOption(int option) { 
        editor.putInt(KEY_IMG_VIEW_OPTION, option);
        editor.commit();            
    }

    /**
     * Images default to icon view, newest-or-largest-first style ordering by date descending.
     */
    public int getProperty_ImgViewOption() {
        return mSp.getInt(KEY_IMG_VIEW_OPTION, VIEWOPTION_ICON);
    }

    public void setProperty_ImgSortingOption1(int option) {
        editor.putInt(KEY_IMG_SORTING_OPTION1, option);
        editor.commit();            
    }

    public int getProperty_ImgSortingOption1() {
        return mSp.getInt(KEY_IMG_SORTING_OPTION1, SORTING1_DATE);
    }

    public void setProperty_ImgSortingOption2(int option) {
        editor.putInt(KEY_IMG_SORTING_OPTION2, option);
        editor.commit();            
    }
    
    public int getProperty_ImgSortingOption2() {
        return mSp.getInt(KEY_IMG_SORTING_OPTION2, SORTING2_DSCENDING);
    }

    public void setProperty_MovieViewOption(int option) { 
        editor.putInt(KEY_MOVIE_VIEW_OPTION, option);
        editor.commit();            
    }

    /**
     * Movie, music, doc and apk collections share the defaults list view, sort by date,
     * descending.
     */
    public int getProperty_MovieViewOption() {
        return mSp.getInt(KEY_MOVIE_VIEW_OPTION, VIEWOPTION_LIST);
    }

    public void setProperty_MovieSortingOption1(int option) {
        editor.putInt(KEY_MOVIE_SORTING_OPTION1, option);
        editor.commit();            
    }

    public int getProperty_MovieSortingOption1() {
        return mSp.getInt(KEY_MOVIE_SORTING_OPTION1, SORTING1_DATE);
    }

    public void setProperty_MovieSortingOption2(int option) {
        editor.putInt(KEY_MOVIE_SORTING_OPTION2, option);
        editor.commit();            
    }

    public int getProperty_MovieSortingOption2() {
        return mSp.getInt(KEY_MOVIE_SORTING_OPTION2, SORTING2_DSCENDING);
    }

    public void setProperty_MusicViewOption(int option) { 
        editor.putInt(KEY_MUSIC_VIEW_OPTION, option);
        editor.commit();            
    }

    public int getProperty_MusicViewOption() {
        return mSp.getInt(KEY_MUSIC_VIEW_OPTION, VIEWOPTION_LIST);
    }

    public void setProperty_MusicSortingOption1(int option) {
        editor.putInt(KEY_MUSIC_SORTING_OPTION1, option);
        editor.commit();            
    }

    public int getProperty_MusicSortingOption1() {
        return mSp.getInt(KEY_MUSIC_SORTING_OPTION1, SORTING1_DATE);
    }

    public void setProperty_MusicSortingOption2(int option) {
        editor.putInt(KEY_MUSIC_SORTING_OPTION2, option);
        editor.commit();            
    }

    public int getProperty_MusicSortingOption2() {
        return mSp.getInt(KEY_MUSIC_SORTING_OPTION2, SORTING2_DSCENDING);
    }

    public void setProperty_DocViewOption(int option) { 
        editor.putInt(KEY_DOC_VIEW_OPTION, option);
        editor.commit();            
    }

    public int getProperty_DocViewOption() {
        return mSp.getInt(KEY_DOC_VIEW_OPTION, VIEWOPTION_LIST);
    }

    public void setProperty_DocSortingOption1(int option) {
        editor.putInt(KEY_DOC_SORTING_OPTION1, option);
        editor.commit();            
    }

    public int getProperty_DocSortingOption1() {
        return mSp.getInt(KEY_DOC_SORTING_OPTION1, SORTING1_DATE);
    }

    public void setProperty_DocSortingOption2(int option) {
        editor.putInt(KEY_DOC_SORTING_OPTION2, option);
        editor.commit();            
    }

    public int getProperty_DocSortingOption2() {
        return mSp.getInt(KEY_DOC_SORTING_OPTION2, SORTING2_DSCENDING);
    }

    public void setProperty_ApkViewOption(int option) { 
        editor.putInt(KEY_APK_VIEW_OPTION, option);
        editor.commit();            
    }

    public int getProperty_ApkViewOption() {
        return mSp.getInt(KEY_APK_VIEW_OPTION, VIEWOPTION_LIST);
    }

    public void setProperty_ApkSortingOption1(int option) {
        editor.putInt(KEY_APK_SORTING_OPTION1, option);
        editor.commit();            
    }

    public int getProperty_ApkSortingOption1() {
        return mSp.getInt(KEY_APK_SORTING_OPTION1, SORTING1_DATE);
    }

    public void setProperty_ApkSortingOption2(int option) {
        editor.putInt(KEY_APK_SORTING_OPTION2, option);
        editor.commit();            
    }

    public int getProperty_ApkSortingOption2() {
        return mSp.getInt(KEY_APK_SORTING_OPTION2, SORTING2_DSCENDING);
    }

    public void setProperty_DhfViewOption(int option) { 
        editor.putInt(KEY_DHF_VIEW_OPTION, option);
        editor.commit();            
    }

    /**
     * The dhf collection defaults to icon view with date descending, matching img rather than the
     * list-view collections.
     */
    public int getProperty_DhfViewOption() {
        return mSp.getInt(KEY_DHF_VIEW_OPTION, VIEWOPTION_ICON);
    }

    public void setProperty_DhfSortingOption1(int option) {
        editor.putInt(KEY_DHF_SORTING_OPTION1, option);
        editor.commit();            
    }

    public int getProperty_DhfSortingOption1() {
        return mSp.getInt(KEY_DHF_SORTING_OPTION1, SORTING1_DATE);
    }

    public void setProperty_DhfSortingOption2(int option) {
        editor.putInt(KEY_DHF_SORTING_OPTION2, option);
        editor.commit();            
    }

    public int getProperty_DhfSortingOption2() {
        return mSp.getInt(KEY_DHF_SORTING_OPTION2, SORTING2_DSCENDING);
    }

    /**
     * Same key as setProperty_PickerDocSortingOption1.
     */
    public void setProperty_PickerDocOption1(int option) { 
        editor.putInt(KEY_PICKER_DOC_SORTING_OPTION1, option);
        editor.commit();            
    }

    /**
     * Picker doc defaults to date descending, as the per-collection keys do.
     */
    public int getProperty_PickerDocSortingOption1() {
        return mSp.getInt(KEY_PICKER_DOC_SORTING_OPTION1, SORTING1_DATE);
    }

    public void setProperty_PickerDocSortingOption2(int option) {
        editor.putInt(KEY_PICKER_DOC_SORTING_OPTION2, option);
        editor.commit();            
    }

    public int getProperty_PickerDocSortingOption2() {
        return mSp.getInt(KEY_PICKER_DOC_SORTING_OPTION2, SORTING2_DSCENDING);
    }

    public void setNotShowHelpDlgPreferences(boolean b) {
        editor.putBoolean(KEY_NOT_SHOW_USB_MEM_HELP_DLG, b);
        editor.commit();
    }

    /**
     * Defaults to false, so the help dialog flag reads as not suppressed until a caller sets it.
     * setInit does not reset this key.
     */
    public boolean getNotShowHelpDlgPreferences() {
        return mSp.getBoolean(KEY_NOT_SHOW_USB_MEM_HELP_DLG, false);
    }

    public void updateFavoriteListFromDB() { 
    } 
    
    /**
     * Syncs the provider in two passes. First, each list path not found among the current rows is
     * inserted. Second, the provider is queried again and each row whose path is not in the list
     * is deleted. Example: list [A, C] against rows {1:A, 2:B}. Pass one finds A and inserts C.
     * Pass two sees A, B and C, and deletes _id 2 because B is not in the list. The rows end as
     * {A, C}. Both passes compare every pair, so the work grows with list size times row count.
     */
    private void updateFavorateDB(ArrayList<String> al_favoritelist) {   

        // Empty input short-circuits to a delete of every row plus one broadcast, with no query at
        // all.
        if (al_favoritelist == null || al_favoritelist.size() <= 0) {
            dbDeleteAll();
            
            Intent intent = new Intent("com.almero.hc.filemanager.FileManager.FAVORITE_APPWIDGET_UPDATE");
            mContext.sendBroadcast(intent);
            
            return;
        }  
        
        // Only the id and path columns are needed: the path to compare and the id to delete by.
        final String[] PROJECTION_DETAIL = {
                "_id",
                "_path"
        };
      
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(FavoritesProvider.CONTENT_URI, PROJECTION_DETAIL, null,
                null, null);

        // The loop also stops if the query returned no cursor, in which case nothing is inserted.
        for (int j=0; j< al_favoritelist.size()&&cursor!=null; j++) {

            String favoritelist_item = al_favoritelist.get(j);

            boolean bSame = false;
            // Scans the whole cursor for every list item. It does not stop at the first match; it
            // only sets the flag.
            int rowCount = cursor.getCount();
            if (rowCount > 0) {
                // The cursor must be rewound for each list item, because the previous scan left it
                // past the last row.
                cursor.moveToFirst();

                int index = cursor.getColumnIndex("_path");
                do {               
                    String path = cursor.getString(index);

                    // same item? 
                    if (favoritelist_item.equals(path)) {
                        bSame = true;
                    }
                } while(cursor.moveToNext());
            }   

            // add item
            if (!bSame) {
                ContentValues values = new ContentValues();
                values.put("_path", favoritelist_item);                      
                // Paths are stored exactly as given. Matching uses String.equals, so paths that
                // differ only in case or in a trailing separator count as different entries.
                favortieInsert(values);                       
            }
        }

        // delete if db contain removed items
        if(null!=cursor)
            cursor.close();
        // A fresh query is needed so that the rows inserted in the first pass are included when
        // stale rows are chosen for deletion.
        cursor = cr.query(FavoritesProvider.CONTENT_URI, PROJECTION_DETAIL, null, null, null);
        if(cursor!=null)
            cursor.moveToFirst();
        // Walks every row. Each row's path is compared against the entire list before the cursor
        // advances.
        while(cursor!=null)
        {            
            String path = cursor.getString(cursor.getColumnIndex("_path"));

            boolean bSame = false;
            for (int j=0; j<al_favoritelist.size(); j++) {
                String favoritelist_item = al_favoritelist.get(j);
                if (favoritelist_item.equals(path)) {
                    bSame = true;
                }
            }

            if(!bSame) {
                // Passes the current position so that the helper can read that row's _id. Each
                // deletion sends its own broadcast as well as the final one below.
                favortieDelete(cursor,cursor.getPosition());      
            }
            
            // When moveToNext fails, the cursor is closed here and the loop ends. The null check
            // below only closes a cursor that was not closed in the loop.
            if(!cursor.moveToNext())
            {
                cursor.close();
                break;
            }
          
        } 

        if(null!=cursor)
            cursor.close();        
    
        // Sent after any non-empty sync, even when nothing was inserted or deleted.
        Intent intent = new Intent("com.almero.hc.filemanager.FileManager.FAVORITE_APPWIDGET_UPDATE");
        mContext.sendBroadcast(intent);
        
    }  

    /**
     * Inserts one row and returns its id, taken from the last segment of the returned content URI
     * by ContentUris.parseId and narrowed to int.
     */
    private int favortieInsert(ContentValues values) {

        ContentResolver cr = mContext.getContentResolver();

        Uri uri = cr.insert(FavoritesProvider.CONTENT_URI, values);

        return (int)ContentUris.parseId(uri);
    }

    /**
     * Moves to row s, deletes that row by its _id through a selection string built from the
     * integer id, then broadcasts the widget update.
     */
    private void favortieDelete(Cursor cursor, int s) {

        cursor.moveToPosition(s);
        int rowId = cursor.getInt(cursor.getColumnIndex("_id"));

        ContentResolver cr = mContext.getContentResolver();
        cr.delete(FavoritesProvider.CONTENT_URI, "_id=" + rowId, null);
        
        Intent intent = new Intent("com.almero.hc.filemanager.FileManager.FAVORITE_APPWIDGET_UPDATE");
        mContext.sendBroadcast(intent);
        
    }

    /**
     * A null selection removes every favorite row.
     */
    private void dbDeleteAll() {

        ContentResolver cr = mContext.getContentResolver();
        cr.delete(FavoritesProvider.CONTENT_URI, null, null);

    }

    /**
     * Builds the default favorites by joining the external storage root with each
     * FavoritesProvider.DEFAULT_PATH entry. Only entries that exist on disk are kept, and then the
     * provider is synced to that list. If none of them exist, the list is empty and the sync
     * deletes every favorite.
     */
    private void initFavorites() {

        ArrayList<String> al_favoritelist = new ArrayList<String>();
        
        String pathRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        // DEFAULT_PATH entries are appended directly to the root path, so each entry needs its own
        // leading separator.
        for (int i=0; i<FavoritesProvider.DEFAULT_PATH.length; i++) {
            String filepath = pathRoot + FavoritesProvider.DEFAULT_PATH[i];
            File file = new File(filepath);
            if(file.exists())
                al_favoritelist.add(filepath);
        }
                  
        updateFavorateDB(al_favoritelist);
        al_favoritelist.clear();
       
    }

    /**
     * Returns every stored favorite path in the order the provider's cursor gives them. A new list
     * is built on each call.
     */
    public ArrayList<String> getProperty_Favoritelist() {
        
        ArrayList<String> al_favoritelist = new ArrayList<String>();
                
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(FavoritesProvider.CONTENT_URI, null, null, null, null);

        // A fresh cursor starts before the first row, so moveToNext alone visits every row.
        while (c.moveToNext()) {
            String path = c.getString(c.getColumnIndex("_path"));                
            al_favoritelist.add(path);
        }

        c.close();
        return al_favoritelist;
    }
    
    /**
     * Appends to the caller's list without clearing it first, so any earlier contents stay in
     * front of the stored paths.
     */
    public void getProperty_Favoritelist(ArrayList<String> al_favoritelist) {

        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(FavoritesProvider.CONTENT_URI, null, null, null, null);

        while (c.moveToNext()) {
            String path = c.getString(c.getColumnIndex("_path"));                
            al_favoritelist.add(path);
        }

        c.close();
    }
   
    /**
     * True only when the stored general direction equals SORTING2_ASCENDING (0). Any other stored
     * int, including ones outside the defined codes, is treated as descending.
     */
    public boolean isAscendingSort() {
        
        int option = getProperty_SortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    /**
     * Returns the stored SORTING1_* code unchanged, which is 0 (name) when the key is unset.
     */
    public int getSortTypeIndex() {        
        return getProperty_SortingOption1();
    }    
    
    /**
     * Same rule as isAscendingSort, applied to the favorites direction key.
     */
    public boolean isFavAscendingSort() {
        
        int option = getProperty_FavSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getFavSortTypeIndex() {        
        return getProperty_FavSortingOption1();
    }
    
    /**
     * Because the img direction defaults to descending, this returns false until ascending is
     * stored.
     */
    public boolean isImgAscendingSort() {
        
        int option = getProperty_ImgSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getImgSortTypeIndex() {        
        return getProperty_ImgSortingOption1();
    }
    
    /**
     * Movie direction. It defaults to descending, so the result is false until 0 is stored.
     */
    public boolean isMovieAscendingSort() {
        
        int option = getProperty_MovieSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getMovieSortTypeIndex() {        
        return getProperty_MovieSortingOption1();
    }
    
    /**
     * Music direction. Only a stored 0 gives true.
     */
    public boolean isMusicAscendingSort() {
        
        int option = getProperty_MusicSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getMusicSortTypeIndex() {        
        return getProperty_MusicSortingOption1();
    }
    
    /**
     * Doc direction. It follows the same rule as the other per-collection checks.
     */
    public boolean isDocAscendingSort() {
        
        int option = getProperty_DocSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getDocSortTypeIndex() {        
        return getProperty_DocSortingOption1();
    }
    
    /**
     * Apk direction. Only a stored 0 gives true.
     */
    public boolean isApkAscendingSort() {
        
        int option = getProperty_ApkSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getApkSortTypeIndex() {        
        return getProperty_ApkSortingOption1();
    }
    
    /**
     * Dhf direction. Only a stored 0 gives true.
     */
    public boolean isDhfAscendingSort() {
        
        int option = getProperty_DhfSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getDhfSortTypeIndex() {        
        return getProperty_DhfSortingOption1();
    }
    
    /**
     * Picker doc direction. It defaults to descending.
     */
    public boolean isPickerDocAscendingSort() {
        
        int option = getProperty_PickerDocSortingOption2();
        
        if (option == SORTING2_ASCENDING)
            return true;
        else
            return false;           
    }
    
    public int getPickerDocSortTypeIndex() {        
        return getProperty_PickerDocSortingOption1();
    }
    
    /**
     * Resets every view, sort, flag and move-microsd key to the same values its getter uses as a
     * default, and rebuilds favorites from the default paths. Each setter commits on its own, so
     * one call performs many synchronous writes. The help-dialog flag is left as it is.
     */
    public void setInit()
    {
         setProperty_ViewOption(VIEWOPTION_ICON);
         setProperty_SortingOption1(SORTING1_NAME);
         setProperty_SortingOption2(SORTING2_ASCENDING);
         
         setProperty_Detail(true);
         setProperty_FileExtension(false);
         setProperty_Hidden(false);
         
         //Favorite       
         initFavorites();
         setProperty_FavViewOption(VIEWOPTION_LIST);
         setProperty_FavSortingOption1(SORTING1_NAME);
         setProperty_FavSortingOption2(SORTING2_ASCENDING);
         
         setProperty_ImgViewOption(VIEWOPTION_ICON);
         setProperty_ImgSortingOption1(SORTING1_DATE);
         setProperty_ImgSortingOption2(SORTING2_DSCENDING); 
         
         setProperty_MovieViewOption(VIEWOPTION_LIST);
         setProperty_MovieSortingOption1(SORTING1_DATE);
         setProperty_MovieSortingOption2(SORTING2_DSCENDING);
         
         setProperty_MusicViewOption(VIEWOPTION_LIST);
         setProperty_MusicSortingOption1(SORTING1_DATE);
         setProperty_MusicSortingOption2(SORTING2_DSCENDING);
         
         setProperty_DocViewOption(VIEWOPTION_LIST);
         setProperty_DocSortingOption1(SORTING1_DATE);
         setProperty_DocSortingOption2(SORTING2_DSCENDING);
         
         setProperty_ApkViewOption(VIEWOPTION_LIST);
         setProperty_ApkSortingOption1(SORTING1_DATE);
         setProperty_ApkSortingOption2(SORTING2_DSCENDING);
         
         setProperty_DhfViewOption(VIEWOPTION_ICON);
         setProperty_DhfSortingOption1(SORTING1_DATE);
         setProperty_DhfSortingOption2(SORTING2_DSCENDING);        
         
         // The generic key setter is used here, so the picker doc view key is written directly by
         // name.
         setProperty_ViewOption(KEY_PICKER_DOC_VIEW_OPTION, VIEWOPTION_LIST);
         setProperty_PickerDocSortingOption1(SORTING1_DATE);
         setProperty_PickerDocSortingOption2(SORTING2_DSCENDING);
         
         setProperty_MoveMicrosd(false);
    }
}
