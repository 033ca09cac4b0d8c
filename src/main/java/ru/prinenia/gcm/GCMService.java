/*
 * Receives GCM push messages and turns each into a system notification that opens NotifyGate for
 * the order it names. registerGCM is the entry point for sign-up. On a background thread it checks
 * the device and manifest, and registers with SENDER_ID only when no registration id is stored
 * yet. onMessage parses the push extras and hands them to addNotification. Any failure is logged
 * and no notification is shown.
 */
package ru.prinenia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.NotifyGate;

public final class GCMService extends GCMBaseIntentService implements Target {
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final int NOTIFY_ID = 1;
	/**
	 * Picks the status bar icon by SDK level: one drawable from Honeycomb on, another from
	 * Gingerbread on, and a fallback below that.
	 */
	private static final int ICON = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.drawable.ic_stat_bar_v11 :
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? R.drawable.ic_stat_bar_v9 : R.drawable.ic_stat_bar;

	@Override
	protected final void onRegistered(Context context, String regId) {
	}

	@Override
	protected final void onUnregistered(Context context, String regId) {
	}

	@Override
	protected final void onMessage(Context context, Intent intent) {
		try {
			final String message = Util.nonull(intent.getStringExtra("message"));
			// The "other" extra must be a JSON object with "domain" and "order_id". If either key
			// is missing, or "other" is absent or malformed, the exception is caught below and the
			// push is dropped.
			final JSONObject data = new JSONObject(intent.getStringExtra("other"));
			final String subdomen = data.getString("domain");
			final String orderId = data.getString("order_id");
			// The ticker is the domain and message joined by ": ", while the title and text show
			// them apart.
			addNotification(context, subdomen + ": " + message, message, subdomen, orderId);
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}

	/**
	 * Every push uses NOTIFY_ID, so a new notification replaces the one still on screen instead of
	 * stacking.
	 */
	private void addNotification(Context context, String ticker, String content, String subdomen, String orderId) throws Throwable {
		final NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// Tapping the notification opens NotifyGate with the domain, order id and message as
		// extras. FLAG_ONE_SHOT lets the pending intent be used only once; FLAG_UPDATE_CURRENT puts
		// this push's extras into one not yet used.
		nm.notify(NOTIFY_ID, new Notification.Builder(context)
				.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0,
				new Intent(context, NotifyGate.class).putExtra("subdomen", subdomen).putExtra(
				"order_id", orderId).putExtra("message", content), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(ICON).setTicker(ticker).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(subdomen).setContentText(content)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).getNotification());
	}

	@Override
	public final void onError(Context context, String errorId) {
	}

	public static void registerGCM(final Context context) {
		// The GCMRegistrar checks and registration run off the calling thread. Errors from them
		// are only logged.
		new Thread() {
			@Override
			public final void run() {
				try {
					GCMRegistrar.checkDevice(context);
					GCMRegistrar.checkManifest(context);
					final String regId = GCMRegistrar.getRegistrationId(context);
					if (regId.isEmpty()) {
						GCMRegistrar.register(context, SENDER_ID);
					}
				} catch (Throwable x) {
					x.printStackTrace();
				}
			}
		}.start();
	}
}
