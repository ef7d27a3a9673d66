/*
 * Checks the rate table against the bundled spreadsheet. readXls parses its rows into Nation
 * objects, and Main's first start loads them. A second registRateTable replaces the rows rather
 * than adding to them, and an emptied table reads as null and leaves the rates screen's list
 * empty.
 */
package com.dradavio.hiphone.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.setting.SettingRates;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RateDBTest {
	@Rule
	public Host host = new Host();

	/**
	 * Opens and closes its own helper, so each count reads the table as it stands at that moment.
	 */
	int count(Main main) {
		RateDB.DBHelper h = new RateDB.DBHelper(main);
		SQLiteDatabase db = h.getReadableDatabase();
		int n = new RateDB().countryCount(db);
		h.close();
		return n;
	}

	@Test
	public void loadsEveryXlsRowInItsColumnsAndReplacesTheTable() {
		Main main = host.start(Main.class);
		RateDB rt = new RateDB();
		ArrayList<RateDB.Nation> rows = rt.readXls(main);
		// The sheet holds eight countries, and the row with prefix 82 is checked in every column.
		assertEquals(8, rows.size());
		RateDB.Nation korea = null;
		for (RateDB.Nation n : rows)
			if (n.getPrefix().equals("82"))
				korea = n;
		assertEquals(Arrays.asList("Korea", "대한민국", "KR", "82", "+9", "60", "110"), Arrays.asList(korea.getNameEng(),
				korea.getNameKor(), korea.getIso_2(), korea.getPrefix(), korea.getGmt(), korea.getLand(), korea.getMobile()));

		// Main loaded it once; a second load replaces the rows instead of adding to them
		assertEquals(8, count(main));
		// The reload returns 0 and leaves the count at 8, so the old rows do not remain next to
		// the new ones.
		assertEquals(0, rt.registRateTable(main));
		assertEquals(8, count(main));

		// an empty table reads as null and the rates screen lists nothing
		RateDB.DBHelper h = new RateDB.DBHelper(main);
		SQLiteDatabase db = h.getWritableDatabase();
		rt.deleteAll(db);
		assertNull(rt.readDB(db));
		h.close();
		// SettingRates, started after the wipe, lists nothing, so it builds its list from the
		// table and not from the sheet.
		SettingRates r = host.start(SettingRates.class);
		assertEquals(0, ((ListView) r.findViewById(R.id.list)).getAdapter().getCount());
	}
}
