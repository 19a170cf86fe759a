/*
 * Shows a maintenance health score and a grid of nine service types, marking the ones due at the
 * stored mileage. Each onResume reads km from the cartypeinfo preferences, derives count, and
 * animates the circular progress bar up to it on a background thread, then posts message 1. The
 * handler on the UI thread writes the score text and calls jianYi, which marks due items and
 * refills the static BaoYangType list. Tapping a grid item or the tips button clears
 * Global.BAOYANG_TYPE and opens BaoyangListJingZhunActivity, which keeps only offers whose type is
 * in BaoYangType.
 */
package com.dalsavio.car.baoyang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.CircleProgressBar;
import com.dalsavio.car.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;

public class BaoyangTips extends BaseActivity {
	/**
	 * _btype, _carKm and pici are read by the same index up to pici.length, so all three must keep
	 * the same length and order. _carKm[i] is the mileage beyond which _btype[i] is suggested.
	 */
	private String[] _btype = { "大保养", "小保养", "刹车片", "防冻液","清洗","四轮定位","喷漆","轮胎","火花塞" };
	private int[] _carKm={50000,25000,50000,20000,5000,50000,100000,50000,20000};
	private TextView textTips;
	private Button btnTips;
	private Button jiyou;
	private CircleProgressBar progressBar;
	private int count;

	GridView gridview;
	private ArrayList<HashMap<String, Object>> menu_data;
	ArrayList<HashMap<String, Object>> menuList;
	SimpleAdapter saMenuItem;
	
	//建议保养的项目
	public static ArrayList<String> BaoYangType=new ArrayList<String>();
	
	private int pici[] = { R.drawable.btn_baoyang1, R.drawable.btn_baoyang2,
			R.drawable.btn_baoyang3, R.drawable.btn_baoyang4,
			R.drawable.btn_baoyang5, R.drawable.btn_baoyang6, 
			R.drawable.btn_baoyang7,R.drawable.btn_baoyang8, R.drawable.btn_baoyang9};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.baoyang_tips);
		
		Global.BAOYANG_TYPE="";
		
		this.textTips = (TextView) findViewById(R.id.text_baoyang_tips);
		this.btnTips = (Button) findViewById(R.id.btn_baoyang_tips);
		this.progressBar = (CircleProgressBar) findViewById(R.id.baoyang_circleProgressbar);
		this.btnTips.setVisibility(View.INVISIBLE);
		// onResume overwrites this value before the animation reads it.
		this.count = 73;
		init();
	}

	@Override
	protected void onResume() {
		this.btnTips.setVisibility(View.INVISIBLE);
		String kmStr = getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE)
				.getString("km", "0").toString();
		if(kmStr.equals("")||kmStr.equals("null")){
			kmStr="0";
		}
		// A km value that is not numeric throws NumberFormatException here.
		int carkm=Integer.parseInt(kmStr);
		// Mileage of 100000 or more is scored as 38000, which gives a count of 62.
		if(carkm>=100000){
			carkm=38000;
		}
		// Integer division: 25000 km gives 100 - 25 = 75, and 0 km gives 100.
		count=100-carkm/1000;
		// Steps the bar from 0 through count at 25 ms each (count 75 takes 76 steps, about 1.9 s).
		// It then hands off to myHandler, because jianYi touches views and has to run on the UI
		// thread.
		new Thread() {
			public void run() {
				for (int i = 0; i <= BaoyangTips.this.count; i++) {
					BaoyangTips.this.progressBar.setProgressNotInUiThread(i);
					try {
						sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message message = new Message();
				message.what = 1;
				BaoyangTips.this.myHandler.sendMessage(message);
			}
		}.start();
		super.onResume();
	}

	private void init() {
		gridview=(GridView)findViewById(R.id.pGridView);
		menuList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < this.pici.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", this.pici[i]);
			map.put("itemname", this._btype[i]);
			map.put("itemjianyi", R.drawable.icon_jianyi_nll);
			menuList.add(map);
		}
		saMenuItem = new SimpleAdapter(this, menuList,// 数据源
				R.layout.gridview_item2,// listitem的XML实现
				new String[] { "itemImage", "itemname","itemjianyi" }, new int[] { R.id.ItemImage,
						R.id.itemname,R.id.icon_jianyi });
		// 添加并且显示
		gridview.setAdapter(saMenuItem);
		//添加消息处理
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				  getBaoyangInfo(_btype[position]);
			  }
			});
	}
	/**
	 * Reads km again without the 100000 cap. An item is suggested only when km is strictly above
	 * its threshold, so 30000 marks 小保养, 防冻液, 清洗 and 火花塞. BaoYangType is cleared first, so it
	 * holds only this pass's suggestions.
	 */
	private void jianYi(){
		String kmStr = getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE)
				.getString("km", "0").toString();
		if(kmStr.equals("")||kmStr.equals("null")){
			kmStr="0";
		}
		int _km=Integer.parseInt(kmStr);
		menuList.clear();
		BaoYangType.clear();
		for (int i = 0; i < this.pici.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", this.pici[i]);
			map.put("itemname", this._btype[i]);
			if(_km>this._carKm[i]){
				map.put("itemjianyi", R.drawable.icon_jianyi);
				BaoYangType.add(this._btype[i]);
			}else{
				map.put("itemjianyi", R.drawable.icon_jianyi_nll);
			}
			menuList.add(map);
		}
		// Resetting the adapter redraws the grid from the refilled menuList.
		gridview.setAdapter(saMenuItem); 
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_setcarinfo:
			Intent i = new Intent(this, CarInfo.class);
			this.startActivity(i);
			break;
		case R.id.btn_baoyang_tips:
			getBaoyangInfo(this._btype[4]);
			break;
		}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there. Above 90, the text reports count as
	 * the share of owners beaten; otherwise it reports 100 - count as the share ahead, e.g. 75
	 * gives 25%.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (count > 90) {
					textTips.setText("您超过了"+ count + "%的车主，爱车状况良好");
				}else {
					textTips.setText("您落后了全城"+(100 - count) + "%的车主");
				}
				jianYi();
				break;
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Clears Global.BAOYANG_TYPE so the list screen uses baoyang_tips.php, then opens it. That
	 * screen filters by BaoYangType, which stays empty until the first jianYi call.
	 */
	private void getBaoyangInfo(String val){
		Global.BAOYANG_TYPE="";
		Intent i=new Intent(BaoyangTips.this,BaoyangListJingZhunActivity.class);
		BaoyangTips.this.startActivity(i);
	}
}
