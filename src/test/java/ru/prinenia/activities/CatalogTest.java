/*
 * Drives the catalog screen end to end, starting each test from openCatalog in CatalogScreens.
 * Tests walk the collection tree by tapping rows whose visible text contains a word, then assert
 * on titles, row counts, panels and the intents the screen starts. The helpers here count product
 * rows, check for a trailing "more" row, pull the next page by drawing the last row, and count
 * bitmap images under a view. Two tests swap Login.curLoginData for an account on a failing host
 * to force connection errors, and restore it before the next request.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;
import ru.prinenia.Files.Login;
import ru.prinenia.ListAdapters.CatalogAdapter;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;

/** Job 8: collections tree, pages, search, retry panel, product detail, characteristics, product page and gallery. */
public class CatalogTest extends CatalogScreens {
	/**
	 * Counts only ProductItem rows, so chapter rows and the "more" row are left out; a first page
	 * of 25 products plus a more row gives 25, though getCount is 26.
	 */
	static int products(CatalogActivity a) {
		final ListAdapter ad = list(a).getAdapter();
		int n = 0;
		for (int i = 0; i < ad.getCount(); i++) if (ad.getItem(i) instanceof CatalogAdapter.ProductItem) n++;
		return n;
	}

	/**
	 * Only the last position is checked, because the more row is expected to come after the page's
	 * products; once the final page is in, the last item is a product and this turns false.
	 */
	static boolean moreRow(CatalogActivity a) {
		final ListAdapter ad = list(a).getAdapter();
		return ad.getItem(ad.getCount() - 1) instanceof CatalogAdapter.CatalogMoreItem;
	}

	/** Draws the last row, as scrolling to the "more" row does, and waits for the next page. */
	static void more(CatalogActivity a, int expected) throws InterruptedException {
		// Building the last row's view with getView is how the helper's comment says scrolling
		// onto the more row starts the next page, so no real scroll is needed.
		list(a).getAdapter().getView(list(a).getAdapter().getCount() - 1, null, list(a));
		// Waits on the product count rather than the loading panel, so it ends only when the new
		// page is merged: 25 plus 2 gives 27 in treePagesAndBack.
		waitUntil(() -> products(a) == expected);
	}

	/**
	 * A drawable that is not a BitmapDrawable counts 0, which lets the gallery test tell images
	 * loaded from the server from placeholders.
	 */
	static int images(View v) {
		if (v instanceof ImageView) return ((ImageView) v).getDrawable() instanceof BitmapDrawable ? 1 : 0;
		int n = 0;
		// The loop condition checks for ViewGroup before the cast, so a plain view that is not an
		// ImageView yields 0.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += images(((ViewGroup) v).getChildAt(i));
		return n;
	}

	@Test
	public void treePagesAndBack() throws Exception {
		final CatalogActivity a = openCatalog();
		assertEquals("Товары", title(a));
		// The root holds four rows; Цветы, Букеты and Подарки are all tapped from it in the tests
		// below.
		assertEquals(4, list(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgBtnAdd).getVisibility());
		tapRow(a, "Цветы");
		tapRow(a, "Розы");
		assertEquals("Розы", title(a));
		// The first page of Розы holds 25 products and ends in a more row; the second page adds 2,
		// making 27, and the more row is gone.
		assertEquals(25, products(a));
		assertTrue(moreRow(a));
		more(a, 27);
		assertTrue(!moreRow(a));
		// Back climbs one level, from Розы to its chapter Цветы.
		back(a);
		assertEquals("Цветы", title(a));
		tapRow(a, "Розы");
		// page 2 is in the web cache now, so it follows page 1 at once
		waitUntil(() -> products(a) == 27);
		back(a);
		// Two backs climb from Розы to Цветы and then to the root, where the exit button shows and
		// the back button is gone.
		back(a);
		assertEquals("Товары", title(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgBtnExit).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.headerBackBtn).getVisibility());
	}

	@Test
	public void searchAndBackToChapter() throws Exception {
		final CatalogActivity a = openCatalog();
		((TextView) a.findViewById(R.id.searchText)).setText("роза");
		// A search sets the title to "Поиск: " plus the query and hides the add button.
		a.findViewById(R.id.searchRunBtn).performClick();
		idle(a);
		assertEquals("Поиск: роза", title(a));
		assertEquals(View.GONE, a.findViewById(R.id.imgBtnAdd).getVisibility());
		assertEquals(25, products(a));
		// Search results page like a chapter: 25 first, then 3 more for 28.
		more(a, 28);
		// Back from a search returns to the listing it started from, here the root with its four
		// rows.
		back(a);
		assertEquals("Товары", title(a));
		assertEquals(4, list(a).getAdapter().getCount());
		((TextView) a.findViewById(R.id.searchText)).setText("кактус");
		a.findViewById(R.id.searchRunBtn).performClick();
		idle(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.info_layout).getVisibility());
		assertEquals("Ничего не найдено", ((TextView) a.findViewById(R.id.info_text)).getText().toString());
	}

	@Test
	public void retryPanelAfterConnectionError() throws Exception {
		final CatalogActivity a = openCatalog();
		// The real account is kept for restoring; the swapped one points at a host where requests
		// fail, which brings up the connection error panel.
		final Login.LoginData account = Login.curLoginData;
		Login.curLoginData = new Login.LoginData("offline.test", EMAIL, PASSWORD);
		tapRow(a, "Букеты");
		assertEquals(View.VISIBLE, a.findViewById(R.id.info_layout).getVisibility());
		assertEquals("Ошибка соединения", ((TextView) a.findViewById(R.id.info_text)).getText().toString());
		// Restored before the panel tap, so the request that the panel reruns succeeds.
		Login.curLoginData = account;
		// the panel reruns the request it stands for
		a.findViewById(R.id.info_layout).performClick();
		// The loading panel shows right after the tap, before idle waits it out, which proves the
		// request was sent again.
		assertEquals(View.VISIBLE, a.findViewById(R.id.loading_layout).getVisibility());
		idle(a);
		// a product that fails to load: back returns to its chapter
		back(a);
		tapRow(a, "Букеты");
		// Only the product request for Весна runs against the failing host, so the chapter list
		// stays loaded and back must bring it back with its title.
		Login.curLoginData = new Login.LoginData("offline.test", EMAIL, PASSWORD);
		tapRow(a, "Весна");
		Login.curLoginData = account;
		back(a);
		assertEquals(View.VISIBLE, list(a).getVisibility());
		assertEquals("Букеты", title(a));
	}

	@Test
	public void productDetailPageCharacteristicsAndGallery() throws Exception {
		final CatalogActivity a = openCatalog();
		tapRow(a, "Букеты");
		tapRow(a, "Весна");
		final View d = a.findViewById(R.id.det_prod_container);
		assertEquals("Букет «Весна»", ((TextView) d.findViewById(R.id.prod_name)).getText().toString());
		final String s = text(d);
		// text joins every visible label one a line, so contains checks any label; the whole text
		// is the failure message.
		assertTrue(s, s.contains("Фото: 2") && s.contains("Тюльпаны и ирисы в крафтовой бумаге"));
		assertTrue(s, s.contains("Остаток: 10 шт.") && s.contains("Нет в наличии") && s.contains("Артикул B1-L"));
		final TextView big = variant(d, "Большой").findViewById(R.id.prod_price);
		assertEquals(a.getResources().getColor(R.color.dark_gray_text), big.getCurrentTextColor());
		// The product image view carries a tag once the detail is bound.
		assertNotNull(d.findViewById(R.id.prod_img).getTag());

		d.findViewById(R.id.open_prod_page).performClick();
		// The product page link asks first; the positive answer starts an ACTION_VIEW intent whose
		// URL ends in "product-" and digits.
		press(AlertDialog.BUTTON_POSITIVE);
		final Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().matches("https://flowers.shop.test/product/product-\\d+"));

		d.findViewById(R.id.img_block).performClick();
		// The image block offers a dialog whose first item starts the gallery; Robolectric only
		// records started activities, so GalleryActivity is built here from the captured intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final Intent gallery = shadowOf(a).getNextStartedActivity();
		final GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
		final ViewGroup row = (ViewGroup) ((FeatureCoverFlow) g.findViewById(R.id.coverflow)).getChildAt(0);
		// Two children, one for each of the two photos the detail reports.
		assertEquals(2, row.getChildCount());
		// the large images arrive from the server and replace the placeholders
		waitUntil(() -> images(row) == 2);

		d.findViewById(R.id.open_char).performClick();
		idle(a);
		final String c = text(a.findViewById(R.id.det_prod_container));
		assertTrue(c, c.contains("Повод") && c.contains("День рождения"));
		// Three backs climb from the characteristics to the root, where Подарки can be tapped.
		back(a);
		back(a);
		back(a);
		tapRow(a, "Подарки");
		tapRow(a, "Конфеты");
		a.findViewById(R.id.det_prod_container).findViewById(R.id.open_char).performClick();
		idle(a);
		// A product with no characteristics shows a placeholder message in place of the
		// parameters.
		assertTrue(text(a.findViewById(R.id.det_prod_container)).contains("Параметры не заданы"));
	}

	@Test
	public void productFromOrderLineAndVariantChooser() throws Exception {
		final CatalogActivity a = openCatalog();
		tapRow(a, "Букеты");
		// Finds the id of the Весна product among ProductItem rows; if none matched, id stays null
		// and "null" lands in the XML.
		String id = null;
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			if (list(a).getAdapter().getItem(i) instanceof CatalogAdapter.ProductItem && ((CatalogAdapter.ProductItem) list(a).getAdapter().getItem(i)).title.contains("Весна"))
				id = ((CatalogAdapter.ProductItem) list(a).getAdapter().getItem(i)).id;
		// an order line of that product, tapped in the order detail
		final View line = new View(orders);
		// The tag is what OrdersActivity.onClick reads from the tapped view: an OrderProduct built
		// from a parsed order-line element.
		line.setTag(new OrderItem.OrderProduct(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<order-line><product-id>" + id + "</product-id><title>Букет «Весна»</title></order-line>"))).getDocumentElement()));
		orders.onClick(line);
		final CatalogActivity modal = start(shadowOf(orders).getNextStartedActivity());
		assertEquals("Букет «Весна»", ((TextView) modal.findViewById(R.id.det_prod_container).findViewById(R.id.prod_name)).getText().toString());
		// The back key finishes the modal product screen instead of navigating inside the catalog.
		modal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(modal.isFinishing());

		CatalogActivity.startForResult(orders);
		// startForResult is recorded as a started-for-result activity, so its intent is taken with
		// getNextStartedActivityForResult.
		final CatalogActivity chooser = start(shadowOf(orders).getNextStartedActivityForResult().intent);
		assertEquals(View.GONE, chooser.findViewById(R.id.imgBtnExit).getVisibility());
		product(chooser, "Букеты", "Весна");
		// Tapping a variant finishes the chooser with RESULT_OK; its data string is JSON holding
		// the product title with the variant in brackets and a quantity of "1".
		variant(chooser.findViewById(R.id.det_prod_container), "Средний").findViewById(R.id.detail_product_variant).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		final JSONObject chosen = new JSONObject(shadowOf(chooser).getResultIntent().getDataString());
		assertEquals("Букет «Весна» (Средний)", chosen.getString("title"));
		assertEquals("1", chosen.getString("quantity"));
	}
}
