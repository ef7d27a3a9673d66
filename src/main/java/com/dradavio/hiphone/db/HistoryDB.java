package com.dradavio.hiphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradavio.hiphone.history.HistoryLog;

import java.util.ArrayList;

/**
 * Call history table with whatkind, phone and date columns, worked on through a database the
 * caller opened with DBHelper.
 */
public class HistoryDB {
	// data base name & table
    private static final String DB_NAME = "history2.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "history";

    // constructor
    public HistoryDB() {
    }
  
    // database write
    // seq, whatkind, phone, date
    public void writeDB( SQLiteDatabase db, String whatkind, String phone, String date){
    	
        ContentValues values = new ContentValues();
        values.put("whatkind", whatkind);
        values.put("phone", phone);
        values.put("date", date);
        // A failed insert is only logged; the caller gets no result to check.
        if( db.insert(DB_TABLE, "", values) == -1) {
            Log.d("HistoryDB.java:writeDB()", "::: DB Insert Error"); 
        }
    }
    
    // read the data from the db, newest first
    public ArrayList<HistoryLog> readDB(SQLiteDatabase db) {
		// we want to make ArrayList for the list items
    	ArrayList<HistoryLog> h_orders = new ArrayList<HistoryLog>();
		// select the fields from the db to be read or exported.
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"seq", "whatkind", "phone", "date"}, 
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
				HistoryLog hl = new HistoryLog();
				String num = cursor.getString(2);
				// turn the "82" country code into a leading "0"
				if( num.startsWith("82") ) {
					// For example, "821012345678" becomes "01012345678".
					num = "0" + num.substring(2);
				}
				hl.setSeq(cursor.getInt(0));
				hl.setWhatkind(cursor.getString(1));
				hl.setPhone(num);
				hl.setDate(cursor.getString(3));
				h_orders.add(hl);
				cursor.moveToPrevious();
			}
			cursor.close();
			return h_orders;
		}
    }
    
    // get latest history no from DB
    public String getLastHistoryDB(SQLiteDatabase db) {
		// Never returns null: an empty table or a null phone both give "".
		String num = "";
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"phone"}, 
								null, null, null, null, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			num = "";
		}
		else {
			// The last row of the unordered query is taken as the latest entry.
			cursor.moveToLast();
			num = cursor.getString(0);
			if( num == null ) {
				num = "";
				cursor.close();
			} else {
				if( num.startsWith("82") ) {
					num = "0" + num.substring(2);
				}
				cursor.close();
			}
		}
    	
    	return num;
    }
    
    public boolean deleteDB(SQLiteDatabase db, int seq) {
        int rst = db.delete(DB_TABLE, "seq" + "=" + seq, null);
        // True when at least one row with that seq was removed.
        if (rst != 0) return true;
        else return false;
    }
    
    public void deleteAll(SQLiteDatabase db) {
    	db.delete(DB_TABLE, null, null);
    }

    /*
     * this is inner class of HistoryDB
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
    				   "whatkind TEXT, " + 
    				   "phone TEXT, " + 
    				   "date TEXT" +
    				   ")");
    	}
    	  
    	// this occurs everytime the database needs to be redefined
    	public void onUpgrade(SQLiteDatabase db, int oldversion, int currentversion) {
    		db.execSQL("drop table if exists " + DB_TABLE);
    		onCreate(db);
    	}
    }
}
