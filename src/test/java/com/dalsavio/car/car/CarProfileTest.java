/*
 * Walks the car profile flow: brand, model and km through SearchCarActivity, CarTypeSetting2 and
 * two dialogs; the maintenance advice BaoyangTips derives from the stored car and km; the offers a
 * grid cell opens; and CarInfo's km edit. Logins are written straight into user_info with a stored
 * password. Server effects are checked by reading the server's users table. The advice screen
 * reads cartypeinfo when built, so tests write the prefs first and wait for the advice text before
 * reading the grid.
 */
package com.dalsavio.car.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.MyMainActivity;
import com.dalsavio.car.baoyang.BaoyangListJingZhunActivity;
import com.dalsavio.car.baoyang.BaoyangTips;
import com.dalsavio.car.baoyang.CarInfo;
import com.dalsavio.car.cartypelist.CarTypeSetting2;
import com.dalsavio.car.cartypelist.SearchCarActivity;
import com.dalsavio.car.utils.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;
import stubserver.StubServer;

/** The car profile: brand and model with km, the maintenance advice and its offers, the car info. */
@RunWith(RobolectricTestRunner.class)
public class CarProfileTest {
	/**
	 * logIn stores this as the password. The restart test expects user_info to still hold this
	 * exact value after CarInfo loads.
	 */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		app = RuntimeEnvironment.getApplication();
		// These Global fields are static; clearing them leaves the prefs written by logIn as each
		// test's only login.
		Global.USERNAME = "";
		Global.PASSWORD = "";
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Unlike CarHomeTest's helper, this one also stores a password, so screens that send the
	 * stored pair to the server have one.
	 */
	private void logIn(String username) {
		prefs("user_info").edit().putInt("is_login", 1).putString("username", username)
				.putString("password", MD5_123456).commit();
	}

	/**
	 * Scans the server's users table in order and returns the first row whose username matches, or
	 * null. Callers use getString on the result directly, so an unknown user ends the test with an
	 * exception.
	 */
	private JSONObject user(String username) throws Exception {
		for (int i = 0; i < server.table("users").length(); i++) {
			if (server.table("users").getJSONObject(i).getString("username").equals(username)) {
				return server.table("users").getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Idling the main looper runs the work the click posted, such as showing the next dialog,
	 * before the caller looks for it.
	 */
	private void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Brand, model and km go into cartypeinfo before the screen is built, because it reads them at
	 * creation. The wait ends once the advice sentence has been filled in.
	 */
	private BaoyangTips adviceFor(String km) {
		prefs("cartypeinfo").edit().putString("cartype1", "大众").putString("cartype2", "速腾").putString("km", km).commit();
		BaoyangTips tips = Robolectric.buildActivity(BaoyangTips.class).setup().get();
		TextView text = (TextView) tips.findViewById(R.id.text_baoyang_tips);
		assertTrue(AppRun.until(() -> text.getText().toString().contains("车主")));
		return tips;
	}

	/** The grid items marked icon_jianyi, by name. */
	@SuppressWarnings("unchecked")
	private List<String> marked(BaoyangTips tips) {
		GridView grid = (GridView) tips.findViewById(R.id.pGridView);
		List<String> out = new ArrayList<>();
		// Items are HashMaps, and an item is marked when itemjianyi holds the boxed icon_jianyi
		// resource id. Names are collected in grid order, which the assertions depend on.
		for (int i = 0; i < grid.getCount(); i++) {
			HashMap<String, Object> item = (HashMap<String, Object>) grid.getItemAtPosition(i);
			if (item.get("itemjianyi").equals(R.drawable.icon_jianyi)) {
				out.add((String) item.get("itemname"));
			}
		}
		return out;
	}

	@Test
	public void choosingBrandModelAndKmStoresTheCarAndOpensTheAdvice() throws Exception {
		logIn("13800000002");
		MyMainActivity home = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		home.findViewById(R.id.btn_cattype_select).performClick();
		SearchCarActivity brands = Robolectric.buildActivity(SearchCarActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView brandList = (ListView) brands.findViewById(R.id.country_lvcountry);
		assertTrue(AppRun.until(() -> brandList.getCount() == 4));

		// The brand click sets Global.cartype1 and Global.carlogo at once, before the model screen
		// is built from the started intent.
		brandList.performItemClick(null, 1, 1);
		assertEquals("丰田", Global.cartype1);
		assertEquals(Global.Host + "/img/logo_fengtian.png", Global.carlogo);
		CarTypeSetting2 models = Robolectric.buildActivity(CarTypeSetting2.class,
				shadowOf(brands).getNextStartedActivity()).setup().get();
		ListView modelList = (ListView) models.findViewById(R.id.cartype_listview);
		assertTrue(AppRun.until(() -> modelList.getAdapter() != null && modelList.getCount() == 2));
		assertEquals("凯美瑞", modelList.getItemAtPosition(1));

		modelList.performItemClick(null, 1, 1);
		// The model click opens a confirmation dialog. Confirming it opens the km dialog, which
		// becomes the latest dialog.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog km = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) km.findViewById(R.id.editTextKm)).setText("26000");
		confirm(km);

		// Success writes the car to cartypeinfo and to the user's server row, then opens the
		// advice screen.
		assertTrue(AppRun.until(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast())));
		Intent next = shadowOf(models).getNextStartedActivity();
		assertEquals(BaoyangTips.class.getName(), next.getComponent().getClassName());
		assertEquals("丰田", prefs("cartypeinfo").getString("cartype1", ""));
		assertEquals("凯美瑞", prefs("cartypeinfo").getString("cartype2", ""));
		assertEquals("26000", prefs("cartypeinfo").getString("km", ""));
		JSONObject row = user("13800000002");
		assertEquals("丰田", row.getString("cartype1"));
		assertEquals("凯美瑞", row.getString("cartype2"));
		assertEquals(Global.Host + "/img/logo_fengtian.png", row.getString("carlogo"));
		assertEquals("26000", row.getString("km"));
	}

	@Test
	public void aBrandWithoutModelsSaysSoAndItsRowChoosesNothing() {
		// CarTypeSetting2 loads models for Global.cartype1, and this brand gets only a placeholder
		// row.
		Global.cartype1 = "宝马";
		CarTypeSetting2 models = Robolectric.buildActivity(CarTypeSetting2.class).setup().get();
		ListView modelList = (ListView) models.findViewById(R.id.cartype_listview);
		assertTrue(AppRun.until(() -> modelList.getAdapter() != null));
		assertEquals(1, modelList.getCount());
		assertEquals("暂无车型", modelList.getItemAtPosition(0));

		// Clears earlier dialogs so the null check reflects only the placeholder row's click.
		ShadowAlertDialog.reset();
		modelList.performItemClick(null, 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theAdviceScoresTheKmAndMarksTheDueItems() {
		BaoyangTips tips = adviceFor("26000");

		// 26000 km gives 26% here, and 60000 km gives 60% in the CarInfo test: one percent per
		// 1000 km in both cases.
		assertEquals("您落后了全城26%的车主", ((TextView) tips.findViewById(R.id.text_baoyang_tips)).getText().toString());
		assertEquals(Arrays.asList("小保养", "防冻液", "清洗", "火花塞"), marked(tips));
		// BaoyangTips.BaoYangType is a static list that ends up equal to the marked names; the
		// offers list keeps only rows of these types.
		assertEquals(Arrays.asList("小保养", "防冻液", "清洗", "火花塞"), BaoyangTips.BaoYangType);
		tips.findViewById(R.id.btn_setcarinfo).performClick();
		assertEquals(CarInfo.class.getName(), shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLowKmPassesNinetyAndAnIntervalReachedIsNotYetDue() {
		BaoyangTips tips = adviceFor("5000");

		// At 5000 km the sentence takes its passing form and no grid item is marked.
		assertEquals("您超过了95%的车主，爱车状况良好", ((TextView) tips.findViewById(R.id.text_baoyang_tips)).getText().toString());
		assertEquals(Arrays.asList(), marked(tips));
	}

	@Test
	public void aCellListsTheOffersOfTheMarkedTypesForTheCar() {
		BaoyangTips tips = adviceFor("26000");
		GridView grid = (GridView) tips.findViewById(R.id.pGridView);
		grid.performItemClick(null, 0, 0);
		Intent next = shadowOf(tips).getNextStartedActivity();
		assertEquals(BaoyangListJingZhunActivity.class.getName(), next.getComponent().getClassName());

		BaoyangListJingZhunActivity offers = Robolectric.buildActivity(BaoyangListJingZhunActivity.class, next).setup().get();
		ListView list = (ListView) offers.findViewById(R.id.techan_xListView);
		assertTrue(AppRun.until(() -> list.getCount() > 2));
		list.measure(0, 0);
		// A tall layout makes the list create a child view for every loaded row before they are
		// read.
		list.layout(0, 0, 480, 4000);
		List<String> names = new ArrayList<>();
		// The first and last children are skipped, so only the rows between them are read. Each of
		// those must show a distance ending in km.
		for (int i = 1; i < list.getChildCount() - 1; i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.xiche_address)).getText().toString());
			assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.xiche_dis)).getText().toString().endsWith("km"));
		}
		// baoyang_tips.php's first page for 速腾 by price, kept when its type is marked (小保养, 清洗)
		assertEquals(Arrays.asList("节气门+喷油嘴清洗", "小保养（矿物机油）", "小保养（机油+机滤）", "小保养（机油+机滤）",
				"小保养（速腾专用套餐）"), names);
	}

	@Test
	public void carInfoShowsTheServersKmAndSavesAChangeThatTheAdviceFollows() throws Exception {
		logIn("13800000001");
		// km is stored as 0, so the 12000 shown afterwards can only come from this user's server
		// row.
		prefs("cartypeinfo").edit().putString("cartype1", "大众").putString("cartype2", "速腾").putString("km", "0").commit();
		CarInfo info = Robolectric.buildActivity(CarInfo.class).setup().get();
		EditText km = (EditText) info.findViewById(R.id.my_jifen);
		assertTrue(AppRun.until(() -> km.getText().toString().equals("12000")));
		assertEquals("大众速腾", ((TextView) info.findViewById(R.id.edit_cartype)).getText().toString());

		km.setText("60000");
		info.findViewById(R.id.submit).performClick();

		assertTrue(AppRun.until(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("60000", user("13800000001").getString("km"));
		assertEquals("60000", prefs("cartypeinfo").getString("km", ""));
		// A new advice screen reads the saved 60000 km, giving 60% behind and eight marked items.
		BaoyangTips tips = Robolectric.buildActivity(BaoyangTips.class).setup().get();
		TextView text = (TextView) tips.findViewById(R.id.text_baoyang_tips);
		assertTrue(AppRun.until(() -> text.getText().toString().equals("您落后了全城60%的车主")));
		assertEquals(Arrays.asList("大保养", "小保养", "刹车片", "防冻液", "清洗", "四轮定位", "轮胎", "火花塞"), marked(tips));
		info.findViewById(R.id.edit_cartype).performClick();
		assertEquals(SearchCarActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void carInfoKeepsTheStoredLoginAfterARestart() {
		logIn("13800000001");
		CarInfo info = Robolectric.buildActivity(CarInfo.class).setup().get();
		EditText km = (EditText) info.findViewById(R.id.my_jifen);
		assertTrue(AppRun.until(() -> km.getText().toString().equals("12000")));

		// Loading CarInfo must leave the stored username and password unchanged.
		assertEquals("13800000001", prefs("user_info").getString("username", ""));
		assertEquals(MD5_123456, prefs("user_info").getString("password", ""));
	}
}
