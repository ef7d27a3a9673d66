/*
 * Robolectric tests of the History tab and its name lookup. The Host rule runs activities, clicks
 * views and keeps a contact list; setUp adds one contact before each test. The tab lists saved
 * calls newest first, with a direction icon, the contact name or raw number, the local number and
 * a timestamp. A long press offers a delete menu, and a row's button places a call.
 * getNameByContact turns a number into a contact name when enough trailing digits match.
 */
package com.dradavio.hiphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.HistoryDB;
import com.dradavio.hiphone.dialer.Calling;
import com.dradavio.hiphone.func.Common;

import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	@Rule
	public Host host = new Host();
	MyApplication myapp = (MyApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		host.contacts.add("1", "홍길동", "010-1234-5678");
	}

	@Test
	public void tabListsCallsNewestFirstAndItsRowsCallAndDelete() {
		// A stored SIP account and the online flag let the row's call button open Calling instead
		// of an error dialog.
		AccountDB acc = new AccountDB();
		acc.setUsername(myapp, "10001001");
		acc.setPassword(myapp, "pw1001");
		acc.setSipServer(myapp, "localhost");
		myapp.online();
		// "s" records show the call_out icon and "r" records the call_in icon. The stored
		// 821012345678 is shown as 01012345678, with the leading 82 replaced by 0, and it resolves
		// to the contact.
		new Common().saveAtHistory(myapp, "s", "821012345678");
		new Common().saveAtHistory(myapp, "r", "1234");
		Main main = host.start(Main.class);
		// digits in the dialer that match a contact leave this tab's menu alone
		host.click(R.id.btn_pad_0);
		host.click(R.id.btn_pad_1);
		host.click(R.id.tab_history);

		assertEquals(2, ((ListView) main.findViewById(R.id.list)).getCount());
		assertRow(0, R.drawable.call_in, "1234", "1234");
		assertRow(1, R.drawable.call_out, "홍길동", "01012345678");
		// "android:switcher:<pager id>:1" is the tag FragmentPagerAdapter gives to the page at
		// position 1. The tab has closed its cursor once the list is filled.
		assertTrue(((History) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")).cursor.isClosed());

		// Picking the first item of row 0's long-press menu deletes the newest entry, "1234", so
		// one row remains.
		host.longClickRow(R.id.list, 0);
		host.pick(0);
		assertEquals(1, ((ListView) main.findViewById(R.id.list)).getCount());
		assertRow(0, R.drawable.call_out, "홍길동", "01012345678");
		assertEquals("01", ((EditText) main.findViewById(R.id.et_destno)).getText().toString());

		// Calling from the row dials the stored full number rather than the displayed one. It also
		// saves a new "s" record, which brings the count back to two.
		host.clickRow(R.id.list, 0, R.id.btn_call);
		assertTrue(host.front() instanceof Calling);
		assertEquals("821012345678", myapp.getDest());
		SQLiteDatabase db = new HistoryDB.DBHelper(myapp).getReadableDatabase();
		List<HistoryLog> rows = new HistoryDB().readDB(db);
		db.close();
		assertEquals(2, rows.size());
		assertEquals("s", rows.get(0).getWhatkind());
	}

	/**
	 * Checks row n of the list. The icon is compared by the resource id its drawable was built
	 * from, read through the Robolectric shadow. The first two texts must be the name and the
	 * number, and the third must be a yyyy-MM-dd HH:mm:ss timestamp.
	 */
	void assertRow(int n, int icon, String name, String phone) {
		View row = host.row(R.id.list, n);
		assertEquals(icon, shadowOf(row.findViewById(R.id.iv_whatkind).getBackground()).getCreatedFromResId());
		List<String> texts = Host.texts(row);
		assertEquals(name, texts.get(0));
		assertEquals(phone, texts.get(1));
		assertTrue(texts.get(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aNameNeedsEightDigitsOrMoreWhoseLastEightMatchAContact() {
		Main main = host.start(Main.class);
		History history = (History) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");

		// The contact is stored as 010-1234-5678, so both the full number and its last eight
		// digits resolve to the name.
		assertEquals("홍길동", history.getNameByContact("01012345678"));
		assertEquals("홍길동", history.getNameByContact("12345678"));
		// the last four and the three before them, as an old three-digit exchange
		assertEquals("홍길동", history.getNameByContact("0111235678"));
		// The last four digits match but the four before them do not, so the number comes back
		// unchanged.
		assertEquals("01099995678", history.getNameByContact("01099995678"));
		// Seven digits are too few to look up, so the input is returned as is.
		assertEquals("2345678", history.getNameByContact("2345678"));
		// A number written with dashes is returned as typed, not resolved.
		assertEquals("010-1234-5678", history.getNameByContact("010-1234-5678"));
	}
}
