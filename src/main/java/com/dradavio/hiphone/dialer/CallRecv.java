/*
 * In-call screen for a received call. onCreate takes audio focus, wakes and unlocks the screen,
 * shows the caller name or number, records the call in history and starts a one-second Timer. Each
 * tick reaches adjustDuration through durationHandler, and the clock only counts once
 * MyApplication reports the call connected. Proximity readings set isEar through setBright, and
 * while it is true onClick ignores every button. onDestroy undoes this setup: it stops the timer
 * and sensor, releases focus, resets the call state held by MyApplication and restores the saved
 * background flag.
 */
package com.dradavio.hiphone.dialer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.Sound;

import java.util.Timer;
import java.util.TimerTask;

public class CallRecv extends Activity implements View.OnClickListener, View.OnTouchListener, SensorEventListener {

	Context context;
	Common common;
	AccountDB acc;

	MyApplication myapp;
	PowerManager pm;
	PowerManager.WakeLock wl;

	LinearLayout LL_keypad, LL_info, LL_koreano;
	TextView TV_number, TV_dest, TV_subdest, TV_min, TV_sec;
	EditText ET_koreano;

	Button BTN_pad_1, BTN_pad_2, BTN_pad_3, BTN_pad_4, BTN_pad_5, BTN_pad_6, BTN_pad_7, BTN_pad_8, BTN_pad_9, BTN_pad_0,
			BTN_pad_star, BTN_pad_hash;
	Button BTN_callend, BTN_speaker, BTN_keypad, BTN_mute, BTN_headset, BTN_rec;

	/**
	 * UI toggle state. isspeaker is also pushed to MyApplication whenever it changes, and isKeypad
	 * records which of the two panels, keypad or info, is showing.
	 */
	boolean isspeaker = false, isKeypad = false, isMute = false, isRec = false, isBluetooth = false;

	TimerTask mTask;
	Timer mTimer;

	SensorManager sm;
	Sensor sensor;
	/**
	 * isEar is written only by setBright. savedBack holds the background setting read in onCreate
	 * so that onDestroy can put it back.
	 */
	boolean isEar = false, savedBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call_recv);

		Log.d(null, "::: CallRecv onCreate()");

		gainOrLossAudioManager(true);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// initClass must run before setLayout, because setLayout calls adjKoreano, which reads
		// from acc.
		initClass();

		setLayout();

		context = this;

		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(this);
		myapp.setSpeaker(isspeaker);

		// The background flag is saved and then cleared for the length of this screen. onDestroy
		// restores the saved value.
		savedBack = acc.getBackground(this);
		common.log("CallIncoming.onCreate() background=" + savedBack);
		acc.setBackground(this, false);

		String callername = myapp.getCallername();
		String dest = adjustDest(myapp.getDest());

		// With no caller name, the number alone fills the main line and the second line is hidden.
		// Otherwise the name is on top and the number below it.
		if (callername.equalsIgnoreCase("")) {
			TV_dest.setText(dest);
			TV_subdest.setVisibility(View.GONE);
		} else {
			TV_dest.setText(callername);
			TV_subdest.setText(dest);
		}

		// History stores the adjusted number, so "821012345678" is saved as "01012345678".
		common.saveAtHistory(this, "r", dest);

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// The timer starts at once, before the call connects. Ticks that arrive before then are
		// ignored in adjustDuration.
		setDuration();

		// now that we have stated the call, set the volume to max
		volumeMax();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// A TURNING_ON adapter is shown as on, the same test setBluetooth uses to decide which way
		// to toggle. A phone without Bluetooth has no adapter, and shows the headset off.
		if (adapter != null && (adapter.getState() == BluetoothAdapter.STATE_TURNING_ON || adapter.getState() == BluetoothAdapter.STATE_ON)) {
			BTN_headset.setBackgroundResource(R.drawable.calling_headset_on);
		} else {
			BTN_headset.setBackgroundResource(R.drawable.calling_headset);
		}

	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		// A reading below the sensor's range means something is close to it, such as the ear. That
		// dims the screen and switches on the isEar guard.
		if (event.values[0] < event.sensor.getMaximumRange()) {

			// The value 0.1f also acts as a marker, since setBright compares against this exact
			// literal to set isEar.
			setBright(0.1f);

		} else {

			setBright(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);

		}
	}

	public void setBright(float brightness) {

		Window mywindow = this.getWindow();
		WindowManager.LayoutParams lp = mywindow.getAttributes();
		lp.screenBrightness = brightness;
		mywindow.setAttributes(lp);

		// The exact float comparison works only because onSensorChanged passes the same literal.
		// Any other value, such as BRIGHTNESS_OVERRIDE_FULL, clears isEar.
		if (brightness == 0.1f) {
			isEar = true;
		} else {
			isEar = false;
		}
	}

	@Override
	protected void onResume() {
		// register this class as a listener for the proximity sensor
		super.onResume();
		common.log("CallRecv onResume()");
		// The listener is registered on every resume but removed only in onDestroy.
		sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	protected void onDestroy() {

		common.log("CallRecv onDestroy()");

		// Cancelling stops further ticks from posting to durationHandler after the screen is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}

		// unregister listener
		sm.unregisterListener(this);

		// Releases the focus taken in onCreate, using the same listener object, which
		// abandonAudioFocus requires.
		gainOrLossAudioManager(false);

		if (isRec) {
			myapp.stopRecording();
		}

		// Clears the per-call state on the shared application object so the next call starts
		// fresh.
		myapp.setCallername("");
		myapp.setIsCalling(false);
		myapp.setIsCallConnected(false);
		myapp.resetSessionId();
		acc.setBackground(this, savedBack);
		super.onDestroy();

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	// 기본키 막기용
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed without calling super, so the user cannot leave the call screen with
		// it. All other keys keep their default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		if (!isEar) {
			// The digits shown so far are read on every click, and inputPad appends to them.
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
				if (isKeypad) {
					hideKeypad();
					isKeypad = false;
				} else {
					viewKeypad();
					isKeypad = true;
				}
				break;
			case R.id.btn_call_end:
				// finish() leads to onDestroy, which does the state and audio cleanup.
				myapp.hangupCall();
				finish();
				break;
			case R.id.btn_speaker:
				if (isspeaker) {
					// The ternary passes the negation of the old value, so MyApplication receives
					// the new speaker state before isspeaker is updated.
					myapp.setSpeaker(isspeaker ? false : true);
					BTN_speaker.setBackgroundResource(R.drawable.calling_speaker);
					isspeaker = false;
				} else {
					myapp.setSpeaker(isspeaker ? false : true);
					BTN_speaker.setBackgroundResource(R.drawable.calling_speaker_on);
					isspeaker = true;
				}
				break;
			case R.id.btn_headset:
				setBluetooth();
				break;
			default:
				break;
			}
		} // if(!isEar)
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch, so touches are blocked while the phone is at the ear.
		return isEar;
	}

	// ////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////
	public void setLayout() {

		LL_keypad = (LinearLayout) findViewById(R.id.ll_keypad);
		LL_info = (LinearLayout) findViewById(R.id.ll_info);

		TV_number = (TextView) findViewById(R.id.tv_number);
		TV_dest = (TextView) findViewById(R.id.tv_dest);
		TV_subdest = (TextView) findViewById(R.id.tv_subdest);
		TV_min = (TextView) findViewById(R.id.tv_time_min);
		TV_sec = (TextView) findViewById(R.id.tv_time_sec);

		LL_koreano = (LinearLayout) findViewById(R.id.ll_koreano);
		// Hidden until the call connects. adjustDuration makes it visible on each connected tick.
		LL_koreano.setVisibility(View.GONE);
		ET_koreano = (EditText) findViewById(R.id.et_koreano);
		adjKoreano();
		// Not focusable, so the field only displays the number and opens no keyboard.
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

	public void adjKoreano() {

		String koreano = acc.getKoreano(this);
		if (koreano.equalsIgnoreCase("")) {

			LL_koreano.setVisibility(View.GONE);

		} else {

			// Converts a "8270" number to local form. For example, "827012345678" becomes
			// "07012345678" and then "070-1234-5678". The cuts assume at least 11 characters after
			// conversion.
			if (koreano.startsWith("8270")) {
				koreano = "0" + koreano.substring(2);
				koreano = koreano.substring(0, 3) + "-" + koreano.substring(3, 7) + "-" + koreano.substring(7, 11);
			}
			ET_koreano.setText(koreano);
		}

	}

	public void initClass() {
		common = new Common();
		acc = new AccountDB();
	}

	public void volumeMax() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Uses the music stream, the same one gainOrLossAudioManager requests focus on.
		// FLAG_PLAY_SOUND plays a tone at the new level.
		int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_PLAY_SOUND);
	}

	public void inputPad(String phoneno, String add) {
		// A key sound plays on each press before the digit is handled.
		Sound s = new Sound(this);
		s.play(this);

		// Null and empty text both start the display with the new digit. In every case only that
		// one digit is sent as DTMF, while the TextView builds up the whole sequence.
		if (phoneno == null) {

			TV_number.setText(add);
			myapp.sendDTMF(add);

		} else if (phoneno.length() == 0) {

			TV_number.setText(add);
			myapp.sendDTMF(add);

		} else {

			TV_number.setText(phoneno + add);
			myapp.sendDTMF(add);

		}

	}

	public String adjustDest(String dest) {


		if (dest == null)
			return "";

		// A leading "82" is replaced by "0", so "821012345678" becomes "01012345678". A null
		// destination becomes "".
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

	public void hideKeypad() {
		// The panel is set GONE right after startAnimation, so the slide-out plays on a view that
		// is already hidden.
		LL_keypad.setVisibility(View.VISIBLE);

		Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom);
		out.setStartOffset(20);
		LL_keypad.startAnimation(out);

		LL_keypad.setVisibility(View.GONE);
		LL_info.setVisibility(View.VISIBLE);
		BTN_keypad.setBackgroundResource(R.drawable.calling_keypad);
	}

	/**
	 * The Handler is built during field initialisation on the main thread, so handleMessage runs
	 * on the UI thread. Timer ticks arrive on a background thread that must not touch views.
	 */
	Handler durationHandler = new Handler() {
		public void handleMessage(Message msg) {
			adjustDuration();
		}

	};

	public void setDuration() {

		mTimer = new Timer();

		mTask = new TimerTask() {
			public void run() {
				durationHandler.sendEmptyMessage(0);
			}
		};

		// First run after 0 ms, then every 1000 ms until onDestroy cancels it.
		mTimer.schedule(mTask, 0, 1000);

	}

	public void adjustDuration() {

		// Ticks before connection do nothing, so the clock starts from the layout's initial text.
		if (myapp.getIsCallConnected()) {

			LL_koreano.setVisibility(View.VISIBLE);

			String min = TV_min.getText().toString();
			String sec = TV_sec.getText().toString();

			// The count is kept only in the TextViews, so their text must always parse as an
			// integer.
			int int_min = Integer.parseInt(min);
			int int_sec = Integer.parseInt(sec);

			if (min.length() == 1) {
				min = "0" + min;
			}

			// Rolls 59 seconds over to the next minute, so 03:59 becomes 04:00. Otherwise only the
			// seconds advance, so 03:07 becomes 03:08. Minutes are not capped.
			if (int_sec == 59) {
				int_min = int_min + 1;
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

				int_sec = int_sec + 1;
				sec = Integer.toString(int_sec);

				if (sec.length() == 1) {
					sec = "0" + sec;
				}

				TV_sec.setText(sec);

			}

		}

	}

	public void setBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return;

		// Same test as in onCreate. An adapter that is TURNING_ON counts as on, so a tap disables
		// it, and the icon changes before the state does.
		if (adapter.getState() == BluetoothAdapter.STATE_TURNING_ON || adapter.getState() == BluetoothAdapter.STATE_ON) {
			BTN_headset.setBackgroundResource(R.drawable.calling_headset);
			adapter.disable();
		} else {
			BTN_headset.setBackgroundResource(R.drawable.calling_headset_on);
			adapter.enable();
		}
	}

	public void gainOrLossAudioManager(boolean isGet) {

		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Request audio focus for playback
		if (isGet) {
			// Focus is requested on the music stream, which volumeMax also raises to its maximum.
			am.requestAudioFocus(mOnAudioFocusChangeListener,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN);
		} else {
			// Give the focus back
			am.abandonAudioFocus(mOnAudioFocusChangeListener);
		}
	}

	AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		// Focus changes are ignored, so losing focus to another app does not alter this screen.
		@Override
		public void onAudioFocusChange(int focusChange) {

		}

	};
}
