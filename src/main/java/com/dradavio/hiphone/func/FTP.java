package com.dradavio.hiphone.func;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

/**
 * Uploads files to the passport FTP server: init, then upload for each file, then disconnection.
 * The server is read from Java system properties each time init runs:
 *   hiphone.ftp.host (default localhost), hiphone.ftp.port (2121),
 *   hiphone.ftp.user (hiphone), hiphone.ftp.password (hiphone).
 *
 * Every method returns 0 on success, or the code of the step that failed, which SettingCamera
 * appends to its "cannot upload" message:
 *   1  connect: the host cannot be reached (unknown host, refused, timed out)
 *   2  reply: the server answered the connection with a refusal
 *   3  login: user or password refused
 *   4  binary mode: the server refused binary transfers
 *   5  upload or disconnection without a connection (init not run or failed, or the link
 *      dropped)
 *   6  the local file is missing
 *   7  folder: the folder is not named, or cannot be made or entered
 *   8  store: the file transfer was refused or broke off
 *   9  logout refused or failed
 *   10 disconnect failed
 */
public class FTP {
	public static final int OK = 0;
	public static final int ERR_CONNECT = 1;
	public static final int ERR_REPLY = 2;
	public static final int ERR_LOGIN = 3;
	public static final int ERR_BINARY = 4;
	public static final int ERR_NOT_CONNECTED = 5;
	public static final int ERR_NO_FILE = 6;
	public static final int ERR_FOLDER = 7;
	public static final int ERR_STORE = 8;
	public static final int ERR_LOGOUT = 9;
	public static final int ERR_DISCONNECT = 10;

	private static final int TIMEOUT_MS = 15000;

	Common common = new Common();
	FTPClient ftp;
	// the folder the login lands in; each upload starts from it
	String home;

	// connect and log in
	public synchronized int init() {
		String host = System.getProperty("hiphone.ftp.host", "localhost");
		int port = Integer.getInteger("hiphone.ftp.port", 2121);
		String user = System.getProperty("hiphone.ftp.user", "hiphone");
		String password = System.getProperty("hiphone.ftp.password", "hiphone");

		// a connection left from an earlier try is closed first
		close();
		ftp = new FTPClient();
		ftp.setConnectTimeout(TIMEOUT_MS);
		ftp.setDefaultTimeout(TIMEOUT_MS);
		ftp.setDataTimeout(Duration.ofMillis(TIMEOUT_MS));
		try {
			ftp.connect(host, port);
		} catch (FTPConnectionClosedException e) {
			// the server refused with 421 (e.g. too many users) and closed the connection
			common.log("FTP.java:init() ::: reply " + e.getMessage());
			ftp = null;
			return ERR_REPLY;
		} catch (IOException e) {
			common.log("FTP.java:init() ::: connect " + host + ":" + port + " " + e.getMessage());
			ftp = null;
			return ERR_CONNECT;
		}
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			common.log("FTP.java:init() ::: reply " + ftp.getReplyString());
			close();
			return ERR_REPLY;
		}
		try {
			if (!ftp.login(user, password)) {
				common.log("FTP.java:init() ::: login " + ftp.getReplyString());
				close();
				return ERR_LOGIN;
			}
			// the phone is usually behind NAT, so the data connections are made from here
			ftp.enterLocalPassiveMode();
			if (!ftp.setFileType(FTPClient.BINARY_FILE_TYPE)) {
				common.log("FTP.java:init() ::: binary " + ftp.getReplyString());
				close();
				return ERR_BINARY;
			}
			home = ftp.printWorkingDirectory();
		} catch (IOException e) {
			common.log("FTP.java:init() ::: login " + e.getMessage());
			close();
			return ERR_LOGIN;
		}
		return OK;
	}

	// store file under its own name in the folder dir, made when missing
	public synchronized int upload(String dir, File file) {
		if (ftp == null || !ftp.isConnected()) {
			return ERR_NOT_CONNECTED;
		}
		if (file == null || !file.isFile()) {
			common.log("FTP.java:upload() ::: no file " + file);
			return ERR_NO_FILE;
		}
		if (dir == null || dir.equals("")) {
			common.log("FTP.java:upload() ::: no folder name");
			return ERR_FOLDER;
		}
		try {
			// back to where the login landed, so a second upload does not nest the folder
			ftp.changeWorkingDirectory(home != null ? home : "/");
			if (!ftp.changeWorkingDirectory(dir)) {
				if (!ftp.makeDirectory(dir) || !ftp.changeWorkingDirectory(dir)) {
					common.log("FTP.java:upload() ::: folder " + dir + " " + ftp.getReplyString());
					return ERR_FOLDER;
				}
			}
		} catch (IOException e) {
			common.log("FTP.java:upload() ::: folder " + e.getMessage());
			return ERR_FOLDER;
		}

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			if (!ftp.storeFile(file.getName(), in)) {
				common.log("FTP.java:upload() ::: store " + ftp.getReplyString());
				return ERR_STORE;
			}
		} catch (IOException e) {
			common.log("FTP.java:upload() ::: store " + e.getMessage());
			return ERR_STORE;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					common.log("FTP.java:upload() ::: close " + e.getMessage());
				}
			}
		}
		return OK;
	}

	// log out and close the connection; it is closed even when the logout fails
	public synchronized int disconnection() {
		if (ftp == null || !ftp.isConnected()) {
			return ERR_NOT_CONNECTED;
		}
		int rst = OK;
		try {
			if (!ftp.logout()) {
				common.log("FTP.java:disconnection() ::: logout " + ftp.getReplyString());
				rst = ERR_LOGOUT;
			}
		} catch (IOException e) {
			common.log("FTP.java:disconnection() ::: logout " + e.getMessage());
			rst = ERR_LOGOUT;
		}
		try {
			ftp.disconnect();
		} catch (IOException e) {
			common.log("FTP.java:disconnection() ::: disconnect " + e.getMessage());
			if (rst == OK) rst = ERR_DISCONNECT;
		}
		ftp = null;
		home = null;
		return rst;
	}

	// drops the connection without logging out, for the failed steps of init
	private void close() {
		if (ftp != null && ftp.isConnected()) {
			try {
				ftp.disconnect();
			} catch (IOException e) {
				common.log("FTP.java:close() ::: " + e.getMessage());
			}
		}
		ftp = null;
		home = null;
	}
}
