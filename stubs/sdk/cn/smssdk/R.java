// Stand-in for the SMS SDK's resource class: only the one id that the app's switch cases name.
package cn.smssdk;

public final class R {
	public static final class id {
		public static final int ll_back = 2131558411;
	}
}
