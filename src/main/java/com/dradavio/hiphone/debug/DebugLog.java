package com.dradavio.hiphone.debug;

/**
 * One row of the signaling log, as SignalingDB.readDB fills it.
 * what is the kind of message: S (sent), R (received) or O (option).
 */
public class DebugLog {
	private int seq;
	private String session;
	private String msg;
	private String date;
	private String what;

	// constructor
	public DebugLog() {
		this.seq = 0;
		this.session = "";
		this.msg = "";
		this.date = "";
		this.what = "";
	}

	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	public String getWhat() {
		return what;
	}
	public void setWhat(String what) {
		this.what = what;
	}
}
