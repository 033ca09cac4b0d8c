package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinenia.activities.SignInTest.next;
import static ru.prinenia.activities.SignInTest.signIn;
import static ru.prinenia.activities.SignInTest.waitForOrders;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.prinenia.Files.Login;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.R;
import ru.prinenia.Threads.Task;
import ru.prinenia.gcm.GCMReceiver;
import ru.prinenia.gcm.GCMService;

/** Job 15: push registration, messages, notifications and NotifyGate. */
public class PushTest extends AppTest {
	@Test
	public void messageBecomesNotificationThatOpensTheOrderOfItsShop() throws Exception {
		final OrdersActivity flowers = signIn(SHOP, EMAIL, PASSWORD);
		waitForOrders(flowers);
		final ListView list = (ListView) flowers.findViewById(R.id.orderList);
		final OrderItem earlier = (OrderItem) list.getAdapter().getItem(1), order = (OrderItem) list.getAdapter().getItem(2);
		// Another shop is the current account when the message comes.
		Login.setLoginData(new Login.LoginData(SHOP2, EMAIL2, PASSWORD2));

		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		// A second message before the first is tapped: the notification opens the second's order.
		for (OrderItem o : new OrderItem[]{earlier, order}) {
			new GCMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Новый заказ")
					.putExtra("other", "{\"domain\":\"" + SHOP + "\",\"order_id\":\"" + o.id + "\"}"));
			Robolectric.buildIntentService(GCMService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		}
		final Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(SHOP, shadowOf(n).getContentTitle());
		assertEquals("Новый заказ", shadowOf(n).getContentText());

		final NotifyGate gate = Robolectric.buildActivity(NotifyGate.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals(SHOP, Login.getLoginData().subdomen);
		final OrdersActivity orders = next(gate, OrdersActivity.class);
		final TextView title = (TextView) orders.findViewById(R.id.titleText);
		waitUntil(() -> title.getText().toString().equals("Заказ " + order.number));
	}

	@Test
	public void notifyGateShowsTheTextOrGoesToLogin() throws Exception {
		Login.getLoginList();
		Login.setLoginData(new Login.LoginData(SHOP, EMAIL, PASSWORD));
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyGate.class).putExtra("message", "Привет");
		// No order id: the message screen, for the stored shop however the push spells it.
		NotifyGate gate = Robolectric.buildActivity(NotifyGate.class, new Intent(intent).putExtra("subdomen", "www.Flowers.shop.test")).setup().get();
		final NotifyActivity text = next(gate, NotifyActivity.class);
		assertEquals("Привет", ((TextView) text.findViewById(R.id.notify_text)).getText().toString());
		// No stored account has the shop: the login screen.
		gate = Robolectric.buildActivity(NotifyGate.class, new Intent(intent).putExtra("subdomen", SHOP2).putExtra("order_id", "1")).setup().get();
		next(gate, LoginActivity.class);
	}

	@Test
	public void rejectedRegistrationDropsAnotherStoredShop() throws Exception {
		final OrdersActivity flowers = signIn(SHOP, EMAIL, PASSWORD);
		waitUntil(() -> !GCMRegistrar.getRegistrationId(flowers).isEmpty());
		// A stored shop without a valid session: its registration is answered 401.
		Login.curLoginList.add(new Login.LoginData(SHOP2, EMAIL2, PASSWORD2));
		Login.saveToFile();
		Robolectric.buildActivity(OrdersActivity.class).setup();
		waitUntil(() -> Login.getLoginList().size() == 1);
		assertEquals(SHOP, Login.getLoginList().get(0).subdomen);

		// The session ends: the orders screen's 401 signs out of flowers and leaves books stored
		// first; the registration answered 401 then drops it too.
		Login.curLoginList.add(new Login.LoginData(SHOP2, EMAIL2, PASSWORD2));
		Login.saveToFile();
		Task.cookieStore.clear();
		Task.flushWebCache();
		final ActivityController<OrdersActivity> c = Robolectric.buildActivity(OrdersActivity.class).create();
		waitUntil(c.get()::isFinishing);
		assertEquals(SHOP2, Login.getLoginList().get(0).subdomen);
		c.start().resume();
		waitUntil(() -> Login.getLoginList().isEmpty());
	}
}
