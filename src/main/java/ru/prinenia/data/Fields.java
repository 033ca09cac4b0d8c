/*
 * Fetches the shop's order-form field definitions once and keeps the raw JSON array. Each getter
 * builds fresh field objects from it for one destiny: 1 is the shipping address, 2 the client and
 * 3 the order. A list asked for before the reply is queued with its destiny in two parallel lists.
 * parse fills those lists, and any later call is filled at once.
 */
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
 * Each getter gives new field objects, so every order form keeps its own values. A list asked for
 * before the answer arrives is filled in place when it comes.
 */
public final class Fields extends AccountData {
    private static final int DESTINY_SHIPPING_ADDRESS = 1;
    private static final int DESTINY_CLIENT = 2;
    private static final int DESTINY_ORDER = 3;

    /**
     * Null means no reply has arrived yet. parse never leaves it null, so get uses this to choose
     * between filling the list now and queueing it.
     */
    private JSONArray answer;
    private final List<List<BasketField>> waiting = new ArrayList<>();
    /**
     * Kept in step with waiting: entry i is the destiny of list i, so both must be added to and
     * cleared together.
     */
    private final List<Integer> waitingDestiny = new ArrayList<>();

    public Fields(String subdomen) {
        load(subdomen, "/admin/fields.json", Task.FIELDS);
    }

    @NonNull
    public final List<BasketField> getShippingAddressFields() {
        return get(DESTINY_SHIPPING_ADDRESS);
    }

    @NonNull
    public final List<BasketField> getClientFields() {
        return get(DESTINY_CLIENT);
    }

    @NonNull
    public final List<BasketField> getOrderFields() {
        return get(DESTINY_ORDER);
    }

    private List<BasketField> get(int destiny) {
        final List<BasketField> list = new ArrayList<>();
        if (answer != null) {
            fill(list, destiny);
        } else {
            waiting.add(list);
            waitingDestiny.add(destiny);
        }
        return list;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        this.answer = JSON.new_JSONArray(answer);
        // An unparsable reply becomes an empty array. Queued lists then end up empty, and later
        // getters do not queue lists that would never be filled.
        if (this.answer == null) this.answer = new JSONArray();
        for (int i = 0; i < waiting.size(); i++) fill(waiting.get(i), waitingDestiny.get(i));
        waiting.clear();
        waitingDestiny.clear();
    }

    private void fill(List<BasketField> list, int destiny) {
        for (int i = 0; i < answer.length(); i++) {
            try {
                final JSONObject fieldJson = answer.getJSONObject(i);
                // An entry without destiny reads as 0 and so matches none of the three getters. An
                // entry without an active flag counts as active.
                if (JSON.getInt(fieldJson, "destiny", 0) != destiny) continue;
                if (!JSON.getBoolean(fieldJson, "active", true)) continue;
                // Any type not matched below, plain text included, becomes a BasketFieldText;
                // TYPE_IGNORE entries add nothing to the list.
                switch (BasketField.getFieldType(JSON.getString(fieldJson, "type", null))) {
                    case BasketField.TYPE_SELECT: list.add(new BasketFieldSelect(fieldJson)); break;
                    case BasketField.TYPE_CHECKBOX: list.add(new BasketFieldCheckbox(fieldJson)); break;
                    case BasketField.TYPE_DATE_PICKER: list.add(new BasketFieldDate(fieldJson)); break;
                    case BasketField.TYPE_TIME_PICKER: list.add(new BasketFieldTime(fieldJson)); break;
                    case BasketField.TYPE_IGNORE: break;
                    default: list.add(new BasketFieldText(fieldJson)); break;
                }
            } catch (Throwable x) {
                // A broken entry is skipped; the others still load.
                x.printStackTrace();
            }
        }
    }
}
