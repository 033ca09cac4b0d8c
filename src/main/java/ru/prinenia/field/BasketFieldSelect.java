/*
 * Field choosing one of a list of options through an invisible 1x1 Spinner placed inside the row;
 * tapping the row opens the spinner. value is an index into options, with -1 for no choice. The
 * spinner list may begin with a placeholder item counted in notSelectedOffset, so spinner position
 * equals value plus offset. A choice on the field with system name delivery_variant_id also resets
 * the delivery_price field and changes shipping field visibility through basketFields.
 */
package ru.prinenia.field;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Basket.BasketFields;
import ru.prinenia.R;
import ru.prinenia.Target;

public final class BasketFieldSelect extends BasketField implements Target, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String NOT_SELECTED_NAME = "Не выбрано";
    private static final String NO_DELIVERY = "Не требуется";
    @NonNull
    public final Options options;
    private int value = -1;
    /**
     * 1 when the spinner list has a placeholder at position 0, else 0; recomputed by getItemsList
     * each time a spinner is built.
     */
    private int notSelectedOffset;
    /**
     * Set by a row tap so that onItemSelected applies only selections the user opened; the spinner
     * can report a selection by itself, for instance when first laid out, and that must not
     * overwrite value.
     */
    private boolean spinnerOpened;

    private Spinner spinner;

    public final boolean optionsEmpty() {
        return options.isEmpty();
    }

    public BasketFieldSelect setBasketFields(BasketFields basketFields) {
        this.basketFields = basketFields;
        return this;
    }

    public BasketFieldSelect(String id, String title, boolean active, String type, boolean obligatory, String systemName) {
        super(id, title, active, type, obligatory, systemName);
        options = new Options();
    }

    public BasketFieldSelect(JSONObject jObj) throws Throwable {
        super(jObj);

        JSONArray optionsJson = null;
        try {
            if (jObj.has("options"))
                optionsJson = jObj.getJSONArray("options");
        } catch (Throwable x) {x.printStackTrace();}
        // options is never null; a missing or unreadable "options" key hands null to the parser.
        options = new Options(BasketFieldSelectOption.parseJSONArray(optionsJson));
    }

    @Override
    public final String getValueText() {
        // The placeholder text differs when the title is the delivery-method caption.
        return value >= 0 ? options.get(value).getTitle() : ("Способ доставки".equals(title) ? NO_DELIVERY : NOT_SELECTED_NAME);
    }

    @Override
    public final String getValueAPI() {
        return value >= 0 ? options.get(value).getValue() : "";
    }

    @Override
    public final boolean checkObligatory() {
        return isInVisible() || !obligatory || value > -1;
    }

    @Override
    public final void setValueByAPIValue(String apiValue) {
        // The first matching option wins; no match leaves value as it was, and neither the row
        // text nor a spinner is updated.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getValue().equals(apiValue)) {
                value = i;
                break;
            }
        }
    }

    @Override
    public final void setValueByTitle(String title) {
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getTitle().equals(title)) {
                value = i;
                break;
            }
        }
    }


    @Override
    public final LinearLayout genInputLine(Context context) {
        final LinearLayout fieldLayout = inflateInputLine(context, R.layout.order_form_input_text);

        final RelativeLayout mainLayout = ((RelativeLayout)fieldLayout.findViewById(R.id.inputLineLayout));
        // Kept because onClick opens this spinner with performClick.
        mainLayout.addView(spinner = getSpinner(context));
        fieldLayout.findViewById(R.id.inputLineLayout).setOnClickListener(this);

        return fieldLayout;
    }

    @NonNull
    private Spinner getSpinner(Context context) {
        // 1x1 and invisible: the spinner only supplies the dropdown, while the row text shows the
        // choice.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        final Spinner spinner = new Spinner(context);
        spinner.setPrompt(getTitle());
        spinner.setLayoutParams(params);
        spinner.setVisibility(View.INVISIBLE);

        spinner.setAdapter(getSpinnerAdapter(context));

        if (value >= 0) {
            // Shifted past the placeholder, e.g. value 2 with offset 1 selects position 3.
            spinner.setSelection(value + notSelectedOffset);
        }

        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    @NonNull
    private ArrayAdapter<String> getSpinnerAdapter(Context context) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_item,
                options.exportTo(getItemsList()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @NonNull
    private List<String> getItemsList() {
        final List<String> items = new ArrayList<String>();
        notSelectedOffset = 0;
        // An obligatory field that already has a choice gets no placeholder, so it cannot be
        // cleared; e.g. obligatory with value 2 gives offset 0 and position 2.
        if (value == -1 || !obligatory) {
            items.add("Способ доставки".equals(title) ? NO_DELIVERY : NOT_SELECTED_NAME);
            notSelectedOffset++;
        }
        return items;
    }

    @Override
    public final void setValue(String s) { }

    @Override
    public final void setValue(boolean value) {
    }

    @Override
    public final void onClick(View v) {
        spinnerOpened = true;
        spinner.performClick();
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (spinnerOpened) {
            spinnerOpened = false;
            // The placeholder at position 0 with offset 1 gives -1, meaning no choice.
            value = pos - notSelectedOffset;
            setLayoutText(getValueText());
            setHighlighted(false);
            changed = true;

            // delivery specific fields update
            try {
                if (systemName.equals("delivery_variant_id") && basketFields != null) {
                    BasketField deliveryPriceField = basketFields.getFieldBySystemName("delivery_price");
                    if (deliveryPriceField != null) {
                        // Both branches read options.get(value) for a real option, e.g. position 3
                        // with offset 1 reads option 2; choosing the placeholder sets the price to
                        // "0".
                        if (notSelectedOffset == 0) {
                            deliveryPriceField.reset(options.get(pos).getPrice());
                        } else {
                            deliveryPriceField.reset(pos == 0 ? "0" : options.get(pos - 1).getPrice());
                        }
                    }
                }
            } catch (Throwable x) { x.printStackTrace(); }

            try {
                if (systemName.equals("delivery_variant_id") && basketFields != null) {
                    // Shipping fields receive enabled=false only for the placeholder.
                    enableShippingAddress(value >= 0);
                    enableShippingAddress(value >= 0, "delivery_price");
                    enableShippingAddress(value >= 0, "delivery_date");
                    enableShippingAddress(value >= 0, "delivery_time");
                }
            } catch (Throwable x) { x.printStackTrace(); }
        }
    }

    private void enableShippingAddress(boolean enabled, String fieldSystemName) {
        BasketField field = basketFields.getFieldBySystemName(fieldSystemName);
        if (field != null) {
            field.setVisibility(enabled);
        }
    }

    private void enableShippingAddress(boolean enabled) {
        List<BasketField> fields = basketFields.getShipping();
        for (BasketField field : fields) {
            field.setVisibility(enabled);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        spinnerOpened = false;
    }
}
