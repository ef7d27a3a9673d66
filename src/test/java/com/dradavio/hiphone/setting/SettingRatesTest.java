/*
 * Tests the SettingRates list, which Main fills on its first start. It holds eight countries
 * sorted by name, each with a flag drawable and rates. The search field filters by digits anywhere
 * in the dialing prefix or by name, ignoring case. Under a Korean locale, names also match by
 * initial consonants, as in SoundSearcher. An empty search reloads the full list.
 */
package com.dradavio.hiphone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingRatesTest {
	@Rule
	public Host host = new Host();

	// Main fills the rate table on its first start; Settings > Rates
	SettingRates rates() {
		host.start(Main.class);
		host.click(R.id.tab_setting);
		host.click(R.id.lo_rates);
		return (SettingRates) host.front();
	}

	/**
	 * Collects the adapter's current items, so the result reflects whatever filter is applied.
	 */
	static List<SettingRates.CountryList> rows(SettingRates r) {
		ListAdapter a = ((ListView) r.findViewById(R.id.list)).getAdapter();
		List<SettingRates.CountryList> out = new ArrayList<SettingRates.CountryList>();
		for (int i = 0; i < a.getCount(); i++)
			out.add((SettingRates.CountryList) a.getItem(i));
		return out;
	}

	static List<String> names(SettingRates r) {
		List<String> out = new ArrayList<String>();
		for (SettingRates.CountryList c : rows(r))
			out.add(c.getName());
		return out;
	}

	/**
	 * Finds a row by its displayed name, failing the test with that name if none matches.
	 */
	SettingRates.CountryList row(SettingRates r, String name) {
		for (SettingRates.CountryList c : rows(r))
			if (c.getName().equals(name))
				return c;
		throw new AssertionError(name);
	}

	@Test
	public void listsTheCountriesWithFlagsAndRates() {
		SettingRates r = rates();
		assertEquals(Arrays.asList("Canada", "China", "Japan", "Kazakhstan", "Korea", "Russia", "USA", "Vietnam"), names(r));
		List<String> shown = Host.texts(r.findViewById(R.id.list));
		// The list text includes the name with its prefix, as in "Korea (82)", along with rate
		// values.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Korea (82)", "60", "110")));
		assertEquals(R.drawable.c_82, row(r, "Korea").getFlag());
		// Countries that share a prefix get separate flags: Russia and Kazakhstan both use 7 (c_7
		// and c_7_1), and USA and Canada both use 1 (c_1 and c_1_1).
		assertEquals(R.drawable.c_7, row(r, "Russia").getFlag());
		assertEquals(R.drawable.c_7_1, row(r, "Kazakhstan").getFlag());
		assertEquals(R.drawable.c_1, row(r, "USA").getFlag());
		assertEquals(R.drawable.c_1_1, row(r, "Canada").getFlag());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanNamesUnderAKoreanLocaleFoundByInitialConsonants() {
		SettingRates r = rates();
		// Names are sorted in Korean too, so the order differs from the English list.
		assertEquals("대한민국", names(r).get(0));
		assertEquals(R.drawable.c_7_1, row(r, "카자흐스탄").getFlag());
		// "ㅋ" matches both names whose first syllable starts with ㅋ. "ㅋㄴ" keeps only 캐나다, whose
		// first two syllables start with ㅋ and ㄴ; 카자흐스탄 gives ㅋㅈ.
		host.type(R.id.et_search, "ㅋ");
		assertEquals(Arrays.asList("카자흐스탄", "캐나다"), names(r));
		host.type(R.id.et_search, "ㅋㄴ");
		assertEquals(Arrays.asList("캐나다"), names(r));
	}

	@Test
	public void searchByPrefixOrNameAndEmptyReloads() {
		SettingRates r = rates();
		host.type(R.id.et_search, "7");
		assertEquals(Arrays.asList("Kazakhstan", "Russia"), names(r));
		// the prefix matches anywhere in it
		host.type(R.id.et_search, "8");
		assertEquals(Arrays.asList("China", "Japan", "Korea", "Vietnam"), names(r));
		// Mixed case still matches, because name search ignores case.
		host.type(R.id.et_search, "kOR");
		assertEquals(Arrays.asList("Korea"), names(r));
		host.type(R.id.et_search, "xyz");
		assertTrue(names(r).isEmpty());
		host.type(R.id.et_search, "");
		assertEquals(8, names(r).size());
	}
}
