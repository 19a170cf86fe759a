/*
 * Shows a pull-to-refresh list of news rows and keeps a local copy of the latest refresh in the
 * "news" table. All rows live in dlist as string maps, and the adapter, the network callbacks and
 * the database code all share it. A refresh sends the first row's id with operation 1; the
 * server's list then replaces dlist and the table. Load-more sends the last row's id with
 * operation 2 and appends the result. The adapter reads dlist directly, so every change is
 * followed by setAdapter or notifyDataSetChanged to rebind the rows.
 */
package com.dalsavio.car.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.utils.DBHelper;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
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

public class MyBuyListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private TextView _title;

	/**
	 * Records the operation code of the last request: 1 for refresh, 2 for load more.
	 */
	private int _caozuo;

	private MyAdapter mAdapter1;
	/**
	 * Each map holds string values under "id", "title", "img" and "time"; rows read back from the
	 * database also carry an empty "info".
	 */
	private ArrayList<HashMap<String, Object>> dlist; // 表格数据

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private XListView mListView;
	private Handler mHandler;

	private SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_buy_list);

		DBHelper database_helper = new DBHelper(this, Global.DataBase);
		db = database_helper.getWritableDatabase();
		_title = (TextView) findViewById(R.id.buy_title);

		_title.setText(Global.SETTING_TITLE);

		// The launcher icon is shown while loading, for an empty URI and on failure; images are
		// cached in memory and on disk, and RoundedBitmapDisplayer(0) uses a corner radius of
		// zero.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		// LIFO ordering makes the most recently requested images, those of the rows just scrolled
		// into view, load first; the config is applied to the shared singleton before any row is
		// bound.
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
		// Enables the footer that triggers onLoadMore.
		mListView.setPullLoadEnable(true);

		mAdapter1 = new MyAdapter(this);
		mListView.setAdapter(mAdapter1);

		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		mHandler = new Handler();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	// 从本地数据获取新闻列表
	private void initNewsListOnDB() {
		Cursor c;

		// No selection or ordering is given, so rows come back in the table's own order; rows are
		// appended without clearing dlist first, so a second call would list every row twice.
		c = db.query("news", new String[] { "news_id", "news_title",
				"news_info", "news_img", "news_time" }, null, null, null,
				null, null);

		while (c.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", c.getString(c.getColumnIndex("news_id")));
			map.put("title", c.getString(c.getColumnIndex("news_title")));
			map.put("info", "");
			map.put("img", c.getString(c.getColumnIndex("news_img")));
			map.put("time", c.getString(c.getColumnIndex("news_time")));
			dlist.add(map);

		}
		// Setting the adapter again makes the list rebind from the filled dlist.
		mListView.setAdapter(mAdapter1);
	}

	/**
	 * Ends both the header and footer animations and sets the refresh label text.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// The first row's id becomes the reference point, for example "57" sends id=57 with
		// caozuo=1; an empty list or a non-numeric id sends 0; the request is asynchronous, so the
		// rebind and onLoad below run before the response arrives.
		int _id = 0;
		try {
			if (dlist.size() > 0) {
				_id = Integer.parseInt(dlist.get(0).get("id").toString());
			}
		} catch (NumberFormatException e) {

		}
		this.getNewsList(_id, 1);

		mListView.setAdapter(mAdapter1);
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// Uses the last row's id, or -1 when the list is empty or the id is not numeric.
		int _id = -1;
		try {
			if (dlist.size() > 0) {
				_id = Integer
						.parseInt(dlist.get(dlist.size() - 1).get("id")
								.toString());
			}
		} catch (NumberFormatException e) {

		}

		this.getNewsList(_id, 2);
		mAdapter1.notifyDataSetChanged();
		onLoad();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press only; returning false leaves the event unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}

	private void getNewsList(int _id, int _caozuo) {
		// The progress dialog is hidden in both callbacks.
		pdialog.show();
		this._caozuo = _caozuo;
		String url = Global.Host + "/carserver/news.php";
		RequestParams params = new RequestParams();
		params.put("id", _id);
		params.put("caozuo", _caozuo);

		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(MyBuyListActivity.this, "网络异常！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				pdialog.hide();
				try {
					// The body is decoded with the platform default charset; the JSON needs an int
					// "tag", and tag 1 carries the "list" array, while any other tag leaves dlist
					// unchanged and shows a toast.
					JSONObject jsObj = new JSONObject(new String(responseBody));
					int tag = jsObj.getInt("tag");
					if (tag == 1) {
						JSONArray jsArr = jsObj.getJSONArray("list");
						// Decides from the operation code passed to this call: 1 replaces the
						// rows, anything else appends them.
						if (_caozuo == 1) {
							initList(jsArr);
							mListView.setAdapter(mAdapter1);
						} else {
							moreList(jsArr);
							mAdapter1.notifyDataSetChanged();
						}
					} else {
						ToastUtil.show(MyBuyListActivity.this, "没有最新数据！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initList(JSONArray ls) {
		try {
			// Clears the rows first so a refresh replaces them; if an element fails to parse, the
			// catch logs it and dlist keeps only the rows added so far, while the table is left
			// untouched.
			dlist.clear();
			int i = 0;
			while (i < ls.length()) {
				dlist.add(getItem(ls.getJSONObject(i)));
				i++;
			}

			// The delete and all inserts commit together; ending the transaction without the
			// successful mark would roll them back and keep the old table contents.
			db.beginTransaction(); // 开始事务
			db.delete("news", null, null);
			for (int j = 0; j < dlist.size(); j++) {
				// 执行数据库insert 操作
				ContentValues values = new ContentValues();
				values.put("news_id", dlist.get(j).get("id").toString());
				values.put("news_title", dlist.get(j).get("title").toString());
				values.put("news_img", dlist.get(j).get("img").toString());
				values.put("news_time", dlist.get(j).get("time").toString());
				db.insert("news", null, values);
			}
			db.setTransactionSuccessful(); // 事务执行成功
			db.endTransaction(); // 结束事务
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends with no duplicate check, so a row the server sends again shows twice.
	 */
	private void moreList(JSONArray ls) {
		try {
			int i = 0;
			while (i < ls.length()) {
				dlist.add(getItem(ls.getJSONObject(i)));
				i++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the four fields from the JSON item; a missing key throws, the exception is logged,
	 * and the map is returned with only the keys read before it.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", obj.getString("news_id"));
			item.put("img", obj.getString("news_img"));
			item.put("title", obj.getString("news_title"));
			item.put("time", obj.getString("news_time"));
			item.put("time", obj.getString("news_time"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	// ListView Adapter
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public MyAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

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
			// Row ids are simply positions in dlist.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.news_item_list, null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder.img = (ImageView) convertView.findViewById(R.id.news_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.news_title);
				holder.time = (TextView) convertView
						.findViewById(R.id.news_time);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.

			imageLoader.displayImage(dlist.get(position).get("img").toString(),
					holder.img, options, animateFirstListener);
			// The casts hold because getItem and the database read store only strings.
			holder.title.setText((String) dlist.get(position).get("title"));
			holder.time.setText((String) dlist.get(position).get("time"));

			return convertView;
		}

		private class AnimateFirstDisplayListener extends
				SimpleImageLoadingListener {

			/**
			 * Records every URI already shown, so only the first display fades in over 500 ms and
			 * later displays of the same image appear at once; the list only ever grows.
			 */
			final List<String> displayedImages = Collections
					.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
			}
		}

	}

	/**
	 * Caches one row's child views in the row's tag so getView skips findViewById when a view is
	 * reused.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView time;
	}

}
