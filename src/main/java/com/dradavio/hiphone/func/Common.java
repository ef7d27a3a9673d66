package com.dradavio.hiphone.func;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dradavio.hiphone.BuildConfig;
import com.dradavio.hiphone.db.HistoryDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers shared by every screen: logging, the info dialog, the operator server's requests, dates,
 * history writes and the number conversions.
 */
public class Common {

	public void log(String msg) {
		if (BuildConfig.DEBUG)
			Log.d("hiphone", "" + msg);
	}

	// a message with one button
	public void showInfoDialog(Context context, String msg) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setMessage(msg);
		ab.setPositiveButton(android.R.string.ok, null);
		ab.show();
	}

	/**
	 * The operator server's address, from the system property hiphone.server. Callers append
	 * "req=..&..".
	 */
	public String getBasedURL(Context context) {
		return System.getProperty("hiphone.server", "http://localhost:8080") + "/mvoip?";
	}

	/**
	 * HTTP GET. The body's lines are joined with no separator; null when the request fails.
	 */
	public String getURL(String url) {
		HttpURLConnection conn = null;
		try {
			log("getURL " + url);
			conn = (HttpURLConnection) new URL(url.replaceAll(" ", "%20")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
				sb.append(line);
			br.close();
			return sb.toString();
		} catch (Exception e) {
			log("getURL failed " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	// yyyy-MM-dd HH:mm:ss in the given time zone, e.g. "GMT+09:00"
	public String getDate(String timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.format(new Date());
	}

	// whatkind "s" for a sent call, "r" for a received one
	public void saveAtHistory(Context context, String whatkind, String phone) {
		HistoryDB hDB = new HistoryDB();
		HistoryDB.DBHelper dHelper = new HistoryDB.DBHelper(context);
		SQLiteDatabase db = dHelper.getWritableDatabase();
		hDB.writeDB(db, whatkind, phone, getDate("GMT+09:00"));
		dHelper.close();
		db.close();
	}

	// true when the text holds digits only
	public boolean checkNumber(String s) {
		return s != null && s.matches("[0-9]+");
	}

	// 12345 -> 12,345
	public String adjBalanceFormat(String bal) {
		try {
			return new DecimalFormat("#,##0.##").format(Double.parseDouble(bal.trim()));
		} catch (Exception e) {
			return bal;
		}
	}

	// a leading "+" or "00" goes
	public String removePrefix(String no) {
		if (no.startsWith("+"))
			return no.substring(1);
		if (no.startsWith("00"))
			return no.substring(2);
		return no;
	}

	public String removeDash(String no) {
		return no.replaceAll("-", "");
	}

	// a domestic number's leading "0" becomes the country code 82
	public String zeroToKorea(String no) {
		if (no.startsWith("0"))
			return "82" + no.substring(1);
		return no;
	}

	// the number that is dialled: 010-1234-5678 -> 821012345678
	public String call(String dest) {
		return zeroToKorea(removeDash(removePrefix(dest.trim())));
	}

	// 4 hex digits per UTF-16 unit, e.g. "한a" -> "d55c0061"
	public String encodeUniCode(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			sb.append(String.format("%04x", (int) text.charAt(i)));
		return sb.toString();
	}

	public String getLocalIpAddress(boolean ipv4) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr.isLoopbackAddress())
						continue;
					String ip = addr.getHostAddress();
					boolean isV4 = ip.indexOf(':') < 0;
					if (ipv4 == isV4)
						return isV4 ? ip : ip.split("%")[0];
				}
			}
		} catch (Exception e) {
			log("getLocalIpAddress " + e);
		}
		return "";
	}
}
