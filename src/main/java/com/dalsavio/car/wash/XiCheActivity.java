/*
 * Shows a sortable, pull-to-refresh list of XiChe offers fetched from the server's xiche.php
 * endpoint. Three buttons set _desc to a sort key, which drives the arrow icons in setButtonColor
 * and the desc parameter of each request; each tap then calls onRefresh. onRefresh and onLoadMore
 * both pass through getXicheList, which only sends a request in mode 1 and whose async callback
 * rebuilds or extends dlist. dlist is the shared row store that MyAdapter reads by position to
 * bind each row. Tapping a row stores its xiche_id in Global.XICHEID and opens WashCar.
 */
package com.dalsavio.car.wash;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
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

public class XiCheActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private MyAdapter mAdapter1;
	private XListView mListView;
	/**
	 * Rows keyed by the JSON field names copied in getItem; replaced on refresh, appended on load,
	 * and read directly by MyAdapter, so the adapter must be reset or notified after each change.
	 */
	private ArrayList<HashMap<String, Object>> dlist;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private Button text1, text2, text3;
	/**
	 * Current sort key, one of "dis", "xiche_price" or "xiche_buy_count"; sent as the desc request
	 * parameter and chooses which button shows the up arrow.
	 */
	private String _desc;
	/**
	 * One-decimal formatter for distances in getView; e.g. 2.36 formats as "2.4".
	 */
	private DecimalFormat df1;
	String tempVal = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_xiche);
		text1 = (Button) this.findViewById(R.id.text1);
		text2 = (Button) this.findViewById(R.id.text2);
		text3 = (Button) this.findViewById(R.id.text3);
		df1 = new DecimalFormat("###.0");

		// Distance order is the default, and it must be set before setButtonColor and initListView
		// read it.
		_desc = "dis";

		setButtonColor();

		initListView();
	}

	private void initListView() {
		// Configures the process-wide ImageLoader singleton before any row calls displayImage;
		// LIFO order makes the most recently requested images, the rows just scrolled to, load
		// first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this.getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);

		dlist = new ArrayList<HashMap<String, Object>>();
		mListView = (XListView) this.findViewById(R.id.techan_xListView);
		mListView.setPullLoadEnable(true);

		mAdapter1 = new MyAdapter(this);
		mListView.setXListViewListener(this);
		mListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The clicked row's position runs one ahead of its dlist index, so
						// position 1 reads dlist index 0.
						Global.XICHEID = dlist
								.get(position - 1).get("xiche_id").toString();
						Intent i = new Intent(XiCheActivity.this,
								WashCar.class);
						startActivity(i);
					}
				});
		// The dialog is hidden, and onLoad called, on every callback path.
		pdialog.show();
		onRefresh();
	}

	private void setButtonColor() {
		// The button for the active key gets the up arrow and the other two get the down arrow;
		// e.g. "xiche_price" puts the up arrow on text2. Any other key changes no icon.
		if (_desc.equals("dis")) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.rank_arrow_up);
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.rank_arrow_down);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			text1.setCompoundDrawables(null, null, drawable, null); // 设置右图标
			text2.setCompoundDrawables(null, null, drawable1, null); // 设置右图标
			text3.setCompoundDrawables(null, null, drawable1, null); // 设置右图标
		} else if (_desc.equals("xiche_price")) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.rank_arrow_up);
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.rank_arrow_down);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			text1.setCompoundDrawables(null, null, drawable1, null); // 设置右图标
			text2.setCompoundDrawables(null, null, drawable, null); // 设置右图标
			text3.setCompoundDrawables(null, null, drawable1, null); // 设置右图标
		} else if (_desc.equals("xiche_buy_count")) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.rank_arrow_up);
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.rank_arrow_down);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			text1.setCompoundDrawables(null, null, drawable1, null); // 设置右图标
			text2.setCompoundDrawables(null, null, drawable1, null); // 设置右图标
			text3.setCompoundDrawables(null, null, drawable, null); // 设置右图标
		}
	}

	/**
	 * Each sort button sets _desc, redraws the arrows and reloads through onRefresh, so the list
	 * is replaced in the new order rather than appended to.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
			case R.id.text1:
				_desc = "dis";
				setButtonColor();
				onRefresh();
				break;
			case R.id.text2:
				_desc = "xiche_price";
				setButtonColor();
				onRefresh();
				break;
			case R.id.text3:
				_desc = "xiche_buy_count";
				setButtonColor();
				onRefresh();
				break;

		default:
			break;
		}
	}

	/**
	 * Ends both the pull-down and pull-up indicators; called on every finish path of a load so
	 * neither spinner stays visible.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	/**
	 * Mode of the last request sent, read back in the response callback to choose between
	 * replacing and appending rows; it is only ever set to 1 here.
	 */
	private int _caozuo;

	@Override
	public void onRefresh() {
		// The id of the first row is sent, or 0 when the list is empty or that id is not an
		// integer; mode 1 makes the response replace the whole list.
		int lid = 0;
		String dist = "0";
		String price = "0";
		String count = "999999";
		String zhiding = "0";
		try {
			if (dlist.size() > 0) {
				lid = Integer.parseInt(dlist.get(0).get("xiche_id").toString());
			}
		} catch (NumberFormatException e) {
		}
		getXicheList(lid, 1, dist, price, count, zhiding);
	}

	@Override
	public void onLoadMore() {
		// The defaults are -1 id, "0" distance, "0" price and "999999" count. From the last row,
		// only the id, the zhiding flag and the key of the current sort order are taken.
		double lid = -1;
		String dist = "0";
		String price = "0";
		String count = "999999";
		String zhiding = "0";
		try {
			if (dlist.size() > 0) {
				lid = Integer.parseInt(dlist.get(dlist.size() - 1)
						.get("xiche_id").toString());
				zhiding = dlist.get(dlist.size() - 1).get("xiche_zhiding")
						.toString();
				if (_desc.equals("xiche_price")) {
					price = dlist.get(dlist.size() - 1).get("xiche_price")
							.toString();
				} else if (_desc.equals("xiche_buy_count")) {
					count = dlist.get(dlist.size() - 1).get("xiche_buy_count")
							.toString();
				} else if (_desc.equals("dis")) {
					dist = dlist.get(dlist.size() - 1).get("dis").toString();
				}
			}

		} catch (NumberFormatException e) {
		}
		// Mode 2 makes getXicheList show its no-new-content toast and close the indicators without
		// sending a request, so the values gathered above only reach the log line below.
		getXicheList(lid, 2, dist, price, count, zhiding);
		Log.v("test", lid + "---dist:" + dist + "---" + price + "---" + count
				+ "---" + zhiding);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back finishes the activity; returning false leaves the event
		// unconsumed in every case.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) { // 判断是否有按键按下,且是返回键
			this.finish();
		}
		return false;
	}

	private void getXicheList(double lid, int caozuo, String dist,
			String price, String count, String zhiding) {
		if (caozuo == 2) {
			ToastUtil.show(XiCheActivity.this, "没有新内容");
			onLoad();
			pdialog.hide();
		} else {
			// Stored in a field because the callback runs later and has no other way to know which
			// mode this request used.
			_caozuo = caozuo;

			String url = Global.Host + "/carserver/xiche.php";
			RequestParams params = new RequestParams();
			params.put("id", lid);
			params.put("caozuo", caozuo);
			params.put("desc", _desc);
			// The position sent is whatever the shared Global fields hold at the time of the
			// request.
			params.put("lat", Global.lat);
			params.put("lng", Global.lon);
			params.put("dist", dist);
			params.put("price", price);
			params.put("count", count);
			params.put("zhiding", zhiding);

			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					ToastUtil.show(XiCheActivity.this, "网络异常！");
					onLoad();
					pdialog.hide();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						String str = new String(responseBody);
						JSONObject jsObj = new JSONObject(str);
						// Tag 1 means the list field is read; any other tag shows a no-data toast
						// and leaves dlist as it was.
						int tag = jsObj.getInt("tag");
						if (tag == 1) {

							JSONArray jsArr = jsObj.getJSONArray("list");
							if (_caozuo == 1) {// 下拉刷新
								initList(jsArr);
								// Re-attaching the adapter after dlist was replaced makes the list
								// rebuild every row from the new data.
								mListView.setAdapter(mAdapter1);
								onLoad();
								pdialog.hide();
							} else {// 上拉加载
								moreList(jsArr);
								mAdapter1.notifyDataSetChanged();
								onLoad();
								pdialog.hide();
							}
						} else {
							ToastUtil.show(XiCheActivity.this, "没有最新数据！");
							onLoad();
							pdialog.hide();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onLoad();
						pdialog.hide();
					}
				}
			});
		}
	}

	/**
	 * Clears first, so a refresh replaces the rows; if an element is not an object, the rows
	 * already added stay and the rest are dropped.
	 */
	private void initList(JSONArray jsArr) {
		try {
			dlist.clear();
			for (int i = 0; i < jsArr.length(); i++) {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends in server order behind the existing rows, stopping at the first element that is not
	 * an object just as initList does.
	 */
	private void moreList(JSONArray jsArr) {
		try {
			for (int i = 0; i < jsArr.length(); i++) {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies fields one by one, so a missing or mistyped field stops the copy and returns the map
	 * with only the earlier keys. xiche_zhiding is stored as an Integer while every other value is
	 * a String, and readers call toString before parsing.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("xiche_id", obj.getString("xiche_id"));
			item.put("xiche_username", obj.getString("xiche_username"));
			item.put("xiche_img", obj.getString("xiche_img"));
			item.put("xiche_price", obj.getString("xiche_price"));
			item.put("xiche_buy_count", obj.getString("xiche_buy_count"));

			item.put("m_logo", obj.getString("m_logo"));
			item.put("m_latitude", obj.getString("m_latitude"));
			item.put("m_longitude", obj.getString("m_longitude"));
			item.put("m_address", obj.getString("m_address"));
			item.put("m_telephone", obj.getString("m_telephone"));

			item.put("xiche_yuanjia", obj.getString("xiche_yuanjia"));
			item.put("xiche_zhiding", obj.getInt("xiche_zhiding"));
			item.put("dis", obj.getString("dis"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Returns p1 minus p2 with two decimals; e.g. "30" and "25.5" give "4.50". Non-numeric input
	 * throws NumberFormatException to the caller.
	 */
	private String getPrice(String p1, String p2) {
		Double price = Double.parseDouble(p1) - Double.parseDouble(p2);
		DecimalFormat df = new DecimalFormat("######0.00");
		return df.format(price);
	}

	/**
	 * Holds one row's child views so a recycled row skips the findViewById lookups.
	 */
	public final class ViewHolder {
		public TextView address;
		public TextView price;// 售價
		public TextView buyCount;// 銷量
		public TextView title;
		public TextView dis;// 里程
		public TextView yuanjia;// 原價
		public ImageView img;
		public TextView yisheng;// 立省金额
		public TextView tab_zhiding;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dlist.size();
		}

		@Override
		public Object getItem(int position) {
			return dlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so a row's id changes when rows are inserted ahead of
			// it.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row is inflated and its views cached in the tag; a recycled row reuses the
			// cached holder, and every field is rebound below because the recycled view still
			// shows its previous row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.xiche_item, null);

				holder.img = (ImageView) convertView
						.findViewById(R.id.xiche_img);
				holder.yisheng = (TextView) convertView
						.findViewById(R.id.xiche_text_sheng);
				holder.title = (TextView) convertView
						.findViewById(R.id.xiche_title);
				holder.address = (TextView) convertView
						.findViewById(R.id.xiche_address);
				holder.price = (TextView) convertView
						.findViewById(R.id.xiche_price);
				holder.buyCount = (TextView) convertView
						.findViewById(R.id.xiche_buy_count);
				holder.dis = (TextView) convertView.findViewById(R.id.xiche_dis);
				holder.yuanjia = (TextView) convertView.findViewById(R.id.xiche_yuanjia);
				holder.tab_zhiding = (TextView) convertView.findViewById(R.id.tab_zhiding);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			imageLoader.displayImage(dlist.get(position).get("xiche_img")
					.toString(), holder.img, Global.options_merchant);
			holder.title.setText((String) dlist.get(position).get("m_logo"));
			holder.address.setText((String) dlist.get(position).get(
					"m_address"));
			holder.price.setText("￥"
					+ dlist.get(position).get("xiche_price"));
			holder.buyCount.setText("已售"
					+ dlist.get(position).get("xiche_buy_count")
					+ "单");
			holder.yuanjia.setText("￥"
					+ dlist.get(position).get("xiche_yuanjia"));
			
			// The saving shown is the xiche_yuanjia value minus the price, formatted by getPrice.
			String yisheng = getPrice(dlist.get(position).get("xiche_yuanjia")
					.toString(), dlist.get(position).get("xiche_price")
					.toString());
			holder.yisheng.setText("立省" + yisheng + "元");

			float lat = Float.parseFloat(dlist.get(position).get("m_latitude")
					.toString());
			float lon = Float.parseFloat(dlist.get(position).get("m_longitude")
					.toString());

			// dis is divided by 1000 before "km" is appended, e.g. 2360 becomes 2.36 and shows as
			// "2.4km".
			double dist = Double.parseDouble(dlist.get(position).get("dis")
					.toString()) / 1000;

			// The negated test also catches NaN, so NaN or any distance up to 1 shows as "1.0km".
			if (!(dist > 1)) {
				dist = 1;
			}

			holder.dis.setText(df1.format(dist) + "km");
			Log.v("test", "dis:" + dist);
			Log.v("test", "dis:" + Global.lat + "---------" + Global.lon);

			// A positive xiche_zhiding shows the tab_zhiding label; zero or below hides it with
			// GONE so it takes no space in the row.
			if (Integer.parseInt(dlist.get(position).get("xiche_zhiding")
					.toString()) > 0) {
				holder.tab_zhiding.setVisibility(View.VISIBLE);
			} else {
				holder.tab_zhiding.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
