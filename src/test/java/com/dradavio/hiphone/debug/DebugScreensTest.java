/*
 * Runs the three debug screens on the shared call-test setup. Each screen shows what the stored
 * account, the SIP log or the app error log holds, and mails it through a chooser. The two log
 * screens can also delete all their rows after a confirm dialog.
 */
package com.dradavio.hiphone.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.ListView;

import com.dradavio.hiphone.CallTestBase;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.Common;

import org.junit.Test;

/** Job 20: the debug screens PhoneInfo (*100), DebugSignal (*102) and AppDebug (*103). */
public class DebugScreensTest extends CallTestBase {

	// the mail the screen handed to the chooser
	Intent mail() {
		// The chooser is removed from host.external as it is read, so a later mail() call sees
		// only its own intent.
		host.click(R.id.btn_mail);
		Intent chooser = host.external.remove(host.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent itself travels inside the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		return mail;
	}

	int rows() {
		return ((ListView) host.front().findViewById(R.id.listview)).getAdapter().getCount();
	}

	void deleteAll() {
		host.click(R.id.btn_del);
		// The confirm message joins the del and all strings and ends in a question mark; answering
		// yes empties the list.
		assertEquals(myapp.getString(R.string.del) + " " + myapp.getString(R.string.all) + "?", message());
		host.answerDialog(true);
		assertEquals(0, rows());
	}

	@Test
	public void phoneInfoShowsTheAccountAndPhoneRefreshesAndMails() {
		storeAccount();
		PhoneInfo p = host.start(PhoneInfo.class);
		assertEquals("10001001", text(p.ET_username));
		assertEquals("pw1001", text(p.ET_password));
		assertEquals("localhost", text(p.ET_server));
		assertEquals(new Common().getLocalIpAddress(true), text(p.ET_ip));
		assertEquals("" + Build.VERSION.SDK_INT, text(p.ET_os));
		assertEquals(Build.MODEL, text(p.ET_model));

		// The server is changed only in the account store; refresh rereads it into the field.
		acc.setSipServer(myapp, "127.0.0.1");
		host.click(R.id.btn_refresh);
		assertEquals("127.0.0.1", text(p.ET_server));
		Intent mail = mail();
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("10001001"));
		// The mail body shows the password masked rather than in clear.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[Username:10001001]\n[Password:******]\n[Server:127.0.0.1]"));
	}

	@Test
	public void debugSignalListsTheEngineMessagesNewestFirstWithDetailMailAndDelete() {
		storeAccount();
		// Going online leaves two rows in the signaling log, the REGISTER sent (S) and the 200 OK
		// received (R), and the screen lists them newest first.
		myapp.online();
		DebugSignal d = host.start(DebugSignal.class);
		assertEquals(2, rows());
		assertEquals("SIP/2.0 200 OK", d.s_orders.get(0).getMsg());
		assertEquals("R", d.s_orders.get(0).getWhat());
		assertEquals("S", d.s_orders.get(1).getWhat());

		ListView list = (ListView) d.findViewById(R.id.listview);
		// Item 1 is the REGISTER, and its detail shows session 0, the full message and the same
		// date as the list.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		host.settle();
		DebugDetail detail = (DebugDetail) host.front();
		assertEquals("0", text(detail.ET_session));
		assertEquals("REGISTER sip:localhost SIP/2.0 From: <sip:10001001@localhost>", text(detail.ET_msg));
		assertEquals(d.s_orders.get(1).getDate(), text(detail.ET_date));
		detail.finish();
		host.settle();

		String body = mail().getStringExtra(Intent.EXTRA_TEXT);
		// The mail lists the messages oldest first, the reverse of the screen's order.
		assertTrue(body, body.indexOf("content : REGISTER") < body.indexOf("content : SIP/2.0 200 OK"));
		deleteAll();
	}

	@Test
	public void appDebugListsTheEngineErrorsMailsAndDeletes() {
		myapp.online();
		// online and hangupCall each leave one row in the app log, listed oldest first, with the
		// function name and the engine's result as msg.
		myapp.hangupCall();
		AppDebug a = host.start(AppDebug.class);
		assertEquals(2, rows());
		assertEquals("online", a.appLogList.get(0).getFunc());
		assertEquals("-60006", a.appLogList.get(0).getMsg());
		assertEquals("hangupCall", a.appLogList.get(1).getFunc());
		assertEquals("-60010", a.appLogList.get(1).getMsg());

		String body = mail().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("class : MyApplication\nfunc : online\nmsg1 : -60006\n"));
		deleteAll();
		// Once the rows are deleted, the mail body is empty.
		assertEquals("", mail().getStringExtra(Intent.EXTRA_TEXT));
	}
}
