/*
 * Dials the star codes from Main and checks which screen each code opens or which question it
 * asks. It also checks what a yes or a no does to the login, the registration and the stored
 * account. screenOf() returns the class in front after the dial, backs out of any screen other
 * than Main, and asserts that the call button was not left marked as calling.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.debug.AppDebug;
import com.dradavio.hiphone.debug.DebugSignal;
import com.dradavio.hiphone.debug.PhoneInfo;
import com.dradavio.hiphone.debug.SipPeers;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: the service codes typed in the dialer. */
public class ServiceCodeTest extends CallTestBase {

	// the code's screen, closed again with its back button
	Class<?> screenOf(String code) {
		dial(code);
		Class<?> screen = host.front().getClass();
		if (screen != Main.class)
			host.click(R.id.btn_back);
		assertTrue(host.front() instanceof Main);
		assertFalse(myapp.getIsCalling());
		return screen;
	}

	@Test
	public void codesOpenTheDebugScreensAndAskBeforeTheirActions() {
		host.start(Main.class);
		assertEquals(PhoneInfo.class, screenOf("*100"));
		// Without an account, *101 stays on Main and shows the empty-card message instead.
		assertEquals(Main.class, screenOf("*101"));
		assertEquals(myapp.getString(R.string.acc_empty_card), message());
		host.answerDialog(true);
		assertEquals(DebugSignal.class, screenOf("*102"));
		assertEquals(AppDebug.class, screenOf("*103"));

		storeAccount();
		myapp.online();
		// With an account online, *101 opens SipPeers.
		assertEquals(SipPeers.class, screenOf("*101"));

		dial("*105");
		assertEquals("Offline?", message());
		host.answerDialog(true);
		// Yes to Offline? clears the login flag and also unregisters.
		assertFalse(myapp.isLogin());
		assertFalse(myapp.engine.isRegistered());

		dial("*104");
		assertEquals("Online?", message());
		host.answerDialog(false);
		// No to Online? leaves the app logged out.
		assertFalse(myapp.isLogin());
		dial("*104");
		host.answerDialog(true);
		assertTrue(myapp.isLogin());
		// back on the question leaves the call button usable
		dial("*105");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertFalse(myapp.getIsCalling());

		// registered and with an account, *106 asks and dials nothing
		dial("*106");
		assertEquals("Restore?", message());
		host.answerDialog(true);
		assertTrue(host.front() instanceof Main);
		assertNull(history());
		assertFalse(myapp.getIsCalling());
		// Yes to Restore? stays on Main, dials nothing and leaves the app logged out.
		assertFalse(myapp.isLogin());

		dial("*108");
		assertEquals(myapp.getString(R.string.dialer_delete_all), message());
		host.answerDialog(false);
		assertEquals("10001001", acc.getAccount(myapp));
		dial("*108");
		host.answerDialog(true);
		// Yes to the delete question empties the account and every SIP field, which the earlier no
		// had kept.
		assertEquals("", acc.getAccount(myapp));
		assertEquals("", acc.getUsername(myapp) + acc.getPassword(myapp) + acc.getSipServer(myapp));
		assertFalse(myapp.getIsCalling());
	}
}
