/*
 * Checks catalog parsing and the product form without driving full screens. List items, chapters
 * and products built from JSON with absent or null keys must give empty strings and defaults. A
 * ProductForm must emit the expected product JSON both when creating and when editing.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.prinenia.ListAdapters.CatalogAdapter;
import ru.prinenia.ListAdapters.Product;
import ru.prinenia.ProductEdit.ProductForm;
import ru.prinenia.R;

/** The rules under jobs 8 to 11: list and product parsing with missing and null keys, the product form's JSON. */
public class CatalogRulesTest extends CatalogScreens {
	@Test
	public void listItemsWithMissingAndNullKeys() throws Exception {
		final CatalogAdapter.ProductItem empty = new CatalogAdapter.ProductItem(new JSONObject());
		// Concatenating the fields checks in one assert that each is "" and not null, because a
		// null would print as "null".
		assertEquals("", empty.id + empty.title + empty.quantity + empty.mainImage.thumbUrl + empty.genQtyString());
		assertFalse(empty.hidden);
		final CatalogAdapter.ProductItem nulls = new CatalogAdapter.ProductItem(new JSONObject(
				"{\"id\":7,\"price_min\":\"100\",\"price_max\":\"250\",\"quantity\":null,\"main_image\":null,\"unit\":null}"));
		assertEquals("7", nulls.id);
		// Explicit JSON nulls must also read as "", not as the text "null".
		assertEquals("", nulls.quantity + nulls.mainImage.thumbUrl + nulls.genQtyString());
		// Different min and max prices, 100 and 250, give a range joined by " - "; equal prices
		// give a single value.
		assertTrue(nulls.genPriceRange(), nulls.genPriceRange().contains(" - "));
		final CatalogAdapter.ProductItem processing = new CatalogAdapter.ProductItem(new JSONObject(
				"{\"quantity\":\"3\",\"unit\":\"kgm\",\"price_min\":\"100\",\"price_max\":\"100\",\"main_image\":{\"thumb_url\":\"https://x/t\",\"image_processing\":true}}"));
		// An image whose processing flag is true exposes no thumbnail URL even though thumb_url is
		// present.
		assertEquals("", processing.mainImage.thumbUrl);
		assertFalse(processing.genPriceRange().contains(" - "));
		// The unit code kgm is shown as кг after the quantity.
		assertEquals("3 кг", processing.genQtyString());
		final List<CatalogAdapter.ChapterItem> chapters = CatalogAdapter.ChapterItem.parseJSONArray(new JSONArray(
				"[{\"attributes\":{\"id\":\"collections_42\",\"rel\":\"folder\"},\"data\":{\"title\":\"Розы\"}},{}]"));
		// The id is the number after the prefix of attributes.id, so collections_42 gives 42. An
		// empty object gives "" for both id and title.
		assertEquals("42Розы", chapters.get(0).getId() + chapters.get(0).getTitle());
		assertEquals("", chapters.get(1).getId() + chapters.get(1).getTitle());
	}

	@Test
	public void productWithMissingAndNullKeys() throws Throwable {
		final Product p = new Product(new JSONObject("{\"id\":1,\"title\":\"Шарф\",\"unit\":\"pcs\",\"short_description\":null,"
				+ "\"images\":[{\"id\":1,\"large_url\":\"L1\",\"image_processing\":true},{\"id\":2,\"large_url\":\"L2\"}],"
				+ "\"variants\":[{\"id\":5,\"title\":\"\",\"price\":\"10\",\"quantity\":null},{\"id\":6,\"title\":\"XL\",\"available\":false,\"quantity\":\"2\",\"unit\":\"kgm\"}]}"));
		// short_description is null while permalink and category_id are absent; all three must
		// read as "".
		assertEquals("", p.shortDescription + p.permalink + p.categoryId);
		assertFalse(p.hidden);
		// Images with processing set are not visible, so L1 is dropped and only L2 remains.
		assertEquals(Collections.singletonList("L2"), p.getVisibleImageUrls());
		final Product.ProductVariant plain = p.variants.get(0), xl = p.variants.get(1);
		// With quantity null, the variant shows no quantity text and still counts as available.
		assertEquals("", plain.quantity + plain.getQuantityStr(p.unit));
		assertTrue(plain.available);
		// An empty variant title falls back to the product title alone; a non-empty one is added
		// in brackets.
		assertEquals("Шарф", plain.smartTitle());
		// available false wins over quantity 2.
		assertEquals("Нет в наличии", xl.getQuantityStr(p.unit));
		assertEquals("Шарф (XL)", xl.smartTitle());
		// The variant's unit is expected to be the product's pcs, although the variant JSON says
		// kgm.
		assertEquals("pcs", xl.unit);
		// variants set to null gives an empty list instead of an error.
		final Product bare = new Product(new JSONObject("{\"variants\":null}"));
		assertEquals("", bare.title + bare.unit);
		assertTrue(bare.variants.isEmpty() && bare.getVisibleImages().isEmpty());
	}

	@Test
	public void productFormJsonForCreateAndEdit() throws Throwable {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ProductForm create = new ProductForm("12");
		final View form = create.buildForm(activity);
		activity.setContentView(form);
		fill(form, "Название товара", "Шарф");
		fill(form, "Цена, руб.", "150");
		fill(form, "Остаток", "3.75");
		JSONObject j = new JSONObject(create.genJSONText()).getJSONObject("product");
		assertEquals("Шарф", j.getString("title"));
		// A new product defaults to visible, unit pcs and the constructor's collection id 12,
		// which is sent as a number.
		assertEquals(Boolean.FALSE, j.get("is_hidden"));
		assertEquals("pcs", j.getString("unit"));
		assertEquals(12, j.getJSONArray("collects").getJSONObject(0).get("collection_id"));
		final JSONObject v = j.getJSONArray("variants_attributes").getJSONObject(0);
		assertEquals(150.0, v.getDouble("price"), 0);
		// pieces are whole: the fraction is cut
		assertEquals("3", v.get("quantity"));
		// with kilograms the fraction stays
		final View unit = ((View) find(form, "Единица измерения*").getParent()).findViewById(R.id.inputLineLayout);
		// Clicking the unit line shows its spinner as the line's second child, and the chosen
		// position must map to kgm, as the assert below checks.
		unit.performClick();
		((Spinner) ((ViewGroup) unit).getChildAt(1)).setSelection(14);
		// Idling the main looper delivers the spinner's selection callback before the JSON is
		// generated again.
		shadowOf(Looper.getMainLooper()).idle();
		j = new JSONObject(create.genJSONText()).getJSONObject("product");
		assertEquals("kgm", j.getString("unit"));
		assertEquals(3.75, j.getJSONArray("variants_attributes").getJSONObject(0).getDouble("quantity"), 0);
		// Entering values marks a new form as changed.
		assertTrue(create.isChanged());

		final ProductForm edit = new ProductForm(new Product(new JSONObject(
				"{\"id\":3,\"title\":\"Ваза\",\"category_id\":4,\"is_hidden\":true,\"unit\":\"kgm\",\"short_description\":\"Стекло\"}")));
		j = new JSONObject(edit.genJSONText()).getJSONObject("product");
		// Compared as text, so both the key set and the key order matter. Edit mode sends only
		// these four keys, leaving out id, category_id, variants and collects.
		assertEquals("{\"title\":\"Ваза\",\"short_description\":\"Стекло\",\"unit\":\"kgm\",\"is_hidden\":true}", j.toString());
		// An edit form that has not been touched reports no change.
		assertFalse(edit.isChanged());
	}
}
