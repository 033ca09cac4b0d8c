package ru.prinenia.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.prinenia.Files.Login;
import ru.prinenia.Files.OrderFavorites;
import ru.prinenia.Files.RateIt;
import ru.prinenia.Threads.Task;

/**
 * Base of the screen tests: the app's statics start empty, as on a fresh install, and the shop
 * server stand-in (stubs/server, started by its surefire listener) starts from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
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

	/** Lets the tasks a test started finish here, so that none answers into the next test. */
	@After
	public void finishTasks() throws InterruptedException {
		waitUntil(() -> Task.running.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
		Task.running.clear();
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
