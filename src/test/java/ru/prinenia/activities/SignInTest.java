/*
 * Tests sign-in from the login form. A good login reaches the orders list, writes the account and
 * the _shop_session cookie to their files, and leaves no task in Task.running. Each failing case
 * shows its own toast, leaves the login button enabled, stores no account and opens no screen. The
 * account list and cookies read back the same after the cached copies are cleared. waitForOrders
 * is shared with other tests through a static import.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.prinenia.Files.FileTools;
import ru.prinenia.Files.Login;
import ru.prinenia.R;
import ru.prinenia.Threads.Task;

/** Job 1: signing in from the login form against the stand-in. */
public class SignInTest extends AppTest {
	static void waitForOrders(Activity orders) throws InterruptedException {
		// Polls until orderList holds at least two rows.
		waitUntil(() -> ((ListView) orders.findViewById(R.id.orderList)).getCount() > 1);
	}

	@Test
	public void goodLoginOpensOrdersAndStoresAccountAndCookies() throws Exception {
		final OrdersActivity orders = signIn(SHOP, EMAIL, PASSWORD);
		waitForOrders(orders);
		assertTrue(FileTools.getContentFromFile(TYPE_LOGIN).contains("<subdomen>" + SHOP + "</subdomen>"));
		assertTrue(FileTools.getContentFromFile(TYPE_COOKIES).contains("<name>_shop_session</name>"));
		// finished tasks leave the running list
		waitUntil(Task.running::isEmpty);
	}

	@Test
	public void eachFailureGivesItsMessageAndStoresNoAccount() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Shared first line of the two toasts that follow a reply from the server.
		final String auth = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438.\n";
		// Each case is shop, password and expected toast text; c[0] is also the assertion message,
		// so a failure names its shop.
		final String[][] cases = {
				{"flowers", PASSWORD, "\u0412 \u043f\u043e\u043b\u0435 \u041c\u0430\u0433\u0430\u0437\u0438\u043d \u0443\u043a\u0430\u0436\u0438\u0442\u0435 \u043f\u043e\u043b\u043d\u044b\u0439 URL \u0412\u0430\u0448\u0435\u0433\u043e \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430. \u041d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 yourStore.ru"},
				{SHOP, "wrong", auth + "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c"},
				{"nowhere.shop.test", PASSWORD, auth + "\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u0443\u043a\u0430\u0437\u0430\u043d \u043d\u0435 \u0432\u0435\u0440\u043d\u043e"},
				{"unresolved.test", PASSWORD, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f.\n\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c.\n\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437."}};
		for (String[] c : cases) {
			// Cleared so the wait below sees only this case's toast.
			ShadowToast.reset();
			submit(login, c[0], EMAIL, c[1]);
			waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
			// The button is enabled again, so the same activity serves the next case.
			assertTrue(login.findViewById(R.id.login_btn).isEnabled());
			assertTrue(Login.getLoginList().isEmpty());
			assertEquals(null, shadowOf(login).getNextStartedActivity());
		}
		// After all four failures the login file still has no stored entry.
		assertTrue(!FileTools.getContentFromFile(TYPE_LOGIN).contains("<item>"));
	}

	@Test
	public void loginListAndCookiesSurviveARestart() throws Exception {
		waitForOrders(signIn(SHOP, EMAIL, PASSWORD));
		// Loads the list first, so setLoginData adds odd next to the signed-in shop, giving two
		// entries.
		Login.getLoginList();
		// Ampersands, angle brackets, quotes and edge spaces check that the file round trip keeps
		// values exactly.
		final Login.LoginData odd = new Login.LoginData("odd.test", "a&b@odd.test", " <p&'\"> ");
		Login.setLoginData(odd);
		final Cookie cookie = Login.getCookieList().get(0);
		// Clearing the cached fields makes the getters read the files again, as after a restart.
		Login.curLoginList = null;
		Login.curLoginData = null;
		Login.curCookieList = null;
		assertEquals(2, Login.getLoginList().size());
		assertEquals(odd.password, Login.getLoginData().password);
		assertEquals(odd.login, Login.getLoginData().login);
		// odd becomes entry 0 and the first shop moves to entry 1.
		assertEquals(SHOP, Login.getLoginList().get(1).subdomen);
		final Cookie read = Login.getCookieList().get(0);
		// Compares the cookie by name, value, domain and path.
		assertEquals(cookie.getName() + cookie.getValue() + cookie.getDomain() + cookie.getPath(),
				read.getName() + read.getValue() + read.getDomain() + read.getPath());
	}
}
