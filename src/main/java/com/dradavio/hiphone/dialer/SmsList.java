/*
 * Lists stored SMS records from SmsDB, rebuilt on every resume so messages sent through SendSms
 * appear on return. viewSMSList reads four columns separately and pairs them by index into SMS
 * rows, which SmsAdapter draws. The options menu offers one action, which deletes every record and
 * redraws the list.
 */
package com.dradavio.hiphone.dialer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.SmsDB;
import com.dradavio.hiphone.sms.SendSms;

import java.util.ArrayList;

public class SmsList extends ListActivity implements View.OnClickListener{
	
	Button BTN_newMsg, BTN_back;
	/**
	 * Id of the only options-menu item, checked in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sms_list);
		
		setLayout();
	}
	
	public void setLayout(){
		BTN_back = (Button)findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		
		BTN_newMsg = (Button)findViewById(R.id.btn_newmsg);
		BTN_newMsg.setOnClickListener(this);
	}
	
	protected void onResume(){
		super.onResume();
		viewSMSList();
	}
	
	public void onClick(View view){
		switch(view.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_newmsg:
			Intent i = new Intent(SmsList.this, SendSms.class);
			startActivity(i);
			break;
		}
	}

	public void viewSMSList(){
		SmsDB sDB = new SmsDB();
		SmsDB.DBHelper dHelper = new SmsDB.DBHelper(this);
		SQLiteDatabase db = dHelper.getReadableDatabase();
		
		// Each column is read as its own list, and the lists are paired by index, so they must be
		// in the same row order.
		ArrayList<String> destNm = sDB.readDestName(db);
		ArrayList<String> destNo = sDB.readDestNo(db);
		ArrayList<String> content = sDB.readContent(db);
		ArrayList<String> date = sDB.readDate(db);
		dHelper.close();
		db.close();
		
		ArrayList<SMS> sms = new ArrayList<SMS>();
		
		// If any column is null, an empty adapter is set so the list shows no rows instead of
		// stale ones.
		if(destNm==null || destNo==null || content==null || date==null){
			SmsAdapter sa = new SmsAdapter(this, R.layout.sms_list_row, sms);
			setListAdapter(sa);
			return;
		}
		
		// The loop runs to destNm.size(), so every other list must have at least that many
		// entries.
		for(int i=0; i<destNm.size();i++){
			SMS s = new SMS(destNm.get(i), destNo.get(i), content.get(i), date.get(i));
			sms.add(s);
		}
		
		SmsAdapter sa = new SmsAdapter(this, R.layout.sms_list_row, sms);
		setListAdapter(sa);
	}
	
	public class SMS{
		private String name;
		private String phone;
		private String content;
		private String date;
		
		public SMS(String name, String phone, String content, String date){
			this.name = name;
			this.phone = phone;
			this.content = content;
			this.date = date;
		}
		
		public String getName(){
			return name;
		}
		
		public String getPhone(){
			return phone;
		}
		
		public String getDate(){
			return date;
		}
		
		public String getContent(){
			return content;
		}
	}
	
	private class SmsAdapter extends ArrayAdapter<SMS>{

		private ArrayList<SMS> items;
		
		public SmsAdapter(Context context, int textViewResourceId, ArrayList<SMS> items){
			super(context, textViewResourceId, items);
			this.items = items;
		}
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if(v == null){
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sms_list_row, null);
			}
			SMS c = items.get(position);
			if(c!=null){
				TextView name = (TextView)v.findViewById(R.id.tv_dest);
				TextView content = (TextView)v.findViewById(R.id.tv_content);
				TextView date = (TextView)v.findViewById(R.id.tv_date);
				
				if(name != null){
					// Example: name "555" with phone "555" shows "TO : 555", while name "Home"
					// with phone "555" shows "TO : Home(555)".
					if (c.getName().equalsIgnoreCase(c.getPhone())){
						name.setText("TO : "+ c.getPhone());
					}
					else{
						name.setText("TO : "+ c.getName()+ "("+c.getPhone()+")");
					}
				}
				
				if(content != null){
					content.setText(c.getContent());
				}
				
				if(date != null){
					date.setText(c.getDate());
				}
			}
			
			return v;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Label is the "all" string followed by the "delete" string, with the system delete icon.
		menu.add(Menu.NONE, MENU_ITEM, Menu.NONE, getString(R.string.all)+" "+getString(R.string.del)).setIcon(android.R.drawable.ic_menu_delete);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SmsDB sDB = new SmsDB();
		SmsDB.DBHelper dHelper = new SmsDB.DBHelper(this);
		// The database is opened before the switch and closed after it, even when no case matches.
		SQLiteDatabase db = dHelper.getReadableDatabase();
		
		switch(item.getItemId()){
		case MENU_ITEM:
			sDB.deleteAll(db);
			// viewSMSList opens its own helper, so the list is read again after the delete.
			viewSMSList();
			break;
		}
		
		dHelper.close();
		db.close();
		
		return super.onOptionsItemSelected(item);
	}
}
