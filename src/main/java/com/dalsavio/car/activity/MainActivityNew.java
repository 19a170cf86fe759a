/*
 * Home tab: loads the book list from the server's book endpoint, turns each JSON entry into a map
 * of string fields kept in dlist, and shows title and author through MyAdapter under an advert
 * header view. Tapping a book copies its fields into Global statics and opens GoodsInfo, which
 * reads them from there. The header shifts list positions by one, so click positions are mapped
 * back by subtracting one, while the adapter indexes dlist directly. Back asks for confirmation
 * and then ends the whole process.
 */
package com.dalsavio.car.activity;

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
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.mother.GoodsInfo;
import com.dalsavio.car.mother.SearchActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.dalsavio.car.webview.WebviewActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityNew extends BaseActivity  {

	/**
	 * Attached to the list only after a successful load, so until then only the header is shown.
	 */
	MyAdapter mAdapter1;
	ListView list;
	/**
	 * Backing data shared by the click listener and MyAdapter; initList refills it in place.
	 */
	private ArrayList<HashMap<String, Object>> dlist;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_act_new);

		dlist = new ArrayList<HashMap<String, Object>>();

		list = (ListView) findViewById(R.id.booklist);
		mAdapter1 = new MyAdapter(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View head = layoutInflater.inflate(R.layout.layout_adv, null);
		list.addHeaderView(head);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// position 0 is the header view, not a book
				if (arg2 < 1) {
					return;
				}
				// arg2 counts the header, so dlist entry arg2-1 is the tapped book; for example,
				// the first book sits at position 1 and index 0.
				Global.title = dlist.get(arg2-1).get("title").toString();
				Global.auther = dlist.get(arg2-1).get("auther").toString();
				Global.read = dlist.get(arg2-1).get("read").toString();
				Global.info = dlist.get(arg2-1).get("info").toString();
				String urls = dlist.get(arg2-1).get("urls").toString();
				// Values without the scheme prefix are treated as server paths and get a fixed
				// host prepended; full addresses are used as given.
				if(urls.contains("http://")) {
					Global.urls = urls;
				}else {
					Global.urls = "http://203.0.113.10:8081" + urls;
				}
				Intent i = new Intent(MainActivityNew.this, GoodsInfo.class);
				startActivity(i);
			}
		});
		getBookList();
	}

	/**
	 * Handles the layout's buttons by id; btn_more sets Global.WebViewUrl before starting
	 * WebviewActivity, which reads the address from there.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_hbxxzy: {
				Intent i = new Intent(this, com.dalsavio.car.activity.NewsActivity2.class);
				startActivity(i);
				break;
			}
			case R.id.btn_news: {
				Intent i = new Intent(this, com.dalsavio.car.activity.NewsActivity.class);
				startActivity(i);
				break;
			}

			case R.id.btn_search: {
				Intent i = new Intent(this, SearchActivity.class);
				startActivity(i);
				break;
			}
			case R.id.btn_more: {
				Intent i = new Intent(MainActivityNew.this, WebviewActivity.class);
				Global.WebViewUrl = "http://www.books.example/book/carserver/ziyuan.php";
				startActivity(i);
				break;
			}
			default:
				break;
		}
	}
	private void getBookList() {
		// The dialog is cancelled in both callbacks; on success it closes before parsing, so a
		// JSON error leaves nothing open.
		pdialog.show();
		String url = Global.Host + "/carserver/book.php";
		RequestParams params = new RequestParams();
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] arg1, byte[] arg2,
								  Throwable arg3) {
				ToastUtil.show(MainActivityNew.this, "网络异常！");
				pdialog.cancel();
			}

			@Override
			public void onSuccess(int arg0, Header[] header, byte[] byteb) {
				pdialog.cancel();
				JSONObject jsObj = null;
				try {
					jsObj = new JSONObject(
							new String(byteb));
					// tag 1 means list holds books; any other value shows a no-new-data toast and
					// leaves the shown list unchanged.
					int tag = jsObj.getInt("tag");
					if (tag == 1) {
						JSONArray jsArr = jsObj.getJSONArray("list");
						initList(jsArr);
						// Setting the adapter after each load makes the list read the refreshed
						// dlist.
						list.setAdapter(mAdapter1);
					} else {
						ToastUtil.show(MainActivityNew.this, "没有最新数据！");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void initList(JSONArray jsArr) {
		try {
			// Clearing first means a failure partway through leaves only the entries parsed up to
			// that point.
			dlist.clear();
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
			// Keys are read in order; a missing key ends filling at that point, leaving it and
			// every later key out of the map.
			item.put("id", obj.getString("id"));
			item.put("title", obj.getString("title"));
			item.put("auther", obj.getString("auther"));
			item.put("info", obj.getString("info"));
			item.put("urls", obj.getString("urls"));
			item.put("read", obj.getString("read"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Works on dlist indices; its positions exclude the header because the ListView wraps this
	 * adapter.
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
			MainActivityNew.ViewHolder holder = null;
			// Rows are inflated once and their TextViews cached in a ViewHolder set as the tag,
			// then reused when a recycled view comes back.
			if (convertView == null) {
				holder = new MainActivityNew.ViewHolder();
				convertView = mInflater.inflate(R.layout.mainbook_cell, null);
				holder.title = (TextView) convertView.findViewById(R.id.book_title);
				holder.auther = (TextView) convertView.findViewById(R.id.book_auther);
				convertView.setTag(holder);
			} else {
				holder = (MainActivityNew.ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) dlist.get(position).get("title"));
			holder.auther.setText("作者："+dlist.get(position).get("auther"));
			return convertView;
		}

	}

	public final class ViewHolder {
		public TextView title;
		public TextView auther;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so the key never reaches the tab host; confirming calls finish
		// and then System.exit(0), which ends the process rather than just this tab.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确认").setMessage("你确定退出吗？")
					.setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							finish();
							System.exit(0);
						}
					}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
