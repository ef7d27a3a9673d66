/*
 * Composes a text message and sends it through an HTTP request instead of the phone's own SMS
 * service. The recipient comes from the launching intent's "name"/"phone" extras or from
 * SendSmsSelect, started for a result. sendSMS checks the input on the UI thread, shows a progress
 * dialog and starts ThreadSend, which normalizes the number, builds the query string, calls
 * Common.getURL and turns the reply into a code 0, 1 or 2. On code 0 the message is written to the
 * SmsDB sent box and the screen finishes, while codes 1 and 2 go through a main-looper Handler
 * that shows a toast.
 */
package com.dradavio.hiphone.sms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.SmsDB;
import com.dradavio.hiphone.func.Common;

public class SendSms extends Activity implements OnClickListener {
	Button BTN_back;
	EditText ET_name, ET_dest, ET_content;
	ImageButton IB_send, IB_select;
	/**
	 * Request code for the contact picker started from onClick.
	 */
	protected static final int GET_CODE = 0;
	/**
	 * Set by sendSMS and dismissed by ThreadSend after the request returns. It is null until the
	 * first send.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.send_sms);
		setLayout();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_person:
			Intent i = new Intent(this, SendSmsSelect.class);
			startActivityForResult(i, GET_CODE);
			break;
		case R.id.btn_send:
			// The three fields are read at click time, and sendSMS rejects an empty number or
			// empty text before anything is sent.
			sendSMS(ET_name.getText().toString(), ET_dest.getText().toString(), ET_content.getText().toString());
			break;
		default:
			break;
		}
	}

	public void setLayout() {
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);
		ET_name = (EditText) findViewById(R.id.et_name);
		ET_dest = (EditText) findViewById(R.id.et_dest);
		ET_content = (EditText) findViewById(R.id.et_content);
		IB_send = (ImageButton) findViewById(R.id.btn_send);
		IB_select = (ImageButton) findViewById(R.id.btn_person);
		IB_send.setOnClickListener(this);
		IB_select.setOnClickListener(this);
		
		// Because the name field cannot take focus, it is filled only from the intent extras or
		// from the picker result.
		ET_name.setFocusable(false);

		// A caller may pass "name" and "phone" extras to prefill the recipient.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ET_name.setText(bundle.getString("name"));
			ET_dest.setText(bundle.getString("phone"));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any code but RESULT_CANCELED fills the fields. SendSmsSelect returns RESULT_OK
		// with "person" and "phone" extras.
		if (resultCode != RESULT_CANCELED) {
			Bundle b = data.getExtras();
			if (b != null) {
				ET_name.setText(b.getString("person"));
				ET_dest.setText(b.getString("phone"));
			}
		}
	}
	
	/**
	 * Runs the blocking network send off the UI thread, using the three values that sendSMS has
	 * already checked.
	 */
	public class ThreadSend extends Thread{
		private String destNm, destNo, content;

		public ThreadSend(String destNm, String destNo, String content){
			this.destNm = destNm;
			this.destNo = destNo;
			this.content = content;
		}
		
		@Override
		public void run() {
			// The codes are 0 for sent, 1 for an "ERR:006" reply and 2 for no reply or any other
			// reply. Codes 1 and 2 are posted to handler so that the toast runs on the main
			// thread.
			int result = goSend(destNm, destNo, content);
		
			if (dialog != null) {
				dialog.dismiss();
			}
			
			if (result == 0)
				finish();
			if (result == 1)
				handler.sendEmptyMessage(1);
			if (result == 2)
				handler.sendEmptyMessage(2);
		}
		
		public int goSend(String destNm, String destNo, String content){
			Common common = new Common();
			// The sender number is stored under "accountno" in the "account_info" preferences, and
			// an empty string is used when it is absent.
			SharedPreferences prefs = getSharedPreferences("account_info", MODE_PRIVATE);
			String accountno = prefs.getString("accountno", "");
			
			String to = destNo;
			// The number goes through the three Common conversions in this order before it is used
			// as the "to" parameter.
			to = common.removePrefix(to);
			to = common.removeDash(to);
			to = common.zeroToKorea(to);
			
			String baseUrl = common.getBasedURL(SendSms.this);
			String req = "07";
			String user = "YOUR_USER";
			String skey = "YOUR_SKEY";
			
			String unicode = "";
			String text = "";
			// Text that passes isAllEng is sent as typed with flag "0". Any other text goes
			// through encodeUniCode with flag "1". For example, "Hi(2)" is sent raw, while "Hi
			// there" is encoded because of its space.
			if( isAllEng(content) ){
				unicode = "0";
				text = content;
			}
			else{
				unicode = "1";
				text = common.encodeUniCode(content);
			}
			
			StringBuffer param = new StringBuffer();
			param.append("req").append("=").append(req).append("&");
			param.append("user").append("=").append(user).append("&");
			param.append("to").append("=").append(to).append("&");
			param.append("unionoff").append("=").append(unicode).append("&");
			param.append("text").append("=").append(text).append("&");
			param.append("skey").append("=").append(skey).append("&");
			// "from" comes last, so the query string has no trailing "&".
			param.append("from").append("=").append(accountno);
			
			String rst = common.getURL(baseUrl + param.toString());
			// no reply: not sent
			if( rst == null ) return 2;
			
			// A reply containing "ID:" or "SUCCESS" counts as sent, and only then is the message
			// stored locally.
			if( rst.contains("ID:") || rst.contains("SUCCESS") ){
				// 보내기 성공
				// 보낸 문자함 DB
				SmsDB sDB = new SmsDB();
				SmsDB.DBHelper dHelper = new SmsDB.DBHelper(SendSms.this);
				SQLiteDatabase db = dHelper.getReadableDatabase();
				
				// When the name is null or empty, the number is stored in the name slot as well.
				if( destNm == null){
					sDB.writeDB(db, destNo, destNo, content);
				}
				else if( destNm.equalsIgnoreCase("")){
					sDB.writeDB(db, destNo, destNo, content);
				}
				else{
					sDB.writeDB(db, destNm, destNo,content);
				}
				
				dHelper.close();
				db.close();
				return 0;
			}
			else if( rst.contains("ERR:006") ){
				// 잔액이 부족합니다.
				return 1;
			}
			else{
				// 문자보내기에 실패하였습니다.
				return 2;
			}
		}
		
		/**
		 * Returns true only if every character is an ASCII letter, a digit or a parenthesis. An
		 * empty string returns true, and a space or any other punctuation makes it false.
		 */
		public boolean isAllEng(String s) {

	        boolean allEng = true;
	        for(int i =0; i<s.length();i++) {
	            char c = s.charAt(i);
	            if (('a'<= c && c<='z')||('A'<= c && c<='Z') || ('0'<= c && c<='9') ||
	            		c == '(' || c == ')') { // 영문, 숫자, 괄호
	                continue;
	            }
	            allEng = false;
	            break;
	        }
	        return allEng;
		}
	}
	
	/**
	 * 문자 전송하기
	 * @param destNm 받는사람 이름
	 * @param destNo 받는사람 번호
	 * @param content 내용
	 */
	public void sendSMS(final String destNm, final String destNo, final String content){
		// equalsIgnoreCase("") is only an emptiness test, so input made only of whitespace still
		// passes.
		if( destNo.equalsIgnoreCase("")){
			Toast.makeText(SendSms.this, getString(R.string.sms_empty_number), Toast.LENGTH_SHORT).show();
			return;
		}
		if( content.equalsIgnoreCase("")){
			Toast.makeText(SendSms.this, getString(R.string.sms_empty_content), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The limit is 80 units as counted by smsLength. For example, 40 Hangul characters count
		// as 80 and pass, while 41 count as 82 and show "(82/80)".
		int smsL = smsLength(content);
		int maxL = 80;
		if( smsL > maxL ){
			String s = "문자 길이는 (" + smsL + "/" + maxL + ")";
			Toast t = Toast.makeText(SendSms.this, s, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return;
		}
		
		dialog = ProgressDialog.show(SendSms.this, "", "보내는 중입니다..");
		// Back can close the dialog but a touch outside cannot. Closing it does not stop the
		// thread.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		ThreadSend ts = new ThreadSend(destNm, destNo, content);
		ts.start();
	}
	
	/**
	 * 글자 총 길이 가져오기(한글은 2자)
	 * @param sms String
	 * @return int
	 */
	public int smsLength(String sms){
		// A character below 256 counts as 1 and any other character counts as 2, so "안녕hi" gives
		// 2+2+1+1 = 6.
		int len = 0;
		int cnt = 0;
		len = sms.length();
		for( int i=0; i<len; i++ ){
			char c = sms.charAt(i);
			if( c<256 )	cnt++;
			else cnt += 2;
		}
		return cnt;
	}
	
	//전송 결과 메시지를 처리하는 핸들러.
	Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			switch( msg.what ){
			case 0:
				Toast.makeText(SendSms.this, "전송 성공!", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				Toast.makeText(SendSms.this, "잔액이 부족합니다.", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(SendSms.this, "전송에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				break;
			default:
			}
		}
	};
}
