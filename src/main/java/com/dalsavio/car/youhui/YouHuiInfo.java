/*
 * Shows one discount offer as the top row of a pull-to-refresh list, with its user comments paged
 * below it. onCreate sets up image loading and the adapter, then calls onRefresh. onRefresh and
 * onLoadMore take an id cursor from the rows in dlist and pass it to getYouhuiInfoList, which
 * posts it to the server and rebuilds or extends dlist from the JSON reply. After a refresh, the
 * offer header from getItem1 comes first and comments from getItem follow, and MyAdapter.getView
 * relies on that order. Binding the header row also fills shared Global purchase fields, and its
 * buttons open payment, calling, detail and registration screens.
 */
package com.dalsavio.car.youhui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.pay.demo.PayDaoDianActivity;
import com.alipay.sdk.pay.demo.PayDemoActivity;
import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.setting.ActivityWebView;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.dalsavio.car.wash.MapActivity;
import com.dalsavio.car.wash.WashCar;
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

public class YouHuiInfo extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Operation of the latest request: 1 = refresh, 2 = load more. The response handler reads its
	 * own request's caozuo, so a refresh answered after a later load-more still replaces the list.
	 */
	private int _caozuo;
	/**
	 * Phone number of the header row, copied from the tel view's tag when it is tapped and read
	 * again by the dialog's confirm button to build the call intent.
	 */
	private String _tels;

	/**
	 * Rows shown by MyAdapter, each a string-keyed map. A refresh puts the header map from
	 * getItem1 first (id "0", keys starting with "_" plus paytype), and comment maps from getItem
	 * follow with the comment id as "id". onRefresh reads the first row's id and onLoadMore reads
	 * the last row's id.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private XListView mListView;
	private MyAdapter mAdapter1;

	/**
	 * Singleton loader used by getView for the offer image and commenter avatars; it must be
	 * initialised by the init call in onCreate before use.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiche_info_list);
		((TextView) findViewById(R.id.tv_category_title)).setText("优惠活动");

		// Worker threads run below normal priority, only one size of each image is kept in memory,
		// disk files are named by MD5 and capped at 60, and the most recently queued image is
		// loaded first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();

		ImageLoader.getInstance().init(config);

		dlist = new ArrayList<HashMap<String, Object>>();

		mListView = (XListView) findViewById(R.id.forum_xListView);
		// Enables the footer that triggers onLoadMore.
		mListView.setPullLoadEnable(true);
		mAdapter1 = new MyAdapter(this);
		mListView.setAdapter(mAdapter1);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

			}

		});

		// The dialog stays up until onLoad hides it after the first reply or failure.
		pdialog.show();
		onRefresh();
	}

	@Override
	public void onRefresh() { // 下拉刷新事件
		// After a refresh the first row is the header with id "0", so a refresh sends id 0 both
		// then and when dlist is empty. A non-numeric id is ignored and also leaves 0.
		int id = 0;
		try {
			if (dlist.size() > 0)
				id = Integer.parseInt(dlist.get(0).get("id")
						.toString());
		} catch (NumberFormatException e) {
		}
		getYouhuiInfoList(id, 1);
	}

	@Override
	public void onLoadMore() {
		// Cursor is the id of the last comment. With only the header loaded, or a non-numeric id,
		// it is 0. With nothing loaded yet (the first load failed) it loads the header first.
		int id = 0;
		try {
			if (dlist.size() > 0)
				id = Integer.parseInt(dlist.get(dlist.size() - 1).get("id")
						.toString());
		} catch (NumberFormatException e) {
		}
		// Example: comments with ids 15 and 12 loaded after the header send id 12 with caozuo 2.
		// An empty dlist sends id 0 with caozuo 1, so the reply is handled as a refresh.
		getYouhuiInfoList(id, dlist.size() > 0 ? 2 : 1);
	}

	/**
	 * Called on each reply path (tag 1, tag 2, other tag, JSON error and network failure), so the
	 * dialog and both list indicators stop whatever the outcome.
	 */
	private void onLoad() { // 刷新加载完成之后
		pdialog.hide();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	/**
	 * Posts the cursor id, the operation (1 refresh, 2 load more) and the offer id. A reply with
	 * tag 1 carries the header array "info" and a comment page "list". Tag 2 carries only "info"
	 * and means no more comments. Any other tag shows a toast and leaves dlist untouched.
	 */
	private void getYouhuiInfoList(int id, final int caozuo) {
		_caozuo = caozuo; // 记录操作状态
		String url = Global.Host + "/carserver/youhuiinfolist.php";
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("caozuo", caozuo);
		// Global.YOUHUI_ID selects which offer's header and comments the server returns.
		params.put("xiche_id", Global.YOUHUI_ID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// The body is decoded with the platform default charset.
					JSONObject jsObj = new JSONObject(new String(arg2));
					int tag = jsObj.getInt("tag");
					if (tag == 1) {
						JSONArray jsArr = jsObj.getJSONArray("info");
						JSONArray jsArr2 = jsObj.getJSONArray("list");
						// Header rows are added before the comment page so the header ends up at
						// index 0.
						if (caozuo == 1) {// 刷新
							dlist.clear();
							initList1(jsArr);
							initList(jsArr2);
							// Setting the same adapter again makes the list rebuild its rows from
							// the new dlist.
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {// 加载更多
							// Appends the page after the existing rows; the header and earlier
							// comments stay.
							moreList(jsArr2);
							mAdapter1.notifyDataSetChanged();
							onLoad();
						}
					} else if (tag == 2) { // 无更多数据了
						// On a refresh with tag 2 the list shows the header alone.
						JSONArray jsArr = jsObj.getJSONArray("info");
						if (caozuo == 1) {// 刷新
							dlist.clear();
							initList1(jsArr);
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {// 加载更多
							// No more comments: only the indicators stop and the rows stay as they
							// are.
							onLoad();
						}
					} else {
						// Rows stay as they were; only the toast and onLoad run.
						ToastUtil.show(YouHuiInfo.this, "没有最新数据！");
						onLoad();
					}
				} catch (JSONException e) {
					// If the error comes after dlist.clear(), the list keeps only the rows added
					// up to that point.
					e.printStackTrace();
					onLoad();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg2, byte[] arg1,
					Throwable arg3) { // 请求失败
				ToastUtil.show(YouHuiInfo.this, "失败！");
				onLoad();
			}
		});
	}

	/**
	 * Each element is parsed in its own try, so a malformed element is skipped and the rest are
	 * still added.
	 */
	private void initList(JSONArray jsArr) {
		for (int i = 0; i < jsArr.length(); i++) {
			try {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same per-element handling as initList, but each element becomes a header row through
	 * getItem1.
	 */
	private void initList1(JSONArray jsArr) {
		for (int i = 0; i < jsArr.length(); i++) {
			try {
				dlist.add(getItem1(jsArr.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike initList, the try wraps the whole loop, so the first malformed element ends the page
	 * there; elements before it stay added.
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
	 * Copies one comment's fields, using pinglun_id as the row id that onLoadMore sends as its
	 * cursor. A missing key stops the copy at that key, and the partial map is still returned and
	 * added.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", obj.getString("pinglun_id"));
			item.put("userhead", obj.getString("userhead"));
			item.put("nickname", obj.getString("nickname"));
			item.put("u_id", obj.getString("u_id"));
			item.put("pinglun_info", obj.getString("pinglun_info"));
			item.put("pinglun_time", obj.getString("pinglun_time"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Builds the header row. Its id is fixed to "0", so a refresh cursor taken from it is 0. As in
	 * getItem, a missing key stops the copy and the partial map is returned.
	 */
	private HashMap<String, Object> getItem1(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", "0");
			item.put("_img", obj.getString("youhui_img"));
			item.put("_address", obj.getString("m_address"));
			item.put("_name", obj.getString("youhui_title"));
			item.put("_price", obj.getString("youhui_price"));
			item.put("paytype", obj.getString("paytype2"));
			item.put("_merchant", obj.getString("m_username"));
			item.put("_info", obj.getString("youhui_info"));
			item.put("_xuzhi", obj.getString("m_xuzhi"));
			// The shop's name goes under its own key; "_name" keeps the offer's title.
			item.put("_logo", obj.getString("m_logo"));
			item.put("_tel", obj.getString("m_telephone"));
			item.put("_yuanjia", obj.getString("youhui_yuanjia"));
			// The shop's coordinates go into static fields on WashCar, not into the row, so each
			// refresh overwrites them for every reader.
			WashCar.lat = obj.getString("m_latitude");
			WashCar.lon = obj.getString("m_longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles the back view and the map view; any other id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.show_map:
			Intent i = new Intent(this, MapActivity.class);
			startActivity(i);
			break;
		}
	}

	/**
	 * Difference of the two prices (yuanjia - price), formatted with two decimals.
	 */
	private String getPrice(String yuanjia, String price) {

		// Example: yuanjia "100" and price "68.5" give 31.5, formatted as "31.50". The pattern
		// keeps at least one integer digit, so 0.5 becomes "0.50". A non-numeric string throws
		// NumberFormatException.
		Double d = Double.parseDouble(yuanjia) - Double.parseDouble(price);

		DecimalFormat df = new DecimalFormat("######0.00");

		return df.format(d);
	}

	/**
	 * Adapter over dlist that draws row 0 as the offer header and each later row as a comment,
	 * using one layout that holds both sections.
	 */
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

		/**
		 * Row ids are positions, not the server's comment ids.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Views are recycled through the ViewHolder stored as the view's tag. A recycled view may
		 * come from the other kind of row, so the branches below set the visibility of both
		 * sections again.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.baoyang_list_item,
						null);

				holder.xiche_layout = (LinearLayout) convertView
						.findViewById(R.id.xiche_layout);
				holder.xiche_pinglun_layout = (RelativeLayout) convertView
						.findViewById(R.id.xiche_pinglun_layout);

				holder.xiche_buy = (Button) convertView
						.findViewById(R.id.xiche_buy);
				holder.xiche_img = (ImageView) convertView
						.findViewById(R.id.xiche_img);
				holder.xiche_info = (TextView) convertView
						.findViewById(R.id.xiche_info);
				holder.xiche_name = (TextView) convertView
						.findViewById(R.id.xiche_name);
				holder.xiche_price = (TextView) convertView
						.findViewById(R.id.xiche_price);

				holder.forum_img = (ImageView) convertView
						.findViewById(R.id.forum_img);
				holder.forum_info = (TextView) convertView
						.findViewById(R.id.forum_info);
				holder.forum_nickname = (TextView) convertView
						.findViewById(R.id.forum_nickname);
				holder.forum_time = (TextView) convertView
						.findViewById(R.id.forum_time);

				holder.address = (TextView) convertView
						.findViewById(R.id.m_yingyeshijian);
				holder.xuzhi = (TextView) convertView
						.findViewById(R.id.xiche_xuzhi);
				holder.tel = (TextView) convertView
						.findViewById(R.id.m_telephone);
				holder.logo = (TextView) convertView
						.findViewById(R.id.m_address);
				holder.yuanjia = (TextView) convertView
						.findViewById(R.id.xiche_yuanjia);
				holder.lisheng = (TextView) convertView
						.findViewById(R.id.xiche_lisheng);

				holder.btnxiangqing = (TextView) convertView
						.findViewById(R.id.btnxiangqing);
				holder.btnTdtj = (Button) convertView
						.findViewById(R.id.btn_tdtj);
				holder.xiche_daodian = (Button) convertView
						.findViewById(R.id.xiche_daodian);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row 0 reads the header keys written by getItem1.
			if (position == 0) {
				holder.xiche_layout.setVisibility(View.VISIBLE);
				holder.xiche_pinglun_layout.setVisibility(View.GONE);

				imageLoader.displayImage(dlist.get(position).get("_img")
						.toString(), holder.xiche_img, Global.options_ordinary);
				holder.xiche_info.setText(dlist.get(position).get("_info")
						.toString());
				holder.xiche_name.setText(dlist.get(position).get("_name")
						.toString());
				holder.xiche_price.setText("￥"
						+ dlist.get(position).get("_price").toString());
				holder.address.setText("地址："
						+ dlist.get(position).get("_address").toString());
				holder.logo.setText(dlist.get(position).get("_logo").toString());
				holder.xuzhi
						.setText(dlist.get(position).get("_xuzhi").toString());
				holder.tel.setText("电话："
						+ dlist.get(position).get("_tel").toString());
				// The raw number is kept as the view's tag for the call dialog, apart from the
				// "电话：" label text.
				holder.tel.setTag(dlist.get(position).get("_tel").toString());
				holder.yuanjia.setText("原价：￥"
						+ dlist.get(position).get("_yuanjia").toString());

				String lisheng = getPrice(
						dlist.get(position).get("_yuanjia").toString(),
						dlist.get(position).get("_price").toString());
				holder.lisheng.setText("立省：￥" + lisheng);

				// paytype picks the purchase buttons: "0" shows only xiche_daodian, "1" only
				// xiche_buy, "2" both, "3" neither. Any other value leaves both as the recycled
				// view had them.
				String buyTag = dlist.get(position).get("paytype").toString();
				if (buyTag.equals("0")) {
					holder.xiche_buy.setVisibility(View.GONE);
					holder.xiche_daodian.setVisibility(View.VISIBLE);
				} else if (buyTag.equals("1")) {
					holder.xiche_buy.setVisibility(View.VISIBLE);
					holder.xiche_daodian.setVisibility(View.GONE);
				} else if (buyTag.equals("2")) {
					holder.xiche_buy.setVisibility(View.VISIBLE);
					holder.xiche_daodian.setVisibility(View.VISIBLE);
				} else if (buyTag.equals("3")) {
					holder.xiche_buy.setVisibility(View.GONE);
					holder.xiche_daodian.setVisibility(View.GONE);
				}

				// Logged-in users (is_login 1 in the user preferences) go to PayDaoDianActivity
				// and anyone else to Register; the buy button below uses the same check.
				holder.xiche_daodian.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences xmlSd = getSharedPreferences(
								Global.XMLDATA_USER, MODE_PRIVATE);
						int is_login = xmlSd.getInt("is_login", 0);
						if (is_login == 1) {
							Intent i = new Intent(YouHuiInfo.this,
									PayDaoDianActivity.class);
							startActivity(i);
						} else {
							Intent i = new Intent(YouHuiInfo.this,
									Register.class);
							startActivity(i);
						}

					}
				});

				// These shared purchase fields are rewritten each time row 0 is bound, from the
				// header currently in dlist.
				Global.BuyType = "youhui";
				Global.BuyTitle = dlist.get(position).get("_info").toString();
				Global.BuyPrice = dlist.get(position).get("_price").toString();
				Global.BuyMerchant = dlist.get(position).get("_merchant")
						.toString();
				Global.BuyId = Global.YOUHUI_ID;

				// Tapping the number asks for confirmation; only the positive button starts the
				// call intent with "tel:" plus the number taken from the tag.
				holder.tel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_tels = v.getTag().toString();
						AlertDialog opDialog = new AlertDialog.Builder(
								YouHuiInfo.this)
								.setIcon(
										getResources().getDrawable(
												R.drawable.ic_launcher))
								.setTitle("提示")
								.setMessage("是否打电话给：" + _tels)
								.setPositiveButton(
										"是",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														Intent.ACTION_CALL,
														Uri.parse("tel:"
																+ _tels));
												startActivity(intent);
											}
										})
								.setNegativeButton(
										"否",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create();
						opDialog.show();
					}
				});

				// The detail page URL is built from Global.YOUHUI_ID and handed over in
				// Global.WebViewUrl before ActivityWebView starts.
				holder.btnxiangqing.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Global.WebViewUrl = Global.Host+"/carserver/webviewinfo.php?type=youhui&id="+Global.YOUHUI_ID;
						Intent i = new Intent(YouHuiInfo.this, ActivityWebView.class);
						startActivity(i);
					}
				});

				holder.xiche_buy.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences xmlSd = getSharedPreferences(
								Global.XMLDATA_USER, MODE_PRIVATE);
						int is_login = xmlSd.getInt("is_login", 0);
						if (is_login == 1) {
							Intent i = new Intent(YouHuiInfo.this,
									PayDemoActivity.class);
							startActivity(i);
						} else {
							Intent i = new Intent(YouHuiInfo.this,
									Register.class);
							startActivity(i);
						}
					}
				});
			} else {
				// Rows after 0 start here; the check below decides the comment section's final
				// visibility.
				holder.xiche_layout.setVisibility(View.GONE);
				holder.xiche_pinglun_layout.setVisibility(View.VISIBLE);
			}

			// For position > 0 this always holds, because such a position means dlist has at least
			// two rows. Position 0 goes to the else and keeps the comment section hidden.
			if (dlist.size() > 1 && position > 0) {
				holder.xiche_pinglun_layout.setVisibility(View.VISIBLE);

				imageLoader.displayImage(dlist.get(position).get("userhead")
						.toString(), holder.forum_img, Global.option_head);

				holder.forum_nickname.setText((String) dlist.get(position).get(
						"nickname"));

				holder.forum_info.setText((String) dlist.get(position).get(
						"pinglun_info"));

				holder.forum_time.setText((String) dlist.get(position).get(
						"pinglun_time"));

				// The commenter's u_id is stored on the avatar so its click handler can pass it
				// on.
				holder.forum_img.setTag(dlist.get(position).get("u_id"));

			} else {
				holder.xiche_pinglun_layout.setVisibility(View.GONE);
			}

			// Set on every row, including row 0 where the avatar sits in the hidden comment
			// section. The handler copies the tag into Global.UID before opening UserInfo.
			holder.forum_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Global.UID = v.getTag().toString();

					Intent i = new Intent(YouHuiInfo.this, UserInfo.class);
					startActivity(i);
				}
			});

			// Whatever row it is bound on, the handler reads the merchant from dlist's first row
			// at click time.
			holder.btnTdtj.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Global.MerchantName = dlist.get(0).get("_merchant")
							.toString();
					Intent i = new Intent(YouHuiInfo.this,
							TDTJListActivity.class);
					startActivity(i);
				}
			});

			return convertView;
		}
	}

	/**
	 * Caches one row's views so getView looks them up only when a view is first inflated. Each
	 * field holds the view given by getView's findViewById calls; for example, address holds
	 * R.id.m_yingyeshijian and logo holds R.id.m_address.
	 */
	public final class ViewHolder {

		public LinearLayout xiche_layout;
		public RelativeLayout xiche_pinglun_layout;

		public Button xiche_buy, xiche_daodian;
		public ImageView xiche_img;
		public TextView xiche_info, xiche_name, xiche_price;

		public ImageView forum_img;
		public TextView forum_info, forum_nickname, forum_time;

		public TextView tel, xuzhi, address, logo, yuanjia, lisheng;
		public TextView btnxiangqing;

		public Button btnTdtj;

	}
}
