/*
 * Shows the saved favorites from FavoriteDB as a sorted list that can be filtered as the user
 * types, deleted by long-press, and called from a button on each row. Arr_fav always holds the
 * full list loaded from the database. Arr_fav_search is null while no filter is active; otherwise
 * it holds the rows on screen. Every delete, resume or emptied search box reloads from the
 * database through getFavoriteList, which also clears the filter. The call button passes the
 * number through Common and MyApplication and saves a history entry only when a session starts.
 */
package com.dradavio.hiphone.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.FavoriteDB;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.SoundSearcher;

import java.util.ArrayList;
import java.util.Collections;

public class Favorite extends Activity implements TextView.OnEditorActionListener{
	MyApplication myapp; 
	Context context;
	Common common;
	AccountDB acc;
	ProgressDialog dialog;
	
	ListView listview;
	/**
	 * Which list the ListView shows decides how a row position maps to a favorite: Arr_fav when
	 * Arr_fav_search is null, Arr_fav_search otherwise.
	 */
	ArrayList<Favorites> Arr_fav, Arr_fav_search;
	
	Button BTN_add, BTN_back;
	EditText ET_search;
	
	TextWatcher textWatcherInput = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on every keystroke, so the list is filtered again after each edit.
			searchNreview(s.toString());
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.favorite);
		
		context = this;
		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(this);
		
		setLayout();
		registerForContextMenu(listview);
	}
	
	public void setLayout(){
		BTN_back = (Button)findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listview = (ListView)findViewById(R.id.listview);
		registerForContextMenu(listview);
		
		ET_search = (EditText)findViewById(R.id.et_search);
		ET_search.setText("");
		ET_search.setOnEditorActionListener(this);
		ET_search.addTextChangedListener(textWatcherInput);
	}
	
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes changes made while the activity was hidden appear on
		// return.
		getFavoriteList();
	}
	
	public void getFavoriteList(){
		// Clearing the filter first keeps onContextItemSelected reading positions from Arr_fav,
		// which is the list attached below.
		Arr_fav_search = null;
		Arr_fav = new ArrayList<Favorites>();
		FavoriteDB fDB = new FavoriteDB();
		FavoriteDB.DBHelper dbH = new FavoriteDB.DBHelper(this);
		SQLiteDatabase db = dbH.getReadableDatabase();
		
		ArrayList<FavoriteDB.PersonInfo> pi = fDB.readDB(db);
		dbH.close();
		db.close();
		
		// If readDB returns null, Arr_fav stays empty and the list shows no rows, so the row of
		// a deleted last favorite does not stay on screen.
		if(pi != null){
			for(int i=0; i<pi.size();i++){
				Favorites f = new Favorites(pi.get(i).getId(), pi.get(i).getName(), pi.get(i).getPhone());
				Arr_fav.add(f);
			}
			// Uses Favorites.compareTo, so names whose first character is above 256 come before
			// the rest.
			Collections.sort(Arr_fav);
		}
		ContactAdapter c_adapter = new ContactAdapter(this, R.layout.contact_row, Arr_fav);
		listview.setAdapter(c_adapter);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
	
	public void searchNreview(String search){
		// An emptied box rebuilds the list from the database instead of reusing Arr_fav.
		if (search.equals("")){
			Arr_fav_search = null;
			getFavoriteList();
		}
		else if(Arr_fav != null){
			Arr_fav_search = new ArrayList<Favorites>();
			for(int i=0; i<Arr_fav.size(); i++){
				// Each match is copied into a new Favorites object, and the filtered list is
				// sorted the same way as the full list.
				if(SoundSearcher.matchString(Arr_fav.get(i).getName(), search)){
					Favorites f = new Favorites(Arr_fav.get(i).getId(),Arr_fav.get(i).getName(), Arr_fav.get(i).getPhone());
					Arr_fav_search.add(f);
				}
			}
			Collections.sort(Arr_fav_search);
			ContactAdapter c_adapter = new ContactAdapter(this, R.layout.contact_row, Arr_fav_search);
			listview.setAdapter(c_adapter);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = menuInfo.position;
		String id;
		// Uses whichever list is on screen, so the long-pressed position points at the favorite
		// the user saw.
		if(Arr_fav_search == null){
			id = Integer.toString(Arr_fav.get(index).getId());
		}
		else{
			id = Integer.toString(Arr_fav_search.get(index).getId());
		}
		FavoriteDB fDB = new FavoriteDB();
		FavoriteDB.DBHelper dbH = new FavoriteDB.DBHelper(this);
		SQLiteDatabase db = dbH.getReadableDatabase();
		// Deletes by id, passed as a string, then reloads so the removed row goes away and any
		// filter is dropped.
		fDB.deleteDB(db,id);
		dbH.close();
		db.close();
		getFavoriteList();
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// This is the only item, so onContextItemSelected acts without checking which item was
		// chosen.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.del));
	}
	
	private class Favorites implements Comparable<Favorites>{
		private int id;
		private String name;
		private String phone;
		
		public Favorites(int id, String name, String phone){
			this.id = id;
			this.name = name;
			this.phone = phone;
		}
		public int getId(){
			return id;
		}

		public String getName(){
			return name;
		}
		
		public String getPhone(){
			return phone;
		}
		
		// Names starting with characters above U+0100 sort before the others
		@Override
		public int compareTo(Favorites c) {
			// Example: "Kim" against a name starting with U+AC00 gives 75 - 44032 = -43957. The
			// branch below adds 100000, giving 56043, so "Kim" sorts after the other name.
			int cpt = name.compareTo(c.name);
			// Both names must be non-empty, because charAt(0) is read. A first character of
			// exactly 256 takes neither branch and keeps the plain string order.
			if (name.charAt(0)<256 && c.name.charAt(0)>256){
				cpt += 100000;
			}
			else if (name.charAt(0)>256 && c.name.charAt(0)<256){
				cpt -= 100000;
			}
			return cpt;
		}
	}
	
	private class ContactAdapter extends ArrayAdapter<Favorites>{
		private ArrayList<Favorites> items;
		
		public ContactAdapter(Context context, int textViewResourceId, ArrayList<Favorites> items){
			super(context, textViewResourceId, items);
			this.items = items;
		}
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if(v == null){
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflates favorite_row whatever layout id the constructor was given, and reuses
				// convertView when the list passes a recycled row.
				v = vi.inflate(R.layout.favorite_row, null);
			}
			final Favorites c = items.get(position);
			if(c!=null){
				TextView TV_name = (TextView)v.findViewById(R.id.tv_name);
				TextView TV_dest = (TextView)v.findViewById(R.id.tv_dest);
				Button BTN_call = (Button)v.findViewById(R.id.btn_call);
				
				if(TV_name != null){
					TV_name.setText(c.getName());
				}
				if(TV_dest != null){
					TV_dest.setText(c.getPhone());
				}
				
				// Keeping the button unfocusable lets the row itself still take the long-press
				// that opens the delete menu.
				BTN_call.setFocusable(false);
				BTN_call.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String dest = c.getPhone();
						long sessionId;
						String text;
						Common common = new Common();
						
						// The stored number is passed through Common.call first, and the result is
						// both saved on the application and dialed.
						dest = common.call(dest);
						myapp.setDest(dest);
						sessionId = myapp.call(dest);
						
						// A session id of zero or less counts as a failed call: the dialog is
						// closed and the code is shown in a toast.
						if(sessionId <= 0){
							myapp.dismissDialog();
							text = getString(R.string.call_fail)+" Errcode:"+ sessionId;
							Toast.makeText(Favorite.this, text, Toast.LENGTH_SHORT).show();
						}
						else{
							common.saveAtHistory(Favorite.this, "s", dest);
						}
					}
				});
			}
			return v;
		}
	}
}
