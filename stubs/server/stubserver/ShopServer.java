package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Json.list;
import static stubserver.Json.map;
import static stubserver.Json.obj;
import static stubserver.Json.str;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the shop's admin server (https://&lt;shop domain&gt;/admin/...) and the
 * registration server (the fixed host in RegistrationActivity), which cannot be had here. One
 * JDK-only HTTPS server on 127.0.0.1:443 answers for every host in stubs/hosts, telling them
 * apart by the Host header; its shops are kept in memory, seeded from stubs/shops.json.
 * At start it makes a self-signed certificate with keytool for those hosts
 * (target/stubs/server.p12) and a trust store holding it (target/stubs/truststore.jks, password
 * changeit) for the JVM that runs the app.
 *
 * Test control, not part of the real servers:
 *  POST /__reset (any host) restores the seed state; sessions stay valid;
 *  POST /__delete_order?id=N (a shop host, with its session cookie) deletes an order.
 *  GET /__devices (a shop host, with its session cookie) lists the uids of its device registrations.
 *
 * Run by hand: java -cp target/test-classes stubserver.ShopServer (from the project root).
 */
public final class ShopServer {
	static final Path HOSTS = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")), SEED = Paths.get("stubs/shops.json"), KEYS = Paths.get("target/stubs");
	private static final String PASS = "changeit", COOKIE = "_shop_session";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static ShopServer running;
	private static boolean keysMade;

	private final HttpsServer server;
	private final Map<String, Object> seed;
	private final Map<String, Shop> shops = new LinkedHashMap<>();
	/** Session token to the shop host it was given for. */
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<Long, byte[]> themeImages = new HashMap<>();
	private String regHost;
	private long lastAccount;

	private ShopServer(HttpsServer server) throws IOException {
		this.server = server;
		seed = map(Json.parse(new String(Files.readAllBytes(SEED), UTF_8)));
		reset();
	}

	/** Starts the server once per JVM; the key files are made at the first start. */
	public static synchronized void start() throws Exception {
		if (running != null) return;
		// Listens on the address that stubs/hosts gives its names (127.0.0.1 as committed).
		final HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), 443), 0);
		try {
			if (!keysMade) makeKeys();
			keysMade = true;
			final KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(KEYS.resolve("server.p12"))) {
				ks.load(in, PASS.toCharArray());
			}
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS.toCharArray());
			// The JDK's own TLS, not a provider that a test host (Robolectric's Conscrypt) installs later.
			final SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), new TrustManager[0], null);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			final ShopServer s = new ShopServer(server);
			server.createContext("/", s::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				final Thread t = new Thread(r, "shop-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			running = s;
			// One request now sets up the JDK's TLS classes while only its own providers are installed.
			((HttpURLConnection) new URL("https://" + hosts().get(0) + "/").openConnection()).getResponseCode();
		} catch (Exception e) {
			server.stop(0);
			throw e;
		}
	}

	public static synchronized void stop() {
		if (running != null) running.server.stop(0);
		running = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(ShopServer::stop));
		System.out.println("Shop server stand-in on https://127.0.0.1:443 for " + hosts() + "; CA: " + KEYS.resolve("server.crt"));
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ keys and images

	static List<String> hosts() throws IOException {
		final List<String> names = new ArrayList<>();
		for (String line : Files.readAllLines(HOSTS, UTF_8)) {
			final String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
			names.addAll(Arrays.asList(w).subList(Math.min(1, w.length), w.length));
		}
		names.remove("");
		return names;
	}

	static String address() throws IOException {
		for (String line : Files.readAllLines(HOSTS, UTF_8))
			if (!line.replaceAll("#.*", "").trim().isEmpty()) return line.trim().split("\\s+")[0];
		return "127.0.0.1";
	}

	private static void makeKeys() throws Exception {
		Files.createDirectories(KEYS);
		for (String f : new String[]{"server.p12", "server.crt", "truststore.jks"}) Files.deleteIfExists(KEYS.resolve(f));
		final List<String> hosts = hosts();
		final StringBuilder san = new StringBuilder("SAN=");
		for (String h : hosts) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
		final String ks = KEYS.resolve("server.p12").toString(), crt = KEYS.resolve("server.crt").toString();
		keytool("-genkeypair", "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + hosts.get(0) + ", O=Shop server stand-in", "-ext", san.toString(),
				"-keystore", ks, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
		keytool("-exportcert", "-rfc", "-alias", "shop", "-keystore", ks, "-storetype", "PKCS12", "-storepass", PASS, "-file", crt);
		keytool("-importcert", "-noprompt", "-alias", "shop", "-file", crt, "-keystore", KEYS.resolve("truststore.jks").toString(),
				"-storetype", "JKS", "-storepass", PASS);
	}

	private static void keytool(String... args) throws Exception {
		final List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(Arrays.asList(args));
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
	}

	/** A solid-colour PNG of w x h pixels; colour as "rrggbb". */
	static byte[] png(String colour, int w, int h) {
		try {
			final int rgb = Integer.parseInt(colour, 16);
			final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				final byte[] row = new byte[1 + 3 * w];
				for (int x = 0; x < w; x++) {
					row[1 + 3 * x] = (byte) (rgb >> 16);
					row[2 + 3 * x] = (byte) (rgb >> 8);
					row[3 + 3 * x] = (byte) rgb;
				}
				for (int y = 0; y < h; y++) z.write(row);
			}
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
			final ByteArrayOutputStream header = new ByteArrayOutputStream();
			new DataOutputStream(header).writeInt(w);
			new DataOutputStream(header).writeInt(h);
			header.write(new byte[]{8, 2, 0, 0, 0});
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		final CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		out.writeInt(data.length);
		out.write(type.getBytes(UTF_8));
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// ------------------------------------------------------------------ state

	private void reset() {
		final LocalDateTime now = LocalDateTime.now();
		final Map<String, Object> defaults = map(seed.get("defaults")), reg = map(seed.get("registration"));
		regHost = str(reg.get("host"));
		shops.clear();
		lastAccount = 1000;
		for (Object s : list(Json.copy(seed.get("shops")))) {
			final Shop shop = new Shop(map(s), defaults, ++lastAccount, now);
			shops.put(shop.host, shop);
		}
		for (Object t : list(reg.get("themes")))
			if (map(t).get("color") != null) themeImages.put((Long) map(t).get("id"), png(str(map(t).get("color")), 160, 240));
	}

	private void handle(HttpExchange ex) {
		try {
			final Req r = new Req(ex);
			Reply reply;
			synchronized (this) {
				reply = route(r);
			}
			reply.send(ex);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				Reply.json(500, obj("error", String.valueOf(t))).send(ex);
			} catch (IOException ignore) {
				// the client has gone
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(Req r) {
		if (r.path.equals("/__reset") && r.method.equals("POST")) {
			reset();
			return Reply.json(200, obj("status", "ok"));
		}
		if (r.host.equals(regHost)) return registration(r);
		final Shop shop = shops.get(r.host);
		if (shop == null) return Reply.json(404, obj("error", "Магазин не найден"));
		if (r.path.startsWith("/images/") && r.method.equals("GET")) return shop.image(r);
		if (r.path.equals("/admin/session") && r.method.equals("POST")) {
			if (!shop.email.equalsIgnoreCase(str(r.p("email")).trim()) || !shop.password.equals(r.p("password")))
				return Reply.json(401, obj("error", "Неверный e-mail или пароль"));
			final byte[] raw = new byte[16];
			RANDOM.nextBytes(raw);
			final StringBuilder token = new StringBuilder();
			for (byte b : raw) token.append(String.format("%02x", b));
			sessions.put(token.toString(), shop.host);
			return new Reply(303, "text/html; charset=utf-8", new byte[0])
					.header("Location", "https://" + shop.host + "/admin/home")
					.header("Set-Cookie", COOKIE + "=" + token + "; path=/; secure; HttpOnly");
		}
		if (!shop.host.equals(sessions.get(r.cookies.get(COOKIE)))) return Reply.json(401, obj("error", "Требуется вход"));
		if (r.path.equals("/__devices") && r.method.equals("GET")) return Reply.json(200, new ArrayList<Object>(shop.mobileClients.keySet()));
		if (r.path.equals("/__delete_order") && r.method.equals("POST"))
			return shop.orders.delete(r.l("id", 0)) ? Reply.json(200, obj("status", "ok")) : Shop.notFound();
		if (r.path.equals("/admin/home") && r.method.equals("GET"))
			return new Reply(200, "text/html; charset=utf-8", ("<html><body><h1>" + shop.title + "</h1></body></html>").getBytes(UTF_8));
		return shop.handle(r);
	}

	// ------------------------------------------------------------------ registration server

	private Reply registration(Req r) {
		final Map<String, Object> reg = map(seed.get("registration"));
		if (r.path.equals("/collection/iphone-themes") && r.method.equals("GET")) {
			final List<Object> out = new ArrayList<>();
			for (Object t : list(reg.get("themes")))
				out.add(obj("title", map(t).get("title"), "remote_theme_id", map(t).get("id"), "image", "https://" + regHost + "/themes/" + map(t).get("id") + ".png"));
			return Reply.json(200, out);
		}
		final String[] g = Shop.match("/themes/(\\d+)\\.png", r.path);
		if (g != null && themeImages.containsKey(Long.valueOf(g[0]))) return new Reply(200, "image/png", themeImages.get(Long.valueOf(g[0])));
		if (!r.path.equals("/accounts/create_shop_with_activation.json") || !r.method.equals("POST")) return Shop.notFound();
		final String mail = str(r.p("user[email]")).trim(), pass = str(r.p("user[password]")), domain = str(r.p("account[domain_name]")).trim().toLowerCase();
		final String host = domain.contains(".") ? domain : domain + "." + reg.get("domain_suffix");
		final Map<String, List<String>> errors = new LinkedHashMap<>();
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) Shop.error(errors, "email", "Неверный адрес e-mail");
		if (pass.length() < 6) Shop.error(errors, "password", "Пароль короче 6 символов");
		if (!domain.matches("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9-]+)*")) Shop.error(errors, "domain_name", "Недопустимое имя магазина");
		else if (shops.containsKey(host) || host.equals(regHost)) Shop.error(errors, "domain_name", "Имя магазина уже занято");
		if (Shop.byId(list(reg.get("themes")), r.p("account[remote_theme_id]")) == null) Shop.error(errors, "remote_theme_id", "Шаблон не найден");
		if (!errors.isEmpty()) return Reply.json(200, obj("status", "error", "errors", errors));
		final Shop shop = new Shop(obj("host", host, "email", mail, "password", pass, "title", domain.split("\\.")[0]),
				map(seed.get("defaults")), ++lastAccount, LocalDateTime.now());
		shops.put(host, shop);
		final byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		return Reply.json(200, obj("status", "ok", "redirect_to", "https://" + host + "/admin/home", "salt", new java.math.BigInteger(1, salt).toString(16),
				"host", host, "account_id", shop.accountId, "subdomain", host));
	}

	// ------------------------------------------------------------------ request and answer

	/** One request: method (after a _method override), path, host without port, parameters of query and form, cookies. */
	static final class Req {
		final String method, path, host, body;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		private Map<String, Object> json;

		Req(HttpExchange ex) throws IOException {
			path = ex.getRequestURI().getPath();
			host = str(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
			body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			parse(ex.getRequestURI().getRawQuery());
			if (str(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) parse(body);
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String c : h.split(";"))
					if (c.contains("=")) cookies.put(c.substring(0, c.indexOf('=')).trim(), c.substring(c.indexOf('=') + 1).trim());
			method = (p("_method") != null ? p("_method") : ex.getRequestMethod()).toUpperCase();
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) return;
			for (String pair : query.split("&")) {
				final int eq = pair.indexOf('=');
				final String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
				params.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}

		String p(String key) {
			final List<String> v = params.get(key);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		long l(String key, long def) {
			try {
				return Long.parseLong(str(p(key)).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The non-blank values under any of the keys. */
		List<String> all(String... keys) {
			final List<String> out = new ArrayList<>();
			for (String k : keys)
				for (String v : params.getOrDefault(k, List.of()))
					if (!v.isEmpty()) out.add(v);
			return out;
		}

		/** The body as a JSON object; an empty map when it is none. */
		Map<String, Object> json() {
			if (json == null)
				try {
					json = map(Json.parse(body));
				} catch (RuntimeException e) {
					json = new LinkedHashMap<>();
				}
			return json;
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, Object value) {
			return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(UTF_8));
		}

		static Reply xml(int status, String xml) {
			return new Reply(status, "application/xml; charset=utf-8", (xml.startsWith("<?xml") ? xml : Orders.XML_HEAD + xml).getBytes(UTF_8));
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		void send(HttpExchange ex) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0)
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
		}
	}
}
