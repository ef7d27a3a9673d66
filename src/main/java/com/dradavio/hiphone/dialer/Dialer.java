/*
 * Runs the dial pad screen: keypad taps insert or delete digits at the cursor of the number field.
 * After each edit the text is matched against the device contacts loaded at creation, and the
 * first match is shown; all matches are offered in a context menu on the quick view. The call and
 * hash keys run callBTN, which recalls the last history number, handles star service codes, or
 * checks account and login before dialing through the application object. While resumed, a
 * 5-second timer drives chkReg, which refreshes status and normally starts ThreadConnection every
 * 25th tick; conReg shows its result.
 */
package com.dradavio.hiphone.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.db.HistoryDB;
import com.dradavio.hiphone.debug.AppDebug;
import com.dradavio.hiphone.debug.DebugSignal;
import com.dradavio.hiphone.debug.PhoneInfo;
import com.dradavio.hiphone.debug.SipPeers;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.Sound;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click and long-click listener for every keypad button, the quick view and the
 * latency label, so onClick and onLongClick dispatch on the view id. The timer fields are released
 * in onPause and recreated on resume.
 */
public class Dialer extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	Common common;
    MyApplication myapp;
    
    Context context;
    AlertDialog.Builder ab;
    ProgressDialog dialog;
    
    EditText ET_destno;
    
    LinearLayout LL_quickview;
    TextView TV_name;
    TextView TV_phone;
    ImageView IV_conn;
    TextView TV_conn;
    TextView TV_conn_ms;
    Button BTN_back;
    Button BTN_1330;
    Button BTN_call;
    Button BTN_pad_1;
    Button BTN_pad_2;
    Button BTN_pad_3;
    Button BTN_pad_4;
    Button BTN_pad_5;
    Button BTN_pad_6;
    Button BTN_pad_7;
    Button BTN_pad_8;
    Button BTN_pad_9;
    Button BTN_pad_0;
    Button BTN_pad_star;
    Button BTN_pad_hash;
    Button BTN_center;
    Button BTN_msg;
    
    /**
     * Every contact with its numbers, loaded once in onCreateView. AL_searched_contact is the
     * subset whose first number contains the typed text; it is null before any search or when the
     * searched text is empty.
     */
    ArrayList<Contact> AL_contact;
    ArrayList<Contact> AL_searched_contact;
    
    Timer mTimer;
    TimerTask mTask;
    
    AccountDB acc;
    
    /**
     * Tick counter shared by getConnection, conReg and the latency label; a check starts when an
     * increment takes it past 24. From 0 that takes 25 timer ticks, about 125 seconds at 5 seconds
     * a tick. When preset to 23, the direct call right after moves it to 24 and the next tick
     * starts the check; when preset to 24, the next tick starts it.
     */
    int connectionCheckCount = 23;
    
	/**
	 * Registers the activity with the application object, then builds the helpers before the
	 * layout, because setLayout reads the account name through acc. Contacts are read only here,
	 * so AL_contact keeps what the address book held when the view was created.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View view = inflater.inflate(R.layout.dialer, null);
        
        context = getActivity();
        myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(getActivity());
		
		Log.d(null, "::: getVersion()="+myapp.getVersion());	
		
		initClass();
		setLayout(view);
		getContactList();
		
		// Lets a tap on the quick view open the menu of matching contacts through openContextMenu
		// in onClick.
		registerForContextMenu(LL_quickview);
		return view;
    }

    /**
     * checkReg creates a new Timer on every resume, so the timer is cancelled here; otherwise
     * timers from earlier resumes would keep posting to chkReg while the screen is not shown.
     */
    @Override
    public void onPause() {
    	if(dialog!=null)
    		dialog.dismiss();
    	if(mTimer!=null){
    		mTimer.cancel();
    		mTimer = null;
    	}
    	if(mTask!=null){
    		mTask.cancel();
    		mTask = null;	
    	}
    	
        super.onPause();
    }

    @Override
    public void onResume() {
    	context = getActivity();
        myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(getActivity());
        
		myapp.getContactList();
		
		// Restarts the status timer stopped in onPause. The counter preset then makes the first
		// timer tick, which runs at once, start a connection check: 23 becomes 24 here and 25 on
		// that tick.
		checkReg();
		connectionCheckCount = 23; getConnection();
		
        super.onResume();
    }
    
    /**
     * The timer thread only posts an empty message, and all view updates happen in chkReg on the
     * main looper, because views may only be touched from the main thread. The first run is
     * immediate, then one follows every 5000 ms.
     */
    public void checkReg(){
    	mTimer = new Timer();
    	mTask = new TimerTask(){
			@Override
			public void run() {
				chkReg.sendEmptyMessage(0);
			} 
    	};
    	mTimer.schedule(mTask, 0, 5000);
    }
    
    /**
     * Runs once per timer tick. It updates the registration icon and network label, asks the
     * application to log in when it reports not logged in, and advances the connection-check
     * counter.
     */
    final Handler chkReg = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			adjustReg();
			if(!myapp.isLogin()){
				myapp.online();
			}
			
			// the connection check is skipped for this special account
			if(!acc.getUsername(getActivity()).equalsIgnoreCase("012345678901234"))
				getConnection();
		}
	};
	
	// starts a connection check on every 25th call (or immediately when the counter is preset to 23/24)
	public void getConnection(){
		// Resetting to 0 after starting a thread means repeated calls start at most one check per
		// 25 increments, unless conReg sets the counter back to 24 after a failed check.
		connectionCheckCount++;
		if(connectionCheckCount > 24){
			ThreadConnection tc = new ThreadConnection();
			tc.start();
			
			connectionCheckCount = 0;
		}
	}
    
    /**
     * Queries the server off the main thread and reports through conReg. Message 0 carries the
     * text before "Useragent" when it contains "OK", message 1 carries it when it does not, and -1
     * means getURL returned null.
     */
    public class ThreadConnection extends Thread{
		@Override
		public void run() {
			Common common = new Common();
			// The dialer may have left its activity by the time this thread runs.
			Activity activity = getActivity();
			if(activity==null) return;
			String baseUrl = common.getBasedURL(activity);
			String req = "05";
			SharedPreferences settings = activity.getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
			String username = settings.getString("username","");
			// The request is the base URL followed by req=05 and the username from the userinfo
			// preferences; an unset username gives an empty accountno.
			String finalUrl = baseUrl
					+ "req="
					+ req
					+ "&accountno="
					+ username;
			
			String rst = common.getURL(finalUrl);
			
			if(rst==null){
				conReg.sendEmptyMessage(-1);
			}else{
				// Spaces are removed first, then the text after the first NoStatus: marker is cut
				// at Useragent. For example, a reply containing "NoStatus: OK (23 ms) Useragent"
				// becomes "OK(23ms)", which conReg trims. A reply without the marker yields one
				// part and is reported as -3.
				String[] conn = rst.replaceAll(" ", "").split("NoStatus:");
				if(conn==null){
					conReg.sendEmptyMessage(-2);
				}else if(conn.length < 2){
					conReg.sendEmptyMessage(-3);
				}else{
					conn = conn[1].split("Useragent");
					if(conn==null){
						conReg.sendEmptyMessage(-4);
					}else{
						String connections = conn[0];
						if(connections==null){
							conReg.sendEmptyMessage(-5);
						}else{
							common.log(connections);
							if(connections.contains("OK")){
								Message msg = new Message();
								msg.what=0;
								msg.obj=conn[0];
								conReg.sendMessage(msg);
							}else{
								Message msg = new Message();
								msg.what=1;
								msg.obj=conn[0];
								conReg.sendMessage(msg);
							}
						}
					}
				}
			}
		}
    }
    
    /**
     * Handles ThreadConnection results on the main thread. Any result other than 0, including the
     * negative codes, forces a re-registration by going offline then online, shows UNKNOWN, and
     * sets the counter to 24 so the next timer tick checks again.
     */
    final Handler conReg = new Handler(Looper.getMainLooper()){
    	String rst;
    	@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				rst = (String)msg.obj;
				common.log("Connection is OK Dialer "+rst);
				if(rst.contains("OK")){
					// strip the "OK" prefix and the trailing character, leaving the latency text
					rst = rst.substring(3);
					// Continuing the example, "OK(23ms)" becomes "23ms)" after substring(3) and
					// then "23ms", which is shown as the latency.
					rst = rst.substring(0, rst.length()-1);
					TV_conn_ms.setText(rst);
				}
				break;
			case 1:
				common.log("Connection is Failed Dialer");
				myapp.offline();
				myapp.online();
				
				TV_conn_ms.setText("UNKNOWN");
				connectionCheckCount = 24;
				break;
			default:
				common.log("Connection is FAILED Dialer");
				myapp.offline();
				myapp.online();
				
				TV_conn_ms.setText("UNKNOWN");
				connectionCheckCount = 24;
				break;
			}
    	}
    };
    
    /**
     * The icon is set from isLogin before checkNetwork runs, so a setLogin(false) made by
     * checkNetwork in this call is read only on a later call.
     */
    public void adjustReg(){
    	if(myapp.isLogin())
			IV_conn.setBackgroundResource(R.drawable.conn_ok);
		else
			IV_conn.setBackgroundResource(R.drawable.conn_no);
		
		TV_conn.setText(checkNetwork());
    }
    
    public void initClass(){
    	common = new Common();
    	acc = new AccountDB();
    }
    
    @SuppressLint("NewApi") 
	public void setLayout(View v){
    	ET_destno = (EditText) v.findViewById(R.id.et_destno);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ET_destno.setTextIsSelectable(true);
		}
    	ET_destno.setOnLongClickListener(this);
    	
    	LL_quickview = (LinearLayout) v.findViewById(R.id.ll_quickview);
    	LL_quickview.setClickable(true);
    	LL_quickview.setOnClickListener(this);
    	
    	TV_name = (TextView) v.findViewById(R.id.tv_name);
    	TV_phone = (TextView) v.findViewById(R.id.tv_phone);
    	
    	IV_conn = (ImageView) v.findViewById(R.id.iv_conn);
    	// Shows not connected until the first chkReg tick calls adjustReg.
    	IV_conn.setBackgroundResource(R.drawable.conn_no);
    	
    	TV_conn = (TextView) v.findViewById(R.id.tv_conn);
    	TV_conn.setText(checkNetwork());
    	
    	TV_conn_ms = (TextView) v.findViewById(R.id.tv_conn_ms);
    	TV_conn_ms.setText("UNKNOWN");
    	TV_conn_ms.setClickable(true);
    	TV_conn_ms.setOnClickListener(this);
    	// For this one username the latency label is hidden; chkReg also skips the periodic check
    	// for it.
    	if(acc.getUsername(getActivity()).equalsIgnoreCase("012345678901234")){
    		TV_conn_ms.setVisibility(View.GONE);
    	}
    	
    	BTN_back = (Button) v.findViewById(R.id.btn_back);
    	BTN_back.setOnClickListener(this);
    	// The back key has both listeners: a tap deletes one character, and a long press clears
    	// the field and both contact labels.
    	BTN_back.setOnLongClickListener(this);
    	
    	BTN_call = (Button) v.findViewById(R.id.btn_call);
    	BTN_call.setOnClickListener(this);
    	
    	BTN_center = (Button) v.findViewById(R.id.btn_center);
    	BTN_center.setOnClickListener(this);
    	
    	BTN_msg = (Button) v.findViewById(R.id.btn_msg);
    	BTN_msg.setOnClickListener(this);
    	
    	BTN_pad_1 = (Button) v.findViewById(R.id.btn_pad_1);
    	BTN_pad_1.setOnClickListener(this);
    	
    	BTN_pad_2 = (Button) v.findViewById(R.id.btn_pad_2);
    	BTN_pad_2.setOnClickListener(this);
    	
    	BTN_pad_3 = (Button) v.findViewById(R.id.btn_pad_3);
    	BTN_pad_3.setOnClickListener(this);
    	
    	BTN_pad_4 = (Button) v.findViewById(R.id.btn_pad_4);
    	BTN_pad_4.setOnClickListener(this);
    	
    	BTN_pad_5 = (Button) v.findViewById(R.id.btn_pad_5);
    	BTN_pad_5.setOnClickListener(this);
    	
    	BTN_pad_6 = (Button) v.findViewById(R.id.btn_pad_6);
    	BTN_pad_6.setOnClickListener(this);
    	
    	BTN_pad_7 = (Button) v.findViewById(R.id.btn_pad_7);
    	BTN_pad_7.setOnClickListener(this);
    	
    	BTN_pad_8 = (Button) v.findViewById(R.id.btn_pad_8);
    	BTN_pad_8.setOnClickListener(this);
    	
    	BTN_pad_9 = (Button) v.findViewById(R.id.btn_pad_9);
    	BTN_pad_9.setOnClickListener(this);
    	
    	BTN_pad_0 = (Button) v.findViewById(R.id.btn_pad_0);
    	BTN_pad_0.setOnClickListener(this);
    	
    	BTN_pad_star = (Button) v.findViewById(R.id.btn_pad_star);
    	BTN_pad_star.setOnClickListener(this);
    	
    	BTN_pad_hash = (Button) v.findViewById(R.id.btn_pad_hash);
    	BTN_pad_hash.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// The field text is read once before dispatch and passed to the editing helpers, which
		// read the cursor position themselves. Every tap, including the call and menu keys, plays
		// the key sound first.
		String phoneno = ET_destno.getText().toString();
		Sound s = new Sound(getActivity());
		s.play(getActivity());
		switch(v.getId()){
		case R.id.btn_back:
			backBTN(phoneno);
			break;
			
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
			
		// The hash key dials like the call key; no hash sign is ever inserted into the field.
		case R.id.btn_pad_hash:
			callBTN(phoneno);
			break;
			
		case R.id.btn_call:
			callBTN(phoneno);
			break;
			
		case R.id.tv_conn_ms:
			// Tapping the latency label asks for a fresh check; see connectionCheckCount for when
			// it actually starts.
			connectionCheckCount = 23; getConnection();
			break;
			
		case R.id.ll_quickview:
			// Shows the menu that onCreateContextMenu builds from the current matches.
			getActivity().openContextMenu(LL_quickview);
			break;
		case R.id.btn_center:
			startActivity(new Intent(getActivity(), Favorite.class));
			break;
		case R.id.btn_msg:
			startActivity(new Intent(getActivity(), SmsList.class));
			break;
		}
	}
	
	/**
	 * Returning true for the number field consumes the long press, so the field's own long-press
	 * handling does not run. For the back key it returns false, so releasing still fires onClick;
	 * backBTN then finds the field empty and returns.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean longClick = false;
		
		switch(v.getId()){
		case R.id.et_destno:
			longClick = true;
			break;
		case R.id.btn_back:
			TV_name.setText("");
			TV_phone.setText("");
			ET_destno.setText("");
			break;
		}
		
		return longClick;
	}
	
	/**
	 * Deletes the character before the cursor and moves the cursor back by one. For "12345" with
	 * the cursor at 3, the result is "12"+"45" = "1245" with the cursor at 2. With the cursor at 0
	 * or an empty field nothing changes. The labels then show the first match, or are cleared when
	 * nothing matches or the field becomes empty.
	 */
	public void backBTN(String phoneno){
		if(phoneno==null){
			return;
		}else{
			if(phoneno.length()==0){
				return;
			}else{
				int selection = ET_destno.getSelectionStart();
				
				if(selection==0){
					return;
				}else{
					String s = phoneno.substring(0, selection-1) 
							+ phoneno.substring(selection, phoneno.length());
					ET_destno.setText(s);
					ET_destno.setSelection(selection-1);
					
					getForContact(s);
					
					String name = "";
					String phone = "";
					
					if(AL_searched_contact==null || AL_searched_contact.size()==0){
						name = ""; phone = "";
					}else{
						name = AL_searched_contact.get(0).getName();
						phone = AL_searched_contact.get(0).getPhone();
					}
					
					TV_name.setText(name);
					TV_phone.setText(phone);
					return;
				}				
			}
			
		}
	}
	
	/**
	 * Inserts the key at the cursor. For "1245" with the cursor at 2, adding "3" gives "12345"
	 * with the cursor at 3. An empty field is simply set to the key with the cursor at its end,
	 * and that path returns before the contact search.
	 */
	public void inputPad(String phoneno, String add){
		if(phoneno==null){
			ET_destno.setText(add);
			setCursorPosition(ET_destno.length());
			return;
		}else{
			if(phoneno.length()==0){
				ET_destno.setText(add);
				setCursorPosition(ET_destno.length());
				return;
			}else{
				int selection = ET_destno.getSelectionStart();
				
				String s = phoneno.substring(0,selection) 
					+ add 
					+ phoneno.substring(selection, phoneno.length());
				
				ET_destno.setText(s);
				setCursorPosition(selection+1);
				
				getForContact(s);
				
				String name = "";
				String phone = "";
				
				if(AL_searched_contact==null || AL_searched_contact.size()==0){
					name = ""; phone = "";
				}else{
					name = AL_searched_contact.get(0).getName();
					phone = AL_searched_contact.get(0).getPhone();
				}
				
				TV_name.setText(name);
				TV_phone.setText(phone);
			}
			
		}
	}
	
	public void setCursorPosition(int len){
		ET_destno.setSelection(len);
	}
	
	/**
	 * Guarded by the app's isCalling flag, so a press is ignored while the flag is set. Every exit
	 * path sets the flag back to false except a started call, which leaves it set. The checks run
	 * in this order: empty input, star service codes, *108, card account, login, then dialing.
	 */
	public void callBTN(String dest){
		if(!myapp.getIsCalling()){
			myapp.setIsCalling(true);
			HistoryDB hDB = new HistoryDB();
			HistoryDB.DBHelper dHelper = new HistoryDB.DBHelper(getActivity());
			SQLiteDatabase db = dHelper.getReadableDatabase();
			
			// an empty number recalls the last number from the history
			if(dest==null){
				myapp.setIsCalling(false);
				String last = hDB.getLastHistoryDB(db);
				if(last.equalsIgnoreCase("")){
					return;
				}else{
					// The last number is put into the field instead of being dialed, so a second
					// press dials it.
					ET_destno.setText(last);
					setCursorPosition(last.length());
					dHelper.close();
					db.close();
					return;
				}
			}else{
				if("".equalsIgnoreCase(dest)){
					myapp.setIsCalling(false);
					String last = hDB.getLastHistoryDB(db);
					if(last.equalsIgnoreCase("")){
						return;
					}else{
						ET_destno.setText(last);
						setCursorPosition(last.length());
						dHelper.close();
						db.close();
						return;
					}
				// service codes open the debug screens
				}else if(dest.equalsIgnoreCase("*100")){
					myapp.setIsCalling(false);
					startActivity(new Intent(getActivity(), PhoneInfo.class));
					return;
				}else if(dest.equalsIgnoreCase("*101")){
					// *101 needs a card account; without one it shows the empty-card message
					// instead of opening the screen.
					if(acc.getAccount(getActivity()).equalsIgnoreCase("")){
						myapp.setIsCalling(false);
						common.showInfoDialog(getActivity(), getActivity().getString(R.string.acc_empty_card));
					}else{
						myapp.setIsCalling(false);
						startActivity(new Intent(getActivity(), SipPeers.class));
					}
					return;
				}else if(dest.equalsIgnoreCase("*102")){
					myapp.setIsCalling(false);
					startActivity(new Intent(getActivity(), DebugSignal.class));
					return;
				}else if(dest.equalsIgnoreCase("*103")){
					myapp.setIsCalling(false);
					startActivity(new Intent(getActivity(), AppDebug.class));
					return;
				}else if(dest.equalsIgnoreCase("*104")){
					// *104 to *106 only ask for confirmation. The flag is cleared before the
					// dialog shows, because show returns at once and the buttons run later.
					ab = new AlertDialog.Builder(getActivity());
					ab.setMessage("Online?");
					ab.setPositiveButton(getString(R.string.yes), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									myapp.setIsCalling(false);
									myapp.online();
								}
					});
					ab.setNegativeButton(getString(R.string.no), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									myapp.setIsCalling(false);
								}
					});
					myapp.setIsCalling(false);
					ab.show();
					return;
					
				}else if(dest.equalsIgnoreCase("*105")){
					ab = new AlertDialog.Builder(getActivity());
					ab.setMessage("Offline?");
					ab.setPositiveButton(getString(R.string.yes), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									myapp.setIsCalling(false);
									myapp.offline();
								}
					});
					ab.setNegativeButton(getString(R.string.no), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									myapp.setIsCalling(false);
								}
					});
					myapp.setIsCalling(false);
					ab.show();
					return;
					
				}else if(dest.equalsIgnoreCase("*106")){
					ab = new AlertDialog.Builder(getActivity());
					ab.setMessage("Restore?");
					ab.setPositiveButton(getString(R.string.yes), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									myapp.setIsCalling(false);
									myapp.offline();
								}
					});
					ab.setNegativeButton(getString(R.string.no), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									myapp.setIsCalling(false);
								}
					});
					myapp.setIsCalling(false);
					ab.show();
					return;
				}

			}
			
			// clears all stored account data after confirmation
			if(dest.equalsIgnoreCase("*108")){
				ab = new AlertDialog.Builder(getActivity());
				ab.setMessage(getString(R.string.dialer_delete_all));
				ab.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								myapp.setIsCalling(false);
								acc.setUsername(getActivity(), "");
								acc.setPassword(getActivity(), "");
								acc.setSipServer(getActivity(), "");
								acc.setAccount(getActivity(), "");
								acc.setBalance(getActivity(), "");
								acc.setCid(getActivity(), "");
								acc.setKoreano(getActivity(), "");
							}
				});
				ab.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								
							}
				});
				// The flag is already cleared here, so the No button needs no handler code of its
				// own.
				myapp.setIsCalling(false);
				ab.show();
				return;
			}
			
			// The account check comes before the login check, so a user with no card sees the
			// empty-card message even when logged in.
			if(acc.getAccount(getActivity()).equalsIgnoreCase("")){
				myapp.setIsCalling(false);
				common.showInfoDialog(getActivity(), getString(R.string.dialer_empty_card));
				return;
			}
			
			if(!myapp.isLogin()){
				myapp.setIsCalling(false);
				common.showInfoDialog(getActivity(), getString(R.string.dialer_no_reg));
				return;
			}
			
			// The number returned by common.call, not the typed text, is what is stored as the
			// destination, dialed and written to history.
			String dialNumber = common.call(dest);

			myapp.setDest(dialNumber);
			// A session id above zero means the call started. Zero or below is shown to the user
			// with the code, for example "Errcode:-60002" if the retry returns that code again.
			long sessionId = myapp.call(dialNumber);
				
			// on this error code re-register once and retry the call
			if(sessionId==-60002){
				myapp.offline();
				myapp.online();
				sessionId = myapp.call(dialNumber);
			}
			
			if(sessionId<=0){
				myapp.setIsCalling(false);
				myapp.dismissDialog();
				common.showInfoDialog(getActivity(), getString(R.string.call_fail)+" Errcode:"+sessionId);

			}else{
				// Only calls that started are saved to history, and the isCalling flag stays set
				// on this path.
				common.saveAtHistory(getActivity(), "s", dialNumber);
			}
		}
	}
	
	/**
	 * Maps the active network to a short label. Wi-Fi is matched by type name. Mobile subtypes
	 * containing HSPA, UMTS, CDMA or UTRA in either case read as "3G", and any other subtype is
	 * shown as reported, for example "LTE". With no active network it returns "Not-Connected" and
	 * calls setLogin(false); with no activity it returns the same label without touching the login
	 * flag.
	 */
	public String checkNetwork() {
			
		if (getActivity() == null) {
			return "Not-Connected";
		}
		else {
			ConnectivityManager mgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = mgr.getActiveNetworkInfo();
			String retMsg = null;
			if (netinfo == null) {
				retMsg = "Not-Connected";
				myapp.setLogin(false);
			} 
			else if (netinfo.getTypeName().contains("wifi") || netinfo.getTypeName().contains("WIFI")) {
				retMsg = "Wi-Fi";
			} 
			else if (netinfo.getSubtypeName().contains("HSPA") 
					|| netinfo.getSubtypeName().contains("hspa")) {
				retMsg = "3G";
			} 
			else if (netinfo.getSubtypeName().contains("HSPA+") 
					|| netinfo.getSubtypeName().contains("hspa+")) {
				retMsg = "3G";
			} 
			else if (netinfo.getSubtypeName().contains("UMTS") 
					|| netinfo.getSubtypeName().contains("umts")) {
				retMsg = "3G";
			} 
			else if (netinfo.getSubtypeName().contains("CDMA") 
					|| netinfo.getSubtypeName().contains("cdma")) {
				retMsg = "3G";
			} 
			else if (netinfo.getSubtypeName().contains("WCDMA") 
					|| netinfo.getSubtypeName().contains("wcdma")) {
				retMsg = "3G";
			} 
			else if (netinfo.getSubtypeName().contains("UTRA") 
					|| netinfo.getSubtypeName().contains("utra")) {
				retMsg = "3G";
			} 
			else {
				retMsg = netinfo.getSubtypeName();
			}
			
			return retMsg;
		}
	}
	
	/**
	 * Reads every phone row with its contact id and name, ordered by contact id, and folds
	 * consecutive rows of one contact into a single Contact. Dashes are removed, so
	 * "010-1234-5678" is stored as "01012345678" and can match typed digits. The phone list is
	 * reused and cleared for each contact; Contact copies its elements, so clearing does not
	 * affect contacts already added. A null cursor leaves AL_contact empty.
	 */
	public void getContactList(){
    	AL_contact = new ArrayList<Contact>();
		
    	ArrayList<String> phone = new ArrayList<String>();
    	ContentResolver resolver = getActivity().getContentResolver();
    	Uri uri = CommonDataKinds.Phone.CONTENT_URI;
    	String[] projection = new String[]{
    			CommonDataKinds.Phone.CONTACT_ID,
    			CommonDataKinds.Phone.DISPLAY_NAME,
    			CommonDataKinds.Phone.DATA1
    	};
    	// Rows are ordered by contact id so that all numbers of one contact are adjacent.
    	// isSameContactAsNext depends on this grouping.
    	String sortOrder = CommonDataKinds.Phone.CONTACT_ID + " COLLATE LOCALIZED ASC";
    	Cursor c = resolver.query(uri, projection, null, null, sortOrder);
    	
    	if(c!=null){
    		if(c.moveToFirst()){
        		do{
        			// collect all numbers of consecutive rows with the same contact id
        			phone.clear();
        			do{
        				phone.add(c.getString(2));
        			}while(isSameContactAsNext(c));
        			
        			// The id and name are read at the last row of the group, which shares them
        			// with the first row.
        			String ID = c.getString(0);
            		String name = c.getString(1);
            		
            		for(int i=0; i<phone.size(); i++){
            			phone.set(i, phone.get(i).replaceAll("-", ""));
            		}
            		
            		final Contact contact = new Contact(ID, name, phone);
            		AL_contact.add(contact);
        		}while(c.moveToNext());
        	}
    		c.close();
    	}
		
    }
    
    // moves to the next row if it belongs to the same contact, otherwise stays on the current row
    public boolean isSameContactAsNext(Cursor c){
    	boolean isEqual = false;
    	if(c.isLast()){
    		isEqual = false;	
    	}else{
    		String ID = c.getString(0);
    		// Ids are compared as strings, ignoring case. On a match the cursor stays on the new
    		// row, so the outer loop's moveToNext later moves past the whole group.
    		c.moveToNext();
    		if(c.getString(0).equalsIgnoreCase(ID)){
    			isEqual = true;
    		}else{
    			isEqual = false;
    			c.moveToPrevious();
    		}
    	}
    	
    	return isEqual;
    }
    
    /**
     * Holds one contact and its own copy of the numbers. Each Contact built by getContactList has
     * at least one number, since the inner loop adds the current row before looking ahead.
     */
    private class Contact{
    	private String contact_id;
    	private String name;
    	private ArrayList<String> phone = new ArrayList<String>();
    	
    	public Contact(String contact_id, String name,
    			ArrayList<String> phone){
    		this.contact_id = contact_id;
    		this.name = name;
    		for(int i=0; i<phone.size(); i++)
    			this.phone.add(phone.get(i));
    	}
    	
    	public String getContact_id(){
    		return this.contact_id;
    	}
    	
    	public String getName(){
    		return this.name;
    	}
    	
    	/**
    	 * Only this first number is used by the search, the labels and the context menu; the other
    	 * numbers are kept in getPhoneArray.
    	 */
    	public String getPhone(){
    		return this.phone.get(0);
    	}
    	
    	public ArrayList<String> getPhoneArray(){
    		return this.phone;
    	}
    }
    
    /**
     * Rebuilds the matches on every edit by scanning all contacts for a first number that contains
     * the text; typing "1234" matches "01012345678". A null or empty search leaves the list null,
     * which the labels, the menu and onContextItemSelected treat as no match.
     */
    public void getForContact(String search){
    	AL_searched_contact = null;
    	if(search==null || search.equalsIgnoreCase(""))
    		return;
    	AL_searched_contact = new ArrayList<Contact>();
    	for(int i=0; i<AL_contact.size(); i++){
			if(AL_contact.get(i).getPhone().contains(search)){
				AL_searched_contact.add(AL_contact.get(i));
			}
		}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Context menu selections are offered to every fragment, this one first. The tab check
    	// leaves the History and Contacts menus to their own tabs.
    	if(AL_searched_contact==null || myapp.getTabPosition()!=0){
    		return super.onContextItemSelected(item);
    	}else{
    		if(AL_searched_contact.size()==0){
        		return super.onContextItemSelected(item);
        	}else{
        		// The item id is the list index assigned in onCreateContextMenu. Choosing a match
        		// replaces the field with its first number, puts the cursor at the end and shows
        		// that contact's labels.
        		String phoneno = AL_searched_contact.get(item.getItemId()).getPhone();
        		
        		if(phoneno==null)
        			return super.onContextItemSelected(item);
        		else if(phoneno.equalsIgnoreCase(""))
        			return super.onContextItemSelected(item);
        		else{
        			ET_destno.setText(phoneno);
        			setCursorPosition(ET_destno.getText().toString().length());
            		
            		String name = "";
        			String phone = "";
        			if(AL_searched_contact==null || AL_searched_contact.size()==0){
        				name = ""; phone = "";
        			}else{
        				name = AL_searched_contact.get(item.getItemId()).getName();
        				phone = AL_searched_contact.get(item.getItemId()).getPhone();
        			}
        			TV_name.setText(name);
    				TV_phone.setText(phone);
        			
            		return true;
        		}
        		
        	}
    	}
    	
    }
    
    /**
     * Builds one entry per match, titled "name (number)", with the list index as item id; with no
     * matches it adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	if(AL_searched_contact==null){
    		return;
    	}else{
    		if(AL_searched_contact.size()==0){
        		return;
        	}else{
        		for(int i=0; i<AL_searched_contact.size(); i++){
            		menu.add(Menu.NONE, i, Menu.NONE, AL_searched_contact.get(i).getName()+" ("+AL_searched_contact.get(i).getPhone()+")");
            	}    
        	}
    	}
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    }
}
