/*
 * Base for the order form's input fields, built from the server's JSON field description or from
 * explicit arguments. A subclass supplies the value handling and its row view; inflateInputLine
 * builds the shared row and keeps it, so setLayoutText and reset work only after it has run.
 * listToJson gathers all fields into one request object: fields without a system name go into the
 * fields_values_attributes array, the others become top-level keys.
 */
package ru.prinenia.field;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinenia.Basket.BasketFields;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.JSON;

public abstract class BasketField implements Target {

    public String  id,
            officeTitle,
            title,
            type,
            systemName,
            editId;
    public boolean active,
            obligatory,
            changed;

    /**
     * Gives access to sibling fields; BasketFieldSelect looks up delivery fields through it and
     * skips that work while it is null.
     */
    public BasketFields basketFields;
    private LinearLayout inputLineLayout;

    /**
     * Needs inflateInputLine to have run first; before that inputLineLayout is null and this call
     * throws.
     */
    protected final void setLayoutText(String text) {
        ((TextView)inputLineLayout.findViewById(R.id.field_value)).setText(text);
    }

    public static final int TYPE_IGNORE  = -1;
    public static final int TYPE_TEXT    =  0;
    public static final int TYPE_SELECT  =  1;
    public static final int TYPE_CHECKBOX=  2;
    public static final int TYPE_DATE_PICKER =  3;
    public static final int TYPE_TIME_PICKER =  4;
    public static final int DEFAULT_TYPE = TYPE_TEXT;

    public final int getFieldType() {
        return getFieldType(type);
    }

    /**
     * Checks run in order and the first match wins, so a type containing both "Select" and
     * "Delivery" is TYPE_SELECT, not TYPE_IGNORE; null or no match gives TYPE_TEXT.
     */
    public static int getFieldType(String type) {
        if (type == null) {
            return DEFAULT_TYPE;
        } else if (type.contains("Select") || type.contains("Country")) {
            return TYPE_SELECT;
        } else if (type.contains("Checkbox")) {
            return TYPE_CHECKBOX;
        } else if (type.contains("datePicker")) {
            return TYPE_DATE_PICKER;
        } else if (type.contains("timePicker")) {
            return TYPE_TIME_PICKER;
        } else if (type.contains("PickPoint") || type.contains("Delivery") || type.contains("FileField")) {
            return TYPE_IGNORE;
        } else {
            return DEFAULT_TYPE;
        }
    }

    protected BasketField(String id, String title, boolean active, String type, boolean obligatory, String systemName) {
        this.id = id;
        officeTitle = "";
        this.title = title;
        this.active = active;
        this.type = type;
        this.obligatory = obligatory;
        this.systemName = systemName;
    }

    /**
     * A missing key gives "" or false, as does a flag that is not a boolean. A JSONException is
     * logged, and every field after the failing one keeps null or false.
     */
    protected BasketField(JSONObject jObj) {
        try {
            id          = (jObj.has("id")          ?     jObj.getString ("id")          : "");
            officeTitle = (jObj.has("office_title")?     jObj.getString ("office_title") : "");
            title       = (jObj.has("title")       ?     jObj.getString ("title")       : "");
            active      = jObj.optBoolean("active");
            type        = (jObj.has("type")        ?     jObj.getString ("type")        : "");
            obligatory  = jObj.optBoolean("obligatory");

            // The literal text "null" counts as absent and becomes "".
            systemName  = (jObj.has("system_name" ) && !jObj.getString("system_name").equals("null") ?
                    jObj.getString("system_name" ) : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to officeTitle when title is null, empty or the text "null".
     */
    public final String getTitle() { return title == null || title.equals("") || title.equals("null") ? officeTitle : title; }

    protected final boolean isInVisible() { return false; }

    public final void setVisibility(boolean visible) { }

    protected final LinearLayout inflateInputLine(Context context, int layoutId) {
        LinearLayout fieldLayout = (LinearLayout) LayoutInflater.from(context).inflate(layoutId, null);
        inputLineLayout = fieldLayout;

        // set field name
        String fieldTitle = getTitle();
        // Marks required fields, e.g. a title "Phone" is shown as "Phone*".
        if (obligatory) {
            fieldTitle = fieldTitle.concat("*");
        }
        ((TextView) fieldLayout.findViewById(R.id.field_name)).setText(fieldTitle);

        // set field value
        final TextView fieldView = (TextView) fieldLayout.findViewById(R.id.field_value);
        // Layouts without a field_value view simply get no value text.
        if (fieldView != null) {
            fieldView.setText(getValueText());
        }

        return fieldLayout;
    }

    public abstract String getValueText();
    public abstract String getValueAPI();

    /**
     * Check if field is filled correctly.
     * @return true if all is ok, false if field should be highlighted
     */
    public abstract boolean checkObligatory();

    /**
     * Array entries follow the order of fields in the list.
     */
    public static JSONObject listToJson(List<BasketField> fields) {
        final JSONObject json = new JSONObject();
        final JSONArray jsonArray = new JSONArray();

        for (BasketField field : fields) {
            field.addThisToJson(json, jsonArray);
        }

        return JSON.put(json, "fields_values_attributes", jsonArray);
    }

    public void addThisToJson(JSONObject json, JSONArray jsonArray) {
        // An empty system name means a field sent by id, e.g. id "7" adds
        // {"field_id":"7","value":...}; editId, when set, is sent as "id" beside field_id, while a
        // system name such as "comment" sets that key on json directly.
        if (systemName.equals("")) {
            final JSONObject jObj = new JSONObject();
            try {
                if (editId != null) {
                    jObj.put("id", editId);
                }
                jObj.put("field_id", id);
                jObj.put("value", getValueAPI());
                jsonArray.put(jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSON.put(json, systemName, getValueAPI());
        }
    }

    public abstract LinearLayout genInputLine(Context context);

    /**
     * Highlight or un-highlight the field name
     * @param highlighted true is highlight or false is un-highlight
     */
    public final void setHighlighted(boolean highlighted) {
        TextView nameView = null;
        if (inputLineLayout != null) {
            nameView = (TextView) inputLineLayout.findViewById(R.id.field_name);
        }

        // Does nothing before a row has been inflated or when the row has no field_name view.
        if (nameView != null) {
            nameView.setTextColor(nameView.getContext().getResources().getColor(highlighted ? R.color.red_text : R.color.brown_text));
        }
    }

    public abstract void setValue(boolean s);

    public abstract void setValue(String s);

    /**
     * Applies a value set from elsewhere, as BasketFieldSelect does for the delivery price: stores
     * it, shows it, clears the highlight and marks the field changed; it also needs an inflated
     * row.
     */
    public final void reset(String value) {
        setValue(value);
        setLayoutText(value);
        setHighlighted(false);
        changed = true;
    }

    public abstract void setValueByTitle(String title);

    public void setValueByAPIValue(String value) {

    }
}
