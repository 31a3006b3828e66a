// Stand-in for the app's chat server (the service its native client libgloox talks to), written from
// the app's client code: the natives of NDK/Jni.java as the app calls them and the IEventHandler
// callbacks as service/MessagesReceiveService implements them. Wire protocol: stubs/PROTOCOL.md.
// Plain JDK 17, state in memory.
//
// Start by hand (from /work/main):
//   javac -d /tmp/chatserver stubs/server/*.java
//   java -cp /tmp/chatserver [-Dgloox.port=15222] [-Dgloox.http.port=18080] [-Dgloox.data=DIR] \
//        [-Dgloox.update=1,2.1.0,http://chatservice.example:18080/app.apk] [-Dgloox.users=13800000000,...] \
//        ChatServer [port]
// gloox.data (default <tmp>/chatservice) holds what an admin puts there: update.txt (the update notice
// "<enforce>,<version>,<url>", read on each use unless gloox.update is set), download/ (files served
// over HTTP by name) and stock.html (the stock-market page). gloox.users lists accounts that exist
// from the start, as "phone" (an old user without a password) or "phone:password".
// Auth codes and new passwords, which the real service sends by SMS, are printed on stdout.
import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the app's native client over TCP. Each connection runs on its own daemon thread and reads
 * tab-separated lines. For each line starting with REQ, it calls request() while holding the
 * server's monitor, then answers with a RET line that carries the same request id and the encoded
 * result, or 1 when a handler throws a RuntimeException. Handlers reply mostly by pushing event
 * lines through Conn.evt, to the caller or to other online connections. Accounts, blobs keyed by
 * hash, rooms and the phone-to-connection map are plain collections shared by all connections and
 * by later() callbacks, which use them under that same monitor. Until login() succeeds, requests
 * past the first switch return 12, or an empty string for three of them. A separate HTTP server
 * serves the update notice, the stock page and downloads, where a "bytes=N-" range gives a partial
 * reply.
 */
public class ChatServer {
	static final String NAME = "chatservice.example";
	static final String ROOMS = "@conference." + NAME;

	static class Account {
		String phone, pw, code;
		boolean reset; // the password was reset: an auth code activates (logs in)
		long regTime, lastLogin;
		String nickname, email, avatarHash, sex, age, signature, city, province, secrecy;
		final List<String> photos = new ArrayList<>();
		final Set<String> buddies = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(),
				requests = new LinkedHashSet<>(), // phones asking to become buddies
				unsent = new LinkedHashSet<>(); // those requests not yet delivered
		final List<String[]> offlineMsgs = new ArrayList<>(); // from jid, text, UTC stamp
		final List<Object[]> offlineFiles = new ArrayList<>(); // from phone, hash, UTC stamp
	}

	static class Blob {
		byte[] data, thumb;
		int type;
		String ext;
	}

	static class Room {
		String jid, subject, owner;
		boolean city;
		final Set<String> members = new LinkedHashSet<>(), present = new HashSet<>();
		final List<Object[]> history = new ArrayList<>(); // user, text, hash, type, time
	}

	class Conn {
		final Socket s;
		final Writer w;
		String phone, model = "", ver = "", peer; // peer: the other side of a call
		int type;
		boolean inCall;
		Conn(Socket s) throws IOException {
			this.s = s;
			w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
		}
		synchronized void line(String l) {
			try {
				w.write(l);
				w.write('\n');
				w.flush();
			} catch (IOException e) {
				// the reader side notices the closed socket
			}
		}
		void evt(String method, Object... args) { line(Wire.event(method, args)); }
	}

	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Conn> online = new HashMap<>();
	final Map<String, Blob> files = new HashMap<>();
	final Map<String, Room> rooms = new LinkedHashMap<>();
	final File data;
	final Random rnd = new Random();

	ChatServer(File data) {
		this.data = data;
		for (String u : System.getProperty("gloox.users", "").split(",")) {
			if (u.trim().isEmpty()) continue;
			String[] pp = u.trim().split(":", 2);
			account(pp[0], pp.length > 1 ? pp[1] : null);
		}
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gloox.port", 15222);
		int httpPort = Integer.getInteger("gloox.http.port", 18080);
		File data = new File(System.getProperty("gloox.data", System.getProperty("java.io.tmpdir") + "/chatservice"));
		ChatServer cs = new ChatServer(data);
		cs.http(httpPort);
		try (ServerSocket ss = new ServerSocket(port)) {
			System.out.println("ChatServer " + NAME + " on " + port + ", http " + httpPort + ", data " + data);
			while (true) {
				Socket s = ss.accept();
				Thread t = new Thread(() -> cs.serve(s), "conn-" + s.getPort());
				t.setDaemon(true);
				t.start();
			}
		}
	}

	void serve(Socket s) {
		Conn c = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			c = new Conn(s);
			String l;
			while ((l = r.readLine()) != null) {
				String[] f = l.split("\t", -1);
				if (!"REQ".equals(f[0]) || f.length < 3) continue;
				Object ret;
				try {
					synchronized (this) {
						ret = request(c, f[2], Wire.parse(f, 3));
					}
				} catch (RuntimeException e) {
					System.out.println("error in " + f[2] + ": " + e);
					ret = 1;
				}
				StringBuilder b = new StringBuilder("RET\t").append(f[1]);
				Wire.enc(b, ret);
				c.line(b.toString());
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			if (c != null) synchronized (this) {
				logout(c);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- helpers
	static String str(Object o) { return o == null ? "" : o.toString(); }
	static int num(Object o) { return o instanceof Integer ? (Integer) o : 0; }
	static boolean flag(Object o) { return Boolean.TRUE.equals(o); }
	static String jid(String phone) { return phone + "@" + NAME; }
	static String bare(String jid) {
		String j = str(jid);
		return j.indexOf('/') >= 0 ? j.substring(0, j.indexOf('/')) : j;
	}
	static String phoneOf(String jid) {
		String j = bare(jid);
		return j.indexOf('@') >= 0 ? j.substring(0, j.indexOf('@')) : j;
	}
	static String nick(Account a) { return a.nickname == null || a.nickname.isEmpty() ? a.phone : a.nickname; }
	static String utcNow() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}
	static SimpleDateFormat local() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); }
	static String md5(byte[] d) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(d)) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	/** The file bytes a sending native appends after its arguments. */
	static List<byte[]> appended(List<Object> a, int nargs) {
		List<byte[]> l = new ArrayList<>();
		for (int i = nargs; i < a.size(); i++) if (a.get(i) instanceof byte[]) l.add((byte[]) a.get(i));
		return l;
	}
	static byte[] thumbnail(byte[] d) {
		try {
			BufferedImage im = ImageIO.read(new ByteArrayInputStream(d));
			if (im == null) return d;
			double k = 160.0 / Math.max(im.getWidth(), im.getHeight());
			if (k >= 1) return d;
			int w = Math.max(1, (int) (im.getWidth() * k)), h = Math.max(1, (int) (im.getHeight() * k));
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			t.createGraphics().drawImage(im, 0, 0, w, h, null);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(t, "jpg", o);
			return o.toByteArray();
		} catch (Exception e) {
			return d;
		}
	}

	Account account(String phone, String pw) {
		Account a = new Account();
		a.phone = phone;
		a.pw = pw;
		a.regTime = System.currentTimeMillis();
		accounts.put(phone, a);
		return a;
	}

	Blob store(String hash, byte[] d, int type, String path) {
		Blob b = files.computeIfAbsent(hash, k -> new Blob());
		b.data = d;
		b.type = type;
		String n = new File(str(path)).getName();
		b.ext = n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.')) : "";
		if (type == 1 || type == 3) b.thumb = thumbnail(d);
		return b;
	}

	/** RecvFileInfo for a file; combine = the thumbnail of an image, else the file itself. */
	Wire.Obj recvInfo(String from, String hash, boolean combine, String room) {
		Blob b = files.get(hash);
		boolean thumb = combine && b.type == 1;
		Wire.Obj o = new Wire.Obj(Wire.DOMAIN + "RecvFileInfo").put("jidFrom", from).put("fileHash", hash)
				.put("type", b.type)
				.put("localPath", new Wire.FileTok('W', hash + (thumb ? "_s.jpg" : b.ext), thumb ? b.thumb : b.data))
				.put("orgiImgFileSize", thumb ? b.data.length : 0);
		// a voice note's rate and length, from the header encode wrote: "SPXV", u32 rate, u16, u16, u32 samples
		java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b.data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		if (b.type == 2) o.put("duration", Math.max(1, h.getInt(12) / h.getInt(4))).put("degree", Arrays.asList(8000, 16000, 32000, 48000).indexOf(h.getInt(4)) + 1);
		if (room != null) o.put("roomName", room);
		return o;
	}

	Wire.Obj userInfo(Account a) {
		Blob av = a.avatarHash == null ? null : files.get(a.avatarHash);
		List<Wire.Obj> ph = new ArrayList<>();
		for (String h : a.photos)
			ph.add(new Wire.Obj(Wire.DOMAIN + "PhotoInfo").put("hash", h).put("size", String.valueOf(files.get(h).data.length)));
		return new Wire.Obj(Wire.DOMAIN + "UserInfo").put("jid", jid(a.phone)).put("nickname", str(a.nickname))
				.put("email", str(a.email)).put("sex", str(a.sex)).put("age", str(a.age)).put("signature", str(a.signature))
				.put("city", str(a.city)).put("province", str(a.province)).put("secrecy", str(a.secrecy))
				.put("avatarHash", av == null ? "" : a.avatarHash)
				.put("avatar", av == null ? "" : new Wire.FileTok('U', a.avatarHash + "_s.jpg", av.thumb))
				.put("photoCount", String.valueOf(a.photos.size()))
				.put("photos", new Wire.Arr(Wire.DOMAIN + "PhotoInfo", ph));
	}

	static int years(String birthday) {
		try {
			Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
			b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
			int y = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
			return now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? y - 1 : y;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The update notice {enforce, version, url}, or null when none is set. */
	String[] update() {
		String u = System.getProperty("gloox.update");
		try {
			File f = new File(data, "update.txt");
			if (u == null && f.isFile()) u = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return null;
		}
		String[] p = u == null ? null : u.split(",");
		return p == null || p.length < 3 ? null : new String[] { p[0].trim(), p[1].trim(), p[2].trim() };
	}

	static boolean newer(String v, String than) {
		String[] a = v.split("\\."), b = str(than).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}
	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	void notice(Conn c) {
		String[] u = update();
		if (u != null) c.evt("handleNewVersion", u[1], "1".equals(u[0]), u[2]);
	}

	// ---- sessions
	void presence(Conn c, boolean on) {
		Account me = accounts.get(c.phone);
		for (String b : me.buddies) {
			Conn bc = online.get(b);
			if (bc == null) continue;
			bc.evt("handleRosterPresence", jid(c.phone), on ? 0 : 5, c.type, c.model, c.ver);
			if (on) c.evt("handleRosterPresence", jid(b), 0, bc.type, bc.model, bc.ver);
		}
	}

	void logout(Conn c) {
		if (c.phone == null) return;
		if (c.peer != null) hangup(c, c.peer);
		if (online.get(c.phone) == c) {
			online.remove(c.phone);
			presence(c, false);
		}
		for (Room r : rooms.values()) r.present.remove(c.phone);
		System.out.println(c.phone + " logged out");
		c.phone = null;
	}

	void hangup(Conn c, String p) {
		Conn pc = online.get(p);
		if (pc != null && (p.equals(c.peer) || c.phone.equals(pc.peer))) {
			if (c.phone.equals(pc.peer)) {
				pc.peer = null;
				pc.inCall = false;
			}
			pc.evt("handleHangup", jid(c.phone));
		}
		if (p.equals(c.peer)) {
			c.peer = null;
			c.inCall = false;
		}
	}

	/** Marks a file of from's as received by me: off my queue, and the sender sees state 5. */
	void received(String me, String from, String hash) {
		Account a = accounts.get(me);
		boolean had = a.offlineFiles.removeIf(o -> o[0].equals(from) && o[1].equals(hash));
		Conn fc = online.get(from);
		if (had && fc != null) fc.evt("handleMessageStatus", jid(me), 5, hash);
	}

	// ---- rooms
	List<Conn> others(Room r, String me) {
		List<Conn> l = new ArrayList<>();
		for (String m : r.members) if (!m.equals(me) && online.containsKey(m)) l.add(online.get(m));
		return l;
	}

	Room room(String jid) {
		return rooms.computeIfAbsent(bare(jid), k -> {
			Room r = new Room();
			r.jid = k;
			return r;
		});
	}

	void join(Conn c, Room r) {
		r.members.add(c.phone);
		c.evt("handleMUCParticipantPresence", r.jid, c.phone, 0);
		c.evt("handleServerTime", local().format(new Date()));
		c.evt("handleMUCRoomInfo", r.jid, new Wire.Obj(Wire.DOMAIN + "RoomInfo")
				.put("subject", str(r.subject)).put("members", r.members.size()));
		if (r.present.add(c.phone))
			for (Conn o : others(r, c.phone)) o.evt("handleMUCParticipantPresence", r.jid, c.phone, 0);
	}

	void roomFileOrText(Room r, String me, String text, String hash, int type) {
		r.history.add(new Object[] { me, text, hash, type, System.currentTimeMillis() });
		for (Conn o : others(r, me)) {
			if (hash == null) o.evt("handleMUCMessage", r.jid, me, text, "", false, false);
			else {
				o.evt("handleMUCFileNotify", r.jid, me, hash, type, "", false, false);
				o.evt("handleMUCFile", recvInfo(me, hash, true, r.jid));
			}
		}
	}

	// ---- requests
	Object request(Conn c, String name, List<Object> a) {
		if (!"sendVoice".equals(name)) System.out.println((c.phone == null ? "-" : c.phone) + " " + name);
		switch (name) {
		case "reg": { // (phone, pw, serverIP)
			String p = str(a.get(0)), pw = str(a.get(1));
			if (accounts.containsKey(p)) c.evt("handleAlreadyRegistered");
			else if (!p.matches("\\d+") || pw.isEmpty()) c.evt("handleRegisterFailed");
			else {
				account(p, pw);
				c.evt("handleRegisterSuccessed");
			}
			return 0;
		}
		case "getAuthCode": { // (phone, imei, serverIP, isForget, version)
			Account ac = accounts.get(str(a.get(0)));
			if (ac == null) {
				c.evt("handleAuthCode", "", false, false);
				return 0;
			}
			ac.code = String.format("%06d", rnd.nextInt(1000000));
			System.out.println("auth code for " + ac.phone + ": " + ac.code);
			// an old user (no password) is asked to set one; a reset one gets the code to activate
			// (log in) with; one with a password cannot set it again
			if (ac.pw == null) c.evt("handleResetPassword", false);
			else c.evt("handleAuthCode", ac.code, !ac.reset, false);
			return 0;
		}
		case "forgotPassword": { // (phone, imei, server name, version)
			Account ac = accounts.get(str(a.get(0)));
			if (ac == null) {
				c.evt("handleInvalidUser");
				return 0;
			}
			if (ac.pw == null) {
				c.evt("handleResetPassword", true);
				return 0;
			}
			ac.reset = true;
			ac.pw = String.format("%06d", rnd.nextInt(1000000));
			System.out.println("new password for " + ac.phone + ": " + ac.pw);
			c.evt("handlePassword", "");
			return 0;
		}
		case "setPassword": { // (phone, new pw, server pw, serverIP)
			Account ac = accounts.get(str(a.get(0)));
			String pw = str(a.get(1)), old = str(a.get(2));
			if (ac == null || pw.isEmpty()) c.evt("handleSetPasswordFailed");
			else if (ac.pw == null || old.equals(ac.pw) || old.equals(ac.code)) {
				ac.pw = pw;
				ac.reset = false;
				ac.code = null;
				c.evt("handleSetPasswordSuccessed");
			} else c.evt("handlePasswordSetted");
			return 0;
		}
		case "login": // ("phone@ip", pw, type, model, version, getRoster)
			return login(c, a);
		}
		if (c.phone == null) return "createMUCRoom".equals(name) || "storePhoto".equals(name)
				|| "joinMUCRoomByCity".equals(name) ? "" : 12;
		String me = c.phone;
		Account my = accounts.get(me);
		switch (name) {
		case "logout":
			logout(c);
			return 0;
		case "keepAlive":
			if (flag(a.get(0))) notice(c);
			return 0;
		case "changePassword": { // (new, old)
			String pw = str(a.get(0));
			if (!str(a.get(1)).equals(my.pw)) return 3;
			if (pw.isEmpty()) c.evt("handleSetPasswordFailed");
			else {
				my.pw = pw;
				my.code = null;
				c.evt("handleSetPasswordSuccessed");
			}
			return 0;
		}
		case "queryServers":
			c.evt("handleServers", (Object) new String[] { NAME });
			return 0;
		case "sendMessage": { // (to, text)
			String to = bare(str(a.get(0))), text = str(a.get(1));
			Account t = accounts.get(phoneOf(to));
			if (t == null) {
				c.evt("handleSendMessageFailed", to, text);
				return 0;
			}
			if (!t.blocked.contains(me)) {
				Conn tc = online.get(t.phone);
				if (tc != null) tc.evt("handleMessage", jid(me), text, "");
				else t.offlineMsgs.add(new String[] { jid(me), text, utcNow() });
			}
			c.evt("handleSendMessageSucceeded", to, text);
			return 0;
		}
		case "getOfflineMessage":
			for (String[] m : my.offlineMsgs) c.evt("handleMessage", m[0], m[1], m[2]);
			my.offlineMsgs.clear();
			return 0;
		case "sendMessageState": { // (to, state, id)
			Conn tc = online.get(phoneOf(str(a.get(0))));
			if (tc != null && !accounts.get(tc.phone).blocked.contains(me))
				tc.evt("handleMessageStatus", jid(me), num(a.get(1)), str(a.get(2)));
			return 0;
		}
		case "vibrate": {
			String to = str(a.get(0));
			Conn tc = to.endsWith(ROOMS) ? null : online.get(phoneOf(to));
			if (tc != null && !accounts.get(tc.phone).blocked.contains(me)) tc.evt("handleVibrate", jid(me));
			return 0;
		}
		case "sendFile": { // (to, path, type, hash) + bytes
			String to = bare(str(a.get(0))), path = str(a.get(1));
			int type = num(a.get(2));
			List<byte[]> d = appended(a, 4);
			Account t = accounts.get(phoneOf(to));
			String hash = str(a.get(3)).isEmpty() && !d.isEmpty() ? md5(d.get(0)) : str(a.get(3));
			if (t == null || d.isEmpty()) {
				c.evt("handleSendFileFailed", path, hash, to);
				return 0;
			}
			store(hash, d.get(0), type, path);
			c.evt("handleSendFileProgress", path, hash, to, d.get(0).length, d.get(0).length);
			if (t.blocked.contains(me)) return 0;
			t.offlineFiles.add(new Object[] { me, hash, utcNow() });
			Conn tc = online.get(t.phone);
			if (tc != null) {
				tc.evt("handleFileNotify", jid(me), hash, type);
				tc.evt("handleFile", recvInfo(jid(me), hash, true, null));
				received(t.phone, me, hash);
			}
			return 0;
		}
		case "queryOfflineFile": {
			List<Wire.Obj> l = new ArrayList<>();
			for (Object[] o : my.offlineFiles) {
				Blob b = files.get((String) o[1]);
				l.add(new Wire.Obj(Wire.DOMAIN + "OfflineFileInfo").put("jidFrom", jid((String) o[0]))
						.put("fileHash", o[1]).put("fileType", b.type).put("fileSize", b.data.length).put("sendTime", o[2]));
			}
			c.evt("handleFileInfo", new Wire.Arr(Wire.DOMAIN + "OfflineFileInfo", l));
			return 0;
		}
		case "getOfflineFile": { // (OfflineFileInfo, combine)
			Wire.Obj o = (Wire.Obj) a.get(0);
			String from = str(o.get("jidFrom")), hash = str(o.get("fileHash"));
			Blob b = files.get(hash);
			if (b == null) {
				c.evt("handleRecvFileFailed", hash, from);
				return 0;
			}
			boolean combine = flag(a.get(1));
			if (!combine) c.evt("handleRecvFileProgress", hash, from, b.data.length, b.data.length);
			c.evt("handleFile", recvInfo(jid(phoneOf(from)), hash, combine, null));
			received(me, phoneOf(from), hash);
			return 0;
		}
		case "setFileDownloaded": // (jidFrom, hash)
			received(me, phoneOf(str(a.get(0))), str(a.get(1)));
			return 0;
		case "storePhoto": { // (big path, thumb path) + bytes of each
			List<byte[]> d = appended(a, 2);
			if (d.isEmpty()) {
				c.evt("handleSendPhotoFailed", str(a.get(1)), "", 1);
				return "";
			}
			String hash = md5(d.get(0));
			Blob b = store(hash, d.get(0), 3, str(a.get(0)));
			if (d.size() > 1) b.thumb = d.get(1);
			if (!my.photos.contains(hash)) my.photos.add(hash);
			c.evt("handleSendPhotoProgress", str(a.get(1)), d.get(0).length, d.get(0).length);
			return hash;
		}
		case "setAvatar": { // (path) + bytes
			List<byte[]> d = appended(a, 1);
			if (d.isEmpty()) return 1;
			String hash = md5(d.get(0));
			store(hash, d.get(0), 3, str(a.get(0)));
			if (!my.photos.contains(hash)) my.photos.add(hash);
			my.avatarHash = hash;
			c.evt("handlerUserinfo", userInfo(my));
			return 0;
		}
		case "getPhoto": { // (jid, hash, size, thumb)
			String who = str(a.get(0)), hash = str(a.get(1));
			boolean thumb = flag(a.get(3));
			Blob b = files.get(hash);
			if (b == null) {
				c.evt("handleRecvPhotoFailed", hash, who, 1);
				return 0;
			}
			byte[] d = thumb ? b.thumb : b.data;
			c.evt("handleRecvPhotoProgress", hash, who, d.length, d.length);
			c.evt("handlePhoto", who, hash, new Wire.FileTok('U', hash + (thumb ? "_s.jpg" : "_b" + b.ext), d), thumb);
			return 0;
		}
		case "deletePhoto": {
			String hash = str(a.get(0));
			boolean had = my.photos.remove(hash);
			if (hash.equals(my.avatarHash)) my.avatarHash = null;
			c.evt("handleDeletePhoto", hash, had ? 0 : 1);
			return 0;
		}
		case "getUserinfo": { // ("" = self)
			String p = phoneOf(str(a.get(0)));
			Account t = p.isEmpty() ? my : accounts.get(p);
			if (t != null) c.evt("handlerUserinfo", userInfo(t));
			return 0;
		}
		case "setUserinfo": {
			Wire.Obj u = (Wire.Obj) a.get(0);
			for (String k : new String[] { "nickname", "email", "sex", "age", "signature", "city", "province", "secrecy", "avatarHash" }) {
				Object v = u.get(k);
				if (v == null || "avatarHash".equals(k) && !files.containsKey(v)) continue;
				try {
					Account.class.getDeclaredField(k).set(my, v);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			for (String b : my.buddies) if (online.containsKey(b)) online.get(b).evt("handlerUserinfo", userInfo(my));
			return 0;
		}
		case "queryUser": {
			String p = str(a.get(0));
			c.evt("handleQueryUserResult", p, accounts.containsKey(phoneOf(p)));
			return 0;
		}
		case "queryOnlineUser": // (start, size, QueryUserCondition)
			return queryOnline(c, num(a.get(0)), num(a.get(1)), (Wire.Obj) a.get(2));
		case "addBuddy": { // (jid, name, flag)
			String p = phoneOf(str(a.get(0)));
			Account t = accounts.get(p);
			if (t == null || p.equals(me)) {
				c.evt("handleAddBuddyTimeout", str(a.get(0)));
				return 0;
			}
			Conn tc = online.get(p);
			if (my.requests.remove(p) || my.buddies.contains(p)) { // accepting, or already buddies
				my.buddies.add(p);
				t.buddies.add(me);
				t.requests.remove(me);
				c.evt("handleAddBuddy", jid(p), nick(t));
				if (tc != null) {
					tc.evt("handleAddBuddy", jid(me), nick(my));
					presence(c, true);
				}
			} else if (!t.blocked.contains(me) && t.requests.add(me)) {
				String msg = str(a.get(1));
				if (tc == null) t.unsent.add(me); // delivered at the next login
				else tc.evt("handleAddRequest", jid(me), nick(my), msg.isEmpty() ? "请求加你为好友" : msg);
			}
			return 0;
		}
		case "removeBuddy": {
			String p = phoneOf(str(a.get(0)));
			my.buddies.remove(p);
			my.requests.remove(p);
			Account t = accounts.get(p);
			if (t != null) t.buddies.remove(me);
			c.evt("handleRemoveBuddy", jid(p));
			return 0;
		}
		case "queryBlacklist": {
			List<String> l = new ArrayList<>();
			for (String b : my.blocked) l.add(jid(b));
			c.evt("handleBlacklist", l.toArray(new String[0]), 0);
			return 0;
		}
		case "addToBlacklist":
			for (String u : (String[]) a.get(0)) my.blocked.add(phoneOf(u));
			return 0;
		case "removeFromBlacklist":
			my.blocked.remove(phoneOf(str(a.get(0))));
			return 0;
		case "createMUCRoom": {
			Room r = room(String.format("rm%08x", rnd.nextInt()) + ROOMS);
			r.owner = me;
			r.members.add(me);
			c.evt("handleMUCRoomCreation", r.jid);
			return r.jid;
		}
		case "joinMUCRoom":
			if (bare(str(a.get(0))).isEmpty()) return 1;
			join(c, room(str(a.get(0))));
			return 0;
		case "joinMUCRoomByCity": { // (province, city)
			String key = str(a.get(0)) + "/" + str(a.get(1));
			Room r = room("rm" + md5(key.getBytes(StandardCharsets.UTF_8)).substring(0, 8) + ROOMS);
			r.city = true;
			r.subject = str(a.get(0)) + str(a.get(1));
			join(c, r);
			return r.jid;
		}
		case "leaveMUCRoom": {
			Room r = rooms.get(bare(str(a.get(0))));
			if (r != null && r.members.remove(me)) {
				r.present.remove(me);
				for (Conn o : others(r, me)) o.evt("handleMUCParticipantPresence", r.jid, me, 9);
			}
			return 0;
		}
		case "inviteToMUCRoom": { // (room, user jid)
			Room r = rooms.get(bare(str(a.get(0))));
			String p = phoneOf(str(a.get(1)));
			if (r == null || !accounts.containsKey(p)) return 1;
			if (r.members.add(p) && online.containsKey(p) && !p.equals(me))
				online.get(p).evt("handleMUCInvitation", r.jid, jid(me));
			return 0;
		}
		case "queryMUCRooms": {
			List<String> l = new ArrayList<>();
			List<Boolean> own = new ArrayList<>();
			for (Room r : rooms.values())
				if (!r.city && r.members.contains(me)) {
					l.add(r.jid);
					own.add(me.equals(r.owner));
				}
			boolean[] o = new boolean[own.size()];
			for (int i = 0; i < o.length; i++) o[i] = own.get(i);
			c.evt("handleMUCRooms", l.toArray(new String[0]), o);
			return 0;
		}
		case "queryMUCRoomMembers": {
			Room r = rooms.get(bare(str(a.get(0))));
			c.evt("handleMUCRoomMembers", bare(str(a.get(0))), r == null ? new String[0] : r.members.toArray(new String[0]));
			return 0;
		}
		case "setMUCRoomSubject": {
			Room r = rooms.get(bare(str(a.get(0))));
			if (r == null) return 1;
			r.subject = str(a.get(1));
			for (Conn o : others(r, me)) o.evt("handleMUCSubject", r.jid, r.subject);
			return 0;
		}
		case "sendMUCRoomMessage": {
			Room r = rooms.get(bare(str(a.get(0))));
			if (r == null) return 1;
			r.members.add(me);
			roomFileOrText(r, me, str(a.get(1)), null, 0);
			return 0;
		}
		case "sendMUCRoomFile": { // (room, path, type, hash) + bytes
			Room r = rooms.get(bare(str(a.get(0))));
			List<byte[]> d = appended(a, 4);
			String path = str(a.get(1));
			if (r == null || d.isEmpty()) {
				c.evt("handleSendMUCFileFailed", path, str(a.get(0)));
				return 0;
			}
			String hash = str(a.get(3)).isEmpty() ? md5(d.get(0)) : str(a.get(3));
			store(hash, d.get(0), num(a.get(2)), path);
			c.evt("handleSendMUCFileProgress", path, r.jid, d.get(0).length, d.get(0).length);
			r.members.add(me);
			roomFileOrText(r, me, "", hash, num(a.get(2)));
			return 0;
		}
		case "getMUCRoomHistoryMessage": // (room, server time, messages already had, page size)
			return history(c, rooms.get(bare(str(a.get(0)))), str(a.get(1)), num(a.get(2)), num(a.get(3)));
		case "sendAudioRequest": { // (jid/wl, srate, channels, ip)
			String p = phoneOf(str(a.get(0)));
			Conn tc = online.get(p);
			// the answer takes a round trip through the network, as the caller's call screen comes up
			if (!accounts.containsKey(p)) later(500, () -> c.evt("handleIllegalUser", jid(p)));
			else if (tc == null || accounts.get(p).blocked.contains(me)) later(500, () -> c.evt("handleUserOffline", jid(p)));
			else {
				c.peer = p;
				c.inCall = false;
				tc.evt("handleAudioRequest", jid(me), num(a.get(1)), num(a.get(2)));
			}
			return 0;
		}
		case "acceptAudioRequest": { // (caller/wl, srate, channels, ip)
			String p = phoneOf(str(a.get(0)));
			Conn pc = online.get(p);
			if (pc == null || !me.equals(pc.peer)) return 1;
			c.peer = p;
			c.inCall = pc.inCall = true;
			pc.evt("handleAcceptAudioRequest", jid(me), num(a.get(1)), num(a.get(2)));
			// the voice path is ready after its set-up, once the callee's call screen is up
			Conn cc = c;
			later(800, () -> {
				if (!cc.inCall || !p.equals(cc.peer)) return;
				pc.evt("handleVoiceReady", jid(me));
				cc.evt("handleVoiceReady", jid(p));
			});
			return 0;
		}
		case "declineAudioRequest": { // (caller/wl, reason)
			Conn pc = online.get(phoneOf(str(a.get(0))));
			if (pc != null && me.equals(pc.peer)) {
				pc.peer = null;
				pc.evt("handleDeclineAudioRequest", jid(me), num(a.get(1)));
			}
			return 0;
		}
		case "hangup":
			hangup(c, phoneOf(str(a.get(0))));
			return 0;
		case "sendVoice": { // (jid, data): to the other side of the call, named by its jid
			String p = phoneOf(str(a.get(0)));
			Conn pc = online.get(p);
			if (pc == null || !c.inCall || !p.equals(c.peer)) return 1;
			pc.evt("handleVoiceData", jid(me), a.get(1));
			return 0;
		}
		default: // setPresence, runAsBackground, setCalling, setVoiceQuality, abort*: nothing to do here
			return 0;
		}
	}

	/** Runs this on the server after a while, as a reply that travels the network. */
	void later(long ms, Runnable r) {
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				r.run();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	Object login(Conn c, List<Object> a) {
		String p = phoneOf(str(a.get(0))), pw = str(a.get(1));
		Account my = accounts.get(p);
		if (my == null || pw.isEmpty() || !(pw.equals(my.pw) || pw.equals(my.code))) {
			c.evt("handleDisconnect", 19);
			return 19;
		}
		Conn old = online.get(p);
		if (old != null && old != c) {
			old.evt("handleDisconnect", 20);
			logout(old);
		}
		if (c.phone != null && !c.phone.equals(p)) logout(c);
		c.phone = p;
		c.type = num(a.get(2));
		c.model = str(a.get(3));
		c.ver = str(a.get(4));
		online.put(p, c);
		my.lastLogin = System.currentTimeMillis();
		c.line("NAME\t" + NAME);
		c.evt("handleConnectServer");
		if (my.nickname == null || my.nickname.isEmpty()) c.evt("handleIncompleteUserinfo");
		c.evt("handleLogin");
		List<String> names = new ArrayList<>();
		for (String b : my.buddies) names.add(nick(accounts.get(b)));
		String[] ids = new String[my.buddies.size()];
		int i = 0;
		for (String b : my.buddies) ids[i++] = jid(b);
		c.evt("handleRoster", ids, names.toArray(new String[0]));
		presence(c, true);
		for (String r : my.unsent) c.evt("handleAddRequest", jid(r), nick(accounts.get(r)), "请求加你为好友");
		my.unsent.clear();
		String[] u = update();
		if (u != null && newer(u[1], c.ver)) notice(c);
		return 0;
	}

	Object queryOnline(Conn c, int start, int size, Wire.Obj q) {
		String fuzzy = str(q.get("fuzzySearch")).trim();
		Pattern pat = null;
		if (!fuzzy.isEmpty()) {
			StringBuilder re = new StringBuilder(".*");
			for (String part : fuzzy.split("\\*")) re.append(Pattern.quote(part)).append(".*");
			pat = Pattern.compile(re.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		}
		int bySex = num(q.get("bySex")), from = num(q.get("ageBegin")), to = num(q.get("ageEnd"));
		List<Account> l = new ArrayList<>();
		for (String p : online.keySet()) {
			Account t = accounts.get(p);
			if (p.equals(c.phone)) continue;
			if (pat != null && !pat.matcher(p).matches() && !pat.matcher(str(t.nickname)).matches()) continue;
			if (flag(q.get("sex")) && bySex > 0 && !(bySex == 1 ? "男" : "女").equals(t.sex)) continue;
			if (flag(q.get("byCity")) && !str(q.get("city")).equals(str(t.city))) continue;
			if (flag(q.get("byAvatar")) && t.avatarHash == null) continue;
			if (to > 0 && (years(t.age) < from || years(t.age) > to)) continue;
			l.add(t);
		}
		int sort = num(q.get("sort"));
		l.sort(Comparator.comparingLong(t -> sort == 1 ? -t.regTime : sort == 2 ? -t.lastLogin : 0));
		List<Wire.Obj> page = new ArrayList<>();
		for (int i = Math.max(0, start); i < Math.min(l.size(), start + size); i++) {
			Account t = l.get(i);
			int y = years(t.age);
			page.add(new Wire.Obj(Wire.DOMAIN + "UserInfo").put("jid", t.phone).put("nickname", t.nickname)
					.put("sex", t.sex).put("age", y < 0 ? "" : String.valueOf(y)).put("city", t.city)
					.put("province", t.province).put("photoCount", String.valueOf(t.photos.size())));
		}
		c.evt("handleOnlineUserCount", l.size());
		c.evt("handleOnlineUser", new Wire.Arr(Wire.DOMAIN + "UserInfo", page));
		return 0;
	}

	/** One page of room history before time ts, newest first, skipping the `had` newest. */
	Object history(Conn c, Room r, String ts, int had, int size) {
		if (r == null) return 1;
		long before = System.currentTimeMillis();
		try {
			before = local().parse(ts).getTime() + 999;
		} catch (Exception e) {
			c.evt("handleServerTime", local().format(new Date(before)));
		}
		List<Object[]> older = new ArrayList<>();
		for (Object[] h : r.history) if ((Long) h[4] <= before) older.add(h);
		int end = older.size() - had, begin = Math.max(0, end - size);
		boolean last = begin == 0;
		for (int i = end - 1; i >= begin; i--) {
			Object[] h = older.get(i);
			String time = local().format(new Date((Long) h[4]));
			if (h[2] == null) c.evt("handleMUCMessage", r.jid, h[0], h[1], time, last, !last);
			else c.evt("handleMUCFileNotify", r.jid, h[0], h[2], h[3], time, last, !last);
		}
		return 0;
	}

	// ---- HTTP: update notice, downloads, stock page
	void http(int port) throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress(port), 0);
		h.createContext("/", this::web);
		h.start();
	}

	void web(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		byte[] body;
		String type = "text/plain; charset=utf-8";
		int code = 200;
		if (path.equals("/update")) {
			String[] u = update();
			body = (u == null ? "" : "{update: " + u[0] + "," + u[1] + "," + u[2] + "}").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/stock")) {
			File f = new File(data, "stock.html");
			body = f.isFile() ? Files.readAllBytes(f.toPath())
					: ("<html><head><meta charset=\"utf-8\"><title>股票行情</title></head><body><h3>股票行情</h3><p>"
							+ local().format(new Date()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			File f = new File(new File(data, "download"), new File(path).getName());
			if (!f.isFile()) {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			body = Files.readAllBytes(f.toPath());
			type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
			String range = x.getRequestHeaders().getFirst("Range");
			if (range != null && range.matches("bytes=\\d+-")) {
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				if (from >= body.length) {
					x.sendResponseHeaders(416, -1);
					x.close();
					return;
				}
				x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				body = Arrays.copyOfRange(body, from, body.length);
				code = 206;
			}
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}
}
