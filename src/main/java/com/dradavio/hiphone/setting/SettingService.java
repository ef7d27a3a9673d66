/*
 * Runs the service settings screen: a back button, the latest version reported by the server, and
 * an update button that opens the app store listing. onCreate builds the views, then starts
 * ThreadVer, which asks the server for the version while a progress dialog shows. The reply goes
 * through verHandler back to the UI thread. There it is displayed, and the update button is
 * enabled only when the reply differs from the app_version string.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.Common;

public class SettingService extends Activity {
	Button BTN_back;
	TextView TV_lastver;
	Button BTN_update;
	LinearLayout LL_agreement;
	
	/**
	 * Progress dialog shown while the version request runs; ThreadVer closes it when the request
	 * returns.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_service);

		setLayout();
		getLastestVersion();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setLayout() {
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TV_lastver = (TextView) findViewById(R.id.tv_lastver);
		BTN_update = (Button) findViewById(R.id.btn_update);
		BTN_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				// The market: scheme needs an app store that handles it. Without one, there is
				// nowhere to update from and the tap does nothing.
				marketLaunch.setData(Uri.parse("market://details?id=com.dradavio.hiphone"));
				try {
					startActivity(marketLaunch);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		// Stays disabled until verHandler sees a server version that differs from this build's.
		BTN_update.setEnabled(false);

		LL_agreement = (LinearLayout) findViewById(R.id.ll_agreement);
		// The agreement row only shows a fixed notice, with a submit button that just closes it.
		LL_agreement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(SettingService.this);
				ab.setMessage("준비중 입니다.");
				ab.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				ab.show();
			}
		});
	}

	public void getLastestVersion() {
		dialog = ProgressDialog.show(SettingService.this, "", getString(R.string.loading));
		// Back can cancel the dialog but a touch outside cannot; cancelling does not stop
		// ThreadVer, which still posts its reply.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		ThreadVer tv = new ThreadVer();
		tv.start();
	}

	private class ThreadVer extends Thread {
		public void run() {
			// The account number comes from the account_info preferences, and an unset one is sent
			// as an empty accountno. Request code "09" asks for the version and is appended to the
			// base URL from Common.
			SharedPreferences prefs = getSharedPreferences("account_info", MODE_PRIVATE);
			String accountno = prefs.getString("accountno", "");

			String rst = "";
			Common common = new Common();
			String req = "09";
			String finalUrl = common.getBasedURL(SettingService.this) + "req=" + req + "&accountno=" + accountno;
			rst = common.getURL(finalUrl);

			// Closed whatever the reply, including a null or empty one.
			if (dialog != null)
				dialog.dismiss();

			Message msg = new Message();
			msg.obj = rst;
			// The reply is handed to verHandler so that the views are changed only on the thread
			// that created it.
			verHandler.sendMessage(msg);
		}
	}

	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread.
	 */
	Handler verHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rst = (String) msg.obj;
			// A screen that closed before the reply shows nothing.
			if (isFinishing()) return;

			// A null reply and an empty reply both mean that no version was obtained.
			if (rst == null) {
				showServiceDialog(getString(R.string.ver_cannot_get));
				return;
			}

			if (rst.equalsIgnoreCase("")) {
				showServiceDialog(getString(R.string.ver_cannot_get));
				return;
			}

			TV_lastver.setText(rst);
			String curVersion = getString(R.string.app_version);
			String lstVersion = rst;

			// Compared as text, ignoring case, so any difference enables the update, whether
			// higher or lower: "1.0.9" against "1.0.10" counts as different.
			if (lstVersion.equalsIgnoreCase(curVersion)) ;
			else {
				BTN_update.setEnabled(true);
				BTN_update.setText(SettingService.this.getString(R.string.ver_update));
			}
		}
	};

	public void showServiceDialog(String content) {
		AlertDialog.Builder ab = new AlertDialog.Builder(SettingService.this);
		ab.setMessage(content);
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		ab.show();
	}
}
