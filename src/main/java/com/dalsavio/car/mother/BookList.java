/*
 * Lists the books of the category in Global.cartype2. One POST fills dlist from the reply's list
 * array, MyAdapter renders dlist, and tapping a row copies that row's fields into Global before
 * GoodsInfo starts. The adapter reads dlist live, so initList must finish before setAdapter, which
 * happens only on a successful reply.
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
import android.widget.ListView;
import android.widget.TextView;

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

/**
 * 分类图书：Global.cartype2 这一类的书（book.php 带 type），点一行进入 GoodsInfo。
 */
public class BookList extends BaseActivity {

	private ListView list;
	private MyAdapter mAdapter1;
	/**
	 * One map per book, with string values under title, auther, info, urls and read; shared by the
	 * click listener and the adapter.
	 */
	private ArrayList<HashMap<String, Object>> dlist = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cyhd_activity);

		list = (ListView) findViewById(R.id.booklist);
		mAdapter1 = new MyAdapter(this);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// GoodsInfo 在 onCreate 里读这几个 Global 字段
				Global.title = dlist.get(position).get("title").toString();
				Global.auther = dlist.get(position).get("auther").toString();
				Global.read = dlist.get(position).get("read").toString();
				Global.info = dlist.get(position).get("info").toString();
				Global.urls = dlist.get(position).get("urls").toString();
				Intent i = new Intent(BookList.this, GoodsInfo.class);
				startActivity(i);
			}
		});
		getBookList();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}

	private void getBookList() {
		// The dialog is hidden in both callbacks, and on success before parsing, so a malformed
		// reply cannot leave it showing.
		pdialog.show();
		String url = Global.Host + "/carserver/book.php";
		RequestParams params = new RequestParams();
		params.put("type", Global.cartype2);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show(BookList.this, "网络异常！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				pdialog.hide();
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// Tag 1 means the reply carries data; any other value only toasts and leaves
					// dlist as it was.
					if (jsObj.getInt("tag") == 1) {
						initList(jsObj.getJSONArray("list"));
						list.setAdapter(mAdapter1);
					} else {
						ToastUtil.show(BookList.this, "没有数据！");
					}
				} catch (JSONException e) {
					// A parse error is only logged: the user sees the dialog close with no rows
					// and no message.
					e.printStackTrace();
				}
			}
		});
	}

	private void initList(JSONArray jsArr) throws JSONException {
		// Cleared first so a reload replaces rows instead of appending. getString throws when any
		// field is missing, which stops the loop with the rows read so far kept, and the exception
		// skips setAdapter.
		dlist.clear();
		for (int i = 0; i < jsArr.length(); i++) {
			JSONObject obj = jsArr.getJSONObject(i);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("title", obj.getString("title"));
			item.put("auther", obj.getString("auther"));
			item.put("info", obj.getString("info"));
			item.put("urls", obj.getString("urls"));
			item.put("read", obj.getString("read"));
			dlist.add(item);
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
			// The position doubles as the id; rows have no other stable key.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a row is inflated once with its two TextViews cached in a
			// ViewHolder tag, and later calls reuse them through getTag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mainbook_cell, null);
				holder.title = (TextView) convertView.findViewById(R.id.book_title);
				holder.auther = (TextView) convertView.findViewById(R.id.book_auther);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) dlist.get(position).get("title"));
			holder.auther.setText("作者：" + dlist.get(position).get("auther"));
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView title, auther;
	}
}
