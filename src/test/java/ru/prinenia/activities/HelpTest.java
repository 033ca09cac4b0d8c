/*
 * Checks the support screen in its two modes. Opened from the login screen's help button, it shows
 * a back button, hides account details, and its phone and email lines start dial and mail intents.
 * Opened from the drawer after sign-in, it shows the account's billing info, and the invoice row
 * hides when there is no invoice.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.prinenia.Files.Login;
import ru.prinenia.R;

public class HelpTest extends SignedInTest {
	@Test
	public void loginHelpButtonOpensPlainSupportThatDialsAndMails() throws Exception {
		// Built with no sign-in, which gives the plain support mode.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.imgBtnHelp).performClick();
		final HelpActivity help = next(login, HelpActivity.class);
		// The login screen stays open under the support screen.
		assertFalse(login.isFinishing());
		assertEquals(View.VISIBLE, help.findViewById(R.id.headerBackBtn).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.imgBtnExit).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.container1).getVisibility());

		help.findViewById(R.id.phone_line).performClick();
		final Intent dial = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+70001234567", dial.getDataString());
		help.findViewById(R.id.email_line).performClick();
		// The mail line starts a chooser; the SENDTO intent inside it is read from EXTRA_INTENT.
		final Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@helpdesk.example", mail.getDataString());
		help.findViewById(R.id.headerBackBtn).performClick();
		assertTrue(help.isFinishing());
	}

	private static HelpActivity fromDrawer(String shop, String email, String password) throws Exception {
		final OrdersActivity orders = signIn(shop, email, password);
		// Billing info arrives after sign-in, so the test waits for a plan name before opening
		// support; otherwise the fields could still be empty.
		waitUntil(() -> !Login.getLoginData().getBillingInfo().plan_name.isEmpty());
		drawer(orders, "Поддержка");
		return next(orders, HelpActivity.class);
	}

	private static String text(HelpActivity help, int id) {
		return ((TextView) help.findViewById(id)).getText().toString();
	}

	@Test
	public void drawerOpensAccountModeWithBillingInfo() throws Exception {
		final HelpActivity help = fromDrawer(SHOP, EMAIL, PASSWORD);
		assertNotNull(find(help.getWindow().getDecorView(), "Аккаунт #10234"));
		assertEquals("Стандарт", text(help, R.id.field_tariff));
		assertEquals("31.12.2030", text(help, R.id.field_paid));
		assertEquals("Счёт № 12 на 1500 руб. ожидает оплаты", text(help, R.id.field_invoice));
		// The first account has an invoice, so its row shows; there is no back button in drawer
		// mode.
		assertEquals(View.VISIBLE, help.findViewById(R.id.container3).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.headerBackBtn).getVisibility());
	}

	@Test
	public void emptyInvoicesHideTheirRow() throws Exception {
		final HelpActivity help = fromDrawer(SHOP2, EMAIL2, PASSWORD2);
		assertEquals("Бизнес", text(help, R.id.field_tariff));
		// The second account has no invoice, so container3 is hidden.
		assertEquals(View.GONE, help.findViewById(R.id.container3).getVisibility());
	}
}
