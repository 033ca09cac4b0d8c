/*
 * Gives the order tests one sign-in path and shared access to the orders screen. signIn() logs in
 * through AppTest, keeps the activity and its order list, and waits until the first load has
 * finished. Until signIn() is called, orders and list are null, so each helper here needs it
 * first.
 */
package ru.prinenia.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;


import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;

/** Signs in through the login form and opens the orders screen it starts. */
abstract class OrdersBase extends AppTest {
	OrdersActivity orders;
	ListView list;

	OrdersActivity signIn() throws Exception {
		orders = signIn(SHOP, EMAIL, PASSWORD);
		list = orders.findViewById(R.id.orderList);
		waitUntil(() -> !orders.loadInProcess && list.getVisibility() == View.VISIBLE);
		return orders;
	}

	static void idle() {
		// Runs the main-looper tasks that clicks and selections post, so their effects show before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	OrderItem item(int i) {
		return (OrderItem) list.getAdapter().getItem(i);
	}

	/**
	 * Tapping the title brings up the view filter, and the selection starts a reload that the
	 * method waits out.
	 */
	void pickView(int pos) throws Exception {
		orders.findViewById(R.id.titleText).performClick();
		final Spinner spinner = orders.findViewById(R.id.filterSpinner);
		spinner.setSelection(pos);
		idle();
		waitUntil(() -> !orders.loadInProcess);
	}

	void star(int i) {
		// Builds a fresh row view for the position and clicks its star, which changes the
		// favourite state of the item behind it.
		list.getAdapter().getView(i, null, list).findViewById(R.id.star_block).performClick();
	}
}
