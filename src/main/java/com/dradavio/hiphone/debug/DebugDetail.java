/*
 * Read-only screen that shows one signaling log entry's session, date and message, received as
 * Intent extras from DebugSignal's list. setLayout must run before getBundle, since setEditText
 * writes into the fields it looks up.
 */
package com.dradavio.hiphone.debug;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.dradavio.hiphone.R;

public class DebugDetail extends Activity {

	EditText ET_session, ET_date, ET_msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.debug_signal_detail);
		
		setLayout();
		getBundle();
	}
	
	public void setLayout() {
		ET_session = (EditText) findViewById(R.id.et_session);
		// Turning off focus keeps the field from being edited or raising the keyboard, while its
		// text is still shown.
		ET_session.setFocusable(false);
		
		ET_date = (EditText) findViewById(R.id.et_date);
		ET_date.setFocusable(false);
		
		ET_msg = (EditText) findViewById(R.id.et_msg);
		ET_msg.setFocusable(false);
	}
	
	public void getBundle() {
		Bundle bundle = getIntent().getExtras();
		// Without extras the fields keep whatever text the layout gives them.
		if (bundle != null) {
			String session = bundle.getString("session");
			String date = bundle.getString("date");
			String msg = bundle.getString("msg");
			setEditText(session, date, msg);
		}
	}
	
	public void setEditText(String session, String date, String msg) {
		ET_session.setText(session);
		ET_date.setText(date);
		ET_msg.setText(msg);
	}
}
