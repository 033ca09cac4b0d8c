/*
 * Tests the catalogue's product form: creating a product inside a chosen collection and at the top
 * level, and editing an existing one. Saving is asynchronous, so save() waits for the dialog title
 * that marks the result, and dialogMessage() then reads its text. The other helpers (openCatalog,
 * tapRow, fill, back, press, product, title, text) come from CatalogScreens.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.R;

/** Job 11: new product (with and without a chosen collection) and product edit. */
public class ProductFormTest extends CatalogScreens {
	static String dialogTitle() {
		// Reads the dialog shown last, so it must follow the action that raises the wanted dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void save(CatalogActivity a, String expectedTitle) throws InterruptedException {
		a.findViewById(R.id.imgBtnSave).performClick();
		idle(a);
		// Polls until the latest dialog has the expected title. idle() runs before the wait so the
		// click's work is posted, and again after it so the screen catches up with the result.
		waitUntil(() -> dialogTitle().equals(expectedTitle));
		idle(a);
	}

	@Test
	public void newProductInChapterAndAtTop() throws Exception {
		final CatalogActivity a = openCatalog();
		tapRow(a, "Цветы");
		tapRow(a, "Тюльпаны");
		a.findViewById(R.id.imgBtnAdd).performClick();
		assertEquals("Новый товар", title(a));
		final View form = a.findViewById(R.id.det_prod_container);
		a.findViewById(R.id.imgBtnSave).performClick();
		assertEquals("Заполните все обязательные поля!", dialogMessage());
		fill(form, "Название товара", "Тюльпан розовый");
		fill(form, "Цена, руб.", "120");
		// A stock of 10000000.5 is shown in whole units, as 10000000.
		fill(form, "Остаток", "10000000.5");
		save(a, "Товар создан");
		assertEquals("Тюльпаны", title(a));
		tapRow(a, "Тюльпан розовый");
		final String s = text(a.findViewById(R.id.det_prod_container));
		assertTrue(s, s.contains("Остаток: 10000000 шт.") && s.contains("120"));
		// Three steps back go from the product detail to the chapter, then to its parent, then to
		// the top level.
		back(a);
		back(a);
		back(a);
		// at the top level the screen warns that no collection is chosen
		a.findViewById(R.id.imgBtnAdd).performClick();
		assertEquals("Вы не выбрали категорию. Товары без категории могут не отображаться на сайте.", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		fill(a.findViewById(R.id.det_prod_container), "Название товара", "Подарочный сертификат");
		fill(a.findViewById(R.id.det_prod_container), "Цена, руб.", "1000");
		save(a, "Товар создан");
		// A product saved with no collection is listed on the top-level screen.
		assertEquals("Товары", title(a));
		tapRow(a, "Подарочный сертификат");
	}

	@Test
	public void editSaveRefusedAndCancel() throws Exception {
		final CatalogActivity a = openCatalog();
		product(a, "Подарки", "Ваза");
		a.findViewById(R.id.imgBtnEdit).performClick();
		final View form = a.findViewById(R.id.det_prod_container);
		// The edit form shows the current name and has no stock field.
		assertTrue(text(form).contains("Ваза стеклянная") && !text(form).contains("Остаток"));
		// A name of one space is refused by the server, which shows an edit-error dialog.
		fill(form, "Название товара", " ");
		save(a, "Ошибка редактирования товара");
		assertEquals("Название не может быть пустым", dialogMessage());
		fill(form, "Название товара", "Ваза высокая");
		save(a, "Товар сохранен");
		// The detail reloads from the server after the save.
		waitUntil(() -> "Ваза высокая".equals(((TextView) a.findViewById(R.id.det_prod_container).findViewById(R.id.prod_name)).getText().toString()));
		a.findViewById(R.id.imgBtnEdit).performClick();
		fill(a.findViewById(R.id.det_prod_container), "Краткое описание", "Высота 40 см");
		// Back after an unsaved change asks for confirmation, and confirming keeps the old short
		// description.
		back(a);
		press(AlertDialog.BUTTON_POSITIVE);
		idle(a);
		assertTrue(text(a.findViewById(R.id.det_prod_container)).contains("Высота 30 см"));
	}
}
