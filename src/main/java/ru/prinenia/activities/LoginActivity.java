/*
 * Runs the login screen. On creation it registers for push messages, then does one of three
 * things: it opens the orders screen at once when exactly one saved account exists and the BACK
 * extra is absent, shows a list of saved accounts, or shows an empty login form. Picking a saved
 * account or sending the form stores that account as the current login and may clear caches. The
 * form also starts an asynchronous request to "/admin/session", whose outcome comes back through
 * onTaskSuccess or onTaskError. After a successful login, cookies are saved, basket fields and
 * order filters are loaded, and the orders screen opens.
 */
package ru.prinenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.prinenia.Files.Login;
import ru.prinenia.Files.Login.LoginData;
import ru.prinenia.Files.OrderFavorites;
import ru.prinenia.app.AppSingleton;
import ru.prinenia.Files.RateIt;
import ru.prinenia.R;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;
import ru.prinenia.gcm.GCMService;

public final class LoginActivity extends NaviActivity implements AsyncTaskManager.OnTaskCompleteListener {
    public static final int MODE_FORM = 0;
    public static final int MODE_LIST = 1;

    /**
     * Intent extra key; onCreate checks only whether it is present, so the value "1" put by invoke
     * is never read.
     */
    private static final String BACK = "BACK";

    protected static final String TAG = "login";
    /**
     * True when the screen was opened with the BACK extra; it stops the automatic jump to orders
     * and keeps caches when the same shop is picked again.
     */
    private boolean back;

    /**
     * Holds MODE_FORM or MODE_LIST; only setFormContent and setListContent write it, and onKeyDown
     * reads it.
     */
    private int currMode;

    /**
     * Drops the current login, then reopens this screen with BACK set, so the user sees the
     * account list or form instead of being forwarded.
     */
    protected static void unlogin(Activity context) {
        Login.unlogin();
        invoke(context);
    }

    protected static void invoke(Activity context) {
        context.startActivity(new Intent(context, LoginActivity.class).putExtra(BACK, "1"));
        context.finish();
    }

    /**
     * Starts the screen without BACK, so onCreate counts a launch and may forward straight to
     * orders.
     */
    protected static void invoke_from_reg(Activity context) {
        context.startActivity(new Intent(context, LoginActivity.class));
        context.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        onCreate(savedInstanceState, 0);

        GCMService.registerGCM(getApplicationContext());

        final Bundle extras = getIntent().getExtras();
        // Without BACK the start is treated as an app launch and counted for rating.
        if (extras != null && extras.containsKey(BACK))
            back = true;
        else RateIt.trackLaunchEvent();

        final ArrayList<LoginData> list = Login.getLoginList();
        // For example, one saved account and no BACK opens orders without showing any layout; two
        // accounts show the list; zero accounts show the form.
        if (list.size() == 1 && !back) {
            Login.initBasketFields();
            Login.getBasketFields();
            getOrderFilters();
            OrdersActivity.invoke(LoginActivity.this);
        } else {
            if (list.size() > 0) {
                setListContent();
            } else {
                setFormContent();
            }

            // Only in BACK mode is the navigation menu restored and the help button hidden.
            if (back) {
                resetMenu(TAG, savedInstanceState);
                gone(R.id.imgBtnHelp);
            }
        }
    }

    private void setFormContent() {
        setContentView(R.layout.login_form);
        currMode = MODE_FORM;

        setMeOnClick(R.id.login_btn);
        setMeOnClick(R.id.imgBtnHelp);
        setMeOnClick(R.id.create_shop_btn);
    }

    private void setListContent() {
        setContentView(R.layout.login_list);
        currMode = MODE_LIST;

        setMeOnClick(R.id.new_ac_btn);
        setMeOnClick(R.id.logout_all_btn);
        setMeOnClick(R.id.imgBtnHelp);

        LinearLayout container;
        for (final LoginData ld : Login.getLoginList()) {
            final View item;
            // The entry whose subdomen matches the current login gets the highlighted layout and
            // goes into curAc; every other entry goes into availAc.
            if (Login.getLoginData().subdomen.equals(ld.subdomen)) item = inflateLayout(R.layout.login_item_active);
            else item = inflateLayout(R.layout.login_item);

            setText(item, R.id.domen, ld.subdomen);
            setText(item, R.id.login, ld.login);
            item.setOnClickListener(this);
            // The LoginData tag is read back by the list_item case of onClick.
            item.setTag(ld);
            if (Login.getLoginData().subdomen.equals(ld.subdomen)) {
                container = (LinearLayout) findViewById(R.id.curAc);
                container.addView(item);
            } else {
                container = (LinearLayout) findViewById(R.id.availAc);
                container.addView(item);
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // From the form with saved accounts, back returns to the list and consumes the key. From
        // the list it opens orders and still passes the key on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currMode == MODE_FORM && Login.getLoginList().size() > 0) {
                setListContent();
                return true;
            } else if (currMode == MODE_LIST) {
                OrdersActivity.invoke(LoginActivity.this);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @SuppressWarnings("null")
    public void onTaskSuccess(final @NonNull Task curTask, final @NonNull String taskType) {
        // A push-unregister task, whether it succeeds or fails, wipes cookies and every saved
        // login.
        if (curTask.isGCM_UNREG()) {
            Login.killCookies();
            Login.unloginAll();
        } else {
            // Re-enables the button that onClick disabled before sending the request.
            findViewById(R.id.login_btn).setEnabled(true);

            if (taskType.equals(TAG)) {
                // A login counts as successful only when the answer text contains both
                // "/admin/home" and "Location:". Anything else clears the login just set and shows
                // an error toast.
                if (curTask.getTaskAnswer().contains("/admin/home") && curTask.getTaskAnswer().contains("Location:")) {
                    // Cookies from the shared store are saved with the login before the follow-up
                    // loads that need the session.
                    Login.setCookieList(Task.cookieStore.getCookies());
                    Login.initBasketFields();
                    Login.getBasketFields();
                    getOrderFilters();
                    OrdersActivity.invoke(LoginActivity.this);
                } else { // Неверные логин/пароль
                    Login.unlogin();
                    showToast("\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438.\n\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c");
                }
            }
        }
    }

    @Override
    public void onTaskError(final @NonNull Task curTask) {
        if (curTask.isGCM_UNREG()) {
            Login.killCookies();
            Login.unloginAll();
        } else {
            findViewById(R.id.login_btn).setEnabled(true);

            // Each error branch clears the login set before the request. SC_UNAUTHORIZED_401 and
            // SC_NOT_FOUND_404 get their own messages; every other status gets the connection
            // message.
            if (curTask.getTaskResult_httpStatus() == SC_UNAUTHORIZED_401) { // Неверные логин/пароль
                Login.unlogin();
                showToast("\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438.\n\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c");
            } else if (curTask.getTaskResult_httpStatus() == SC_NOT_FOUND_404) { // неверно указан магазин
                Login.unlogin();
                showToast("\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438.\n\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u0443\u043a\u0430\u0437\u0430\u043d \u043d\u0435 \u0432\u0435\u0440\u043d\u043e");
            } else { // ошибка соединения
                Login.unlogin();
                showToast("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f.\n\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c.\n\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437.");
            }
        }
    }

    private String getDomain() {
        // Domain and login are trimmed but the password is not, so spaces inside a password are
        // kept.
        return findTextViewById(R.id.subdomen).getText().toString().trim();
    }

    private String getLogin() {
        return findTextViewById(R.id.login).getText().toString().trim();
    }

    private String getPassword() {
        return findTextViewById(R.id.password).getText().toString();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.new_ac_btn: // поменяем отображение
                setFormContent();
                break;
            case R.id.logout_all_btn: // отрегистрируемся от GCM
                unregisterAllFromGCM();
                setFormContent();
                break;
            case R.id.list_item: // выбрали аккаунт из списка
                final LoginData ld = (LoginData) v.getTag();
                if (ld != null) {
                    // Read before setLoginData replaces the current login, so the old and new
                    // shops can be compared.
                    final String oldSubdomen = subdomen();
                    Login.setLoginData(ld);
                    // For example, opened from the menu and picking the same shop keeps all
                    // caches. A fresh launch, or a different shop, flushes the web cache, the
                    // favorites memory cache and the database.
                    if (!back || !oldSubdomen.equals(ld.subdomen)) { // Если вход не из меню или сменился магазин, чистим кэш
                        Task.flushWebCache();
                        OrderFavorites.flushMemoryCache();
                        AppSingleton.getDB().clearDB();
                    }
                    Login.initBasketFields();
                    Login.getBasketFields();
                    getOrderFilters();
                    OrdersActivity.invoke(LoginActivity.this);
                }
                break;
            case R.id.login_btn: // нажали на кнопку, дальше разберемся могли мы зайти или нет
                // The subdomen from createLoginData is written back into the field, so the user
                // sees the value that will be sent.
                final LoginData entered = createLoginData(getDomain(), getLogin(), getPassword());
                ((EditText) findViewById(R.id.subdomen)).setText(entered.subdomen);
                // Empty fields stop here. So does a shop without a dot: "myshop" is rejected while
                // "myshop.ru" passes.
                if (entered.subdomen.isEmpty() || entered.login.isEmpty() || entered.password.isEmpty()) {
                    showToast("\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u0432\u0441\u0435 \u043f\u043e\u043b\u044f.");
                    break;
                } else if (!entered.subdomen.contains(".")) {
                    showToast("\u0412 \u043f\u043e\u043b\u0435 \u041c\u0430\u0433\u0430\u0437\u0438\u043d \u0443\u043a\u0430\u0436\u0438\u0442\u0435 \u043f\u043e\u043b\u043d\u044b\u0439 URL \u0412\u0430\u0448\u0435\u0433\u043e \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430. \u041d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 yourStore.ru");
                    break;
                }
                // The button stays disabled until a task callback re-enables it, so the request
                // cannot be sent twice while one is running.
                v.setEnabled(false);
                Login.setLoginData(entered);
                Task.flushWebCache();
                OrderFavorites.flushMemoryCache();
                AppSingleton.getDB().clearDB();
                // The task type TAG is what onTaskSuccess compares taskType against to handle the
                // login answer.
                Task.run(this, makeUrl("/admin/session"), TAG, null, "", subdomen());
                break;
            case R.id.create_shop_btn: // переход к регистрации магазина
                // Each of the three fields has its soft keyboard hidden before the registration
                // screen opens.
                hideSoftInputFromWindow(R.id.subdomen);
                hideSoftInputFromWindow(R.id.login);
                hideSoftInputFromWindow(R.id.password);
                RegistrationActivity.invoke(LoginActivity.this);
                break;
            case R.id.imgBtnHelp:
                HelpActivity.invoke(LoginActivity.this, false);
                break;
            // нажали на пункты меню
            case R.id.accounts_btn:
            // Menu buttons are handed to the base class handlers.
            case R.id.menuItem:
                if (v.getId() == R.id.accounts_btn) onAccountsBtnClick();
                else onMenuItemClick(v);
                break;
            default:
                break;
        }
    }
}
