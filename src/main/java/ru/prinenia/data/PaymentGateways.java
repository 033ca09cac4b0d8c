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
 * Способы оплаты из /admin/payment_gateways.json как одно поле выбора формы заказа.
 */
public final class PaymentGateways extends AccountData {
    private JSONArray answer;
    private final List<BasketFieldSelect> waiting = new ArrayList<>();

    public PaymentGateways(String subdomen) {
        load(subdomen, "/admin/payment_gateways.json", Task.PAYMENT_GATEWAYS);
    }

    /**
     * A new field each call, so every order form keeps its own choice. One asked for before the
     * answer arrives gets its options when it comes.
     */
    @NonNull
    public final BasketFieldSelect get() {
        final BasketFieldSelect field = new BasketFieldSelect("", "Способ оплаты", true, "Field::Select", false, "payment_gateway_id");
        if (answer != null) field.options.addAll(BasketFieldSelectOption.parsePayment(answer));
        else waiting.add(field);
        return field;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        this.answer = JSON.new_JSONArray(answer);
        for (BasketFieldSelect field : waiting) field.options.addAll(BasketFieldSelectOption.parsePayment(this.answer));
        waiting.clear();
    }
}
