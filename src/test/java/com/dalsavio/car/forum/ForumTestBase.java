/*
 * Shared fixture for the forum tests: setUp takes the server from AppRun and clears the forum
 * globals, so each test picks its own post, type or user. Subclasses start activities with start,
 * check where a tap led with next, wait for list contents with loaded, and then read rows through
 * row and text. forumRow reads back what the server stored. login must run before any action that
 * checks for a user, because it writes the same user_info preferences the screens read.
 */
package com.dalsavio.car.forum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.car.utils.Global;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import launch.AppRun;
import stubserver.StubServer;

/** Common steps of the forum tests: fresh stand-in, a stored login as Login.java stores it, list rows. */
public abstract class ForumTestBase {
	/**
	 * Server from AppRun; tests read its tables to check what a request stored.
	 */
	protected StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		// These globals are static and outlive a single test in the same JVM, so they are cleared
		// before each test.
		Global.FORUMTYPEID = "";
		Global.FID = "";
		Global.UID = "";
	}

	/** Stores user 1 (13800000001) or 2 (13800000002) in user_info as Login does. */
	protected static void login(String uid) {
		SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// The nickname depends on uid: "1" gets 老司机 and any other value gets 小白车主. The username
		// appends uid to a fixed prefix, so uid "2" gives 13800000002.
		info.edit().putInt("is_login", 1).putString("userid", uid).putString("username", "1380000000" + uid)
				.putString("password", Global.md5("123456")).putString("nickname", uid.equals("1") ? "老司机" : "小白车主")
				.putString("userhead", "").commit();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist when
		// this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static Intent next(Activity activity, Class<?> expected) {
		// getNextStartedActivity takes the recorded intent off the queue, so each start can be
		// checked once. The assertion fails both when nothing was started and when another class
		// was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue("no start of " + expected.getSimpleName(), intent != null
				&& intent.getComponent().getClassName().equals(expected.getName()));
		return intent;
	}

	/** The adapter a list was given (without XListView's header and footer). */
	protected static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		// When a list has header or footer views it wraps the given adapter in a
		// HeaderViewListAdapter. Unwrapping it makes counts and positions leave out those rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Waits until the list holds this many rows of the adapter. */
	protected static ListView loaded(Activity activity, int listId, int rows) {
		ListView list = (ListView) activity.findViewById(listId);
		// Counts the unwrapped adapter, so rows leaves out XListView's header and footer. When
		// AppRun.until returns false, the assertion fails and reports the expected count.
		assertTrue("rows: " + rows, AppRun.until(() -> list.getAdapter() != null && adapter(list).getCount() == rows));
		// Settles once more after the count matches, before callers read rows.
		AppRun.settle();
		return list;
	}

	protected static View row(ListView list, int position) {
		// Builds a fresh row view with no recycled view, so it reflects the adapter's current data
		// rather than what is on screen.
		return adapter(list).getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The stand-in's forum row (post or comment) with this forum_id. */
	protected JSONObject forumRow(String id) throws Exception {
		JSONArray all = server.table("forum");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("forum_id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		// Returns null when no row has this id; tests use that to show nothing was stored.
		return null;
	}
}
