/*
 * Robolectric tests cover push handling and the article page with its paged comments. push sends a
 * broadcast carrying a JPush action and an optional JSON extra, then runs the main looper so the
 * receiver has acted before any assert. Tests observe the receiver and the article page through
 * the Global.XMLDATA_USER preferences (newsid, new_msg and the login keys) and through
 * Global.NEWSID and Global.APPRUN, which setUp resets. Row helpers come from NewsListTest, which
 * unwraps the XListView's header adapter.
 */
package com.dalsavio.car.news;

import static com.dalsavio.car.news.NewsListTest.adapter;
import static com.dalsavio.car.news.NewsListTest.row;
import static com.dalsavio.car.news.NewsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.Main;
import com.dalsavio.car.activity.MsgActivity;
import com.dalsavio.car.activity.NewsComment;
import com.dalsavio.car.activity.NewsInfo;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsInfoTest {
	private StubServer server;
	private Application app;
	/**
	 * The preferences the push receiver and article page write; tests assert newsid, new_msg and
	 * the login keys here.
	 */
	private SharedPreferences user;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		app = RuntimeEnvironment.getApplication();
		user = app.getSharedPreferences(Global.XMLDATA_USER, Context.MODE_PRIVATE);
		// These are static, so they are reset before each test to keep one test's article id or
		// run flag out of the next.
		Global.NEWSID = "";
		Global.APPRUN = 0;
	}

	private void push(String action, String extra) {
		Intent push = new Intent(action);
		// A null extra sends the broadcast with no JSON at all, which the message and plain-open
		// cases use.
		if (extra != null) {
			push.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		}
		app.sendBroadcast(push);
		// The broadcast is delivered through the main looper; idling it runs the receiver before
		// the caller checks its effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private XListView comments(NewsInfo info, int rows) {
		XListView list = (XListView) info.findViewById(R.id.comment_xListView);
		// The count is taken from the wrapped adapter, so XListView's header and footer views are
		// not included in rows.
		assertTrue(AppRun.until(() -> list.getAdapter() != null && adapter(list).getCount() == rows));
		return list;
	}

	private void login() {
		// Login is simulated by writing the is_login flag, a user id and a username, the keys the
		// comment and share buttons read.
		user.edit().putInt("is_login", 1).putString("userid", "2").putString("username", "13800000002").commit();
	}

	@Test
	public void aNewsPushOpensTheArticleWithCommentsThatPage() {
		// An opened notification with a newsid must start NewsInfo. Its list starts with the
		// article row, whose webs view is visible, followed by the comments, newest first.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"newsid\":\"1\"}");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsInfo.class.getName(), intent.getComponent().getClassName());
		NewsInfo info = Robolectric.buildActivity(NewsInfo.class, intent).setup().get();
		XListView list = comments(info, 6);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.webs).getVisibility());
		// Opening the article resets the stored newsid to "0" and copies the id into
		// Global.NEWSID.
		assertEquals("0", user.getString("newsid", ""));
		assertEquals("1", Global.NEWSID);
		View newest = row(list, 1);
		assertEquals("小白车主", text(newest, R.id.comment_username));
		assertEquals("这家停车场晚上也开放吗？", text(newest, R.id.comment_info));
		assertEquals("大众", text(row(list, 2), R.id.cartype));
		// The footer loads one more comment (six rows become seven); a second click finds nothing
		// and only shows a toast.
		list.findViewById(R.id.xlistview_footer_content).performClick();
		assertTrue(AppRun.until(() -> adapter(list).getCount() == 7));
		assertEquals("停车场离我家很近，太方便了！", text(row(list, 6), R.id.comment_info));
		list.findViewById(R.id.xlistview_footer_content).performClick();
		assertTrue(AppRun.until(() -> "没有最新数据！".equals(ShadowToast.getTextOfLatestToast())));

		// Tapping a commenter's picture stores that user's id in Global.UID and opens UserInfo.
		row(list, 2).findViewById(R.id.comment_img).performClick();
		assertEquals("1", Global.UID);
		assertEquals(UserInfo.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReceivedNewsPushIsReadOnceByTheArticlePage() {
		// A received, not opened, push only stores the newsid; it must not raise new_msg or start
		// any activity.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"newsid\":\"3\"}");
		assertEquals("3", user.getString("newsid", ""));
		assertEquals(0, user.getInt("new_msg", 0));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Built with no intent, the page picks up the stored id, sets Global.NEWSID to it and
		// resets the preference to "0".
		NewsInfo info = Robolectric.buildActivity(NewsInfo.class).setup().get();
		comments(info, 1);
		assertTrue(AppRun.until(() -> "3".equals(Global.NEWSID)));
		assertEquals("0", user.getString("newsid", ""));
	}

	@Test
	public void aMessagePushLightsMainsRedDotAndOpensMsgActivity() {
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, null);
		// A message push sets new_msg to 1, which Main shows as a visible red dot when it starts.
		assertEquals(1, user.getInt("new_msg", 0));
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_tab_new_message).getVisibility());
		user.edit().putInt("new_msg", 0).commit();
		// pause and resume make Main read new_msg again; with it cleared, the dot held in
		// Global.RedPoint1 is hidden.
		main.pause().resume();
		assertEquals(View.GONE, Global.RedPoint1.getVisibility());
		// A received notification with no newsid shows the same dot again without Main resuming.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{}");
		assertEquals(View.VISIBLE, Global.RedPoint1.getVisibility());

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, null);
		assertEquals(MsgActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLoggedInUsersCommentIsStoredAndListed() {
		Global.NEWSID = "14";
		ActivityController<NewsInfo> page = Robolectric.buildActivity(NewsInfo.class).setup();
		NewsInfo info = page.get();
		XListView list = comments(info, 3);
		// Without login the comment button opens Register instead of the comment screen.
		info.findViewById(R.id.btn_start_comment).performClick();
		assertEquals(Register.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		login();
		info.findViewById(R.id.btn_start_comment).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		NewsComment comment = Robolectric.buildActivity(NewsComment.class, intent).setup().get();
		((EditText) comment.findViewById(R.id.text_commment)).setText(" 晚上十点以后还能进吗 ");
		// The padded text is sent trimmed, and after the success toast the comment screen finishes
		// itself.
		comment.findViewById(R.id.btn_send_comment).performClick();
		assertTrue(AppRun.until(() -> "评论成功！".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(comment.isFinishing());

		// Resuming the page reloads the comments. The new one appears first after the article row,
		// under the name the server holds for user id 2, not the username written by login.
		page.pause().resume();
		assertTrue(AppRun.until(() -> adapter(list).getCount() == 4));
		assertEquals("晚上十点以后还能进吗", text(row(list, 1), R.id.comment_info));
		assertEquals("小白车主", text(row(list, 1), R.id.comment_username));
	}

	@Test
	public void aCommentShorterThanFourCharactersIsRefused() throws Exception {
		Global.NEWSID = "14";
		login();
		NewsComment comment = Robolectric.buildActivity(NewsComment.class).setup().get();
		((EditText) comment.findViewById(R.id.text_commment)).setText("  好评啊 ");
		comment.findViewById(R.id.btn_send_comment).performClick();
		AppRun.settle();
		assertEquals("回复字数不能小于4个字", ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());
		assertEquals(8, server.table("news_comments").length());
	}

	@Test
	public void shareHandsTheInviteLinkToTheChooser() {
		login();
		Global.NEWSID = "14";
		NewsInfo info = Robolectric.buildActivity(NewsInfo.class).setup().get();
		// The button wraps an ACTION_SEND intent in a chooser; its text is an invite path ending
		// with the logged-in username.
		info.findViewById(R.id.btn_send_zan).performClick();
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/app/index.php?username=13800000002"));
	}

	@Test
	public void backFromAPushedArticleOpensMainUnlessTheAppRuns() {
		Global.NEWSID = "14";
		NewsInfo info = Robolectric.buildActivity(NewsInfo.class).setup().get();
		// With APPRUN 0 the back button starts Main and finishes. With APPRUN 1 it only finishes,
		// starting nothing.
		info.findViewById(R.id.ll_back).performClick();
		assertEquals(Main.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
		Global.APPRUN = 1;
		NewsInfo running = Robolectric.buildActivity(NewsInfo.class).setup().get();
		running.findViewById(R.id.ll_back).performClick();
		assertNull(shadowOf(running).getNextStartedActivity());
		assertTrue(running.isFinishing());
		// their comment replies are taken here, not by the next test's screen
		AppRun.settle();
	}
}
