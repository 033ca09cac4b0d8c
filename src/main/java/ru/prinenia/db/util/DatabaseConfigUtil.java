/*
 * Run on its own through main to write ormlite_config.txt for Info and Client; the array has to
 * list every table DatabaseHelper creates.
 */
package ru.prinenia.db.util;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public final class DatabaseConfigUtil extends OrmLiteConfigUtil {

    private static final Class<?>[] CLASSES = {
            ru.prinenia.db.Info.class,
            ru.prinenia.db.Client.class,
    };

    public static void main(String[] args) {
        try {
            writeConfigFile("ormlite_config.txt", CLASSES);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
