/*
 * Seeds contacts and two sent messages, then walks from Main's message button through SmsList and
 * a new message to the contact picker SendSmsSelect and back to SendSms. It ends with the list
 * menu that clears the messages. Rows and screens are read as lists of texts through Host.texts.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.SmsDB;
import com.dradavio.hiphone.sms.SendSms;
import com.dradavio.hiphone.sms.SendSmsSelect;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsListTest {
	@Rule
	public Host host = new Host();
	MyApplication myapp = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void listsSentMessagesAndPicksAContactForANewOne() {
		host.contacts.add("2", "홍길동", "010-1234-5678");
		host.contacts.add("1", "Alice", "010-9876-5432");
		host.contacts.add("2", "홍길동", "02-555-0100");
		SQLiteDatabase db = new SmsDB.DBHelper(myapp).getWritableDatabase();
		new SmsDB().writeDB(db, "홍길동", "010-1234-5678", "hello");
		new SmsDB().writeDB(db, "0101112222", "0101112222", "yo");
		db.close();
		host.start(Main.class);
		host.click(R.id.btn_msg);
		SmsList list = (SmsList) host.front();
		// The newest message is row 0. A row whose name is the number itself shows the number
		// once, while a named row shows the name, the number and the text.
		assertEquals(2, list.getListView().getCount());
		assertEquals("TO : 0101112222", Host.texts(host.row(android.R.id.list, 0)).get(0));
		assertEquals("[TO : 홍길동(010-1234-5678), hello]", Host.texts(host.row(android.R.id.list, 1)).subList(0, 2).toString());

		host.click(R.id.btn_newmsg);
		host.click(R.id.btn_person);
		SendSmsSelect select = (SendSmsSelect) host.front();
		// Two numbers under the same contact id give one entry in the picker.
		assertEquals("[홍길동, Alice]", Host.texts(select.getListView()).toString());
		// keys the screen has no use for, such as volume, go on to the default handling
		assertFalse(select.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		((TextView) select.findViewById(R.id.et_search)).setText("ali");
		host.settle();
		// Search ignores case, so ali finds Alice.
		assertEquals("[Alice]", Host.texts(select.getListView()).toString());
		((TextView) select.findViewById(R.id.et_search)).setText("ㅎ");
		host.settle();
		// A Hangul initial consonant also filters, and the remaining row is opened.
		host.clickRow(android.R.id.list, 0, 0);
		// The opened contact lists its name and both numbers with dashes kept, and the unused
		// third phone row is hidden.
		assertEquals("[홍길동, 010-1234-5678, 02-555-0100]", Host.texts(select.findViewById(R.id.lo_sms_2)).toString());
		assertEquals(View.GONE, select.findViewById(R.id.lo_phone3).getVisibility());

		// the number row hands name and number back to SendSms
		host.click(R.id.lo_phone2);
		SendSms send = (SendSms) host.front();
		assertEquals("홍길동", ((TextView) send.findViewById(R.id.et_name)).getText().toString());
		// The second number row fills SendSms with the name and that number as stored, dashes
		// included.
		assertEquals("02-555-0100", ((TextView) send.findViewById(R.id.et_dest)).getText().toString());

		host.click(R.id.btn_back);
		// Back returns to SmsList, where the first menu item clears every message.
		shadowOf(list).clickMenuItem(0);
		host.settle();
		assertEquals(0, list.getListView().getCount());
	}
}
