/*
 * Tests the post page ForumInfo for post 3. Its list puts the post first and its comments after
 * it, and it pages more comments on onLoadMore. Like and reply require a login, replies are stored
 * through Activity_comment, and a picture opens full size. Each test sets Global.FID before
 * starting the page, because the page takes the post to load from that global. Replies are checked
 * both in the server's forum table and on screens that load again.
 */
package com.dalsavio.car.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.Activity_comment;
import com.dalsavio.car.activity.ForumInfo;
import com.dalsavio.car.activity.ImageViewActivity;
import com.dalsavio.car.activity.Login;
import com.dalsavio.car.activity.MsgActivity;
import com.dalsavio.car.utils.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

/** Post page, reply, picture. */
@RunWith(RobolectricTestRunner.class)
public class PostPageTest extends ForumTestBase {

	@Test
	public void postPageShowsThePostThenItsCommentsAndLoadsMore() {
		Global.FID = "3";
		ForumInfo page = start(ForumInfo.class, new Intent());
		// Six rows: the post at position 0 and the first comments; onLoadMore later brings the
		// count to 8.
		ListView list = loaded(page, R.id.forum_xListView, 6);
		View post = row(list, 0);
		assertEquals("动力够用，高速很稳，就是后排空间一般。油耗市区八个左右，高速六个多。", text(post, R.id.my_forum_info));
		// The post row hides the reply button that comment rows show.
		assertEquals(View.GONE, post.findViewById(R.id.btn_pinglun).getVisibility());
		assertEquals(View.VISIBLE, post.findViewById(R.id.forum_img3).getVisibility());
		assertEquals("小白车主", text(row(list, 1), R.id.forum_nickname));
		assertEquals("谢谢分享，准备入手了。", text(row(list, 1), R.id.forum_info));
		page.onLoadMore();
		loaded(page, R.id.forum_xListView, 8);
		assertEquals("请问后排坐三个人挤吗？", text(row(list, 7), R.id.forum_info));
	}

	@Test
	public void likeAndReplyAskForLoginThenALikeCountsOnce() throws Exception {
		Global.FID = "3";
		ForumInfo page = start(ForumInfo.class, new Intent());
		loaded(page, R.id.forum_xListView, 6);
		page.findViewById(R.id.btn_send_zan).performClick();
		// With no stored login, both buttons start Login instead of acting.
		next(page, Login.class);
		page.findViewById(R.id.btn_start_comment).performClick();
		next(page, Login.class);

		login("2");
		page.findViewById(R.id.btn_send_zan).performClick();
		// Two clicks by the same user leave forum_zan at 13. A click from a fresh page for the
		// same user also adds nothing, so a like counts once per user.
		page.findViewById(R.id.btn_send_zan).performClick();
		AppRun.settle();
		assertEquals("13", forumRow("3").getString("forum_zan"));
		ForumInfo again = start(ForumInfo.class, new Intent());
		again.findViewById(R.id.btn_send_zan).performClick();
		AppRun.settle();
		assertEquals("13", forumRow("3").getString("forum_zan"));
	}

	@Test
	public void aReplyIsStoredAndShowsOnThePostPageAndInTheAuthorsMessages() throws Exception {
		login("2");
		Global.FID = "3";
		ForumInfo page = start(ForumInfo.class, new Intent());
		ListView list = loaded(page, R.id.forum_xListView, 6);
		page.findViewById(R.id.btn_start_comment).performClick();
		// The reply screen is built from the Intent the post page started, so it gets whatever
		// that page put in it.
		Activity_comment reply = start(Activity_comment.class, next(page, Activity_comment.class));
		EditText text = (EditText) reply.findViewById(R.id.text_commment);
		// A reply to the post itself puts the post author's username in the hint.
		assertEquals("回复 13800000001", text.getHint().toString());
		text.setText("我也想买一辆");
		reply.findViewById(R.id.btn_send_comment).performClick();
		assertTrue(AppRun.until(() -> "回复成功！".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(reply.isFinishing());
		// The new reply gets forum_id 27, which no row has before; anEmptyReplyIsNotSent relies on
		// that id too. forum_id_target links the reply to post 3.
		JSONObject stored = forumRow("27");
		assertEquals("3", stored.getString("forum_id_target"));
		assertEquals("2", stored.getString("user_id"));

		// The reply button on comment row 2 targets that comment, so the hint carries the
		// commenter's username and the comment text after the colon.
		row(list, 2).findViewById(R.id.btn_pinglun).performClick();
		Activity_comment toComment = start(Activity_comment.class, next(page, Activity_comment.class));
		assertEquals("回复 13800000002：图片里是哪条路？风景不错。",
				((EditText) toComment.findViewById(R.id.text_commment)).getHint().toString());

		// A fresh page shows the new reply at position 1, ahead of the older comments, and the
		// count is still 6.
		assertEquals("我也想买一辆", text(row(loaded(start(ForumInfo.class, new Intent()), R.id.forum_xListView, 6), 1), R.id.forum_info));
		login("1");
		// As user 1, the post's author, the message list now has 7 rows, with the new reply first.
		ListView msgs = loaded(start(MsgActivity.class, new Intent()), R.id.forum_ListView, 7);
		assertEquals("小白车主回复我：", text(row(msgs, 0), R.id.msgforumtype_nickname));
		assertEquals("我也想买一辆", text(row(msgs, 0), R.id.msgforumtype_num));
	}

	@Test
	public void anEmptyReplyIsNotSent() throws Exception {
		login("2");
		Global.FID = "3";
		// Started directly with an empty text field; no row 27 appears, so nothing was stored.
		Activity_comment reply = start(Activity_comment.class, new Intent());
		reply.findViewById(R.id.btn_send_comment).performClick();
		AppRun.settle();
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(forumRow("27"));
	}

	@Test
	public void thePictureShowsFull() {
		Global.FID = "3";
		ForumInfo page = start(ForumInfo.class, new Intent());
		row(loaded(page, R.id.forum_xListView, 6), 0).findViewById(R.id.forum_img2).performClick();
		ImageViewActivity image = start(ImageViewActivity.class, next(page, ImageViewActivity.class));
		// Tapping the second picture sets the global image URL that ImageViewActivity loads; it is
		// built from the server base.
		assertEquals(server.base() + "/img/forum3_2.png", Global.drawableImgsrc);
		ImageView view = (ImageView) image.findViewById(R.id.image_view);
		// the served picture is 96 px wide, the loading and failure art 48
		assertTrue(AppRun.until(() -> view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == 96));
	}
}
