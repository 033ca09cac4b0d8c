/*
 * Describes a product form as a list of ProductField entries. It turns the list into a vertical
 * layout, checks the required fields and serializes the values as JSON under a "product" key. The
 * category constructor builds all six fields empty for a new product. The Product constructor
 * fills in title, description, visibility and unit, then drops price and quantity. Every later
 * call (buildForm, checkForm, genJSONText, isChanged) works on this same field list, so the views
 * that buildForm creates and the values that genJSONText writes come from the same ProductField
 * objects.
 */
package ru.prinenia.ProductEdit;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.prinenia.ListAdapters.Product;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.Util;

public final class ProductForm implements Target {
	/**
	 * These are positions in the list that createFields builds, and they hold only for the full
	 * six-entry list. After the editing constructor removes two entries, the list is title,
	 * description, unit, visibility at positions 0 to 3.
	 */
	private static final int FIELD_TITLE = 0;
	private static final int FIELD_DESCRIPTION = 1;
	private static final int FIELD_PRICE = 2;
	private static final int FIELD_UNIT = 3;
	private static final int FIELD_QUANTITY = 4;
	private static final int FIELD_VISIBILITY = 5;

	/**
	 * Null when a new product is being created; genJSONText uses this null check to decide whether
	 * to add the category link.
	 */
	private final Product product;
	private final String categoryId;
	private final List<ProductField> fields;

	/**
	 * Создание нового товара
	 */
	@SuppressWarnings("WeakerAccess")
	public ProductForm(String categoryId) {
		this(categoryId, null);
	}

	/**
	 * Редактирование товара
	 */
	@SuppressWarnings("WeakerAccess")
	public ProductForm(Product product) {
		this(product.categoryId, product);
		// Values are set before the removals below, because FIELD_UNIT and FIELD_VISIBILITY are
		// positions in the full six-entry list.
		fields.get(FIELD_TITLE).setValue(product.title);
		fields.get(FIELD_DESCRIPTION).setValue(product.shortDescription);
		// Index 0 is the "false" (shown) choice and 1 is "true" (hidden), matching the order in
		// createVisibilityChoices.
		fields.get(FIELD_VISIBILITY).setValue(product.hidden ? 1 : 0);
		fields.get(FIELD_UNIT).setValue(getProductUnit());
		// Quantity at index 4 goes first so that index 2 still holds price. In the reverse order,
		// removing price would shift visibility to index 4, and visibility would be deleted
		// instead of quantity.
		fields.remove(FIELD_QUANTITY); // Удаляем ненужные поля
		fields.remove(FIELD_PRICE);
	}

	private ProductForm(String categoryId, Product product) {
		this.product = product;
		this.categoryId = categoryId;
		// Every instance gets a fresh list, so the editing constructor's removals affect only its
		// own form.
		this.fields = createFields();
	}

	/**
	 * Создает список полей формы
	 */
	private List<ProductField> createFields() {
		final List<ProductField> ret = new ArrayList<>();
		ret.add(ProductField.text("Название товара", true, "title", ""));
		ret.add(ProductField.text("Краткое описание", false, "short_description", ""));
		ret.add(ProductField.text("Цена, " + Util.getCurrencyName(), true, "price", "", ProductField.DOUBLE));
		ret.add(ProductField.select("Единица измерения", true, "unit", createUnitChoices()));
		ret.add(ProductField.text("Остаток", false, "quantity", "", ProductField.DOUBLE));
		// Sent under the key "is_hidden" with the choice values "false" or "true".
		ret.add(ProductField.select("Видимость на витрине", true, "is_hidden", createVisibilityChoices()));
		return ret;
	}

	/**
	 * Возвращает данные для списка видимости товара
	 */
	private List<Tuple> createVisibilityChoices() {
		final List<Tuple> ret = new ArrayList<>();
		ret.add(new Tuple("false", "Выставлен"));
		ret.add(new Tuple("true", "Скрыт"));
		return ret;
	}

	/**
	 * Возвращает позицию единицы измерения существующего товара
	 */
	private int getProductUnit() {
		final List<Tuple> list = createUnitChoices();
		for (int i = 0; i < list.size(); i++) {
			// Example: a product unit of "cmt" matches index 2. An unknown or null unit matches
			// nothing, and the method falls back to index 0, the "pcs" entry.
			if (list.get(i).getValue().equals(product.unit))
				return i;
		}
		return 0;
	}

	/**
	 * Создает варианты выбора единицы измерения
	 */
	private static List<Tuple> createUnitChoices() {
		// Each Tuple pairs the value code with the label shown in the picker. The list order is
		// what getProductUnit returns positions into, so reordering entries changes which choice
		// an existing product selects.
		final List<Tuple> ret = new ArrayList<>();
		ret.add(new Tuple("pcs", "шт."));
		ret.add(new Tuple("mmt", "мм"));
		ret.add(new Tuple("cmt", "см"));
		ret.add(new Tuple("dmt", "дм"));
		ret.add(new Tuple("mtr", "м"));
		ret.add(new Tuple("kmt", "км"));
		ret.add(new Tuple("mtk", "м²"));
		ret.add(new Tuple("dmk", "дм²"));
		ret.add(new Tuple("mlt", "мл"));
		ret.add(new Tuple("cmq", "см³"));
		ret.add(new Tuple("ltr", "л"));
		ret.add(new Tuple("dmq", "дм³"));
		ret.add(new Tuple("mtq", "м³"));
		ret.add(new Tuple("grm", "г"));
		ret.add(new Tuple("kgm", "кг"));
		ret.add(new Tuple("tne", "т"));
		ret.add(new Tuple("hur", "ч"));
		// Прочие единицы измерения
		ret.add(new Tuple("nbb", "боб"));
		ret.add(new Tuple("lef", "л."));
		ret.add(new Tuple("set", "набор"));
		ret.add(new Tuple("npr", "пар"));
		ret.add(new Tuple("npl", "рул"));
		ret.add(new Tuple("nmp", "упак"));
		ret.add(new Tuple("dzp", "дюжина упак"));
		ret.add(new Tuple("cnp", "x100 упак"));
		ret.add(new Tuple("cen", "x100 шт"));
		ret.add(new Tuple("mil", "тыс. шт"));
		ret.add(new Tuple("box", "ящ"));
		ret.add(new Tuple("sct", "секц"));
		ret.add(new Tuple("btl", "флак"));
		return ret;
	}

	/**
	 * Строит форму товара
	 * @return объект, содержащий все элементы формы
	 */
	@SuppressWarnings({"unused"})
	public LinearLayout buildForm(Context context) {
		final LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		form.setBackgroundColor(context.getResources().getColor(R.color.main_bg));

		// Rows are added in list order, so a new product shows six rows and an edited one shows
		// four.
		for (ProductField productField : fields) {
			form.addView(productField.genInputLine(context, false));
		}

		return form;
	}

	/*
		ПРОВЕРКА НАЛИЧИЯ ВСЕХ ОБЯЗАТЕЛЬНЫХ ЗНАЧЕНИЙ В ФОРМЕ.
		ЕСЛИ НАШЛИ НЕЗАПОЛНЕННЫЕ - ПОДСВЕЧИВАЕМ ИХ И ВОЗВРАЩАЕМ ЛОЖЬ, ИНАЧЕ - ИСТИНА
	 */
	private boolean checkObligatory() {
		boolean result = true;

		// There is no early exit: every field is visited, so each empty required field gets
		// highlighted and a field that is now filled loses an earlier highlight.
		for (final ProductField field : fields) {
			final boolean filled = field.checkObligatory();
			field.setHighlighted(!filled);
			if (!filled) result = false;
		}

		return result;
	}

	/**
	 * Генерация JSON-текста с товаром
	 * @return возвращает сформированный json-текст
	 */
	public String genJSONText() {
		JSONObject jsonProduct = ProductField.listToJson(fields);

		// Only for a new product: links it to its category through a "collects" array holding one
		// object with "collection_id".
		if (product == null) {
			Object categoryIdObject = categoryId;
			try {
				// Example: "15" is sent as the number 15. A non-numeric id such as "abc" throws,
				// is logged, and is sent unchanged as the string.
				categoryIdObject = Integer.parseInt(categoryId);
			} catch (Throwable x) {
				x.printStackTrace();
			}
			JSON.put(
				jsonProduct,
				"collects", JSON.put(
					JSON.new_JSONArray(),
					JSON.put(JSON.new_JSONObject(),
                        "collection_id", categoryIdObject)));
		}

		// Result shape for a new product is {"product": {..., "collects": [{"collection_id":
		// 15}]}}; an edited product has no "collects" key.
		return JSON.put(new JSONObject(), "product", jsonProduct).toString();
	}

	/**
	 * Проверка заполнения обязательных полей, при ошибке показывает диалог
	 * @return true, если форма заполнена
	 */
	@SuppressWarnings({"unused"})
	public boolean checkForm(Context context) {
		// Проверки
		if (!checkObligatory()) {
			// Not cancelable, so only the OK button, whose listener is Util.empty(), closes the
			// dialog.
			new AlertDialog.Builder(context)
					.setTitle("Ошибка")
					.setMessage("Заполните все обязательные поля!")
					.setPositiveButton("ОК", Util.empty())
					.setCancelable(false)
					.show();

			return false;
		}
		return true;
	}

	//Проверка на изменение значений в форме
	public boolean isChanged() {
		// Returns true at the first remaining field that reports a change; the price and quantity
		// fields removed when editing are not consulted.
		for (ProductField field : fields) {
			if (field.changed) {
				return true;
			}
		}
		return false;
	}
}
