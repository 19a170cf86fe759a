/*
 * Shows a month calendar opened on January 2015 in single-select mode and keeps a header label in
 * step with the month on screen. onCreate wires the two arrow buttons so each click moves the
 * calendar by a month and rebuilds the label from the year-month string the calendar returns.
 * submit posts the stored username and the calendar's current index to the server, showing the
 * shared progress dialog until a reply or failure arrives. onClick closes the activity when the
 * back view is tapped.
 */
package com.dalsavio.car.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends BaseActivity {

	private CalendarView calendar;
	private SimpleDateFormat format;
	private ImageButton calendarRight, calendarLeft;
	private TextView calendarCenter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_activity);

		// The pattern must match the literal parsed below, because a mismatch throws
		// ParseException and the start date is never passed to the calendar.
		format = new SimpleDateFormat("yyyy-MM-dd");

		calendar = (CalendarView) findViewById(R.id.calendar);
		calendar.setSelectMore(false); // 单选
		calendarLeft = (ImageButton) findViewById(R.id.calendarLeft);
		calendarCenter = (TextView) findViewById(R.id.calendarCenter);
		calendarRight = (ImageButton) findViewById(R.id.calendarRight);
		// If parsing fails the exception is only logged, and the code still goes on to read the
		// calendar's year and month for the label.
		try {
			Date date = format.parse("2015-01-01");
			calendar.setCalendarData(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The calendar reports year and month joined by '-', so "2015-01" splits into "2015" and
		// "01" and the label reads 2015年01月. A string without '-' would make ya[1] throw.
		String[] ya = calendar.getYearAndmonth().split("-");
		calendarCenter.setText(ya[0] + "年" + ya[1] + "月");

		calendarLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label is rebuilt only from the string this call returns, so it always shows
				// the month the calendar reports after the move.
				String[] ya = calendar.clickLeftMonth().split("-");
				calendarCenter.setText(ya[0] + "年" + ya[1] + "月");
			}
		});

		calendarRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] ya = calendar.clickRightMonth().split("-");
				calendarCenter.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
	}
	
	
	/**
	 * Sends the username saved in the user preferences, or "0" when none is stored, together with
	 * the calendar's current index. The progress dialog is hidden on every path: network failure,
	 * parsed reply or JSON error.
	 */
	private void submit() {
		pdialog.show();

		String Url = Global.Host + "/carserver/login.php";
	    int index = calendar.getCurrentIndex();
	    SharedPreferences userInfo = getSharedPreferences(Global.XMLDATA_USER, Context.MODE_PRIVATE);
        String username = userInfo.getString("username", "0");
		
		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("qiandao_index", index);

		HttpUtil.post(Url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(CalendarActivity.this, "登陆失败！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// A result of 1 reads the list array, and any other value shows an error
					// toast. A missing key throws JSONException, which the catch below handles.
					if(jsObj.getInt("result") == 1){
					  jsObj.getJSONArray("list");
					}else{
						ToastUtil.show(CalendarActivity.this, "密码错误！");
					}
					pdialog.hide();
				} catch (JSONException e) {
					e.printStackTrace();
					pdialog.hide();
				}
			}
		});

	}

	
	/**
	 * Only the back view is handled, and taps on any other view fall through the switch without
	 * effect.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ll_back:
			finish();
			break;
		}
	}
	
}
