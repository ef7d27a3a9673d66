/*
 * Shows one contact received through intent extras, namely an id, a name and up to four phone
 * numbers, with favorite, message and call buttons on each number's row. onCreate builds the
 * layout and then fills it from the bundle, and onResume hides the favorite button of any number
 * already stored in FavoriteDB. A click reads the name and that row's number text and routes to
 * addFav, sms or call. The options menu uses the id kept from the bundle to open the system
 * contact editor or to delete the contact's raw contacts.
 */
package com.dradavio.hiphone.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.FavoriteDB;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.sms.SendSms;

import java.util.ArrayList;
import java.util.Locale;

public class ContactDetail extends Activity implements View.OnClickListener {
// 연락처 상세보기
	
    /** 상세보기 컨택스트 **/
    Context context;

    /** 버튼 정의 **/
    Button 			BTN_back; 			//뒤로가기
    ImageButton 	BTN_msg1, 	BTN_msg2, 	BTN_msg3, 	BTN_msg4; 	//문자보내기 
    ImageButton 	BTN_call1, 	BTN_call2, 	BTN_call3, 	BTN_call4;	//전화하기 
    ImageButton 	BTN_fav1, 	BTN_fav2, 	BTN_fav3, 	BTN_fav4;	//즐겨찾기 추가

    /**
     * Only row one starts visible: setLayout hides rows two to four, and getBundle shows one row
     * for each number it receives.
     */
    LinearLayout	LO_p1,		LO_p2,		LO_p3,		LO_p4;		//전화번호 보이기용 레이아웃
    
    /** 상세보기 텍스트 뷰 **/
    TextView TV_name; 													//이름
    TextView TV_phone1,	TV_phone2,	TV_phone3,	TV_phone4;			//전화번호

    /**
     * Set from the "id" extra and passed to updateContact and deleteContact. It stays empty when
     * the intent carries no extras.
     */
    public String contactID="";
    public String language;

    /**
     * Item ids given to menu.add, which onOptionsItemSelected switches on.
     */
    private static final int MENU_EDIT = 0;
    private static final int MENU_DELETE = 1;
    
    /**
     * Assigned in onResume, not in onCreate, so call() depends on onResume having run before a
     * button is clicked.
     */
    MyApplication myapp;

    /**
     * setLayout must run before getBundle, because getBundle writes into the views and layouts
     * that setLayout looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {									//액티비티 시작!
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.contact_detail);
		setLayout();
		Locale systemLocale = getResources().getConfiguration().locale;
    	language = systemLocale.getLanguage();
		getBundle();
		
		
    }

    /**
     * Registers this activity as the single listener for all thirteen buttons; onClick tells them
     * apart by view id.
     */
    public void setLayout() //레이아웃 초기화
    {
    	LO_p1 = (LinearLayout) findViewById(R.id.lo_phone1);
    	LO_p2 = (LinearLayout) findViewById(R.id.lo_phone2);
    	LO_p3 = (LinearLayout) findViewById(R.id.lo_phone3);
    	LO_p4 = (LinearLayout) findViewById(R.id.lo_phone4);
    	LO_p2.setVisibility(View.GONE);
    	LO_p3.setVisibility(View.GONE);
    	LO_p4.setVisibility(View.GONE);
    	TV_name = (TextView) findViewById(R.id.tv_name);
	    TV_phone1 = (TextView) findViewById(R.id.tv_phone1);
	    TV_phone2 = (TextView) findViewById(R.id.tv_phone2);
	    TV_phone3 = (TextView) findViewById(R.id.tv_phone3);
	    TV_phone4 = (TextView) findViewById(R.id.tv_phone4);

	    BTN_fav1 = (ImageButton) findViewById(R.id.btn_fav1);
	    BTN_fav2 = (ImageButton) findViewById(R.id.btn_fav2);
	    BTN_fav3 = (ImageButton) findViewById(R.id.btn_fav3);
	    BTN_fav4 = (ImageButton) findViewById(R.id.btn_fav4);

	    BTN_fav1.setOnClickListener(this);
	    BTN_fav2.setOnClickListener(this);
	    BTN_fav3.setOnClickListener(this);
	    BTN_fav4.setOnClickListener(this);

	    BTN_msg1 = (ImageButton) findViewById(R.id.btn_msg1);
	    BTN_msg2 = (ImageButton) findViewById(R.id.btn_msg2);
	    BTN_msg3 = (ImageButton) findViewById(R.id.btn_msg3);
	    BTN_msg4 = (ImageButton) findViewById(R.id.btn_msg4);

	    BTN_msg1.setOnClickListener(this);
	    BTN_msg2.setOnClickListener(this);
	    BTN_msg3.setOnClickListener(this);
	    BTN_msg4.setOnClickListener(this);

	    BTN_call1 = (ImageButton) findViewById(R.id.btn_call1);
	    BTN_call2 = (ImageButton) findViewById(R.id.btn_call2);
	    BTN_call3 = (ImageButton) findViewById(R.id.btn_call3);
	    BTN_call4 = (ImageButton) findViewById(R.id.btn_call4);

	    BTN_call1.setOnClickListener(this);
	    BTN_call2.setOnClickListener(this);
	    BTN_call3.setOnClickListener(this);
	    BTN_call4.setOnClickListener(this);

	    BTN_back = (Button) findViewById(R.id.btn_back);
	    BTN_back.setOnClickListener(this);
    }
    

    /**
     * Runs each time the activity comes back to the front, so the favorite buttons are checked
     * again against the database on every return, not only on first display.
     */
    protected void onResume()  {		// 액티비티 resume 시점
        super.onResume();
        context = this;
        myapp = (MyApplication) (context.getApplicationContext());
        myapp.setActivity(this);
		setFav();
    }

    /**
     * Each row's buttons read the current text of that row's phone TextView, and every favorite or
     * message action also reads the name from TV_name.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.btn_back:
            finish();
            break;

        case R.id.btn_fav1:
        	addFav(TV_name.getText().toString(), TV_phone1.getText().toString());
        	break;
        case R.id.btn_msg1:
		    sms(TV_name.getText().toString(), TV_phone1.getText().toString());
		    break;
        case R.id.btn_call1:
		    call(TV_phone1.getText().toString());
		    break;

        case R.id.btn_fav2:
        	addFav(TV_name.getText().toString(), TV_phone2.getText().toString());
        	break;
        case R.id.btn_msg2:
		    sms(TV_name.getText().toString(), TV_phone2.getText().toString());
        	break;
        case R.id.btn_call2:
		    call(TV_phone2.getText().toString());
        	break;

        case R.id.btn_fav3:
        	addFav(TV_name.getText().toString(), TV_phone3.getText().toString());
        	break;
        case R.id.btn_msg3:
		    sms(TV_name.getText().toString(), TV_phone3.getText().toString());
        	break;
        case R.id.btn_call3:
		    call(TV_phone3.getText().toString());
        	break;

        case R.id.btn_fav4:
        	addFav(TV_name.getText().toString(), TV_phone4.getText().toString());
        	break;
        case R.id.btn_msg4:
		    sms(TV_name.getText().toString(), TV_phone4.getText().toString());
        	break;
        case R.id.btn_call4:
		    call(TV_phone4.getText().toString());
        	break;
        	
        }
    }

	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * With a "phone" list of size 2, rows one and two are shown and filled from indexes 0 and 1,
	 * while rows three and four stay hidden; entries after the fourth are ignored.
	 */
	public void getBundle()	{		// 번들로 받아오는 이름, 전화번호 의 값을 표시한다 
	
		ArrayList<String> AL_Phone = new ArrayList<String>();
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle != null) {
			contactID = bundle.getString("id");
			
			TV_name.setText(bundle.getString("name"));
			// When extras exist, the bundle is expected to carry a "phone" list, because size() is
			// called on it directly.
			AL_Phone = bundle.getStringArrayList("phone");
			if(AL_Phone.size() >= 1){
				if(LO_p1.getVisibility() == View.GONE){
					LO_p1.setVisibility(View.VISIBLE);
				}
				TV_phone1.setText(AL_Phone.get(0));
			}
			if(AL_Phone.size() >= 2){
				if(LO_p2.getVisibility() == View.GONE){
					LO_p2.setVisibility(View.VISIBLE);
				}
				TV_phone2.setText(AL_Phone.get(1));
			}			
			if(AL_Phone.size() >= 3){
				if(LO_p3.getVisibility() == View.GONE){
					LO_p3.setVisibility(View.VISIBLE);
				}
				TV_phone3.setText(AL_Phone.get(2));
			}
			if(AL_Phone.size() >= 4){
				if(LO_p4.getVisibility() == View.GONE){
					LO_p4.setVisibility(View.VISIBLE);
				}
				TV_phone4.setText(AL_Phone.get(3));
			}
		}
		
	}
	
	// 이미 즐겨찾기에 있는 번호는 추가 버튼을 숨긴다
	public void setFav(){
		// Every favorite's phone is compared, ignoring case, with each row's text, and a match
		// hides that row's add button; rows are never shown again here.
		FavoriteDB fDB = new FavoriteDB();
		FavoriteDB.DBHelper dbH = new FavoriteDB.DBHelper(this);
		SQLiteDatabase db = dbH.getReadableDatabase();
		ArrayList<FavoriteDB.PersonInfo> favorites = fDB.readDB(db);
	    if (favorites != null) {
	    	// The favorites are already copied into the list, so the database is closed before the loop.
	    	dbH.close();
	        db.close();
	        
	        String p1= TV_phone1.getText().toString();
	        String p2= TV_phone2.getText().toString();
	        String p3= TV_phone3.getText().toString();
	        String p4= TV_phone4.getText().toString();
	        if(p2== null) p2="";
	        if(p3== null) p3="";
	        if(p4== null) p4="";
	        for (int i = 0; i < favorites.size(); i++){
	        	if(p1.equalsIgnoreCase(favorites.get(i).getPhone()))BTN_fav1.setVisibility(View.GONE);
	        	// Once a row's text is empty, the rest of this iteration is skipped, so a later
	        	// row is compared only while every row before it holds text.
	        	if("".equalsIgnoreCase(p2)) continue;
	        	if(p2.equalsIgnoreCase(favorites.get(i).getPhone()))BTN_fav2.setVisibility(View.GONE);
	        	if("".equalsIgnoreCase(p3)) continue;
	        	if(p3.equalsIgnoreCase(favorites.get(i).getPhone()))BTN_fav3.setVisibility(View.GONE);
	        	if("".equalsIgnoreCase(p4)) continue;
	        	if(p4.equalsIgnoreCase(favorites.get(i).getPhone()))BTN_fav4.setVisibility(View.GONE);
	        }
	    }		
	}
	
	/**
	 * writeDB's result decides the toast. On success, the first row whose text equals destNo,
	 * checked from row one to row four, has its add button hidden; if rows two and three hold the
	 * same number, only row two's button is hidden.
	 */
	public void addFav(String name, String destNo){
		
    	FavoriteDB fDB = new FavoriteDB();
		FavoriteDB.DBHelper dbH = new FavoriteDB.DBHelper(this);
    	// The database helper and connection opened here are closed at the end on both the success
    	// and the failure path.
    	SQLiteDatabase db = dbH.getReadableDatabase();
    	boolean isWriteOk = false;
    	isWriteOk = fDB.writeDB(db,name, destNo);

    	if (isWriteOk == false) {
    		Toast.makeText(this, getString(R.string.add) + " " + getString(R.string.failed),
    		Toast.LENGTH_SHORT).show();
    		
    	}else {
    		Toast.makeText(this, getString(R.string.add) + " " + getString(R.string.success),
    		Toast.LENGTH_SHORT).show();     		
    		if(destNo.equalsIgnoreCase(TV_phone1.getText().toString())) BTN_fav1.setVisibility(View.GONE);
            else if(destNo.equalsIgnoreCase(TV_phone2.getText().toString()))BTN_fav2.setVisibility(View.GONE);
            else if(destNo.equalsIgnoreCase(TV_phone3.getText().toString()))BTN_fav3.setVisibility(View.GONE);
            else if(destNo.equalsIgnoreCase(TV_phone4.getText().toString()))BTN_fav4.setVisibility(View.GONE);
    	}
    	dbH.close();
        db.close();
	}

	/**
	 * Hands the name and number to SendSms as the "name" and "phone" extras; nothing is sent from
	 * this screen.
	 */
	public void sms(String name, String destNo) {
		
	    Intent i = new Intent(this, SendSms.class);
	    i.putExtra("name", name);
		i.putExtra("phone", destNo);
	    startActivity(i);
	}

	
	/**
	 * The number returned by Common.call, not the raw row text, is the value stored as the
	 * destination, dialed and written to history.
	 */
	public void call(String dest) {
		Log.d(null, "::: d" + dest);
		Common common = new Common();
		String number = common.call(dest);
		myapp.setDest(number);

		long sessionId = myapp.call(number);
       
        // A session id of zero or less counts as a failed call: the dialog is dismissed and the
        // toast appends the code, for example "Errcode:-1". Only a positive id leads to a history
        // entry marked "s".
        if (sessionId <= 0) {
        	myapp.dismissDialog();
        	Toast.makeText(this, getString(R.string.call_fail) + "Errcode:"
					+ sessionId, Toast.LENGTH_SHORT).show();
        	return;
        }else {
    		common.saveAtHistory(this, "s", number);			
		}
	}

	/**
	 * MENU_EDIT and MENU_DELETE are the ids that onOptionsItemSelected maps to edit and delete.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// The labels are fixed strings rather than resources, and the ids match the cases in
		// onOptionsItemSelected.
		menu.add(0, MENU_EDIT, 0, "수정")
		.setIcon(android.R.drawable.ic_menu_edit);

		menu.add(0, MENU_DELETE, 0, "삭제")
		.setIcon(android.R.drawable.ic_menu_delete);
		
		return true;
	}
	
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Any item id outside the two cases falls through with no action, yet the method still
	    // returns true.
	    switch (item.getItemId()) {
	    case MENU_EDIT:
	    	updateContact(contactID);
	        break;
	    case MENU_DELETE:
	    	deleteContact(contactID);
	        break;
	    }
	    
	    return true;
	}
	
	
	
	/**
	 * Appends the id to the contacts content URI, so id "42" gives the contacts URI followed by
	 * "/42". It opens that URI with ACTION_EDIT, then finishes this screen, so going back from the
	 * editor does not return to this detail view.
	 */
	public void updateContact(String contact_id) {
		Intent updateIntent = new Intent(Intent.ACTION_EDIT);
		String uri = ContactsContract.Contacts.CONTENT_URI + "";
		Uri person = Uri.parse(uri + "/" + contact_id);
		updateIntent.setData(person);
		startActivity(updateIntent);
		finish();
	}

	public void deleteContact(String contact_id) {	
		// Removes every raw contact whose CONTACT_ID equals the id. The returned row count decides
		// the toast, and zero means nothing matched.
		int deleteLine = getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
				ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contact_id) });
		if (deleteLine == 0) {
			Toast.makeText(this, getString(R.string.del) + " " + getString(R.string.failed),
					Toast.LENGTH_SHORT).show();
		}else{ 
			Toast.makeText(this, getString(R.string.del) + " " + getString(R.string.success),
		    	Toast.LENGTH_SHORT).show();
		}    		
		// The screen closes after either outcome, including when nothing was deleted.
		finish();
	}
}
