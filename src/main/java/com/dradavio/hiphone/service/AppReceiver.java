/*
 * Handles three broadcast actions, compared without regard to case. The stop action only stops
 * AppService. The start action and boot completion first write the background flag through
 * AccountDB, then start AppService, so the service starts with background mode already set.
 */
package com.dradavio.hiphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;

/**
 * Starts AppService on boot or on the start action, after switching the account to background
 * mode. The stop action stops AppService.
 */
public class AppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Common common = new Common();
		common.log("Receiver start "+intent.getAction());
		if (intent.getAction().equalsIgnoreCase("com.dradavio.hiphone.stopservice")) {
			common.log("stop service");
			context.stopService(new Intent(context, AppService.class));
		} else if (intent.getAction().equalsIgnoreCase("com.dradavio.hiphone.startservice")
				|| intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			common.log("start Service");
			AccountDB adb = new AccountDB();
			AccountDB.DBHelper dHelper = new AccountDB.DBHelper(context);
			SQLiteDatabase db = dHelper.getReadableDatabase();
			// The flag is written while a readable database from AccountDB's helper is open; both
			// are closed before the service starts.
			adb.setBackground(context, true);
			dHelper.close();
			db.close();
			Intent i = new Intent(context, AppService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(i);
		}
	}

}
