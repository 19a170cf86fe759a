/*
 * Hosts four tabs (home, bookshelf, community, personal centre), each backed by its own activity,
 * and switches them from a RadioGroup by tab tag. On create it starts JPush, signs in again from
 * stored credentials when is_login is 1, publishes the new-message badge view through
 * Global.RedPoint1 and sets Global.APPRUN to 1. onDestroy undoes both of these shared values, and
 * onResume refreshes the badge from the new_msg flag.
 */
package com.dalsavio.car.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dalsavio.book.R;
import com.dalsavio.car.mother.ShujiaActivity;
import com.dalsavio.car.utils.Global;

public class Main extends TabActivity {

	private TabHost tabHost;
	private TextView main_tab_new_message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		SharedPreferences info = getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
		if (info.getInt("is_login", 0) == 1) {
			// The stored username and password are passed as saved, with no transform here; the
			// empty-string defaults only apply if the keys are absent.
			Global.autoLogin(this, info.getString("username", ""), info.getString("password", ""));
		}

		// Shared through Global so code outside this activity can reach the badge while the
		// activity is alive.
		Global.RedPoint1 = (TextView) findViewById(R.id.main_tab_new_message);
		tabHost = getTabHost();
		Intent home = new Intent().setClass(this, MainActivityNew.class);
		TabHost.TabSpec spec_home = tabHost.newTabSpec("首页").setIndicator("首页").setContent(home);
		tabHost.addTab(spec_home);
		Intent shujia = new Intent().setClass(this, ShujiaActivity.class);
		TabHost.TabSpec spec_shujia = tabHost.newTabSpec("书架").setIndicator("书架").setContent(shujia);
		tabHost.addTab(spec_shujia);
		Intent forum = new Intent().setClass(this, ForumListActivity.class);
		TabHost.TabSpec spec_forum = tabHost.newTabSpec("社区").setIndicator("社区").setContent(forum);
		tabHost.addTab(spec_forum);
		Intent peizhi = new Intent().setClass(this, SettingActivity.class);
		TabHost.TabSpec spec_peizhi = tabHost.newTabSpec("个人中心").setIndicator("个人中心").setContent(peizhi);
		tabHost.addTab(spec_peizhi);

		tabHost.setCurrentTab(0);

		RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.main_tab_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Radio ids map to the tags given in addTab, so the tag strings must match
				// exactly; any unknown id falls back to the first tab.
				switch (checkedId) {
					case R.id.main_tab_addExam:
						tabHost.setCurrentTabByTag("首页");
						break;
					case R.id.main_tab_myExam:
						tabHost.setCurrentTabByTag("书架");
						break;
					case R.id.main_tab_message:
						tabHost.setCurrentTabByTag("社区");
						break;
					case R.id.main_tab_settings:
						tabHost.setCurrentTabByTag("个人中心");
						break;
					default:
						tabHost.setCurrentTabByTag("首页");
						break;
				}
			}
		});
		Global.APPRUN = 1;
	}
	@Override
	protected void onDestroy() {
		Global.APPRUN = 0;
		// Cleared only if it still points at this activity's view, so a newer Main that has
		// already replaced it keeps its badge.
		if (Global.RedPoint1 == findViewById(R.id.main_tab_new_message)) {
			Global.RedPoint1 = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// new_msg is read from user_info on every resume; 1 shows the badge, and any other value,
		// including the default 0 when the key is missing, hides it.
		SharedPreferences info_msg = getSharedPreferences("user_info", MODE_PRIVATE);
		int newMsg = info_msg.getInt("new_msg", 0);
		if (newMsg == 1) {
			Global.RedPoint1.setVisibility(TextView.VISIBLE);
		} else {
			Global.RedPoint1.setVisibility(TextView.GONE);
		}
		super.onResume();
	}
}
