/*
 * Runs the in-call screen: it shows the destination and caller details, ticks a minutes:seconds
 * clock once the shared application object reports the call connected, and offers a DTMF keypad,
 * speaker and Bluetooth toggles and hang-up. A Timer posts a message every second to
 * durationHandler on the main thread, and each tick either ends the call, when the application
 * object reports a rejection, or advances the clock. endCall stops that clock, hangs up and starts
 * ThreadEnd, which blinks the end-screen names every 700 ms for about two seconds before
 * endHandler finishes the activity. A proximity sensor dims the screen near the ear, and while it
 * is dimmed (isEar) clicks are ignored. onDestroy cancels the timers, releases audio focus and
 * resets the call flags on the application object.
 */
package com.dradavio.hiphone.dialer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.Sound;

import java.util.Timer;
import java.util.TimerTask;

public class Calling extends Activity implements View.OnClickListener, View.OnTouchListener, SensorEventListener{
	public MyApplication myapp;
	Common common;
	AccountDB acc;
	Context context;
	Timer blinkTimer,mTimer;
	TimerTask blinkTask,mTask;
	EditText ET_caller;
	PowerManager pm;
	PowerManager.WakeLock wl;
	LinearLayout LL_call,LL_end,LL_info,LL_keypad,LL_caller,LL_connecting;
	TextView TV_number,TV_dest,TV_subdest,TV_dest2,TV_subdest2,TV_min,TV_sec;
	Button BTN_pad_1, BTN_pad_2, BTN_pad_3, BTN_pad_4, BTN_pad_5, BTN_pad_6,
			BTN_pad_7, BTN_pad_8, BTN_pad_9, BTN_pad_hash, BTN_pad_0, BTN_pad_star,
			BTN_speaker, BTN_callend, BTN_keypad,BTN_headset;
	AnimationDrawable frameAnimation;
    SensorManager sm;
    Sensor  sensor;
    Window mWindow;
    /**
     * Brightness restored when the sensor reports far; set once in onCreate and never below 0.11.
     */
    float oldBright;
    WindowManager.LayoutParams mWindowLp;
    ImageView IV_connecting;
	/**
	 * isEar is true only while setBright has applied the 0.1 near-ear level; onClick and onTouch
	 * consult it.
	 */
	boolean isspeaker=false,isKeypad=false,isMute=false,isRec=false,isBluetooth=false,isEar=false;
	
	/**
	 * Timer tasks run on their own thread, so ticks are posted here to update the clock views on
	 * the main thread.
	 */
	Handler durationHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			adjustDuration();
		}
	};
	
	/**
	 * Focus changes are ignored; the listener exists only so the same object can be passed to
	 * request and abandon.
	 */
	AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.call_trying);
		// Focus is taken on the music stream here and abandoned in onDestroy with the same
		// listener.
		gainOrLossAudioManager(true);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// initClass must run before setLayout, because adjCaller inside setLayout reads from acc.
		initClass();
		setLayout();
		context=this;
		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(this);
		myapp.setSpeaker(isspeaker);
		myapp.callingActivity=this;
		acc.setBackground(this, false);
		
		String callername=myapp.getCallername();
		String dest=adjustDest(myapp.getDest());
		
		// With no caller name the destination takes the main line and the sub-line is hidden;
		// otherwise the name leads and the destination goes underneath, on both the call and end
		// layouts.
		if(callername.equalsIgnoreCase("")){
			TV_dest.setText(dest);
			TV_subdest.setVisibility(View.GONE);
			TV_dest2.setText(dest);
			TV_subdest2.setVisibility(View.GONE);
		}else{
			TV_dest.setText(callername);
			TV_subdest.setText(dest);
			TV_dest2.setText(callername);
			TV_subdest2.setText(dest);
		}
		
		// 폰의 근접도 센서 이벤트를 발생시키는 변수 (sensor)
        sm = (SensorManager)getSystemService(Activity.SENSOR_SERVICE);
        // The listener is registered in onResume, after mWindowLp is set below, so setBright never
        // runs without a window to change.
        sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		// The first tick is posted right away but handled only after onCreate returns, since it
		// goes through the main looper.
		setDuration();
		volumeMax();
        
		//현재 window 프로퍼티를 받아온다.
        mWindow = getWindow();
        mWindowLp = mWindow.getAttributes();
		
		oldBright = mWindowLp.screenBrightness;
		
		// The default screenBrightness is a negative "no override" value, which becomes full
		// brightness. Any saved value at or below the 0.1 dim level is also replaced, since
		// restoring exactly 0.1 would make setBright set isEar again.
		if(oldBright<0.11f){
			oldBright=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		}

    	// The headset icon reflects whether the adapter is on or turning on when the screen opens.
    	// A phone without Bluetooth has no adapter, and shows the headset off.
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if(mBluetoothAdapter!=null&&(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON||mBluetoothAdapter.getState()==BluetoothAdapter.STATE_TURNING_ON)){
    		BTN_headset.setBackgroundResource(R.drawable.calling_headset_on);
    	}else{
    		BTN_headset.setBackgroundResource(R.drawable.calling_headset);
    	}
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
 
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// A proximity reading below the sensor's range means near; far restores the saved brightness.
		if(event.values[0] < event.sensor.getMaximumRange()){
			setBright(0.1f);
		}else{
			setBright(oldBright);
		}
 
	}
	
	/**
	 * Writes the level into the cached window attributes and reapplies them, then derives isEar
	 * from the level.
	 */
	public void setBright(float level){
		mWindowLp.screenBrightness = level;
		//변경된 프로퍼티를 Window에 설정
		mWindow.setAttributes(mWindowLp);
		// Exact float compare, so only the near-sensor dim from onSensorChanged sets isEar.
		if(level==0.1f){
			isEar=true;
		}else{
			isEar=false;
		}
	}

	   @Override
	   protected void onResume() {
	     super.onResume();
	 
	     // register this class as a listener for the proximity sensor
	     sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	   }
	
	@Override
	protected void onDestroy() {
		// Cancelling each timer and task stops further posts to durationHandler and blinkHandler.
		// mTimer is already null here when endCall has run.
		common.log("Calling onDestroy()");
		if(blinkTimer!=null){
			blinkTimer.cancel();
			blinkTimer=null;
		}
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		if(blinkTask!=null){
			blinkTask.cancel();
			blinkTask=null;
		}
		if(mTask!=null){
			mTask.cancel();
			mTask=null;
		}
		sm.unregisterListener(this);
		gainOrLossAudioManager(false);
		// Recording is stopped only if isRec was set, and then the shared call state is cleared so
		// the next call starts fresh.
		if(isRec)
			myapp.stopRecording();
		myapp.setCallername("");
		myapp.setIsCallConnected(false);
		myapp.setIsCalling(false);
		myapp.setCallRejected(false);
		myapp.resetSessionId();

		super.onDestroy();
	}

	@Override
	protected void onPause(){
		common.log("Calling onPause()");
		super.onPause();
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    // The frame animation runs only while this window has focus, and stops when focus is lost.
	    if (hasFocus) {
	        frameAnimation.start();
	    } else{
	    	if(frameAnimation.isRunning()){
	    		frameAnimation.stop();
	    	}
	    }
	    super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super leaves the back key unhandled, so it does not
		// close the call screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// All buttons, hang-up included, are ignored while the screen is dimmed for the ear.
		if(!isEar){
		// The digits typed so far are read once and passed to inputPad, which appends the pressed
		// key.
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
			// isKeypad records which panel is showing, so the same button toggles between keypad
			// and call info.
			if(isKeypad){
				hideKeypad();
				isKeypad=false;
			}else{
				viewKeypad();
				isKeypad=true;
			}
			break;
		case R.id.btn_call_end:
			endCall();
			break;

		case R.id.btn_speaker:
			// The value passed to setSpeaker is always the new state: false when turning off, true
			// when turning on.
			if(isspeaker){
				
				myapp.setSpeaker(isspeaker?false:true);
				BTN_speaker.setBackgroundResource(R.drawable.calling_speaker);
				isspeaker=false;
			}else{
				myapp.setSpeaker(!isspeaker?true:false);
				BTN_speaker.setBackgroundResource(R.drawable.calling_speaker_on);
				isspeaker=true;
			}
			
			break;
		case R.id.btn_headset:
			setBluetooth();
			break;
		default:
			break;
		}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch, so while isEar is set touches go no further.
		return isEar;
	}

	public void setLayout(){
		LL_call=(LinearLayout)findViewById(R.id.ll_call);
		LL_end=(LinearLayout)findViewById(R.id.ll_end);
		LL_keypad=(LinearLayout)findViewById(R.id.ll_keypad);
		LL_info=(LinearLayout)findViewById(R.id.ll_info);
		TV_number=(TextView)findViewById(R.id.tv_number);
		TV_dest=(TextView)findViewById(R.id.tv_dest);
		TV_subdest=(TextView)findViewById(R.id.tv_subdest);
		TV_dest2=(TextView)findViewById(R.id.tv_dest2);
		TV_subdest2=(TextView)findViewById(R.id.tv_subdest2);
		TV_min=(TextView)findViewById(R.id.tv_time_min);
		TV_sec=(TextView)findViewById(R.id.tv_time_sec);
		LL_caller=(LinearLayout)findViewById(R.id.ll_callerid);
		// The caller-ID row starts hidden and is shown by adjustDuration once the call connects.
		LL_caller.setVisibility(View.GONE);
		ET_caller=(EditText)findViewById(R.id.et_callerid);
		adjCaller();
		ET_caller.setFocusable(false);
		LL_connecting=(LinearLayout)findViewById(R.id.ll_connecting);
		IV_connecting=(ImageView)findViewById(R.id.iv_connecting);
		IV_connecting.setBackgroundResource(R.anim.loading_phonecall);
		
		// The drawable cast works because the background was just set to the loading animation
		// resource.
		frameAnimation = (AnimationDrawable) IV_connecting.getBackground();

		// 버튼 객체의 id 생성
		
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
	 * With an empty ID the edit field is hidden; otherwise the row stays hidden and the field
	 * holds the ID.
	 */
	public void adjCaller(){
		String caller=acc.getCid(this);
		if(caller.equalsIgnoreCase("")){
			ET_caller.setVisibility(View.GONE);
		}else{
			LL_caller.setVisibility(View.GONE);
			ET_caller.setText(caller);
		}
	}

	public void initClass() {
		common = new Common();
		acc = new AccountDB();
	}
	
	/**
	 * Raises the music stream, the same stream audio focus is requested on, to its maximum.
	 */
	public void volumeMax(){
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	
	    int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_PLAY_SOUND);
	}


	/**
	 * Each press plays a key sound and sends only the new character as DTMF; the display shows the
	 * whole sequence, starting fresh from null or empty text.
	 */
	public void inputPad(String phoneno, String add) {
		Sound s = new Sound(this);
		s.play(this);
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
	
	/**
	 * A null destination becomes empty. A leading "82" is replaced with "0", so "821012345678"
	 * becomes "01012345678"; other values pass unchanged.
	 */
	public String adjustDest(String dest){
		if(dest==null){
			dest="";
		}else if(dest.startsWith("82")){
			dest="0"+dest.substring(2);
		}
		return dest;
	}
	
	public void viewKeypad(){
		LL_info.setVisibility(View.GONE);
		LL_keypad.setVisibility(View.VISIBLE);
		Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
		// A 20 ms start offset delays the slide-in slightly after the panel is made visible.
		in.setStartOffset(20);
		LL_keypad.startAnimation(in);
		BTN_keypad.setBackgroundResource(R.drawable.calling_keypad_on);
	}
	

	public void hideKeypad(){
		// The panel is made visible for the slide-out animation, then set to gone straight away
		// with the info panel restored.
		LL_keypad.setVisibility(View.VISIBLE);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom);
		out.setStartOffset(20);
		LL_keypad.startAnimation(out);
		LL_keypad.setVisibility(View.GONE);
		LL_info.setVisibility(View.VISIBLE);
		BTN_keypad.setBackgroundResource(R.drawable.calling_keypad);
	}
	
	/**
	 * The first tick fires immediately, then every 1000 ms, until endCall or onDestroy cancels it.
	 */
	public void setDuration(){
		mTimer = new Timer();
		mTask = new TimerTask() {
			
			@Override
			public void run() {
				durationHandler.sendEmptyMessage(0);
			}
		};
		mTimer.schedule(mTask, 0,1000);
	}
	
	public void adjustDuration(){
		// A rejection ends the call on the next tick; endCall's null check keeps later ticks from
		// ending it again.
		if(myapp.isCallRejected()){
			endCall();
		}else{
			if(myapp.getIsCallConnected()){
				// Each connected tick shows the caller row, hides the connecting spinner and stops
				// its animation.
				LL_caller.setVisibility(View.VISIBLE);
				LL_connecting.setVisibility(View.GONE);
				frameAnimation.stop();
				
				String min=TV_min.getText().toString();
				String sec=TV_sec.getText().toString();
				
				// The clock views must hold integer text, because both are parsed on every tick.
				int int_min=Integer.parseInt(min);
				int int_sec=Integer.parseInt(sec);
				
				if(min.length()==1)min="0"+min;
				// Seconds roll over at 59: "03":"59" becomes "04":"00", while "03":"08" becomes
				// "03":"09". Minutes are padded to two digits but have no upper limit.
				if(int_sec==59){
					int_min=int_min+1;
					int_sec=0;
					min=Integer.toString(int_min);
					sec=Integer.toString(int_sec);
					
					if(min.length()==1)min="0"+min;
					if(sec.length()==1)sec="0"+sec;
					
					TV_min.setText(min);
					TV_sec.setText(sec);
				}else{
					int_sec=int_sec+1;
					sec=Integer.toString(int_sec);
					if(sec.length()==1)sec="0"+sec;
					TV_sec.setText(sec);
				}
			}
		}
	}

	
	public void setBluetooth(){
		// 블루투스 어댑터 객체 생성
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if(mBluetoothAdapter==null) return;
		// A running or starting adapter is switched off, and any other state is switched on, with
		// the icon updated first to match the new state. Without an adapter the button does
		// nothing.
		if(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON||mBluetoothAdapter.getState()==BluetoothAdapter.STATE_TURNING_ON){
			BTN_headset.setBackgroundResource(R.drawable.calling_headset);
			mBluetoothAdapter.disable();
		}else{
			BTN_headset.setBackgroundResource(R.drawable.calling_headset_on);
			mBluetoothAdapter.enable();
		}
	}
	
	/**
	 * Passing true requests permanent focus on the music stream, and false abandons it.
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
	 * Switches to the end layout and hangs up. ThreadEnd then blinks the names and closes the
	 * screen. It runs once: the clock stops, so a rejection seen by a later tick ends nothing again.
	 */
	public void endCall(){
		// The null check makes endCall idempotent: only the first call switches layouts, hangs up
		// and starts ThreadEnd.
		if(mTimer==null) return;
		mTimer.cancel();
		mTimer=null;
		LL_call.setVisibility(View.GONE);
		LL_end.setVisibility(View.VISIBLE);
		myapp.hangupCall();
		ThreadEnd te=new ThreadEnd();
		te.start();
	}
	
	/**
	 * Schedules blinkTask to fire immediately and then every 700 ms through blinkHandler until
	 * onDestroy cancels it.
	 */
	public void setEndCallJob(){
		blinkTimer = new Timer();
		blinkTask = new TimerTask() {
			
			@Override
			public void run() {
				blinkHandler.sendEmptyMessage(0);
			}
		};
		blinkTimer.schedule(blinkTask, 0,700);
	}
	
	/**
	 * Starts false, so the first blink shows the end-screen names.
	 */
	boolean endNamesVisible=false;
	
	Handler blinkHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			endCalljob();
		}
	};
	
	/**
	 * Toggles both end-screen names together; with ticks at 0, 700 and 1400 ms they are shown,
	 * hidden, shown before the screen closes.
	 */
	public void endCalljob(){
		if(endNamesVisible){
			TV_dest2.setVisibility(View.INVISIBLE);
			TV_subdest2.setVisibility(View.INVISIBLE);
			endNamesVisible=false;
		}else{
			TV_dest2.setVisibility(View.VISIBLE);
			TV_subdest2.setVisibility(View.VISIBLE);
			endNamesVisible=true;
		}
	}
	
	
	
	public class ThreadEnd extends Thread{
		@Override
		public void run() {
			super.run();
			// Blinking starts before the two-second wait; an interrupted sleep simply closes the
			// screen early.
			setEndCallJob();
			
			try{
				sleep(2000);
			}catch(InterruptedException e){
				
			}
			endHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * finish is posted to the main thread because ThreadEnd runs on its own thread.
	 */
	Handler endHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

}
