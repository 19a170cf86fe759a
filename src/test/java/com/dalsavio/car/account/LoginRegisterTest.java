/*
 * Drives the login, register and password-reset screens through their real views after
 * AppRun.server() in setUp, checking toasts, which screen opens next and what lands in the
 * user_info and cartypeinfo preferences. login and fill type into fields, click submit and call
 * AppRun.settle, so each test reads state after the reply. The seeded users have ids 1 and 2; the
 * first has a car stored and the second does not.
 */
package com.dalsavio.car.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.FindPwd;
import com.dalsavio.car.activity.Login;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.cartypelist.SearchCarActivity;
import com.dalsavio.car.utils.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

	@Before
	public void setUp() throws Exception {
		AppRun.server();
		// Reset before each test because one test sets it to 1 and Global fields are static, so
		// the value would otherwise carry into the next test.
		Global.SET_CAR_TYPE = 0;
	}

	/** Logs in through the Login screen as a user does; returns the screen after the reply. */
	static Login login(String username, String password) {
		// A fresh Login per call, so a test can log in several users in turn and inspect each
		// screen separately.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(username);
		((EditText) login.findViewById(R.id.userPwd)).setText(password);
		login.findViewById(R.id.submit).performClick();
		// The assertions after each call depend on settle having let the reply run.
		AppRun.settle();
		return login;
	}

	static SharedPreferences prefs(Activity a, String name) {
		return a.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static Activity fill(Class<? extends Activity> screen, String... fields) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		// Fields fill these ids in order, so FindPwd's two values go to username and password and
		// the nickname box is left alone.
		int[] ids = { R.id.edit_username, R.id.edit_password, R.id.edit_nickname };
		for (int i = 0; i < fields.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(fields[i]);
		}
		a.findViewById(R.id.btn_submit).performClick();
		AppRun.settle();
		return a;
	}

	@Test
	public void goodPairStoresTheLoginAndAUserWithoutCarChoosesOne() {
		Login withCar = login("13800000001", "123456");
		// isFinishing being true means Login closed itself after a good reply.
		assertTrue(withCar.isFinishing());
		// No next screen: a user with a stored car only finishes Login.
		assertNull(shadowOf(withCar).getNextStartedActivity());
		SharedPreferences info = prefs(withCar, "user_info");
		assertEquals(1, info.getInt("is_login", 0));
		assertEquals("1", info.getString("userid", ""));
		assertEquals("老司机", info.getString("nickname", ""));
		assertEquals("13800000001", info.getString("username", ""));
		// The stored password is Global.md5 of what was typed, not the plain text.
		assertEquals(Global.md5("123456"), info.getString("password", ""));
		assertEquals("大众", prefs(withCar, "cartypeinfo").getString("cartype1", ""));
		assertEquals("12000", prefs(withCar, "cartypeinfo").getString("km", ""));

		Login noCar = login("13800000002", "123456");
		assertTrue(noCar.isFinishing());
		assertEquals("2", prefs(noCar, "user_info").getString("userid", ""));
		// The default x tells an empty stored value apart from a missing key: this user's car type
		// is saved as an empty string.
		assertEquals("", prefs(noCar, "cartypeinfo").getString("cartype1", "x"));
		assertEquals(SearchCarActivity.class.getName(), shadowOf(noCar).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPairToastsAndShakes() {
		Login login = login("13800000001", "654321");
		assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// One animation on the username area is the shake.
		assertEquals(1, shadowOf((android.view.View) login.findViewById(R.id.usernamespace)).getAnimations().size());
		assertEquals(0, prefs(login, "user_info").getInt("is_login", 0));
	}

	@Test
	public void emptyPasswordSendsNothing() {
		// a request to this address would fail and toast "登陆失败！"
		Global.Host = "http://127.0.0.1:1/book";
		Login login = login("13800000001", "");
		// The empty-field check runs before any request, so the toast is the validation one.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginLinksOpenRegisterAndFindPwd() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_go_register).performClick();
		// Each link gets its own Login, so the intent checked is the only one that screen started.
		assertEquals(Register.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_go_findpwd).performClick();
		assertEquals(FindPwd.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerStoresTheLoginAndTheNewUserCanLogIn() {
		Global.SET_CAR_TYPE = 1;
		Activity reg = fill(Register.class, "13900000009", "abc123", "新车主");
		assertTrue(reg.isFinishing());
		assertEquals(SearchCarActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences info = prefs(reg, "user_info");
		assertEquals(1, info.getInt("is_login", 0));
		// New users take the next free id after the two seeded ones, here 3 and then 4.
		assertEquals("3", info.getString("userid", ""));
		assertEquals("新车主", info.getString("nickname", ""));
		assertEquals(Global.md5("abc123"), info.getString("password", ""));
		assertEquals("0", prefs(reg, "cartypeinfo").getString("km", ""));

		// a second new user gets the next id; without SET_CAR_TYPE no car screen follows
		Activity second = fill(Register.class, "13900000010", "pw", "二号");
		assertNull(shadowOf(second).getNextStartedActivity());
		assertEquals("4", prefs(second, "user_info").getString("userid", ""));

		Login login = login("13900000009", "abc123");
		assertTrue(login.isFinishing());
		assertEquals("3", prefs(login, "user_info").getString("userid", ""));
	}

	@Test
	public void registerAnswersATakenNameAndAnEmptyField() {
		// Reuses the first seeded user's name.
		Activity taken = fill(Register.class, "13800000001", "abc123", "重名");
		assertEquals("该用户名已被注册", ShadowToast.getTextOfLatestToast());
		assertFalse(taken.isFinishing());
		// A refused registration stores no login.
		assertEquals(0, prefs(taken, "user_info").getInt("is_login", 0));

		Activity empty = fill(Register.class, "13900000011", "abc123", "");
		assertEquals("用户名、密码和昵称都不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
	}

	@Test
	public void findPwdSetsANewPasswordThenLoginTakesOnlyIt() {
		Activity find = fill(FindPwd.class, "13800000002", "newpass");
		assertEquals("密码已重置，请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());

		assertFalse(login("13800000002", "123456").isFinishing());
		assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
		assertTrue(login("13800000002", "newpass").isFinishing());
		// the other user's password is untouched
		assertTrue(login("13800000001", "123456").isFinishing());

		fill(FindPwd.class, "13000000000", "x");
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}
}
