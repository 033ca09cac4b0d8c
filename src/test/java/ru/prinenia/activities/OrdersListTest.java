/*
 * Tests the orders list screen, covering paging through the more row, switching views, starring
 * orders into the favourites file, pull to refresh, and how it shows a failed connection. An
 * unreachable shop is swapped in after sign-in, so the failures appear in the more row, in the
 * status change on a detail and in the search results.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import ru.prinenia.Files.FileTools;
import ru.prinenia.Files.Login;
import ru.prinenia.R;
import ru.prinenia.Threads.Task;

/** Job 4: the orders list. */
public class OrdersListTest extends OrdersBase {
	/**
	 * The text that a failed load puts into the more row and into the search info text.
	 */
	static final String ERROR = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f";

	@Test
	public void pagesViewsStarsAndRefresh() throws Exception {
		signIn();
		// The first page holds 25 orders plus the more row at position 25.
		assertEquals(26, list.getCount());
		assertTrue(item(25).isMoreItem());
		star(0);
		assertTrue(item(0).favorite);
		// Starring an order writes it to the favourites file.
		assertTrue(FileTools.getContentFromFile(TYPE_ORDER_FAVORITES).contains("<number>1032</number>"));

		list.getAdapter().getView(25, null, list); // the "more" row shown loads the next page
		waitUntil(() -> !orders.loadInProcess && list.getCount() == 32);
		assertFalse(item(31).isMoreItem());

		// pull to refresh: the first page again, its star kept
		orders.onRefresh();
		waitUntil(() -> !orders.loadInProcess && list.getCount() == 26);
		assertTrue(item(0).favorite);

		pickView(1);
		// View 1 requests only new orders, starting at page 1.
		assertTrue(Task.webCacheContains("https://" + SHOP + "/admin/orders.xml?fulfillment_status=new&page=1"));
		for (int i = 0; i < list.getCount(); i++) assertEquals("new", item(i).fulfillmentStatus);

		pickView(4); // favourites, from the file
		waitUntil(() -> list.getCount() == 1);
		assertEquals("1032", item(0).number);
		assertTrue(item(0).favorite);
		star(0);
		// Unstarring in the favourites view removes the order from the file.
		assertFalse(FileTools.getContentFromFile(TYPE_ORDER_FAVORITES).contains("<number>1032</number>"));
	}

	@Test
	public void connectionErrors() throws Exception {
		signIn();
		Login.curLoginData = new Login.LoginData("offline.test", EMAIL, PASSWORD); // a shop this machine can't reach
		list.performItemClick(null, 25, 0);
		waitUntil(() -> !orders.loadInProcess);
		// Loading the next page fails, and the more row shows the error in place of a number.
		assertEquals(ERROR, item(25).number);

		list.performItemClick(null, 0, 0);
		((Spinner) orders.findViewById(R.id.orderStatusSpinner)).setSelection(4);
		idle();
		waitUntil(() -> !orders.loadInProcess);
		assertEquals("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c", ((TextView) orders.findViewById(R.id.errorView)).getText().toString());
		assertEquals(View.VISIBLE, orders.findViewById(R.id.errorLayout).getVisibility());

		orders.findViewById(R.id.headerBackBtn).performClick();
		orders.findViewById(R.id.imgBtnSearch).performClick();
		// The first press opens the search form and the second sends it, and that failed search
		// leaves the error as the info text.
		orders.findViewById(R.id.imgBtnSearch).performClick();
		waitUntil(() -> !orders.loadInProcess);
		assertEquals(ERROR, ((TextView) orders.findViewById(R.id.info_text)).getText().toString());
	}
}
