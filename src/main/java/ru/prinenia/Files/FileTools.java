/*
 * Maps a numeric file id to a file inside an "inSales" folder under the app's private files
 * directory, and reads or writes that file's whole contents as text. getFileDir resolves the
 * folder, puts the current login's subdomain into per-account paths and creates missing
 * directories, so each account's files sit in their own folder. Reads and writes catch and log
 * every error, so callers get an empty string or an unwritten file instead of an exception.
 */
package ru.prinenia.Files;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import ru.prinenia.Target;
import ru.prinenia.Tools.Util;
import ru.prinenia.app.AppSingleton;

/**
 * Инструменты для файлов
 */
public abstract class FileTools implements Target{
    /**
     * Parallel arrays indexed by fileId, where entry i gives the subfolder and name of file i. Ids
     * must be in 0..6, and both arrays must keep the same length and order.
     */
    private static final String []        dirNames = new String[]{"somedir/", "", "<subdomen>/","<subdomen>/", "<subdomen>/","",""};
    private static final String []        fileNames = new String[]{"file.dat", "login.xml", "order_favorites.xml", "orders_all.xml", "orders_new.xml", "cookies.xml", "rate_it"};

    public static File getFilePath(int fileId){
        final String fileName = fileNames[fileId];

        return new File(getFileDir(fileId), fileName);
    }

    private static File getFileDir(int fileId){
        Context ctx = AppSingleton.getInstance();
        File filesDir = ctx.getFilesDir();

        String dirName = dirNames[fileId];
        // For example, "<subdomen>/" with subdomain "shop" resolves to inSales/shop/. The
        // login.xml entry has no placeholder, so finding that file does not need login data.
        if(dirName.contains("<subdomen>")) dirName = dirName.replace("<subdomen>", Login.getLoginData().subdomen);
        final File dir = new File(filesDir, "inSales/"+dirName);

        // The directory is created on every lookup so that writers can open the file directly.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    @NonNull
    public static String getContentFromFile(int fileId) {
        // Lines are joined without separators, so the file's line breaks are dropped. A missing or
        // unreadable file yields "".
        String res = "";
        final File file = getFilePath(fileId);

        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            String line;
            while ((line = br.readLine()) != null) {
                res += line;
            }
            br.close();
            fr.close();

        } catch (Throwable x) {
            x.printStackTrace();
        } finally {
            Util.close(br);
            Util.close(fr);
        }

        return res;
    }

    public static void saveContentToFile(String content, int fileId) {
        FileWriter writer = null;
        try {
            // FileWriter replaces any existing contents of the file.
            writer = new FileWriter(getFilePath(fileId));
            writer.write(content);
            writer.flush();
        } catch (Throwable x) {
            x.printStackTrace();
        } finally {
            Util.close(writer);
        }
    }

}
