/*
 * Represents one product-variant row of the basket form, built from an existing order line, a
 * catalogue variant or that variant's JSON. genInputLine builds and keeps the row showing title,
 * price and quantity. A tap on the row opens a quantity dialog whose buttons either store a new
 * quantity or hide the row, and restore brings a hidden row back with quantity 1. Quantity is kept
 * as a string, and the public changed and deleted flags are left for the owning code to read.
 */
package ru.prinenia.Basket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ru.prinenia.Debug;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.ListAdapters.Product;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.UnitType;
import ru.prinenia.Tools.Util;

public final class BasketFieldVariant
        implements
            Target,
            View.OnClickListener,
            DialogInterface.OnClickListener {

    private EditText editText;
    private LinearLayout inputLineLayout;
    public String quantity;
    private final String price;
    private final String title;
    private final boolean available;
    private final String unit;
    public final String editId;
    public final String id;

    /**
     * An existing order line is taken as in stock, has no unit and keeps its id as editId. The
     * other constructors leave editId null.
     */
    public BasketFieldVariant(OrderItem.OrderProduct p) {
Debug.trace("Ctr 1");
        title = p.title;
        quantity = p.quantity;
        price = p.salePrice;
        available = true;
        editId = p.id;
        id = p.variantId;
        unit = "";
    }

    public BasketFieldVariant(Product.ProductVariant v, String title_, String quantity_) {
Debug.trace("Ctr 2");
        // A null title_ falls back to the variant's own title.
        title = title_ != null ? title_ : v.title;
        quantity = quantity_;
        price = v.price;
        available = v.available;
        editId = null;
        id = v.id;
        unit = v.unit;
    }
    public BasketFieldVariant(JSONObject object) {
Debug.trace("Ctr 3");
        // Parses the JSON through ProductVariant with an empty first argument, then copies its
        // fields, quantity included.
        Product.ProductVariant v = new Product.ProductVariant("", object);
        title = v.title;
        quantity = v.quantity;
        price = v.price;
        available = v.available;
        editId = null;
        id = v.id;
        unit = v.unit;
    }
    public final View genInputLine(Context context) {
        LinearLayout lineLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.order_form_variant, null);
        inputLineLayout = lineLayout;// input line
        ((TextView) lineLayout.findViewById(R.id.prod_name)).setText(title);
        ((TextView) lineLayout.findViewById(R.id.prod_price)).setText(getPriceStr());
        ((TextView) lineLayout.findViewById(R.id.prod_price)).setTextColor(getTextColor(context));
        ((TextView) lineLayout.findViewById(R.id.prod_qty)).setText(getQuantityStr());
        lineLayout.findViewById(R.id.detail_product_variant).setOnClickListener(this);
        return lineLayout;
    }
    private String getPriceStr() {
        return Util.isEmpty(price) ? "" : Util.fmtPriceWithCurrency(price);
    }
    private int getTextColor(Context context) {
        return context.getResources().getColor(available ? R.color.blue_text : R.color.dark_gray_text);
    }
    private String getQuantityStr() {
        // An unavailable variant shows the out-of-stock label whatever its quantity, and an empty
        // quantity shows nothing.
        return !available ? "Нет в наличии" : Util.isEmpty(quantity) ? "" : UnitType.quantity(quantity, unit);
    }

    @Override
    public final void onClick(View v) {

        Context c = v.getContext();
        new AlertDialog.Builder(c)
                .setTitle(String.format("Укажите количество, %s", UnitType.getUnitStr(unit)))
                .setView(editText = createQuantityEdit(c))
                .setPositiveButton( "Сохранить", this )
                .setNeutralButton( "Удалить товар", this )
                .show();
    }

    private EditText createQuantityEdit(Context c) {
        EditText edit = new EditText(c);
        edit.setText(quantity);
        // The keyboard allows digits and a decimal point, but resetQuantity still parses the text.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return edit;
    }
    /**
     * Stores the value through Double.toString, so 2 becomes "2.0", then redraws the row.
     * genInputLine must have run first.
     */
    public void setQuantity(double val) {
        quantity = Double.toString(val);
        ((TextView) inputLineLayout.findViewById(R.id.prod_qty)).setText(getQuantityStr());
    }
    public final void incQuantity() {
        // An empty or unparseable quantity throws here and is only printed, so the quantity stays
        // as it was.
        try {
            setQuantity(Double.parseDouble(quantity) + 1);
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    public boolean changed;
    public boolean deleted;

    private void resetQuantity() {
        try {
            // Any parsed number is stored. Text that fails to parse leaves both quantity and
            // changed untouched.
            setQuantity(Double.parseDouble(editText.getText().toString().trim()));
            changed = true;
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    private void remove() {
        deleted = true;
        changed = true;
        // The row is hidden rather than removed, so restore can show the same row again.
        inputLineLayout.setVisibility(View.GONE);
    }

    public void restore() {
        deleted = false;
        changed = true;
        setQuantity(1);
        inputLineLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEUTRAL:
            remove();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            resetQuantity();
            break;
        }
    }
}
