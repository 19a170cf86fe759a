/*
 * Shows the signed-in user's orders in a pull-to-refresh list, fetched page by page from the
 * server's order endpoint. onCreate sets up the image loader and the list, shows the progress
 * dialog and triggers onRefresh. A refresh sends the first row's id with mode 1 and replaces
 * dlist. A load-more sends the last row's id with mode 2 and appends to dlist. Both go through
 * getOrderList, whose async handler stops the list indicators and hides the dialog on every
 * outcome. Tapping a row stores its trade number in Global.TradeNum before opening the detail
 * screen, and MyAdapter picks each row's status text and colour from two status fields.
 */
package com.dalsavio.car.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.activity.TradeInfoActivity;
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

public class SettingOther extends BaseActivity implements XListView.IXListViewListener{

	/**
	 * Rows shown by MyAdapter, one map per order with string values keyed "id", "tradenum" and so
	 * on, as built by getItem; its first and last "id" become the anchor of the next refresh or
	 * load-more request.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private XListView mListView;
	private MyAdapter mAdapter1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_buylist);
		initListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.ll_back:
			finish();
			break;
		}
	}
	
	
	private void initListView(){
		// Initialises the shared ImageLoader singleton with a LIFO queue, so the most recently
		// requested images load first, a disk cache of at most 60 files named by MD5 hash, and
		// worker threads below normal priority.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheFileCount(60)
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs()
        .build();
        ImageLoader.getInstance().init(config);
        
        dlist = new ArrayList<HashMap<String,Object>>();
		
        mListView = (XListView)findViewById(R.id.setting_buyListView);
        // Enables pull-up loading, which calls onLoadMore on the listener registered below.
        mListView.setPullLoadEnable(true);
        mAdapter1 = new MyAdapter(this);
        
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The click position is reduced by one before indexing dlist, so position 1 maps
				// to the first order; the detail screen gets the trade number through Global, not
				// through the intent.
				Global.TradeNum = dlist.get(arg2-1).get("tradenum").toString();
				Intent i = new Intent(SettingOther.this,TradeInfoActivity.class);
				startActivity(i);
			}
		});
        // The response handler hides the dialog on every branch, so it stays up until the first
        // request finishes.
        pdialog.show();
        onRefresh();
	}
	
	/**
	 * Stops both the refresh and the load-more indicators whichever one started the request, then
	 * updates the refresh-time label.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	
	//获取数据
	@Override
	public void onRefresh() {
		
		// An empty list sends id 0; otherwise the first row's id is sent, so rows with ids 57, 56,
		// 55 send 57. A non-numeric id leaves 0.
		int id = 0;
		try{
			if(dlist.size()>0){
				id = Integer.parseInt(dlist.get(0).get("id").toString());
			}
		}catch(NumberFormatException ne){}
		getOrderList(id,1);
	}

	//获取更多
	@Override
	public void onLoadMore() {
		
		// An empty list sends -1; otherwise the last row's id is sent, which is 55 for the rows
		// above. A parse failure keeps -1.
		int id = -1;
		try{
			if(dlist.size()>0){
				id = Integer.parseInt(dlist.get(dlist.size()-1).get("id").toString());
			}
		}catch(NumberFormatException ne){}
		getOrderList(id,2);
	}
	
	/**
	 * Holds the mode of the latest request: 1 means refresh and 2 means load more. The response
	 * handler reads its own request's argument, not this field, to decide how to merge the results.
	 */
	private int _caozuo;
	private void getOrderList(double id,int caozuo){
		_caozuo = caozuo;
		String url = Global.Host+"/carserver/dingdan.php";
		
		// The username comes from the "user_info" preferences and is an empty string when none is
		// stored.
		SharedPreferences sp = SettingOther.this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String _username = sp.getString("username", "");
		
		RequestParams params = new RequestParams();
		params.put("id", Double.valueOf(id));
		params.put("caozuo", caozuo);
		params.put("username", _username);
		HttpUtil.post(url,params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtil.show(SettingOther.this, "网络异常！");
				onLoad();
				pdialog.hide();
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject jsObj = new JSONObject(new String(arg2));
					int tag = jsObj.getInt("tag");
					// Only tag 1 carries a "list" array; any other tag shows a no-new-data toast
					// and leaves dlist unchanged.
					if(tag==1){
						JSONArray jsArr = jsObj.getJSONArray("list");
						// Branches on this request's own caozuo argument: mode 1 rebuilds dlist
						// and sets the adapter again, while mode 2 appends and only notifies the
						// adapter.
						if(caozuo==1){
							initList(jsArr);
							mListView.setAdapter(mAdapter1);
							onLoad();
							pdialog.hide();
						}else{
							moreList(jsArr);
							mAdapter1.notifyDataSetChanged();
							onLoad();
							pdialog.hide();
						}
					}else{
						ToastUtil.show(SettingOther.this, "没有最新数据！");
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
	
	//填充数据
	private void initList(JSONArray jsArr){
		try {
			// Clearing before the loop makes a refresh replace every row; if an element fails to
			// parse, the rows before it are kept and the rest are dropped.
			dlist.clear();
			for(int i=0;i<jsArr.length();i++){
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//加载更多
	private void moreList(JSONArray jsArr){
		try {
			// Appends after the existing rows, with no check for ids already present.
			for(int i=0;i<jsArr.length();i++){
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//获取每一条数据
	private HashMap<String, Object> getItem(JSONObject obj){
		// Fields are read in this order, so a missing key stops the sequence and the returned map
		// holds only the keys before it; that partial map is still added to dlist.
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", obj.getString("trade_id"));
			item.put("tradenum", obj.getString("tradenum"));
			item.put("trade_status", obj.getString("trade_status"));
			item.put("trade_time", obj.getString("trade_time"));
			item.put("goods_info", obj.getString("goods_info"));
			item.put("goods_type", obj.getString("goods_type"));
			item.put("goods_price", obj.getString("goods_price"));
			item.put("tradepwd", obj.getString("tradepwd"));
			item.put("trade_use_status", obj.getString("trade_use_status"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	private String getPrice(String jiage,String zhe){
		Double d1 = Double.parseDouble(jiage);//原价
		Double d2 = Double.parseDouble(zhe);//折后价
		Double price = d1 - d2;
		DecimalFormat df = new DecimalFormat("######0.00");
	    return df.format(price);
	}
	
	/**
	 * Reads dlist directly, so every change to dlist must be followed by setAdapter or
	 * notifyDataSetChanged, as getOrderList does.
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
		public Object getItem(int arg0) {
			return dlist.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// Reuses recycled row views and caches their TextViews in a ViewHolder tag, so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.trade_item, null);
				holder.tradeNum = (TextView)convertView.findViewById(R.id.xiche_title);
				holder.tradeStatus = (TextView)convertView.findViewById(R.id.xiche_text_sheng);
				holder.tradeTime = (TextView)convertView.findViewById(R.id.xiche_yuanjia);
				holder.goodsTitle = (TextView)convertView.findViewById(R.id.xiche_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.tradeNum.setText("订单号："+dlist.get(position).get("tradenum"));
			// The usage status decides first: "1" shows the comment prompt in orange and "2" shows
			// a grey commented label. Any other value falls through to the payment status, where
			// only "TRADE_SUCCESS" counts as paid (blue) and everything else shows as unpaid
			// (red).
			if(dlist.get(position).get("trade_use_status").equals("1")){
				holder.tradeStatus.setText("去评论赚积分");
				holder.tradeStatus.setBackgroundColor(Color.rgb(255, 96, 0));
			}else if(dlist.get(position).get("trade_use_status").equals("2")){
				holder.tradeStatus.setText("已评论");
				holder.tradeStatus.setBackgroundColor(Color.GRAY);
			}else{
				if(dlist.get(position).get("trade_status").equals("TRADE_SUCCESS")){
					holder.tradeStatus.setBackgroundColor(Color.rgb(70, 128, 209));
					holder.tradeStatus.setText("已支付");
				}else{
					holder.tradeStatus.setBackgroundColor(Color.rgb(228, 10, 20));
					holder.tradeStatus.setText("待付款");
				}
			}
			
			// Keeps characters 5 to 15 of the time string, so "YYYY-MM-DD hh:mm:ss" becomes "MM-DD
			// hh:mm"; a string shorter than 16 characters throws.
			holder.tradeTime.setText(dlist.get(position).get("trade_time").toString().substring(5, 16));
			holder.goodsTitle.setText((String)dlist.get(position).get("goods_info"));
			
			return convertView;
		}
	}
	
	public final class ViewHolder {
		public TextView tradeNum;
		public TextView tradeStatus;
		public TextView tradeTime;
		public TextView goodsTitle;
	}
	

}
