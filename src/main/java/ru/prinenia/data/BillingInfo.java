/*
 * Loads the shop's billing details once, at construction, and copies five string keys from the
 * JSON object reply into public fields that screens read directly.
 */
package ru.prinenia.data;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;

/**
 * Название магазина, тариф и счета из /admin/billing_info.json.
 */
public final class BillingInfo extends AccountData {
    /**
     * Public and writable. Each field reads "" until the reply is parsed, and also after a failed
     * load, because AccountData's error callback does nothing.
     */
    public String title = "",
            plan_name = "",
            paid_till = "",
            invoices_text = "",
            contract_number = "";

    public BillingInfo(String subdomen) {
        load(subdomen, "/admin/billing_info.json", Task.BILLING_INFO);
    }

    @Override
    protected final void parse(@NonNull String answer) {
        final JSONObject json = JSON.new_JSONObject(answer);
        // A reply that is not a JSON object leaves all five fields as they were.
        if (json == null) return;
        title = JSON.getStringNoNull(json, "title", "");
        plan_name = JSON.getStringNoNull(json, "plan_name", "");
        paid_till = JSON.getStringNoNull(json, "paid_till", "");
        invoices_text = JSON.getStringNoNull(json, "invoices_text", "");
        contract_number = JSON.getStringNoNull(json, "contract_number", "");
    }
}
