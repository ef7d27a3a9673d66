package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's contacts provider (the phone's contacts), which Robolectric lacks. The
 * start and the tests register it for the authority com.android.contacts and give it contacts
 * with add(). It keeps one row per phone number, as the Phone data rows the app queries, in an
 * in-memory database; deleting raw contacts deletes their rows.
 */
public class ContactsStub extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, display_name TEXT, data1 TEXT)");
		return true;
	}

	// one number of a contact; a contact with several numbers is added once per number
	public void add(String contactId, String name, String number) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("display_name", name);
		values.put("data1", number);
		db.insert("data", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// the LOCALIZED collation is the platform's own; the stand-in sorts by the plain column
		String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
		return db.query("data", projection, selection, selectionArgs, null, null, order);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("data", selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
