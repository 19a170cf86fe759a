/*
 * Exercises the car home screen: the car, city and user it shows from shared prefs, where each
 * button leads for a logged-in or a new user, picking a city from the list, and setting the city
 * from a location fix. Logins are faked by writing user_info directly, and navigation is read from
 * the home's queue of started intents. The location tests replace Geocoder with ShadowFixAddress
 * and push a fix through the shadow LocationManager. They wait for exactly one geocode before
 * checking Global, the prefs and the city button.
 */
package com.dalsavio.car.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.MyMainActivity;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.baoyang.BaoyangActivity;
import com.dalsavio.car.baoyang.BaoyangTips;
import com.dalsavio.car.cartypelist.SearchCarActivity;
import com.dalsavio.car.citylist.CityList;
import com.dalsavio.car.mother.BookList;
import com.dalsavio.car.setting.UserSetting;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.wash.XiCheActivity;
import com.dalsavio.car.webview.WebviewActivity;
import com.dalsavio.car.youhui.YouHuiListActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

/** The car home (MyMainActivity): what it shows, where its buttons lead, the located city, the city list. */
@RunWith(RobolectricTestRunner.class)
public class CarHomeTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppRun.server();
		app = RuntimeEnvironment.getApplication();
		// Global.CITY is static and the city tests write it, so clearing it keeps each test's city
		// assertions independent of the others.
		Global.CITY = "";
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Fakes a login through prefs only. No password is stored and no server login happens, so the
	 * home simply sees a stored user.
	 */
	private void logIn() {
		prefs("user_info").edit().putInt("is_login", 1).putString("username", "13800000001")
				.putString("nickname", "老司机").putString("userhead", Global.Host + "/img/head1.png").commit();
	}

	/**
	 * Clicks the button and takes the intent it started. The home is reused for every click, so
	 * the queue stays in step with the clicks.
	 */
	private String opens(MyMainActivity home, int button) {
		home.findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeShowsTheStoredCarAndCityAndEachButtonOpensItsScreen() {
		logIn();
		prefs("user_info").edit().putString("myCity", "沙河市").commit();
		prefs("cartypeinfo").edit().putString("cartype1", "大众").putString("cartype2", "速腾")
				.putString("carlogo", Global.Host + "/img/logo_dazhong.png").commit();
		MyMainActivity home = Robolectric.buildActivity(MyMainActivity.class).setup().get();

		// The car label joins cartype1 and cartype2 with no separator, and the head button shows
		// the nickname as its text.
		assertEquals("大众速腾", ((TextView) home.findViewById(R.id.text_cartype)).getText().toString());
		assertEquals("沙河市", ((Button) home.findViewById(R.id.btn_my_city)).getText().toString());
		assertEquals("老司机", ((Button) home.findViewById(R.id.img_user_head)).getText().toString());
		assertEquals(UserSetting.class.getName(), opens(home, R.id.img_user_head));
		assertEquals(CityList.class.getName(), opens(home, R.id.btn_my_city));
		assertEquals(SearchCarActivity.class.getName(), opens(home, R.id.btn_cattype_select));
		assertEquals(SearchCarActivity.class.getName(), opens(home, R.id.text_cartype));
		assertEquals(BaoyangTips.class.getName(), opens(home, R.id.btn_baoyangtips));
		assertEquals(XiCheActivity.class.getName(), opens(home, R.id.btn_xiche));
		assertEquals(YouHuiListActivity.class.getName(), opens(home, R.id.btn_meirong));
		assertEquals(BaoyangActivity.class.getName(), opens(home, R.id.btn_baoyang));
		assertEquals(BookList.class.getName(), opens(home, R.id.btn_cheyouhuodong));
		assertEquals(WebviewActivity.class.getName(), opens(home, R.id.btn_more));
		assertEquals(Global.Host + "/carserver/xr_nuochedianhua.php", Global.WebViewUrl);
		assertEquals(WebviewActivity.class.getName(), opens(home, R.id.btn_nuochedianhua));
		assertEquals(Global.Host + "/carserver/xr_more.php?id=1&", Global.WebViewUrl);
	}

	@Test
	public void aNewUserSeesDefaultsAndIsSentToRegister() {
		// Reset to 0 because the assertion below expects the advice click to change it to 1.
		Global.SET_CAR_TYPE = 0;
		MyMainActivity home = Robolectric.buildActivity(MyMainActivity.class).setup().get();

		assertEquals("车型", ((TextView) home.findViewById(R.id.text_cartype)).getText().toString());
		assertEquals("注册", ((Button) home.findViewById(R.id.img_user_head)).getText().toString());
		// Without a login, each guarded button leads to Register. The advice button also sets
		// SET_CAR_TYPE, which is checked right after it.
		assertEquals(Register.class.getName(), opens(home, R.id.btn_baoyangtips));
		assertEquals(1, Global.SET_CAR_TYPE);
		assertEquals(Register.class.getName(), opens(home, R.id.btn_cattype_select));
		assertEquals(Register.class.getName(), opens(home, R.id.img_user_head));
	}

	@Test
	public void adviceWithoutACarTypeAsksForOne() {
		logIn();
		MyMainActivity home = Robolectric.buildActivity(MyMainActivity.class).setup().get();

		// The user is logged in but no cartypeinfo is stored, so the advice button goes to the car
		// search and shows a toast instead.
		assertEquals(SearchCarActivity.class.getName(), opens(home, R.id.btn_baoyangtips));
		assertEquals("请设置车辆类型", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTappedCityIsStoredAndShownOnTheHome() {
		ActivityController<MyMainActivity> homeRun = Robolectric.buildActivity(MyMainActivity.class).setup();
		MyMainActivity home = homeRun.get();
		home.findViewById(R.id.btn_my_city).performClick();
		// The city list is built from the intent the home started, so it runs as if launched by
		// that click.
		CityList cities = Robolectric.buildActivity(CityList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		assertEquals(19, list.getCount());
		assertEquals("沙河市", list.getItemAtPosition(3));

		// A null view with position 3 and id 3 picks the fourth entry, the city asserted just
		// above.
		list.performItemClick(null, 3, 3);

		assertTrue(cities.isFinishing());
		assertEquals("沙河市", Global.CITY);
		assertEquals("沙河市", prefs("user_info").getString("myCity", ""));
		// The home shows the new city only after a pause and resume, so it picks up the choice on
		// resume, not when the list closes.
		homeRun.pause().resume();
		assertEquals("沙河市", ((Button) home.findViewById(R.id.btn_my_city)).getText().toString());
	}

	@Test
	public void aClosedHomeStopsAskingForFixes() {
		ActivityController<MyMainActivity> homeRun = Robolectric.buildActivity(MyMainActivity.class).setup();
		LocationManager manager = app.getSystemService(LocationManager.class);
		// setup registers exactly one location listener; destroying the home must remove it and
		// leave none.
		assertEquals(1, shadowOf(manager).getRequestLocationUpdateListeners().size());
		homeRun.pause().stop().destroy();
		assertEquals(0, shadowOf(manager).getRequestLocationUpdateListeners().size());
	}

	/** The device's geocoder: answers every position with the address set here. */
	@Implements(Geocoder.class)
	public static class ShadowFixAddress {
		/**
		 * Both fields are static because Robolectric creates the shadow instances itself. They are
		 * volatile and atomic because the test thread polls them while the geocode call may run on
		 * another thread.
		 */
		static volatile String address = "";
		static final AtomicInteger asked = new AtomicInteger();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, address);
			asked.incrementAndGet();
			return Collections.singletonList(a);
		}
	}

	/**
	 * Resets the shadow, builds the home so its location listener is registered, and delivers a
	 * network fix. It then waits until the geocoder has been asked exactly once and settles the
	 * follow-up work before returning the home.
	 */
	private MyMainActivity homeGetsAFix(String address, double lat, double lng) {
		ShadowFixAddress.address = address;
		ShadowFixAddress.asked.set(0);
		MyMainActivity home = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the listeners registered with the shadow
		// LocationManager, which here means the home's.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		assertTrue(AppRun.until(() -> ShadowFixAddress.asked.get() == 1));
		AppRun.settle();
		return home;
	}

	@Test
	@Config(shadows = ShadowFixAddress.class)
	public void aFixInAListedDistrictSetsTheCity() {
		// This address lies in a listed district, so the button, the prefs and Global.CITY take
		// the district name, and Global.lat and Global.lon take the fix.
		MyMainActivity home = homeGetsAFix("河北省邢台市桥西区中华大街88号", 37.06, 114.48);

		assertEquals("桥西区", ((Button) home.findViewById(R.id.btn_my_city)).getText().toString());
		assertEquals("桥西区", prefs("user_info").getString("myCity", ""));
		assertEquals("桥西区", Global.CITY);
		assertEquals(37.06, Global.lat, 1e-9);
		assertEquals(114.48, Global.lon, 1e-9);
	}

	@Test
	@Config(shadows = ShadowFixAddress.class)
	public void aFixElsewhereChangesNothing() {
		// Preset so the test can show that the fix's latitude of 39.98 is not copied when the
		// address is outside the listed districts.
		Global.lat = 37.086679;
		MyMainActivity home = homeGetsAFix("北京市海淀区中关村大街1号", 39.98, 116.31);

		// The button keeps its default label, and neither the prefs nor Global.CITY receive a
		// city.
		assertEquals("选择城市", ((Button) home.findViewById(R.id.btn_my_city)).getText().toString());
		assertEquals("", prefs("user_info").getString("myCity", ""));
		assertEquals("", Global.CITY);
		assertEquals(37.086679, Global.lat, 1e-9);
	}
}
