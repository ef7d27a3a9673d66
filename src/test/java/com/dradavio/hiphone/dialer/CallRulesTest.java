/*
 * Checks the rules the three call screens share and the call-state flags kept in the application
 * object. open() sets the destination and the connected flag and starts a screen. close() finishes
 * that screen and lets the host settle before the next one opens. tick() drives one clock step by
 * writing a time into the screen and calling that screen's own adjustDuration. The last test walks
 * an outgoing call and an incoming call end to end, and uses hangupLogs() to count in the debug
 * log how often a call was ended.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.widget.TextView;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AppDebugDB;
import com.dradavio.hiphone.debug.AppLog;
import com.dradavio.hiphone.service.CallRecvService;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the call screens rest on: the call-state flags, the 82/0 display and the clock. */
public class CallRulesTest extends CallTestBase {
	/**
	 * Each test loops over these three screens and puts the simple class name in every assertion
	 * message, so a failure names the screen that broke.
	 */
	final List<Class<? extends Activity>> screens = Arrays.asList(Calling.class, CallRecv.class, CallRecvService.class);

	// a call screen on dest, with the call connected
	Activity open(Class<? extends Activity> screen, String dest) {
		// Both values are set before the screen starts, so it opens on this number in the
		// connected state.
		myapp.setDest(dest);
		myapp.setIsCallConnected(true);
		return host.start(screen);
	}

	void close(Activity a) {
		a.finish();
		// Settling lets the finish take effect before the next screen is opened.
		host.settle();
	}

	// one tick of the screen's clock from min:sec
	static String tick(Activity a, String min, String sec) {
		TextView m = (TextView) a.findViewById(R.id.tv_time_min), s = (TextView) a.findViewById(R.id.tv_time_sec);
		m.setText(min);
		s.setText(sec);
		// Each screen has its own adjustDuration, so the cast follows the class, and anything that
		// is neither Calling nor CallRecv is taken to be CallRecvService. The result is read back
		// from the two views as min:sec.
		if (a instanceof Calling)
			((Calling) a).adjustDuration();
		else if (a instanceof CallRecv)
			((CallRecv) a).adjustDuration();
		else
			((CallRecvService) a).adjustDuration();
		return m.getText() + ":" + s.getText();
	}

	@Test
	public void callScreensShowAnInitial82AsAZero() {
		for (Class<? extends Activity> screen : screens) {
			// A leading 82 is shown as 0, so 821055550000 becomes 01055550000. 15558210, whose 82
			// is not at the start, stays as it is.
			Activity a = open(screen, "821055550000");
			assertEquals(screen.getSimpleName(), "01055550000", text(a.findViewById(R.id.tv_dest)));
			close(a);
			a = open(screen, "15558210");
			assertEquals(screen.getSimpleName(), "15558210", text(a.findViewById(R.id.tv_dest)));
			close(a);
		}
	}

	@Test
	public void clockCarriesTheSecondsIntoTheMinutesOnlyWhileConnected() {
		for (Class<? extends Activity> screen : screens) {
			Activity a = open(screen, "0299");
			String name = screen.getSimpleName();
			// While connected, one tick adds a second and carries at 60: 00:09 gives 00:10, 00:59
			// gives 01:00 and 09:59 gives 10:00, all kept two digits wide.
			assertEquals(name, "00:10", tick(a, "00", "09"));
			assertEquals(name, "01:00", tick(a, "00", "59"));
			assertEquals(name, "10:00", tick(a, "09", "59"));
			assertEquals(name, "12:35", tick(a, "12", "34"));
			myapp.setIsCallConnected(false);
			// Once the call is no longer connected the clock stands still, so 00:05 stays 00:05.
			assertEquals(name, "00:05", tick(a, "00", "05"));
			close(a);
		}
	}

	int hangupLogs() {
		SQLiteDatabase db = new AppDebugDB.DBHelper(myapp).getReadableDatabase();
		ArrayList<AppLog> logs = new AppDebugDB().readDB(db);
		db.close();
		int n = 0;
		// Counts the debug-log rows whose function is hangupCall; a null list counts as zero.
		for (int i = 0; logs != null && i < logs.size(); i++)
			n += logs.get(i).getFunc().equals("hangupCall") ? 1 : 0;
		return n;
	}

	@Test
	public void callScreensOfAPhoneWithoutBluetoothShowTheHeadsetOff() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		for (Class<? extends Activity> screen : screens) {
			Activity a = open(screen, "0299");
			// With Bluetooth unsupported, a click on the headset button leaves its icon in the off
			// state.
			a.findViewById(R.id.btn_headset).performClick();
			assertEquals(screen.getSimpleName(), R.drawable.calling_headset, drawable(a.findViewById(R.id.btn_headset)));
			close(a);
		}
	}

	@Test
	public void callStateFlagsAcrossTheScreens() {
		startRegistered();
		// a call being set up blocks the call button
		myapp.setIsCalling(true);
		// While a call is being set up, dialing stays on Main and writes neither a history entry
		// nor a message.
		dial("0299");
		assertTrue(host.front() instanceof Main);
		assertNull(history());
		assertNull(message());
		myapp.setIsCalling(false);

		dial("010-1234-5678");
		assertTrue(myapp.getIsCalling());
		assertFalse(myapp.getIsCallConnected());
		assertEquals("홍길동", myapp.getCallername());
		myapp.engine.remoteAnswer(session());
		assertTrue(myapp.getIsCallConnected());
		myapp.engine.remoteHangUp(session());
		// A remote hang-up after the answer shows as a rejection.
		assertTrue(myapp.isCallRejected());
		// the ticks that see the rejection end the call once, and the closed screen gives the focus back
		Calling c = (Calling) host.front();
		// Both ticks see the rejection, yet the log gets only one hangupCall, and the listener
		// abandoned last is the one Calling registered.
		c.adjustDuration();
		c.adjustDuration();
		assertTrue(host.waitFor(() -> host.front() instanceof Main));
		assertEquals(1, hangupLogs());
		assertEquals(c.mOnAudioFocusChangeListener, shadowOf((AudioManager) myapp.getSystemService(Context.AUDIO_SERVICE))
				.getLastAbandonedAudioFocusListener());
		// After the end every flag is off, the caller name is empty and the session is -1.
		assertFalse(myapp.getIsCalling() || myapp.getIsCallConnected() || myapp.isCallRejected());
		assertEquals("", myapp.getCallername());
		assertEquals(-1, session());

		// An incoming call that is answered and then hung up remotely returns to Main with the
		// same cleared state.
		myapp.engine.incomingCall("821012345678");
		host.settle();
		assertTrue(myapp.getIsCalling());
		assertFalse(myapp.getIsCallConnected());
		host.click(R.id.btn_recv);
		assertTrue(myapp.getIsCallConnected());
		myapp.engine.remoteHangUp(session());
		host.settle();
		assertTrue(host.front() instanceof Main);
		assertFalse(myapp.getIsCalling() || myapp.getIsCallConnected() || myapp.isCallRejected());
		assertEquals("", myapp.getCallername());
		assertEquals(-1, session());
	}
}
