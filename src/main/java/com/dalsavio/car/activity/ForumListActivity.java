/*
 * Shows a forum feed in a pull-to-refresh list, backed by a server endpoint and a local SQLite
 * cache. onCreate loads the ids of liked posts from table forum_zan, then fills the list from
 * cached rows in table forum, or requests the server when that table is empty. Refresh sends the
 * first loaded forum_id with mode 1, which replaces the list and rewrites the cache; load-more
 * sends the last forum_id with mode 2, which only appends in memory. dlist is the adapter's single
 * data source, and clicks pass ids to other screens through static fields on Global.
 */
package com.dalsavio.car.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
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
import android.widget.Toast;

import com.dalsavio.book.R;
import com.dalsavio.car.forum.SendArticle;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.DBHelper;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XListView calls back into onRefresh and onLoadMore through the listener registered in onCreate.
 */
public class ForumListActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Row adapter; every view it binds reads from dlist by position.
	 */
	private MyAdapter mAdapter1;
	/**
	 * Posts in display order; index 0 supplies the refresh id and the last index the load-more id.
	 * Maps use the local column names, so cached rows, parsed server items and the adapter share
	 * one key set.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	/**
	 * Avatar display options, with corners rounded by 45 pixels.
	 */
	private DisplayImageOptions options;
	/**
	 * Post image options: same placeholders and caching, radius 0 so no rounding.
	 */
	private DisplayImageOptions options1;
	private Handler mHandler;
	private XListView mListView;

	/**
	 * Kept open for the activity's lifetime; used for the forum cache reads and rewrites.
	 */
	private SQLiteDatabase db;
	private int _caozuo;
	/**
	 * Forum ids the user has liked, loaded from forum_zan at start and extended on each new like;
	 * used both to pick the like icon and to block repeat likes.
	 */
	private ArrayList<String> hasZanId;
	/**
	 * Id of the post most recently liked; set just before setZan, which sends it.
	 */
	private String onZanId;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * 1 means the next onResume must not refresh; set before opening the post, profile or image
	 * screens and cleared in onResume.
	 */
	private int refreshTag = 0;
	/**
	 * Builds both image option sets and the image loader configuration, wires the list and its
	 * item click, then shows the progress dialog and loads local data. Liked ids are read before
	 * the posts so the first getView calls already know which icons to show.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_list);
		DBHelper database_helper = new DBHelper(this,Global.DataBase);
		db = database_helper.getWritableDatabase(); 
		TextView mainTitle = (TextView)this.findViewById(R.id.forum_title);
		mainTitle.setText("社区");
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(45))
				.build();
		//Initialize ImageLoader with configuration.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO) 
				.writeDebugLogs() 
				.build();
		// The shared loader must be configured before getView calls displayImage on it.
		ImageLoader.getInstance().init(config);//全局初始化此配置

		options1 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(0))
				.build(); 
		dlist = new ArrayList<HashMap<String, Object>>();

		mListView = (XListView) findViewById(R.id.forum_xListView);
		mListView.setPullLoadEnable(true);//允许上拉刷新
		mAdapter1 = new MyAdapter(this);
		mListView.setAdapter(mAdapter1);
		mListView.setXListViewListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Returning from the post screen keeps the current list, so the next onResume
				// skips its refresh.
				refreshTag = 1;
				// List positions are one ahead of dlist indices, so a click at position 1 opens
				// dlist entry 0.
				Global.FID = dlist.get(position-1).get("forum_id").toString();
				Intent i = new Intent(ForumListActivity.this,ForumInfo.class);
				startActivity(i);
			}
		});

		mHandler = new Handler();
		// Dismissed by onLoad once cached or fetched data is shown or the request fails.
		pdialog.show();
		//获取已经点过赞的id
		findZanIdOnDB();
		//读取现有数据
		initForumListOnDB();
	}

	/**
	 * Rebuilds hasZanId from every id row of forum_zan, through its own connection that it closes
	 * afterwards; an empty table leaves an empty list, so no post starts with the liked icon.
	 */
	private void findZanIdOnDB(){
		hasZanId  = new ArrayList<String>();
		DBHelper database_helper = new DBHelper(this,Global.DataBase);
		SQLiteDatabase db = database_helper.getWritableDatabase(); 
		String[] columns = new String[] { "id"};
		Cursor cursor = db.query("forum_zan", columns, null, null, null, null, null);
		while (cursor.moveToNext()) {
			hasZanId.add(cursor.getString(cursor.getColumnIndex("id")));
		}
		cursor.close();
		db.close();
	}

	/**
	 * Copies every cached forum row into dlist under the same keys getItem produces, then stops
	 * the loading indicators. With no rows it calls onRefresh instead, which with dlist still
	 * empty sends id 0 in mode 1, a full fetch whose result also fills the cache.
	 */
	private void initForumListOnDB(){
		Cursor cursor = db.query("forum", new String[]{"forum_id","forum_info","username",
				"forum_img","forum_img1","forum_img2","forum_img3","forum_zan","forum_huifu",
				"forum_info","user_id","forum_time","forum_zhiding","touxian", "forum_title"}, null, null, null, null, null);
		if(cursor.getCount()!=0){
			while (cursor.moveToNext()) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("forum_id", cursor.getString(cursor.getColumnIndex("forum_id")));
				item.put("username", cursor.getString(cursor.getColumnIndex("username")));
				item.put("forum_info", cursor.getString(cursor.getColumnIndex("forum_info")));
				item.put("forum_img", cursor.getString(cursor.getColumnIndex("forum_img")));
				item.put("forum_img1", cursor.getString(cursor.getColumnIndex("forum_img1")));
				item.put("forum_img2", cursor.getString(cursor.getColumnIndex("forum_img2")));
				item.put("forum_img3", cursor.getString(cursor.getColumnIndex("forum_img3")));
				item.put("forum_time", cursor.getString(cursor.getColumnIndex("forum_time")));
				item.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
				item.put("forum_time", cursor.getString(cursor.getColumnIndex("forum_time")));
				item.put("forum_huifu", cursor.getString(cursor.getColumnIndex("forum_huifu")));
				item.put("forum_zan", cursor.getString(cursor.getColumnIndex("forum_zan")));
				item.put("forum_zhiding", cursor.getString(cursor.getColumnIndex("forum_zhiding")));
				item.put("touxian", cursor.getString(cursor.getColumnIndex("touxian")));
				item.put("forum_title", cursor.getString(cursor.getColumnIndex("forum_title")));
				dlist.add(item);
			}
			// Re-setting the adapter makes the list rebuild from the filled dlist.
			mListView.setAdapter(mAdapter1);
			onLoad();
		} else {
			onRefresh();
		}
		cursor.close();
	}

	/**
	 * Common end of each load path: closes the progress dialog, stops both header and footer
	 * animations and labels the last refresh time.
	 */
	private void onLoad() {
		pdialog.cancel();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	/**
	 * Sends the forum_id of the first item, or 0 when the list is empty or that id is not numeric;
	 * e.g. a list starting with id "58" requests mode 1 with id 58.
	 */
	@Override
	public void onRefresh() {
		int id = 0;
		try {
			if (dlist.size()>0) {
				id = Integer.parseInt(dlist.get(0).get("forum_id").toString());
			} 
		} catch(NumberFormatException e){}
		getForumList(id,1);
	}
	/**
	 * Sends the forum_id of the last item, or -1 when the list is empty or the id is not numeric;
	 * with items 58 down to 41 loaded it requests mode 2 with id 41.
	 */
	@Override
	public void onLoadMore() {
		int id = -1;
		try {
			if (dlist.size()>0) {
				id = Integer.parseInt(dlist.get(dlist.size()-1).get("forum_id").toString());
			} 
		} catch(NumberFormatException e){}
		getForumList(id,2);
	}

	/**
	 * Treats only is_login == 1 as logged in; a missing key defaults to 0. When not logged in it
	 * also opens the Register screen, so callers only need to skip their action on false.
	 */
	private boolean isLogin(){
		boolean flag = false; 
		SharedPreferences mySharedPreferences= getSharedPreferences(Global.XMLDATA_USER, Activity.MODE_PRIVATE);//先获取SharedPreferences对象
		int tag = mySharedPreferences.getInt("is_login", 0);
		if(tag!=1){
			Intent i = new Intent(this,Register.class);
			startActivity(i);
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Posts the id held in onZanId to the like endpoint. Both callbacks are empty, so the local
	 * count, icon and forum_zan row stay as set even if the request fails.
	 */
	private void setZan(){
		String url = Global.Host+"/carserver/forumzan.php";
		RequestParams params = new RequestParams();
		params.put("id",onZanId);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * The response handler reads the mode of its own request when the answer arrives.
	 * Mode 1 replaces the list and mode 2 appends to it.
	 */
	private void getForumList(int id,int caozuo) {
		_caozuo = caozuo;
		String url = Global.Host+"/carserver/forumlist.php";
		RequestParams params = new RequestParams();
		params.put("id",id);
		params.put("caozuo", caozuo);
		params.put("type_id", Global.FORUMTYPEID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// A tag other than 1 means no posts came back; dlist is left as it was in both
					// modes and only the indicators are stopped.
					int tag = jsObj.getInt("tag");
					if(tag == 1){
						JSONArray jsArr = jsObj.getJSONArray("list");
						if(caozuo == 1){
							// initList also rewrites the cache; re-setting the adapter rebinds
							// every row.
							initList(jsArr);
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {
							// Appended rows only need a data change notice; the cache is not
							// updated in this mode, so after a restart only the last mode 1 page
							// comes from disk.
							moreList(jsArr);
							mAdapter1.notifyDataSetChanged();
							onLoad();
						}
					} else {
						ToastUtil.show(ForumListActivity.this, "没有最新数据！");
						onLoad();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoad();
					ToastUtil.show(ForumListActivity.this, "网络异常");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(ForumListActivity.this, "网络异常");
				onLoad();
				pdialog.cancel();
			}
		});
	}

	/**
	 * Replaces dlist with the parsed items, then deletes all forum rows and inserts one per item,
	 * so the cache mirrors the newest page. A JSONException from getJSONObject stops parsing with
	 * dlist holding only the items read so far, and the cache is left untouched.
	 */
	private void initList(JSONArray jsArr){
		try {
			dlist.clear();
			for (int i=0;i<jsArr.length();i++){
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
			// One transaction around the delete and the inserts also makes the whole rewrite a
			// single commit.
			db.beginTransaction(); //手动设置开始事务
			db.delete("forum", null, null);
			for(int i=0;i<dlist.size();i++){
				ContentValues values = new ContentValues();
				values.put("forum_id", dlist.get(i).get("forum_id").toString());
				values.put("forum_info", dlist.get(i).get("forum_info").toString());
				values.put("username", dlist.get(i).get("username").toString());
				values.put("forum_img", dlist.get(i).get("forum_img").toString());
				values.put("forum_img1", dlist.get(i).get("forum_img1").toString());
				values.put("forum_img2", dlist.get(i).get("forum_img2").toString());
				values.put("forum_img3", dlist.get(i).get("forum_img3").toString());
				values.put("forum_time", dlist.get(i).get("forum_time").toString());
				values.put("user_id", dlist.get(i).get("user_id").toString());
				values.put("forum_huifu", dlist.get(i).get("forum_huifu").toString());
				values.put("forum_zan", dlist.get(i).get("forum_zan").toString());
				values.put("forum_zhiding", dlist.get(i).get("forum_zhiding").toString());
				values.put("touxian", dlist.get(i).get("touxian").toString());
				values.put("forum_title", dlist.get(i).get("forum_title").toString());
				db.insert("forum", null, values);
			}
			db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
			db.endTransaction(); //处理完成
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends parsed items after the existing ones without touching the cache; parsing stops at
	 * the first element that is not a JSON object.
	 */
	private void moreList(JSONArray jsArr){
		try {
			for (int i=0;i<jsArr.length();i++){
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps one server object to the local key set, renaming nickname to username, userhead to
	 * forum_img and cartype1 to touxian. Fields are read in order and the first missing one stops
	 * the rest, so the map can lack keys; e.g. without forum_img2 it holds only user_id through
	 * forum_img1.
	 */
	private 	HashMap<String, Object> getItem(JSONObject obj){
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("user_id", obj.getString("user_id"));
			item.put("forum_id", obj.getString("forum_id"));
			item.put("forum_info", obj.getString("forum_info"));
			item.put("username", obj.getString("nickname"));
			item.put("forum_img", obj.getString("userhead"));
			item.put("forum_img1", obj.getString("forum_img1"));
			item.put("forum_img2", obj.getString("forum_img2"));
			item.put("forum_img3", obj.getString("forum_img3"));
			item.put("forum_time", obj.getString("forum_time"));
			item.put("forum_zan", obj.getString("forum_zan"));
			item.put("forum_huifu", obj.getString("forum_huifu"));
			item.put("forum_zhiding", obj.getString("forum_zhiding"));
			item.put("touxian", obj.getString("cartype1"));
			item.put("forum_title", obj.getString("forum_title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	/**
	 * Child views of one inflated row, stored as the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder{
		public ImageView img;
		public TextView username;
		public TextView info;
		public TextView time;
		public Button zan;
		public Button huifu;
		public ImageView img1;
		public ImageView img2;
		public ImageView img3;
		public LinearLayout forum_img_layout; 
		public LinearLayout tag_nozhiding;
		public RelativeLayout tag_zhiding;
		public TextView zhiding_info;
		public TextView user_touxian;
		public TextView forum_title;
	}

	/**
	 * Adapter over dlist; the item id is simply the position.
	 */
	public class MyAdapter extends BaseAdapter { 
		private LayoutInflater mInflater;
		public MyAdapter(Context context){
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
		/**
		 * Binds one post row: pinned or normal block, avatar and up to three images, counters,
		 * like icon, and click handlers that read their target from view tags. Each visible
		 * property is set on every call because convertView may still carry another post's state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.forum_item_list, null);
				holder.img = (ImageView)convertView.findViewById(R.id.forum_img);
				holder.username = (TextView)convertView.findViewById(R.id.forum_username);
				holder.info = (TextView)convertView.findViewById(R.id.forum_info);
				holder.time = (TextView)convertView.findViewById(R.id.forum_time);
				holder.zan =(Button)convertView.findViewById(R.id.btn_forum_zan);
				holder.huifu = (Button)convertView.findViewById(R.id.btn_forum_huifu);
				holder.img1 =(ImageView)convertView.findViewById(R.id.forum_img_1);
				holder.img2 =(ImageView)convertView.findViewById(R.id.forum_img_2);
				holder.img3 =(ImageView)convertView.findViewById(R.id.forum_img_3);
				holder.forum_img_layout = (LinearLayout)convertView.findViewById(R.id.forum_img_layout);
				holder.tag_nozhiding = (LinearLayout)convertView.findViewById(R.id.tag_nozhiding);
				holder.tag_zhiding = (RelativeLayout)convertView.findViewById(R.id.tag_zhiding);
				holder.forum_title = (TextView)convertView.findViewById(R.id.forum_title);
				holder.user_touxian = (TextView)convertView.findViewById(R.id.user_touxian);
				holder.zhiding_info = (TextView)convertView.findViewById(R.id.zhiding_info);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();

			}
			//置顶判断
			if(dlist.get(position).get("forum_zhiding").equals("1")){
				holder.tag_zhiding.setVisibility(View.VISIBLE);
				holder.tag_nozhiding.setVisibility(View.GONE);
				holder.zhiding_info.setText(dlist.get(position).get("forum_title").toString());
			} else {
				holder.tag_zhiding.setVisibility(View.GONE);
				holder.tag_nozhiding.setVisibility(View.VISIBLE);
			}
			// The image strip depends only on the first image; with forum_img1 empty the whole
			// strip is gone even if later images exist.
			if(!dlist.get(position).get("forum_img1").toString().equals("")){
				holder.forum_img_layout.setVisibility(View.VISIBLE);
			} else {
				holder.forum_img_layout.setVisibility(View.GONE);
			}
			imageLoader.displayImage(dlist.get(position).get("forum_img").toString(), holder.img, options);
			// The avatar's tag carries the author's user_id for the profile click.
			holder.img.setTag(dlist.get(position).get("user_id"));
			if (!dlist.get(position).get("forum_img1").toString().equals("")) {
				imageLoader.displayImage(dlist.get(position).get("forum_img1").toString(), holder.img1, options1);
				holder.img1.setVisibility(View.VISIBLE);
				// The URL kept in the tag is what the image viewer opens on click.
				holder.img1.setTag(dlist.get(position).get("forum_img1").toString());
			} else{
				// INVISIBLE rather than GONE keeps the slot's space in the layout.
				holder.img1.setVisibility(View.INVISIBLE);
			}
			if (!dlist.get(position).get("forum_img2").toString().equals("")) {
				imageLoader.displayImage(dlist.get(position).get("forum_img2").toString(), holder.img2, options1);
				holder.img2.setVisibility(View.VISIBLE);
				holder.img2.setTag(dlist.get(position).get("forum_img2").toString());
			} else {
				holder.img2.setVisibility(View.INVISIBLE);
			}
			if (!dlist.get(position).get("forum_img3").toString().equals("")) {
				imageLoader.displayImage(dlist.get(position).get("forum_img3").toString(), holder.img3, options1);
				holder.img3.setVisibility(View.VISIBLE);
				holder.img3.setTag(dlist.get(position).get("forum_img3").toString());
			} else{
				holder.img3.setVisibility(View.INVISIBLE);
			}
			holder.user_touxian.setText((String)dlist.get(position).get("touxian"));
			holder.forum_title.setText((String)dlist.get(position).get("forum_title"));
			holder.username.setText((String)dlist.get(position).get("username"));
			holder.info.setText((String)dlist.get(position).get("forum_info"));
			holder.time.setText((String)dlist.get(position).get("forum_time"));
			holder.zan.setText((String)dlist.get(position).get("forum_zan"));     
			// The like button's tag is the forum_id, replaced below by "-1" for posts already
			// liked.
			holder.zan.setTag(dlist.get(position).get("forum_id"));
			holder.huifu.setText((String)dlist.get(position).get("forum_huifu"));
			// The reply button's tag is the row position, used to look the post up in dlist.
			holder.huifu.setTag(position);

			// A recycled row may show a liked post's icon, so each row starts with the plain one.
			Drawable plain = getResources().getDrawable(R.drawable.icon_live);
			plain.setBounds(0, 0, plain.getMinimumWidth(), plain.getMinimumHeight());
			holder.zan.setCompoundDrawables(plain, null, null, null);
			// Matching is by string equality against each liked id; a match switches to the liked
			// icon and tags the button "-1" so a tap changes nothing.
			for(int i=0;i<hasZanId.size();i++){
				String _zan = hasZanId.get(i);
				if(dlist.get(position).get("forum_id").equals(_zan)){
					Drawable drawable= getResources().getDrawable(R.drawable.icon_live_liked);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
					holder.zan.setCompoundDrawables(drawable, null, null, null);
					holder.zan.setTag("-1");
				}
			}
			// A zero count forces the plain icon back, even for a liked post; e.g. liked id "12"
			// with forum_zan "0" shows the plain icon while its tag stays "-1".
			if(dlist.get(position).get("forum_zan").equals("0")){
				Drawable drawable= getResources().getDrawable(R.drawable.icon_live);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
				holder.zan.setCompoundDrawables(drawable, null, null, null);
			}

			// Marks the return as no-refresh and hands the author's id to UserInfo through
			// Global.UID.
			holder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTag = 1;
					Global.UID = v.getTag().toString();
					Intent i = new Intent(ForumListActivity.this,UserInfo.class);
					startActivity(i);
				}
			});
			// Checks login first, then ignores posts tagged "-1" or listed in hasZanId; the second
			// check covers posts liked in this session whose row has not been rebound yet. The
			// toast comes before these checks, so it shows on repeat taps too.
			holder.zan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isLogin()){
						Toast.makeText(ForumListActivity.this, "已赞", Toast.LENGTH_SHORT).show();
						Button btn = (Button) v;
						if(btn.getTag().equals("-1")){
							return;
						}
						for (int i =0;i< hasZanId.size();i++) {
							String _zan = hasZanId.get(i);
							if(btn.getTag().equals(_zan)){
								return;
							}
						}
						// Count and icon change on the button at once; e.g. text "5" becomes "6".
						int count = Integer.parseInt(btn.getText().toString());
						count ++;
						btn.setText(""+count);
						Drawable drawable= getResources().getDrawable(R.drawable.icon_live_liked);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
						btn.setCompoundDrawables(drawable, null, null, null);
						onZanId = btn.getTag().toString();

						// The same increment goes into dlist so the count survives rebinding of
						// this row.
						for(int i=0;i<dlist.size();i++){
							if(dlist.get(i).get("forum_id").equals(onZanId)){
								int n = Integer.parseInt(dlist.get(i).get("forum_zan").toString());n++;
								dlist.get(i).put("forum_zan",""+n);
								break;
							}
						}

						// The forum_zan row and the hasZanId entry keep the like across restarts
						// and block it for the rest of the session; setZan then reports it to the
						// server.
						ContentValues values = new ContentValues();
						values.put("id", onZanId);
						values.put("zan", 1);
						DBHelper database_helper = new DBHelper(ForumListActivity.this,Global.DataBase);
						SQLiteDatabase db = database_helper.getWritableDatabase(); 
						db.insert("forum_zan", null, values);
						db.close();
						hasZanId.add(onZanId);
						setZan();
					}
				}
			});
			// Passes the post id, author id and name, an empty title and the stored username ("0"
			// if none) through Global, then opens the comment screen. refreshTag is not set here,
			// so coming back refreshes the list.
			holder.huifu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLogin()) {
						Button btn = (Button) v;
						int i = Integer.parseInt(btn.getTag().toString());
						Global.FID = dlist.get(i).get("forum_id").toString();
						Global.FromAutherId = dlist.get(i).get("user_id").toString();
						Global.FromAutherTitle = "";
						Global.FromAutherName = dlist.get(i).get("username").toString();
						SharedPreferences mySharedPreferences= getSharedPreferences(Global.XMLDATA_USER, Activity.MODE_PRIVATE);//先获取SharedPreferences对象
						String username= mySharedPreferences.getString("username", "0");
						Global.FromMsgUsername = username;
						Intent intent = new Intent(ForumListActivity.this,Activity_comment.class);
						startActivity(intent);
					}
				}
			});
			// Each image click passes the tapped URL through Global.drawableImgsrc and skips the
			// refresh on return.
			holder.img1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTag = 1;
					Global.drawableImgsrc = v.getTag().toString();
					Intent i  = new Intent(ForumListActivity.this,ImageViewActivity.class);
					startActivity(i);
				}
			});

			holder.img2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTag = 1;
					Global.drawableImgsrc = v.getTag().toString();
					Intent i  = new Intent(ForumListActivity.this,ImageViewActivity.class);
					startActivity(i);
				}
			});

			holder.img3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshTag = 1;
					Global.drawableImgsrc = v.getTag().toString();
					Intent i  = new Intent(ForumListActivity.this,ImageViewActivity.class);
					startActivity(i);
				}
			});

			return convertView;
		}
	}

	/**
	 * Handles the post button: a username of "0", the default when none is stored, leads to Login,
	 * any other to SendArticle. This check reads username rather than the is_login flag that
	 * isLogin uses.
	 */
	public void onClick(View v) {
		SharedPreferences mySharedPreferences= getSharedPreferences(Global.XMLDATA_USER, Activity.MODE_PRIVATE);//先获取SharedPreferences对象
		String username= mySharedPreferences.getString("username", "0");
		switch (v.getId()) {
		case R.id.btn_fayie:
			if(username.equals("0")){
				Intent i = new Intent(this,Login.class);
				startActivity(i);
			} else {
				Intent i = new Intent(this,SendArticle.class);
				startActivity(i);
			}
			break;
		}
	}
	/**
	 * Back asks for confirmation; returning true consumes the key so the default back action does
	 * not run. Confirming finishes the activity and ends the process with System.exit; the dialog
	 * closes only through its buttons. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   {        
		//是否触发按键为back键     
		if (keyCode == KeyEvent.KEYCODE_BACK)   {  
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确认")
			.setMessage("你确定退出吗？")
			.setCancelable(false)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					ForumListActivity.this.finish();
					System.exit(0);
				}
			})
			.setNegativeButton("返回",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert=builder.create();
			alert.show();
			return true;      
		} else {            
			return super.onKeyDown(keyCode, event);      
		}
	}
	/**
	 * Refreshes on each resume unless refreshTag is 1, then clears the flag so only one resume is
	 * skipped. Since refreshTag starts at 0, the first resume after onCreate also refreshes, right
	 * after any cached rows are shown.
	 */
	@Override
	protected void onResume(){
		if(!(refreshTag==1)){
			onRefresh();
		}
		refreshTag = 0;
		super.onResume();
	}

}
