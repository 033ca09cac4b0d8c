/*
 * Signs in to the second shop and checks that account data, which loads asynchronously, reaches
 * the screens. The currency sign shows in order sums, the server's order views plus local
 * favourites show in the filter spinner, and the shop title shows on the accounts screen.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.prinenia.activities.AccountsTest.accounts;
import static ru.prinenia.activities.SignInTest.signIn;
import static ru.prinenia.activities.SignInTest.waitForOrders;

import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import ru.prinenia.Files.Login;
import ru.prinenia.R;

/** The shop's account data arrives after sign-in and shows on the screens. */
public class AccountDataTest extends AppTest {
	@Test
	public void currencyOrderViewsAndShopTitleShow() throws Exception {
		final OrdersActivity orders = signIn(SHOP2, EMAIL2, PASSWORD2);
		final Login.LoginData data = Login.getLoginData();
		// More than two titles means the server's views have replaced the single default view,
		// since genTitleList always appends favourites.
		waitUntil(() -> !data.getCurrencyCode().isEmpty() && !data.getBillingInfo().title.isEmpty()
				&& data.getOrderViews().genTitleList().size() > 2);
		waitForOrders(orders);
		final ListView list = (ListView) orders.findViewById(R.id.orderList);
		final TextView sum = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.order_sum);
		assertTrue(sum.getText().toString(), sum.getText().toString().startsWith("$"));

		orders.findViewById(R.id.titleText).performClick();
		final Adapter views = ((Spinner) orders.findViewById(R.id.filterSpinner)).getAdapter();
		// Four server views plus favourites, which stays last, at index 4.
		assertEquals(5, views.getCount());
		assertEquals("Новые", views.getItem(1));
		assertEquals("Избранные", views.getItem(4));

		assertEquals("Книжная полка", ((TextView) accounts(orders).findViewById(R.id.title)).getText().toString());
	}
}
