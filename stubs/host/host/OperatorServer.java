package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator's HTTP server, which cannot be had. It answers the app's
 * "<base>/mvoip?req=NN&..." requests (any path; only the query string counts) on 127.0.0.1 with
 * plain-text bodies in the forms the app's callers parse. Accounts, balances, vouchers, caller ids,
 * receive numbers, SIP credentials and peers are kept in memory, loaded from a data file
 * (stubs/host/operator-data.txt, whose comments give its format); every answer is computed from
 * the request and that state. Every answer is HTTP 200: the app reads a non-200 reply as no reply.
 *
 * ERR:001 always means an unknown (or empty) account, except for req=100 where the caller reads it
 * as an invalid IMEI. req=02 is a billing stand-in: unpaid (ERR:003) unless setPaid(true).
 */
public class OperatorServer {
	// an account and its peer as the SIP server sees it
	static class Account {
		String no, callerId = "", recvNo = "", sip = "";
		long balance;
		String addr = "(null)", status = "UNKNOWN", codecs = "ulaw,alaw,gsm";
	}

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Long> vouchers = new HashMap<>();	// code -> value (won)
	private final Map<String, String> usedVouchers = new HashMap<>();	// code -> account that used it
	private final Map<String, String> lteVouchers = new HashMap<>();	// code -> IMEI it is for
	private final Map<String, String> usedLte = new HashMap<>();	// code -> IMEI that used it
	private final ArrayDeque<String> freeRecvNos = new ArrayDeque<>();
	private final List<String> sentSms = new ArrayList<>();	// "from;to;text" (text decoded)
	private String version = "1.0";
	private long smsPrice = 30, usdWon = 1000;
	private int nextSmsId = 1001;
	private boolean paid = false;
	private HttpServer server;

	/** Loads the data file: one record per line, '#' starts a comment line. */
	public OperatorServer(File dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\s+");
			switch (f[0]) {
			case "version": version = f[1]; break;
			case "smsprice": smsPrice = Long.parseLong(f[1]); break;
			case "usdwon": usdWon = Long.parseLong(f[1]); break;
			case "account": {
				Account a = new Account();
				a.no = f[1];
				a.balance = Long.parseLong(f[2]);
				a.callerId = dash(f[3]);
				a.recvNo = dash(f[4]);
				a.sip = dash(f[5]);
				accounts.put(a.no, a);
				break;
			}
			case "peer": {
				Account a = bySip(f[1]);
				if (a == null)
					throw new IOException("peer for an unknown SIP user: " + line);
				a.addr = f[2];
				a.status = f[3].matches("[0-9]+") ? "OK (" + f[3] + " ms)" : f[3];
				if (f.length > 4)
					a.codecs = f[4];
				break;
			}
			case "voucher":
				vouchers.put(f[1], Long.parseLong(f[2]));
				if (f.length > 3 && f[3].equals("used"))
					usedVouchers.put(f[1], "");
				break;
			case "lte":
				lteVouchers.put(f[1], f[2]);
				if (f.length > 3 && f[3].equals("used"))
					usedLte.put(f[1], f[2]);
				break;
			case "free":
				for (int i = 1; i < f.length; i++)
					freeRecvNos.add(f[i]);
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
	}

	private static String dash(String s) {
		return s.equals("-") ? "" : s;
	}

	/** Starts serving on 127.0.0.1; port 0 takes a free port (see getPort()). */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** What the system property hiphone.server is set to. */
	public String baseUrl() {
		return "http://localhost:" + getPort();
	}

	// stops outside the lock: a request still being answered needs it to finish
	public void stop() {
		HttpServer s;
		synchronized (this) {
			s = server;
			server = null;
		}
		if (s != null)
			s.stop(0);
	}

	/** The billing switch for req=02: unpaid (the default) answers ERR. For a test's own call. */
	public synchronized void setPaid(boolean paid) {
		this.paid = paid;
	}

	public synchronized void setLatestVersion(String version) {
		this.version = version;
	}

	// read-outs for tests: null for an unknown account
	public synchronized Long getBalance(String accountno) {
		Account a = accounts.get(accountno);
		return a == null ? null : a.balance;
	}

	public synchronized String getCallerId(String accountno) {
		Account a = accounts.get(accountno);
		return a == null ? null : a.callerId;
	}

	public synchronized String getReceiveNumber(String accountno) {
		Account a = accounts.get(accountno);
		return a == null ? null : a.recvNo;
	}

	public synchronized boolean isVoucherUsed(String code) {
		return usedVouchers.containsKey(code) || usedLte.containsKey(code);
	}

	public synchronized List<String> getSentSms() {
		return Collections.unmodifiableList(new ArrayList<>(sentSms));
	}

	private void handle(HttpExchange ex) throws IOException {
		String body;
		try {
			body = answer(parse(ex.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			body = "ERR:999";
		}
		System.out.println("[operator] " + ex.getRequestURI() + " -> " + body.replace('\n', '|'));
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> p = new HashMap<>();
		if (query == null)
			return p;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(decode(k), decode(v));
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s;	// a raw '%' the app did not encode
		}
	}

	private Account bySip(String user) {
		for (Account a : accounts.values())
			if (!a.sip.isEmpty() && a.sip.split(";")[0].equals(user))
				return a;
		return null;
	}

	/** The reply body for one request; lines are separated by '\n'. */
	synchronized String answer(Map<String, String> p) {
		String req = p.getOrDefault("req", "");
		Account a = accounts.get(p.getOrDefault("accountno", "").trim());
		switch (req) {
		case "00":	// SIP credentials
			if (a == null) return "ERR:001";
			if (a.sip.isEmpty()) return "ERR:002";
			return a.sip;
		case "01":	// set account
			return a == null ? "ERR:001" : "success";
		case "02":	// card purchase (billing stand-in)
			return buy(p);
		case "03": {	// caller id: a non-empty callerid is stored; the reply is the stored one
			if (a == null) return "ERR:001";
			String cid = p.getOrDefault("callerid", "").replaceAll("[- ]", "");
			if (!cid.isEmpty())
				a.callerId = cid;
			return a.callerId;
		}
		case "04":	// balance in won
			return a == null ? "ERR:001" : String.valueOf(a.balance);
		case "05":	// peer dump; accountno is the SIP user name (or the account number)
			if (a == null)
				a = bySip(p.getOrDefault("accountno", "").trim());
			return a == null ? "ERR:001" : peer(a);
		case "06": {	// voucher refill
			if (a == null) return "ERR:001";
			String v = p.getOrDefault("vouchers", "").replaceAll("[- ]", "");
			if (v.isEmpty()) return "ERR:002";
			if (!vouchers.containsKey(v)) return "ERR:003";
			if (usedVouchers.containsKey(v)) return "ERR:004";
			a.balance += vouchers.get(v);
			usedVouchers.put(v, a.no);
			return "success";
		}
		case "07":	// SMS send
			return sms(p);
		case "09":	// latest app version
			return version;
		case "10":	// receive number registration (after the passport upload)
			if (a == null) return "ERR:001";
			if (a.recvNo.isEmpty()) {
				if (freeRecvNos.isEmpty()) return "ERR:002";
				a.recvNo = freeRecvNos.poll();
			}
			return a.recvNo;
		case "11":	// receive number
			if (a == null) return "ERR:001";
			return a.recvNo.isEmpty() ? "EMPTY" : a.recvNo;
		case "100": {	// LTE voucher for a device; the caller shows only ERR:001 (invalid IMEI)
			String imei = p.getOrDefault("imei", "").trim();
			String v = p.getOrDefault("vou", "").replaceAll("[- ]", "");
			if (!imei.matches("[0-9]{15}")) return "ERR:001";
			if (!lteVouchers.containsKey(v)) return "ERR:002";
			if (usedLte.containsKey(v)) return "ERR:003";
			if (!lteVouchers.get(v).equals(imei)) return "ERR:001";
			usedLte.put(v, imei);
			return "success";
		}
		default:
			return "ERR:999";
		}
	}

	private String buy(Map<String, String> p) {
		Account a = accounts.get(p.getOrDefault("accountno", ""));
		if (a == null) return "ERR:001";
		String amount = p.getOrDefault("amount", "");
		String card = p.getOrDefault("creditCardNumber", "");
		String cvv = p.getOrDefault("cvv2Number", "");
		if (!amount.matches("[0-9]+") || !card.matches("[0-9]{16}") || !cvv.matches("[0-9]{3,4}")
				|| p.getOrDefault("firstName", "").isEmpty()
				|| !p.getOrDefault("expDateMonth", "").matches("[0-9]{1,2}")
				|| !p.getOrDefault("expDateYear", "").matches("[0-9]{4}"))
			return "ERR:002";
		if (!paid) return "ERR:003";	// not charged: the billing stand-in answers unpaid
		a.balance += Long.parseLong(amount) * usdWon;
		return "SUCCESS";
	}

	private String sms(Map<String, String> p) {
		Account a = accounts.get(p.getOrDefault("from", "").trim());
		if (a == null) return "ERR:001";
		String to = p.getOrDefault("to", "").trim();
		String text = p.getOrDefault("text", "");
		if (!to.matches("[0-9]+") || text.isEmpty()) return "ERR:002";
		if (p.getOrDefault("unionoff", "0").equals("1")) {	// 4 hex digits per UTF-16 unit
			if (text.length() % 4 != 0 || !text.matches("[0-9a-fA-F]+")) return "ERR:003";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.length(); i += 4)
				sb.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
			text = sb.toString();
		}
		// 80 bytes a message, a char above 255 counting 2 (as the app counts)
		int bytes = 0;
		for (char c : text.toCharArray())
			bytes += c < 256 ? 1 : 2;
		long cost = smsPrice * ((bytes + 79) / 80);
		if (a.balance < cost) return "ERR:006";
		a.balance -= cost;
		sentSms.add(a.no + ";" + to + ";" + text);
		return "ID:" + (nextSmsId++);
	}

	// the peer in the line form of a SIP server's peer dump; the app removes spaces and splits on
	// "Addr->IP:", "Defaddr", "NoStatus:" (the line before Status ends in "No"), "Useragent",
	// "Codecs:" and "CodecOrder"
	private static String peer(Account a) {
		String user = a.sip.split(";")[0];
		String codecs = a.codecs.replace(',', '|');
		return "  * Name       : " + user + "\n"
				+ "  Secret       : <Set>\n"
				+ "  Context      : default\n"
				+ "  Addr->IP     : " + a.addr + "\n"
				+ "  Defaddr->IP  : (null)\n"
				+ "  Encryption   : No\n"
				+ "  Status       : " + a.status + "\n"
				+ "  Useragent    : hiphone-engine\n"
				+ "  Reg. Contact : " + (a.addr.equals("(null)") ? "" : "sip:" + user + "@" + a.addr) + "\n"
				+ "  Codecs       : (" + codecs + ")\n"
				+ "  Codec Order  : (" + codecs.replace("|", ":20,") + ":20)\n";
	}

	/** Runs the stand-in for a person: [port (default 8080)] [data file]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/host/operator-data.txt");
		OperatorServer s = new OperatorServer(data);
		s.start(port);
		System.out.println("Operator server stand-in at " + s.baseUrl()
				+ " (run the app with -Dhiphone.server=" + s.baseUrl() + ")");
	}
}
