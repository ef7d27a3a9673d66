/*
 * Tests the SettingBuyCredit form against the host's fake payment server. A toast refuses the
 * purchase when nothing is chosen, when the card number is not 16 digits, or when the CVV is not 3
 * or 4 digits. While the server reports payments as unpaid, a failure dialog appears and the
 * balance stays the same. Once paid, a success dialog appears and the balance grows by the chosen
 * amount; answering that dialog returns to Main.
 */
package com.dradavio.hiphone.setting;

import static com.dradavio.hiphone.setting.SettingMyaccTest.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// the card purchase screen, opened by an intent [02]
@RunWith(RobolectricTestRunner.class)
public class SettingBuyCreditTest {
	@Rule
	public Host host = new Host();
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Sets a spinner's position directly on the front activity, without opening its drop-down.
	 */
	void pick(int id, int position) {
		((Spinner) host.front().findViewById(id)).setSelection(position);
	}

	@Test
	public void purchaseIsCheckedThenAnsweredUnpaidUnlessPaid() {
		// Only the account number is stored; the fake server starts this account at a balance of
		// 5000.
		new AccountDB().setAccount(app, "10001002");
		Main main = host.start(Main.class);
		main.startActivity(new Intent(main, SettingBuyCredit.class));
		host.settle();
		host.click(R.id.btn_buy);
		assertEquals(1, ShadowToast.shownToastCount());	// nothing chosen

		pick(R.id.sp_amount, 2);	// USD $ 20
		pick(R.id.sp_cardkind, 1);
		pick(R.id.sp_expmonth, 3);
		pick(R.id.sp_expyear, 12);
		host.type(R.id.et_cardname, "Hong Gildong");
		host.type(R.id.et_cardno, "4111");
		host.type(R.id.et_cvv, "123");
		host.click(R.id.btn_buy);
		assertEquals(2, ShadowToast.shownToastCount());	// not 16 digits
		host.type(R.id.et_cardno, "4111111111111111");
		host.type(R.id.et_cvv, "12");
		host.click(R.id.btn_buy);
		assertEquals(3, ShadowToast.shownToastCount());	// cvv not 3 or 4 digits

		host.type(R.id.et_cvv, "123");
		host.click(R.id.btn_buy);
		assertTrue(host.waitFor(() -> dialogSays("구매 실패")));
		// The unpaid reply leaves the server balance untouched.
		assertEquals(5000, (long) host.server.getBalance("10001002"));

		host.server.setPaid(true);
		host.click(R.id.btn_buy);
		assertTrue(host.waitFor(() -> dialogSays("구매 성공ㅋ")));
		// The USD 20 choice is credited at 1000 per dollar: 5000 + 20 * 1000 = 25000.
		assertEquals(5000 + 20 * 1000, (long) host.server.getBalance("10001002"));
		// Answering yes closes the purchase screen, leaving Main in front.
		host.answerDialog(true);
		assertTrue(host.front() instanceof Main);
	}
}
