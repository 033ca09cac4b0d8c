package ru.prinenia.data;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;

/**
 * Код валюты магазина из /admin/account.json, например "RUR".
 */
public final class Currency extends AccountData {
    private String currencyCode = "";

    public Currency(String subdomen) {
        load(subdomen, "/admin/account.json", Task.GET_CURRENCY);
    }

    /**
     * "" until the answer arrives; Util then falls back to roubles.
     */
    @NonNull
    public final String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        final JSONObject json = JSON.new_JSONObject(answer);
        if (json != null) currencyCode = JSON.getStringNoNull(json, "currency_code", "");
    }
}
