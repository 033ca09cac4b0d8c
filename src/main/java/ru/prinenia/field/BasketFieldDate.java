/*
 * Date field whose row opens a DatePickerDialog when tapped. onDateSet stores the picked day,
 * rewrites the row text, clears the highlight and marks the field changed; getValueAPI sends the
 * day as year-month-day text, or "" while unset.
 */
package ru.prinenia.field;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Date;

import org.json.JSONObject;

import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;
import ru.prinenia.Target;

public final class BasketFieldDate extends BasketField implements Target, View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private Date value;

    public BasketFieldDate(JSONObject jObj) throws Throwable {
        super(jObj);
    }
    public BasketFieldDate(String id, String title, boolean active, String type, boolean obligatory, String systemName) {
        super(id, title, active, type, obligatory, systemName);
    }

    @Override
    public final String getValueText() {
        // Formats from the API string, so the shown and the sent value come from the same
        // year-month-day text.
        return value == null ? "пусто" : OrderItem.formatDate(getValueAPI());
    }

    @Override
    public final String getValueAPI() {
        // java.sql.Date.toString gives zero-padded yyyy-mm-dd in the default time zone.
        return value == null ? "" : new java.sql.Date(value.getTime()).toString();
    }

    @Override
    public final boolean checkObligatory() {
        // True in every case, so this field never blocks the form.
        return isInVisible() || true;
    }

    @Override
    public final LinearLayout genInputLine(Context context) {
        final LinearLayout fieldLayout = inflateInputLine(context, R.layout.order_form_input_text);
        fieldLayout.findViewById(R.id.inputLineLayout).setOnClickListener(this);
        return fieldLayout;
    }

    public final void setValue(Date value) {
        this.value = value;
    }

    @Override
    public final void setValue(String s) { }


    @Override
    public final void setValue(boolean value) { }

    @Override
    public final void setValueByTitle(String title) { }

    @Override
    public final void onClick(View v) {
        // The deprecated Date getters give years since 1900 and a zero-based month, which the
        // dialog also expects, hence the +1900 on the year only.
        final Date dateToday = new Date();
        final DatePickerDialog dateDialog = new DatePickerDialog(
                v.getContext(),
                this,
                dateToday.getYear() + 1900,
                dateToday.getMonth(),
                dateToday.getDate());
        dateDialog.setTitle(getTitle());
        dateDialog.show();
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Reverses that offset; the Date lies at local midnight of the picked day.
        value = new Date(year - 1900, monthOfYear, dayOfMonth);
        setLayoutText(getValueText());
        setHighlighted(false);
        changed = true;
    }
}
