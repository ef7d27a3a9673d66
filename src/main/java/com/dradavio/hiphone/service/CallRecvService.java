/*
 * Runs the screen shown while an answered call is active, with the callee's name or number, a
 * running call timer, a DTMF keypad, and speaker and Bluetooth toggles. On creation it registers
 * itself in AppService's static fields, takes audio focus and loads every phone contact into
 * memory so the caller's number can be matched to a name. The call flags and session id live in
 * shared preferences rather than in fields, and both hanging up and onDestroy reset them. A Timer
 * ticks once a second through a Handler to advance the on-screen duration, but only while the
 * stored connected flag is true. The proximity sensor sets isEar, which blocks clicks while the
 * phone is held to the ear.
 */
package com.dradavio.hiphone.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.VarCall;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.Sound;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CallRecvService extends Activity
		implements OnClickListener, OnTouchListener, SensorEventListener {

	/**
	 * Tracks the speaker state that onClick flips; it is only changed alongside the matching
	 * setSpeaker call and button image.
	 */
	boolean isspeaker = false;
	boolean isKeypad = false;
	boolean isMute = false;
	boolean isRec = false;
	boolean isBluetooth = false;
	/**
	 * Set only by setBright: true when brightness is 0.1f, false for any other value.
	 */
	boolean isEar = false;
	boolean savedBack;

	SensorManager sm;

	PowerManager.WakeLock wl;
	/**
	 * Shared by getContactList and isSameContactAsNext, which moves this cursor back and forth
	 * while the outer loop reads it.
	 */
	Cursor cur;
	Common common;
	Sensor sensor;
	Timer mTimer;
	TimerTask mTask;
	PowerManager pm;

	LinearLayout LL_keypad, LL_info, LL_koreano;
	Button BTN_speaker, BTN_keypad, BTN_callend, BTN_mute, BTN_headset,
			BTN_rec;
	Button BTN_pad_1, BTN_pad_2, BTN_pad_3, BTN_pad_4, BTN_pad_5,
			BTN_pad_6, BTN_pad_7, BTN_pad_8, BTN_pad_9, BTN_pad_star,
			BTN_pad_0, BTN_pad_hash;
	TextView TV_number, TV_dest, TV_subdest, TV_min, TV_sec;
	EditText ET_koreano;

	VarCall vc;
	AccountDB acc;

	/**
	 * Filled once in onCreate and searched by getNameForContact; it is not refreshed if the
	 * contacts change during the call.
	 */
	ArrayList<Contact> AL_contact;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call_recv);

		// Clears the incoming-call screen reference and publishes this activity; onDestroy nulls
		// both again.
		AppService.callIncomingService = null;
		AppService.callRecvService = this;
		gainOrLossAudioManager(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// initClass must run before setLayout, because setLayout calls adjKoreano, which reads
		// acc. getContactList must run before getCallername, which searches AL_contact.
		initClass();
		setLayout();
		getContactList();
		// The previous background flag is kept only for the log line; onDestroy sets the flag back
		// to true.
		savedBack = acc.getBackground(this);
		common.log("CallRecvService.onCreate() background=" + savedBack);
		acc.setBackground(this, false);

		String callername = getCallername(getDest(this));
		String dest = adjustDest(getDest(this));

		// An empty name means no contact matched, so the number alone fills the main line and the
		// second line is hidden.
		if (callername.equalsIgnoreCase("")) {
			TV_dest.setText(dest);
			TV_subdest.setVisibility(View.GONE);
		} else {
			TV_dest.setText(callername);
			TV_subdest.setText(dest);
		}

		// Records the call in history under the type "r" using the adjusted number.
		common.saveAtHistory(this, "r", dest);

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Starts the one-second tick right away; adjustDuration ignores ticks until the call is
		// marked connected.
		setDuration();
		volumeMax();

		// A phone without Bluetooth has no adapter, and shows the headset off.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON
				&& mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			BTN_headset.setBackgroundResource(R.drawable.calling_headset);
		} else {
			BTN_headset.setBackgroundResource(R.drawable.calling_headset_on);
		}
	}

	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public final void onSensorChanged(SensorEvent event) {
		// A proximity reading below the sensor's range is treated as the phone being against the
		// ear. The screen is dimmed and isEar is set, which onClick and onTouch use to ignore input.
		if (event.values[0] < event.sensor.getMaximumRange())
			setBright(0.1f);
		else
			setBright(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
	}

	/**
	 * Returns "" for a null context or when no destination has been stored.
	 */
	public String getDest(Context c) {
		if (c == null) {
			return "";
		} else {
			SharedPreferences prefs = c.getSharedPreferences("call_info",
					Context.MODE_MULTI_PROCESS);
			return prefs.getString("dest", "");
		}
	}

	/**
	 * commit writes the value to disk before returning, so a following getDest sees it.
	 */
	public void setDest(Context c, String dest) {
		if (c != null) {
			SharedPreferences prefs = c.getSharedPreferences("call_info",
					android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("dest", dest);
			ed.commit();
		}
	}

	/**
	 * The call state is read through MODE_MULTI_PROCESS, so each call reloads the file and picks
	 * up writes made by other processes.
	 */
	public boolean getIsCalling() {
		SharedPreferences prefs = getSharedPreferences("call_info",
				Context.MODE_MULTI_PROCESS);
		boolean isCalling = prefs.getBoolean("is_calling", false);
		common.log("CallIncomingService getIsCallConnected()=" + isCalling);

		return isCalling;
	}

	public void setIsCalling(boolean isCalling) {
		common.log("CallIncomingService setIsCallConnected()=" + isCalling);
		SharedPreferences prefs = getSharedPreferences("call_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("is_calling", isCalling);
		ed.commit();
	}

	public boolean getIsCallConnected() {
		SharedPreferences prefs = getSharedPreferences("call_info",
				Context.MODE_MULTI_PROCESS);
		boolean isCallConnected = prefs.getBoolean("is_call_connected", false);
		common.log("CallIncomingService getIsCallConnected()=" + isCallConnected);

		return isCallConnected;
	}

	public void setIsCallConnected(boolean isCallConnected) {
		common.log("CallIncomingService setIsCallConnected()=" + isCallConnected);
		SharedPreferences prefs = getSharedPreferences("call_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("is_call_connected", isCallConnected);
		ed.commit();
	}

	public String getCallername(String dest) {
		return getNameForContact(dest);
	}

	/**
	 * Returns 0 when no id has been stored; after a hang-up or onDestroy it returns -1.
	 */
	public long getSessionId() {
		SharedPreferences prefs = getSharedPreferences("account_info",
				Context.MODE_MULTI_PROCESS);
		long sessionid = prefs.getLong("sessionid", 0);
		common.log("CallRecvService getSessionId=" + sessionid);

		return sessionid;
	}

	public void setSessionId(long sessionId) {
		common.log("CallRecvService setSessionId()=" + sessionId);
		SharedPreferences prefs = getSharedPreferences("account_info",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong("sessionid", sessionId);
		ed.commit();
	}

	/**
	 * Changes only this window's brightness. The exact value 0.1f, passed by onSensorChanged, is
	 * what marks the ear state.
	 */
	public void setBright(float value) {
		Window mywindow = this.getWindow();
		WindowManager.LayoutParams lp = mywindow.getAttributes();
		lp.screenBrightness = value;
		mywindow.setAttributes(lp);
		if (value == 0.1f)
			isEar = true;
		else
			isEar = false;
	}

	/**
	 * The proximity listener is registered on every resume and removed in onDestroy.
	 */
	protected void onResume() {
		super.onResume();
		common.log("CallRecv onResume()");
		sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Timer and task are cancelled first so no tick reaches adjustDuration while the state below
	 * is being reset.
	 */
	protected void onDestroy() {
		common.log("CallRecv onDestroy()");

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}

		sm.unregisterListener(this);

		gainOrLossAudioManager(false);

		// Recording is stopped with the stored session id, so this runs before setSessionId(-1)
		// below.
		if (isRec) {
			AppService.sdk.stopRecord(getSessionId());
		}

		// The flags are reset here as well as in hangupCall, so leaving the screen by any route
		// clears the call state.
		setIsCalling(false);
		setIsCallConnected(false);
		setSessionId(-1);
		acc.setBackground(this, true);
		AppService.callIncomingService = null;
		AppService.callRecvService = null;

		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The back key is returned as unhandled without calling super, so it is not passed to the
	 * activity's default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onClick(View v) {

		// While the phone is at the ear, every click is dropped, so a cheek press cannot dial or
		// end the call.
		if (isEar) {
			return;
		} else {
			// The digits already shown are read here so that inputPad can append the new key to
			// them.
			String phoneno = TV_number.getText().toString();

			switch (v.getId()) {
			case R.id.btn_pad_1:
				inputPad(phoneno, "1");
				break;
			case R.id.btn_pad_2:
				inputPad(phoneno, "2");
				break;
			case R.id.btn_pad_3:
				inputPad(phoneno, "3");
				break;
			case R.id.btn_pad_4:
				inputPad(phoneno, "4");
				break;
			case R.id.btn_pad_5:
				inputPad(phoneno, "5");
				break;
			case R.id.btn_pad_6:
				inputPad(phoneno, "6");
				break;
			case R.id.btn_pad_7:
				inputPad(phoneno, "7");
				break;
			case R.id.btn_pad_8:
				inputPad(phoneno, "8");
				break;
			case R.id.btn_pad_9:
				inputPad(phoneno, "9");
				break;
			case R.id.btn_pad_star:
				inputPad(phoneno, "*");
				break;
			case R.id.btn_pad_0:
				inputPad(phoneno, "0");
				break;
			case R.id.btn_pad_hash:
				inputPad(phoneno, "#");
				break;
			case R.id.btn_keypad:
				// Each press swaps between the keypad and the caller-info panel and updates the
				// button image.
				if (isKeypad) {
					hideKeypad();
					isKeypad = false;
				} else {
					viewKeypad();
					isKeypad = true;
				}
				break;
			// hangupCall clears the session and flags before finish, which then leads to
			// onDestroy.
			case R.id.btn_call_end:
				hangupCall();
				finish();
				break;

			// Both branches pass the opposite of the current state to setSpeaker, then store that
			// new state and pick the matching icon.
			case R.id.btn_speaker:
				if (isspeaker) {
					setSpeaker(isspeaker ? false : true);
					BTN_speaker.setBackgroundResource(R.drawable.calling_speaker);
					isspeaker = false;
				} else {
					setSpeaker(isspeaker ? false : true);
					BTN_speaker
							.setBackgroundResource(R.drawable.calling_speaker_on);
					isspeaker = true;
				}
				break;
			case R.id.btn_headset:
				setBluetooth();
				break;
			}
		}
	}

	/**
	 * The SDK result is only logged. The session id and flags are reset whatever the result is.
	 */
	public void hangupCall() {
		long rst=0;

		rst = AppService.sdk.hangUp(getSessionId());

		common.log("CallRecvService hangupcall() = " + rst);

		setSessionId(-1);

		setIsCalling(false);
		setIsCallConnected(false);
	}

	public boolean onTouch(View v, MotionEvent event) {
		return isEar;
	}

	/**
	 * Each toggle, on or off, also sets speaker volume to 255 through the SDK.
	 */
	public void setSpeaker(boolean isOn) {
		AppService.sdk.setLoudspeakerStatus(isOn);
		speakerVolume(255);
	}

	public int speakerVolume(int vol) {
		return AppService.sdk.setSpeakerVolume(vol);
	}

	public int micVolume(int vol) {
		return AppService.sdk.setMicVolume(vol);
	}

	public void setMute(boolean isOn) {
		AppService.sdk.muteMicrophone(isOn);
	}

	/**
	 * Every button sends its clicks to this activity's onClick, which picks the action by view id.
	 */
	public void setLayout() {

		LL_keypad = (LinearLayout) findViewById(R.id.ll_keypad);
		LL_info = (LinearLayout) findViewById(R.id.ll_info);

		TV_number = (TextView) findViewById(R.id.tv_number);

		TV_dest = (TextView) findViewById(R.id.tv_dest);
		TV_subdest = (TextView) findViewById(R.id.tv_subdest);

		TV_min = (TextView) findViewById(R.id.tv_time_min);
		TV_sec = (TextView) findViewById(R.id.tv_time_sec);

		LL_koreano = (LinearLayout)findViewById(R.id.ll_koreano);
		LL_koreano.setVisibility(View.GONE);
		ET_koreano = (EditText)findViewById(R.id.et_koreano);
		adjKoreano();
		// The number field is display only; it cannot take focus or typed input.
		ET_koreano.setFocusable(false);

		BTN_callend = (Button) findViewById(R.id.btn_call_end);
		BTN_callend.setOnClickListener(this);

		BTN_speaker = (Button) findViewById(R.id.btn_speaker);
		BTN_speaker.setOnClickListener(this);

		BTN_keypad = (Button) findViewById(R.id.btn_keypad);
		BTN_keypad.setOnClickListener(this);

		BTN_headset = (Button) findViewById(R.id.btn_headset);
		BTN_headset.setOnClickListener(this);

		BTN_pad_1 = (Button) findViewById(R.id.btn_pad_1);
		BTN_pad_1.setOnClickListener(this);
		BTN_pad_2 = (Button) findViewById(R.id.btn_pad_2);
		BTN_pad_2.setOnClickListener(this);
		BTN_pad_3 = (Button) findViewById(R.id.btn_pad_3);
		BTN_pad_3.setOnClickListener(this);
		BTN_pad_4 = (Button) findViewById(R.id.btn_pad_4);
		BTN_pad_4.setOnClickListener(this);
		BTN_pad_5 = (Button) findViewById(R.id.btn_pad_5);
		BTN_pad_5.setOnClickListener(this);
		BTN_pad_6 = (Button) findViewById(R.id.btn_pad_6);
		BTN_pad_6.setOnClickListener(this);
		BTN_pad_7 = (Button) findViewById(R.id.btn_pad_7);
		BTN_pad_7.setOnClickListener(this);
		BTN_pad_8 = (Button) findViewById(R.id.btn_pad_8);
		BTN_pad_8.setOnClickListener(this);
		BTN_pad_9 = (Button) findViewById(R.id.btn_pad_9);
		BTN_pad_9.setOnClickListener(this);
		BTN_pad_0 = (Button) findViewById(R.id.btn_pad_0);
		BTN_pad_0.setOnClickListener(this);
		BTN_pad_star = (Button) findViewById(R.id.btn_pad_star);
		BTN_pad_star.setOnClickListener(this);
		BTN_pad_hash = (Button) findViewById(R.id.btn_pad_hash);
		BTN_pad_hash.setOnClickListener(this);
	}
	
	/**
	 * An empty value leaves the row hidden. A value starting with "8270" is reformatted, for
	 * example "827012345678" becomes "07012345678" and then "070-1234-5678". Any other value is
	 * shown as it is.
	 */
	public void adjKoreano() {
		String koreano = acc.getKoreano(this);
		if(koreano.equalsIgnoreCase("")) {
			LL_koreano.setVisibility(View.GONE);
		} else {
			if(koreano.startsWith("8270")) {
				koreano = "0"+ koreano.substring(2);
				koreano = koreano.substring(0, 3) + "-" + koreano.substring(3, 7) 
						+"-" + koreano.substring(7, 11);
			}
			ET_koreano.setText(koreano);
		}
	}

	public void initClass() {
		common = new Common();
		acc = new AccountDB();
		vc = new VarCall();
	}

	public void volumeMax() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_PLAY_SOUND);
	}

	/**
	 * Plays the key sound, appends the key to the shown digits (a null or empty field starts
	 * fresh) and sends the same key as a DTMF tone.
	 */
	public void inputPad(String phoneno, String add) {
		Sound sound = new Sound(this);
		sound.play(this);

		if (phoneno == null) {
			TV_number.setText(add);
			sendDTMF(add);
		} else {
			if (phoneno.length() == 0) {
				TV_number.setText(add);
				sendDTMF(add);
			} else {
				TV_number.setText(phoneno + add);
				sendDTMF(add);
			}
		}
	}

	/**
	 * "*" maps to 10, "#" to 11 and a digit to its own value, so "7" sends 7. Any other text would
	 * make parseInt throw.
	 */
	public void sendDTMF(String key) {
		int value;
		
		if(key.equalsIgnoreCase("*")) value = 10;
		else if(key.equalsIgnoreCase("#")) value = 11;
		else value = Integer.parseInt(key);
		
		AppService.sdk.sendDtmf(getSessionId(), 0, value, 160, true);
	}

	/**
	 * Swaps a leading "82" for "0", so "821012345678" becomes "01012345678". Null gives "" and
	 * other numbers are unchanged.
	 */
	public String adjustDest(String dest) {
		if (dest == null) {
			return "";
		}

		if (dest.startsWith("82")) {
			return "0" + dest.substring(2);
		} else {
			return dest;
		}
	}

	public void viewKeypad() {
		LL_info.setVisibility(View.GONE);
		LL_keypad.setVisibility(View.VISIBLE);
		Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
		in.setStartOffset(20);
		LL_keypad.startAnimation(in);
		BTN_keypad.setBackgroundResource(R.drawable.calling_keypad_on);
	}

	/**
	 * The slide-out animation is started on the keypad before it is set to GONE and the info panel
	 * is shown again.
	 */
	public void hideKeypad() {
		LL_keypad.setVisibility(View.VISIBLE);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom);
		out.setStartOffset(20);
		LL_keypad.startAnimation(out);
		LL_keypad.setVisibility(View.GONE);
		LL_info.setVisibility(View.VISIBLE);
		BTN_keypad.setBackgroundResource(R.drawable.calling_keypad);
	}

	Handler durationHandler = new Handler() {
		public void handleMessage(Message msg) {
			adjustDuration();
		}
	};

	/**
	 * The timer runs until onDestroy cancels it; no other method stops it.
	 */
	public void setDuration() {
		mTimer = new Timer();

		// TimerTask runs on a background thread, so each tick is posted to durationHandler,
		// which updates the views on the thread that created it. Ticks start at once and repeat
		// every 1000 ms.
		mTask = new TimerTask() {
			public void run() {
				durationHandler.sendEmptyMessage(0);
			}
		};
		mTimer.schedule(mTask, 0, 1000);
	}

	/**
	 * Counts only while the stored connected flag is true, and shows the extra number row from
	 * that point. With "01:59" on screen the next tick shows "02:00"; with "01:07" it shows
	 * "01:08".
	 */
	public void adjustDuration() {
		if (getIsCallConnected()) {
			LL_koreano.setVisibility(View.VISIBLE);
			String min = TV_min.getText().toString();
			String sec = TV_sec.getText().toString();

			// Both views must hold plain digits; the first values come from the layout.
			int int_min = Integer.parseInt(min);
			int int_sec = Integer.parseInt(sec);

			if (min.length() == 1) {
				min = "0" + min;
			}

			if (int_sec == 59) {
				int_min += 1;
				int_sec = 0;

				min = Integer.toString(int_min);
				sec = Integer.toString(int_sec);
				if (min.length() == 1) {
					min = "0" + min;
				}
				if (sec.length() == 1) {
					sec = "0" + sec;
				}

				TV_min.setText(min);
				TV_sec.setText(sec);
			} else {
				int_sec += 1;
				sec = Integer.toString(int_sec);
				if (sec.length() == 1) {
					sec = "0" + sec;
				}
				TV_sec.setText(sec);
			}
		}
	}

	/**
	 * Uses the adapter state as the switch: off or turning off gets enabled, on or turning on gets
	 * disabled. The icon is set to the new state before the request is made. A device without an
	 * adapter does nothing.
	 */
	public void setBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) return;
		if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON
				&& mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			BTN_headset
					.setBackgroundResource(R.drawable.calling_headset_on);
			mBluetoothAdapter.enable();
		} else {
			BTN_headset.setBackgroundResource(R.drawable.calling_headset);
			mBluetoothAdapter.disable();
		}
	}

	/**
	 * Takes permanent focus on the music stream in onCreate and gives it up in onDestroy, using
	 * the same listener object both times.
	 */
	public void gainOrLossAudioManager(boolean isGet) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (isGet) {
			am.requestAudioFocus(mOnAudioFocusChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		} else {
			am.abandonAudioFocus(mOnAudioFocusChangeListener);
		}
	}

	/**
	 * Focus changes are received but no action is taken.
	 */
	AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	/**
	 * The query is sorted by contact id, so each contact's rows are adjacent; the inner loop
	 * gathers all of them into one Contact.
	 */
	public void getContactList() {
		AL_contact = null;
		AL_contact = new ArrayList<Contact>();

		Uri uri = Phone.CONTENT_URI;
		String[] projection = new String[] { Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, Phone.NUMBER };
		String sortOrder = Phone.CONTACT_ID + " COLLATE LOCALIZED ASC";

		this.cur = getContentResolver().query(uri, projection, null, null,
				sortOrder);

		if (this.cur != null) {
			String ID, name;
			ArrayList<String> phone = new ArrayList<String>();

			if (this.cur.moveToFirst()) {
				do {
					// One list is reused for every contact. Clearing it is safe because the
					// Contact constructor copies its elements.
					phone.clear();

					do {
						phone.add(cur.getString(2));
					} while (isSameContactAsNext());

					// After the inner loop the cursor sits on the contact's last row, so the id
					// and name are read from there and the outer moveToNext moves to the next
					// contact.
					ID = cur.getString(0);
					name = cur.getString(1);

					// Hyphens are removed so stored numbers like "010-1234-5678" can match the
					// plain digits that getNameForContact compares against.
					for (int i = 0; i < phone.size(); i++) {
						phone.set(i, phone.get(i).replaceAll("-", ""));
					}

					Contact contact = new Contact(ID, name, phone);

					AL_contact.add(contact);

				} while (cur.moveToNext());
			}
			if (!cur.isClosed())
				cur.close();
		}
	}

	// Moves to the next row if it belongs to the same contact; otherwise stays on the current row.
	public boolean isSameContactAsNext() {
		boolean found = false;
		// On the last row it returns false without moving, which ends the inner loop in
		// getContactList.
		if (cur.isLast() == false) {
			String ID = cur.getString(0);

			cur.moveToNext();
			String ID2 = cur.getString(0);

			if (ID2.equalsIgnoreCase(ID)) {
				found = true;
			} else {
				cur.moveToPrevious();
			}
		}
		return found;
	}

	/**
	 * Searches contacts in query order and returns the first name with an exact match; null, empty
	 * or unmatched input returns "". Hyphens in the search text are not removed.
	 */
	public String getNameForContact(String search) {
		if (search == null)
			return "";
		if (search.equalsIgnoreCase(""))
			return "";
		else {
			// Uses the same "82" to "0" swap as adjustDest, so both the name lookup and the shown
			// number use one form.
			if (search.startsWith("82")) {
				search = "0" + search.substring(2);
			}
			for (int i = 0; i < AL_contact.size(); i++) {
				ArrayList<String> AL_phone = AL_contact.get(i).getPhoneArray();
				for (int j = 0; j < AL_phone.size(); j++) {
					if (AL_phone.get(j).equalsIgnoreCase(search)) {
						return AL_contact.get(i).getName();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Holds one contact's id, display name and its hyphen-free numbers.
	 */
	private class Contact {
		private String contact_id;
		private String name;
		private ArrayList<String> phone = new ArrayList<String>();

		public String getContact_id() {
			return this.contact_id;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Contacts built by getContactList always hold at least one number, because the inner loop
		 * adds a number before checking the next row.
		 */
		public String getPhone() {
			return this.phone.get(0);
		}
		
		public ArrayList<String> getPhoneArray() {
			return this.phone;
		}

		/**
		 * Copies the given numbers into this contact's own list, so later changes to the caller's
		 * list do not reach it.
		 */
		public Contact(String contact_id, String name, ArrayList<String> phone) {
			this.contact_id = contact_id;
			this.name = name;
			for (int i = 0; i < phone.size(); i++) {
				this.phone.add(phone.get(i));
			}
		}
	}

}
