package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.R;

/** Helpers of the catalog screen tests: sign in from LoginActivity and open "Товары" from the drawer. */
abstract class CatalogScreens extends AppTest {
	ActivityController<CatalogActivity> controller;
	OrdersActivity orders;

	/** Signs in and returns the orders screen that the sign-in opens. */
	/** Signs in, taps the drawer's "Товары" and waits for the root listing. */
	CatalogActivity openCatalog() throws InterruptedException {
		orders = signIn(SHOP, EMAIL, PASSWORD);
		orders.onItemClick(null, 2, new PrimaryDrawerItem().withIdentifier(4));
		final Intent intent = shadowOf(orders).getNextStartedActivity();
		assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
		return start(intent);
	}

	CatalogActivity start(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(CatalogActivity.class, intent).setup();
		final CatalogActivity a = controller.get();
		idle(a);
		return a;
	}

	/** Waits until the screen has no request running (its loading panel hidden). */
	static void idle(Activity a) throws InterruptedException {
		waitUntil(() -> a.findViewById(R.id.loading_layout).getVisibility() != View.VISIBLE);
	}

	/** Presses a button of the dialog on top and lets the main looper deliver it. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the form row titled so (with or without its "*"), types the value into its dialog and saves it. */
	static void fill(View form, String title, String value) {
		View row = find(form, title + "*");
		if (row == null) row = find(form, title);
		((View) row.getParent()).findViewById(R.id.inputLineLayout).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(value);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens the product of that chapter and waits for its detail. */
	static View product(CatalogActivity a, String chapter, String product) throws InterruptedException {
		tapRow(a, chapter);
		tapRow(a, product);
		return a.findViewById(R.id.det_prod_container);
	}

	static void back(CatalogActivity a) throws InterruptedException {
		a.findViewById(R.id.headerBackBtn).performClick();
		idle(a);
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.catalogList);
	}

	/** Taps the list row whose text contains the given words and waits for the answer. */
	static void tapRow(CatalogActivity a, String text) throws InterruptedException {
		final ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (text(l.getAdapter().getView(i, null, l)).contains(text)) {
				l.performItemClick(null, i, i);
				idle(a);
				return;
			}
		throw new AssertionError("no row " + text);
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.titleText)).getText().toString();
	}

	/** All visible texts under the view, one a line. */
	static String text(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		final StringBuilder b = new StringBuilder();
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The variant row of the product detail with that title. */
	static View variant(View detail, String title) {
		final ViewGroup c = detail.findViewById(R.id.variants_container);
		for (int i = 0; i < c.getChildCount(); i++)
			if (((TextView) c.getChildAt(i).findViewById(R.id.prod_name)).getText().toString().equals(title)) return c.getChildAt(i);
		throw new AssertionError("no variant " + title);
	}

	static View find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				final View f = find(((ViewGroup) root).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
}
