package ru.prinenia.data;

import android.support.annotation.NonNull;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.field.BasketFieldSelect;
import ru.prinenia.field.BasketFieldSelectOption;

/**
 * Способы доставки из /admin/delivery_variants.json как одно поле выбора формы заказа.
 */
public final class DeliveryVariants extends AccountData {
    private final BasketFieldSelect field = new BasketFieldSelect("", "Способ доставки", true, "Field::Select", false, "delivery_variant_id");

    public DeliveryVariants(String subdomen) {
        load(subdomen, "/admin/delivery_variants.json", Task.DELIVERY_VARIANTS);
    }

    /**
     * The same field every time; its options stay empty until the answer arrives.
     */
    @NonNull
    public final BasketFieldSelect get() {
        return field;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        field.options.addAll(BasketFieldSelectOption.parseDelivery(JSON.new_JSONArray(answer)));
    }
}
