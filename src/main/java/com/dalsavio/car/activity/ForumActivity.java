/*
 * Shows a list of forum categories, first from rows cached in the local forum_type table and then
 * from a server response that replaces them. onCreate builds the adapter over dlist and fills it
 * from the database. Each onResume posts to the server, and a successful reply clears dlist,
 * refills it and rewrites the table inside one transaction. Clicking a row stores its id and name
 * in Global before opening ForumListActivity. Both loaders share color_index, so background
 * colours keep cycling across reloads instead of restarting.
 */
package com.dalsavio.car.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.DBHelper;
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

public class ForumActivity extends Activity{
	private ListView mListView;
	/**
	 * Backed directly by dlist, so any change to dlist shows once the adapter is set on the
	 * ListView again.
	 */
	SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> dlist;
	private SQLiteDatabase db;
	private int[] color = new int[] {R.drawable.bg_list_left1, R.drawable.bg_list_left2, 
			R.drawable.bg_list_left3, R.drawable.bg_list_left4, R.drawable.bg_list_left5	};
	/**
	 * Never reset between loads, so a server reload continues the colour cycle from wherever the
	 * cached load stopped.
	 */
	private int color_index = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_forum);
		
		mListView = (ListView) findViewById(R.id.forum_ListView);
		DBHelper database_helper = new DBHelper(this, Global.DataBase);
		db = database_helper.getWritableDatabase();
		dlist = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, dlist,
				R.layout.forum_type_item, new String[] { "color", 
				"forum_type_title","forum_type_name","forum_type_num","forum_type_info"}, 
				new int[] {R.id.title_img, R.id.forumtype_title,R.id.forumtype_name,R.id.forumtype_num,R.id.forumtype_info});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)	
			{
				// The selection is handed on only through these shared Global fields; the Intent
				// carries no extras.
				Global.FORUMTYPEID = dlist.get(position).get("id").toString();
				Global.FORUMTYPENAME = dlist.get(position).get("forum_type_name").toString();
				Intent i = new Intent(ForumActivity.this, ForumListActivity.class);
				startActivity(i);
			}            
		});
		
		initForumTypeListOnDB();
	}
	
	private void initlist(){
        // Re-setting the adapter redraws the view from dlist, since no change notification is sent
        // when dlist is cleared and refilled.
        mListView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including right after onCreate, so cached rows appear first and
		// are then replaced by fresh server data.
		getForumTypeList();
		super.onResume();
	}
	
	// Cycles through the five list background drawables
	private int getColor()
	{
		// Callers increment after each call, so with index 5 this resets to 0, returns the first
		// drawable, and the caller moves it to 1.
		if(color_index > 4)
			color_index=0;
		return this.color[color_index];
	}
	
	private void initForumTypeListOnDB(){
		Cursor cursor = db.query("forum_type", new String[] { "id", "forum_type_name",
			"forum_type_title", "forum_type_info", "forum_type_num" }, null, null, null, null, null);
		// Each stored forum_type_num already carries the label prefix added by getItem, so cached
		// rows display the same text as server rows.
		while (cursor.moveToNext()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("color", getColor());
			color_index++;
			item.put("id", cursor.getString(cursor.getColumnIndex("id")));
			item.put("forum_type_name", cursor.getString(cursor.getColumnIndex("forum_type_name")));
			item.put("forum_type_title", cursor.getString(cursor.getColumnIndex("forum_type_title")));
			item.put("forum_type_info", cursor.getString(cursor.getColumnIndex("forum_type_info")));
			item.put("forum_type_num", cursor.getString(cursor.getColumnIndex("forum_type_num")));
			dlist.add(item);
		}
		cursor.close();
		initlist();
	}
	
	private void getForumTypeList(){
		String url = Global.Host + "/carserver/forumtype.php";
		RequestParams params = new RequestParams();
		
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// On failure the list keeps whatever was loaded from the cache.
				ToastUtil.show(ForumActivity.this, "失败！");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Decodes the body with the platform default charset; a result other than 1
					// leaves the list and table unchanged.
					JSONObject jsObj = new JSONObject(new String(responseBody));
					if(jsObj.getInt("result")==1)
					{
						JSONArray jsArr = jsObj.getJSONArray("list");
						initList(jsArr);
						initlist();
					}					
				} catch (JSONException e) {
				 	e.printStackTrace();
				}
			}
		});
	}
	
	// Replaces the list with the server data and caches it in the local table
	private void initList(JSONArray jsArr){
		try {
			// Clearing first means a reply with an empty array or no parseable rows empties both
			// the list and the cached table.
			dlist.clear();
			for(int i = 0 ; i < jsArr.length() ; i ++){
				JSONObject jsObj = jsArr.getJSONObject(i);
                HashMap<String, Object> item = getItem(jsObj);
                if (item != null) dlist.add(item);
			}
			
			// Delete and inserts share one transaction, so they are committed together by
			// endTransaction after setTransactionSuccessful.
			db.beginTransaction();
			db.delete("forum_type", null, null);
			for(int i = 0 ; i < dlist.size() ; i ++){				    
			    ContentValues values = new ContentValues();
			    values.put("id", dlist.get(i).get("id").toString());
			    values.put("forum_type_title", dlist.get(i).get("forum_type_title").toString());
			    values.put("forum_type_info", dlist.get(i).get("forum_type_info").toString());
			    values.put("forum_type_name", dlist.get(i).get("forum_type_name").toString());
			    values.put("forum_type_num", dlist.get(i).get("forum_type_num").toString());
				db.insert("forum_type", null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private HashMap<String, Object> getItem(JSONObject obj){
		HashMap<String, Object> item = new HashMap<String, Object>();
		// If a key is missing, null is returned and initList skips the row.
		try {
			item.put("color", getColor());
			// The colour index advances even if a later key is missing, so skipped rows still use
			// up a colour.
			color_index++;
			item.put("id", obj.getString("id"));
			item.put("forum_type_name", obj.getString("forum_type_name"));
			item.put("forum_type_title", obj.getString("forum_type_title"));
			item.put("forum_type_info", obj.getString("forum_type_info"));
			// The count is prefixed with a fixed label here, so the text stored in the database
			// and shown in the list both include it.
			item.put("forum_type_num", "今日帖子" + obj.getString("forum_type_num"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return item;
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // The back key is consumed and replaced by a non-cancelable confirmation dialog; other
	    // keys fall through to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("确认").setMessage("你确定退出吗？").setCancelable(false)
	    		   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
		    		    	  finish();
		    		    	  // Ends the whole process after finishing, not just this activity.
		    		    	  System.exit(0);
		    		       } 
		    		  })
	    		   .setNegativeButton("返回", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
		    			   dialog.cancel();
						}
	    		   });
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    	return true;
	    }else {
	    	return super.onKeyDown(keyCode, event);
	    }
	}
}
