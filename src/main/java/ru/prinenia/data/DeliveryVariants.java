package ru.prinenia.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.field.BasketFieldSelect;
import ru.prinenia.field.BasketFieldSelectOption;

/**
 * Способы доставки из /admin/delivery_variants.json как одно поле выбора формы заказа.
 */
public final class DeliveryVariants extends AccountData {
    private JSONArray answer;
    private final List<BasketFieldSelect> waiting = new ArrayList<>();

    public DeliveryVariants(String subdomen) {
        load(subdomen, "/admin/delivery_variants.json", Task.DELIVERY_VARIANTS);
    }

    /**
     * A new field each call, so every order form keeps its own choice. One asked for before the
     * answer arrives gets its options when it comes.
     */
    @NonNull
    public final BasketFieldSelect get() {
        final BasketFieldSelect field = new BasketFieldSelect("", "Способ доставки", true, "Field::Select", false, "delivery_variant_id");
        if (answer != null) field.options.addAll(BasketFieldSelectOption.parseDelivery(answer));
        else waiting.add(field);
        return field;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        this.answer = JSON.new_JSONArray(answer);
        for (BasketFieldSelect field : waiting) field.options.addAll(BasketFieldSelectOption.parseDelivery(this.answer));
        waiting.clear();
    }
}
