/*
 * Drives Main's contact tab against contacts the Host rule fakes. It covers the sorted list,
 * search, the row buttons and long-click menu, one contact's detail screen with its favorite,
 * message, call, edit and delete actions, and the index bar. Each test adds its contacts before
 * openTab starts Main, so the list is built from them. setUp stores an account and brings the
 * application online before any screen opens.
 */
package com.dradavio.hiphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.FavoriteDB;
import com.dradavio.hiphone.dialer.Calling;
import com.dradavio.hiphone.func.IndexBar;
import com.dradavio.hiphone.sms.SendSms;

import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetContactTest {
	@Rule
	public Host host = new Host();
	/**
	 * The application is read when the test object is built, before setUp runs, and setUp's
	 * account is written to it.
	 */
	MyApplication myapp = (MyApplication) RuntimeEnvironment.getApplication();
	Main main;

	@Before
	public void setUp() throws Exception {
		AccountDB acc = new AccountDB();
		acc.setUsername(myapp, "10001001");
		acc.setPassword(myapp, "pw1001");
		acc.setSipServer(myapp, "localhost");
		myapp.online();
	}

	void openTab() {
		main = host.start(Main.class);
		host.click(R.id.tab_contact);
	}

	/**
	 * Reads only the row views the list has as children, so the result is the rows laid out on
	 * screen, not the whole adapter.
	 */
	List<String> names() {
		ListView list = (ListView) main.findViewById(R.id.listview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		return out;
	}

	/**
	 * Setting the text triggers a reload; settle lets that pending work run so the filtered rows
	 * are in place before names() reads them.
	 */
	void search(String text) {
		((TextView) main.findViewById(R.id.et_search)).setText(text);
		host.settle();
	}

	@Test
	public void tabGroupsSortsSearchesAndActsOnItsRows() {
		host.contacts.add("3", "bob", "010-3333-4444");
		host.contacts.add("1", "홍길동", "010-1234-5678");
		host.contacts.add("2", "Alice", "010-9876-5432");
		// A second number for id 1 joins the existing contact instead of adding a row, which is
		// why that name appears once.
		host.contacts.add("1", "홍길동", "02-555-0100");
		host.contacts.add("4", "김철수", "010-5555-6666");
		openTab();
		// Hangul names sort before Latin ones, and the Latin ones ignore case, so Alice comes
		// before bob.
		assertEquals("[김철수, 홍길동, Alice, bob]", names().toString());

		// The search matches the leading consonants of the first two syllables, not only literal
		// text.
		search("ㅎㄱ");
		assertEquals("[홍길동]", names().toString());
		// Upper-case AL still finds Alice, so matching ignores case.
		search("AL");
		assertEquals("[Alice]", names().toString());
		// A digit run inside a contact's first number also matches.
		search("3333");
		assertEquals("[bob]", names().toString());
		// a contact's further numbers are not searched
		search("0100");
		assertEquals("[]", names().toString());

		// a row of the searched list opens that contact with all its numbers
		search("ㅎ");
		host.clickRow(R.id.listview, 0, 0);
		ContactDetail detail = (ContactDetail) host.front();
		// The detail shows each number with its dashes removed, in the order the numbers were
		// added.
		assertEquals("[Back, Contacts, 홍길동, 01012345678, 025550100]", Host.texts(detail.getWindow().getDecorView()).toString());
		// With two numbers, the third slot stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.lo_phone3).getVisibility());
		host.click(R.id.btn_back);

		// a reload closes the cursor of the load before
		Cursor before = ((GetContact) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")).cursor;
		// Clearing the search reloads the list, and the cursor of the earlier load must be closed
		// by then.
		search("");
		assertTrue(before.isClosed());
		host.click(R.id.btn_add);
		// host.external collects the intents sent outside the app, in order; entry 0 is the add
		// button's insert.
		assertEquals(Intent.ACTION_INSERT, host.external.get(0).getAction());
		// the options menu's item 0 does the same
		org.robolectric.Shadows.shadowOf(main).clickMenuItem(0);
		host.settle();
		assertEquals(Intent.ACTION_INSERT, host.external.get(1).getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, host.external.get(1).getData());
		// Row 3 is bob, the last of the four names; menu item 1 edits it at the contacts URI with
		// id 3 appended.
		host.longClickRow(R.id.listview, 3);
		host.pick(1);
		assertEquals(Intent.ACTION_EDIT, host.external.get(2).getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/3", host.external.get(2).getDataString());
		host.longClickRow(R.id.listview, 3);
		// Menu item 0 deletes; the toast names the contact in brackets, and the reloaded list no
		// longer has it.
		host.pick(0);
		assertEquals("[ bob ] Delete succeeded", ShadowToast.getTextOfLatestToast());
		assertEquals("[김철수, 홍길동, Alice]", names().toString());

		// Row 0's call button dials 010-5555-6666 as 821055556666: the dashes go and the leading 0
		// becomes 82.
		host.clickRow(R.id.listview, 0, R.id.btn_call);
		assertTrue(host.front() instanceof Calling);
		assertEquals("821055556666", myapp.getDest());
	}

	@Test
	public void detailShowsFourNumbersAndAddsFavoritesSmsCallEditDelete() {
		host.contacts.add("7", "최다번", "010-1111-0001");
		host.contacts.add("8", "Zed", "010-9999-0000");
		// Contact 7 gets numbers 2 to 4 on top of its first, giving four in all; it is row 0
		// because Hangul sorts before Zed.
		for (int i = 2; i <= 4; i++)
			host.contacts.add("7", "최다번", "010-1111-000" + i);
		openTab();
		host.clickRow(R.id.listview, 0, 0);
		assertEquals("[Back, Contacts, 최다번, 01011110001, 01011110002, 01011110003, 01011110004]",
				Host.texts(host.front().getWindow().getDecorView()).toString());

		host.click(R.id.btn_fav4);
		assertEquals("Add succeeded", ShadowToast.getTextOfLatestToast());
		// Once a number is added, its favorite button hides, and the favorites table holds the
		// digits-only number.
		assertEquals(View.GONE, host.front().findViewById(R.id.btn_fav4).getVisibility());
		SQLiteDatabase db = new FavoriteDB.DBHelper(myapp).getReadableDatabase();
		assertEquals("01011110004", new FavoriteDB().readDB(db).get(0).getPhone());
		db.close();
		// opened again, the favorite's button stays hidden
		host.click(R.id.btn_back);
		host.clickRow(R.id.listview, 0, 0);
		int[] favs = { R.id.btn_fav1, R.id.btn_fav2, R.id.btn_fav3, R.id.btn_fav4 };
		// On reopening, only the fourth button is hidden, so the detail marks each number by what
		// the favorites table holds.
		for (int i = 0; i < 4; i++)
			assertEquals(i == 3 ? View.GONE : View.VISIBLE, host.front().findViewById(favs[i]).getVisibility());

		// The message button for the second number opens SendSms filled with the name and that
		// number.
		host.click(R.id.btn_msg2);
		SendSms sms = (SendSms) host.front();
		assertEquals("최다번", ((TextView) sms.findViewById(R.id.et_name)).getText().toString());
		assertEquals("01011110002", ((TextView) sms.findViewById(R.id.et_dest)).getText().toString());
		host.click(R.id.btn_back);

		host.click(R.id.btn_call3);
		assertTrue(host.front() instanceof Calling);
		assertEquals("821011110003", myapp.getDest());
		// The call screen is closed by hand so the detail is in front again for its options menu.
		host.front().finish();
		host.settle();

		// Menu item 0 sends an edit for contact 7, and the detail closes back to Main.
		org.robolectric.Shadows.shadowOf(host.front()).clickMenuItem(0);
		host.settle();
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/7", host.external.get(0).getDataString());
		assertTrue(host.front() instanceof Main);
		host.clickRow(R.id.listview, 0, 0);
		// Menu item 1 removes every phone row of contact 7 and also returns to Main.
		org.robolectric.Shadows.shadowOf(host.front()).clickMenuItem(1);
		host.settle();
		assertEquals("Delete succeeded", ShadowToast.getTextOfLatestToast());
		Cursor c = myapp.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id=7", null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertTrue(host.front() instanceof Main);
	}

	@Test
	public void indexBarScrollsToTheFirstNameOfTheTouchedLetter() {
		host.contacts.add("0", "홍길동", "010-0000-0000");
		host.contacts.add("1", "김철수", "010-0000-0001");
		for (char c = 'A'; c <= 'T'; c++)
			host.contacts.add("" + c, c + "name", "010-1000-00" + (int) c);
		openTab();
		ListView list = (ListView) main.findViewById(R.id.listview);
		IndexBar bar = (IndexBar) main.findViewById(R.id.indexbar);
		// There are 41 sections: '#', 14 Hangul initial consonants, then A to Z; a touch picks its
		// section from its share of the bar's height.
		String sections = "#ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎABCDEFGHIJKLMNOPQRSTUVWXYZ";

		// The +1 puts the touch one pixel inside J's band; J lands on 2 + 9 = 11, after the two
		// Hangul names and Aname to Iname.
		touch(bar, sections.indexOf('J') * bar.getHeight() / sections.length() + 1);
		assertEquals(2 + 9, list.getFirstVisiblePosition());
		// The ㅎ section scrolls to the name at position 1, after 김철수.
		touch(bar, sections.indexOf('ㅎ') * bar.getHeight() / sections.length() + 1);
		assertEquals(1, list.getFirstVisiblePosition());
		// A touch near the bottom falls in Z, which no name starts with, and the list ends at
		// position 0.
		touch(bar, bar.getHeight() - 1);
		assertEquals(0, list.getFirstVisiblePosition());
	}

	/**
	 * A single ACTION_DOWN at x 5 is enough for the bar to scroll the list.
	 */
	void touch(View bar, float y) {
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		host.settle();
	}
}
