/*
 * Dials *101 from Main and checks the SipPeers screen. With no stored account it only shows a
 * warning dialog. With an account, the IP, port, connection and codec fields fill from a reply
 * that arrives after the screen opens, and refresh and mail work. A username with no peer leaves
 * the fields empty.
 */
package com.dradavio.hiphone.debug;

import static com.dradavio.hiphone.setting.SettingMyaccTest.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// *101 in the dialer: the SIP peer [05]
@RunWith(RobolectricTestRunner.class)
public class SipPeersTest {
	@Rule
	public Host host = new Host();
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads a text field of whichever screen is in front.
	 */
	String text(int id) {
		return ((TextView) host.front().findViewById(id)).getText().toString();
	}

	@Test
	public void star101NeedsAnAccountThenShowsItsPeer() {
		host.start(Main.class);
		host.type(R.id.et_destno, "*101");
		host.click(R.id.btn_call);
		// dialogSays comes from SettingMyaccTest; the warning appears and the dialer stays in
		// front.
		assertTrue(dialogSays(app.getString(R.string.acc_empty_card)));
		assertTrue(host.front() instanceof Main);

		AccountDB acc = new AccountDB();
		// Only the account and username are set, with no password or server, and that is enough to
		// open the screen.
		acc.setAccount(app, "10001001");
		acc.setUsername(app, "10001001");
		host.click(R.id.btn_call);
		assertTrue(host.front() instanceof SipPeers);
		// waitFor polls because the peer reply comes in after the screen has opened.
		assertTrue(host.waitFor(() -> text(R.id.et_ip).equals("127.0.0.1")));
		assertEquals("5060", text(R.id.et_port));
		assertEquals("OK(12ms)", text(R.id.et_connection));
		assertEquals("(ulaw|alaw|gsm)", text(R.id.et_codec));

		// Blanking the IP before refresh shows that the field is filled again by a new query.
		host.type(R.id.et_ip, "");
		host.click(R.id.btn_refresh);
		assertTrue(host.waitFor(() -> text(R.id.et_ip).equals("127.0.0.1")));

		host.click(R.id.btn_mail);
		Intent mail = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[IP addr:127.0.0.1]\n[Port:5060]"));
	}

	@Test
	public void aReplyWithoutAPeerLeavesTheFields() throws InterruptedException {
		new AccountDB().setUsername(app, "99999999");
		SipPeers s = host.start(SipPeers.class);
		// The progress dialog closes once the reply arrives; the sleep and settle give any late
		// update time to land before the empty IP is checked.
		assertTrue(host.waitFor(() -> !s.dialog.isShowing()));
		Thread.sleep(200);
		host.settle();
		assertEquals(s, host.front());
		assertEquals("", text(R.id.et_ip));
	}
}
