// Stand-in for the JPush push SDK: no push service here; deliveries arrive as broadcasts.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void onPause(Context context) {
	}
}
