/*
 * Lets the user refill the account with a voucher code and, separately, register a voucher against
 * an LTE device IMEI. Each submit checks its input on the UI thread, shows a progress dialog and
 * starts a worker thread that calls the server through Common. The worker closes the dialog and
 * posts the raw reply to a Handler, which turns it into a dialog. The voucher path also stores a
 * fresh balance in the account_info preferences, and its handler formats that into the
 * after-balance field.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.Common;

import java.net.URLEncoder;

public class SettingVouchers extends Activity implements View.OnClickListener {
	EditText ET_vouchers;
	/**
	 * Shows the balance cached in preferences when the screen opens; ET_afterBal is filled only
	 * after a refill.
	 */
	EditText ET_beforeBal;
	EditText ET_afterBal;

	Button BTN_back;
	Button BTN_submit;
	
	Button BTN_lteok;
	EditText ET_imei;
	EditText ET_ltevoucher;
	
	/**
	 * Holds the latest progress dialog; both workers close whatever it holds when they finish.
	 */
	ProgressDialog dialog;
	Common common;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_vouchers);
		
		// The field common must exist before goLTE or lteHandler use it. setLayout uses its own local
		// instance.
		initClass();
		setLayout();
	}

	public void initClass(){
		common = new Common();
	}
	
	public void setLayout() {
		Common common = new Common();
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);

		ET_vouchers = (EditText) findViewById(R.id.et_vouchers);

		BTN_submit = (Button) findViewById(R.id.btn_ok);
		BTN_submit.setOnClickListener(this);

		SharedPreferences prefs = getSharedPreferences("account_info", MODE_PRIVATE);
		String beforebal = prefs.getString("balance", "0");
		prefs.getString("currency", "1000");
		// A missing or empty stored balance shows as "0" before it is formatted.
		if (beforebal == null)beforebal = "0";
		if (beforebal.equalsIgnoreCase(""))beforebal = "0";
		
		beforebal = common.adjBalanceFormat(beforebal);

		ET_beforeBal = (EditText) findViewById(R.id.et_before_bal);
		ET_beforeBal.setText(beforebal + " " + getString(R.string.won));

		ET_afterBal = (EditText) findViewById(R.id.et_after_bal);
		
		ET_imei = (EditText) findViewById(R.id.et_imei);
		ET_ltevoucher = (EditText) findViewById(R.id.et_ltevoucher);
		BTN_lteok = (Button) findViewById(R.id.btn_lteok);
		BTN_lteok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_ok:
			goSubmit(ET_vouchers.getText().toString());
			break;
			
		case R.id.btn_lteok:
			goLTE(ET_imei.getText().toString(), ET_ltevoucher.getText().toString());
			break;
		}
	}

	/**
	 * Only a non-empty code starts ThreadBuy; an empty one shows a short toast. The code is not
	 * trimmed, so a single space passes.
	 */
	public void goSubmit(String vouchers) {
		if (vouchers == null){
			Toast.makeText(SettingVouchers.this, getString(R.string.vou_empty_voucher), Toast.LENGTH_SHORT).show();
		} else if (vouchers.equalsIgnoreCase("")) {
			Toast.makeText(SettingVouchers.this, getString(R.string.vou_empty_voucher), Toast.LENGTH_SHORT).show();
		} else {
			dialog = ProgressDialog.show(SettingVouchers.this, "", getString(R.string.loading), true);
			// The back key can cancel the dialog, but the worker keeps running and still posts its
			// reply.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			ThreadBuy tb = new ThreadBuy(vouchers);
			tb.start();
		}
	}

	public class ThreadBuy extends Thread {
		private String vouchers;

		ThreadBuy(String vouchers) {
			this.vouchers = vouchers;
		}

		public void run() {
			SharedPreferences prefs = getSharedPreferences("account_info", MODE_PRIVATE);
			String accountno = prefs.getString("accountno", "");
			String refillRst = "", rst = "";

			Common common = new Common();
			String req = "06";
			String baseUrl = common.getBasedURL(SettingVouchers.this);
			// Request "06" sends the refill; the voucher is URL-encoded so that spaces or "&" stay
			// inside its parameter.
			String url = baseUrl + "req=" + req + "&accountno=" + accountno + "&vouchers=" + URLEncoder.encode(vouchers);
			refillRst = common.getURL(url);
			
			// Request "04" reads the balance after the refill so that it reflects the refill; it
			// runs whatever the refill returned.
			req = "04";
			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno;
			rst = common.getURL(finalUrl);
			
			SharedPreferences.Editor ed = prefs.edit();
			// The balance reply is stored as it is, even an ERR reply; the handler skips such
			// values when displaying.
			ed.putString("balance", rst);
			ed.commit();

			if(dialog != null)dialog.dismiss();
			
			Message msg = new Message();
			// Only the refill reply is posted; the handler reads the balance back from
			// preferences.
			msg.obj = refillRst;
			handler.sendMessage(msg);
		}
	}

	/**
	 * result is 0 for a refill and 1 for an error. Both just close the dialog.
	 */
	public void showVouDialog(final int result, String cont) {
		AlertDialog.Builder ab = new AlertDialog.Builder(SettingVouchers.this);
		ab.setMessage(cont);
		ab.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (result) {
				case 0:
					break;

				case 1:
					break;
				}
			}
		});
		ab.show();
	}

	/**
	 * Bound to the main looper, so it can update the views and show dialogs.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String rst = (String) msg.obj;
			// No reply: nothing was refilled.
			if (rst == null) {
				common.showInfoDialog(SettingVouchers.this, getString(R.string.acc_not_response));
				return;
			}

			String text = "";
			// ERR codes other than 001 to 004 leave text empty, so the dialog shows no text.
			if (rst.startsWith("ERR")) {
				if (rst.equalsIgnoreCase("ERR:001"))text = getString(R.string.vou_invaild_card);
				else if (rst.equalsIgnoreCase("ERR:002"))text = getString(R.string.vou_empty_voucher);
				else if (rst.equalsIgnoreCase("ERR:003"))text = getString(R.string.vou_invaild_voucher);
				else if (rst.equalsIgnoreCase("ERR:004"))text = getString(R.string.vou_alread_voucher);
				showVouDialog(1, text);

				// The voucher field is cleared only after an error; after a success it keeps the
				// code.
				ET_vouchers.setText("");
			}
			// Matches "success" in any case; any other reply without ERR shows no dialog, but the
			// balance below is still refreshed.
			if (rst.equalsIgnoreCase("success")) {
				text = getString(R.string.vou_refill_success);
				showVouDialog(0, text);
			}
			
			Common common = new Common();
			SharedPreferences prefs = getSharedPreferences("account_info", MODE_PRIVATE);
			String bal = prefs.getString("balance", "");
			prefs.getString("currency", "1000");
			// An empty balance, or one containing ERR such as "ERR:005", leaves the previous text;
			// any other value is formatted and followed by the currency string.
			if (bal.equalsIgnoreCase("") || bal.contains("ERR")) ;
			else
				ET_afterBal.setText(common.adjBalanceFormat(bal) + " " + getString(R.string.won));
		}
	};
	
	/**
	 * Checks the IMEI before the voucher, so when both are empty only the IMEI message appears.
	 */
	public void goLTE(String imei, String voucher){
		if(imei == null){
			common.showInfoDialog(this, "Please input LTE EGG imei.");
		} else  if(imei.equalsIgnoreCase("")){
			common.showInfoDialog(this, "Please input LTE EGG imei.");
		} else  if(voucher == null){
			common.showInfoDialog(this, getString(R.string.vou_empty_voucher));
		} else  if(voucher.equalsIgnoreCase("")){
			common.showInfoDialog(this, getString(R.string.vou_empty_voucher));
		} else {
			dialog = ProgressDialog.show(SettingVouchers.this, "", getString(R.string.loading), true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			ThreadLTE tl = new ThreadLTE(imei, voucher);
			tl.start();
		}
	}
	
	public class ThreadLTE extends Thread {
		private String imei;
		private String vouchers;

		ThreadLTE(String imei, String vouchers) {
			this.imei = imei;
			this.vouchers = vouchers;
		}

		public void run() {
			SharedPreferences prefs = getSharedPreferences("account_info", MODE_PRIVATE);
			String accountno = prefs.getString("accountno", "");
			String rst = "";

			Common common = new Common();
			// Request "100" sends the voucher as vou together with the IMEI, both URL-encoded; no
			// balance refresh follows.
			String req = "100";
			String baseUrl = common.getBasedURL(SettingVouchers.this);
			String url = baseUrl + "req=" + req + "&accountno=" + accountno + "&vou=" + URLEncoder.encode(vouchers) + "&imei="+URLEncoder.encode(imei);
			rst = common.getURL(url);
			
			if(dialog != null)dialog.dismiss();
			
			Message msg = new Message();
			msg.obj = rst;
			lteHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created during construction, so it runs on the main thread.
	 */
	Handler lteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rst = (String) msg.obj;
			
			// Only ERR:001 gets a message; other ERR codes show nothing. Any response without the
			// "ERR" prefix is reported as success; no reply at all is reported as such.
			if (rst == null) {
				common.showInfoDialog(SettingVouchers.this, getString(R.string.acc_not_response));
			} else if (rst.startsWith("ERR")) {
				if (rst.equalsIgnoreCase("ERR:001"))common.showInfoDialog(SettingVouchers.this, getString(R.string.vou_lte_invalid_imei));
			} else {
				common.showInfoDialog(SettingVouchers.this, getString(R.string.vou_lte_refill_success));
			}
		}
	};
}
