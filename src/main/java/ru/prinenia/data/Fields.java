package ru.prinenia.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.field.BasketField;
import ru.prinenia.field.BasketFieldCheckbox;
import ru.prinenia.field.BasketFieldDate;
import ru.prinenia.field.BasketFieldSelect;
import ru.prinenia.field.BasketFieldText;
import ru.prinenia.field.BasketFieldTime;

/**
 * Поля формы заказа из /admin/fields.json, разложенные по назначению (destiny).
 * The lists are filled in place, so a BasketFields built before the answer sees the fields too.
 */
public final class Fields extends AccountData {
    private static final int DESTINY_SHIPPING_ADDRESS = 1;
    private static final int DESTINY_CLIENT = 2;
    private static final int DESTINY_ORDER = 3;

    private final List<BasketField> shippingAddressFields = new ArrayList<>();
    private final List<BasketField> clientFields = new ArrayList<>();
    private final List<BasketField> orderFields = new ArrayList<>();

    public Fields(String subdomen) {
        load(subdomen, "/admin/fields.json", Task.FIELDS);
    }

    @NonNull
    public final List<BasketField> getShippingAddressFields() {
        return shippingAddressFields;
    }

    @NonNull
    public final List<BasketField> getClientFields() {
        return clientFields;
    }

    @NonNull
    public final List<BasketField> getOrderFields() {
        return orderFields;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        final JSONArray arr = JSON.new_JSONArray(answer);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            try {
                final JSONObject jo = arr.getJSONObject(i);
                final BasketField field;
                switch (BasketField.getFieldType(JSON.getString(jo, "type", null))) {
                    case BasketField.TYPE_SELECT: field = new BasketFieldSelect(jo); break;
                    case BasketField.TYPE_CHECKBOX: field = new BasketFieldCheckbox(jo); break;
                    case BasketField.TYPE_DATE_PICKER: field = new BasketFieldDate(jo); break;
                    case BasketField.TYPE_TIME_PICKER: field = new BasketFieldTime(jo); break;
                    case BasketField.TYPE_IGNORE: continue;
                    default: field = new BasketFieldText(jo); break;
                }
                switch (JSON.getInt(jo, "destiny", 0)) {
                    case DESTINY_SHIPPING_ADDRESS: shippingAddressFields.add(field); break;
                    case DESTINY_CLIENT: clientFields.add(field); break;
                    case DESTINY_ORDER: orderFields.add(field); break;
                }
            } catch (Throwable x) {
                // A broken entry is skipped; the others still load.
                x.printStackTrace();
            }
        }
    }
}
