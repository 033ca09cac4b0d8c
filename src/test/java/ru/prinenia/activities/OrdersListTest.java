package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

import ru.prinenia.Files.FileTools;
import ru.prinenia.R;
import ru.prinenia.Threads.Task;

/** Job 4: the orders list. */
public class OrdersListTest extends OrdersBase {
	@Test
	public void pagesViewsStarsAndRefresh() throws Exception {
		signIn();
		assertEquals(26, list.getCount());
		assertTrue(item(25).isMoreItem());
		star(0);
		assertTrue(item(0).favorite);
		assertTrue(FileTools.getContentFromFile(2).contains("<number>1032</number>"));

		list.performItemClick(null, 25, 0);
		waitUntil(() -> !orders.loadInProcess && list.getCount() == 32);
		assertFalse(item(31).isMoreItem());

		// pull to refresh: the first page again, its star kept
		orders.onRefresh();
		waitUntil(() -> !orders.loadInProcess && list.getCount() == 26);
		assertTrue(item(0).favorite);

		pickView(1);
		assertTrue(Task.webCacheContains("https://" + SHOP + "/admin/orders.xml?fulfillment_status=new&page=1"));
		for (int i = 0; i < list.getCount(); i++) assertEquals("new", item(i).fulfillmentStatus);

		pickView(4); // favourites, from the file
		waitUntil(() -> list.getCount() == 1);
		assertEquals("1032", item(0).number);
		assertTrue(item(0).favorite);
		star(0);
		assertFalse(FileTools.getContentFromFile(2).contains("<number>1032</number>"));
	}

	void pickView(int pos) throws Exception {
		orders.findViewById(R.id.titleText).performClick();
		final Spinner spinner = orders.findViewById(R.id.filterSpinner);
		spinner.setSelection(pos);
		waitUntil(() -> !orders.loadInProcess && list.getAdapter() != null && spinner.getSelectedItemPosition() == pos);
		idle();
	}
}
