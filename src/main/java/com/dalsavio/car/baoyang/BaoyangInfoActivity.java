/*
 * Shows one maintenance package of a merchant, followed by its user comments, in a pull-to-refresh
 * list. Every load posts to baoyanginfolist.php with mode 1 (refresh, replace everything) or mode
 * 2 (load more, append comments). The reply's tag decides whether both the package detail and
 * comments, only the detail, or nothing came back. All rows live in the shared dlist: index 0 is
 * the detail row built by getItem1, and every later index is a comment row built by getItem.
 * MyAdapter inflates one layout for both kinds and hides the half that does not apply, while
 * binding row 0 also fills the Global purchase fields and the buttons that open the payment,
 * register, call, web page and merchant screens.
 */
package com.dalsavio.car.baoyang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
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

import com.alipay.sdk.pay.demo.PayDaoDianActivity;
import com.alipay.sdk.pay.demo.PayDemoActivity;
import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.activity.Register;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.setting.ActivityWebView;
import com.dalsavio.car.setting.UserInfo;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.dalsavio.car.wash.MapActivity;
import com.dalsavio.car.wash.WashCar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaoyangInfoActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Taken from the library singleton when the activity is constructed; it can only load images
	 * after onCreate calls init on that same instance.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
 /** 消息列表显示控件 */
 private XListView mListView;
 /** 用于更新列表和保存的消息信息的数组对像 */
 private ArrayList<HashMap<String, Object>> dlist;
 /**
  * A single adapter serves both row kinds and reads dlist directly, so every change to dlist must
  * be followed by setAdapter or notifyDataSetChanged before the list shows it.
  */
 private MyAdapter mAdapter1;
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.xiche_info_list);
  TextView aTitle=(TextView)findViewById(R.id.tv_category_title);
  // The title is read from a static field in Global rather than from the launching Intent.
  aTitle.setText(Global.BAOYANG_TYPE);
  // 显示图片的配置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// The config runs image loads below normal thread priority, serves the most recently
		// requested image first (LIFO), keeps at most 60 disk files named by MD5, and keeps only
		// one size of each image in memory; init applies it to the singleton behind imageLoader.
		ImageLoader.getInstance().init(config);
  // Created before the adapter because getCount reads dlist as soon as the list is attached.
  dlist = new ArrayList<HashMap<String, Object>>();
  //获取消息显示列表控件
  mListView = (XListView) findViewById(R.id.forum_xListView);
  //允许加载更多
  mListView.setPullLoadEnable(true);
  //设置消息适配器
  mAdapter1 = new MyAdapter(this);
  mListView.setAdapter(mAdapter1);
  mListView.setXListViewListener(this);
  
  mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   @Override
   public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

   }
  });
  // pdialog comes from BaseActivity; onLoad hides it on every reply path, whether success, failure
  // or a parse error.
  pdialog.show();
  // The first load goes through onRefresh with an empty dlist, so it always asks for id 0 in mode
  // 1.
  this.onRefresh();
 }
 
 @Override
 public void onRefresh() {
  // Refresh sends the id of row 0. After any successful load, row 0 is the detail row, whose id is
  // the fixed text set in getItem1, so the parse throws, the catch keeps 0, and the whole page is
  // requested again.
  int id=0;
  try{
   if(dlist.size()>0){
    id=Integer.parseInt(dlist.get(0).get("id").toString());
   }
  }catch(NumberFormatException nfe){
  }
  // Mode 1 makes the reply handler clear dlist and rebuild it, so a refresh never duplicates rows.
  getBaoyangInfoList(id, 1);
 }
 
 @Override
 public void onLoadMore() {
  int id=0;
  try{
   if(dlist.size()>0){
    // Load-more sends the id of the last comment. If only the detail row is present, parsing fails
    // and id 0 is sent. With nothing loaded yet (the first load failed) it loads the detail first.
    id=Integer.parseInt(dlist.get(dlist.size()-1).get("id").toString());
   }
  }catch(NumberFormatException nfe){
  }
  // Example: with the detail row and 10 comments, dlist.size() is 11, so the pinglun_id of index
  // 10 is sent with mode 2 and the reply's comments are appended after it.
  getBaoyangInfoList(id, dlist.size()>0 ? 2 : 1);
 }
 
 /**
  * Runs at the end of every request outcome; stopping both the pull-down and pull-up states lets
  * the user start another request, and "刚刚" is shown as the last refresh time.
  */
 private void onLoad() {
  pdialog.hide();
  //停止刷新
  mListView.stopRefresh();
  //停止加载更多
  mListView.stopLoadMore();
  //设置刷新时间
  mListView.setRefreshTime("刚刚");
 }
 private int _caozuo;
 /**
  * caozuo 1 replaces the whole list (refresh), and 2 appends comments (load-more). The handler
  * below reads the parameter, so each reply follows its own request's mode.
  */
 private void getBaoyangInfoList(int id ,final int caozuo) {
	 _caozuo=caozuo;
  // Global.Host supplies the server base; the page is picked by Global.BAOYANG_ID and the paging
  // by id and caozuo.
  String url = Global.Host+"/carserver/baoyanginfolist.php";
  RequestParams params = new RequestParams();
  params.put("id", id);
  params.put("caozuo", caozuo);
  params.put("xiche_id", Global.BAOYANG_ID);
  // The handler is created on the UI thread, so the library delivers these callbacks there, which
  // is why they may change dlist and the views directly.
  HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
   @Override
   public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
     Throwable error) {
    // On a network or HTTP error dlist is left as it was, so the rows already shown stay on
    // screen.
    ToastUtil.show(BaoyangInfoActivity.this, "失败！");
    onLoad();
   }
   @Override
   public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    try {
     // Decoded with the platform default charset, which is UTF-8 on Android.
     String str = new String(responseBody);
     JSONObject jsObj = new JSONObject(str);
     // tag 1 means detail plus comments, tag 2 means detail only, and any other value means
     // nothing new; a missing tag throws and lands in the catch below.
     int tag=jsObj.getInt("tag");
     if(tag==1){
      JSONArray jsArr = jsObj.getJSONArray("info");
      // Both arrays are read before dlist.clear(), so a tag 1 reply missing either array throws
      // first and leaves the old rows untouched.
      JSONArray jsArr2 = jsObj.getJSONArray("list");
     // The detail is added before the comments so it lands at index 0, which getView relies on to
     // pick the detail layout.
     if(caozuo==1){
      dlist.clear();
      // 加入保养信息及评论
      initList1(jsArr);
      initList(jsArr2);
      // Setting the adapter again, rather than notifying it, makes the list rebuild all rows from
      // the new dlist.
      mListView.setAdapter(mAdapter1);
      onLoad();
     }
     else{
      // In load-more mode the info array is ignored and only the comments are appended after the
      // existing rows.
      moreList(jsArr2);
      mAdapter1.notifyDataSetChanged();
      onLoad();
     }
     }
     else if(tag==2){
         JSONArray jsArr = jsObj.getJSONArray("info");
         if(caozuo==1){
          dlist.clear();
          // 加入保养信息
          initList1(jsArr);
          mListView.setAdapter(mAdapter1);
          onLoad();
         }
         else{
          // A load-more that finds no further comments changes nothing and only ends the loading
          // state.
          onLoad();
         }
     }
     else{
      // The toast reads "no newest data"; dlist is not changed.
      ToastUtil.show(BaoyangInfoActivity.this, "没有最新数据！");
      onLoad();
     }
    } catch (JSONException e) {
     // Anything already added to dlist before the exception stays, and onLoad still runs so the
     // loading state ends.
     e.printStackTrace();
     onLoad();
    }
   }
  });
 }
 
 
 /**
  * 
  * @Title: initList
  * @Description: 将JSONArray加入消息列表
  * @param jsArr
  */
 private void initList(JSONArray jsArr) {
  // Each element has its own try, so one unreadable element is skipped and the rest are still
  // added; getItem catches its own field errors, so a comment missing a field is added with only
  // the fields read before it.
  for (int i = 0; i < jsArr.length(); i++) {
   try {
    dlist.add(getItem(jsArr.getJSONObject(i)));
   } catch (JSONException e) {
    e.printStackTrace();
   }
  }
 }
 /**
  * Turns each element of the info array into a detail row through getItem1; callers run it right
  * after dlist.clear() so its first row becomes index 0.
  */
 private void initList1(JSONArray jsArr) {
  for (int i = 0; i < jsArr.length(); i++) {
   try {
    dlist.add(getItem1(jsArr.getJSONObject(i)));
   } catch (JSONException e) {
    e.printStackTrace();
   }
  }
 }
 
 /**
  * 
  * @Title: moreList
  * @Description: 将JSONArray中的数据加入更新列表
  * @param jsArr
  */
 private void moreList(JSONArray jsArr) {
  
  // Unlike initList, one try wraps the whole loop, so the first unreadable element stops the
  // append while the comments before it are kept.
  try {
   for (int i = 0; i < jsArr.length(); i++) {
    dlist.add(getItem(jsArr.getJSONObject(i)));
   }
  } catch (JSONException e) {
   e.printStackTrace();
  }

 }
 
 
 /**
  * 
  * @Title: getItem
  * @Description: 获取消息实体
  * @param obj
  * @return
  */
 private HashMap<String, Object> getItem(JSONObject obj) {
  // Maps the server's comment fields onto the keys getView reads; "id" holds pinglun_id as text,
  // which onLoadMore parses into the paging id.
  HashMap<String, Object> item = new HashMap<String, Object>();
  try {
   /** 从JSONObject中提取id信息 */
   item.put("id", obj.getString("pinglun_id"));
   /** 从JSONObject中提取用户头像信息 */
   item.put("userhead", obj.getString("userhead"));
   /** 从JSONObject中提取用户id信息 */
   item.put("u_id", obj.getString("u_id"));
   /** 从JSONObject中提取用户昵称信息 */
   item.put("nickname", obj.getString("nickname"));
   /** 从JSONObject中提取评论信息 */
   item.put("pinglun_info", obj.getString("pinglun_info"));
   /** 从JSONObject中提取评论时间信息 */
   item.put("pinglun_time", obj.getString("pinglun_time"));
  } catch (JSONException e) {
   e.printStackTrace();
  }

  return item;
 }
 private HashMap<String, Object> getItem1(JSONObject obj) {
  HashMap<String, Object> item = new HashMap<String, Object>();
  try {
   // "id" is a fixed non-numeric text here, so onRefresh and onLoadMore cannot parse an id from
   // the detail row and fall back to 0.
   item.put("id", "baoyang_id");
   /** 从JSONObject中提取商家图片信息 */
   item.put("_img", obj.getString("m_image"));
   // _info and _address both take m_address, and _name takes m_logo; getView shows _name in both
   // the name and logo fields.
   item.put("_info", obj.getString("m_address"));
   item.put("_name",obj.getString("m_logo"));
   item.put("_price", obj.getString("baoyang_price"));
   item.put("baoyang_name", obj.getString("baoyang_name"));
   // paytype holds paytype2 as text; getView turns "0" to "3" into which of the buy and
   // pay-at-shop buttons appear.
   item.put("paytype", obj.getString("paytype2"));
   item.put("_merchant", obj.getString("m_username"));
   item.put("_address", obj.getString("m_address"));
   item.put("_xuzhi", obj.getString("m_xuzhi"));
   item.put("_name",obj.getString("m_logo"));
   item.put("_tel", obj.getString("m_telephone"));
   item.put("_yuanjia", obj.getString("baoyang_yuanjia"));
   item.put("baoyang_info1", obj.getString("baoyang_info1"));
   item.put("baoyang_info2", obj.getString("baoyang_info2"));
   item.put("baoyang_info3", obj.getString("baoyang_info3"));
   item.put("baoyang_info4", obj.getString("baoyang_info4"));
   item.put("baoyang_info5", obj.getString("baoyang_info5"));
   item.put("baoyang_info6", obj.getString("baoyang_info6"));
   item.put("baoyang_info_price1", obj.getString("baoyang_info_price1"));
   item.put("baoyang_info_price2", obj.getString("baoyang_info_price2"));
   item.put("baoyang_info_price3", obj.getString("baoyang_info_price3"));
   item.put("baoyang_info_price4", obj.getString("baoyang_info_price4"));
   item.put("baoyang_info_price5", obj.getString("baoyang_info_price5"));
   item.put("baoyang_info_price6", obj.getString("baoyang_info_price6"));
   // Each parsed detail row overwrites WashCar's static lat and lon with the merchant's
   // coordinates; other screens share these fields, and this class only writes them.
   WashCar.lat = obj.getString("m_latitude");
   WashCar.lon= obj.getString("m_longitude");
  } catch (JSONException e) {
   e.printStackTrace();
  }
  
  return item;
 }
 
 
 @Override
 protected void onDestroy() {
  super.onDestroy();
 }
 
 @Override
 protected void onPause() {
  super.onPause();
 }
 
 @Override
 protected void onResume() {
  super.onResume();
 }
 
 /**
  * Back finishes the activity, the map view opens MapActivity with no extras, and any other id
  * does nothing.
  */
 public void onClick(View v){
  switch (v.getId()) {
  case R.id.ll_back://返回事件
   this.finish();
   break;
  case R.id.show_map:
	   Intent i=new Intent(this,MapActivity.class);
	   startActivity(i);
  break;
  default:
   break;
  }
 }
 /**
  * One holder per inflated row caches the views of both halves, since every row uses the same
  * layout and getView only switches which half is visible.
  */
 public final class ViewHolder{
	 public RelativeLayout baoyang_info_item1;
	 public RelativeLayout baoyang_info_item2;
	 public RelativeLayout baoyang_info_item3;
	 public RelativeLayout baoyang_info_item4;
	 public RelativeLayout baoyang_info_item5;
	 public RelativeLayout baoyang_info_item6;
	 public TextView baoyang_info_item1_title;
	 public TextView baoyang_info_item2_title;
	 public TextView baoyang_info_item3_title;
	 public TextView baoyang_info_item4_title;
	 public TextView baoyang_info_item5_title;
	 public TextView baoyang_info_item6_title;
	 public TextView baoyang_info_item1_price;
	 public TextView baoyang_info_item2_price;
	 public TextView baoyang_info_item3_price;
	 public TextView baoyang_info_item4_price;
	 public TextView baoyang_info_item5_price;
	 public TextView baoyang_info_item6_price;
        public LinearLayout xiche_layout;
        public Button xiche_buy;
        public Button xiche_daodian;
        public Button  btnTdtj;
        public ImageView xiche_img;
        public TextView xiche_name;
        public TextView logo;
        public TextView tel;
        public TextView xuzhi;
        public TextView xiche_price;
        public TextView xiche_info;
        public TextView address;
        public TextView yuanjia;
        public TextView lisheng;
        public TextView btnxiangqing;
        public RelativeLayout xiche_pinglun_layout;
        public ImageView forum_img;
        public TextView forum_info;
        public TextView forum_nickname;
        public TextView forum_time;
        
   }
 
 /**
  * Counts and indexes straight from dlist, and the item id is just the position.
  */
 public class MyAdapter extends BaseAdapter{
                 private LayoutInflater mInflater;
                 public MyAdapter(Context context){
                  this.mInflater = LayoutInflater.from(context);
                 }
                 @Override
                 public int getCount() {
                  return dlist.size();
                 }
                 @Override
                 public Object getItem(int arg0) {
                  return dlist.get(arg0);
                 }
                 @Override
                 public long getItemId(int arg0) {
                  return arg0;
                 }
				@Override
                 public View getView(final int position, View convertView, ViewGroup arg2) {
                  final ViewHolder holder;
                  // A new row inflates baoyang_list_item2 without a parent and looks up all views
                  // once; reused rows bring the holder back from their tag.
                  if (convertView == null) {
                   holder = new ViewHolder();  
                   convertView = mInflater.inflate(R.layout.baoyang_list_item2, null);
                   holder.xiche_layout=(LinearLayout)convertView.findViewById(R.id.xiche_layout);
                   holder.xiche_pinglun_layout=(RelativeLayout)convertView.findViewById(R.id.xiche_pinglun_layout);
                   holder.xiche_buy=(Button)convertView.findViewById(R.id.xiche_buy);
                   
                   holder.xiche_img=(ImageView)convertView.findViewById(R.id.xiche_img);
                   holder.xiche_info=(TextView)convertView.findViewById(R.id.xiche_info);
                   holder.xiche_name=(TextView)convertView.findViewById(R.id.xiche_name);
                   holder.xiche_price=(TextView)convertView.findViewById(R.id.xiche_price);
                   holder.forum_img=(ImageView)convertView.findViewById(R.id.forum_img);
                   holder.forum_info=(TextView)convertView.findViewById(R.id.forum_info);
                   holder.forum_nickname=(TextView)convertView.findViewById(R.id.forum_nickname);
                   holder.forum_time=(TextView)convertView.findViewById(R.id.forum_time);
                   holder.address=(TextView)convertView.findViewById(R.id.m_yingyeshijian);
                   holder.xuzhi=(TextView)convertView.findViewById(R.id.xiche_xuzhi);
                   holder.tel=(TextView)convertView.findViewById(R.id.m_telephone);
                   holder.logo=(TextView)convertView.findViewById(R.id.m_address);
                   holder.yuanjia=(TextView)convertView.findViewById(R.id.xiche_yuanjia);
                   holder.lisheng=(TextView)convertView.findViewById(R.id.xiche_lisheng);
                   holder.btnxiangqing=(TextView)convertView.findViewById(R.id.btnxiangqing);
                   holder.xiche_daodian=(Button)convertView.findViewById(R.id.xiche_daodian);
                   holder.btnTdtj=(Button)convertView.findViewById(R.id.btn_tdtj);
                   holder.baoyang_info_item1=(RelativeLayout)convertView.findViewById(R.id.baoyang_info_item1);
                   holder.baoyang_info_item1_price=(TextView)convertView.findViewById(R.id.baoyang_info_item1_price);
                   holder.baoyang_info_item1_title=(TextView)convertView.findViewById(R.id.baoyang_info_item1_title);
                   holder.baoyang_info_item2=(RelativeLayout)convertView.findViewById(R.id.baoyang_info_item2);
                   holder.baoyang_info_item2_price=(TextView)convertView.findViewById(R.id.baoyang_info_item2_price);
                   holder.baoyang_info_item2_title=(TextView)convertView.findViewById(R.id.baoyang_info_item2_title);
                   holder.baoyang_info_item3=(RelativeLayout)convertView.findViewById(R.id.baoyang_info_item3);
                   holder.baoyang_info_item3_price=(TextView)convertView.findViewById(R.id.baoyang_info_item3_price);
                   holder.baoyang_info_item3_title=(TextView)convertView.findViewById(R.id.baoyang_info_item3_title);
                   holder.baoyang_info_item4=(RelativeLayout)convertView.findViewById(R.id.baoyang_info_item4);
                   holder.baoyang_info_item4_price=(TextView)convertView.findViewById(R.id.baoyang_info_item4_price);
                   holder.baoyang_info_item4_title=(TextView)convertView.findViewById(R.id.baoyang_info_item4_title);
                   holder.baoyang_info_item5=(RelativeLayout)convertView.findViewById(R.id.baoyang_info_item5);
                   holder.baoyang_info_item5_price=(TextView)convertView.findViewById(R.id.baoyang_info_item5_price);
                   holder.baoyang_info_item5_title=(TextView)convertView.findViewById(R.id.baoyang_info_item5_title);
                   holder.baoyang_info_item6=(RelativeLayout)convertView.findViewById(R.id.baoyang_info_item6);
                   holder.baoyang_info_item6_price=(TextView)convertView.findViewById(R.id.baoyang_info_item6_price);
                   holder.baoyang_info_item6_title=(TextView)convertView.findViewById(R.id.baoyang_info_item6_title);
                   convertView.setTag(holder);
                  }
                  else{
                   // A recycled row may have been either kind before, so each bind below sets the
                   // visibility of both halves again.
                   holder = (ViewHolder)convertView.getTag();
                  }
                // Position 0 is always the detail row because the reply handler fills dlist with
                // the detail first.
                if(position == 0){
                	holder.xiche_layout.setVisibility(View.VISIBLE);
                 holder.xiche_pinglun_layout.setVisibility(View.GONE);
                 imageLoader.displayImage(dlist.get(position)
							.get("_img").toString(), holder.xiche_img, Global.options_ordinary);
                 holder.xiche_info.setText(dlist.get(position).get("baoyang_name").toString());
                 holder.xiche_name.setText(dlist.get(position).get("_name").toString());
                 holder.xiche_price.setText("￥"+dlist.get(position).get("_price").toString());
                 holder.address.setText("地址："+dlist.get(position).get("_address").toString());
                 holder.logo.setText(dlist.get(position).get("_name").toString());
                 holder.xuzhi.setText(dlist.get(position).get("_xuzhi").toString());
                 holder.tel.setText("电话："+dlist.get(position).get("_tel").toString());
                 // The raw number is kept as the view's tag so the call listener can read it
                 // without the "电话：" prefix.
                 holder.tel.setTag(dlist.get(position).get("_tel").toString());
                 holder.yuanjia.setText("4S店：￥"+dlist.get(position).get("_yuanjia").toString());
                 // getPrice subtracts the sale price from the 4S price; both must parse as
                 // numbers, otherwise parseDouble throws here.
                 String lisheng = getPrice(dlist.get(position).get("_yuanjia").toString(), dlist.get(position).get("_price").toString());
                 holder.lisheng.setText("立省：￥" + lisheng);
                 String buyTag=dlist.get(position).get("paytype").toString();
                 // "0" shows only pay-at-shop, "1" only buy, "2" both, "3" neither; any other
                 // value leaves both buttons as the layout or the earlier bind left them.
                 if(buyTag.equals("0")){
                	 holder.xiche_buy.setVisibility(View.GONE);
                 	holder.xiche_daodian.setVisibility(View.VISIBLE);
                 }else if(buyTag.equals("1")){
                	 holder.xiche_buy.setVisibility(View.VISIBLE);
                 	holder.xiche_daodian.setVisibility(View.GONE);
                 }else if(buyTag.equals("2")){
                	 holder.xiche_buy.setVisibility(View.VISIBLE);
                 	holder.xiche_daodian.setVisibility(View.VISIBLE);
                 }else if(buyTag.equals("3")){
                	 holder.xiche_buy.setVisibility(View.GONE);
                 	holder.xiche_daodian.setVisibility(View.GONE);
                 }
                 // Each of the six optional items is shown only when its price text is not exactly
                 // "0", so a price such as "0.00" would still be shown.
                 if(!dlist.get(position).get("baoyang_info_price1").toString().equals("0")){
                	 holder.baoyang_info_item1.setVisibility(View.VISIBLE);
                 	holder.baoyang_info_item1_title.setText(dlist.get(position).get("baoyang_info1").toString());
                 	holder.baoyang_info_item1_price.setText("￥"+dlist.get(position).get("baoyang_info_price1").toString());
                 }
                 else holder.baoyang_info_item1.setVisibility(View.GONE);
                 if(!dlist.get(position).get("baoyang_info_price2").toString().equals("0")){
                	 holder.baoyang_info_item2.setVisibility(View.VISIBLE);
                 	holder.baoyang_info_item2_title.setText(dlist.get(position).get("baoyang_info2").toString());
                 	holder.baoyang_info_item2_price.setText("￥"+dlist.get(position).get("baoyang_info_price2").toString());
                 }
                 else holder.baoyang_info_item2.setVisibility(View.GONE);
                 if(!dlist.get(position).get("baoyang_info_price3").toString().equals("0")){
                	 holder.baoyang_info_item3.setVisibility(View.VISIBLE);
                 	holder.baoyang_info_item3_title.setText(dlist.get(position).get("baoyang_info3").toString());
                 	holder.baoyang_info_item3_price.setText("￥"+dlist.get(position).get("baoyang_info_price3").toString());
                 }
                 else holder.baoyang_info_item3.setVisibility(View.GONE);
                 if(!dlist.get(position).get("baoyang_info_price4").toString().equals("0")){
                	 holder.baoyang_info_item4.setVisibility(View.VISIBLE);
                 	holder.baoyang_info_item4_title.setText(dlist.get(position).get("baoyang_info4").toString());
                 	holder.baoyang_info_item4_price.setText("￥"+dlist.get(position).get("baoyang_info_price4").toString());
                 }
                 else holder.baoyang_info_item4.setVisibility(View.GONE);
                 if(!dlist.get(position).get("baoyang_info_price5").toString().equals("0")){
                	 holder.baoyang_info_item5.setVisibility(View.VISIBLE);
                 	holder.baoyang_info_item5_title.setText(dlist.get(position).get("baoyang_info5").toString());
                 	holder.baoyang_info_item5_price.setText("￥"+dlist.get(position).get("baoyang_info_price5").toString());
                 }
                 else holder.baoyang_info_item5.setVisibility(View.GONE);
                 if(!dlist.get(position).get("baoyang_info_price6").toString().equals("0")){
                	 holder.baoyang_info_item6.setVisibility(View.VISIBLE);
                 	holder.baoyang_info_item6_title.setText(dlist.get(position).get("baoyang_info6").toString());
                 	holder.baoyang_info_item6_price.setText("￥"+dlist.get(position).get("baoyang_info_price6").toString());
                 }
                 else holder.baoyang_info_item6.setVisibility(View.GONE);
                 // These Global purchase fields are filled only when row 0 is bound, and they are
                 // rewritten each time that row is redrawn.
                 Global.BuyType="baoyang";
                 Global.BuyTitle=dlist.get(position).get("baoyang_name").toString();
                 Global.BuyPrice=dlist.get(position).get("_price").toString();
                 Global.BuyMerchant=dlist.get(position).get("_merchant").toString();
                 Global.BuyId=Global.BAOYANG_ID;
                 // Listeners are replaced on every bind, so a reused row never keeps a handler
                 // from an earlier bind.
                 holder.xiche_daodian.setOnClickListener(new View.OnClickListener() {
  					
  					@Override
  					public void onClick(View v) {
  						// Login state is the is_login int in the Global.XMLDATA_USER preferences;
  						// a missing key reads as 0 and counts as a guest.
  						SharedPreferences sp=getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
  						int isLogin=sp.getInt("is_login", 0);
  						// Like buying, paying at the shop sends a guest to Register.
  						if(isLogin==1){
  							Intent i=new Intent(BaoyangInfoActivity.this, PayDaoDianActivity.class);
  							startActivity(i);
  						}else{
  							Intent i=new Intent(BaoyangInfoActivity.this, Register.class);
  							startActivity(i);
  						}
  					}
  				});
                 holder.btnTdtj.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The merchant of row 0 is handed over through Global.MerchantName before
						// opening TonDianBaoyangListActivity.
						Global.MerchantName=dlist.get(0).get("_merchant").toString();
						Intent i = new Intent(BaoyangInfoActivity.this,TonDianBaoyangListActivity.class);
						startActivity(i);
					}
				});
                 holder.tel.setOnClickListener(new View.OnClickListener() {
 					
 					@Override
 					public void onClick(View v) {
 						// The number is copied into the _tels field so the dialog's inner listener
 						// can still read it after this method returns.
 						_tels=v.getTag().toString();
 						new AlertDialog.Builder(BaoyangInfoActivity.this)//创建对话框
 		                .setIcon(getResources().getDrawable(R.drawable.ic_launcher))
 		                .setTitle("提示").setMessage("是否打电话给：" + _tels)
 		                .setPositiveButton("是",
 		                   new DialogInterface.OnClickListener()//响应事件
 		                { // 监听
 		                 public void onClick(DialogInterface dialog,
 		                   int which) {
 		                  // ACTION_CALL dials at once without showing the dialer, and needs the
 		                  // CALL_PHONE permission.
 		                  Intent intent = new Intent(Intent.ACTION_CALL,
 		                    Uri.parse("tel:"+_tels));
 		                  startActivity(intent);
 		                 }
 		                }).setNegativeButton("否",
 		                  new DialogInterface.OnClickListener() {
 		                 public void onClick(DialogInterface dialog,
 		                   int which) {
 		                 }
 		                }).create()
 		                .show();
 					}
 				});
                 holder.btnxiangqing.setOnClickListener(new View.OnClickListener() {

 					@Override
 					public void onClick(View v) {
 						// The web page URL is passed through Global.WebViewUrl and names this
 						// package by type and Global.BAOYANG_ID.
 						Global.WebViewUrl=Global.Host+"/carserver/webviewinfo.php?type=baoyang&id="+Global.BAOYANG_ID;
 						Intent i = new Intent(BaoyangInfoActivity.this, ActivityWebView.class);
					    startActivity(i);
 					}
 				});
                 holder.xiche_buy.setOnClickListener(new View.OnClickListener() {
 					
 					@Override
 					public void onClick(View v) {
							// Same login check as pay-at-shop: a logged-in user goes to
							// PayDemoActivity and a guest to Register.
							SharedPreferences sp=getSharedPreferences(Global.XMLDATA_USER, MODE_PRIVATE);
							int isLogin=sp.getInt("is_login", 0);
							if(isLogin==1){
								Intent i=new Intent(BaoyangInfoActivity.this, PayDemoActivity.class);
								startActivity(i);
							}else{
								Intent i=new Intent(BaoyangInfoActivity.this, Register.class);
								startActivity(i);
							}
 					}
 				});
                }
                else{
                 // Every other row hides the detail half and shows the comment half.
                 holder.xiche_layout.setVisibility(View.GONE);
                 holder.xiche_pinglun_layout.setVisibility(View.VISIBLE);
                }
                
                // Comment rows load the avatar with Global.option_head and keep u_id on the avatar
                // as its tag for the click handler.
                if(dlist.size()>1&&position>0){
                 holder.xiche_pinglun_layout.setVisibility(View.VISIBLE);
                 imageLoader.displayImage(dlist.get(position).get("userhead").toString(), holder.forum_img, Global.option_head);
                 holder.forum_img.setTag(dlist.get(position).get("u_id"));
                 // These values were stored as strings by getItem, so the casts hold for comment
                 // rows.
                 holder.forum_nickname.setText((String)dlist.get(position).get("nickname"));
                 holder.forum_info.setText((String)dlist.get(position).get("pinglun_info"));
                 holder.forum_time.setText((String)dlist.get(position).get("pinglun_time"));
                }
                else{
                 holder.xiche_pinglun_layout.setVisibility(View.GONE);
                }
                
                // Tapping an avatar passes its tagged user id through Global.UID to UserInfo.
                holder.forum_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Global.UID = v.getTag().toString();
						Intent i = new Intent(BaoyangInfoActivity.this,UserInfo.class);
						startActivity(i);
					}
				});
                    return convertView;
         } 
        }
 /**
  * Example: _yuanjia "300" and _price "199.5" give 100.5, formatted as "100.50"; a sale price
  * above the original gives a negative value such as "-10.00". The pattern always keeps at least
  * one integer digit and exactly two decimals, and uses the default locale's decimal separator.
  */
 private String getPrice(String _yuanjia, String _price) {
	 Double xiche_yuanjia=Double.parseDouble(_yuanjia);
	 Double xiche_price=Double.parseDouble(_price);
	 Double lisheng=xiche_yuanjia-xiche_price;
	 DecimalFormat    df   = new DecimalFormat("######0.00");  
	return df.format(lisheng);
}
/**
 * Holds the number from the tapped phone view until the call dialog is confirmed.
 */
private String _tels;
}
