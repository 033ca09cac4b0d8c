/*
 * Checks the order detail inside OrdersActivity, using OrdersBase's signIn, list, orders, item,
 * idle and star. Opening a row shows the detail; the prev button and the status spinners act on
 * the shown order. Each status change sends a request, and tests poll loadInProcess and the
 * order's fields until the answer arrives. deleteOnServer removes an order through the session
 * cookie, so a later change meets a deleted order, whether the detail is open or has been left.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.Files.FileTools;
import ru.prinenia.R;
import ru.prinenia.Threads.Task;

/** Job 5: the order detail. */
public class OrderDetailTest extends OrdersBase {
	@Test
	public void blocksNavigationStatusAndLinks() throws Exception {
		signIn();
		// Opens the third row; its detail holds the comment, source, delivery time and extra
		// fields checked next.
		list.performItemClick(null, 2, 0);
		idle();
		// Opening a detail alone must not start a change request.
		assertFalse("opening sends no change", orders.loadInProcess);
		assertEquals("\u041f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0437\u0430 \u0447\u0430\u0441", text(R.id.order_comment));
		assertEquals("yandex.ru", text(R.id.referer));
		assertEquals("\u0441 10:00 \u0434\u043e 14:00", text(R.id.delivery_time));
		assertTrue(shown(orders.findViewById(R.id.main_values), "\u041f\u043e\u0434\u0430\u0440\u043e\u0447\u043d\u0430\u044f"));
		assertTrue(shown(orders.findViewById(R.id.main_values), "\u0414\u0430"));

		orders.findViewById(R.id.prev_order_btn).performClick();
		orders.findViewById(R.id.prev_order_btn).performClick();
		assertEquals("1032", item(0).number);
		assertTrue(shown(orders.findViewById(R.id.order_lines), "\u0421\u043a\u0438\u0434\u043a\u0430 \u043f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u043e\u0433\u043e \u043a\u043b\u0438\u0435\u043d\u0442\u0430(10%)"));
		// Two prev presses reach the first order, where the prev button turns invisible.
		assertEquals(View.INVISIBLE, orders.findViewById(R.id.prev_order_btn).getVisibility());

		((Spinner) orders.findViewById(R.id.orderStatusSpinner)).setSelection(2);
		// The wait needs both the request to finish and the order to hold the new value, since the
		// flag alone may clear before the list updates.
		waitUntil(() -> !orders.loadInProcess && "approved".equals(item(0).fulfillmentStatus));
		((Spinner) orders.findViewById(R.id.finStatusSpinner)).setSelection(1);
		waitUntil(() -> !orders.loadInProcess && "paid".equals(item(0).financialStatus));
		assertEquals("\u041e\u041f\u041b\u0410\u0427\u0415\u041d", text(R.id.financial_status));

		orders.findViewById(R.id.client_phone).performClick();
		// Each contact line starts its own intent: dial, an email chooser and a geo query.
		assertEquals("tel:+79033334455", next().getDataString());
		orders.findViewById(R.id.client_email).performClick();
		assertEquals(Intent.ACTION_CHOOSER, next().getAction());
		orders.findViewById(R.id.shipping_address).performClick();
		assertTrue(next().getDataString().startsWith("geo:0,0?q="));
		((ViewGroup) orders.findViewById(R.id.order_lines)).getChildAt(0).performClick();
		final Intent product = next();
		// Tapping an order line opens CatalogActivity with the product passed in the PRODUCT_MODAL
		// extra.
		assertEquals(CatalogActivity.class.getName(), product.getComponent().getClassName());
		assertTrue(product.getStringExtra("PRODUCT_MODAL").contains("\u041d\u0435\u0436\u043d\u043e\u0441\u0442\u044c"));
	}

	@Test
	public void deletedOrderLeavesListAndFavourites() throws Exception {
		signIn();
		// The order is starred first, so the test can check that deleting it also drops it from
		// the favourites file.
		star(0);
		list.performItemClick(null, 0, 0);
		// Deleted on the server before the status change, so the change meets the deleted order
		// and shows a dialog.
		deleteOnServer(item(0).id);
		((Spinner) orders.findViewById(R.id.orderStatusSpinner)).setSelection(3);
		idle();
		waitUntil(() -> !orders.loadInProcess);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("\u0417\u0430\u043a\u0430\u0437 1032 \u0431\u044b\u043b \u0443\u0434\u0430\u043b\u0435\u043d!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After confirming, the deleted order 1032 leaves the list, and 1031 comes first.
		assertEquals("1031", item(0).number);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertFalse(FileTools.getContentFromFile(TYPE_ORDER_FAVORITES).contains("<number>1032</number>"));
	}

	@Test
	public void backBeforeTheReloadedDetail() throws Exception {
		signIn();
		list.performItemClick(null, 0, 0);
		((Spinner) orders.findViewById(R.id.orderStatusSpinner)).setSelection(2);
		// Waits until a detail_order task is running, so the back taps happen while the reload is
		// still in flight.
		waitUntil(() -> Task.running.stream().anyMatch(t -> t.getTaskType().equals("detail_order")));
		orders.findViewById(R.id.headerBackBtn).performClick();
		// Two back taps leave the detail, and the list must show once the load ends.
		orders.findViewById(R.id.headerBackBtn).performClick();
		waitUntil(() -> !orders.loadInProcess);
		assertEquals(View.VISIBLE, list.getVisibility());

		// an order deleted meanwhile: its 404 comes after the detail is left
		list.performItemClick(null, 1, 0);
		// The deletion comes after the row is opened, so its answer arrives after the detail has
		// been left.
		deleteOnServer(item(1).id);
		((Spinner) orders.findViewById(R.id.orderStatusSpinner)).setSelection(3);
		idle();
		orders.findViewById(R.id.headerBackBtn).performClick();
		orders.findViewById(R.id.headerBackBtn).performClick();
		waitUntil(() -> !orders.loadInProcess);
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	static void deleteOnServer(String id) throws Exception {
		// Takes the first stored cookie as the session.
		final Cookie session = Task.cookieStore.getCookies().get(0);
		// A POST to the test shop's delete endpoint; any answer but 200 fails the test.
		final HttpURLConnection c = (HttpURLConnection) new URL("https://" + SHOP + "/__delete_order?id=" + id).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Cookie", session.getName() + "=" + session.getValue());
		assertEquals(200, c.getResponseCode());
	}

	String text(int id) {
		return ((TextView) orders.findViewById(R.id.det_ord_container).findViewById(id)).getText().toString();
	}

	Intent next() {
		final Intent i = shadowOf(orders).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	/**
	 * Unlike find, a hidden view or a hidden parent hides every match under it, and the text must
	 * match exactly.
	 */
	static boolean shown(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
}
