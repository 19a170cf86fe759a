/*
 * Lists the second-level car types for the first-level type held in Global.cartype1 and opens
 * BookList for the one the user picks. onCreate installs the item click listener and then calls
 * getCarTypeData, which posts the type to the server and fills data and the list adapter from each
 * entry's c_type2 field. The click handler reads the same data list by position, copies the choice
 * into Global.cartype2 and starts the next activity. The static Global fields carry the selection
 * between screens.
 */
package com.dalsavio.car.cartypelist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.mother.BookList;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarTypeSetting extends BaseActivity{
	
	private ListView listView;
	/**
	 * Backs the adapter and is replaced wholesale on each reply, so a row position always indexes
	 * the matching entry here.
	 */
	private ArrayList<String> data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cartype_settings);
		
		listView = (ListView) findViewById(R.id.cartype_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The placeholder row added when the server reports failure is skipped, so it is
				// never stored as a type.
				if(!data.get(position).equals("暂无分类")){
					Global.cartype2 = data.get(position);
				    Intent i = new Intent(CarTypeSetting.this, BookList.class);
				    startActivity(i);
				}
			}
		});
		
		getCarTypeData();
    }
	
	
	/**
	 * The progress dialog is shown before the request and hidden again on failure, on any parsed
	 * reply and on a JSON error.
	 */
	private void getCarTypeData(){
		pdialog.show();
		
		String Url = Global.Host + "/carserver/getcartype2list.php";
		
		RequestParams params = new RequestParams();
		params.put("type", Global.cartype1);

		HttpUtil.post(Url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				ToastUtil.show(CarTypeSetting.this, "请检查网络！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// Any result other than 1 yields a one-row list holding only the placeholder.
					// A result of 1 with an empty array leaves the list with no rows and no
					// placeholder.
					if(jsObj.getInt("result") == 1){
					  JSONArray arr = jsObj.getJSONArray("list");
					  data = new ArrayList<String>();
					  for(int i=0;i<arr.length();i++){
						  JSONObject obj = arr.getJSONObject(i);
						  data.add(obj.getString("c_type2"));
					  }
					  listView.setAdapter(new ArrayAdapter<String>(CarTypeSetting.this, R.layout.carlist_item, data));
					}else{
						data = new ArrayList<String>();
						data.add("暂无分类");
						listView.setAdapter(new ArrayAdapter<String>(CarTypeSetting.this, R.layout.carlist_item, data));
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
	
}
