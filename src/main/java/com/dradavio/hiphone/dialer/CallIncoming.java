/*
 * Incoming-call screen that wakes the device and shows over the lock screen. On the first resume
 * it saves and clears the account's background flag and starts ringing, by vibration or by a bell
 * at maximum music volume, depending on the ringer mode. onDestroy restores the flag, stops the
 * ringing and puts the volume back. Caller name and destination come from the shared
 * MyApplication, and the buttons answer the call (opening CallRecv) or reject it through
 * MyApplication.
 */
package com.dradavio.hiphone.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.Sound;

public class CallIncoming  extends Activity implements View.OnClickListener{
	Common 				common;
	AccountDB 			acc;
	
	public MyApplication myapp;
	Context 	context;
	
	/**
	 * Background flag as it stood before this screen cleared it; onDestroy writes it back.
	 */
	boolean 			savedBack;
	Sound				sound;
	Button 				BTN_recv, BTN_reject;
	TextView 			TV_callername, TV_dest;
	
	/**
	 * Music volume saved by volumeMax and put back by volumeBack; volumeBack runs only when the
	 * bell was started.
	 */
	int					preVol = 0;
	/**
	 * Stays null until ringtoneStart runs, which lets onResume tell the first resume from later
	 * ones.
	 */
	Vibrator 			vibrator;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.call_incoming);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |  	  
			  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
		
		// Setup and view binding run on every resume; the ringing starts on the first one only.
		initClass();
		setLayout();
		
		// Must be set before ringtoneStart, which takes the AudioManager from context.
		context = this;
		myapp = (MyApplication)context.getApplicationContext();
        myapp.setActivity(this);
        myapp.setIsCalling(true);
        
        // The background flag is read before it is cleared, so onDestroy can restore the earlier
        // value. A later resume (nothing rings before the first) would read it cleared, and save
        // the raised volume and start a second bell.
        if (vibrator == null) {
            savedBack = acc.getBackground(this);
            common.log("CallIncoming.onCreate() background=" + savedBack);
            acc.setBackground(this, false);
            
            this.ringtoneStart();
        }
        
        TV_callername.setText(myapp.getCallername());
        TV_dest.setText(myapp.getDest());
	}

	public void ringtoneStart() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// In silent mode nothing rings: vibrator is still set so ringtoneStop can run, and sound
		// stays null.
		switch (audioManager.getRingerMode()) {
         case AudioManager.RINGER_MODE_VIBRATE:
              // Pattern: wait 1 s, vibrate 1 s, pause 1 s; repeat index 0 loops it from the start
              // until cancel.
              long[] vPattern = { 1000, 1000, 1000 };
              vibrator.vibrate(vPattern,0);
              break;
         case AudioManager.RINGER_MODE_NORMAL:
        	  	// The volume is raised before the bell starts, and volumeMax stores the earlier
        	  	// level in preVol first.
        	  	volumeMax();
        	 	sound = new Sound(this);
        	  	sound.playBell(this);
              break;
         default: break;
		}
	}
	
	public void ringtoneStop() {
		if(vibrator.hasVibrator()) vibrator.cancel();
		// Only the normal ringer mode raised the volume and rang the bell.
		if(sound!=null) {
			volumeBack();
			sound.stopBell();
		}
	}
	
	public void initClass() {
		common = new Common();
		acc = new AccountDB();
	}
	
	public void setLayout() {
		TV_callername = (TextView) findViewById(R.id.tv_callername);
		// Cleared here; onResume then fills it from MyApplication.
		TV_callername.setText("");
		
		TV_dest = (TextView)findViewById(R.id.tv_callerid);
		
		BTN_recv = (Button) findViewById( R.id.btn_recv);
	    BTN_recv.setOnClickListener(this);
	    BTN_reject = (Button) findViewById( R.id.btn_reject);
	    BTN_reject.setOnClickListener(this);
	    
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
    protected void onDestroy() {
    	// Restores the flag saved on the first resume, then stops vibration, bell and raised
    	// volume.
    	acc.setBackground(this, savedBack);
    	ringtoneStop();
    	super.onDestroy();
    }	
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
	    case R.id.btn_recv:
	    	// Either of the two error codes shows a weak-signal toast, resets the session state
	    	// and cycles the connection with offline then online before closing; any other result
	    	// counts as answered and opens CallRecv.
	    	int rst = myapp.receiveCall();
	    	if( rst == -60024 || rst == -60002) {
	    		Toast.makeText(this, "수신 신호가 약합니다. 잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
	    		myapp.setIsCalling(false);
	        	myapp.setIsCallConnected(false);
	        	myapp.resetSessionId();
	    		myapp.offline();
	    		myapp.online();
	    		finish();
	    	} else {
	    		startActivity(new Intent(this, CallRecv.class));
	    		finish();
	    	}
	    	break;
	    case R.id.btn_reject:
	    	myapp.rejectCall();
	    	// Each button ends with finish, and onDestroy then does the restoring.
	    	finish();
	    	break;
		}
	}
	
	public void volumeMax() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		preVol = am.getStreamVolume(AudioManager.STREAM_MUSIC); // current volume
		int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_PLAY_SOUND);
	}
	
	public void volumeBack() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, preVol, AudioManager.FLAG_PLAY_SOUND);
	}
	
	// The back key is ignored while the call is ringing
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false and skipping super keeps the default back handling from running, so the
        // call screen stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        else return super.onKeyDown(keyCode, event);
    }
}
