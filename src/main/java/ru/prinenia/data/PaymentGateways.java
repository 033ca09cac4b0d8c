/*
 * Builds the payment-method select field: the title and system name go to AccountSelect, which
 * hands out a fresh field per call and fills its options from the reply through parsePayment.
 */
package ru.prinenia.data;

import java.util.List;

import org.json.JSONArray;

import ru.prinenia.Threads.Task;
import ru.prinenia.field.BasketFieldSelectOption;

/**
 * Способы оплаты из /admin/payment_gateways.json как одно поле выбора формы заказа.
 */
public final class PaymentGateways extends AccountSelect {
    public PaymentGateways(String subdomen) {
        super("Способ оплаты", "payment_gateway_id");
        load(subdomen, "/admin/payment_gateways.json", Task.PAYMENT_GATEWAYS);
    }

    @Override
    protected final List<BasketFieldSelectOption> options(JSONArray answer) {
        return BasketFieldSelectOption.parsePayment(answer);
    }
}
