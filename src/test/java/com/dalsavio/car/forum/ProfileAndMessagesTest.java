/*
 * Tests UserInfo, a user's page chosen through Global.UID, and MsgActivity, the logged-in user's
 * list of replies to their posts. Navigation is checked through the globals the screens set before
 * starting the next activity: Global.FID for a post, Global.drawableImgsrc for a picture, and the
 * author fields that Activity_comment reads. The last test points Global.Host at a host that
 * cannot be reached, to check the failure path.
 */
package com.dalsavio.car.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.Activity_comment;
import com.dalsavio.car.activity.ForumInfo;
import com.dalsavio.car.activity.ImageViewActivity;
import com.dalsavio.car.activity.MsgActivity;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

/** A user's page and my reply messages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndMessagesTest extends ForumTestBase {

	@Test
	public void profileShowsHeadNicknameAndPostsThatOpen() {
		Global.UID = "1";
		UserInfo user = start(UserInfo.class, new Intent());
		ListView list = loaded(user, R.id.my_listview, 7);
		assertEquals("老司机", ((TextView) user.findViewById(R.id.edit_nickname)).getText().toString());
		assertEquals("周边适合带娃的露营地", text(row(list, 0), R.id.msgforumtype_nickname));
		// Tapping row 2 sets Global.FID to that post's id, 8, before ForumInfo starts.
		list.performItemClick(row(list, 2), 2, 2);
		next(user, ForumInfo.class);
		assertEquals("8", Global.FID);
		user.findViewById(R.id.btn_userhead).performClick();
		next(user, ImageViewActivity.class);
		assertEquals(server.base() + "/img/head1.png", Global.drawableImgsrc);
	}

	@Test
	public void aUserWithNoPostsIsToldSo() throws Exception {
		// Adds user 3 straight to the server's users table; no forum row belongs to that user.
		server.table("users").put(new JSONObject().put("u_id", "3").put("username", "13800000003")
				.put("nickname", "新车友").put("userhead", "").put("cartype1", "").put("cartype2", ""));
		Global.UID = "3";
		UserInfo user = start(UserInfo.class, new Intent());
		// The toast is the only sign of the empty result; the list never gets an adapter.
		assertTrue(AppRun.until(() -> "该用户没发过贴".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(((ListView) user.findViewById(R.id.my_listview)).getAdapter());
	}

	@Test
	public void messagesListRepliesToMyPostsClearTheMarkAndOpenPostOrReply() {
		login("1");
		SharedPreferences info = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// new_msg marks unread replies. By the time setup returns, opening MsgActivity has set it
		// back to 0.
		info.edit().putInt("new_msg", 1).commit();
		MsgActivity msg = start(MsgActivity.class, new Intent());
		assertEquals(0, info.getInt("new_msg", -1));
		// Six rows for user 1 here, against seven once the reply test in PostPageTest has added
		// one.
		ListView list = loaded(msg, R.id.forum_ListView, 6);
		assertEquals("小白车主回复我：", text(row(list, 0), R.id.msgforumtype_nickname));
		assertEquals("谢谢分享，准备入手了。", text(row(list, 0), R.id.msgforumtype_num));
		// Tapping a row opens the post that was replied to, post 5 for this row.
		list.performItemClick(row(list, 2), 2, 2);
		next(msg, ForumInfo.class);
		assertEquals("5", Global.FID);
		// The name field in a row opens a reply to that reply instead. FID becomes the post id 3,
		// and the author fields carry the replier's username and text for the hint.
		row(list, 0).findViewById(R.id.msgforumtype_name).performClick();
		next(msg, Activity_comment.class);
		assertEquals("3", Global.FID);
		assertEquals("13800000002", Global.FromAutherName);
		assertEquals("谢谢分享，准备入手了。", Global.FromAutherTitle);
	}

	@Test
	public void aFailedMessagesRequestTakesTheSpinnerDown() {
		login("1");
		// The request cannot connect, so the error path must show the toast and also take down the
		// loading dialog.
		Global.Host = "http://127.0.0.1:1/book";
		start(MsgActivity.class, new Intent());
		assertTrue(AppRun.until(() -> "失败！".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
