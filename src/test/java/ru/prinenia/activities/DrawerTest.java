package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.R;

public class DrawerTest extends SignedInTest {
	@Test
	public void itemsOpenTheirScreensAndCloseTheSource() throws Exception {
		final OrdersActivity orders = signIn(SHOP, EMAIL, PASSWORD);
		assertTrue(row(orders, "Заказы").isSelected());
		drawer(orders, "Показатели");
		assertTrue(orders.isFinishing());
		final DashboardActivity dashboard = next(orders, DashboardActivity.class);
		assertTrue(row(dashboard, "Показатели").isSelected() && !row(dashboard, "Заказы").isSelected());
		drawer(dashboard, "Клиенты");
		final ClientsActivity clients = next(dashboard, ClientsActivity.class);
		assertTrue(row(clients, "Клиенты").isSelected());
		drawer(clients, "Товары");
		final CatalogActivity catalog = next(clients, CatalogActivity.class);
		assertTrue(row(catalog, "Товары").isSelected());
		drawer(catalog, "Поддержка");
		final HelpActivity help = next(catalog, HelpActivity.class);
		assertTrue(row(help, "Поддержка").isSelected());
		drawer(help, "Поддержка");
		assertFalse(help.isFinishing());
		drawer(help, "Заказы");
		assertTrue(dashboard.isFinishing() && clients.isFinishing() && catalog.isFinishing() && help.isFinishing());
		final OrdersActivity again = next(help, OrdersActivity.class);

		again.getWindow().getDecorView().findViewById(R.id.accounts_btn).performClick();
		assertTrue(again.isFinishing());
		next(again, LoginActivity.class);
	}

	/** A changed new-order form asks before the drawer leaves it; "Нет" stays, "Да" goes. */
	@Test
	public void unsavedOrderFormAsksBeforeLeaving() throws Exception {
		final OrdersActivity orders = signIn(SHOP, EMAIL, PASSWORD);
		waitUntil(() -> orders.findViewById(R.id.orderList).getVisibility() == View.VISIBLE);
		orders.findViewById(R.id.imgBtnAdd).performClick();
		((View) find(orders.findViewById(R.id.det_ord_container), "Город").getParent()).findViewById(R.id.inputLineLayout).performClick();
		final AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("Тверь");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			ShadowAlertDialog.reset();
			drawer(orders, "Показатели");
			final AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Отмена заказа", shadowOf(ask).getTitle().toString());
			assertFalse(orders.isFinishing());
			ask.getButton(answer).performClick();
		}
		waitUntil(orders::isFinishing);
		next(orders, DashboardActivity.class);
	}
}
