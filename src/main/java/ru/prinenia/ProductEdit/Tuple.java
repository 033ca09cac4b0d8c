package ru.prinenia.ProductEdit;

import ru.prinenia.Target;

/**
 * Одна опция списка выбора: значение для API и название для показа.
 */
public final class Tuple implements Target {
    private final String value;
    private final String title;

    public Tuple(String value, String title) {
        this.value = value;
        this.title = title;
    }

    public final String getValue() {
        return value;
    }

    public final String getTitle() {
        return title;
    }
}
