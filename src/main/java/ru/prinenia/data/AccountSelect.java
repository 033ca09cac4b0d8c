package ru.prinenia.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.prinenia.Tools.JSON;
import ru.prinenia.field.BasketFieldSelect;
import ru.prinenia.field.BasketFieldSelectOption;

/**
 * Одно поле выбора формы заказа, варианты которого приходят с сервера (доставка, оплата).
 */
abstract class AccountSelect extends AccountData {
    private final String title, systemName;
    private JSONArray answer;
    private final List<BasketFieldSelect> waiting = new ArrayList<>();

    AccountSelect(String title, String systemName) {
        this.title = title;
        this.systemName = systemName;
    }

    /**
     * The field's options from the server's answer.
     */
    protected abstract List<BasketFieldSelectOption> options(JSONArray answer);

    /**
     * A new field each call, so every order form keeps its own choice. One asked for before the
     * answer arrives gets its options when it comes.
     */
    @NonNull
    public final BasketFieldSelect get() {
        final BasketFieldSelect field = new BasketFieldSelect("", title, true, "Field::Select", false, systemName);
        if (answer != null) field.options.addAll(options(answer));
        else waiting.add(field);
        return field;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        this.answer = JSON.new_JSONArray(answer);
        for (BasketFieldSelect field : waiting) field.options.addAll(options(this.answer));
        waiting.clear();
    }
}
