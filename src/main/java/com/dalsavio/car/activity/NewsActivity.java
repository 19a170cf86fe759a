/*
 * Shows a pull-to-refresh news list. Rows cached in the local "news" table are shown first, then a
 * POST to news.php either replaces the list and rewrites the cache (mode 1, refresh) or appends
 * the next page without caching it (mode 2, load more, sending the last row's id). The adapter
 * reads the shared dlist directly, and every change to dlist is followed by setAdapter or
 * notifyDataSetChanged. Tapping a row stores its id and detail URL in Global and opens
 * WebviewActivity.
 */
package com.dalsavio.car.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.utils.DBHelper;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.dalsavio.car.webview.WebviewActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: NewsActivity
 * @description: 桥东新闻
 */
public class NewsActivity extends BaseActivity implements XListView.IXListViewListener {
	/** 标题 **/
	private TextView titles;
	/**
	 * Taken at construction, before init in onCreate; it is the same singleton that init
	 * configures, so later displayImage calls use that configuration.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();// 引用
	private DisplayImageOptions options;
	/** 适配器 **/
	private MyAdapter mAdapter1;
	private XListView mListView;
	private Handler mHandler;
	/**
	 * Rows shown by the adapter, each a map with "id", "title", "img" and "time" strings; cached
	 * rows also carry an empty "info".
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	/**
	 * Last time value written into a big header row by getView.
	 */
	private String tempTime = "0";
	/**
	 * Writable database opened in onCreate, used both to read the cached list and to rewrite it on
	 * refresh.
	 */
	private SQLiteDatabase db;
	/** 1 刷新, 2 加载更多 **/
	private int _caozuo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 展示界面
		setContentView(R.layout.main_tab_news);
		// 为控件赋初值
		titles = (TextView) findViewById(R.id.titles);
		titles.setText("桥东资讯");
		DBHelper database_helper = new DBHelper(this, Global.DataBase);
		db = database_helper.getWritableDatabase();
		// 资讯展示
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bg_simple_img)
				.showImageForEmptyUri(R.drawable.bg_simple_img)
				.showImageOnFail(R.drawable.bg_simple_img)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		// Applied to the ImageLoader singleton on each onCreate: lower-priority threads, at most
		// 60 disk-cached files named by MD5, and LIFO order so the newest requested images load
		// first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
		// 初始化listview
		dlist = new ArrayList<HashMap<String, Object>>();
		// Pull-up loading is enabled here, and this activity receives both onRefresh and
		// onLoadMore.
		mListView = (XListView) findViewById(R.id.techan_xListView);
		mListView.setPullLoadEnable(true);
		mAdapter1 = new MyAdapter(this);
		mListView.setAdapter(mAdapter1);
		mListView.setXListViewListener(this);
		// 消息点击
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The list header takes position 0, so arg2 is shifted down by one; tapping the first
			// news row gives arg2 = 1 and reads dlist index 0.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 列表头部占一个位置
				Global.NEWSID = dlist.get(arg2 - 1).get("id").toString();
				String url = Global.Host + "/carserver/newsinfo.php";
				Global.WebViewUrl = url + "?id=" + Global.NEWSID;
				Intent i = new Intent(NewsActivity.this, WebviewActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});
		// The progress dialog stays up until onLoad cancels it, whichever way initNewsListOnDB
		// goes.
		mHandler = new Handler();
		// 等待
		pdialog.show();
		// 列表数据
		initNewsListOnDB();
	}

	/**
	 * Fills dlist from the cache, shows it and closes the dialog, then starts a network refresh.
	 * With an empty table, only the refresh runs and the dialog waits for its reply.
	 */
	private void initNewsListOnDB() {
		// 数据库查询
		Cursor cursor = db.query("news", new String[] { "news_id", "news_title",
				"news_info", "news_img", "news_time" }, null, null, null, null,
				null);
		// Only the news_id, title, img and time columns are read into each row; "info" is left
		// empty.
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id",
						cursor.getString(cursor.getColumnIndex("news_id")));
				map.put("title",
						cursor.getString(cursor.getColumnIndex("news_title")));
				map.put("info", "");
				map.put("img",
						cursor.getString(cursor.getColumnIndex("news_img")));
				map.put("time",
						cursor.getString(cursor.getColumnIndex("news_time")));
				dlist.add(map);
			}
			cursor.close();
			mListView.setAdapter(mAdapter1);
			onLoad();
			onRefresh();
		} else {
			cursor.close();
			onRefresh();
		}
	}

	/**
	 * Ends every request path: hides the dialog, stops both the pull-down and pull-up indicators
	 * and sets the refresh label to "just now".
	 */
	private void onLoad() {
		pdialog.cancel();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	// 刷新
	public void onRefresh() {
		// Refresh sends id 0 with mode 1, and the reply replaces the whole list.
		getNewsList(0, 1);
	}

	// 加载
	public void onLoadMore() {
		// Sends the id of the last row shown, so the next page follows it; for example, a last row
		// with id "57" requests id 57. If the list is empty or the id is not numeric, -1 is sent.
		int id = -1;
		try {
			if (dlist.size() > 0) {
				id = Integer.parseInt(dlist.get(dlist.size() - 1).get("id")
						.toString());
			}
		} catch (NumberFormatException e) {
		}
		getNewsList(id, 2);
	}

	// 获取新闻列表
	private void getNewsList(int id, int caozuo) {
		// The success callback branches on the argument, so each reply is handled in the mode of
		// its own request.
		_caozuo = caozuo;
		// 读取新闻列
		String url = Global.Host + "/carserver/news.php";
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("caozuo", caozuo);
		// Both callbacks end in onLoad, so the indicators stop on network failure, on a reply
		// whose tag is not 1, and on malformed JSON.
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(NewsActivity.this, "网络异常！");
				onLoad();
				pdialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					int tag = jsObj.getInt("tag");
					// A tag of 1 means a "list" array is present; any other tag shows "no new
					// data" and leaves dlist unchanged.
					if (tag == 1) {
						JSONArray jsArr = jsObj.getJSONArray("list");
						if (caozuo == 1) {
							initList(jsArr);
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {
							moreList(jsArr);
							mAdapter1.notifyDataSetChanged();
							onLoad();
						}
					} else {
						ToastUtil.show(NewsActivity.this, "没有最新数据！");
						onLoad();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoad();
				}
			}
		});
	}

	// 初始化数据列表
	private void initList(JSONArray jsArr) {
		try {
			dlist.clear();
			for (int i = 0; i < jsArr.length(); i++) {
				HashMap<String, Object> item = getItem(jsArr.getJSONObject(i));
				if (item != null) dlist.add(item);
			}
			// 插入数据库
			db.beginTransaction();
			db.delete("news", null, null);
			for (int i = 0; i < dlist.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("news_id", dlist.get(i).get("id").toString());
				values.put("news_title", dlist.get(i).get("title").toString());
				values.put("news_img", dlist.get(i).get("img").toString());
				values.put("news_time", dlist.get(i).get("time").toString());
				db.insert("news", null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 加载列表数据
	private void moreList(JSONArray jsArr) {
		try {
			for (int i = 0; i < jsArr.length(); i++) {
				HashMap<String, Object> item = getItem(jsArr.getJSONObject(i));
				if (item != null) dlist.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 新闻数据格式化
	private HashMap<String, Object> getItem(JSONObject obj) {
		// If a field is missing, null is returned and the callers skip the row.
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("id", obj.getString("news_id"));
			map.put("img", obj.getString("news_img"));
			map.put("title", obj.getString("news_title"));
			map.put("time", obj.getString("news_time"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return map;
	}

	/**
	 * @param view
	 * @description: 点击事件处理
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		// 返回键点击事件
		case R.id.ll_back:
			// The ll_back view closes this screen; other view ids are ignored.
			finish();
			break;
		}
	}

	// 新闻适配器
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context mContext) {
			// 初始化
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// 返回数组总数
			return dlist.size();
		}

		@Override
		public Object getItem(int position) {
			// 获取选中项的数据
			return dlist.get(position);
		}

		/**
		 * Uses the position as the id, so the id passed to the click listener is not the news id.
		 */
		@Override
		public long getItemId(int position) {
			// 获取ID
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 重写getView方法
			ViewHolder holder = null;
			// Views are inflated once and their children cached in a ViewHolder tag, so recycled
			// rows skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.news_item_list, null);
				holder.layoutBig = (RelativeLayout) convertView
						.findViewById(R.id.title_layout_big);
				holder.layoutSmall = (RelativeLayout) convertView
						.findViewById(R.id.title_layout);
				holder.titleBig = (TextView) convertView
						.findViewById(R.id.text_title_big);
				holder.imgBig = (ImageView) convertView
						.findViewById(R.id.news_img_big);
				holder.img = (ImageView) convertView.findViewById(R.id.news_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.news_title);
				holder.time = (TextView) convertView
						.findViewById(R.id.news_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 与上一条时间相同时显示小布局, 否则显示带时间的大布局
			if (position > 0
					&& dlist.get(position).get("time").toString()
							.equals(dlist.get(position - 1).get("time")
									.toString())) {
				holder.layoutBig.setVisibility(View.GONE);
				holder.layoutSmall.setVisibility(View.VISIBLE);
				NewsActivity.this.imageLoader.displayImage(dlist.get(position)
						.get("img").toString(), holder.img, options,
						animateFirstListener);
				holder.title.setText((String) dlist.get(position).get("title"));
			} else {
				tempTime = dlist.get(position).get("time").toString();
				holder.time.setText(tempTime);
				holder.layoutBig.setVisibility(View.VISIBLE);
				holder.layoutSmall.setVisibility(View.GONE);
				NewsActivity.this.imageLoader.displayImage(dlist.get(position)
						.get("img").toString(), holder.imgBig, options,
						animateFirstListener);
				holder.titleBig.setText((String) dlist.get(position)
						.get("title"));
			}
			return convertView;
		}

		/**
		 * Fades an image in over 500 ms only the first time its URI finishes loading, so a
		 * recycled row showing a known image appears without animation.
		 */
		private class AnimateFirstDisplayListener extends
				SimpleImageLoadingListener {
			/**
			 * Kept in a synchronized list; it grows by one entry per distinct image URI and is
			 * never cleared.
			 */
			final List<String> displayedImages = Collections
					.synchronizedList(new LinkedList<String>());// 同步

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);// 淡入动画
						displayedImages.add(imageUri);
					}
				}
			}
		}

		/**
		 * One listener per adapter, shared by every displayImage call, so the record of displayed
		 * images lasts as long as the adapter.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	}

	// 新闻信息
	public final class ViewHolder {
		/** 背景布局 **/
		public RelativeLayout layoutBig;
		/** 信息背景 **/
		public RelativeLayout layoutSmall;
		/** 信息题图 **/
		public ImageView imgBig;
		/** 标题 **/
		public TextView titleBig;
		/** 时间 **/
		public TextView time;
		/** 图片 **/
		public ImageView img;
		/** 标题 **/
		public TextView title;
	}
}
