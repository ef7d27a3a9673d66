package com.dradavio.hiphone.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Country rate table loaded from the rates.xls asset. Unlike the other tables it has no seq key,
 * so rows are only ever replaced as a whole.
 */
public class RateDB {
	
	/**
	 * Non-static inner class: each Nation needs an enclosing RateDB instance, which the instance
	 * methods below supply implicitly.
	 */
	public class Nation {
		private String nameEng;
		private String nameKor;
		private String iso_2;
		private String prefix;
		private String gmt;
		private String land;
		private String mobile;
		public String getNameEng() {
			return nameEng;
		}
		public void setNameEng(String nameEng) {
			this.nameEng = nameEng;
		}
		public String getNameKor() {
			return nameKor;
		}
		public void setNameKor(String nameKor) {
			this.nameKor = nameKor;
		}
		public String getIso_2() {
			return iso_2;
		}
		public void setIso_2(String iso_2) {
			this.iso_2 = iso_2;
		}
		public String getPrefix() {
			return prefix;
		}
		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}
		public String getGmt() {
			return gmt;
		}
		public void setGmt(String gmt) {
			this.gmt = gmt;
		}
		public String getLand() {
			return land;
		}
		public void setLand(String land) {
			this.land = land;
		}
		public String getMobile() {
			return mobile;
		}
		public void setMobile(String mobile) {
			this.mobile = mobile;
		}
		public Nation( String nameEng, String nameKor, String iso_2, String prefix, String gmt, String land, String mobile ) {
			this.nameEng = nameEng;
			this.nameKor = nameKor;
			this.iso_2 = iso_2;
			this.prefix = prefix;
			this.gmt = gmt;
			this.land = land;
			this.mobile = mobile;
			
		}
		public Nation() {
			
		}
	}
	
	
	// data base name & table
    private static final String DB_NAME = "rate_table.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "rate";

    // constructor
    public RateDB() {
    }
  
    // database write
    // fields : nameEng, nameKor, iso_2, prefix, gmt, land, mobile	
    public boolean writeDB( SQLiteDatabase db, String nameEng, String nameKor, String iso_2, String prefix, String gmt, String land, String mobile ) {
    	
        ContentValues values = new ContentValues();
        values.put("nameEng", nameEng);
        values.put("nameKor", nameKor);
        values.put("iso_2", iso_2);
        values.put("prefix", prefix);
        values.put("gmt", gmt);
        values.put("land", land);
        values.put("mobile", mobile);
        
        // if the insert is failed, return false
        if( db.insert(DB_TABLE, "", values) == -1) {
            Log.d(null, "::: error write DB RateTable ["+nameEng+"]");
            return false;
        }
        else 
        	return true;
    }
    
    /*
     * this is for the country count
     * if count = 0 ==> empty
     * if count > 0 ==> exists
     */
    public int countryCount(SQLiteDatabase db) {
    	// Zero means the table has never been filled or has been cleared.
    	Cursor cursor = db.query( DB_TABLE, 
				new String[] {"nameEng"}, 
				null, null, null, null, null);
    	
    	if (cursor.getCount() == 0) {
    		cursor.close();
    		return 0;
    	}
    	else {
    		int count = cursor.getCount();
    		cursor.close();
    		return count;
    	}
    }
    

    /**
     * Returns 0 after replacing the table, and 1 when readXls gave null, in which case the
     * existing rows stay untouched.
     */
    public int registRateTable(Activity activity) {
    	RateDB.DBHelper dHelper = new RateDB.DBHelper(activity);
		SQLiteDatabase db = dHelper.getReadableDatabase();
		// readXls returns null only when the workbook or first sheet is missing. After a read
		// exception it returns the rows gathered so far, and those still replace the whole table.
		ArrayList<RateDB.Nation> nArray = readXls(activity);
		
		// if nArray is not empty
		if( nArray != null ) {
			
			// db cleaning before update db with new data
			deleteAll(db);
			
			// insert the new data into db
			for (int i=0; i < nArray.size(); i++) {
				// Each row is inserted on its own. A failed insert is logged inside writeDB and
				// its return value is ignored here, so the remaining rows are still written.
				writeDB(db, nArray.get(i).getNameEng(), nArray.get(i).getNameKor(), nArray.get(i).getIso_2(), nArray.get(i).getPrefix(), 
						nArray.get(i).getGmt(), nArray.get(i).getLand(), nArray.get(i).getMobile());
			}
			
			// close helper and db
			dHelper.close();
			db.close();
			return 0;
		} else {
			Log.d(null, "::: error nArray is null");
			return 1;
		}
    }
    

    // read the rate table from the rates.xls asset, skipping the header row
    public ArrayList<RateDB.Nation> readXls( Activity activity ) {
    	ArrayList<RateDB.Nation> nArray = new ArrayList<RateDB.Nation>();
    	
    	InputStream is = null;
    	Workbook workbook = null;
    	Sheet sheet = null;
    	try {
    		is = activity.getBaseContext().getResources().getAssets().open("rates.xls");
    		workbook = Workbook.getWorkbook(is);
    		
    		if (workbook != null) {
    			// Only the first sheet of the workbook is read.
    			sheet = workbook.getSheet(0);
    			if (sheet != null) {
    				// Row 0 holds the headers, so data starts at row 1.
    				for (int i=1; i < sheet.getRows(); i++) {
    					RateDB.Nation n = new RateDB.Nation();
    					
    					// Columns 0 to 6 are, in order, nameEng, nameKor, iso_2, prefix, gmt, land
    					// and mobile; the sheet must keep that layout.
    					n.setNameEng( sheet.getCell(0, i).getContents() );
    					n.setNameKor( sheet.getCell(1, i).getContents() );
    					n.setIso_2( sheet.getCell(2, i).getContents() );
    					n.setPrefix( sheet.getCell(3, i).getContents() );
    					n.setGmt( sheet.getCell(4, i).getContents() );
    					n.setLand( sheet.getCell(5, i).getContents() );
    					n.setMobile( sheet.getCell(6, i).getContents() );
    					nArray.add(n);
    				}
    				
    			}
    			else {
    				return null;
    			}
    		}
    		else { 
    			return null;
    		}


    	} catch (Exception e) {
    		// Any exception ends the read and returns what was collected so far, which may be an
    		// empty list.
    		return nArray;
    	} finally {
    		// Runs on every path, including the early null returns, so the workbook and the asset
    		// stream are always closed once opened.
    		if (workbook != null) workbook.close();
    		if (is != null) try { is.close(); } catch (IOException e) { }
    		
    	}
    	return nArray;
    }
    
    
    // read the data from the db and write into nArray
    public ArrayList<RateDB.Nation> readDB(SQLiteDatabase db) {
		// we want to make ArrayList for the list items
    	ArrayList<RateDB.Nation> nArray = new ArrayList<RateDB.Nation>();
		// select the fields from the db to be read or exported.
		Cursor cursor = db.query( DB_TABLE, 
								new String[] {"nameEng", "nameKor", "iso_2", "prefix", "gmt", "land", "mobile"}, 
								null, null, null, null, null);
		
		// if there are no entries, return null
		if (cursor.getCount() == 0) {
			cursor.close();
			// An empty table yields null rather than an empty list; the table is only filled by
			// registRateTable.
			return null;
		}
		else {
			// read the data and fill nArray
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); ++i) {
				RateDB.Nation n = new RateDB.Nation();

				// write data into nArray
				n.setNameEng( cursor.getString(0) );
				n.setNameKor( cursor.getString(1) );
				n.setIso_2( cursor.getString(2) );
				n.setPrefix( cursor.getString(3) );
				n.setGmt( cursor.getString(4) );
				n.setLand( cursor.getString(5) );
				n.setMobile( cursor.getString(6) );
				// move the position to next cursor
				cursor.moveToNext();
				nArray.add(n);
			}
			cursor.close();
			return nArray;
		}
    }
    
    
    // delete all entries the db
    public void deleteAll(SQLiteDatabase db) {
    	db.execSQL("delete from "+DB_TABLE );
    }
    
    
    
    // drop the rate table
    public void dropTable(SQLiteDatabase db) {
    	// This removes the table itself, not just its rows. DBHelper recreates it only from
    	// onCreate or onUpgrade, so reads fail until one of those runs again.
    	db.execSQL("drop table if exists "+DB_TABLE );
    }
    
    /*
     * this is inner class of the RateDB
     * onCreate runs when the database is first created,
     * onUpgrade runs when DB_VERSION is raised
     */
    public static class DBHelper extends SQLiteOpenHelper {
    	public DBHelper(Context context) {
    		// database name and version
    		super(context, DB_NAME, null, DB_VERSION);
    	}
    	  
    	public void onCreate(SQLiteDatabase db) {
    		db.execSQL("create table if not exists "+DB_TABLE +" (" + 
    				   "nameEng text, " + 
    				   "nameKor text, " + 
    				   "iso_2 text, " +
    				   "prefix text, " +
    				   "gmt text, " +
    				   "land text, " +
    				   "mobile text"
    				   + ")");
    	}
    	  
    	// this occurs everytime the database needs to be redefined
    	public void onUpgrade(SQLiteDatabase db, int oldversion, int currentversion) {
    		// The table comes back empty, and its rows have to be reloaded from rates.xls.
    		db.execSQL("drop table if exists " + DB_TABLE);
    		onCreate(db);
    	}
    }
}
