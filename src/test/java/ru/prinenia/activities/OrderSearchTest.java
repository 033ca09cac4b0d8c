/*
 * Drives the order search form on the orders screen, where the first press of the search button
 * opens the form and the second sends it. The helpers reach the i-th row of a form block and
 * either tick options in the multi-choice dialog the row opens or set the Spinner inside it. The
 * results are then checked against the cached request URL and the listed orders.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.R;
import ru.prinenia.Threads.Task;

/** Job 6: the order search form. */
public class OrderSearchTest extends OrdersBase {
	@Test
	public void fieldsSentResultsListedAndBack() throws Exception {
		signIn();
		orders.findViewById(R.id.imgBtnSearch).performClick();
		// The status dialog ticks item 0 and then item 1 before confirming.
		check(R.id.status_fields, 0, 1); // Новый
		check(R.id.delivery_fields, 0, 1); // the first payment gateway
		pick(R.id.sort_fields, 0, 2); // По сумме
		orders.findViewById(R.id.imgBtnSearch).performClick();
		waitUntil(() -> !orders.loadInProcess);
		// The exact request URL must be in the web cache, so parameter order and the array form of
		// the status and gateway parameters both matter.
		assertTrue(Task.webCacheContains("https://" + SHOP + "/admin/orders.xml?q=&fulfillment_status[]=new"
				+ "&payment_status=&payment_gateway_id[]=1&sort=total_price&sort_order=desc&page=1"));
		assertTrue(list.getCount() > 1);
		for (int i = 0; i < list.getCount(); i++) {
			assertEquals("new", item(i).fulfillmentStatus);
			assertEquals("1", item(i).paymentGatewayId);
			// Sorting by sum gives a non-increasing total down the list.
			if (i > 0) assertTrue(Double.parseDouble(item(i - 1).totalPrice) >= Double.parseDouble(item(i).totalPrice));
		}

		orders.findViewById(R.id.headerBackBtn).performClick();
		// Back leaves the search and reloads the full first page of 25 orders plus the more row.
		waitUntil(() -> !orders.loadInProcess && list.getVisibility() == View.VISIBLE && list.getCount() == 26);

		orders.findViewById(R.id.imgBtnSearch).performClick();
		((EditText) orders.findViewById(R.id.search_word)).setText("zzz");
		orders.findViewById(R.id.imgBtnSearch).performClick();
		waitUntil(() -> !orders.loadInProcess);
		assertEquals("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", ((TextView) orders.findViewById(R.id.info_text)).getText().toString());
	}

	@Test
	public void searchUnderTheFavouritesViewIsPaged() throws Exception {
		signIn();
		// Under the favourites view a search still goes to the server and is paged. It gives 25
		// orders plus a more row, and showing that row loads the list up to 32.
		pickView(4); // favourites
		orders.findViewById(R.id.imgBtnSearch).performClick();
		orders.findViewById(R.id.imgBtnSearch).performClick();
		waitUntil(() -> !orders.loadInProcess);
		assertTrue(item(25).isMoreItem());
		list.getAdapter().getView(25, null, list);
		waitUntil(() -> !orders.loadInProcess && list.getCount() == 32);
	}

	View row(int block, int i) {
		// Rows are looked up by index within one block of the search form.
		return ((ViewGroup) orders.findViewById(R.id.searchForm).findViewById(block)).getChildAt(i).findViewById(R.id.inputLineLayout);
	}

	/**
	 * Opens the row's multi-choice dialog, ticks item 0 and then the given option, and confirms
	 * with the positive button.
	 */
	void check(int block, int i, int option) {
		row(block, i).performClick();
		idle();
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		final ListView items = d.getListView();
		shadowOf(items).performItemClick(0);
		shadowOf(items).performItemClick(option);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Sets every Spinner directly inside the row to the given position.
	 */
	void pick(int block, int i, int position) {
		final View line = row(block, i);
		line.performClick();
		for (int k = 0; k < ((ViewGroup) line).getChildCount(); k++)
			if (((ViewGroup) line).getChildAt(k) instanceof Spinner) ((Spinner) ((ViewGroup) line).getChildAt(k)).setSelection(position);
		idle();
	}
}
