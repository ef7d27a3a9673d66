package com.dradavio.hiphone.debug;

/**
 * One row of the app log, as AppDebugDB.readDB builds it.
 * The values are fixed when the row is read, so there are only getters.
 */
public class AppLog {
	private int seq;
	private String class_file;	// the class that wrote the entry ("class" column)
	private String func;
	private String msg;
	private String msg2;
	private String date;

	// constructor, in the column order of adebug_db: seq, class, func, msg, msg2, date
	public AppLog(int seq, String class_file, String func, String msg, String msg2, String date) {
		this.seq = seq;
		this.class_file = class_file;
		this.func = func;
		this.msg = msg;
		this.msg2 = msg2;
		this.date = date;
	}

	public int getSeq() {
		return seq;
	}

	// named so, because getClass() belongs to Object
	public String getClass_file() {
		return class_file;
	}

	public String getFunc() {
		return func;
	}

	public String getMsg() {
		return msg;
	}

	public String getMsg2() {
		return msg2;
	}

	public String getDate() {
		return date;
	}
}
