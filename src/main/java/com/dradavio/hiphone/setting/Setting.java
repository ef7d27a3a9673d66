/*
 * A settings screen fragment that inflates the settings layout and makes itself the click listener
 * for six rows, each of which starts its own settings activity. While creating its view it builds
 * its Common and AccountDB helpers and registers the host activity with the application object. It
 * also sets the account background flag to false through AccountDB and logs the value read back.
 */
package com.dradavio.hiphone.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;

public class Setting extends Fragment implements View.OnClickListener{

	Context context;
	MyApplication myapp;
	LinearLayout LL_myacc;
	LinearLayout LL_service;
	LinearLayout LL_buy;
	LinearLayout LL_rates;
	LinearLayout LL_lang;
	LinearLayout LL_customer;
	LinearLayout LL_voucher;
	
	Common common;
	AccountDB acc;
	
	ProgressDialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		// Inflating with a null root means the layout's root element gets no layout parameters
		// from the container.
		View v = inflater.inflate(R.layout.setting, null);
		initClass();
		setLayout(v);
		context = getActivity();
		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(getActivity());
		
		acc.setBackground(getActivity(), false);
		common.log("Intro setBackground()="+acc.getBackground(getActivity()));
		
		return v;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Each case matches an id bound in setLayout, and any other id does nothing. The
		// buy-credit row opens SettingVouchers.
		switch(v.getId()){
		case R.id.lo_account:
			startActivity(new Intent(getActivity(), SettingMyacc.class));
			break;
		case R.id.lo_service:
			startActivity(new Intent(getActivity(), SettingService.class));
			break;
		case R.id.lo_buycredit:
			startActivity(new Intent(getActivity(), SettingVouchers.class));
			break;
		case R.id.lo_rates:
			startActivity(new Intent(getActivity(), SettingRates.class));
			break;
		case R.id.lo_lang:
			startActivity(new Intent(getActivity(), SettingLang.class));
			break;
		case R.id.lo_center:
			startActivity(new Intent(getActivity(), SettingCenter.class));
			break;
		}		
	}

	public void initClass() {
		common = new Common();
		acc = new AccountDB();
	}

	/**
	 * findViewById searches the inflated view v. An id missing from the layout gives null, and the
	 * following setOnClickListener call then throws NullPointerException.
	 */
	public void setLayout(View v) {
		LL_myacc	= (LinearLayout) v.findViewById(R.id.lo_account);
		LL_myacc.setOnClickListener(this);
		LL_service	= (LinearLayout) v.findViewById(R.id.lo_service);
		LL_service.setOnClickListener(this);
		LL_buy	= (LinearLayout) v.findViewById(R.id.lo_buycredit);
		LL_buy.setOnClickListener(this);
		LL_rates	= (LinearLayout) v.findViewById(R.id.lo_rates);
		LL_rates.setOnClickListener(this);
		LL_lang	= (LinearLayout) v.findViewById(R.id.lo_lang);
		LL_lang.setOnClickListener(this);
		LL_customer	= (LinearLayout) v.findViewById(R.id.lo_center);
		LL_customer.setOnClickListener(this);
	}

}
