// Stand-in for outside code that no registry serves: the push intent service. It dispatches
// the intents its receiver hands on to onMessage / onRegistered / onUnregistered / onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Here results only reach the callbacks; the library's service also saves or clears the
     * registration id through GCMRegistrar and retries recoverable errors.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR))
                onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
                onUnregistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
            else
                onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        }
    }
}
