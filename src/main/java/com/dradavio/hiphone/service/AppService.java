package com.dradavio.hiphone.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.VarCall;
import com.dradavio.hiphone.func.Common;

import voip.engine.VoipEngine;

/**
 * The background service: it registers the stored account with its own engine and opens
 * CallIncomingService for an incoming call while the app is not in front. The call state goes to
 * the same preferences VarCall uses, where the service screens read it.
 */
public class AppService extends Service implements VoipEngine.Listener {
	public static VoipEngine sdk;
	// the open service call screens, set and cleared by the screens themselves
	public static Activity callIncomingService;
	public static Activity callRecvService;

	Common common = new Common();
	AccountDB acc = new AccountDB();
	VarCall vc = new VarCall();

	@Override
	public void onCreate() {
		super.onCreate();
		sdk = new VoipEngine();
		sdk.setListener(this);
		int rst = sdk.register(acc.getUsername(this), acc.getPassword(this), acc.getSipServer(this));
		common.log("AppService register rst=" + rst);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		sdk.unRegister();
		super.onDestroy();
	}

	@Override
	public void onRegisterSuccess() {
		common.log("AppService registered");
	}

	@Override
	public void onRegisterFailure(int code) {
		common.log("AppService register failed " + code);
	}

	@Override
	public void onIncomingCall(long sessionId, String caller) {
		vc.setSessionId(this, sessionId);
		vc.setDest(this, caller);
		vc.setIsCalling(this, true);
		vc.setIsCallConnected(this, false);
		Intent i = new Intent(this, CallIncomingService.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public void onCallAnswered(long sessionId) {
		vc.setIsCallConnected(this, true);
	}

	// a remote hang-up clears the call and closes the open call screen
	@Override
	public void onCallClosed(long sessionId, int code) {
		vc.setIsCalling(this, false);
		vc.setIsCallConnected(this, false);
		vc.setSessionId(this, -1);
		if (callRecvService != null)
			callRecvService.finish();
		else if (callIncomingService != null)
			callIncomingService.finish();
	}

	@Override
	public void onSipMessage(long sessionId, String message, boolean sent) {
		common.log("AppService " + (sent ? "S " : "R ") + message);
	}
}
