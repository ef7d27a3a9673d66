/*
 * Contact picker for SendSms. On every resume it reads all phone rows from the contacts provider,
 * groups rows with the same contact id into one Contact holding its numbers, sorts the contacts
 * and lists their names. Typing in the search box filters the loaded list into c_orders, which
 * then backs the list until the text is cleared. Tapping a name fills a detail pane with up to
 * four numbers and slides it in. Tapping a number returns the name and that number with RESULT_OK,
 * and the options menu edits or deletes the contact shown in the detail pane.
 */
package com.dradavio.hiphone.sms;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.SoundSearcher;

import java.util.ArrayList;
import java.util.Collections;

public class SendSmsSelect extends ListActivity implements OnEditorActionListener, OnClickListener  {
	Button BTN_back;
	/**
	 * Holds the result of the latest getContactList query. It is closed before the next query and
	 * in onDestroy.
	 */
	Cursor cursor;
	EditText ET_search;
	/**
	 * The full sorted list from the last load.
	 */
	ArrayList<Contact> conOrders;
	/**
	 * The filtered list while the search text is not empty. When it is null, list positions refer
	 * to conOrders.
	 */
	ArrayList<Contact> c_orders = null;
	
	LinearLayout LO_list, LO_detail;
	LinearLayout LO_phone_1, LO_phone_2, LO_phone_3, LO_phone_4;
	ImageButton IB_msg1, IB_msg2, IB_msg3, IB_msg4;
	TextView TV_id, TV_name, TV_phone_1, TV_phone_2, TV_phone_3, TV_phone_4;
	
	private static final int MENU_EDIT = 0;
	private static final int MENU_DELETE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.send_sms_select);
		setLayout();
	}
	
	public void setLayout(){
		LO_list = (LinearLayout)findViewById(R.id.lo_sms_1);
		LO_detail = (LinearLayout)findViewById(R.id.lo_sms_2);
		
		LO_phone_1 = (LinearLayout)findViewById(R.id.lo_phone1);
		LO_phone_1.setClickable(true);
		LO_phone_1.setOnClickListener(this);
		LO_phone_2 = (LinearLayout)findViewById(R.id.lo_phone2);
		LO_phone_2.setClickable(true);
		LO_phone_2.setOnClickListener(this);
		LO_phone_3 = (LinearLayout)findViewById(R.id.lo_phone3);
		LO_phone_3.setClickable(true);
		LO_phone_3.setOnClickListener(this);
		LO_phone_4 = (LinearLayout)findViewById(R.id.lo_phone4);
		LO_phone_4.setClickable(true);
		LO_phone_4.setOnClickListener(this);
		
		ET_search = (EditText)findViewById(R.id.et_search);
		ET_search.setOnEditorActionListener(this);
		ET_search.addTextChangedListener(textWatcherInput);
		
		BTN_back = (Button)findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		
		// Created in code instead of taken from the layout. It is never displayed and only holds
		// the id of the contact in the detail pane for the menu actions.
		TV_id = new TextView(this);
		TV_name = (TextView)findViewById(R.id.tv_name);
		TV_phone_1 = (TextView)findViewById(R.id.tv_phone_1);
		TV_phone_2 = (TextView)findViewById(R.id.tv_phone_2);
		TV_phone_3 = (TextView)findViewById(R.id.tv_phone_3);
		TV_phone_4 = (TextView)findViewById(R.id.tv_phone_4);
		
		IB_msg1 = (ImageButton)findViewById(R.id.btn_msg1);
		IB_msg1.setOnClickListener(this);
		IB_msg2 = (ImageButton)findViewById(R.id.btn_msg2);
		IB_msg2.setOnClickListener(this);
		IB_msg3 = (ImageButton)findViewById(R.id.btn_msg3);
		IB_msg3.setOnClickListener(this);
		IB_msg4 = (ImageButton)findViewById(R.id.btn_msg4);
		IB_msg4.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is reloaded on every resume, so edits or deletions made in the contacts editor
		// show up on return.
		getContactList();
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		
		// Each number row and its message button return the same name and number.
		case R.id.lo_phone1:
			goSMS(TV_name.getText().toString(), TV_phone_1.getText().toString());
			break;
		case R.id.btn_msg1:
			goSMS(TV_name.getText().toString(), TV_phone_1.getText().toString());
			break;
			
		case R.id.lo_phone2:
			goSMS(TV_name.getText().toString(), TV_phone_2.getText().toString());
			break;
		case R.id.btn_msg2:
			goSMS(TV_name.getText().toString(), TV_phone_2.getText().toString());
			break;
			
		case R.id.lo_phone3:
			goSMS(TV_name.getText().toString(), TV_phone_3.getText().toString());
			break;
		case R.id.btn_msg3:
			goSMS(TV_name.getText().toString(), TV_phone_3.getText().toString());
			break;
			
		case R.id.lo_phone4:
			goSMS(TV_name.getText().toString(), TV_phone_4.getText().toString());
			break;
		case R.id.btn_msg4:
			goSMS(TV_name.getText().toString(), TV_phone_4.getText().toString());
			break;
			
		default:
			break;
		}
	}

	public void goSMS(String name, String dest){
		if(c_orders == null) c_orders = conOrders;
		// SendSms.onActivityResult reads the "person" and "phone" extras set here.
		setResult(RESULT_OK, new Intent().putExtra("person", name).putExtra("phone", dest));
		finish();
	}
	
	public void getContactList(){

		ContactAdapter c_adapter;
		// Clears any filter so that list positions map to conOrders again.
		c_orders = null;
    	conOrders = new ArrayList<Contact>();
		
    	final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		final String[] projection= new String[]{
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				};
		// Sorting by contact id puts all rows of one contact next to each other, which the
		// grouping loop below depends on.
		final String sortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED ASC";
		
		// The list is read whole here, so the cursor of an earlier load is done with.
		if(cursor != null && !cursor.isClosed()) cursor.close();
		cursor = getContentResolver().query(uri, projection, null, null, sortOrder);
		
		Contact contact;
		ArrayList<String> phone = new ArrayList<String>();
		
		String ID;
		String name;
		// The inner loop adds the number of the current row and moves on while the next row has
		// the same id, so it stops on the contact's last row and moveToNext reaches the next
		// contact. For example, rows (7,A,111), (7,A,222), (9,B,333) give A with [111, 222] and B
		// with [333].
		if( cursor.moveToFirst() ){
			do{
				phone.clear();
				
				// 같은 연락처의 번호를 모두 모은다
				do{
					phone.add( cursor.getString(2) );	// Phone
				}while( isSameContactAsNext(cursor) );

				ID = cursor.getString(0);
				name = cursor.getString(1);
				// Contact copies the numbers, so clearing phone for the next contact leaves this
				// contact unchanged.
				contact = new Contact(ID, name, phone);
				conOrders.add(contact);
			}while( cursor.moveToNext() );
		}
		
		// Display order follows Contact.compareTo, not the cursor order.
		Collections.sort(conOrders);
		c_adapter = new ContactAdapter(this, R.layout.send_sms_select_row, conOrders);
		setListAdapter(c_adapter);
	}
	
	@Override
	protected void onDestroy() {
		if(!cursor.isClosed()) cursor.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * On a match this returns true and leaves the cursor on the next row. Otherwise the cursor
	 * moves back to where it was, and on the last row it returns false without moving.
	 */
	public boolean isSameContactAsNext(Cursor c){
		if(c.isLast()) return false;
		
		boolean sameContact = false;
		String currId = c.getString(0);
		
		c.moveToNext();
		if( c.getString(0).equalsIgnoreCase(currId) ) sameContact = true;
		else c.moveToPrevious();
		
		return sameContact;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The tapped position is read from c_orders while filtering and from conOrders otherwise.
		if(c_orders == null) c_orders = conOrders;
		viewDetail(c_orders.get(position).getContact_id(), c_orders.get(position).getName(), c_orders.get(position).getPhone());
		stepDetail();
	}
	

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves editor actions to the default handling, since filtering is done
		// by textWatcherInput.
		return false;
	}

	/**
	 * Back in the detail view returns to the list instead of closing. Every other key, such as
	 * volume, goes on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( event.getAction() == KeyEvent.ACTION_DOWN ) {
			
			switch(event.getKeyCode()) {
			// In the list view MENU is consumed here. In the detail view false is returned without
			// calling super.
			case KeyEvent.KEYCODE_MENU:
				if(LO_list.getVisibility() == View.VISIBLE){
					return true;
				}
				else if(LO_detail.getVisibility() == View.VISIBLE){
					return false;
				}
				break;
				
			// In the list view Back closes the picker without setting a result. In the detail view
			// it slides back to the list.
			case KeyEvent.KEYCODE_BACK:
				if(LO_list.getVisibility() == View.VISIBLE){
					finish();
					return false;
				}
				else if(LO_detail.getVisibility() == View.VISIBLE){
					stepList();
					return false;
				}
				break;

			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	TextWatcher textWatcherInput = new TextWatcher() {public void afterTextChanged(Editable incomingEditable) {}
		public void beforeTextChanged(CharSequence inCharSequence,int start, int before, int count) {}
		
		public void onTextChanged(CharSequence incomingCharSequence,int start, int before, int count) {
			String search = incomingCharSequence.toString();
			// Every change to the text filters the list again.
			searchNreview(search);
		}
	};
	
	public void searchNreview(String search){
		
		// Empty search text removes the filter and queries the provider again.
		if( search.equals("")){
			c_orders = null;
			getContactList();
		}
		else if( conOrders != null ){
			ContactAdapter c_adapter;
			c_orders = new ArrayList<Contact>();
			
			for(int i=0; i<conOrders.size(); i++){
				if( SoundSearcher.matchString(conOrders.get(i).getName(), search) ){
					// A match is decided by SoundSearcher.matchString on the contact name, and the
					// matching contact is copied into the filtered list.
					Contact c = new Contact(conOrders.get(i).getContact_id(), conOrders.get(i).getName(), conOrders.get(i).getPhoneArray());
					c_orders.add(c);
				}
			}
			
			Collections.sort(c_orders);
			// The filtered adapter is given the contact_row layout, but getView always inflates
			// send_sms_select_row for new rows.
			c_adapter = new ContactAdapter(this, R.layout.contact_row, c_orders);
			setListAdapter(c_adapter);
		}
	}
	
	/**
	 * Holds one contact's id, name and a private copy of its numbers. getPhone and getPhoneArray
	 * return the same list.
	 */
	private class Contact implements Comparable<Contact>{

		private String contact_id;
		private String name;
		private ArrayList<String> phone = new ArrayList<String>();
		
		public Contact(String contact_id, String name, ArrayList<String> phone) {
			this.contact_id = contact_id;
			this.name = name;
			for(int i=0; i<phone.size(); i++){
				this.phone.add( phone.get(i) );
			}
		}
		
		public String getContact_id() {
			return contact_id;
		}

		public String getName() {
			return name;
		}

		public ArrayList<String> getPhone() {
			return phone;
		}
		
		public ArrayList<String> getPhoneArray() {
			return phone;
		}
		
		// 영문 이름보다 한글 이름을 앞에 둔다
		public int compareTo(Contact c) {
			
			// Starts from String.compareTo and shifts the result by 100000 when exactly one first
			// character is above 256, which puts those names first. For example, "김" against "Kim"
			// gives a negative result, so "김" sorts first. A first character equal to 256 gets no
			// shift.
			char first = name.charAt(0);
			char otherFirst = c.name.charAt(0);
			
			int cpt = name.compareTo(c.name);
			
			if ((first < 256) && (otherFirst > 256)){
				cpt = cpt + 100000;
			}
			else if((first > 256) && (otherFirst < 256)){
				cpt = cpt - 100000;			
			}
			return cpt;
		}
	}

	private class ContactAdapter extends ArrayAdapter<Contact>{

		private ArrayList<Contact> items;

		public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			
			// items is the same list passed to super, so getView reads the adapter's own data.
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			
			// A recycled row is reused, and only its name text is replaced.
			if(v == null){
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.send_sms_select_row, null);
			}
			
			Contact c = items.get(position);
			
			if(c != null){
				TextView tv1 = (TextView)v.findViewById(R.id.send_sms_select_row_name);
				if(tv1 != null){
					tv1.setText(c.getName());
				}
			}
			return v;
		}
	}

	public void viewDetail(String id, String name, ArrayList<String> phone){
		TV_id.setText(id);
		TV_name.setText(name);
		
		// With one to three numbers the unused rows are hidden. With four or more, four rows are
		// shown and any further numbers are not displayed.
		int phoneCount = phone.size();
		switch(phoneCount){
		case 1:
			LO_phone_1.setVisibility(View.VISIBLE);
			LO_phone_2.setVisibility(View.GONE);
			LO_phone_3.setVisibility(View.GONE);
			LO_phone_4.setVisibility(View.GONE);
			TV_phone_1.setText(phone.get(0));
			break;
		case 2:
			LO_phone_1.setVisibility(View.VISIBLE);
			LO_phone_2.setVisibility(View.VISIBLE);
			LO_phone_3.setVisibility(View.GONE);
			LO_phone_4.setVisibility(View.GONE);
			TV_phone_1.setText(phone.get(0));
			TV_phone_2.setText(phone.get(1));
			break;
		case 3:
			LO_phone_1.setVisibility(View.VISIBLE);
			LO_phone_2.setVisibility(View.VISIBLE);
			LO_phone_3.setVisibility(View.VISIBLE);
			LO_phone_4.setVisibility(View.GONE);
			TV_phone_1.setText(phone.get(0));
			TV_phone_2.setText(phone.get(1));
			TV_phone_3.setText(phone.get(2));
			break;
		default:
			LO_phone_1.setVisibility(View.VISIBLE);
			LO_phone_2.setVisibility(View.VISIBLE);
			LO_phone_3.setVisibility(View.VISIBLE);
			LO_phone_4.setVisibility(View.VISIBLE);
			TV_phone_1.setText(phone.get(0));
			TV_phone_2.setText(phone.get(1));
			TV_phone_3.setText(phone.get(2));
			TV_phone_4.setText(phone.get(3));
			break;
		}
	}
	
	public void stepDetail(){
		// Both panes are made visible so that both slides draw. Afterwards only the detail pane
		// stays visible, and onKeyDown checks this to decide what Back does.
		LO_list.setVisibility(View.VISIBLE);
		LO_detail.setVisibility(View.VISIBLE);
		
		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		// Both animations start after the same 20 ms offset, so they move together.
		slideOut.setStartOffset(20);
		slideIn.setStartOffset(20);
		
		LO_list.startAnimation(slideOut);
		LO_detail.startAnimation(slideIn);
		LO_list.setVisibility(View.GONE);
	}
	
	public void stepList(){
		// The mirror of stepDetail. It leaves only the list visible, so Back closes the picker
		// again.
		LO_list.setVisibility(View.VISIBLE);
		LO_detail.setVisibility(View.VISIBLE);
		
		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
		slideOut.setStartOffset(20);
		slideIn.setStartOffset(20);
		
		LO_list.startAnimation(slideIn);
		LO_detail.startAnimation(slideOut);
		LO_detail.setVisibility(View.GONE);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		// The item ids are the constants matched in onOptionsItemSelected.
		menu.add(0, MENU_EDIT, 0, "수정").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_DELETE, 0, "삭제").setIcon(android.R.drawable.ic_menu_delete);
		
		return true; 
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case MENU_EDIT:
			// TV_id holds the id of the contact last shown in the detail pane.
			updateContact(TV_id.getText().toString());
			break;
		case MENU_DELETE:
			deleteContact(TV_id.getText().toString());
			break;
		}
		return true;
	}
	
	public void updateContact(String contact_id){
		Intent updateIntent = new Intent(Intent.ACTION_EDIT);
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // The edit URI is Contacts.CONTENT_URI followed by "/" and the id, opened with
        // ACTION_EDIT.
        updateIntent.setData(Uri.parse(uri + "/" + contact_id));
        startActivity(updateIntent);
	}
	
	public void deleteContact(String contact_id){
		// Deletes every raw contact whose contact_id matches, and the number of deleted rows
		// chooses the toast.
		int deleteLine = getContentResolver().delete(
				ContactsContract.RawContacts.CONTENT_URI, "contact_id=?",
				new String[] { contact_id });

		if (deleteLine == 0) {
			Toast.makeText(SendSmsSelect.this, "삭제 실패", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(SendSmsSelect.this, "삭제 성공", Toast.LENGTH_SHORT).show();			
		}
		
		// Finishes without setResult, so the caller receives RESULT_CANCELED and leaves its fields
		// unchanged.
		finish();
	}
}
