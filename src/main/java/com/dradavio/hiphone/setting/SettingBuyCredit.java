/*
 * An activity that collects card details and buys account credit. buyCredit checks the four
 * spinners and three text fields, reads the account number from the "account_info" preferences,
 * shows a progress dialog and starts a ThreadGo worker. The worker builds a URL-encoded query,
 * sends it through Common, dismisses the shared dialog and posts one of three result codes to
 * handler. The handler runs showBuyDialog on the main thread. The dialog field is shared by the UI
 * thread, the worker and onPause.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.Common;

public class SettingBuyCredit extends Activity implements View.OnClickListener{

	Button BTN_back;
	Button BTN_submit;
	Button BTN_cancel;

	EditText ET_name;
	EditText ET_card;
	EditText ET_cvv;
	
	Spinner SP_amount;
	Spinner SP_cardKind;
	Spinner SP_limitMonth;
	Spinner SP_limitYear;
	
	/**
	 * Created in buyCredit, then dismissed by the worker once the request returns, or by onPause.
	 */
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_buycredit);
		setLayout();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_buy:
			buyCredit();
			break;
		}
	}

	@Override
	protected void onPause() {
		// Closes the progress window when the activity leaves the foreground, so it does not stay
		// attached to a paused activity.
		if(dialog!=null){
			dialog.dismiss();
		}
		super.onPause();
	}
	
	public void setLayout(){
		
		ET_name	= (EditText) findViewById(R.id.et_cardname);
		ET_card	= (EditText) findViewById(R.id.et_cardno);
		ET_cvv	= (EditText) findViewById(R.id.et_cvv);
		
		BTN_back	= (Button) findViewById(R.id.btn_back);
		BTN_submit	= (Button) findViewById(R.id.btn_buy);
		BTN_cancel	= (Button) findViewById(R.id.btn_cancel);
		BTN_back.setOnClickListener(this);
		BTN_submit.setOnClickListener(this);
		BTN_cancel.setOnClickListener(this);
		
		// Each helper assigns its spinner field and adapter. buyCredit reads all four, so all of
		// them must run before a click can reach btn_buy.
		setAmount_Spinner();
		setCardKind_Spinner();
		setMonth_Spinner();
		setYear_Spinner();
		
	}

	public void setAmount_Spinner(){

		// The first entry is a placeholder that buyCredit treats as "nothing chosen". Every other
		// entry carries the six-character "USD $ " prefix, which buyCredit strips.
		String[] items = new String[]{
				"선택해 주세요.", "USD $ 1", "USD $ 20", "USD $ 40", "USD $ 50", "USD $ 100", "USD $ 200", "USD $ 300", "USD $ 400", "USD $ 500"
		};
		
		SP_amount = (Spinner) findViewById(R.id.sp_amount); 	 // 스피너 정의	 
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_amount.setAdapter(aa);

	}
	
	public void setCardKind_Spinner(){

		String[] items = new String[]{
				"선택해 주세요.", "Visa", "MasterCard", "Discover", "Amex"
		};
		
		SP_cardKind = (Spinner) findViewById(R.id.sp_cardkind); 	 // 스피너 정의	 
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_cardKind.setAdapter(aa);

	}

	public void setMonth_Spinner(){

		String[] items = new String[]{
				"선택해 주세요.", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
		};

		SP_limitMonth = (Spinner) findViewById(R.id.sp_expmonth); 	 // 스피너 정의	 
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_limitMonth.setAdapter(aa);

	}

	public void setYear_Spinner(){

		// The year choices are a fixed list and are not derived from the current date.
		String[] items = new String[]{
				"선택해 주세요.", "2013", "2014", "2015", "2016", "2017", "2018", "2019", "2020", "2021", "2022", "2023", "2024"
		};

		SP_limitYear = (Spinner) findViewById(R.id.sp_expyear); 	 // 스피너 정의	 
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_limitYear.setAdapter(aa);

	}

	/**
	 * The checks run in order: amount, card kind, month, year, name, card number, CVV. The first
	 * failing check shows a toast and returns. After that only lengths are checked: the card
	 * number must be exactly 16 characters and the CVV 3 or 4.
	 */
	public void buyCredit(){
		
		String buyAmount = SP_amount.getSelectedItem().toString();
		String buyMonth = SP_limitMonth.getSelectedItem().toString();
		String buyYear = SP_limitYear.getSelectedItem().toString();
		
		// A selection is tested by comparing it with the placeholder text, so the placeholder must
		// match the first spinner item exactly.
		if(buyAmount.equalsIgnoreCase("선택해 주세요.")){
			Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}else if(SP_cardKind.getSelectedItem().toString().equalsIgnoreCase("선택해 주세요.")){
			Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}else if(SP_limitMonth.getSelectedItem().toString().equalsIgnoreCase("선택해 주세요.")){
			Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}else if(SP_limitYear.getSelectedItem().toString().equalsIgnoreCase("선택해 주세요.")){
			Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}else if(ET_name.getText().toString().equals("")){
			Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}else if(ET_card.getText().toString().equals("")){
			Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}else if(ET_cvv.getText().toString().equals("")){
			Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}else{
			if(ET_card.getText().toString().length()==16){
				if(ET_cvv.getText().toString().length()==3 || ET_cvv.getText().toString().length()==4){
					
					// Spaces in the name become underscores before encoding, so "A B" is sent as
					// "A_B".
					String tmpName = ET_name.getText().toString().replaceAll(" ", "_");
					// strip the "USD $ " prefix
					buyAmount = buyAmount.substring(6);
					
					SharedPreferences info = getSharedPreferences("account_info", MODE_PRIVATE);
					// An empty default stands for "no account saved". That case aborts before any
					// dialog or thread is created.
					String accountno = info.getString("accountno", "");
					
					if(accountno.equalsIgnoreCase("")){
						Toast.makeText(SettingBuyCredit.this, "계정 정보가 없습니다. 계정 설정후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
						return;
					}else{
						dialog = ProgressDialog.show(this, "", "잠시만 기다려 주세요.");
						// The back key can close the dialog but a touch outside cannot. Closing it
						// does not stop the worker thread.
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(false);
						// All view values are read here on the UI thread and handed to the
						// constructor, so the worker never touches the views.
						ThreadGo tg = new ThreadGo(
								accountno, tmpName, 
								ET_card.getText().toString(), ET_cvv.getText().toString(), 
								buyMonth, buyYear, 
								buyAmount 
								, SP_cardKind.getSelectedItem().toString());
						tg.start();
					}
					
				}else{
					Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				Toast.makeText(this, "선택해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		
	}

	private class ThreadGo extends Thread{

		String accountno="";
		String name="";
		String card="";
		String cvv="";
		String expMonth="";
		String expYear="";
		String amount="";
		String cardKind="";

		public ThreadGo(String accountno, String name, String card, String cvv, String expMonth, String expYear, String amount, String cardKind){
			this.accountno = accountno;
			this.name = name;
			this.card = card;
			this.cvv = cvv;
			this.expMonth = expMonth;
			this.expYear = expYear;
			this.amount = amount;
			this.cardKind = cardKind;
		}

		public void run(){
			Common common = new Common();

			StringBuffer sb = new StringBuffer();
			// req is fixed at 02 and lastName is always sent empty. Each other value is UTF-8
			// URL-encoded so spaces or '&' cannot split the query. For example, amount "20" adds
			// "amount=20&".
			sb.append("req").append("=").append("02").append("&");
			sb.append("amount").append("=").append(encode(amount)).append("&");
			sb.append("firstName").append("=").append(encode(name)).append("&");
			sb.append("lastName").append("=").append("").append("&");
			sb.append("creditCardType").append("=").append(encode(cardKind)).append("&");
			sb.append("creditCardNumber").append("=").append(encode(card)).append("&");
			sb.append("expDateMonth").append("=").append(encode(expMonth)).append("&");
			sb.append("expDateYear").append("=").append(encode(expYear)).append("&");
			sb.append("cvv2Number").append("=").append(encode(cvv)).append("&");
			sb.append("accountno").append("=").append(encode(accountno));

			// The query is appended to the base URL as it is, with no separator added between
			// them.
			String url = common.getBasedURL(SettingBuyCredit.this);
			String rst = common.getURL(url+sb.toString());

			// Dialog.dismiss may be called from a non-UI thread. The dialog is dismissed before
			// the result is posted.
			if(dialog!=null){
				dialog.dismiss();
			}

			// The reply is classified by substring, and SUCCESS is tested first. A reply
			// containing both words therefore counts as success, and a reply containing neither
			// maps to SERVER_ERROR.
			if(rst.contains("SUCCESS")){
				handler.sendEmptyMessage(PROG_SUCCESS);
			}else if(rst.contains("ERR")){
				handler.sendEmptyMessage(PROG_FAIL);
			}else{
				handler.sendEmptyMessage(SERVER_ERROR);
			}

		}
	}

	/**
	 * UTF-8 is always supported on Java platforms, so the checked exception is rethrown unchecked.
	 */
	private static String encode(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Message codes the worker posts to handler and that showBuyDialog switches on.
	 */
	private static final int PROG_SUCCESS = 0;
	private static final int PROG_FAIL = 1;
	private static final int SERVER_ERROR = 2;
	
	/**
	 * The handler is created while the activity is being built on the main thread, so it binds to
	 * the main looper and handleMessage can show dialogs.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case PROG_SUCCESS:
				showBuyDialog(PROG_SUCCESS);
				break;
			case PROG_FAIL:
				showBuyDialog(PROG_FAIL);
				break;
			case SERVER_ERROR:
				showBuyDialog(SERVER_ERROR);
				break;
			}
		}
	};

	/**
	 * Only PROG_SUCCESS gets the success text, while PROG_FAIL and SERVER_ERROR share the failure
	 * text.
	 */
	public void showBuyDialog(final int success){
		
		String cont="";
		switch (success) {
		case PROG_SUCCESS:
			cont = "구매 성공ㅋ";
			break;
		default:
			cont = "구매 실패";
			break;
		}
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(cont);
		ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The confirm button finishes the activity only after a success. After a failure
				// it just closes the alert and leaves the form filled in for another try.
				switch(success){
				case PROG_SUCCESS:
					finish();
					break;
				}
			}
		});
		ab.show();
	}
	
}
