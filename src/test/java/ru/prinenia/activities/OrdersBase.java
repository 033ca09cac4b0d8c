package ru.prinenia.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;

import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;

/** Signs in through the login form and opens the orders screen it starts. */
abstract class OrdersBase extends AppTest {
	OrdersActivity orders;
	ListView list;

	OrdersActivity signIn() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.subdomen)).setText(SHOP);
		((EditText) login.findViewById(R.id.login)).setText(EMAIL);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login_btn).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		final Intent next = shadowOf(login).getNextStartedActivity();
		orders = Robolectric.buildActivity(OrdersActivity.class, next).setup().get();
		list = orders.findViewById(R.id.orderList);
		waitUntil(() -> !orders.loadInProcess && list.getVisibility() == View.VISIBLE);
		return orders;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	OrderItem item(int i) {
		return (OrderItem) list.getAdapter().getItem(i);
	}

	void star(int i) {
		list.getAdapter().getView(i, null, list).findViewById(R.id.star_block).performClick();
	}
}
