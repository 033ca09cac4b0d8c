package ru.prinenia.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.field.BasketFieldSelectOption;

/**
 * Страны магазина из /admin/countries.json, опции для поля "country" адреса доставки.
 */
public final class AccountCountries extends AccountData {
    private final List<BasketFieldSelectOption> list = new ArrayList<>();

    public AccountCountries(String subdomen) {
        load(subdomen, "/admin/countries.json", Task.ACCOUNT_COUNTRIES);
    }

    /**
     * Empty until the answer arrives, then filled in place.
     */
    @NonNull
    public final List<BasketFieldSelectOption> get() {
        return list;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        list.addAll(BasketFieldSelectOption.parseCountries(JSON.new_JSONArray(answer)));
    }
}
