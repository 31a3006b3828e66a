package com.calvotec.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Another user of the stand-in chat server, for tests: speaks the server's wire protocol
 * (stubs/PROTOCOL.md) as that user's client would. Requests take Strings, Integers, Booleans, byte[] and Obj;
 * events are kept as their raw fields (method name first, then the value tokens).
 */
public class Peer implements AutoCloseable {
	public final String phone;
	private final Socket socket;
	private final Writer out;
	private final List<String[]> events = new ArrayList<>();
	private final List<String> replies = new ArrayList<>();
	private int id;

	public Peer(String phone) throws Exception {
		Host.ensureServer();
		this.phone = phone;
		socket = new Socket("127.0.0.1", Host.PORT);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null;) {
					String[] f = line.split("\t", -1);
					synchronized (this) {
						if (f[0].equals("EVT")) events.add(java.util.Arrays.copyOfRange(f, 1, f.length));
						else if (f[0].equals("RET")) replies.add(f[1] + "\t" + unesc(f[2]));
						notifyAll();
					}
				}
			} catch (Exception e) {
				// the connection closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Registers (if new) and logs in with this password. */
	public static Peer online(String phone, String password) throws Exception {
		Peer p = new Peer(phone);
		p.call("reg", phone, password, "127.0.0.1");
		if (!"I0".equals(p.call("login", phone + "@127.0.0.1", password, 1, "test", "1.0.0", true))) throw new AssertionError("peer login failed");
		return p;
	}

	public String jid() {
		return phone + "@chatservice.example";
	}

	/** Sends a request and returns the reply's value token (I0, Sroom, ...). */
	public synchronized String call(String name, Object... args) throws Exception {
		String key = String.valueOf(++id);
		StringBuilder b = new StringBuilder("REQ\t").append(key).append('\t').append(name);
		for (Object a : args) {
			b.append('\t');
			if (a instanceof String) b.append('S').append(esc((String) a));
			else if (a instanceof Boolean) b.append((Boolean) a ? "Z1" : "Z0");
			else if (a == null) b.append('N');
			else if (a instanceof Obj) b.append(((Obj) a).tokens);
			else if (a instanceof byte[]) b.append('B').append(java.util.Base64.getEncoder().encodeToString((byte[]) a));
			else b.append('I').append(a);
		}
		out.write(b.append('\n').toString());
		out.flush();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (String r : replies)
				if (r.startsWith(key + "\t")) {
					replies.remove(r);
					return r.substring(key.length() + 1);
				}
			wait(100);
		}
		throw new AssertionError("no reply to " + name);
	}

	/** Waits for an event of this method whose raw fields match, and returns its fields (unescaped). */
	public synchronized String[] await(String method, Predicate<String[]> match, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (String[] e : events)
				if (e[0].equals(method)) {
					String[] u = new String[e.length];
					for (int i = 0; i < e.length; i++) u[i] = unesc(e[i]);
					if (match.test(u)) {
						events.remove(e);
						return u;
					}
				}
			wait(100);
		}
		throw new AssertionError("no event " + method);
	}

	/** How many events of this method have come and not been awaited. */
	public synchronized int events(String method) {
		int n = 0;
		for (String[] e : events) if (e[0].equals(method)) n++;
		return n;
	}

	public String[] await(String method) throws Exception {
		return await(method, e -> true, 15000);
	}

	/** An object argument (e.g. a UserInfo for setUserinfo): its class, then String field names and values. */
	public static class Obj {
		final String tokens;

		public Obj(String cls, String... nameValue) {
			StringBuilder b = new StringBuilder("O").append(cls);
			for (int i = 0; i < nameValue.length; i += 2) b.append("\tF").append(nameValue[i]).append("\tS").append(esc(nameValue[i + 1]));
			tokens = b.append("\tE").toString();
		}
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}

	static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	static String unesc(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else b.append(c);
		}
		return b.toString();
	}
}
