package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;

import ru.prinenia.R;

/** Helpers of the issue 6 tests: sign in from LoginActivity, follow started screens, tap drawer items. */
abstract class SignedInTest extends AppTest {
	static OrdersActivity signIn(String shop, String email, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.subdomen)).setText(shop);
		((EditText) login.findViewById(R.id.login)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		waitUntil(login::isFinishing);
		return next(login, OrdersActivity.class);
	}

	/** The screen that from started, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the drawer row that shows this name. */
	static void drawer(Activity activity, String name) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		row(activity, name).performClick();
	}

	static View row(Activity activity, String name) {
		View row = find(find(activity.getWindow().getDecorView(), RecyclerView.class), name);
		while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
		return row;
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view)) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}
}
