package com.dradavio.hiphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradavio.hiphone.func.Common;

/**
 * Holds the account and SIP settings. Most values live in private SharedPreferences files grouped
 * as "account_info", "userinfo", "optional", "codec" and "feature". Only
 * the background flag lives in the SQLite table back_db inside back.db. Every setter uses
 * commit(), which blocks until the value is written and whose boolean result is discarded.
 */
public class AccountDB {
    /**
     * Raising this makes DBHelper.onUpgrade run on databases created with an older version.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "back.db";
    private static final String DB_TABLE = "back_db";

    /**
     * Kept in its own preferences file "whatacc", apart from the "account_info" group. A null
     * context gives 0.
     */
    public int getWhatacc(Context context) {
        int whatacc = 0;
        if (context != null) {
            SharedPreferences prefs = context
                    .getSharedPreferences("whatacc", Context.MODE_PRIVATE);
            whatacc = prefs.getInt("whatacc", 0);
        }

        return whatacc;
    }

    /**
     * A null context is ignored and nothing is stored.
     */
    public void setWhatacc(Context context, int whatacc) {
        if (context != null) {
            SharedPreferences prefs = context
                    .getSharedPreferences("whatacc", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("whatacc", whatacc);
            ed.commit();
        }
    }

    /**
     * A null context gives false, the same result as when the key was never set.
     */
    public boolean getLogin(Context context) {
        boolean login = false;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "account_info", Context.MODE_PRIVATE);
            login = prefs.getBoolean("login", false);
        }
        return login;
    }

    /**
     * A null context is ignored and nothing is stored.
     */
    public void setLogin(Context context, boolean login) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "account_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("login", login);
            ed.commit();
        }
    }

    /**
     * A null context yields false without opening the database. Each call opens its own helper and
     * closes both the helper and the database before returning. An empty table also reads as
     * false.
     */
    public boolean getBackground(Context context) {
        boolean back = false;
        if (context == null)
            return false;
        DBHelper dHelper = new DBHelper(context);
        SQLiteDatabase db = dHelper.getReadableDatabase();
        back = readBack(db);
        dHelper.close();
        db.close();
        Common common = new Common();
        common.log("AccountDB.getBackground() = " + back);
        return back;
    }

    /**
     * Does nothing for a null context. Each call opens its own helper and closes it afterwards,
     * and writeBack replaces any previous row.
     */
    public void setBackground(Context context, boolean back) {
        if (context != null) {
            Common common = new Common();
            common.log("AccountDB.setBackground() = " + back);
            DBHelper dHelper = new DBHelper(context);
            SQLiteDatabase db = dHelper.getReadableDatabase();
            writeBack(db, back);
            dHelper.close();
            db.close();
        }
    }

    /**
     * Unlike the methods above, this and the accessors below do not check context, so a null
     * context throws a NullPointerException. A missing key yields "".
     */
    public String getAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        String accountno = prefs.getString("accountno", "");
        if (accountno == null)
            accountno = "";
        return accountno;
    }

    public void setAccount(Context context, String accountno) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("accountno", accountno);
        ed.commit();
    }

    public String getBalance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        String balance = prefs.getString("balance", "");
        if (balance == null)
            balance = "";
        return balance;
    }

    public void setBalance(Context context, String balance) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("balance", balance);
        ed.commit();
    }

    public String getCid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        String cid = prefs.getString("cid", "");
        if (cid == null)
            cid = "";
        return cid;
    }

    public void setCid(Context context, String cid) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("cid", cid);
        ed.commit();
    }

    /**
     * Logs the raw value on every read, before the null fallback is applied.
     */
    public String getCid070(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        String cid = prefs.getString("cid070", "");
        Common common = new Common();
        common.log("getCid070 = " + cid);
        if (cid == null)
            cid = "";
        return cid;
    }

    public void setCid070(Context context, String cid) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        Common common = new Common();
        common.log("setCid070 = " + cid);

        ed.putString("cid070", cid);
        ed.commit();
    }

    /**
     * A missing key yields "1023". Any stored string is returned as it was written by setCurrency.
     */
    public String getCurrency(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        String currency = prefs.getString("currency", "1023");
        if (currency == null)
            currency = "1050";
        return currency;
    }

    public void setCurrency(Context context, String currency) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("currency", currency);
        ed.commit();
    }

    /**
     * A missing key yields "KRW". The value is logged on every read.
     */
    public String getCurrencyCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        String currencycode = prefs.getString("currencycode", "KRW");
        Common common = new Common();
        common.log("currency code=" + currencycode);
        if (currencycode == null)
            currencycode = "USD";
        return currencycode;
    }

    public void setCurrencyCode(Context context, String currencycode) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        Common common = new Common();
        common.log("currency code=" + currencycode);

        ed.putString("currencycode", currencycode);
        ed.commit();
    }

    public String getKoreano(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        String koreano = prefs.getString("koreano", "");
        if (koreano == null)
            koreano = "";
        return koreano;
    }

    public void setKoreano(Context context, String koreano) {
        SharedPreferences prefs = context.getSharedPreferences("account_info",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("koreano", koreano);
        ed.commit();
    }

    public String getUsername(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        return prefs.getString("username", "");
    }

    public void setUsername(Context context, String username) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("username", username);
        ed.commit();
    }

    /**
     * The "_o" keys are stored separately from the plain ones in the same "userinfo" file, so
     * setting one never changes the other.
     */
    public String getUsername_o(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String username = prefs.getString("username_o", "");
        if (username == null)
            username = "";
        return username;
    }

    public void setUsername_o(Context context, String username) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("username_o", username);
        ed.commit();
    }

    public String getPassword(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        return prefs.getString("password", "");
    }

    public void setPassword(Context context, String password) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("password", password);
        ed.commit();
    }

    public String getPassword_o(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String password = prefs.getString("password_o", "");
        if (password == null)
            password = "";
        return password;
    }

    public void setPassword_o(Context context, String password) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("password_o", password);
        ed.commit();
    }

    public String getSipServer(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        return prefs.getString("sipserver", "");
    }

    public void setSipServer(Context context, String sipserver) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("sipserver", sipserver);
        ed.commit();
    }

    public String getSipServer_o(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String sipserver = prefs.getString("sipserver_o", "");
        if (sipserver == null)
            sipserver = "";
        return sipserver;
    }

    public void setSipServer_o(Context context, String sipserver) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("sipserver_o", sipserver);
        ed.commit();
    }

    public String getSipServerPort(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        return prefs.getString("sipserverport", "");
    }

    public void setSipServerPort(Context context, String sipserverport) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("sipserverport", sipserverport);
        ed.commit();
    }

    /**
     * Unlike getSipServerPort, which yields "" for a missing key, this one defaults to "5060".
     */
    public String getSipServerPort_o(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String sipserverport = prefs.getString("sipserverport_o", "5060");
        if (sipserverport == null)
            sipserverport = "";
        return sipserverport;
    }

    public void setSipServerPort_o(Context context, String sipserverport) {
        SharedPreferences prefs = context
                .getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("sipserverport_o", sipserverport);
        ed.commit();
    }

    /**
     * Values in the "optional" file default to "" when unset.
     */
    public String getDisplayname(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        return prefs.getString("displayname", "");
    }

    public void setDisplayname(Context context, String displayname) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("displayname", displayname);
        ed.commit();
    }

    public String getUserdomain(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        return prefs.getString("userdomain", "");
    }

    public void setUserdomain(Context context, String userdomain) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("userdomain", userdomain);
        ed.commit();
    }

    public String getAuthname(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        return prefs.getString("authname", "");
    }

    public void setAuthname(Context context, String authname) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("authname", authname);
        ed.commit();
    }

    public String getStunserver(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        return prefs.getString("stunserver", "");
    }

    public void setStunserver(Context context, String stunserver) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("stunserver", stunserver);
        ed.commit();
    }

    public String getStunserverPort(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        return prefs.getString("stunserverport", "");
    }

    public void setStunserverPort(Context context, String stunserverport) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("stunserverport", stunserverport);
        ed.commit();
    }

    /**
     * Maps the stored name, ignoring case: "UDP" gives 0, "TLS" 1, "TCP" 2, "PERS" 3. A missing
     * key reads as "" and, like any other unknown name, gives 0. setTransport stores the raw
     * string unchecked, so only these four names select anything but 0.
     */
    public int getTransport(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        String transport = prefs.getString("transport", "");
        int itrans;
        if (transport.equalsIgnoreCase("UDP"))
            itrans = 0;
        else if (transport.equalsIgnoreCase("TLS"))
            itrans = 1;
        else if (transport.equalsIgnoreCase("TCP"))
            itrans = 2;
        else if (transport.equalsIgnoreCase("PERS"))
            itrans = 3;
        else
            itrans = 0;
        return itrans;
    }

    public void setTransport(Context context, String transport) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("transport", transport);
        ed.commit();
    }

    public String getSrtp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        return prefs.getString("srtp", "");
    }

    public void setSrtp(Context context, String srtp) {
        SharedPreferences prefs = context.getSharedPreferences("optional", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("srtp", srtp);
        ed.commit();
    }

    /**
     * Codec flags live in the "codec" file. When unset, g729, PCMA and PCMU default to on, and
     * every other codec and DTMF default to off.
     */
    public boolean getG722(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("g722", false);
    }

    public void setG722(Context context, boolean g722) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("g722", g722);
        ed.commit();
    }

    public boolean getG729(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("g729", true);
    }

    public void setG729(Context context, boolean g729) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("g729", g729);
        ed.commit();
    }

    public boolean getAMR(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("AMR", false);
    }

    public void setAMR(Context context, boolean AMR) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("AMR", AMR);
        ed.commit();
    }

    public boolean getAMRWB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("AMRWB", false);
    }

    public void setAMRWB(Context context, boolean AMRWB) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("AMRWB", AMRWB);
        ed.commit();
    }

    public boolean getGSM(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("GSM", false);
    }

    public void setGSM(Context context, boolean GSM) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("GSM", GSM);
        ed.commit();
    }

    public boolean getPCMA(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("PCMA", true);
    }

    public void setPCMA(Context context, boolean PCMA) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PCMA", PCMA);
        ed.commit();
    }

    public boolean getPCMU(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("PCMU", true);
    }

    public void setPCMU(Context context, boolean PCMU) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PCMU", PCMU);
        ed.commit();
    }

    public boolean getSPEEX(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("SPEEX", false);
    }

    public void setSPEEX(Context context, boolean SPEEX) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("SPEEX", SPEEX);
        ed.commit();
    }

    public boolean getSPEEXWB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("SPEEXWB", false);
    }

    public void setSPEEXWB(Context context, boolean SPEEXWB) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("SPEEXWB", SPEEXWB);
        ed.commit();
    }

    public boolean getILBC(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("ILBC", false);
    }

    public void setILBC(Context context, boolean ILBC) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ILBC", ILBC);
        ed.commit();
    }

    public boolean getISACWB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("ISACWB", false);
    }

    public void setISACWB(Context context, boolean ISACWB) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ISACWB", ISACWB);
        ed.commit();
    }

    public boolean getISACSWB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("ISACSWB", false);
    }

    public void setISACSWB(Context context, boolean ISACSWB) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ISACSWB", ISACSWB);
        ed.commit();
    }

    public boolean getOPUS(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("OPUS", false);
    }

    public void setOPUS(Context context, boolean OPUS) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("OPUS", OPUS);
        ed.commit();
    }

    public boolean getDTMF(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        return prefs.getBoolean("DTMF", false);
    }

    public void setDTMF(Context context, boolean DTMF) {
        SharedPreferences prefs = context.getSharedPreferences("codec", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("DTMF", DTMF);
        ed.commit();
    }

    /**
     * Feature flags live in the "feature" file. When unset, VAD, AEC, AGC and CNG default to on
     * and ANS to off.
     */
    public boolean getVAD(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        return prefs.getBoolean("VAD", true);
    }

    public void setVAD(Context context, boolean VAD) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("VAD", VAD);
        ed.commit();
    }

    public boolean getAEC(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        return prefs.getBoolean("AEC", true);
    }

    public void setAEC(Context context, boolean AEC) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("AEC", AEC);
        ed.commit();
    }

    public boolean getANS(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        return prefs.getBoolean("ANS", false);
    }

    public void setANS(Context context, boolean ANS) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ANS", ANS);
        ed.commit();
    }

    public boolean getAGC(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        return prefs.getBoolean("AGC", true);
    }

    public void setAGC(Context context, boolean AGC) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("AGC", AGC);
        ed.commit();
    }

    public boolean getCNG(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        return prefs.getBoolean("CNG", true);
    }

    public void setCNG(Context context, boolean CNG) {
        SharedPreferences prefs = context.getSharedPreferences("feature", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("CNG", CNG);
        ed.commit();
    }

    /**
     * Clears the table before inserting, so back_db holds at most one row and readBack sees the
     * latest value. The flag is stored as the text "true" or "false". A failed insert (-1) is only
     * logged, and by then the earlier row is already gone, so the next readBack returns false.
     */
    public void writeBack(SQLiteDatabase db, boolean back) {
        Common common = new Common();
        common.log("writeBack=" + back);

        deleteAll(db);
        ContentValues values = new ContentValues();
        values.put("back", Boolean.toString(back));
        long result = db.insert(DB_TABLE, "", values);
        if (result == -1) {
            common.log("DB Write ERROR");
        }
    }

    /**
     * Returns the flag from the first row of back_db, or false when the table is empty.
     * Boolean.parseBoolean ignores case and maps anything but "true", including a null column, to
     * false.
     */
    public boolean readBack(SQLiteDatabase db) {
        boolean result = false;
        Cursor cursor = db
                .query(DB_TABLE, new String[] { "back" }, null,
                        null, null, null, null);

        Common common = new Common();
        common.log("AccountDB readBack");

        // The cursor is closed before the early return as well as on the normal path, so neither
        // path leaves it open.
        if (cursor.getCount() == 0) {
            cursor.close();
            common.log("AccountDB readBack count 0 error return false");
            return false;
        }
        // A fresh cursor sits before the first row, so it must be moved before getString can read
        // column 0.
        cursor.moveToFirst();
        String back = cursor.getString(0);
        result = Boolean.parseBoolean(back);
        cursor.close();
        return result;
    }

    /**
     * Returns false when exactly one row with this seq was removed, and true when none or several
     * were.
     */
    public boolean deleteDB(SQLiteDatabase db, String seq) {
        int count = db.delete(DB_TABLE, "seq=?",
                new String[] { String.valueOf(seq) });
        if (count == 1)
            return false;
        else
            return true;
    }

    /**
     * Passing a null where clause removes every row in back_db.
     */
    public void deleteAll(SQLiteDatabase db) {
        db.delete(DB_TABLE, null, null);
    }

    /**
     * Opens back.db at DB_VERSION. It is static, so it holds no reference to an AccountDB
     * instance.
     */
    public static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * The "if not exists" clause means a repeat call does nothing when the table is already
         * present. seq is the key deleteDB matches, and back holds the text written by writeBack.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists "
                    + DB_TABLE
                    + " (seq INTEGER PRIMARY KEY AUTOINCREMENT, back TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists " + DB_TABLE);
            onCreate(db);
        }
    }
}
