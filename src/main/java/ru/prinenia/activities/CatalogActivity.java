/*
 * Shows a shop's product catalog as a paged list of chapters and products, with product detail,
 * characteristics and image screens, product create and edit forms and an order form, all inside
 * one activity that swaps panels rather than opening new screens. The int currMode records which
 * panel is open: runHttpTask picks the task type from it, and answers come back through
 * onTaskSuccess, the onTaskProduct callbacks and onTaskError, which rebuild views and clear
 * loadInProcess. While loadInProcess is set, most user actions are ignored, so a second request
 * cannot start over a pending one. Two static maps remember each visited chapter's parent and
 * title, and back navigation walks them upward. The activity can also be started to pick a variant
 * and return it, or to show one product and finish when it is closed.
 */
package ru.prinenia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Basket.BasketFieldVariant;
import ru.prinenia.Basket.BasketFields;
import ru.prinenia.Files.Login;
import ru.prinenia.ListAdapters.CatalogAdapter;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.ListAdapters.Product;
import ru.prinenia.ProductEdit.ProductForm;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.Util;

/**
 * Страница каталога товаров
 */
public final class CatalogActivity extends NaviActivity implements Target, AsyncTaskManager.OnTaskCompleteListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Extra key whose mere presence, whatever its value, switches the activity into picker mode,
     * where tapping a variant returns it as the result instead of opening the actions dialog.
     */
    private static final String CHOOSE_VARIANT = "CHOOSE_VARIANT";
    /**
     * Values of currMode, compared only with ==, so the numbers matter only in being distinct;
     * runHttpTask maps modes 1, 2 and 7 to detail task types and every other mode to "catalog".
     */
    private static final int MODE_CREATE_PRODUCT_FORM = 5;
    private static final int MODE_DETAIL_PRODUCT = 1;
    private static final int MODE_EDIT_PRODUCT_FORM = 6;
    private static final int MODE_EDIT_PRODUCT_IMAGES = 7;
    private static final int MODE_ORDER_FORM = 4;
    private static final int MODE_PRODUCT_CHARACTERISTICS = 2;
    private static final int MODE_PRODUCT_LIST = 0;
    private static final int MODE_SEARCH_PRODUCT_LIST = 3;
    /**
     * Page size sent as per_page in every chapter and search URL built by genChapterUrl.
     */
    public static final int PER_PAGE = 25;
    /**
     * Extra carrying a product list item as JSON text; with it the activity opens straight on that
     * product's detail and finishes when the detail is closed.
     */
    private static final String PRODUCT_MODAL = "PRODUCT_MODAL";
    protected static final String TAG = "catalog";
    private CatalogAdapter catalogAdapter;
    /**
     * The request runHttpTask sends; each navigation step sets it before calling runHttpTask, and
     * the retry click on the info layout resends it unchanged.
     */
    private String url = "";
    /**
     * Chapter currently shown: "0" is the top level; search never changes it, so leaving search
     * returns to the chapter that was open before.
     */
    private String chId = "0";
    /**
     * Real id of the root collection, taken from the first "collections" item of a top-level
     * answer with its "collections_" prefix stripped; stays "0" until such an answer arrives.
     */
    private String chRoot = "0";
    /**
     * Last page loaded; each answer's "current_page" overwrites it, and the old value is kept when
     * that key is missing.
     */
    private int curPage = 1;
    /**
     * Set by showLoadingWindow or doMoreCatalog and cleared by setLoadingFlag or buildForm; while
     * set, the back key is swallowed and most clicks do nothing.
     */
    private boolean loadInProcess;
    private LinearLayout infoLL;
    /**
     * Static, so it is shared by every instance of the activity for the life of the process. Maps
     * a chapter id to the chapter it was opened from; a chapter without an entry counts as top
     * level, where back has nowhere to go and the menu button is shown.
     */
    private static Hashtable<String, String> chParentHash = new Hashtable<>();
    /**
     * Chapter id to title for genTitle; "0" is always mapped to the root title in onCreate, which
     * genTitle falls back to for unknown ids.
     */
    private static Hashtable<String, String> chNameHash = new Hashtable<>();
    private int currMode = MODE_PRODUCT_LIST;
    /**
     * List item of the open product; its id builds the detail, characteristics, images and image
     * upload URLs. curDetailProductFull below is the full product parsed from the last detail
     * answer, used by the edit form and its update URL.
     */
    private CatalogAdapter.ProductItem curDetailProduct;
    private Product curDetailProductFull;
    /**
     * Non-empty only in search mode or for a product opened from search results;
     * closeDetailProduct uses it to decide whether to go back to the search list or the chapter
     * list.
     */
    private String searchWord = "";
    private boolean chooseVariant;
    private boolean productIsModal;
    /**
     * Replaced by a fresh instance each time a product detail or order form is opened; back and
     * Save consult its isChanged in order mode.
     */
    private BasketFields curBasketFields;
    /**
     * Form behind both the create and edit modes; back and Save ask it for isChanged and
     * checkForm.
     */
    private ProductForm curProductForm;

    public static void startForResult(Activity context) {
        // Opens the catalog in picker mode; the chosen variant comes back under
        // REQUEST_CODE_VARIANT as the data URI of the result, holding the variant's JSON text.
        context.startActivityForResult(new Intent(context, CatalogActivity.class).putExtra(CHOOSE_VARIANT, "1"), REQUEST_CODE_VARIANT);
    }

    /**
     * Replaces the calling activity: the catalog starts and the caller finishes.
     */
    protected static void invoke(MyActivity a) {
        a.startActivity(new Intent(a, CatalogActivity.class));
        a.finish();
    }

    /**
     * Opens the catalog on top of the caller, directly on the detail of an order's product, which
     * is passed as JSON in the PRODUCT_MODAL extra.
     */
    protected static void invoke(MyActivity a, OrderItem.OrderProduct item) {
        a.startActivity(new Intent(a, CatalogActivity.class).putExtra(PRODUCT_MODAL, new CatalogAdapter.ProductItem(item).toJSON().toString()));
    }

    private ListView getCatalogList() {
        return (ListView) findViewById(R.id.catalogList);
    }

    // -------------------------------------------------- LIFE CIRCLE --------------------------------------------------

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.catalog);
        Login.getBasketFields();
        getOrderFilters();
        // The root title is set on every creation, so genTitle always has a fallback for ids it
        // does not know.
        chNameHash.put("0", "Товары");
        infoLL = (LinearLayout) findViewById(R.id.info_layout);
        ListView catalogListView = (ListView) findViewById(R.id.catalogList);
        // Scroll events switch pull-to-refresh on and off, see onScroll.
        catalogListView.setOnScrollListener(this);
        setMeOnClick(R.id.imgBtnExit);
        setMeOnClick(R.id.headerBackBtn);
        setMeOnClick(R.id.searchRunBtn);
        setMeOnClick(R.id.imgBtnSave);
        setMeOnClick(R.id.imgBtnAdd);
        setMeOnClick(R.id.imgBtnEdit);
        Bundle extras = getIntent().getExtras();
        // In picker mode the header shows back instead of the menu, because back at the top level
        // then finishes the activity.
        if (extras != null && extras.containsKey(CHOOSE_VARIANT)) {
            chooseVariant = true;
            gone(R.id.imgBtnExit);
            visible(R.id.headerBackBtn);
        }
        // A modal product opens its detail and returns before the chapter load and menu setup; if
        // the JSON fails to parse, the flag is reset and the normal catalog start below runs
        // instead.
        if (extras != null && extras.containsKey(PRODUCT_MODAL)) {
            try {
                productIsModal = true;
                showDetailProduct(new CatalogAdapter.ProductItem(new JSONObject(extras.getString(PRODUCT_MODAL))));
                return;
            } catch (Throwable x) {
                x.printStackTrace();
                productIsModal = false;
            }
        }
        // Normal start: page 1 of chapter "0", which in list mode also asks for the collection
        // tree.
        setCoolTitle(genTitle());
        showLoadingWindow();
        url = genChapterUrl(chId, 1);
        runHttpTask();
        // The side menu is only set up for the ordinary catalog, not for the picker or the
        // single-product view.
        if (!chooseVariant && !productIsModal) {
            resetMenu(TAG, savedInstanceState);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        registerAllInGCM();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back unwinds panels in the same order as the header back button in onClick: nothing
        // while loading; detail to list; characteristics and images to detail; forms closed, after
        // a confirmation if they were changed; search to the chapter list; a chapter to its
        // parent. Only at a top-level chapter list does default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadInProcess) {
                return true;
            } else if (currMode == MODE_DETAIL_PRODUCT) {
                closeDetailProduct();
                return true;
            } else if (currMode == MODE_PRODUCT_CHARACTERISTICS) {
                showDetailProduct();
                return true;
            } else if (currMode == MODE_EDIT_PRODUCT_IMAGES) {
                showDetailProduct();
                return true;
            } else if (currMode == MODE_ORDER_FORM) {
                if (curBasketFields.isChanged()) {
                    confirmCloseOrderForm();
                } else {
                    closeOrderForm();
                }
                return true;
            } else if (currMode == MODE_CREATE_PRODUCT_FORM) {
                if (curProductForm.isChanged()) {
                    confirmCloseCreateProductForm();
                } else {
                    closeCreateProductForm();
                }
                return true;
            } else if (currMode == MODE_EDIT_PRODUCT_FORM) {
                if (curProductForm.isChanged()) {
                    confirmCloseEditProductForm();
                } else {
                    closeEditProductForm();
                }
                return true;
            } else if (currMode == MODE_SEARCH_PRODUCT_LIST) {
                // Leaving search reloads page 1 of the chapter that was open before the search,
                // since chId was left untouched.
                currMode = MODE_PRODUCT_LIST;
                searchWord = "";
                setCoolTitle(genTitle());
                showLoadingWindow();
                if (!chooseVariant && !chParentHash.containsKey(chId)) {
                    visible(R.id.imgBtnExit);
                    gone(R.id.headerBackBtn);
                }
                url = genChapterUrl(chId, 1);
                runHttpTask();
                return true;
            } else if (chParentHash.containsKey(chId)) {
                // The parent id comes from the static map; the child's own entry stays, so
                // reopening it later finds its parent again.
                chId = chParentHash.get(chId);
                setCoolTitle(genTitle());
                showLoadingWindow();
                // Once the new chapter has no parent entry it is top level, so the menu button
                // replaces the back button.
                if (!chooseVariant && !chParentHash.containsKey(chId)) {
                    visible(R.id.imgBtnExit);
                    gone(R.id.headerBackBtn);
                }
                url = genChapterUrl(chId, 1);
                runHttpTask();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ------------------------------------------------- TASK LISTENER -------------------------------------------------

    private void setLoadingFlag(@NonNull String taskType) {
        // Only these task types clear the loading flag here. GCM registration tasks never touch
        // it. Product detail loads reach here only on failure; on success buildForm clears it.
        if (taskType.equals("catalog") ||
                taskType.equals("product") ||
                taskType.equals("detail_product_char") ||
                taskType.equals("detail_product_imgs") ||
                taskType.equals("catalog_more") ||
                taskType.equals("create_order") ||
                taskType.equals("create_product") ||
                taskType.equals("update_product") ||
                taskType.equals("update_variant") ||
                taskType.equals("prod_img_del") ||
                taskType.equals("prod_img_edit") ||
                taskType.equals("prod_img_add")) {
            loadInProcess = false;
        }
    }

    @Override
    public final void onTaskSuccess(@NonNull Task task, @NonNull String taskType) {
        // Task passes create and update answers on whatever their status, so a refused one
        // (such as a 422) is handled as the error it is.
        if (task.getTaskResult_httpStatus() >= 400) {
            // Refused answers go to the error path and never reach setLoadingFlag or the success
            // handling below.
            onTaskError(task);
            return;
        }
        // Must clear the flag first: the cached-page chaining further down calls doMoreCatalog,
        // which does nothing while loadInProcess is set.
        setLoadingFlag(taskType);
        Login.getBasketFields();
        switch (taskType) {
            case "catalog":
            case "catalog_more":
                boolean newAdapter = false;
                List<CatalogAdapter.CatalogItem> catalogList = new ArrayList<>();
                // A missing "total_pages" gives 0, so no "more" row is added and no further page
                // is fetched.
                JSONObject json = JSON.new_JSONObject(task.getTaskAnswer());
                int totalPages = JSON.getInt(json, "total_pages", 0);
                curPage = JSON.getInt(json, "current_page", curPage);
                JSONArray chJsonArray = null;
                try {
                    chJsonArray = JSON.getJSONArray(json, "collections");
                    // At the top level the answer wraps the tree in one root collection whose
                    // children are the top-level chapters; its id is kept in chRoot and only the
                    // children are listed.
                    if (chId.equals("0")) {
                        chRoot = chJsonArray.getJSONObject(0).getJSONObject("attributes").getString("id").replace("collections_", "");
                        chJsonArray = chJsonArray.getJSONObject(0).getJSONArray("children");
                    }
                } catch (Throwable x) {
                    x.printStackTrace();
                }
                // Chapters are placed before products in the list.
                catalogList.addAll(CatalogAdapter.ChapterItem.parseJSONArray(chJsonArray));
                catalogList.addAll(CatalogAdapter.ProductItem.parseJSONArray(json));
                // A following page is handed to the existing adapter through resetTo, and the
                // ListView keeps that adapter; a first page always builds a new adapter.
                if (taskType.equals("catalog_more")) {
                    catalogAdapter.resetTo(catalogList);
                } else {
                    newAdapter = true;
                    catalogAdapter = new CatalogAdapter(this, catalogList);
                }
                // The "more" row is added only while pages remain: current_page 2 of 3 adds it, 3
                // of 3 does not.
                if (curPage < totalPages) {
                    catalogAdapter.addMoreItem();
                }
                // newAdapter is false only for "catalog_more", so a following page just refreshes
                // the rows, while a first page attaches the adapter and restores the list, search
                // bar and search word.
                if (taskType.equals("catalog_more") && !newAdapter) {
                    catalogAdapter.notifyDataSetChanged();
                } else {
                    ListView catalogListView = getCatalogList();
                    catalogListView.setAdapter(catalogAdapter);
                    catalogListView.setOnItemClickListener(this);
                    visible(R.id.catalogList);
                    catalogListView.setVisibility(View.VISIBLE);
                    catalogListView.requestFocus();
                    gone(R.id.loading_layout);
                    infoLL.setVisibility(View.GONE);
                    visible(R.id.searchLayout);
                    setText(R.id.searchText, searchWord);
                }
                // If the next page is already in the web cache it is fetched at once; its own
                // answer checks again, so cached pages chain one after another until a page is not
                // cached or the last page is reached.
                if (curPage < totalPages && Task.webCacheContains(genChapterUrl(chId, curPage + 1))) {
                    doMoreCatalog();
                }
                // An empty result replaces the list with an info window that has no retry handler,
                // since its second argument is not "http error".
                if (catalogAdapter.isEmpty()) {
                    showInfoWindow("Ничего не найдено", "");
                }
                // The add button is shown only in the plain chapter list, not in search results.
                if (currMode == MODE_PRODUCT_LIST) {
                    visible(R.id.imgBtnAdd);
                }
                showRateDialogIfNeed();
                break;
            case "create_order":
                try {
                    // The order number is read from "number" of the answer; if that fails, no
                    // dialog appears and the order form stays open.
                    showDialogWithNoAction("Заказ создан", "Заказ " + new JSONObject(task.getTaskAnswer()).getString("number") + " успешно создан");
                    closeOrderForm();
                } catch (Throwable x) {
                    x.printStackTrace();
                }
                break;
            case "create_product":
                // After closeCreateProductForm the mode is a list mode again, so doSync flushes
                // the web cache and reloads the list from the server.
                showDialogWithNoAction("Товар создан", "Товар успешно создан!");
                closeCreateProductForm();
                doSync();
                break;
            case "update_product":
                // closeEditProductForm reopens the detail, and doSync then flushes the cache and
                // reruns the request for the current mode.
                showDialogWithNoAction("Товар сохранен", "Товар успешно сохранен!");
                closeEditProductForm();
                doSync();
                break;
            case "update_variant":
            case "prod_img_del":
            case "prod_img_edit":
            case "prod_img_add":
                // Variant and image changes flush the cache and rerun the request for the current
                // mode, so the open screen is reloaded from the server.
                doSync();
                if (taskType.equals("prod_img_add")) {
                    showDetailProductImages();
                    showDialogWithNoAction("Фото загружено", "Обработка изображения может занять несколько минут. После этого оно будет добавлено в товар.");
                }
                break;
            // GCM registration answers need no view work.
            case "gcm_reg":
            case "gcm_unreg":
                break;
        }
    }

    // ============================================= TASK PRODUCT LISTENER ============================================

    private void buildForm(@NonNull Task task) {
        try {
            // Cleared here because the detail success callbacks come straight to buildForm without
            // passing through setLoadingFlag.
            loadInProcess = false;
            // All three detail screens parse the same product JSON and differ only in the view
            // built from it; the characteristics view also gets the list item.
            curDetailProductFull = new Product(JSON.new_JSONObject(task.getTaskAnswer()));
            View v;
            switch (task.getTaskType()) {
                case "product":
                    v = curDetailProductFull.buildDetailProduct(this);
                    break;
                case "detail_product_char":
                    v = curDetailProductFull.buildDetailProductChars(this, curDetailProduct);
                    break;
                case "detail_product_imgs":
                    v = curDetailProductFull.buildDetailProductImages(this);
                    break;
                default:
                    // Any other task type counts as a failure and ends in the retry window below.
                    throw new Throwable();
            }
            // The built view fills the detail container scrolled to the top, while the list and
            // search bar are hidden.
            replaceContainer(R.id.det_prod_container, v);
            fullScrollUp(R.id.detailScroll);
            visible(R.id.detailProduct);
            infoLL.setVisibility(View.GONE);
            gone(R.id.loading_layout);
            gone(R.id.catalogList);
            gone(R.id.searchLayout);
        } catch (Throwable x) {
            x.printStackTrace();
            // The retry click resends url, which still holds the product URL, in the same mode.
            showInfoWindow("Ошибка соединения", "http error");
        }
    }

    @Override
    public final void onTaskProduct(@NonNull Task task) {
        buildForm(task);
    }

    @Override
    public final void onTaskProductChars(@NonNull Task task) {
        buildForm(task);
    }

    @Override
    public final void onTaskProductImages(@NonNull Task task) {
        buildForm(task);
    }

    @Override
    public final void onTaskError(@NonNull Task task) {
        String taskType = task.getTaskType();
        int httpStatus = task.getTaskResult_httpStatus();
        // Clears the flag for the same task types as on success, so the user can act again after a
        // failure.
        setLoadingFlag(taskType);
        // On 401, a GCM unregistration is ignored, a registration for another subdomain removes
        // that subdomain from the list, and everything else logs the user out.
        if (httpStatus == SC_UNAUTHORIZED_401) {
            if (task.isGCM_UNREG()) {
                noop();
            } else if (task.isGCM_REG() && !task.getTaskResult_subdomen().equals(subdomen())) {
                delSubdomenFromList(task.getTaskResult_subdomen());
            } else {
                LoginActivity.unlogin(this);
            }
        } else if (httpStatus == SC_NOT_FOUND_404) {
            if (task.isGCM_UNREG() || task.isGCM_REG()) {
                noop();
            } else {
                LoginActivity.unlogin(this);
            }
        } else if (httpStatus == SC_UNPROCESSABLE_ENTITY_422) {
            String errorMsg = getUnprocessEntityErrorStr(task.getTaskAnswer());
            gone(R.id.loading_layout);
            visible(R.id.detailProduct);
            switch (taskType) {
                case "create_order":
                    showDialogWithNoAction("Ошибка создания заказа", errorMsg);
                    break;
                case "create_product":
                    showDialogWithNoAction("Ошибка создания товара", errorMsg);
                    break;
                case "update_product":
                    showDialogWithNoAction("Ошибка редактирования товара", errorMsg);
                    break;
            }
        }

        // Runs after the status handling for every error: a failed following page shows nothing
        // and keeps the list; form submissions, variant updates and image deletes or edits only
        // show a toast; every other type, image uploads and GCM tasks included, replaces the
        // content with the retry window.
        switch (taskType) {
            case "catalog_more":
                break;
            case "create_order":
            case "create_product":
            case "update_product":
            case "update_variant":
            case "prod_img_del":
            case "prod_img_edit":
                showToast("Ошибка соединения");
                break;
            default:
                showInfoWindow("Ошибка соединения", "http error");
                break;
        }
    }

    // ------------------------------------------------- VIEW LISTENER -------------------------------------------------

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            // Ignored while loading or when the text is empty; a search lists page 1 of "-1" with
            // the encoded word, and chId is left as it was so back can return to it.
            case R.id.searchRunBtn:
                if (!loadInProcess) {
                    String searchText = getEnteredText(R.id.searchText);
                    if (!searchText.isEmpty()) {
                        hideSoftInputFromWindow(R.id.searchText);
                        currMode = MODE_SEARCH_PRODUCT_LIST;
                        searchWord = searchText;
                        setCoolTitle("Поиск: " + searchText);
                        gone(R.id.imgBtnExit);
                        visible(R.id.headerBackBtn);
                        url = genChapterUrl("-1", 1);
                        showLoadingWindow();
                        runHttpTask();
                    }
                }
                break;
            case R.id.detail_product_variant:
                if (currMode == MODE_DETAIL_PRODUCT && !loadInProcess) {
                    // The row's tag holds the variant; in picker mode it is returned as JSON text
                    // in the result's data URI and the activity finishes, otherwise the edit or
                    // order dialog opens.
                    Product.ProductVariant variant = Product.ProductVariant.cast(v.getTag());
                    if (chooseVariant) {
                        setResult(RESULT_OK, new Intent().setData(Uri.parse(variant.toStringJson())));
                        finish();
                    } else {
                        invokeActionsDialog(variant);
                    }
                }
                break;
            case R.id.imgBtnExit:
                menuToggle();
                break;
            // Mirrors the back key handling in onKeyDown, except at the top level, where back in
            // the picker's plain list closes the activity without setting a result.
            case R.id.headerBackBtn:
                if (loadInProcess) {
                    noop();
                } else if (currMode == MODE_DETAIL_PRODUCT) { // Детальное описание товара
                    closeDetailProduct();
                } else if (currMode == MODE_PRODUCT_CHARACTERISTICS) { // Вложенный фрагмент детального описания товара (характеристики)
                    showDetailProduct();
                } else if (currMode == MODE_EDIT_PRODUCT_IMAGES) { // Вложенный фрагмент детального описания товара (изображения)
                    showDetailProduct();
                } else if (currMode == MODE_ORDER_FORM) { // Фрагмент формы создания заказа товара
                    if (curBasketFields.isChanged()) {
                        confirmCloseOrderForm();
                    } else {
                        closeOrderForm();
                    }
                } else if (currMode == MODE_CREATE_PRODUCT_FORM) { // Фрагмент создания товара
                    if (curProductForm.isChanged()) {
                        confirmCloseCreateProductForm();
                    } else {
                        closeCreateProductForm();
                    }
                } else if (currMode == MODE_EDIT_PRODUCT_FORM) { // Фрагмент редактирования товара
                    if (curProductForm.isChanged()) {
                        confirmCloseEditProductForm();
                    } else {
                        closeEditProductForm();
                    }
                } else if (currMode == MODE_SEARCH_PRODUCT_LIST) {
                    currMode = MODE_PRODUCT_LIST;
                    searchWord = "";
                    setCoolTitle(genTitle());
                    showLoadingWindow();
                    if (!chooseVariant && !chParentHash.containsKey(chId)) {
                        visible(R.id.imgBtnExit);
                        gone(R.id.headerBackBtn);
                    }
                    url = genChapterUrl(chId, 1);
                    runHttpTask();
                } else if (chParentHash.containsKey(chId)) { // Просмотр категорий
                    chId = chParentHash.get(chId);
                    setCoolTitle(genTitle());
                    showLoadingWindow();
                    if (!chooseVariant && !chParentHash.containsKey(chId)) {
                        visible(R.id.imgBtnExit);
                        gone(R.id.headerBackBtn);
                    }
                    url = genChapterUrl(chId, 1);
                    runHttpTask();
                } else {
                    if (chooseVariant && currMode == MODE_PRODUCT_LIST) {
                        finish();
                    }
                }
                break;
            // The mode picks the request, and each branch validates its form and sets the loading
            // window before sending. A new order goes to the orders URL, a new product to the
            // products URL, and an edited product to its own product URL.
            case R.id.imgBtnSave:
                if (currMode == MODE_ORDER_FORM && !loadInProcess) { // Отправка заказа
                    if (checkForm(curBasketFields)) {
                        showLoadingWindow();
                        Task.run(this, makeUrl("/admin/orders.json"), "create_order", null, curBasketFields.genJSONText(true), subdomen());
                    }
                }
                if (currMode == MODE_CREATE_PRODUCT_FORM && !loadInProcess) { // Создание товара
                    if (curProductForm.checkForm(this)) {
                        showLoadingWindow();
                        Task.run(this, makeUrl("/admin/products.json"), "create_product", null, curProductForm.genJSONText(), subdomen());
                    }
                }
                if (currMode == MODE_EDIT_PRODUCT_FORM && !loadInProcess) { // Редактирование товара
                    if (curProductForm.checkForm(this)) {
                        showLoadingWindow();
                        Task.run(this, genDetailProductUrl(curDetailProductFull.id), "update_product", null, curProductForm.genJSONText(), subdomen());
                    }
                }
                break;
            case R.id.imgBtnEdit:
                // showEditProductForm checks loadInProcess itself; it needs curDetailProductFull
                // from a finished detail load.
                showEditProductForm();
                break;
            // A product created at the top level would get no chapter, so a confirmation comes
            // first; its Yes button is handled by PhotoAction with ACTION_CREATE. Inside a chapter
            // the form opens at once.
            case R.id.imgBtnAdd: // Создание товара
                if (!loadInProcess) {
                    if (!chParentHash.containsKey(chId)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Создать товар")
                                .setMessage("Вы не выбрали категорию. Товары без категории могут не отображаться на сайте.")
                                .setPositiveButton("Да", new PhotoAction(this, ACTION_CREATE))
                                .setNegativeButton("Нет", Util.empty())
                                .show();
                    } else {
                        showCreateProductForm();
                    }
                }
                break;
            case R.id.info_layout:
                // The info layout only has this listener after an "http error" window; the click
                // resends url in the current mode.
                showLoadingWindow();
                runHttpTask();
                break;
            case R.id.accounts_btn:
                onAccountsBtnClick();
                break;
            case R.id.menuItem:
                // With a changed form open, a menu item goes through procMenuItem, and when it
                // returns true the form's confirm dialog is shown; that dialog's Yes then checks
                // menuConfirm to carry on with the menu item instead of just closing the form.
                if (currMode == MODE_ORDER_FORM && curBasketFields.isChanged()) {
                    if (procMenuItem(v)) {
                        confirmCloseOrderForm();
                    }
                } else if (currMode == MODE_CREATE_PRODUCT_FORM && curProductForm.isChanged()) {
                    if (procMenuItem(v)) {
                        confirmCloseCreateProductForm();
                    }
                } else if (currMode == MODE_EDIT_PRODUCT_FORM && curProductForm.isChanged()) {
                    if (procMenuItem(v)) {
                        confirmCloseEditProductForm();
                    }
                } else {
                    onMenuItemClick(v);
                }
                break;
        }
    }

    // -------------------------------------------------- VARIANTS -----------------------------------------------------

    private void invokeActionsDialog(@NonNull Product.ProductVariant variant) {
        // The title is the product's; Edit is handled by PhotoAction with ACTION_VARIANT and
        // Create order by ACTION_ORDER, which also gets the variant's smartTitle.
        new AlertDialog.Builder(this).setTitle(variant.product.title).setView(layoutActionsDialog(variant)).setPositiveButton("Редактировать", new PhotoAction(this, ACTION_VARIANT, variant, null)).setNegativeButton("Создать заказ", new PhotoAction(this, ACTION_ORDER, variant, variant.smartTitle())).show();
    }

    private View layoutActionsDialog(@NonNull Product.ProductVariant variant) {
        // Summary view with the variant's title, price with currency and quantity in the variant's
        // unit.
        View layout = inflateLayout(R.layout.variant_dialog);
        setText(layout, R.id.var_title, variant.getTitle());
        setText(layout, R.id.var_price, variant.getPriceWithCurrency());
        setText(layout, R.id.var_quantity, variant.getQuantityStr(variant.unit));
        return layout;
    }

    // -------------------------------------------------- HTTP TASK ----------------------------------------------------

    private void runHttpTask() {
        // The three detail screens share the same product URL; only the task type differs, and
        // buildForm uses it to choose which view to build. Lists, searches and form modes all fall
        // back to "catalog".
        String taskType;
        if (currMode == MODE_DETAIL_PRODUCT) {
            taskType = "product";
        } else if (currMode == MODE_PRODUCT_CHARACTERISTICS) {
            taskType = "detail_product_char";
        } else if (currMode == MODE_EDIT_PRODUCT_IMAGES) {
            taskType = "detail_product_imgs";
        } else {
            taskType = "catalog";
        }
        // Hidden on every request; a successful catalog load shows it again, but only in plain
        // list mode.
        gone(R.id.imgBtnAdd);
        Task.run(this, url, taskType, null, "", subdomen());
    }

    // ------------------------------------------- FIRST AND MIDDLE STEP UI --------------------------------------------

    private String genChapterUrl(String chId, int page) {
        // A null argument means the current chapter. In search mode every page is a page of the
        // search over all products ("-1"), whichever chapter was open.
        if (chId == null) {
            // A null argument means the current chapter; in search mode every page, the first one
            // included, is a page of the search over all products, "-1".
            chId = this.chId;
        }
        if (currMode == MODE_SEARCH_PRODUCT_LIST) chId = "-1";
        // For chapter "12", page 1 in list mode this gives
        // ".../admin/site_collections/12/products?options[items_count]=true&options[all]=0&per_page=25&include_collections";
        // page 3 ends "&per_page=25&page=3" instead. Only the first page of a plain list asks for
        // collections, so subchapters come only with that page.
        String url = makeUrl("/admin/site_collections/") + chId + "/products?options[items_count]=true&options[all]=0&per_page=" + Integer.toString(PER_PAGE);
        if (page > 1) {
            url += "&page=" + Integer.toString(page);
        } else if (currMode == MODE_PRODUCT_LIST) {
            url += "&include_collections";
        }
        if (currMode == MODE_SEARCH_PRODUCT_LIST) {
            // The search word is UTF-8 encoded before it is appended to the URL.
            url += "&search=" + Util.encodeUtf8(searchWord);
        }
        return url;
    }

    private String genDetailProductUrl(String id) {
        // JSON URL of one product, used by the three detail screens and as the target of a product
        // update.
        return makeUrl("/admin/products/" + Util.nonull(id) + ".json");
    }

    private void showLoadingWindow() {
        // Sets the flag and hides the detail, info and list panels; the search bar is left as it
        // is, and the views are restored when the answer arrives.
        loadInProcess = true;
        gone(R.id.detailProduct);
        infoLL.setVisibility(View.GONE);
        gone(R.id.catalogList);
        visible(R.id.loading_layout);
    }

    private void showInfoWindow(String info_text, String info_btn) {
        gone(R.id.detailProduct);
        gone(R.id.loading_layout);
        gone(R.id.searchLayout);
        ListView lv = getCatalogList();
        // The info window only fills in when both views exist; only the "http error" variant makes
        // the whole info layout clickable for a retry, and other calls remove any earlier
        // listener.
        if (lv != null && infoLL != null) {
            lv.setVisibility(View.GONE);
            infoLL.setVisibility(View.VISIBLE);
            setText(R.id.info_text, info_text);
            if (info_btn.equals("http error")) { // Вешаем обработчик щелчка — но он только на http ошибку
                infoLL.setOnClickListener(this);
            } else {
                infoLL.setOnClickListener(null);
            }
        }
    }

    private void showCategory(@NonNull CatalogAdapter.ChapterItem chapter) {
        // The parent and title are recorded before chId changes, so back and genTitle work in the
        // new chapter; page 1 with collections then lists its subchapters.
        if (!loadInProcess) {
            chParentHash.put(chapter.getId(), chId);
            chNameHash.put(chapter.getId(), chapter.getTitle());
            chId = chapter.getId();
            setCoolTitle(genTitle());
            url = genChapterUrl(chId, 1);
            showLoadingWindow();
            runHttpTask();
        }
    }

    protected final void showDetailProduct() {
        // Reopens the last product from the network or cache; used to return from characteristics,
        // images, the edit form and the order form.
        showDetailProduct(curDetailProduct);
    }

    private void showDetailProduct(@NonNull CatalogAdapter.ProductItem productItem) {
        // Each opening gets new basket fields and switches the header to back and edit; the mode
        // is set before runHttpTask so the request runs as "product".
        if (!loadInProcess) {
            curBasketFields = new BasketFields();
            gone(R.id.imgBtnExit);
            visible(R.id.headerBackBtn);
            gone(R.id.imgBtnAdd);
            visible(R.id.imgBtnEdit);
            curDetailProduct = productItem;
            currMode = MODE_DETAIL_PRODUCT;
            url = genDetailProductUrl(productItem.id);
            setCoolTitle(productItem.title);
            showLoadingWindow();
            runHttpTask();
        }
    }

    private void closeDetailProduct() {
        // Acts only in detail mode. A modal product finishes the activity; otherwise the list
        // already held in the adapter is shown again without any request, and url is only reset so
        // a later retry or refresh targets the list or the search.
        if (currMode == MODE_DETAIL_PRODUCT) {
            if (productIsModal) {
                finish();
            } else {
                if (searchWord.isEmpty()) {
                    currMode = MODE_PRODUCT_LIST;
                    url = genChapterUrl(chId, 1);
                    visible(R.id.imgBtnAdd);
                } else {
                    currMode = MODE_SEARCH_PRODUCT_LIST;
                    url = genChapterUrl("-1", 1);
                }
                gone(R.id.detailProduct);
                infoLL.setVisibility(View.GONE);
                gone(R.id.loading_layout);
                visible(R.id.catalogList);
                visible(R.id.searchLayout);
                // Refreshes the existing rows rather than rebuilding them from a new answer.
                catalogAdapter.notifyDataSetChanged();
                setCoolTitle(genTitle());
                if (!chooseVariant && !chParentHash.containsKey(chId)) {
                    visible(R.id.imgBtnExit);
                    gone(R.id.headerBackBtn);
                }
                gone(R.id.imgBtnEdit);
            }
        }
    }

    protected final void showDetailProductCharacteristics() {
        // Same product URL as the detail; the mode makes runHttpTask send "detail_product_char",
        // which buildForm turns into the characteristics view.
        if (!loadInProcess) {
            gone(R.id.imgBtnEdit);
            currMode = MODE_PRODUCT_CHARACTERISTICS;
            url = genDetailProductUrl(curDetailProduct.id);
            setCoolTitle("Параметры");
            showLoadingWindow();
            runHttpTask();
        }
    }

    protected final void showDetailProductImages() {
        // Same product URL again; "detail_product_imgs" makes buildForm build the image management
        // view, the screen where camera and gallery results are uploaded.
        if (!loadInProcess) {
            gone(R.id.imgBtnEdit);
            currMode = MODE_EDIT_PRODUCT_IMAGES;
            url = genDetailProductUrl(curDetailProduct.id);
            setCoolTitle("Управление");
            showLoadingWindow();
            runHttpTask();
        }
    }

    private String getCurrentChapterId() {
        // At the top level a new product gets the real root id from chRoot instead of "0".
        return "0".equals(chId) ? chRoot : chId;
    }

    protected final void showCreateProductForm() {
        // The create form is built locally without a request and shown in the detail container
        // with the Save button.
        if (!loadInProcess) {
            currMode = MODE_CREATE_PRODUCT_FORM;
            setCoolTitle("Новый товар");
            curProductForm = new ProductForm(getCurrentChapterId());
            replaceContainer(R.id.det_prod_container, curProductForm.buildForm(this));
            fullScrollUp(R.id.detailScroll);
            gone(R.id.imgBtnExit);
            visible(R.id.headerBackBtn);
            visible(R.id.detailProduct);
            infoLL.setVisibility(View.GONE);
            gone(R.id.loading_layout);
            gone(R.id.catalogList);
            gone(R.id.searchLayout);
            gone(R.id.imgBtnAdd);
            visible(R.id.imgBtnSave);
        }
    }

    private void closeCreateProductForm() {
        if (currMode == MODE_CREATE_PRODUCT_FORM) {
            // The mode is set to detail before closeDetailProduct, whose own mode check would
            // otherwise do nothing, so the list is shown again without reloading.
            gone(R.id.imgBtnSave);
            visible(R.id.imgBtnAdd);
            if (!chParentHash.containsKey(chId)) {
                visible(R.id.imgBtnExit);
                gone(R.id.headerBackBtn);
            }
            currMode = MODE_DETAIL_PRODUCT;
            closeDetailProduct();
        }
    }

    private void confirmCloseCreateProductForm() {
        // The dialog can't be dismissed by touching outside it. Yes either goes on with a pending
        // menu item or closes the form; No only clears the pending menu flag.
        new AlertDialog.Builder(this)
                .setTitle("Отмена формы")
                .setMessage("Вы действительно хотите отменить создание товара? Все данные этого товара будут потеряны!")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        if (CatalogActivity.this.menuConfirm) {
                            CatalogActivity.this.processMenuItem();
                        } else {
                            CatalogActivity.this.closeCreateProductForm();
                        }
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        CatalogActivity.this.menuConfirm = false;
                    }
                })
                .setOnKeyListener(this)
                .setCancelable(false)
                .show();
    }

    private void showEditProductForm() {
        // Starts from the full product of the last detail load, not from the list item, and swaps
        // the edit button for Save.
        if (!loadInProcess) {
            currMode = MODE_EDIT_PRODUCT_FORM;
            setCoolTitle(curDetailProductFull.title);
            curProductForm = new ProductForm(curDetailProductFull);
            replaceContainer(R.id.det_prod_container, curProductForm.buildForm(this));
            fullScrollUp(R.id.detailScroll);
            visible(R.id.detailProduct);
            infoLL.setVisibility(View.GONE);
            gone(R.id.loading_layout);
            gone(R.id.catalogList);
            gone(R.id.searchLayout);
            gone(R.id.imgBtnEdit);
            visible(R.id.imgBtnSave);
        }
    }

    /**
     * Закрытие формы редактирования товара.
     */
    private void closeEditProductForm() {
        // Leaving the edit form reloads the product detail; showDetailProduct then hides the add
        // button again.
        if (currMode == MODE_EDIT_PRODUCT_FORM) {
            gone(R.id.imgBtnSave);
            visible(R.id.imgBtnAdd);
            showDetailProduct();
        }
    }

    /**
     * Yes/No handling for the edit form's confirmation: Yes goes on with a pending menu item or
     * closes the form, No clears the pending menu flag.
     */
    protected final void confirmCloseYes() {
        if (menuConfirm) {
            processMenuItem();
        } else {
            closeEditProductForm();
        }
    }

    protected final void confirmCloseNo() {
        menuConfirm = false;
    }

    private void confirmCloseEditProductForm() {
        // Its buttons are handled by PhotoAction with ACTION_CONFIRM_CANCEL and
        // ACTION_CANCEL_CANCEL rather than by inline listeners.
        new AlertDialog.Builder(this)
                .setTitle("Отмена формы")
                .setMessage("Вы действительно хотите отменить редактирование товара? Все внесенные изменения будут потеряны!")
                .setPositiveButton("Да", new PhotoAction(this, ACTION_CONFIRM_CANCEL))
                .setNegativeButton("Нет", new PhotoAction(this, ACTION_CANCEL_CANCEL))
                .setOnKeyListener(this)
                .setCancelable(false)
                .show();
    }

    protected final void createNewOrderForm(@NonNull Product.ProductVariant productVariant, @NonNull String productTitle) {
        // The order starts with the chosen variant at quantity "1" under the product's title; more
        // variants can be added through the picker, see onActivityResult.
        if (!loadInProcess) {
            curBasketFields = new BasketFields();
            curBasketFields.addProductVariant(new BasketFieldVariant(productVariant, productTitle, "1"));
            currMode = MODE_ORDER_FORM;
            setCoolTitle("Новый заказ");
            replaceContainer(R.id.det_prod_container, curBasketFields.getOrderLL(this));
            fullScrollUp(R.id.detailScroll);
            visible(R.id.detailProduct);
            infoLL.setVisibility(View.GONE);
            gone(R.id.loading_layout);
            gone(R.id.catalogList);
            gone(R.id.searchLayout);
            gone(R.id.imgBtnEdit);
            visible(R.id.imgBtnSave);
        }
    }

    private void closeOrderForm() {
        // Leaving the order form, after it was sent or cancelled, reloads the product detail.
        if (currMode == MODE_ORDER_FORM) {
            gone(R.id.imgBtnSave);
            showDetailProduct();
        }
    }

    private void confirmCloseOrderForm() {
        new AlertDialog.Builder(this)
                .setTitle("Отмена формы")
                .setMessage("Вы действительно хотите отменить создание заказа? Все данные этого заказа будут потеряны!")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (CatalogActivity.this.menuConfirm) {
                            CatalogActivity.this.processMenuItem();
                        } else {
                            CatalogActivity.this.closeOrderForm();
                        }
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        CatalogActivity.this.menuConfirm = false;
                    }
                })
                .setOnKeyListener(this)
                .setCancelable(false)
                .show();
    }

    // ------------------------------------------------- LIST VIEW LISTENERS -------------------------------------------

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // A row is either a chapter or a product, and each getter returns null for the other kind,
        // so only one of the two branches opens; the header buttons switch to back in either case.
        if (!loadInProcess) {
            CatalogAdapter.ChapterItem chapter = catalogAdapter.getChapterItemSafe(position);
            if (chapter != null) {
                showCategory(chapter);
            }
            CatalogAdapter.ProductItem product = catalogAdapter.getProductItemSafe(position);
            if (product != null) {
                showDetailProduct(product);
            }
            gone(R.id.imgBtnExit);
            visible(R.id.headerBackBtn);
        }
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        // Pull-to-refresh flushes the web cache and reloads the current screen unless a request is
        // pending.
        if (!loadInProcess) {
            doSync();
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh is enabled only while the list is scrolled to the very top
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.refresh);
        ListView listView = (ListView) findViewById(R.id.catalogList);
        // Enabled only when row 0 is first visible and its top is exactly at 0; scrolling down by
        // even one pixel disables it. An empty list leaves the setting unchanged.
        if (listView.getChildAt(0) != null) {
            boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
            boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
            srl.setEnabled(firstItemVisible && topOfFirstItemVisible);
        }
    }

    // -------------------------------------------------- HELPERS ------------------------------------------------------

    private String genTitle() {
        // Search shows "Поиск: " with the word; a known chapter shows its title; an unknown id
        // falls back to the root title.
        return (currMode == MODE_SEARCH_PRODUCT_LIST) ? "Поиск: " + searchWord : chNameHash.containsKey(chId) ? chNameHash.get(chId) : chNameHash.get("0");
    }

    private void doSync() {
        // Flushing first makes the following request come from the server instead of the web
        // cache.
        Task.flushWebCache();
        showLoadingWindow();
        runHttpTask();
    }

    // -------------------------------------------------- MORE IN ACTION ------------------------------------------------

    public final void doMoreCatalog() {
        // Ignored while another request is pending; the flag is set before loadMore so a second
        // scroll or a cached chain can't send the same page twice.
        if (!loadInProcess) {
            loadInProcess = true;
            catalogAdapter.loadMore();
            // The next page is curPage + 1 of the current chapter, or of the search in search
            // mode, where genChapterUrl uses "-1" and appends the current search word.
            Task.run(this, genChapterUrl(chId, curPage + 1), "catalog_more", null, "", subdomen());
        }
    }

    // -------------------------------------------------- IMAGES ------------------------------------------------------

    protected final void deletePhoto(String productId, String imageId) {
        showLoadingWindow();
        // Request to the image's own URL with an empty body; success reloads the images screen
        // through doSync.
        Task.run(this, genEditImageUrl(productId, imageId), "prod_img_del", null, "", subdomen());
    }

    protected final void editPhoto(String productId, String imageId) {
        showLoadingWindow();
        // Body is {"image":{"default_image":true}} sent to the image's URL.
        Task.run(this, genEditImageUrl(productId, imageId), "prod_img_edit", null, JSON.put(new JSONObject(), "image", JSON.put(new JSONObject(), "default_image", true)).toString(), subdomen());
    }

    private String genEditImageUrl(String productId, String imageId) {
        // URL of one image of one product, shared by delete and edit.
        return makeUrl("/admin/products/" + Util.nonull(productId) + "/images/" + Util.nonull(imageId) + ".json");
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results count. A picked variant is added to the open order as JSON text;
        // a camera or gallery result is uploaded only while the images screen is open.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_VARIANT && currMode == MODE_ORDER_FORM) {
                curBasketFields.addProductVariant(data.getData().toString());
            } else if (currMode == MODE_EDIT_PRODUCT_IMAGES && (requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_GALLERY)) {
                File file = null;
                // A camera result without data means the photo went to lastPhoto; otherwise the
                // gallery URI is resolved to a file path.
                if ((data == null || data.getData() == null) && requestCode == REQUEST_CODE_CAMERA) {
                    file = lastPhoto;
                }
                Uri imageUri = null;
                if (data != null) {
                    imageUri = data.getData();
                }
                if (file == null && imageUri != null) {
                    file = new File(getRealImagePathFromURI(imageUri));
                }
                if (file == null) {
                    showToast("null file");
                } else {
                    // The whole file is read into memory; if it can't be opened the byte array
                    // stays empty.
                    showLoadingWindow();
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                    } catch (Throwable x) {
                        x.printStackTrace();
                    }
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (inputStream != null) {
                        try {
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                output.write(buffer, 0, bytesRead);
                            }
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    byte[] bytes = output.toByteArray();

                    // The name is taken before the camera file is deleted below.
                    String fileName = file.getName();

                    // A photo taken by the camera is a temporary file
                    if (requestCode == REQUEST_CODE_CAMERA) {
                        file.delete();
                    }

                    Bitmap bitmap;
                    // maxWidth caps the width and maxHeight caps the height, both at 800 pixels. A picture
                    // within 800x800 is uploaded unchanged under its own file name. Larger ones
                    // are scaled by the smaller of the two ratios, which keeps the aspect ratio.
                    // For example, 1600x1200 gives ratios 0.5 and 0.667, so rate 0.5 and 800x600.
                    int maxWidth = 800;
                    int maxHeight = 800;
                    // If the bytes don't decode as an image, they are uploaded unchanged under the
                    // original name.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (width > maxWidth || height > maxHeight) {
                            float rateWidth = (float) maxWidth / width;
                            float rateHeight = (float) maxHeight / height;
                            float rate = Math.min(rateWidth, rateHeight);
                            int newWidth = Math.round(width * rate);
                            int newHeight = Math.round(height * rate);
                            // The scaled bitmap is re-encoded as PNG, which ignores the quality
                            // value, and gets a new timestamped name ending in .png to match its
                            // content.
                            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            bytes = stream.toByteArray();
                            fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                        }
                    }

                    // Генерируем Base64
                    String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
                    JSONObject jsonImage = new JSONObject();
                    JSON.put(jsonImage, "title", fileName);
                    JSON.put(jsonImage, "filename", fileName);
                    JSON.put(jsonImage, "attachment", encodedString);

                    // Body is {"image":{"title","filename","attachment"}} with the Base64 data,
                    // sent to the images URL of the open product; success reloads via doSync.
                    Task.run(this, makeUrl("/admin/products/" + Util.nonull(curDetailProduct.id) + "/images.json"), "prod_img_add", null, JSON.put(new JSONObject(), "image", jsonImage).toString(), subdomen());
                }
            }
        }
    }

    private String getRealImagePathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {"_data"};
            // Reads the "_data" column of the first row as the file path; the cursor is closed in
            // finally on every path.
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            Util.close(cursor);
        }
    }

    // -------------------------------------------------- VARIANTS -----------------------------------------------------

    /**
     * Запуск диалога редактирования варианта.
     *
     * @param variant вариант товара.
     */
    protected final void variantEditDialog(Product.ProductVariant variant) {
        variant.invokeEditDialog(this);
    }

    /**
     * Сохранение обновленного варианта.
     *
     * @param tag данные для сохранения.
     */
    protected final void updateVariant(Object tag) {
        try {
            // The tag is expected to be an array whose first element is the variant; the whole
            // array is passed to update, and any failure is only printed.
            Product.ProductVariant variant = Product.ProductVariant.cast(((Object[]) tag)[0]);
            variant.update(this, tag);
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    /**
     * Непосредственно сохранение варианта.
     *
     * @param variant    вариант товара.
     * @param jsonParams обновленные данные.
     */
    public final void updateVariant(@NonNull Product.ProductVariant variant, String jsonParams) {
        // Sends the variant's new data to its URL under its product; success flushes the cache and
        // reloads the current screen.
        Task.run(this, makeUrl("/admin/products/" + variant.getProductId() + "/variants/" + variant.getId() + ".json"), "update_variant", null, jsonParams, subdomen());
    }

    // ----------------------------------------------------- FULL PRODUCT FORM -----------------------------------------

    protected final void openProductPage(@NonNull Product product) {
        // Opens the product's public page by its permalink.
        openURL(makeUrl("/product/" + product.permalink));
    }
}
