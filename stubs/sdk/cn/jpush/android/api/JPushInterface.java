// Stand-in for the JPush push SDK: no push service here; deliveries arrive as broadcasts with the
// SDK's action and extra names (the app's PushReceiver is registered for them in the manifest).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	/** A custom message arrived (no notification shown). */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** A notification was shown. */
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	/** The user opened a notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	/** The push's extra fields, a JSON object as a string. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Empty, unlike JPush, whose init starts its push service and registers the device.
	 */
	public static void init(Context context) {
	}

	public static void onPause(Context context) {
	}
}
