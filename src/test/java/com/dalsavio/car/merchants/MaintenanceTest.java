/*
 * Tests the maintenance screens. BaoyangActivity shows a grid of types, and BaoyangListActivity
 * lists shops for the chosen type. BaoyangInfoActivity shows one offer, and
 * TonDianBaoyangListActivity shows the same shop's other services. The screens read their choices
 * from globals (BAOYANG_TYPE, BAOYANG_ID, MerchantName), so tests set those before building a
 * screen. A car series saved in cartypeinfo narrows the list. The list helpers come from WashTest
 * and work past XListView's header and footer.
 */
package com.dalsavio.car.merchants;

import static com.dalsavio.car.merchants.WashTest.column;
import static com.dalsavio.car.merchants.WashTest.next;
import static com.dalsavio.car.merchants.WashTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.baoyang.BaoyangActivity;
import com.dalsavio.car.baoyang.BaoyangInfoActivity;
import com.dalsavio.car.baoyang.BaoyangListActivity;
import com.dalsavio.car.baoyang.TonDianBaoyangListActivity;
import com.dalsavio.car.utils.Global;

import java.util.Arrays;
import java.util.List;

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
public class MaintenanceTest {

	@Before
	public void setUp() throws Exception {
		AppRun.server();
	}

	@Test
	public void aTypeOpensItsListSortedByPriceDistanceAndSales() {
		BaoyangActivity types = Robolectric.buildActivity(BaoyangActivity.class).setup().get();
		GridView grid = (GridView) types.findViewById(R.id.pGridView);
		assertEquals(9, grid.getAdapter().getCount());
		// Grid position 1 is 小保养; the click stores it in the type global and starts the list.
		grid.performItemClick(null, 1, 1);
		assertEquals("小保养", Global.BAOYANG_TYPE);
		Intent open = shadowOf(types).getNextStartedActivity();
		assertEquals(BaoyangListActivity.class.getName(), open.getComponent().getClassName());

		BaoyangListActivity a = Robolectric.buildActivity(BaoyangListActivity.class, open).setup().get();
		assertEquals("保养", ((TextView) a.findViewById(R.id.text_title)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.techan_xListView);
		// Four data rows, so an adapter count of 6 with header and footer.
		assertTrue(rows(list, 4));
		// Default order. text2 switches to distance and text3 to sales, each reordering the same
		// four shops.
		assertEquals(Arrays.asList("6", "4", "13", "5"), column(list, "xiche_id"));
		// Adapter position 1 is the first shop, id 6. 立省121.00元 is ￥300 minus ￥179, shown with two
		// decimals.
		assertEquals(Arrays.asList("顺达汽车美容", "小保养（矿物机油）", "￥179", "￥300", "立省121.00元", "最近成交310笔", "10.8km"),
				AppRun.texts(list.getAdapter().getView(1, null, list)));
		assertEquals("距离", ((TextView) a.findViewById(R.id.text2)).getText().toString());
		a.findViewById(R.id.text2).performClick();
		assertTrue(AppRun.until(() -> column(list, "xiche_id").equals(Arrays.asList("4", "5", "6", "13"))));
		a.findViewById(R.id.text3).performClick();
		assertTrue(AppRun.until(() -> column(list, "xiche_id").equals(Arrays.asList("6", "4", "5", "13"))));

		// The tap uses the current order, sales, whose first row is shop 6.
		list.performItemClick(null, 1, 1);
		assertEquals("6", Global.BAOYANG_ID);
		assertEquals(BaoyangInfoActivity.class, next(a));
	}

	@Test
	public void theCarSeriesNarrowsTheListAndAnEmptyTypeIsComingSoon() {
		RuntimeEnvironment.getApplication().getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE).edit()
				.putString("cartype1", "丰田").putString("cartype2", "卡罗拉").commit();
		Global.BAOYANG_TYPE = "大保养";
		BaoyangListActivity a = Robolectric.buildActivity(BaoyangListActivity.class).setup().get();
		// With cartype2 卡罗拉 saved, the title names the series and only shops 3 and 1 are listed
		// for 大保养.
		assertEquals("车系：卡罗拉", ((TextView) a.findViewById(R.id.text_title)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.techan_xListView);
		assertTrue(rows(list, 2));
		assertEquals(Arrays.asList("3", "1"), column(list, "xiche_id"));

		Global.BAOYANG_TYPE = "火花塞";
		// A type with no shops brings both the no-data toast and the coming-soon dialog.
		Robolectric.buildActivity(BaoyangListActivity.class).setup();
		assertTrue(AppRun.until(() -> "没有最新数据！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("即将开放，敬请期待！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void maintenancePageShowsItsPricedLinesAndTheShopsOtherServices() {
		Global.BAOYANG_TYPE = "小保养";
		Global.BAOYANG_ID = "4";
		BaoyangInfoActivity a = Robolectric.buildActivity(BaoyangInfoActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.forum_xListView);
		assertTrue(rows(list, 2));
		View head = list.getAdapter().getView(1, null, list);
		List<String> texts = AppRun.texts(head);
		// 立省：￥121.00 is the 4S price ￥320 minus ￥199.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("车之家汽车养护中心", "小保养（机油+机滤）", "￥199", "4S店：￥320",
				"立省：￥121.00", "机油（4L）", "￥150", "机油滤芯", "￥35")));
		// a "0" price hides its line
		assertEquals(View.GONE, head.findViewById(R.id.baoyang_info_item3).getVisibility());
		assertTrue(!texts.contains("工时费"));
		// Opening the page also stores the item title for a later purchase.
		assertEquals("小保养（机油+机滤）", Global.BuyTitle);

		head.findViewById(R.id.btn_tdtj).performClick();
		// The same-shop button stores the shop's short name, not the full name shown in the
		// header.
		assertEquals("车之家养护", Global.MerchantName);
		assertEquals(TonDianBaoyangListActivity.class, next(a));
		TonDianBaoyangListActivity same = Robolectric.buildActivity(TonDianBaoyangListActivity.class).setup().get();
		ListView shop = (ListView) same.findViewById(R.id.techan_xListView);
		assertTrue(rows(shop, 3));
		assertEquals(Arrays.asList("四轮定位", "小保养（机油+机滤）", "大保养套餐（全合成机油）"), column(shop, "baoyang_name"));
		same.findViewById(R.id.text3).performClick();
		// text3 reorders the shop's three services as 4, 9, 1.
		assertTrue(AppRun.until(() -> column(shop, "xiche_id").equals(Arrays.asList("4", "9", "1"))));
	}
}
