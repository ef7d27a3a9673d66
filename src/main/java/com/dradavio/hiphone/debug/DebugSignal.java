/*
 * Lists signaling log rows from SignalingDB, opens one in DebugDetail on tap, and can mail or
 * delete them all. viewLog runs on every onResume. It reads the table, copies each DebugLog into
 * the inner Debug type and stores the result in s_orders. The adapter, the item-click handler and
 * the mail handler all read s_orders by position. deleteDB clears the table and calls viewLog
 * again so the list matches. Returning from DebugDetail also triggers onResume, so the list is
 * re-read then as well.
 */
package com.dradavio.hiphone.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.SignalingDB;
import com.dradavio.hiphone.func.Common;

import java.util.ArrayList;

public class DebugSignal extends Activity implements OnClickListener {

	Common common;
	AccountDB acc;
	
	ListView listview;
	Button BTN_back, BTN_del, BTN_mail;
	/**
	 * Rebuilt by each viewLog. Its positions line up with the ListView rows because the adapter is
	 * built over this same list.
	 */
	ArrayList<Debug> s_orders;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.debug_signal);
		
		initClass();
		// The list is not loaded here; onResume always follows onCreate and calls viewLog.
		setLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		viewLog();
	}
	
	public void initClass() {
		common = new Common();
		acc = new AccountDB();
	}
	
	public void setLayout() {
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener (new OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
            	// The extra keys must match the ones DebugDetail reads: session, date and msg.
            	Intent i = new Intent(DebugSignal.this, DebugDetail.class);
            	i.putExtra("session", s_orders.get(position).getSession());
            	i.putExtra("what", s_orders.get(position).getWhat());
            	i.putExtra("date", s_orders.get(position).getDate());
            	i.putExtra("msg", s_orders.get(position).getMsg());
            	startActivity(i);
            }
		});
		
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		
		BTN_mail = (Button) findViewById(R.id.btn_mail);
		BTN_mail.setOnClickListener(this);
		
		BTN_del = (Button) findViewById(R.id.btn_del);
		BTN_del.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.btn_del:
			// Asks for confirmation before deleteDB; answering no does nothing.
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(getString(R.string.del) + " " + getString(R.string.all) + "?");

			ab.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteDB();
				}
			});

			ab.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			ab.show();
			break;
		case R.id.btn_mail:
			// onResume has already set s_orders before the user can press a button, so it is not
			// null here.
			String content = setContent(s_orders);
			sendEmail(content);
			break;
		}
	}
	
	public void viewLog() {
		SignalingDB sDB = new SignalingDB();
		SignalingDB.DBHelper dHelper = new SignalingDB.DBHelper(DebugSignal.this);
		SQLiteDatabase db = dHelper.getReadableDatabase();
		
        s_orders = new ArrayList<Debug>();
        // A null result leaves s_orders empty, so the adapter clears the list. Both branches close
        // the helper and the database.
        ArrayList<DebugLog> dLog = sDB.readDB(db);
		if(dLog != null){
			for(int i=0; i<dLog.size(); i++){
				// The constructor takes seq, what, date, session, msg in that order, which differs
				// from the getter order here. Swapping two String arguments would mislabel fields
				// without any error.
				Debug d = new Debug(dLog.get(i).getSeq(), dLog.get(i).getWhat(), dLog.get(i).getDate(), dLog.get(i).getSession(),dLog.get(i).getMsg());
				s_orders.add(d);
			}
			
			DebugAdapter dAdapter = new DebugAdapter(this,R.layout.debug_signal_row, s_orders);
	        listview.setAdapter(dAdapter);
	        
	        dHelper.close();
			db.close();
		}else{
			dHelper.close();
			db.close();
			
			DebugAdapter dAdapter = new DebugAdapter(this,R.layout.debug_signal_row, s_orders);
	        listview.setAdapter(dAdapter);
		}
	}
	
	public void deleteDB() {
		SignalingDB sDB = new SignalingDB();
		SignalingDB.DBHelper dHelper = new SignalingDB.DBHelper(
				DebugSignal.this);
		SQLiteDatabase db = dHelper.getReadableDatabase();

		// All rows go at once; viewLog then reloads so the screen shows the empty table.
		sDB.deleteAll(db);

		dHelper.close();
		db.close();

		viewLog();
	}
	
	/**
	 * Starts with a fixed header line, then walks the list from last element to first, so the mail
	 * shows entries in reverse of screen order. With three entries it visits indices 2, 1, 0. It
	 * stops early only once the body passes 90,000 bytes, and the entry that crossed that limit is
	 * kept. An empty list yields just the header and a blank line.
	 */
	public String setContent(ArrayList<Debug> d_orders) {
		String content = "( R:Receive, O:Option, S:Send )\n";
		content += "\n";
		
		for (int i = d_orders.size() - 1; i >= 0; i--) {
			content += "date : " + d_orders.get(i).getDate() + "\n";
			content += "kind : " + d_orders.get(i).getWhat() + "\n";
			content += "session : " + d_orders.get(i).getSession() + "\n";
    		content += "content : " + d_orders.get(i).getMsg() + "\n";
			content += "-----------------------------------------------\n";
			content += "\n";
			
			/* stop once the mail body gets too large */
            if(content.getBytes().length > 90000)
            {
                break;
            }
		}
		return content;
	}
	
	public void sendEmail(String content) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] {"dev.two@mail.example", "dev.one@mail.example"});
		email.putExtra(Intent.EXTRA_SUBJECT, "[mVoip-Debug] " + acc.getAccount(DebugSignal.this) + " Debug Detail");
		email.putExtra(Intent.EXTRA_TEXT, content);
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, "Email"));
	}
	
	/**
	 * Holds one row as shown and mailed. The empty constructor leaves the strings null and seq
	 * zero.
	 */
	public class Debug {
		private int seq;
		private String what;
		private String date;
		private String session;
		private String msg;

		public Debug() {
		}

		public Debug(int seq, String what, String date, String session, String msg) {
			this.seq = seq;
			this.what = what;
			this.date = date;
			this.session = session;
			this.msg = msg;
		}
		
		public int getSeq() {
			return seq;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		public String getWhat() {
			return what;
		}

		public void setWhat(String what) {
			this.what = what;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getSession() {
			return session;
		}

		public void setSession(String session) {
			this.session = session;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}
	
	private class DebugAdapter extends ArrayAdapter<Debug> {
		private ArrayList<Debug> items;

		public DebugAdapter(Context context, int textViewResourceId, ArrayList<Debug> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when given; otherwise the row layout is inflated. The
			// row's TextViews are null-checked so a missing id is skipped.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.debug_signal_row, null);
			}
			Debug c = items.get(position);
			if (c != null) {
				
				TextView TV_seq = new TextView(DebugSignal.this);
				TextView TV_what = (TextView) v.findViewById(R.id.tv_what);
				TextView TV_date = (TextView) v.findViewById(R.id.tv_date);
				TextView TV_session = (TextView) v.findViewById(R.id.tv_session);
				TextView TV_msg = (TextView) v.findViewById(R.id.tv_msg);
				
				if (TV_seq != null) {
					TV_seq.setText(Integer.toString(c.getSeq()));
					TV_seq.setSingleLine(true);
					TV_seq.setSelected(true);
				}
				if (TV_what != null) {
					TV_what.setText(c.getWhat());
					// Single-line plus selected lets the kind text scroll as a marquee when the
					// row layout uses that ellipsize mode.
					TV_what.setSingleLine(true);
					TV_what.setSelected(true);
				}
				if (TV_date != null) {
					TV_date.setText(c.getDate());
				}
				if (TV_session != null) {
					TV_session.setText(c.getSession());
				}
				if (TV_msg != null) {
					TV_msg.setText(c.getMsg());
				}
			}
			return v;
		}
	}
}
