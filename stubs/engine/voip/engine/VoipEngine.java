package voip.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VoIP (SIP) engine the app was built on, which cannot be had here. It keeps the
 * registration, the call sessions and the audio settings in memory and reports each action to the
 * listener as the SIP message it stands for. No audio or network traffic is made.
 *
 * The far end is the host's part: incomingCall, remoteAnswer, remoteHangUp and remoteReject are
 * called by the start, the tests and a user's run.
 */
public class VoipEngine {
	public static final int ERR_NOT_REGISTERED = -60002;
	public static final int ERR_INVALID_ACCOUNT = -60006;
	public static final int ERR_UNKNOWN_SESSION = -60010;
	public static final int ERR_WRONG_STATE = -60011;

	public interface Listener {
		void onRegisterSuccess();

		void onRegisterFailure(int code);

		void onIncomingCall(long sessionId, String caller);

		// the call is connected: answered by the far end, or by answerCall here
		void onCallAnswered(long sessionId);

		// the far end hung up (code 0) or rejected the call (its SIP code)
		void onCallClosed(long sessionId, int code);

		// every SIP message the engine sends or receives
		void onSipMessage(long sessionId, String message, boolean sent);
	}

	static final String RINGING_IN = "ringing-in", RINGING_OUT = "ringing-out", CONNECTED = "connected";

	Listener listener;
	String user = "", server = "";
	boolean registered = false;
	long nextSession = 1;
	final Map<Long, String> sessions = new HashMap<Long, String>();
	boolean loudspeaker = false, micMuted = false;
	int speakerVolume = 128, micVolume = 128;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	void sip(long sessionId, String message, boolean sent) {
		if (listener != null)
			listener.onSipMessage(sessionId, message, sent);
	}

	// succeeds when user, password and server are non-empty
	public synchronized int register(String user, String password, String server) {
		sip(0, "REGISTER sip:" + server + " SIP/2.0 From: <sip:" + user + "@" + server + ">", true);
		if (isEmpty(user) || isEmpty(password) || isEmpty(server)) {
			registered = false;
			sip(0, "SIP/2.0 403 Forbidden", false);
			if (listener != null)
				listener.onRegisterFailure(ERR_INVALID_ACCOUNT);
			return ERR_INVALID_ACCOUNT;
		}
		this.user = user;
		this.server = server;
		registered = true;
		sip(0, "SIP/2.0 200 OK", false);
		if (listener != null)
			listener.onRegisterSuccess();
		return 0;
	}

	public synchronized void unRegister() {
		if (registered)
			sip(0, "REGISTER sip:" + server + " SIP/2.0 Expires: 0", true);
		registered = false;
	}

	public boolean isRegistered() {
		return registered;
	}

	// a positive session id while registered
	public synchronized long call(String dest) {
		if (!registered)
			return ERR_NOT_REGISTERED;
		long id = nextSession++;
		sessions.put(id, RINGING_OUT);
		sip(id, "INVITE sip:" + dest + "@" + server + " SIP/2.0", true);
		sip(id, "SIP/2.0 180 Ringing", false);
		return id;
	}

	// -60002 when the registration was lost while it rang
	public synchronized int answerCall(long sessionId, boolean videoCall) {
		if (!registered)
			return ERR_NOT_REGISTERED;
		if (!RINGING_IN.equals(sessions.get(sessionId)))
			return sessions.containsKey(sessionId) ? ERR_WRONG_STATE : ERR_UNKNOWN_SESSION;
		sessions.put(sessionId, CONNECTED);
		sip(sessionId, "SIP/2.0 200 OK", true);
		if (listener != null)
			listener.onCallAnswered(sessionId);
		return 0;
	}

	public synchronized int rejectCall(long sessionId, int code) {
		if (!RINGING_IN.equals(sessions.get(sessionId)))
			return sessions.containsKey(sessionId) ? ERR_WRONG_STATE : ERR_UNKNOWN_SESSION;
		sessions.remove(sessionId);
		sip(sessionId, "SIP/2.0 " + code + " Busy Here", true);
		return 0;
	}

	public synchronized int hangUp(long sessionId) {
		if (sessions.remove(sessionId) == null)
			return ERR_UNKNOWN_SESSION;
		sip(sessionId, "BYE sip:" + server + " SIP/2.0", true);
		return 0;
	}

	// code 0..9 for the digits, 10 for *, 11 for #
	public synchronized int sendDtmf(long sessionId, int dtmfMethod, int code, int duration, boolean playTone) {
		if (!CONNECTED.equals(sessions.get(sessionId)))
			return sessions.containsKey(sessionId) ? ERR_WRONG_STATE : ERR_UNKNOWN_SESSION;
		if (code < 0 || code > 11)
			return ERR_WRONG_STATE;
		String signal = code == 10 ? "*" : code == 11 ? "#" : Integer.toString(code);
		sip(sessionId, "INFO sip:" + server + " SIP/2.0 Signal=" + signal + " Duration=" + duration, true);
		return 0;
	}

	public synchronized int stopRecord(long sessionId) {
		if (!sessions.containsKey(sessionId))
			return ERR_UNKNOWN_SESSION;
		return 0;
	}

	public void setLoudspeakerStatus(boolean on) {
		loudspeaker = on;
	}

	public boolean getLoudspeakerStatus() {
		return loudspeaker;
	}

	public int setSpeakerVolume(int volume) {
		if (volume < 0 || volume > 255)
			return ERR_WRONG_STATE;
		speakerVolume = volume;
		return 0;
	}

	public int setMicVolume(int volume) {
		if (volume < 0 || volume > 255)
			return ERR_WRONG_STATE;
		micVolume = volume;
		return 0;
	}

	public void muteMicrophone(boolean mute) {
		micMuted = mute;
	}

	// ---- the far end (the host's part) ----

	// an INVITE from caller; 0 when not registered
	public synchronized long incomingCall(String caller) {
		if (!registered)
			return 0;
		long id = nextSession++;
		sessions.put(id, RINGING_IN);
		sip(id, "INVITE sip:" + user + "@" + server + " SIP/2.0 From: <sip:" + caller + "@" + server + ">", false);
		sip(id, "SIP/2.0 180 Ringing", true);
		if (listener != null)
			listener.onIncomingCall(id, caller);
		return id;
	}

	public synchronized boolean remoteAnswer(long sessionId) {
		if (!RINGING_OUT.equals(sessions.get(sessionId)))
			return false;
		sessions.put(sessionId, CONNECTED);
		sip(sessionId, "SIP/2.0 200 OK", false);
		sip(sessionId, "ACK sip:" + server + " SIP/2.0", true);
		if (listener != null)
			listener.onCallAnswered(sessionId);
		return true;
	}

	public synchronized boolean remoteHangUp(long sessionId) {
		if (sessions.remove(sessionId) == null)
			return false;
		sip(sessionId, "BYE sip:" + user + "@" + server + " SIP/2.0", false);
		sip(sessionId, "SIP/2.0 200 OK", true);
		if (listener != null)
			listener.onCallClosed(sessionId, 0);
		return true;
	}

	public synchronized boolean remoteReject(long sessionId, int code) {
		if (!RINGING_OUT.equals(sessions.get(sessionId)))
			return false;
		sessions.remove(sessionId);
		sip(sessionId, "SIP/2.0 " + code + " Busy Here", false);
		if (listener != null)
			listener.onCallClosed(sessionId, code);
		return true;
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
