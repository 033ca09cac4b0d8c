/*
 * Builds the order search form and turns its current values into a query string. Three groups of
 * selectable fields (status, payment and delivery, sorting) are created once in the constructor
 * and kept across form rebuilds, and the free-text query is captured through this object's
 * TextWatcher callbacks. buildOrderForm inflates the layout and places each field's input line in
 * its section. genCgiParams later reads the search text and every field's current API value, so it
 * reflects whatever the user picked in the last built form.
 */
package ru.prinenia.ProductEdit;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.prinenia.Files.Login;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Util;
import ru.prinenia.field.BasketFieldSelect;

/**
 * Поля формы поиска заказов
 * 
 */
public final class OrderSearchForm implements Target, TextWatcher {
    /**
     * Простое текстовое поле "ввести значение"
     */
    private String searchQuery = "";

    /**
     * Текущий статус
     */
    private final ArrayList<ProductField> statusFields = new ArrayList<ProductField>();

    /**
     * Доставка и оплата
     */
    private final ArrayList<ProductField> deliveryFields;

    /**
     * Сортировка и фильтрация
     */
    private final ArrayList<ProductField> sortFields;

    /**
     * Статус
     */
    private static final String[] ALIAS = new String[] { "new", "accepted", "approved", "dispatched", "delivered", "declined", "returned" };
    /**
     * Display names are paired with ALIAS by index in fulfillmentStatus, so both arrays must keep
     * the same order, and NAME needs at least as many entries as ALIAS.
     */
    private static final String[] NAME = new String[] { "Новый", "В обработке", "Согласован", "Отгружен", "Доставлен", "Отменен", "Возврат" };

    /**
     * Конструктор
     */
    public OrderSearchForm() {
        // Текущий статус
        statusFields.add(ProductField.mselect("Статус", false, "fulfillment_status", fulfillmentStatus()));
        // Статус оплаты
        statusFields.add(ProductField.select("Статус оплаты", true, "payment_status", paymentStatus()));
        // Доставка и оплата
        deliveryFields = new ArrayList<ProductField>();
        // Multi-selects start with option 0 ("Все") checked. Their API value skips index 0, so
        // with only "Все" checked they contribute no parameters at all.
        deliveryFields.add(ProductField.mselect("Вид оплаты", false, "payment_gateway_id", paymentField()));
        deliveryFields.add(ProductField.mselect("Вид доставки", false, "delivery_variant", deliveryField()));
        // Сортировка и фильтрация
        sortFields = new ArrayList<ProductField>();
        // Obligatory selects start at index 0 with no extra "Не выбрано" entry in the spinner, so
        // sorting defaults to created_at and the direction defaults to desc.
        sortFields.add(ProductField.select("Сортировать", true, "sort", sortFieldOptions()));
        sortFields.add(ProductField.select("Направление", true, "sort_order", sortOrder()));
    }
    
    /**
     * Статус оплаты заказа
     */
    private static List<Tuple> paymentStatus() {
        final List<Tuple> ret = new ArrayList<Tuple>();
        ret.add(new Tuple("", "Все"));
        ret.add(new Tuple("paid", "Оплаченные"));
        ret.add(new Tuple("not_paid", "Неоплаченные"));
        return ret;
    }

    /**
     * Статусы заказа
     */
    private static List<Tuple> fulfillmentStatus() {
        final List<Tuple> ret = new ArrayList<Tuple>();
        // The first option always has an empty value. A multi-select drops index 0 from its API
        // list, so this "all" choice is never sent.
        ret.add(new Tuple("", "Все")); // Пустое значение означает "Вне зависимости от статуса" 
        for (int i = 0; i < ALIAS.length; ++i)
            ret.add(new Tuple(ALIAS[i], NAME[i]));
        return ret;
    }

    /**
     * Платёжная система
     */
    private static List<Tuple> paymentField() {
        final List<Tuple> ret = new ArrayList<Tuple>();
        ret.add(new Tuple("", "Все"));
        // If no basket field has this system name, the null check ends the loop at once and only
        // "Все" is offered.
        final BasketFieldSelect field = (BasketFieldSelect)Login.getBasketFields().getFieldBySystemName("payment_gateway_id");
        for (int i = 0; field != null && i < field.options.size(); ++i)
            ret.add(new Tuple(field.options.get(i).getValue(), field.options.get(i).getTitle()));
        return ret;
    }

    /**
     * Доставка
     */
    private static List<Tuple> deliveryField() {
        final List<Tuple> ret = new ArrayList<Tuple>();
        ret.add(new Tuple("", "Все"));
        // Options come from the basket field "delivery_variant_id", while the form sends them
        // under "delivery_variant".
        final BasketFieldSelect field = (BasketFieldSelect)Login.getBasketFields().getFieldBySystemName("delivery_variant_id");
        for (int i = 0; field != null && i < field.options.size(); ++i)
            ret.add(new Tuple(field.options.get(i).getValue(), field.options.get(i).getTitle()));
        return ret;
    }

    /**
     * Варианты сортировки
     */
    private static List<Tuple> sortFieldOptions() {
        final List<Tuple> ret = new ArrayList<Tuple>();
        ret.add(new Tuple("created_at", "По дате заказа"));
        ret.add(new Tuple("delivery_date", "По дате доставки"));
        ret.add(new Tuple("total_price", "По сумме"));
        return ret;
    }

    /**
     * Направление сортировки
     */
    private static List<Tuple> sortOrder() {
        final List<Tuple> ret = new ArrayList<Tuple>();
        ret.add(new Tuple("desc", "По убыванию"));
        ret.add(new Tuple("asc", "По возрастанию"));
        return ret;
    }

    /**
     * Построить форму поиска заказов по полям
     * @param context       Контекст
     */
    public final LinearLayout buildOrderForm(final Context context) {
        // Основной лейаут окна, внутри которого идет поиск
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.order_search_form, null);
        // Простое текстовое поле "ввести значение"
        final EditText searchWordEdit = (EditText)layout.findViewById(R.id.search_word);
        // Restores the text typed before the form was last rebuilt. The listener is attached after
        // this, so the restore does not fire onTextChanged.
        searchWordEdit.setText(searchQuery); 
        searchWordEdit.addTextChangedListener(this);
        // Текущий статус
        final LinearLayout statusFieldsView = (LinearLayout)layout.findViewById(R.id.status_fields);
        for (final ProductField field : statusFields) {
            // Passing true as absolute keeps the asterisk off obligatory field titles on this
            // form.
            statusFieldsView.addView(field.genInputLine(context, true));
        }
        // Доставка и оплата  
        final LinearLayout deliveryFieldsView = (LinearLayout)layout.findViewById(R.id.delivery_fields);        
        for (final ProductField field : deliveryFields) {
            deliveryFieldsView.addView(field.genInputLine(context, true));
        }
        // Сортировка и фильтрация  
        final LinearLayout sortFieldsView = (LinearLayout)layout.findViewById(R.id.sort_fields);        
        for (final ProductField field : sortFields) {
            sortFieldsView.addView(field.genInputLine(context, true));
        }
        
        return layout;
    }

    /**
     * Сгенерировать строку параметров для CGI-запроса 
     */
    public final String genCgiParams() {
        List<String> params = new ArrayList<String>();
        // The q parameter is always present, even when nothing was typed, and it is the only value
        // passed through Util.encodeUtf8.
        params.add("q=" + Util.encodeUtf8(searchQuery));
        List<ProductField> fields = new ArrayList<ProductField>();
        fields.addAll(statusFields);
        fields.addAll(deliveryFields);
        fields.addAll(sortFields);
        for (ProductField field : fields) {
            Object value = field.getValueAPI();
            // A multi-select yields a list, and each entry becomes a repeated bracketed key, for
            // example fulfillment_status[]=new&fulfillment_status[]=returned.
            if (value instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> values = (List<Object>)value;
                for (Object val : values) {
                    params.add(field.systemName + "[]=" + val.toString());
                }
            } else {
                // A single select yields a string, which is empty for "Все", giving for example
                // payment_status=.
                params.add(field.systemName + "=" + value.toString());
            }
        }
        // With untouched defaults, the parts after q join to
        // payment_status=&sort=created_at&sort_order=desc, because the three multi-selects add
        // nothing.
        return TextUtils.join("&", params);
    }

    // Реакция на ввод данных в текстовое поле, чтобы потом их взять,
    // не читая их непосредственно при вводе из текстового поля
    // TextWatcher implementation
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
    public void afterTextChanged(Editable editable) {}
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The text is saved on every keystroke, so genCgiParams needs no reference to the
        // EditText, which may belong to a discarded layout.
        searchQuery = charSequence.toString();
    }
}
