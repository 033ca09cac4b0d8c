/*
 * Wraps a list of select options with a few list operations and a way to copy out their titles.
 */
package ru.prinenia.field;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.prinenia.Target;

public final class Options implements Target {
	private final List<BasketFieldSelectOption> list;

	public Options() {
		list = new ArrayList<BasketFieldSelectOption>();
	}

	public Options(@NonNull List<BasketFieldSelectOption> list) {
		// The given list is stored as is, so later changes through either reference show in both.
		this.list = list;
	}

	public final void addAll(List<BasketFieldSelectOption> options) {
		list.addAll(options);
	}

	public final boolean isEmpty() {
		return list.isEmpty();
	}

	public final void clear() {
		list.clear();
	}

	public final BasketFieldSelectOption get(int position) {
		return list.get(position);
	}

	public final int size() {
		return list.size();
	}

	public final List<String> exportTo(List<String> titles) {
		// Appends the titles in list order to the caller's list and returns that same list.
		for (BasketFieldSelectOption item : list)
			titles.add(item.getTitle());
		return titles;
	}
}
