/*
 * Lets the user pick a car brand. onCreate configures the shared ImageLoader, attaches MyAdapter
 * over dlist and requests the brand list from getcartype1list.php. The response handler rebuilds
 * dlist and notifies the adapter. Tapping a row stores that brand's name and logo in
 * Global.cartype1 and Global.carlogo before opening CarTypeSetting2.
 */
package com.dalsavio.car.cartypelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择汽车品牌：品牌列表来自 getcartype1list.php，点击后进入车型选择（CarTypeSetting2）
 */
public class SearchCarActivity extends BaseActivity {

	private ListView listView;
	private MyAdapter mAdapter;
	/**
	 * Shared by the response handler and the adapter. Each entry maps "c_type1" to the brand name
	 * and "c_logo" to the logo URL, and every change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> dlist = new ArrayList<HashMap<String, String>>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_car);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);

		listView = (ListView) findViewById(R.id.country_lvcountry);
		mAdapter = new MyAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes dlist directly because the list has no header views.
				Global.cartype1 = dlist.get(position).get("c_type1");
				Global.carlogo = dlist.get(position).get("c_logo");
				Intent i = new Intent(SearchCarActivity.this, CarTypeSetting2.class);
				startActivity(i);
			}
		});

		getCarBrandData();
	}

	/**
	 * 获取品牌列表
	 */
	private void getCarBrandData() {
		pdialog.show();

		String Url = Global.Host + "/carserver/getcartype1list.php";

		// The request carries no parameters; the server returns the full brand list.
		HttpUtil.post(Url, new RequestParams(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show(SearchCarActivity.this, "请检查网络！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					if (jsObj.getInt("result") == 1) {
						JSONArray arr = jsObj.getJSONArray("list");
						// Clearing first makes a repeated load replace the rows instead of
						// appending duplicates.
						dlist.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("c_type1", obj.getString("c_type1"));
							item.put("c_logo", obj.getString("c_logo"));
							dlist.add(item);
						}
						// A result of 1 with an empty "list" leaves the list empty and shows no
						// toast.
						mAdapter.notifyDataSetChanged();
					} else {
						// Only a result other than 1 produces this message; the previous rows stay
						// as they were.
						ToastUtil.show(SearchCarActivity.this, "暂无品牌");
					}
					pdialog.hide();
				} catch (JSONException e) {
					e.printStackTrace();
					pdialog.hide();
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}

	/**
	 * A non-static inner class, so it reads dlist and imageLoader from the activity directly.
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
			// Recycled row views are reused as they are, and both child views are looked up again
			// on each call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_search_car_item, null);
			}
			ImageView logo = (ImageView) convertView.findViewById(R.id.carlogo);
			TextView name = (TextView) convertView.findViewById(R.id.cartype1);
			// Because a row may be recycled, the logo is loaded into it again every time;
			// options_ordinary decides what is shown while the image loads.
			imageLoader.displayImage(dlist.get(position).get("c_logo"), logo, Global.options_ordinary);
			name.setText(dlist.get(position).get("c_type1"));
			return convertView;
		}
	}
}
