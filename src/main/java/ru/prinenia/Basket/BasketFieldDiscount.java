/*
 * Represents one discount row of the basket form. genInputLine builds the row and keeps it, a tap
 * on the row opens an edit dialog, and the dialog's buttons either rewrite the discount's type,
 * description and value or hide the row. Type "1" holds a percent value in percent, and any other
 * type is treated as a currency value held in amount. The public changed and deleted flags are set
 * here and left for the owning code to read.
 */
package ru.prinenia.Basket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Util;

public final class BasketFieldDiscount extends OrderItem.DiscountItem
        implements Target, View.OnClickListener, DialogInterface.OnClickListener {

    private LinearLayout layout;
    /**
     * Row returned by genInputLine. applyDiscount and removeDiscount update it, so genInputLine
     * must run before the dialog's buttons are used.
     */
    protected LinearLayout inputLineLayout;
    public boolean changed;
    public boolean deleted;
    private DiscountTypeSwitcher discountTypeSwitcher;

    public BasketFieldDiscount(OrderItem.DiscountItem discountItem) {
        super(discountItem);
    }

    /**
     * The same value string is passed for both of the last two parent constructor arguments.
     */
    public BasketFieldDiscount(String type, String description, String value) {
        super(type, description, value, value);
    }

    public final LinearLayout genInputLine(Context context) {
        LinearLayout lineLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.order_form_discount, null);
        inputLineLayout = lineLayout;// input line
        ((TextView)lineLayout.findViewById(R.id.discount_name)).setText(description);
        String discPrice;
        // A percent discount with an empty percent falls back to showing the formatted amount.
        if (type.equals("1") && (!percent.equals("")))
            discPrice = percent + "%";
        else
            discPrice = Util.fmtPriceWithCurrency(amount);
        ((TextView) lineLayout.findViewById(R.id.discount_price)).setText(discPrice);
        lineLayout.findViewById(R.id.order_form_discount).setOnClickListener(this);
        return lineLayout;
    }

    @Override
    public final void onClick(View v) {
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(v.getContext())
                .inflate(R.layout.discount_edit_dialog2, null);

        ((TextView) dialogLayout.findViewById(R.id.discount_name)).setText(description);
        // A new switcher is made for each dialog, preset to the current type, and applyDiscount
        // reads the choice from it.
        discountTypeSwitcher = new DiscountTypeSwitcher(v.getContext(), type);
        ((LinearLayout) dialogLayout.findViewById(R.id.type_button_layout))
                .addView(discountTypeSwitcher.getView());
        ((TextView) dialogLayout.findViewById(R.id.discount_value)).setText(
                type.equals("1") ? percent : amount);
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                .setTitle("Изменение скидки");
                        // Kept so applyDiscount can read the edited name and value from this
                        // dialog.
                        layout = dialogLayout;
                        builder
                        .setView(layout)
                        .setPositiveButton( "Сохранить", this )
                        .setNeutralButton( "Удалить скидку", this )
                        .show();
    }

    private void applyDiscount() {
        type = discountTypeSwitcher.getValue();
        String newVal;
        // Any switcher value other than "1" is normalised to "2". newVal starts as the stored
        // value for the chosen type, so that value survives bad input.
        if (type.equals("1")) {
            newVal = percent;// it's discount in percents
            type = "1";
        } else {
            newVal = amount;// it's discount in currency
            type = "2";
        }
        try {
            double enteredValue = Double.parseDouble(
                    ((TextView) layout.findViewById(R.id.discount_value)).getText().toString());
            // Only positive numbers replace the value. With percent "10", entering "15" stores
            // "15.0" and shows "15.0%", while "0", "-5" or text that fails to parse keeps "10".
            if (enteredValue > 0)
                newVal = Double.toString(enteredValue);
        } catch (Throwable x) {
            x.printStackTrace();
        }
        description = ((TextView) layout.findViewById(R.id.discount_name)).getText().toString();
        ((TextView) inputLineLayout.findViewById(R.id.discount_name)).setText(description);
        String discPrice;
        if (type.equals("1")) {
            discPrice = newVal + "%";
            percent = newVal;
        } else {
            discPrice = Util.fmtPriceWithCurrency(newVal);
            amount = newVal;
        }
        ((TextView) inputLineLayout.findViewById(R.id.discount_price)).setText(discPrice);
        changed = true;
    }

    private void removeDiscount() {
        deleted = true;
        changed = true;
        // The row is hidden, not removed, and the object keeps its data, so callers tell a removal
        // apart only by the deleted flag.
        inputLineLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Buttons other than the two set in onClick are ignored.
        switch (which) {
        case DialogInterface.BUTTON_NEUTRAL:
            removeDiscount();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            applyDiscount();
            break;
        }
    }
}
