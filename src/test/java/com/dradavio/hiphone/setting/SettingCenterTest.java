/*
 * Tests SettingCenter. The rates button opens SettingRates, and the center button places a call to
 * "1330" through Calling. Before that call, an account must be stored, the app must count as
 * logged in, and the engine must start the call. If any of these fails, a dialog explains why and
 * the screen stays in front.
 */
package com.dradavio.hiphone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.dialer.Calling;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingCenterTest {
	@Rule
	public Host host = new Host();
	MyApplication myapp = (MyApplication) RuntimeEnvironment.getApplication();

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}


	@Test
	public void opensRatesAndCallsTheCenter() {
		// storeAccount saves the SIP credentials; online marks the app registered, so the call can
		// start.
		CallTestBase.storeAccount(myapp, "10001001", "pw1001");
		myapp.online();
		host.start(SettingCenter.class);
		host.click(R.id.btn_rates);
		assertEquals(SettingRates.class, host.front().getClass());
		host.front().onBackPressed();
		host.settle();
		host.click(R.id.btn_center);
		assertEquals(Calling.class, host.front().getClass());
		assertEquals("1330", myapp.getDest());
	}

	@Test
	public void centerCallNeedsAnAccountAndRegistration() {
		SettingCenter center = host.start(SettingCenter.class);
		host.click(R.id.btn_center);
		// With no account stored, the empty-card message is shown.
		assertEquals(center.getString(R.string.dialer_empty_card), message());

		CallTestBase.storeAccount(myapp, "10001001", "pw1001");
		host.click(R.id.btn_center);
		// With an account but no registration, the not-registered message is shown.
		assertEquals(center.getString(R.string.dialer_no_reg), message());

		// registered by the stored flag, but the engine is not: its code is shown
		myapp.setLogin(true);
		host.click(R.id.btn_center);
		// The message is call_fail followed by " Errcode:" and the engine's code, and no Calling
		// screen is opened.
		assertEquals(center.getString(R.string.call_fail) + " Errcode:-60002", message());
		assertFalse(host.front() instanceof Calling);
		assertTrue(host.front() == center);
	}
}
