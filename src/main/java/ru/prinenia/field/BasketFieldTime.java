/*
 * Delivery time window field. It holds a start and end hour, 10 and 18 until set, shows them as "с
 * 10 до 18" and lets the user pick new hours in a dialog with two NumberPickers. The hours do not
 * travel through getValueAPI, which returns "". They go through addThisToJson, which writes them
 * under two keys derived from systemName. setValue(from, to) loads saved hours, and the dialog's
 * Save handler reads the pickers made by the latest createLayout call.
 */
package ru.prinenia.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.Util;

/**
 * Когда клиент указывает, в какое время ему лучше доставить товар.
 */
public final class BasketFieldTime extends BasketField implements Target, View.OnClickListener,
		DialogInterface.OnClickListener {
	private NumberPicker pickerFrom, pickerTo;
	private int hourFrom = 10, hourTo = 18;

	public BasketFieldTime(JSONObject jo) throws Throwable {
		super(jo);
	}

	public BasketFieldTime(String id, String title, boolean active, String type, boolean obligatory, String systemName) {
		super(id, title, active, type, obligatory, systemName);
	}

	@Override
	public final String getValueAPI() {
		return "";
	}

	@Override
	public final String getValueText() {
		return "с " + Integer.toString(hourFrom) + " до " + Integer.toString(hourTo);
	}

	@Override
	public final boolean checkObligatory() {
		if (isInVisible())
			;
		return true;
	}

	@Override
	public final LinearLayout genInputLine(Context context) {
		final LinearLayout linearLayout = inflateInputLine(context, R.layout.order_form_input_text);
		linearLayout.findViewById(R.id.inputLineLayout).setOnClickListener(this);
		return linearLayout;
	}

	@Override
	public final void onClick(View v) {
		final Context c = v.getContext();
		new AlertDialog.Builder(c).setTitle(getTitle()).setView(createLayout(c))
			.setPositiveButton("Сохранить", this).show();
	}

	private View createLayout(Context c) {
		final LinearLayout layout = new LinearLayout(c);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(createTextView(c, "с "));
		// Start hours run 7–22 and end hours 8–23, so an end one hour after any start always fits
		// the end picker.
		layout.addView(pickerFrom = createPicker(c, 7, 22, hourFrom));
		layout.addView(createTextView(c, " до "));
		layout.addView(pickerTo = createPicker(c, 8, 23, hourTo));
		return layout;
	}

	private NumberPicker createPicker(Context c, int min, int max, int value) {
		final NumberPicker view = new NumberPicker(c);
		view.setMinValue(min);
		view.setMaxValue(max);
		view.setValue(value);
		return view;
	}

	private TextView createTextView(Context c, String text) {
		final TextView view = new TextView(c);
		view.setText(text);
		return view;
	}

	@Override
	public final void addThisToJson(JSONObject json, JSONArray fieldList) {
		// For systemName "delivery_time" this writes "delivery_from_hour" and "delivery_to_hour".
		// A name without "_time" is left unchanged, so both puts use the same key and the second
		// wins.
		JSON.put(json, systemName.replace("_time", "_from_hour"), Integer.toString(hourFrom));
		JSON.put(json, systemName.replace("_time", "_to_hour"), Integer.toString(hourTo));
	}

	@Override
	public final void setValue(String value) {
	}

	@Override
	public final void setValue(boolean value) {
	}

	@Override
	public final void setValueByTitle(String title) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		hourFrom = pickerFrom.getValue();
		hourTo = pickerTo.getValue();
		// An end that is not after the start is moved to one hour past it: picking 15 and 12
		// stores 15 and 16. Since the start picker stops at 22, the result is at most 23.
		if ((hourTo - hourFrom) <= 0)
			hourTo = hourFrom + 1;
		// Написать новое значение на экран.
		setLayoutText(getValueText());
		setHighlighted(false);
		// Set on every Save, even when the hours did not change.
		changed = true;
	}

	public final void setValue(String from, String to) {
		try {
			// Both "" and the literal "null" leave the current hour as it is. A non-number is
			// caught and logged, so the other hour still loads.
			if (!Util.isEmpty(from) && !"null".equals(from))
				hourFrom = Integer.parseInt(from);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			if (!Util.isEmpty(to) && !"null".equals(to))
				hourTo = Integer.parseInt(to);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
