/*
 * Shows the signed-in user's message list, loaded by one POST that sends the stored user id. In
 * onSuccess, each element of the response's "list" array becomes a map in dlist; MyAdapter then
 * draws dlist once it is attached to the list. Tapping a row or a row's button writes the selected
 * row's values into Global fields before opening another screen. Opening the screen also resets
 * the stored "new_msg" count to 0. The back key and the back view go to Main unless Global.APPRUN
 * is 1.
 */
package com.dalsavio.car.activity;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalsavio.book.R;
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

public class MsgActivity extends BaseActivity{
	SimpleAdapter adapter;
	/**
	 * Shared row data: initList clears and refills it, MyAdapter draws from it and both click
	 * handlers read it by position.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private ListView mListView;
	private MyAdapter mAdapter1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		mListView = (ListView) this.findViewById(R.id.forum_ListView);
		dlist = new ArrayList<HashMap<String, Object>>();
		mAdapter1 = new MyAdapter(this);
		adapter = new SimpleAdapter(this,dlist,R.layout.msg_item,
				new String[]{"nickname","forum_type_title","forum_type_num","forum_type_info",},
				new int[]{R.id.msgforumtype_nickname,R.id.msgforumtype_name,R.id.msgforumtype_num,R.id.msgforumtype_info}
				);
		   
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes dlist directly, matching MyAdapter, which maps each row to
				// the same index. The forum id travels in Global.FID, not in the intent.
				Global.FID = dlist.get(position).get("forum_id").toString();
				Intent i = new Intent(MsgActivity.this,ForumInfo.class);
				startActivity(i);
				
			}
     	   });
		
		// The dialog is cancelled when the request fails, or in initlist, which runs only when the
		// response parses as JSON with a "result" field.
		pdialog.show();
		getMsgList();
		// The unread count is cleared as soon as the screen opens, before the list loads; commit
		// writes it synchronously.
		SharedPreferences msgpreds = getSharedPreferences("user_info", MODE_PRIVATE);//清除消息数
		msgpreds.edit().putInt("new_msg", 0).commit();
	}
	
	/**
	 * initlist (lower case) attaches the adapter and closes the dialog, while initList fills
	 * dlist; both names must stay distinct.
	 */
	private void initlist() {
		mListView.setAdapter(mAdapter1);
	pdialog.cancel();
	}
	private void getMsgList() {
		String url = Global.Host+"/carserver/messagelist.php";
		RequestParams params = new RequestParams();
		SharedPreferences msgpreds = getSharedPreferences("user_info", MODE_PRIVATE);
		// With no stored user id, the request still goes out with "0".
		String id= 	msgpreds.getString("userid", "0");
		
		params.put("id",id);
		
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
	           @Override
	           public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
		           	
	        	   ToastUtil.show(MsgActivity.this, "失败！");
	        	   pdialog.cancel();
	          }
	          
	           @Override
	           public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	        	   
	        	   JSONObject jsObj;
	        	   JSONArray jsArr;
	        	   try {
	        	       jsObj = new JSONObject(new String(responseBody));
					 // Any result other than 1 still attaches the adapter, so the list shows
					 // whatever dlist already holds, which is empty on the first load.
					 if(jsObj.getInt("result")==1){
						 jsArr = jsObj.getJSONArray("list");
						 // dlist is filled before the adapter is attached, so the first draw
						 // already sees the new rows.
						 initList(jsArr);
						 initlist();
					 }
					 else{//失败
						 initlist();
					 }
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	   
	           }
		});	
	
	}
	
	/**
	 * If element i fails to parse, rows 0 to i-1 stay in dlist and the remaining elements are
	 * skipped.
	 */
	private void initList(JSONArray jsArr) {
		try{
			dlist.clear();		
			for(int i=0;i<jsArr.length();i++){
				dlist.add(getItem(jsArr.getJSONObject(i)));
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
							
	}
	/**
	 * Maps server fields to display keys, for example forum_time to forum_type_info and forum_info
	 * to forum_type_num. forum_img2 with "回复我：" appended becomes nickname. If a field is missing,
	 * the keys put before it remain and the later ones are absent.
	 */
	private HashMap<String, Object> getItem(JSONObject obj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		try{
			
			item.put("forum_id", obj.getString("forum_id_target"));
			item.put("user_id",obj.getString("user_id"));
			item.put("forum_type_info",obj.getString("forum_time"));
			item.put("forum_type_num",obj.getString("forum_info"));
			item.put("nickname",obj.getString("forum_img2")+"回复我：");
			item.put("user_msg_id", obj.getString("forum_zan"));
			item.put("username", obj.getString("forum_img1"));
		}catch(JSONException e){
			e.printStackTrace();
		}
		return item;	
	}
	
	/**
	 * When Global.APPRUN is 1 it only finishes; otherwise it starts Main and then finishes, the
	 * same path as onKeyDown.
	 */
	public void onClick(View v){
		switch (v.getId()) {

		case R.id.ll_back:
			if(Global.APPRUN==1)
				finish();
			else{
			Intent i = new Intent(this,Main.class);
			startActivity(i);
			finish();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Holds the four views of one inflated row; it is stored as that row's tag so that recycled
	 * rows skip findViewById.
	 */
	public final class ViewHolder {
			public TextView nickname;
			public Button forum_type_title;
			public TextView forum_type_num;
			public TextView forum_type_info;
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

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					// A fresh row is inflated only when there is no recycled view to reuse.
					convertView = mInflater.inflate(R.layout.msg_item, null);
					holder.nickname = (TextView) convertView.findViewById(R.id.msgforumtype_nickname);
					holder.forum_type_title = (Button) convertView.findViewById(R.id.msgforumtype_name);
					holder.forum_type_num = (TextView) convertView.findViewById(R.id.msgforumtype_num);
					holder.forum_type_info = (TextView) convertView.findViewById(R.id.msgforumtype_info);
					
					convertView.setTag(holder);
				}
				
				else {
					holder = (ViewHolder) convertView.getTag();
				}
				// The button keeps the text from its layout; only its tag and listener are set per
				// row.
				holder.nickname.setText((String) dlist.get(position).get("nickname"));
				holder.forum_type_num.setText((String) dlist.get(position).get("forum_type_num"));
				holder.forum_type_info.setText((String) dlist.get(position).get("forum_type_info"));
				// The listener reads the row from this tag, which is rewritten on every bind, so a
				// recycled button always points at the row it currently shows.
				holder.forum_type_title.setTag(position);
				holder.forum_type_title.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 	Button b = (Button)v;
							int position = Integer.parseInt(b.getTag().toString());//转换为int类型
						 	Global.FID = dlist.get(position).get("forum_id").toString();
						 	Global.FromAutherName = dlist.get(position).get("username").toString();
						 	Global.FromAutherId = dlist.get(position).get("user_id").toString();
						 	SharedPreferences data = getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
						 	// "0" is used when no username is stored.
						 	Global.FromMsgUsername = data.getString("username", "0");
						 	// The text before the first "@" becomes the title, e.g. "Oil
						 	// change@note" gives "Oil change"; text with no "@" is used whole.
						 	String [] strarray = dlist.get(position).get("forum_type_num").toString().split("@");
						 	Global.FromAutherTitle = strarray[0];						 	
							Intent intent = new Intent(MsgActivity.this,Activity_comment.class);
							startActivity(intent);
						}
				 });
				return convertView;
			}

		}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean re=false;
		// Returning true consumes the back key, so the default back handling does not also run.
		if (Global.APPRUN!=1 && keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this,Main.class);
			startActivity(i);
			finish();
			re=true;
		}else{
			re=super.onKeyDown(keyCode, event); 
		}
		return re; 
	}




}
