/*
 * Shows a news feed in a pull-to-refresh XListView backed by the in-memory list dlist, and opens a
 * tapped item's detail page in WebviewActivity. On start it fills the list from the local SQLite
 * table news, then always requests the newest page from news2.php. A refresh (mode 1) replaces the
 * list and rewrites the table; a load-more (mode 2) appends rows older than the last shown id. The
 * adapter groups rows that share a time under one big header row. Every request outcome ends in
 * onLoad, which closes the progress dialog and both list indicators.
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

public class NewsActivity2 extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * Shared singleton loader; onCreate configures it before the adapter is attached, and
	 * displayImage requires an initialized loader.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Rows the adapter and click handler index directly; each map holds string values under id,
	 * title, img and time.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private Handler mHandler;
	private XListView mListView;
	private MyAdapter mAdapter1;
	// 1 = refresh, 2 = load more
	private int _caozuo;
	/**
	 * Writable handle opened in onCreate; its news table caches the last refreshed page for the
	 * next start.
	 */
	private SQLiteDatabase db;
	private String tempTime = "0";
	/**
	 * The same placeholder drawable is used while loading, for an empty URI and on failure; images
	 * are cached in memory and on disk, and a corner radius of 0 draws them unrounded.
	 */
	private DisplayImageOptions options;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_news);
		DBHelper database_helper = new DBHelper(this, Global.DataBase);
		db = database_helper.getWritableDatabase();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bg_simple_img)
				.showImageForEmptyUri(R.drawable.bg_simple_img)
				.showImageOnFail(R.drawable.bg_simple_img).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(0))
				.build();

		// LIFO order loads the most recently requested images first, which are the rows just
		// scrolled into view; the disk cache keeps at most 60 files named by the MD5 of the URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
		dlist = new ArrayList<HashMap<String, Object>>();
		mListView = (XListView) findViewById(R.id.techan_xListView);
		// Enables the pull-up footer, which calls onLoadMore.
		mListView.setPullLoadEnable(true);
		mAdapter1 = new MyAdapter(this);
		mListView.setAdapter(mAdapter1);
		// Pull-down calls onRefresh and pull-up calls onLoadMore on this activity.
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// position 0 is the list header
				Global.NEWSID = dlist.get(arg2 - 1).get("id").toString();

				// The detail URL is passed through Global.WebViewUrl rather than the intent; for
				// example, id 42 gives Host + /carserver/newsinfo.php?id=42.
				String url = Global.Host + "/carserver/newsinfo.php";
				Global.WebViewUrl = url + "?id=" + Global.NEWSID;
				Intent i = new Intent(NewsActivity2.this, WebviewActivity.class);
				// If WebviewActivity is already on top, that instance is reused instead of
				// stacking another.
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}

		});
		mHandler = new Handler();

		// The dialog stays open until onLoad runs.
		pdialog.show();
		initNewsListOnDB();
	}

	/**
	 * Shows cached rows at once so the screen isn't empty during the network request, then starts
	 * a refresh in both branches. No ORDER BY is given, so rows appear in the order the query
	 * returns them.
	 */
	private void initNewsListOnDB() {
		Cursor cursor = db.query("news", new String[] { "news_id",
				"news_title", "news_info", "news_img", "news_time" }, null,
				null, null, null, null);

		// 存在数据才返回true
		if (cursor.getCount() != 0) {
			// cursor对象，默认是指向-1的位置,即定位到第一行数据的上一行,所以通过moveToNext将cursor移动到第一行
			HashMap<String, Object> item;
			while (cursor.moveToNext()) {
				item = new HashMap<String, Object>();
				item.put("id", cursor.getString(cursor.getColumnIndex("news_id")));
				item.put("title", cursor.getString(cursor.getColumnIndex("news_title")));
				// The news_info column is not read; every cached row gets an empty info.
				item.put("info", "");
				item.put("img", cursor.getString(cursor.getColumnIndex("news_img")));
				item.put("time", cursor.getString(cursor.getColumnIndex("news_time")));
				dlist.add(item);
			}
			mListView.setAdapter(mAdapter1);
			// Closes the dialog early because cached rows are already visible; the refresh below
			// still runs.
			onLoad();
			onRefresh();
		} else {
			onRefresh();
		}
		cursor.close();
	}

	/**
	 * Clears every loading state and sets the refresh-time label; called on success, on a non-1
	 * tag, on a JSON error and on network failure.
	 */
	private void onLoad() {
		pdialog.cancel();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Id 0 in mode 1 asks for the newest page.
		getNewsList(0, 1);
	}

	@Override
	public void onLoadMore() {
		// Stays -1 when the list is empty or the last id is not numeric, and the request is still
		// sent. For example, a last id of "57" sends id 57 in mode 2.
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

	/**
	 * Posts the id and mode. A reply with tag 1 hands its list to initList or moreList by mode;
	 * any other tag shows a toast. A JSON error only logs. All three paths end in onLoad.
	 */
	private void getNewsList(int id, int caozuo) {
		// onSuccess reads the argument, so a reply is handled in the mode of its own request.
		_caozuo = caozuo;
		String url = Global.Host + "/carserver/news2.php";
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("caozuo", caozuo);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(NewsActivity2.this, "网络异常！");
				onLoad();
				pdialog.cancel();
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// The body is decoded with the platform default charset.
					JSONObject jsObj = new JSONObject(new String(responseBody));
					int tag = jsObj.getInt("tag");
					if (tag == 1) {
						JSONArray jsArr = jsObj.getJSONArray("list");
						if (caozuo == 1) {
							initList(jsArr);
							// Resetting the adapter rebuilds every row from the replaced dlist.
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {
							moreList(jsArr);
							// Appended rows need only a change notice, so the scroll position is
							// kept.
							mAdapter1.notifyDataSetChanged();
							onLoad();
						}
					} else {
						ToastUtil.show(NewsActivity2.this, "没有最新数据！");
						onLoad();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					onLoad();
				}
			}

		});
	}

	/**
	 * Replaces dlist with the parsed page, then rewrites the cache table in one transaction, so
	 * the table holds exactly this page. If getJSONObject throws, the table is left untouched
	 * while dlist keeps only the rows parsed before the error.
	 */
	private void initList(JSONArray jsArr) {
		try {
			dlist.clear();
			for (int i = 0; i < jsArr.length(); i++) {
				HashMap<String, Object> item = getItem(jsArr.getJSONObject(i));
				if (item != null) dlist.add(item);
			}
			db.beginTransaction();
			// Deletes all old rows first so stale items from an earlier page do not remain.
			db.delete("news", null, null);
			for (int i = 0; i < dlist.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("news_id", dlist.get(i).get("id").toString());
				values.put("news_title", dlist.get(i).get("title").toString());
				values.put("news_img", dlist.get(i).get("img").toString());
				values.put("news_time", dlist.get(i).get("time").toString());
				db.insert("news", null, values);
			}
			// Without this mark, endTransaction would roll back the delete and inserts.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends only to dlist; the table is not changed, so loaded-more rows are not cached.
	 */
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

	/**
	 * Fields are read in order id, img, title, time. A missing field gives null, and the callers
	 * skip the row.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", obj.getString("news_id"));
			item.put("img", obj.getString("news_img"));
			item.put("title", obj.getString("news_title"));
			item.put("time", obj.getString("news_time"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return item;
	}

	/**
	 * Reads dlist directly, so changes show only after notifyDataSetChanged or setAdapter.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * One listener is shared by all rows, so its record of shown URIs covers the whole list.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		@Override
		public int getCount() {
			return dlist.size();
		}

		@Override
		public Object getItem(int arg0) {
			return dlist.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			// Position serves as the id; rows have no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view stores its child views in a holder tag so recycled views skip the
			// findViewById lookups.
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
				holder.img = (ImageView) convertView
						.findViewById(R.id.news_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.news_title);
				holder.time = (TextView) convertView
						.findViewById(R.id.news_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// items sharing the previous item's time use the small layout
			if (position > 0
					&& dlist.get(position).get("time").toString()
							.equals(dlist.get(position - 1).get("time").toString())) {
				// Both layouts are toggled every time because a recycled view may have been shown
				// in the other style.
				holder.layoutBig.setVisibility(View.GONE);
				holder.layoutSmall.setVisibility(View.VISIBLE);
				imageLoader.displayImage(dlist.get(position).get("img").toString(),
						holder.img, options, animateFirstListener);
				holder.title.setText((String) dlist.get(position).get("title"));
			} else {
				tempTime = dlist.get(position).get("time").toString();
				holder.time.setText(tempTime);
				holder.layoutBig.setVisibility(View.VISIBLE);
				holder.layoutSmall.setVisibility(View.GONE);
				imageLoader.displayImage(dlist.get(position).get("img").toString(),
						holder.imgBig, options, animateFirstListener);
				holder.titleBig.setText((String) dlist.get(position).get("title"));
			}

			return convertView;
		}
		/**
		 * Fades an image in only the first time its URI finishes loading, so images that return on
		 * scroll appear without animation.
		 */
		private class AnimateFirstDisplayListener extends
		SimpleImageLoadingListener {

	/**
	 * Grows by one entry per distinct URI and is never cleared.
	 */
	final List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				// 500 ms fade-in.
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}
	}

	/**
	 * Child views of one row, stored as the row view's tag.
	 */
	public final class ViewHolder {
		public RelativeLayout layoutBig;
		public RelativeLayout layoutSmall;
		public TextView titleBig;
		public ImageView imgBig;
		public TextView time;
		public ImageView img;
		public TextView title;
	}

	/**
	 * Handles only the back control, which closes the screen; other ids are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_back:
			finish();
			break;

		default:
			break;
		}
	}
}
