/*
 * Sets up the start screen and wires tabs and pager both ways: a tab click moves the pager, and
 * each page change re-highlights the tabs and reports the position to MyApplication. It also
 * registers itself with MyApplication and fills the rate table when it is empty.
 */
package com.dradavio.hiphone;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.dradavio.hiphone.contact.GetContact;
import com.dradavio.hiphone.db.RateDB;
import com.dradavio.hiphone.dialer.Dialer;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.history.History;
import com.dradavio.hiphone.setting.Setting;

/**
 * The start screen: four tabs (Dialer, History, Contacts, Settings) over a ViewPager. The page
 * position is handed to MyApplication, where History and GetContact read it.
 */
public class Main extends FragmentActivity implements View.OnClickListener {
	MyApplication myapp;
	Common common = new Common();
	ViewPager pager;
	View[] tabs = new View[4];
	int[] tabOff = { R.drawable.tab_dialer, R.drawable.tab_history, R.drawable.tab_contact, R.drawable.tab_setting };
	int[] tabOn = { R.drawable.tab_dialer_on, R.drawable.tab_history_on, R.drawable.tab_contact_on, R.drawable.tab_setting_on };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// MyApplication.call uses this activity to show its progress dialog.
		myapp = (MyApplication) getApplicationContext();
		myapp.setActivity(this);

		// the rate table is filled from rates.xls on the first start
		RateDB rt = new RateDB();
		RateDB.DBHelper dHelper = new RateDB.DBHelper(this);
		SQLiteDatabase db = dHelper.getReadableDatabase();
		// The count is read before the helper and database are closed; zero rows means the table
		// was never filled.
		int count = rt.countryCount(db);
		dHelper.close();
		db.close();
		if (count == 0)
			common.log("registRateTable()=" + rt.registRateTable(this));

		tabs[0] = findViewById(R.id.tab_dialer);
		tabs[1] = findViewById(R.id.tab_history);
		tabs[2] = findViewById(R.id.tab_contact);
		tabs[3] = findViewById(R.id.tab_setting);
		// All four tabs share one listener, and onClick finds the tab by its index in tabs.
		for (View tab : tabs)
			tab.setOnClickListener(this);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Position 0, and any position outside 1-3, gets the Dialer.
				switch (position) {
				case 1:
					return new History();
				case 2:
					return new GetContact();
				case 3:
					return new Setting();
				default:
					return new Dialer();
				}
			}

			@Override
			public int getCount() {
				// This must equal tabs.length, since selectTab and onClick index tabs by page
				// position.
				return 4;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// A swipe lands here too, so a swipe and a tab click both end in selectTab.
				selectTab(position);
			}
		});
		// ViewPager does not report its first page through onPageSelected, so the starting tab is
		// highlighted here.
		selectTab(0);
	}

	public void selectTab(int position) {
		myapp.setTabPosition(position);
		for (int i = 0; i < tabs.length; i++)
			tabs[i].setBackgroundResource(i == position ? tabOn[i] : tabOff[i]);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabs.length; i++) {
			// Only the pager is moved here; the highlight follows through onPageSelected.
			if (tabs[i] == v)
				pager.setCurrentItem(i);
		}
	}
}
