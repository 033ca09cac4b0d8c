/*
 * Tests the dialog that a product variant's row opens. Its positive button leads to a price and
 * stock form; its negative button opens a new-order form filled in with the product and variant.
 * edit() runs the whole edit path for the "Малый" variant. The tests open "Весна" under "Букеты"
 * through the CatalogScreens helpers and read the variant row text after the server answers.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.R;

/** Job 10: the variant actions dialog: edit price and stock, create an order from the variant. */
public class VariantActionsTest extends CatalogScreens {
	static void actions(CatalogActivity a, String variant) {
		variant(a.findViewById(R.id.det_prod_container), variant).findViewById(R.id.detail_product_variant).performClick();
	}

	static void edit(CatalogActivity a, String price, String qty) throws InterruptedException {
		actions(a, "Малый");
		// After this press, the latest dialog is the edit form, not the actions dialog.
		press(AlertDialog.BUTTON_POSITIVE);
		final View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) form.findViewById(R.id.editPrice)).setText(price);
		((EditText) form.findViewById(R.id.editQty)).setText(qty);
		// Confirms the form; idle lets the request and the screen update run.
		press(AlertDialog.BUTTON_POSITIVE);
		idle(a);
	}

	@Test
	public void editPriceAndStock() throws Exception {
		final CatalogActivity a = openCatalog();
		product(a, "Букеты", "Весна");
		actions(a, "Малый");
		final View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Остаток: 10 шт.", ((TextView) dialog.findViewById(R.id.var_quantity)).getText().toString());
		// Closed so that edit() starts with no dialog open.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		edit(a, "1750", "4");
		// Stock goes from 10 to 4, and the row shows it once the answer arrives.
		waitUntil(() -> text(variant(a.findViewById(R.id.det_prod_container), "Малый")).contains("Остаток: 4 шт."));
		assertTrue(text(variant(a.findViewById(R.id.det_prod_container), "Малый")).contains("1750"));
		// a price that is no number sends nothing and leaves the screen as it was
		edit(a, "дорого", "3");
		assertEquals(View.VISIBLE, a.findViewById(R.id.detailProduct).getVisibility());
		// Stock still at 4 shows the rejected edit sent nothing.
		assertTrue(text(variant(a.findViewById(R.id.det_prod_container), "Малый")).contains("Остаток: 4 шт."));
	}

	@Test
	public void createOrderFromVariant() throws Exception {
		final CatalogActivity a = openCatalog();
		product(a, "Букеты", "Весна");
		actions(a, "Средний");
		// The negative button opens the order form in the same activity.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Новый заказ", title(a));
		final View form = a.findViewById(R.id.det_prod_container);
		assertTrue(text(form).contains("Букет «Весна» (Средний)"));
		a.findViewById(R.id.imgBtnSave).performClick();
		// Saving with required fields empty gives this alert instead of a request.
		assertEquals("Заполните все обязательные поля!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		fill(form, "Контактное лицо", "Ирина");
		fill(form, "Телефон", "+7 900 000-00-00");
		fill(form, "Адрес", "Москва, Тверская 1");
		a.findViewById(R.id.imgBtnSave).performClick();
		idle(a);
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Заказ создан"));
		// The message carries the new order's number.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("Заказ \\d+ успешно создан"));
	}
}
