package com.dradavio.hiphone.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradavio.hiphone.func.Common;

/**
 * Keeps call state in SharedPreferences: the session id under "account_info", and the call flags
 * and destination under "call_info". The getter and setter for each value must use the same file
 * and key.
 */
public class VarCall {
	boolean isCalling;

	
	
	// get the sessionid variable
	public long getSessionId(Context context) {
		// A null context and a value that was never stored both give 0, and the two cases cannot
		// be told apart.
		long sessionid = 0;
		if ( context != null ) {
			// shared preference to be used for handling session related info
			SharedPreferences prefs = context.getSharedPreferences( "account_info", Context.MODE_PRIVATE );
			sessionid = prefs.getLong( "sessionid", 0 );
			// for debugging purpose
			Common common = new Common();
			common.log("varCall getSessionId()="+sessionid);
		}
		return sessionid;
	}
	// set session id
	public void setSessionId(Context context, long sessionid) {
		if (context != null) {
			Common common = new Common();
			common.log("varCall setSessionId()="+sessionid);
	    	SharedPreferences prefs = context.getSharedPreferences("account_info", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor ed = prefs.edit();
	    	ed.putLong("sessionid", sessionid);
	    	// commit writes synchronously, so the value is stored before this method returns, and
	    	// the calling thread waits for the write.
	    	ed.commit();
		}
	}

	// get the call connected flag
	public boolean getIsCallConnected(Context context) {
		// A null context and a missing key both read as false.
		boolean isCallConnected = false;
		if ( context != null ) {
			// shared preference to be used for handling session related info
			SharedPreferences prefs = context.getSharedPreferences( "call_info", Context.MODE_PRIVATE );
			isCallConnected = prefs.getBoolean( "is_call_connected", false );
			// for debugging purpose
			Common common = new Common();
			common.log("getIsCallConnected()="+isCallConnected);
		}
		return isCallConnected;
	}
	// set the call connected flag
	public void setIsCallConnected(Context context, boolean connected) {
		if (context != null) {
			Common common = new Common();
			common.log("setIsCallConnected()="+connected);
	    	SharedPreferences prefs = context.getSharedPreferences("call_info", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor ed = prefs.edit();
	    	ed.putBoolean("is_call_connected", connected);
	    	ed.commit();
		}
	}
	
	// get the call reject flag
		public boolean getIsCallReject(Context context) {
			boolean isCallReject = false;
			if ( context != null ) {
				// shared preference to be used for handling session related info
				SharedPreferences prefs = context.getSharedPreferences( "call_info", Context.MODE_PRIVATE );
				isCallReject = prefs.getBoolean( "is_call_reject", false );
				// for debugging purpose
				Common common = new Common();
				common.log("getIsCallConnected()="+isCallReject);
			}
			return isCallReject;
		}
		// set the call reject flag
		public void setIsCallReject(Context context, boolean reject) {
			if (context != null) {
				Common common = new Common();
				common.log("setIsCallConnected()="+reject);
		    	SharedPreferences prefs = context.getSharedPreferences("call_info", Context.MODE_PRIVATE);
		    	SharedPreferences.Editor ed = prefs.edit();
		    	ed.putBoolean("is_call_reject", reject);
		    	ed.commit();
			}
		}
		
		
	// get the calling flag
	public boolean getIsCalling(Context context) {
		boolean isCalling = false;
		if ( context != null ) {
			// shared preference to be used for handling session related info
			SharedPreferences prefs = context.getSharedPreferences( "call_info", Context.MODE_PRIVATE );
			// Only the stored preference is read here; the local variable shadows the isCalling
			// field.
			isCalling = prefs.getBoolean( "is_calling", false );
			// for debugging purpose
			Common common = new Common();
			common.log("getIsCallConnected()="+isCalling);
		}
		return isCalling;
	}
	// set the calling flag
	public void setIsCalling(Context context, boolean calling) {
		if (context != null) {
			Common common = new Common();
			common.log("setIsCallConnected()="+calling);
	    	SharedPreferences prefs = context.getSharedPreferences("call_info", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor ed = prefs.edit();
	    	ed.putBoolean("is_calling", calling);
	    	ed.commit();
		}
	}
	
	// get the destination no.
	public String getDest(Context context) {
		String dest = "";
		// A null context returns "" without touching preferences, and a missing key also gives "".
		if ( context == null ) {
			return dest;
		} else {
			// shared preference to be used for handling session related info
			SharedPreferences prefs = context.getSharedPreferences( "call_info", Context.MODE_PRIVATE );
			dest = prefs.getString( "dest", "");
			// for debugging purpose
			Common common = new Common();
			common.log("getDest()="+dest);
		}
		return dest;
	}
	// set the destination no.
	public void setDest(Context context, String dest) {
		// As with the other setters, a null context means nothing is written.
		if (context != null) {
			Common common = new Common();
			common.log("setdest()="+dest);
	    	SharedPreferences prefs = context.getSharedPreferences("call_info", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor ed = prefs.edit();
	    	ed.putString("dest", dest);
	    	ed.commit();
		}
	}
	
	
}
