package com.dradavio.hiphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradavio.hiphone.func.Common;

import java.util.ArrayList;

/**
 * Favorite numbers (name and phone), worked on through a database the caller opened with
 * DBHelper, so the caller owns opening and closing it.
 */
public class FavoriteDB {
	// data base name & table
	private static final String DB_NAME = "favorite.db";
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE = "favorite";

	// constructor
	public FavoriteDB() {
	}

	// database write
	// seq, name, phone
	public boolean writeDB(SQLiteDatabase db, String name, String phone) {
		Common common = new Common();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("phone", phone);
		// if the insert is failed, return false
		if (db.insert(DB_TABLE, null, values) == -1) {
			common.log("FavoriteDB.java:writeDB() ::: DB Insert Error");
			return false;
		}
		return true;
	}

	// read the favorites from the db, in the order they were added
	public ArrayList<PersonInfo> readDB(SQLiteDatabase db) {
		ArrayList<PersonInfo> persons = new ArrayList<PersonInfo>();
		Cursor cursor = db.query(DB_TABLE,
								new String[] {"seq", "name", "phone"},
								null, null, null, null, "seq ASC");

		if (cursor.getCount() == 0) {
			cursor.close();
			// An empty table yields null rather than an empty list, so callers must check for
			// null.
			return null;
		}
		while (cursor.moveToNext()) {
			persons.add(new PersonInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		return persons;
	}

	// delete the entry with that seq; true when a row was removed
	public boolean deleteDB(SQLiteDatabase db, String id) {
		// a null id matches no row
		if (id == null) return false;
		int rst = db.delete(DB_TABLE, "seq=?", new String[] {id});
		return rst > 0;
	}

	/**
	 * One favorite: its seq in the table (used as the id for deleteDB), name and phone.
	 */
	public static class PersonInfo {
		private int id;
		private String name;
		private String phone;

		public PersonInfo(int id, String name, String phone) {
			this.id = id;
			this.name = name;
			this.phone = phone;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}
	}

	/*
	 * this is inner class of the FavoriteDB
	 * onCreate runs when the database is first created,
	 * onUpgrade runs when DB_VERSION is raised
	 */
	public static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			// database name and version
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists " + DB_TABLE +
					   " (seq INTEGER PRIMARY KEY AUTOINCREMENT, " +
					   "name text, " +
					   "phone text" +
					   ")");
		}

		// this occurs everytime the database needs to be redefined
		public void onUpgrade(SQLiteDatabase db, int oldversion, int currentversion) {
			db.execSQL("drop table if exists " + DB_TABLE);
			onCreate(db);
		}
	}
}
