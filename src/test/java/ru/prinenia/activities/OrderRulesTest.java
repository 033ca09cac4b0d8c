/*
 * Tests BasketFields and OrderSearchForm directly rather than through the screen. It covers forms
 * built before the shop's field list has loaded, separate values per form, the JSON body
 * genJSONText builds for a new and an edited order, and the search query string.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ru.prinenia.Basket.BasketFieldVariant;
import ru.prinenia.Basket.BasketFields;
import ru.prinenia.Files.Login;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.ProductEdit.OrderSearchForm;
import ru.prinenia.R;
import ru.prinenia.field.BasketFieldSelect;

/** The rules the order forms rest on: own values per form, fields that come late, the JSON sent, the search query. */
public class OrderRulesTest extends OrdersBase {
	@Test
	public void formsMadeBeforeTheAccountDataGetItsFieldsAndKeepOwnValues() throws Exception {
		signIn();
		// The login data is set here so that BasketFields built in this test load their fields for
		// the signed-in shop.
		Login.curLoginData = new Login.LoginData(SHOP, EMAIL, PASSWORD);
		final BasketFields early = new BasketFields(), other = new BasketFields();
		// Right after construction the delivery select has no options. They arrive later, so the
		// wait polls until delivery and payment options and the field with id 9 are all present.
		final BasketFieldSelect delivery = (BasketFieldSelect) early.getFieldBySystemName("delivery_variant_id");
		assertTrue(delivery.optionsEmpty());
		waitUntil(() -> !delivery.optionsEmpty() && early.getFieldById("9") != null
				&& !((BasketFieldSelect) early.getFieldBySystemName("payment_gateway_id")).optionsEmpty());
		final ViewGroup form = early.getOrderLL(orders);
		assertNotNull(OrderFormTest.find(form, "\u0423\u043f\u0430\u043a\u043e\u0432\u043a\u0430"));
		assertNotNull(OrderFormTest.find(form, "\u0410\u0434\u0440\u0435\u0441"));
		// A field the shop has switched off is not offered.
		assertNull(OrderFormTest.find(form, "Старое поле"));
		// A value set on one form leaves the other form's field empty, and each form has its own
		// field objects.
		early.getFieldBySystemName("name").setValue("A");
		other.getOrderLL(orders);
		assertEquals("", other.getFieldBySystemName("name").getValueAPI());
		assertTrue(delivery != other.getFieldBySystemName("delivery_variant_id"));
	}

	@Test
	public void jsonOfNewAndEditedOrders() throws Exception {
		signIn();
		final OrderItem order = item(0); // 1032: two lines and a discount
		final BasketFields created = new BasketFields();
		created.getOrderLL(orders);
		// The same variant twice becomes a single line of 2.0. A third line added and then removed
		// with the neutral button is left out of a new order's JSON altogether.
		created.addProductVariant(variant(order.productList.get(0).variantId));
		created.addProductVariant(variant(order.productList.get(0).variantId));
		final BasketFieldVariant dropped = new BasketFieldVariant(new JSONObject(variant(order.productList.get(1).variantId)));
		created.addProductVariant(dropped);
		dropped.onClick((DialogInterface) null, DialogInterface.BUTTON_NEUTRAL);
		JSONObject json = new JSONObject(created.genJSONText(true)).getJSONObject("order");
		// A new order's JSON carries no top-level id, includes the client block and sets force to
		// true.
		assertFalse(new JSONObject(created.genJSONText(true)).has("id"));
		assertTrue(json.has("client"));
		assertTrue(json.getBoolean("force"));
		JSONArray lines = json.getJSONArray("order_lines_attributes");
		assertEquals(1, lines.length());
		assertEquals(order.productList.get(0).variantId, lines.getJSONObject(0).getString("variant_id"));
		assertEquals("2.0", lines.getJSONObject(0).getString("quantity"));

		// For an edited order, the line removed with the neutral button is still sent, with its id
		// and _destroy set to true. The existing discount keeps its id and takes the new amount
		// 15.0 with type_id 1, and the added discount goes out with type_id 2 and 50.0.
		final BasketFields edited = new BasketFields(order);
		final ViewGroup form = edited.getOrderLL(orders);
		final ViewGroup rows = form.findViewById(R.id.variants_fields);
		rows.getChildAt(1).findViewById(R.id.detail_product_variant).performClick();
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		((ViewGroup) form.findViewById(R.id.discounts_fields)).getChildAt(0).findViewById(R.id.order_form_discount).performClick();
		d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.discount_value)).setText("15");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		form.findViewById(R.id.add_discount_btn).performClick();
		d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.discount_value)).setText("50");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		final JSONObject top = new JSONObject(edited.genJSONText(true));
		assertEquals(order.id, top.getString("id"));
		// An edit is sent with the order id at the top level, _method PUT, and no client block.
		assertEquals("PUT", top.getString("_method"));
		json = top.getJSONObject("order");
		assertFalse(json.has("client"));
		lines = json.getJSONArray("order_lines_attributes");
		assertEquals(order.productList.get(0).id, lines.getJSONObject(0).getString("id"));
		assertEquals(order.productList.get(1).id, lines.getJSONObject(1).getString("id"));
		assertTrue(lines.getJSONObject(1).getBoolean("_destroy"));
		final JSONArray discounts = json.getJSONArray("discounts_attributes");
		assertEquals(2, discounts.length());
		assertEquals(order.discountList.get(0).id, discounts.getJSONObject(0).getString("id"));
		assertEquals("15.0", discounts.getJSONObject(0).getString("discount"));
		assertEquals(1, discounts.getJSONObject(0).getInt("type_id"));
		assertEquals(2, discounts.getJSONObject(1).getInt("type_id"));
		assertEquals("50.0", discounts.getJSONObject(1).getString("discount"));
		assertEquals(order.deliveryVariantId, json.getString("delivery_variant_id"));
	}

	@Test
	public void searchQueryOfAnUntouchedForm() throws Exception {
		signIn();
		final OrderSearchForm form = new OrderSearchForm();
		// An untouched form sends empty q and payment_status and sorts by created_at, descending.
		assertEquals("q=&payment_status=&sort=created_at&sort_order=desc", form.genCgiParams());
		form.onTextChanged("\u041c\u0430\u0440\u0438\u044f & 1", 0, 0, 0);
		// The search text is URL-encoded as UTF-8 in form style, with spaces as plus signs and the
		// ampersand as %26.
		assertTrue(form.genCgiParams().startsWith("q=%D0%9C%D0%B0%D1%80%D0%B8%D1%8F+%26+1&"));
	}

	static String variant(String id) throws Exception {
		// Builds the variant JSON in the shape addProductVariant and BasketFieldVariant read: id,
		// title, a price of 10, quantity 1 and unit pce.
		return new JSONObject().put("id", id).put("title", "t").put("price", "10").put("quantity", "1").put("unit", "pce").toString();
	}
}
