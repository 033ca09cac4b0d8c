package ru.prinenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;


/**
 * The app's start in its host (README): launches the launcher activity under Robolectric and prints
 * what the screen shows. With -Dshop, -Demail and -Dpassword it also signs in and prints the screen
 * it reaches. No assertions; surefire leaves it out of the test run.
 */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.prinenia");
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		print(activity);
		final String shop = System.getProperty("shop");
		if (shop == null) return;
		submit(activity, shop, System.getProperty("email", ""), System.getProperty("password", ""));
		final Activity login = activity;
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null || Shadows.shadowOf(login).peekNextStartedActivity() != null);
		final Intent next = Shadows.shadowOf(login).getNextStartedActivity();
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		if (next == null) return;
		activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		Thread.sleep(3000);
		waitUntil(() -> true);
		print(activity);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
