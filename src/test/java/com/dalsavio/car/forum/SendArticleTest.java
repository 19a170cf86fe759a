/*
 * Tests posting from ForumListActivity. Until a user is stored, the post button starts Login;
 * after that it starts SendArticle. SendArticle rejects an empty title, then an empty body, and on
 * success stores the row and finishes. The list screen is held through an ActivityController, so
 * pausing and resuming the same activity makes it load again and show the new post.
 */
package com.dalsavio.car.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.ForumListActivity;
import com.dalsavio.car.activity.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

/** New post from the post list. */
@RunWith(RobolectricTestRunner.class)
public class SendArticleTest extends ForumTestBase {

	@Test
	public void aNewPostIsStoredAndHeadsTheListBelowThePinnedOnes() throws Exception {
		ActivityController<ForumListActivity> controller = Robolectric.buildActivity(ForumListActivity.class).setup();
		ForumListActivity forum = controller.get();
		ListView list = loaded(forum, R.id.forum_xListView, 6);
		forum.findViewById(R.id.btn_fayie).performClick();
		// Starts Login because no user is stored yet.
		next(forum, Login.class);

		login("2");
		forum.findViewById(R.id.btn_fayie).performClick();
		SendArticle send = start(SendArticle.class, next(forum, SendArticle.class));
		send.findViewById(R.id.btn_send_article).performClick();
		// Both fields are empty and only the title message appears, so the title is checked first.
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.edit_forum_title)).setText("求推荐行车记录仪");
		send.findViewById(R.id.btn_send_article).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.edit_forum_info)).setText("预算三百以内，夜视要好。");
		send.findViewById(R.id.btn_send_article).performClick();
		assertTrue(AppRun.until(() -> "发帖成功！".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(send.isFinishing());
		// The post takes forum_id 27, the same id a new reply gets in PostPageTest.
		JSONObject stored = forumRow("27");
		assertEquals("求推荐行车记录仪", stored.getString("forum_title"));
		assertEquals("2", stored.getString("user_id"));

		// Pausing and resuming the same activity makes the list load again. The new post appears
		// at position 2, after the two pinned posts.
		controller.pause().resume();
		assertTrue(AppRun.until(() -> text(row(list, 2), R.id.forum_title).equals("求推荐行车记录仪")));
		assertEquals("小白车主", text(row(list, 2), R.id.forum_username));
	}
}
