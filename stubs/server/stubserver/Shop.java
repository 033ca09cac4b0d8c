package stubserver;

import static stubserver.Json.list;
import static stubserver.Json.map;
import static stubserver.Json.num;
import static stubserver.Json.obj;
import static stubserver.Json.str;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ShopServer.Reply;
import stubserver.ShopServer.Req;

/**
 * Stand-in for the shop's admin server, which cannot be had here: one shop kept in memory, seeded
 * from stubs/shops.json, and the admin calls on its settings, catalog, images, clients, push
 * devices and dashboard. Its orders live in {@link Orders}.
 */
final class Shop {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
	private static final String[] IMAGE_SIZES = {"url", "original_url", "large_url", "medium_url", "compact_url", "small_url", "thumb_url"};

	final String host, email, password, title, currency;
	final long accountId;
	final Map<String, Object> billing;
	final List<Object> fields, delivery, payments, countries, views, visits;
	/** Each: id, title, parent (0 for the root), hidden. */
	final Map<Long, Map<String, Object>> collections = new LinkedHashMap<>();
	final Map<Long, Map<String, Object>> products = new LinkedHashMap<>();
	final Map<Long, byte[]> imageBytes = new HashMap<>();
	final Map<String, Long> properties = new LinkedHashMap<>();
	final Map<Long, Map<String, Object>> clients = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> mobileClients = new LinkedHashMap<>();
	final Orders orders = new Orders(this);
	private long lastId = 100;

	Shop(Map<String, Object> seed, Map<String, Object> defaults, long accountId, LocalDateTime now) {
		this.accountId = accountId;
		host = str(seed.get("host"));
		email = str(seed.get("email"));
		password = str(seed.get("password"));
		title = str(seed.get("title"));
		currency = str(seed.getOrDefault("currency", "RUR"));
		billing = map(Json.copy(defaults.get("billing")));
		billing.putAll(map(seed.get("billing")));
		billing.putIfAbsent("paid_till", now.plusDays(14).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
		fields = list(seed.getOrDefault("fields", defaults.get("fields")));
		delivery = list(seed.getOrDefault("delivery", defaults.get("delivery")));
		payments = list(seed.getOrDefault("payments", defaults.get("payments")));
		countries = list(seed.getOrDefault("countries", defaults.get("countries")));
		views = list(seed.getOrDefault("views", defaults.get("views")));
		visits = list(seed.getOrDefault("visits", defaults.get("visits")));
		for (Object o : list(seed.getOrDefault("collections", Json.parse("[[1, \"Каталог\", 0]]")))) {
			final List<Object> c = list(o);
			collections.put((Long) c.get(0), obj("id", c.get(0), "title", c.get(1), "parent", c.get(2), "hidden", c.size() > 3 && Boolean.TRUE.equals(c.get(3))));
		}
		for (Object o : list(seed.get("products"))) seedProduct(map(o));
		final List<Object> people = list(seed.get("clients"));
		for (int i = 0; i < people.size(); i++) {
			final String[] p = (str(people.get(i)) + "||").split("\\|", -1);
			final String phone = p[2].isEmpty() ? String.format("+7 (900) %03d-%02d-%02d", 100 + i, i % 100, i * 7 % 100) : p[2];
			final String mail = p[1].isEmpty() ? "client" + (i + 1) + "@" + host : p[1];
			addClient(p[0], phone, mail, now.minusDays(people.size() - i));
		}
		orders.seed(list(seed.get("orders")), new ArrayList<>(clients.values()), now);
	}

	long nextId() {
		return ++lastId;
	}

	// ------------------------------------------------------------------ seed

	private void seedProduct(Map<String, Object> s) {
		if (s.containsKey("series")) {
			final List<Object> names = list(s.get("names"));
			for (int i = 0; i < names.size(); i++) {
				final List<Object> v = new ArrayList<>();
				v.add(new ArrayList<>(List.of("", s.get("price"), s.get("q"), String.format("%s-%02d", s.get("sku"), i + 1))));
				addProduct(s.get("series") + " " + names.get(i), list(s.get("c")), "pcs", false, str(s.get("d")), v, List.of(), List.of());
			}
		} else
			addProduct(str(s.get("t")), list(s.get("c")), str(s.getOrDefault("u", "pcs")), Boolean.TRUE.equals(s.get("h")), str(s.get("d")),
					list(s.get("v")), list(s.get("props")), list(s.get("img")));
	}

	private void addProduct(String title, List<Object> colls, String unit, boolean hidden, String descr, List<Object> variants, List<Object> props, List<Object> colours) {
		final Map<String, Object> p = newProduct(title, colls, unit, hidden, descr);
		for (Object o : variants) {
			final List<Object> v = list(o);
			list(p.get("variants")).add(obj("id", nextId(), "title", v.get(0), "price", num(v.get(1)), "quantity", num(v.get(2)), "sku", v.get(3)));
		}
		for (Object o : props) {
			final List<Object> pr = list(o);
			final Long pid = properties.computeIfAbsent(str(pr.get(0)), k -> nextId());
			list(p.get("characteristics")).add(obj("id", nextId(), "property_id", pid, "title", pr.get(1)));
		}
		for (Object c : colours) addImage(p, "photo.png", ShopServer.png(str(c), 200, 200));
	}

	private Map<String, Object> newProduct(String title, List<Object> colls, String unit, boolean hidden, String descr) {
		final long id = nextId();
		final Map<String, Object> p = obj("id", id, "title", title, "collections", colls, "unit", unit, "is_hidden", hidden,
				"short_description", descr, "permalink", "product-" + id, "variants", new ArrayList<>(),
				"characteristics", new ArrayList<>(), "images", new ArrayList<>());
		products.put(id, p);
		return p;
	}

	private Map<String, Object> addImage(Map<String, Object> product, String name, byte[] bytes) {
		final Map<String, Object> img = obj("id", nextId(), "title", name, "filename", name);
		imageBytes.put((Long) img.get("id"), bytes);
		list(product.get("images")).add(img);
		return img;
	}

	Map<String, Object> addClient(String name, String phone, String mail, LocalDateTime at) {
		final String stamp = at.atZone(ZoneId.systemDefault()).format(ISO);
		final Map<String, Object> c = obj("id", nextId(), "name", name, "surname", "", "middlename", "", "phone", phone,
				"email", mail, "type", "Client::Individual", "registered", true, "subscribe", false, "bonus_points", 0L,
				"ip_addr", "127.0.0.1", "created_at", stamp, "updated_at", stamp);
		clients.put((Long) c.get("id"), c);
		return c;
	}

	/** The client with this e-mail, else with this phone, else a new one. */
	Map<String, Object> client(String name, String phone, String mail, LocalDateTime now) {
		for (Map<String, Object> c : clients.values())
			if (!mail.isEmpty() && mail.equalsIgnoreCase(str(c.get("email"))) || mail.isEmpty() && !phone.isEmpty() && phone.equals(c.get("phone"))) {
				if (!name.isEmpty() && !name.equals(c.get("name")) || !phone.isEmpty() && !phone.equals(c.get("phone"))) {
					if (!name.isEmpty()) c.put("name", name);
					if (!phone.isEmpty()) c.put("phone", phone);
					c.put("updated_at", now.atZone(ZoneId.systemDefault()).format(ISO));
				}
				return c;
			}
		return addClient(name, phone, mail, now);
	}

	// ------------------------------------------------------------------ lookups

	static Map<String, Object> byId(List<Object> list, Object id) {
		final Double want = num(id);
		for (Object o : list)
			if (want != null && want.equals(num(map(o).get("id")))) return map(o);
		return null;
	}

	Map<String, Object> field(Object id) {
		return byId(fields, id);
	}

	/** The product and variant holding this variant id, or null. */
	Object[] variant(Object id) {
		for (Map<String, Object> p : products.values()) {
			final Map<String, Object> v = byId(list(p.get("variants")), id);
			if (v != null) return new Object[]{p, v};
		}
		return null;
	}

	Object[] variantBySku(String sku) {
		for (Map<String, Object> p : products.values())
			for (Object v : list(p.get("variants")))
				if (sku.equals(map(v).get("sku"))) return new Object[]{p, v};
		return null;
	}

	private long rootId() {
		for (Map<String, Object> c : collections.values())
			if (((Number) c.get("parent")).longValue() == 0) return (Long) c.get("id");
		return 0;
	}

	private boolean inTree(long coll, long top) {
		for (Long c = coll; c != null && c != 0; ) {
			if (c == top) return true;
			final Map<String, Object> m = collections.get(c);
			c = m == null ? null : ((Number) m.get("parent")).longValue();
		}
		return false;
	}

	// ------------------------------------------------------------------ calls

	Reply handle(Req r) {
		final Reply o = orders.handle(r);
		if (o != null) return o;
		final String path = r.path, m = r.method;
		String[] g;
		if (m.equals("GET")) switch (path) {
			case "/admin/account.json":
				return Reply.json(200, obj("id", accountId, "title", title, "subdomain", host, "currency_code", currency, "email", email));
			case "/admin/billing_info.json":
				final Map<String, Object> b = obj("title", title);
				b.putAll(billing);
				return Reply.json(200, b);
			case "/admin/fields.json": return Reply.json(200, fieldsJson());
			case "/admin/delivery_variants.json": return Reply.json(200, withPrices(delivery));
			case "/admin/payment_gateways.json": return Reply.json(200, payments);
			case "/admin/countries.json": return Reply.json(200, countries);
			case "/admin/order_views.json": return Reply.json(200, views);
			case "/admin/dashboard.json": return Reply.json(200, dashboard(LocalDateTime.now()));
			case "/admin/clients.json": return clients(r);
		}
		if ((g = match("/admin/site_collections/(-?\\d+)/products", path)) != null && m.equals("GET"))
			return catalog(Long.parseLong(g[0]), r);
		if (path.equals("/admin/products.json") && m.equals("POST")) return createProduct(r);
		if ((g = match("/admin/products/(\\d+)(?:/(variants|images)(?:/(\\d+))?)?\\.json", path)) != null) {
			final Map<String, Object> p = products.get(Long.valueOf(g[0]));
			if (p == null) return notFound();
			if (g[1] == null && m.equals("GET")) return Reply.json(200, productJson(p));
			if (g[1] == null && m.equals("PUT")) return updateProduct(p, r);
			if ("images".equals(g[1]) && g[2] == null && m.equals("POST")) return addImage(p, r);
			if ("images".equals(g[1]) && g[2] != null) return editImage(p, g[2], r);
			if ("variants".equals(g[1]) && g[2] != null && m.equals("PUT")) return updateVariant(p, g[2], r);
		}
		if (path.equals("/admin/profile/mobile_clients.xml") && m.equals("POST")) return addDevice(r);
		if ((g = match("/admin/profile/mobile_clients/(.+)\\.xml", path)) != null && m.equals("DELETE")) {
			final Map<String, Object> d = mobileClients.remove(g[0]);
			return d == null ? notFound() : Reply.xml(200, deviceXml(d));
		}
		return notFound();
	}

	static String[] match(String regex, String path) {
		final Matcher mt = Pattern.compile(regex).matcher(path);
		if (!mt.matches()) return null;
		final String[] g = new String[mt.groupCount()];
		for (int i = 0; i < g.length; i++) g[i] = mt.group(i + 1);
		return g;
	}

	static Reply notFound() {
		return Reply.json(404, obj("error", "Не найдено"));
	}

	static Reply invalid(Map<String, List<String>> errors) {
		return Reply.json(422, errors);
	}

	static Map<String, List<String>> error(Map<String, List<String>> errors, String key, String message) {
		errors.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
		return errors;
	}

	// ------------------------------------------------------------------ settings

	private List<Object> fieldsJson() {
		final List<Object> out = new ArrayList<>();
		for (Object o : fields) {
			final Map<String, Object> f = map(o);
			final List<Object> options = new ArrayList<>();
			for (Object v : list(f.get("options"))) options.add(obj("value", v));
			out.add(obj("id", f.get("id"), "office_title", f.get("title"), "title", f.get("title"),
					"active", !Boolean.FALSE.equals(f.get("active")), "type", f.get("type"),
					"obligatory", Boolean.TRUE.equals(f.get("obligatory")), "system_name", f.get("system_name"),
					"destiny", f.get("destiny"), "options", options));
		}
		return out;
	}

	private static List<Object> withPrices(List<Object> variants) {
		final List<Object> out = new ArrayList<>();
		for (Object o : variants) {
			final Map<String, Object> v = map(Json.copy(o));
			v.put("price", Json.money(num(v.get("price"))));
			out.add(v);
		}
		return out;
	}

	// ------------------------------------------------------------------ dashboard

	/** Orders counted from the stored orders; visits from the seed's daily pattern. */
	Map<String, Object> dashboard(LocalDateTime now) {
		final LocalDate today = now.toLocalDate();
		final Map<String, Object> out = new LinkedHashMap<>();
		final String[] names = {"day", "week", "month"};
		final int[] spans = {1, 7, 30};
		for (int k = 0; k < 3; k++) {
			final long[] cur = period(today, 0, spans[k]), prev = period(today, spans[k], spans[k]);
			final double conv = cur[0] == 0 ? 0 : cur[1] * 100.0 / cur[0], convPrev = prev[0] == 0 ? 0 : prev[1] * 100.0 / prev[0];
			out.put(names[k], obj("visits", cur[0], "visits_percent", change(cur[0], prev[0]), "orders", cur[1],
					"orders_percent", change(cur[1], prev[1]), "conversion", conv, "conversion_percent", change(conv, convPrev)));
		}
		return out;
	}

	/** Visits and orders of the days from..from+days-1 before today (0 is today). */
	private long[] period(LocalDate today, int from, int days) {
		final long[] r = new long[2];
		for (int d = from; d < from + days; d++) r[0] += visits.isEmpty() ? 0 : ((Number) visits.get(d % visits.size())).longValue();
		for (Map<String, Object> o : orders.all()) {
			final long ago = ChronoUnit.DAYS.between(((LocalDateTime) o.get("created_at")).toLocalDate(), today);
			if (ago >= from && ago < from + days) r[1]++;
		}
		return r;
	}

	private static double change(double cur, double prev) {
		return prev == 0 ? (cur > 0 ? 100.0 : 0.0) : (cur - prev) * 100.0 / prev;
	}

	// ------------------------------------------------------------------ clients and devices

	private Reply clients(Req r) {
		final long from = r.l("from_id", 0);
		final int per = (int) Math.min(250, r.l("per_page", 50));
		final List<Object> out = new ArrayList<>();
		for (Map<String, Object> c : clients.values())
			if ((Long) c.get("id") > from && out.size() < per) out.add(c);
		return Reply.json(200, out);
	}

	private Reply addDevice(Req r) {
		final String uid = r.p("mobile_client[uid]");
		if (uid == null || uid.isEmpty()) return Reply.xml(422, "<errors><error>uid не может быть пустым</error></errors>");
		final Map<String, Object> d = obj("id", nextId(), "os-type", str(r.p("mobile_client[os_type]")), "uid", uid,
				"device-id", str(r.p("mobile_client[device_id]")));
		mobileClients.put(uid, d);
		return Reply.xml(201, deviceXml(d));
	}

	private static String deviceXml(Map<String, Object> d) {
		final StringBuilder b = new StringBuilder("<mobile-client>");
		for (Map.Entry<String, Object> e : d.entrySet()) Orders.el(b, e.getKey(), e.getValue());
		return b.append("</mobile-client>").toString();
	}

	// ------------------------------------------------------------------ catalog

	private Reply catalog(long id, Req r) {
		final long coll = id == 0 ? rootId() : id;
		if (id != -1 && !collections.containsKey(coll)) return notFound();
		final boolean all = "1".equals(r.p("options[all]"));
		final String search = str(r.p("search")).trim().toLowerCase();
		final List<Object> nodes = new ArrayList<>();
		if (r.params.containsKey("include_collections") && id != -1) {
			if (id == 0) nodes.add(node(coll));
			else for (Map<String, Object> c : collections.values())
				if (((Number) c.get("parent")).longValue() == coll) nodes.add(node((Long) c.get("id")));
		}
		final List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> p : products.values()) {
			boolean in = id == -1;
			for (Object c : list(p.get("collections")))
				in |= ((Number) c).longValue() == coll || all && inTree(((Number) c).longValue(), coll);
			if (in && (search.isEmpty() || str(p.get("title")).toLowerCase().contains(search))) found.add(p);
		}
		final int per = (int) Math.max(1, r.l("per_page", 25)), page = (int) Math.max(1, r.l("page", 1));
		final List<Object> items = new ArrayList<>();
		for (int i = (page - 1) * per; i < Math.min(found.size(), page * per); i++) items.add(listItem(found.get(i)));
		return Reply.json(200, obj("total_pages", (found.size() + per - 1) / per, "current_page", page, "collections", nodes, "products", items));
	}

	private Map<String, Object> node(long id) {
		final Map<String, Object> c = collections.get(id);
		final List<Object> children = new ArrayList<>();
		for (Map<String, Object> k : collections.values())
			if (((Number) k.get("parent")).longValue() == id) children.add(node((Long) k.get("id")));
		return obj("attributes", obj("id", "collections_" + id, "rel", Boolean.TRUE.equals(c.get("hidden")) ? "hidden" : "folder"),
				"data", obj("title", c.get("title")), "children", children);
	}

	private Map<String, Object> listItem(Map<String, Object> p) {
		double min = Double.MAX_VALUE, max = 0;
		Double qty = 0.0;
		for (Object o : list(p.get("variants"))) {
			final Map<String, Object> v = map(o);
			min = Math.min(min, (Double) v.get("price"));
			max = Math.max(max, (Double) v.get("price"));
			qty = qty == null || v.get("quantity") == null ? null : qty + (Double) v.get("quantity");
		}
		final List<Object> images = list(p.get("images"));
		return obj("id", p.get("id"), "title", p.get("title"), "price_min", Json.money(min == Double.MAX_VALUE ? 0 : min),
				"price_max", Json.money(max), "quantity", Json.qty(qty), "description", p.get("short_description"),
				"hidden", p.get("is_hidden"), "unit", p.get("unit"),
				"main_image", images.isEmpty() ? null : obj("thumb_url", imageUrl(map(images.get(0)), "thumb"), "image_processing", false));
	}

	private String imageUrl(Map<String, Object> img, String size) {
		return "https://" + host + "/images/" + img.get("id") + "/" + size.replace("_url", "");
	}

	private Map<String, Object> imageJson(Map<String, Object> img, int position) {
		final Map<String, Object> j = obj("id", img.get("id"), "title", img.get("title"), "filename", img.get("filename"), "position", position);
		for (String s : IMAGE_SIZES) j.put(s, imageUrl(img, s));
		j.put("image_processing", false);
		return j;
	}

	private Map<String, Object> variantJson(Map<String, Object> p, Map<String, Object> v) {
		final Double q = (Double) v.get("quantity");
		return obj("id", v.get("id"), "product_id", p.get("id"), "title", v.get("title"), "sku", v.get("sku"),
				"price", Json.money((Double) v.get("price")), "quantity", Json.qty(q), "available", q == null || q > 0);
	}

	private Map<String, Object> productJson(Map<String, Object> p) {
		final List<Object> images = new ArrayList<>(), variants = new ArrayList<>(), props = new ArrayList<>();
		for (Object i : list(p.get("images"))) images.add(imageJson(map(i), images.size() + 1));
		for (Object v : list(p.get("variants"))) variants.add(variantJson(p, map(v)));
		for (Object c : list(p.get("characteristics")))
			for (Map.Entry<String, Long> e : properties.entrySet())
				if (e.getValue().equals(map(c).get("property_id")) && byId(props, e.getValue()) == null)
					props.add(obj("id", e.getValue(), "title", e.getKey()));
		final List<Object> colls = list(p.get("collections"));
		return obj("id", p.get("id"), "title", p.get("title"), "category_id", colls.isEmpty() ? null : colls.get(0),
				"is_hidden", p.get("is_hidden"), "permalink", p.get("permalink"), "short_description", p.get("short_description"),
				"unit", p.get("unit"), "images", images, "properties", props, "characteristics", p.get("characteristics"), "variants", variants);
	}

	/** Checks and applies the product keys the app sends; the title must not be blank. */
	private Map<String, List<String>> applyProduct(Map<String, Object> p, Map<String, Object> in) {
		final Map<String, List<String>> errors = new LinkedHashMap<>();
		if (in.containsKey("title") && str(in.get("title")).trim().isEmpty()) error(errors, "title", "Название не может быть пустым");
		for (String k : new String[]{"title", "short_description", "unit"})
			if (in.containsKey(k)) p.put(k, str(in.get(k)));
		if (in.containsKey("is_hidden")) p.put("is_hidden", "true".equals(str(in.get("is_hidden"))));
		return errors;
	}

	private Reply createProduct(Req r) {
		final Map<String, Object> in = map(r.json().get("product"));
		final Map<String, List<String>> errors = new LinkedHashMap<>();
		if (str(in.get("title")).trim().isEmpty()) error(errors, "title", "Название не может быть пустым");
		final List<Object> colls = new ArrayList<>();
		for (Object c : list(in.get("collects"))) {
			final Double cid = num(map(c).get("collection_id"));
			final long id = cid == null || cid == 0 ? rootId() : cid.longValue();
			if (collections.containsKey(id)) colls.add(id);
			else error(errors, "collects", "Категория не найдена");
		}
		final List<Object> vars = list(in.get("variants_attributes"));
		if (vars.isEmpty()) vars.add(new LinkedHashMap<>());
		for (Object v : vars) {
			final Double price = num(map(v).get("price")), q = num(map(v).get("quantity"));
			if (price != null && price < 0 || q != null && q < 0) error(errors, "variants", "Цена и остаток не могут быть меньше 0");
		}
		if (!errors.isEmpty()) return invalid(errors);
		final Map<String, Object> p = newProduct("", colls.isEmpty() ? List.of(rootId()) : colls, "pcs", false, "");
		applyProduct(p, in);
		for (Object v : vars) {
			final Double price = num(map(v).get("price"));
			list(p.get("variants")).add(obj("id", nextId(), "title", "", "price", price == null ? 0.0 : price,
					"quantity", num(map(v).get("quantity")), "sku", ""));
		}
		return Reply.json(201, productJson(p));
	}

	private Reply updateProduct(Map<String, Object> p, Req r) {
		final Map<String, Object> copy = map(Json.copy(p));
		final Map<String, List<String>> errors = applyProduct(copy, map(r.json().get("product")));
		if (!errors.isEmpty()) return invalid(errors);
		p.putAll(copy);
		return Reply.json(200, productJson(p));
	}

	private Reply updateVariant(Map<String, Object> p, String vid, Req r) {
		final Map<String, Object> v = byId(list(p.get("variants")), vid);
		if (v == null) return notFound();
		final Map<String, Object> in = map(r.json().get("variant"));
		final Map<String, List<String>> errors = new LinkedHashMap<>();
		final Double price = num(in.get("price")), q = num(in.get("quantity"));
		if (in.containsKey("price") && (price == null || price < 0)) error(errors, "price", "Цена должна быть не меньше 0");
		if (q != null && q < 0) error(errors, "quantity", "Остаток должен быть не меньше 0");
		if (!errors.isEmpty()) return invalid(errors);
		if (in.containsKey("price")) v.put("price", price);
		if (in.containsKey("quantity")) v.put("quantity", q);
		return Reply.json(200, variantJson(p, v));
	}

	private Reply addImage(Map<String, Object> p, Req r) {
		final Map<String, Object> in = map(r.json().get("image"));
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(str(in.get("attachment")));
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (bytes.length == 0) return invalid(error(new LinkedHashMap<>(), "attachment", "Файл изображения пуст или повреждён"));
		final String name = str(in.getOrDefault("filename", in.get("title")));
		final Map<String, Object> img = addImage(p, name, bytes);
		if (in.containsKey("title")) img.put("title", str(in.get("title")));
		return Reply.json(201, imageJson(img, list(p.get("images")).size()));
	}

	private Reply editImage(Map<String, Object> p, String iid, Req r) {
		final List<Object> images = list(p.get("images"));
		final Map<String, Object> img = byId(images, iid);
		if (img == null || !r.method.equals("PUT") && !r.method.equals("DELETE")) return notFound();
		images.remove(img);
		if (r.method.equals("DELETE")) {
			imageBytes.remove((Long) img.get("id"));
			return Reply.json(200, imageJson(img, 0));
		}
		final Map<String, Object> in = map(r.json().get("image"));
		if (in.containsKey("title")) img.put("title", str(in.get("title")));
		final int at = Boolean.TRUE.equals(in.get("default_image")) || "true".equals(in.get("default_image")) ? 0 : images.size();
		images.add(at, img);
		return Reply.json(200, imageJson(img, at + 1));
	}

	/** The stored bytes behind an image URL (no session needed, as on a picture server). */
	Reply image(Req r) {
		final String[] g = match("/images/(\\d+)(/.*)?", r.path);
		final byte[] b = g == null ? null : imageBytes.get(Long.valueOf(g[0]));
		if (b == null) return notFound();
		return new Reply(200, b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png", b);
	}
}
