/*
 * Robolectric tests drive the book screens against the stub server from AppRun.server(): the home
 * list, search, the book page, the shelf, download and the car-type lists. A chosen book moves
 * between screens through static fields of Global, so bookPage copies one row of the server's
 * "books" table into those fields and builds GoodsInfo with no intent. tap waits for a list to
 * reach an exact row count before clicking. next starts whatever activity the previous screen
 * asked for, with the same intent. shelfRows reads the local "book" table directly, and login
 * writes a username into the "user_info" preferences before a screen runs.
 */
package com.dalsavio.car.mother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.Login;
import com.dalsavio.car.activity.MainActivityNew;
import com.dalsavio.car.activity.MyMainActivity;
import com.dalsavio.car.activity.NewsActivity;
import com.dalsavio.car.activity.NewsActivity2;
import com.dalsavio.car.cartypelist.CarTypeSetting;
import com.dalsavio.car.utils.DBHelper;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.webview.WebviewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class BooksTest {
	/**
	 * Holds the stub backend; tests read expected rows from its tables, and some change them
	 * before a screen loads.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	/** Waits for the list's rows, lays them out and taps the row at position. */
	private static void tap(AbsListView list, int rows, int position) {
		// AppRun.until returns a boolean that is asserted here. A list that never reaches exactly
		// rows entries fails at this line instead of tapping a child that does not exist.
		assertTrue(AppRun.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
		// A ListView creates no child views until it is measured and laid out. Without these two
		// calls getChildAt would return null; the 480 by 2000 box gives the list room to create
		// children for the first rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		// The position is passed as both the position and the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Starts the activity that from started last, as the system would. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start
		// request, and the assert fails if the screen started nothing or something else.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		// The activity is built with the captured intent, so any extras the caller set reach the
		// started screen.
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static List<String> texts(Activity a) {
		return AppRun.texts(a.getWindow().getDecorView());
	}

	/**
	 * Only the username key is written; the add-to-shelf tests treat that as being logged in.
	 */
	private static void login() {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("username", "zhangsan").commit();
	}

	/** Shows book i of the server's table on a book page, as the lists do. */
	private GoodsInfo bookPage(int i) throws Exception {
		// i indexes the server's JSON array, so bookPage(0) and bookPage(2) show different books,
		// which the shelf test relies on.
		JSONObject b = server.table("books").getJSONObject(i);
		Global.title = b.getString("title");
		Global.auther = b.getString("auther");
		Global.read = b.getString("read");
		Global.info = b.getString("info");
		Global.urls = b.getString("urls");
		return Robolectric.buildActivity(GoodsInfo.class).setup().get();
	}

	private static int shelfRows() {
		// A new DBHelper on Global.DataBase counts every row of the "book" table, so the result
		// covers all stored books, not one title. The cursor is closed before returning.
		Cursor c = new DBHelper(RuntimeEnvironment.getApplication(), Global.DataBase).getReadableDatabase()
				.rawQuery("select * from book", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void homeTapOpensTheBookPage() {
		MainActivityNew home = Robolectric.buildActivity(MainActivityNew.class).setup().get();
		// The home list must reach five rows, and the third one (position 2) is tapped.
		tap((ListView) home.findViewById(R.id.booklist), 5, 2);
		List<String> page = texts(next(home, GoodsInfo.class));
		assertTrue(page.contains("汽车维修入门"));
		assertTrue(page.contains("作者:王强"));
		assertTrue(page.contains("阅读:860"));
		assertTrue(page.contains("从工具使用到常见故障排除，手把手教你保养爱车。"));
	}

	@Test
	public void homeHeaderButtonsOpenTheirScreens() {
		MainActivityNew home = Robolectric.buildActivity(MainActivityNew.class).setup().get();
		// buttons and screens are parallel arrays: the button at index i must start the screen at
		// the same index.
		int[] buttons = {R.id.btn_news, R.id.btn_hbxxzy, R.id.btn_search, R.id.btn_more};
		Class<?>[] screens = {NewsActivity.class, NewsActivity2.class, SearchActivity.class, WebviewActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Each click's intent is consumed here, so the next iteration checks only the intent
			// from its own click.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// WebViewUrl is checked after the loop, so it is the value left by the last button that
		// sets it.
		assertTrue(Global.WebViewUrl.endsWith("/carserver/ziyuan.php"));
	}

	@Test
	public void searchListsTheTitlesHoldingTheTextAndATapOpensTheBook() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_edit)).setText(" 汽车 ");
		// The query has spaces around the text, yet two rows are expected below, so the search
		// must trim its input before matching.
		search.findViewById(R.id.search_btn).performClick();
		tap((ListView) search.findViewById(R.id.serach_listview), 2, 1);
		assertTrue(texts(search).containsAll(List.of("汽车构造", "汽车维修入门")));
		assertTrue(texts(next(search, GoodsInfo.class)).contains("作者:王强"));
	}

	@Test
	public void searchWithAnEmptyFieldAsksNothing() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_edit)).setText("   ");
		search.findViewById(R.id.search_btn).performClick();
		// settle lets posted work run before the checks. The adapter must still be null, which
		// shows no request was made for a blank query.
		AppRun.settle();
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) search.findViewById(R.id.serach_listview)).getAdapter());
	}

	@Test
	public void searchWithoutAMatchSaysNoData() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_edit)).setText("小说");
		search.findViewById(R.id.search_btn).performClick();
		// The empty reply arrives asynchronously, so the test waits for the toast, and no adapter
		// may be set afterwards.
		assertTrue(AppRun.until(() -> "没有数据！".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(((ListView) search.findViewById(R.id.serach_listview)).getAdapter());
	}

	@Test
	public void addingTheSameBookTwiceStoresItOnce() throws Exception {
		login();
		GoodsInfo page = bookPage(0);
		// The first add shows an alert dialog. The second add of the same book only shows a toast,
		// and the table still holds one row.
		page.findViewById(R.id.btn_add_shoppingcar).performClick();
		assertEquals("已经添加到我的书架", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		page.findViewById(R.id.btn_add_shoppingcar).performClick();
		assertEquals("已经添加到书架", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shelfRows());
	}

	@Test
	public void addingWithoutALoginOpensLoginAndStoresNothing() throws Exception {
		// No login call here, so adding must show a toast, start Login and write nothing to the
		// shelf table.
		GoodsInfo page = bookPage(0);
		page.findViewById(R.id.btn_add_shoppingcar).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, shelfRows());
	}

	@Test
	public void bookshelfShowsTheStoredBooksAndATapOpensTheBook() throws Exception {
		login();
		bookPage(0).findViewById(R.id.btn_add_shoppingcar).performClick();
		bookPage(2).findViewById(R.id.btn_add_shoppingcar).performClick();
		// bookPage(2) left this book's title in Global, so clearing it means the title checked on
		// the opened page can only come from the tapped shelf row.
		Global.title = "";
		ShujiaActivity shelf = Robolectric.buildActivity(ShujiaActivity.class).setup().get();
		// The shelf is a grid, which is why tap accepts any AbsListView. Its rows follow the order
		// the books were added, so position 1 is the second book.
		tap((AbsListView) shelf.findViewById(R.id.gridview), 2, 1);
		assertTrue(texts(shelf).containsAll(List.of("汽车构造", "安全驾驶手册")));
		List<String> page = texts(next(shelf, GoodsInfo.class));
		assertTrue(page.contains("安全驾驶手册"));
		assertTrue(page.contains("作者:李明"));
		assertTrue(page.contains("城市道路、高速公路与恶劣天气下的安全驾驶要点。"));
	}

	@Test
	public void downloadStoresTheBookFileInTheAppsFiles() throws Exception {
		GoodsInfo page = bookPage(0);
		// The buy button starts DownloadActivity. The download must finish at progress 100, and
		// the file is named after the book title plus ".txt" in the app's files directory.
		page.findViewById(R.id.btn_buy).performClick();
		DownloadActivity download = next(page, DownloadActivity.class);
		assertTrue(AppRun.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.downloadbar)).getProgress());
		assertEquals("下载完成：汽车构造.txt", ((TextView) download.findViewById(R.id.tipTextView)).getText().toString());
		// The file is read back as UTF-8 and must begin with the book's title line followed by the
		// author line.
		String text = new String(Files.readAllBytes(new File(download.getFilesDir(), "汽车构造.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("汽车构造\n作者：陈家瑞"));
	}

	@Test
	public void downloadOfAMissingFileSaysItFailed() {
		// Global is set directly because no listed book has id 99; the failed download must not
		// leave a file behind.
		Global.title = "无此书";
		Global.urls = Global.Host + "/carserver/bookfile.php?id=99";
		DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		assertTrue(AppRun.until(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("下载失败", ((TextView) download.findViewById(R.id.tipTextView)).getText().toString());
		assertFalse(new File(download.getFilesDir(), "无此书.txt").exists());
	}

	@Test
	public void categoryListShowsTheBooksOfTheCategoryAndATapOpensTheBook() {
		// cartype2 chooses the category. The list must show exactly the two books of that model
		// and not the third.
		Global.cartype2 = "速腾";
		MyMainActivity car = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		car.findViewById(R.id.btn_cheyouhuodong).performClick();
		BookList books = next(car, BookList.class);
		tap((ListView) books.findViewById(R.id.booklist), 2, 1);
		assertTrue(texts(books).containsAll(List.of("汽车构造", "汽车维修入门")));
		assertFalse(texts(books).contains("安全驾驶手册"));
		assertTrue(texts(next(books, GoodsInfo.class)).contains("汽车维修入门"));
	}

	@Test
	public void carTypeSettingListsTheModelsAndOpensTheirBooks() {
		Global.cartype1 = "大众";
		CarTypeSetting types = Robolectric.buildActivity(CarTypeSetting.class).setup().get();
		// Tapping the second model must store its name in cartype2 before BookList starts.
		// BookList then loads that model's books, which is why the test waits for them.
		tap((ListView) types.findViewById(R.id.cartype_listview), 3, 1);
		assertTrue(texts(types).containsAll(List.of("速腾", "朗逸", "帕萨特")));
		assertEquals("朗逸", Global.cartype2);
		BookList books = next(types, BookList.class);
		assertTrue(AppRun.until(() -> texts(books).contains("安全驾驶手册")));
	}

	@Test
	public void carTypeSettingWithoutModelsShowsAPlaceholderThatOpensNothing() {
		// A brand with no models yields a single placeholder row, and tapping it starts no
		// activity.
		Global.cartype1 = "宝马";
		CarTypeSetting types = Robolectric.buildActivity(CarTypeSetting.class).setup().get();
		tap((ListView) types.findViewById(R.id.cartype_listview), 1, 0);
		assertTrue(texts(types).contains("暂无分类"));
		assertNull(shadowOf(types).getNextStartedActivity());
	}
}
