/*
 * Text field of the order form. Tapping its row opens a dialog with an EditText, and Save copies
 * the trimmed input back into value, updates the row and marks the field changed. The keyboard
 * type depends on systemName: "phone" gets a phone keypad and "delivery_price" a decimal number
 * pad.
 */
package ru.prinenia.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class BasketFieldText extends BasketField implements Target, View.OnClickListener, DialogInterface.OnClickListener {
	private String value = "";
	private EditText editText;

	public BasketFieldText(JSONObject jo) throws Throwable {
		super(jo);
	}

	public BasketFieldText(String id, String title, boolean active, String type, boolean obligatory, String systemName) {
		this(id, title, active, type, obligatory, systemName, "");
	}

	public BasketFieldText(String id, String title, boolean active, String type, boolean obligatory, String systemName, String value) {
		super(id, title, active, type, obligatory, systemName);
		this.value = value;
	}

	@Override
	public final String getValueText() {
		// An empty value is shown as "пусто" on screen, while getValueAPI sends the raw empty
		// string.
		return value.isEmpty() ? "пусто" : value;
	}

	@Override
	public final String getValueAPI() {
		return value;
	}

	@Override
	public final boolean checkObligatory() {
		// Passes when the field is hidden, optional or filled. Only a visible obligatory field
		// with an empty value fails.
		return isInVisible() || !obligatory || !value.isEmpty();
	}

	@Override
	public final LinearLayout genInputLine(Context context) {
		final LinearLayout linearLayout = inflateInputLine(context, R.layout.order_form_input_text);
		linearLayout.findViewById(R.id.inputLineLayout).setOnClickListener(this);
		return linearLayout;
	}

	@Override
	public final void setValue(String value) {
		this.value = value;
	}

	@Override
	public final void setValue(boolean value) {
	}

	@Override
	public final void setValueByTitle(String title) {
	}

	@Override
	public final void onClick(View v) {
		final Context c = v.getContext();
		final EditText edit = new EditText(c);
		if (systemName.equals("phone"))
			edit.setInputType(InputType.TYPE_CLASS_PHONE);
		else if (systemName.equals("delivery_price"))
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		edit.setText(value);
		final AlertDialog.Builder builder = new AlertDialog.Builder(c).setTitle(getTitle());
		// Kept in a field so the Save handler below can read the text of the dialog opened last.
		editText = edit;
		builder.setView(edit).setPositiveButton("Сохранить", this).show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		final String oldValue = value;
		value = editText.getText().toString().trim();
		// An emptied delivery price is stored as "0" so the value stays numeric.
		if (systemName.equals("delivery_price") && value.isEmpty())
			value = "0";
		setLayoutText(getValueText());
		setHighlighted(false);
		// The OR-assignment keeps changed true once set, so an edit that ends with the same text
		// does not clear it.
		changed |= !value.equals(oldValue);
	}
}
