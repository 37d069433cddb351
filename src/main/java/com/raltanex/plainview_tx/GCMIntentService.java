/*
 * Handles GCM callbacks. Registration changes are copied into the application object's
 * registration id. Each pushed message that carries a route_url becomes a status-bar notification.
 * The type extra picks where tapping leads: comment pushes open the request comments screen,
 * status pushes open the request details screen, and any other type opens the route URL in a web
 * view. Errors are only logged.
 */
package com.raltanex.plainview_tx;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import bundle.android.PublicStuffApplication;
import bundle.android.model.vo.Model;
import bundle.android.views.WebViewActivity;
import bundle.android.views.activity.base.RequestCommentsActivityV3;
import bundle.android.views.activity.base.RequestDetailsActivityV3;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Set from the application context in onMessage, and from the callback context in the
	 * registration callbacks.
	 */
	private PublicStuffApplication app;

	@Override
	protected final void onError(final Context context, final String errorId) {
		if (errorId != null) {
			Log.d("onError", errorId);
		} else {
			Log.d("onError", "GCM Error");
		}
	}

	@Override
	protected final void onMessage(final Context context, final Intent intent) {
		
		Log.d("onMessage", String.valueOf(intent));
		app = (PublicStuffApplication) getApplicationContext();

		// Messages without a route_url produce no notification at all.
		if (intent.hasExtra("route_url")) {
			// Path segments of the route; the last one is the request id
			final StringTokenizer tokenizer = new StringTokenizer(
					intent.getStringExtra("route_url"), "/");
			// For example, a route_url of "requests/123" gives ["requests", "123"], and "123"
			// becomes request id 123. Integer.valueOf needs that last segment to be numeric.
			final ArrayList<String> list = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				list.add(tokenizer.nextToken());
			}

			// Logged in means an api key that is neither null nor empty.
			final boolean loggedIn = (app.getApiKey() != null)
					&& (!app.getApiKey().isEmpty()) ? true : false;

			// Comment pushes are always shown when logged out. When logged in, they are shown only
			// if the user's comments push setting is on.
			if (intent.getStringExtra("type").contentEquals("request_comment")) {
				if (!loggedIn || Model.userPushSettings.getRequestsComments()) {
					final String app_name = app.getResources().getString(
							R.string.app_name);
					final String title = intent.getStringExtra("title");

					final NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(
							context);
					final Intent trigger = new Intent(context,
							RequestCommentsActivityV3.class);
					trigger.putExtra("request_id",
							Integer.valueOf(list.get(list.size() - 1)));
					trigger.putExtra("callerActivity", "fromnotification");
					// The request id is also the request code, so each request gets its own
					// PendingIntent. With flags 0, an existing match for the same request is
					// reused as it is. Its extras carry that same request id.
					final PendingIntent contentIntent = PendingIntent
							.getActivity(context, Integer.valueOf(list
									.get(list.size() - 1)), trigger, 0);
					final NotificationCompat.Builder contentBuilder = builder
							.setContentText(title).setContentTitle(app_name).setSubText("");
					contentBuilder.setContentIntent(contentIntent);
					contentBuilder.setSmallIcon(R.drawable.ic_notification).setTicker(app_name)
							.setAutoCancel(true)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(title))
							.setWhen(System.currentTimeMillis());
					// The notification id is the request id too. A newer push for the same request
					// replaces the older notification, while pushes for different requests stack.
					notificationManager.notify(Integer.valueOf(list
							.get(list.size() - 1)), builder.build());
				}
			} else if (intent.getStringExtra("type").contentEquals(
					"request_status")) {
				// Status pushes follow the same logged-out rule but are gated by the all-changes
				// push setting.
				if (!loggedIn || Model.userPushSettings.getRequestsAllChanges()) {
					final String app_name = app.getResources().getString(
							R.string.app_name);
					final String title = intent.getStringExtra("title");
					final NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(
							context);
					final Intent trigger = new Intent(context,
							RequestDetailsActivityV3.class);
					trigger.putExtra("callerActivity", "fromnotification");
					trigger.putExtra("request_id",
							Integer.valueOf(list.get(list.size() - 1)));
					final PendingIntent contentIntent = PendingIntent
							.getActivity(context, Integer.valueOf(list
									.get(list.size() - 1)), trigger, 0);
					final NotificationCompat.Builder contentBuilder = builder
							.setContentText(title).setContentTitle(app_name).setSubText("");
					contentBuilder.setContentIntent(contentIntent);
					contentBuilder.setSmallIcon(R.drawable.ic_notification).setTicker(app_name)
							.setAutoCancel(true)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(title))
							.setWhen(System.currentTimeMillis());
					notificationManager.notify(Integer.valueOf(list
							.get(list.size() - 1)), builder.build());
				}
			} else {
				// Reached for every type other than the two request types; the link is shown
				// regardless of push settings.
				if (!intent.getStringExtra("type").contentEquals("request_comment") &&
						!intent.getStringExtra("type").contentEquals("request_status")) {
					final String app_name = app.getResources().getString(
							R.string.app_name);
					final String title = intent.getStringExtra("title");
					final Intent open_link = new Intent(context, WebViewActivity.class);
					open_link.putExtra("url", intent.getStringExtra("route_url"));
					open_link.putExtra("title", intent.getStringExtra("title"));
					// With a fixed request code of 0 and FLAG_UPDATE_CURRENT, the one link
					// PendingIntent is refreshed to carry the latest url and title.
					final PendingIntent contentIntent = PendingIntent
							.getActivity(context, 0, open_link,
									PendingIntent.FLAG_UPDATE_CURRENT);
					final NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(
							context);
					final NotificationCompat.Builder contentBuilder = builder
							.setContentText(title).setContentTitle(app_name).setSubText(title);
					contentBuilder.setContentIntent(contentIntent);
					contentBuilder.setSmallIcon(R.drawable.ic_notification).setTicker(app_name)
							.setAutoCancel(true)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(title))
							.setWhen(System.currentTimeMillis());
					// Fixed id 1, so each new link notification replaces the previous one.
					notificationManager.notify(1, builder.build());
				}
			}
		}
	}

	@Override
	protected final void onRegistered(final Context context, final String regId) {
		Log.d("onRegistered", regId);

		// The callback context is cast directly, so it must be the PublicStuffApplication
		// instance.
		app = (PublicStuffApplication)context;
		app.setRegistrationId(regId);
	}

	@Override
	protected final void onUnregistered(final Context context,
			final String regId) {
		Log.d("onUnregistered", regId);

		app = (PublicStuffApplication)context;
		// An empty id marks the device as unregistered, which is the same value
		// GCMCalls.registerDevice tests for.
		app.setRegistrationId("");
	}

	@Override
	protected final boolean onRecoverableError(final Context context, final String errorId) {
		Log.d("onRecoverableError", errorId);
		// Returning false tells the GCM library not to retry the registration.
		return false;
	}
}
