/*
 * Robolectric tests cover the two news feeds, their paging, refresh, offline fallback and the web
 * page an article opens. The static helpers here are shared with NewsInfoTest. adapter unwraps the
 * HeaderViewListAdapter that XListView installs, so counts are in data rows. row builds a row with
 * getView and no view to reuse, so rows can be checked without laying out the list. loaded waits
 * for the feed list to hold an exact number of rows.
 */
package com.dalsavio.car.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.MainActivityNew;
import com.dalsavio.car.activity.NewsActivity;
import com.dalsavio.car.activity.NewsActivity2;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.setting.ActivityWebView;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.webview.WebviewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	static BaseAdapter adapter(XListView list) {
		// Casting to HeaderViewListAdapter relies on XListView wrapping whatever adapter the
		// screen sets.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View row(XListView list, int position) {
		// Passing null as the view to reuse makes the adapter inflate a fresh row each call, so a
		// row can be checked whether or not it is on screen.
		return adapter(list).getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static XListView loaded(android.app.Activity activity, int rows) {
		XListView list = (XListView) activity.findViewById(R.id.techan_xListView);
		assertTrue(AppRun.until(() -> adapter(list).getCount() == rows));
		return list;
	}

	@Test
	public void homeButtonsOpenBothFeedsWithABigRowForEachTime() {
		MainActivityNew home = Robolectric.buildActivity(MainActivityNew.class).setup().get();
		home.findViewById(R.id.btn_news).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The first feed shows ten rows. The first uses the big title layout with its date, while
		// the third hides that layout and shows the plain title instead.
		XListView list = loaded(Robolectric.buildActivity(NewsActivity.class, intent).setup().get(), 10);
		View first = row(list, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.title_layout_big).getVisibility());
		assertEquals("2026-07-31", text(first, R.id.news_time));
		assertEquals("桥东区开展文明停车专项整治", text(first, R.id.text_title_big));
		View third = row(list, 2);
		assertEquals(View.GONE, third.findViewById(R.id.title_layout_big).getVisibility());
		assertEquals("二手车交易市场迁址新区", text(third, R.id.news_title));

		home.findViewById(R.id.btn_hbxxzy).performClick();
		intent = shadowOf(home).getNextStartedActivity();
		XListView list2 = loaded(Robolectric.buildActivity(NewsActivity2.class, intent).setup().get(), 10);
		// the feed's rows replace those the shared news table showed first
		assertTrue(AppRun.until(() -> "汽车玻璃水的正确选择".equals(text(row(list2, 0), R.id.text_title_big))));
		// The second row of the second feed uses the plain title view, like the non-first rows of
		// the first feed.
		assertEquals("洗车频率多少合适", text(row(list2, 1), R.id.news_title));
	}

	@Test
	public void footerLoadsTheNextPageUntilThereIsNoMore() {
		XListView list = loaded(Robolectric.buildActivity(NewsActivity.class).setup().get(), 10);
		View footer = list.findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		// One footer click adds the four remaining articles (10 to 14). The next click finds none,
		// shows a toast and leaves the count at 14.
		assertTrue(AppRun.until(() -> adapter(list).getCount() == 14));
		assertEquals("桥东区新增三处公共停车场，共提供车位六百余个", text(row(list, 13), R.id.news_title));
		footer.performClick();
		assertTrue(AppRun.until(() -> "没有最新数据！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(14, adapter(list).getCount());
	}

	@Test
	public void aRefreshAnsweredAfterALoadMoreStillReplacesTheList() {
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		XListView list = loaded(news, 10);
		// A refresh and a load-more are both in flight when the looper settles. Either reply order
		// may win, so ten or fourteen rows both pass.
		news.onRefresh();
		news.onLoadMore();
		AppRun.settle();
		// the first page once, followed by the next page or not, as the replies come in
		int rows = adapter(list).getCount();
		assertTrue("rows: " + rows, rows == 10 || rows == 14);
	}

	@Test
	public void anArticleMissingAFieldIsLeftOut() throws Exception {
		// Removing one field from an article that falls in the first page drops just that article:
		// nine rows show instead of ten, and settling changes nothing.
		server.table("news2").getJSONObject(11).remove("news_img");
		XListView list = loaded(Robolectric.buildActivity(NewsActivity2.class).setup().get(), 9);
		AppRun.settle();
		assertEquals(9, adapter(list).getCount());
	}

	@Test
	public void pullDownRefreshesAndTheStoredPageShowsWhenOffline() throws Exception {
		XListView list = loaded(Robolectric.buildActivity(NewsActivity.class).setup().get(), 10);
		// A new article is added on the server only; the list shows it only after a refresh.
		server.table("news").put(new JSONObject().put("news_id", "15").put("news_title", "新车上牌流程简化")
				.put("news_time", "2026-08-01").put("news_img", Global.Host + "/img/news15.png").put("news_info", "x"));
		// A press at y 100 dragged to y 500 and released is a 400-pixel pull-down, which must
		// trigger a refresh that puts the new article first.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 500, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 500, 0));
		assertTrue(AppRun.until(() -> "新车上牌流程简化".equals(text(row(list, 0), R.id.text_title_big))));

		// Pointing Global.Host at a port that cannot answer makes the next load fail. The screen
		// must still show the ten stored rows, new article first, then toast the network error
		// without changing the count.
		Global.Host = "http://127.0.0.1:1/book";
		XListView offline = loaded(Robolectric.buildActivity(NewsActivity.class).setup().get(), 10);
		assertEquals("新车上牌流程简化", text(row(offline, 0), R.id.text_title_big));
		assertTrue(AppRun.until(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(10, adapter(offline).getCount());
	}

	@Test
	public void aTappedArticleOpensInTheWebPageAndBackClosesIt() {
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		XListView list = loaded(news, 10);
		// The tapped article's page URL is stored in Global.WebViewUrl before WebviewActivity
		// starts, and that activity's WebView loads exactly this URL.
		list.performItemClick(null, 1, 1);
		String url = Global.Host + "/carserver/newsinfo.php?id=14";
		assertEquals(url, Global.WebViewUrl);
		Intent intent = shadowOf(news).getNextStartedActivity();
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		page.findViewById(R.id.ll_back).performClick();
		assertTrue(page.isFinishing());

		// ActivityWebView is built with no intent, so the only way it gets its URL is
		// Global.WebViewUrl, set just before.
		Global.WebViewUrl = Global.Host + "/carserver/webviewinfo.php?type=xiche&id=1";
		ActivityWebView other = Robolectric.buildActivity(ActivityWebView.class).setup().get();
		assertEquals(Global.WebViewUrl, shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
