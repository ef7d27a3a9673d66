package com.dradavio.hiphone.history;

/**
 * One row of the call history table, as HistoryDB.readDB fills it.
 * whatkind is "r" for a received call and "s" for a placed one.
 */
public class HistoryLog {
	private int seq;
	private String whatkind;
	private String phone;
	private String date;

	// constructor
	public HistoryLog() {
		this.seq = 0;
		this.whatkind = "";
		this.phone = "";
		this.date = "";
	}

	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getWhatkind() {
		return whatkind;
	}
	public void setWhatkind(String whatkind) {
		this.whatkind = whatkind;
	}

	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
