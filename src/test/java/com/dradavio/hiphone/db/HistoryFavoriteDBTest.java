/*
 * Calls the SQLite helpers directly on databases their DBHelper classes open. It checks read
 * order, reads of an empty table, delete results for history and favorites, and delete results for
 * the SMS and app-debug logs. It also checks the upgrade paths, after which earlier history rows
 * are gone.
 */
package com.dradavio.hiphone.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradavio.hiphone.history.HistoryLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryFavoriteDBTest {

	@Test
	public void historyReadsNewestFirstInDomesticFormAndDeletesBySeq() {
		HistoryDB h = new HistoryDB();
		SQLiteDatabase db = new HistoryDB.DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// An empty table reads as null rather than an empty list, and the last-number query
		// returns "".
		assertNull(h.readDB(db));
		assertEquals("", h.getLastHistoryDB(db));

		// Rows go in oldest first, and readDB returns them newest first.
		h.writeDB(db, "s", "821012345678", "2024-01-01 10:00:00");
		h.writeDB(db, "r", "0212345678", "2024-01-01 11:00:00");
		h.writeDB(db, "s", "1234", "2024-01-01 12:00:00");
		ArrayList<HistoryLog> rows = h.readDB(db);
		assertEquals("1234", rows.get(0).getPhone());
		assertEquals("r", rows.get(1).getWhatkind());
		// The stored 821012345678 reads back as 01012345678 because the leading 82 becomes 0; 1234
		// has no such prefix and comes back as stored.
		assertEquals("01012345678", rows.get(2).getPhone());
		assertEquals("2024-01-01 10:00:00", rows.get(2).getDate());
		assertEquals("1234", h.getLastHistoryDB(db));

		// deleteDB reports whether a row went away; a second delete of the same seq finds nothing
		// and returns false.
		assertTrue(h.deleteDB(db, rows.get(0).getSeq()));
		assertFalse(h.deleteDB(db, rows.get(0).getSeq()));
		// With the newest row removed, the last number is the one written before it.
		assertEquals("0212345678", h.getLastHistoryDB(db));
		assertEquals(2, h.readDB(db).size());
		db.close();
	}

	@Test
	public void favoritesReadInTheirOrderAndDeleteById() {
		FavoriteDB f = new FavoriteDB();
		SQLiteDatabase db = new FavoriteDB.DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		assertNull(f.readDB(db));

		// writeDB returns true on insert, and favorites read back in insertion order, oldest
		// first, unlike history.
		assertTrue(f.writeDB(db, "홍길동", "01012345678"));
		assertTrue(f.writeDB(db, "Alice", "01098765432"));
		ArrayList<FavoriteDB.PersonInfo> rows = f.readDB(db);
		assertEquals("홍길동", rows.get(0).getName());
		assertEquals("01098765432", rows.get(1).getPhone());

		// Ids are passed as strings; deleting an id that is already gone returns false, and so
		// does null.
		String id = "" + rows.get(0).getId();
		assertTrue(f.deleteDB(db, id));
		assertFalse(f.deleteDB(db, id));
		assertFalse(f.deleteDB(db, null));
		assertEquals("Alice", f.readDB(db).get(0).getName());
		assertTrue(f.deleteDB(db, "" + rows.get(1).getId()));
		// Removing the last favorite makes the read return null again.
		assertNull(f.readDB(db));
		db.close();
	}

	@Test
	public void logDeletesSayWhetherTheyRemovedTheRow() {
		SQLiteDatabase sms = new SmsDB.DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		new SmsDB().writeDB(sms, "Alice", "01012345678", "hi");
		// The one row written here is deleted by id "1", and a second delete by that id returns
		// false.
		assertTrue(new SmsDB().deleteDB(sms, "1"));
		assertFalse(new SmsDB().deleteDB(sms, "1"));
		sms.close();

		SQLiteDatabase app = new AppDebugDB.DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		new AppDebugDB().writeDB(app, "c", "f", "m", "", "d");
		assertTrue(new AppDebugDB().deleteDB(app, "1"));
		assertFalse(new AppDebugDB().deleteDB(app, "1"));
		assertFalse(new AppDebugDB().deleteDB(app, null));
		app.close();
	}

	@Test
	public void upgradesRecreateTheirTables() {
		Context context = RuntimeEnvironment.getApplication();
		// a sig.db of version 1, whose signal table lacks the later columns
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("sig.db"), null);
		// The file is marked version 1, so the helper runs onUpgrade when it opens it, and the
		// write below relies on the columns that upgrade provides.
		old.execSQL("create table signal (seq INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT)");
		old.setVersion(1);
		old.close();
		SQLiteDatabase sig = new SignalingDB.DBHelper(context).getWritableDatabase();
		new SignalingDB().writeDB(sig, "1", "INVITE", "d", "S");
		assertEquals("1", new SignalingDB().readDB(sig).get(0).getSession());
		sig.close();

		HistoryDB.DBHelper helper = new HistoryDB.DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		new HistoryDB().writeDB(db, "s", "1234", "d");
		// onUpgrade is called by hand from version 1 to 2, and the row written just before it no
		// longer reads back.
		helper.onUpgrade(db, 1, 2);
		assertNull(new HistoryDB().readDB(db));
		// These helpers are only run through onUpgrade to show that it completes on each of them.
		for (SQLiteOpenHelper h : new SQLiteOpenHelper[] { new SmsDB.DBHelper(context), new AppDebugDB.DBHelper(context),
				new AccountDB.DBHelper(context) })
			h.onUpgrade(h.getWritableDatabase(), 1, 2);
		db.close();
	}
}
