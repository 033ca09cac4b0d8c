package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.prinenia.Files.Login;
import ru.prinenia.Files.OrderFavorites;
import ru.prinenia.Files.RateIt;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.Task;

/**
 * Base of the screen tests: the app's statics start empty, as on a fresh install, and the shop
 * server stand-in (stubs/server, started by its surefire listener) starts from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest implements Target {
	static final String SHOP = "flowers.shop.test", EMAIL = "owner@flowers.test", PASSWORD = "flowers123";
	static final String SHOP2 = "books.shop.test", EMAIL2 = "admin@books.test", PASSWORD2 = "books456";

	@Before
	public void resetApp() throws Exception {
		Login.curLoginList = null;
		Login.curLoginData = null;
		Login.curCookieList = null;
		Login.basketFields = null;
		Task.cookieStore = null;
		Task.flushWebCache();
		OrderFavorites.flushMemoryCache();
		RateIt.counter = RateIt.NOT_DEFINED;
		RateIt.launchEvent = false;
		final HttpURLConnection c = (HttpURLConnection) new URL("https://" + SHOP + "/__reset").openConnection();
		c.setRequestMethod("POST");
		c.getResponseCode();
		c.disconnect();
	}

	/** Fills the login form and presses "Войти". */
	static void submit(Activity login, String shop, String email, String password) {
		((EditText) login.findViewById(R.id.subdomen)).setText(shop);
		((EditText) login.findViewById(R.id.login)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Waits until the activity starts the expected screen and builds that screen. */
	static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		final Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(expected, i).setup().get();
	}

	static OrdersActivity signIn(String shop, String email, String password) throws InterruptedException {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, shop, email, password);
		return next(login, OrdersActivity.class);
	}

	/** Lets the tasks a test started finish here, so that none answers into the next test. */
	@After
	public void finishTasks() throws InterruptedException {
		waitUntil(Task.running::isEmpty);
	}

	/** Runs the main looper until the condition holds, as the app's tasks answer from their threads. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
