/*
 * Shows a grid of maintenance categories, each an icon with a label, and opens the maintenance
 * list for the one tapped. onCreate clears Global.BAOYANG_TYPE, so this screen always starts with
 * no category chosen. A tap stores the tapped label in that field and then starts
 * BaoyangListActivity, which reads the field to choose its server endpoint.
 */
package com.dalsavio.car.baoyang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;

public class BaoyangActivity extends BaseActivity  {
	/**
	 * Labels shown under the icons and passed on as the category; the label at index i pairs with
	 * the icon at pici[i].
	 */
	private  String[] _btype = new String[] { "大保养", "小保养", "刹车片", "防冻液", "清洗",
	            "四轮定位", "喷漆", "轮胎", "火花塞" };
	private ArrayList<HashMap<String, Object>> menu_data;
	/**
	 * init loops over this array's length and indexes _btype with the same i, so both arrays must
	 * keep the same length and order.
	 */
	private int[] pici = {
			R.drawable.btn_baoyang1,
			R.drawable.btn_baoyang2,
			R.drawable.btn_baoyang3,
			R.drawable.btn_baoyang4,
			R.drawable.btn_baoyang5,
			R.drawable.btn_baoyang6,
			R.drawable.btn_baoyang7,
			R.drawable.btn_baoyang8,
			R.drawable.btn_baoyang9,			
			
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baoyang_activity);
		Global.BAOYANG_TYPE = "";
		init();
	
	}
	private void init(){
        GridView gridview = (GridView) this.findViewById(R.id.pGridView);

        ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < pici.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", pici[i]);
            map.put("itemname", _btype[i]);
            map.put("money","");
            map.put("danwei","");
            menuList.add(map);
        }
        SimpleAdapter saMenuItem = new SimpleAdapter(this, menuList, //数据来源
                R.layout.gridview_item,//gridview_item的XML实现
                
                //动态数组与ImageItem对应的子项         
                new String[] { "itemImage", "itemname"},   
                
                //ImageItem的XML文件里面的一个ImageView,一个TextView ID
                new int[] { R.id.ItemImage, R.id.itemname});      
        
        //添加并且显示
        gridview.setAdapter(saMenuItem);
        //添加消息处理
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// position indexes _btype directly, matching the order in which init built the
        		// rows.
        		getBaoyangInfo(_btype[position]);
        		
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
	private void getBaoyangInfo(String val){
		// Set before the next screen starts, because BaoyangListActivity reads the category from
		// this shared field, not from the Intent.
		Global.BAOYANG_TYPE=val;
		Intent i = new Intent(BaoyangActivity.this,BaoyangListActivity.class);
		startActivity(i);
	
	}
}
