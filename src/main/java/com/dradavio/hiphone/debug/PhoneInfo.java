/*
 * Shows account settings from AccountDB and device details (IP, API level, model, network
 * operator, SIM serial) in read-only fields, and can mail them. setLayout both finds the views and
 * fills them, so the refresh button just calls it again. sendEmail then reads what the fields
 * currently show rather than querying again. initClass must run before setLayout, which uses acc
 * and common.
 */
package com.dradavio.hiphone.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;

public class PhoneInfo extends Activity implements OnClickListener {
	
	Common common;
	AccountDB acc;
	Button BTN_back, BTN_mail, BTN_refresh;
	EditText ET_username, ET_password, ET_server, ET_ip, ET_os, ET_model, ET_network, ET_sim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.phone_info);
		
		initClass();
		setLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void initClass() {
		common = new Common();
		acc = new AccountDB();
	}
	
	public void setLayout() {
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		BTN_mail = (Button) findViewById(R.id.btn_mail);
		BTN_mail.setOnClickListener(this);
		BTN_refresh = (Button) findViewById(R.id.btn_refresh);
		BTN_refresh.setOnClickListener(this);
		
		ET_username = (EditText) findViewById(R.id.et_username);
		ET_username.setFocusable(false); //포커스 주지 못하게 하는..
		ET_username.setText(acc.getUsername(PhoneInfo.this));
		
		ET_password = (EditText) findViewById(R.id.et_pw);
		ET_password.setFocusable(false); 
		ET_password.setText(acc.getPassword(PhoneInfo.this));
		
		ET_server = (EditText) findViewById(R.id.et_server);
		ET_server.setFocusable(false); 
		ET_server.setText(acc.getSipServer(PhoneInfo.this));
		
		ET_ip = (EditText) findViewById(R.id.et_ip);
		ET_ip.setFocusable(false); 
		ET_ip.setText(getIP());
		
		ET_os = (EditText) findViewById(R.id.et_os);
		ET_os.setFocusable(false); 
		ET_os.setText(getOS());
		
		ET_model = (EditText) findViewById(R.id.et_model);
		ET_model.setFocusable(false); 
		ET_model.setText(getModel());
		
		ET_network = (EditText) findViewById(R.id.et_network);
		ET_network.setFocusable(false); 
		ET_network.setText(getTelephony());
		
		ET_sim = (EditText) findViewById(R.id.et_sim);
		ET_sim.setFocusable(false); 
		ET_sim.setText(getSim());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_mail:
			sendEmail();
			break;
		case R.id.btn_refresh:
			goRefresh();
			break;
		}
	}
	
	/**
	 * The body is read from the fields as displayed, so it reflects the last refresh. The SIM
	 * field is not included, and the password goes masked.
	 */
	public void sendEmail() {
		String content = "";
		content += "[Username:" + ET_username.getText().toString() + "]\n";
		// Each character becomes an asterisk. A four-character password gives "****", so only its
		// length is sent.
		content += "[Password:" + ET_password.getText().toString().replaceAll(".", "*") +"]\n";
		content += "[Server:" + ET_server.getText().toString() +"]\n";
		content += "[IP:" + ET_ip.getText().toString() +"]\n"; 
		content += "[OS:" + ET_os.getText().toString() +"]\n";
		content += "[Model:" + ET_model.getText().toString() +"]\n";
		content += "[Network:" + ET_network.getText().toString() +"]"; 
		
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] {"dev.one@mail.example","dev.two@mail.example"});
		// The account from AccountDB goes into the subject so mails can be matched to a user.
		email.putExtra(Intent.EXTRA_SUBJECT, "[mVoip-Debug] " + acc.getAccount(this) + " Phone information");
		email.putExtra(Intent.EXTRA_TEXT, content);
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, "Email"));
	}
	
    public String getIP(){
    	return common.getLocalIpAddress(true);
    }
    
    public String getOS(){
    	// Returns the numeric API level, such as "19", not the release name.
    	return Integer.toString(Build.VERSION.SDK_INT);
    }
    
    public String getModel(){
    	return Build.MODEL;
    }
    
    public String getTelephony(){
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	// The name of the operator the phone is registered with; it is empty when none is known.
    	return tm.getNetworkOperatorName();
    }
    
    public String getSim(){
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	// Reading the SIM serial needs the phone-state permission; without it Android throws a
    	// SecurityException.
    	return tm.getSimSerialNumber();
    }
    
    public void goRefresh() {
    	// Re-running setLayout looks up the same views, sets the same listeners again and re-reads
    	// every value, so changed account data or network state shows up.
    	setLayout();
    }
}
