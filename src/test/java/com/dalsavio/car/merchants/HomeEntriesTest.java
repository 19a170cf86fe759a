/*
 * Checks that each merchant button on MyMainActivity starts its screen. The two web entries must
 * set Global.WebViewUrl to pages the server actually serves. page fetches a URL directly over
 * HTTP, outside the Android views, and the test looks for known text in the returned HTML.
 */
package com.dalsavio.car.merchants;

import static com.dalsavio.car.merchants.WashTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.MyMainActivity;
import com.dalsavio.car.baoyang.BaoyangActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.wash.XiCheActivity;
import com.dalsavio.car.webview.WebviewActivity;
import com.dalsavio.car.youhui.YouHuiListActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import launch.AppRun;

/** The home screen's merchant entries and the two pages the stand-in makes from its data. */
@RunWith(RobolectricTestRunner.class)
public class HomeEntriesTest {

	@Before
	public void setUp() throws Exception {
		AppRun.server();
	}

	private static String page(String url) throws Exception {
		// try-with-resources closes the stream whether or not the read fails; the body is decoded
		// as UTF-8 so the Chinese text compares correctly.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void homeOpensTheMerchantScreensAndTheServersPages() throws Exception {
		MyMainActivity home = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		home.findViewById(R.id.btn_xiche).performClick();
		assertEquals(XiCheActivity.class, next(home));
		home.findViewById(R.id.btn_meirong).performClick();
		assertEquals(YouHuiListActivity.class, next(home));
		home.findViewById(R.id.btn_baoyang).performClick();
		assertEquals(BaoyangActivity.class, next(home));

		// Follows what each button loads: btn_more leads to the page with the move-car numbers,
		// and btn_nuochedianhua to the page of more services.
		home.findViewById(R.id.btn_more).performClick();
		assertEquals(WebviewActivity.class, next(home));
		String numbers = page(Global.WebViewUrl);
		// Passes the page text as the assertion message, so a failure shows what was served.
		assertTrue(numbers, numbers.contains("挪车电话") && numbers.contains("桥东区挪车服务") && numbers.contains("tel:0319-5550201"));

		home.findViewById(R.id.btn_nuochedianhua).performClick();
		assertEquals(WebviewActivity.class, next(home));
		String more = page(Global.WebViewUrl);
		assertTrue(more, more.contains("更多车主服务") && more.contains("蓝鲸洗车（中兴店）") && more.contains("tel:0319-5550107"));
	}
}
