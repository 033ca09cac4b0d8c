package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.prinenia.activities.SignInTest.next;
import static ru.prinenia.activities.SignInTest.signIn;
import static ru.prinenia.activities.SignInTest.submit;
import static ru.prinenia.activities.SignInTest.waitForOrders;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.prinenia.Files.FileTools;
import ru.prinenia.Files.Login;
import ru.prinenia.R;
import ru.prinenia.field.BasketFieldSelect;
import ru.prinenia.Threads.Task;

/** Job 2: stored accounts, their list, switching, adding and "log out of all". */
public class AccountsTest extends AppTest {
	/** Opens the accounts list from the drawer's "Все аккаунты" button. */
	static LoginActivity accounts(MyActivity from) throws InterruptedException {
		from.findViewById(R.id.accounts_btn).performClick();
		return next(from, LoginActivity.class);
	}

	private static String domain(LoginActivity list, int container, int i) {
		return ((TextView) ((ViewGroup) list.findViewById(container)).getChildAt(i).findViewById(R.id.domen)).getText().toString();
	}

	@Test
	public void plainStartWithOneStoredAccountGoesStraightToOrders() throws Exception {
		waitForOrders(signIn(SHOP, EMAIL, PASSWORD));
		// The app starts again: memory is empty, the files stay.
		Login.curLoginList = null;
		Login.curLoginData = null;
		Login.curCookieList = null;
		Task.cookieStore = null;
		Task.flushWebCache();
		final LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The stored session cookie is sent: a 401 would go back to the login screen.
		waitForOrders(next(start, OrdersActivity.class));
		assertEquals(SHOP, Login.getLoginData().subdomen);
	}

	@Test
	public void addingAndSwitchingAccountsFromTheList() throws Exception {
		final OrdersActivity flowers = signIn(SHOP, EMAIL, PASSWORD);
		waitForOrders(flowers);
		// The orders screen's own requests end first: one that answers after the switch would load
		// the next shop's data before its session exists.
		finishTasks();
		LoginActivity list = accounts(flowers);
		assertEquals(SHOP, domain(list, R.id.curAc, 0));
		list.findViewById(R.id.new_ac_btn).performClick();
		submit(list, SHOP2, EMAIL2, PASSWORD2);
		final OrdersActivity books = next(list, OrdersActivity.class);
		waitForOrders(books);
		// The order form's fields belong to the shop now signed in.
		assertFormFieldsOfCurrentShop();
		final String views = "https://" + SHOP2 + "/admin/order_views.json";
		waitUntil(() -> Task.webCacheContains(views));

		list = accounts(books);
		assertEquals(SHOP2, domain(list, R.id.curAc, 0));
		assertEquals(SHOP, domain(list, R.id.availAc, 0));
		// The same shop again from the menu keeps the caches.
		((ViewGroup) list.findViewById(R.id.curAc)).getChildAt(0).performClick();
		assertTrue(Task.webCacheContains(views));
		list = accounts(next(list, OrdersActivity.class));
		// Another shop flushes them.
		((ViewGroup) list.findViewById(R.id.availAc)).getChildAt(0).performClick();
		assertFalse(Task.webCacheContains(views));
		assertEquals(SHOP, Login.getLoginData().subdomen);
		waitForOrders(next(list, OrdersActivity.class));
		assertFormFieldsOfCurrentShop();
	}

	/** The order form's payment choices are those of the shop signed in. */
	static void assertFormFieldsOfCurrentShop() throws InterruptedException {
		final BasketFieldSelect payment = (BasketFieldSelect) Login.getBasketFields().getFieldBySystemName("payment_gateway_id");
		waitUntil(() -> !payment.optionsEmpty());
		assertEquals(Login.getLoginData().getPaymentGateways().get().options.get(0).getTitle(), payment.options.get(0).getTitle());
	}

	/** The uids of the device registrations that the shop holds, asked with the app's session cookie. */
	static String devices(String shop, List<Cookie> cookies) {
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL("https://" + shop + "/__devices").openConnection();
			for (Cookie k : cookies)
				if (k.getDomain().equals(shop)) c.setRequestProperty("Cookie", k.getName() + "=" + k.getValue());
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void everyShopRegistersForPushAndLogOutOfAllUndoesItAll() throws Exception {
		final OrdersActivity flowers = signIn(SHOP, EMAIL, PASSWORD);
		waitUntil(() -> !GCMRegistrar.getRegistrationId(flowers).isEmpty());
		final String regId = GCMRegistrar.getRegistrationId(flowers);
		LoginActivity list = accounts(flowers);
		list.findViewById(R.id.new_ac_btn).performClick();
		submit(list, SHOP2, EMAIL2, PASSWORD2);
		// On resume the orders screen registers the device with every stored shop.
		list = accounts(next(list, OrdersActivity.class));
		final List<Cookie> cookies = new ArrayList<>(Task.cookieStore.getCookies());
		waitUntil(() -> devices(SHOP, cookies).contains(regId) && devices(SHOP2, cookies).contains(regId));

		list.findViewById(R.id.logout_all_btn).performClick();
		assertNotNull(list.findViewById(R.id.login_btn));
		waitUntil(() -> Login.getLoginList().isEmpty());
		waitUntil(() -> !devices(SHOP, cookies).contains(regId) && !devices(SHOP2, cookies).contains(regId));
		assertFalse(FileTools.getFilePath(TYPE_COOKIES).exists());
		assertFalse(FileTools.getContentFromFile(TYPE_LOGIN).contains("<item>"));
	}
}
