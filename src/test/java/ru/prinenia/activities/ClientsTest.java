package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.prinenia.R;
import ru.prinenia.app.AppSingleton;
import ru.prinenia.db.Client;
import ru.prinenia.db.Info;

public class ClientsTest extends SignedInTest {
	private static ListAdapter list(ClientsActivity c) throws Exception {
		final ListView lv = (ListView) c.findViewById(R.id.list);
		waitUntil(() -> lv.getAdapter() != null);
		return lv.getAdapter();
	}

	/** 55 clients come in pages of 50 until an empty page; a second visit asks only after the stored cursor; another shop starts afresh. */
	@Test
	public void drawerSyncsPagesIntoTheDatabaseAndLists() throws Exception {
		final OrdersActivity orders = signIn(SHOP, EMAIL, PASSWORD);
		drawer(orders, "Клиенты");
		final ClientsActivity clients = next(orders, ClientsActivity.class);
		final ListAdapter adapter = list(clients);
		assertEquals(55, adapter.getCount());
		assertEquals("Анна Иванова", ((TextView) adapter.getView(0, null, null).findViewById(R.id.name)).getText().toString());
		final Client first = (Client) adapter.getItem(0), last = (Client) adapter.getItem(54);
		assertEquals(Integer.valueOf(last.getId()), Info.get(Client.TAG).from_id);

		AppSingleton.getDB().getClientDao().deleteById(first.getId());
		drawer(clients, "Показатели");
		final DashboardActivity dashboard = next(clients, DashboardActivity.class);
		drawer(dashboard, "Клиенты");
		final ClientsActivity again = next(dashboard, ClientsActivity.class);
		assertEquals(54, list(again).getCount());

		// Another shop signed in from the accounts list starts the base and its cursor afresh.
		finishTasks();
		final LoginActivity accounts = AccountsTest.accounts(again);
		accounts.findViewById(R.id.new_ac_btn).performClick();
		submit(accounts, SHOP2, EMAIL2, PASSWORD2);
		final OrdersActivity books = next(accounts, OrdersActivity.class);
		SignInTest.waitForOrders(books);
		drawer(books, "Клиенты");
		final ListAdapter second = list(next(books, ClientsActivity.class));
		assertEquals(6, second.getCount());
		assertEquals("Игорь Белов", ((TextView) second.getView(0, null, null).findViewById(R.id.name)).getText().toString());
	}

	/** A page keeps the clients that have an id and the cursor of the last one of them; an empty page keeps the cursor. */
	@Test
	public void setParsingAndCursor() throws Throwable {
		final Info fresh = Info.get(Client.TAG);
		assertEquals(Integer.valueOf(1), fresh.from_id);
		assertEquals("1971-02-26T12:00:00-01:00", fresh.updated_since);

		final Client.Set set = new Client.Set("[{\"id\":5,\"name\":\"A\",\"updated_at\":\"u5\"},{\"name\":\"no id\"},"
				+ "{\"id\":9,\"updated_at\":\"u9\"},{\"id\":7,\"updated_at\":\"u7\",\"bonus_points\":\"many\"}]");
		assertEquals(3, set.size());
		set.createOrUpdate();
		new Client.Set("[]").createOrUpdate();
		final Info info = Info.get(Client.TAG);
		assertEquals(Integer.valueOf(7), info.from_id);
		assertEquals("u7", info.updated_since);
		assertEquals(3, Client.load().size());
		assertThrows(Throwable.class, () -> new Client.Set("{\"id\":1}"));
	}
}
