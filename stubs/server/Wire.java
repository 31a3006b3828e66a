// Stand-in for the app's chat server: the line codec of the wire protocol it shares with the native
// client stand-in (stubs/gloox; stubs/PROTOCOL.md). Written from the app's client code.
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {
	static final String DOMAIN = "com/calvotec/android/domain/";

	/** An object token O<class> F<field> value ... E: a Java object the client builds or reads. */
	static final class Obj {
		final String cls;
		final Map<String, Object> f = new LinkedHashMap<>();
		Obj(String cls) { this.cls = cls; }
		Obj put(String k, Object v) { f.put(k, v); return this; }
		Object get(String k) { return f.get(k); }
	}

	/** An object array token A<class> O…E … E. */
	static final class Arr {
		final String cls;
		final List<Obj> items;
		Arr(String cls, List<Obj> items) { this.cls = cls; this.items = items; }
	}

	/** W/U token: bytes the client writes into its message (W) or user-info (U) folder; a path there. */
	static final class FileTok {
		final char kind;
		final String name;
		final byte[] data;
		FileTok(char kind, String name, byte[] data) { this.kind = kind; this.name = name; this.data = data; }
	}

	static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	static String unesc(String s) {
		if (s.indexOf('\\') < 0) return s;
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

	/** Parses the value tokens of fields f from index pos on. */
	static List<Object> parse(String[] f, int pos) {
		int[] p = { pos };
		List<Object> out = new ArrayList<>();
		while (p[0] < f.length) out.add(value(f, p));
		return out;
	}

	private static Object value(String[] f, int[] p) {
		String t = unesc(f[p[0]++]);
		String v = t.substring(1);
		switch (t.charAt(0)) {
		case 'S': return v;
		case 'N': return null;
		case 'I': return Integer.valueOf(v);
		case 'J': return Long.valueOf(v);
		case 'Z': return "1".equals(v);
		case 'B': return Base64.getDecoder().decode(v);
		case 'Y': {
			boolean[] z = new boolean[v.length()];
			for (int i = 0; i < z.length; i++) z[i] = v.charAt(i) == '1';
			return z;
		}
		case 'W': case 'U': return new FileTok(t.charAt(0), v, (byte[]) value(f, p));
		case 'L': {
			List<String> l = new ArrayList<>();
			while (!"E".equals(f[p[0]])) l.add((String) value(f, p));
			p[0]++;
			return l.toArray(new String[0]);
		}
		case 'A': {
			List<Obj> l = new ArrayList<>();
			while (!"E".equals(f[p[0]])) l.add((Obj) value(f, p));
			p[0]++;
			return new Arr(v, l);
		}
		case 'O': {
			Obj o = new Obj(v);
			while (!"E".equals(f[p[0]])) {
				String name = unesc(f[p[0]++]).substring(1);
				o.put(name, value(f, p));
			}
			p[0]++;
			return o;
		}
		default: throw new IllegalArgumentException("bad token " + t);
		}
	}

	/** Appends TAB and the token(s) of v. */
	static void enc(StringBuilder b, Object v) {
		b.append('\t');
		if (v == null) b.append('N');
		else if (v instanceof String) b.append('S').append(esc((String) v));
		else if (v instanceof Integer) b.append('I').append(v);
		else if (v instanceof Long) b.append('J').append(v);
		else if (v instanceof Boolean) b.append((Boolean) v ? "Z1" : "Z0");
		else if (v instanceof byte[]) b.append('B').append(Base64.getEncoder().encodeToString((byte[]) v));
		else if (v instanceof boolean[]) {
			b.append('Y');
			for (boolean z : (boolean[]) v) b.append(z ? '1' : '0');
		} else if (v instanceof String[]) {
			b.append('L');
			for (String s : (String[]) v) enc(b, s);
			b.append("\tE");
		} else if (v instanceof FileTok) {
			FileTok t = (FileTok) v;
			b.append(t.kind).append(esc(t.name));
			enc(b, t.data);
		} else if (v instanceof Obj) {
			Obj o = (Obj) v;
			b.append('O').append(o.cls);
			for (Map.Entry<String, Object> e : o.f.entrySet()) {
				b.append("\tF").append(e.getKey());
				enc(b, e.getValue());
			}
			b.append("\tE");
		} else if (v instanceof Arr) {
			Arr a = (Arr) v;
			b.append('A').append(a.cls);
			for (Obj o : a.items) enc(b, o);
			b.append("\tE");
		} else throw new IllegalArgumentException("no token for " + v.getClass());
	}

	/** JNI type of an event argument. */
	static String sig(Object v) {
		if (v instanceof Integer) return "I";
		if (v instanceof Long) return "J";
		if (v instanceof Boolean) return "Z";
		if (v instanceof byte[]) return "[B";
		if (v instanceof boolean[]) return "[Z";
		if (v instanceof String[]) return "[Ljava/lang/String;";
		if (v instanceof Obj) return "L" + ((Obj) v).cls + ";";
		if (v instanceof Arr) return "[L" + ((Arr) v).cls + ";";
		return "Ljava/lang/String;";
	}

	/** The EVT line calling IEventHandler.method(args). */
	static String event(String method, Object... args) {
		StringBuilder sig = new StringBuilder("(");
		for (Object a : args) sig.append(sig(a));
		StringBuilder b = new StringBuilder("EVT\t").append(method).append('\t').append(sig).append(")V");
		for (Object a : args) enc(b, a);
		return b.toString();
	}
}
