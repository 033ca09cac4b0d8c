/*
 * Yes/no field shown as a checkbox: the row text is "Да" or "Нет", the API receives "1" or "0",
 * and toggling the box updates value through onCheckedChanged.
 */
package ru.prinenia.field;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.json.JSONObject;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class BasketFieldCheckbox extends BasketField implements Target, CompoundButton.OnCheckedChangeListener{
    private boolean value;

    public BasketFieldCheckbox(JSONObject jObj) throws Throwable {
        super(jObj);
    }

    @Override
    public final String getValueText() {
        return value ? "Да" : "Нет";
    }

    @Override
    public final String getValueAPI() {
        return value ? "1" : "0";
    }

    @Override
    public final boolean checkObligatory() {
        // Fails only when the field is obligatory and the box is unchecked.
        return isInVisible() || !obligatory || value;
    }

    @Override
    public final LinearLayout genInputLine(Context context) {
        final LinearLayout fieldLayout = inflateInputLine(context, R.layout.order_form_input_chk);

        final CheckBox checkBox = (CheckBox) fieldLayout.findViewById(R.id.field_chk);
        // The initial state is set before the listener is attached, so it does not reach
        // onCheckedChanged.
        checkBox.setChecked(value);
        checkBox.setOnCheckedChangeListener(this);

        return fieldLayout;
    }

    @Override
    public final void setValue(String s) { }


    @Override
    public final void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public final void setValueByTitle(String title) { }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Clears any highlight left by a failed obligatory check once the user toggles the box.
        value = isChecked;
        setHighlighted(false);
    }
}
