/*
 * Shows a scrolling list of discount offers fetched from a server and lets the user re-sort it by
 * distance, price or purchase count. onCreate sets the sort key to "dis", draws the sort arrows
 * and calls initListView, which sets up the image loader and list, shows the progress dialog and
 * triggers the first refresh. Refresh and load-more go through getYouhuiList, whose response
 * handler fills the shared dlist. MyAdapter renders dlist directly, and a row tap stores the offer
 * id in Global.YOUHUI_ID before opening YouHuiInfo. Every request outcome ends in onLoad, which
 * hides the dialog and stops the list's refresh indicators.
 */
package com.dalsavio.car.youhui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouHuiListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView mListView;
	private ArrayList<HashMap<String, Object>> dlist;
	private MyAdapter mAdapter1;
	/**
	 * Operation code of the latest getYouhuiList call: 1 means refresh, 2 means load more.
	 */
	private int _caozuo;
	// 排序方式
	private Button text1, text2, text3;
	/**
	 * Sort key sent to the server as "desc" and used to pick the arrow icons; it is one of "dis",
	 * "youhui_price" or "youhui_buy_count".
	 */
	private String _desc;
	/**
	 * Formats distances with one decimal place, for example 2.345 becomes "2.3".
	 */
	private DecimalFormat df1;
	/**
	 * Takes the same singleton that initListView configures with init before any row is drawn.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_xiche);
		text1 = (Button) this.findViewById(R.id.text1);
		text2 = (Button) this.findViewById(R.id.text2);
		text3 = (Button) this.findViewById(R.id.text3);
		((TextView) findViewById(R.id.text_title)).setText("优惠活动");
		// The sort key must be set before setButtonColor runs, because that method branches on it.
		df1 = new DecimalFormat("###.0");
		_desc = "dis";
		setButtonColor();
		initListView();
	}

	@SuppressWarnings("deprecation")
	private void initListView() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()) //
				.threadPriority(Thread.NORM_PRIORITY - 2) //
				.denyCacheImageMultipleSizesInMemory() //
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()) //
				.diskCacheFileCount(60) //
				.tasksProcessingOrder(QueueProcessingType.LIFO) //
				.writeDebugLogs() //
				.build();
		ImageLoader.getInstance().init(config);

		dlist = new ArrayList<HashMap<String, Object>>();

		mListView = (XListView) findViewById(R.id.techan_xListView);
		mListView.setPullLoadEnable(true);

		mAdapter1 = new MyAdapter(YouHuiListActivity.this);
		mListView.setAdapter(mAdapter1);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is shifted down by one before indexing dlist, so list
				// position 1 reads dlist index 0.
				Global.YOUHUI_ID = dlist.get(arg2 - 1).get("xiche_id")
						.toString();
				Intent i = new Intent(YouHuiListActivity.this,
						YouHuiInfo.class);
				startActivity(i);
			}
		});

		// The dialog shown here is hidden by onLoad on every outcome of the request that onRefresh
		// starts.
		pdialog.show();
		onRefresh();
	}

	/**
	 * The button for the active sort key gets the up arrow and the other two get the down arrow;
	 * an unknown key leaves the icons as they were.
	 */
	private void setButtonColor() {
		if (_desc.equals("youhui_price")) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.rank_arrow_up);
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.rank_arrow_down);
			// 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			text1.setCompoundDrawables(null, null, drawable1, null);
			text2.setCompoundDrawables(null, null, drawable, null);
			text3.setCompoundDrawables(null, null, drawable1, null);
		} else if (_desc.equals("dis")) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.rank_arrow_up);
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.rank_arrow_down);
			// 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			text1.setCompoundDrawables(null, null, drawable, null);
			text2.setCompoundDrawables(null, null, drawable1, null);
			text3.setCompoundDrawables(null, null, drawable1, null);
		} else if (_desc.equals("youhui_buy_count")) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.rank_arrow_up);
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.rank_arrow_down);
			// 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			text1.setCompoundDrawables(null, null, drawable1, null);
			text2.setCompoundDrawables(null, null, drawable1, null);
			text3.setCompoundDrawables(null, null, drawable, null);
		}
	}

	/**
	 * Each sort button resets the key, redraws the arrows and reloads from the top, so the list
	 * always matches the chosen order.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			YouHuiListActivity.this.finish();
			break;
		case R.id.text1:
			_desc = "dis";
			setButtonColor();
			onRefresh();
			break;
		case R.id.text2:
			_desc = "youhui_price";
			setButtonColor();
			onRefresh();
			break;
		case R.id.text3:
			_desc = "youhui_buy_count";
			setButtonColor();
			onRefresh();
			break;
		default:
			break;
		}
	}

	private void onLoad() {
		pdialog.hide();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The refresh time is shown as the fixed text "just now" rather than a timestamp.
		mListView.setRefreshTime("刚刚");
	}

	// 刷新
	@Override
	public void onRefresh() {
		// The id defaults to 0 when the list is empty or the first item's id is not an integer,
		// for example on the very first refresh.
		int id = 0;
		try {
			if (dlist.size() > 0) {
				id = Integer.parseInt(dlist.get(0).get("xiche_id").toString());
			}
		} catch (NumberFormatException e) {
		}
		getYouhuiList(id, 1);
	}

	// 加载
	@Override
	public void onLoadMore() {
		// The cursor is the sort value of the last loaded item and stays -1 when the list is empty
		// or a value fails to parse.
		double id = -1;
		try {
			if (dlist.size() > 0) {
				if (_desc.equals("youhui_price")) {
					id = Float.parseFloat(dlist.get(dlist.size() - 1)
							.get("xiche_price").toString());
				} else if (_desc.equals("youhui_buy_count")) {
					id = Float.parseFloat(dlist.get(dlist.size() - 1)
							.get("xiche_buy_count").toString());
				} else if (_desc.equals("dis")) {
					float lat, lon;
					lat = Float.parseFloat(dlist.get(dlist.size() - 1)
							.get("m_latitude").toString());
					lon = Float.parseFloat(dlist.get(dlist.size() - 1)
							.get("m_longitude").toString());
					// The distance is a plain Euclidean distance in degrees from the device
					// position in Global.lat and Global.lon, so the last item at (30.5, 120.0)
					// seen from (30.0, 120.0) gives 0.5.
					id = Math
							.sqrt((lat - Global.lat) * (lat - Global.lat)
									+ (lon - Global.lon) * (lon - Global.lon));
				}
			}
		} catch (NumberFormatException e) {
		}
		getYouhuiList(id, 2);
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity finishes only on the first press, not on key repeats. Every key returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			YouHuiListActivity.this.finish();
		}
		return false;
	}

	// 获取优惠列表
	private void getYouhuiList(double id, int caozuo) {
		_caozuo = caozuo;
		// Load-more sends no request. It only shows "no new content" and stops the loading
		// indicators.
		if (caozuo == 2) {
			ToastUtil.show(YouHuiListActivity.this, "没有新内容");
			onLoad();
			pdialog.hide();
		} else {
			String url = Global.Host + "/carserver/youhui.php";
			RequestParams params = new RequestParams();
			params.put("id", id);
			params.put("caozuo", caozuo);
			params.put("desc", _desc);
			params.put("lat", Global.lat);
			params.put("lng", Global.lon);

			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					ToastUtil.show(YouHuiListActivity.this, "网络异常");
					onLoad();
				}

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					// Decodes the response bytes with the platform's default charset.
					String str = new String(arg2);// 将byte转字符串
					JSONObject jsObj = null;
					try {
						jsObj = new JSONObject(str);
						int tag = jsObj.getInt("tag");
						// Any tag other than 1 is treated as "no data", and the current list is
						// kept.
						if (tag == 1) {
							JSONArray jsArr = jsObj.getJSONArray("list");
							// This reads the caozuo this request was sent with, so a later
							// getYouhuiList call made before it lands cannot change the branch.
							if (caozuo == 1) {
								initList(jsArr);
								// Setting the adapter again, rather than only notifying it,
								// redraws the list from its first row after the list has been
								// replaced.
								mListView.setAdapter(mAdapter1);
								onLoad();
							} else {
								moreList(jsArr);
								mAdapter1.notifyDataSetChanged();
								onLoad();
							}
						} else {
							ToastUtil.show(YouHuiListActivity.this,
									"没有最新数据！");
							onLoad();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onLoad();
					}
				}
			});
		}
	}

	// 刷新时重新加载数据
	private void initList(JSONArray jsArr) {
		try {
			// Clearing first makes a refresh replace the list. If an element fails to parse, the
			// items read before it stay and the rest are dropped.
			dlist.clear();
			for (int i = 0; i < jsArr.length(); i++) {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 加载更多数据
	private void moreList(JSONArray jsArr) {
		try {
			// Appends after the existing items so that earlier rows keep their positions.
			for (int i = 0; i < jsArr.length(); i++) {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// json界面数据
	private HashMap<String, Object> getItem(JSONObject obj) {
		// Copies the server's youhui_* fields under the xiche_* keys that the adapter and the
		// cursor logic read. A missing field stops the copy at that point, and the map is returned
		// with only the fields copied before it.
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("xiche_id", obj.getString("youhui_id"));
			item.put("xiche_username", obj.getString("youhui_username"));
			item.put("xiche_img", obj.getString("youhui_img"));
			item.put("xiche_price", obj.getString("youhui_price"));
			item.put("xiche_buy_count", obj.getString("youhui_buy_count"));
			item.put("m_logo", obj.getString("m_logo"));
			item.put("m_latitude", obj.getString("m_latitude"));
			item.put("m_longitude", obj.getString("m_longitude"));
			item.put("m_address", obj.getString("m_address"));
			item.put("m_telephone", obj.getString("m_telephone"));
			item.put("youhui_title", obj.getString("youhui_title"));
			item.put("youhui_info", obj.getString("youhui_info"));
			item.put("youhui_yuanjia", obj.getString("youhui_yuanjia"));
			// Stored as an Integer, while every other value is stored as a String.
			item.put("xiche_zhiding", obj.getInt("youhui_zhiding"));
			item.put("dis", obj.getString("dis"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	// 计算差价
	private String getPrice(String yuanjia,String price){
		// Subtracts the sale price from the original price, so "128" and "99.5" give "28.50". The
		// pattern always prints at least one integer digit and two decimals, and non-numeric input
		// throws NumberFormatException.
		Double result=Double.parseDouble(yuanjia)-Double.parseDouble(price);
		DecimalFormat df = new DecimalFormat("######0.00");
		return df.format(result);
	}
	// adapter实现

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads dlist directly, so the activity must call notifyDataSetChanged or reset the
			// adapter after changing dlist.
			return dlist.size();
		}

		@Override
		public Object getItem(int position) {
			return dlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when there is no recycled one, and its child views
			// are cached in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.xiche_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.xiche_img);
				holder.yisheng=(TextView) convertView.findViewById(R.id.xiche_text_sheng);
				holder.title = (TextView) convertView.findViewById(R.id.xiche_title);
				holder.address = (TextView) convertView.findViewById(R.id.xiche_address);
				holder.price = (TextView) convertView.findViewById(R.id.xiche_price);
				holder.buyCount = (TextView) convertView.findViewById(R.id.xiche_buy_count);
				holder.dis = (TextView) convertView.findViewById(R.id.xiche_dis);
				holder.yuanjia=(TextView) convertView.findViewById(R.id.xiche_yuanjia);
				holder.tab_zhiding = (TextView) convertView.findViewById(R.id.tab_zhiding);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(dlist.get(position).get("xiche_img")
					.toString(), holder.img, Global.options_merchant);
			holder.title
					.setText((String) dlist.get(position).get("youhui_title"));
			holder.address
					.setText((String) dlist.get(position).get("youhui_info"));
			holder.price.setText("￥"
					+ dlist.get(position).get("xiche_price"));
			holder.buyCount
					.setText("最近成交"
							+ dlist.get(position).get(
									"xiche_buy_count") + "笔");
			holder.yuanjia.setText("￥"+dlist.get(position).get("youhui_yuanjia"));
			// The "saved" amount comes from the original price and the sale price of the same row,
			// using getPrice.
			String yisheng=getPrice(dlist.get(position).get("youhui_yuanjia").toString(),dlist.get(position).get("xiche_price").toString());
			holder.yisheng.setText("立省"+yisheng+"元");
			
			// 坐标只做格式校验，距离取服务端返回的dis
			Float.parseFloat(dlist.get(position).get("m_latitude")
					.toString());
			Float.parseFloat(dlist.get(position).get("m_longitude")
					.toString());
			// The server's dis value is divided by 1000 and shown as kilometres, so "2345" becomes
			// 2.345 and is shown as "2.3km".
			double dis = Double.parseDouble(dlist.get(position).get("dis")
					.toString()) / 1000;
			// Written as a negated comparison so that NaN is also clamped. Any distance of 1 km or
			// less, such as 0.35, is shown as "1.0km".
			if (!(dis > 1)) {
				dis = 1;
			}
			holder.dis.setText(df1.format(dis) + "km");
			// Both branches set the visibility because recycled rows keep the previous row's
			// state.
			if (Integer.parseInt(dlist.get(position).get("xiche_zhiding")
					.toString()) > 0) {
				holder.tab_zhiding.setVisibility(View.VISIBLE);
			} else {
				holder.tab_zhiding.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Holds the child views of one inflated row so that getView can skip repeated findViewById
	 * lookups.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView address;
		public TextView price;
		public TextView buyCount;
		public TextView dis;
		public TextView yisheng;
		public TextView yuanjia;
		public TextView tab_zhiding;
	}

}
