/*
 * Exercises the points, orders, buy-list and calendar screens through their views. The order and
 * buy lists are XListViews, so their adapters count one header and one footer around the data:
 * row(list, 1) is the first data row and getCount() is the number of items plus 2. Load-more is a
 * click on the footer after a forced layout, refresh is a synthetic pull, and each network step
 * waits with AppRun.settle or AppRun.until.
 */
package com.dalsavio.car.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.Activity_comment;
import com.dalsavio.car.activity.SettingActivity;
import com.dalsavio.car.activity.TradeInfoActivity;
import com.dalsavio.car.calendar.CalendarActivity;
import com.dalsavio.car.calendar.CalendarView;
import com.dalsavio.car.forum.SendArticle;
import com.dalsavio.car.setting.MyBuyListActivity;
import com.dalsavio.car.setting.SettingJiFen;
import com.dalsavio.car.setting.SettingOther;
import com.dalsavio.car.utils.Global;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

@RunWith(RobolectricTestRunner.class)
public class PointsOrdersTest {

	@Before
	public void setUp() throws Exception {
		AppRun.server();
	}

	private static String points() {
		SettingJiFen jifen = Robolectric.buildActivity(SettingJiFen.class).setup().get();
		AppRun.settle();
		// Points are read from a freshly built SettingJiFen, so each call shows the current total.
		return ((TextView) jifen.findViewById(R.id.my_jifen)).getText().toString();
	}

	/** The texts of the list's row at position (the header is row 0). */
	private static List<String> row(ListView list, int position) {
		// Building the row with no convertView gives a new view each time, independent of what is
		// on screen.
		return AppRun.texts(list.getAdapter().getView(position, null, list));
	}

	private static void layout(ListView list) {
		// A tall exact size lays out every row, so the footer is among the list's children and
		// findViewById reaches it.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
	}

	private static void loadMore(ListView list) {
		layout(list);
		list.findViewById(R.id.xlistview_footer_content).performClick();
		AppRun.settle();
	}

	/** Pulls an XListView down past its header, as a finger does to refresh it. */
	public static void pullDown(ListView list) {
		// Moves of 200 and 300 px add 111 and 166 px of header, 277 in all, which passes a 60 dp
		// threshold at any density under about 4.6; the final UP at the same height then starts
		// the refresh.
		float[] ys = { 100, 300, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			list.onTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 100, ys[i], 0));
		}
	}

	/** Sends a post or a reply through its screen, as the 社区 pages open them. */
	private static void send(Activity screen, int... fields) {
		for (int id : fields) {
			((EditText) screen.findViewById(id)).setText("内容");
		}
		// Two field ids mean an article with title and body; one means a reply.
		screen.findViewById(fields.length == 2 ? R.id.btn_send_article : R.id.btn_send_comment).performClick();
		AppRun.settle();
	}

	@Test
	public void aStoredPostAndAStoredReplyRaiseThePoints() {
		LoginRegisterTest.login("13800000002", "123456");
		assertEquals("10", points());
		LoginRegisterTest.login("13800000001", "123456");
		// The first user starts at 120; four counted posts at 2 each make 128, and one reply adds
		// 5 for 133.
		assertEquals("120", points());
		// two points a post, four times a day: the fifth post adds none
		for (int i = 0; i < 5; i++) {
			send(Robolectric.buildActivity(SendArticle.class).setup().get(), R.id.edit_forum_title, R.id.edit_forum_info);
			assertEquals("发帖成功！", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("128", points());
		Global.FID = "3";
		send(Robolectric.buildActivity(Activity_comment.class).setup().get(), R.id.text_commment);
		assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("133", points());
	}

	@Test
	public void ordersShowBadgesLoadMoreAndOpenTheirDetail() {
		LoginRegisterTest.login("13800000001", "123456");
		SettingOther orders = Robolectric.buildActivity(SettingOther.class).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.setting_buyListView);
		// 7 is one header, five orders and one footer.
		assertTrue(AppRun.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7));
		assertEquals(List.of("订单号：20260725120148010", "去评论赚积分", "精洗一次（SUV）", "07-25 12:01"), row(list, 1));
		assertEquals("待付款", row(list, 2).get(1));
		assertEquals("已支付", row(list, 3).get(1));
		assertEquals("已评论", row(list, 4).get(1));
		loadMore(list);
		// A load-more appends three orders: header, eight orders and footer make 10, and row 8 is
		// the last appended order.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("订单号：20260701093015001", row(list, 8).get(0));
		loadMore(list);
		assertEquals("没有最新数据！", ShadowToast.getTextOfLatestToast());
		// An empty page toasts and leaves the count as it was.
		assertEquals(10, list.getAdapter().getCount());

		// Position 3 is the third order, the paid one, whose detail then opens from the started
		// intent.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent detail = shadowOf(orders).getNextStartedActivity();
		assertEquals(TradeInfoActivity.class.getName(), detail.getComponent().getClassName());
		TradeInfoActivity info = Robolectric.buildActivity(TradeInfoActivity.class, detail).setup().get();
		AppRun.settle();
		assertEquals(List.of("返回", "订单详情", "轮胎换季存放", "￥50.00", "已支付", "订单号：20260719095512008",
				"下单时间：2026-07-19 09:55:12", "消费密码：", "649215"),
				AppRun.texts(info.getWindow().getDecorView()));

		// another user sees only their own orders; an unpaid one shows no code
		LoginRegisterTest.login("13800000002", "123456");
		orders = Robolectric.buildActivity(SettingOther.class).setup().get();
		ListView list2 = (ListView) orders.findViewById(R.id.setting_buyListView);
		// 4 is the header, two orders and the footer for the second user.
		assertTrue(AppRun.until(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 4));
		assertEquals("内饰深度清洁", row(list2, 1).get(2));
		Global.TradeNum = "20260716111847007";
		// Built without an intent, so the order number comes from Global.TradeNum, set just above.
		info = Robolectric.buildActivity(TradeInfoActivity.class).setup().get();
		AppRun.settle();
		assertEquals("待付款", ((TextView) info.findViewById(R.id.trade_use_status)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.layout_use_pwd).getVisibility());
	}

	@Test
	public void aFailedLoadMoreLetsGoOfTheOrdersFooter() {
		LoginRegisterTest.login("13800000001", "123456");
		SettingOther orders = Robolectric.buildActivity(SettingOther.class).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.setting_buyListView);
		assertTrue(AppRun.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7));
		// An unreachable host makes the footer request fail.
		Global.Host = "http://127.0.0.1:1/book";
		loadMore(list);
		assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
		// The footer hint back at its normal text shows that the failure path called stopLoadMore,
		// so a later tap can load again.
		assertEquals("查看更多", ((TextView) list.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());
	}

	@Test
	public void buyListTakesItsTitleAndPullsRowsFromNews() {
		SettingActivity center = Robolectric.buildActivity(SettingActivity.class).setup().get();
		center.findViewById(R.id.temp_buy).performClick();
		Intent open = shadowOf(center).getNextStartedActivity();
		// Built from the intent SettingActivity started, which carries the title checked next.
		MyBuyListActivity buy = Robolectric.buildActivity(MyBuyListActivity.class, open).setup().get();
		assertEquals("我的购买", ((TextView) buy.findViewById(R.id.buy_title)).getText().toString());
		ListView list = (ListView) buy.findViewById(R.id.techan_xListView);
		pullDown(list);
		// More than 2 means at least one data row besides the header and footer.
		assertTrue(AppRun.until(() -> list.getAdapter().getCount() > 2));
		int first = list.getAdapter().getCount();
		assertTrue(row(list, 1).contains("桥东区开展文明停车专项整治"));
		loadMore(list);
		assertTrue(list.getAdapter().getCount() > first);
	}

	@Test
	public void calendarChangesTheMonthItDraws() {
		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		TextView center = (TextView) activity.findViewById(R.id.calendarCenter);
		CalendarView calendar = (CalendarView) activity.findViewById(R.id.calendar);
		assertEquals("2015年01月", center.getText().toString());
		// 2015-01-01 is a Thursday: the fifth cell
		assertEquals(4, calendar.getCurrentIndex());
		activity.findViewById(R.id.calendarLeft).performClick();
		assertEquals("2014年12月", center.getText().toString());
		// After leaving the first month no cell is current, which is reported as -1.
		assertEquals(-1, calendar.getCurrentIndex());
		activity.findViewById(R.id.calendarRight).performClick();
		activity.findViewById(R.id.calendarRight).performClick();
		assertEquals("2015年02月", center.getText().toString());
		assertEquals("2015-02", calendar.getYearAndmonth());
		// a tap on the first cell of the first week (Sunday 2015-02-01) makes it the current day
		float cell = calendar.getWidth() / 7f;
		// x is the middle of the first column; the UP alone counts as the tap.
		calendar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell / 2, cell * 0.8f * 1.5f, 0));
		assertEquals(0, calendar.getCurrentIndex());
	}
}
