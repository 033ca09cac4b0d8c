/*
 * Routes a notification to the right screen. It closes all other activities, reads the subdomen,
 * order_id and message extras, and looks for a stored login with the same normalised subdomain. On
 * a match it makes that login current, resets caches and account data, and opens either the order
 * or the message. Otherwise it shows the login screen.
 */
package ru.prinenia.activities;

import android.app.Activity;
import android.os.Bundle;

import ru.prinenia.Files.Login;
import ru.prinenia.Files.OrderFavorites;
import ru.prinenia.app.AppSingleton;
import ru.prinenia.Files.RateIt;
import ru.prinenia.Target;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.Util;

public final class NotifyGate extends Activity implements Target
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyActivity.closeAllActivities(this);
        Bundle extras = getIntent().getExtras();
        String subdomen = "", orderId = "", message = "";

        boolean hasSubdomen = extras != null && extras.containsKey("subdomen"),
                hasOrderId = extras != null && extras.containsKey("order_id"),
                hasMessage = extras != null && extras.containsKey("message");
        if (hasSubdomen)
            subdomen = Util.normalizeDomain(extras.getString("subdomen"));
        if (hasOrderId)
            orderId = extras.getString("order_id");
        if (hasMessage)
            message = extras.getString("message");

        RateIt.trackLaunchEvent();

        // Only the first login whose subdomen equals the normalised value is used, because the
        // loop returns after it.
        for (Login.LoginData loginData : Login.getLoginList())
        {
            if (!loginData.subdomen.equals(subdomen))
                continue;
            Login.setLoginData(loginData);
            // Caches and the local database are cleared right after switching login, before basket
            // fields and order views are loaded and before any screen opens.
            Task.flushWebCache();
            OrderFavorites.flushMemoryCache();
            AppSingleton.getDB().clearDB();

            Login.initBasketFields();
            Login.getBasketFields();
            Login.getLoginData().getOrderViews();
            // An order id takes precedence; without one, the message text is shown.
            if (Util.isEmpty(orderId))
                NotifyActivity.invoke(this, message);
            else
                OrdersActivity.invoke(this, orderId);
            finish();
            return;
        }

        // No stored login matched the subdomain.
        LoginActivity.invoke(this);
        finish();
    }

}
