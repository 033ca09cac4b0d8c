/*
 * Opens the SQLite database "insales.db" through ORMLite, using the caller's version number and
 * the table config in R.raw.ormlite_config. It creates the Info and Client tables when the
 * database is first created, hands out lazily cached DAOs for both, and clearDB empties all data
 * by dropping and recreating the two tables.
 */
package ru.prinenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Target {

    private static final String DATABASE_NAME = "insales.db";

    private RuntimeExceptionDao<Info, String> infoDao;
    private RuntimeExceptionDao<Client, Integer> clientDao;


    /**
     * The app version number serves as the database version, so a higher app version number leads
     * to onUpgrade.
     */
    public DatabaseHelper(Context ctx, int currAppVersionNum) {
        super(ctx, DATABASE_NAME, null, currAppVersionNum, R.raw.ormlite_config);
    }

    @Override
    public final void onCreate(SQLiteDatabase db, ConnectionSource conSource) {
        try {
            createAllTables(conSource);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
    }

    /**
     * Built on the first call and reused by later calls.
     */
    public final RuntimeExceptionDao<Info, String> getInfoDao() {
        if (infoDao == null) {
            infoDao = getRuntimeExceptionDao(Info.class);
        }
        return infoDao;
    }

    public final RuntimeExceptionDao<Client, Integer> getClientDao() {
        if (clientDao == null) {
            clientDao = getRuntimeExceptionDao(Client.class);
        }
        return clientDao;
    }

    @Override
    public final void close() {
        super.close();
        clientDao = null;
    }

    public final void clearDB() {
        final ConnectionSource cs = getConnectionSource();
        try {
            // dropTable is told to ignore errors, so a missing table does not stop the recreation
            // that follows; any other failure is only printed.
            dropAllTables(cs);
            createAllTables(cs);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void createAllTables(ConnectionSource conSource) throws Throwable {
        TableUtils.createTable(conSource, Info.class);
        TableUtils.createTable(conSource, Client.class);

    }

    private void dropAllTables(ConnectionSource conSource) throws Throwable {
        TableUtils.dropTable(conSource, Info.class, true);
        TableUtils.dropTable(conSource, Client.class, true);

    }
}
