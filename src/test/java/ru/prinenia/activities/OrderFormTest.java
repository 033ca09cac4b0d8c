/*
 * Drives the orders screen's new-order and edit-order forms the way a user would, by clicking real
 * views and answering the dialogs they open. The helpers find a form field by the text of its
 * field_name label, with or without a trailing asterisk. They then step up to the label's parent
 * to reach the inputLineLayout row, where they read the field_value text, type through the edit
 * dialog the row opens, or set the Spinner inside it. Each helper that clicks drains the main
 * looper afterwards, so the next helper sees the dialog or view that the click produced.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;

/** Job 7: the new-order and order-edit forms. */
public class OrderFormTest extends OrdersBase {
	/**
	 * Titles that find() compares against each field_name label. EMPTY is the text the value view
	 * of an unfilled field shows, as the second test asserts on a fresh new-order form.
	 */
	static final String COMMENT = "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439", PACKING = "\u0423\u043f\u0430\u043a\u043e\u0432\u043a\u0430";
	static final String NAME = "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u043d\u043e\u0435 \u043b\u0438\u0446\u043e", EMPTY = "\u043f\u0443\u0441\u0442\u043e";

	@Test
	public void newOrderChecksLinesDiscountsAnd422() throws Exception {
		signIn();
		// The line is taken from the first listed order before the form opens. Its variant id,
		// title and sale price are then fed back as the catalogue's answer in addLine and used for
		// the expected total.
		final OrderItem.OrderProduct line = item(0).productList.get(0);
		orders.findViewById(R.id.imgBtnAdd).performClick();
		// Saving a blank form must stop at the required-fields check. With the three contact
		// fields filled, the next save must stop at the empty-lines check, so required fields are
		// checked before the line list.
		save();
		assertEquals("\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u0432\u0441\u0435 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u043f\u043e\u043b\u044f!", message());
		type(NAME, "\u0418\u0432\u0430\u043d");
		type("\u0422\u0435\u043b\u0435\u0444\u043e\u043d", "+7 900 000-00-00");
		type("\u0410\u0434\u0440\u0435\u0441", "\u0443\u043b. \u041b\u0435\u0441\u043d\u0430\u044f, 1");
		save();
		assertEquals("\u0414\u043e\u0431\u0430\u0432\u044c\u0442\u0435 \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u0442\u043e\u0432\u0430\u0440!", message());

		// The same variant is added twice, and the form must show a quantity of 2.0 for it.
		addLine(line);
		addLine(line);
		assertTrue(shown(form(), "2.0 \u0448\u0442."));
		// Choosing delivery option 1 fills the delivery price field with 300.0, and that price is
		// part of the expected total below.
		choose("\u0421\u043f\u043e\u0441\u043e\u0431 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438", 1);
		assertEquals("300.0", value("\u0426\u0435\u043d\u0430 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438, \u0440\u0443\u0431."));
		choose("\u0421\u043f\u043e\u0441\u043e\u0431 \u043e\u043f\u043b\u0430\u0442\u044b", 2);
		choose(PACKING, 2);
		// The discount dialog gets a name and an amount of 100. The positive button adds the
		// discount, and idle() lets the form redraw before the next step.
		form().findViewById(R.id.add_discount_btn).performClick();
		final AlertDialog discount = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) discount.findViewById(R.id.discount_name)).setText("\u0410\u043a\u0446\u0438\u044f");
		((EditText) discount.findViewById(R.id.discount_value)).setText("100");
		discount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// A negative delivery price gets past the form's own checks, so the error comes back from
		// the server. Its text must appear in a message dialog and no toast may be shown. Saving
		// runs in the background, so the test waits for loadInProcess to clear before reading the
		// dialog.
		type("\u0426\u0435\u043d\u0430 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438, \u0440\u0443\u0431.", "-5");
		save();
		waitUntil(() -> !orders.loadInProcess);
		assertEquals("\u0426\u0435\u043d\u0430 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043c\u0435\u043d\u044c\u0448\u0435 0", message());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		type("\u0426\u0435\u043d\u0430 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438, \u0440\u0443\u0431.", "300");
		save();
		// On success the form closes and the list reappears with the new order at position 0.
		waitUntil(() -> !orders.loadInProcess && list.getVisibility() == View.VISIBLE);
		assertEquals("\u0417\u0430\u043a\u0430\u0437 1033 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0437\u0434\u0430\u043d!", ShadowToast.getTextOfLatestToast());
		final OrderItem created = item(0);
		assertEquals("1033", created.number);
		assertEquals("2", created.productList.get(0).quantity);
		assertEquals(1, created.discountList.size());
		assertEquals("2", created.paymentGatewayId);
		assertEquals("1", created.deliveryVariantId);
		assertEquals("\u0418\u0432\u0430\u043d", created.getClientName());
		// The expected total is two of the line's sale price plus 300 delivery minus the 100
		// discount. For example, a sale price of 500 gives 1000 + 300 - 100 = 1200.
		assertEquals(2 * Double.parseDouble(line.salePrice) + 300 - 100, Double.parseDouble(created.totalPrice), 0.001);
	}

	@Test
	public void editOrderThenNewFormStartsEmptyAndCancelDialogs() throws Exception {
		signIn();
		// Opens the order at position 2, and the edit button then loads its stored values into the
		// form.
		list.performItemClick(null, 2, 0);
		orders.findViewById(R.id.imgBtnEdit).performClick();
		assertEquals("\u041f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0437\u0430 \u0447\u0430\u0441", value(COMMENT));
		assertEquals("\u041f\u043e\u0434\u0430\u0440\u043e\u0447\u043d\u0430\u044f", value(PACKING));
		// the list behind the row opens on the order's option, past the "not chosen" entry
		final ViewGroup packing = (ViewGroup) row(PACKING);
		assertEquals(value(PACKING), ((Spinner) packing.getChildAt(packing.getChildCount() - 1)).getSelectedItem());
		final ViewGroup lines = form().findViewById(R.id.variants_fields);
		// The first line's quantity dialog gets 3. The second line's neutral button removes that
		// line, so after the save the order has a single line with quantity 3.
		lines.getChildAt(0).findViewById(R.id.detail_product_variant).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("3");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		lines.getChildAt(1).findViewById(R.id.detail_product_variant).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		save();
		waitUntil(() -> !orders.loadInProcess && orders.findViewById(R.id.imgBtnEdit).getVisibility() == View.VISIBLE);
		assertEquals("\u0417\u0430\u043a\u0430\u0437 1030 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, item(2).productList.size());
		assertEquals("3", item(2).productList.get(0).quantity);

		// Changing a field and pressing back must ask for confirmation. Confirming discards the
		// edit and returns to the detail, where the edit button is visible again.
		orders.findViewById(R.id.imgBtnEdit).performClick();
		type(COMMENT, "\u0434\u0440\u0443\u0433\u043e\u0439");
		orders.findViewById(R.id.headerBackBtn).performClick();
		assertTrue(cancel().startsWith("\u0412\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435"));
		assertEquals(View.VISIBLE, orders.findViewById(R.id.imgBtnEdit).getVisibility());

		// Back from the detail to the list, then the new-order form must start empty and not carry
		// over the edited order's values.
		orders.findViewById(R.id.headerBackBtn).performClick();
		orders.findViewById(R.id.imgBtnAdd).performClick();
		assertEquals(EMPTY, value(COMMENT));
		assertEquals(EMPTY, value(NAME));
		assertEquals("\u041d\u0435 \u0432\u044b\u0431\u0440\u0430\u043d\u043e", value(PACKING));
		type(NAME, "\u0418\u0432\u0430\u043d");
		orders.findViewById(R.id.headerBackBtn).performClick();
		assertTrue(cancel().startsWith("\u0412\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0435"));
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/**
	 * Checks the title of the latest dialog and reads its message before pressing the positive
	 * button, since the click closes it. The message is returned so the caller can check whether
	 * an edit or a creation was cancelled.
	 */
	static String cancel() {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u041e\u0442\u043c\u0435\u043d\u0430 \u0437\u0430\u043a\u0430\u0437\u0430", shadowOf(d).getTitle().toString());
		final String m = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return m;
	}

	View form() {
		return orders.findViewById(R.id.det_ord_container);
	}

	void save() {
		orders.findViewById(R.id.imgBtnSave).performClick();
		idle();
	}

	/**
	 * Returns the message of whatever dialog was shown last and closes it. It must be called right
	 * after the action that raises the dialog, otherwise an older dialog is read.
	 */
	static String message() {
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		final String m = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return m;
	}

	/** The input row of the form field with this title. */
	View row(String title) {
		final View name = find(form(), title);
		// The label and its input row share a parent. If no label matches, find() returns null and
		// this line throws.
		return ((View) name.getParent()).findViewById(R.id.inputLineLayout);
	}

	String value(String title) {
		return ((TextView) row(title).findViewById(R.id.field_value)).getText().toString();
	}

	void type(String title, String text) {
		row(title).performClick();
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Sets the position on each Spinner that is a direct child of the row, so the position counts
	 * entries from the top of that Spinner's list.
	 */
	void choose(String title, int position) {
		final ViewGroup line = (ViewGroup) row(title);
		line.performClick();
		for (int k = 0; k < line.getChildCount(); k++)
			if (line.getChildAt(k) instanceof Spinner) ((Spinner) line.getChildAt(k)).setSelection(position);
		idle();
	}

	void addLine(OrderItem.OrderProduct p) throws Exception {
		// The add button starts CatalogActivity for a result. The test answers that request itself
		// with RESULT_OK and an intent whose data URI is the variant's JSON text, with quantity 1
		// and unit pce.
		form().findViewById(R.id.add_variant_btn).performClick();
		final Intent chooser = shadowOf(orders).getNextStartedActivityForResult().intent;
		assertEquals(CatalogActivity.class.getName(), chooser.getComponent().getClassName());
		final JSONObject v = new JSONObject().put("id", p.variantId).put("title", p.title).put("price", p.salePrice).put("quantity", "1").put("unit", "pce");
		shadowOf(orders).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(v.toString())));
		idle();
	}

	/**
	 * Searches depth-first in child order and returns the first matching field_name label, or null
	 * when none matches. A label whose text is the title plus an asterisk also matches.
	 */
	static TextView find(View v, String title) {
		if (v instanceof TextView && v.getId() == R.id.field_name
				&& (((TextView) v).getText().toString().equals(title) || ((TextView) v).getText().toString().equals(title + "*"))) return (TextView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			final TextView t = find(((ViewGroup) v).getChildAt(i), title);
			if (t != null) return t;
		}
		return null;
	}

	static boolean shown(View v, String text) {
		// Uses the same text search as the order detail tests.
		return OrderDetailTest.shown(v, text);
	}
}
