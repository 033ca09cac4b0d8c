/*
 * Walks the registration screen. fill() types e-mail, password and domain, then presses reg. Bad
 * input shows err1 and err2 and keeps step2 hidden; good input reveals step2 with its theme cover
 * flow, and create() picks the first theme. One test reaches the screen from the account list and
 * checks that the new shop becomes the signed-in account. The other uses a domain the server
 * refuses, sees the error title, and goes back to the login screen.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinenia.activities.AccountsTest.accounts;
import static ru.prinenia.activities.SignInTest.next;
import static ru.prinenia.activities.SignInTest.signIn;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.Files.Login;
import ru.prinenia.R;

/** Job 3: registering a shop from the login form's "Создать магазин" button. */
public class RegistrationTest extends AppTest {
	/**
	 * Presses reg after every fill, so each call is one submission of the form.
	 */
	private static void fill(RegistrationActivity reg, String email, String password, String domain) {
		((EditText) reg.findViewById(R.id.email)).setText(email);
		((EditText) reg.findViewById(R.id.password)).setText(password);
		((EditText) reg.findViewById(R.id.domain)).setText(domain);
		reg.findViewById(R.id.reg).performClick();
	}

	private static boolean shown(RegistrationActivity reg, int id) {
		return reg.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String title(RegistrationActivity reg) {
		return ((TextView) reg.findViewById(R.id.title)).getText().toString();
	}

	/** Valid input, the first theme of the cover flow, "Создать магазин". */
	private static void create(RegistrationActivity reg, String domain) {
		fill(reg, "new@owner.test", "secret1", domain);
		assertEquals(true, shown(reg, R.id.step2));
		// Runs main-looper tasks due within the next second before the first theme is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		reg.findViewById(R.id.reg1).performClick();
		assertEquals("Создание магазина...", title(reg));
	}

	@Test
	public void createdShopIsSignedInAndWelcomed() throws Exception {
		final LoginActivity list = accounts(signIn(SHOP, EMAIL, PASSWORD));
		list.findViewById(R.id.new_ac_btn).performClick();
		list.findViewById(R.id.create_shop_btn).performClick();
		final RegistrationActivity reg = next(list, RegistrationActivity.class);
		fill(reg, "not an e-mail", "12345", "newshop");
		// An address without "@" and a five-character password give both errors at once, and step
		// 2 stays closed.
		assertEquals(true, shown(reg, R.id.err1) && shown(reg, R.id.err2) && !shown(reg, R.id.step2));
		// The messages hide again (3 s); the theme images load meanwhile.
		waitUntil(() -> !shown(reg, R.id.err1) && !shown(reg, R.id.err2));
		create(reg, "newshop");
		// The four themes whose images loaded are in the cover flow; the one without an image is not.
		assertEquals(4, ((ViewGroup) ((ViewGroup) reg.findViewById(R.id.coverflow)).getChildAt(0)).getChildCount());
		waitUntil(() -> title(reg).startsWith("Магазин будет создан"));
		// Timed from the "Магазин будет создан" title, more than 14 s pass before the orders
		// screen opens.
		final long start = System.currentTimeMillis();
		final OrdersActivity orders = next(reg, OrdersActivity.class);
		assertEquals(true, System.currentTimeMillis() - start > 14000);
		assertEquals("newshop.shop.test", Login.getLoginData().subdomen);
		assertEquals("Магазин создан", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		AccountsTest.assertFormFieldsOfCurrentShop();
		// The new shop's (empty) list loads with its session: a 401 would open the login screen.
		waitUntil(() -> !orders.loadInProcess);
		// No started activity means no 401 sent the app back to the login screen.
		assertNull(shadowOf(orders).getNextStartedActivity());
	}

	@Test
	public void refusedCreationShowsItsMessageAndBackGoesToLogin() throws Exception {
		final RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// waitUntil polls this lambda, so the form is filled and submitted again on each poll
		// until step2 shows.
		waitUntil(() -> {
			fill(reg, "new@owner.test", "secret1", "flowers");
			return shown(reg, R.id.step2);
		});
		create(reg, "flowers");
		waitUntil(() -> title(reg).equals("Ошибка при создании аккаунта"));
		// Back from the error state leads to the login screen.
		reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(reg, LoginActivity.class);
	}
}
