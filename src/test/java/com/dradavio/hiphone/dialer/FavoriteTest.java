/*
 * Seeds the favorites database, opens the favorites screen from Main's center button, and checks
 * the list's order, search, long-press delete and call button. The first test logs in, so its call
 * can open Calling; it checks that the engine is given the international form while the history
 * keeps the local one. The second test deletes the only row. names() reads the name from each row
 * view the list has laid out, so it sees child views, not the adapter.
 */
package com.dradavio.hiphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.hiphone.Main;
import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.FavoriteDB;
import com.dradavio.hiphone.db.HistoryDB;

import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	@Rule
	public Host host = new Host();
	MyApplication myapp = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void listIsSortedSearchedDeletedAndCalls() {
		AccountDB acc = new AccountDB();
		acc.setUsername(myapp, "10001001");
		acc.setPassword(myapp, "pw1001");
		acc.setSipServer(myapp, "localhost");
		// The account and online() are set up first so the call at the end goes through.
		myapp.online();
		SQLiteDatabase db = new FavoriteDB.DBHelper(myapp).getWritableDatabase();
		FavoriteDB fav = new FavoriteDB();
		fav.writeDB(db, "bob", "01033334444");
		fav.writeDB(db, "홍길동", "01012345678");
		fav.writeDB(db, "Alice", "01098765432");
		fav.writeDB(db, "김철수", "0255501000");
		db.close();
		host.start(Main.class);
		host.click(R.id.btn_center);
		Favorite screen = (Favorite) host.front();
		// Hangul names come before Latin ones, and Alice comes before bob.
		assertEquals("[김철수, 홍길동, Alice, bob]", names(screen).toString());

		// Hangul initial consonants match syllables inside a name, not only at its start.
		search(screen, "ㄱㄷ");
		assertEquals("[홍길동]", names(screen).toString());
		// Latin text matches regardless of case, so LI finds Alice.
		search(screen, "LI");
		assertEquals("[Alice]", names(screen).toString());

		// a long press deletes the row of the searched list, then the whole list shows again
		host.longClickRow(R.id.listview, 0);
		host.pick(0);
		assertEquals("[김철수, 홍길동, bob]", names(screen).toString());
		db = new FavoriteDB.DBHelper(myapp).getReadableDatabase();
		// The row is gone from the database as well as from the list.
		assertEquals(3, fav.readDB(db).size());
		db.close();

		// Row 1 of the restored list is the second name, and its call button opens Calling.
		host.clickRow(R.id.listview, 1, R.id.btn_call);
		assertTrue(host.front() instanceof Calling);
		assertEquals("821012345678", myapp.getDest());
		db = new HistoryDB.DBHelper(myapp).getReadableDatabase();
		assertEquals("01012345678", new HistoryDB().getLastHistoryDB(db));
		db.close();
	}

	@Test
	public void deletingTheLastFavoriteEmptiesTheList() {
		SQLiteDatabase db = new FavoriteDB.DBHelper(myapp).getWritableDatabase();
		new FavoriteDB().writeDB(db, "홍길동", "01012345678");
		db.close();
		host.start(Main.class);
		host.click(R.id.btn_center);
		host.longClickRow(R.id.listview, 0);
		host.pick(0);
		assertEquals(0, ((ListView) host.front().findViewById(R.id.listview)).getCount());
	}

	void search(Favorite screen, String text) {
		((TextView) screen.findViewById(R.id.et_search)).setText(text);
		// Settling lets the filtering run before the list is read.
		host.settle();
	}

	static List<String> names(Favorite screen) {
		ListView list = (ListView) screen.findViewById(R.id.listview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		return out;
	}
}
