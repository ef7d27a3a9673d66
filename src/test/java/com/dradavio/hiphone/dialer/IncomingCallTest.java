/*
 * Plays incoming calls through the test engine while Main is in front. The first test records
 * every MediaPlayer created, so it can count the ringtones. It checks that answering releases the
 * single bell, restores the music volume and keeps the saved background flag. It then uses
 * CallRecv's clock, keypad, speaker, headset and end button. The second test covers vibration and
 * rejection, an answer after the registration was lost, and a caller who hangs up before the
 * answer.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 6: a call that comes in while the app is in front. */
public class IncomingCallTest extends CallTestBase {

	@Test
	public void incomingCallRingsAndAnswerOpensCallRecvWhichCountsSendsDtmfAndEnds() {
		startRegistered();
		List<MediaPlayer> bells = new ArrayList<MediaPlayer>();
		// The listener catches each player the app creates, so a ringtone created twice would show
		// up as a second entry.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> bells.add(player));
		AudioManager am = (AudioManager) myapp.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Set before the call so the test can see that the call leaves it unchanged.
		acc.setBackground(myapp, true);

		myapp.engine.incomingCall("821012345678");
		host.settle();
		CallIncoming ci = (CallIncoming) host.front();
		assertEquals("홍길동", text(ci.TV_callername));
		// The ringing screen shows the number as received, with its 82 prefix.
		assertEquals("821012345678", text(ci.TV_dest));
		assertTrue(myapp.getIsCalling());
		assertEquals(1, bells.size());
		assertTrue(bells.get(0).isPlaying());
		assertTrue(bells.get(0).isLooping());
		// the screen goes off and on while it rings: one bell, and what it saved stays
		host.stack.get(host.stack.size() - 1).pause().resume();
		assertEquals(1, bells.size());

		host.click(R.id.btn_recv);
		CallRecv cr = (CallRecv) host.front();
		// Answering releases the player into the END state and puts the music volume back at 5.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(bells.get(0)).getState());
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(acc.getBackground(myapp));
		assertEquals("홍길동", text(cr.TV_dest));
		// CallRecv shows the contact name as the destination with the local 0 form below it, and
		// history records the call as kind r with that local number.
		assertEquals("01012345678", text(cr.TV_subdest));
		assertEquals("r", history().get(0).getWhatkind());
		assertEquals("01012345678", history().get(0).getPhone());
		assertTrue(host.waitFor(() -> Integer.parseInt(text(cr.TV_sec)) >= 2));

		host.click(R.id.btn_keypad);
		host.click(R.id.btn_pad_0);
		host.click(R.id.btn_pad_star);
		assertEquals("0*", text(cr.TV_number));
		// The SIP log lists the newest entry first, so its head is the INFO for the last key
		// pressed, *.
		assertTrue(sipLog().startsWith("S INFO sip:localhost SIP/2.0 Signal=*"));
		host.click(R.id.btn_speaker);
		assertTrue(myapp.engine.getLoudspeakerStatus());
		assertEquals(R.drawable.calling_speaker_on, drawable(cr.BTN_speaker));
		host.click(R.id.btn_headset);
		assertEquals(R.drawable.calling_headset_on, drawable(cr.BTN_headset));

		host.click(R.id.btn_call_end);
		assertTrue(host.front() instanceof Main);
		assertTrue(sipLog().startsWith("S BYE"));
	}

	@Test
	public void rejectVibrationWeakSignalAndACallerWhoGivesUp() {
		startRegistered();
		AudioManager am = (AudioManager) myapp.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Vibrator vibrator = (Vibrator) myapp.getSystemService(Context.VIBRATOR_SERVICE);

		// vibration instead of the bell; reject sends 486 and clears the call
		myapp.engine.incomingCall("0299");
		host.settle();
		assertTrue(shadowOf(vibrator).isVibrating());
		// In vibrate mode no player is kept for the bell.
		assertNull(((CallIncoming) host.front()).sound);
		host.click(R.id.btn_reject);
		assertTrue(host.front() instanceof Main);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Rejecting stops the vibration and sends 486 Busy Here, and the session goes back to -1.
		assertTrue(sipLog().startsWith("S SIP/2.0 486 Busy Here"));
		assertFalse(myapp.getIsCalling());
		assertEquals(-1, session());

		// the registration is lost while it rings: the answer gives -60002, the weak-signal
		// message, the call is cleared and the app registers again
		myapp.engine.incomingCall("0299");
		host.settle();
		myapp.engine.unRegister();
		// The answer comes after the unregistration, so it is the answer itself that finds the
		// engine unregistered.
		host.click(R.id.btn_recv);
		assertEquals("수신 신호가 약합니다. 잠시 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
		assertTrue(host.front() instanceof Main);
		assertFalse(myapp.getIsCalling());
		assertEquals(-1, session());
		assertTrue(myapp.engine.isRegistered());
		// The failed answer writes no history entry.
		assertNull(history());

		// the caller hangs up before the answer
		long id = myapp.engine.incomingCall("0299");
		host.settle();
		myapp.engine.remoteHangUp(id);
		host.settle();
		assertTrue(host.front() instanceof Main);
		assertFalse(myapp.getIsCalling());
	}
}
