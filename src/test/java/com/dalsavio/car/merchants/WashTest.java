/*
 * Tests the wash screens and holds the list helpers that the other merchant tests import. These
 * lists are XListViews whose adapter count includes one header row and one footer row, so data
 * sits at positions 1 to count minus 2. XiCheActivity lists washes with three sorts. WashCar shows
 * one wash, chosen by Global.XICHEID, with paged reviews and buttons for buying, details,
 * same-shop offers, calling, the map and a reviewer's page. Buying needs a stored user, which
 * logIn writes.
 */
package com.dalsavio.car.merchants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.pay.demo.PayDaoDianActivity;
import com.alipay.sdk.pay.demo.PayDemoActivity;
import com.dalsavio.car.account.PointsOrdersTest;
import com.dalsavio.book.R;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.setting.ActivityWebView;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.wash.MapActivity;
import com.dalsavio.car.wash.WashCar;
import com.dalsavio.car.wash.XiCheActivity;
import com.dalsavio.car.youhui.TDTJListActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

@RunWith(RobolectricTestRunner.class)
public class WashTest {

	@Before
	public void setUp() throws Exception {
		AppRun.server();
	}

	/** The values of one key of the list's rows (the adapter's maps, after XListView's header). */
	static List<String> column(ListView list, String key) {
		List<String> out = new ArrayList<>();
		// Starts at 1 and stops before count minus 1, which skips the header and footer; for a
		// count of 9 it reads positions 1 to 7. A row without the key adds "null" through
		// String.valueOf.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			out.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)));
		}
		return out;
	}

	static boolean rows(ListView list, int n) {
		// n data rows plus header and footer, so n = 7 waits for a count of 9.
		return AppRun.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == n + 2);
	}

	/** Logs user 1 in as Login stores it. */
	static void logIn() {
		// The head URL is built from Global.Host at call time, so it follows whatever host the
		// test has set.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putInt("is_login", 1).putString("userid", "1").putString("nickname", "老司机")
				.putString("username", "13800000001").putString("password", "e14fcd72fc01736928c70c08a0328de5")
				.putString("userhead", Global.Host + "/img/head1.png").commit();
	}

	/** The class of the activity that a started last. */
	static Class<?> next(Activity a) {
		// Takes the recorded intent off the queue, so each start is checked once.
		return classOf(shadowOf(a).getNextStartedActivity());
	}

	static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// Rethrows as an AssertionError so callers need no throws clause; a started class name
			// that cannot be loaded fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void washListSortsThreeWaysAndOpensTheTappedWash() {
		XiCheActivity a = Robolectric.buildActivity(XiCheActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.techan_xListView);
		assertTrue(rows(list, 7));
		// the pinned wash first, then nearest first
		assertEquals(Arrays.asList("2", "1", "7", "3", "6", "4", "5"), column(list, "xiche_id"));
		View first = list.getAdapter().getView(1, null, list);
		// Only the pinned row shows the tab, even though its 1.9km is farther than the next wash's
		// 1.0km.
		assertEquals(View.VISIBLE, first.findViewById(R.id.tab_zhiding).getVisibility());
		assertEquals("1.9km", ((TextView) first.findViewById(R.id.xiche_dis)).getText().toString());
		View near = list.getAdapter().getView(2, null, list);
		assertEquals(View.GONE, near.findViewById(R.id.tab_zhiding).getVisibility());
		// 立省15.00元 is ￥30 minus ￥15.
		assertEquals(Arrays.asList("蓝鲸洗车（中兴店）", "邢台市桥东区中兴东大街168号", "￥15", "￥30", "立省15.00元", "已售326单", "1.0km"),
				AppRun.texts(near));

		a.findViewById(R.id.text2).performClick();
		// After the pinned wash (25), prices run upward from 12; the button's right drawable
		// becomes the up arrow.
		assertTrue(AppRun.until(() -> column(list, "xiche_price").equals(Arrays.asList("25", "12", "15", "18", "30", "35", "58"))));
		assertEquals(R.drawable.rank_arrow_up,
				shadowOf(((Button) a.findViewById(R.id.text2)).getCompoundDrawables()[2]).getCreatedFromResId());
		a.findViewById(R.id.text3).performClick();
		// The sales order also keeps the pinned wash first (120), then counts run downward from
		// 540.
		assertTrue(AppRun.until(() -> column(list, "xiche_buy_count").equals(Arrays.asList("120", "540", "326", "210", "88", "77", "45"))));

		// Position 2 in the sales order is wash 3, which the tap stores before WashCar starts.
		list.performItemClick(null, 2, 2);
		assertEquals("3", Global.XICHEID);
		assertEquals(WashCar.class, next(a));
	}

	@Test
	public void washListToastsWhenTheServerIsDown() {
		// The request cannot connect, so the list shows the network toast.
		Global.Host = "http://127.0.0.1:1/book";
		Robolectric.buildActivity(XiCheActivity.class).setup();
		assertTrue(AppRun.until(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aFailedRefreshLetsGoOfThePulledList() {
		XiCheActivity a = Robolectric.buildActivity(XiCheActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.techan_xListView);
		assertTrue(rows(list, 7));
		Global.Host = "http://127.0.0.1:1/book";
		// pullDown drags the list to start a refresh. After the failure the header must return to
		// its idle hint, so the list does not stay in the refreshing state.
		PointsOrdersTest.pullDown(list);
		assertTrue(AppRun.until(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("下拉刷新", ((TextView) list.findViewById(R.id.xlistview_header_hint_textview)).getText().toString());
	}

	@Test
	public void washPageShowsTheServiceAndPagesItsReviews() {
		Global.XICHEID = "1";
		WashCar a = Robolectric.buildActivity(WashCar.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.forum_xListView);
		// Six rows: the wash itself at position 1, then five reviews.
		assertTrue(rows(list, 6));
		List<String> head = AppRun.texts(list.getAdapter().getView(1, null, list));
		assertTrue(head.toString(), head.containsAll(Arrays.asList("蓝鲸洗车（中兴店）", "￥15", "原价：￥30", "立省：￥15.00",
				"立即购买", "到店付款", "地址：邢台市桥东区中兴东大街168号", "电话：0319-5550101")));
		// newest review first, its writer from the users table
		assertEquals(Arrays.asList("老司机", "2024-05-26 17:10", "雨后洗车正合适，干净。"),
				AppRun.texts(list.getAdapter().getView(2, null, list)));
		a.onLoadMore();
		// Loading more adds two reviews; a refresh goes back to the first six rows.
		assertTrue(rows(list, 8));
		assertEquals("洗得很干净，轮毂也刷了，速度快。", column(list, "pinglun_info").get(7));
		a.onRefresh();
		assertTrue(rows(list, 6));
	}

	@Test
	public void buyingAsksAGuestToRegisterAndShowsAUserTheUnpaidOrder() {
		Global.XICHEID = "1";
		WashCar a = Robolectric.buildActivity(WashCar.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.forum_xListView);
		assertTrue(rows(list, 6));
		View head = list.getAdapter().getView(1, null, list);
		head.findViewById(R.id.xiche_buy).performClick();
		// A guest who taps buy is sent to Register.
		assertEquals(Register.class, next(a));

		logIn();
		head.findViewById(R.id.xiche_buy).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayDemoActivity.class, classOf(pay));
		PayDemoActivity p = Robolectric.buildActivity(PayDemoActivity.class, pay).setup().get();
		assertTrue(AppRun.texts(p.getWindow().getDecorView()).containsAll(Arrays.asList(
				"蓝鲸洗车（中兴店）-洗车服务", "商家：蓝鲸洗车", "金额：￥15", "支付状态：未支付")));
		p.findViewById(R.id.btn_buy).performClick();
		// Pressing pay still leaves the result text beginning with the unpaid status.
		assertTrue(((TextView) p.findViewById(R.id.result)).getText().toString().startsWith("支付状态：未支付"));

		head.findViewById(R.id.xiche_daodian).performClick();
		assertEquals(PayDaoDianActivity.class, next(a));
	}

	@Test
	public void washPageButtonsOpenItsDetailsShopCallMapAndReviewer() throws Exception {
		Global.XICHEID = "1";
		WashCar a = Robolectric.buildActivity(WashCar.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.forum_xListView);
		assertTrue(rows(list, 6));
		View head = list.getAdapter().getView(1, null, list);

		head.findViewById(R.id.xiche_btnxiangqing).performClick();
		assertEquals(ActivityWebView.class, next(a));
		// The details URL is the host plus the page type and this wash's id.
		assertEquals(Global.Host + "/carserver/webviewinfo.php?type=xiche&id=1", Global.WebViewUrl);
		try (InputStream in = new URL(Global.WebViewUrl).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("蓝鲸洗车（中兴店）") && page.contains("普通洗车（5座轿车）") && page.contains("0319-5550101"));
		}

		head.findViewById(R.id.btn_tdtj).performClick();
		assertEquals("蓝鲸洗车", Global.MerchantName);
		assertEquals(TDTJListActivity.class, next(a));

		head.findViewById(R.id.m_telephone).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the phone number first asks for confirmation with the number in the message.
		assertEquals("是否打电话给：0319-5550101", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog button's click is handled through the main looper, so the looper is idled
		// before the call intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0319-5550101", call.getDataString());

		a.findViewById(R.id.show_map).performClick();
		assertEquals(MapActivity.class, next(a));
		// As it is set up, MapActivity starts a geo view intent at the wash's coordinates.
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		Intent geo = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:37.088500,114.509000"));

		// Tapping the picture of the reviewer at position 3 sets Global.UID to that reviewer, 2,
		// before UserInfo opens.
		list.getAdapter().getView(3, null, list).findViewById(R.id.forum_img).performClick();
		assertEquals("2", Global.UID);
		assertEquals(UserInfo.class, next(a));
	}

	@Test
	public void payTypeDecidesWhichPayButtonsShow() {
		Global.XICHEID = "4";
		WashCar a = Robolectric.buildActivity(WashCar.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.forum_xListView);
		// no reviews: the header only
		assertTrue(rows(list, 1));
		View head = list.getAdapter().getView(1, null, list);
		// Wash 4's pay type hides both the online and the pay-in-shop buttons.
		assertEquals(View.GONE, head.findViewById(R.id.xiche_buy).getVisibility());
		assertEquals(View.GONE, head.findViewById(R.id.xiche_daodian).getVisibility());
	}
}
