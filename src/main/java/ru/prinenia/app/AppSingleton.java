package ru.prinenia.app;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.prinenia.Target;
import ru.prinenia.db.DatabaseHelper;

/**
 * Приложение: общий контекст для файлов и базы, одна настройка загрузчика картинок.
 */
public final class AppSingleton extends Application implements Target {
    private static AppSingleton instance;
    private static DatabaseHelper db;

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // The base belongs to this instance's context; it is opened again on the next getDB.
        db = null;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static AppSingleton getInstance() {
        return instance;
    }

    /**
     * Opened on first use. The schema version is the app's versionCode, as DatabaseHelper expects.
     */
    public static DatabaseHelper getDB() {
        if (db == null) {
            int version;
            try {
                version = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
            } catch (Throwable x) {
                x.printStackTrace();
                version = 1;
            }
            db = new DatabaseHelper(instance, version);
        }
        return db;
    }
}
