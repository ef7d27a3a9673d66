package com.dradavio.hiphone.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.SmsDB;
import com.dradavio.hiphone.dialer.SmsList;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

// sending an SMS [07]
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {
	@Rule
	public Host host = new Host();
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * Callers that need the server's reply wait for it afterwards, since the send does not finish
	 * within the click.
	 */
	void send(String to, String text) {
		host.type(R.id.et_dest, to);
		host.type(R.id.et_content, text);
		host.click(R.id.btn_send);
	}

	ArrayList<String> savedNames() {
		SQLiteDatabase db = new SmsDB.DBHelper(app).getReadableDatabase();
		ArrayList<String> names = new SmsDB().readDestName(db);
		db.close();
		return names;
	}

	@Test
	public void newMessageFromTheSmsListIsSentEncodedAndListed() {
		new AccountDB().setAccount(app, "10001001");
		host.start(Main.class);
		host.click(R.id.btn_msg);
		host.click(R.id.btn_newmsg);
		send("010-9876-5432", "안녕 Alice");

		assertTrue(host.waitFor(() -> host.front() instanceof SmsList));
		// The local number's leading 0 becomes the 82 country code, and the server records the
		// decoded text, which must equal what was typed.
		assertEquals(Arrays.asList("10001001;821098765432;안녕 Alice"), host.server.getSentSms());
		// "안녕 Alice" is 2 + 2 for the Hangul chars plus 6 for the rest, 10 bytes, and (10 + 79) /
		// 80 = 1 message at 30 won.
		assertEquals(12500 - 30, (long) host.server.getBalance("10001001"));
		assertTrue(Host.texts(host.front().getWindow().getDecorView()).containsAll(Arrays.asList("TO : 010-9876-5432", "안녕 Alice")));
	}

	@Test
	public void emptyNumberEmptyTextAndOver80StopBeforeSending() {
		new AccountDB().setAccount(app, "10001001");
		Main main = host.start(Main.class);
		// opened directly, as a contact's SMS button does
		main.startActivity(new Intent(main, SendSms.class).putExtra("name", "Alice").putExtra("phone", "+82-10-9876-5432"));
		host.settle();
		assertEquals("Alice", ((TextView) host.front().findViewById(R.id.et_name)).getText().toString());

		send("", "Hi");
		assertEquals(app.getString(R.string.sms_empty_number), ShadowToast.getTextOfLatestToast());
		send("+82-10-9876-5432", "");
		assertEquals(app.getString(R.string.sms_empty_content), ShadowToast.getTextOfLatestToast());
		String a79 = String.join("", Collections.nCopies(79, "a"));
		send("+82-10-9876-5432", a79 + "한");	// Hangul counts 2
		// 79 ASCII bytes plus one Hangul char at 2 bytes make 81, one over the limit.
		assertEquals("문자 길이는 (81/80)", ShadowToast.getTextOfLatestToast());
		send("+82-10-9876-5432", String.join("", Collections.nCopies(41, "한")));
		assertEquals("문자 길이는 (82/80)", ShadowToast.getTextOfLatestToast());
		assertTrue(host.server.getSentSms().isEmpty());

		// 80 is still allowed; plain ASCII goes as it is
		send("+82-10-9876-5432", a79 + "a");
		assertTrue(host.waitFor(() -> host.front() instanceof Main));
		// The plus and dashes are dropped from the number, and exactly 80 bytes is one message.
		assertEquals(Arrays.asList("10001001;821098765432;" + a79 + "a"), host.server.getSentSms());
		assertEquals(Arrays.asList("Alice"), savedNames());
	}

	@Test
	public void shortBalanceAndOtherErrorsKeepTheMessageUnsaved() {
		AccountDB acc = new AccountDB();
		acc.setAccount(app, "10001003");	// 20 won, a message costs 30
		host.start(SendSms.class);
		send("01012345678", "Hi");
		// req=07 answers ERR:006 when the balance is below the cost, which shows as the
		// short-balance toast.
		assertTrue(host.waitFor(() -> "잔액이 부족합니다.".equals(ShadowToast.getTextOfLatestToast())));

		acc.setAccount(app, "");	// the server answers ERR:001
		// The fields still hold the number and text, so pressing Send alone resends them.
		host.click(R.id.btn_send);
		assertTrue(host.waitFor(() -> "전송에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.front() instanceof SendSms);
		// Without the reset, the earlier failure toast would satisfy the next wait at once, and
		// the no-reply case would go unchecked.
		ShadowToast.reset();
		host.server.stop();	// no reply
		host.click(R.id.btn_send);
		assertTrue(host.waitFor(() -> "전송에 실패하였습니다.".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.server.getSentSms().isEmpty());
		// No send succeeded, so no destination name was saved.
		assertNull(savedNames());
	}
}
