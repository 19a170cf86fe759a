/*
 * Shows one forum post, chosen by Global.FID, followed by its comments in a pull-to-refresh list,
 * and lets the user like the post. onResume shows the progress dialog and calls onRefresh, and the
 * list's pull-up calls onLoadMore; each sends the id of the first or last row in dlist to
 * getForumInfoList. The response rebuilds or extends dlist, MyAdapter renders it, and onLoad
 * closes the dialog and the list indicators. After a refresh, row 0 is the article and the later
 * rows are comments. Whether the post is liked is kept in tag_zan, which init seeds from the local
 * forum_zan table and which becomes 1 once a like is stored there and posted to the server.
 */
package com.dalsavio.car.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsavio.book.R;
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

@SuppressWarnings("deprecation")
public class ForumInfo extends BaseActivity implements XListView.IXListViewListener{
	private XListView mListView;
	/**
	 * Rows built by getItem, in server order; each map uses the keys "id", "u_id", "head", "info",
	 * "img1" to "img3" and the like, all holding strings.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private MyAdapter mAdapter1;
	private EditText info;
	private RelativeLayout zanLayout,commentLayout;
	private Button _btn_zan;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * 0 means not liked and 1 means liked; the shown code only ever moves it from 0 to 1.
	 */
	private int tag_zan;
	private String mtitle="";
	/**
	 * options2 draws the post images without rounding; options rounds corners with a radius of 45.
	 */
	private DisplayImageOptions options,options2;//图片缓冲
	private int _caozuo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_info_list);
		
		info = (EditText) findViewById(R.id.et_send_comment);
		zanLayout = (RelativeLayout) findViewById(R.id.layout_zan);
		commentLayout = (RelativeLayout) findViewById(R.id.layout_edit_comment);
		
		
		_btn_zan = (Button) findViewById(R.id.btn_send_zan);
		// Reset here so that the forum_zan lookup in init can raise it to 1.
		tag_zan =0;//是否点过赞
		init();
		
	}
	
	private void init(){
		
		DBHelper database_helper =new DBHelper(this, Global.DataBase);
		 SQLiteDatabase db = database_helper.getWritableDatabase();
		 String field[] = {"id"};//查询的字段
		 // Any row in forum_zan whose id equals Global.FID means the post was liked on this
		 // device.
		 Cursor cursor=db.query("forum_zan", field, "id=?", new String[]{Global.FID},null, null, null);
		
		  // One match is enough, so the loop breaks after the first row and switches the header
		  // button to the liked icon with no text.
		  while(cursor.moveToNext()){
			 tag_zan=1;
			 
			 _btn_zan.setText("");
			 _btn_zan.setBackgroundResource(R.drawable.icon_live_liked_big);
			 break;
		 }
		 cursor.close();
		 db.close();
		
		//DisplayImageOptions用于指定图片载入的配置，例如我们指定图片的缓存类型，是否加载成功后做一些其他的处理等。
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher)// 加载图片时显示的图片
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new RoundedBitmapDisplayer(45)) // 设置为圆角图片
		.build();
		
		options2 = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_photo)// 加载图片时显示的图片
		.showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new RoundedBitmapDisplayer(0))
		.build();
		
		 // ImageLoader is a process-wide singleton, so this configuration applies to every screen
		 // that uses it. LIFO loads the most recently requested images first, and the disk cache
		 // holds at most 60 files named by the MD5 of their URI.
		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		 .threadPriority(Thread.NORM_PRIORITY - 2)
		 .denyCacheImageMultipleSizesInMemory()
		 .diskCacheFileNameGenerator(new Md5FileNameGenerator())
		 .diskCacheFileCount(60)
		 .tasksProcessingOrder(QueueProcessingType.LIFO)
		 .writeDebugLogs()
		 .build();//开始构建
		
		//Initialize ImageLoader with configuration.
		 ImageLoader.getInstance().init(config);
		
		dlist = new ArrayList<HashMap<String, Object>>();
		mListView = (XListView) findViewById(R.id.forum_xListView);
		// Turns on the load-more footer; this activity is the listener that receives onRefresh and
		// onLoadMore.
		mListView.setPullLoadEnable(true);
		mAdapter1 = new MyAdapter(this);
		mListView.setAdapter(mAdapter1);
		mListView.setXListViewListener(this);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3){
			}
		});
	}
	
	/**
	 * Sends the id of the top row, or 0 when dlist is empty or that id is not numeric, in mode 1.
	 * For example, a first row with id "57" gives getForumInfoList(57, 1).
	 */
	public void onRefresh(){
		int id = 0;
		try{
			if(dlist.size()>0)
				id = Integer.parseInt(dlist.get(0).get("id").toString());
		}catch(NumberFormatException e){}
		getForumInfoList(id,1);
	}

	/**
	 * Same as onRefresh but takes the id of the last row and uses mode 2, so new rows are appended
	 * after it.
	 */
	public void onLoadMore(){
		int id = 0;
		try{
			if(dlist.size()>0)
				id = Integer.parseInt(dlist.get(dlist.size()-1).get("id").toString());
		}catch(NumberFormatException e){}
		getForumInfoList(id,2);

	}
	/**
	 * Every response path ends here, so the dialog opened in onResume and both list indicators are
	 * closed whether the request succeeded or failed. The label "刚刚" means "just now".
	 */
	private void onLoad(){
		pdialog.cancel();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
	
	/**
	 * Only starts Register when the stored is_login flag is not 1; it returns nothing, so the
	 * caller carries on either way.
	 */
	private void isLogin(){
		SharedPreferences mpreferences = getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
		int is_login = mpreferences.getInt("is_login", 0);
		if(is_login!=1){
			Intent i = new Intent(this,Register.class);
			startActivity(i);
		}
	}

	
	/**
	 * caozuo 1 reloads the article and its first comments and replaces dlist; any other value
	 * appends older comments. The callback reads the parameter, so when requests overlap, each
	 * response is applied in the mode of its own call.
	 */
	private void getForumInfoList(int id,final int caozuo){
		_caozuo = caozuo;
		String url = Global.Host+"/carserver/foruminfolist.php";
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("caozuo", caozuo);
		params.put("forum_id", Global.FID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// tag 1 carries both "info" (the article) and "list" (comments); tag 2 carries
					// only "info"; any other tag shows the "no new data" toast.
					int tag = jsObj.getInt("tag");
					if(tag==1){
						JSONArray jsArr = jsObj.getJSONArray("info");
						JSONArray jsArr2 = jsObj.getJSONArray("list");
						if(caozuo==1){
							// Clearing first makes a refresh replace the rows rather than add to
							// them, which puts the article at index 0.
							dlist.clear();
							initList(jsArr);//文章
							initList(jsArr2);//评论
							// Setting the adapter again makes the list read dlist afresh.
							mListView.setAdapter(mAdapter1);
							onLoad();
						}else{
							// In load-more mode only the comment array is appended; the info array
							// is ignored.
							moreList(jsArr2);
							mListView.setAdapter(mAdapter1);
							mAdapter1.notifyDataSetChanged();
							onLoad();
						}
					}else if(tag==2){
						JSONArray jsArr = jsObj.getJSONArray("info");
						if(caozuo==1){
							dlist.clear();
							initList(jsArr);//文章
							mListView.setAdapter(mAdapter1);
							onLoad();
						}else{
							
							onLoad();
						}
					}else{
						ToastUtil.show(ForumInfo.this, "没有最新数据！");
						onLoad();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoad();
				}
			}
			
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(ForumInfo.this,"网络异常");
				onLoad();
			}
		});
	}
	
	/**
	 * The try sits inside the loop, so a bad element is skipped and the remaining ones are still
	 * added.
	 */
	private void initList(JSONArray jsArr){
		for(int i=0;i<jsArr.length();i++){
			try {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike initList, the try wraps the whole loop, so the first bad element stops all the ones
	 * after it from being added.
	 */
	private void moreList(JSONArray jsArr){
		try{
			for(int i=0;i<jsArr.length();i++){
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps server field names to row keys, for example "forum_id" to "id" and "forum_info" to
	 * "info". If a field is missing, getString throws, the keys after it are left out, and the
	 * partly filled map is still returned.
	 */
	private HashMap<String, Object> getItem(JSONObject obj){
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("id", obj.getString("forum_id"));
			item.put("u_id", obj.getString("u_id"));//作者id
			item.put("head", obj.getString("userhead"));
			item.put("username", obj.getString("username"));
			item.put("nickname", obj.getString("nickname"));
			item.put("info", obj.getString("forum_info"));
			item.put("time", obj.getString("forum_time"));
			item.put("img1", obj.getString("forum_img1"));
			item.put("img2", obj.getString("forum_img2"));
			item.put("img3", obj.getString("forum_img3"));
			item.put("forum_title", obj.getString("forum_title"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public void onClick(View v){
				SharedPreferences mpreferences = getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
				//判断是否保存了用户名？获得用户名
				String username = mpreferences.getString("username", "0");
				
				switch(v.getId()){
				case R.id.ll_back:
					finish();
					break;
				
				case R.id.btn_start_comment://跳转至评论窗口
					
					if(username.equals("0")){
						Intent i = new Intent(this,Login.class);
						startActivity(i);
						
					}else{
						// Clears any reply target left behind by a row's comment button before
						// opening the comment screen for the post itself.
						Global.FromAutherTitle = "";
						Global.FromMsgUsername=username;
						Intent i = new Intent(this, Activity_comment.class);
						startActivity(i);
					}
					break;
				
				case R.id.btn_send_zan://点赞
					if(username.equals("0")){//利用用户名判断是否已登录
						Intent i = new Intent(this,Login.class);
						startActivity(i);
						
					}else{
						// The tag_zan guard makes the local insert and the server call happen once
						// per screen; on the next launch, init reads the stored row and sets
						// tag_zan to 1 again.
						if(tag_zan==0){
							 ContentValues values = new ContentValues();
							 values.put("id", Global.FID);
							 values.put("zan",1);
							 DBHelper database_helper =new DBHelper(this, Global.DataBase);
							 SQLiteDatabase db = database_helper.getWritableDatabase();
							 db.insert("forum_zan", null, values);
							 db.close();
							 tag_zan=1;
							 _btn_zan.setText("");
							 _btn_zan.setBackgroundResource(R.drawable.icon_live_liked_big);
							 // The server is told only after the local row and the button have
							 // changed.
							 setZan();
						}
					}
					break;

				default:
					break;
				}
			}
	 /**
	  * Runs every time the screen returns to the front, including after the comment screen closes,
	  * so new comments appear without a manual pull.
	  */
	 @Override
	protected void onResume() {
		 	pdialog.show();
	        onRefresh();
	        super.onResume();
	 }
	
	/**
	 * Posts the post id to the server. Both callbacks are empty, so the result is not checked and
	 * the local like stays either way.
	 */
	private void setZan(){
		String url = Global.Host+"/carserver/forumzan.php";
		RequestParams params = new RequestParams();
		params.put("id", Global.FID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				
			}
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	
	/**
	 * Reads dlist directly, so the count and rows always match the activity's current list;
	 * getItemId is simply the position.
	 */
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater; 
		
		public MyAdapter(Context context){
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

		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view gets a ViewHolder stored in its tag, so the findViewById lookups run
			// once per inflated view and not on every bind.
			if(convertView == null){
				 holder = new ViewHolder();
				 convertView = mInflater.inflate(R.layout.forum_list_item, null);
				 holder.btnPinglun = (Button) convertView.findViewById(R.id.btn_pinglun);
				 holder.head = (ImageView) convertView.findViewById(R.id.forum_img);
				 holder.nickname = (TextView) convertView.findViewById(R.id.forum_nickname);
				 holder.info = (TextView) convertView.findViewById(R.id.forum_info);
				 holder.time = (TextView) convertView.findViewById(R.id.forum_time);
				 holder.img1 = (ImageView) convertView.findViewById(R.id.forum_img1);
				 holder.img2 = (ImageView) convertView.findViewById(R.id.forum_img2);
				 holder.img3 = (ImageView) convertView.findViewById(R.id.forum_img3);
				 holder.btn_zan = (Button) convertView.findViewById(R.id.btn_forum_zan);
				 holder.my_forum_info = (TextView) convertView.findViewById(R.id.my_forum_info);
				 
				 convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			 // Row 0 is the article: its text goes to my_forum_info, both row buttons are hidden,
			 // and up to three images are shown.
			 if(position==0){
				 holder.btnPinglun.setVisibility(View.GONE);
				 holder.btn_zan.setVisibility(View.GONE);
				 
				 holder.my_forum_info.setText((String) dlist.get(position).get("info"));
				 holder.info.setText("");
				 
				 // Set each time row 0 is bound, so these globals name the article's author until
				 // a comment button overwrites FromAutherName.
				 Global.FromAutherName = dlist.get(position).get("username").toString();//作者名
				 Global.FromAutherId = dlist.get(position).get("u_id").toString();//作者id
				 
				 
				 
				 // An empty URL hides the image view; otherwise the URL is also stored in the tag
				 // for the click handler further down.
				 if(!dlist.get(position).get("img1").toString().equals("")){
					 imageLoader.displayImage(dlist.get(position).get("img1").toString(), holder.img1 , options2);
					 holder.img1.setVisibility(View.VISIBLE);
					 holder.img1.setTag(dlist.get(position).get("img1").toString());
				 }else{
					 holder.img1.setVisibility(View.GONE);
				 }
				 if(!dlist.get(position).get("img2").toString().equals("")){
					 imageLoader.displayImage(dlist.get(position).get("img2").toString(), holder.img2 , options2);
					 holder.img2.setVisibility(View.VISIBLE);
					 holder.img2.setTag(dlist.get(position).get("img2").toString());
				 }else{
					 holder.img2.setVisibility(View.GONE);
				 }
				 if(!dlist.get(position).get("img3").toString().equals("")){
					 imageLoader.displayImage(dlist.get(position).get("img3").toString() , holder.img3 , options2);
					 holder.img3.setVisibility(View.VISIBLE);
					 holder.img3.setTag(dlist.get(position).get("img3").toString());
				 }else{
					 holder.img3.setVisibility(View.GONE);
				 }
			 }else{
				 // Comment rows hide the images and clear my_forum_info because a recycled view
				 // may still hold the article's content.
				 holder.btn_zan.setVisibility(View.GONE);
				 // The position kept in the tag lets the listener find its row at click time, not
				 // at bind time.
				 holder.btnPinglun.setTag(position);
				 holder.btnPinglun.setVisibility(View.VISIBLE);
				 
				 holder.info.setText(dlist.get(position).get("info").toString());
				 holder.my_forum_info.setText("");
				 
				 holder.img1.setVisibility(View.GONE);
				 holder.img2.setVisibility(View.GONE);
				 holder.img3.setVisibility(View.GONE);
				 
			 }
			 // The u_id in the avatar's tag is what the avatar click handler passes on as
			 // Global.UID.
			 imageLoader.displayImage(dlist.get(position).get("head").toString(), holder.head , Global.option_head);
			 holder.head.setTag(dlist.get(position).get("u_id"));//作者id
			 holder.nickname.setText((String) dlist.get(position).get("nickname"));
			 holder.time.setText((String) dlist.get(position).get("time"));
			 
			 if(tag_zan==1){
				 holder.btn_zan.setBackgroundResource(R.drawable.btn_zan_all);
			 }
				
			 
			 // A new listener is set on every bind, replacing the one from the row this view
			 // showed before.
			 holder.btnPinglun.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Button button = (Button)v;
					int ind = Integer.parseInt(button.getTag().toString());
					
					
					String str=dlist.get(ind).get("info").toString();
					// Text before the first "@" becomes the reply target; for example, "Tom@nice
					// car" gives "Tom", and text without "@" is used whole.
					String []strarray =str.split("@");
					
					Global.FromAutherTitle = strarray[0];
					Global.FromAutherName = dlist.get(ind).get("username").toString();//作者名
					SharedPreferences mpreferences = getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
					//判断是否保存了用户名？获得用户名
					String username = mpreferences.getString("username", "0");
					Global.FromMsgUsername=username;
					Intent i = new Intent(ForumInfo.this, Activity_comment.class);
					startActivity(i);
				}
			});
			 
			 //跳转至用户详情
			holder.head.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Global.UID = v.getTag().toString();
					Intent i = new Intent(ForumInfo.this,UserInfo.class);
					startActivity(i);
				}
			});
			 
			 // isLogin only opens Register, so the "liked" toast is shown regardless, and the like
			 // itself still depends on tag_zan. The insert matches the header button, and this
			 // row's button also gets the liked background.
			 holder.btn_zan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isLogin();
					Toast.makeText(ForumInfo.this,"已赞", Toast.LENGTH_SHORT).show();
					
					if(tag_zan==0){
						 ContentValues values = new ContentValues();
						 values.put("id", Global.FID);
						 values.put("zan",1);
						 DBHelper database_helper =new DBHelper(ForumInfo.this, Global.DataBase);
						 SQLiteDatabase db = database_helper.getWritableDatabase();
						 db.insert("forum_zan", null, values);
						 db.close();
						 
						 tag_zan =1;
						 _btn_zan.setText("");
						 _btn_zan.setBackgroundResource(R.drawable.icon_live_liked_big);
						 v.setBackgroundResource(R.drawable.btn_zan_all);
						 setZan();
					}
					
				}
			});
			 // Each image passes the URL from its tag to ImageViewActivity through
			 // Global.drawableImgsrc.
			 holder.img1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Global.drawableImgsrc = v.getTag().toString();
						Intent i = new Intent(ForumInfo.this, ImageViewActivity.class);
						startActivity(i);
					}
				});
				
				holder.img2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Global.drawableImgsrc = v.getTag().toString();
						Intent i = new Intent(ForumInfo.this, ImageViewActivity.class);
						startActivity(i);
					}
				});

				holder.img3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Global.drawableImgsrc = v.getTag().toString();
						Intent i = new Intent(ForumInfo.this, ImageViewActivity.class);
						startActivity(i);
					}
				});
			return convertView;
		}

	}
	/**
	 * Holds the views of one inflated row so getView can refill them without looking them up
	 * again.
	 */
	public final class ViewHolder{
		public ImageView head;
		public TextView nickname,info,time,my_forum_info;
		public ImageView img1,img2,img3;
		public Button btn_zan,btnPinglun;
	}
}
