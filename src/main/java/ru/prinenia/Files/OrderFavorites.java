/*
 * Keeps up to 100 favorite orders, most recent first, in a list loaded lazily from the favorites
 * file and rewritten after each change. Orders match when both id and number are equal, and adding
 * an existing one moves a fresh OrderItem to the front. Two more lists, keyed by the all-orders
 * and new-orders file ids, are only held here and handed back. flushMemoryCache drops all three.
 */
package ru.prinenia.Files;

import java.util.List;

import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.Target;

/**
 * Менеджер для работы с историей заказов.
 */
public abstract class OrderFavorites implements Target{

    static private final int MAX_SIZE = 100;
    static private List<OrderItem> cache, allFileCache, newFileCache;

    public static void fetch(){
        getList();
    }

    public static List<OrderItem> getList(){
        if (cache == null) cache = OrderItem.parseFromXml(FileTools.getContentFromFile(TYPE_ORDER_FAVORITES));
        return cache;
    }

    private static void saveList(){
        FileTools.saveContentToFile(OrderItem.toXML(cache), TYPE_ORDER_FAVORITES);
    }

    public static void addOrder(OrderItem order){
        final List<OrderItem> list = getList();

        final int pos = searchOrder(order);
        if (pos >= 0 ) list.remove(pos);

        // Stores a new OrderItem built from the argument rather than the caller's instance.
        list.add(0, new OrderItem(order));

        while (list.size() > MAX_SIZE) list.remove(list.size() - 1);

        saveList();
    }

    public static void delOrder(OrderItem order){
        final List<OrderItem> list = getList();

        final int pos = searchOrder(order);
        if (pos >= 0 ) {
            list.remove(pos);
            saveList();
        }
    }

    /**
     * With justCheck true, this only reports whether the order is present. Otherwise it also
     * replaces the entry at the same position and saves.
     */
    public static boolean updateOrderItem(OrderItem orderItem, boolean justCheck){
        final int index = searchOrder(orderItem);
        boolean res = (index >= 0);
        if(res && !justCheck){
            getList().set(index, new OrderItem(orderItem));
            saveList();
        }
        return res;
    }

    /**
     * Scans from the end and returns the last matching index, or -1 when nothing matches.
     */
    private static int searchOrder(OrderItem order){
        final List<OrderItem> list = getList();
        int i = list.size() - 1;

        while (i >= 0 && !(list.get(i).id.equals(order.id) && list.get(i).number.equals(order.number)) ) i--;

        return i;
    }

    private static final int ALL_KEY = TYPE_ORDERS_ALL;
    private static final int NEW_KEY = TYPE_ORDERS_NEW;

    public static List<OrderItem> getFileCacheList(int key) {
        // Any other key returns null, and setFileCacheList ignores it.
        return key == ALL_KEY ? allFileCache : key == NEW_KEY ? newFileCache : null;
    }

    public static void setFileCacheList(int key, List<OrderItem> list) {
        if (key == ALL_KEY) allFileCache = list;
        else if (key == NEW_KEY) newFileCache = list;
    }

    public static void flushMemoryCache(){
        cache = null;
        allFileCache = null;
        newFileCache = null;
    }

}
