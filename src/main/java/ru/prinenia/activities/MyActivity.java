/*
 * Provides the shared base for the app's screens, bundling lifecycle wiring, view shortcuts,
 * system intents, account data access, push registration and the rate-the-app prompt. Subclasses
 * call the two-argument onCreate, which registers a receiver that finishes the screen when
 * closeAllActivities broadcasts, hides the action bar, sets the layout and hooks up
 * swipe-to-refresh if the layout has one. onDestroy is final and unregisters that receiver, so
 * creation must always go through that overload. Account helpers read Login state, and network
 * work is started with Task.run passing this screen along. The task callbacks left open to
 * subclasses default to doing nothing.
 */
package ru.prinenia.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Basket.BasketFields;
import ru.prinenia.Files.Login;
import ru.prinenia.Files.RateIt;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.components.StatisticCell;
import ru.prinenia.data.OrderViews;

public abstract class MyActivity extends AppCompatActivity implements Target, View.OnClickListener, AsyncTaskManager.OnTaskCompleteListener, DialogInterface.OnKeyListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Action and MIME type are used together both when sending and when filtering, so only
     * receivers registered by this class match the kill broadcast.
     */
    private static final String ACTION_KILL_DATATYPE = "content://ACTION_KILL_DATATYPE";
    private static final String ACTION_KILL_COMMAND = "ACTION_KILL_COMMAND";

    /**
     * Static and shared by every screen: it holds the camera target file between openCamera and
     * the moment the result comes back.
     */
    protected static File lastPhoto;

    /**
     * Every live screen built on this class receives the broadcast and calls finish(), which lets
     * one call close the whole stack, for example on logout.
     */
    protected static void closeAllActivities(Context caller) {
        caller.sendBroadcast(new Intent(ACTION_KILL_COMMAND).setType(ACTION_KILL_DATATYPE));
    }

    private BroadcastReceiver mKillReceiver;

    /**
     * Subclasses call this overload instead of the framework onCreate. Passing 0 skips
     * setContentView, so the subclass can set its own view and no refresh listener is attached.
     */
    protected final void onCreate(Bundle savedInstanceState, int viewResourceId) {
        super.onCreate(savedInstanceState);

        mKillReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registered here and unregistered in the final onDestroy. If a subclass never calls this
        // overload, mKillReceiver stays null when onDestroy runs.
        registerReceiver(mKillReceiver, IntentFilter.create(ACTION_KILL_COMMAND, ACTION_KILL_DATATYPE));

        getSupportActionBar().hide();

        if (viewResourceId != 0) {
            setContentView(viewResourceId);
            // The refresh view is optional, and the listener is attached only when R.id.refresh
            // exists. That means onRefresh fires only on layouts that have one.
            SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.refresh);
            if (srl != null)
                srl.setOnRefreshListener(this);
        }
    }

    @Override
    protected final void onDestroy() {
        unregisterReceiver(mKillReceiver);
        super.onDestroy();
    }

    // Выход по нажатию Back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen, but false is returned, so the key event is not reported as
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return false;
    }

    protected final void showDialogWithNoAction(String title, String body) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("ОК", Util.empty())
                .setCancelable(false)
                .show();
    }

    protected final void showWelcomeDialog(String title, String body) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("Поехали!", Util.empty())
                .setCancelable(false)
                .show();
    }

    /**
     * Turns a server validation body into one message for the user. If the text cannot be parsed
     * as a JSON object, including null, the fixed fallback "Ошибка" is returned instead.
     */
    protected final String getUnprocessEntityErrorStr(String error) {
        try {
            return getUnprocessEntityErrorStr(new JSONObject(error));
        } catch (Throwable x) {
            //ignore
        }
        return "Ошибка";
    }

    /**
     * Expects every key to map to an array of strings. It joins the distinct messages with
     * newlines in iterator order, so {"a":["blank"],"b":["blank","bad"]} gives "blank\nbad". If a
     * value is not an array, the loop stops and whatever was collected so far is returned. An
     * empty object yields "".
     */
    private String getUnprocessEntityErrorStr(JSONObject errors) {
        String res = "";
        Properties seenErrors = new Properties();

        try {
            Iterator itr = errors.keys();
            while (itr.hasNext()) {
                JSONArray errorsJA = errors.getJSONArray((String) itr.next());
                for (int i = 0; i < errorsJA.length(); i++) {
                    String curErr = errorsJA.getString(i);
                    // seenErrors acts as a set, so a message repeated under several keys is shown
                    // once.
                    if (seenErrors.getProperty(curErr, "").isEmpty()) {
                        if (!res.isEmpty()) res += "\n";
                        res += curErr;
                        seenErrors.put(curErr, curErr);
                    }
                }
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
        return res;
    }

    protected final void onAccountsBtnClick() {
        LoginActivity.invoke(this);
    }

    protected final void noop() {
        //do nothing
    }

    protected final SpannableString underline(String str) {
        SpannableString mySpannableString = new SpannableString(str);
        // The span covers the whole string, from 0 to its length.
        mySpannableString.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        return mySpannableString;
    }

    protected final void setUnderline(int id) {
        TextView myTextView = findTextViewById(id);
        myTextView.setPaintFlags(myTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    protected final void setCustomFont(int id) {
        TextView textView = (TextView) findViewById(id);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "Code Pro LC.otf"));
    }

    protected final TextView findTextViewById(int id) {
        return (TextView) findViewById(id);
    }

    protected final void setText(View parentView, int childResId, CharSequence text) {
        ((TextView) parentView.findViewById(childResId)).setText(text);
    }

    protected final void setTextVisible(int resource, CharSequence text) {
        visible(resource);
        findTextViewById(resource).setText(text);
    }

    protected final void setText(int resource, CharSequence text) {
        findTextViewById(resource).setText(text);
    }

    protected final void setCoolTitle(String title) {
        setCoolTitle(title, false);
    }

    /**
     * Mirror views exist only in some layouts. findViewById returns null where they are missing,
     * and the resulting exception is swallowed.
     */
    private void goneIfPresent(int resource) {
        try {
            findViewById(resource).setVisibility(View.GONE);
        } catch (Throwable e) {
            //ignore
        }
    }

    private void invisibleIfPresent(int resource) {
        try {
            findViewById(resource).setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Unlike the mirror lookup, the main view must exist or this throws. Hiding one of the listed
     * header buttons also removes its _mirror counterpart.
     */
    protected final void gone(int resource) {
        findViewById(resource).setVisibility(View.GONE);

        switch (resource) {
            case R.id.imgBtnExit:
                goneIfPresent(R.id.imgBtnExit_mirror);
                break;
            case R.id.headerBackBtn:
                goneIfPresent(R.id.headerBackBtn_mirror);
                break;
            case R.id.imgBtnSave:
                goneIfPresent(R.id.imgBtnSave_mirror);
                break;
            case R.id.imgBtnEdit:
                goneIfPresent(R.id.imgBtnEdit_mirror);
                break;
            case R.id.imgBtnSearch:
                goneIfPresent(R.id.imgBtnSearch_mirror);
                break;
            case R.id.imgBtnAdd:
                goneIfPresent(R.id.imgBtnAdd_mirror);
                break;
        }
    }

    /**
     * Showing a header button makes its mirror INVISIBLE rather than GONE, so the mirror keeps
     * taking up space while staying hidden.
     */
    protected final void visible(int resource) {
        findViewById(resource).setVisibility(View.VISIBLE);

        switch (resource) {
            case R.id.imgBtnExit:
                invisibleIfPresent(R.id.imgBtnExit_mirror);
                break;
            case R.id.headerBackBtn:
                invisibleIfPresent(R.id.headerBackBtn_mirror);
                break;
            case R.id.imgBtnSave:
                invisibleIfPresent(R.id.imgBtnSave_mirror);
                break;
            case R.id.imgBtnEdit:
                invisibleIfPresent(R.id.imgBtnEdit_mirror);
                break;
            case R.id.imgBtnSearch:
                invisibleIfPresent(R.id.imgBtnSearch_mirror);
                break;
            case R.id.imgBtnAdd:
                invisibleIfPresent(R.id.imgBtnAdd_mirror);
                break;
        }
    }

    protected final void invisible(int resource) {
        findViewById(resource).setVisibility(View.INVISIBLE);
    }

    /**
     * If the layout has no titleText view, the activity's own title is set instead. isButton
     * switches the title between the tab_bg background and no background.
     */
    protected final void setCoolTitle(String title, boolean isButton) {
        TextView myTitleText = findTextViewById(R.id.titleText);
        if (myTitleText != null) {
            myTitleText.setVisibility(View.VISIBLE);
            myTitleText.setText(title);
            if (isButton) {
                myTitleText.setBackgroundDrawable(getResourceDrawable(R.drawable.tab_bg));
            } else {
                myTitleText.setBackgroundDrawable(null);
            }
        } else {
            setTitle(title);
        }
    }

    protected final void openURL(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected final void callNumber(String number) {
        // Everything except digits and '+' is removed before dialling, so "+1 (234) 56-7" becomes
        // "+1234567". ACTION_DIAL only opens the dialer and does not place the call.
        Uri uri = Uri.parse("tel:" + number.replaceAll("[^\\d\\+]", ""));
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(intent);
    }

    protected final void sendEmail(String email) {
        Uri uri = Uri.parse("mailto:" + email);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        // The chooser lets the user pick which mail app handles the mailto address.
        startActivity(Intent.createChooser(sendIntent, "Написать письмо"));
    }

    /**
     * A null or empty address does nothing. Otherwise the address is URL-encoded into a geo query
     * with 0,0 coordinates, so the map app searches for the text. A failure to encode or to start
     * the activity is only logged.
     */
    protected final void openMap(String to) {
        try {
            if (to != null && !to.isEmpty()) {
                Intent intentMap = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:0,0?q=" + URLEncoder.encode(to, "UTF-8")));
                startActivity(intentMap);
            }
        } catch (Throwable x) {
            x.printStackTrace();
        }
    }

    protected final void openPickImageDialog() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back in onActivityResult under REQUEST_CODE_GALLERY.
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected final void openCamera() {
        // create Intent to take a picture and return control to the calling application
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // This can be null if the pictures directory cannot be created, and then the capture
        // intent carries a null output extra.
        Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name

        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    // Create a file Uri for saving an image or video
    private Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Files go in a MyCameraApp folder under the public Pictures directory. Names carry a
     * per-second timestamp, for example IMG_20240101_120000.jpg, so two captures in the same
     * second get the same name. An unknown type returns null and leaves lastPhoto untouched.
     */
    private File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        // The path is stored because the capture intent is given the file location up front and
        // the result handler has to find it again.
        lastPhoto = mediaFile;
        return mediaFile;
    }

    /**
     * Any failure to open the store page, such as no app handling market: links, is caught and
     * shown as a toast. The return value tells the rate dialog whether rating really started.
     */
    public final boolean gotoMarket() {
        boolean success = true;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (Throwable anfe) {
            showToast("Couldn't launch the market");
            success = false;
        }
        return success;
    }

    /**
     * These read from Login.getLoginData(), so they assume an account is currently selected.
     */
    protected final String shopTitle() {
        return Login.getLoginData().getBillingInfo().title;
    }

    protected final String subdomen() {
        return Login.getLoginData().subdomen;
    }

    public final String makeUrl(String endOfUrl) {
        return "https://" + subdomen() + endOfUrl;
    }

    protected final boolean hasSystemFeature(String featureName) {
        return getPackageManager().hasSystemFeature(featureName);
    }

    protected final OrderViews getOrderFilters() {
        return Login.getLoginData().getOrderViews();
    }

    protected final void setMeOnClick(int id) {
        findViewById(id).setOnClickListener(this);
    }

    /**
     * A counter of -1 turns the prompt off for good. "Rate now" sets it only if the store actually
     * opened, "remind later" resets it to 0, and the counter is saved after whichever choice is
     * made. The dialog cannot be cancelled, and onKey swallows the search key while it is shown.
     */
    private void showRateItDialog() {
        final String[] items = new String[]{"Оценить сейчас!", "Напомнить позже", "Больше не спрашивать"};

        new AlertDialog.Builder(this)
                .setTitle("Оцените программу")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                if (gotoMarket())
                                    RateIt.counter = -1;
                                break;
                            case 1:
                                RateIt.counter = 0;
                                break;
                            case 2:
                                RateIt.counter = -1;
                                break;
                        }

                        RateIt.saveToFile();
                    }
                })
                .setOnKeyListener(this)
                .setCancelable(false)
                .show();
    }

    // Register all shops with the server.
    protected final void registerAllInGCM() {
        // Sends one registration request for each saved account, all using this device's single
        // push registration id.
        for (Login.LoginData loginData : Login.getLoginList())
            registerShopInGCM(loginData.subdomen);
    }

    private void registerShopInGCM(String subdomen) {
        // While the device has no push registration id yet, nothing is sent.
        String regId = GCMRegistrar.getRegistrationId(getApplicationContext());

        if (!Util.isEmpty(regId)) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValuePair> postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("mobile_client[os_type]", "android"));
            postData.add(new BasicNameValuePair("mobile_client[uid]", regId));
            postData.add(new BasicNameValuePair("mobile_client[device_id]", deviceId));

            // The request is tagged "gcm_reg" and carries the subdomain, so the completion handler
            // can tell which shop it belongs to.
            Task.run(this, "https://" + subdomen + "/admin/profile/mobile_clients.xml", "gcm_reg", postData, "", subdomen);
        }
    }

    protected final void unregisterAllFromGCM() {
        for (Login.LoginData loginData : Login.getLoginList())
            unregisterShopFromGCM(loginData.subdomen);
    }

    private void unregisterShopFromGCM(String subdomen) {
        String regId = GCMRegistrar.getRegistrationId(getApplicationContext());

        if (!Util.isEmpty(regId)) {
            List<NameValuePair> postData = new ArrayList<>();
            // _method=delete is the form-field convention that lets a server treat the request as
            // a DELETE of this client's record.
            postData.add(new BasicNameValuePair("_method", "delete"));

            Task.run(this, "https://" + subdomen + "/admin/profile/mobile_clients/" + regId + ".xml?uid", "gcm_unreg", postData, "", subdomen);
        }
    }

    // Удаляем домен из списка аккаунтов
    protected final void delSubdomenFromList(String subdomenToDel) {
        // The returned list is discarded, so the call matters only for what it does to Login state
        // before curLoginList is read.
        Login.getLoginList();

        // The loop runs backwards so removing an entry does not shift the indexes still to be
        // checked, and every duplicate entry for the domain is dropped.
        for (int i = Login.curLoginList.size() - 1; i >= 0; i--) {
            if (Login.curLoginList.get(i).subdomen.equals(subdomenToDel)) {
                Login.curLoginList.remove(i);
            }
        }

        Login.saveToFile();
    }

    /**
     * launchEvent is cleared first, so the check runs at most once per launch event. The dialog
     * appears once the counter reaches 10, while -1 (disabled) never passes.
     */
    protected final void showRateDialogIfNeed() {
        if (RateIt.launchEvent) {
            RateIt.launchEvent = false;
            RateIt.loadIfNeed();

            if (RateIt.counter > -1 && RateIt.counter >= 10) {
                showRateItDialog();
            }
        }
    }

    // Поглощаем нажатие кнопки поиска в диалоге
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns true only for the first press of the search key, which consumes it. Repeats and
        // other keys are passed on.
        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
    }

    /**
     * Required fields are checked before the item count, so only the first failing rule is shown.
     * True means both checks passed.
     */
    protected final boolean checkForm(BasketFields basketFields) {
        boolean success = false;
        if (!basketFields.checkObligatory()) {
            new AlertDialog.Builder(this)
                    .setTitle("Ошибка")
                    .setMessage("Заполните все обязательные поля!")
                    .setPositiveButton("ОК", Util.empty())
                    .setCancelable(false)
                    .show();
        } else if (basketFields.getVariantsNumber() <= 0) {
            new AlertDialog.Builder(this)
                    .setTitle("Ошибка")
                    .setMessage("Добавьте хотя бы один товар!")
                    .setPositiveButton("ОК", Util.empty())
                    .setCancelable(false)
                    .show();
        } else success = true;
        return success;
    }

    protected final void hideSoftInputFromWindow(int resId) {
        hideSoftInputFromWindow(findViewById(resId)); // скрываем клавиатуру
    }

    protected final void hideSoftInputFromWindow(View view) {
        // The view must exist and be attached, because its window token is what the keyboard gets
        // hidden from.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @NonNull
    protected final String getEnteredText(int resource) {
        // The text is trimmed of surrounding whitespace before it is returned.
        return findTextViewById(resource).getText().toString().trim();
    }

    protected final StatisticCell findStatistic(int resId) {
        return (StatisticCell) findViewById(resId);
    }

    // Получаем цвет по id
    public final int getResourceColor(int id) {
        return getResources().getColor(id);
    }

    // Получаем ресурс по id
    public final Drawable getResourceDrawable(int id) {
        return getResources().getDrawable(id);
    }

    protected final void fullScrollUp(int resId) {
        ((ScrollView) findViewById(resId)).fullScroll(ScrollView.FOCUS_UP);
    }

    // Заменяем содержимое контейнера одним view
    protected final void replaceContainer(int containerId, View view) {
        // Everything already inside the container is removed, leaving the given view as its only
        // child.
        ViewGroup container = (ViewGroup) findViewById(containerId);
        container.removeAllViews();
        container.addView(view);
    }

    // === Стандартизованные обработчики тасков. Эквивалентно тому, что в них ничего не пишется ===
    @Override
    public final void onTaskBillingInfo(@NonNull Task task) {
    }

    @Override
    public final void onTaskAccountInfo(@NonNull Task task) {
    }

    @Override
    public final void onTaskOrderViews(@NonNull Task task) {
    }

    @Override
    public final void onTaskCurrencyCode(@NonNull Task task) {
    }

    @Override
    public final void onTaskOrderFields(@NonNull Task task) {
    }

    @Override
    public final void onTaskPaymentGateways(@NonNull Task task) {
    }

    @Override
    public final void onTaskAccountCountries(@NonNull Task task) {
    }

    @Override
    public final void onTaskDeliveryVariants(@NonNull Task task) {
    }

    /**
     * These task callbacks are not final, so subclasses override the ones they need. The ones
     * above are final and always ignore their tasks.
     */
    @Override public void onTaskDashboard(@NonNull Task task) {
    }

    @Override public void onTaskProduct(@NonNull Task task) {
    }

    @Override public void onTaskProductChars(@NonNull Task task) {
    }

    @Override public void onTaskProductImages(@NonNull Task task) {
    }

    @Override public void onTaskClients(@NonNull Task task) {
    }

    /**
     * The domain is normalised by Util.normalizeDomain before it is stored in the new login
     * record.
     */
    protected final Login.LoginData createLoginData(String domain, String login, String password) {
        return new Login.LoginData(Util.normalizeDomain(domain), login, password);
    }

    /**
     * By default the spinner is stopped at once with no reload. Subclasses that actually refresh
     * data override this.
     */
    @Override
    public void onRefresh() {
        SwipeRefreshLayout srl =(SwipeRefreshLayout) findViewById(R.id.refresh);
        srl.clearAnimation();
        srl.setRefreshing(false);
    }

    protected final View inflateLayout(int resource) {
        // With a null parent, the layout's root layout parameters are not applied until the view
        // is added to a container.
        return LayoutInflater.from(this).inflate(resource, null);
    }
}
