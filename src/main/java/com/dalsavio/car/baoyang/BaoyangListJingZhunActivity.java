/*
 * Fetches maintenance offers from the server and shows them in a pull-to-refresh list, ordered by
 * price, distance or sales as chosen by buttons. onCreate reads the stored car series and the
 * default ordering, then initListView sets up the image loader and adapter and fires the first
 * refresh. A refresh posts to an endpoint chosen by Global.BAOYANG_TYPE. A successful answer
 * rebuilds dlist, keeping only offers whose baoyang_type appears in BaoyangTips.BaoYangType, and
 * the adapter draws its rows straight from dlist. Tapping a row passes that row's id to the detail
 * screen through Global.BAOYANG_ID.
 */
package com.dalsavio.car.baoyang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * Lists maintenance offers for the stored car series. The three sort buttons set the server
 * ordering key in _desc, and every list change goes through getBaoyangList.
 */
public class BaoyangListJingZhunActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Reads dlist directly, so every change to dlist has to be followed by notifyDataSetChanged or
	 * a fresh setAdapter before the list shows it.
	 */
	private MyAdapter mAdapter1;
	private XListView mListView;
	protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = ImageLoader
			.getInstance();
	/**
	 * Rows in the order the server returned them, each a map keyed by the xiche_* and m_* names
	 * that getItem writes; the adapter, onRefresh and onLoadMore all read it.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private String url;
	/**
	 * Last operation code passed to getBaoyangList: 1 for a refresh, 2 for load-more.
	 */
	private int _caozuo;
	
	private Button text1;
	private Button text2;
	private Button text3;
	/**
	 * Server ordering key sent as desc, one of baoyang_price, dis or baoyang_buy_count;
	 * setButtonColor and onLoadMore branch on these exact strings.
	 */
	private String _desc;
	private TextView _title;
	/**
	 * Formats kilometres with one decimal, e.g. 2.5 as "2.5" and 1 as "1.0".
	 */
	private DecimalFormat df1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_xiche);
		
		this.text1=(Button)this.findViewById(R.id.text1);
		this.text2=(Button)this.findViewById(R.id.text2);
		this.text3=(Button)this.findViewById(R.id.text3);
		this._title=(TextView)findViewById(R.id.text_title);
		
		// Defaults to "0" when no series has been stored, so the title then reads 车系：0.
		String cartype2 = getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE).getString("cartype2", "0");
		this._title.setText("车系："+cartype2);
		
		this.df1=new DecimalFormat("###.0");
		// 排序按钮：价格、距离、销量（布局 main_xiche 的文字是洗车列表的顺序）
		text1.setText("价格");
		text2.setText("距离");
		
		// Price ordering is the default, and it must be set before setButtonColor, which calls
		// equals on _desc and would throw on null.
		_desc="baoyang_price";

		setButtonColor();
		// initListView fires the first refresh, so the views and _desc above must already be in
		// place.
		initListView();
	}
	private void initListView() {
		// The global ImageLoader is configured before the adapter is attached, because getView
		// calls displayImage on that same singleton.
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
		mListView = (XListView) findViewById(R.id.techan_xListView);
		mListView.setPullLoadEnable(true);
		mAdapter1 = new MyAdapter(this);
		mListView.setAdapter(mAdapter1);
		mListView.setXListViewListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, 
					View view,int position, long id) {
				// XListView counts its header as position 0, so position 1 maps to dlist index 0.
				// The id reaches the detail screen through Global.BAOYANG_ID, not through the
				// intent.
				Global.BAOYANG_ID=dlist.get(position-1).get("xiche_id").toString();
				Intent i=new Intent(BaoyangListJingZhunActivity.this,BaoyangInfoActivity.class);
				BaoyangListJingZhunActivity.this.startActivity(i);
			}
		});
		// pdialog comes from BaseActivity; onLoad hides it on every outcome of the request.
		pdialog.show();
		onRefresh();
	}
	private void setButtonColor(){
		// The active ordering gets the plain transparent background and the other two get the
		// stacked one; an unknown _desc leaves all three unchanged.
		if(_desc.equals("baoyang_price")){
			//价格小优先
			text1.setBackgroundResource(R.drawable.abc_ab_transparent_dark_holo);
			text2.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text3.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
		}else if(_desc.equals("dis")){
			//距离近优先
			text1.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text2.setBackgroundResource(R.drawable.abc_ab_transparent_dark_holo);
			text3.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
		}else if(_desc.equals("baoyang_buy_count")){
			//成交量优先
			text1.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text2.setBackgroundResource(R.drawable.abc_ab_stacked_transparent_dark_holo);
			text3.setBackgroundResource(R.drawable.abc_ab_transparent_dark_holo);
		}
	}
	/**
	 * Each sort button swaps _desc, repaints the buttons and reloads from the first page.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.text1:
			//价格小优先
			_desc="baoyang_price";
			setButtonColor();
			onRefresh();
			break;
		case R.id.text2:
			//距离近优先
			_desc="dis";
			setButtonColor();
			onRefresh();
			break;
		case R.id.text3:
			//成交量优先
			_desc="baoyang_buy_count";
			setButtonColor();
			onRefresh();
			break;
		}
	}
	// 停止刷新
	private void onLoad() {
		pdialog.hide();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Sends the first row's id, or 0 when the list is empty or the id is not an integer.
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
		// Cursor taken from the last row in the current ordering: its price, its sales count, or
		// for dis the straight-line distance in degrees between its coordinates and
		// Global.lat/lon. For example, offsets of 0.03 and 0.04 give 0.05. It stays -1 for an
		// empty list or for values that do not parse.
		double id = -1;
		try {
			if(dlist.size()>0){
				if(_desc.equals("baoyang_price")){
					id = Float.parseFloat(dlist.get(dlist.size()-1).get("xiche_price").toString());
				}else if(_desc.equals("baoyang_buy_count")){
					id = Float.parseFloat(dlist.get(dlist.size()-1).get("xiche_buy_count").toString());
				}else if(_desc.equals("dis")){
					float lat=Float.parseFloat(dlist.get(dlist.size()-1).get("m_latitude").toString());
					float lon=Float.parseFloat(dlist.get(dlist.size()-1).get("m_longitude").toString());
					id=Math.sqrt((lat-Global.lat)*(lat-Global.lat)+(lon-Global.lon)*(lon-Global.lon));
				}
			}

		} catch (NumberFormatException e) {
		}
		getBaoyangList(id, 2);
	}

	/**
	 * Back with no repeat closes the screen; returning false for every key leaves the event to
	 * normal handling as well.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}

	private void getBaoyangList(double id, int caozuo) {
		// Kept in a field as well; the async handler reads its own call's caozuo to choose between
		// replacing and appending, so a newer call cannot change how an older answer is handled.
		_caozuo = caozuo;
		// A load-more call (2) posts nothing: it only shows the 没有新内容 toast and stops the list
		// spinners.
		if (caozuo == 2) {
			ToastUtil.show(BaoyangListJingZhunActivity.this,"没有新内容");
			onLoad();
			pdialog.hide();
		} else {
			// BaoyangTips always sets the type to empty before opening this screen, which selects
			// baoyang_tips.php; 保养 selects the city list and any other value the exact list.
			// Global.BAOYANG_TYPE must not be null here.
			if(Global.BAOYANG_TYPE.equals("")){
				//没传入过数据，自己决定加载什么数据
				url = Global.Host + "/carserver/baoyang_tips.php";
			}else if(Global.BAOYANG_TYPE.equals("保养")){
				//如果传入数据，就加载同城保养列表
				url = Global.Host + "/carserver/baoyang_city.php";
			}else{
				//如果传入数据，就加载精准的保养列表
				url = Global.Host + "/carserver/baoyang.php";
			}
			String _carType=getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE).getString("cartype2","0");
			SharedPreferences user = getSharedPreferences("user_info",Context.MODE_PRIVATE);
			// myCity is sent as an empty string when the user has none stored.
			String _city = user.getString("myCity", "");
			RequestParams params = new RequestParams();
			// id is the paging cursor, caozuo the operation code and desc the ordering key.
			params.put("id", id);
			params.put("caozuo", caozuo);
			params.put("desc", _desc);
			// 传送用户经纬度，用来计算距离。
			params.put("lat", Global.lat);
			params.put("lng", Global.lon);
			params.put("bytype",Global.BAOYANG_TYPE);
			params.put("ctype",_carType);
			params.put("city", _city);
			HttpUtil.post(url, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							ToastUtil.show(BaoyangListJingZhunActivity.this,"网络异常");
							onLoad();
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							JSONObject jsObj = null;
							try {
								// The body is decoded with the platform default charset before
								// parsing.
								jsObj = new JSONObject(new String(responseBody));
								int tag = jsObj.getInt("tag");
								// tag 1 means the answer carries a list; any other tag is handled
								// as no data.
								if (tag == 1) {
									JSONArray jsArr = jsObj.getJSONArray("list");
									if (caozuo == 1) {
										// Replaces dlist, then reattaches the adapter so the list
										// redraws from the top.
										initList(jsArr);
										mListView.setAdapter(mAdapter1);
										onLoad();
									} else {
										moreList(jsArr);
										mAdapter1.notifyDataSetChanged();
										onLoad();
									}
								} else {
									// Only a refresh that finds nothing shows the 即将开放 dialog; its
									// button just closes it.
									if(caozuo==1){
										new AlertDialog.Builder(
												BaoyangListJingZhunActivity.this)
												.setTitle("提示")
												.setMessage("即将开放，敬请期待！")
												.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).create()
												.show();
									}
									ToastUtil.show(BaoyangListJingZhunActivity.this,"没有最新数据！");
									onLoad();
								}
							} catch (JSONException e) {
								// Malformed JSON still calls onLoad, so the spinners and dialog do
								// not stay up.
								e.printStackTrace();
								onLoad();
							}
						}
					});
		}
	}

	/**
	 * Rebuilds dlist from one answer, keeping a row only if its baoyang_type equals an entry in
	 * BaoyangTips.BaoYangType; if that list is empty, nothing is kept. A row is added once per
	 * matching entry, and jianYi adds each type at most once. A JSONException, such as a row
	 * without baoyang_type, stops the loop and leaves the rows added so far.
	 */
	private void initList(JSONArray jsArr) {
		try {
			dlist.clear();
			for (int i = 0; i < jsArr.length(); i++) {
				for(int j=0;j<BaoyangTips.BaoYangType.size();j++){
					if(jsArr.getJSONObject(i).getString("baoyang_type").equals(BaoyangTips.BaoYangType.get(j))){
						dlist.add(getItem(jsArr.getJSONObject(i)));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same filter as initList, but it appends to dlist without clearing it.
	 */
	private void moreList(JSONArray jsArr) {
		try {
			for (int i = 0; i < jsArr.length(); i++) {
				for(int j=0;j<BaoyangTips.BaoYangType.size();j++){
					if(jsArr.getJSONObject(i).getString("baoyang_type").equals(BaoyangTips.BaoYangType.get(j))){
						dlist.add(getItem(jsArr.getJSONObject(i)));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies one server row into the map shape the adapter uses, renaming baoyang_id,
	 * baoyang_price and baoyang_buy_count to xiche_* keys and storing zhiding as an int. A missing
	 * field stops the copying, so the keys after it are absent from the returned map.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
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
			item.put("xiche_zhiding", obj.getInt("baoyang_zhiding"));
			item.put("dis", obj.getString("dis"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Child views of one row, kept in the row's tag so recycled rows skip findViewById.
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

		/**
		 * Every field is set on every call, including both visibility states of tab_zhiding,
		 * because a recycled row still shows its previous values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.xiche_item, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.xiche_img);
				holder.yisheng=(TextView) convertView.findViewById(R.id.xiche_text_sheng);
				holder.title = (TextView) convertView
						.findViewById(R.id.xiche_title);
				holder.address=(TextView) convertView
						.findViewById(R.id.xiche_address);
				holder.price = (TextView) convertView
						.findViewById(R.id.xiche_price);
				holder.buyCount = (TextView) convertView
						.findViewById(R.id.xiche_buy_count);
				holder.dis=(TextView)convertView.findViewById(R.id.xiche_dis);
				holder.yuanjia=(TextView)convertView.findViewById(R.id.xiche_yuanjia);
				holder.tab_zhiding=(TextView)convertView.findViewById(R.id.tab_zhiding);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(
					dlist.get(position).get("xiche_img").toString(),
					holder.img, Global.options_ordinary);

			holder.title.setText((String) dlist.get(position).get("m_logo"));
			holder.address.setText((String) dlist.get(position).get("baoyang_name"));
			holder.price.setText("￥"+dlist.get(position).get("xiche_price"));
			holder.yuanjia.setText("￥"+dlist.get(position).get("baoyang_yuanjia"));
			holder.buyCount.setText("最近成交"
							+ dlist.get(position).get("xiche_buy_count")
							+"笔");
			
			// The saving is original price minus current price, computed by getPrice.
			String yisheng=getPrice(dlist.get(position).get("baoyang_yuanjia").toString(),dlist.get(position).get("xiche_price").toString());
			holder.yisheng.setText("立省"+yisheng+"元");
			float latitude=Float.parseFloat(dlist.get(position).get("m_latitude").toString());
			float longitude=Float.parseFloat(dlist
					.get(position).get("m_longitude").toString());
			
			// dis arrives in metres and is shown in km with a floor of 1. For example, 350 becomes
			// 0.35, then 1, shown as 1.0km, while 2500 shows as 2.5km.
			double dis=Double.parseDouble(dlist
					.get(position).get("dis").toString());
			dis=dis/1000;
			if(dis>1){
				
			}else{
				dis=1;
			}
			holder.dis.setText(df1.format(dis)+"km");
			
			// xiche_zhiding holds the int from getInt, and any positive value shows the pinned
			// tag.
			if(Integer.parseInt(dlist.get(position).get("xiche_zhiding").toString())>0){
				holder.tab_zhiding.setVisibility(View.VISIBLE);
			}else{
				holder.tab_zhiding.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	//获取差价
	private String getPrice(String originalPrice,String currentPrice){
		// Both strings must parse as numbers. For example, 128 and 99.5 give 28.5, formatted as
		// 28.50; a current price above the original gives a negative result.
		Double price=Double.parseDouble(originalPrice)-Double.parseDouble(currentPrice);
		DecimalFormat df = new DecimalFormat("######0.00");
		return df.format(price);
	}
}
