package ru.prinenia.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;

/**
 * Представления списка заказов из /admin/order_views.json (название и параметры запроса,
 * например "fulfillment_status=new"), а за ними одно местное представление "Избранные".
 * Until the answer arrives the server part is one unfiltered view, so position 0 always lists
 * all orders and the favourites view is always the last one.
 */
public final class OrderViews extends AccountData {
    private static final String ALL_TITLE = "Все заказы";
    private static final String FAV_TITLE = "Избранные";

    private final List<String> titles = new ArrayList<>();
    private final List<String> params = new ArrayList<>();

    public OrderViews(String subdomen) {
        titles.add(ALL_TITLE);
        params.add("");
        load(subdomen, "/admin/order_views.json", Task.ORDER_VIEWS);
    }

    public final boolean isFavourite(int i) {
        return i == titles.size();
    }

    @NonNull
    public final String getItemTitle(int i) {
        return i < titles.size() ? titles.get(i) : isFavourite(i) ? FAV_TITLE : "";
    }

    /**
     * Query string of the view without "?"; "" for the favourites view, which is read from file.
     */
    @NonNull
    public final String genCgiParam(int i) {
        return i < params.size() ? params.get(i) : "";
    }

    /**
     * A new list each call, for the title spinner's adapter.
     */
    @NonNull
    public final List<String> genTitleList() {
        final List<String> titleList = new ArrayList<>(titles);
        titleList.add(FAV_TITLE);
        return titleList;
    }

    @Override
    protected final void parse(@NonNull String answer) {
        final JSONArray views = JSON.new_JSONArray(answer);
        final List<String> newTitles = new ArrayList<>(), newParams = new ArrayList<>();
        for (int i = 0; views != null && i < views.length(); i++) {
            try {
                final JSONObject viewJson = views.getJSONObject(i);
                newTitles.add(JSON.getStringNoNull(viewJson, "title", ""));
                newParams.add(JSON.getStringNoNull(viewJson, "params", ""));
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
        // An empty or broken answer keeps the unfiltered view.
        if (!newTitles.isEmpty()) {
            titles.clear();
            titles.addAll(newTitles);
            params.clear();
            params.addAll(newParams);
        }
    }
}
