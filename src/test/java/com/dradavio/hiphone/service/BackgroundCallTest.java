package com.dradavio.hiphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.VarCall;

import org.junit.Test;

/** Job 7: calls that come in on the background service. */
public class BackgroundCallTest extends CallTestBase {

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

		long id = AppService.sdk.incomingCall("821012345678");
		host.settle();
		CallIncomingService ring = (CallIncomingService) host.front();
		assertEquals("홍길동", text(ring.TV_callername));
		assertTrue(new VarCall().getIsCalling(myapp));
		host.click(R.id.btn_recv);
		CallRecvService talk = (CallRecvService) host.front();
		assertEquals("홍길동", text(talk.TV_dest));
		assertEquals("01012345678", text(talk.TV_subdest));
		assertEquals("r", history().get(0).getWhatkind());
		assertTrue(host.waitFor(() -> Integer.parseInt(text(talk.TV_sec)) >= 1));
		// the far end hangs up: the call is cleared and the screen closes
		AppService.sdk.remoteHangUp(id);
		host.settle();
		assertNull(host.front());
		assertFalse(new VarCall().getIsCalling(myapp));
		assertEquals(-1, session());
		assertTrue(acc.getBackground(myapp));

		AppService.sdk.incomingCall("0299");
		host.settle();
		assertEquals("", text(((CallIncomingService) host.front()).TV_callername));
		host.click(R.id.btn_reject);
		assertNull(host.front());
		assertFalse(new VarCall().getIsCalling(myapp));
		assertEquals(-1, session());

		broadcast("com.dradavio.hiphone.stopservice");
		assertTrue(host.services.isEmpty());
		assertFalse(AppService.sdk.isRegistered());
		broadcast("com.dradavio.hiphone.startservice");
		assertEquals(1, host.services.size());
		assertTrue(AppService.sdk.isRegistered());
	}
}
