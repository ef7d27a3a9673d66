/*
 * A support screen offering back, a button that dials the number shown on its own label, and a
 * link to SettingRates. The activity registers itself with MyApplication on create and on resume,
 * so app-level call handling refers to it while it is in front. call checks for a stored account
 * number, then for login, before dialing.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.Common;

public class SettingCenter extends Activity implements View.OnClickListener {

	Button BTN_back, BTN_center, BTN_rates;
	Context context;
	MyApplication myapp;
	Common common;

	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_center);

		setLayout();

		context = this;
		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(this);

		initClass();
	}

	@Override
	protected void onResume() {
		// Registers again on resume because another activity may have registered itself while this
		// one was in the background.
		context = this;
		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(this);
		super.onResume();
	}

	public void setLayout(){
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		BTN_center = (Button) findViewById(R.id.btn_center);
		BTN_center.setOnClickListener(this);
		BTN_rates = (Button) findViewById(R.id.btn_rates);
		BTN_rates.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_center: // Center Number
			// The button's text is the dial destination, so changing its label changes the number
			// called.
			call(BTN_center.getText().toString());
			break;

		case R.id.btn_rates:
			startActivity(new Intent(this, SettingRates.class));

			break;
		}
	}

	public void initClass(){
		common = new Common();
	}

	public void call(String dest){
		// A missing "accountno" key reads as "", giving the same message as an empty stored value.
		SharedPreferences prefs = getSharedPreferences("account_info", MODE_PRIVATE);
		String accountno = prefs.getString("accountno", "");
		if(accountno.equalsIgnoreCase("")){
			common.showInfoDialog(this, getString(R.string.dialer_empty_card));
		} else{
			if(!myapp.isLogin()){
				common.showInfoDialog(this, getString(R.string.dialer_no_reg));
			} else {
				Common cmm = new Common();
				// The converted number is both stored with setDest and dialed.
				String number = cmm.call(dest);

				myapp.setDest(number);
				long index = myapp.call(number);
				// A result of zero or less counts as failure: the call dialog is dismissed and the
				// code is shown, e.g. "... Errcode:-1".
				if(index <= 0){
					myapp.dismissDialog();
					cmm.showInfoDialog(this, getString(R.string.call_fail)+" Errcode:"+index);
				}
			}
		}
	}
}
