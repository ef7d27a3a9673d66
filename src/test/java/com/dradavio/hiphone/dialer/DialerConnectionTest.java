/*
 * Runs Main against the host's server and checks the latency the dialer shows and the
 * re-registration that follows a failed check. start() stores an account before Main opens,
 * latency() reads the value on screen, and unregisters() counts signaling-log messages that carry
 * Expires: 0. Both tests end with the login flag still on, so a failed check re-registers rather
 * than logging out.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.SignalingDB;
import com.dradavio.hiphone.debug.DebugLog;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

// the dialer's periodic connection check [05]
@RunWith(RobolectricTestRunner.class)
public class DialerConnectionTest {
	@Rule
	public Host host = new Host();
	Context app = RuntimeEnvironment.getApplication();

	Main start(String account, String password) {
		CallTestBase.storeAccount(app, account, password);
		return host.start(Main.class);
	}

	String latency() {
		return ((TextView) host.front().findViewById(R.id.tv_conn_ms)).getText().toString();
	}

	// unregistrations (offline() while registered) in the signaling log
	int unregisters() {
		SQLiteDatabase db = new SignalingDB.DBHelper(app).getReadableDatabase();
		ArrayList<DebugLog> logs = new SignalingDB().readDB(db);
		db.close();
		int n = 0;
		// A null log counts as no unregistrations.
		for (int i = 0; logs != null && i < logs.size(); i++)
			if (logs.get(i).getMsg().contains("Expires: 0"))
				n++;
		return n;
	}

	@Test
	public void registeredPeerShowsItsLatencyThenUnknownWhenTheServerStopsAnswering() {
		start("10001001", "pw1001");
		// Account 10001001 gets an answer, shown as 12ms, and nothing has been unregistered yet.
		assertTrue(host.waitFor(() -> latency().equals("12ms")));
		assertTrue(((MyApplication) app).isLogin());
		assertEquals(0, unregisters());

		// no reply: tapping the latency checks again on the next tick; UNKNOWN and re-registration
		host.server.stop();
		host.click(R.id.tv_conn_ms);
		assertTrue(host.waitFor(() -> latency().equals("UNKNOWN") && unregisters() == 1));
		assertTrue(((MyApplication) app).isLogin());
	}

	@Test
	public void badPeerStatusShowsUnknownAndReRegisters() {
		start("10001003", "pw1003");	// its peer is UNREACHABLE
		// The test waits for the unregistration first, so the UNKNOWN read afterwards is the
		// settled value.
		assertTrue(host.waitFor(() -> unregisters() == 1));
		assertEquals("UNKNOWN", latency());
		assertTrue(((MyApplication) app).isLogin());
	}
}
