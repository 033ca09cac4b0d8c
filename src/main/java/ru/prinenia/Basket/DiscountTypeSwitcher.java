/*
 * Presents a two-button toggle between a percentage discount and a currency-amount discount, and
 * keeps the chosen type as a string code. The view is inflated once in the constructor, and this
 * object is the click listener for both buttons. Each click replaces the code and restyles the
 * same inflated layout, while getValue and getView expose the current code and that layout.
 */
package ru.prinenia.Basket;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Util;

public final class DiscountTypeSwitcher implements Target, View.OnClickListener {

    /**
     * Codes returned by getValue. Any value other than TYPE_PERCENT is drawn and treated as the
     * currency-amount choice.
     */
    private static final String TYPE_PERCENT = "1";
    private static final String TYPE_AMOUNT = "2";

    private String value;
    private String currencyName;
    private View layout;

    /**
     * The currency label is read from Util.getCurrencyName once here and set on the button only in
     * buildView.
     */
    public DiscountTypeSwitcher(@NonNull Context context, @NonNull String value) {
        this(context, value, Util.getCurrencyName());
    }

    public static DiscountTypeSwitcher amount(Context context) {
        return new DiscountTypeSwitcher(context, TYPE_AMOUNT);
    }

    private DiscountTypeSwitcher(@NonNull Context context, @NonNull String value, @NonNull String currencyName) {
        this.value = value;
        this.currencyName = currencyName;
        layout = buildView(context);
    }

    /**
     * Registers both listeners and styles the buttons before returning. redraw is given the fresh
     * view as an argument because the layout field is not yet assigned while the constructor runs.
     */
    private View buildView (Context context){
        View v = LayoutInflater.from(context).inflate(R.layout.discount_type, null);
        ((Button) v.findViewById(R.id.money_btn)).setText(currencyName);
        v.findViewById(R.id.money_btn).setOnClickListener(this);
        v.findViewById(R.id.percent_btn).setOnClickListener(this);
        redraw(v);
        return v;
    }

    public String  getValue(){
        return value;
    }

    public final View getView(){
        return layout;
    }

    private void redraw(View v) {
        // Selected and unselected buttons are mirror choices. For example, value "2" makes
        // money_btn selected and percent_btn unselected.
        Button selected = (Button) v.findViewById(value.equals(TYPE_PERCENT) ? R.id.percent_btn : R.id.money_btn);
        Button unselected = (Button) v.findViewById(!value.equals(TYPE_PERCENT) ? R.id.percent_btn : R.id.money_btn);
        Resources res = v.getContext().getResources();
        selected.setBackgroundDrawable(res.getDrawable(R.drawable.tab_btn_blue));
        unselected.setBackgroundDrawable(res.getDrawable(R.drawable.tab_btn_unpressed));
        selected.setTextColor(res.getColor(R.color.discount_btn_pressed_text_color));
        unselected.setTextColor(res.getColor(R.color.discount_btn_unpressed_text_color));
    }



    @Override
    public final void onClick(View v) {
        // Any click source other than percent_btn counts as the amount choice.
        value = v.getId() == R.id.percent_btn ? TYPE_PERCENT : TYPE_AMOUNT;
        redraw(layout);
    }
}
