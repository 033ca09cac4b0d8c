/*
 * Drives a shop sign-up flow in steps: a form for email, password and domain, a carousel of themes
 * fetched from a remote list, a create request, a fixed wait, and then a login into the new shop.
 * Background tasks report back through onTaskSuccess and onTaskError, keyed by the task type
 * ("themes", "register", "login"), and each answer either advances the screen or shows the error
 * view. The settled carousel position is kept in selected for the create request. The create
 * answer is kept in response, which step5 reads once the wait ends.
 */
package ru.prinenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Files.Login;
import ru.prinenia.Files.OrderFavorites;
import ru.prinenia.app.AppSingleton;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.adapters.CoverFlowAdapter;

/**
 * The activity is itself the Runnable that Delay posts to the UI thread, which is how step5 runs
 * after the wait.
 */
public final class RegistrationActivity extends NaviActivity implements Target, Runnable, AsyncTaskManager.OnTaskCompleteListener, AdapterView.OnItemClickListener, FeatureCoverFlow.OnScrollPositionListener {

    /**
     * Holds every theme parsed from the list answer, including those whose image has not arrived
     * yet.
     */
    private final List<Theme> themeList = new ArrayList<>();
    /**
     * Rebuilt in step2 from valid themes only; carousel positions and selected index into this
     * list.
     */
    private final List<Theme> loadedList = new ArrayList<>();
    /**
     * Set by step4 and read by step5 after the wait.
     */
    private Response response;
    /**
     * Stays -1 while no carousel position has settled, and step3 does nothing then.
     */
    private int selected = -1;

    protected static void invoke(Activity c) {
        c.startActivity(new Intent(c, RegistrationActivity.class));
        c.finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        onCreate(bundle, R.layout.registration);
        setMeOnClick(R.id.reg);
        setMeOnClick(R.id.reg1);
        visible(R.id.step1);
        // The theme list is requested at once, so images can download while the user fills in the
        // form.
        Task.run(this, "https://www.prinenia.ru/collection/iphone-themes", "themes", null, "", "");
    }

    @Override
    public final void onTaskSuccess(@NonNull Task task, @NonNull String taskType) {
        // Exceptions from parsing are printed and swallowed, so a malformed answer leaves the
        // current screen unchanged.
        try {
            switch (taskType) {
                case "themes":
                    processThemes(task);
                    break;
                case "register":
                    processRegister(task);
                    break;
                case "login":
                    processLogin(task);
                    break;
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    @Override
    public final void onTaskError(@NonNull Task task) {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (task.getTaskType()) {
            case "register":
                step_error();
                break;
            case "login":
                step_error();
                break;
        }
    }

    private void processThemes(@NonNull Task task) throws Throwable {
        // The raw answer is a bare array, so it is wrapped to parse it: "[{...}]" becomes
        // {"result":[{...}]}.
        JSONArray data = JSON.new_JSONObject("{\"result\":" + task.getTaskAnswer() + "}").getJSONArray("result");
        for (int i = 0; i < data.length(); ++i) {
            Theme theme = Theme.create(data.getJSONObject(i));
            // Entries missing a field come back null from Theme.create and are skipped.
            if (theme != null)
                themeList.add(theme);
        }
    }

    private void processRegister(@NonNull Task task) throws Throwable {
        Response response = Response.create(task.getTaskAnswer());
        // Response.create returns null when any expected key is missing, which also leads to the
        // error step.
        if (response != null && response.isValid())
            step4(response);
        else
            step_error();
    }

    private void processLogin(@NonNull Task task) {
        // Success is recognised only by the admin home path in the answer. Any other answer shows
        // the error step.
        if (task.getTaskAnswer().contains("/admin/home")) {
            // Cookies from the session request are stored before the basket and order-filter loads
            // that follow.
            Login.setCookieList(Task.cookieStore.getCookies());
            Login.initBasketFields();
            Login.getBasketFields();
            getOrderFilters();
            closeAllActivities(this);
            OrdersActivity.welcome(this);
        } else {
            step_error();
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg:
                step2();
                break;
            case R.id.reg1:
                step3();
                break;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back always returns to the login screen instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LoginActivity.invoke_from_reg(this);
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    //********************************************************************************************************** step 1-2

    private void step2() {
        hideSoftInputFromWindow(R.id.email);
        hideSoftInputFromWindow(R.id.password);
        hideSoftInputFromWindow(R.id.domain);
        // When the check fails, the error labels show and the form stays on step 1.
        if (checkParams()) {
            loadedList.clear();
            // Filtering happens at click time, and each Theme loads its bitmap on its own thread.
            // A theme whose image has not arrived yet is left out.
            for (Theme theme : themeList)
                if (theme.isValid())
                    loadedList.add(theme);
            // With no valid theme nothing changes, so a later click can succeed once more images
            // have loaded.
            if (!loadedList.isEmpty()) {
                gone(R.id.step1);
                gone(R.id.logo);
                visible(R.id.step2);
                FeatureCoverFlow carousel = (FeatureCoverFlow) findViewById(R.id.coverflow);
                carousel.setAdapter(new CoverFlowAdapter(this, loadedList));
                carousel.setOnItemClickListener(this);
                carousel.setOnScrollPositionListener(this);
            }
        }
    }

    private String insales(String domain) {
        // A bare name gets the hosted suffix: "shop" becomes "shop.myinsales.ru", while "shop.com"
        // is returned unchanged.
        return domain.contains(".") ? domain : domain + ".myinsales.ru";
    }

    //********************************************************************************************************** step 3-4

    private void step3() {
        // Ignores the click while the carousel is scrolling or before any position has settled.
        if (selected >= 0) {
            gone(R.id.step1);
            gone(R.id.step2);
            visible(R.id.loading_layout);
            visible(R.id.progressBar2);
            findViewById(R.id.loading_layout).setBackgroundColor(Color.TRANSPARENT);
            // Sends the chosen theme id and the form fields. The answer is routed to
            // processRegister through the "register" type.
            Task.run(this, "https://www.prinenia.ru/accounts/create_shop_with_activation.json", "register", createParams(themeId(), getEmail(), getPassword(), getDomain()), "", "");
            TextView tv = findTextViewById(R.id.title);
            tv.setText("Создание магазина...");
            tv.setTextColor(Color.WHITE);
        }
    }

    private void step4(Response response) {
        this.response = response;
        gone(R.id.step1);
        gone(R.id.step2);
        visible(R.id.loading_layout);
        visible(R.id.progressBar2);
        findViewById(R.id.loading_layout).setBackgroundColor(Color.TRANSPARENT);
        TextView tv = findTextViewById(R.id.title);
        tv.setText("Магазин будет создан в течение 15 секунд...");
        tv.setTextColor(Color.WHITE);
        // The wait is fixed at 15 000 ms from the create answer. After it, step5 tries to log in
        // to the new shop.
        new Delay(this, 15 * 1000);
    }

    // Waits for the timeout in a background thread, then runs the activity on the UI thread
    private static final class Delay implements Runnable {

        /**
         * The reference is weak so that the sleeping thread does not keep a closed activity alive.
         */
        private final WeakReference<RegistrationActivity> ref;
        private final long timeout;

        private Delay(@NonNull RegistrationActivity context, long timeout) {
            this.ref = new WeakReference<>(context);
            this.timeout = timeout;
            // The thread starts inside the constructor, so creating a Delay is enough to schedule
            // the callback.
            new Thread(this).start();
        }

        @Override
        public final void run() {
            try {
                Thread.sleep(timeout);
                RegistrationActivity activity = ref.get();
                // Passes the activity itself as the Runnable, so its run() calls step5 on the UI
                // thread.
                activity.runOnUiThread(activity);
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    //****************************************************************************************************************** step 5

    @Override
    public final void run() {
        step5();
    }

    private void step5() {
        gone(R.id.step1);
        gone(R.id.step2);
        visible(R.id.loading_layout);
        visible(R.id.progressBar2);
        findViewById(R.id.loading_layout).setBackgroundColor(Color.TRANSPARENT);
        // The subdomain from the create answer goes through insales, so a bare name gets the
        // hosted suffix.
        Login.setLoginData(createLoginData(insales(response.subdomain), getEmail(), getPassword()));
        // Cached pages, favourites and clients from an earlier account are dropped before logging in
        // to the new shop.
        Task.flushWebCache();
        OrderFavorites.flushMemoryCache();
        AppSingleton.getDB().clearDB();
        // The answer is routed to processLogin through the "login" type.
        Task.run(this, makeUrl("/admin/session"), "login", null, "", subdomen());
    }

    private void step_error() {
        gone(R.id.step1);
        gone(R.id.step2);
        visible(R.id.loading_layout);
        gone(R.id.progressBar2);
        TextView tv = findTextViewById(R.id.title);
        tv.setText("Ошибка при создании аккаунта");
        tv.setTextColor(Color.WHITE);
    }

    @Override
    public final void onScrolling() {
        // Any scroll clears the choice, so a Create click during motion is ignored.
        selected = -1;
    }

    @Override
    public final void onScrolledToPosition(int pos) {
        // Records the settled position; it indexes loadedList, which backs the carousel adapter.
        selected = pos;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    }

    private void hideErrorMessages() {
        invisible(R.id.err1);
        invisible(R.id.err2);
    }

    private boolean checkParams() {
        boolean result = true;
        // Earlier error labels are hidden first, so only the current failures show.
        invisible(R.id.err1);
        invisible(R.id.err2);
        if (!Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()) {
            visible(R.id.err1);
            result = false;
        }
        // The password is not trimmed, so spaces count toward the six-character minimum.
        if (getPassword().length() < 6) {
            visible(R.id.err2);
            result = false;
        }
        if (!result) {
            // Failed checks hide their labels again after three seconds.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        //noinspection BusyWait
                        Thread.sleep(3 * 1000);
                    } catch (Throwable x) {
                        return;
                    } finally {
                        // The finally block posts the hide even when the sleep is interrupted,
                        // because it runs despite the return in the catch.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                hideErrorMessages();
                            }
                        });
                    }
                }
            }).start();
        }
        return result;
    }

    //********************************************************************************************************** request data

    private int themeId() {
        // Called only after step3 has checked that selected >= 0.
        return loadedList.get(selected).getId();
    }

    private String getEmail() {
        // Email and domain are trimmed, but the password is sent exactly as typed.
        return findTextViewById(R.id.email).getText().toString().trim();
    }

    private String getPassword() {
        return findTextViewById(R.id.password).getText().toString();
    }

    private String getDomain() {
        return findTextViewById(R.id.domain).getText().toString().trim();
    }

    private List<NameValuePair> createParams(int id, String email, String password, String domain) {
        List<NameValuePair> ret = new ArrayList<>();
        // The plan and both location values are fixed and sent with every sign-up.
        ret.add(new BasicNameValuePair("account[plan_handle]", "standard"));
        ret.add(new BasicNameValuePair("account[remote_theme_id]", Integer.toString(id)));
        ret.add(new BasicNameValuePair("user[email]", email));
        ret.add(new BasicNameValuePair("user[password]", password));
        ret.add(new BasicNameValuePair("account[domain_name]", domain));
        ret.add(new BasicNameValuePair("current_location", "Android"));
        ret.add(new BasicNameValuePair("first_current_location", "Android"));
        return ret;
    }

    private static final class Theme implements CoverFlowAdapter.CarouselItem, Runnable {

        private final String title;
        private final int remote_theme_id;
        private final String image;
        /**
         * A one-element array serves both as the lock and as the slot shared by the loader thread
         * and the readers of getBitmap.
         */
        private final Bitmap[] bmp;

        private static Theme create(JSONObject src) {
            Theme theme;
            try {
                theme = new Theme(src);
            } catch (Throwable x) {
                x.printStackTrace();
                theme = null;
            }
            return theme;
        }

        private Theme(JSONObject src) throws Throwable {
            this.title = src.getString("title");
            this.remote_theme_id = src.getInt("remote_theme_id");
            this.image = src.getString("image");
            this.bmp = new Bitmap[1];
            // The download starts during construction, so every parsed theme fetches its image at
            // once.
            new Thread(this).start();
        }

        private int getId() {
            return remote_theme_id;
        }

        @Override
        public final String getTitle() {
            return title;
        }

        @Override
        public final Bitmap getBitmap() {
            synchronized (bmp) {
                return bmp[0];
            }
        }

        @Override
        public final Drawable getDrawable() {
            return null;
        }

        @Override
        public final void run() {
            try {
                // The download blocks this worker thread. On failure, bmp[0] stays null and
                // isValid rejects the theme.
                Bitmap bmp = ImageLoader.getInstance().loadImageSync(image);
                synchronized (this.bmp) {
                    this.bmp[0] = bmp;
                }
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }

        private boolean isValid() {
            boolean valid = false;
            try {
                // The title and image must be non-empty, the id must be positive, and the bitmap
                // must have arrived.
                if (!Util.isEmpty(title) && remote_theme_id > 0 && !Util.isEmpty(image) && null != getBitmap()) {
                    Bitmap bmp = getBitmap();
                    // Images of 10 pixels or less on either side count as invalid, so a 10x200
                    // bitmap is rejected.
                    if (bmp.getWidth() > 10 && bmp.getHeight() > 10)
                        valid = true;
                }
            } catch (Throwable x) {
                x.printStackTrace();
            }
            return valid;
        }
    }

    private static final class Response {

        private final String status;
        private final String redirect_to;
        private final String salt;
        private final String host;
        private final int account_id;
        private final String subdomain;

        private static Response create(String str) {
            return create(JSON.new_JSONObject(str));
        }

        private static Response create(JSONObject src) {
            Response response;
            try {
                response = new Response(src);
            } catch (Throwable x) {
                x.printStackTrace();
                response = null;
            }
            return response;
        }

        private Response(JSONObject src) throws Throwable {
            // Any missing key throws here, and create then returns null.
            this.status = src.getString("status");
            this.redirect_to = src.getString("redirect_to");
            this.salt = src.getString("salt");
            this.host = src.getString("host");
            this.account_id = src.getInt("account_id");
            this.subdomain = src.getString("subdomain");
        }

        private boolean isValid() {
            // Every string must be non-empty, account_id must be positive, and status must equal
            // exactly "ok".
            return !Util.isEmpty(status) && !Util.isEmpty(redirect_to) && !Util.isEmpty(salt) && !Util.isEmpty(host) && !Util.isEmpty(subdomain) && account_id > 0 && "ok".equals(status);
        }
    }
}
