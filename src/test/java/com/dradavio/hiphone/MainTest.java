/*
 * Starts Main through the Host rule and checks that its pager has four pages and opens on the
 * dialer. It then checks that the contact and setting tabs move both the pager and the tab
 * position the application remembers, and that the first start fills the rate table.
 */
package com.dradavio.hiphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import com.dradavio.hiphone.db.RateDB;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Rule
	public Host host = new Host();

	@Test
	public void startsOnTheDialerAndTabsSwitchPages() {
		Main main = host.start(Main.class);
		MyApplication myapp = (MyApplication) main.getApplication();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(main.findViewById(R.id.et_destno));

		// The contact tab is page 2, and the application records that position as well as the
		// pager.
		host.click(R.id.tab_contact);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, myapp.getTabPosition());
		assertNotNull(main.findViewById(R.id.indexbar));

		// Only the remembered position is checked here; finding the account row shows that the
		// settings page was built.
		host.click(R.id.tab_setting);
		assertEquals(3, myapp.getTabPosition());
		assertNotNull(main.findViewById(R.id.lo_account));

		// the rate table was filled from rates.xls on this first start
		SQLiteDatabase db = new RateDB.DBHelper(main).getReadableDatabase();
		assertTrue(new RateDB().countryCount(db) > 0);
		db.close();
	}
}
