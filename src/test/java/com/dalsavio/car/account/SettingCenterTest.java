/*
 * Drives the personal center, the user settings screen and the head picker against the stub
 * server. Each test logs in through LoginRegisterTest.login and then builds a fresh screen, so the
 * screen reads the new login state when it is created. Navigation is checked by taking the next
 * started intent after each click, so clicks and next calls must stay in the same order.
 * Server-side effects are read back through a rebuilt screen or from the server's upload store.
 * Prefs and Global fields are checked for what login, logout and upload leave behind.
 */
package com.dalsavio.car.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.Login;
import com.dalsavio.car.activity.MsgActivity;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.activity.SettingActivity;
import com.dalsavio.car.calendar.CalendarActivity;
import com.dalsavio.car.cartypelist.SearchCarActivity;
import com.dalsavio.car.setting.MyBuyListActivity;
import com.dalsavio.car.setting.SelectImgActivity;
import com.dalsavio.car.setting.SettingJiFen;
import com.dalsavio.car.setting.SettingOther;
import com.dalsavio.car.setting.UserSetting;
import com.dalsavio.car.utils.Global;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingCenterTest {
	/**
	 * Set in setUp from AppRun.server(). Only the upload test reads it, for the server's base URL
	 * and its stored uploads.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	/**
	 * Robolectric queues started intents, and getNextStartedActivity removes the oldest one, so
	 * each call answers for the click just before it. If the click started nothing, the queue
	 * returns null and getComponent throws.
	 */
	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void centerOffersLoginThenShowsTheUserAndStartsEachEntry() {
		SettingActivity center = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("您还未登录", ((TextView) center.findViewById(R.id.text_nickname)).getText().toString());
		center.findViewById(R.id.go_login).performClick();
		assertEquals(Login.class.getName(), next(center));
		center.findViewById(R.id.btn_go_register).performClick();
		assertEquals(Register.class.getName(), next(center));

		LoginRegisterTest.login("13800000002", "123456");
		// A new center is built after login because the first one was created while logged out.
		center = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("小白车主", ((TextView) center.findViewById(R.id.text_nickname)).getText().toString());
		assertEquals(View.GONE, center.findViewById(R.id.go_login).getVisibility());

		// ids and screens are paired by index, so both arrays must keep the same length and order.
		// Every click goes to the same center, and its intent is taken before the next click.
		int[] ids = { R.id.btn_userinfo, R.id.btn_jifen, R.id.btn_buy, R.id.btn_qiandao, R.id.btn_liuyan, R.id.temp_buy };
		Class<?>[] screens = { UserSetting.class, SettingJiFen.class, SettingOther.class, CalendarActivity.class,
				MsgActivity.class, MyBuyListActivity.class };
		for (int i = 0; i < ids.length; i++) {
			center.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), next(center));
		}
		// This is read after the loop, so it holds whatever the clicks left; temp_buy is the last
		// one clicked.
		assertEquals("我的购买", Global.SETTING_TITLE);
		center.findViewById(R.id.btn_invite).performClick();
		// The invite button wraps its send intent in a chooser. The inner intent comes from
		// EXTRA_INTENT, and its text must carry the logged-in username.
		Intent share = shadowOf(center).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("username=13800000002"));
	}

	@Test
	public void userSettingShowsAndSavesTheNickname() {
		LoginRegisterTest.login("13800000001", "123456");
		UserSetting setting = Robolectric.buildActivity(UserSetting.class).setup().get();
		// The test settles before reading the fields because the nickname and the points of 120
		// are expected from the server's answer.
		AppRun.settle();
		EditText nickname = (EditText) setting.findViewById(R.id.edit_nickname);
		assertEquals("老司机", nickname.getText().toString());
		assertEquals("120", ((TextView) setting.findViewById(R.id.my_jifen)).getText().toString());
		nickname.setText("老司机二号");
		setting.findViewById(R.id.submit).performClick();
		AppRun.settle();
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());

		// A fresh screen shows the new nickname only if it was stored on the server, not just left
		// in the old edit box.
		setting = Robolectric.buildActivity(UserSetting.class).setup().get();
		AppRun.settle();
		assertEquals("老司机二号", ((EditText) setting.findViewById(R.id.edit_nickname)).getText().toString());
		setting.findViewById(R.id.edit_cartype).performClick();
		assertEquals(SearchCarActivity.class.getName(), next(setting));
		setting.findViewById(R.id.btn_userhead).performClick();
		assertEquals(SelectImgActivity.class.getName(), next(setting));

		// the other user keeps their own nickname and points
		LoginRegisterTest.login("13800000002", "123456");
		setting = Robolectric.buildActivity(UserSetting.class).setup().get();
		AppRun.settle();
		assertEquals("小白车主", ((EditText) setting.findViewById(R.id.edit_nickname)).getText().toString());
		assertEquals("10", ((TextView) setting.findViewById(R.id.my_jifen)).getText().toString());
	}

	@Test
	public void logoutClearsTheLoginAndOpensLogin() {
		LoginRegisterTest.login("13800000001", "123456");
		UserSetting setting = Robolectric.buildActivity(UserSetting.class).setup().get();
		AppRun.settle();
		setting.findViewById(R.id.logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logout first asks for confirmation. The screen finishes only after the positive button,
		// so the test waits for isFinishing.
		assertTrue(AppRun.until(setting::isFinishing));
		assertEquals(Login.class.getName(), next(setting));
		// The defaults differ from the expected values (1 for is_login, empty strings otherwise).
		// A key that was removed instead of overwritten with 0 or "0" therefore fails.
		SharedPreferences info = setting.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals(0, info.getInt("is_login", 1));
		assertEquals("0", info.getString("username", ""));
		assertEquals("0", info.getString("password", ""));
		assertEquals("0", setting.getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE).getString("cartype1", ""));
		SettingActivity center = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("您还未登录", ((TextView) center.findViewById(R.id.text_nickname)).getText().toString());
	}

	@Test
	public void pickedImageBecomesTheHead() throws Exception {
		LoginRegisterTest.login("13800000002", "123456");
		SelectImgActivity select = Robolectric.buildActivity(SelectImgActivity.class).setup().get();
		select.findViewById(R.id.photoimg).performClick();
		Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// These bytes go to a temp file, are returned as the picker's result, and must reach the
		// server byte-for-byte.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3, 0, 4, '\r', '\n', 5 };
		File file = File.createTempFile("head", ".png");
		Files.write(file.toPath(), png);
		// receiveResult delivers RESULT_OK with this file URI to the activity as the answer to the
		// GET_CONTENT request above.
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppRun.settle();
		assertEquals("头像已更新", ShadowToast.getTextOfLatestToast());
		String head = select.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("userhead", "");
		// The upload name carries 2, which MainTest shows is the user id the server gives
		// 13800000002.
		assertEquals(server.base() + "/upload/head2_1.png", head);
		assertEquals(head, Global.HEADIMG);
		assertTrue(Arrays.equals(png, server.uploads.get("head2_1.png")));
		// the next login brings the new head
		LoginRegisterTest.login("13800000002", "123456");
		assertEquals(head, Global.HEADIMG);
	}
}
