package com.dradavio.hiphone.setting;

import static com.dradavio.hiphone.setting.SettingMyaccTest.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;

import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Settings > Vouchers [06, 04, 100]
@RunWith(RobolectricTestRunner.class)
public class SettingVouchersTest {
	/**
	 * The rule starts a fresh operator server from its data file before each test and stops it
	 * after, so a voucher used in one test is unused in the next.
	 */
	@Rule
	public Host host = new Host();
	Context app = RuntimeEnvironment.getApplication();
	AccountDB acc = new AccountDB();

	@Before
	public void setUp() throws Exception {
		acc.setAccount(app, "10001002");
		acc.setBalance(app, "5000");
	}

	String text(int id) {
		return ((TextView) host.front().findViewById(id)).getText().toString();
	}

	void refill(String voucher, int message) {
		host.type(R.id.et_vouchers, voucher);
		host.click(R.id.btn_ok);
		// The request runs off the main thread, so this settles and polls for up to 10 s; the
		// voucher doubles as the assertion message, so a failing step names its code.
		assertTrue(voucher, host.waitFor(() -> dialogSays(app.getString(message))));
	}

	@Test
	public void voucherRefillsTheBalance() {
		host.start(Main.class);
		host.click(R.id.tab_setting);
		host.click(R.id.lo_buycredit);
		assertEquals("5,000 KRW", text(R.id.et_before_bal));
		refill("1111-2222-3333-4444", R.string.vou_refill_success);
		// The voucher adds 10000 won, so 5000 becomes 15000; the shown, server and local balances
		// must all agree.
		assertEquals("15,000 KRW", text(R.id.et_after_bal));
		assertEquals(15000, (long) host.server.getBalance("10001002"));
		assertEquals("15000", acc.getBalance(app));
	}

	@Test
	public void emptyUnknownUsedVoucherAndUnknownAccountEachHaveTheirMessage() {
		host.start(SettingVouchers.class);
		host.click(R.id.btn_ok);
		assertEquals(app.getString(R.string.vou_empty_voucher), ShadowToast.getTextOfLatestToast());
		// The server strips dashes and spaces, so "--" arrives empty and req=06 answers ERR:002,
		// which shows the same text as the empty-field toast.
		refill("--", R.string.vou_empty_voucher);	// ERR:002
		refill("1234", R.string.vou_invaild_voucher);	// ERR:003
		assertEquals("", text(R.id.et_vouchers));
		refill("9999888877776666", R.string.vou_alread_voucher);	// ERR:004
		acc.setAccount(app, "");
		// An empty account number is unknown to the server, so req=06 answers ERR:001 before the
		// voucher is looked at.
		refill("2222333344445555", R.string.vou_invaild_card);	// ERR:001
		// None of the refills above succeeded, so the server balance is still the starting 5000.
		assertEquals(5000, (long) host.server.getBalance("10001002"));
		host.server.stop();	// no reply
		refill("1111-2222-3333-4444", R.string.acc_not_response);
	}

	@Test
	public void lteVoucherNeedsTheImeiItIsFor() {
		host.start(SettingVouchers.class);
		host.click(R.id.btn_lteok);
		assertTrue(dialogSays("Please input LTE EGG imei."));
		host.type(R.id.et_imei, "356938035643800");
		host.click(R.id.btn_lteok);
		assertTrue(dialogSays(app.getString(R.string.vou_empty_voucher)));

		host.type(R.id.et_ltevoucher, "5500660077008800");
		host.click(R.id.btn_lteok);
		// The IMEI is 15 digits but not the one this voucher is tied to; the server answers
		// ERR:001, the same code as a malformed IMEI.
		assertTrue(host.waitFor(() -> dialogSays(app.getString(R.string.vou_lte_invalid_imei))));
		host.type(R.id.et_imei, "356938035643809");
		host.click(R.id.btn_lteok);
		assertTrue(host.waitFor(() -> dialogSays(app.getString(R.string.vou_lte_refill_success))));
		assertTrue(host.server.isVoucherUsed("5500660077008800"));
		host.server.stop();	// no reply
		host.click(R.id.btn_lteok);
		assertTrue(host.waitFor(() -> dialogSays(app.getString(R.string.acc_not_response))));
	}
}
