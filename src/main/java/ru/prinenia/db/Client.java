/*
 * Turns client records from a JSON array into ORMLite rows of the Client table and reads them
 * back. Client.Set wraps the raw array text in an object, builds one Client per element and drops
 * any element whose constructor throws. Its createOrUpdate writes every parsed client through the
 * DAO from AppSingleton.getDB(), then stores the id and updated_at of the last parsed element in
 * the Info row keyed by TAG as the position for the next fetch. A failed optional field becomes a
 * null column, but a missing or non-integer id rejects the whole record.
 */
package ru.prinenia.db;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Target;
import ru.prinenia.app.AppSingleton;

@DatabaseTable
public final class Client implements Target {
    /**
     * Also the key of this table's Info row, so changing it makes Info.get start again from its
     * defaults.
     */
    public static final String TAG = "Client";
    @DatabaseField
    private String ip_addr;
    @DatabaseField
    private String group_discount;
    @DatabaseField
    private String surname;

    /**
     * Primary key; createOrUpdate replaces the row with the same id, so a client seen twice keeps
     * only the latest copy.
     */
    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String settlement_account;
    @DatabaseField
    private String type;
    @DatabaseField
    private String updated_at;
    @DatabaseField
    private Integer client_group_id;
    @DatabaseField
    private String progressive_discount;
    @DatabaseField
    private String created_at;
    @DatabaseField
    private Boolean subscribe;
    @DatabaseField
    private String correspondent_account;
    @DatabaseField
    private Boolean registered;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String name;
    @DatabaseField
    private String middlename;
    @DatabaseField
    private Integer bonus_points;
    @DatabaseField
    private String email;

    public  Client() {}

    public Client(JSONObject json) throws Throwable {
        // Unlike the helpers below, getInt throws here when "id" is missing or not a number, so
        // the record fails and Set skips it.
        id = json.getInt("id");
        phone = getString(json, "phone");
        progressive_discount = getString(json, "progressive_discount");
        settlement_account = getString(json, "settlement_account");
        middlename = getString(json, "middlename");
        group_discount = getString(json, "group_discount");
        correspondent_account = getString(json, "correspondent_account");
        surname = getString(json, "surname");
        type = getString(json, "type");
        bonus_points = getInt(json, "bonus_points");
        updated_at = getString(json, "updated_at");
        ip_addr = getString(json, "ip_addr");
        subscribe = getBoolean(json, "subscribe");
        email = getString(json, "email");
        registered = getBoolean(json, "registered");
        name = getString(json, "name");
        created_at = getString(json, "created_at");
        client_group_id = getInt(json, "client_group_id");
    }

    public final int getId() {
        return id;
    }


    public final String getName() {
        return name;
    }

    /// Работа с json

    private String getString(JSONObject json, String name) {
        String value = null;
        // Any failure, missing key and JSON null included, yields null rather than an exception,
        // so one bad field never rejects the client.
        try {if (!json.isNull(name)) value = json.getString(name);} catch (Throwable ignore) {}
        return value;
    }

    /**
     * Any exception, whether the key is missing, JSON null or not convertible, yields null;
     * getBoolean works the same way.
     */
    private Integer getInt(JSONObject json, String name) {
        Integer value = null;
        try {value = json.getInt(name);} catch (Throwable ignore) {}
        return value;
    }

    private Boolean getBoolean(JSONObject json, String name) {
        Boolean value = null;
        try {value = json.getBoolean(name);} catch (Throwable ignore) {}
        return value;
    }



    /// Работа с БД

    private static RuntimeExceptionDao<Client, Integer> dao() {
        return AppSingleton.getDB().getClientDao();
    }

    private void createOrUpdate() {
        dao().createOrUpdate(this);
    }

    /**
     * Returns null, not an empty list, when the query throws, so callers have to check for null.
     */
    public static List<Client> load() {
        List<Client> list = null;
        try {
            list = dao().queryForAll();
        } catch (Throwable ignore) {

        }
        return list;
    }

    public final static class Set {

        private final List<Client> items = new ArrayList<Client>();
        /**
         * Taken from the last element parsed successfully in array order, not the highest; for ids
         * 5 then 3, from_id ends as 3.
         */
        private Integer from_id;
        private String updated_since;
        private Integer per_page;

        private Set(JSONObject json) throws Throwable {
            final JSONArray clientsJson = json.getJSONArray("q");
            for (int i = 0; i < clientsJson.length(); i++) {
                try {
                    Client client = new Client(clientsJson.getJSONObject(i));
                    items.add(client);
                    from_id = client.id;
                    updated_since = client.updated_at;
                } catch (Throwable x) {
                    x.printStackTrace();
                }
            }
        }

        public Set(String jsonString) throws Throwable {
            // The caller passes a bare JSON array; wrapping turns "[{...}]" into {"q":[{...}]} for
            // the private constructor, and text that is not an array makes getJSONArray throw out
            // of this constructor.
            this(new JSONObject("{\"q\":" + jsonString + '}'));
        }

        public final int size() {
            return items.size();
        }

        public final void createOrUpdate() {
            for (Client client : items) {
                client.createOrUpdate();
            }
            // An empty page leaves the stored position as it was; clients are written first, so a
            // throwing write stops before the position moves.
            if (size() > 0) {
                Info.get(TAG).setData(from_id, updated_since).createOrUpdate();
            }
        }
    }
}
