package com.dalsavio.car.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

public class CalendarView extends View {
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSelectMore(boolean selectMore) {
	}

	public void setCalendarData(Date date) {
	}

	public String getYearAndmonth() {
		return "";
	}

	public String clickLeftMonth() {
		return "";
	}

	public String clickRightMonth() {
		return "";
	}

	public int getCurrentIndex() {
		return 0;
	}
}
