/*
 * Lists seven language rows; a tap passes that row's label string to setOK, which matches it back
 * against the same string resources to pick a Locale. The chosen locale is applied to the app's
 * resources, its language code is stored in the "optional" preferences under "language", and the
 * user is offered a restart into Main with CLEAR_TOP. A label that matches no branch shows a fixed
 * placeholder dialog and stores nothing.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;

import java.util.Locale;

public class SettingLang extends Activity implements
View.OnClickListener {

	Button BTN_back;
	LinearLayout LL_ko, LL_en, LL_ch, LL_vi, LL_th, LL_in, LL_ru;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_language);

		setLayout();
	}

	public void setLayout(){
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);

		LL_ko = (LinearLayout) findViewById(R.id.ll_ko);
		LL_ko.setClickable(true);
		LL_ko.setOnClickListener(this);
		LL_en = (LinearLayout) findViewById(R.id.ll_en);
		LL_en.setClickable(true);
		LL_en.setOnClickListener(this);
		LL_ch = (LinearLayout) findViewById(R.id.ll_ch);
		LL_ch.setClickable(true);
		LL_ch.setOnClickListener(this);
		LL_vi = (LinearLayout) findViewById(R.id.ll_vi);
		LL_vi.setClickable(true);
		LL_vi.setOnClickListener(this);
		LL_th = (LinearLayout) findViewById(R.id.ll_th);
		LL_th.setClickable(true);
		LL_th.setOnClickListener(this);
		LL_in = (LinearLayout) findViewById(R.id.ll_in);
		LL_in.setClickable(true);
		LL_in.setOnClickListener(this);
		LL_ru = (LinearLayout) findViewById(R.id.ll_ru);
		LL_ru.setClickable(true);
		LL_ru.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each row passes its own label resource, so the label text is the key setOK matches on.
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.ll_ko:
			setOK(getString(R.string.lang_ko));
			break;
		case R.id.ll_en:
			setOK(getString(R.string.lang_en));
			break;
		case R.id.ll_ch:
			setOK(getString(R.string.lang_ch));
			break;
		case R.id.ll_vi:
			setOK(getString(R.string.lang_vi));
			break;
		case R.id.ll_th:
			setOK(getString(R.string.lang_th));
			break;
		case R.id.ll_in:
			setOK(getString(R.string.lang_in));
			break;
		case R.id.ll_ru:
			setOK(getString(R.string.lang_ru));
			break;
		}
	}

	/**
	 * Branches compare label text case-insensitively in the order ko, en, vi, ch, th, in, ru; if
	 * two labels read the same under the current locale, the earlier branch wins.
	 */
	public void setOK(String lang){
		if(lang.equalsIgnoreCase(getString(R.string.lang_ko))){
			// A fresh Configuration is built with only the locale set and applied to this app's
			// resources. The choice is stored below the branches.
			Configuration config = new Configuration();
			config.locale = Locale.KOREA;
			getResources().updateConfiguration(config, 
					getResources().getDisplayMetrics());
		} else if(lang.equalsIgnoreCase(getString(R.string.lang_en))){
			Configuration config = new Configuration();
			// Locale.ENGLISH has no country part while Locale.KOREA carries KR; only the language
			// part is stored below.
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config, 
					getResources().getDisplayMetrics());
		} else if(lang.equalsIgnoreCase(getString(R.string.lang_vi))){
			Configuration config = new Configuration();
			config.locale = new Locale("vi");
			getResources().updateConfiguration(config, 
					getResources().getDisplayMetrics());
		} else if(lang.equalsIgnoreCase(getString(R.string.lang_ch))){
			Configuration config = new Configuration();
			config.locale = new Locale("zh");
			getResources().updateConfiguration(config, 
					getResources().getDisplayMetrics());
		} else if(lang.equalsIgnoreCase(getString(R.string.lang_th))){
			Configuration config = new Configuration();
			config.locale = new Locale("th");
			getResources().updateConfiguration(config, 
					getResources().getDisplayMetrics());
		} else if(lang.equalsIgnoreCase(getString(R.string.lang_in))){
			Configuration config = new Configuration();
			// Depending on the Java runtime, getLanguage for this Locale may return the legacy
			// code "in" instead of "id", and that is the value stored.
			config.locale = new Locale("id");
			getResources().updateConfiguration(config, 
					getResources().getDisplayMetrics());
		} else if(lang.equalsIgnoreCase(getString(R.string.lang_ru))){
			Configuration config = new Configuration();
			config.locale = new Locale("ru");
			getResources().updateConfiguration(config, 
					getResources().getDisplayMetrics());
		} else {
			// Reached only when the label matches none of the seven strings.
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("준비중 입니다..");
			ab.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ab.show();
			// Returning here skips both saving the preference and the restart prompt.
			return;
		}
		// MyApplication applies the stored language again when the app starts.
		getSharedPreferences("optional", MODE_PRIVATE).edit()
				.putString("language", getResources().getConfiguration().locale.getLanguage()).commit();

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(getString(R.string.lang_restart));
		ab.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With CLEAR_TOP and no SINGLE_TOP, an existing Main instance in the stack is
				// closed along with anything above it and started again, so it is rebuilt with the
				// new locale's resources.
				finish();

				Intent intent = new Intent(SettingLang.this, Main.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		ab.show();
	}
}
