/*
 * Lists maintenance offers from the server for the category in Global.BAOYANG_TYPE, sorted by
 * price, distance or sales, and opens the detail screen for a tapped row. getBaoyangList sends
 * each request, getItem turns the response into dlist rows with xiche_* keys, and MyAdapter
 * renders those rows for the click handler to read. Pull-to-refresh and the sort buttons reload
 * with operation 1, which replaces dlist. Load-more uses operation 2, which ends at once with a
 * toast and sends nothing. onLoad stops the indicators and hides the dialog after every outcome.
 */
package com.dalsavio.car.baoyang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class BaoyangListActivity extends BaseActivity implements XListView.IXListViewListener{
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Rows shared by the adapter, the row click handler and the cursors in onRefresh and
	 * onLoadMore.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private MyAdapter mAdapter1;
	private String url;
	private int _caozuo;
	private XListView mListView;
	private Button text1,text2,text3;
	private TextView _title;
	/**
	 * One-decimal distance format in km, e.g. 12.46 becomes "12.5".
	 */
	private DecimalFormat df1;
	/**
	 * Sort key, one of "baoyang_price", "dis" or "baoyang_buy_count". It is sent as the desc
	 * parameter and also picks the highlighted button and the row field onLoadMore reads.
	 */
	private String _desc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_xiche);
		text1 = (Button)findViewById(R.id.text1);
		text2 = (Button)findViewById(R.id.text2);
		text3 = (Button)findViewById(R.id.text3);
		_title = (TextView)findViewById(R.id.text_title);
		String cartype2 = this.getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE)
				.getString("cartype2","0");
		// A missing preference and the value "0" both mean no car series is chosen, so the generic
		// title is shown.
		if(cartype2.equals("0")||cartype2.equals("")){
			_title.setText("保养");
		}else{
			_title.setText("车系："+cartype2);
		}
		df1 = new DecimalFormat("###.0");
		// 排序按钮：价格、距离、销量（布局 main_xiche 的文字是洗车列表的顺序）
		text1.setText("价格");
		text2.setText("距离");
		_desc = "baoyang_price";
		setButtonColor();
		initListView();
	}
	private void initListView() {
		// Configures the shared ImageLoader: decoding threads below normal priority, MD5 names for
		// disk-cache files, at most 60 cached files, and LIFO order so the most recently requested
		// images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
		.threadPriority(Thread.NORM_PRIORITY-2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheFileCount(60).tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs()
		.build();
		ImageLoader.getInstance().init(config);
		dlist = new ArrayList<HashMap<String, Object>>();
		mListView = (XListView)findViewById(R.id.techan_xListView);		
		mListView.setPullLoadEnable(true);
		mAdapter1 = new MyAdapter(BaoyangListActivity.this);
		mListView.setAdapter(mAdapter1);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions are one ahead of dlist, so position 1 opens dlist.get(0). The id
				// reaches the detail screen through Global.BAOYANG_ID, not the Intent.
				Global.BAOYANG_ID=dlist.get(arg2-1).get("xiche_id").toString();
				Intent i = new Intent(BaoyangListActivity.this,BaoyangInfoActivity.class);
				startActivity(i);
			}
		});
		// Shown before the first load; onLoad hides it whatever the outcome.
		pdialog.show();
		onRefresh();
	}
	/**
	 * The button for the current _desc gets the transparent_dark drawable and the other two get
	 * the stacked one; an unknown key leaves all three unchanged.
	 */
	private void setButtonColor() {
		if(_desc.equals("baoyang_price")){
			text1.setBackgroundResource(R.drawable.abc_ab_transparent_dark_holo);
			text2.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text3.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
		}else if(_desc.equals("dis")){
			text1.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text2.setBackgroundResource(R.drawable.abc_ab_transparent_dark_holo);
			text3.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
		}else if(_desc.equals("baoyang_buy_count")){
			text1.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text2.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text3.setBackgroundResource(R.drawable.abc_ab_transparent_dark_holo);
		}
	
		
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		// Each sort button switches the key, repaints the highlight and reloads from the start
		// with operation 1.
		case R.id.text1:
			_desc = "baoyang_price";
			setButtonColor();
			onRefresh();
			break;
		case R.id.text2:
			_desc = "dis";
			setButtonColor();
			onRefresh();
			break;
		case R.id.text3:
			_desc = "baoyang_buy_count";
			setButtonColor();
			onRefresh();
			break;
		}
	}
	/**
	 * Stops both the pull-down and the load-more indicator, because the same handlers end either
	 * kind of request.
	 */
	private void onLoad() {
		pdialog.hide();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	@Override
	public void onRefresh() {
		// Cursor for a refresh is the first row's id as an int, or 0 when the list is empty or
		// that id is not a whole number.
		int id = 0;
		try {
			if (dlist.size() > 0)
				id = Integer.parseInt(dlist.get(0).get("xiche_id").toString());
		} catch (NumberFormatException e) {
		}
		getBaoyangList(id, 1);

	}
	@Override
	public void onLoadMore() {
		// Cursor taken from the last row under the current sort: its price, its sale count, or for
		// "dis" the straight-line distance in degrees from Global.lat/lon (offsets of 0.03 and
		// 0.04 give 0.05). It stays -1 when the list is empty or a value fails to parse.
		double id = -1;
		try {
			if (dlist.size() > 0){
				if(_desc.equals("baoyang_price")){
					id = Float.parseFloat(dlist.get(dlist.size() - 1)
						.get("xiche_price").toString());
					
				}else if(_desc.equals("baoyang_buy_count")){
					id = Float.parseFloat(dlist.get(dlist.size() - 1)
							.get("xiche_buy_count").toString());
				}else if(_desc.equals("dis")){
					float lat = Float.parseFloat(dlist.get(dlist.size() - 1)
							.get("m_latitude").toString());
					float lon = Float.parseFloat(dlist.get(dlist.size() - 1)
							.get("m_longitude").toString());	
					id = Math.sqrt((lat-Global.lat)*(lat-Global.lat)+(lon-Global.lon)*(lon-Global.lon));
				}
			}
		} catch (NumberFormatException e) {
		}
		getBaoyangList(id, 2);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes only on the first back press (repeat count 0). Returns false for every key and
		// never calls the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}
	private void getBaoyangList(double id, int caozuo) {
		// Kept in a field as well; the response handler reads its own call's caozuo to choose
		// replace or append, so a later load-more cannot turn a refresh reply into an append.
		_caozuo = caozuo;
		// Operation 2 is answered locally: it reports no new content and stops the indicators
		// without contacting the server.
		if (caozuo == 2) {
			ToastUtil.show(this, "没有新内容");
			onLoad();
			pdialog.hide();
		} else {
			// With an empty category, baoyang_tips.php is used; only the exact label "保养" uses
			// baoyang_city.php. Any other label, including every grid label from BaoyangActivity,
			// uses baoyang.php.
			if(Global.BAOYANG_TYPE.equals("")){
				url = Global.Host+"/carserver/baoyang_tips.php";
			}else if (Global.BAOYANG_TYPE.equals("保养")) {
				url = Global.Host+"/carserver/baoyang_city.php";
			}else{
				url = Global.Host+"/carserver/baoyang.php";
			}
			String _carType = this
					.getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE)
					.getString("cartype2","0");
			// City comes from a different preference file than the car series and defaults to an
			// empty string.
			String _city = this.getSharedPreferences("user_info",MODE_PRIVATE).getString("myCity","");
			RequestParams params = new RequestParams();
			params.put("id", id);
			params.put("caozuo", caozuo);
			params.put("desc", _desc);
			params.put("lat", Global.lat);
			params.put("lng", Global.lon);
			params.put("bytype", Global.BAOYANG_TYPE);
			params.put("ctype", _carType);
			params.put("city", _city);
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
					ToastUtil.show(BaoyangListActivity.this, "网络异常");
					onLoad();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
					try {
						JSONObject jsObj = new JSONObject(new String(responseBody));
						int tag = jsObj.getInt("tag");
						if (tag == 1) {
							JSONArray jsArr = jsObj.getJSONArray("list");
							// A refresh rebuilds dlist and sets the adapter again; an append adds
							// rows and only notifies the adapter.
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
							// On a refresh, any tag other than 1 opens a "coming soon" dialog
							// whose button only dismisses it. Both operations then toast and stop
							// the indicators.
							if (caozuo == 1) {
								new AlertDialog.Builder(BaoyangListActivity.this)
								.setTitle("提示")
								.setMessage(
										"即将开放，敬请期待！")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
										}
										}).create().show();	
							}
							ToastUtil.show(BaoyangListActivity.this, "没有最新数据！");
							onLoad();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Malformed JSON still stops the indicators, so the list does not keep
						// spinning.
						onLoad();
					}

				}
			});
		}
	}
	private void initList(JSONArray jsArr) {
		try {
			// The list is cleared before parsing, so a JSONException part way through keeps only
			// the rows read before it.
			dlist.clear();
			for (int i = 0; i < jsArr.length(); i++) {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void moreList(JSONArray jsArr) {
		try {
			for (int i = 0; i < jsArr.length(); i++) {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			// The server's baoyang_* keys are stored under xiche_* names, because the adapter, the
			// click handler and the cursors read those names; the other keys keep their server
			// names.
			item.put("xiche_id", obj.getString("baoyang_id"));
			item.put("xiche_username", obj.getString("baoyang_username"));
			item.put("xiche_img", obj.getString("m_image"));
			item.put("xiche_price", obj.getString("baoyang_price"));
			item.put("xiche_buy_count", obj.getString("baoyang_buy_count"));
			item.put("m_logo", obj.getString("m_logo"));
			item.put("m_latitude", obj.getString("m_latitude"));
			item.put("m_longitude", obj.getString("m_longitude"));
			item.put("m_address", obj.getString("m_address"));
			item.put("m_telephone", obj.getString("m_telephone"));
			item.put("baoyang_name", obj.getString("baoyang_name"));
			item.put("baoyang_yuanjia", obj.getString("baoyang_yuanjia"));
			// Stored as an int, unlike the other fields; getView parses its string form to decide
			// the pinned tab.
			item.put("xiche_zhiding", obj.getInt("baoyang_zhiding"));
			item.put("dis", obj.getString("dis"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	private String getPrice(String p1,String p2){
		// p1 minus p2 with two decimals, e.g. "128" and "99.5" give "28.50". getView passes the
		// original price first, so the result is the saving.
		Double price =  Double.parseDouble(p1)-Double.parseDouble(p2);
		DecimalFormat df = new DecimalFormat("######0.00");  
		return df.format(price);
	}
	/**
	 * Reads dlist on every call, so any change to the list must be followed by a notify or by
	 * setting the adapter again.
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
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its layout once and caches the child views in the tag; a recycled
			// row takes them back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.xiche_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.xiche_img);
				holder.yisheng = (TextView)convertView.findViewById(R.id.xiche_text_sheng);
				holder.title = (TextView) convertView.findViewById(R.id.xiche_title);
				holder.address = (TextView) convertView.findViewById(R.id.xiche_address);
				holder.price = (TextView) convertView.findViewById(R.id.xiche_price);
				holder.buyCount = (TextView) convertView.findViewById(R.id.xiche_buy_count);
				holder.dis = (TextView)convertView.findViewById(R.id.xiche_dis);
				holder.yuanjia = (TextView)convertView.findViewById(R.id.xiche_yuanjia);
				holder.tab_zhiding = (TextView)convertView.findViewById(R.id.tab_zhiding);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(dlist.get(position).get("xiche_img").toString(),holder.img,Global.options_ordinary);
			holder.title.setText((String)dlist.get(position).get("m_logo"));
			holder.address.setText((String)dlist.get(position).get("baoyang_name"));
			holder.price.setText("￥"+dlist.get(position).get("xiche_price"));
			holder.yuanjia.setText("￥"+dlist.get(position).get("baoyang_yuanjia"));
			holder.buyCount.setText("最近成交"+dlist.get(position).get("xiche_buy_count")+"笔");
			String yisheng = getPrice(dlist.get(position).get("baoyang_yuanjia").toString(),
					 dlist.get(position).get("xiche_price").toString());
			holder.yisheng.setText("立省"+yisheng+"元");
			Float lat = Float.parseFloat(dlist.get(position).get("m_latitude").toString());
			Float lon = Float.parseFloat(dlist.get(position).get("m_longitude").toString());
			// The dis field divided by 1000 for the km label. Anything not above 1, NaN included,
			// shows as 1: 350 gives "1.0km" and 2360 gives "2.4km".
			double dis = Double.parseDouble(dlist.get(position).get("dis").toString())/1000;
			if (!(dis > 1)) {
				dis = 1;
			}
			holder.dis.setText(df1.format(dis)+"km");
			int zhiding = Integer.parseInt(dlist.get(position).get("xiche_zhiding").toString());
			// A positive pin value shows the tab; otherwise it is hidden, which also clears the
			// tab on recycled rows.
			if (zhiding > 0) {
				holder.tab_zhiding.setVisibility(View.VISIBLE);
			} else {
				holder.tab_zhiding.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	/**
	 * Holds a row's child views so getView does not search the layout again for recycled rows.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title,address,price,yisheng,buyCount,dis,yuanjia,tab_zhiding;
	}

}
