/*
 * value() reads one item at the shared cursor i, recursing into objects and arrays, and parse()
 * then allows only whitespace after it; write() walks a value the other way, and the helpers below
 * coerce loosely typed request values.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the shop's admin server and the registration server, which cannot be had here:
 * the tiny JSON reader and writer it needs (JDK only). Objects read as LinkedHashMap, arrays as
 * ArrayList, integral numbers as Long, other numbers as Double.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		final Json p = new Json(text);
		final Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw p.err();
		return v;
	}

	private IllegalArgumentException err() {
		return new IllegalArgumentException("bad JSON at " + i);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private boolean eat(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private Object value() {
		ws();
		if (i >= s.length()) throw err();
		final char c = s.charAt(i);
		if (c == '{') {
			i++;
			final Map<String, Object> m = new LinkedHashMap<>();
			if (eat('}')) return m;
			do {
				ws();
				final String k = string();
				if (!eat(':')) throw err();
				m.put(k, value());
			} while (eat(','));
			if (!eat('}')) throw err();
			return m;
		}
		if (c == '[') {
			i++;
			final List<Object> l = new ArrayList<>();
			if (eat(']')) return l;
			do l.add(value()); while (eat(','));
			if (!eat(']')) throw err();
			return l;
		}
		if (c == '"') return string();
		for (String w : new String[]{"true", "false", "null"})
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		final int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		final String n = s.substring(start, i);
		if (n.isEmpty()) throw err();
		// A 19-digit integer such as 1234567890123456789 fails this match and reads as a Double,
		// losing precision.
		if (n.matches("-?\\d{1,18}")) return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private String string() {
		if (i >= s.length() || s.charAt(i) != '"') throw err();
		i++;
		final StringBuilder b = new StringBuilder();
		while (true) {
			if (i >= s.length()) throw err();
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);
				}
			} else b.append(c);
		}
	}

	static String write(Object v) {
		final StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	/**
	 * Unlike plain JSON output, each Double is written through money, rounded half up to two
	 * places: 2.345 gives 2.35, and 3.0 gives 3.0.
	 */
	private static void write(StringBuilder b, Object v) {
		if (v == null) b.append("null");
		else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double) b.append(money((Double) v));
		else if (v instanceof Number || v instanceof Boolean) b.append(v);
		else {
			b.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c == '\n') b.append("\\n");
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	// ---- conversions used by the handlers ----

	/** 1500 gives "1500.0", 99.999 gives "100.0", 12.5 gives "12.5". */
	static String money(double d) {
		final String s = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return s.contains(".") ? s : s + ".0";
	}

	/** A whole quantity as Long, a fractional one as Double, null stays null. */
	static Object qty(Double q) {
		return q == null ? null : q == Math.rint(q) ? (Object) q.longValue() : q;
	}

	/** A number or numeric text as Double; null, blank or non-numeric text gives null. */
	static Double num(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		if (o == null || o.toString().trim().isEmpty()) return null;
		try {
			return Double.valueOf(o.toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Text of a value; a whole number reads without ".0", null gives "". */
	static String str(Object o) {
		if (o == null) return "";
		if (o instanceof Double && (Double) o == Math.rint((Double) o)) return Long.toString(((Double) o).longValue());
		return o.toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	/** Deep copy of maps and lists; other values are shared. */
	static Object copy(Object o) {
		if (o instanceof Map) {
			final Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : map(o).entrySet()) m.put(e.getKey(), copy(e.getValue()));
			return m;
		}
		if (o instanceof List) {
			final List<Object> l = new ArrayList<>();
			for (Object e : list(o)) l.add(copy(e));
			return l;
		}
		return o;
	}

	/** Builds a map from key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		final Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}
}
