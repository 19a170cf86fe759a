/*
 * Shows offers from the same merchant ("同店推荐") in a pull-to-refresh list, sorted by distance,
 * price or recent sales. A refresh POSTs the sort key, the user's position and the merchant name
 * to the server. The JSON reply is turned into maps in dlist, and MyAdapter draws its rows from
 * dlist. The three sort buttons and the list listener all go through onRefresh or onLoadMore,
 * which both end in getYouhuiList. onLoad is the single place that stops the spinner and the
 * list's loading indicators. Tapping a row stores its offer id in Global.YOUHUI_ID and opens
 * YouHuiInfo.
 */
package com.dalsavio.car.youhui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.list.XListView;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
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

public class TDTJListActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView mListView;
    /**
     * One map per list row, filled by getItem with keys renamed from the JSON fields; MyAdapter
     * reads it directly, so any change must be followed by notifyDataSetChanged or setAdapter.
     */
    private ArrayList<HashMap<String, Object>> dlist;
    private MyAdapter mAdapter1;
    /**
     * Shared image loader singleton; it must be initialised (initListView does this) before
     * getView calls displayImage.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Button text1, text2, text3;
    /**
     * The pattern has no required integer digit, so 0.5 would print as ".5"; getView never passes
     * a value below 1, so the output always looks like "1.0" or "2.6".
     */
    private DecimalFormat        df1;
    private int _caozuo;
    /**
     * Sort key sent as "desc": "dis", "youhui_price" or "youhui_buy_count". setButtonColor and
     * onLoadMore branch on these exact strings, and any other value leaves the arrows unchanged.
     */
    private String _desc;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_xiche);
        text1 = (Button) findViewById(R.id.text1);
        text2 = (Button) findViewById(R.id.text2);
        text3 = (Button) findViewById(R.id.text3);
        ((TextView) findViewById(R.id.text_title)).setText("同店推荐");
        df1 = new DecimalFormat("###.0");
        // The default sort is by distance; it must be set before setButtonColor, which compares
        // against it.
        _desc = "dis";
        // Runs after text1 to text3 are looked up, because it sets icons on those buttons.
        setButtonColor();
        initListView();
    }

    @SuppressWarnings("deprecation")
    private void initListView() {
        // 全局初始化
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheFileCount(60) // 缓存的文件数量
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Set up the global image loader before the adapter can request any image.
        ImageLoader.getInstance().init(config);
        dlist = new ArrayList<HashMap<String, Object>>();
        mListView = (XListView) findViewById(R.id.techan_xListView);
        // Pull-up loading is enabled, but the load-more mode of getYouhuiList only shows a toast
        // and does not query the server.
        mListView.setPullLoadEnable(true);
        mAdapter1 = new MyAdapter(this);
        mListView.setAdapter(mAdapter1);
        
        // This activity receives the list's onRefresh and onLoadMore callbacks.
        mListView.setXListViewListener(this);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The list position is one ahead of the dlist index (position 1 is dlist.get(0)),
                // so the offset is removed before looking up the offer id that YouHuiInfo is
                // opened with.
                Global.YOUHUI_ID = dlist.get(position-1).get("xiche_id").toString();
            	Intent i = new Intent(TDTJListActivity.this, YouHuiInfo.class);
            	startActivity(i);
            }
        });
        
        // The progress dialog stays up until onLoad hides it after the first response or failure.
        pdialog.show();
        onRefresh(); 
    }
    
    /**
     * Gives the active sort button an up arrow and the other two a down arrow: text1 is distance,
     * text2 is price and text3 is sales count.
     */
    private void setButtonColor() {
        if (_desc.equals("youhui_price")) {
            Drawable imgDrawable_up = getResources().getDrawable(R.drawable.rank_arrow_up);
            Drawable imgDrawable_down = getResources().getDrawable(R.drawable.rank_arrow_down);
            // setCompoundDrawables draws a drawable within its current bounds, so the bounds are
            // set to the drawable's minimum size first.
            imgDrawable_up.setBounds(0, 0, imgDrawable_up.getMinimumWidth(), imgDrawable_up.getMinimumHeight());
            imgDrawable_down.setBounds(0, 0, imgDrawable_down.getMinimumWidth(), imgDrawable_down.getMinimumHeight());
            text1.setCompoundDrawables(null, null, imgDrawable_down, null);
            text2.setCompoundDrawables(null, null, imgDrawable_up, null);
            text3.setCompoundDrawables(null, null, imgDrawable_down, null);
        }else if(_desc.equals("dis")){
            Drawable imgDrawable_up = getResources().getDrawable(R.drawable.rank_arrow_up);
            Drawable imgDrawable_down = getResources().getDrawable(R.drawable.rank_arrow_down);
            imgDrawable_up.setBounds(0, 0, imgDrawable_up.getMinimumWidth(), imgDrawable_up.getMinimumHeight());
            imgDrawable_down.setBounds(0, 0, imgDrawable_down.getMinimumWidth(), imgDrawable_down.getMinimumHeight());
            text1.setCompoundDrawables(null, null, imgDrawable_up, null);
            text2.setCompoundDrawables(null, null, imgDrawable_down, null);
            text3.setCompoundDrawables(null, null, imgDrawable_down, null);
        }else if(_desc.equals("youhui_buy_count")){
        	Drawable imgDrawable_up = getResources().getDrawable(R.drawable.rank_arrow_up);
            Drawable imgDrawable_down = getResources().getDrawable(R.drawable.rank_arrow_down);
            imgDrawable_up.setBounds(0, 0, imgDrawable_up.getMinimumWidth(), imgDrawable_up.getMinimumHeight());
            imgDrawable_down.setBounds(0, 0, imgDrawable_down.getMinimumWidth(), imgDrawable_down.getMinimumHeight());
            text1.setCompoundDrawables(null, null, imgDrawable_down, null);
            text2.setCompoundDrawables(null, null, imgDrawable_down, null);
            text3.setCompoundDrawables(null, null, imgDrawable_up, null);
        }
    }
    
    /**
     * Each sort button stores its key, updates the arrows and reloads from scratch, so the list is
     * always rebuilt in the new order.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back:
            finish();
            break;
        case R.id.text1:
            _desc = "dis";
            setButtonColor();
            onRefresh();
            break;
        case R.id.text2:
            _desc = "youhui_price";
            setButtonColor();
            onRefresh();
            break;
        case R.id.text3:
            _desc = "youhui_buy_count";
            setButtonColor();
            onRefresh();
            break;
        default:
            break;
        }
    }

    /**
     * Ends all loading UI for both modes; every response path in getYouhuiList calls it so the
     * spinner never stays on.
     */
    private void onLoad() {
        pdialog.hide();
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Sends the id of the first shown offer, or 0 when the list is empty or that id is not an
        // integer (for example "57" gives 57).
        int id = 0;
        try {
            if (dlist.size() > 0)
                id = Integer.parseInt(dlist.get(0).get("xiche_id").toString());
        } catch (NumberFormatException e) {

        }
        getYouhuiList(id, 1);
    }

    @Override
    public void onLoadMore() {
        // Builds the key of the last row under the current sort: its price, its sales count, or
        // for "dis" the straight-line distance in degrees from the user. For example, coordinate
        // differences of 0.03 and 0.04 give 0.05. On an empty list or a non-numeric value it stays
        // -1.
        double id = -1;
        try {
            if (dlist.size() > 0) {
                if (_desc.equals("youhui_price")) {
                    id = Float.parseFloat(dlist.get(dlist.size() - 1)
                            .get("xiche_price").toString());
                }else if(_desc.equals("youhui_buy_count")){
                	id = Float.parseFloat(dlist.get(dlist.size() - 1)
                            .get("xiche_buy_count").toString());
                }else if (_desc.equals("dis")) {
                    float lat = Float.parseFloat(dlist.get(dlist.size() - 1)
                            .get("m_latitude").toString());
                    float lon = Float.parseFloat(dlist.get(dlist.size() - 1)
                            .get("m_longitude").toString());
                    id = Math.sqrt((lat - Global.lat) * (lat - Global.lat)
                            + (lon - Global.lon) * (lon - Global.lon));
                }
            }
        } catch (NumberFormatException e) {

        }
        getYouhuiList(id, 2);
    }

    /**
     * 捕捉手机返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back finishes the activity, so a held key does not finish it
        // again on repeats; every key returns false.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            finish();
        }
        return false;
    }
    
    /*
     * 提交新闻列表 caozuo 1为刷新 2为加载更多
     */
    private void getYouhuiList(double id, int caozuo) {
        // The response handler reads the parameter, not this field, so it follows the mode of its
        // own call.
        _caozuo = caozuo;
        // Load-more sends no request: it shows "没有新内容", stops the indicators and hides the dialog
        // straight away.
        if (caozuo == 2) {
            ToastUtil.show(this, "没有新内容");
            onLoad();
            pdialog.hide();
        } else {
            String mURL = Global.Host+"/carserver/youhui_tdtj.php";
            RequestParams params = new RequestParams();
            // id and caozuo are sent along with the sort key, the current coordinates and the
            // merchant name that the server filters on.
            params.put("id", id);
            params.put("caozuo", caozuo);
            params.put("desc", _desc);
            params.put("lat", Global.lat);
            params.put("lng", Global.lon);
            params.put("merchant", Global.MerchantName);
            HttpUtil.post(mURL,params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                    ToastUtil.show(TDTJListActivity.this, "网络异常");
                    onLoad();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
                    try {
                        // The bytes are decoded with the platform's default charset before being
                        // parsed as a JSON object.
                        String str = new String(responseBody);
                        JSONObject jsObj = new JSONObject(str);
                        int tag = jsObj.getInt("tag");
                        // Only tag 1 carries a "list" array; any other tag shows "没有最新数据！" and
                        // leaves dlist as it was.
                        if (tag == 1) {
                            JSONArray jsArr = jsObj.getJSONArray("list");
                            // caozuo here is the argument of this call, so a reply is handled as a
                            // refresh or an append according to the request that produced it.
                            if (caozuo == 1) {
                                initList(jsArr);
                                // Attaching the adapter again after initList replaced dlist makes
                                // the list rebuild all its rows.
                                mListView.setAdapter(mAdapter1);
                                onLoad();
                            } else {
                                moreList(jsArr);
                                mAdapter1.notifyDataSetChanged();
                                onLoad();
                            }
                        } else {
                            ToastUtil.show(TDTJListActivity.this, "没有最新数据！");
                            onLoad();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onLoad();
                    }
                }
            });
        }
    }
    
    
    private void initList(JSONArray jsArr) { // 新加数据
        try {
            // The old rows are cleared first; if a JSONException occurs part-way, dlist keeps only
            // the rows parsed before it.
            dlist.clear();
            for (int i = 0; i < jsArr.length(); i++) {
                dlist.add(getItem(jsArr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void moreList(JSONArray jsArr) { // 加载更多数据
        try {
            // Appends after the existing rows without clearing, so rows stay in the order the
            // server sent them.
            for (int i = 0; i < jsArr.length(); i++) {
                dlist.add(getItem(jsArr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies one offer into a map. The id, username, image, price and buy-count fields move to
     * "xiche_" keys, and "xiche_zhiding" is stored as an Integer. If a field is missing, the map
     * keeps only the keys put before it and is still returned.
     */
    private HashMap<String, Object> getItem(JSONObject obj) { //取item数据
        HashMap<String, Object> item = new HashMap<String, Object>();
        try {
            item.put("xiche_id", obj.getString("youhui_id"));
            item.put("xiche_username", obj.getString("youhui_username"));
            item.put("xiche_img", obj.getString("youhui_img"));
            item.put("xiche_price", obj.getString("youhui_price"));
            item.put("xiche_buy_count", obj.getString("youhui_buy_count"));
            item.put("m_logo", obj.getString("m_logo"));
            item.put("m_latitude", obj.getString("m_latitude"));
            item.put("m_longitude", obj.getString("m_longitude"));
            item.put("m_address", obj.getString("m_address"));
            item.put("m_telephone", obj.getString("m_telephone"));
            item.put("youhui_title", obj.getString("youhui_title"));
            item.put("youhui_info", obj.getString("youhui_info"));
            item.put("youhui_yuanjia", obj.getString("youhui_yuanjia"));
            item.put("xiche_zhiding", obj.getInt("youhui_zhiding"));
            item.put("dis", obj.getString("dis"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    
    /**
     * Reads dlist live rather than keeping a copy, so its count and rows always match the
     * activity's current data.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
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
            // The row id is just the position, since rows have no numeric key of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated once and its views are cached in a ViewHolder on the tag;
            // recycled rows reuse those views without searching for them again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.xiche_item,null);
                holder.img = (ImageView) convertView.findViewById(R.id.xiche_img);
                holder.yisheng = (TextView) convertView.findViewById(R.id.xiche_text_sheng);
                holder.title = (TextView) convertView.findViewById(R.id.xiche_title);
                holder.address = (TextView) convertView.findViewById(R.id.xiche_address);
                holder.price = (TextView) convertView.findViewById(R.id.xiche_price);
                holder.buyCount = (TextView) convertView.findViewById(R.id.xiche_buy_count);
                holder.dis = (TextView) convertView.findViewById(R.id.xiche_dis);
                holder.yuanjia = (TextView) convertView.findViewById(R.id.xiche_yuanjia);
                holder.tab_zhiding = (TextView) convertView.findViewById(R.id.tab_zhiding);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 根据position来设置显示的数据
            imageLoader.displayImage(dlist.get(position).get("xiche_img").toString(),holder.img,Global.options_merchant);
            holder.title.setText((String) dlist.get(position).get("youhui_title"));
            holder.address.setText((String) dlist.get(position).get("youhui_info"));
            holder.price.setText("￥"+dlist.get(position).get("xiche_price"));
            holder.buyCount.setText("最近成交"+dlist.get(position).get("xiche_buy_count")+"笔");
            holder.yuanjia.setText("￥"+dlist.get(position).get("youhui_yuanjia"));
            // The savings shown are the original price minus the offer price; for example 50 and
            // 38.5 give "11.50".
            String yisheng = getPrice(dlist.get(position).get("youhui_yuanjia").toString(),dlist.get(position).get("xiche_price").toString());
            holder.yisheng.setText("立省"+yisheng+"元");
            float m_lat=Float.parseFloat(dlist.get(position).get("m_latitude").toString());
            float m_lng=Float.parseFloat(dlist.get(position).get("m_longitude").toString());
            // "dis" is in metres and is shown in kilometres, with 1 as the minimum: "350" gives
            // 0.35, which is raised to 1 and shown as "1.0km", while "2560" shows as "2.6km".
            double dis = Double.parseDouble(dlist.get(position).get("dis").toString())/1000;
            dis = dis>1?dis:1;
            holder.dis.setText(df1.format(dis)+"km");
            // Both branches set the visibility because rows are recycled; otherwise a pinned tag
            // could stay visible on a row that is not pinned.
            if (Integer.parseInt(dlist.get(position).get("xiche_zhiding").toString()) > 0) {
                holder.tab_zhiding.setVisibility(View.VISIBLE);
            } else {
                holder.tab_zhiding.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one row so getView can refill a recycled row directly.
     */
    public final class ViewHolder {
        public ImageView img;
        public TextView title;
        public TextView address;
        public TextView price;
        public TextView yuanjia;
        public TextView buyCount;
        public TextView dis;
        public TextView yisheng;
        public TextView tab_zhiding;
    }
    
    /**
     * Parses both prices as doubles and formats their difference with two decimals and at least
     * one integer digit; a non-numeric string throws NumberFormatException.
     */
    private String getPrice(String yuanjia,String price){
        Double y = Double.parseDouble(yuanjia);
        Double p = Double.parseDouble(price);
        y = y-p;
        DecimalFormat df=new DecimalFormat("######0.00");
        return df.format(y);
    }
}
