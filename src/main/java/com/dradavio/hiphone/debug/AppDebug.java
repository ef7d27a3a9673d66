/*
 * Shows the rows stored by AppDebugDB in a list and lets the user mail them or delete them all.
 * onCreate builds the helpers and views, then loads the list once. After that it is reloaded only
 * after a delete, not on resume. appLogList is the shared state: viewAppDebugList replaces it on
 * every load, the adapter displays it, and sendEmail turns it into a plain-text mail body through
 * setContent. Each database access opens a helper, reads or deletes, and closes both helper and
 * database before returning.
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
import com.dradavio.hiphone.db.AppDebugDB;
import com.dradavio.hiphone.func.Common;

import java.util.ArrayList;

public class AppDebug extends Activity implements OnClickListener {
	
	Common common;
	AccountDB acc;
	
	ListView listview;
	Button BTN_back, BTN_del, BTN_mail;
	/**
	 * Holds the rows last read. After onCreate it is never null, because viewAppDebugList assigns
	 * an empty list when the read returns null.
	 */
	ArrayList<AppLog> appLogList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.app_debug);
		
		// initClass must run before anything uses acc, and setLayout before viewAppDebugList,
		// which sets an adapter on listview.
		initClass();
		setLayout();
		viewAppDebugList();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		case R.id.btn_mail:
			sendEmail();
			break;
		case R.id.btn_del:
			del();
			break;
		}
	}
	
	/**
	 * Appends six labelled lines and a separator for each entry, in list order, and gives an empty
	 * string for an empty list. The size check runs after an entry is appended, so the entry that
	 * crosses the limit is kept. For example, at 89,950 bytes an entry adding 200 gives 90,150
	 * bytes and the loop stops there.
	 */
	public String setContent(ArrayList<AppLog> d_orders) {
		String content = "";
		
		for (int i=0; i<d_orders.size(); i++) {
			content += "date : " + d_orders.get(i).getDate() + "\n";
			content += "seq : " + d_orders.get(i).getSeq() + "\n";
			content += "class : " + d_orders.get(i).getClass_file() + "\n";
			content += "func : " + d_orders.get(i).getFunc() + "\n";
			content += "msg1 : " + d_orders.get(i).getMsg() + "\n";
			content += "msg2 : " + d_orders.get(i).getMsg2() + "\n";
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
	
	public void sendEmail() {
		// viewAppDebugList sets the list in onCreate, so this guard only matters if sendEmail runs
		// before that.
		if (appLogList != null) {
			String content = setContent(appLogList);
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_EMAIL, new String[] {"dev.one@mail.example","dev.two@mail.example"});
			// The account read from AccountDB goes into the subject so mails from different users
			// can be told apart.
			email.putExtra(Intent.EXTRA_SUBJECT, "[mVoip-Debug] " + acc.getAccount(this) + " App Log");
			email.putExtra(Intent.EXTRA_TEXT, content);
			email.setType("message/rfc822");
			// The chooser lets the user pick any app that accepts a message/rfc822 send, with
			// recipients, subject and body prefilled.
			startActivity(Intent.createChooser(email, "Email"));
		}
	}
	
	public void del() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(getString(R.string.del) + " " + getString(R.string.all) + "?");

		ab.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppDebugDB aDB = new AppDebugDB();
				AppDebugDB.DBHelper dHelper = new AppDebugDB.DBHelper(
						AppDebug.this);
				SQLiteDatabase db = dHelper.getReadableDatabase();

				// Every row is removed in one call, and the list is then re-read so the screen
				// shows the emptied table instead of stale rows.
				aDB.deleteAll(db);

				dHelper.close();
				db.close();

				viewAppDebugList();
			}
		});

		// Choosing no does nothing; the dialog dismisses itself.
		ab.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ab.show();
	}
	
	public void viewAppDebugList() {
		AppDebugDB aDB = new AppDebugDB();
		AppDebugDB.DBHelper dHelper = new AppDebugDB.DBHelper(AppDebug.this);
		SQLiteDatabase db = dHelper.getReadableDatabase();

        appLogList = new ArrayList<AppLog>();
        ArrayList<AppLog> b_list = aDB.readDB(db);
		
		// The rows are already in the returned list, so closing here does not change what the
		// adapter shows.
		dHelper.close();
		db.close();
		
		// A null result is treated like an empty table: the adapter gets an empty list, so the
		// ListView is cleared rather than keeping old rows.
		if(b_list == null){
			AppLogAdapter dAdapter = new AppLogAdapter(AppDebug.this, R.layout.app_debug_row, appLogList);
	        listview.setAdapter(dAdapter);
		}else{
			appLogList = b_list;
			
			AppLogAdapter dAdapter = new AppLogAdapter(AppDebug.this, R.layout.app_debug_row, appLogList);
	        listview.setAdapter(dAdapter);
		}
	}
	
	private class AppLogAdapter extends ArrayAdapter<AppLog> {
		private ArrayList<AppLog> items;

		public AppLogAdapter(Context context, int textViewResourceId, ArrayList<AppLog> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused when one is passed in; the row layout is inflated only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.app_debug_row, null);
			}
			AppLog c = items.get(position);
			if (c != null) {
				
				TextView TV_class = (TextView) v.findViewById(R.id.tv_class_a);
				TextView TV_func = (TextView) v.findViewById(R.id.tv_func_a);
				TextView TV_msg1 = (TextView) v.findViewById(R.id.tv_msg1_a);
				TextView TV_msg2 = (TextView) v.findViewById(R.id.tv_msg2_a);
				TextView TV_date = (TextView) v.findViewById(R.id.tv_date_a);
				
				// Each TextView is null-checked, so a row layout lacking one of these ids skips
				// that field instead of failing.
				if (TV_class != null) {
					TV_class.setText(c.getClass_file());
				}
				if (TV_func != null) {
					TV_func.setText(c.getFunc());
				}
				if (TV_msg1 != null) {
					TV_msg1.setText(c.getMsg());
				}
				if (TV_msg2 != null) {
					TV_msg2.setText(c.getMsg2());
				}
				if (TV_date != null) {
					TV_date.setText(c.getDate());
				}
			}
			return v;
		}
	}

}
