/*
 * Counts app launches in a file for a rating prompt. NOT_DEFINED means the count is not loaded
 * yet, and an unreadable or missing file starts it at DEFAULT_VALUE. Each tracked launch
 * increments and saves the count and sets launchEvent, unless the counter is DONT_ASK or lower.
 */
package ru.prinenia.Files;

import ru.prinenia.Target;

/**
 * Класс для сохранения количества запусков приложения для отображения popup'a
 */
public abstract class RateIt implements Target{
    public static boolean launchEvent;

    public static final int
            NOT_DEFINED = -100,
            DONT_ASK = -1,
            DEFAULT_VALUE = 0,
            ASK_INTERVAL = 10;

    public static int counter = NOT_DEFINED;

    public static void loadIfNeed(){
        if(counter == NOT_DEFINED) loadFromFile();
    }

    private static void loadFromFile(){
        String content = FileTools.getContentFromFile(TYPE_RATE_IT);
        try{
            counter = Integer.parseInt(content);
        } catch (Throwable x){
            counter = DEFAULT_VALUE;
            x.printStackTrace();
        }
    }

    public static void saveToFile(){
        loadIfNeed();
        FileTools.saveContentToFile(Integer.toString(counter), TYPE_RATE_IT);
    }

    public static void trackLaunchEvent() {
        loadIfNeed();
        // For example, 0 becomes 1 and is saved, while -1 is left unchanged and launchEvent is not
        // set.
        if(counter > DONT_ASK){
            launchEvent = true;
            counter++;
            saveToFile();
        }
    }
}
