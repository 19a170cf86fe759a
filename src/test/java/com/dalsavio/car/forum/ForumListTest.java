/*
 * Checks the forum's post list and board screens against the stub server, using ForumTestBase's
 * helpers to start a screen, wait for a row count and read row views. Posts are tested for pinned
 * and image rows, paging, likes, a row's buttons, and a cache shown when no server answers. Boards
 * are tested for today's counts, opening a board's posts, and leaving out a board with a missing
 * field. Each navigation leaves its choice in a Global field, which the tests read after the
 * started screen.
 */
package com.dalsavio.car.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.Activity_comment;
import com.dalsavio.car.activity.ForumActivity;
import com.dalsavio.car.activity.ForumInfo;
import com.dalsavio.car.activity.ForumListActivity;
import com.dalsavio.car.activity.ImageViewActivity;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import launch.AppRun;

/** Post list (tab 社区) and boards. */
@RunWith(RobolectricTestRunner.class)
public class ForumListTest extends ForumTestBase {

	@Test
	public void postListShowsPinnedTitlesAndImagesPagesAndOpensThePost() {
		ForumListActivity forum = start(ForumListActivity.class, new Intent());
		// Waits for six rows. Row 0 is the pinned post, which hides the normal tag and shows its
		// pinned title.
		ListView list = loaded(forum, R.id.forum_xListView, 6);
		View pinned = row(list, 0);
		assertEquals(View.GONE, pinned.findViewById(R.id.tag_nozhiding).getVisibility());
		assertEquals("保养板块精华帖汇总", text(pinned, R.id.zhiding_info));
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.forum_img_layout).getVisibility());
		View withImage = row(list, 3);
		assertEquals("周边适合带娃的露营地", text(withImage, R.id.forum_title));
		assertEquals("老司机", text(withImage, R.id.forum_username));
		assertEquals(View.VISIBLE, withImage.findViewById(R.id.forum_img_layout).getVisibility());
		// The image row shows its image layout but leaves the second image slot invisible.
		assertEquals(View.INVISIBLE, withImage.findViewById(R.id.forum_img_2).getVisibility());

		// Loading more appends the second page, growing the list to twelve rows; row 6 is that
		// page's first post.
		forum.onLoadMore();
		loaded(forum, R.id.forum_xListView, 12);
		assertEquals("第一次上高速需要注意什么", text(row(list, 6), R.id.forum_title));

		// The click position is one more than the row index, so row 3 is clicked at position 4.
		// The chosen post's id lands in Global.FID.
		list.performItemClick(row(list, 3), 4, 4);
		next(forum, ForumInfo.class);
		assertEquals("13", Global.FID);
	}

	@Test
	public void cachedPostsShowWhenTheServerIsDown() {
		loaded(start(ForumListActivity.class, new Intent()), R.id.forum_xListView, 6);
		// The first load fills the cache. The host is then pointed where nothing answers, so the
		// second screen shows the error toast and the cached six rows.
		Global.Host = "http://127.0.0.1:1/book";
		ForumListActivity again = start(ForumListActivity.class, new Intent());
		assertTrue(AppRun.until(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast())));
		ListView list = loaded(again, R.id.forum_xListView, 6);
		assertEquals("周边适合带娃的露营地", text(row(list, 3), R.id.forum_title));
	}

	@Test
	public void aLikeCountsOncePerPostAndOnlyWhenLoggedIn() throws Exception {
		ForumListActivity forum = start(ForumListActivity.class, new Intent());
		ListView list = loaded(forum, R.id.forum_xListView, 6);
		// Without a login, the like button leads to Register instead of counting.
		row(list, 3).findViewById(R.id.btn_forum_zan).performClick();
		next(forum, Register.class);

		login("2");
		Button zan = (Button) row(list, 3).findViewById(R.id.btn_forum_zan);
		zan.performClick();
		assertEquals("7", zan.getText().toString());
		AppRun.settle();
		assertEquals("7", forumRow("13").getString("forum_zan"));
		// Tapping the same button again, and then the freshly fetched button of that row, must
		// change neither the shown count nor the server's count of 7.
		zan.performClick();
		Button again = (Button) row(list, 3).findViewById(R.id.btn_forum_zan);
		again.performClick();
		AppRun.settle();
		assertEquals("7", again.getText().toString());
		assertEquals("7", forumRow("13").getString("forum_zan"));
	}

	@Test
	public void aRecycledRowOfALikedPostShowsTheNextPostUnliked() {
		login("2");
		ForumListActivity forum = start(ForumListActivity.class, new Intent());
		ListView list = loaded(forum, R.id.forum_xListView, 6);
		View liked = row(list, 3);
		liked.findViewById(R.id.btn_forum_zan).performClick();
		AppRun.settle();
		// Binding post 4 into the liked row's view must not carry the like over, so the left
		// drawable must come from icon_live.
		Button zan = (Button) adapter(list).getView(4, liked, list).findViewById(R.id.btn_forum_zan);
		assertEquals(R.drawable.icon_live, shadowOf(zan.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void rowButtonsOpenReplyPictureAndProfile() {
		login("2");
		ForumListActivity forum = start(ForumListActivity.class, new Intent());
		View post = row(loaded(forum, R.id.forum_xListView, 6), 3);
		post.findViewById(R.id.btn_forum_huifu).performClick();
		next(forum, Activity_comment.class);
		assertEquals("13", Global.FID);
		assertEquals("老司机", Global.FromAutherName);
		// The first picture opens the viewer with that image's URL in Global.drawableImgsrc; the
		// avatar opens the author's profile with Global.UID.
		post.findViewById(R.id.forum_img_1).performClick();
		next(forum, ImageViewActivity.class);
		assertEquals(server.base() + "/img/forum13_1.png", Global.drawableImgsrc);
		post.findViewById(R.id.forum_img).performClick();
		next(forum, UserInfo.class);
		assertEquals("1", Global.UID);
	}

	@Test
	public void boardsShowTodaysCountsAndOpenTheBoardsPosts() {
		ForumActivity boards = start(ForumActivity.class, new Intent());
		ListView list = loaded(boards, R.id.forum_ListView, 4);
		// Today's counts arrive after the rows, so their text is waited for separately.
		assertTrue(AppRun.until(() -> text(row(list, 3), R.id.forumtype_num).equals("今日帖子1")));
		assertEquals("今日帖子0", text(row(list, 1), R.id.forumtype_num));
		// Here the click position equals the row index. The board's id goes to Global.FORUMTYPEID,
		// and the started intent opens that board's three posts.
		list.performItemClick(row(list, 3), 3, 3);
		Intent intent = next(boards, ForumListActivity.class);
		assertEquals("4", Global.FORUMTYPEID);
		ListView posts = loaded(start(ForumListActivity.class, intent), R.id.forum_xListView, 3);
		assertEquals("新手贴膜选什么颜色好", text(row(posts, 0), R.id.forum_title));
		assertEquals("倒车入库总是压线怎么办", text(row(posts, 2), R.id.forum_title));
	}

	@Test
	public void aBoardMissingAFieldIsLeftOut() throws Exception {
		// Removing one field from the first board in the server table makes the screen drop that
		// board, leaving three of four.
		server.table("forum_type").getJSONObject(0).remove("forum_type_info");
		ListView list = loaded(start(ForumActivity.class, new Intent()), R.id.forum_ListView, 3);
		AppRun.settle();
		assertEquals(3, adapter(list).getCount());
	}

	@Test
	public void cachedBoardsSayTodaysPostsOnce() {
		ForumActivity boards = start(ForumActivity.class, new Intent());
		ListView first = loaded(boards, R.id.forum_ListView, 4);
		assertTrue(AppRun.until(() -> text(row(first, 3), R.id.forumtype_num).equals("今日帖子1")));
		Global.Host = "http://127.0.0.1:1/book";
		ForumActivity again = start(ForumActivity.class, new Intent());
		// The offline screen shows the failure toast but must still show the cached count with its
		// label once, the same text as the live one.
		assertTrue(AppRun.until(() -> "失败！".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("今日帖子1", text(row(loaded(again, R.id.forum_ListView, 4), 3), R.id.forumtype_num));
	}
}
