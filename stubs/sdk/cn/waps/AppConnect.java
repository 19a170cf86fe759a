// Stand-in for the WAPS ad service: shows no advert.
package cn.waps;

import android.content.Context;
import android.widget.LinearLayout;

public class AppConnect {
	private static AppConnect instance = new AppConnect();

	public static AppConnect getInstance(Context context) {
		return instance;
	}

	public void showBannerAd(Context context, LinearLayout layout) {
	}
}
