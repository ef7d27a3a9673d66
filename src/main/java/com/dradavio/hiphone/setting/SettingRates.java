/*
 * Shows a portrait screen listing countries with their prefix, land and mobile values, read from
 * the RateDB tables and filtered as the user types. Each onResume looks up the views again and
 * reloads the full list. Typing in the search field runs searchNreview, which either reloads
 * everything or builds a filtered copy and sets a new CountryAdapter. countryList holds every
 * country, sorted by display name, and displayList holds what the adapter shows; after a load the
 * two are the same list object.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.RateDB;
import com.dradavio.hiphone.func.SoundSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class SettingRates extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Every country read from the database, in name order once viewList has run; searches filter
	 * this list and never change it.
	 */
	ArrayList<CountryList> countryList;
	/**
	 * Rows the adapter shows: the same object as countryList after a load, or a new filtered list
	 * after a search.
	 */
	ArrayList<CountryList> displayList;

	ListView list;
	Button BTN_back;
	EditText ET_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_rates);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setLayout();
		viewList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void setLayout() {
		list = (ListView) findViewById(R.id.list);
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		ET_search = (EditText) findViewById(R.id.et_search);
		ET_search.setOnEditorActionListener(this);
		ET_search.addTextChangedListener(textWatcherInput);
		// Clearing the field drops any earlier search text when the screen comes back.
		ET_search.setText("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	public void viewList() {
		setCountryList();
		// Sorting countryList also orders the displayed rows, because setCountryList leaves
		// displayList pointing at the same list; when the database returns null, both are new
		// empty lists.
		Collections.sort(countryList);

		CountryAdapter c_adapter = new CountryAdapter(this, R.layout.setting_rates_row, displayList);
		list.setAdapter(c_adapter);
	}

	/**
	 * Reads all rows, closes the helper and the database, then builds one CountryList per nation.
	 * A system language of "ko" or "kr", in any case, picks the Korean name; any other language
	 * picks the English one.
	 */
	public void setCountryList() {
		countryList = new ArrayList<CountryList>();
		displayList = new ArrayList<CountryList>();
		Resources res = getResources();

		RateDB rt = new RateDB();
		RateDB.DBHelper rtDHelper = new RateDB.DBHelper(this);
		SQLiteDatabase db = rtDHelper.getReadableDatabase();
		ArrayList<RateDB.Nation> nations = rt.readDB(db);
		rtDHelper.close();
		db.close();

		if (nations != null) {
			Locale systemLocale = getResources().getConfiguration().locale;
			String language = systemLocale.getLanguage();

			for (int i = 0; i < nations.size(); i++) {
				String name = "";

				if (language.equalsIgnoreCase("ko") || language.equalsIgnoreCase("kr"))
					name = nations.get(i).getNameKor();
				else
					name = nations.get(i).getNameEng();

				String prefix = nations.get(i).getPrefix();
				String land = nations.get(i).getLand();
				String mobile = nations.get(i).getMobile();
				// The flag drawable is looked up by name: prefix "82" looks up c_82. getIdentifier
				// returns 0 when no drawable has that name.
				int flag = res.getIdentifier("c_" + prefix, "drawable", getPackageName());

				// Kazakhstan and Canada are matched on the English name whatever the display
				// language, and they get c_7_1 and c_1_1 instead of the prefix-based drawable.
				if (nations.get(i).getNameEng().equalsIgnoreCase("Kazakhstan"))
					flag = res.getIdentifier("c_7_1", "drawable", getPackageName());

				if (nations.get(i).getNameEng().equalsIgnoreCase("Canada"))
					flag = res.getIdentifier("c_1_1", "drawable", getPackageName());

				CountryList country = new CountryList(flag, name, prefix, land, mobile);
				countryList.add(country);
			}
			displayList = countryList;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the editor action to default handling; only the text watcher
		// drives searching.
		return false;
	}

	TextWatcher textWatcherInput = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			searchNreview(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Empty text reloads the full list from the database through viewList. Other text tests each
	 * country by name with SoundSearcher.matchString and by prefix substring, so "8" matches
	 * prefixes "82" and "86". The two tests are independent, so an entry that passes both is added
	 * twice. Matches are copied into a new list. A null countryList leaves the screen unchanged.
	 */
	public void searchNreview(String search) {
		if (search.equals("")) {
			displayList = null;
			viewList();
		}
		else {
			if (countryList != null) {
				displayList = new ArrayList<CountryList>();
				for (int i = 0; i < countryList.size(); i++) {
					CountryList c;

					if (SoundSearcher.matchString(countryList.get(i).getName(), search)) {
						c = new CountryList(countryList.get(i).getFlag(), countryList.get(i).getName(), countryList.get(i).getPrefix(), countryList.get(i).getLand(), countryList.get(i).getMob());
						displayList.add(c);
					}

					if (countryList.get(i).getPrefix().contains(search)) {
						Log.d(null, "::: equal " + search + " = " + countryList.get(i).getPrefix());
						c = new CountryList(countryList.get(i).getFlag(), countryList.get(i).getName(), countryList.get(i).getPrefix(), countryList.get(i).getLand(), countryList.get(i).getMob());
						displayList.add(c);
					}
				}
				// The filtered rows are sorted by name, and each change of text gets a fresh
				// adapter.
				Collections.sort(displayList);
				Log.d(null, "::: displayList count = " + displayList.size());
				CountryAdapter c_adapter = new CountryAdapter(this, R.layout.setting_rates_row, displayList);
				list.setAdapter(c_adapter);
			}
		}
	}

	/**
	 * Reuses convertView when given and otherwise inflates setting_rates_row. A row shows the name
	 * with the prefix in brackets, e.g. "Name (82)", plus the land and mob text. Views missing
	 * from the layout are skipped.
	 */
	private class CountryAdapter extends ArrayAdapter<CountryList> {
		private ArrayList<CountryList> items;
		private Context context;

		public CountryAdapter(Context context, int textViewResourceId, ArrayList<CountryList> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.setting_rates_row, null);
			}

			CountryList c = items.get(position);
			if (c != null) {
				ImageView flag = (ImageView) v.findViewById(R.id.iv_flag);
				TextView name = (TextView) v.findViewById(R.id.tv_name);
				TextView land = (TextView) v.findViewById(R.id.tv_land);
				TextView mob = (TextView) v.findViewById(R.id.tv_mob);

				if (flag != null) {
					flag.setBackgroundResource(c.getFlag());
				}

				if (name != null) {
					name.setText(c.getName() + " (" + c.getPrefix() + ")");
				}

				if (land != null) {
					land.setText(c.getLand());
				}

				if (mob != null) {
					mob.setText(c.getMob());
				}
			}
			return v;
		}
	}

	/**
	 * Orders rows by display name with String.compareTo, which is case-sensitive and compares
	 * UTF-16 code units; a null name throws NullPointerException while sorting.
	 */
	public class CountryList implements Comparable<CountryList> {
		private int flag;
		private String name;
		private String prefix;
		private String land;
		private String mob;

		public CountryList() {
		}

		public CountryList(int flag, String name, String prefix, String land, String mob) {
			super();
			this.flag = flag;
			this.name = name;
			this.prefix = prefix;
			this.land = land;
			this.mob = mob;
		}

		public int getFlag() {
			return flag;
		}

		public void setFlag(int flag) {
			this.flag = flag;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getLand() {
			return land;
		}

		public void setLand(String land) {
			this.land = land;
		}

		public String getMob() {
			return mob;
		}

		public void setMob(String mob) {
			this.mob = mob;
		}

		@Override
		public int compareTo(CountryList c) {
			return name.compareTo(c.name);
		}
	}
}
