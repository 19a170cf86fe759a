/*
 * Handles JPush broadcasts. It reads the JSON extra, and a non-empty newsid marks a news push
 * while anything else counts as a message push. A received message or notification only records
 * state in the user preferences, either the new_msg flag or the newsid. An opened notification
 * starts MsgActivity or NewsInfo in a new task.
 */
package com.dalsavio.car.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.dalsavio.car.utils.Global;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: PushReceiver
 * @description: 推送接收: 附加字段带 newsid 的为新闻推送, 其余为消息推送
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 附加字段 {"newsid":"..."}
		String newsid = "";
		String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		if (extra != null) {
			try {
				// optString yields "" when the key is absent, so an extra without newsid is
				// treated as a message push; malformed JSON also leaves newsid empty.
				newsid = new JSONObject(extra).optString("newsid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SharedPreferences userInfo = context.getSharedPreferences(Global.XMLDATA_USER, Context.MODE_PRIVATE);
		String action = intent.getAction();
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)
				|| JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			if (newsid.equals("")) {
				// 新消息: 底部标签栏红点
				userInfo.edit().putInt("new_msg", 1).commit();
				// The red point is shown at once only when Global.APPRUN is 1 and the view has
				// been assigned; otherwise only the stored new_msg flag records the message.
				if (Global.APPRUN == 1 && Global.RedPoint1 != null) {
					Global.RedPoint1.setVisibility(View.VISIBLE);
				}
			} else {
				// 新闻推送: NewsInfo 读取
				userInfo.edit().putString("newsid", newsid).commit();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent i;
			if (newsid.equals("")) {
				i = new Intent(context, MsgActivity.class);
			} else {
				userInfo.edit().putString("newsid", newsid).commit();
				// NewsInfo 先用 NEWSID 读评论, 之后才读取 newsid
				Global.NEWSID = newsid;
				i = new Intent(context, NewsInfo.class);
			}
			// A receiver's context is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
