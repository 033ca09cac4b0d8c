/*
 * handle routes each call by path and method. The XML list goes through index, which filters,
 * sorts and pages; by default it sorts newest first, with ties broken by id, and only sort_order
 * asc turns that round. Creates and full updates go through save, which works on a deep copy, so a
 * rejected change leaves the stored order untouched. Status changes go through changeStatus. Ids
 * come from the shop, order numbers count up from 1001, and totals are recomputed from lines,
 * discounts and delivery price on every read rather than stored. seed replays fixture orders
 * through save in time order, then sets their statuses and referer.
 */
package stubserver;

import static stubserver.Json.list;
import static stubserver.Json.map;
import static stubserver.Json.money;
import static stubserver.Json.num;
import static stubserver.Json.obj;
import static stubserver.Json.str;
import static stubserver.Shop.byId;
import static stubserver.Shop.error;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ShopServer.Reply;
import stubserver.ShopServer.Req;

/**
 * Stand-in for the shop's admin server, which cannot be had here: the orders of one shop. It
 * filters, sorts and pages them as XML, stores created and changed orders (lines and discounts by
 * id, _destroy and quantity), checks them and recomputes their totals.
 */
final class Orders {
	static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[] STATUSES = {"new", "accepted", "approved", "dispatched", "delivered", "declined", "returned"};
	private static final String[] CLIENT_KEYS = {"name", "surname", "middlename", "phone", "email"};
	private static final String[] SHIP_KEYS = {"name", "surname", "middlename", "phone", "country", "state", "city", "zip", "address"};
	private static final int PER_PAGE = 25;

	private final Shop shop;
	private final Map<Long, Map<String, Object>> byId = new LinkedHashMap<>();
	private long lastNumber = 1000;

	Orders(Shop shop) {
		this.shop = shop;
	}

	Collection<Map<String, Object>> all() {
		return byId.values();
	}

	boolean delete(long id) {
		return byId.remove(id) != null;
	}

	// ------------------------------------------------------------------ seed

	/** Seeded orders go through the same checks as created ones, oldest first. */
	void seed(List<Object> seed, List<Map<String, Object>> clients, LocalDateTime now) {
		final List<Object[]> timed = new ArrayList<>();
		for (int i = 0; i < seed.size(); i++) {
			final Map<String, Object> s = map(seed.get(i));
			LocalDateTime at = now.toLocalDate().minusDays(((Number) s.get("d")).longValue()).atTime(LocalTime.parse(str(s.get("t"))));
			if (at.isAfter(now)) { // today's hour has not come yet: shortly before now, still today
				at = now.minusMinutes(seed.size() - i);
				if (at.toLocalDate().isBefore(now.toLocalDate())) at = now.toLocalDate().atStartOfDay();
			}
			timed.add(new Object[]{at, s});
		}
		timed.sort(Comparator.comparing(t -> (LocalDateTime) t[0]));
		for (Object[] t : timed) {
			final Map<String, Object> s = map(t[1]);
			final LocalDateTime at = (LocalDateTime) t[0];
			final Map<String, Object> c = clients.get(((Number) s.get("c")).intValue());
			final List<Object> lines = new ArrayList<>(), discounts = new ArrayList<>(), values = new ArrayList<>();
			for (Object l : list(s.get("l"))) {
				final Object[] pv = shop.variantBySku(str(list(l).get(0)));
				lines.add(obj("variant_id", map(pv[1]).get("id"), "quantity", list(l).get(1)));
			}
			for (Object d : list(s.get("ds")))
				discounts.add(obj("type_id", list(d).get(0), "discount", list(d).get(1), "description", list(d).get(2)));
			for (Map.Entry<String, Object> f : map(s.get("f")).entrySet()) values.add(obj("field_id", f.getKey(), "value", f.getValue()));
			final Map<String, Object> in = obj("delivery_variant_id", s.get("dv"), "payment_gateway_id", s.get("pg"),
					"comment", str(s.get("cm")), "coupon", str(s.get("coupon")),
					"delivery_date", s.containsKey("dd") ? at.toLocalDate().plusDays(((Number) s.get("dd")).longValue()).toString() : "",
					"delivery_from_hour", str(s.get("fh")), "delivery_to_hour", str(s.get("th")), "fields_values_attributes", values,
					"client", obj("name", c.get("name"), "phone", c.get("phone"), "email", c.get("email")),
					"shipping_address_attributes", obj("country", "RU", "city", str(s.getOrDefault("city", "Москва")), "address", str(s.get("ad")), "zip", str(s.get("zip"))),
					"order_lines_attributes", lines, "discounts_attributes", discounts);
			final Map<String, List<String>> errors = new LinkedHashMap<>();
			final Map<String, Object> o = save(null, in, at, errors);
			if (o == null) throw new IllegalStateException("seed order " + s + ": " + errors);
			o.put("fulfillment_status", s.get("s"));
			o.put("financial_status", Long.valueOf(1).equals(s.get("p")) ? "paid" : "pending");
			o.put("referer", str(s.get("ref")));
		}
	}

	// ------------------------------------------------------------------ calls

	/** Answers an orders call, or null when the path is none of them. */
	Reply handle(Req r) {
		final String m = r.method;
		String[] g;
		if (r.path.equals("/admin/orders.xml") && m.equals("GET")) return index(r);
		if (r.path.equals("/admin/orders.json") && m.equals("POST")) {
			final Map<String, List<String>> errors = new LinkedHashMap<>();
			final Map<String, Object> o = save(null, map(r.json().get("order")), LocalDateTime.now(), errors);
			return o == null ? Shop.invalid(errors) : Reply.json(201, summary(o));
		}
		if ((g = Shop.match("/admin/orders/(\\d+)(\\.xml|\\.json|/update_json\\.json)", r.path)) == null) return null;
		final Map<String, Object> o = byId.get(Long.valueOf(g[0]));
		if (o == null) return g[1].equals(".xml") ? Reply.xml(404, "<errors><error>Заказ не найден</error></errors>") : Shop.notFound();
		if (g[1].equals(".xml") && m.equals("GET")) return Reply.xml(200, xml(o));
		if (g[1].equals(".json") && (m.equals("PUT") || "PUT".equalsIgnoreCase(str(r.json().get("_method"))))) {
			final Map<String, List<String>> errors = new LinkedHashMap<>();
			final Map<String, Object> saved = save(o, map(r.json().get("order")), LocalDateTime.now(), errors);
			return saved == null ? Shop.invalid(errors) : Reply.json(200, summary(saved));
		}
		if (g[1].equals("/update_json.json") && (m.equals("PUT") || m.equals("POST"))) return changeStatus(o, r);
		return Shop.notFound();
	}

	private Reply index(Req r) {
		final List<String> states = r.all("fulfillment_status", "fulfillment_status[]");
		final List<String> gateways = r.all("payment_gateway_id", "payment_gateway_id[]");
		final List<String> deliveries = r.all("delivery_variant", "delivery_variant[]", "delivery_variant_id", "delivery_variant_id[]");
		final String paid = str(r.p("payment_status")), q = str(r.p("q")).trim().toLowerCase();
		final List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> o : byId.values())
			if ((states.isEmpty() || states.contains(str(o.get("fulfillment_status"))))
					&& (paid.isEmpty() || paid.equals("paid") == "paid".equals(o.get("financial_status")))
					&& (gateways.isEmpty() || gateways.contains(str(o.get("payment_gateway_id"))))
					&& (deliveries.isEmpty() || deliveries.contains(str(o.get("delivery_variant_id"))))
					&& (q.isEmpty() || matches(o, q)))
				found.add(o);
		final String sort = str(r.p("sort"));
		Comparator<Map<String, Object>> by = sort.equals("total_price") ? Comparator.comparingDouble(this::total)
				: sort.equals("delivery_date") ? Comparator.comparing(o -> str(o.get("delivery_date")))
				: Comparator.comparing(o -> (LocalDateTime) o.get("created_at"));
		by = by.thenComparing(o -> (Long) o.get("id"));
		found.sort("asc".equals(r.p("sort_order")) ? by : by.reversed());
		final int per = (int) Math.max(1, r.l("per_page", PER_PAGE)), page = (int) Math.max(1, r.l("page", 1));
		final StringBuilder b = new StringBuilder(XML_HEAD).append("<orders type=\"array\">\n");
		for (int i = (page - 1) * per; i < Math.min(found.size(), page * per); i++) b.append(xml(found.get(i))).append('\n');
		return Reply.xml(200, b.append("</orders>").toString());
	}

	/** Number, client name, phone or e-mail; phones also by their digits. */
	private static boolean matches(Map<String, Object> o, String q) {
		final Map<String, Object> c = map(o.get("client")), s = map(o.get("ship"));
		final String text = (o.get("number") + " #" + o.get("number") + " " + c.get("name") + " " + c.get("phone") + " " + c.get("email")
				+ " " + s.get("name") + " " + s.get("surname") + " " + s.get("phone")).toLowerCase();
		final String digits = q.replaceAll("\\D", "");
		return text.contains(q) || digits.length() >= 5 && (str(c.get("phone")) + " " + s.get("phone")).replaceAll("\\D", "").contains(digits);
	}

	private Reply changeStatus(Map<String, Object> o, Req r) {
		final String status = r.p("order[fulfillment_status]"), fin = r.p("order[financial_status]");
		final Map<String, List<String>> errors = new LinkedHashMap<>();
		if (status == null && fin == null) error(errors, "order", "Нет изменений");
		if (status != null && !List.of(STATUSES).contains(status)) error(errors, "fulfillment_status", "Неизвестный статус " + status);
		if (fin != null && !fin.equals("paid") && !fin.equals("pending")) error(errors, "financial_status", "Неизвестный статус оплаты " + fin);
		if (!errors.isEmpty()) return Shop.invalid(errors);
		if (status != null) o.put("fulfillment_status", status);
		if (fin != null) o.put("financial_status", fin);
		o.put("updated_at", LocalDateTime.now());
		return Reply.json(200, summary(o));
	}

	private Map<String, Object> summary(Map<String, Object> o) {
		return obj("id", o.get("id"), "number", o.get("number"), "fulfillment_status", o.get("fulfillment_status"),
				"financial_status", o.get("financial_status"), "total_price", money(total(o)),
				"created_at", TIME.format((LocalDateTime) o.get("created_at")), "updated_at", TIME.format((LocalDateTime) o.get("updated_at")));
	}

	// ------------------------------------------------------------------ create and update

	/**
	 * Applies the order JSON to a copy of old (or to a new order), checks it and stores it.
	 * Returns the stored order, or null with the messages in errors.
	 */
	private Map<String, Object> save(Map<String, Object> old, Map<String, Object> in, LocalDateTime now, Map<String, List<String>> errors) {
		final Map<String, Object> o = old != null ? map(Json.copy(old)) : obj("id", null, "number", null,
				"fulfillment_status", "new", "financial_status", "pending", "delivery_variant_id", null, "payment_gateway_id", null,
				"delivery_price", 0.0, "delivery_date", "", "delivery_from_hour", "", "delivery_to_hour", "", "comment", "", "coupon", "",
				"referer", "", "created_at", now, "updated_at", now,
				"client", obj("id", null, "name", "", "phone", "", "email", "", "fields", new ArrayList<>()),
				"ship", obj("name", "", "surname", "", "middlename", "", "phone", "", "country", "", "state", "", "city", "", "zip", "",
						"address", "", "fields", new ArrayList<>()),
				"fields", new ArrayList<>(), "lines", new ArrayList<>(), "discounts", new ArrayList<>());
		apply(o, in, old == null, errors);
		if (!errors.isEmpty()) return null;
		if (old == null) {
			o.put("id", shop.nextId());
			o.put("number", ++lastNumber);
			final Map<String, Object> c = map(o.get("client"));
			final String name = str(c.get("name")), phone = str(c.get("phone")), mail = str(c.get("email"));
			if (!(name + phone + mail).isEmpty()) c.put("id", shop.client(name, phone, mail, now).get("id"));
		}
		o.put("updated_at", now);
		byId.put((Long) o.get("id"), o);
		return o;
	}

	private void apply(Map<String, Object> o, Map<String, Object> in, boolean create, Map<String, List<String>> errors) {
		for (String k : new String[]{"delivery_variant_id", "payment_gateway_id"})
			if (in.containsKey(k)) {
				final Object v = in.get(k);
				if (str(v).isEmpty()) o.put(k, null);
				else if (byId(k.startsWith("delivery") ? shop.delivery : shop.payments, v) == null) error(errors, k, "Вариант " + v + " не найден");
				else o.put(k, num(v).longValue());
			}
		for (String k : new String[]{"comment", "coupon", "delivery_date", "delivery_from_hour", "delivery_to_hour"})
			if (in.containsKey(k)) o.put(k, str(in.get(k)));
		if (!str(o.get("delivery_date")).matches("(\\d{4}-\\d\\d-\\d\\d)?")) error(errors, "delivery_date", "Неверная дата доставки");
		if (in.containsKey("delivery_price")) {
			final Double d = num(in.get("delivery_price"));
			if (d != null && d < 0) error(errors, "delivery_price", "Цена доставки не может быть меньше 0");
			o.put("delivery_price", d == null ? 0.0 : d);
		} else if (create && o.get("delivery_variant_id") != null)
			o.put("delivery_price", num(byId(shop.delivery, o.get("delivery_variant_id")).get("price")));
		values(list(o.get("fields")), in.get("fields_values_attributes"), errors);
		final Map<String, Object> client = map(o.get("client")), ship = map(o.get("ship"));
		part(client, in.get("client"), CLIENT_KEYS, errors);
		part(ship, in.get("shipping_address_attributes"), SHIP_KEYS, errors);
		for (String k : new String[]{"name", "phone"})
			if (str(ship.get(k)).isEmpty()) ship.put(k, client.get(k));
		lines(list(o.get("lines")), list(in.get("order_lines_attributes")), errors);
		discounts(list(o.get("discounts")), list(in.get("discounts_attributes")), errors);
		if (list(o.get("lines")).isEmpty()) error(errors, "order_lines", "Добавьте в заказ хотя бы один товар");
		for (Object fo : shop.fields) {
			final Map<String, Object> f = map(fo);
			if (!Boolean.TRUE.equals(f.get("obligatory")) || Boolean.FALSE.equals(f.get("active"))) continue;
			final long destiny = ((Number) f.get("destiny")).longValue();
			final Map<String, Object> target = destiny == 2 ? client : destiny == 1 ? ship : o;
			final String sn = str(f.get("system_name"));
			final String v = sn.isEmpty() ? valueOf(list(target.get("fields")), f.get("id")) : str(target.get(sn));
			if (v.trim().isEmpty() || v.equals("0") && str(f.get("type")).contains("Checkbox"))
				error(errors, sn.isEmpty() ? "field_" + f.get("id") : sn, "Поле «" + f.get("title") + "» не может быть пустым");
		}
	}

	private void part(Map<String, Object> target, Object in, String[] keys, Map<String, List<String>> errors) {
		if (!(in instanceof Map)) return;
		for (String k : keys)
			if (map(in).containsKey(k)) target.put(k, str(map(in).get(k)));
		values(list(target.get("fields")), map(in).get("fields_values_attributes"), errors);
	}

	private static boolean destroy(Map<String, Object> e) {
		final String d = str(e.get("_destroy"));
		return d.equals("true") || d.equals("1");
	}

	private static String valueOf(List<Object> values, Object fieldId) {
		for (Object v : values)
			if (num(fieldId).equals(num(map(v).get("field_id")))) return str(map(v).get("value"));
		return "";
	}

	/** Extra-field values: by "id" to change or _destroy one, by "field_id" to set one. */
	private void values(List<Object> stored, Object attrs, Map<String, List<String>> errors) {
		for (Object a : list(attrs)) {
			final Map<String, Object> e = map(a);
			Map<String, Object> cur = e.containsKey("id") ? byId(stored, e.get("id")) : null;
			if (e.containsKey("id") && cur == null) {
				error(errors, "fields_values", "Значение " + e.get("id") + " не найдено");
				continue;
			}
			if (cur == null) {
				final Map<String, Object> f = shop.field(e.get("field_id"));
				if (f == null) {
					error(errors, "fields_values", "Поле " + e.get("field_id") + " не найдено");
					continue;
				}
				for (Object s : stored)
					if (num(f.get("id")).equals(num(map(s).get("field_id")))) cur = map(s);
				if (cur == null) stored.add(cur = obj("id", shop.nextId(), "field_id", f.get("id"), "value", ""));
			}
			if (destroy(e)) stored.remove(cur);
			else if (e.containsKey("value"))
				cur.put("value", e.get("value") instanceof Boolean ? ((Boolean) e.get("value") ? "1" : "0") : str(e.get("value")));
		}
	}

	/** Lines: by "id" to change the quantity or _destroy one, by "variant_id" to add one. */
	private void lines(List<Object> lines, List<Object> attrs, Map<String, List<String>> errors) {
		for (Object a : attrs) {
			final Map<String, Object> e = map(a);
			Map<String, Object> line;
			if (e.containsKey("id")) {
				line = byId(lines, e.get("id"));
				if (line == null) {
					error(errors, "order_lines", "Позиция " + e.get("id") + " не найдена");
					continue;
				}
				if (destroy(e)) {
					lines.remove(line);
					continue;
				}
			} else {
				final Object[] pv = shop.variant(e.get("variant_id"));
				if (pv == null) {
					error(errors, "order_lines", "Товар (вариант " + e.get("variant_id") + ") не найден");
					continue;
				}
				final Map<String, Object> p = map(pv[0]), v = map(pv[1]);
				final String vt = str(v.get("title"));
				line = obj("id", shop.nextId(), "variant_id", v.get("id"), "product_id", p.get("id"),
						"title", vt.isEmpty() || vt.equals(p.get("title")) ? p.get("title") : p.get("title") + " (" + vt + ")",
						"sku", v.get("sku"), "quantity", 1.0, "price", v.get("price"));
				lines.add(line);
			}
			if (e.containsKey("quantity")) {
				final Double q = num(e.get("quantity"));
				if (q == null || q <= 0) error(errors, "quantity", "Количество должно быть больше 0");
				else line.put("quantity", q);
			}
		}
	}

	/** Discounts: type_id 1 is a percent, 2 an amount; by "id" to change or _destroy one. */
	private void discounts(List<Object> discounts, List<Object> attrs, Map<String, List<String>> errors) {
		for (Object a : attrs) {
			final Map<String, Object> e = map(a);
			Map<String, Object> d = null;
			if (e.containsKey("id") && (d = byId(discounts, e.get("id"))) == null) {
				error(errors, "discounts", "Скидка " + e.get("id") + " не найдена");
				continue;
			}
			if (d != null && destroy(e)) {
				discounts.remove(d);
				continue;
			}
			if (d == null) discounts.add(d = obj("id", shop.nextId(), "type_id", 2L, "description", "", "value", 0.0));
			if (e.containsKey("type_id")) {
				final Double t = num(e.get("type_id"));
				if (t == null || t != 1 && t != 2) error(errors, "discounts", "Неизвестный вид скидки");
				else d.put("type_id", t.longValue());
			}
			if (e.containsKey("discount")) {
				final Double v = num(e.get("discount"));
				if (v == null || v < 0 || v > 100 && Long.valueOf(1).equals(d.get("type_id")))
					error(errors, "discounts", "Неверный размер скидки");
				else d.put("value", v);
			}
			if (e.containsKey("description")) d.put("description", str(e.get("description")));
		}
	}

	private static double subtotal(Map<String, Object> o) {
		double sum = 0;
		for (Object l : list(o.get("lines"))) sum += (Double) map(l).get("quantity") * (Double) map(l).get("price");
		return sum;
	}

	private static double amount(Map<String, Object> d, double subtotal) {
		final double v = (Double) d.get("value");
		return Long.valueOf(1).equals(d.get("type_id")) ? subtotal * v / 100 : v;
	}

	double total(Map<String, Object> o) {
		final double sub = subtotal(o);
		double off = 0;
		for (Object d : list(o.get("discounts"))) off += amount(map(d), sub);
		return Math.max(0, sub - off) + (Double) o.get("delivery_price");
	}

	// ------------------------------------------------------------------ XML

	static void el(StringBuilder b, String name, Object value) {
		b.append('<').append(name).append('>')
				.append(str(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}

	private static String typeName(String type) {
		return type.contains("Checkbox") ? "Чекбокс" : type.contains("Select") ? "Выпадающий список"
				: type.contains("TextArea") ? "Текст многострочный" : type.contains("TextField") ? "Текст" : type;
	}

	private void values(StringBuilder b, Object stored) {
		b.append("<fields-values>");
		for (Object o : list(stored)) {
			final Map<String, Object> v = map(o), f = shop.field(v.get("field_id"));
			b.append("<fields_value>");
			el(b, "id", v.get("id"));
			el(b, "field_id", v.get("field_id"));
			el(b, "type", typeName(str(f.get("type"))));
			el(b, "name", f.get("title"));
			el(b, "value", v.get("value"));
			b.append("</fields_value>");
		}
		b.append("</fields-values>");
	}

	/** One order as the app's OrderItem reads it; each block's own scalars come before nested ones. */
	String xml(Map<String, Object> o) {
		final StringBuilder b = new StringBuilder("<order>");
		final Map<String, Object> dv = byId(shop.delivery, o.get("delivery_variant_id")), pg = byId(shop.payments, o.get("payment_gateway_id"));
		el(b, "id", o.get("id"));
		el(b, "number", o.get("number"));
		el(b, "comment", o.get("comment"));
		el(b, "coupon", o.get("coupon"));
		el(b, "fulfillment-status", o.get("fulfillment_status"));
		el(b, "financial-status", o.get("financial_status"));
		el(b, "delivery-title", dv == null ? "" : dv.get("title"));
		el(b, "delivery-description", dv == null ? "" : dv.get("description"));
		el(b, "delivery-variant-id", o.get("delivery_variant_id"));
		el(b, "items-price", money(subtotal(o)));
		el(b, "total-price", money(total(o)));
		el(b, "created-at", TIME.format((LocalDateTime) o.get("created_at")));
		el(b, "updated-at", TIME.format((LocalDateTime) o.get("updated_at")));
		el(b, "delivery-date", o.get("delivery_date"));
		el(b, "delivery-from-hour", o.get("delivery_from_hour"));
		el(b, "delivery-to-hour", o.get("delivery_to_hour"));
		el(b, "delivery-price", money((Double) o.get("delivery_price")));
		el(b, "payment-description", pg == null ? "" : pg.get("description"));
		el(b, "payment-title", pg == null ? "" : pg.get("title"));
		el(b, "payment-gateway-id", o.get("payment_gateway_id"));
		el(b, "referer", o.get("referer"));
		el(b, "first-referer", o.get("referer"));
		final Map<String, Object> c = map(o.get("client")), s = map(o.get("ship"));
		b.append("<client>");
		for (String k : new String[]{"id", "name", "phone", "email"}) el(b, k, c.get(k));
		values(b, c.get("fields"));
		b.append("</client><shipping-address>");
		for (String k : new String[]{"name", "surname", "middlename", "state", "city", "zip", "address", "country", "phone"}) el(b, k, s.get(k));
		final Map<String, Object> country = byCode(str(s.get("country")));
		final StringBuilder full = new StringBuilder();
		for (Object part : new Object[]{s.get("zip"), country == null ? s.get("country") : country.get("title"), s.get("state"), s.get("city"), s.get("address")})
			if (!str(part).isEmpty()) full.append(full.length() > 0 ? ", " : "").append(part);
		el(b, "full-delivery-address", full);
		values(b, s.get("fields"));
		b.append("</shipping-address>");
		values(b, o.get("fields"));
		b.append("<discounts>");
		final double sub = subtotal(o);
		for (Object x : list(o.get("discounts"))) {
			final Map<String, Object> d = map(x);
			b.append("<discount>");
			el(b, "id", d.get("id"));
			el(b, "type-id", d.get("type_id"));
			el(b, "description", d.get("description"));
			el(b, "percent", Long.valueOf(1).equals(d.get("type_id")) ? d.get("value") : "");
			el(b, "amount", money(amount(d, sub)));
			b.append("</discount>");
		}
		b.append("</discounts><order-lines>");
		for (Object x : list(o.get("lines"))) {
			final Map<String, Object> l = map(x);
			b.append("<order-line>");
			for (String k : new String[]{"id", "variant_id", "product_id", "title", "quantity"}) el(b, k.replace('_', '-'), l.get(k));
			el(b, "sale-price", money((Double) l.get("price")));
			el(b, "sku", l.get("sku"));
			b.append("</order-line>");
		}
		return b.append("</order-lines></order>").toString();
	}

	private Map<String, Object> byCode(String code) {
		for (Object c : shop.countries)
			if (code.equals(map(c).get("code"))) return map(c);
		return null;
	}
}
