/*
 * Shows a shop's orders as a paged list with filters, favourites and search, opens one order's
 * details, edits an order or creates a new one, and changes an order's fulfilment or payment
 * status. Each screen is a set of layouts in this one activity, switched by visibility. The
 * indexes orderListPosition and detailEdit, together with isSearchMode and curBasketFields, record
 * which screen is open, and the back, header and menu handling test them in a fixed order. Every
 * server call here goes through Task.run with a task type string, and answers arrive in
 * onTaskSuccess or onTaskError, which branch on that type. loadInProcess is set when a load starts
 * and cleared when its task answers, and many user actions are ignored while it is set.
 */
package ru.prinenia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.prinenia.Basket.BasketFields;
import ru.prinenia.Debug;
import ru.prinenia.Files.FileTools;
import ru.prinenia.Files.Login;
import ru.prinenia.Files.OrderFavorites;
import ru.prinenia.ListAdapters.OrderAdapter;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.ProductEdit.OrderSearchForm;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.Util;

/**
 * Implements Target and the list, spinner and scroll listener interfaces itself, so one instance
 * handles clicks, spinner choices, scrolling and task results; views are pointed back to it
 * through setMeOnClick or setOnClickListener(this).
 */
public final class OrdersActivity extends NaviActivity implements Target, AdapterView.OnItemSelectedListener,
        AbsListView.OnScrollListener, AsyncTaskManager.OnTaskCompleteListener, AdapterView.OnItemClickListener {

    /**
     * Key handed to resetMenu in onCreate.
     */
    protected static final String TAG = "orders";
    private static final int MODE_LIST = 0;
    private static final int MODE_ORDER = 1;
    private static final int MODE_SEARCH = 2;

    /**
     * Page size, used both to compute curPage from the adapter size and to decide whether a
     * further page may exist: when the row count is a whole multiple of 25, a "more" placeholder
     * row is appended.
     */
    private static final int ORD_PER_PAGE = 25;
    /**
     * Intent extra keys. WELCOME is set by welcome() and makes onCreate show the greeting dialog;
     * TARGET_ORDER_ID is set by invoke(Activity, String) and names an order to open once the list
     * arrives.
     */
    private static final String WELCOME = "WELCOME";
    private static final String TARGET_ORDER_ID = "TARGET_ORDER_ID";

    /**
     * Parallel arrays: index i of the alias set is the value sent to and read from the server, and
     * index i of the name set is its label in the status spinner, so both must keep the same
     * length and order.
     */
    private static final String[] ORDER_STATUS_ALIAS_SET = {
            "new", "accepted", "approved", "dispatched", "delivered", "declined", "returned"};
    private static final String[] ORDER_STATUS_NAME_SET = {
            "Новый", "В обработке", "Согласован", "Отгружен", "Доставлен", "Отменен", "Возврат"};
    /**
     * Same index pairing for payment status; the spinner position handed to onItemSelected picks
     * the alias that is sent.
     */
    private static final String[] FIN_STATUS_ALIAS_SET = {"pending", "paid"};
    private static final String[] FIN_STATUS_NAME_SET = {"Не оплачен", "Оплачен"};

    /**
     * Last list URL built by genUrl; it is reused by runHttpTask, by the retry from the info
     * window and by the cache check in switchFilt.
     */
    private String url = "";
    /**
     * Tab filter, one of "all", "new" or "fav", set by switchFilt(String); it picks the
     * highlighted tab, limits when TARGET_ORDER_ID is opened and chooses which file cache
     * onOrderDeleted writes.
     */
    private String filterType = "all";
    /**
     * Index into getOrderFilters() for the filter picked from the title spinner; it drives the
     * title, the CGI parameter in genUrl and whether favourites are shown.
     */
    private int filterPosition;
    private boolean isSearchMode;
    /**
     * Adapter index of the order whose details are shown, or -1 while the list, search or create
     * form is shown.
     */
    private int orderListPosition = -1;
    /**
     * Adapter index of the order being edited, or -1. changeOrder also sets it to mark which order
     * a status change belongs to, so the answer can tell whether that detail is still open.
     */
    private int detailEdit = -1;
    private OrderAdapter orderAdapter;
    /**
     * Built at the first openSearch and kept afterwards; genUrl reads its parameters in search
     * mode.
     */
    private OrderSearchForm curOrderSearchForm;
    /**
     * Fields of the new-order form. Its listLayout being non-null is how back, save and menu
     * handling tell that the create form is open, and a fresh instance replaces it when the form
     * closes.
     */
    private BasketFields curBasketFields;
    /**
     * Last entered search text; onRefresh runs in search mode only once it is non-empty.
     */
    private String searchWord = "";
    /**
     * Order id from the launching intent. It is looked for once, after a list arrives under the
     * "all" tab, and then cleared.
     */
    private String targetOrderIdExtra = "";
    /**
     * Number of the last page held in the adapter, recomputed after each paged list answer;
     * doMoreOrder asks for curPage + 1.
     */
    private int curPage = 1;
    /**
     * True from showLoadingWindow or doMoreOrder until setLoadingFlag clears it on an order or
     * list answer; many click handlers return early while it is set.
     */
    public boolean loadInProcess;

    // --- STATIC METHOD ---------------------------------------------------------------------------
    protected static void welcome(@NonNull Activity context) {
        // Starts the order list with the WELCOME extra, so onCreate greets a newly created shop.
        context.startActivity(new Intent(context, OrdersActivity.class).putExtra(WELCOME, "1"));
    }

    /**
     * Opens the list with an order id; once the list under the "all" tab loads, the matching row's
     * details are shown.
     */
    protected static void invoke(@NonNull Activity context, @NonNull String orderId) {
        context.startActivity(new Intent(context, OrdersActivity.class)
                .putExtra(TARGET_ORDER_ID, orderId));
    }

    /**
     * Starts the list and finishes the calling screen, so back does not return to it.
     */
    protected static void invoke(@NonNull MyActivity context) {
        context.startActivity(new Intent(context, OrdersActivity.class));
        context.finish();
    }

    // --- ACTIVITY LIFECYCLE ----------------------------------------------------------------------
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The layout is set first by the parent's onCreate overload, so the click targets and the
        // list below can be found. The first list request goes out for page 1 of the current
        // filter, and the adapter is created afterwards, empty, for onTaskSuccess to fill.
        onCreate(savedInstanceState, R.layout.orders);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(TARGET_ORDER_ID)) {
            targetOrderIdExtra = extras.getString(TARGET_ORDER_ID);
        }

        getOrderFilters();
        setCoolTitle(getOrderFilters().getItemTitle(filterPosition), true);
        setMeOnClick(R.id.imgBtnExit);
        setMeOnClick(R.id.headerBackBtn);
        setMeOnClick(R.id.titleText);
        setMeOnClick(R.id.imgBtnSave);
        setMeOnClick(R.id.imgBtnAdd);
        setMeOnClick(R.id.imgBtnEdit);
        setMeOnClick(R.id.imgBtnSearch);
        setMeOnClick(R.id.info_layout);

        ListView listView = (ListView) findViewById(R.id.orderList);
        listView.setOnScrollListener(this);

        curBasketFields = new BasketFields();

        // стартуем при первом заходе:
        showLoadingWindow();
        if (url.isEmpty()) {
            url = genUrl(1);
        }
        runHttpTask();
        resetMenu(TAG, savedInstanceState);
        Login.getBasketFields();
        orderAdapter = new OrderAdapter(this, R.layout.order_item, new ArrayList<OrderItem>());

        if ((extras != null) && extras.containsKey(WELCOME)) {
            showWelcomeDialog("Магазин создан", "Добро пожаловать в мобильный бэк-офис Вашего магазина!");
        }
    }

    @Override
    public final void onResume() {
        // Push registration runs on each resume. Answers of type gcm_reg and gcm_unreg are ignored
        // by onTaskSuccess, and onTaskError acts on them only for a 401 on gcm_reg.
        super.onResume();

        registerAllInGCM();
    }

    // --- ORDERS ----------------------------------------------------------------------------------
    private OrderItem getItem(int pos) {
        // Callers must pass a valid adapter index; no range check is made here.
        return orderAdapter.getItem(pos);
    }

    private OrderItem getCurrentItem() {
        // Valid only while orderListPosition >= 0, which is why callers test it first.
        return getItem(orderListPosition);
    }

    /**
     * The search key toggles search: it closes search only from the search list itself and
     * otherwise opens it, and openSearch also closes any shown detail. Back closes screens in
     * order: edit form, create form, order detail, search, and each changed form asks for
     * confirmation first. The menu key is swallowed while a detail is shown, and anything not
     * handled goes to the parent.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) { // Search Button Handle
            if (isSearchMode && (orderListPosition < 0)) {
                closeSearch();
            } else {
                openSearch();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) { // Back Button Handle
            // The edit form is tested before the detail because showOrderEditForm leaves
            // orderListPosition set; testing the detail first would close it without asking about
            // unsaved edits.
            if (detailEdit > -1) { // Order Edit
                if (getItem(detailEdit).basketFields.isChanged()) {
                    confirmCloseOrderEditForm();
                    return true;
                }

                closeOrderEditForm();
                return true;
            }

            if (curBasketFields.listLayout != null) { // Basket Edit
                if (curBasketFields.isChanged()) {
                    confirmCloseCreateOrderForm();
                    return true;
                }

                closeCreateOrderForm();
                return true;
            }

            if (orderListPosition >= 0) { // Order Detail
                closeDetailOrder();
                return true;
            }

            if (isSearchMode) { // Search
                closeSearch();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) { // Menu Button Handle
            if (orderListPosition >= 0) { // Order Detail
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // ---------------------------------------------------------------------------------------------
    private void setLoadingFlag(String taskType) {
        // Clears loadInProcess for the order and list task types. Any other type, such as gcm_reg,
        // leaves it untouched, so a push answer does not end an unrelated load.
        if (taskType.equals("detail_order") || taskType.equals("change_order") ||
                taskType.equals("update_order") || taskType.equals("create_order")) {
            loadInProcess = false;
        } else if (taskType.equals("orders") || taskType.equals("orders_more") ||
                taskType.equals("orders_fav")) {
            loadInProcess = false;
        }

    }

    /**
     * After the refused-save check, each answer clears the load flag and calls
     * Login.getBasketFields and getOrderFilters, then branches on the task type. Saves close their
     * form and reload, detail_order replaces the shown row, change_order refetches the detail, and
     * the list types rebuild or extend the adapter.
     */
    @Override
    public final void onTaskSuccess(@NonNull Task task, @NonNull String taskType) {
        // Task hands on a refused save (422, or any status of update_order) as an answer.
        if ((taskType.equals("create_order") || taskType.equals("update_order")) && task.getTaskResult_httpStatus() >= 300) {
            onTaskError(task);
            return;
        }
        setLoadingFlag(taskType);
        Login.getBasketFields();
        getOrderFilters();

        switch (taskType) {
            case "gcm_reg":
            case "gcm_unreg":
                break;

            case "create_order":
                // The order number is read from the JSON answer, with an empty string if it is
                // missing.
                showToast("Заказ " + JSON.getString(JSON.new_JSONObject(task.getTaskAnswer()), "number", "")
                        + " успешно создан!");
                closeCreateOrderForm();
                // doSync flushes the web cache, so the list that follows includes the new order
                // instead of a cached page.
                doSync();
                break;

            case "update_order":
                showToast("Заказ " + JSON.getString(JSON.new_JSONObject(task.getTaskAnswer()), "number", "")
                + " успешно сохранен!");
                // closeOrderEditForm redraws the detail from the old row; syncDetailOrder then
                // loads the saved order from the server.
                closeOrderEditForm();
                syncDetailOrder();
                break;

            case "detail_order":
                gone(R.id.errorLayout);

                // Only the first parsed order is used, and its favourite flag is refreshed from
                // the stored favourites before it replaces the row.
                OrderItem orderItem = OrderItem.parseFromXml(task.getTaskAnswer()).get(0);
                orderItem.favorite = OrderFavorites.updateOrderItem(orderItem, false);
                // The reply is dropped if the user has left that order's detail meanwhile.
                if (orderListPosition < 0 || !getCurrentItem().id.equals(orderItem.id)) break;
                orderAdapter.set(orderListPosition, orderItem);
                orderAdapter.notifyDataSetChanged();

                showDetailOrder(orderListPosition);
                break;

            case "change_order":
                gone(R.id.errorLayout);
                if (orderListPosition == detailEdit) { //если в момент изменения статуса еще не закрывали экран с деталями
                    syncDetailOrder();
                }
                break;

            case "orders": // fall through
            case "orders_more": // fall through
            case "orders_fav": {
                boolean isParsed = false;
                boolean isNewAdapter = false;

                List<OrderItem> list;
                // Under the favourites filter outside search, the rows come from the stored
                // favourites rather than the answer, and isParsed stays false.
                if (getOrderFilters().isFavourite(filterPosition) && !isSearchMode) {
                    list = OrderItem.copyList(OrderFavorites.getList());
                } else {
                    list = OrderItem.parseFromXml(task.getTaskAnswer());
                    isParsed = true;
                }

                // A further page drops the trailing placeholder and appends. In the favourites
                // view the whole stored list replaces the adapter instead, since that list never
                // gets a placeholder.
                if (taskType.equals("orders_more")) {
                    if (isParsed) {
                        orderAdapter.removeLast();
                    } else {
                        orderAdapter.clear();
                    }
                    orderAdapter.addAll(list);
                } else {
                    isNewAdapter = true;
                    orderAdapter.clear();
                    orderAdapter.addAll(list);
                }

                // A new list is flagged from its start; a further page from the first index of
                // the page held in curPage before it is recomputed below. With curPage 2, favourite
                // flags are refreshed from index 25 on, and the trailing "more" placeholder is skipped.
                for (int i = isNewAdapter ? 0 : (curPage - 1) * ORD_PER_PAGE; i < orderAdapter.getCount(); i++) {
                    if (getItem(i).isMoreItem()) continue;

                    // In the favourites view every row is marked favourite; otherwise
                    // updateOrderItem decides, told whether the answer came from cache.
                    getItem(i).favorite = getOrderFilters().isFavourite(filterPosition) && !isSearchMode ||
                            OrderFavorites.updateOrderItem(getItem(i), task.getTaskResult_fromCache());
                }

                // The favourites list is never paged, so curPage and the placeholder row are left
                // alone for it; a search under that filter is paged like any other.
                if (!getOrderFilters().isFavourite(filterPosition) || isSearchMode) {
                    curPage = 1;
                    if (!orderAdapter.isEmpty()) {
                        // With 50 rows, curPage becomes 2 and a placeholder is appended, offering
                        // page 3. With 37 rows, curPage becomes 1 and then 2 and no placeholder is
                        // added, because a short page ends the list.
                        curPage = orderAdapter.getCount() / ORD_PER_PAGE;
                        if (orderAdapter.getCount() % ORD_PER_PAGE == 0) {
                            orderAdapter.add(new OrderItem("Следующие 25 заказов"));
                        } else {
                            ++curPage;
                        }
                    }
                }

                // A further page keeps the list as attached and only notifies below; any other
                // list answer reattaches the adapter and hides the loading and info screens.
                if (!taskType.equals("orders_more") || isNewAdapter) {
                    visible(R.id.orderList);

                    ListView orderLV = (ListView) findViewById(R.id.orderList);
                    orderLV.setAdapter(orderAdapter);
                    orderLV.setOnItemClickListener(this);
                    orderLV.setVisibility(View.VISIBLE);
                    orderLV.requestFocus();

                    gone(R.id.loading_layout);
                    gone(R.id.info_layout);
                }

                orderAdapter.notifyDataSetChanged();

                showRateDialogIfNeed();

                // The target order is looked for only under the "all" tab and only among the rows
                // loaded so far. The extra is cleared whether or not it matched, so it is tried
                // once.
                if (filterType.equals("all") && !targetOrderIdExtra.isEmpty()) {
                    int targetIndex = -1;
                    for (int i = 0; i < orderAdapter.getCount(); i++) {
                        if (getItem(i).id.equals(targetOrderIdExtra) && !getItem(i).isMoreItem()) {
                            targetIndex = i;
                            break;
                        }
                    }

                    if (targetIndex > -1) {
                        showDetailOrder(targetIndex);
                    }

                    targetOrderIdExtra = "";
                }

                // An empty adapter turns the list into the "nothing found" info window.
                if (orderAdapter.isEmpty()) {
                    showInfoWindow("Ничего не найдено");
                }

                if (!isSearchMode) {
                    visible(R.id.imgBtnAdd);
                }

                break;
            }
        }
    }

    /**
     * A pull refreshes only from the plain list. It does nothing during a load, an edit or a shown
     * detail, and in search it works only once a search word exists.
     */
    @Override
    public final void onRefresh() {
        super.onRefresh();
        if (!loadInProcess && detailEdit < 0 && orderListPosition < 0 &&
                (!isSearchMode || !searchWord.isEmpty())) {
            doSync();
        }
    }

    /**
     * Push tasks return after the 401 handling, without touching the load flag or the views. Other
     * failures clear the flag and then branch: 401 logs out, 404 is handled per task type, and 422
     * on a save shows the server's reason. Detail and status changes show an error bar, and
     * anything else falls to the last branch, which is shaped for list tasks.
     */
    @Override
    public final void onTaskError(@NonNull Task task) {
        String taskType = task.getTaskType();
        int httpStatus = task.getTaskResult_httpStatus();
        if (task.isGCM_REG() && httpStatus == SC_UNAUTHORIZED_401) unauthorizedHandler(task);
        if (task.isGCM_REG() || task.isGCM_UNREG()) return;

        setLoadingFlag(taskType);
        Login.getBasketFields();
        getOrderFilters();

        if (httpStatus == SC_UNAUTHORIZED_401) { // Unauthorized
            unauthorizedHandler(task);
        } else if (httpStatus == SC_NOT_FOUND_404) { // Not Found
            srcNotFoundHandler(task);
        } else if (httpStatus == SC_UNPROCESSABLE_ENTITY_422) { // Unprocessable Entity
            if (taskType.equals("update_order") || taskType.equals("create_order")) {
                showDialogWithNoAction(getDialogTitle(taskType), getUnprocessEntityErrorStr(task.getTaskAnswer()));
                gone(R.id.loading_layout);
                visible(R.id.detailOrder);
            }
        } else if (taskType.equals("detail_order")) {
            setText(R.id.errorView, "Нет связи с сервером");
            visible(R.id.errorLayout);
        } else if (taskType.equals("change_order")) {
            if (orderListPosition == detailEdit) { // если в момент изменения не закрывали экран с деталями
                // changeOrder replaced the detail with the loading screen, so the detail is
                // redrawn from the unchanged row.
                showDetailOrder(orderListPosition);
            }

            setText(R.id.errorView, "Нет связи с сервером");
            visible(R.id.errorLayout);
        } else {
            // Search, favourites, or an answer not taken from a file get a visible error. A failed
            // further page only relabels the placeholder, so tapping it retries, because its label
            // no longer reads "Загрузка...".
            if (isSearchMode || getOrderFilters().isFavourite(filterPosition) || !task.getTaskResult_fromFile()) {
                if (taskType.equals("orders_more")) {
                    Debug.trace("OrdersActivity error");
                    getItem(orderAdapter.getCount() - 1).number = "Ошибка соединения";
                    orderAdapter.notifyDataSetChanged();
                } else {
                    Debug.trace("OrdersActivity-2 error");
                    showInfoWindow("Ошибка соединения");
                }
            } else {
                // For a result taken from a file outside search and favourites, only the error
                // text is set and the visible layouts stay as they are.
                setText(R.id.errorView, "Нет связи с сервером");
            }
        }
    }

    /**
     * For gcm_reg, the task carries the subdomain it was sent for; if that is not the current
     * shop, that subdomain is dropped from the stored list and the user stays logged in. gcm_unreg
     * is ignored, and any other task logs out and opens the login screen.
     */
    private void unauthorizedHandler(Task task) {
        String taskType = task.getTaskType();
        switch (taskType) {
            case "gcm_reg":
                String subdomen = task.getTaskResult_subdomen();
                if (!subdomen.equals(subdomen())) {
                    delSubdomenFromList(subdomen);
                }
                break;

            case "gcm_unreg":
                break;

            default:
                Login.unlogin();
                LoginActivity.invoke(this);
                break;
        }
    }

    /**
     * A 404 on an order task is reported as the order having been deleted: the detail is redrawn
     * and a dialog that cannot be cancelled says so, its OK button running the
     * ACTION_ORDER_REMOVED action. A 404 on any other non-push task logs the user out through
     * LoginActivity.unlogin.
     */
    private void srcNotFoundHandler(@NonNull Task task) {
        String taskType = task.getTaskType();
        switch (taskType) {
            case "gcm_reg":
            case "gcm_unreg":
                break;

            case "detail_order":
            case "change_order":
            case "update_order":
                // Nothing is shown if the user has left the order's detail meanwhile.
                if (orderListPosition < 0) break;
                showDetailOrder(orderListPosition);
                new AlertDialog.Builder(this)
                        .setTitle("Ошибка")
                        .setMessage("Заказ " + getCurrentItem().number + " был удален!")
                        .setPositiveButton("ОК", new PhotoAction(this, ACTION_ORDER_REMOVED))
                        .setCancelable(false)
                        .show();
                break;

            default:
                LoginActivity.unlogin(this);
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    private String getDialogTitle(String taskType) {
        // Title for the 422 dialog; only the two save types have one, and any other type gives an
        // empty string.
        String title = "";

        switch (taskType) {
            case "update_order":
                title = "Ошибка редактирования заказа";
                break;
            case "create_order":
                title = "Ошибка создание заказа";
                break;
        }

        return title;
    }

    /**
     * One handler for every clickable view, dispatched by view id. Views without a matching id
     * reach the default branch, which opens product rows tagged with an OrderProduct in the
     * catalogue.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_status_block:
                // The status blocks open their hidden spinners by a simulated click, and the
                // choice then arrives in onItemSelected.
                if (loadInProcess) return;
                findViewById(R.id.orderStatusSpinner).performClick();
                break;

            case R.id.financial_status_block:
                if (loadInProcess) return;
                findViewById(R.id.finStatusSpinner).performClick();
                break;

            case R.id.client_phone:
                // The phone, email and address links act only while an order's detail is shown.
                if (orderListPosition >= 0) {
                    callNumber(getCurrentItem().getPhone());
                }
                break;

            case R.id.client_email:
                if (orderListPosition >= 0) {
                    sendEmail(getCurrentItem().client_Email());
                }
                break;

            case R.id.shipping_address:
                if (orderListPosition >= 0) {
                    openMap(getCurrentItem().getAddress());
                }
                break;

            case R.id.imgBtnExit:
                menuToggle();
                break;

            case R.id.headerBackBtn:
                // Same order as the back key: edit form, create form, detail, search.
                if (detailEdit > -1) { // Order Edit
                    if (getItem(detailEdit).basketFields.isChanged()) {
                        confirmCloseOrderEditForm();
                    } else {
                        closeOrderEditForm();
                    }

                } else if (curBasketFields.listLayout != null) { // Basket Edit
                    if (curBasketFields.isChanged()) {
                        confirmCloseCreateOrderForm();
                    } else {
                        closeCreateOrderForm();
                    }

                } else if (orderListPosition >= 0) { // Order Detail
                    closeDetailOrder();

                } else if (isSearchMode) { // Search
                    closeSearch();
                }
                break;

            case R.id.titleText:
                // The filter picker opens only from the plain list when idle. Its listener is
                // removed while the adapter and selection are set, so filling the spinner cannot
                // trigger switchFilt, and the new listener ignores a re-pick of the current
                // filter.
                if (loadInProcess || isSearchMode || orderListPosition >= 0) break;
                Spinner filterSpinner = (Spinner) findViewById(R.id.filterSpinner);
                filterSpinner.setOnItemSelectedListener(null);
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, getOrderFilters().genTitleList());
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filterSpinner.setAdapter(spinnerAdapter);

                filterSpinner.setSelection(filterPosition);
                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        if (pos != filterPosition) {
                            switchFilt(pos);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) { }
                });
                filterSpinner.performClick();
                break;

            case R.id.imgBtnSave:
                // Saving an edit posts the edited fields as JSON to the order's own URL as
                // update_order; otherwise, if the create form is open, the fields go to the orders
                // collection as create_order. checkForm must pass before the loading screen
                // replaces the form, and a 422 answer shows the server's reason and brings the
                // detail layout back.
                if ((detailEdit >= 0) && !loadInProcess) {
                    OrderItem order = getItem(detailEdit);
                    BasketFields fields = order.basketFields;
                    if (checkForm(fields)) {
                        showLoadingWindow();
                        Task.run(this, makeUrl("/admin/orders/" + order.id + ".json"),
                                "update_order", null, fields.genJSONText(true), subdomen());
                    }
                } else if ((curBasketFields.listLayout != null) && !loadInProcess) {
                    if (checkForm(curBasketFields)) {
                        showLoadingWindow();
                        Task.run(this, makeUrl("/admin/orders.json"),
                                "create_order", null, curBasketFields.genJSONText(true), subdomen());
                    }
                }
                break;

            case R.id.imgBtnEdit:
                showOrderEditForm();
                break;

            case R.id.imgBtnSearch:
                // With the search form open, this button runs the search. The URL comes from
                // curOrderSearchForm through genUrl, and searchWord itself only sets the title.
                // Otherwise the button toggles search like the search key.
                if (findViewById(R.id.searchForm).getVisibility() == View.VISIBLE) {
                    EditText et = (EditText) findViewById(R.id.search_word);
                    hideSoftInputFromWindow(et);
                    searchWord = et.getText().toString().trim();
                    if (!searchWord.isEmpty()) {
                        setCoolTitle("Поиск: " + searchWord);
                    }
                    url = genUrl(1);
                    showLoadingWindow();
                    runHttpTask();
                } else if (isSearchMode && orderListPosition < 0) {
                    closeSearch();
                } else {
                    openSearch();
                }
                break;

            case R.id.imgBtnAdd:
                if (!loadInProcess) {
                    showCreateOrderForm();
                }
                break;

            case R.id.searchRunBtn:
                // Runs only when the text is non-empty; the URL again comes from genUrl.
                if (loadInProcess) break;
                String searchText = getEnteredText(R.id.searchText);
                if (!searchText.isEmpty()) {
                    hideSoftInputFromWindow(R.id.searchText);
                    searchWord = searchText;
                    url = genUrl(1);
                    showLoadingWindow();
                    runHttpTask();
                }
                break;

            case R.id.info_layout:
                // Tapping the info window retries the last list URL.
                showLoadingWindow();
                runHttpTask();
                break;

            case R.id.star_block:
                // Star views carry their row index as an Integer tag. The flag is toggled and the
                // stored favourites are updated to match.
                Integer position = (Integer) v.getTag();

                getItem(position).favorite = !getItem(position).favorite;

                if (getItem(position).favorite) {
                    OrderFavorites.addOrder(getItem(position));
                } else {
                    OrderFavorites.delOrder(getItem(position));
                }

                orderAdapter.notifyDataSetChanged();
                break;

            case R.id.tab_btn_all:
                // Tabs switch the filter only when idle, and switchFilt ignores the tab that is
                // already chosen.
                if (!loadInProcess) {
                    switchFilt("all");
                }
                break;

            case R.id.tab_btn_new:
                if (!loadInProcess) {
                    switchFilt("new");
                }
                break;

            case R.id.tab_btn_fav:
                if (!loadInProcess) {
                    switchFilt("fav");
                }
                break;

            case R.id.prev_order_btn:
                if (!loadInProcess) {
                    // The neighbour buttons rely on showDetailOrder to reject indexes outside the
                    // adapter or on the placeholder.
                    showDetailOrder(orderListPosition - 1);
                }
                break;

            case R.id.next_order_btn:
                if (!loadInProcess) {
                    showDetailOrder(orderListPosition + 1);
                }
                break;

            case R.id.accounts_btn:
                onAccountsBtnClick();
                break;

            case R.id.menuItem:
                // A menu choice made over a changed edit or create form is recorded by
                // procMenuItem and confirmed first. On Yes, the dialog runs processMenuItem
                // instead of only closing the form.
                if ((detailEdit >= 0) && getItem(detailEdit).basketFields.isChanged()) {
                    if (procMenuItem(v)) {
                        confirmCloseOrderEditForm();
                    }
                } else if ((curBasketFields.listLayout != null) && curBasketFields.isChanged()) {
                    if (procMenuItem(v)) {
                        confirmCloseCreateOrderForm();
                    }
                } else {
                    onMenuItemClick(v);
                }
                break;

            default:
                if (OrderItem.OrderProduct.castSafe(v.getTag()) != null) {
                    CatalogActivity.invoke(this, OrderItem.OrderProduct.castSafe(v.getTag()));
                }
                break;
        }
    }

    /**
     * The placeholder row loads the next page unless its label already reads "Загрузка...", which
     * doMoreOrder sets while the request runs; any other row opens its detail.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        if (getItem(position).isMoreItem()) {
            if (!getItem(orderAdapter.getCount() - 1).number.equals("Загрузка...")) {
                doMoreOrder();
            }
        } else {
            showDetailOrder(position);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void showInfoWindow(String text) {
        // Hides the list, detail, loading and error layouts and shows only the message. The info
        // layout is clickable and retries the load.
        gone(R.id.detailOrder);
        gone(R.id.loading_layout);
        gone(R.id.errorLayout);
        findViewById(R.id.orderList).setVisibility(View.GONE);
        visible(R.id.info_layout);
        setText(R.id.info_text, text);
    }

    /**
     * Sets loadInProcess before showing the spinner. Callers that send a task usually call this
     * first; switchFilt skips it when the URL is cached, and doMoreOrder sets the flag itself to
     * keep the list visible.
     */
    private void showLoadingWindow() {
        loadInProcess = true;
        gone(R.id.info_layout);
        gone(R.id.orderList);
        gone(R.id.errorLayout);
        visible(R.id.loading_layout);
        gone(R.id.detailOrder);
        gone(R.id.searchForm);
    }

    /**
     * Sends the list request for url. Under the favourites filter outside search the type is
     * orders_fav, which makes onTaskSuccess show the stored favourites instead of the parsed
     * answer.
     */
    private void runHttpTask() {
        boolean isFav = getOrderFilters().isFavourite(filterPosition) && !isSearchMode;
        String taskType = isFav ? "orders_fav" : "orders";
        Task.run(this, url, taskType, null, "", subdomen());
    }

    // ---------------------------------------------------------------------------------------------
    public final void doMoreOrder() {
        // Asks for page curPage + 1 while the list stays visible. The flag is set directly, and
        // the placeholder's label becomes "Загрузка..." so another tap on it is ignored; the
        // answer comes back as orders_more.
        if (loadInProcess) return;
        loadInProcess = true;

        getItem(orderAdapter.getCount() - 1).number = "Загрузка...";
        orderAdapter.notifyDataSetChanged();

        Task.run(this, genUrl(curPage + 1), "orders_more", null, "", subdomen());
    }

    // ---------------------------------------------------------------------------------------------
    private String genUrl(int page) {
        // Builds the orders XML URL: the search parameters from curOrderSearchForm in search mode,
        // else the filter's CGI parameter if there is one, then the page, joined with "&" or "?"
        // as needed. A page of 0 or less adds nothing. With no filter parameter, page 2 gives the
        // suffix "?page=2"; with one it gives "?<filter>&page=2".
        StringBuilder urlBuilder = new StringBuilder(makeUrl("/admin/orders.xml"));

        // поиск
        if (isSearchMode) {
            urlBuilder.append("?").append(curOrderSearchForm.genCgiParams());
        } else { // фильтр
            String filter = getOrderFilters().genCgiParam(this.filterPosition);
            if (!Util.isEmpty(filter)) {
                urlBuilder.append("?").append(filter);
            }
        }

        // пейджинг
        if (page > 0) {
            urlBuilder.append(urlBuilder.toString().contains("?") ? "&" : "?").append("page=").append(page);
        }

        return urlBuilder.toString();
    }

    /**
     * Draws the tab for filterType as pressed and the other two as plain, makes this activity
     * their click handler and shows the tab bar. Any value other than "new" or "fav" counts as
     * "all".
     */
    private void initFiltKeys() {
        int pressed;
        int unpressed;
        int unpressedOther;

        switch (filterType) {
            case "new":
                pressed = R.id.tab_btn_new;
                unpressed = R.id.tab_btn_all;
                unpressedOther = R.id.tab_btn_fav;
                break;
            case "fav":
                pressed = R.id.tab_btn_fav;
                unpressed = R.id.tab_btn_all;
                unpressedOther = R.id.tab_btn_new;
                break;
            default:
                pressed = R.id.tab_btn_all;
                unpressed = R.id.tab_btn_new;
                unpressedOther = R.id.tab_btn_fav;
        }

        Button btn_pressed = (Button) findViewById(pressed);
        Button btn_unpressed = (Button) findViewById(unpressed);
        Button btn_unpressedOther = (Button) findViewById(unpressedOther);

        btn_pressed.setBackgroundDrawable(getResourceDrawable(R.drawable.tab_btn_pressed));
        btn_unpressed.setBackgroundDrawable(getResourceDrawable(R.drawable.tab_btn));
        btn_unpressedOther.setBackgroundDrawable(getResourceDrawable(R.drawable.tab_btn));

        btn_pressed.setOnClickListener(this);
        btn_unpressed.setOnClickListener(this);
        btn_unpressedOther.setOnClickListener(this);

        visible(R.id.tabLayout);
    }

    // ---------------------------------------------------------------------------------------------
    private void switchFilt(String filt) {
        // Does nothing for the tab already chosen. Otherwise it leaves search mode, hides the
        // search and error layouts, rebuilds url for page 1 and reloads. The loading screen is
        // shown unless the tab is "fav" or Task.webCacheContains(url) is true.
        if (filt.equals(filterType)) {
            return;
        }

        filterType = filt;

        if (!filt.equals("fav") && !Task.webCacheContains(url)) {
            showLoadingWindow();
        }
        setCoolTitle(getOrderFilters().getItemTitle(filterPosition));
        isSearchMode = false;

        gone(R.id.searchLayout);
        gone(R.id.searchForm);
        gone(R.id.errorLayout);
        url = genUrl(1);
        initFiltKeys();
        runHttpTask();
    }

    /**
     * isSearchMode is cleared before genUrl, so the new URL carries the filter parameter and not
     * the search ones. The loading screen appears only for a non-favourite filter whose URL is not
     * in the web cache. Unlike the tab version, this always reloads, which closeSearch relies on
     * to refresh the current filter.
     */
    private void switchFilt(int pos) {
        filterPosition = pos;
        isSearchMode = false;

        url = genUrl(1);

        if (!getOrderFilters().isFavourite(pos)) {
            if (!Task.webCacheContains(url)) {
                showLoadingWindow();
            }
        }

        setCoolTitle(getOrderFilters().getItemTitle(pos), true);

        gone(R.id.searchLayout);
        gone(R.id.searchForm);
        gone(R.id.errorLayout);

        runHttpTask();
    }

    // ---------------------------------------------------------------------------------------------
    private void openSearch() {
        // Any shown detail is closed first. The rest runs only outside search and when idle: every
        // content layout is hidden, the form is shown, and the add and menu buttons give way to
        // the back button.
        closeDetailOrder();

        if (!isSearchMode && !loadInProcess) {
            isSearchMode = true;
            setCoolTitle("Поиск");

            gone(R.id.tabLayout);
            gone(R.id.info_layout);
            gone(R.id.orderList);
            gone(R.id.errorLayout);
            gone(R.id.loading_layout);
            gone(R.id.detailOrder);

            RelativeLayout searchFormRL = (RelativeLayout) findViewById(R.id.searchForm);
            // The form view is rebuilt on each open, but its values live in curOrderSearchForm and
            // so survive closing search. It is made at the first open, when the payment and
            // delivery kinds it offers have come with the account data.
            if (curOrderSearchForm == null) curOrderSearchForm = new OrderSearchForm();
            searchFormRL.removeAllViews();
            searchFormRL.addView(curOrderSearchForm.buildOrderForm(this));
            searchFormRL.setVisibility(View.VISIBLE);

            gone(R.id.imgBtnAdd);
            gone(R.id.imgBtnExit);
            visible(R.id.headerBackBtn);
        }
    }

    /**
     * Restores the menu button and reloads the current filter through switchFilt(int), which also
     * clears isSearchMode; nothing happens while a load runs.
     */
    private void closeSearch() {
        if (isSearchMode && !loadInProcess) {
            gone(R.id.headerBackBtn);
            visible(R.id.imgBtnExit);
            switchFilt(filterPosition);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void doSync() {
        // Flushing the web cache first means the list request cannot be answered from that cache,
        // so a refresh or a newly created order shows current data.
        Task.flushWebCache();
        showLoadingWindow();
        runHttpTask();
    }

    // ---------------------------------------------------------------------------------------------
    private void showDetailOrder(int pos) {
        // Rejects indexes outside the adapter and the row whose id is "more item". It then sets
        // orderListPosition, clears detailEdit, disables pull-to-refresh and swaps the list for
        // the detail layout. Each call gives the order a fresh BasketFields built from it, so
        // leaving the edit form through here drops unsaved edits.
        if (pos < 0 || pos >= orderAdapter.getCount() || getItem(pos).id.equals("more item")) {
            return;
        }

        disableRefresh();
        orderListPosition = pos;
        detailEdit = -1;

        gone(R.id.imgBtnSearch);
        gone(R.id.imgBtnAdd);
        gone(R.id.loading_layout);
        gone(R.id.orderList);
        gone(R.id.info_layout);
        gone(R.id.tabLayout);
        gone(R.id.searchLayout);
        gone(R.id.searchForm);

        visible(R.id.imgBtnEdit);
        visible(R.id.detailOrder);
        visible(R.id.detail_nav);

        // The prev and next buttons show the neighbours' numbers. They are made invisible at
        // either end of the list or next to the placeholder, so navigation stays on real orders.
        if ((pos > 0) && !getItem(pos - 1).isMoreItem()) {
            setTextVisible(R.id.prev_order_btn, getItem(pos - 1).getNumberStr());
        } else {
            invisible(R.id.prev_order_btn);
        }

        if ((pos < orderAdapter.getCount() - 1) && !getItem(pos + 1).isMoreItem()) {
            setTextVisible(R.id.next_order_btn, getItem(pos + 1).getNumberStr());
        } else {
            invisible(R.id.next_order_btn);
        }

        setCoolTitle("Заказ " + getCurrentItem().number);
        setMeOnClick(R.id.prev_order_btn);
        setMeOnClick(R.id.next_order_btn);

        OrderItem order = getItem(pos);
        order.basketFields = new BasketFields(order);
        replaceContainer(R.id.det_ord_container, buildDetailOrder(order));

        fullScrollUp(R.id.detailScroll);

        gone(R.id.imgBtnExit);
        visible(R.id.headerBackBtn);
    }

    private void closeDetailOrder() {
        // Acts only when a detail is open. It resets orderListPosition to -1, turns
        // pull-to-refresh back on and restores the list, keeping the back button while in search.
        // The title shows the filter name, or "Поиск" in search.
        if (orderListPosition >= 0) {
            enableRefresh();
            orderListPosition = -1;
            gone(R.id.detailOrder);
            gone(R.id.info_layout);
            gone(R.id.loading_layout);
            visible(R.id.orderList);
            gone(R.id.imgBtnEdit);

            if (!isSearchMode) {
                gone(R.id.headerBackBtn);
                visible(R.id.imgBtnExit);
            }

            visible(R.id.imgBtnSearch);
            visible(R.id.imgBtnAdd);
            setCoolTitle(isSearchMode ? "Поиск" : getOrderFilters().getItemTitle(filterPosition), !isSearchMode);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void showOrderEditForm() {
        // Needs a shown real order and no load in progress. detailEdit takes the shown index, and
        // the form is the BasketFields that showDetailOrder made for this order, so its isChanged
        // reports edits made since the detail opened.
        if (loadInProcess || orderListPosition < 0 || orderListPosition >= orderAdapter.getCount() ||
                getCurrentItem().isMoreItem()) return;

        disableRefresh();
        detailEdit = orderListPosition;

        gone(R.id.imgBtnEdit);
        visible(R.id.imgBtnSave);
        gone(R.id.detail_nav);

        replaceContainer(R.id.det_ord_container, getCurrentItem().basketFields.getOrderLL(this));
        fullScrollUp(R.id.detailScroll);
    }

    /**
     * Hides save and redraws the detail for detailEdit; showDetailOrder resets detailEdit to -1
     * and rebuilds the order's fields.
     */
    private void closeOrderEditForm() {
        gone(R.id.imgBtnSave);
        showDetailOrder(detailEdit);
    }

    /**
     * Yes either finishes a menu choice waiting in menuConfirm or closes the form. No clears
     * menuConfirm, so a later back press only closes the form. The dialog cannot be cancelled, and
     * its key events go to this activity as its key listener.
     */
    private void confirmCloseOrderEditForm() {
        new AlertDialog.Builder(this)
                .setTitle("Отмена заказа")
                .setMessage("Вы действительно хотите отменить редактирование заказа? Все внесенные изменения будут потеряны!")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (menuConfirm) {
                            processMenuItem();
                        } else {
                            closeOrderEditForm();
                        }
                    }
                })
                .setNegativeButton("Нет",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        menuConfirm = false;
                    }
                })
                .setOnKeyListener(this)
                .setCancelable(false)
                .show();
    }

    // ---------------------------------------------------------------------------------------------
    private void showCreateOrderForm() {
        // Shows curBasketFields' form in the detail container, in place of the list and tabs.
        // Back, save and menu handling treat the form as open while curBasketFields.listLayout is
        // non-null.
        disableRefresh();
        gone(R.id.imgBtnEdit);
        visible(R.id.imgBtnSave);
        gone(R.id.imgBtnSearch);
        gone(R.id.imgBtnAdd);

        setCoolTitle("Новый заказ");

        gone(R.id.loading_layout);
        gone(R.id.orderList);
        gone(R.id.info_layout);
        gone(R.id.tabLayout);
        gone(R.id.searchLayout);
        gone(R.id.searchForm);
        gone(R.id.detail_nav);

        gone(R.id.imgBtnExit);
        visible(R.id.headerBackBtn);

        replaceContainer(R.id.det_ord_container, curBasketFields.getOrderLL(this));
        visible(R.id.detailOrder);

        fullScrollUp(R.id.detailScroll);
    }

    /**
     * Hides save and replaces curBasketFields with an empty one, which drops the form's data.
     */
    private void closeCreateOrderForm() {
        gone(R.id.imgBtnSave);
        // A non-negative value lets closeDetailOrder pass its guard and restore the list view;
        // closeDetailOrder then puts it back to -1.
        orderListPosition = 1;
        curBasketFields = new BasketFields();
        closeDetailOrder();
    }

    /**
     * Unlike the edit-form dialog, its buttons use PhotoAction objects carrying
     * ACTION_ORDER_CONFIRM and ACTION_ORDER_CANCEL; it also cannot be cancelled.
     */
    private void confirmCloseCreateOrderForm() {
        new AlertDialog.Builder(this)
                .setTitle("Отмена заказа")
                .setMessage("Вы действительно хотите отменить создание заказа? Все данные этого заказа будут потеряны!")
                .setPositiveButton("Да", new PhotoAction(this, ACTION_ORDER_CONFIRM))
                .setNegativeButton("Нет", new PhotoAction(this, ACTION_ORDER_CANCEL))
                .setOnKeyListener(this)
                .setCancelable(false)
                .show();
    }

    /**
     * Runs a pending menu choice when menuConfirm is set, and otherwise closes the create form,
     * the same choice the edit dialog makes inline.
     */
    protected final void onConfirmCancelOrder() {
        if (menuConfirm) {
            processMenuItem();
        } else {
            closeCreateOrderForm();
        }
    }

    /**
     * Clears a pending menu choice, so the create form stays open.
     */
    protected final void onCancelCancelOrder() {
        menuConfirm = false;
    }

    // ---------------------------------------------------------------------------------------------
    protected final void onOrderDeleted() {
        // The order is removed from favourites before it leaves the adapter, because
        // getCurrentItem reads it by index. Outside search under "all" or "new", the shortened
        // list is put in the favourites file cache and saved to a file of the matching type, so
        // the stored copy matches the list. Under "fav", type stays 0 and nothing is written. The
        // detail is closed last in every case.
        if (orderListPosition >= 0) {
            OrderFavorites.delOrder(getCurrentItem());
            orderAdapter.remove(orderListPosition);
            orderAdapter.notifyDataSetChanged();

            if (!isSearchMode) {
                int type = 0;

                if (filterType.equals("all")) {
                    type = TYPE_ORDERS_ALL;
                } else if (filterType.equals("new")) {
                    type = TYPE_ORDERS_NEW;
                }

                if (type > 0) {
                    OrderFavorites.setFileCacheList(type, OrderItem.copyList(orderAdapter.getList()));
                    FileTools.saveContentToFile(OrderItem.toXML(orderAdapter.getList()), type);
                }
            }
        }

        closeDetailOrder();
    }

    // ---------------------------------------------------------------------------------------------
    private void syncDetailOrder() {
        // Refetches the shown order as XML; the detail_order answer replaces the row only if the
        // same order is still shown. Nothing is sent when no detail is open.
        if (orderListPosition >= 0) {
            showLoadingWindow();
            Task.run(this, makeUrl("/admin/orders/" + getCurrentItem().id + ".xml"),
                    "detail_order", null, "", subdomen());
        }
    }

    private void changeFinancialStatus(String status) {
        // Picking the status the order already has sends nothing, so a spinner selection equal to
        // the current value makes no request.
        if (orderListPosition >= 0 && !status.equals(getCurrentItem().financialStatus)) {
            List<NameValuePair> postData = new ArrayList<>();
            // The change goes out as form fields: _method=put together with the new value.
            postData.add(new BasicNameValuePair("_method", "put"));
            postData.add(new BasicNameValuePair("order[financial_status]", status));
            changeOrder(postData);
        }
    }

    private void changeOrderStatus(@NonNull String status) {
        // Same check and request shape as for payment, using order[fulfillment_status].
        if (orderListPosition >= 0 && !status.equals(getCurrentItem().fulfillmentStatus)) {
            List<NameValuePair> postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("_method", "put"));
            postData.add(new BasicNameValuePair("order[fulfillment_status]", status));
            changeOrder(postData);
        }
    }

    private void changeOrder(List<NameValuePair> postData) {
        // detailEdit records which order was changed, so the answer can check that the user is
        // still on it. The loading screen replaces the detail until change_order returns, and
        // onTaskSuccess then refetches the detail.
        detailEdit = orderListPosition;
        showLoadingWindow();
        Task.run(this, makeUrl("/admin/orders/" + getCurrentItem().id + "/update_json.json"),
                "change_order", postData, "", subdomen());
    }

    // ---------------------------------------------------------------------------------------------
    private View buildDetailOrder(OrderItem order) {
        // Inflates a fresh detail layout and fills it from the order: status blocks that open
        // their spinners, client and delivery fields hidden when empty, one row each for products,
        // discounts and delivery in the order lines, then the custom fields. The spinners are set
        // from getCurrentItem, so the order passed must be the shown one.
        View layout = inflateLayout(R.layout.detail_order);

        // Статус заказа.
        RelativeLayout orderStatusBlock = (RelativeLayout) layout.findViewById(R.id.order_status_block);
        setText(layout, R.id.order_status,
                OrderItem.getStatusText(order.fulfillmentStatus).toUpperCase());
        orderStatusBlock.setBackgroundDrawable(
                getResourceDrawable(OrderItem.getDetailStatusBGDrId(order.fulfillmentStatus)));
        orderStatusBlock.setOnClickListener(this);
        createSpinner(layout, R.id.orderStatusSpinner, getCurrentItem().fulfillmentStatus,
                ORDER_STATUS_NAME_SET, ORDER_STATUS_ALIAS_SET);

        // Дата размещения заказа.
        String createdAt = OrderItem.formatDatetime(order.createdAt).replaceAll("\\s", "\n");

        TextView orderDateView = ((TextView) layout.findViewById(R.id.order_date));
        orderDateView.setText(createdAt);

        // Статус оплаты.
        RelativeLayout finStatusBlock = (RelativeLayout) layout.findViewById(R.id.financial_status_block);
        // Only "paid" shows green; any other value shows as unpaid in red.
        if (order.financialStatus.equals("paid")) {
            setText(layout, R.id.financial_status, "ОПЛАЧЕН");
            finStatusBlock.setBackgroundDrawable(getResourceDrawable(R.drawable.detail_order_item_status_green));
        } else {
            setText(layout, R.id.financial_status, "НЕ ОПЛАЧЕН");
            finStatusBlock.setBackgroundDrawable(getResourceDrawable(R.drawable.detail_order_item_status_red));
        }
        finStatusBlock.setOnClickListener(this);
        createSpinner(layout, R.id.finStatusSpinner, getCurrentItem().financialStatus,
                FIN_STATUS_NAME_SET, FIN_STATUS_ALIAS_SET);

        // Клиент.
        createField(layout, R.id.client_name, R.id.client_name_line, order.getClientName());
        createField(layout, R.id.client_surname, R.id.client_surname_line, order.shipAddr_surname());
        createField(layout, R.id.client_middlename, R.id.client_middlename_line, order.shipAddr_middlename());
        createLinkField(layout, R.id.client_phone, R.id.client_phone_line, order.getPhone());
        createLinkField(layout, R.id.client_email, R.id.client_email_line, order.client_Email());
        createLinkField(layout, R.id.shipping_address, R.id.shipping_address_line, order.getAddress());

        // Комментарий, доставка, оплата, реферер.
        createField(layout, R.id.order_comment, R.id.order_comment_line, order.comment);
        createField(layout, R.id.delivery_date, R.id.delivery_date_line, OrderItem.formatDate(order.deliveryDate));
        createField(layout, R.id.delivery_time, R.id.delivery_time_line, order.getDeliveryString());
        createField(layout, R.id.payment_type, R.id.payment_type_line, order.paymentTitle);
        createField(layout, R.id.order_price, R.id.RelativeLayout08, Util.fmtPriceWithCurrency(order.totalPrice));

        createField(layout, R.id.referer, R.id.referer_line, order.referer);
        createField(layout, R.id.first_referer, R.id.first_referer_line, order.firstReferer);

        // The whole referer block is hidden when both values are empty; each field alone only
        // hides its own line.
        if (Util.isEmpty(order.referer) && Util.isEmpty(order.firstReferer)) {
            layout.findViewById(R.id.referer_values).setVisibility(View.GONE);
        }

        // Продукты.
        for (OrderItem.OrderProduct p : order.productList) {
            View prodLayout = inflateLayout(R.layout.detail_order_prod);
            createFieldBold(prodLayout, R.id.prod_name, p.title);
            createField(prodLayout, R.id.prod_price, R.id.prod_price, p.getPriceStr());
            createField(prodLayout, R.id.sku, R.id.sku, p.getSkuStr());
            // The product is stored as the row's tag, so a tap reaches onClick's default branch
            // and opens it in the catalogue.
            prodLayout.setTag(p);
            prodLayout.setOnClickListener(this);
            ((ViewGroup) layout.findViewById(R.id.order_lines)).addView(prodLayout);
        }

        // Скидки.
        for (OrderItem.DiscountItem discount : order.discountList) {
            View discountLayout = inflateLayout(R.layout.detail_order_prod);
            createField(discountLayout, R.id.prod_name, R.id.prod_name, discount.getDescriptionStr());
            createField(discountLayout, R.id.prod_price, R.id.prod_price, Util.fmtPriceWithCurrency(discount.amount));
            createField(discountLayout, R.id.sku, R.id.sku, "Скидка");
            ((ViewGroup) layout.findViewById(R.id.order_lines)).addView(discountLayout);
        }

        // Способ доставки.
        String deliveryType = order.deliveryTitle;
        // With no delivery title, the delivery line is hidden and no delivery row is added to the
        // order lines.
        if (deliveryType.isEmpty()) {
            layout.findViewById(R.id.delivery_type_line).setVisibility(View.GONE);
        } else {
            ((TextView) layout.findViewById(R.id.delivery_type)).setText(deliveryType);

            View deliveryLayout = inflateLayout(R.layout.detail_order_prod);
            TextView nameView = (TextView) deliveryLayout.findViewById(R.id.prod_name);
            nameView.setText(deliveryType);

            TextView skuView = (TextView) deliveryLayout.findViewById(R.id.sku);
            skuView.setText("Доставка");
            skuView.setVisibility(View.VISIBLE);

            TextView priceView = (TextView) deliveryLayout.findViewById(R.id.prod_price);
            priceView.setText(Util.fmtPriceWithCurrency(order.deliveryPrice));

            ((ViewGroup) layout.findViewById(R.id.order_lines)).addView(deliveryLayout);
        }

        // Прочее.
        LinearLayout mainValuesLayout = (LinearLayout) layout.findViewById(R.id.main_values);

        // Custom fields from the order, the client and the shipping address are listed in that
        // order in the main values block.
        ArrayList<ArrayList<OrderItem.FieldItem>> fieldLists = new ArrayList<>();
        fieldLists.add(order.fieldList);
        fieldLists.add(order.client_fieldList());
        fieldLists.add(order.shipAddr_fieldList());

        for (ArrayList<OrderItem.FieldItem> fieldList : fieldLists) {
            for (OrderItem.FieldItem fieldItem : fieldList) {
                View fieldLayout = inflateLayout(R.layout.detail_order_field);
                TextView fieldNameView = (TextView) fieldLayout.findViewById(R.id.field_name);
                fieldNameView.setText(fieldItem.name);

                String fieldValue = fieldItem.value;
                // Checkbox fields show "Да" only for the value "1"; any other value, empty
                // included, shows "Нет".
                if (fieldItem.type.equals("Чекбокс")) {
                    if (fieldValue.equals("1")) {
                        fieldValue = "Да";
                    } else {
                        fieldValue = "Нет";
                    }
                }

                TextView fieldValueView = (TextView) fieldLayout.findViewById(R.id.field_value);
                fieldValueView.setText(fieldValue);

                mainValuesLayout.addView(fieldLayout);
            }
        }

        return layout;
    }

    // ---------------------------------------------------------------------------------------------
    private void createField(@NonNull View layout, int id, int containerId, String value) {
        // Empty values hide the whole container containerId rather than just the text view.
        if (Util.isEmpty(value)) {
            layout.findViewById(containerId).setVisibility(View.GONE);
        } else {
            setText(layout, id, value);
        }
    }

    /**
     * Keeps the current typeface family and adds bold; unlike createField, it never hides an empty
     * value.
     */
    private void createFieldBold(@NonNull View layout, int id, String value) {
        TextView tv = (TextView) layout.findViewById(id);
        tv.setText(value);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
    }

    /**
     * Like createField, but the text is underlined and a tap calls onClick with this id, which
     * dials, mails or opens the map for the shown order.
     */
    private void createLinkField(@NonNull View layout, int id, int containerId, String value) {
        if (Util.isEmpty(value)) {
            layout.findViewById(containerId).setVisibility(View.GONE);
        } else {
            setText(layout, id, underline(value));
            layout.findViewById(id).setOnClickListener(this);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void createSpinner(@NonNull View layout, int id, String current, @NonNull String[] names,
                               @NonNull String[] alias) {
        // Labels come from names, and the first selection is the position of current in alias
        // found by Util.findInStringArray. Positions are shared, so onItemSelected maps a choice
        // back through the alias array.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) layout.findViewById(id);
        spinner.setAdapter(adapter);
        spinner.setSelection(Util.findInStringArray(alias, current, 0));
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * The spinner id picks which status changes, and pos indexes the alias array that matches the
     * label list.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (parent.getId()) {
            case R.id.orderStatusSpinner:
                changeOrderStatus(ORDER_STATUS_ALIAS_SET[pos]);
                break;
            case R.id.finStatusSpinner:
                changeFinancialStatus(FIN_STATUS_ALIAS_SET[pos]);
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) { }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful REQUEST_CODE_VARIANT result is used. Its data URI string is added as a
        // product variant to the order being edited, or else to the create form if that is open;
        // otherwise it is dropped.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_VARIANT:
                        if (detailEdit >= 0) {
                            getItem(detailEdit).basketFields.addProductVariant(intent.getData().toString());
                        } else {
                            if (curBasketFields.listLayout != null) {
                                curBasketFields.addProductVariant(intent.getData().toString());
                            }
                        }
                        break;
                }

                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) { }

    /**
     * Ignores its arguments and reads the list directly. Pull-to-refresh is enabled only when row
     * 0 is first with its top at the list's top, and it is left as it was while the list has no
     * child views.
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.refresh);
        ListView listView = (ListView) findViewById(R.id.orderList);

        if (listView.getChildAt(0) != null) {
            srl.setEnabled(listView.getFirstVisiblePosition() == 0 &&
                    listView.getChildAt(0).getTop() == 0);
        }
    }

    /**
     * Called when a detail, edit or create form opens, so a pull cannot reload the list behind it.
     */
    private void disableRefresh() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.refresh);
        srl.setEnabled(false);
    }

    /**
     * Turns refresh off, then lets onScroll turn it back on only if the list sits at its top.
     * onScroll ignores its arguments, so the nulls and zeros passed have no effect.
     */
    private void enableRefresh() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.refresh);
        srl.setEnabled(false);
        onScroll(null, 0, 0, 0);
    }

}
