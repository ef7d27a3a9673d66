/*
 * Places calls from Main's dialer against the test engine and checks the Calling screen and the
 * guards on the call button. The first test follows one call from INVITE through the answer, DTMF,
 * the speaker and Bluetooth toggles, to a remote hang-up. The second walks through the refusals
 * one after another: no account, an account that cannot register, and the login flag without a
 * registration. The last two tests cover recalling the last number, and ending a call locally or
 * by remote rejection.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: a call placed from the dialer, and the Calling screen. */
public class OutgoingCallTest extends CallTestBase {
	@Test
	public void callButtonOpensCallingWhichCountsSendsDtmfTogglesAndEndsOnHangUp() {
		startRegistered();
		dial("010-1234-5678");

		Calling c = (Calling) host.front();
		assertEquals("홍길동", text(c.TV_dest));
		assertEquals("01012345678", text(c.TV_subdest));
		// The screen shows the local form, while the engine is given the international one, with
		// 82 in place of the leading 0.
		assertEquals("821012345678", myapp.getDest());
		assertEquals("s", history().get(0).getWhatkind());
		assertEquals("01012345678", history().get(0).getPhone());
		// The sent INVITE is addressed with that international number.
		assertTrue(sipLog().contains("S INVITE sip:821012345678@localhost"));

		// the clock stands until the far end answers, then counts
		assertEquals("00", text(c.TV_sec));
		// Until this answer the seconds stay at 00; after it they count and the connecting layout
		// is hidden.
		myapp.engine.remoteAnswer(session());
		assertTrue(host.waitFor(() -> Integer.parseInt(text(c.TV_sec)) >= 2));
		assertEquals(View.GONE, c.LL_connecting.getVisibility());

		host.click(R.id.btn_keypad);
		host.click(R.id.btn_pad_star);
		host.click(R.id.btn_pad_hash);
		host.click(R.id.btn_pad_7);
		assertEquals("*#7", text(c.TV_number));
		String log = sipLog();
		// The log lists the newest entry first, so the last key sent, 7, comes before #, and #
		// before *.
		assertTrue(log, log.indexOf("Signal=7") < log.indexOf("Signal=#") && log.indexOf("Signal=#") < log.indexOf("Signal=*"));

		host.click(R.id.btn_speaker);
		assertTrue(myapp.engine.getLoudspeakerStatus());
		assertEquals(R.drawable.calling_speaker_on, drawable(c.BTN_speaker));
		host.click(R.id.btn_speaker);
		assertFalse(myapp.engine.getLoudspeakerStatus());
		assertEquals(R.drawable.calling_speaker, drawable(c.BTN_speaker));

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		assertEquals(R.drawable.calling_headset, drawable(c.BTN_headset));
		// The headset button switches the default Bluetooth adapter on and off along with its
		// icon.
		host.click(R.id.btn_headset);
		assertTrue(bt.isEnabled());
		assertEquals(R.drawable.calling_headset_on, drawable(c.BTN_headset));
		host.click(R.id.btn_headset);
		assertFalse(bt.isEnabled());
		assertEquals(R.drawable.calling_headset, drawable(c.BTN_headset));

		myapp.engine.remoteHangUp(session());
		assertTrue(host.waitFor(() -> host.front() instanceof Main));
	}

	@Test
	public void callButtonChecksAccountAndRegistrationAndRetriesOnceWhenNotRegistered() {
		host.start(Main.class);
		dial("0299");
		// With no account stored, the call button shows the empty-card message.
		assertEquals(myapp.getString(R.string.dialer_empty_card), message());
		host.answerDialog(true);

		// 10001004 has no SIP credentials, so it never registers
		acc.setAccount(myapp, "10001004");
		dial("0299");
		assertEquals(myapp.getString(R.string.dialer_no_reg), message());
		host.answerDialog(true);

		// the login flag is on but the engine is not registered: -60002, one re-registration that
		// fails, one retry, the code shown; the button stays usable
		myapp.setLogin(true);
		dial("0299");
		// The failure message carries the engine's code after Errcode:, and nothing is written to
		// history.
		assertEquals(myapp.getString(R.string.call_fail) + " Errcode:-60002", message());
		host.answerDialog(true);
		assertNull(history());
		assertFalse(myapp.getIsCalling());

		// a registration that was only lost is renewed and the retry goes through
		acc.setUsername(myapp, "10001004");
		acc.setPassword(myapp, "pw");
		acc.setSipServer(myapp, "localhost");
		myapp.online();
		// With SIP credentials set and online() called the engine registers, and unRegister() then
		// leaves a lost registration for the retry to renew.
		myapp.engine.unRegister();
		dial("0299");
		assertTrue(host.front() instanceof Calling);
		assertEquals("0299", history().get(0).getPhone());
		// The retry goes through once: there is one history entry and no progress dialog still
		// showing.
		assertEquals(1, history().size());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse("a progress dialog is left up", d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void emptyNumberRecallsTheLastNumberAndTheButtonStaysUsable() {
		startRegistered();
		// no history: nothing is dialled, and the button is not left blocked
		dial("");
		assertFalse(myapp.getIsCalling());
		// The saved number is in international form, and an empty dial shows it back in local form
		// without placing a call.
		new Common().saveAtHistory(myapp, "r", "821055550000");

		dial("");
		assertEquals("01055550000", text(host.front().findViewById(R.id.et_destno)));
		assertFalse(myapp.getIsCalling());
		host.click(R.id.btn_pad_hash);
		// The # key then places the call to the recalled number.
		assertTrue(host.front() instanceof Calling);
		assertEquals("821055550000", myapp.getDest());
	}

	@Test
	public void callingEndsOnItsEndButtonAndOnARemoteRejection() {
		startRegistered();
		dial("0299");
		Calling c = (Calling) host.front();
		long first = session();
		host.click(R.id.btn_call_end);
		// The end layout shows at once and BYE is the newest log entry, before the screen returns
		// to Main.
		assertEquals(View.VISIBLE, c.LL_end.getVisibility());
		assertTrue(sipLog().startsWith("S BYE"));
		assertTrue(host.waitFor(() -> host.front() instanceof Main));
		assertFalse(myapp.getIsCalling());

		dial("0299");
		// A new call gets a larger session id than the one just ended.
		assertTrue(session() > first);
		myapp.engine.remoteReject(session(), 486);
		assertTrue(host.waitFor(() -> host.front() instanceof Main));
		assertTrue(sipLog().contains("R SIP/2.0 486 Busy Here"));
		// A received 486 returns to Main with the rejected flag already cleared.
		assertFalse(myapp.isCallRejected());
		assertFalse(myapp.getIsCalling());
	}
}
