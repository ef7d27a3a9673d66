/*
 * Shows and edits the stored prepaid account, caller id, balance and receive number, and syncs
 * them with a server over HTTP. Each resume rebuilds the views from AccountDB and, if an account
 * is stored, starts a chain: ThreadBal posts to balHandler, which starts ThreadKoreano, whose
 * handler starts ThreadMvoip, whose handler saves the SIP login. Worker threads only fetch URLs
 * and post the reply string as msg.obj to a main-looper Handler, which updates AccountDB and the
 * views. The shared progress dialog stays open across the chain and is dismissed where the chain
 * ends.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;

/**
 * Handles clicks for every button it sets up in setLayout.
 */
public class SettingMyacc extends Activity implements View.OnClickListener{
	Context context; 
	MyApplication myapp;
	Common common;
	AccountDB acc;
	/**
	 * Shared by all threads and handlers; each new request overwrites it with a new progress
	 * dialog, so only the latest one is dismissed.
	 */
	ProgressDialog dialog;
	
	EditText ET_accountno;
	EditText ET_callerid;
	EditText ET_balance;
	EditText ET_recvno;
	Button BTN_back;
	Button BTN_accountno;
	Button BTN_callerid;
	Button BTN_recvno;
	Button BTN_warn;
    LinearLayout LL_recvOn, LL_recvOff;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_myacc);
		context = this;
		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(this);

        // Must run before setLayout, because the adj* methods it calls read through common and
        // acc.
        initClass();
		setLayout();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        common.log("SettingMyacc, back2=" + acc.getBackground(this));
        // Rebuilding the layout here reloads the stored account into ET_accountno before getInfo
        // reads that field as the account to query.
        setLayout();
        getInfo();
    }
	
	@Override
	protected void onDestroy() {
		myapp.offline();
		myapp.online();    
		super.onDestroy();
	}
	
	/**
	 * Looks up the views, wires clicks and fills them from AccountDB; it runs on both create and
	 * resume, so each refresh resets the caller id field to read-only before adjCidField decides
	 * whether to unlock it.
	 */
	public void setLayout() {
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		
		ET_accountno = (EditText) findViewById(R.id.et_accountno);
	    BTN_accountno = (Button) findViewById(R.id.btn_accountno);
	    BTN_accountno.setOnClickListener(this);    	
	    
	    ET_callerid = (EditText) findViewById(R.id.et_callerid);
	    ET_callerid.setEnabled(false);
	    BTN_callerid = (Button) findViewById(R.id.btn_callerid);
	    BTN_callerid.setOnClickListener(this);    	
	    BTN_callerid.setVisibility(View.INVISIBLE);

	    ET_balance = (EditText) findViewById(R.id.et_bal);
	    ET_balance.setFocusable(false);
	
	    ET_recvno = (EditText) findViewById(R.id.et_recvno);
	    ET_recvno.setFocusable(false);
	    
	    BTN_recvno = (Button) findViewById(R.id.btn_recvno);
	    BTN_recvno.setOnClickListener(this);
	    
	    BTN_warn = (Button) findViewById(R.id.btn_warn);
	    BTN_warn.setOnClickListener(this);
	
	    LL_recvOn = (LinearLayout) findViewById(R.id.ll_recv_on);
	    LL_recvOff = (LinearLayout) findViewById(R.id.ll_recv_off);
	    
	    adjAccountField();
	    adjCidField();
	    adjBalField();
	    adjKoreanoField();
	}
	
	public void initClass() {
        common = new Common(); 
        acc = new AccountDB();
	}
	
	public void adjAccountField() {
		String accountno = acc.getAccount(this); 
		ET_accountno.setText(accountno);
	}
	
	/**
	 * Falls back to the phone's own number when none is stored, and saves that number even when it
	 * is empty.
	 */
	public void adjCidField() {
		String cid= acc.getCid(this);

		if (cid.equalsIgnoreCase("")) { // get my phone number from phone
			cid = getMyNumber();
			acc.setCid(this, cid);
		}
		
		// Still empty after the fallback, so the field and its send button are unlocked for manual
		// entry.
		if (cid.equalsIgnoreCase(""))  {
			// no caller id, let the user enter it
			ET_callerid.setEnabled(true);
			BTN_callerid.setVisibility(View.VISIBLE);
		}
		
		ET_callerid.setText(cid);		
	}
	
	/**
	 * Clears the field first so an ERR balance leaves it blank, while an empty balance is shown as
	 * zero with the currency suffix.
	 */
	public void adjBalField() { 
		ET_balance.setText("");
		String bal = acc.getBalance(this);
		acc.getCurrency(this);
		
		if (bal.equalsIgnoreCase("")) {
			bal = "0";
		}
		
		if (bal.contains("ERR") == false && bal.equalsIgnoreCase("") == false) {
			bal = common.adjBalanceFormat(bal);
			bal = bal + " " + getString(R.string.won);

			ET_balance.setText(bal);
		}
	}
	
    /**
     * An empty stored number shows the "off" layout; any other value is formatted and shown in the
     * "on" layout.
     */
    public void adjKoreanoField() {
        String koreano = acc.getKoreano(this);

        if (koreano.equalsIgnoreCase("")) {
            LL_recvOn.setVisibility(View.GONE);
            LL_recvOff.setVisibility(View.VISIBLE);
        } 
        else {
            ET_recvno.setText(adjKoreano(koreano));
            LL_recvOn.setVisibility(View.VISIBLE);
            LL_recvOff.setVisibility(View.GONE);
        } 
    }
    
    /**
     * Rewrites numbers with the 8270 prefix into dashed local form, for example 827012345678
     * becomes 07012345678 and then 070-1234-5678; other values pass through unchanged. A matching
     * value needs at least twelve characters, or substring throws.
     */
    public String adjKoreano(String koreano) {
        if (koreano.startsWith("8270")) {
            koreano = "0" + koreano.substring(2);
            koreano = koreano.substring(0, 3) + "-" + koreano.substring(3, 7)
                    + "-" + koreano.substring(7, 11);
        } 
        return koreano;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_accountno:
				setPPSAccount(ET_accountno.getText().toString());	
				break;
			case R.id.btn_callerid:
				setCallerid(ET_accountno.getText().toString(), ET_callerid.getText().toString());	
				break;
			case R.id.btn_recvno:
				Intent cameraIntent = new Intent(this, SettingCamera.class); 
	    		startActivity(cameraIntent);
				break;
			case R.id.btn_warn:
				Intent warnIntent = new Intent(this, SettingMyaccWarn.class); 
	    		startActivity(warnIntent);
				break;
			default:
		    	break;
		}		
	}
	
	/**
	 * Null or empty input only shows a toast; otherwise it opens the progress dialog and runs the
	 * same balance chain as getInfo.
	 */
	public void setPPSAccount(String accountno) {
		if (accountno == null) {
			Toast.makeText(this, getString(R.string.acc_empty_card), Toast.LENGTH_SHORT).show();
		}
		else if (accountno.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.acc_empty_card), Toast.LENGTH_SHORT).show();
		}
		else {	// account available
    		dialog = ProgressDialog.show(this, "", getString(R.string.loading));
    		dialog.setCancelable(true);
    		dialog.setCanceledOnTouchOutside(false);
    		        		
    		ThreadBal tb = new ThreadBal(ET_accountno.getText().toString());
    		tb.start();
		}
	}
	
	/**
	 * Strips dashes and replaces a leading +82 or 82 with 0, for example +82-10-1234-5678 gives
	 * 01012345678; a null or empty line number gives "".
	 */
	public String getMyNumber() {
	    TelephonyManager mTelephonyMgr;
	    mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    String myNum = mTelephonyMgr.getLine1Number();		// number from subscriber
	    if (myNum == null || myNum.equalsIgnoreCase("")) {
	    	myNum = "";
	    }
	    else {
	    	myNum = myNum.replaceAll("-", "");
	    	if (myNum.startsWith("+82")) {	// nation code
	    		myNum = "0" + myNum.substring(3);
	    	}
	    	
	    	if (myNum.startsWith("82")) {	// nation code
	    		myNum = "0" + myNum.substring(2);
	    	}
	    }
	    return myNum; 
	}
	
	/**
	 * Checks the account before the caller id, so with both empty only the account toast shows.
	 */
	public void setCallerid(String accountno, String callerid) {
		if (accountno == null) {
			Toast.makeText(this, getString(R.string.acc_empty_card), Toast.LENGTH_SHORT).show();
		}
		else if (accountno.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.acc_empty_card), Toast.LENGTH_SHORT).show();
		}
		else if (callerid == null) {
			Toast.makeText(this, getString(R.string.acc_empty_cid), Toast.LENGTH_SHORT).show();
		}
		else if (callerid.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.acc_empty_cid), Toast.LENGTH_SHORT).show();
		}
		else {	
    		dialog = ProgressDialog.show(this, "", getString(R.string.loading));
    		dialog.setCancelable(true);
    		dialog.setCanceledOnTouchOutside(false);
    		        		
    		ThreadCid tc = new ThreadCid(accountno, callerid);
    		tc.start();
		}		
	}

	
	/**
	 * Runs only when an account is stored, and ThreadBal reads the account from the text field
	 * that setLayout just filled.
	 */
	public void getInfo() {
		if (acc.getAccount(this).equalsIgnoreCase("") == false) {	// account exist, get balance and send caller id
    		dialog = ProgressDialog.show(this, "", getString(R.string.loading));
    		dialog.setCancelable(true);
    		dialog.setCanceledOnTouchOutside(false);
    		        		
    		ThreadBal tb = new ThreadBal(ET_accountno.getText().toString());
    		tb.start();
		}		
	}
	
	/******************************/
	/* Thread
	*******************************/
	public class ThreadBal extends Thread {
		private String accountno;
		
		public ThreadBal(String accountno) {
			this.accountno = accountno;
		}
		
		/**
		 * Sends req 04 and then req 03 with the stored caller id; only the req 04 reply is passed
		 * on, so the caller id reply is not checked.
		 */
		public void run() {
			String baseUrl = common.getBasedURL(SettingMyacc.this);
			String req = "04";
			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst = common.getURL(finalUrl);
			
			req = "03";
			String cid = acc.getCid(SettingMyacc.this);
			String finalUrl2 = baseUrl + "req=" + req + "&accountno=" + accountno + "&callerid=" + cid;
			
			common.getURL(finalUrl2);
			
			Message msg = new Message();
			msg.obj = rst;
			
			balHandler.sendMessage(msg);
		}
	}
	
	public class ThreadKoreano extends Thread {
		/**
		 * Reads the account from AccountDB, which balHandler saved just before starting this
		 * thread.
		 */
		public void run() {
			String baseUrl = common.getBasedURL(SettingMyacc.this);
			String req = "11";
			String accountno = acc.getAccount(SettingMyacc.this);
			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst = common.getURL(finalUrl);
			
			Message msg = new Message();
			msg.obj = rst;
			
			koreanoHandler.sendMessage(msg);
		}
	}
	
	public class ThreadCid extends Thread {
		private String accountno;
		private String cid;
		
		public ThreadCid(String accountno, String cid) {
			this.accountno = accountno;
			this.cid = cid;
		}
		
		/**
		 * Dismisses the progress dialog itself before posting, because cidHandler does not.
		 */
		public void run() {
			Common common = new Common(); 
			String baseUrl = common.getBasedURL(SettingMyacc.this);
			String req = "03";
			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno + "&callerid=" + cid;
			
			String rst = common.getURL(finalUrl);
			
    		if (dialog != null) {
    			dialog.dismiss();
    		}
			
			Message msg = new Message();
			msg.obj = rst;
			
			cidHandler.sendMessage(msg);
		}
	}

	
	public class ThreadSet extends Thread {
		private String accountno;
		
		public ThreadSet(String accountno) {
			this.accountno = accountno;
		}
		
		/**
		 * Stores the req 04 balance before posting, so setHandler's adjBalField shows the new
		 * value; only the req 01 reply reaches the handler.
		 */
		public void run() {
			Common common = new Common(); 
			String baseUrl = common.getBasedURL(SettingMyacc.this);
			String req = "01";
			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst = common.getURL(finalUrl);
			
			req = "04";
			String finalUrl2 = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst2 = common.getURL(finalUrl2);
			acc.setBalance(SettingMyacc.this, rst2);
		
    		if (dialog != null) {
    			dialog.dismiss();
    		}
			
			Message msg = new Message();
			msg.obj = rst;
			
			setHandler.sendMessage(msg);
		}
	}

	public class ThreadMvoip extends Thread {
		private String accountno;
		
		public ThreadMvoip(String accountno) {
			this.accountno = accountno;
		}
		
		/**
		 * Same requests as ThreadSet but with req 00, whose reply carries the SIP login for
		 * voipHandler.
		 */
		public void run() {
			Common common = new Common(); 
			String baseUrl = common.getBasedURL(SettingMyacc.this);
			String req = "00";
			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst = common.getURL(finalUrl);
			
			req = "04";
			String finalUrl2 = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst2 = common.getURL(finalUrl2);
			acc.setBalance(SettingMyacc.this, rst2);
		
    		if (dialog != null) {
    			dialog.dismiss();
    		}
			
			Message msg = new Message();
			msg.obj = rst;
			
			voipHandler.sendMessage(msg);
		}
	}

	/**
	 * Same requests as ThreadMvoip but posts to voip2Handler, which closes the screen on success
	 * instead of refreshing it.
	 */
	public class ThreadMvoip2 extends Thread {
		private String accountno;
		
		public ThreadMvoip2(String accountno) {
			this.accountno = accountno;
		}
		
		public void run() {
			Common common = new Common(); 
			String baseUrl = common.getBasedURL(SettingMyacc.this);
			String req = "00";
			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst = common.getURL(finalUrl);
			
			req = "04";
			String finalUrl2 = baseUrl + "req=" + req + "&accountno=" + accountno;
			
			String rst2 = common.getURL(finalUrl2);
			acc.setBalance(SettingMyacc.this, rst2);
		
    		if (dialog != null) {
    			dialog.dismiss();
    		}
			
			Message msg = new Message();
			msg.obj = rst;
			
			voip2Handler.sendMessage(msg);
		}
	}


	/******************************/
	/* Handler
	*******************************/
	Handler voipHandler = new Handler (Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
    		if (dialog != null) {
    			dialog.dismiss();
    		}
			
			String rst = (String) msg.obj;

			if (rst == null) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else if (rst.equalsIgnoreCase("")) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else {
				// ERR with 001 or 002 stops here; any other ERR reply falls through to the split
				// and usually fails the three-part check.
				if (rst.contains("ERR")) {
					if (rst.contains("001")) {
						common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_invalid_card));
						return;
					}
					else if (rst.contains("002")) {
						common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_invalid_card));
						return;
					}
				}
				
				// A valid reply has exactly three parts separated by semicolons, for example
				// u;p;host gives username u, password p and SIP server host.
				String[] rst_split = rst.split(";");
				if (rst_split == null) {
					common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
				}
				else if (rst_split.length != 3) {
					common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
				}
				else {
					acc.setUsername(SettingMyacc.this, rst_split[0]);
					acc.setPassword(SettingMyacc.this, rst_split[1]);
					acc.setSipServer(SettingMyacc.this, rst_split[2]);

					// successfully got the info, refresh the fields
					adjAccountField();
					adjBalField();
					adjKoreanoField();
					adjCidField();
				}
			}
		}
	};

	Handler voip2Handler = new Handler (Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
    		if (dialog != null) {
    			dialog.dismiss();
    		}
			
			String rst = (String) msg.obj;

			if (rst == null) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else if (rst.equalsIgnoreCase("")) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else {
				if (rst.contains("ERR")) {
					if (rst.contains("001")) {
						common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_invalid_card));
						return;
					}
					else if (rst.contains("002")) {
						common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_invalid_card));
						return;
					}
				}
				
				String[] rst_split = rst.split(";");
				if (rst_split == null) {
					common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
				}
				else if (rst_split.length != 3) {
					common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
				}
				else {
					acc.setUsername(SettingMyacc.this, rst_split[0]);
					acc.setPassword(SettingMyacc.this, rst_split[1]);
					acc.setSipServer(SettingMyacc.this, rst_split[2]);

					// Pressing OK finishes this activity.
					AlertDialog.Builder ab = new AlertDialog.Builder(SettingMyacc.this);
					ab.setMessage(getString(R.string.acc_acc_ok));
					ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							finish();
						}
					});
					ab.show();
				}
			}
		}
	};
	
	Handler setHandler = new Handler (Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// This handler leaves the progress dialog alone, because ThreadSet dismissed it before
			// posting.
			String rst = (String) msg.obj;

			if (rst == null) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else if (rst.equalsIgnoreCase("")) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else if (rst.contains("ERR") && rst.contains("001")) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_invalid_card));
			}
			else {
				// Only after the server accepts the number is the typed account saved.
				acc.setAccount(SettingMyacc.this, ET_accountno.getText().toString());
				adjAccountField();
				adjBalField();

				AlertDialog.Builder ab = new AlertDialog.Builder(SettingMyacc.this);
				ab.setMessage(getString(R.string.acc_acc_ok));
				ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
			    		// Pressing OK starts a second step with its own progress dialog, which
			    		// voip2Handler dismisses.
			    		dialog = ProgressDialog.show(SettingMyacc.this, "", getString(R.string.acc_mvoip_loading));
			    		dialog.setCancelable(true);
			    		dialog.setCanceledOnTouchOutside(false);        		
			        	String accountno = acc.getAccount(SettingMyacc.this);
			        	ThreadMvoip2 tm = new ThreadMvoip2(accountno);
			        	tm.start();		
					}
				});
				ab.show();
			}
		}
	};
	
	Handler cidHandler = new Handler (Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String rst = (String) msg.obj;

			if (rst == null) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else if (rst.equalsIgnoreCase("")) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
			}
			else if (rst.contains("ERR") && rst.contains("001")) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_invalid_card));
			}
			else {
				// Saves the server's reply, not the typed text, as the caller id.
				acc.setCid(SettingMyacc.this, rst);			
				common.showInfoDialog(SettingMyacc.this, "Caller id 설정이 완료되었습니다.");
			}
		}
	};
	
	Handler balHandler = new Handler (Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String rst = (String) msg.obj;

			// On no reply or an ERR reply the chain stops here. Only no reply and 001 get a
			// message; other codes just close the dialog.
			if (rst == null) {
				common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_not_response));
	    		if (dialog != null) {
	    			dialog.dismiss();
	    		}
			}
			else if (rst.contains("ERR")) {
				if (rst.contains("001")) {
				  common.showInfoDialog(SettingMyacc.this, getString(R.string.acc_cannot_find_cc_card));
				}
				
	    		if (dialog != null) {
	    			dialog.dismiss();
	    		}
			}
			else {
				// Saves the typed account and the raw reply as the balance; the progress dialog
				// stays open for the rest of the chain.
				acc.setAccount(SettingMyacc.this, ET_accountno.getText().toString());
				acc.setBalance(SettingMyacc.this, rst);
				adjBalField();

				// balance retrieved successfully, now fetch the Korean number
				ThreadKoreano tk = new ThreadKoreano();
				tk.start();
			}
		}
	};
	
    Handler koreanoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String rst = (String) msg.obj;

            if (rst != null && rst.contains("ERR") == false) {
                // EMPTY is saved as an empty string, so adjKoreanoField shows the "off" layout.
                if (rst.equalsIgnoreCase("EMPTY")) {
                    acc.setKoreano(SettingMyacc.this, "");
                }
                else {
                    acc.setKoreano(SettingMyacc.this, rst);
                }
                adjKoreanoField(); // Korean phone number

	    		// No reply or an ERR reply skips this, ending the chain without the SIP fetch.
	    		ThreadMvoip tm = new ThreadMvoip(acc.getAccount(SettingMyacc.this));
	    		tm.start();
            }
            else if (dialog != null) {
                dialog.dismiss();
            }
        }
    };


}
