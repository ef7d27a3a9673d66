/*
 * Tests Settings > My account. Entering an account number runs a chain of requests to the host's
 * fake server. The chain stores the account, balance, receive number and SIP credentials in
 * AccountDB, and the screen shows the balance and receive number formatted. Going back to Main
 * then logs in with those credentials. Refusals are a toast for an empty field and dialogs for an
 * unknown account, an account without SIP data, or no reply. The caller-id field and the warning
 * screen are checked as well, and dialogSays is shared with the other setting tests.
 */
package com.dradavio.hiphone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Settings > My account [04, 03, 11, 00]
@RunWith(RobolectricTestRunner.class)
public class SettingMyaccTest {
	@Rule
	public Host host = new Host();
	Context app = RuntimeEnvironment.getApplication();
	AccountDB acc = new AccountDB();

	/**
	 * Reads the text of a TextView on the front activity.
	 */
	String text(int id) {
		return ((TextView) host.front().findViewById(id)).getText().toString();
	}

	// the newest dialog is up and shows msg (the other tests use it too)
	public static boolean dialogSays(String msg) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A missing or dismissed dialog never counts. A null message becomes "null" and so never
		// equals msg.
		return d != null && d.isShowing() && msg.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	@Test
	public void accountNumberStoresItsDataAndTheAppRegistersWithIt() {
		host.start(Main.class);
		host.click(R.id.tab_setting);
		host.click(R.id.lo_account);
		host.type(R.id.et_accountno, "10001001");
		host.click(R.id.btn_accountno);
		// Polls until the SIP server is stored; the other stored fields are checked only after
		// that.
		assertTrue(host.waitFor(() -> acc.getSipServer(app).equals("localhost")));

		assertEquals("10001001", acc.getAccount(app));
		assertEquals("12500", acc.getBalance(app));
		assertEquals("827012345678", acc.getKoreano(app));
		assertEquals("10001001", acc.getUsername(app));
		assertEquals("pw1001", acc.getPassword(app));
		// The stored 12500 is shown with digit grouping and " KRW", and 827012345678 is shown as
		// 070-1234-5678.
		assertEquals("12,500 KRW", text(R.id.et_bal));
		assertEquals("070-1234-5678", text(R.id.et_recvno));

		host.front().onBackPressed();
		host.settle();
		assertTrue(host.front() instanceof Main);
		// Back in Main, the app has logged in with the stored username and password.
		assertTrue(((MyApplication) app).isLogin());
	}

	@Test
	public void emptyUnknownAndSiplessAccountsAreRefused() {
		host.start(SettingMyacc.class);
		host.click(R.id.btn_accountno);
		assertEquals(app.getString(R.string.acc_empty_card), ShadowToast.getTextOfLatestToast());

		host.type(R.id.et_accountno, "99999999");
		host.click(R.id.btn_accountno);
		assertTrue(host.waitFor(() -> dialogSays(app.getString(R.string.acc_cannot_find_cc_card))));
		// An unknown account leaves the stored account number empty.
		assertEquals("", acc.getAccount(app));

		// a known account without SIP credentials: [00] answers ERR:002
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		host.type(R.id.et_accountno, "10001004");
		host.click(R.id.btn_accountno);
		assertTrue(host.waitFor(() -> dialogSays(app.getString(R.string.acc_invalid_card))));
		// The balance is still shown, but no SIP username is stored.
		assertEquals("3,000 KRW", text(R.id.et_bal));
		assertEquals("", acc.getUsername(app));

		// no reply: the chain stops with its message
		host.server.stop();
		// The same account number is tried again, now with the server stopped.
		host.click(R.id.btn_accountno);
		assertTrue(host.waitFor(() -> dialogSays(app.getString(R.string.acc_not_response))));
	}

	@Test
	public void callerIdIsEnteredWhenThePhoneHasNoneAndTheWarningOpens() {
		host.start(SettingMyacc.class);
		host.click(R.id.btn_warn);
		assertTrue(host.front() instanceof SettingMyaccWarn);
		host.click(R.id.btn_back);
		assertTrue(host.front() instanceof SettingMyacc);

		// the phone reports no number of its own: the field and its button are offered
		assertEquals(View.VISIBLE, host.front().findViewById(R.id.btn_callerid).getVisibility());
		host.type(R.id.et_accountno, "10001002");
		host.type(R.id.et_callerid, "010-1111-2222");
		host.click(R.id.btn_callerid);
		assertTrue(host.waitFor(() -> dialogSays("Caller id 설정이 완료되었습니다.")));
		// The dashes are stripped: 010-1111-2222 becomes 01011112222, both in AccountDB and on the
		// server for 10001002.
		assertEquals("01011112222", acc.getCid(app));
		assertEquals("01011112222", host.server.getCallerId("10001002"));
	}
}
