/*
 * Shows the call history as a list fragment. Each resume reads the log rows from HistoryDB, turns
 * each phone number into a contact display name through the contacts provider, and binds the
 * resulting Call objects through HistoryAdapter. A long press opens a context menu whose delete
 * item removes the row by its sequence number and then rebuilds the list from the database. Each
 * row's button dials the stored number through the application object and, on success, logs an
 * outgoing entry. h_orders and the adapter hold the same list, so context-menu positions can index
 * into h_orders.
 */
package com.dradavio.hiphone.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.HistoryDB;
import com.dradavio.hiphone.func.Common;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class History extends Fragment implements View.OnClickListener{
	/**
	 * Both context and myapp are assigned only in onResume, so the context menu handler and the
	 * row call buttons depend on a resume having run first.
	 */
	Context context;
	MyApplication myapp;
	
	ListView listview;
	/**
	 * Replaced on every viewHistory call and handed to the adapter as is, so an adapter position
	 * is also an index into this list.
	 */
	ArrayList<Call> h_orders;
	
	/**
	 * Reused by every getNameByContact call; whenever the query returns a cursor, it is closed
	 * before the method returns.
	 */
	Cursor cursor;
	
	private static final int MENU_DEL = 0;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history, null);
		setLayout(view);
		// This needs listview, which setLayout has just found; without the registration a long
		// press would never reach onCreateContextMenu.
		registerForContextMenu(listview);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		context = getActivity();
		myapp = (MyApplication)context.getApplicationContext();
		myapp.setActivity(getActivity());
		
		// Reloading on each resume makes the list show entries that were added or deleted while
		// the fragment was not in front.
		viewHistory();
	}
	
	/**
	 * Builds a new list on every call. When readDB returns null, an empty adapter is still set, so
	 * old rows disappear instead of staying on screen. Both branches close the helper and the
	 * database they opened.
	 */
	public void viewHistory(){
		HistoryDB hDB = new HistoryDB();
		HistoryDB.DBHelper dHelper = new HistoryDB.DBHelper(getActivity());
		SQLiteDatabase db = dHelper.getReadableDatabase();
		
		h_orders = new ArrayList<Call>();
		ArrayList<HistoryLog> hLog = new ArrayList<HistoryLog>();;
		
		hLog = hDB.readDB(db);
		if(hLog != null){
			for(int i=0;i<hLog.size();i++){
				// The name column falls back to the raw number when no contact matches, and every
				// row gets the same call-button drawable.
				Call c = new Call(
					hLog.get(i).getSeq(),
					hLog.get(i).getWhatkind(),
					getNameByContact(hLog.get(i).getPhone()),
					hLog.get(i).getPhone(),
					hLog.get(i).getDate(),
					R.drawable.slt_row_call
				);
				h_orders.add(c);
			}
			HistoryAdapter hAdapter = new HistoryAdapter(getActivity(), R.layout.history_row, h_orders);
			listview.setAdapter(hAdapter);
			dHelper.close();
			db.close();
		} else {
			dHelper.close();
			db.close();
			HistoryAdapter hAdapter = new HistoryAdapter(getActivity(), R.layout.history_row, h_orders);
			listview.setAdapter(hAdapter);
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Looks up a display name with two LIKE pairs on the provider's number column. For
	 * "01012345678": orig_no and last4digit are "5678", orig is "1234" and re_first3digit is
	 * "234". The query therefore matches numbers containing "5678" and "1234", or "5678" and
	 * "234". Because the pieces are hyphen-free segments, a stored "010-1234-5678" still matches.
	 * goFind itself is returned when common.checkNumber rejects it, when it has fewer than 8
	 * characters, or when the query gives no cursor or no rows.
	 */
	public String getNameByContact(String goFind){
		Common common = new Common();
		String name = "";
		String orig = "";
		String orig_no = "";
		String last4digit = "";
		String re_first3digit = "";
		
		if(common.checkNumber(goFind) == true){			
			if(goFind.length() >= 8){
				orig_no = goFind.substring(
						goFind.length()-4,
						goFind.length()
				);
				orig = goFind.substring(
						goFind.length()-8,
						goFind.length()-4
				);
				
				last4digit = goFind.substring(
						goFind.length()-4,
						goFind.length()
				);
				re_first3digit = goFind.substring(
						goFind.length()-7,
						goFind.length()-4
				);
				
				Uri uri = CommonDataKinds.Phone.CONTENT_URI;
				
				String[] projection = {CommonDataKinds.Phone.CONTACT_ID,
									   CommonDataKinds.Phone.DISPLAY_NAME,
									   CommonDataKinds.Phone.NUMBER };
				
				// When several contacts match, ordering by contact id makes the first row, and so
				// the returned name, the one with the lowest id.
				String sortOrder = CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED ASC";
				
				cursor = getActivity().getContentResolver().query(uri, 
						projection, 
						"(" + CommonDataKinds.Phone.NUMBER + " like ? AND " + 
						CommonDataKinds.Phone.NUMBER + " like ?) OR (" + 
						CommonDataKinds.Phone.NUMBER + " like ? AND " + 
						CommonDataKinds.Phone.NUMBER + " like ?)", 
						new String[] {"%" + orig_no + "%", "%" + orig + "%",
								"%" + last4digit + "%", "%" + re_first3digit + "%"},
						sortOrder);
				
				if(cursor != null){
					if(cursor.getCount() != 0){
						cursor.moveToFirst();	
						name = cursor.getString(
								cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)
						);
						cursor.close();
						return name;
					} else {
						cursor.close();
						return goFind;
					}
				} else {
					return goFind;
				}
			} else {
				return goFind;
			}
		} else {
			return goFind;
		}
	}
	
	public void setLayout(View view){
		listview = (ListView) view.findViewById(R.id.list);
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			default:
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Context-item events are offered to every fragment of the activity, so the delete is only
		// carried out while the tab position is 1. Otherwise a menu item chosen in another tab
		// could delete a history row.
		if (myapp.getTabPosition() != 1) {
			result = super.onContextItemSelected(item);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			switch (item.getItemId()) {
			case MENU_DEL:
				// info.position is valid here because the adapter was built from h_orders.
				// viewHistory then rereads the database so the list and positions match again.
				delDB(
					h_orders.get(info.position).getSeq()
				);
				viewHistory();
				break;
				
			}
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
    	// The item id MENU_DEL is the value onContextItemSelected switches on.
    	menu.add(Menu.NONE, MENU_DEL, Menu.NONE, getString(R.string.del));
	}
	
	/**
	 * Opens and closes its own helper and database around the single delete of the row with this
	 * seq.
	 */
	public void delDB(int seq){
		HistoryDB hDB = new HistoryDB();
		HistoryDB.DBHelper dHelper = new HistoryDB.DBHelper(getActivity());
		SQLiteDatabase db = dHelper.getReadableDatabase();
		
		hDB.deleteDB(db, seq);
		
		dHelper.close();
		db.close();
	}
	
	/**
	 * One displayed history row. seq is the database key used for deletion, what selects the
	 * incoming or outgoing icon, and callBtn is a drawable resource id.
	 */
	public class Call {
			private int seq;
			private String what;
			private String name;
			private String phone;
			private String date;
			private int callBtn;
			
			public Call(){}
			
			public Call(int seq, String what, String name, String phone, String date, int callBtn){
				this.seq = seq;
				this.what = what;
				this.name = name;
				this.phone = phone;
				this.date = date;
				this.callBtn = callBtn;
			}
			
			
		    public String getWhat() {
				return what;
			}
			public void setWhat(String what) {
				this.what = what;
			}
			
			public int getSeq() {
				return seq;
			}
			public void setSeq(int seq) {
				this.seq = seq;
			}
			
			public String getName() {
				return name;
			}
			
			public String getPhone() {
				return phone;
			}
			
			public String getDate() {
				return date;
			}
			
			public int getCallBtn() {
				return callBtn;
			}
		}
	
	/**
	 * Keeps its own reference to the list it was built with, so getView reads the same Call
	 * objects as h_orders.
	 */
	private class HistoryAdapter extends ArrayAdapter<Call> {
		private ArrayList<Call> items;
		
		public HistoryAdapter(Context context, int textViewResourceId, ArrayList<Call> items){
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// convertView is reused when the list recycles a row, so the row layout is only
			// inflated for new rows.
			if(v == null){
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_row, null);
			}
			
			final Call c = items.get(position);
			if(c != null){
				TextView TV_seq = new TextView(getActivity());
				ImageView IV_whatkind = (ImageView) v.findViewById(R.id.iv_whatkind);
				TextView TV_name = (TextView) v.findViewById(R.id.tv_name);
				TextView TV_phone = (TextView) v.findViewById(R.id.tv_phone);
				TextView TV_date = (TextView) v.findViewById(R.id.tv_date);
				final Button BTN_call = (Button) v.findViewById(R.id.btn_call);
				
				TV_seq.setText(Integer.toString(c.getSeq()));
				
				int kindIcon=0;
				if(IV_whatkind != null){
					// Only "r", in any case, shows the incoming icon; every other value shows the
					// outgoing one.
					if(c.getWhat().equalsIgnoreCase("r")){
						kindIcon = R.drawable.call_in;
					} else {
						kindIcon = R.drawable.call_out;
					}
					IV_whatkind.setBackgroundResource(kindIcon);
				}
				if(TV_name != null){
					TV_name.setText(c.getName());
					
					TV_name.setSingleLine(true);
					TV_name.setEllipsize(TextUtils.TruncateAt.END);
					TV_name.setSelected(true);
				}
				if(TV_phone != null){
					TV_phone.setText(c.getPhone());
					
					TV_phone.setSingleLine(true);
					TV_phone.setEllipsize(TextUtils.TruncateAt.END);
					TV_phone.setSelected(true);
				}
				if(TV_date != null){
					TV_date.setText(c.getDate());
				}
				if(BTN_call != null){
					BTN_call.setBackgroundResource(c.getCallBtn());
				}
				// A focusable button inside a list row keeps the row from receiving its own clicks
				// and long presses, so turning focus off lets the context menu work.
				BTN_call.setFocusable(false);
				BTN_call.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String dest = c.getPhone();
						Common common = new Common();
						dest = common.call(dest);
						myapp.setDest(dest);
						// A session id of zero or below is treated as a failed call and shown with
						// its code. Only a positive id records an "s" entry in the history.
						long sessionId = myapp.call(dest);
						if(sessionId <= 0){
							myapp.dismissDialog();
							Toast.makeText(getActivity(), getString(R.string.call_fail)+" Errcode:"+sessionId, Toast.LENGTH_SHORT).show();
						} else {
							common.saveAtHistory(getActivity(), "s", dest);
						}
					}
				});
			}
			return v;
		} 
	}
	
}
