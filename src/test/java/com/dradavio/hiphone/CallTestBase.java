package com.dradavio.hiphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.HistoryDB;
import com.dradavio.hiphone.db.SignalingDB;
import com.dradavio.hiphone.db.VarCall;
import com.dradavio.hiphone.debug.DebugLog;
import com.dradavio.hiphone.history.HistoryLog;

import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** What the call tests share: the host, a registered account, and reading the screens and logs. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallTestBase {
	@Rule
	public Host host = new Host();
	protected MyApplication myapp;
	protected AccountDB acc = new AccountDB();

	@Before
	public void setUp() throws Exception {
		host.contacts.add("1", "홍길동", "010-1234-5678");
		myapp = (MyApplication) RuntimeEnvironment.getApplication();
	}

	// the account SettingMyacc stores for 10001001
	protected void storeAccount() {
		storeAccount(myapp, "10001001", "pw1001");
	}

	// what SettingMyacc stores for an account: its number, the SIP user named after it, the password
	public static void storeAccount(Context context, String account, String password) {
		AccountDB acc = new AccountDB();
		acc.setAccount(context, account);
		acc.setUsername(context, account);
		acc.setPassword(context, password);
		acc.setSipServer(context, "localhost");
	}

	// Main with that account, which its dialer registers
	protected Main startRegistered() {
		storeAccount();
		Main main = host.start(Main.class);
		assertTrue(host.waitFor(myapp::isLogin));
		return main;
	}

	protected void dial(String number) {
		host.type(R.id.et_destno, number);
		host.click(R.id.btn_call);
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	protected static int drawable(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	protected long session() {
		return new VarCall().getSessionId(myapp);
	}

	// the message of the dialog in front, or null
	protected static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	// newest first; null when empty
	protected ArrayList<HistoryLog> history() {
		SQLiteDatabase db = new HistoryDB.DBHelper(myapp).getReadableDatabase();
		ArrayList<HistoryLog> h = new HistoryDB().readDB(db);
		db.close();
		return h;
	}

	// "S msg" / "R msg" lines, newest first
	protected String sipLog() {
		SQLiteDatabase db = new SignalingDB.DBHelper(myapp).getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		ArrayList<DebugLog> logs = new SignalingDB().readDB(db);
		db.close();
		for (int i = 0; logs != null && i < logs.size(); i++)
			sb.append(logs.get(i).getWhat()).append(' ').append(logs.get(i).getMsg()).append('\n');
		return sb.toString();
	}
}
