/*
 * Drives incoming calls through AppService, the background service. A boot broadcast starts the
 * service and registers its VoIP engine. An incoming call opens CallIncomingService, answering
 * moves to CallRecvService, and a remote hang-up clears the call state and closes the screen.
 * Custom stop and start broadcasts end the service and bring it back. host, myapp, acc,
 * storeAccount, text, history and session come from CallTestBase.
 */
package com.dradavio.hiphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.VarCall;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import voip.engine.VoipEngine;

/** Job 7: calls that come in on the background service. */
public class BackgroundCallTest extends CallTestBase {

	/**
	 * The broadcast only queues the intent; settle lets its receivers and services run before
	 * anything is asserted.
	 */
	void broadcast(String action) {
		myapp.sendBroadcast(new Intent(action));
		host.settle();
	}

	@Test
	public void bootStartsTheServiceWhoseCallsOpenTheServiceScreensAndStopEndsIt() {
		storeAccount();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(1, host.services.size());
		assertTrue(host.services.get(0).get() instanceof AppService);
		assertTrue(acc.getBackground(myapp));
		assertTrue(AppService.sdk.isRegistered());
		// the service's engine reports to the service as before, and its SIP messages are kept here
		List<String> sip = new ArrayList<String>();
		Object service = host.services.get(0).get();
		// The proxy forwards every listener callback to the service object with the same
		// arguments, so behaviour is unchanged. For onSipMessage it also records the second
		// argument, the message text.
		AppService.sdk.setListener((VoipEngine.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VoipEngine.Listener.class }, (p, m, args) -> {
					if (m.getName().equals("onSipMessage"))
						sip.add((String) args[1]);
					return m.invoke(service, args);
				}));

		AudioManager am = (AudioManager) myapp.getSystemService(Context.AUDIO_SERVICE);
		// Music volume 5 is the value checked again after the call is answered.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		long id = AppService.sdk.incomingCall("821012345678");
		host.settle();
		CallIncomingService ring = (CallIncomingService) host.front();
		assertEquals("홍길동", text(ring.TV_callername));
		// The calling flag is already set while the call is still ringing.
		assertTrue(new VarCall().getIsCalling(myapp));
		// the screen goes off and on while it rings: the volume it saved stays
		host.stack.get(host.stack.size() - 1).pause().resume();
		host.click(R.id.btn_recv);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		CallRecvService talk = (CallRecvService) host.front();
		assertEquals("홍길동", text(talk.TV_dest));
		assertEquals("01012345678", text(talk.TV_subdest));
		assertEquals("r", history().get(0).getWhatkind());
		// waitFor polls until the talk timer reads at least one second.
		assertTrue(host.waitFor(() -> Integer.parseInt(text(talk.TV_sec)) >= 1));
		host.click(R.id.btn_keypad);
		host.click(R.id.btn_pad_star);
		host.click(R.id.btn_pad_hash);
		assertEquals("*#", text(talk.TV_number));
		// Each keypad press sends its own SIP message carrying "Signal=<key> ", so the last two
		// messages are * then # in the order pressed.
		assertTrue(sip.get(sip.size() - 2).contains("Signal=* "));
		assertTrue(sip.get(sip.size() - 1).contains("Signal=# "));
		// the far end hangs up: the call is cleared and the screen closes
		AppService.sdk.remoteHangUp(id);
		host.settle();
		assertNull(host.front());
		assertFalse(new VarCall().getIsCalling(myapp));
		// session returns -1 once no call session is left.
		assertEquals(-1, session());
		assertTrue(acc.getBackground(myapp));
		// The talk screen gives up audio focus with the same listener it registered.
		assertEquals(talk.mOnAudioFocusChangeListener, shadowOf(am).getLastAbandonedAudioFocusListener());

		// in vibrate mode the music volume is left as it is; a background mode that was off stays off
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		acc.setBackground(myapp, false);
		// "0299" matches no contact, so the ringing screen shows an empty caller name.
		AppService.sdk.incomingCall("0299");
		host.settle();
		assertEquals("", text(((CallIncomingService) host.front()).TV_callername));
		host.click(R.id.btn_reject);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(acc.getBackground(myapp));
		assertNull(host.front());
		assertFalse(new VarCall().getIsCalling(myapp));
		assertEquals(-1, session());

		// The stop broadcast removes the service and unregisters the engine. The start broadcast
		// brings back one registered instance.
		broadcast("com.dradavio.hiphone.stopservice");
		assertTrue(host.services.isEmpty());
		assertFalse(AppService.sdk.isRegistered());
		broadcast("com.dradavio.hiphone.startservice");
		assertEquals(1, host.services.size());
		assertTrue(AppService.sdk.isRegistered());
	}
}
