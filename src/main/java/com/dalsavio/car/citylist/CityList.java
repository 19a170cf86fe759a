/*
 * Lists cities read from the raw resource china_city, one per line, in file order. Tapping a city
 * saves it as myCity in the user_info preferences, sets Global.CITY and closes the screen, so the
 * screen that opened this one sees the new city when it resumes.
 */
package com.dalsavio.car.citylist;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 城市列表：从 res/raw/china_city 读取（一行一个城市），点击后保存为当前城市并返回
 */
public class CityList extends BaseActivity {

	private ArrayList<String> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);

		// Read once in onCreate; the same list backs the adapter and the click handler.
		data = getCityList();
		ListView listView = (ListView) findViewById(R.id.city_list);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.carlist_item, data));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences mPre = getSharedPreferences("user_info", MODE_PRIVATE);
				// The list has no header rows, so position indexes data directly.
				mPre.edit().putString("myCity", data.get(position)).commit();
				Global.CITY = data.get(position);
				finish();
			}
		});
	}

	/**
	 * 读取城市列表，跳过空行
	 */
	private ArrayList<String> getCityList() {
		ArrayList<String> cityList = new ArrayList<String>();
		try {
			// The file is decoded as UTF-8 regardless of the device's default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(R.raw.china_city), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line is trimmed and blank lines are skipped, so a line "  X  " is stored as
				// "X".
				if (!line.trim().equals("")) {
					cityList.add(line.trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			// On a read error, the lines read so far are returned, which can be an empty list that
			// shows no rows.
			e.printStackTrace();
		}
		return cityList;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}
}
