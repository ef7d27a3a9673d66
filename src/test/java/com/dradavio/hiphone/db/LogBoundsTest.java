/*
 * Writes past each log's bound and reads back which rows survive; the signaling log reads newest
 * first and the app log oldest first.
 */
package com.dradavio.hiphone.db;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.dradavio.hiphone.debug.AppLog;
import com.dradavio.hiphone.debug.DebugLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The signaling log keeps 101 rows and the app log 301, each dropping its oldest. */
@RunWith(RobolectricTestRunner.class)
public class LogBoundsTest {

	@Test
	public void logsKeepTheirBoundsDroppingTheOldest() {
		SQLiteDatabase sig = new SignalingDB.DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		SignalingDB sDB = new SignalingDB();
		for (int i = 1; i <= 103; i++) {
			sDB.writeDB(sig, "1", "m" + i, "d", "S");
			// The count follows i up to 101 and then stays there, so each write past the bound
			// removes exactly one row.
			assertEquals(Math.min(i, 101), sDB.getCount(sig));
		}
		ArrayList<DebugLog> s = sDB.readDB(sig);
		assertEquals("m103", s.get(0).getMsg());
		// After 103 writes, m1 and m2 are gone; index 100 is the last of the 101 rows kept.
		assertEquals("m3", s.get(100).getMsg());
		sig.close();

		SQLiteDatabase app = new AppDebugDB.DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		AppDebugDB aDB = new AppDebugDB();
		for (int i = 1; i <= 303; i++)
			aDB.writeDB(app, "c", "f", "m" + i, "", "d");
		ArrayList<AppLog> a = aDB.readDB(app);
		assertEquals(301, a.size());
		// The app log reads oldest first, so m3 leads and m303 ends the list at index 300.
		assertEquals("m3", a.get(0).getMsg());
		assertEquals("m303", a.get(300).getMsg());
		app.close();
	}
}
