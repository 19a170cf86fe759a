/*
 * Searches books on the server by title, lists the hits and opens the detail screen for a tapped
 * hit. Pressing the search button with non-empty trimmed text posts that text to the search
 * endpoint. A JSON reply whose tag is 1 has its list array turned into maps in dlist, and
 * MyAdapter reads dlist to draw each row's title and author. Tapping a row copies that map's
 * fields into Global's static fields, which GoodsInfo reads on creation, so they are set before
 * that activity starts. A banner ad is shown in the ad layout.
 */
package com.dalsavio.car.mother;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.waps.AppConnect;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

	private EditText searchText;
	private ListView mListView;
	private MyAdapter mAdapter1;
	/**
	 * Shared by the response handler, the click listener and MyAdapter. Each entry holds id,
	 * title, auther, info, urls and read as strings.
	 */
	private ArrayList<HashMap<String, Object>> dlist = new ArrayList<HashMap<String,Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		
		searchText = (EditText)findViewById(R.id.search_edit);
		mListView = (ListView)findViewById(R.id.serach_listview);
		
		mAdapter1 = new MyAdapter(this);	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Global.title = dlist.get(position).get("title").toString();
				Global.auther = dlist.get(position).get("auther").toString();
				Global.read = dlist.get(position).get("read").toString();
				Global.info = dlist.get(position).get("info").toString();
				String urls = dlist.get(position).get("urls").toString();
				if(urls.contains("http://")){
					Global.urls = urls;
				}else{
					Global.urls = "http://203.0.113.1:8081" + urls;
				}
				Intent i = new Intent(SearchActivity.this, GoodsInfo.class);
				startActivity(i);
			}
		});
		
		LinearLayout adlayout = (LinearLayout) findViewById(R.id.AdLinearLayout);
		AppConnect.getInstance(this).showBannerAd(this, adlayout);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.search_btn:
			String val = searchText.getText().toString().trim();
			if (val.equals("")) {
				ToastUtil.show(this, "搜索内容不能为空");
			}else{
				getSearchList(val);
			}
			break;
		}
	}
	
	private void getSearchList(String val){
		// The inherited progress dialog stays up until one of the callbacks hides it.
		pdialog.show();
		String url = Global.Host + "/carserver/book_search.php";
		RequestParams params = new RequestParams();
		params.put("title", searchText.getText().toString().trim());
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				ToastUtil.show(SearchActivity.this, "网络异常！");
				pdialog.hide();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				pdialog.hide();
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// A tag of 1 means results, and any other tag shows the no-data toast. A
					// malformed body or a missing key is only logged, which leaves the list as it
					// was.
					if (jsObj.getInt("tag") == 1) {
						JSONArray jsArr = jsObj.getJSONArray("list");
						initList(jsArr);
						// Setting the adapter again after each refill makes the list redraw from
						// the new dlist contents.
						mListView.setAdapter(mAdapter1);
					} else {
						ToastUtil.show(SearchActivity.this, "没有数据！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});
	}
	
	/**
	 * If a key is missing, getString throws and the keys after it are left out, so a partial map
	 * is still returned.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", obj.getString("id"));
			item.put("title",obj.getString("title"));
			item.put("auther",obj.getString("auther"));
			item.put("info", obj.getString("info"));
			item.put("urls", obj.getString("urls"));
			item.put("read",obj.getString("read"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	private void initList(JSONArray jsArr){
		try {
			// Clearing first makes each search replace the previous results. A bad element stops
			// the loop, and the entries added before it are kept.
			dlist.clear();
			for (int i = 0; i < jsArr.length(); i++) {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return dlist.size();
		}

		public Object getItem(int position) {
			return dlist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row view through the ViewHolder kept in its tag, so findViewById runs
		 * only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mainbook_cell, null);
				holder.title = (TextView) convertView.findViewById(R.id.book_title);
				holder.auther = (TextView) convertView.findViewById(R.id.book_auther);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.title.setText((String)dlist.get(position).get("title"));
			holder.auther.setText("作者：" + dlist.get(position).get("auther"));
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView title, auther;
	}

}
