/*
 * Tests the offers screens. YouHuiListActivity lists offers with three sort buttons. YouHuiInfo
 * shows the offer chosen by Global.YOUHUI_ID with its reviews below. TDTJListActivity lists the
 * same shop's offers by Global.MerchantName. Buying needs a stored user, so the purchase step
 * calls WashTest.logIn first. The last test makes the first load fail, restores the host and loads
 * more, to check that the page still puts the offer row first.
 */
package com.dalsavio.car.merchants;

import static com.dalsavio.car.merchants.WashTest.column;
import static com.dalsavio.car.merchants.WashTest.next;
import static com.dalsavio.car.merchants.WashTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.pay.demo.PayDemoActivity;
import com.dalsavio.book.R;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.youhui.TDTJListActivity;
import com.dalsavio.car.youhui.YouHuiInfo;
import com.dalsavio.car.youhui.YouHuiListActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	@Before
	public void setUp() throws Exception {
		AppRun.server();
	}

	@Test
	public void offersListSortsThreeWaysAndOpensTheTappedOffer() {
		YouHuiListActivity a = Robolectric.buildActivity(YouHuiListActivity.class).setup().get();
		assertEquals("优惠活动", ((TextView) a.findViewById(R.id.text_title)).getText().toString());
		ListView list = (ListView) a.findViewById(R.id.techan_xListView);
		assertTrue(rows(list, 7));
		// Offer 1 stays first in all three orders.
		assertEquals(Arrays.asList("1", "5", "7", "2", "3", "6", "4"), column(list, "xiche_id"));
		// Adapter position 2 is the second offer, id 5. 立省52.00元 is ￥120 minus ￥68.
		assertEquals(Arrays.asList("空调清洗", "空调管路杀菌清洗，更换空调滤芯", "￥68", "￥120", "立省52.00元", "最近成交90笔", "1.0km"),
				AppRun.texts(list.getAdapter().getView(2, null, list)));
		a.findViewById(R.id.text2).performClick();
		assertTrue(AppRun.until(() -> column(list, "xiche_id").equals(Arrays.asList("1", "5", "4", "6", "2", "7", "3"))));
		a.findViewById(R.id.text3).performClick();
		assertTrue(AppRun.until(() -> column(list, "xiche_id").equals(Arrays.asList("1", "4", "7", "5", "2", "6", "3"))));

		// In the sales order, position 4 is the fourth offer, id 5.
		list.performItemClick(null, 4, 4);
		assertEquals("5", Global.YOUHUI_ID);
		assertEquals(YouHuiInfo.class, next(a));
	}

	@Test
	public void offerPageSellsTheOfferAndListsItsShopsOffers() {
		Global.YOUHUI_ID = "1";
		YouHuiInfo a = Robolectric.buildActivity(YouHuiInfo.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.forum_xListView);
		// Three rows: the offer itself at position 1, then two reviews.
		assertTrue(rows(list, 3));
		View head = list.getAdapter().getView(1, null, list);
		List<String> texts = AppRun.texts(head);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("蓝鲸洗车（中兴店）", "全年不限次普通洗车，一车一卡", "￥299",
				"立省：￥301.00", "立即购买", "电话：0319-5550101")));
		// xiche_name shows the offer's title, while m_address shows the shop's full name.
		assertEquals("洗车年卡", ((TextView) head.findViewById(R.id.xiche_name)).getText().toString());
		assertEquals("蓝鲸洗车（中兴店）", ((TextView) head.findViewById(R.id.m_address)).getText().toString());
		// paytype 1: online only
		assertEquals(View.GONE, head.findViewById(R.id.xiche_daodian).getVisibility());
		// Index 1 of the column is adapter position 2, the first review after the offer row.
		assertEquals("办卡手续简单。", column(list, "pinglun_info").get(1));
		WashTest.logIn();
		head.findViewById(R.id.xiche_buy).performClick();
		assertEquals(PayDemoActivity.class, next(a));
		// Buy stores the price and the shop's short name for PayDemoActivity.
		assertEquals("299", Global.BuyPrice);
		assertEquals("蓝鲸洗车", Global.BuyMerchant);

		head.findViewById(R.id.btn_tdtj).performClick();
		assertEquals("蓝鲸洗车", Global.MerchantName);
		assertEquals(TDTJListActivity.class, next(a));
		TDTJListActivity same = Robolectric.buildActivity(TDTJListActivity.class).setup().get();
		ListView shop = (ListView) same.findViewById(R.id.techan_xListView);
		assertTrue(rows(shop, 3));
		assertEquals(Arrays.asList("洗车年卡", "空调清洗", "轮毂翻新"), column(shop, "youhui_title"));
		same.findViewById(R.id.text3).performClick();
		assertTrue(AppRun.until(() -> column(shop, "youhui_title").equals(Arrays.asList("洗车年卡", "轮毂翻新", "空调清洗"))));
	}

	@Test
	public void loadMoreAfterAFailedFirstLoadBringsTheOfferFirst() {
		Global.YOUHUI_ID = "1";
		String host = Global.Host;
		Global.Host = "http://127.0.0.1:1/book";
		YouHuiInfo a = Robolectric.buildActivity(YouHuiInfo.class).setup().get();
		assertTrue(AppRun.until(() -> "失败！".equals(ShadowToast.getTextOfLatestToast())));
		Global.Host = host;
		a.onLoadMore();
		ListView list = (ListView) a.findViewById(R.id.forum_xListView);
		assertTrue(rows(list, 3));
		// Only the offer row has a _price key; review rows give "null" through String.valueOf.
		// After the failed start, loading more still builds the offer first and the two reviews
		// after it.
		assertEquals(Arrays.asList("299", "null", "null"), column(list, "_price"));
	}
}
