/*
 * Checks the dashboard's nine statistic cells and how it reloads and handles errors. open signs
 * in, picks "Показатели" from the drawer and waits for the dashboard layout to show, which marks
 * the first load as done. Each cell is read as three TextView children: caption, value and change.
 * Errors are forced by swapping Login.curLoginData or clearing the shared cookie store.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import ru.prinenia.Files.Login;
import ru.prinenia.R;
import ru.prinenia.Threads.Task;
import ru.prinenia.activities.components.StatisticCell;

public class DashboardTest extends SignedInTest {
	/**
	 * Assumes StatisticCell's first three children are TextViews holding caption, value and
	 * change, in that order.
	 */
	private static String[] cell(DashboardActivity d, int id) {
		final StatisticCell c = (StatisticCell) d.findViewById(id);
		return new String[]{((TextView) c.getChildAt(0)).getText().toString(), ((TextView) c.getChildAt(1)).getText().toString(), ((TextView) c.getChildAt(2)).getText().toString()};
	}

	private static DashboardActivity open() throws Exception {
		final OrdersActivity orders = signIn(SHOP, EMAIL, PASSWORD);
		drawer(orders, "Показатели");
		final DashboardActivity d = next(orders, DashboardActivity.class);
		waitUntil(() -> d.findViewById(R.id.dashboardLayout).getVisibility() == View.VISIBLE);
		return d;
	}

	/** The seed's visits repeat 140, 120, 135, 160, 110, 90, 150 a day: the week is unchanged, the day +16.7 %, the month -0.9 %. */
	@Test
	public void nineCellsFromTheServer() throws Exception {
		final DashboardActivity d = open();
		// Each row holds the ids of the visits, orders and conversion cells plus the expected
		// visit total: 140 for the day, 905 for the week, 3880 for the month.
		final int[][] rows = {{R.id.stat1, R.id.stat2, R.id.stat3, 140}, {R.id.stat4, R.id.stat5, R.id.stat6, 905}, {R.id.stat7, R.id.stat8, R.id.stat9, 3880}};
		final String[] changes = {"+17%", "", "-1%"};
		for (int k = 0; k < 3; k++) {
			assertArrayEquals(new String[]{"ВИЗИТОВ", Integer.toString(rows[k][3]), changes[k]}, cell(d, rows[k][0]));
			final String[] orders = cell(d, rows[k][1]);
			assertEquals("ЗАКАЗОВ", orders[0]);
			// The order change is either empty or a signed, nonzero whole percent.
			assertTrue(orders[2], orders[2].matches("([+-][1-9]\\d*%)?"));
			final int n = Integer.parseInt(orders[1]);
			// Conversion is orders over visits in percent with one decimal, or "0%" with no
			// orders; for example, 7 orders out of 140 visits gives "5.0%".
			assertEquals(n == 0 ? "0%" : String.format("%.1f%%", n * 100.0 / rows[k][3]), cell(d, rows[k][2])[1]);
		}
		// Both formatters are private, so they are reached by reflection.
		final java.lang.reflect.Method conv = DashboardActivity.class.getDeclaredMethod("prepareConversion", double.class);
		final java.lang.reflect.Method dif = DashboardActivity.class.getDeclaredMethod("prepareDiff", double.class);
		conv.setAccessible(true);
		dif.setAccessible(true);
		assertEquals("12.3%", conv.invoke(d, 12.345));
		assertEquals("0%", conv.invoke(d, 0.0));
		assertEquals("100%", conv.invoke(d, 100.0));
		// prepareDiff rounds to a whole percent with a sign; -0.4 rounds to zero and yields an
		// empty string, as the unchanged week cell shows.
		assertEquals("+3%", dif.invoke(d, 2.6));
		assertEquals("-4%", dif.invoke(d, -4.4));
		assertEquals("", dif.invoke(d, -0.4));
	}

	/** Refresh and a tap on the info panel load again; a connection error shows the panel, 404 and 401 log out. */
	@Test
	public void reloadsAndErrors() throws Exception {
		final DashboardActivity d = open();
		final Login.LoginData account = Login.curLoginData;
		// A host that cannot be reached gives the connection error panel, not a logout.
		Login.curLoginData = new Login.LoginData("unknown.shop.test", EMAIL, PASSWORD);
		d.onRefresh();
		waitUntil(() -> d.findViewById(R.id.info_layout).getVisibility() == View.VISIBLE);
		assertEquals("Ошибка соединения", ((TextView) d.findViewById(R.id.info_text)).getText().toString());
		Login.curLoginData = account;
		// A tap on the info panel reloads with the restored account.
		d.findViewById(R.id.info_layout).performClick();
		waitUntil(() -> d.findViewById(R.id.dashboardLayout).getVisibility() == View.VISIBLE);

		// This host answers in a way that logs out: the dashboard finishes and LoginActivity
		// starts.
		Login.curLoginData = new Login.LoginData("nowhere.shop.test", EMAIL, PASSWORD);
		d.onRefresh();
		waitUntil(d::isFinishing);
		next(d, LoginActivity.class);

		final DashboardActivity d2 = open();
		// Clearing the shared cookies drops the session, so the refresh logs out and the saved
		// account list ends up empty.
		Task.cookieStore.clear();
		d2.onRefresh();
		waitUntil(d2::isFinishing);
		next(d2, LoginActivity.class);
		assertTrue(Login.getLoginList().isEmpty());
	}
}
