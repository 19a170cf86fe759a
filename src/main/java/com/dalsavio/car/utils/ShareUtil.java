/*
 * Opens the ShareSDK one-key share panel with a fixed promotional title, text, image and link. The
 * link carries the username stored in "user_info", or an empty value when none is saved, so shared
 * pages identify the sharer.
 */
package com.dalsavio.car.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.dalsavio.book.R;

public class ShareUtil {
	public static void share(Context context, String userName, String val) {
		// ShareSDK is initialized on every call, before the share panel is built.
		ShareSDK.initSDK(context);
		SharedPreferences userInfo = context.getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);
		String username = userInfo.getString("username", "");
		OnekeyShare oks = new OnekeyShare();
		// Authorization goes through the web page instead of a client app's single sign-on.
		oks.disableSSOWhenAuthorize();
		oks.setNotification(R.drawable.ic_launcher,
				context.getString(R.string.app_name));
		oks.setTitle("邢台车友惠，洗车养车，全城无忧！");
		oks.setTitleUrl("http://www.carclub.example/app/index.php?username="
				+ username);
		oks.setText("邢台车友惠，洗车养车，全城无忧！" + "http://www.carclub.example/app/index.php?username=" + username);
		oks.setImageUrl("http://www.carclub.example/app/img/ic_launcher.png");
		oks.setUrl("http://www.carclub.example/app/index.php?username=" + username);
		oks.setComment("邢台车友惠，洗车养车，全城无忧！"); 
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl("http://www.carclub.example/app/index.php?username=" + username);
		oks.show(context);
	}
}
