// Stand-in for outside code that no registry serves: the push registration helper.
// The device id is made here (a random UUID kept in SharedPreferences) and reported to the
// app's intent service as a REGISTRATION intent through the app's GCMBroadcastReceiver.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Every device can take an id here.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The receiver and service are the app's own manifest entries; nothing to check.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * The stored id, or "" before register.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        final String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
        final Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId);
        // The app's receiver only takes broadcasts from holders of the push sender's permission,
        // so the intent is handed to it directly, and it passes it on to its intent service.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
