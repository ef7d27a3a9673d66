/*
 * Full-screen incoming-call screen. It shows over the lock screen, rings or vibrates according to
 * the ringer mode, and names the caller by matching the number stored under call_info against the
 * device contacts. Answer and reject go through AppService.sdk with the session id kept in
 * account_info. Answering opens CallRecvService, while rejecting or a failed answer clears the
 * call flags and sets the session id to -1. On the first resume the account's background flag is
 * saved and switched off; onDestroy restores it and stops the ringing.
 */
package com.dradavio.hiphone.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.Sound;

import java.util.ArrayList;

public class CallIncomingService extends Activity implements View.OnClickListener{

	Context context;
	AccountDB acc;
	Common common;
	
	Cursor cur;
	ArrayList<Contact> AL_contact;
	
	TextView TV_callername, TV_dest;
	Button BTN_recv, BTN_reject;
	
	boolean savedBack;
	Sound sound;
	int preVol = 0;
	Vibrator vibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature has to be requested before setContentView, so this order is fixed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call_incoming);
		
		// common must exist before the log call just below it.
		initClass();
		common.log("CallIncomingService onCreate()");
		
		// Published so AppService can reach this screen. onDestroy clears this reference again; the
		// receive screen, which opens before this one is destroyed, clears its own.
		AppService.callIncomingService = this;
		AppService.callRecvService = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		common.log("CallIncomingService onResume()");
		// These flags let the screen appear over the keyguard, dismiss it, wake the display and
		// keep it lit while the call is offered.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		);
		
		initClass();
		setLayout();
		
		// The contact list is rebuilt on each resume, so the lookup for TV_callername further down
		// sees current contacts.
		getContactList();
		
		// ringtoneStart gets its AudioManager through context, so context has to be assigned
		// before the first ring starts.
		context = this;
		// The ringing starts on the first resume only (nothing rings before it): a later one
		// would save the raised volume and start a second bell.
		if (vibrator == null) {
			savedBack = acc.getBackground(this);
			common.log("CallIncomingService.onCreate() background="+savedBack);
			// Background mode stays off while this screen is up. onDestroy puts the saved value back.
			acc.setBackground(this, false);
			
			ringtoneStart();
		}
		
		TV_callername.setText(getCallername(getDest(this)));
		TV_dest.setText(getDest(this));
	}
	
	/**
	 * MODE_MULTI_PROCESS makes the preferences be reread, so a destination written by another
	 * process is seen. Returns an empty string when the key is missing or the context is null.
	 */
	public String getDest(Context c){
		if(c == null) return "";
		
		SharedPreferences prefs = c.getSharedPreferences("call_info", Context.MODE_MULTI_PROCESS);
		return prefs.getString("dest", "");
	}
	
	public void setDest(Context c, String dest){
		if(c == null) return;
		
		SharedPreferences prefs = c.getSharedPreferences("call_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("dest", dest);
		ed.commit();
	}
	
	/**
	 * Returns an empty string when no contact matches, which leaves the caller name blank.
	 */
	public String getCallername(String dest){
		return getNameForContact(dest);
	}
	
	public void ringtoneStart(){
		AudioManager mAudioManager;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // Silent mode matches neither case, so nothing rings or vibrates and sound stays null.
        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
            	// Waits 1 s, vibrates 1 s and pauses 1 s. Repeat index 0 replays the whole pattern
            	// until cancel is called.
            	long[] vPattern = {1000, 1000, 1000};
                vibrator.vibrate(vPattern, 0);
            	break;
                
            case AudioManager.RINGER_MODE_NORMAL:
            	// The current music volume is stored in preVol before it is raised, so volumeBack
            	// can restore it when ringtoneStop runs.
            	volumeMax();
                sound = new Sound(this);
                sound.playBell(this);
                break;
        }
	}
	
	public void ringtoneStop(){
		// vibrator is assigned only in ringtoneStart, so this relies on onResume having run.
		if(vibrator.hasVibrator()){
			vibrator.cancel();
		}
		// Only the normal ringer mode raised the volume and rang the bell.
		if(sound!= null) {
			volumeBack();
			sound.stopBell();
		}
	}
	
	public void initClass(){
		common = new Common();
		acc = new AccountDB();
	}
	
	public void setLayout(){
		TV_callername = (TextView) findViewById(R.id.tv_callername);
		TV_callername.setText("");
		TV_dest = (TextView) findViewById(R.id.tv_callerid);
		BTN_recv = (Button) findViewById(R.id.btn_recv);
		BTN_recv.setOnClickListener(this);
		BTN_reject = (Button) findViewById(R.id.btn_reject);
		BTN_reject.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Puts back the background flag saved on the first resume before the ringing stops and the
		// static reference is cleared.
		acc.setBackground(this, savedBack);
		ringtoneStop();
		
		AppService.callIncomingService = null;
		super.onDestroy();
	}
	
	public long getSessionId(){
		// Returns 0 when no session id has been stored.
		SharedPreferences prefs = getSharedPreferences("account_info", Context.MODE_MULTI_PROCESS);
		long sessionid = prefs.getLong("sessionid", 0);
		common.log("CallIncomingService getSessionId="+sessionid);
		return sessionid;
	}
	
	public void setSessionId(long sessionId){
		common.log("CallIncomingService setSessionId()="+sessionId);
		SharedPreferences prefs = getSharedPreferences("account_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong("sessionid", sessionId);
		ed.commit();
	}
	
	@Override
	public void onClick(View v) {
		int rst = 0;
		switch(v.getId()){
		case R.id.btn_recv:
			rst = AppService.sdk.answerCall(getSessionId(), false);
			common.log("CallIncomingService recvCall("+getSessionId()+") rst="+rst);
			// Only -60024 and -60002 count as a failed answer. Any other result, including other
			// negative values, opens the receive screen.
			if(rst != -60024 && rst != -60002){
				startActivity(new Intent(this, CallRecvService.class));
				finish();
			} else {
				// A failed answer resets the call flags and the session id, just as a rejection
				// does, so the next incoming call starts from a clean state.
				Toast.makeText(this, "수신 신호가 약합니다. 잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
				setIsCalling(false);
				setIsCallConnected(false);
				setSessionId(-1);
				finish();
			}
			break;
		case R.id.btn_reject:
			// The rejection result is only logged. The flags and the session id are reset whatever
			// it is.
			rst = AppService.sdk.rejectCall(getSessionId(), 486);
			common.log("CallIncomingService rejectCall("+getSessionId()+") rst="+rst);
			setIsCalling(false);
			setIsCallConnected(false);
			setSessionId(-1);
			finish();
			break;
		}
	}
	
	public void volumeMax(){
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Covers the music stream only; the bell is assumed to play on it.
		preVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_PLAY_SOUND);
	}
	
	public void volumeBack(){
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, preVol, AudioManager.FLAG_PLAY_SOUND);
	}
	
	public boolean getIsCalling(){
		SharedPreferences prefs = getSharedPreferences("call_info", Context.MODE_MULTI_PROCESS);
		boolean isCalling = prefs.getBoolean("is_calling", false);
		common.log("CallIncomingService getIsCallConnected()="+isCalling);
		return isCalling;
	}
	
	public void setIsCalling(boolean isCalling){
		common.log("CallIncomingService setIsCallConnected()="+isCalling);
		SharedPreferences prefs = getSharedPreferences("call_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("is_calling", isCalling);
		ed.commit();
	}
	
	public boolean getIsCallConnected(){
		SharedPreferences prefs = getSharedPreferences("call_info", Context.MODE_MULTI_PROCESS);
		boolean isCallConnected = prefs.getBoolean("is_call_connected", false);
		common.log("CallIncomingService getIsCallConnected()="+isCallConnected);
		return isCallConnected;
	}
	
	public void setIsCallConnected(boolean isCallConnected){
		common.log("CallIncomingService setIsCallConnected()="+isCallConnected);
		SharedPreferences prefs = getSharedPreferences("call_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("is_call_connected", isCallConnected);
		ed.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return false;	// stop back key
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Rows are sorted by CONTACT_ID so that all numbers of one contact are adjacent. isSameContactAsNext
	 * folds them into one Contact with hyphens removed. Example: (7, "A", "010-1234-5678") and (7,
	 * "A", "02-555-0000") give one Contact with ["01012345678", "025550000"].
	 */
	public void getContactList(){
		AL_contact = null;
		AL_contact = new ArrayList<Contact>();
		
		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = {CommonDataKinds.Phone.CONTACT_ID,
							   CommonDataKinds.Phone.DISPLAY_NAME,
							   CommonDataKinds.Phone.NUMBER };
		String sortOrder = CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED ASC";
		
		cur = this.getContentResolver().query(uri, projection, null, null, sortOrder);
		
		if(cur != null){
			ArrayList<String> phone = new ArrayList<String>();
			
			if(cur.moveToFirst()){
				do{
					phone.clear();
					
					do{
						phone.add(cur.getString(2));
					} while(isSameContactAsNext());
					
					String ID = cur.getString(0);
					String name = cur.getString(1);
					
					for(int i=0;i<phone.size();i++){
						phone.set(i, phone.get(i).replaceAll("-", ""));
					}
					
					Contact contact = new Contact(ID, name, phone);
					AL_contact.add(contact);
					
				} while(cur.moveToNext());
			}
			if(!cur.isClosed()){
				cur.close();
			}
		}
	}
	
	/**
	 * If the next row has the same contact id, the cursor is left on that row so the caller's loop
	 * adds its number. If not, the cursor moves back so that moveToNext in getContactList lands on
	 * the next contact's first row. On the last row it returns false without moving.
	 */
	public boolean isSameContactAsNext(){
		boolean sameContact = false;
		if(cur.isLast() == false){
			String ID = cur.getString(0);
			cur.moveToNext();
			if(cur.getString(0).equalsIgnoreCase(ID)){
				sameContact = true;
			} else {
				cur.moveToPrevious();
			}
		}
		return sameContact;
	}
	
	public String getNameForContact(String search){
		if(search == null) return "";
		if(search.equalsIgnoreCase("")) return "";
		
		// A leading "82" is replaced with "0": "821012345678" becomes "01012345678". The result is
		// then compared exactly against the hyphen-free contact numbers, and the first contact
		// found wins.
		if(search.startsWith("82"))
			search = "0"+search.substring(2);
		
		for(int i=0;i<AL_contact.size();i++){
			ArrayList<String> AL_phone = AL_contact.get(i).getPhoneArray();
			for(int j=0;j<AL_phone.size();j++){
				if(AL_phone.get(j).equalsIgnoreCase(search)){
					return AL_contact.get(i).getName();
				}
			}
		}
		return "";
	}
	
	/**
	 * The constructor copies the numbers because getContactList clears and refills one shared list
	 * for every contact.
	 */
	private class Contact{
		private String contact_id, name;
		private ArrayList<String> phone = new ArrayList<String>();
		
		public Contact(String contact_id, String name, ArrayList<String> phone){
			this.contact_id = contact_id;
			this.name = name;
			for(int i=0;i<phone.size();i++){
				this.phone.add(phone.get(i));
			}
		}
		
		public String getContact_id(){
			return contact_id;
		}
		
		public String getName(){
			return name;
		}
		
		public String getPhone(){
			return phone.get(0);
		}
		
		public ArrayList<String> getPhoneArray(){
			return phone;
		}
	}
	
}
