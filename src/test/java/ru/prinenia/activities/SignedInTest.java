/*
 * Finds a drawer row by walking the window's view tree. It takes the first RecyclerView, then the
 * first TextView whose text equals the name exactly, then climbs to the ancestor that is a direct
 * child of the RecyclerView, which is the row that takes the click.
 */
package ru.prinenia.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;



/** Helpers of the drawer tests: find and tap drawer rows. */
abstract class SignedInTest extends AppTest {
	/** Taps the drawer row that shows this name. */
	static void drawer(Activity activity, String name) {
		// Runs main-looper tasks due within 100 ms before searching.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		row(activity, name).performClick();
	}

	static View row(Activity activity, String name) {
		// If no RecyclerView or no matching text exists, find gives null and this line throws.
		View row = find(find(activity.getWindow().getDecorView(), RecyclerView.class), name);
		while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
		return row;
	}

	static View find(View view, Class<?> type) {
		// Depth-first in child order: the first match wins.
		if (type.isInstance(view)) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	static View find(View view, String text) {
		// contentEquals also matches styled CharSequence text, but only the whole text; partial
		// matches do not count.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
