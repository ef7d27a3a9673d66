package com.dradavio.hiphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradavio.hiphone.debug.AppLog;

import java.util.ArrayList;

/**
 * Wrapper over the adebug_db table. Every method works on a database the caller opened through
 * DBHelper, so the caller owns opening and closing it.
 */
public class AppDebugDB {
	// data base name & table
    private static final String DB_NAME = "adebug.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "adebug_db";

    // constructor
    public AppDebugDB() {
    }
  
    // database write
    public boolean writeDB(SQLiteDatabase db, String klass, String func, String msg, String msg2, String date) {
    	
    	// set the data to be written into db
        ContentValues values = new ContentValues();
        values.put("class", klass);
        values.put("func", func);
        values.put("msg", msg);
        values.put("msg2", msg2);
        values.put("date", date);

        // get the latest db size count (number of entries)
        // 300 max only
 		int count = getCount( db );
 		// The count is taken before the insert, so the table settles at 301 rows. At 300 nothing
 		// is removed and the insert makes 301; at 301 one row goes and the insert brings it back
 		// to 301.
 		if( count > 300) {
 			// The query in deleteLastDB has no ORDER BY, so the row removed is whichever comes
 			// first in the table's scan order. It is only reached when rows exist; an empty table
 			// has no first row to read.
 			deleteLastDB( db );
 		}
 		
 		
        // write the data
        // if the insert is failed, return false
        if( db.insert(DB_TABLE, "", values) == -1) {
            Log.e("FavoriteDB.java", "::: DB Insert Error : line(41)"); 
            return false;
        }
        else return true;
    }
    
    // delete the oldest entry in DB
    public boolean deleteLastDB(SQLiteDatabase db) {
    	// search the data base for the seq.
    	Cursor cursor = db.query( DB_TABLE, new String[] {"seq"}, null, null, null, null, null);
		// move to the first entry
		cursor.moveToFirst();
		// get the seq. from the entry
		int seq = cursor.getInt(0);
		// now delete the entry using the seq. id
		db.delete( DB_TABLE, "seq" + "=" + seq, null );
		// close the cursor to prevent memory leak
		cursor.close();
		// Always true; it does not report whether a row was actually deleted.
		return true;
    }
    
  
    // getting the number of entries in the database
    public int getCount( SQLiteDatabase db ) {
    	// this is for getting the size of the db
    	Cursor cursor = db.query( DB_TABLE, new String[] {"seq"}, null, null, null, null, null);
		// get the count of the cursor
		int count = cursor.getCount();
		// close the cursor to prevent memory leakage
		cursor.close();
		return count;
    }
    
    
    // read the data from the db
    public ArrayList<AppLog> readDB(SQLiteDatabase db) {
		// we want to make ArrayList for the list items
    	ArrayList<AppLog> adlists = new ArrayList<AppLog>();
		// select the fields from the db to be read or exported.
		// and input the query from the db.
		Cursor cursor = db.query( DB_TABLE, 
									new String[] {"seq", "class", "func", "msg", "msg2", "date"}, 
									null, null, null, null, null);
		if (cursor == null) return null;
		// if there's no entries in db.
		// stop
		if (cursor.getCount() == 0) {
			// An empty table yields null rather than an empty list, so callers must check for
			// null.
			cursor.close();
			return null;
		}
		else {
			// move the cursor to the first entry
			cursor.moveToFirst();
			// locate each field and get the values
			// then put the values into each ArrayList
			for (int i = 0; i < cursor.getCount(); ++i) {
				// Columns are read by position in the projection above (0 seq, 1 class, 2 func, 3
				// msg, 4 msg2, 5 date); change both together.
				AppLog dl = new AppLog(cursor.getInt(0), cursor.getString(1),
										cursor.getString(2), cursor.getString(3),
										cursor.getString(4), cursor.getString(5));
				adlists.add(dl);
				cursor.moveToNext();
			}
			// close it to prevent memory leakage
			cursor.close();
			return adlists;
		}
    }

    // delete the data using the id
    public boolean deleteDB(SQLiteDatabase db, String id) {
    	// delete(table, whereclause, whereargs); a null id matches no row
        int rst = 0;
        if (id != null) {
        	rst = db.delete(DB_TABLE, "seq=?", new String[] {id});
        }
        if (rst == 1) {
        	return true;
        }
        else {
        	return false;
        }
    }
    
 // delete all entries the db
    public void deleteAll(SQLiteDatabase db) {
    	// A null where clause removes every row. Because seq is AUTOINCREMENT, new rows keep
    	// counting up from the highest seq ever used.
    	db.delete(DB_TABLE, null, null);
    }
    
    
    
    /*
     * this is inner class of the AppDebugDB
     * onCreate runs when the database is first created,
     * onUpgrade runs when DB_VERSION is raised
     */
    public static class DBHelper extends SQLiteOpenHelper {
    	public DBHelper(Context context) {
    		// database name and version
    		super(context, DB_NAME, null, DB_VERSION);
    	}
    	  
    	public void onCreate(SQLiteDatabase db) {
    		// "if not exists" lets this statement run again without failing when the table is
    		// already present.
    		db.execSQL("create table if not exists "+DB_TABLE +
    				   " (seq INTEGER PRIMARY KEY AUTOINCREMENT, " + 
    				   "class text, " + 
    				   "func text, " + 
    				   "msg text, " +
    				   "msg2 text, " +
    				   "date text" +
    				   ")");
    	}
    	  
    	// this occurs everytime the database needs to be redefined
    	public void onUpgrade(SQLiteDatabase db, int oldversion, int currentversion) {
    		db.execSQL("drop table if exists " + DB_TABLE);
    		onCreate(db);
    	}
    }
}
