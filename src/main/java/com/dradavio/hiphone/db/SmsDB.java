package com.dradavio.hiphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradavio.hiphone.func.Common;

import java.util.ArrayList;

/**
 * Log of sent messages. Each of the four read methods returns a single column as its own list.
 */
public class SmsDB {
	// data base name & table
    private static final String DB_NAME = "sms.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "sms_db";

    // constructor
    public SmsDB() {
    }
  
    // database write
    // seq, destName, destNo, content, date
    public void writeDB(SQLiteDatabase db, String destName, String destNo, String content){
    	Common common = new Common();
    	// The date is stamped here in the GMT+09:00 zone instead of being passed in, so every row
    	// uses that zone whatever the device setting.
    	String date = common.getDate("GMT+09:00");
        ContentValues values = new ContentValues();
        values.put("destName", destName);
        values.put("destNo", destNo);
        values.put("content", content);
        values.put("date", date);
        // write the data
        if( db.insert(DB_TABLE, "", values) == -1) {
            // A failed insert is only logged; the caller gets no result to check.
            Log.d("SimInfoDB.java:writeDB()", "::: DB Insert Error : line(41)"); 
        }
    }
  

    // read the name info from the db and return the list, newest first
    public ArrayList<String> readDestName(SQLiteDatabase db) {
    	// select the fields from the db to be read or exported.
    	ArrayList<String> destName = new ArrayList<String>();
		
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"destName"}, 
								null, null, null, null, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			// An empty table yields null rather than an empty list.
			return null;
		}
		else {

			// All four read methods walk the same rows from back to front. Index i therefore
			// refers to the same message in readDestName, readDestNo, readContent and readDate
			// only while no row is written or deleted between the calls.
			cursor.moveToLast();
			for (int i = 0; i < cursor.getCount(); ++i) {

				destName.add(cursor.getString(0));
				cursor.moveToPrevious();
			}
			cursor.close();
			return destName;
		}
    }
    
    // read the number info from the db and return the list
    public ArrayList<String> readDestNo(SQLiteDatabase db) {
    	// select the fields from the db to be read or exported.
    	ArrayList<String> destNo = new ArrayList<String>();
		
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"destNo"}, 
								null, null, null, null, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		else {

			cursor.moveToLast();
			for (int i = 0; i < cursor.getCount(); ++i) {

				destNo.add(cursor.getString(0));
				cursor.moveToPrevious();
			}
			cursor.close();
			return destNo;
		}
    }
    
    // read the content info from the db and return the list
    public ArrayList<String> readContent(SQLiteDatabase db) {
    	// select the fields from the db to be read or exported.
    	ArrayList<String> content = new ArrayList<String>();
		
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"content"}, 
								null, null, null, null, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		else {

			cursor.moveToLast();
			for (int i = 0; i < cursor.getCount(); ++i) {

				content.add(cursor.getString(0));
				cursor.moveToPrevious();
			}
			cursor.close();
			return content;
		}
    }
    
    // read the date info from the db and return the list
    public ArrayList<String> readDate(SQLiteDatabase db) {
    	// select the fields from the db to be read or exported.
    	ArrayList<String> date = new ArrayList<String>();
		
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"date"}, 
								null, null, null, null, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		else {

			cursor.moveToLast();
			for (int i = 0; i < cursor.getCount(); ++i) {
				date.add(cursor.getString(0));
				cursor.moveToPrevious();
			}
			cursor.close();
			return date;
		}
    }

    public boolean deleteDB(SQLiteDatabase db, String id) {
    	// delete(table, whereclause, whereargs); a null id matches no row
        int rst = 0;
        if (id != null) {
        	// The id is passed as a bound argument rather than joined into the where clause.
        	rst = db.delete(DB_TABLE, "seq=?", new String[] {id});
        }
        if (rst == 1) {
        	return true;
        }
        else {
        	return false;
        }
    }
    
    public void deleteAll(SQLiteDatabase db) {
    	// A null where clause removes every row. Because seq is AUTOINCREMENT, new rows keep
    	// counting up from the highest seq ever used.
    	db.delete(DB_TABLE, null, null);
    }
    
    /*
     * this is inner class of the SmsDB
     * onCreate runs when the database is first created,
     * onUpgrade runs when DB_VERSION is raised
     */
    public static class DBHelper extends SQLiteOpenHelper {
    	public DBHelper(Context context) {
    		// database name and version
    		super(context, DB_NAME, null, DB_VERSION);
    	}
    	  
    	public void onCreate(SQLiteDatabase db) {
    		db.execSQL("create table if not exists "+DB_TABLE +
    				   " (seq INTEGER PRIMARY KEY AUTOINCREMENT, " + 
    				   "destName text, " + 
    				   "destNo text, " + 
    				   "content text, " +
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
