package ru.prinenia.data;

import android.support.annotation.NonNull;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.field.BasketFieldSelect;
import ru.prinenia.field.BasketFieldSelectOption;

/**
 * Способы оплаты из /admin/payment_gateways.json как одно поле выбора формы заказа.
 */
public final class PaymentGateways extends AccountData {
    private final BasketFieldSelect field = new BasketFieldSelect("", "Способ оплаты", true, "Field::Select", false, "payment_gateway_id");

    public PaymentGateways(String subdomen) {
        load(subdomen, "/admin/payment_gateways.json", Task.PAYMENT_GATEWAYS);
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
        field.options.addAll(BasketFieldSelectOption.parsePayment(JSON.new_JSONArray(answer)));
    }
}
