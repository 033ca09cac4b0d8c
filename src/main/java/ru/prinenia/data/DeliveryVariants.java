/*
 * Builds the delivery-method select field: the title and system name go to AccountSelect, which
 * hands out a fresh field per call and fills its options from the reply through parseDelivery.
 */
package ru.prinenia.data;

import java.util.List;

import org.json.JSONArray;

import ru.prinenia.Threads.Task;
import ru.prinenia.field.BasketFieldSelectOption;

/**
 * Способы доставки из /admin/delivery_variants.json как одно поле выбора формы заказа.
 */
public final class DeliveryVariants extends AccountSelect {
    public DeliveryVariants(String subdomen) {
        super("Способ доставки", "delivery_variant_id");
        load(subdomen, "/admin/delivery_variants.json", Task.DELIVERY_VARIANTS);
    }

    @Override
    protected final List<BasketFieldSelectOption> options(JSONArray answer) {
        return BasketFieldSelectOption.parseDelivery(answer);
    }
}
