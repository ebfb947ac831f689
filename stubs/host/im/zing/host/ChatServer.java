// A stand-in for the app's chat servers, for tests and the start command. It speaks the client's
// wire protocol (shared/notes/protocol.md) on 127.0.0.1: the HTTP tunnel (POST /mw/do) and the
// socket tunnel, each opened by a negotiation sealed with this server's own RSA key (given to the
// app by pointApp), and the background service's push poll over HTTPS. It keeps accounts, sessions,
// pending events, contacts, the messages and pictures of chats, contact groups, group chats, zones,
// profiles, settings, support queries and rewards in memory, answers the app's commands from them and
// serves the notice and zone pages; any other command gets an ERROR datagram. Its public methods play
// other people and the operator, and tell tests what it received.
package im.zing.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {
	private static final String RS = "\u001E", US = "\u001F"; // DataMap record and field separators
	/** The stand-in's countries: ISO code, display name, dial code. The first is the preferred one. */
	private static final String[][] COUNTRIES = {
		{"ZA", "South Africa", "27"}, {"NG", "Nigeria", "234"}, {"KE", "Kenya", "254"},
		{"GB", "United Kingdom", "44"}, {"US", "United States", "1"}, {"IN", "India", "91"}};
	private static final ThreadFactory DAEMON = r -> {
		Thread t = new Thread(r, "chat-server");
		t.setDaemon(true);
		return t;
	};

	private final KeyPair rsa;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<>(); // by number without its '+'
	private final Map<String, Account> sessions = new HashMap<>(); // by the 32-char prefix of the 36-char token
	private final Map<String, byte[]> pictures = new HashMap<>(); // profile pictures by upper-case GUID
	private final Set<Link> sockets = ConcurrentHashMap.newKeySet();
	private int lastAccountId, lastEventId;
	private volatile String version;
	private volatile boolean required;
	private HttpServer http;
	private ExecutorService httpPool;
	private ServerSocket server;
	private ScheduledExecutorService keepAlive;

	public ChatServer(String currentVersion) {
		version = currentVersion;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4)); // 128-byte blocks
			rsa = gen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The version the app is told about when its cver is older; required forces the upgrade. */
	public void setCurrentVersion(String version, boolean required) {
		this.version = version;
		this.required = required;
	}

	/** Starts the server; after stop() it takes the same ports again, as a server back from an outage. */
	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, http == null ? 0 : http.getAddress().getPort()), 0);
		http.createContext("/mw/do", this::exchange);
		http.createContext("/notice/", this::noticePage);
		http.createContext("/zones", this::zonePage);
		http.setExecutor(httpPool = Executors.newCachedThreadPool(DAEMON));
		http.start();
		startPush(loopback);
		server = new ServerSocket(server == null ? 0 : server.getLocalPort(), 50, loopback);
		DAEMON.newThread(this::accept).start();
		keepAlive = Executors.newSingleThreadScheduledExecutor(DAEMON);
		keepAlive.scheduleAtFixedRate(() -> sockets.forEach(l -> l.send(new byte[] {105, 1, 1})),
				60, 60, TimeUnit.SECONDS);
	}

	/** Points the app (same JVM) at this server through the settings it reads. */
	public void pointApp() {
		System.setProperty("zing.server.http", "http://127.0.0.1:" + http.getAddress().getPort() + "/mw/do");
		System.setProperty("zing.server.socket", "127.0.0.1:" + server.getLocalPort());
		System.setProperty("zing.server.key", ((RSAPublicKey) rsa.getPublic()).getModulus().toString());
		System.setProperty("zing.server.push", "127.0.0.1:" + push.getAddress().getPort());
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (push != null) push.stop(0);
		if (httpPool != null) httpPool.shutdownNow();
		if (keepAlive != null) keepAlive.shutdownNow();
		close(server);
		sockets.forEach(l -> close(l.socket));
	}

	// ---- what other people do ------------------------------------------------------------------

	/** Another person: an account with this number and name, made if it is new (signed out a while ago). */
	public synchronized void account(String number, String name) {
		String key = key(number);
		Account a = accounts.get(key);
		if (a == null) {
			accounts.put(key, a = new Account(++lastAccountId, number, String.format("%04d", random.nextInt(10000)), COUNTRIES[0]));
			a.lastSeen = System.currentTimeMillis() - 3_600_000;
		}
		a.name = name;
	}

	/** The account with this number adds the other one: each becomes the other's contact. */
	public synchronized void addContact(String number, String contactNumber) {
		connect(find(number), find(contactNumber));
	}

	/** The key of a number in accounts: without its '+'. */
	private static String key(String number) {
		return number.startsWith("+") ? number.substring(1) : number;
	}

	private Account find(String number) {
		Account a = accounts.get(key(number));
		if (a == null) throw new IllegalArgumentException("no account " + number);
		return a;
	}

	/** Makes two accounts contacts of each other, with the CA event to each. */
	private void connect(Account a, Account b) {
		if (a == b || a.contacts.contains(b)) return;
		a.contacts.add(b);
		b.contacts.add(a);
		queueEvent(a, "CA", "", contactEvent(b));
		queueEvent(b, "CA", "", contactEvent(a));
	}

	/** CA value: ID, Name, Number, (unused), Presence, GUID, Status, LastSeen. */
	private static String contactEvent(Account c) {
		return String.join(US, String.valueOf(c.id), clean(c.name), c.number.replace("+", ""), "", c.presence(), c.guid, clean(c.status),
				String.valueOf(c.lastSeen));
	}

	/** Sends an event about an account (its id as the target) to each of its contacts. */
	private void tellContacts(Account a, String code, String value) {
		for (Account c : a.contacts) queueEvent(c, code, String.valueOf(a.id), value);
	}

	/** Keeps a profile picture under a new GUID, which becomes the account's. */
	private String keepPicture(Account a, byte[] jpeg) {
		a.guid = UUID.randomUUID().toString().toUpperCase();
		pictures.put(a.guid, jpeg);
		return a.guid;
	}

	// ---- contacts and home: other people, the operator, and their commands -------------

	private final Map<Account, List<Account>> blocked = new HashMap<>(); // by the account that blocked them
	private final Map<String, String> answers = new HashMap<>(); // answers to server dialogs, by pid
	private final List<String[]> notices = new ArrayList<>(); // the pages of notice links: title, text
	private final Map<Account, List<String>> synced = new HashMap<>(); // the numbers of each account's last ContactSync

	/** Another person signs in (online) or out: the presence event to each of its contacts. */
	public synchronized void online(String number, boolean online) {
		Account a = find(number);
		a.lastSeen = System.currentTimeMillis() - (online ? 0 : 120_000); // signed out: as silent as presence() counts gone
		tellContacts(a, "CP", online ? "A" : "O");
	}

	/** Another person takes a new name: NU to each of its contacts. */
	public synchronized void rename(String number, String name) {
		rename(find(number), name);
	}

	/** Another person sets a new status message: SU to each of its contacts. */
	public synchronized void status(String number, String status) {
		status(find(number), status);
	}

	/**
	 * What the operator sends an account: a tip (ST, the target its title), a notice (NI), a question (SD: pid, title,
	 * message, two answers), an input request (SI: pid, title, label, "P" password, "N" numeric, min, max length), a
	 * shutdown (SX) or a lockout (SL); the fields are joined into the event's value.
	 */
	public void operator(String number, String code, String target, String... fields) {
		queueEvent(find(number), code, target, String.join(US, fields));
	}

	/** The operator's notice (NS) with a link to a page of this server; the app adds its session token to the address. */
	public synchronized void notice(String number, String title, String text, String link) {
		notices.add(new String[] {title, text});
		operator(number, "NS", title, text, "http://127.0.0.1:" + http.getAddress().getPort() + "/notice/" + notices.size() + "?token=", link);
	}

	/** A notice's page: plain HTML with its title and text. */
	private void noticePage(HttpExchange x) throws IOException {
		String[] n;
		synchronized (this) {
			n = notices.get(Integer.parseInt(x.getRequestURI().getPath().substring("/notice/".length())) - 1);
		}
		page(x, n[0], "<p>" + n[1] + "</p>");
	}

	/** The fields of the address's query, as they are (the app encodes none). */
	private static Map<String, String> query(HttpExchange x) {
		Map<String, String> q = new HashMap<>();
		for (String p : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) q.put(p.replaceFirst("=.*", ""), p.replaceFirst("[^=]*=?", ""));
		return q;
	}

	/** Answers with a plain HTML page: its title as a heading, then the body. */
	private static void page(HttpExchange x, String title, String body) throws IOException {
		byte[] page = ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		x.sendResponseHeaders(200, page.length);
		x.getResponseBody().write(page);
		x.close();
	}

	/** The numbers that the account's last ContactSync sent. */
	public synchronized List<String> synced(String number) {
		return synced.get(find(number));
	}

	/** The answer the server received to its question or input request pid (1,10 or 1,11), or null. */
	public synchronized String answer(String pid) {
		return answers.get(pid);
	}

	/** ContactImport: one number (num) or a phone-book list (lst); numbers without an account get the message the app shows. */
	private void importContacts(Account me, Map<String, Object> a, Map<String, Object> r) {
		List<String> missing = new ArrayList<>();
		for (String n : a.containsKey("lst") ? column(text(a, "lst")) : List.of(text(a, "num"))) {
			Account c = lookup(me, n);
			if (c == null || c == me) missing.add(n);
			else connect(me, c);
		}
		if (!missing.isEmpty()) r.put("msg", String.join(", ", missing) + " not on ZiNG yet");
	}

	/** ContactSync: the numbers of the list that have accounts become contacts, and come back as a contact list. */
	private void syncContacts(Account me, Map<String, Object> a, Map<String, Object> r) {
		List<Account> found = new ArrayList<>();
		int added = 0;
		for (String n : column(text(a, "lst"))) {
			Account c = lookup(me, n);
			if (c == null || c == me) continue;
			if (!me.contacts.contains(c)) added++;
			connect(me, c);
			found.add(c);
		}
		synced.put(me, column(text(a, "lst")));
		r.put("Contacts.New", added);
		r.put("Contacts.List", contactTable(found));
	}

	/** Contacts as List.Contacts and Contacts.List give them. */
	private static Table contactTable(List<Account> list) {
		Table t = new Table("ID", "Name", "Number", "Status", "Presence", "GUID", "LastSeen");
		for (Account c : list) t.row(c.id, c.name, c.number.replace("+", ""), c.status, c.presence(), c.guid, c.lastSeen);
		return t;
	}

	/** GetProfile: the Name, Type, Value rows of an account. */
	private void profile(String id, Map<String, Object> r) {
		Table t = new Table("Name", "Type", "Value");
		for (Account c : accounts.values())
			if (String.valueOf(c.id).equals(id))
				t.row("Name", "string", c.name).row("Status", "string", c.status).row("Last seen", "date", c.lastSeen / 1000);
		r.put("Profile", t);
	}

	/** BlockContact, RemoveContact: the two stop being contacts; CR to the one who acts. */
	private void dropContact(Account me, String id, boolean block, String failure, Map<String, Object> r) {
		Account c = me.contacts.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst().orElse(null);
		if (c == null) {
			r.put(failure, "not a contact");
			return;
		}
		me.contacts.remove(c);
		c.contacts.remove(me);
		if (block) blocked(me).add(c);
		queueEvent(me, "CR", id, "");
	}

	private List<Account> blocked(Account a) {
		return blocked.computeIfAbsent(a, k -> new ArrayList<>());
	}

	/** The account of a number as the app sends it: international, or local to the country of the one who asks. */
	private Account lookup(Account me, String number) {
		String n = number.replaceAll("[^+0-9]", "");
		return accounts.get(n.startsWith("+") ? n.substring(1) : n.startsWith("0") ? me.country[2] + n.substring(1) : n);
	}

	/** The first column of a DataMap's data rows. */
	private static List<String> column(String dataMap) {
		List<String> values = new ArrayList<>();
		String[] rows = dataMap.split(RS);
		for (int i = 1; i < rows.length; i++) values.add(rows[i].split(US, -1)[0]);
		return values;
	}

	// ---- profile, settings, support and rewards -------------------------------------------------

	private static final String[][] LANGUAGES = {{"English"}, {"Afrikaans"}, {"isiZulu"}, {"French"}};
	private static final String[][] REGIONS = {{"Gauteng"}, {"Western Cape"}, {"KwaZulu-Natal"}};
	private static final String[][] AGES = {{"Under 18", "1"}, {"18 to 24", "2"}, {"25 to 34", "3"}, {"35 and over", "4"}};
	private final Map<Account, Map<String, String>> settings = new HashMap<>(); // by the names the saving commands use
	private final Map<Account, List<String[]>> queries = new HashMap<>(); // support: id, subj, query, response, date, respdate
	private final Map<Account, List<String>> handsetLogs = new HashMap<>();
	private final Map<Account, Integer> balances = new HashMap<>(); // reward points; none until the operator gives some
	/** The rewards on offer: StoreProductID, Product, Description, RewardCredits, Category. */
	private final List<String[]> catalog = new ArrayList<>(List.of(
			new String[] {"1", "Airtime R10", "R10 of airtime on your phone", "50", "Airtime"},
			new String[] {"2", "Airtime R30", "R30 of airtime on your phone", "140", "Airtime"},
			new String[] {"3", "Cinema ticket", "One ticket to any film", "200", "Outings"}));

	/** The account's nick, status message and picture GUID, as its contacts see them. */
	public synchronized String[] publicProfile(String number) {
		Account acc = find(number);
		return new String[] {acc.name, acc.status, acc.guid};
	}

	/** What the account saved under a name of its saving commands (len, email, showTips...), or null. */
	public synchronized String setting(String number, String name) {
		return settings(find(number)).get(name);
	}

	/** The troubleshooting logs the account sent, each its platform, a line break and its log. */
	public synchronized List<String> handsetLogs(String number) {
		return handsetLogs.getOrDefault(find(number), List.of());
	}

	/** The operator answers the account's oldest pending support query; the account gets NP. */
	public synchronized void answerSupport(String number, String response) {
		Account acc = find(number);
		String[] q = queries(acc).stream().filter(x -> x[5].isEmpty()).findFirst().orElseThrow();
		q[3] = clean(response);
		q[5] = dateNow();
		queueEvent(acc, "NP", "", q[3]);
	}

	/** The operator sets the account's reward points. */
	public synchronized void setRewardBalance(String number, int points) {
		balances.put(find(number), points);
	}

	/** The operator takes every reward off the store. */
	public synchronized void withdrawRewards() {
		catalog.clear();
	}

	private Map<String, String> settings(Account acc) {
		return settings.computeIfAbsent(acc, k -> new HashMap<>());
	}

	private List<String[]> queries(Account acc) {
		return queries.computeIfAbsent(acc, k -> new ArrayList<>());
	}

	/** A new name for the account, told to its contacts (NU). */
	private void rename(Account acc, String name) {
		name = clean(name).trim();
		if (name.equals(acc.name)) return;
		acc.name = name;
		tellContacts(acc, "NU", name);
	}

	/** A new status message for the account, told to its contacts (SU). */
	private void status(Account acc, String status) {
		acc.status = clean(status);
		tellContacts(acc, "SU", acc.status);
	}

	/** GetSettings: the account's details as last saved, and the lists to pick them from. */
	private void settings(Account acc, Map<String, Object> r) {
		Map<String, String> s = settings(acc);
		r.put("dName", acc.name);
		for (String n : new String[] {"fName", "lName", "email", "phome", "pwork"}) r.put(n, s.getOrDefault(n, ""));
		r.put("cntry", acc.country[1]);
		r.put("lang", s.getOrDefault("lng", ""));
		r.put("regn", s.getOrDefault("reg", ""));
		r.put("gender", s.getOrDefault("gender", "U"));
		r.put("age", s.getOrDefault("age", "0"));
		r.put("languageList", table(new String[] {"Name"}, LANGUAGES));
		r.put("regions", table(new String[] {"Name"}, REGIONS));
		r.put("ageList", table(new String[] {"AgeRange", "AgeID"}, AGES));
		if (!acc.guid.isEmpty()) r.put("picguid", acc.guid);
	}

	private static Table table(String[] columns, String[][] rows) {
		Table t = new Table(columns);
		for (String[] row : rows) t.row((Object[]) row);
		return t;
	}

	/** PurchaseProduct: spends the product's credits from the balance; a result with "problem" in it is a refusal. */
	private String purchase(Account acc, String pid) {
		String[] p = catalog.stream().filter(x -> x[0].equals(pid)).findFirst().orElse(null);
		if (p == null) return "There was a problem: reward " + pid + " is no longer on offer";
		int credits = Integer.parseInt(p[3]), balance = balances.getOrDefault(acc, 0);
		if (credits > balance) return "There was a problem: " + p[1] + " costs " + credits + " points and you have " + balance;
		balances.put(acc, balance - credits);
		return p[1] + " is on its way. " + (balance - credits) + " points left.";
	}

	/** Now, as the client's Date.parse reads it. */
	private static String dateNow() {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}

	// ---- tunnels -------------------------------------------------------------------------------

	/** One HTTP exchange: negotiation frame, datagram frames in; datagram frames out. */
	private void exchange(HttpExchange x) throws IOException {
		try {
			int status = 200;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (!"POST".equals(x.getRequestMethod())) {
				status = 405;
			} else {
				InputStream in = new ByteArrayInputStream(x.getRequestBody().readAllBytes());
				Link l = new Link(null);
				try {
					synchronized (this) {
						negotiate(l, readFrame(in));
						for (byte[] p; (p = readFrame(in)) != null; ) frame(l, p);
						if (l.account != null) deliver(l);
					}
					for (byte[] d : l.replies) body.write(frame(aes(Cipher.ENCRYPT_MODE, l.key, l.iv, d)));
				} catch (GeneralSecurityException | RuntimeException e) {
					status = 400;
					body.reset();
				}
			}
			x.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
			x.getResponseBody().write(body.toByteArray());
		} finally {
			x.close();
		}
	}

	private void accept() {
		try {
			while (true) {
				Link l = new Link(server.accept());
				sockets.add(l);
				DAEMON.newThread(() -> serve(l)).start();
			}
		} catch (IOException e) {
			// the server socket was closed by stop()
		}
	}

	/** One socket connection: a negotiation frame at any point switches its key; answers go back at once. */
	private void serve(Link l) {
		try (Socket s = l.socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			for (byte[] p; (p = readFrame(in)) != null; ) {
				synchronized (this) {
					Account before = l.account;
					boolean negotiation = p.length % 16 != 0; // AES payloads are whole blocks, this one is 132 bytes
					if (negotiation) negotiate(l, p);
					else if (l.key != null) frame(l, p);
					if (l.account != null && (negotiation || l.account != before)) deliver(l);
				}
			}
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			// connection lost or unreadable negotiation: drop the connection
		} finally {
			sockets.remove(l);
		}
	}

	/** Payload 10, 2, flags, RSA length, RSA block of [token prefix (flag 1)] + AES key + IV. */
	private void negotiate(Link l, byte[] p) throws GeneralSecurityException {
		if (p == null || p.length < 5 || p[0] != 10 || p[1] != 2 || p.length < 4 + (p[3] & 0xFF))
			throw new GeneralSecurityException("no negotiation");
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		byte[] plain = c.doFinal(p, 4, p[3] & 0xFF);
		int off = (p[2] & 1) != 0 ? 32 : 0;
		if (plain.length != off + 32) throw new GeneralSecurityException("bad negotiation block");
		l.setKey(Arrays.copyOfRange(plain, off, off + 16), Arrays.copyOfRange(plain, off + 16, off + 32));
		if (off > 0) {
			Account a = sessions.get(new String(plain, 0, 32, UTF_8));
			if (a != null) l.account = a;
		}
	}

	/** One AES datagram from the client; one that does not decrypt or parse is dropped, as the client does. */
	private void frame(Link l, byte[] payload) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					aes(Cipher.DECRYPT_MODE, l.key, l.iv, payload)));
			int type = in.read();
			if (type == 1) process(l, in);
			else if (type == 2) summary(l, in);
		} catch (IOException | GeneralSecurityException e) {
			// dropped
		}
		if (l.account != null) l.account.lastSeen = System.currentTimeMillis();
	}

	/** Summary: type, compressed flag, u16 length, "id;id;" (gzip'ed when flagged). 50/51 acknowledge events. */
	private void summary(Link l, DataInputStream in) throws IOException {
		int type = in.readUnsignedByte(), zipped = in.readUnsignedByte();
		byte[] b = bytes(in, in.readUnsignedShort());
		String ids = new String(zipped == 1 ? gunzip(b) : b, UTF_8);
		if ((type == 50 || type == 51) && l.account != null)
			for (String id : ids.split(";")) l.account.events.remove(id);
		else if (l.account != null)
			chatSummary(l.account, type, ids);
	}

	/** Sends the account's pending events (until acknowledged) and summary events (once). */
	private void deliver(Link l) {
		l.account.events.values().forEach(l::send);
		l.account.summaries.forEach(l::send);
		l.account.summaries.clear();
	}

	/** Queues an event for an account and pushes it at once to its socket connections. */
	private synchronized void queueEvent(Account to, String code, String target, String value) {
		String id = String.valueOf(++lastEventId);
		byte[] v = value.getBytes(UTF_8);
		byte[] d = new Out().u8(102).str8(id).bytes(code.getBytes(UTF_8)).str8(target)
				.n(8, System.currentTimeMillis() / 1000).u8(1).n(3, v.length).bytes(v).toByteArray();
		to.events.put(id, d);
		sockets.stream().filter(l -> l.account == to).forEach(l -> l.send(d));
	}

	/** An EVENT datagram that queueEvent made, read back: its code, target, time (s) and value. */
	private record Event(String code, String target, long time, String value) {
		static Event of(byte[] d) {
			int p = 2 + d[1], t = d[p + 2] & 0xFF; // the code at p, the target's length at p + 2
			return new Event(new String(d, p, 2, UTF_8), new String(d, p + 3, t, UTF_8), ByteBuffer.wrap(d, p + 3 + t, 8).getLong(),
					new String(d, p + 15 + t, d.length - p - 15 - t, UTF_8));
		}
	}

	/** Sends a summary event ("v;v;") to an account's socket connections, or keeps it for its next response. */
	private synchronized void queueSummary(Account to, int type, String values) {
		byte[] v = values.getBytes(UTF_8);
		byte[] d = new Out().u8(104).u8(type).u8(values.split(";").length).n(2, v.length).bytes(v).toByteArray();
		boolean pushed = false;
		for (Link l : sockets) {
			if (l.account == to) {
				l.send(d);
				pushed = true;
			}
		}
		if (!pushed) to.summaries.add(d);
	}

	// ---- commands ------------------------------------------------------------------------------

	/** Process: service, method, processID, argCount, args (type, nameLen, name, u24 length, value). */
	private void process(Link l, DataInputStream in) throws IOException {
		int service = in.readUnsignedByte(), method = in.readUnsignedByte(), pid = in.readUnsignedByte();
		Map<String, Object> a = new HashMap<>();
		for (int i = in.readUnsignedByte(); i > 0; i--) {
			int type = in.readUnsignedByte();
			String name = new String(bytes(in, in.readUnsignedByte()), UTF_8);
			byte[] v = bytes(in, in.readUnsignedByte() << 16 | in.readUnsignedShort());
			a.put(name, type == 3 ? v : new String(type == 12 ? gunzip(v) : v, UTF_8));
		}
		Map<String, Object> r = new LinkedHashMap<>();
		String num = text(a, "num").trim(), pin = text(a, "pin").trim();
		String key = key(num);
		Account acc = accounts.get(key);
		String failure = null; // a command's error message
		switch (service + "," + method) {
			case "10,6" -> countries(r); // GetRegisterCountries
			case "10,3" -> { // Init
				if (num.isEmpty() || pin.isEmpty()) {
					countries(r);
				} else if (acc == null || !acc.pinMatches(pin)) {
					error(l, pid, 100, "Wrong number or PIN");
					return;
				} else {
					login(l, acc, r);
				}
				String cver = text(a, "cver"), current = version;
				if (current != null && older(cver, current)) {
					r.put("verUpdateInfo", new Table("version", "description", "required")
							.row(current, "ZiNG " + current + " is available", required));
					r.put("verUpdateDetail", new Table("description")
							.row("Your version " + (cver.isEmpty() ? "(unknown)" : cver) + " is older than " + current));
				}
			}
			case "10,4" -> { // RegisterNumber
				if (!num.matches("\\+?\\d{8,15}")) {
					r.put("Register.Error", "Enter the full number with its country code (8 to 15 digits)");
				} else {
					boolean created = acc == null;
					if (created) {
						acc = new Account(++lastAccountId, num, String.format("%04d", random.nextInt(10000)),
								country(text(a, "cnt")));
						accounts.put(key, acc);
					}
					r.put("Register.Number", acc.number);
					if (!acc.name.isEmpty()) r.put("Register.Name", acc.name);
					r.put("Register.PIN", acc.pin);
					if (created) r.put("Register.New", "true");
					r.put("Register.DisplayMessage", "No SMS is sent here: the PIN for " + acc.number + " is filled in");
				}
			}
			case "10,5" -> { // RegisterPIN
				if (acc == null) {
					r.put("Register.Error", "Unknown number " + num + ": register it first");
				} else if (!acc.pinMatches(pin)) {
					r.put("Register.Error", "Wrong PIN");
				} else {
					String name = clean(text(a, "name")).trim();
					if (acc.name.isEmpty() && !name.isEmpty()) acc.name = name;
					login(l, acc, r);
				}
			}
			case "10,2" -> { // RegisterResendPIN
				if (acc == null) r.put("PIN.ErrorMessage", "Unknown number " + num);
				else r.put("PIN.DisplayMessage", "No SMS is sent here: the PIN for " + acc.number + " is " + acc.pin);
			}
			case "10,7" -> { // GetImage: the picture comes first, as a STORE datagram (cache 1, profileStore)
				String guid = text(a, "guid").toUpperCase();
				if (pictures.containsKey(guid)) l.send(store(1, guid, pictures.get(guid)));
				if (images.containsKey(guid)) l.send(store(3, guid + "-T", images.get(guid)[1])); // a message picture's thumbnail
			}
			case "3,10", "3,11", "3,1", "3,6", "3,9", "3,4", "3,2", "1,8", "1,12", "10,10" ->
				failure = l.account == null ? "Not signed in" : chat(service + "," + method, l, a, r);
			// contacts and home: the account of the session acts
			case "10,11" -> importContacts(l.account, a, r); // ContactImport
			case "10,8" -> syncContacts(l.account, a, r); // ContactSync
			case "10,9" -> profile(text(a, "id"), r); // GetProfile
			case "5,2" -> dropContact(l.account, text(a, "id"), true, "BlockContactMsg", r); // BlockContact
			case "5,1" -> dropContact(l.account, text(a, "id"), false, "RemoveContactMsg", r); // RemoveContact
			case "5,14" -> { // GetUserBlockedContacts
				Table t = new Table("UserID", "Nick", "Number");
				for (Account b : blocked(l.account)) t.row(b.id, b.name, b.number.replace("+", ""));
				r.put("blockedcontacts", t);
			}
			case "5,25" -> { // UnblockContacts: rows of numbers
				for (String n : column(text(a, "ids"))) blocked(l.account).remove(lookup(l.account, n));
			}
			case "1,10", "1,11" -> answers.put(text(a, "pid"), text(a, "rslt")); // ProcessDialogResult, ProcessInputResult
			// profile, settings, support and rewards
			case "5,31" -> { // SetNick
				if (text(a, "nick").trim().length() > 25) failure = "A nick has 25 characters at most";
				else rename(l.account, text(a, "nick"));
			}
			case "5,30" -> status(l.account, text(a, "status")); // SetStatusMessage
			case "5,20" -> r.put("cacheguid", keepPicture(l.account, (byte[]) a.get("pic"))); // SaveProfilePicture
			case "5,33" -> l.account.guid = ""; // ClearProfilePicture: success is a result with nothing in it
			case "5,12" -> settings(l.account, r); // GetSettings
			case "5,19", "5,17", "5,16" -> { // SavePersonalInfo, SaveContactInfo, SaveChatHistory
				a.forEach((k, v) -> settings(l.account).put(k, clean(v.toString())));
				if (a.containsKey("dName")) rename(l.account, text(a, "dName"));
			}
			case "5,21" -> settings(l.account).put("showImages", text(a, "val")); // SaveShowImages
			case "5,22" -> settings(l.account).put("showTips", text(a, "val")); // SaveShowTips
			case "5,8" -> { // ChangePIN
				if (!l.account.pinMatches(text(a, "op"))) r.put("Profile.ChangePINError", "The current PIN is wrong");
				else if (!text(a, "np").matches("\\d{4,8}")) r.put("Profile.ChangePINError", "A PIN has 4 to 8 digits");
				else l.account.pin = text(a, "np");
			}
			case "5,29" -> { // SupportHistory
				Table t = new Table("id", "subj", "query", "response", "date", "respdate");
				for (String[] q : queries(l.account)) t.row((Object[]) q);
				r.put("lst", t);
			}
			case "5,24" -> queries(l.account).add(new String[] { String.valueOf(queries(l.account).size() + 1), // SendSupport
					clean(text(a, "type")), clean(text(a, "desc")), "", dateNow(), "" });
			case "5,23" -> handsetLogs.computeIfAbsent(l.account, k -> new ArrayList<>()).add(text(a, "nfo") + "\n" + text(a, "log")); // SendHandsetLog
			case "6,1" -> { // GetCatalog
				Table t = new Table("StoreProductID", "Product", "Description", "RewardCredits", "Category");
				for (String[] p : catalog) t.row((Object[]) p);
				r.put("Store.Catalog", t);
				r.put("Reward.Balance", balances.getOrDefault(l.account, 0));
			}
			case "6,2" -> r.put("Store.PurchaseResult", purchase(l.account, text(a, "pid"))); // PurchaseProduct
			// groups, group chats, zones and sharing
			case "5,10", "5,32", "5,4", "3,3", "3,20", "3,21", "3,22", "3,30", "3,40", "3,41" ->
				failure = groupCommand(service + "," + method, l.account, a, r);
			// background
			case "1,13" -> pushIds.put(l.account, text(a, "id")); // PushNotificationID
			default -> failure = "The stand-in server does not serve command " + service + "," + method;
		}
		if (failure != null) {
			error(l, pid, 90, failure);
			return;
		}
		// Result: processID, code 0, argCount, args (nameLen, name, type, u24 length, value); names are >= 2 bytes.
		Out o = new Out().u8(101).u8(pid).u8(0).u8(r.size());
		r.forEach((k, v) -> {
			byte[] b = v.toString().getBytes(UTF_8);
			o.str8(k).u8(v instanceof Table ? 2 : 1).n(3, b.length).bytes(b);
		});
		l.send(o.toByteArray());
	}

	private static void countries(Map<String, Object> r) {
		Table t = new Table("CountryCode", "Name");
		for (String[] c : COUNTRIES) t.row(c[0], c[1]);
		r.put("countryList", t);
		r.put("preferredCountry", COUNTRIES[0][1]);
	}

	private static String[] country(String name) {
		for (String[] c : COUNTRIES) if (c[1].equalsIgnoreCase(name.trim())) return c;
		return COUNTRIES[0];
	}

	/** Opens a session: AUTH datagram with a new token, then the account's lists go into the result. */
	private void login(Link l, Account acc, Map<String, Object> r) {
		String token;
		do token = UUID.randomUUID().toString(); while (sessions.containsKey(token.substring(0, 32)));
		sessions.put(token.substring(0, 32), acc);
		l.account = acc;
		acc.lastSeen = System.currentTimeMillis();
		l.send(new Out().u8(100).bytes(token.getBytes(UTF_8)).toByteArray());
		r.put("Settings.CountryCode", acc.country[0]);
		r.put("Settings.DialCode", acc.country[2]);
		r.put("Settings.RegexSplit", "^(?:\\+" + acc.country[2] + "|0)(\\d{7,12})$"); // local numbers of the phone book...
		r.put("Settings.RegexMerge", acc.country[2] + "$1"); // ...in international form, as the server gives numbers
		tellContacts(acc, "CP", "A");
		r.put("List.Contacts", contactTable(acc.contacts));
		r.put("List.Groups", groupTable(acc));
		r.put("List.Zones", zones(acc));
		r.put("Zones.Invites", zoneInvites(acc).size());
		r.put("Web.Zone", "http://127.0.0.1:" + http.getAddress().getPort() + "/zones");
		r.put("User.Nick", acc.name);
		r.put("User.Status", acc.status);
		r.put("User.CacheGUID", acc.guid);
		r.put("Feature.ZoneBrowse", "true");
		r.put("Feature.ContactSMS", "false");
	}

	/** Store: cache id, name, value as bytes (type 3). */
	private static byte[] store(int cache, String name, byte[] value) {
		return new Out().u8(103).u8(cache).str8(name).u8(3).n(3, value.length).bytes(value).toByteArray();
	}

	/** Error: processID, code, u16 length, message. */
	private static void error(Link l, int pid, int code, String message) {
		byte[] m = message.getBytes(UTF_8);
		l.send(new Out().u8(112).u8(pid).u8(code).n(2, m.length).bytes(m).toByteArray());
	}

	/** True when dotted version a is lower than b ("" counts as 0). */
	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
			if (p != q) return p < q;
		}
		return false;
	}

	private static long number(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Long.parseLong(d.substring(0, Math.min(d.length(), 18)));
	}

	// ---- chats: messages, pictures, locations, typing and read receipts between two accounts -----

	private static final String GS = "\u001D"; // field separator inside a history message

	/** A message the server holds: its sender's cmid, when it was sent and read (ms), its kind (M text, P picture, L location, U update) and text. */
	private static final class Message {
		final long id, cmid, created = System.currentTimeMillis();
		final Account from, to;
		final char kind;
		final String text; // P: GUID␝size␝width␝height, L: lng␝lat␝address, U: text␝url
		long read;

		Message(long id, Account from, Account to, char kind, String text, long cmid) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.kind = kind;
			this.text = text;
			this.cmid = cmid;
		}
	}

	private final List<Message> messages = new ArrayList<>();
	private final Map<String, byte[][]> images = new HashMap<>(); // message pictures by GUID: the JPEG, its thumbnail
	private final Map<Account, Set<Account>> chats = new HashMap<>(); // whom each account has a chat open with
	private final Map<String, Boolean> buttons = new HashMap<>(); // server buttons by pid: pressed yet
	private long lastMessageId, lastTime;

	/** That person sends a text to the account "to". */
	public synchronized long send(String from, String to, String text) {
		return send(find(from), find(to), 'M', clean(text), now());
	}

	/** That person sent a text to the account "to" while it was signed in elsewhere: the server keeps it, unread, with no event left for the app. */
	public synchronized long sentEarlier(String from, String to, String text) {
		messages.add(new Message(++lastMessageId, find(from), find(to), 'M', clean(text), now()));
		return lastMessageId;
	}

	/** That person sends a picture (a JPEG) to the account "to". */
	public synchronized long sendPicture(String from, String to, byte[] jpeg) throws IOException {
		return send(find(from), find(to), 'P', keepImage(jpeg), now());
	}

	/** That person sends a location to the account "to". */
	public synchronized long sendLocation(String from, String to, double lng, double lat) {
		return send(find(from), find(to), 'L', String.join(GS, String.valueOf(lng), String.valueOf(lat), address(lng, lat)), now());
	}

	/** That person types in the chat with the account "to". */
	public synchronized void type(String from, String to) {
		queueSummary(find(to), 160, find(from).id + ";");
	}

	/** The reader sees the messages the sender sent: each is marked read and the sender told (200). */
	public synchronized void reads(String reader, String sender) {
		Account r = find(reader), s = find(sender);
		for (Message m : messages) if (m.from == s && m.to == r) read(m);
	}

	/** That person nudges the account "to". */
	public synchronized void nudge(String from, String to) {
		queueEvent(find(to), "UN", String.valueOf(find(from).id), "");
	}

	/** The operator: an information line in the chat of "to" with "about". */
	public synchronized void info(String to, String about, String text) {
		queueEvent(find(to), "US", String.valueOf(find(about).id), clean(text));
	}

	/** The operator: a button line in the chat of "to" with "about"; its answer comes with 1,12. */
	public synchronized void button(String to, String about, String pid, String label) {
		buttons.put(pid, false);
		queueEvent(find(to), "SB", String.valueOf(find(about).id), clean(pid) + US + clean(label));
	}

	/** Whether the button with this pid was pressed. */
	public synchronized boolean pressed(String pid) {
		return Boolean.TRUE.equals(buttons.get(pid));
	}

	/** The operator: an update line with a web address, in the chat of "to" with "about". */
	public synchronized long update(String to, String about, String text, String url) {
		return send(find(about), find(to), 'U', clean(text) + GS + clean(url), now());
	}

	/** The operator removes a message, from the server and from the chat of "to" with "about". */
	public synchronized void removeMessage(String to, String about, long id) {
		messages.removeIf(m -> m.id == id);
		queueEvent(find(to), "SR", String.valueOf(find(about).id), String.valueOf(id));
	}

	/** The operator clears the chat of "to" with "about" on the app's screen (ZX), or ends it and has the app clear and restart it (ZF). */
	public synchronized void clearChat(String to, String about, boolean restart) {
		if (restart) chats.getOrDefault(find(to), new HashSet<>()).remove(find(about));
		queueEvent(find(to), restart ? "ZF" : "ZX", "U" + find(about).id, "");
	}

	/** The messages between two accounts, oldest first, each as its kind, a space and its text. */
	public synchronized List<String> messages(String a, String b) {
		List<String> list = new ArrayList<>();
		for (Message m : between(find(a), find(b))) list.add(m.kind + " " + m.text);
		return list;
	}

	/** Whether the message with this id was read. */
	public synchronized boolean isRead(long id) {
		for (Message m : messages) if (m.id == id) return m.read > 0;
		return false;
	}

	/** Whether the account has its chat with the other open (3,10 StartChat until 3,11 EndChat). */
	public synchronized boolean chatting(String number, String with) {
		return chats.getOrDefault(find(number), Set.of()).contains(find(with));
	}

	/** What waits for an account: events ("code value") and summaries ("type values"). */
	public synchronized List<String> inbox(String number) {
		List<String> list = new ArrayList<>();
		for (byte[] d : find(number).events.values()) {
			Event e = Event.of(d);
			list.add(e.code() + " " + e.value());
		}
		for (byte[] d : find(number).summaries) list.add((d[1] & 0xFF) + " " + new String(d, 5, d.length - 5, UTF_8));
		return list;
	}

	/** The chat commands of a signed-in account; returns what failed, or null. */
	private String chat(String command, Link l, Map<String, Object> a, Map<String, Object> r) {
		Account me = l.account;
		String guid = text(a, "guid").toUpperCase(), pid = text(a, "pid");
		if (command.equals("10,10")) { // GetImageFull: the picture comes first, as a STORE datagram (cache 3, blobs)
			if (!images.containsKey(guid)) return "No picture " + guid;
			l.send(store(3, guid, images.get(guid)[0]));
			return null;
		}
		if (command.equals("1,12")) // ProcessButtonResult
			return buttons.replace(pid, true) == null ? "No button " + pid : null;
		String target = text(a, "trgt") + text(a, "id") + text(a, "rid"); // each command names its chat in one of them
		if (rooms.containsKey(target)) return roomChat(command, me, rooms.get(target), a, r);
		Account to = null;
		for (Account c : me.contacts) if (target.equals(String.valueOf(c.id))) to = c;
		if (to == null) return "Not a contact: " + target;
		long cmid = number(text(a, "cmid"));
		switch (command) {
			case "3,10" -> chats.computeIfAbsent(me, k -> new HashSet<>()).add(to); // StartChat
			case "3,11" -> chats.getOrDefault(me, new HashSet<>()).remove(to); // EndChat
			case "3,1" -> r.put("id", send(me, to, 'M', clean(text(a, "msg")), cmid)); // SendMessage
			case "3,6" -> { // SendImage
				try {
					r.put("id", send(me, to, 'P', keepImage(a.get("img") instanceof byte[] b ? b : new byte[0]), cmid));
				} catch (IOException e) {
					return e.getMessage();
				}
			}
			case "3,9" -> r.put("id", send(me, to, 'L', location(a, r), cmid)); // SendLocation
			case "3,4" -> queueEvent(to, "UN", String.valueOf(me.id), ""); // SendNudge
			case "3,2" -> messages.removeAll(between(me, to)); // ClearMessageHistory
			case "1,8" -> { // GetHistoryForUser, newest first
				Table t = new Table("ParentMessageID", "UserMessageID", "Created", "DeliveryTimestamp", "Route", "Code", "Message");
				List<Message> list = between(me, to);
				for (int i = list.size() - 1; i >= 0; i--) {
					Message m = list.get(i);
					t.row("", m.id, m.from == me ? m.cmid : m.created, m.read > 0 ? m.read : "", m.from == me ? "S" : "R", "U" + m.kind, m.text);
				}
				r.put("hst", t);
			}
		}
		return null;
	}

	/** Now in ms, later than any time it gave before: another person's client stamps each message it sends anew. */
	private long now() {
		return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
	}

	/** Keeps a message, once for each sender's cmid, and sends it to its receiver as UM, UP, UL or UU. */
	private long send(Account from, Account to, char kind, String text, long cmid) {
		for (Message m : messages) if (m.from == from && m.cmid == cmid) return m.id;
		Message m = new Message(++lastMessageId, from, to, kind, text, cmid);
		messages.add(m);
		queueEvent(to, "U" + kind, String.valueOf(from.id), m.id + US + text.replace(GS, US));
		return m.id;
	}

	private List<Message> between(Account a, Account b) {
		List<Message> list = new ArrayList<>();
		for (Message m : messages) if (m.from == a && m.to == b || m.from == b && m.to == a) list.add(m);
		return list;
	}

	private void read(Message m) {
		if (m.read > 0) return;
		m.read = System.currentTimeMillis();
		queueSummary(m.from, 200, m.to.id + "-" + m.cmid + ";");
	}

	/** The app's typing (60, "target;") reaches that contact as 160; its read receipt (100, "msgID;") reaches the sender as 200. */
	private void chatSummary(Account me, int type, String ids) {
		for (String id : ids.split(";")) {
			if (type == 60)
				for (Account c : me.contacts) if (id.equals(String.valueOf(c.id))) queueSummary(c, 160, me.id + ";");
			if (type == 100)
				for (Message m : messages) if (m.to == me && id.equals(String.valueOf(m.id))) read(m);
		}
	}

	/** Keeps a picture and its thumbnail (at most 160 px wide) under a new GUID: "GUID␝size␝width␝height". */
	private String keepImage(byte[] jpeg) throws IOException {
		BufferedImage full = ImageIO.read(new ByteArrayInputStream(jpeg));
		if (full == null) throw new IOException("Not a picture");
		int w = Math.min(160, full.getWidth()), h = Math.max(1, full.getHeight() * w / full.getWidth());
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(full, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		String guid = UUID.randomUUID().toString().toUpperCase();
		images.put(guid, new byte[][] {jpeg, out.toByteArray()});
		return String.join(GS, guid, String.valueOf(jpeg.length), String.valueOf(full.getWidth()), String.valueOf(full.getHeight()));
	}

	/** SendLocation's place as a message's text, "lng␝lat␝address"; the address goes in the result too. */
	private static String location(Map<String, Object> a, Map<String, Object> r) {
		String address = address(Double.parseDouble(text(a, "lng")), Double.parseDouble(text(a, "lat")));
		r.put("location.address", address);
		return String.join(GS, text(a, "lng"), text(a, "lat"), address);
	}

	/** The stand-in has no map of streets: a place's address is its coordinates in words. */
	private static String address(double lng, double lat) {
		return String.format(Locale.ROOT, "%.4f° %s, %.4f° %s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
	}

	// ---- groups, group chats, zones and sharing ---------------------------------------

	/** A group chat ("C<n>") or a zone ("Z<n>"): its members and lines; a zone's members with its chat open, and the others' unread counts. */
	private static final class Room {
		final String id, name, about;
		final List<Account> members = new ArrayList<>();
		final Set<Account> open = new HashSet<>();
		final Map<Account, Integer> unread = new HashMap<>();
		final List<Message> lines = new ArrayList<>();

		Room(String id, String name, String about) {
			this.id = id;
			this.name = name;
			this.about = about;
		}
	}

	/** A contact group that an account keeps (List.Groups): its name and members. */
	private static final class Group {
		final int id;
		final String name;
		final List<Account> members = new ArrayList<>();

		Group(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private final Map<String, Room> rooms = new LinkedHashMap<>(); // by id
	private final Map<Account, List<Group>> groups = new HashMap<>();
	private final Map<Account, List<Room>> zoneInvites = new HashMap<>();
	private int lastRoomId; // one count for contact groups, group chats and zones: a group's id never names a group chat

	/** That person says something in a group chat or a zone. */
	public synchronized long post(String from, String room, String text) {
		return say(find(from), rooms.get(room), 'M', clean(text), now());
	}

	/** That person leaves a group chat; the others are told. */
	public synchronized void leave(String number, String room) {
		leave(find(number), rooms.get(room));
	}

	/** The account keeps a contact group of these contacts (as made on an earlier day). */
	public synchronized void group(String number, String name, String... members) {
		Group g = new Group(++lastRoomId, clean(name));
		for (String n : members) g.members.add(find(n));
		groups(find(number)).add(g);
	}

	/** The operator opens a zone with a description and its first members; returns its id. */
	public synchronized String zone(String name, String about, String... members) {
		Room z = new Room("Z" + ++lastRoomId, clean(name), clean(about));
		for (String n : members) z.members.add(find(n));
		rooms.put(z.id, z);
		return z.id;
	}

	/** Someone invites the account into a zone: ZI adds one to its count of invitations. */
	public synchronized void inviteToZone(String number, String zone) {
		zoneInvites(find(number)).add(rooms.get(zone));
		queueEvent(find(number), "ZI", "", "1");
	}

	/** The operator closes a zone: ZR to each member. */
	public synchronized void closeZone(String zone) {
		Room z = rooms.remove(zone);
		for (Account m : z.members) queueEvent(m, "ZR", z.id, "");
	}

	/** The names of the members of a group chat or zone. */
	public synchronized List<String> members(String room) {
		return rooms.get(room).members.stream().map(m -> m.name).toList();
	}

	/** The lines said in a group chat or zone, each "sender: text". */
	public synchronized List<String> lines(String room) {
		return rooms.get(room).lines.stream().map(m -> m.from.name + ": " + m.text).toList();
	}

	/** The account's contact groups, each "name: member, member". */
	public synchronized List<String> groups(String number) {
		return groups(find(number)).stream().map(g -> g.name + ": " + names(g.members)).toList();
	}

	/** The commands of groups, group chats, zones and sharing; returns what failed, or null. */
	private String groupCommand(String command, Account me, Map<String, Object> a, Map<String, Object> r) {
		Room room = rooms.get(text(a, "cid") + text(a, "zid"));
		Group group = groups(me).stream().filter(g -> String.valueOf(g.id).equals(text(a, "gid") + text(a, "ugid"))).findFirst().orElse(null);
		List<Account> users = contacts(me, column(text(a, "usrs")));
		Message shared = messages.stream().filter(m -> text(a, "mid").matches("[UCZ]" + m.id)).findFirst().orElse(null); // "<chat type><id>"
		if (command.matches("5,32|5,4|3,3") && group == null) return "No group " + text(a, "gid") + text(a, "ugid");
		if (command.matches("3,21|3,22|3,30") && (room == null || !room.members.contains(me))) return "Not in " + text(a, "cid") + text(a, "zid");
		if (command.matches("3,40|3,41") && shared == null) return "No message " + text(a, "mid");
		switch (command) {
			case "5,10" -> groups(me).add(new Group(++lastRoomId, clean(text(a, "name")).trim())); // CreateGroup
			case "5,32" -> { // UpdateGroupContacts: the ids to add and to remove
				group.members.removeIf(m -> List.of(text(a, "rids").split(";")).contains(String.valueOf(m.id)));
				for (Account c : contacts(me, List.of(text(a, "aids").split(";")))) if (!group.members.contains(c)) group.members.add(c);
			}
			case "5,4" -> groups(me).remove(group); // RemoveGroup
			case "3,3" -> { // SendGroupMessage: to each member on its own
				for (Account m : group.members) send(me, m, 'M', clean(text(a, "msg")), now());
			}
			case "3,20", "3,41" -> { // CreateChannel (from a saved group or from the users ticked), ShareChannel
				if (a.containsKey("gid")) users = group == null ? List.of() : group.members;
				if (users.isEmpty()) return "Nobody to chat with";
				room = new Room("C" + ++lastRoomId, group != null ? group.name : me.name + ", " + names(users), "");
				room.members.add(me);
				room.members.addAll(users);
				rooms.put(room.id, room);
				tell(room, "I", me.name + " started a group chat with " + names(users));
				if (shared != null) say(me, room, shared.kind, shared.text, now());
				r.put("channel.id", room.id);
				r.put("channel.name", room.name);
			}
			case "3,21" -> { // InviteChannelRecipients: those ticked who are not in it yet
				users = new ArrayList<>(users);
				users.removeAll(room.members);
				if (users.isEmpty()) return "Everyone ticked is in " + room.name + " already";
				room.members.addAll(users);
				tell(room, "I", me.name + " added " + names(users));
			}
			case "3,22" -> leave(me, room); // LeaveChannel
			case "3,30" -> room.members.remove(me); // LeaveZone
			case "3,40" -> { // ShareBroadcast: to each user on its own
				for (Account u : users) send(me, u, shared.kind, shared.text, now());
			}
		}
		if (command.startsWith("5,"))
			r.put(Map.of("5,10", "CreateGroup", "5,32", "UpdateGroupContacts", "5,4", "RemoveGroup").get(command) + ".newList", groupTable(me));
		return null;
	}

	/** The account's contact groups, as List.Groups. */
	private Table groupTable(Account acc) {
		Table t = new Table("ID", "Name", "UserIDs", "cacheguid");
		for (Group g : groups(acc)) t.row(g.id, g.name, g.members.stream().map(m -> String.valueOf(m.id)).collect(Collectors.joining(";")), "");
		return t;
	}

	/** The chat commands for a group chat or zone (the id the target names); returns what failed, or null. */
	private String roomChat(String command, Account me, Room room, Map<String, Object> a, Map<String, Object> r) {
		if (!room.members.contains(me)) return command.equals("3,11") ? null : "Not in " + room.name;
		long cmid = number(text(a, "cmid"));
		try {
			switch (command) {
				case "3,10" -> { // StartChat: a zone's recent lines again, and no unread ones
					room.open.add(me);
					room.unread.remove(me);
					queueEvent(me, "ZC", room.id, "0");
					for (Message m : room.lines.subList(Math.max(0, room.lines.size() - 20), room.lines.size())) line(me, room, m);
				}
				case "3,11" -> room.open.remove(me);
				case "3,1" -> r.put("id", say(me, room, 'M', clean(text(a, "msg")), cmid));
				case "3,6" -> r.put("id", say(me, room, 'P', keepImage(a.get("img") instanceof byte[] b ? b : new byte[0]), cmid));
				case "3,9" -> r.put("id", say(me, room, 'L', location(a, r), cmid));
			}
		} catch (IOException e) {
			return e.getMessage();
		}
		return null;
	}

	/** Keeps a line said in a group chat or zone, once for each sender's cmid, and sends it to each other member. */
	private long say(Account from, Room room, char kind, String text, long cmid) {
		for (Message m : room.lines) if (m.from == from && m.cmid == cmid) return m.id;
		Message m = new Message(++lastMessageId, from, null, kind, text, cmid);
		messages.add(m);
		room.lines.add(m);
		for (Account to : room.members) if (to != from) line(to, room, m);
		return m.id;
	}

	/**
	 * A line to a member: XM, XP, XL, XU (flag, msgID, chat name, sender name and id, [ZM: "S" when it is the
	 * member's own], [M: sender's picture], the message's fields), or for a zone whose chat the member has not open,
	 * its unread count (ZC).
	 */
	private void line(Account to, Room room, Message m) {
		boolean zone = room.id.startsWith("Z");
		if (zone && !room.open.contains(to)) {
			queueEvent(to, "ZC", room.id, String.valueOf(room.unread.merge(to, 1, Integer::sum)));
			return;
		}
		List<String> f = new ArrayList<>(List.of("M", String.valueOf(m.id), room.name, m.from.name, String.valueOf(m.from.id)));
		if (zone) f.add(m.from == to ? "S" : "");
		if (m.kind == 'M') f.add(m.from.guid);
		f.add(m.text.replace(GS, US));
		queueEvent(to, (zone ? "Z" : "X") + m.kind, room.id, String.join(US, f));
	}

	/** Tells each member of a group chat who the others are, with an info line: XS kind␟ids␟name␟text (I opens the chat, S is a leaving). */
	private void tell(Room room, String kind, String text) {
		for (Account m : room.members)
			queueEvent(m, "XS", room.id, String.join(US, kind, room.members.stream().filter(x -> x != m).map(x -> String.valueOf(x.id))
					.collect(Collectors.joining(";")), room.name, clean(text)));
	}

	private void leave(Account acc, Room room) {
		room.members.remove(acc);
		tell(room, "S", acc.name + " left");
	}

	/** The account's contacts among these ids. */
	private static List<Account> contacts(Account me, List<String> ids) {
		return me.contacts.stream().filter(c -> ids.contains(String.valueOf(c.id))).toList();
	}

	private static String names(List<Account> list) {
		return list.stream().map(x -> x.name).collect(Collectors.joining(", "));
	}

	private List<Group> groups(Account acc) {
		return groups.computeIfAbsent(acc, k -> new ArrayList<>());
	}

	private List<Room> zoneInvites(Account acc) {
		return zoneInvites.computeIfAbsent(acc, k -> new ArrayList<>());
	}

	/** The zones the account is in, as List.Zones. */
	private Table zones(Account acc) {
		Table t = new Table("ID", "Name", "Unread", "Status", "GUID");
		for (Room z : rooms.values()) if (z.id.startsWith("Z") && z.members.contains(acc)) t.row(z.id, z.name, z.unread.getOrDefault(acc, 0), z.about, "");
		return t;
	}

	/**
	 * The zone pages, plain HTML for the account whose session token the address carries: all zones (browse), its
	 * invitations, a zone's details, and joining a zone (ZA to the account), each zone with its links.
	 */
	private void zonePage(HttpExchange x) throws IOException {
		Map<String, String> q = query(x);
		String token = q.getOrDefault("token", ""), path = x.getRequestURI().getPath(), title, body = "";
		synchronized (this) {
			Account me = sessions.get(token.substring(0, Math.min(32, token.length())));
			Room z = rooms.get("Z" + q.get("id"));
			if (me == null) {
				title = "Sign in to ZiNG first";
			} else if (z == null && path.matches("/zones/(join|detail)")) {
				title = "No such zone";
			} else if (path.equals("/zones/join")) {
				title = z.members.contains(me) ? "You are in " + z.name + " already" : "You joined " + z.name;
				zoneInvites(me).remove(z);
				if (!z.members.contains(me)) {
					queueEvent(me, "ZA", z.id, String.join(US, z.name, "", z.about));
					z.members.add(me);
				}
			} else {
				title = path.equals("/zones/detail") ? z.name : path.equals("/zones/invites") ? "Your invitations" : "Zones";
				List<Room> list = path.equals("/zones/detail") ? List.of(z) : path.equals("/zones/invites") ? zoneInvites(me)
						: rooms.values().stream().filter(r -> r.id.startsWith("Z")).toList();
				for (Room r : list) {
					String link = "?token=" + token + "&id=" + r.id.substring(1);
					body += "<li><a href=\"/zones/detail" + link + "\">" + r.name + "</a>: " + r.about + ", " + r.members.size() + " members. "
							+ (r.members.contains(me) ? "You are in it." : "<a href=\"/zones/join" + link + "\">Join</a>") + "</li>";
				}
				body = list.isEmpty() ? "<p>None</p>" : "<ul>" + body + "</ul>";
			}
		}
		page(x, title, body);
	}

	// ---- background: the push poll over HTTPS, push registration ---------------------

	private static final char[] PASS = "stand-in".toCharArray();
	private static KeyStore pushKeys; // the push host's key and certificate, made once by the JDK's keytool
	private final Map<Account, String> pushIds = new HashMap<>(); // push registration ids, from 1,13
	private final Map<Account, Integer> polls = new HashMap<>(); // the push polls answered, by account
	private HttpsServer push;

	/** Serves the push poll over HTTPS with a certificate for the push host's name, pushserver.example. */
	private void startPush(InetAddress loopback) throws IOException {
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(pushKeys(), PASS);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			push = HttpsServer.create(new InetSocketAddress(loopback, push == null ? 0 : push.getAddress().getPort()), 0);
			push.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
		push.createContext("/mw/push/poll.aspx", this::pushPoll);
		push.setExecutor(httpPool);
		push.start();
	}

	private static synchronized KeyStore pushKeys() throws IOException, GeneralSecurityException, InterruptedException {
		if (pushKeys == null) {
			File file = new File(System.getProperty("java.io.tmpdir"), "push-" + UUID.randomUUID() + ".p12");
			new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "push",
					"-keyalg", "RSA", "-dname", "CN=pushserver.example", "-ext", "SAN=dns:pushserver.example", "-keystore", file.getPath(),
					"-storepass", new String(PASS)).inheritIO().start().waitFor();
			pushKeys = KeyStore.getInstance(file, PASS);
			file.delete();
		}
		return pushKeys;
	}

	/** The push host's certificate, which a phone must trust for the poll. */
	public Certificate certificate() throws IOException, GeneralSecurityException, InterruptedException {
		return pushKeys().getCertificate("push");
	}

	/** GET /mw/push/poll.aspx?n=number&p=PIN (as they are, not encoded): the rows of pushPayload, or 403. */
	private void pushPoll(HttpExchange x) throws IOException {
		Map<String, String> q = query(x);
		byte[] body = null;
		synchronized (this) {
			Account acc = accounts.get(key(q.getOrDefault("n", "")));
			if (acc != null && acc.pinMatches(q.getOrDefault("p", ""))) {
				polls.merge(acc, 1, Integer::sum);
				body = pushPayload(acc).getBytes(UTF_8);
			}
		}
		x.sendResponseHeaders(body == null ? 403 : 200, body == null || body.length == 0 ? -1 : body.length);
		if (body != null) x.getResponseBody().write(body);
		x.close();
	}

	/** What a push to the account carries: a row (sender's id, time in s, "name: text") for each message it has not acknowledged. */
	public synchronized String pushPayload(String number) {
		return pushPayload(find(number));
	}

	private String pushPayload(Account acc) {
		List<String> rows = new ArrayList<>();
		for (byte[] d : acc.events.values()) {
			Event e = Event.of(d);
			for (Account c : acc.contacts)
				if (e.code().equals("UM") && e.target().equals(String.valueOf(c.id)))
					rows.add(String.join(US, e.target(), String.valueOf(e.time()), c.name + ": " + e.value().substring(e.value().indexOf(US) + 1)));
		}
		return String.join(RS, rows);
	}

	/** The push registration id that the account's app gave (1,13), or null. */
	public synchronized String pushId(String number) {
		return pushIds.get(find(number));
	}

	/** How many push polls of the account were answered. */
	public synchronized int polls(String number) {
		return polls.getOrDefault(find(number), 0);
	}

	/** The account's socket connection, or null. */
	public Socket socket(String number) {
		Account a = find(number);
		return sockets.stream().filter(l -> l.account == a).map(l -> l.socket).findFirst().orElse(null);
	}

	// ---- state and helpers ---------------------------------------------------------------------

	private static final class Account {
		final int id;
		final String number;
		String pin; // raw digits
		final String[] country;
		String name = "", status = "", guid = ""; // guid: the profile picture's
		long lastSeen;
		final List<Account> contacts = new ArrayList<>();
		final Map<String, byte[]> events = new LinkedHashMap<>(); // EVENT datagrams by event id, until acknowledged
		final List<byte[]> summaries = new ArrayList<>();         // SUMMARYEVENT datagrams not yet delivered

		Account(int id, String number, String pin, String[] country) {
			this.id = id;
			this.number = number;
			this.pin = pin;
			this.country = country;
		}

		String presence() {
			return System.currentTimeMillis() - lastSeen < 120_000 ? "A" : "O";
		}

		/** The client sends the PIN as lower-case MD5 hex, or as raw digits. */
		boolean pinMatches(String p) {
			try {
				return p.equals(pin) || p.equalsIgnoreCase(
						HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(pin.getBytes(UTF_8))));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** One HTTP exchange (replies collected for the response) or one socket connection (replies sent at once). */
	private static final class Link {
		final Socket socket;
		final List<byte[]> replies = new ArrayList<>();
		byte[] key, iv;
		Account account;

		Link(Socket socket) {
			this.socket = socket;
		}

		synchronized void setKey(byte[] key, byte[] iv) {
			this.key = key;
			this.iv = iv;
		}

		synchronized void send(byte[] datagram) {
			if (socket == null) {
				replies.add(datagram);
				return;
			}
			if (key == null) return;
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame(aes(Cipher.ENCRYPT_MODE, key, iv, datagram)));
				out.flush();
			} catch (IOException | GeneralSecurityException e) {
				close(socket);
			}
		}
	}

	/** DataMap text: a header row of columns, then data rows. */
	private static final class Table {
		private final StringBuilder text;

		Table(String... columns) {
			text = new StringBuilder(String.join(US, columns));
		}

		Table row(Object... values) {
			text.append(RS);
			for (int i = 0; i < values.length; i++) text.append(i > 0 ? US : "").append(clean(String.valueOf(values[i])));
			return this;
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	/** Big-endian writer. */
	private static final class Out extends ByteArrayOutputStream {
		Out u8(int v) {
			write(v);
			return this;
		}

		Out n(int bytes, long v) {
			for (int i = bytes - 1; i >= 0; i--) write((int) (v >>> (8 * i)));
			return this;
		}

		Out bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Out str8(String s) {
			byte[] b = s.getBytes(UTF_8);
			return u8(b.length).bytes(b);
		}
	}

	/** Frame: 0xFF, u24 length, payload, 0xFF; null at the end of the stream or on broken framing. */
	private static byte[] readFrame(InputStream in) throws IOException {
		if (in.read() != 0xFF) return null;
		byte[] n = in.readNBytes(3);
		if (n.length < 3) return null;
		byte[] p = in.readNBytes((n[0] & 0xFF) << 16 | (n[1] & 0xFF) << 8 | (n[2] & 0xFF));
		return in.read() == 0xFF ? p : null;
	}

	private static byte[] frame(byte[] payload) {
		return new Out().u8(0xFF).n(3, payload.length).bytes(payload).u8(0xFF).toByteArray();
	}

	/** AES-128-CBC with PKCS#7 padding, a fresh cipher per datagram. */
	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static byte[] bytes(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private static byte[] gunzip(byte[] b) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
			return in.readAllBytes();
		}
	}

	private static String text(Map<String, Object> a, String name) {
		Object v = a.get(name);
		return v instanceof String s ? s : "";
	}

	/** DataMap values may not hold the separators. */
	private static String clean(String s) {
		return s.replace(RS, " ").replace(US, " ");
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
