package ru.prinenia.ProductEdit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Util;

/**
 * Абстрактное поле свойства товара
 * @see ProductFieldSelect          - поле выбора из выпадающего списка
 * @see ProductFieldMultiSelect     - поле множественного выбора
 * @see ProductFieldText            - поле ввода текста (также число)
 */
public abstract class ProductField implements Target, View.OnClickListener {

    /**
     * Subtypes for text fields. Any other number behaves like TEXT.
     */
    public static final int TEXT = 0;
    public static final int DOUBLE = 1;
    public static final int INT = 2;
    
    /**
     * SelectField Constructor
     * @param title         Имя поля, например, "Состав/ингридиенты"
     * @param obligatory    Обязательное поле?
     * @param systemName    Системное имя (английское, на случай перевода)
     * @param options       Список значений, из которых выбираем
     */
    public static ProductField select(final String title, final boolean obligatory, 
            final String systemName, final List<Tuple> options) {
        // Starts on option 0. When obligatory is false, the spinner also offers "Не выбрано",
        // which sets the index to -1.
        return new ProductFieldSelect(title, obligatory, systemName, options, 0);
    }

    /**
     * MultiSelectField Constructor
     * @param title         Имя поля, например, "Состав/ингридиенты"
     * @param obligatory    Обязательное поле?
     * @param systemName    Системное имя (английское, на случай перевода)
     * @param options       Список значений, из которых выбираем
     */
    public static ProductField mselect(final String title, final boolean obligatory, 
            final String systemName, final List<Tuple> options) {
        // Pre-checks option 0, so options must not be empty or the constructor throws
        // ArrayIndexOutOfBoundsException.
        return new ProductFieldMultiSelect(title, obligatory, 
                systemName, options, 0);
    }

    /**
     * TextField Constructor
     * @param title         Имя поля
     * @param obligatory    Обязательное поле?
     * @param systemName    Системное имя (английское, на случай перевода)
     * @param subtype       0 - текст, 1 - дробное число, 2 - целое число
     */
    public static ProductField text(final String title, final boolean obligatory, 
            final String systemName, final String value, final int subtype) {
        return new ProductFieldText(title, obligatory, systemName, value, subtype);
    }

    /**
     * TextField Constructor
     * @param title         Имя поля
     * @param obligatory    Обязательное поле?
     * @param systemName    Системное имя (английское, на случай перевода)
     */
    public static ProductField text(final String title, final boolean obligatory, 
            final String systemName, final String value) {
        return text(title, obligatory, systemName, value, TEXT);
    }

    public ProductField(final String title, final boolean obligatory, final String systemName) {
        this.title = title;
        this.obligatory = obligatory;
        this.systemName = systemName;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Таким образом, любое поле характеризуется именем title (пример: "Состав/ингридиенты"),
    // обязательностью obligatory, ссылкой на вью inputLineLayout (макет поля системного интерфейса)
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Имя поля, например, "Состав/ингридиенты"
     */
    public String title;

    /**
     * Имя поля
     */
    public final String getTitle() {return title;}
    
    /**
     * Обязательное поле?
     */
    public boolean obligatory;

    /**
     * Системное имя (английское, на случай перевода)
     */
    public String systemName;
    
    /**
     * Получение значения в строку (для отрисовки)
     */
    abstract public String getValueText();

    /**
     * Получение значения для передачи в API
     * Мультиселектное поле - список
     * Селектное поле - строка
     * Текстовое поле - строка или число, в зависимости от подтипа
     */
    abstract public Object getValueAPI();
    
    /**
     * Заполнены ли нужные значения, т.е. в случае обязательного поля оно записано вообще?
     */
    abstract public boolean checkObligatory();

    /**
     * Строит макет для вставки в лейаут стандартного окна
     * @param context       Контекст окна
     * @param absolute      Не показывать звёздочку у обязательного поля
     */
    abstract public LinearLayout genInputLine(Context context, boolean absolute);
    
    /**
     * Default no-ops: only selects override setValue(int) and only text fields override
     * setValue(String). Calling the other overload is silently ignored.
     */
    public void setValue(int val) {
    }

    public void setValue(String val) {
    }
    
    /**
     * Holds the row built last. Later label and colour updates go only to that row, and it stays
     * null until genInputLine() runs.
     */
    protected LinearLayout inputLineLayout;
    protected final LinearLayout inflateInputLine(final Context context, final boolean absolute,
                                                  final int layoutRes) {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(layoutRes, null);
        inputLineLayout = layout;
        // An obligatory field gets "*" only when absolute is false, e.g. "Статус оплаты*".
        Util.setText(layout,  R.id.field_name, obligatory && !absolute ? getTitle().concat("*") : getTitle());

        final TextView valueView = ((TextView)layout.findViewById(R.id.field_value));
        if (valueView != null) valueView.setText(getValueText()); // Может отсутствовать в макете
        return layout;
    }

    /**
     * Fields named "price" and "quantity" are gathered into one object, sent as a single-element
     * "variants_attributes" array. All other fields go to the top level.
     */
    protected static JSONObject listToJson(List<ProductField> list) {
        final JSONObject json = new JSONObject();
        JSONObject jsonVar = new JSONObject();
        // A one-element array lets addThisToJson() pass the unit on to later fields. A "unit"
        // field must come before "quantity" in the list for its unit to count; otherwise "pcs" is
        // assumed.
        String[] unitType = {"pcs"};
        for (ProductField field : list) {
            field.addThisToJson(json, jsonVar, unitType);
        }
        // The variant array is left out when the list has no price or quantity field.
        if (jsonVar.length() > 0)
            try {
                json.put("variants_attributes", new JSONArray().put(jsonVar));
            } catch (Throwable x) { x.printStackTrace(); }
        
        return json;
    }
    
    /**
     * true paints the name red and false paints it brown. Does nothing before the row is built.
     */
    public final void setHighlighted(boolean highlighted) {
        TextView nameView = null;
        if (inputLineLayout != null)
            nameView = ((TextView)inputLineLayout.findViewById(R.id.field_name));
        if (nameView != null) {
            int colorId = highlighted ? R.color.red_text : R.color.brown_text;
            nameView.setTextColor(nameView.getContext().getResources().getColor(colorId));
        }
    }

    private void addThisToJson(JSONObject json, JSONObject jsonVar, String[] unitType) {
        Object valueAPI = getValueAPI();
        // Для шт. в qty посылаем значения без дробной части
        if ("unit".equals(systemName))
            unitType[0] = valueAPI == null ? "pcs" : valueAPI.toString();
        // For pieces the fraction is cut from the quantity, e.g. 3.75 becomes the string "3" and
        // 1.0E7 the string "10000000". With any other unit the value passes unchanged.
        if ("quantity".equals(systemName) && "pcs".equals(unitType[0]) && valueAPI != null && valueAPI.toString().contains(".")) {
            String value = valueAPI.toString();
            valueAPI = valueAPI instanceof Double ? Long.toString(((Double) valueAPI).longValue()) : value.substring(0, value.indexOf('.'));
        }
        try {
            // Only the strings "true" and "false" become booleans. Numbers and lists fail the
            // cast, and null fails on equals(); in both cases the value is kept as it was.
            String strVal = ((String) valueAPI);
            if (strVal.equals("true")) valueAPI = true;
            else if (strVal.equals("false")) valueAPI = false;
        } catch (Throwable x) { x.printStackTrace(); }
        // A multi-select's list goes out as a JSON array.
        if (valueAPI instanceof List) valueAPI = new JSONArray((List<?>) valueAPI);
        // Значения в variant_attributes копятся в отдельный массив
        try {
            if (!systemName.equals("price") && !systemName.equals("quantity"))
                json.put(systemName, valueAPI);
            else
                jsonVar.put(systemName, valueAPI);
        } catch (Throwable x) { x.printStackTrace(); }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Реализации полей
    private static final class ProductFieldSelect extends ProductField 
                                        implements AdapterView.OnItemSelectedListener {
        
        /**
         * Список значений, из которых выбираем
         */
        private final List<Tuple> options;

        /**
         * Текущий выбор
         */
        public int value;
        
        /**
         * @param title         Имя поля, например, "Состав/ингридиенты"
         * @param obligatory    Обязательное поле?
         * @param systemName    Системное имя (английское, на случай перевода)
         * @param options       Список значений, из которых выбираем
         */
        public ProductFieldSelect(String title, boolean obligatory, String systemName,
                   List<Tuple> options, int value) {
            super(title, obligatory, systemName);
            this.options = options;
            // value is an index into options. -1 means nothing is chosen: it is shown as "Не
            // выбрано" and sent as "".
            this.value = value;
        }
        
        // Получение значения поля для основного окна и в строку
        @Override
        public String getValueText() {return value >= 0 ? options.get(value).getTitle() : NOT_SELECTED_NAME;} 
        private final static String NOT_SELECTED_NAME = "Не выбрано";

        // Получение значения поля для передачи в API
        @Override
        public String getValueAPI() {return value >= 0 ? options.get(value).getValue() : "";}
        
        // Заполнены ли нужные значения, т.е. в случае обязательного поля оно записано вообще?
        @Override public boolean checkObligatory() {return !obligatory || value >= 0;}

        /**
         * Строит макет для вставки в лейаут стандартного окна
         * @param context       Контекст окна
         */
        @Override public LinearLayout genInputLine(final Context context, final boolean absolute) {
            LinearLayout layout = inflateInputLine(context, absolute, R.layout.order_form_input_text);

            // The spinner is an invisible 1×1 view pinned to the right. It exists only to show its
            // choice list when the row is tapped.
            spinner = new Spinner(context);
            spinner.setPrompt(this.getTitle());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            spinner.setLayoutParams(params);
            spinner.setVisibility(View.INVISIBLE);
            
            ArrayList<String> spinnerArray = new ArrayList<String>();
            // Recomputed on every build so that spinner positions match the list built here.
            notSelectedOffset = 0;
            // The extra entry shifts every spinner position by one. For options [a, b] and value
            // 1, the spinner starts at position 2.
            if (value == -1 || !obligatory) { // Для необязательных селектных полей отдельная опция "Не выбрано"
                spinnerArray.add(NOT_SELECTED_NAME);
                notSelectedOffset++;
            }
            for (Tuple option : options) {
                spinnerArray.add(option.getTitle());
            }
            ArrayAdapter<String> spinnerArrayAdapter = 
                    new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            // Value -1 always gets the "Не выбрано" entry at position 0, which the spinner shows
            // by default.
            if (value > -1) {
                spinner.setSelection(value + notSelectedOffset);
            }
            RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.inputLineLayout); 
            relativeLayout.addView(spinner);

            // The spinner reports its initial selection by itself. The spinnerOpened flag keeps
            // that report from overwriting value.
            spinner.setOnItemSelectedListener(this);
            layout.findViewById(R.id.inputLineLayout).setOnClickListener(this);
            
            return layout;
        }
        
        // Listeners

        private boolean spinnerOpened;
        @Override public void onClick(View view) {
            if (view.getId() != R.id.inputLineLayout)
                return;
            // Marks the next selection as coming from the user.
            spinnerOpened = true;
            spinner.performClick();
        }

        private int notSelectedOffset;
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {                
            if (!spinnerOpened)
                return;
            // Subtracting the offset turns the "Не выбрано" entry into -1.
            value = position - notSelectedOffset;
            Util.setText(inputLineLayout,  R.id.field_value, getValueText()); // Текст в первой строке
            setHighlighted(false);
            // changed is set only by user actions and is never reset in this class.
            changed = true;
            spinnerOpened = false;
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
            spinnerOpened = false;
        }

        // Установить значение переменной без обновления вида
        @Override
        public void setValue(final int value) {
            // The spinner and label keep the old choice until the row is rebuilt.
            this.value = value;
        }

        private Spinner spinner;
    }

    /**
     * value holds one flag per option. Option 0 stands for "no filter": it is never sent, and
     * checking it clears every other choice.
     */
    private static final class ProductFieldMultiSelect extends ProductField {
        
        /**
         * Список значений, из которых выбираем
         */
        private final List<Tuple> options;

        /**
         * Текущий выбор
         */
        private final boolean[]value;
        
        private ProductFieldMultiSelect(String title, boolean obligatory, String systemName,
                List<Tuple> options, int value) {
            super(title, obligatory, systemName);
            this.options = options;
            this.value = new boolean[options.size()];
            this.value[value] = true;
        }
                
        @Override
        public String getValueText() {
            // Lists the titles of all checked options, option 0 included, e.g. "Все" or "Новый,
            // Отгружен".
            ArrayList<String> selectedOptions = new ArrayList<String>();
            for (int i = 0; i < value.length; ++i)
                if (value[i])
                    selectedOptions.add(options.get(i).getTitle());
            return TextUtils.join(", ", selectedOptions);
        }
        @Override
        public List<String> getValueAPI() {
            List<String> selectedValues = new ArrayList<String>();
            // Starts at 1, so option 0 is left out of the API value even when checked.
            for (int i = 1; i < value.length; ++i) {
                if (value[i])
                    selectedValues.add(options.get(i).getValue());
            }
            return selectedValues;
        }
        /**
         * Always filled, because saving with nothing checked falls back to option 0.
         */
        @Override public boolean checkObligatory() {return true;}

        /**
         * Строит макет для вставки в лейаут стандартного окна
         * @param context       Контекст окна
         */
        @Override public LinearLayout genInputLine(final Context context, final boolean absolute) {
            LinearLayout layout = inflateInputLine(context, absolute, R.layout.order_form_input_text);
            
            layout.findViewById(R.id.inputLineLayout).setOnClickListener(this);
            
            return layout;
        }

        @Override
        public void onClick(View v) {
            // The dialog edits a copy. value changes only on "Сохранить"; dismissing the dialog
            // keeps the old choice.
            final String[] titles = new String[options.size()];
            final boolean[] checked = new boolean[titles.length];
            for (int i = 0; i < titles.length; ++i) {
                titles[i] = options.get(i).getTitle();
                checked[i] = this.value[i];
            }
            new AlertDialog.Builder(v.getContext())
                    .setTitle(getTitle())
                    .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Можно сделать доп. действия при выборе, но в целом обрабатываем по ок
                            // (иначе, слишком сложно организовать логику изменения не актуальных еще значений)
                            checked[which] = isChecked;
                        }
                    })
                    .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            int count = 0;
                            // A checked option 0 wins and every other flag is cleared, e.g.
                            // checking {Все, Новый} leaves only Все. count includes option 0.
                            for (int i = checked.length - 1; i > -1; --i) { 
                                if (checked[i]) {
                                    ++count;
                                }
                                if (checked[0] && i > 0)
                                    value[i] = false;
                                else
                                    value[i] = checked[i];
                            }
                            // If nothing is checked, option 0 is checked instead.
                            if (count == 0)
                                value[0] = true;
                            // inputLineLayout is set by now, because this listener is attached
                            // only in genInputLine().
                            TextView valueView = ((TextView)inputLineLayout.findViewById(R.id.field_value));                            
                            valueView.setText(getValueText());
                            changed = true;
                        }
                    })
                    .show();
        }
    }

    /**
     * value keeps the typed text. subtype decides whether getValueAPI() turns it into a Double or
     * an Integer.
     */
    private static final class ProductFieldText extends ProductField 
                                    implements DialogInterface.OnClickListener {

        /**
         * Строковое значение поля
         */
        public String value;

        /**
         * Поле ввода во внутреннем диалоге
         */
        private EditText editText;
        
        /**
         * TextField Constructor
         * @param title         Имя поля, например, "Состав/ингридиенты"
         * @param obligatory    Обязательное поле?
         * @param systemName    Системное имя (английское, на случай перевода)
         * @param subtype       0 - текст, 1 - дробное число, 2 - целое число
         */
        private ProductFieldText(String title, boolean obligatory, String systemName, 
                                   String value, int subtype) {
            super(title, obligatory, systemName);
            this.value = value;
            this.subtype = subtype;
        }

        /**
         * Подтип для цифровых полей (0 - текст, 1 - дробное число, 2 - целое число)
         */
        private int subtype;
        
        // Получение значения поля для основного окна и в строку
        @Override public String getValueText() {
            String text = value;
            // Reading the text also normalises value in place, e.g. DOUBLE "3" becomes "3.0" and
            // INT "007" becomes "7". Unparseable or out-of-range input becomes "0.0" or "0".
            if (subtype == DOUBLE && !text.equals("")) try {
                text = Double.toString((Double)getValueAPI());
                value = text;
            } catch (Throwable x) { x.printStackTrace(); }
            else if (subtype == INT && !text.equals("")) try {
                text = Integer.toString((Integer)getValueAPI());
                value = text;
            } catch (Throwable x) { x.printStackTrace(); }
            else if (subtype == TEXT || text.equals("")) {
                // "пусто" is for display only. value stays empty and is sent as "".
                if (text.equals("")) text = "пусто";
            }
            return text;
        }
        // Получение значения поля для передачи в API
        @Override public Object getValueAPI() {
            // TEXT and empty values go out as strings. Numeric subtypes give a Double or an
            // Integer.
            Object ret = value;
            if (subtype == TEXT || value.equals("")) return ret;
            else if (subtype == DOUBLE) {
                double dValue = 0.0;
                try {
                    dValue = Double.parseDouble(value);
                } catch (Throwable x) { x.printStackTrace(); }
                // The accepted range is 0 to 99,999,999. Values outside it, and text that does not
                // parse, become 0.
                if (dValue < 0.0 || dValue > 9.9999999E07) dValue = 0.0;
                ret = dValue;
            } else if (subtype == INT) {
                int iValue = 0;
                try {
                    iValue = Integer.parseInt(value);
                } catch (Throwable x) { x.printStackTrace(); }
                // Integers use the same range. A decimal such as "1.5" does not parse and becomes
                // 0.
                if (iValue < 0 || iValue > 99999999) iValue = 0;
                ret = iValue;
            }
            return ret;
        }

        // Заполнены ли нужные значения, т.е. в случае обязательного поля оно записано вообще?
        @Override public boolean checkObligatory() {
            // An obligatory numeric field needs a value above zero, so "0" or unparseable input
            // fails. Text only needs to be non-empty.
            if (!obligatory)
                return true;
            else if (value.equals(""))
                return false;
            else if (subtype == DOUBLE) {
                return (Double)getValueAPI() > 0.0;
            } else if (subtype == INT) {
                return (Integer)getValueAPI() > 0;
            } else
                return subtype != TEXT || !value.equals("");
        }

        /**
         * Строит макет для вставки в лейаут стандартного окна
         * @param context       Контекст окна
         */
        @Override public LinearLayout genInputLine(Context context, boolean absolute) {
            LinearLayout layout = inflateInputLine(context, absolute, R.layout.order_form_input_text);
            
            layout.findViewById(R.id.inputLineLayout).setOnClickListener(this);
                    
            return layout;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() != R.id.inputLineLayout)
                return;
            // A fresh EditText is made for each dialog. The field keeps it so the "Сохранить"
            // callback can read it.
            editText = new EditText(view.getContext());
            editText.setText(this.value);
            // TEXT keeps the default input type.
            if (subtype == DOUBLE)
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (subtype == INT)
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            new AlertDialog.Builder(view.getContext()).
                setTitle(getTitle()).
                setView(editText).
                setPositiveButton("Сохранить", this).show();
        }

        public void onClick(DialogInterface dialogInterface, int which) {
            // Runs only for "Сохранить". getValueText() then rewrites value in its normal form.
            value = editText.getText().toString();
            Util.setText(inputLineLayout, R.id.field_value, getValueText());
            setHighlighted(false);
            changed = true;
        }

        @Override
        public void setValue(String val) {
            // Stores the text without touching the row on screen.
            this.value = val;
        }
    }

    /**
     * Значение изменено пользователем
     */
    public boolean changed;
}
