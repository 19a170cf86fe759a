/*
 * Shows one news article and its comments as a single pull-to-refresh list: row 0 is a WebView
 * that posts the current news id to the server, and the remaining rows are comments fetched page
 * by page. onResume shows the progress dialog and triggers a refresh. getNewsList posts the
 * request, and its handler rebuilds or extends dlist, which the adapter reads directly. Every
 * response path ends in onLoad, which hides the dialog and stops the list's refresh and load-more
 * indicators. Header buttons handle leaving the page, starting a comment (only when logged in) and
 * sharing.
 */
package com.dalsavio.car.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ShareUtil;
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
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻资讯页面
 */
public class NewsInfo extends BaseActivity implements XListView.IXListViewListener{
	//列表
	private MyAdapter mAdapter1;
	private Handler mHandler;
	private XListView mListView;
	//下拉操作
	private int _caozuo;
	//webview
	private int webTag;//网页开始加载次数
	private WebView mWebView;
	//锚点
	private RelativeLayout zanLayout;
	private RelativeLayout commentLayout;
	//评论
	private EditText info;
	//数据库
	private SQLiteDatabase db;
	
	//列表图片设置
	private DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Data behind the adapter: after any response, index 0 holds null as the slot for the article
	 * row, and every later entry is a comment map whose values are strings from getItem.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsinfo);
		
		
		webTag=0;
		info=(EditText) findViewById(R.id.et_send_comment);
		zanLayout=(RelativeLayout) findViewById(R.id.layout_zan);
		commentLayout=(RelativeLayout) findViewById(R.id.layout_edit_comment);
		
		init();
	}

	private void init() {
		//图片配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(45))
				.build();

		// Initialises the shared ImageLoader singleton. LIFO order loads the most recently
		// requested image first, and disk-cached files are named by MD5 with at most 60 kept.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
		
		dlist=new ArrayList<HashMap<String,Object>>();
		//评论列表设置
		mListView = (XListView) findViewById(R.id.comment_xListView);  
		mListView.setPullLoadEnable(true);  
		mAdapter1=new MyAdapter(this);
		mListView.setAdapter(mAdapter1); 
		mListView.setXListViewListener(this);  
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
			}
		});
		mHandler = new Handler(); 
	}
	
	/**
	 * 刷新列表
	 */
	@Override  
	public void onRefresh() {  
		getNewsList(0,1);		
	}
	/**
	 * 加载更多列表
	 */
	@Override  
	public void onLoadMore() {  
		// Sends the id of the last loaded comment so the server can page past it. For example,
		// with dlist = [null, {id "57"}, {id "42"}] this requests id 42 with caozuo 2. With only
		// the header row, or an unparsable id, -1 is sent.
		int id = -1;
		try {
			if(dlist.size()>1)
				id = Integer.parseInt(dlist.get(dlist.size()-1).get("id").toString());
		} catch (NumberFormatException e) {
		}  
		getNewsList(id,2);
		
	}  
	/**
	 * 结束刷新并更新刷新时间
	 */  
	private void onLoad() {  
		// Reached on success, failure and JSON errors alike, so the dialog shown in onResume is
		// always dismissed once the request completes.
		pdialog.hide();
		mListView.stopRefresh();  
		mListView.stopLoadMore();  
		mListView.setRefreshTime("刚刚");  
	}  
	/**
	 * 获取评论列表
	 * @param id
	 * @param caozuo
	 */
	private void getNewsList(int id,int caozuo){
		// caozuo is 1 for refresh and 2 for load-more. The response handler reads it to know
		// whether to replace or append.
		_caozuo=caozuo;
		//请求地址设定
		String url=Global.Host+"/carserver/getnewcomment.php";
		//设置传递参数
		RequestParams params = new RequestParams();
		// The server receives the paging cursor, the mode and the article id; Global.NEWSID is
		// filled in by initWebView when the article row is first bound.
		params.put("id", id);
		params.put("caozuo", caozuo);
		params.put("comment_news_id", Global.NEWSID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] header, byte[] arg2,
					Throwable arg3) {
				ToastUtil.show(NewsInfo.this, "失败！");
				// Without a reply the list still gets its null header row, so the article shows.
				if (dlist.isEmpty()) {
					dlist.add(null);
					mListView.setAdapter(mAdapter1);
				}
				// When dlist already has rows, a failed request leaves them unchanged, so a failed
				// load-more keeps the comments already shown.
				onLoad();
			}

			@Override
			public void onSuccess(int arg0, Header[] header, byte[] arg2) {
				try {
					JSONObject jsObj=new JSONObject(new String(arg2));
					Log.v("test", "msg:"+new String(arg2));
					int tag=jsObj.getInt("tag");
					if(tag==1){
						JSONArray jsArr=jsObj.getJSONArray("list");
						// This reads the mode of the request that answered.
						if (caozuo==1) { // 刷新
							// initList clears the old rows before the header slot is reinserted at
							// index 0, so repeated refreshes never stack extra null rows;
							// setAdapter then rebinds every row, including the WebView.
							initList(jsArr);
							dlist.add(0, null);
							mListView.setAdapter(mAdapter1);
							onLoad();
						}else { // 加载
							moreList(jsArr);
							mAdapter1.notifyDataSetChanged();
							onLoad();
						}
						
					}else{
						if (caozuo == 1) {
							// If a refresh finds no comments, the list is reduced to just the
							// article row.
							dlist.clear();
							dlist.add(null); 
							mListView.setAdapter(mAdapter1);
							onLoad();
						} else {
							ToastUtil.show(NewsInfo.this, "没有最新数据！");
							onLoad();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoad();
				}
			}
		});
	}
	/**
	 * 初始化列表
	 * @param jsArr
	 */
	private void initList(JSONArray jsArr){
		// Each malformed element is skipped on its own, because the try sits inside the loop.
		dlist.clear();
		for(int i=0;i<jsArr.length();i++){
			try {
				dlist.add(getItem(jsArr.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 加载列表
	 * @param jsArr
	 */
	private void moreList(JSONArray jsArr){
		try {
			// Here the try wraps the whole loop, so the first malformed element stops the append
			// and drops the rest of that page.
			for(int i=0;i<jsArr.length();i++){
				dlist.add(getItem(jsArr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 评论数据转换为列表项
	 * @param obj
	 * @return
	 */
	private HashMap<String,Object> getItem(JSONObject obj){
		// If a key is missing, the JSONException stops filling at that key, and the map is
		// returned with only the keys put before it.
		HashMap<String,Object> item=new HashMap<String,Object>();
		try {
			item.put("id", obj.getString("id"));
			item.put("u_id", obj.getString("u_id"));
			item.put("img",obj.getString("userhead"));
			item.put("username",obj.getString("nickname"));
			item.put("info",obj.getString("comment_info"));
			item.put("time",obj.getString("comment_time"));
			item.put("cartype",obj.getString("cartype1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * webview显示初始化
	 * @param _webs
	 */
	private void initWebView(WebView _webs){
		_webs.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Increments for every page start, including redirects and in-page links loaded by
				// shouldOverrideUrlLoading below.
				webTag=webTag+1;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	//重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
	    		view.loadUrl(url);  
	    		return true;  
	    	}
		});
        _webs.getSettings().setUseWideViewPort(false);
        _webs.getSettings().setLoadWithOverviewMode(true);  
        _webs.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);  
        //请求地址设定
		String url=Global.Host+"/carserver/newsinfo.php";
		// An id stored under "newsid" is used only when Global.NEWSID is still empty. It is then
		// reset to "0", so a stored id is consumed once and later binds reuse Global.NEWSID.
		SharedPreferences userInfo=getSharedPreferences(Global.XMLDATA_USER, Context.MODE_PRIVATE);
		String newsid=userInfo.getString("newsid", "0");
		if (Global.NEWSID.equals("")) {
			Global.NEWSID=newsid;
		}
		if(!newsid.equals("0")){
			userInfo.edit().putString("newsid", "0").commit();
		}
		// The article page is requested by POST with the body id=<news id>. Because getView calls
		// this method each time row 0 is bound, every rebind reloads the page.
		_webs.postUrl(url, EncodingUtils.getBytes("id="+Global.NEWSID, "BASE64"));  
	}

	/**
	 * 点击事件
	 * @param v
	 */
	public void onClick(View v){
    	switch (v.getId()) {
    	//返回
		case R.id.ll_back:
			// When Global.APPRUN is not 1, Main is started before finishing, so leaving this page
			// returns to the main screen instead of closing the task.
			if(Global.APPRUN!=1){
				Intent i=new Intent(NewsInfo.this,Main.class);
				startActivity(i);
				finish();
			}else{
			
			finish();
			}
			break;
		//开始评论
		case R.id.btn_start_comment:
			// Only an is_login flag of 1 opens the comment screen; any other value, including a
			// missing flag (default 0), sends the user to Register.
			int signTag=getSharedPreferences(Global.XMLDATA_USER, Context.MODE_PRIVATE).getInt("is_login", 0);
			if(signTag==1){
				Intent i=new Intent(NewsInfo.this,NewsComment.class);
				startActivity(i);
			}else{
				Intent i=new Intent(NewsInfo.this,Register.class);
				startActivity(i);
			}
			break;
		//分享
		case R.id.btn_send_zan:
			ShareUtil.share(this,"","");
			break;
		}			
    }
	
	
	/**
	 * Posts the trimmed text from the comment field with the stored user id (default "0") and the
	 * current news id; the target is always sent empty.
	 */
	private void sendComment(){
		//请求地址设定
				String url=Global.Host+"/carserver/addcomment.php";
				String strinfo=info.getText().toString().trim();
				//设置传递参数
				RequestParams params = new RequestParams();
				String uid=getSharedPreferences(Global.XMLDATA_USER,Context.MODE_PRIVATE).getString("userid", "0");
				params.put("user_id", uid);
				params.put("comment_info", strinfo);
				params.put("comment_target", "");
				params.put("comment_news_id", Global.NEWSID);
				HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int arg0, Header[] header, byte[] arg2,
							Throwable arg3) {
						ToastUtil.show(NewsInfo.this, "失败！");
					}

					@Override
					public void onSuccess(int arg0, Header[] header, byte[] arg2) {
						// Success is signalled only by a reply body of exactly "1", ignoring case;
						// any other body shows the failure toast.
						if(new String(arg2).equalsIgnoreCase("1")){
							ToastUtil.show(NewsInfo.this, "评论成功！");
						}else{
							ToastUtil.show(NewsInfo.this, "失败0");
						}
					}
				});
	}
	/**
	 * 刷新
	 */
	@Override
	protected void onResume() {
		// Reloads the comments every time the activity returns to the foreground; onLoad hides
		// this dialog when the reply arrives.
		pdialog.show();
		onRefresh();
		super.onResume();
	}
	/**
	 * 重写返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish is skipped and Main is
		// opened instead; when APPRUN is 1, normal back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && Global.APPRUN!=1) {
			Intent i=new Intent(NewsInfo.this,Main.class);
			startActivity(i);
			finish();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 评论数据适配器
	 *
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * The count includes the null article slot at index 0, so a list holding only the article
		 * returns 1.
		 */
		public int getCount() {
			return dlist.size();
		}
		public Object getItem(int arg0) {
			return dlist.get(arg0);
		}
		public long getItemId(int arg0) {
			return arg0;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are inflated once per recycled row, and their children are cached in a
			// ViewHolder on the row's tag, so reused rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.comment_item_list, null);
				holder.img=(ImageView) convertView.findViewById(R.id.comment_img);
				holder.username=(TextView) convertView.findViewById(R.id.comment_username);
				holder.info=(TextView) convertView.findViewById(R.id.comment_info);
				holder.time=(TextView) convertView.findViewById(R.id.comment_time);
				holder.webs=(WebView) convertView.findViewById(R.id.webs);
				holder.layout=(RelativeLayout) convertView.findViewById(R.id.comment_list_layout);
				holder.carType=(TextView) convertView.findViewById(R.id.cartype);
			    convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled view can switch between the article row and a comment row, so both
			// branches set visibility explicitly.
			if(position==0){
				initWebView(holder.webs);
				holder.webs.setVisibility(View.VISIBLE);
				holder.layout.setVisibility(View.GONE);
			}else{
				holder.webs.setVisibility(View.GONE);
				holder.layout.setVisibility(View.VISIBLE);
			}
			if (position!=0) {
				//图片加载
				imageLoader.displayImage(dlist.get(position).get("img").toString(),
						holder.img, Global.option_head);
				// The commenter's u_id is kept on the avatar view so the click listener below can
				// read it without looking up the row.
				holder.img.setTag(dlist.get(position).get("u_id").toString());
				holder.username.setText((String)dlist.get(position).get("username"));
				holder.info.setText((String)dlist.get(position).get("info"));
				holder.time.setText((String)dlist.get(position).get("time"));
				holder.carType.setText((String)dlist.get(position).get("cartype"));
			}
			holder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the tapped commenter's id to UserInfo through Global.UID before
					// opening it.
					Global.UID=v.getTag().toString();
					Intent i=new Intent(NewsInfo.this,UserInfo.class);
					startActivity(i);
				}
			});
			
			return convertView;
		}
	}
	public final class ViewHolder {
		public ImageView img;
		public TextView username;
		public TextView info;
		public TextView time;
		public WebView webs;
		public RelativeLayout layout;
		public TextView carType;
		
	}

}
