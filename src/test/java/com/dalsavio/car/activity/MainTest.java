/*
 * Checks Main's tab switching, its re-login from credentials stored in user_info, and the home
 * book list, both from the server and when no server answers. The re-login test writes the prefs
 * itself, so the stored pair is the only input to what Global and the prefs hold afterwards.
 */
package com.dalsavio.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		// The return value is unused here; the call is made only for the server setup it performs.
		AppRun.server();
	}

	@Test
	public void radioGroupSwitchesTheFourTabs() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals("首页", tabs.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.main_tab_myExam)).setChecked(true);
		assertEquals("书架", tabs.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.main_tab_message)).setChecked(true);
		assertEquals("社区", tabs.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.main_tab_settings)).setChecked(true);
		assertEquals("个人中心", tabs.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.main_tab_addExam)).setChecked(true);
		// The first button is checked last to show the group also switches back to the opening
		// tag, not only forward.
		assertEquals("首页", tabs.getCurrentTabTag());
	}

	@Test
	public void mainLogsTheStoredUserInAgain() {
		SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// userid and userhead are stored empty, so the values asserted below can only come from
		// the server's login answer.
		info.edit().putInt("is_login", 1).putString("username", "13800000002").putString("password", Global.md5("123456"))
				.putString("userid", "").putString("userhead", "").commit();
		Robolectric.buildActivity(Main.class).setup();
		AppRun.settle();
		assertEquals("2", Global.USERID);
		assertEquals("2", info.getString("userid", ""));
		assertTrue(info.getString("userhead", "").endsWith("/img/head2.png"));

		// a stored pair the server refuses is dropped from Global, the stored login stays
		info.edit().putString("password", Global.md5("wrong")).commit();
		// Only the password changes. The refused login clears Global's username and password, but
		// is_login, read with default 0, must still be 1.
		Robolectric.buildActivity(Main.class).setup();
		AppRun.settle();
		assertEquals("", Global.USERNAME);
		assertEquals("", Global.PASSWORD);
		assertEquals(1, info.getInt("is_login", 0));
	}

	@Test
	public void homeListsTheBooksOfTheServer() {
		MainActivityNew home = Robolectric.buildActivity(MainActivityNew.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.booklist);
		assertTrue(AppRun.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
		// Measuring and laying out the list makes it create child views; without this, getChildAt
		// returns null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		assertEquals("汽车构造", ((TextView) list.getChildAt(1).findViewById(R.id.book_title)).getText());
		assertEquals("作者：陈家瑞", ((TextView) list.getChildAt(1).findViewById(R.id.book_auther)).getText());
	}

	@Test
	public void homeToastsWhenTheServerIsDown() {
		// Points the app at a local port where nothing answers, so the book request fails and the
		// error toast is awaited.
		Global.Host = "http://127.0.0.1:1/book";
		Robolectric.buildActivity(MainActivityNew.class).setup();
		assertTrue(AppRun.until(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast())));
	}
}
