/*
 * Turns JSON arrays from the server into option lists for select fields. The base class keeps a
 * single "value" string and returns it both as title and as value. The private Payment, Delivery
 * and Country subclasses read their own keys and override the getters, so callers see one type
 * whatever the source. Each static parser walks the array, builds one object per element and drops
 * elements whose key fields are empty. It returns an empty list, not null, when the array is null.
 */
package ru.prinenia.field;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Target;
import ru.prinenia.Tools.JSON;

/**
 * Представляет собой создавалку опций для выпадающих списков (select).
 */
public class BasketFieldSelectOption implements Target {
	/**
	 * Read from the "value" key with "" as the fallback. Subclasses also run this through
	 * super(jo) but answer from their own fields.
	 */
	private final String value;

	public BasketFieldSelectOption(JSONObject jo) {
		value = JSON.getStringNoNull(jo, "value", "");
	}

	public String getTitle() {
		return value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Есть у способов доставки опция: к прайсу какой суммой добавится для
	 * данной опции.
	 */
	public String getPrice() {
		// Of the subclasses here only Delivery overrides this. For every other option, null means
		// no price is added.
		return null;
	}

	public static List<BasketFieldSelectOption> parseJSONArray(JSONArray jArr) {
		final List<BasketFieldSelectOption> list = new ArrayList<BasketFieldSelectOption>();
		// The null check sits in the loop condition, so a null array simply yields an empty list.
		// A failing element is caught below and skipped while the loop goes on.
		for (int i = 0; jArr != null && i < jArr.length(); i++) {
			try {
				final BasketFieldSelectOption item = new BasketFieldSelectOption(jArr.getJSONObject(i));
				if (!item.getValue().isEmpty())
					list.add(item);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return list;
	}

	@NonNull
	public static List<BasketFieldSelectOption> parseCountries(JSONArray jArr) {
		final List<BasketFieldSelectOption> list = new ArrayList<BasketFieldSelectOption>();
		for (int i = 0; jArr != null && i < jArr.length(); i++) {
			try {
				final Country item = new Country(jArr.getJSONObject(i));
				// A country is kept only if id, title and code are all non-empty. For
				// {"id":"1","title":"Нигу","code":"NI"} the option shows "Нигу" and its value is
				// "NI".
				if (!item.id.isEmpty() && !item.title.isEmpty() && !item.code.isEmpty())
					list.add(item);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return list;
	}

	@NonNull
	public static List<BasketFieldSelectOption> parseDelivery(JSONArray jArr) {
		final List<BasketFieldSelectOption> list = new ArrayList<BasketFieldSelectOption>();
		for (int i = 0; jArr != null && i < jArr.length(); i++) {
			try {
				final Delivery item = new Delivery(jArr.getJSONObject(i));
				if (!item.getValue().isEmpty())
					list.add(item);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return list;
	}

	@NonNull
	public static List<BasketFieldSelectOption> parsePayment(JSONArray jArr) {
		final List<BasketFieldSelectOption> list = new ArrayList<BasketFieldSelectOption>();
		for (int i = 0; jArr != null && i < jArr.length(); i++) {
			try {
				final Payment item = new Payment(jArr.getJSONObject(i));
				if (!item.getValue().isEmpty())
					list.add(item);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return list;
	}

	// {"id":"8","title":"Платежное поручение через банк",
	// "description":"","with_address":true,"payment_system_id":"5"}

	private static final class Payment extends BasketFieldSelectOption {
		private final String id, title;

		private Payment(JSONObject jo) {
			super(jo);
			id = JSON.getStringNoNull(jo, "id", "");
			title = JSON.getStringNoNull(jo, "title", "");
		}

		@Override
		public final String getTitle() {
			return title;
		}

		@Override
		public final String getValue() {
			// The payment id, not the title, is the value, so parsePayment drops entries with an
			// empty id.
			return id;
		}
	}

	private static final class Delivery extends BasketFieldSelectOption {
		private final String id, title, price;

		private Delivery(JSONObject jo) {
			super(jo);
			id = JSON.getStringNoNull(jo, "id", "");
			title = JSON.getStringNoNull(jo, "title", "");
			// Falls back to "0" rather than "", so getPrice still gives a number string when the
			// key is absent.
			price = JSON.getStringNoNull(jo, "price", "0");
		}

		@Override
		public final String getTitle() {
			return title;
		}

		@Override
		public final String getValue() {
			return id;
		}

		@Override
		public final String getPrice() {
			return price;
		}
	}

	// {"id":"1","title":"Нигу","code":"NI","phone_code":"505"},
	// {"id":"2","title":"Парагвай","code":"PY","phone_code":"595"}

	private static final class Country extends BasketFieldSelectOption {
		private final String id, title, code;

		private Country(JSONObject jo) {
			super(jo);
			id = JSON.getStringNoNull(jo, "id", "");
			title = JSON.getStringNoNull(jo, "title", "");
			code = JSON.getStringNoNull(jo, "code", "");
		}

		@Override
		public final String getTitle() {
			return title;
		}

		@Override
		public final String getValue() {
			return code;
		}
	}
}
