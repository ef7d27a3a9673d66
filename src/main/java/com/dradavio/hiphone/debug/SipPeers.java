/*
 * Shows a read-only debug screen of the account's SIP peer state. The username comes from
 * AccountDB, while address, port, connection status and codecs come from a server reply. That
 * reply is fetched on a worker thread each time the screen resumes or refresh is tapped, and
 * passed through peerHandler, which parses it into the fields. The mail button packs whatever the
 * fields show into an email sent through a chooser.
 */
package com.dradavio.hiphone.debug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;

public class SipPeers extends Activity implements View.OnClickListener {
	Common common;
	AccountDB acc;
	
	Button	    		BTN_back, BTN_email, BTN_refresh;
	EditText    		ET_account, ET_ip, ET_port, ET_connection, ET_codec;
	/**
	 * Progress dialog of the latest peer request; getPeerInfo dismisses the previous one first, so
	 * a refresh replaces it rather than stacking another.
	 */
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sip_peers);

		initClass();
		setLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on creation, so coming back from the email chooser also
		// reloads the peer data.
		this.getPeerInfo();
	}
	
	public void initClass() {
		common = new Common();
		acc = new AccountDB();
	}
	
	public void setLayout() {
		BTN_back = (Button) findViewById( R.id.btn_back);
	    BTN_back.setOnClickListener(this);
		
		BTN_email = (Button) findViewById( R.id.btn_mail);
	    BTN_email.setOnClickListener(this);
	    
	    BTN_refresh = (Button) findViewById( R.id.btn_refresh);
	    BTN_refresh.setOnClickListener(this);
	    
	    ET_account = (EditText)findViewById(R.id.et_account);
	    // The fields are display only. Only the account is filled here; the others wait for a peer
	    // reply.
	    ET_account.setFocusable(false);
	    ET_account.setText(acc.getUsername(this));
	    ET_ip = (EditText)findViewById(R.id.et_ip);
	    ET_ip.setFocusable(false);
	    ET_port = (EditText)findViewById(R.id.et_port);
	    ET_port.setFocusable(false);
	    ET_connection = (EditText)findViewById(R.id.et_connection);
	    ET_connection.setFocusable(false);
	    ET_codec = (EditText)findViewById(R.id.et_codec);
	    ET_codec.setFocusable(false);
	    
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_mail:
				this.sendEmail();
				break;
			case R.id.btn_refresh:
				this.getPeerInfo();
				break;
			default:
				break;
		}
	}
	
	public void sendEmail() {
		String	content = "";
		
		// The body uses the fields' current text, so fields no reply has filled yet go out empty,
		// each as one bracketed line such as "[Port:" + port + "]".
		content +=	"[Username:" + ET_account.getText().toString() + "]\n";
		content +=	"[IP addr:" + ET_ip.getText().toString() + "]\n";
		content +=	"[Port:" + ET_port.getText().toString() + "]\n";
		content +=	"[Connection:" + ET_connection.getText().toString() + "]\n";
		content +=	"[codec:" + ET_codec.getText().toString() + "]";
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "debug1@mail.example", "debug2@mail.example" });
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[mVoip-Debug] " + acc.getAccount(this) + " Sip Peers information");
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
	    // The message/rfc822 type makes the chooser list apps that handle that MIME type,
	    // typically mail clients.
	    emailIntent.setType("message/rfc822");
	      
	    startActivity(Intent.createChooser(emailIntent, "Email"));
	}
	
	public void getPeerInfo() {
		if (dialog != null) dialog.dismiss();
		dialog = ProgressDialog.show(SipPeers.this, "", getString(R.string.loading));
		// Back cancels the dialog but touching outside does not; cancelling only hides it, and the
		// thread still runs and delivers its reply to peerHandler.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		ThreadPeer peerThread = new ThreadPeer();
		peerThread.start();
	}
	
	/**
	 * Keeps the blocking Common.getURL request off the UI thread; each refresh starts a new
	 * instance, so overlapping requests can each deliver a reply.
	 */
	public class ThreadPeer extends Thread {
		@Override
		public void run() {
			Common 		common = new Common();
			
			String 		baseUrl = common.getBasedURL(SipPeers.this);
			String 		req = "05";
			String		accountno = acc.getUsername(SipPeers.this);
			// Parameters are appended straight to the base URL: base "B" and user "U" give
			// "Breq=05&accountno=U", so any separator must already end the base.
			String 		finalUrl = baseUrl+"req="+req+"&accountno="+accountno;
			String 		reply = common.getURL(finalUrl);
			
	        // Dismissed before the hand-off, so the dialog closes even when the reply is null and
	        // the handler returns early.
	        if (dialog != null)	dialog.dismiss();
	        
	        Message msg = new Message();
        	msg.obj = reply;
        	// The reply is passed to peerHandler so that the views are updated on the thread that
        	// created the handler, not on this worker thread.
        	peerHandler.sendMessage(msg);
		}
	}
	
	/**
	 * A field initializer runs while the activity is constructed on the main thread, so the
	 * handler binds to the main looper and handleMessage runs there.
	 */
	Handler peerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String 		reply = (String)msg.obj;
			// No reply: every field keeps its previous text.
			if (reply == null) return;
			
			// Extract address, connection status and codecs from the peer dump
			reply = reply.replaceAll(" ", "");
			// A reply without the address marker is no peer dump, and the fields keep their
			// text too. The status and codec markers come after it in every dump.
			String []  sRet = reply.split("Addr->IP:");
			if (sRet.length < 2) return;
			// With spaces stripped, "Addr->IP:H:PDefaddr" yields "H:P", the text between the two
			// markers.
			String []  sRet2 = sRet[1].split("Defaddr");
			// A peer with no address reports "(null)"; then status and codecs are left unchanged
			// too.
			if(!sRet2[0].equalsIgnoreCase("(null)")) {
				// Splitting at the colon puts the host in [0] and the port in [1].
				String []  ipPort = sRet2[0].split(":");
				ET_ip.setText(ipPort[0]);
				ET_port.setText(ipPort[1]);
				
				// Markers are matched in their space-free form because spaces were removed above;
				// status is the text up to "Useragent", codecs the text up to "CodecOrder".
				sRet = reply.split("NoStatus:");
				sRet2 = sRet[1].split("Useragent");
				ET_connection.setText(sRet2[0]);
				
				sRet = reply.split("Codecs:");
				sRet2 = sRet[1].split("CodecOrder");
				ET_codec.setText(sRet2[0]);
				
			}
        	
			
	   }
	};
}
