/*
 * Draws a month as a Sunday-first grid of 42 cells under a weekday header row. month always holds
 * the 1st of the displayed month. dayOf turns a cell index into a date relative to firstCell, and
 * onDraw and onTouchEvent share the same geometry: seven equal columns, rows of cellHeight, and
 * row 0 for weekday names. Selection is a set of yyyy-MM-dd strings, so a tap toggles or replaces
 * one day depending on selectMore.
 */
package com.dalsavio.car.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 月历：画出一个月的日期（6 行 7 列，周日开头），可左右翻月，点一天选中它
 */
public class CalendarView extends View {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** 显示的月份（该月 1 日） */
	private final Calendar month = Calendar.getInstance();
	/** 选中的日期 yyyy-MM-dd */
	private final Set<String> selected = new HashSet<String>();
	private boolean selectMore = false;
	/** 当前日期（最后选中的一天） */
	private Date current = new Date();

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCalendarData(new Date());
	}

	/** true 可选多天，false 只选一天 */
	public void setSelectMore(boolean selectMore) {
		this.selectMore = selectMore;
	}

	/** 显示该日期所在的月份，并选中这一天 */
	public void setCalendarData(Date date) {
		current = date;
		// Resetting the day to 1 keeps firstCell and dayOf correct after any date is given.
		month.setTime(date);
		month.set(Calendar.DAY_OF_MONTH, 1);
		// An earlier selection is dropped even in multi-select mode.
		selected.clear();
		selected.add(dayFormat.format(date));
		invalidate();
	}

	/** 显示的年月 yyyy-MM */
	public String getYearAndmonth() {
		return monthFormat.format(month.getTime());
	}

	/** 上一个月，返回 yyyy-MM */
	public String clickLeftMonth() {
		// Changing the month leaves the selection and current unchanged, so getCurrentIndex
		// returns -1 until the month containing current is shown again.
		month.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndmonth();
	}

	/** 下一个月，返回 yyyy-MM */
	public String clickRightMonth() {
		month.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndmonth();
	}

	/** 当前日期在本月表格中的格子序号（0..41），不在显示的月份时为 -1 */
	public int getCurrentIndex() {
		Calendar c = Calendar.getInstance();
		c.setTime(current);
		// The comparison uses yyyy-MM, so the same month in another year also gives -1.
		if (!monthFormat.format(current).equals(getYearAndmonth())) {
			return -1;
		}
		// If the 1st falls in cell 3 and current is the 10th, the index is 3 + 10 - 1 = 12, which
		// is row 1, column 5.
		return firstCell() + c.get(Calendar.DAY_OF_MONTH) - 1;
	}

	/** 本月 1 日所在的格子 */
	private int firstCell() {
		// Calendar.SUNDAY is 1, so a 1st falling on Wednesday (DAY_OF_WEEK 4) lands in cell 3, and
		// on Sunday it lands in cell 0.
		return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/** 格子 index 的日期 */
	private Calendar dayOf(int index) {
		// A clone keeps month untouched; add rolls into the neighbouring months, so index 0 with
		// firstCell 3 is three days before the 1st.
		Calendar c = (Calendar) month.clone();
		c.add(Calendar.DAY_OF_MONTH, index - firstCell());
		return c;
	}

	private float cellHeight() {
		return getWidth() / 7f * 0.8f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height fits seven rows, one header and six weeks, each 0.8 of a column width: a width of
		// 700 gives columns of 100, rows of 80 and a height of 560.
		setMeasuredDimension(width, (int) (width / 7f * 0.8f * 7));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() / 7f;
		float h = cellHeight();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.38f);
		String today = dayFormat.format(new Date());
		for (int i = 0; i < 7; i++) {
			paint.setColor(Color.GRAY);
			canvas.drawText(WEEK[i], w * i + w / 2, h * 0.62f, paint);
		}
		for (int i = 0; i < 42; i++) {
			Calendar day = dayOf(i);
			float cx = w * (i % 7) + w / 2;
			float cy = h * (i / 7 + 1) + h / 2;
			// Comparing only the month field is enough because the 42 cells span at most three
			// consecutive months.
			boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
			String key = dayFormat.format(day.getTime());
			int textColor = inMonth ? Color.rgb(34, 34, 34) : Color.rgb(200, 200, 200);
			// Selected days outside the shown month are not circled; today's orange text applies
			// only when the day is not circled.
			if (inMonth && selected.contains(key)) {
				paint.setColor(Color.rgb(30, 136, 229));
				canvas.drawCircle(cx, cy, h * 0.42f, paint);
				textColor = Color.WHITE;
			} else if (key.equals(today)) {
				textColor = Color.rgb(255, 136, 0);
			}
			paint.setColor(textColor);
			canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, cy + h * 0.14f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Subtracting 1 skips the header row, so a touch on the weekday names gives row -1 and
			// is ignored.
			int row = (int) (event.getY() / cellHeight()) - 1;
			int col = (int) (event.getX() / (getWidth() / 7f));
			if (row >= 0 && row < 6 && col >= 0 && col < 7) {
				Calendar day = dayOf(row * 7 + col);
				if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
					String key = dayFormat.format(day.getTime());
					if (!selectMore) {
						selected.clear();
						selected.add(key);
					} else if (!selected.remove(key)) {
						selected.add(key);
					}
					current = day.getTime();
					invalidate();
				}
			}
			// performClick runs on every ACTION_UP, including touches outside the grid.
			performClick();
		}
		// Returning true for all events is what lets the view receive the ACTION_UP that follows
		// ACTION_DOWN.
		return true;
	}
}
