/*
 * Content provider that keeps recent search queries for suggestions, set up in the constructor
 * with its authority and the platform's query-only database mode.
 */
package com.almero.hc.filemanager.search.engine;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSuggestionsProvider extends SearchRecentSuggestionsProvider{
       
       public final static String AUTHORITY = "com.almero.hc.filemanager.search.engine.RecentSuggestionsProvider";
       public final static int MODE = DATABASE_MODE_QUERIES;
      
       public RecentSuggestionsProvider() {               
               setupSuggestions(AUTHORITY, MODE);
       }       
}
