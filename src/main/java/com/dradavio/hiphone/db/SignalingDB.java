package com.dradavio.hiphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradavio.hiphone.debug.DebugLog;

import java.util.ArrayList;

/**
 * Bounded log of signaling messages, keyed by session, worked on through a database the caller
 * opened with DBHelper.
 */
public class SignalingDB {
	
	// database db
    private static final String DB_NAME = "sig.db";
    /**
     * At version 2, a sig.db still at version 1 goes through onUpgrade the first time the helper
     * opens it.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_TABLE = "signal";

    // constructor
    public SignalingDB() {
    }
  
    // database write
    // fields seq, session, msg, date, what    
    public void writeDB( SQLiteDatabase db, String session, String msg, String date, String what){
    	
        ContentValues values = new ContentValues();
        values.put("session", session);
        values.put("msg", msg);
        values.put("date", date);
        values.put("what", what);
        
        // get the latest db size count (number of entries)
        // 100 max only
 		int count = getCount( db );
 		// The count is taken before the insert, so the table settles at 101 rows. At 100 nothing
 		// is removed and the insert makes 101; at 101 one row goes and the insert brings it back
 		// to 101.
 		if( count > 100) {
 			// deleteLastDB removes the first row in the unordered query's scan order. It is only
 			// reached when rows exist, so there is always a first row to read.
 			deleteLastDB( db );
 		}
 		
 		
        // write the data
        if( db.insert(DB_TABLE, "", values) == -1) {
            Log.d("HistoryDB.java:writeDB()", "::: DB Insert Error"); 
        }
    }
    
    // delete the oldest entry in DB
    public boolean deleteLastDB(SQLiteDatabase db) {
    	// search the data base for the seq.
    	Cursor cursor = db.query( DB_TABLE, new String[] {"seq", "session", "msg", "date", "what"}, null, null, null, null, null);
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
    	Cursor cursor = db.query( DB_TABLE, new String[] {"seq", "session", "msg", "date", "what"}, null, null, null, null, null);
		// get the count of the cursor
		int count = cursor.getCount();
		// close the cursor to prevent memory leakage
		cursor.close();
		return count;
    }

    // read the data from the db, newest first
    // fields : seq, session, msg, date, what
    public ArrayList<DebugLog> readDB(SQLiteDatabase db) {
		// we want to make ArrayList for the list items
    	ArrayList<DebugLog> logs = new ArrayList<DebugLog>();
		// select the fields from the db to be read or exported.
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"seq", "session", "msg", "date", "what"}, 
								null, null, null, null, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			// An empty table yields null rather than an empty list.
			return null;
		}
		else {
			// Walks from the last row back to the first, so the list is the query's row order
			// reversed.
			cursor.moveToLast();
			for (int i = 0; i < cursor.getCount(); ++i) {
				DebugLog dl = new DebugLog();		
				dl.setSeq(cursor.getInt(0));
				dl.setSession(cursor.getString(1));
				dl.setMsg(cursor.getString(2));
				dl.setDate(cursor.getString(3));
				dl.setWhat(cursor.getString(4));
				logs.add(dl);
				cursor.moveToPrevious();
			}
			cursor.close();
			return logs;
		}
    }

    public void deleteAll(SQLiteDatabase db) {
    	// A null where clause removes every row. Because seq is AUTOINCREMENT, new rows keep
    	// counting up from the highest seq ever used.
    	db.delete(DB_TABLE, null, null);
    }
    
    
    

    /*
     * this is inner class of SignalingDB
     * onCreate runs when the database is first created,
     * onUpgrade runs when DB_VERSION is raised
     */
    public static class DBHelper extends SQLiteOpenHelper {
    	public DBHelper(Context context) {
    		// database name and version
    		super(context, DB_NAME, null, DB_VERSION);
    	}
    	  
    	public void onCreate(SQLiteDatabase db) {
    		db.execSQL("CREATE TABLE IF NOT EXISTS "+DB_TABLE +
    				   " (seq INTEGER PRIMARY KEY AUTOINCREMENT, " + 
    				   "session TEXT, " + 
    				   "msg TEXT, " + 
    				   "date TEXT, " + 
    				   "what TEXT" +
    				   ")");
    	}
    	  
    	// this occurs everytime the database needs to be redefined
    	public void onUpgrade(SQLiteDatabase db, int oldversion, int currentversion) {
    		db.execSQL("drop table if exists " + DB_TABLE);
    		onCreate(db);
    	}
    }
}
