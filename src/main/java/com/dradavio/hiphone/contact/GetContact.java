package com.dradavio.hiphone.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dradavio.hiphone.MyApplication;
import com.dradavio.hiphone.R;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.IndexBar;
import com.dradavio.hiphone.func.SoundSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * @brief 연락처 목록 프래그먼트
 */
public class GetContact extends Fragment implements OnClickListener, OnEditorActionListener, OnItemClickListener{

	ListView list;
	EditText ET_search;
	Context context;
	MyApplication myapp;
	
	Button BTN_add;
	
	Cursor cursor;
	
	ProgressDialog dialog;
	
	ArrayList<Contact> AL_contact, AL_contact_search;
	
	/** 현재 컨택트리스트에서 집은 컨택의 포지션 */
	int contactPosition = -999;
	
	/** 검색어 변경 확인 */
	TextWatcher textWatcherInput = new TextWatcher(){
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	searchNreview(s.toString());
        }
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	};
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = inflater.inflate(R.layout.contact, null);
    	setLayout(v);
    	setHasOptionsMenu(true); // 연락처 추가 메뉴
    	
        return v;
    }	
	
	public void onResume(){
		
		ET_search.setOnEditorActionListener(this); // 검색어 감지
		ET_search.addTextChangedListener(textWatcherInput);
        // setText fires textWatcherInput, which reloads the list through searchNreview before
        // getContactList runs again below.
        ET_search.setText("");
        
        context = getActivity();
		myapp = (MyApplication) context.getApplicationContext();
		myapp.setActivity(getActivity());
        getContactList();
        
        super.onResume();
	}
	
	// 연락처 추가
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));			
			break;
		}
	}
	

	public void onPause(){
		 // 키보드 숨기기
         InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         mgr.hideSoftInputFromWindow(ET_search.getWindowToken(), 0);
         // onResume adds the watcher again.
         ET_search.removeTextChangedListener(textWatcherInput);
         
         // Closes the cursor opened by the latest getContactList.
         if(!cursor.isClosed())
        	 cursor.close();
         super.onPause();
	}
	public void setLayout(View v){
		list = (ListView)v.findViewById(R.id.listview);
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
		ET_search = (EditText) v.findViewById(R.id.et_search);
		BTN_add = (Button)v.findViewById(R.id.btn_add);
		BTN_add.setOnClickListener(this);
		
		IndexBar indexBar = (IndexBar) v.findViewById(R.id.indexbar);
		indexBar.setListView(list);
	}

	/**
	 * 연락처 리스트 불러오기 
	 */
	public void getContactList(){
		AL_contact_search = null;
		AL_contact = new ArrayList<Contact>();
		
		Uri				uri			= Phone.CONTENT_URI;
		String[]		projection	= {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
		
		String			order		= Phone.CONTACT_ID + " COLLATE LOCALIZED ASC";
		
		// The list is read whole here, so the cursor of an earlier load is done with.
		if(cursor != null && !cursor.isClosed()) cursor.close();
		cursor = getActivity().getContentResolver().query(uri, projection, null, null, order);
		
		// 정보 가져오기 start
		if(cursor != null){
			String ID, name;
			ArrayList<String> phone = new ArrayList<String>();
			
			if(cursor.moveToFirst()){
				do{
					// Rows arrive sorted by contact id, so all numbers of one contact are
					// adjacent. The inner loop gathers them into this one buffer, and the Contact
					// constructor copies it, which is why reusing and clearing it per contact is
					// allowed.
					phone.clear();
					do{
						phone.add(cursor.getString(2));
					}while(isSameContactAsNext());	
						
					// isSameContactAsNext leaves the cursor on the last row of the current contact's
					// group, so these columns belong to that contact and the outer moveToNext
					// lands on the next contact.
					ID	= cursor.getString(0);
					name = cursor.getString(1);
					
					// Dashes are stripped so stored numbers are plain digits, e.g. "010-1234-5678"
					// becomes "01012345678".
					for(int i=0; i<phone.size(); i++)
						phone.set(i, phone.get(i).replaceAll("-", ""));
					
					Contact contact = new Contact(ID, name, phone);
					AL_contact.add(contact);
				}while(cursor.moveToNext());
			}
			Collections.sort(AL_contact);
			ContactAdapter c_adapter = new ContactAdapter(getActivity(), R.layout.contact_row, AL_contact);
			list.setAdapter(c_adapter);
		}
	}
	
	/** 현재 연락처의 하나 이상의 전화번호가 존재하는지 확인 */
	public boolean isSameContactAsNext(){
		String cur = "", next = "";
		boolean sameContact = false;
		
		// Compares column 0, the contact id, not the name. On a match the cursor stays on the next
		// row so its number joins the same contact; otherwise it steps back. On the last row it
		// returns false without moving.
		if(!cursor.isLast()){
			cur =  cursor.getString(0);
			cursor.moveToNext();
			next = cursor.getString(0); 
			
			if(next.equalsIgnoreCase(cur))
				sameContact = true;		
			else
				cursor.moveToPrevious();
		}
		return sameContact;
	}
	
	/**
	 * 연락처 클릭시 연락처 상세액티비티 체인지 
	 */
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// A null AL_contact_search means no filter is active. The position then indexes the full
		// list, which is what the adapter shows.
		if(AL_contact_search == null)
			AL_contact_search = AL_contact;
		
		Intent i = new Intent(getActivity(), ContactDetail.class);
		i.putExtra("id", AL_contact_search.get(position).getContact_id());
		i.putExtra("name", AL_contact_search.get(position).getName());
		i.putStringArrayListExtra("phone", AL_contact_search.get(position).getPhoneArray());
		
		startActivity(i);
	}

	/**
	 * @see TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
	 * 사용되지 않음.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
	
	/**
	 * 검색한 키워드를 새로운 리스트에저장
	 * @param search String search
	 */
	public void searchNreview(String search){
		int i;
		
		// Clearing the search reloads from the contacts provider rather than reusing AL_contact,
		// so edits made in other apps show up.
		if(search.equals("")){
			// 실제 연락처 DB로 부터 연락처 리스트 다시 불러온다.
			AL_contact_search = null;
			getContactList();
		}else{   
			
			if(AL_contact != null){
				AL_contact_search = new ArrayList<Contact>();
			}else {
				return;
			}
			for(i=0; i < AL_contact.size(); i++){
				if(SoundSearcher.matchString(AL_contact.get(i).getName(), search)){
					Contact c = new Contact(AL_contact.get(i).getContact_id(), AL_contact.get(i).getName(), AL_contact.get(i).getPhoneArray());
					AL_contact_search.add(c);
				}
				// Only the first number (getPhone) is matched, as plain digits. A contact that
				// matches by name is not added again for its number.
				else if(AL_contact.get(i).getPhone().contains(search)){
					Contact c = new Contact(AL_contact.get(i).getContact_id(), AL_contact.get(i).getName(), AL_contact.get(i).getPhoneArray());
					AL_contact_search.add(c);
				}
			}
			Collections.sort(AL_contact_search);
			ContactAdapter c_adapter = new ContactAdapter(getActivity(), R.layout.contact_row, AL_contact_search);
			list.setAdapter(c_adapter);
		}
	}
	
	/**
	 * 연락처 삭제
	 * @param contact_id String contact_id
	 * @return boolean 삭제된 행이 없으면 true
	 */
	public boolean deleteContact(String contact_id){
		int deleteLine = getActivity().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID+"="+contact_id, null);
		// Returns true when no rows were deleted, so true means the delete failed. All raw
		// contacts under this contact id are removed.
		return deleteLine == 0 ? true:false;
	}
	
	/** 연락처 추가버튼 생성 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 0 is handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "추가").setIcon(android.R.drawable.ic_menu_add);
	}

	
	/**
	 * 연락처 추가버튼 이벤트
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0: // 연락처 추가
			startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 연락처 수정 및 삭제 이벤트
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		String contact_id = "";
		String contactName = "";
		
		/** 연락처리스트에서 포지션을 찾아내어 수정 및 삭제를 위한 연락처 id 얻어냄  */
		if(myapp.getTabPosition() == 2) // 연락처 다이얼로그 창일때만 컨텍메뉴 이벤트 수행.
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			
			
			int index = info.position;
			// The list chosen must be the one the adapter was built from, or the index points at a
			// different contact.
			if(AL_contact_search == null){
				contactName = AL_contact.get(index).getName();
				contact_id = AL_contact.get(index).getContact_id();
			}else{
				contactName = AL_contact_search.get(index).getName();
				contact_id = AL_contact_search.get(index).getContact_id();
			}
			
			switch(item.getItemId()){
			case 0: // 삭제
				
				if(deleteContact(contact_id)){
					Toast.makeText(getActivity(), "[ "+contactName+" ] "+getString(R.string.del)+" "+getString(R.string.failed), Toast.LENGTH_SHORT).show();
					
				}
				else{
					Toast.makeText(getActivity(), "[ "+contactName+" ] "+getString(R.string.del)+" "+getString(R.string.success), Toast.LENGTH_SHORT).show();

					// The list is reloaded from the provider after a successful delete so the
					// removed row disappears.
					getContactList();
				}
				
				break;
				
			case 1: // 수정
				Intent intent = new Intent(Intent.ACTION_EDIT);
				Uri uri = Contacts.CONTENT_URI;
				intent.setData(Uri.parse(uri + "/" + contact_id));
		    	startActivity(intent);
				
		    	
		    	break;
			}
		}
		return super.onContextItemSelected(item);
  }
	
	/** 연락처 컨택 메뉴 생성 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0 and 1 must match the cases in onContextItemSelected.
        menu.add(0, 0, 0, getString(R.string.del));
        menu.add(0, 1, 1, getString(R.string.mod));
    }
    
    /**
     * The Class Contact.
     */
    private class Contact implements Comparable<Contact>{
		
		/** The phone. */
		private ArrayList<String> phone = new ArrayList<String>();
		
		/** The contact_id and name. */
		private String contact_id, name;

		/**
		 * Instantiates a new contact.
		 *
		 * @param contact_id the contact_id
		 * @param name the name
		 * @param phone the phone
		 */
		public Contact(String contact_id, String name, ArrayList<String> phone){
			this.contact_id	= contact_id;
			this.name 		= name;
			
			for(int i=0; i<phone.size();i++)
				this.phone.add(phone.get(i));
		}
		
		/**
		 * Gets the contact_id.
		 *
		 * @return the contact_id
		 */
		public String getContact_id(){
			return contact_id;
		}
		
		/**
		 * Gets the name.
		 *
		 * @return the name
		 */
		public String getName(){
			return this.name;
		}
		
		/**
		 * Gets the phone.
		 *
		 * @return the phone
		 */
		public String getPhone(){
				return this.phone.get(0);
		}
		
	
		
		/**
		 * Gets the phone[].
		 *
		 * @return the phone[]
		 */
		public ArrayList<String> getPhoneArray(){
			return this.phone;
		}
		
		/**
		 * 첫 글자가 256 이상인 이름(예: 한글)을 라틴 문자 이름보다 앞에 정렬한다.
		 */
		@Override
		public int compareTo(Contact c) {
			// The 100000 offset outweighs any char difference, so a name whose first char is above
			// 256 sorts before one below 256: "Kim" against "김" gives a negative difference plus
			// 100000, placing "Kim" after. A first char of exactly 256 gets no offset. An empty
			// name makes charAt(0) throw.
			int cpt = name.compareTo(c.name);
			if(name.charAt(0) < 256 && c.name.charAt(0) > 256)
				cpt += 100000;
			else if(name.charAt(0) > 256 && c.name.charAt(0) < 256)
				cpt -= 100000;
			return cpt;
		}
	}
	
	/**
	 * 연락처 리스트 어댑터 
	 * 연락처 검색으로 인한 리스트 변화 추가.
	 */
	private class ContactAdapter extends ArrayAdapter<Contact> implements SectionIndexer   {
		
		/** The items. */
		private ArrayList<Contact> items;

		/**
		 * Instantiates a new contact adapter.
		 *
		 * @param context the context
		 * @param textViewResourceId the text view resource id
		 * @param items the items
		 */
		public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
				super(context, textViewResourceId, items);
				this.items = items;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {

			
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				
				public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
						long id) {
					contactPosition = pos; /** 선택한 컨택트의 포지션을 저장해 둠 */					
					// Returning false leaves the long press unconsumed, so the registered context
					// menu still opens.
					return false;
				}
			});
			
			View v = convertView;
			if (v == null) {
			    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.contact_row, null);
			}
			final Contact c = items.get(position);
			
					
			
			if (c != null) {
			    TextView tv1 = (TextView) v.findViewById(R.id.tv_name);				    
			  
			    
			    if (tv1 != null)
			    	tv1.setText(c.getName());
			    
			    
			    		
			    /** 전화 버튼 */
			   	ImageButton call = (ImageButton) v.findViewById(R.id.btn_call);
			   	// A focusable button inside a list row stops the row from receiving item clicks.
			   	call.setFocusable(false);				
				call.setOnClickListener( new OnClickListener(){
					public void onClick(View v) {
						
						// Always the first number. getContactList adds at least one number per
						// contact, so the list is never empty.
						String dest = c.getPhone();
						Common common = new Common();
						
						dest = common.call(dest);
						myapp.setDest(dest);
						
						/** 전화하기 */
						long sessionId = myapp.call(dest);
						
						/** 전화에 실패한 경우 */
						if(sessionId <= 0){
							myapp.dismissDialog();
							Toast.makeText(getActivity(), getString(R.string.call_fail)+" Errcode:"+sessionId, Toast.LENGTH_SHORT).show();
						}
						/** 전화에 성공한 경우 */
						else
							common.saveAtHistory(getActivity(), "s", dest);

					}
				});
			
			}
			return v;
		}
		
		/**
		 * @see SectionIndexer
		 */
		public int getPositionForSection(int section) {
			
            // '#' jumps to the top of the list.
            if (section=='#') {
                    return 0;
            }
            for (int i=0; i<items.size(); i++) {
            	
    			String name = items.get(i).getName();
    			
    			// The uppercased first char is reduced to its initial sound so it can match the
    			// section key. If nothing matches, the result falls back to position 0.
    			char firstChar = SoundSearcher.getInitialSound(name.toUpperCase(Locale.getDefault()).charAt(0));
    			if (firstChar == section)
            		return i;
            }
            return 0;
		}
		
		/**
		 * @see SectionIndexer
		 */
		public int getSectionForPosition(int position) {
			return 0;
		}

		/**
		 * @see SectionIndexer
		 */
		@SuppressWarnings("unchecked")
		public Object[] getSections() {
			
			return null;
		}
		
	}
    
}
