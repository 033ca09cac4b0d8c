/*
 * Points the GCM broadcast receiver at GCMService, which handles the incoming push intents.
 */
package ru.prinenia.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import ru.prinenia.Target;

public final class GCMReceiver extends GCMBroadcastReceiver implements Target {
	@Override
	protected final String getGCMIntentServiceClassName(Context context) {
		return GCMService.class.getCanonicalName();
	}
}
