/*
 * Drives Main's keypad against three stored contacts, two of which share contact id 1. It checks
 * that digits go in and come out at the cursor, and that the quick view shows the first contact
 * whose number matches the typed digits. quickView() reads the quick view's texts as one list
 * string.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.R;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
	@Rule
	public Host host = new Host();

	@Test
	public void keypadEditsAtTheCursorAndTheQuickViewPicksAMatch() {
		host.contacts.add("1", "홍길동", "010-1234-5678");
		host.contacts.add("2", "Alice", "010-9876-5432");
		host.contacts.add("1", "홍길동", "02-555-0100");
		Main main = host.start(Main.class);
		EditText number = (EditText) main.findViewById(R.id.et_destno);

		host.click(R.id.btn_pad_0);
		host.click(R.id.btn_pad_0);
		number.setSelection(1);
		host.click(R.id.btn_pad_1);
		// 1 goes in at cursor 1 of 00, giving 010, and the cursor moves past it to 2. The quick
		// view shows the first match with its number stripped of dashes.
		assertEquals("010", number.getText().toString());
		assertEquals(2, number.getSelectionStart());
		assertEquals("[홍길동, 01012345678]", quickView(main));

		// back deletes the digit before the cursor
		host.click(R.id.btn_back);
		assertEquals("00", number.getText().toString());
		// The 1 before cursor 2 is removed, leaving 00 with the cursor at 1; with no match the
		// quick view is empty.
		assertEquals(1, number.getSelectionStart());
		assertEquals("[]", quickView(main));

		// the menu lists every match; picking one fills its number
		host.click(R.id.btn_pad_1);
		// The cursor is at 1 again, so 1 makes 010 once more, which matches both 010 numbers
		// listed in the menu.
		host.click(R.id.ll_quickview);
		assertEquals("[홍길동 (01012345678), Alice (01098765432)]", Host.texts(ShadowAlertDialog.getLatestAlertDialog().getListView()).toString());
		host.pick(1);
		// The picked entry replaces the whole field, not just the digits at the cursor.
		assertEquals("01098765432", number.getText().toString());
		assertEquals("[Alice, 01098765432]", quickView(main));

		// a long press on back clears all
		main.findViewById(R.id.btn_back).performLongClick();
		assertEquals("", number.getText().toString());
		assertEquals("[]", quickView(main));

		// only a contact's first number is searched: 홍길동's second one, grouped with it, is not
		for (int id : new int[] { R.id.btn_pad_5, R.id.btn_pad_5, R.id.btn_pad_5 })
			host.click(id);
		// Typing 555 finds nothing, because the 02 number is the second one under id 1.
		assertEquals("", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
	}

	static String quickView(Main main) {
		return Host.texts(main.findViewById(R.id.ll_quickview)).toString();
	}
}
