/*
 * Exposes one SQLite table of favorite directory paths through a ContentProvider at CONTENT_URI,
 * where .../data addresses the whole table and .../data/<id> one row by _id. When the database is
 * first created the table is seeded with the default folders under external storage that exist at
 * that moment. Queries register their cursor on the request URI and successful inserts, deletes
 * and updates call notifyChange, so observers can reload. The single writable database opened in
 * onCreate is shared by every operation.
 */
package com.almero.hc.filemanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class FavoritesProvider extends ContentProvider {
   /**
    * UriMatcher codes: ALLPATH for .../data, ONEPATH for .../data/ followed by any one segment.
    */
   private static final int ALLPATH = 1;
   private static final int ONEPATH = 2;
   private static final String Tag = "FavoritesProvider";
   private static final String TABLE_NAME = "favoirtes";
   private static final String DATABASE_NAME = "favorites.db";
   private static final int DATABASE_VERSION = 1;
   private static final String AUTHORITY =
           "com.almero.hc.filemanager.FavoritesProvider";
   public static final String KEY_PATH = "_path";
   public static final String KEY_ID = "_id";
   public static final Uri CONTENT_URI =
           Uri.parse("content://" + AUTHORITY + "/data");
   public static final String FAVORITE_APPWIDGET_UPDATE ="com.almero.hc.filemanager.FileManager.FAVORITE_APPWIDGET_UPDATE";
   /**
    * Folders relative to external storage; used to seed the table and by the ALLPATH update.
    */
   public static String[] DEFAULT_PATH = {"/Download",
		   											 "/DCIM",
		   											 "/Pictures",
		   											 "/Movies",
		   											 "/Music",
		   											 };
   public static final String[] FAVORITE_PROJECTION_DETAIL = new String[] {
	    KEY_ID,
	    KEY_PATH,
   };
  
   private static final UriMatcher uriMatcher;
   static {
       uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
       uriMatcher.addURI(AUTHORITY, "data", ALLPATH);
       uriMatcher.addURI(AUTHORITY, "data/*", ONEPATH);
   }
   
   private SQLiteDatabase m_DataBase;

   /**
    * Creates the table on first open and recreates it whenever DATABASE_VERSION rises above the
    * stored version.
    */
   private static class FavoritesDatabaseHelper extends SQLiteOpenHelper{
   	private static final String DATABASE_CREATE =
           "create table " + TABLE_NAME + " (" + KEY_ID
           + " integer primary key autoincrement, " + KEY_PATH + " TEXT);";

   	public FavoritesDatabaseHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
       super(context, name, factory, version);
   }
 
	   @Override
	   public void onCreate(SQLiteDatabase db) {
	       db.execSQL(DATABASE_CREATE);
			
		   // Missing folders are skipped, so consecutive _id values go only to folders that exist,
		   // in DEFAULT_PATH order; e.g. with no Movies folder, Music gets id 4.
		   for (int i = 0; i < DEFAULT_PATH.length; i++) {
			   
			   ContentValues initialValues = new ContentValues();
			   
			   String path = Environment.getExternalStorageDirectory().getAbsolutePath() 
						 								+ DEFAULT_PATH[i];
	
			   File fDir = new File(path);
			   
			   if ( fDir.exists() ) { // only add the path if the directory exists.
				   initialValues.put(KEY_PATH, path);
				   
				   db.insert(TABLE_NAME, null, initialValues);
			   }
		   }
	   }

   	@Override
   	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	   // Dropping the table discards every saved favorite before reseeding the defaults.
    	   db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
           onCreate(db);
   		}
   }
	
   @Override
   public boolean onCreate(){
   	   Context context = getContext();

   	   FavoritesDatabaseHelper dbHelper;

        dbHelper = new FavoritesDatabaseHelper(context, DATABASE_NAME, 
                                            null, DATABASE_VERSION);

        // Opening here creates or upgrades the database file through the helper on first use.
        m_DataBase = dbHelper.getWritableDatabase();

        return (m_DataBase == null)? false : true;
   }

    
   @Override
   public String getType(Uri uri) {
       // MIME types for a row set and a single row; any other URI is rejected, unlike query, which
       // falls back to the whole table.
       switch (uriMatcher.match(uri)){
       // All paths
       case ALLPATH: 
           return "vnd.android.cursor.dir/"+TABLE_NAME;   
       // A single path
       case ONEPATH: 
           return "vnd.android.cursor.item/"+TABLE_NAME;   
       default:      
           throw new IllegalArgumentException("Unsupported URI: " + uri);
       }
   }
   
   @Override
   public Cursor query(Uri uri, String[] projection, String selection,
           String[] selectionArgs, String sortOrder) {

       // Constructs a new query builder and sets its table name
       SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
       qb.setTables(TABLE_NAME);      

       // For .../data/7 the path segments are data and 7, so the clause becomes _id='7'; the
       // builder ANDs it with any caller selection. Unmatched URIs fall through and query the
       // whole table.
       switch (uriMatcher.match(uri)) {
       	case ONEPATH: 
       	   qb.appendWhere(KEY_ID + "=");
       	   qb.appendWhereEscapeString(uri.getPathSegments().get(1));
       	   break;
        	default:break;
       }

       Cursor c = qb.query(
               m_DataBase,        // The database to query
               projection,         // The columns to return from the query
               selection,          // The columns for the where clause
               selectionArgs,      // The values for the where clause
               null,               // don't group the rows
               null,               // don't filter by row groups
               sortOrder           // The sort order
               );
      
       // Tell the cursor what uri to watch,
       // so it knows when its source data changes
       c.setNotificationUri(getContext().getContentResolver(), uri);
       return c;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values)  {
       // SQLite returns -1 on failure; a positive id becomes CONTENT_URI/id, e.g. row 6 gives
       // .../data/6, and that row URI is what gets notified.
       long rowID = m_DataBase.insert(
               TABLE_NAME,        // The table to insert into.
               TABLE_NAME,        // A hack, Set to allow inserting of empty rows
               values         // A map of column names, and the values to insert 
			   
       );

       // If record is added successfully
       if (rowID > 0){
           Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);       
           getContext().getContentResolver().notifyChange(_uri, null); 
           return _uri;
       }

       // Reaching here means the insert failed; the uri appears only in this message, as every
       // insert goes to the one table.
       throw new SQLException("Failed to insert row into " + uri);
      
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
       int count =0;
       Log.d(Tag, "delete=" + uriMatcher.match(uri));
       switch (uriMatcher.match(uri)) {
			case ALLPATH:  
			    // A null or empty selection deletes every row.
			    count = m_DataBase.delete(
			            TABLE_NAME,
			            selection,
			            selectionArgs);
			    break;          
           case ONEPATH: 
                // Append the row ID to the WHERE clause
                String id = uri.getPathSegments().get(1);
                // The id is quoted with sqlEscapeString and the caller's selection, when given, is
                // ANDed in parentheses; e.g. id 3 with selection _path LIKE ? gives _id='3' AND
                // (_path LIKE ?).
                count = m_DataBase.delete(
                        TABLE_NAME,
                        KEY_ID + "=" + DatabaseUtils.sqlEscapeString(id)  
                                + (!TextUtils.isEmpty(selection) ? 
                                		" AND (" + selection + ')' : ""), 
                                        selectionArgs);
               break;
           default: 
           	// An unsupported URI throws before notifyChange, so observers are not told.
           	Log.d(Tag, "delete--default=" + uriMatcher.match(uri));
               throw new IllegalArgumentException("Unsupported URI: " + uri);

       }

       // Observers are notified even when count is 0.
       getContext().getContentResolver().notifyChange(uri, null); 
       return count;
   }
   
   @Override
   public int update(Uri uri, ContentValues values, String selection,
           String[] selectionArgs) {

       int count = 0;
       switch (uriMatcher.match(uri)) {
       case ALLPATH:
       		// ALLPATH ignores values, selection and selectionArgs. It rewrites rows 1 to 5 with
       		// the absolute path of each default directory that exists now, when the row with
       		// that id already holds that directory.
       		for(int i=0; i < DEFAULT_PATH.length; i++) {
    		ContentValues v = new ContentValues();
    		String target;     
    		
    		target = Environment.getExternalStorageDirectory().getAbsolutePath() 
    		 		 + FavoritesProvider.DEFAULT_PATH[i];
    		 							
    		File file = new File(target);
    		if (file.exists()) {
    			  v.put("_path", target);
    		 	  // The pattern has a leading % only, so it matches any stored path ending in the
    		 	  // folder, e.g. %/DCIM matches any path ending in /DCIM; the id check ties each
    		 	  // folder to the row at its DEFAULT_PATH position.
    		 	  count += m_DataBase.update(
    					  TABLE_NAME, 
    					  v, 
    					  KEY_ID + "=" + (i+1) + " AND " + KEY_PATH + " LIKE ?", 
    					  new String[] {"%" + FavoritesProvider.DEFAULT_PATH[i]});
    	         // Logs the running total at error level after each folder that exists.
    	         Log.e(Tag, "sucess cnt=" + count);
    		}
       }
   			// The returned count is the number of rows the loop changed.
           break;
       case ONEPATH:
           // Same id and selection clause as delete, applied to the caller's values.
           String id = uri.getPathSegments().get(1);
           count = m_DataBase.update(
                   TABLE_NAME, 
                   values, 
                   KEY_ID + "=" + DatabaseUtils.sqlEscapeString(id) 
                           + (!TextUtils.isEmpty(selection) ? 
                        		" AND (" + selection + ')' : ""), 
                                selectionArgs);
           break;
       default: 
           throw new IllegalArgumentException("Unknown URI " + uri);
       }

       getContext().getContentResolver().notifyChange(uri, null);
       return count;
   }

}
