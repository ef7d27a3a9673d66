/*
 * Wraps the VoIP engine for the app's screens and receives the engine's callbacks. Outgoing calls
 * start in call and incoming ones in onIncomingCall; both store the session id in VarCall, and the
 * answer, reject, hang-up, DTMF and recording methods read it back from there. The activity that
 * Main or a call screen registers decides what onCallClosed finishes. Engine failures are written
 * to the app debug table, and each SIP message goes to the signaling table, each with a GMT+09:00
 * timestamp.
 */
package com.dradavio.hiphone;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds;

import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.AppDebugDB;
import com.dradavio.hiphone.db.SignalingDB;
import com.dradavio.hiphone.db.VarCall;
import com.dradavio.hiphone.dialer.CallIncoming;
import com.dradavio.hiphone.dialer.CallRecv;
import com.dradavio.hiphone.dialer.Calling;
import com.dradavio.hiphone.func.Common;

import java.util.HashMap;
import java.util.Locale;

import voip.engine.VoipEngine;

/**
 * Holds the VoIP engine for the screens in front: registration, calls in and out, and the call
 * state, which lives in VarCall's preferences. Every SIP message goes to SignalingDB and every
 * engine error to AppDebugDB.
 */
public class MyApplication extends Application implements VoipEngine.Listener {
	public final VoipEngine engine = new VoipEngine();
	public Activity callingActivity;

	Common common = new Common();
	AccountDB acc = new AccountDB();
	VarCall vc = new VarCall();
	Activity activity;
	ProgressDialog dialog;
	String callername = "";
	int tabPosition = 0;
	// contact numbers (without dashes) to names
	HashMap<String, String> contacts = new HashMap<String, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Register, call and SIP events arrive through this listener.
		engine.setListener(this);
		// the language that SettingLang stored
		String language = getSharedPreferences("optional", MODE_PRIVATE).getString("language", "");
		// An empty stored language leaves the system locale in place.
		if (!language.equals("")) {
			Configuration config = new Configuration();
			config.locale = new Locale(language);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public boolean isLogin() {
		return acc.getLogin(this);
	}

	public void setLogin(boolean login) {
		acc.setLogin(this, login);
	}

	// registers with the account that SettingMyacc stored
	public void online() {
		// Only the start result is logged here; the login flag is set later, in onRegisterSuccess
		// or onRegisterFailure.
		int rst = engine.register(acc.getUsername(this), acc.getPassword(this), acc.getSipServer(this));
		common.log("online() rst=" + rst);
	}

	public void offline() {
		engine.unRegister();
		setLogin(false);
	}

	/**
	 * Dials dest and opens Calling. A failure returns the engine's negative code with the progress
	 * dialog still up: the callers dismiss it. A retry replaces the dialog of the failed call.
	 */
	public long call(String dest) {
		dismissDialog();
		// Before any activity is registered, the call runs without a dialog.
		if (activity != null)
			dialog = ProgressDialog.show(activity, "", getString(R.string.loading));
		long sessionId = engine.call(dest);
		// A result of zero or below is a failed call: the error is logged with the number, and the
		// call state is left unchanged.
		if (sessionId <= 0) {
			writeAppLog("call", "" + sessionId, dest);
			return sessionId;
		}
		// The session id is stored so that receiveCall, hangupCall, sendDTMF and stopRecording can
		// reach this call later.
		vc.setSessionId(this, sessionId);
		// Looks up a name for the dialled number; for example, "821012345678" is looked up as
		// "01012345678".
		setCallername(contactName(dest));
		setIsCallConnected(false);
		setCallRejected(false);
		// Calling is opened before the dialog is dismissed, so the dialog stays up until the new
		// screen has been started.
		startScreen(Calling.class);
		dismissDialog();
		return sessionId;
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Cleared so that the next call or dismiss does not act on an old dialog.
		dialog = null;
	}

	public int receiveCall() {
		int rst = engine.answerCall(vc.getSessionId(this), false);
		if (rst < 0)
			writeAppLog("receiveCall", "" + rst, getDest());
		return rst;
	}

	public void rejectCall() {
		// 486 is the SIP Busy Here response. The call flags below are cleared even when the reject
		// fails.
		int rst = engine.rejectCall(vc.getSessionId(this), 486);
		if (rst < 0)
			writeAppLog("rejectCall", "" + rst, getDest());
		setIsCalling(false);
		// A session id of -1 means that no call is current.
		resetSessionId();
	}

	public void hangupCall() {
		int rst = engine.hangUp(vc.getSessionId(this));
		if (rst < 0)
			writeAppLog("hangupCall", "" + rst, getDest());
	}

	// "*" is sent as 10 and "#" as 11
	public void sendDTMF(String key) {
		// For example, "5" is sent as 5 and "#" as 11; a key that is not a number makes parseInt
		// throw NumberFormatException.
		int code = key.equals("*") ? 10 : key.equals("#") ? 11 : Integer.parseInt(key);
		int rst = engine.sendDtmf(vc.getSessionId(this), 0, code, 160, true);
		if (rst < 0)
			writeAppLog("sendDTMF", "" + rst, key);
	}

	public void setSpeaker(boolean on) {
		engine.setLoudspeakerStatus(on);
	}

	public void stopRecording() {
		engine.stopRecord(vc.getSessionId(this));
	}

	public void resetSessionId() {
		vc.setSessionId(this, -1);
	}

	public boolean getIsCalling() {
		return vc.getIsCalling(this);
	}

	public void setIsCalling(boolean calling) {
		vc.setIsCalling(this, calling);
	}

	public boolean getIsCallConnected() {
		return vc.getIsCallConnected(this);
	}

	public void setIsCallConnected(boolean connected) {
		vc.setIsCallConnected(this, connected);
	}

	public boolean isCallRejected() {
		return vc.getIsCallReject(this);
	}

	public void setCallRejected(boolean rejected) {
		vc.setIsCallReject(this, rejected);
	}

	public String getDest() {
		return vc.getDest(this);
	}

	public void setDest(String dest) {
		vc.setDest(this, dest);
	}

	public String getCallername() {
		return callername;
	}

	public void setCallername(String callername) {
		this.callername = callername;
	}

	public int getTabPosition() {
		return tabPosition;
	}

	public void setTabPosition(int tabPosition) {
		this.tabPosition = tabPosition;
	}

	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns "" when the package cannot be found.
			return "";
		}
	}

	// loads the phone's contacts, used to name an incoming caller
	public void getContactList() {
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor c = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,
				new String[] { CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Numbers are stored without dashes, so "010-1234-5678" becomes the key
				// "01012345678"; rows with no number are skipped.
				if (c.getString(1) != null)
					map.put(c.getString(1).replaceAll("-", ""), c.getString(0));
			}
			c.close();
		}
		// The map is replaced only once it is complete, so lookups made during the load still see
		// the previous list.
		contacts = map;
	}

	// the contact's name for a number, 82 read as a leading 0; "" when none
	String contactName(String number) {
		// Only a leading "82" is rewritten; any other number, including one that starts with "0",
		// is looked up as it is.
		String name = contacts.get(number.startsWith("82") ? "0" + number.substring(2) : number);
		return name == null ? "" : name;
	}

	void startScreen(Class<?> screen) {
		Intent i = new Intent(this, screen);
		// A new task is needed because the activity is started from the application context, not
		// from an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	void writeAppLog(String func, String msg, String msg2) {
		AppDebugDB aDB = new AppDebugDB();
		AppDebugDB.DBHelper dHelper = new AppDebugDB.DBHelper(this);
		SQLiteDatabase db = dHelper.getWritableDatabase();
		aDB.writeDB(db, "MyApplication", func, msg, msg2, common.getDate("GMT+09:00"));
		dHelper.close();
		// Each entry opens and closes its own database connection.
		db.close();
	}

	// ---- engine events ----

	@Override
	public void onRegisterSuccess() {
		setLogin(true);
	}

	@Override
	public void onRegisterFailure(int code) {
		setLogin(false);
		writeAppLog("online", "" + code, acc.getUsername(this));
	}

	@Override
	public void onIncomingCall(long sessionId, String caller) {
		// The incoming session replaces any stored id; from here on, receiveCall and rejectCall
		// act on it.
		vc.setSessionId(this, sessionId);
		setDest(caller);
		setCallername(contactName(caller));
		setIsCallConnected(false);
		startScreen(CallIncoming.class);
	}

	@Override
	public void onCallAnswered(long sessionId) {
		setIsCallConnected(true);
	}

	// Calling ends itself on the rejected flag; CallRecv, and CallIncoming when the caller gives up,
	// are finished here
	@Override
	public void onCallClosed(long sessionId, int code) {
		if (activity instanceof CallRecv)
			activity.finish();
		else if (activity instanceof CallIncoming) {
			// The same cleanup as rejectCall: the calling flag is cleared and the session id is
			// reset before the screen closes.
			setIsCalling(false);
			resetSessionId();
			activity.finish();
		} else
			setCallRejected(true);
	}

	@Override
	public void onSipMessage(long sessionId, String message, boolean sent) {
		SignalingDB sDB = new SignalingDB();
		SignalingDB.DBHelper dHelper = new SignalingDB.DBHelper(this);
		SQLiteDatabase db = dHelper.getWritableDatabase();
		// Stores the session id as text and marks the direction "S" for sent or "R" for received.
		sDB.writeDB(db, "" + sessionId, message, common.getDate("GMT+09:00"), sent ? "S" : "R");
		dHelper.close();
		db.close();
	}
}
