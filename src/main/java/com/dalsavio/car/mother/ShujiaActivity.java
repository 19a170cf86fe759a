/*
 * Shows the books saved in the local SQLite "book" table as a grid of titles and opens the detail
 * screen for a tapped book. onResume reloads every row into a fresh dlist and sets a new
 * ImageAdapter each time, so books added in GoodsInfo appear on return. Tapping a cell copies that
 * book's fields into Global's static fields before GoodsInfo starts, because the detail screen
 * reads them there.
 */
package com.dalsavio.car.mother;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.DBHelper;
import com.dalsavio.car.utils.Global;

import java.util.ArrayList;
import java.util.HashMap;

public class ShujiaActivity extends Activity {
	
	private GridView gridView;
	private ArrayList<HashMap<String, Object>> dlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shujia);
		gridView = (GridView)findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {              
			  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {    
					Global.title = dlist.get(position).get("title").toString();
					Global.auther = dlist.get(position).get("auther").toString();
					Global.read = dlist.get(position).get("read").toString();
					Global.info = dlist.get(position).get("info").toString();
					String urls = dlist.get(position).get("urls").toString();
					if(urls.contains("http://")){
						Global.urls = urls;
					}else{
						Global.urls = "http://203.0.113.1:8081" + urls;
					}
					Intent i = new Intent(ShujiaActivity.this, GoodsInfo.class);
					startActivity(i);
			  }  
		}); 
	}
	
	@Override  
	protected void onResume() {  
	   super.onResume();  
	   // init must run before the adapter is set, because the adapter reads dlist for its count
	   // and its cells.
	   init();
	   gridView.setAdapter(new ImageAdapter(this));  
	}  
	
	private void init(){
		dlist = new ArrayList<HashMap<String, Object>>();
		DBHelper database_helper = new DBHelper(this, Global.DataBase);
		SQLiteDatabase db = database_helper.getWritableDatabase();
		// The columns are given as one comma-separated string, which SQLite reads as a column
		// list. No selection or order is given, so rows come back in whatever order SQLite returns
		// them.
		Cursor cursor = db.query("book", new String[] { "book_id,book_title,book_info,book_urls,book_read,book_auther" } , null, null, null, null,
				null);
		while (cursor.moveToNext()) {
			
			String sinfo = cursor.getString(cursor.getColumnIndex("book_info"));
			String stitle = cursor.getString(cursor.getColumnIndex("book_title"));
			String surls = cursor.getString(cursor.getColumnIndex("book_urls"));
			String sread = cursor.getString(cursor.getColumnIndex("book_read"));
			String sauther = cursor.getString(cursor.getColumnIndex("book_auther"));
			
			HashMap<String, Object> hs = new HashMap<String, Object>();
			hs.put("title", stitle);
			hs.put("info", sinfo);
			hs.put("urls", surls);
			hs.put("read", sread);
			hs.put("auther", sauther);
			dlist.add(hs);
		}
		cursor.close();
		db.close();
	}
	
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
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

		/**
		 * Each cell shows only the title. The recycled view's ViewHolder tag avoids repeated
		 * findViewById calls.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.shujia_cell, null);
				holder.title = (TextView) convertView.findViewById(R.id.book_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.title.setText((String)dlist.get(position).get("title"));
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView title;
	}

}
