/*
 * Checks the navigation drawer that each signed-in screen shares. The first test walks through
 * every drawer item and checks that the tapped row is selected, that the source screen finishes,
 * and that tapping the current item does nothing. The second fills one field on a new order form
 * and on a new product form, then checks that leaving through the drawer asks first: "Нет" keeps
 * the form, "Да" goes on to the dashboard.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
		// After sign-in, the orders screen marks its own drawer row as selected.
		assertTrue(row(orders, "Заказы").isSelected());
		drawer(orders, "Показатели");
		// Picking another item finishes the source screen and starts the target.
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
		// Tapping the item of the current screen leaves it open.
		assertFalse(help.isFinishing());
		drawer(help, "Заказы");
		// Every screen opened along the way has finished by the time Заказы opens again.
		assertTrue(dashboard.isFinishing() && clients.isFinishing() && catalog.isFinishing() && help.isFinishing());
		final OrdersActivity again = next(help, OrdersActivity.class);

		// The accounts button sits in the drawer, so it is found through the decor view; it opens
		// LoginActivity with the current shop listed.
		again.getWindow().getDecorView().findViewById(R.id.accounts_btn).performClick();
		assertTrue(again.isFinishing());
		assertNotNull(find(next(again, LoginActivity.class).findViewById(R.id.curAc), SHOP));
	}

	/** Types into the form line with this title through its dialog. */
	private static void edit(View form, String title, String text) throws Exception {
		((View) find(form, title).getParent()).findViewById(R.id.inputLineLayout).performClick();
		// The row tap opens an edit dialog, which is the latest one.
		final AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText(text);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps a drawer item on a changed form: "Нет" stays, "Да" goes. */
	private static DashboardActivity asksBeforeLeaving(MyActivity form, String title) throws Exception {
		// The negative answer comes first so the form is still there to be asked again; reset
		// clears the last dialog so each round reads its own question.
		for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			ShadowAlertDialog.reset();
			drawer(form, "Показатели");
			final AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(title, shadowOf(ask).getTitle().toString());
			assertFalse(form.isFinishing());
			ask.getButton(answer).performClick();
		}
		// Only after the positive answer does the form finish and the dashboard start.
		waitUntil(form::isFinishing);
		return next(form, DashboardActivity.class);
	}

	@Test
	public void unsavedOrderAndProductFormsAskBeforeLeaving() throws Exception {
		final OrdersActivity orders = signIn(SHOP, EMAIL, PASSWORD);
		waitUntil(() -> orders.findViewById(R.id.orderList).getVisibility() == View.VISIBLE);
		orders.findViewById(R.id.imgBtnAdd).performClick();
		// One changed field is enough to make the new order form count as unsaved.
		edit(orders.findViewById(R.id.det_ord_container), "Город", "Тверь");
		final DashboardActivity dashboard = asksBeforeLeaving(orders, "Отмена заказа");
		drawer(dashboard, "Товары");
		final CatalogActivity catalog = next(dashboard, CatalogActivity.class);
		waitUntil(() -> catalog.findViewById(R.id.imgBtnAdd).getVisibility() == View.VISIBLE);
		catalog.findViewById(R.id.imgBtnAdd).performClick();
		final AlertDialog noChapter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The add button may first ask a question; when a dialog shows, its positive button is
		// accepted.
		if (noChapter != null) noChapter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> catalog.findViewById(R.id.detailProduct).getVisibility() == View.VISIBLE);
		// The product form's title row keeps its "*" in the text, so the full label is matched.
		edit(catalog.findViewById(R.id.det_prod_container), "Название товара*", "Пион");
		asksBeforeLeaving(catalog, "Отмена формы");
	}
}
