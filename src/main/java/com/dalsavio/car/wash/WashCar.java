/*
 * Shows one car-wash service as a pull-to-refresh list: the first row is the service and merchant
 * header, and every later row is a user comment. onCreate sets up the shared image loader, the
 * list and its adapter, then starts the first load through onRefresh. Refresh and load-more both
 * call getXicheInfoList, which posts a row id, a mode and Global.XICHEID, then rebuilds or extends
 * dlist from the JSON reply. dlist is the shared state: after a successful refresh, index 0 is the
 * header map built by getItem1 and the rest are comment maps built by getItem. Each response path
 * ends in onLoad, and drawing row 0 also copies purchase details into Global fields.
 */
package com.dalsavio.car.wash;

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
import com.dalsavio.car.youhui.TDTJListActivity;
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
 * Implements the XListView listener, so the list's pull-down header calls onRefresh and its
 * pull-up footer calls onLoadMore.
 */
public class WashCar extends BaseActivity implements XListView.IXListViewListener  {

	/**
	 * 1 means refresh (replace the list), 2 means load more (append). The response handler reads
	 * the value its own request was sent with, not this field.
	 */
	private int _caozuo;
	
	/**
	 * Backs MyAdapter directly. Every map has a string "id" key: "0" for the header and the
	 * comment id for comment rows, which the two loaders parse back into ints.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private XListView mListView;
	/**
	 * Created once; a refresh attaches it to the list again instead of building a new adapter.
	 */
	private MyAdapter mAdapter1;
	
	private String _info;
	private String _img;
	private String _name;
	private String _price;
	
	/**
	 * Static, so they stay null until a header is parsed, and each later header parse overwrites
	 * them.
	 */
	public static String lat;
	public static String lon;
	
	/**
	 * Holds the number of the last phone view tapped, which the call dialog's "是" button reads
	 * when pressed.
	 */
	private String _tels;
	
	/**
	 * Takes the singleton before onCreate runs init, so it is the same instance that onCreate
	 * configures.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiche_info_list);
		
		//初始化ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60) // 缓存文件的最大个数
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
		
		dlist = new ArrayList<HashMap<String, Object>>();

		mListView = (XListView) findViewById(R.id.forum_xListView);
		// Turns on the footer, without which onLoadMore is never triggered.
		mListView.setPullLoadEnable(true);
		mAdapter1 = new MyAdapter(this);

		mListView.setXListViewListener(this);

		// Does nothing; taps are handled by the listeners that getView attaches to each row's own
		// views.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		// Stays visible until onLoad hides it when the first response or failure arrives.
		pdialog.show();
		onRefresh();
	}
	
	@Override
	public void onRefresh() {
		// After a refresh the first row is the header, whose id is "0", so a later refresh sends 0
		// too. A non-numeric id is caught and also leaves 0.
		int i = 0;
		try {
			if (dlist.size() > 0) {
				i = Integer.parseInt((dlist.get(0).get("id").toString()));
			}
		} catch (NumberFormatException e) {
		}
		getXicheInfoList(i, 1);
	}

	/**
	 * Sends the id of the last row. With only the header loaded that is "0", the same as a refresh
	 * id, but with caozuo 2. With nothing loaded yet (the first load failed) it loads the header
	 * first.
	 */
	@Override
	public void onLoadMore() {
		// Example: if the last comment row has id "42", this sends getXicheInfoList(42, 2).
		int i = 0;
		try {
			if (dlist.size() > 0) {
				i = Integer.parseInt((dlist.get(dlist.size() - 1).get("id")
						.toString()));
			}
		} catch (NumberFormatException e) {
		}
		getXicheInfoList(i, dlist.size() > 0 ? 2 : 1);
	}
	
	/**
	 * Called on every response path, including failures and parse errors, so the dialog and both
	 * pull indicators never stay spinning.
	 */
	private void onLoad() {
		pdialog.hide();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	
	/**
	 * Response contract as handled here: tag 1 carries the header in "info" and comments in
	 * "list"; tag 2 carries only "info"; any other tag means nothing new.
	 */
	private void getXicheInfoList(int id, int caozuo) {
		// Only records the mode; the callback below uses the captured parameter, so overlapping
		// requests each keep their own mode.
		_caozuo = caozuo;

		String url = Global.Host + "/carserver/xicheinfolist.php";
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("caozuo", caozuo);
		params.put("xiche_id", Global.XICHEID);

		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed request leaves dlist and the list exactly as they were.
				ToastUtil.show(WashCar.this, "失败！");
				onLoad();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// Decodes the body with the platform default charset.
					JSONObject jsObj = new JSONObject(new String(responseBody));
					int tag = jsObj.getInt("tag");
					if (tag == 1) {
						// Both arrays are read before dlist is cleared, so a reply missing "list"
						// throws here and the old rows remain.
						JSONArray jsArr = jsObj.getJSONArray("info");
						JSONArray jsArr2 = jsObj.getJSONArray("list");
						if (caozuo == 1) {
							// Clearing first and adding the header before the comments keeps the
							// header at index 0, which getView relies on.
							dlist.clear();
							initList1(jsArr);
							initList(jsArr2);
							// Setting the adapter again, rather than notifying it, redraws the
							// list from the top.
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {
							// A load-more reply only appends "list"; its "info" array is ignored.
							moreList(jsArr2);
							mAdapter1.notifyDataSetChanged();
							onLoad();
						}
					} else if (tag == 2) {
						JSONArray jsArr = jsObj.getJSONArray("info");
						// On load-more, a header-only reply means no more comments, so nothing is
						// appended.
						if (caozuo == 1) {
							dlist.clear();
							initList1(jsArr);
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {
							onLoad();
						}
					} else {
						// Any other tag value, including 0, lands here.
						ToastUtil.show(WashCar.this, "没有最新数据！");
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
	 * The try sits inside the loop, so one malformed element is skipped and the rest are still
	 * added.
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
	 * Normally "info" holds a single header, but every element becomes a row with id "0", and
	 * getView draws only index 0 as the header.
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
	 * Unlike initList, the try wraps the whole loop, so the first malformed element stops the rest
	 * of that page from being added.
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
	 * Stores pinglun_id under "id" so the refresh and load-more code read comment and header rows
	 * the same way. A missing key ends the copying there and returns the keys filled so far.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", obj.getString("pinglun_id"));
			item.put("userhead", obj.getString("userhead"));
			item.put("u_id", obj.getString("u_id"));
			item.put("nickname", obj.getString("nickname"));
			item.put("pinglun_info", obj.getString("pinglun_info"));
			item.put("pinglun_time", obj.getString("pinglun_time"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * "id" is set first, so it is present even when a later key is missing.
	 */
	private HashMap<String, Object> getItem1(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", "0");
			item.put("_img", obj.getString("xiche_img"));
			item.put("_info", obj.getString("xiche_info"));
			item.put("_name", obj.getString("m_logo"));
			item.put("_price", obj.getString("xiche_price"));
			item.put("paytype", obj.getString("paytype2"));
			item.put("_merchant", obj.getString("m_username"));
			item.put("_address", obj.getString("m_address"));
			item.put("_xuzhi", obj.getString("m_xuzhi"));
			item.put("_name", obj.getString("m_logo"));
			item.put("_tel", obj.getString("m_telephone"));
			item.put("_yuanjia", obj.getString("xiche_yuanjia"));
			lat = obj.getString("m_latitude");
			lon = obj.getString("m_longitude");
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
	 * ll_back closes the screen and show_map opens MapActivity; any other id is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;

		case R.id.show_map:
			Intent intent = new Intent(this, MapActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns the original price minus the current price with two decimals. Example: "30" and
	 * "25.5" give 4.5, formatted as "4.50"; the mandatory 0 keeps a leading digit, as in "0.50". A
	 * non-numeric string throws NumberFormatException.
	 */
	private String getPrice(String yuanjia, String price) {
		Double p = Double.parseDouble(yuanjia) - Double.parseDouble(price);
		DecimalFormat df = new DecimalFormat("######0.00");
		return df.format(p);
	}
	
	/**
	 * Reads dlist from the outer activity, so changes show only after setAdapter or
	 * notifyDataSetChanged.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and looks up child views only for a new row; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.xiche_list_item, null);
				holder.xiche_layout = (LinearLayout) convertView.findViewById(R.id.xiche_layout);
				holder.xiche_pinglun_layout = (RelativeLayout) convertView.findViewById(R.id.xiche_pinglun_layout);
				holder.xiche_buy = (Button) convertView.findViewById(R.id.xiche_buy);
				holder.xiche_img = (ImageView) convertView.findViewById(R.id.xiche_img);
				holder.xiche_info = (TextView) convertView.findViewById(R.id.xiche_info);
				holder.xiche_name = (TextView) convertView.findViewById(R.id.xiche_name);
				holder.xiche_price = (TextView) convertView.findViewById(R.id.xiche_price);
				holder.forum_img = (ImageView) convertView.findViewById(R.id.forum_img);
				holder.forum_info = (TextView) convertView.findViewById(R.id.forum_info);
				holder.forum_nickname = (TextView) convertView.findViewById(R.id.forum_nickname);
				holder.forum_time = (TextView) convertView.findViewById(R.id.forum_time);
				holder.btnTdtj = (Button) convertView.findViewById(R.id.btn_tdtj);
				
				// The address text is written into the view with id m_yingyeshijian.
				holder.address = (TextView) convertView.findViewById(R.id.m_yingyeshijian);
				holder.xuzhi = (TextView) convertView.findViewById(R.id.xiche_xuzhi);
				holder.tel = (TextView) convertView.findViewById(R.id.m_telephone);
				holder.logo = (TextView) convertView.findViewById(R.id.m_address);
				holder.yuanjia = (TextView) convertView.findViewById(R.id.xiche_yuanjia);
				holder.lisheng = (TextView) convertView.findViewById(R.id.xiche_lisheng);
				holder.btn_xiangqing = (TextView) convertView.findViewById(R.id.xiche_btnxiangqing);
				holder.xiche_daodian = (Button) convertView.findViewById(R.id.xiche_daodian);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row 0 shows the header block and hides the comment block.
			if (position == 0) {
				holder.xiche_layout.setVisibility(LinearLayout.VISIBLE);
				holder.xiche_pinglun_layout.setVisibility(RelativeLayout.GONE);
				
				imageLoader.displayImage(dlist.get(position).get("_img").toString(), holder.xiche_img, Global.options_ordinary);
				holder.xiche_info.setText(dlist.get(position).get("_info").toString());
				holder.xiche_name.setText(dlist.get(position).get("_name").toString());
				holder.xiche_price.setText("￥" + dlist.get(position).get("_price").toString());
				
				holder.address.setText("地址：" + dlist.get(position).get("_address").toString());
				holder.logo.setText(dlist.get(position).get("_name").toString());
				holder.xuzhi.setText(dlist.get(position).get("_xuzhi").toString());
				holder.tel.setText("电话：" + dlist.get(position).get("_tel").toString());
				// The tag keeps the bare number without the "电话：" prefix, for the call dialog to
				// use.
				holder.tel.setTag(dlist.get(position).get("_tel").toString());
				
				holder.yuanjia.setText("原价：￥" + dlist.get(position).get("_yuanjia").toString());
				// Example: _yuanjia "30" and _price "25.5" show "立省：￥4.50".
				String lisheng = getPrice(dlist.get(position).get("_yuanjia").toString(), dlist.get(position).get("_price").toString());
				holder.lisheng.setText("立省：￥" + lisheng);
				
				// "0" shows only the in-store button, "1" only buy, "2" both and "3" neither. Any
				// other value changes neither button, so a recycled view keeps its previous state.
				String buyTag = dlist.get(position).get("paytype").toString();
				if (buyTag.equals("0")) {
					holder.xiche_buy.setVisibility(Button.GONE);
					holder.xiche_daodian.setVisibility(Button.VISIBLE);
				} else if (buyTag.equals("1")) {//支付
					holder.xiche_buy.setVisibility(Button.VISIBLE);
					holder.xiche_daodian.setVisibility(Button.GONE);
				} else if (buyTag.equals("2")) {
					holder.xiche_buy.setVisibility(Button.VISIBLE);
					holder.xiche_daodian.setVisibility(Button.VISIBLE);
				} else if (buyTag.equals("3")) {
					holder.xiche_buy.setVisibility(Button.GONE);
					holder.xiche_daodian.setVisibility(Button.GONE);
				}
				
				// Checks the is_login flag in the user preferences: 1 opens the in-store payment
				// screen, and any other value, including a missing key, opens Register.
				holder.xiche_daodian.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences preferences=getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
						int i = preferences.getInt("is_login", 0);
						if(i == 1)
						{
							Intent intent = new Intent(WashCar.this, PayDaoDianActivity.class);
							startActivity(intent);
						}else
						{
							Intent intent = new Intent(WashCar.this, Register.class);
							startActivity(intent);
						}
					}
				});
				
				holder.btnTdtj.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the merchant from dlist at tap time, so it reflects the header
						// loaded most recently.
						Global.MerchantName = dlist.get(0).get("_merchant").toString();
						
						Intent intent = new Intent(WashCar.this, TDTJListActivity.class);
						startActivity(intent);
					}
				});
				
				// Written each time row 0 is drawn, so these Global purchase fields match the
				// header on screen before either pay button can be tapped.
				Global.BuyType = "xiche";
				Global.BuyTitle = dlist.get(position).get("_name").toString() + "-洗车服务";
				Global.BuyPrice = dlist.get(position).get("_price").toString();
				Global.BuyMerchant = dlist.get(position).get("_merchant").toString();
				Global.BuyId = Global.XICHEID;

				holder.tel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_tels = v.getTag().toString();
						new AlertDialog.Builder(WashCar.this)
						.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
						.setTitle("提示")
						.setMessage("是否打电话给：" + _tels)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// ACTION_CALL dials directly and needs the CALL_PHONE permission.
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _tels));
								startActivity(intent);
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
							}
						}).create().show();
					}
				});
				
				holder.btn_xiangqing.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The details page is keyed by Global.XICHEID, not by any value in the
						// row.
						Global.WebViewUrl = Global.Host + "/carserver/webviewinfo.php?type=xiche&id=" + Global.XICHEID;
						Intent intent = new Intent(WashCar.this, ActivityWebView.class);
						startActivity(intent);
					}
				});
				
				holder.xiche_buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences preferences=getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
						int i = preferences.getInt("is_login", 0);
						if(i == 1)
						{
							Intent intent = new Intent(WashCar.this, PayDemoActivity.class);
							startActivity(intent);
						}else
						{
							Intent intent = new Intent(WashCar.this, Register.class);
							startActivity(intent);
						}
					}
				});
			}else {
				// Comment rows hide the header block; the check below decides whether the comment
				// block is shown.
				holder.xiche_layout.setVisibility(LinearLayout.GONE);
				holder.xiche_pinglun_layout.setVisibility(RelativeLayout.VISIBLE);
			}
			
			// This check runs after the one above, so the comment block is shown only for index
			// above 0 with loaded comment rows; row 0 always keeps it hidden.
			if (dlist.size() > 1 && position > 0) {
				holder.xiche_pinglun_layout.setVisibility(RelativeLayout.VISIBLE);
				imageLoader.displayImage(dlist.get(position).get("userhead").toString(), holder.forum_img, Global.option_head);
				// Stores the commenter's u_id on the avatar for the click listener below.
				holder.forum_img.setTag(dlist.get(position).get("u_id"));
				holder.forum_nickname.setText((String) dlist.get(position).get("nickname"));
				holder.forum_info.setText((String) dlist.get(position).get("pinglun_info"));
				holder.forum_time.setText((String) dlist.get(position).get("pinglun_time"));
			}else {
				holder.xiche_pinglun_layout.setVisibility(RelativeLayout.GONE);
			}

			// Attached on every row. A tap copies the avatar's tag into Global.UID before opening
			// UserInfo.
			holder.forum_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Global.UID = v.getTag().toString();
					Intent intent = new Intent(WashCar.this, UserInfo.class);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	}

	/**
	 * Caches the row's child views so getView does not call findViewById again on recycled rows.
	 * logo shows the m_logo name.
	 */
	public final class ViewHolder {
		public LinearLayout xiche_layout;
		public RelativeLayout xiche_pinglun_layout;
		public Button xiche_buy;
		public ImageView xiche_img;
		public TextView xiche_info;
		public TextView xiche_name;
		public TextView xiche_price;
		public ImageView forum_img;
		public TextView forum_info;
		public TextView forum_nickname;
		public TextView forum_time;
		public Button btnTdtj;
		
		public TextView address;
		public TextView xuzhi;
		public TextView tel;
		public TextView logo;
		public TextView yuanjia;
		public TextView lisheng;
		public TextView btn_xiangqing;
		public Button xiche_daodian;
	}
}
