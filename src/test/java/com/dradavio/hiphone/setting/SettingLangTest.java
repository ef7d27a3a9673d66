/*
 * Checks Settings > Language. Each of the seven rows, once its confirmation dialog is answered,
 * clears the activity stack and starts a new Main in that row's locale. The choice is stored, so a
 * fresh application onCreate applies the last choice over whatever configuration is current.
 */
package com.dradavio.hiphone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.res.Configuration;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingLangTest {
	@Rule
	public Host host = new Host();

	@Test
	public void eachRowSetsItsLocaleAndRestartsMain() {
		int[] rows = { R.id.ll_ko, R.id.ll_en, R.id.ll_ch, R.id.ll_vi, R.id.ll_th, R.id.ll_in, R.id.ll_ru };
		// Indonesian is built through Locale because some JDKs report "id" as "in"; this matches
		// what the running JDK returns.
		String[] languages = { "ko", "en", "zh", "vi", "th", new Locale("id").getLanguage(), "ru" };
		Activity main = host.start(Main.class);
		for (int i = 0; i < rows.length; i++) {
			// Each pass leaves only a new Main, so the settings tab and the language row are
			// opened again every time.
			host.click(R.id.tab_setting);
			host.click(R.id.lo_lang);
			host.click(rows[i]);
			host.answerDialog(true);
			// a new Main alone, in the chosen language
			assertEquals(1, host.stack.size());
			// assertNotSame shows Main was recreated, not just reconfigured in place.
			assertNotSame(main, host.front());
			main = host.front();
			assertEquals(Main.class, main.getClass());
			assertEquals(languages[i], main.getResources().getConfiguration().locale.getLanguage());
		}
		// the app, started anew, takes the stored choice
		MyApplication app = (MyApplication) main.getApplication();
		Configuration english = new Configuration();
		english.locale = Locale.ENGLISH;
		// Forcing English first shows onCreate applies the stored "ru", the last row chosen,
		// rather than keeping the current setting.
		app.getResources().updateConfiguration(english, app.getResources().getDisplayMetrics());
		app.onCreate();
		assertEquals("ru", app.getResources().getConfiguration().locale.getLanguage());
	}
}
