/*
 * Shows support contacts and, in one mode, the account's billing details. With finishSource set,
 * invoke replaces the caller and marks the intent. onCreate then shows the separators, the billing
 * containers and the side menu, and fills in the plan, the paid-until date and the invoice text.
 * Without the mark, the screen opens on top of the caller with a back button instead of the menu.
 * Taps on the phone or e-mail lines start a call or an e-mail.
 */
package ru.prinenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import ru.prinenia.Files.Login;
import ru.prinenia.R;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.components.SubheaderLayout;
import ru.prinenia.data.BillingInfo;

public final class HelpActivity extends NaviActivity implements AsyncTaskManager.OnTaskCompleteListener {
	private static final String KEY = "KEY";

	protected static final String TAG = "support";

	protected static void invoke(MyActivity context, boolean finishSource) {
		if (finishSource) {
			// Only the presence of KEY matters. onCreate checks containsKey and never reads the
			// value.
			context.startActivity(new Intent(context, HelpActivity.class).putExtra(KEY, "1"));
			context.finish();
		} else {
			context.startActivity(new Intent(context, HelpActivity.class));
		}
	}

	/* При создании активити */
	@Override
	protected final void onCreate(Bundle bundle) {
		onCreate(bundle, R.layout.help);
		setMeOnClick(R.id.email_line);
		setMeOnClick(R.id.support_btn);
		setMeOnClick(R.id.phone_line);
		setMeOnClick(R.id.headerBackBtn);
		setMeOnClick(R.id.imgBtnExit);
		setCoolTitle("Подержка");

		setText(R.id.email_text, underline("support@helpdesk.example"));
		setText(R.id.phone_text, underline("+7 (000) 123 45 67"));

		Bundle extras = getIntent().getExtras();
		// Menu mode: the billing section and the menu are shown only when the KEY mark is present.
		if (extras != null && extras.containsKey(KEY)) {
			this.visible(R.id.sep2);
			this.visible(R.id.sep3);
			this.visible(R.id.sep4);
			this.visible(R.id.container1);
			this.visible(R.id.container2);
			this.visible(R.id.container3);
			this.visible(R.id.questions);
			this.visible(R.id.accountNum);
			// Billing data comes from the stored login data.
			BillingInfo bi = Login.getLoginData().getBillingInfo();
			((SubheaderLayout) this.findViewById(R.id.accountNum)).setText(getContractNumber(bi));
			((SubheaderLayout) this.findViewById(R.id.questions)).setText("есть вопросы?");
			setText(R.id.field_tariff, bi.plan_name);
			setText(R.id.field_paid, bi.paid_till);
			setText(R.id.field_invoice, getInvoicesText(bi));
			// The invoice row is hidden when getInvoicesText returns an empty result.
			if (Util.isEmpty(getInvoicesText(bi))) {
				gone(R.id.container3);
			}
			// The side menu is set up only in this mode. In the other branch the menu button is
			// hidden.
			resetMenu(TAG, bundle);
		} else {
			gone(R.id.imgBtnExit);
			visible(R.id.headerBackBtn);
		}
	}

	private String getContractNumber(BillingInfo billingInfo) {
		// A contract number of "0" shows the account label without a number.
		if ("0".equals(billingInfo.contract_number)) {
			return String.format("%s #%s", "Аккаунт", "");
		} else {
			return String.format("%s #%s", "Аккаунт", billingInfo.contract_number);
		}
	}

	private String getInvoicesText(BillingInfo billingInfo) {
		// Empty text and the literal string "null" are both treated as no invoices.
		return (Util.isEmpty(billingInfo.invoices_text) || "null".equals(billingInfo.invoices_text)) ? "" : billingInfo.invoices_text;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnExit:
			menuToggle();
			break;
		case R.id.headerBackBtn:
			finish();
			break;
		case R.id.phone_line:
			// Dials the digits-only form of the number shown on screen.
			callNumber("+70001234567");
			break;
		case R.id.email_line:
		// The e-mail line and the support button both open an e-mail to the same address.
		case R.id.support_btn:
			sendEmail("support@helpdesk.example");
			break;
		case R.id.accounts_btn:
			onAccountsBtnClick();
			break;
		case R.id.menuItem:
			onMenuItemClick(v);
			break;
		}
	}

	@Override
	public final void onTaskSuccess(@NonNull Task task, @NonNull String taskType) {
	}

	@Override
	public final void onTaskError(@NonNull Task task) {
	}
}
