/*
 * Shows a user's profile header and the forum posts they wrote, both loaded in one request to
 * getuserinfo.php keyed by Global.UID. onCreate binds the views, initialises the image loader and
 * wires a SimpleAdapter over dlist before calling init. The response fills the avatar and nickname
 * from the first "userlist" entry and the rows from "forumlist", and the adapter is attached only
 * once the rows are built. Taps on a row or on the avatar hand their target to the next screen
 * through Global fields.
 */
package com.dalsavio.car.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.activity.ForumInfo;
import com.dalsavio.car.activity.ImageViewActivity;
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

public class UserInfo extends BaseActivity {

	private ListView mListView;

	private TextView nickname;

	private ImageView userhead;

	private ArrayList<HashMap<String, Object>> dlist;
	
	private SimpleAdapter adapter;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Holds the avatar URL from the last successful load and stays empty until then; the avatar
	 * click passes it to the image viewer.
	 */
	private String userHeadUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		userhead = (ImageView) this.findViewById(R.id.btn_userhead);
		nickname = (TextView) this.findViewById(R.id.edit_nickname);
		
		// Initialises the shared ImageLoader singleton with a LIFO queue and a disk cache of at
		// most 60 MD5-named files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheFileCount(60)
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .writeDebugLogs()
        .build();
        ImageLoader.getInstance().init(config);
		
        mListView = (ListView) findViewById(R.id.my_listview);
		dlist = new ArrayList<HashMap<String, Object>>();
		// Maps each row's "title", "info" and "time" entries to the three TextViews in that order;
		// the adapter holds dlist itself, so rows filled in before showList appear once it is
		// attached.
		adapter = new SimpleAdapter(UserInfo.this, dlist,
				R.layout.usercenter_item,
				new String[] { "title", "info", "time" }, new int[] {
						R.id.msgforumtype_nickname, R.id.msgforumtype_num,
						R.id.msgforumtype_info });
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Here the position indexes dlist directly; the post id reaches ForumInfo through
				// Global.FID.
				Global.FID = dlist.get(arg2).get("forum_id").toString();
				Intent i = new Intent(UserInfo.this,ForumInfo.class);
				startActivity(i);
			}
		});
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	

	private void init() {
		// The dialog is cancelled on every path: by showList on success, and otherwise in the
		// failure, non-1 result and JSON-error branches.
		pdialog.show();
		
		String url = Global.Host+"/carserver/getuserinfo.php";
		RequestParams params = new RequestParams();
		params.put("u_id", Global.UID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtil.show(UserInfo.this, "网络异常");
				pdialog.cancel();
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject jsObj = new JSONObject(new String(arg2));
					int result = jsObj.getInt("result");
					// Only result 1 carries "userlist" and "forumlist"; any other value is shown
					// as the user having no posts, and the list stays unset.
					if (result==1) {	
						JSONArray jsArr = jsObj.getJSONArray("userlist");
						// Only the first userlist entry is read; an empty array throws
						// JSONException, and the catch cancels the dialog.
						String cartype1 = jsArr.getJSONObject(0).getString("cartype1");
						String cartype2 = jsArr.getJSONObject(0).getString("cartype2");
						String userhead = jsArr.getJSONObject(0).getString("userhead");
						String nickname = jsArr.getJSONObject(0).getString("nickname");
						initUserInfo(cartype1, cartype2, "", userhead, nickname);
						
						
						JSONArray forumlist = jsObj.getJSONArray("forumlist");
						initList(forumlist);
						// showList attaches the adapter and cancels the dialog, so it must run
						// after initList has filled dlist.
						showList();					
						
					} else {	
						ToastUtil.show(UserInfo.this, "该用户没发过贴");
						pdialog.cancel();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					pdialog.cancel();
				}
			}
		});
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_userhead:
			// Passes the avatar URL through Global.drawableImgsrc; before a successful load this
			// is the empty string.
			Global.drawableImgsrc = userHeadUrl;
			Intent i = new Intent(UserInfo.this,ImageViewActivity.class);
			startActivity(i);
			break;
		}
	}

	private void initList(JSONArray jsArr) {
		// Clearing first makes a repeated load replace the rows; a parse failure keeps the rows
		// before the failing element.
		dlist.clear();
		try {
			for (int j = 0; j < jsArr.length(); j++) {
				dlist.add(getItem(jsArr.getJSONObject(j)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private HashMap<String, Object> getItem(JSONObject obj) {
		// Keys are read in order, so a missing field stops the sequence and the map holds only the
		// entries before it.
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("forum_id", obj.getString("forum_id"));
			item.put("title", obj.getString("forum_title"));
			item.put("info", obj.getString("forum_info"));
			item.put("time", obj.getString("forum_time"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	private void showList(){
		mListView.setAdapter(adapter);
		pdialog.cancel();
	}

	private void initUserInfo(String type1,String type2,String type3,String head,String name) {
		userHeadUrl = head;
		// Loads the avatar asynchronously with the Global.option_head_big display options, while
		// the nickname is set at once.
		imageLoader.displayImage(head, userhead, Global.option_head_big);
		nickname.setText(name);
	}
}
