/*
 * Stores one sync position per table, keyed by a name such as Client.TAG: the last record id and
 * its updated_at text. get returns the saved row or a new default one, which is written only when
 * createOrUpdate runs, usually after setData.
 */
package ru.prinenia.db;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.prinenia.Target;
import ru.prinenia.app.AppSingleton;

@DatabaseTable
public final class Info implements Target {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    public Integer from_id;

    @DatabaseField
    public String updated_since;

    public Info() {
    }

    /**
     * Defaults for a table never synced: from_id 1 and a fixed early timestamp.
     */
    public Info(String sqlTable) {
        this.id = sqlTable;
        from_id = 1;
        updated_since = "1971-02-26T12:00:00-01:00";
    }

    private static RuntimeExceptionDao<Info, String> dao() {
        return AppSingleton.getDB().getInfoDao();
    }

    public static Info get(String id) {
        try {
            // A missing row and a failed query both fall through to the default.
            final Info info = dao().queryForId(id);
            if (info == null) {
                throw new Throwable();
            }
            return info;
        } catch (Throwable ignore) {
            return new Info(id);
        }
    }

    public final Info setData(Integer from_id, String updated_since) {
        this.from_id = from_id;
        this.updated_since = updated_since;
        return this;
    }

    public final void createOrUpdate() {
        dao().createOrUpdate(this);
    }
}
