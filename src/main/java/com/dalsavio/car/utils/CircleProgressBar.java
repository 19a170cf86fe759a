/*
 * A ring gauge sized to the smaller side: setProgressNotInUiThread clamps and stores a percentage,
 * and onDraw paints a grey full ring, an orange arc for that percentage and the number centred
 * inside.
 */
package com.dalsavio.car.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：灰色底环上画出 0..100 的进度弧，中间显示进度数字
 */
public class CircleProgressBar extends View {
	private int progress = 0;
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeCap(Paint.Cap.ROUND);
		text.setTextAlign(Paint.Align.CENTER);
		text.setColor(Color.parseColor("#222222"));
	}

	/**
	 * 可在非UI线程调用，设置进度（0..100）并重画
	 */
	public void setProgressNotInUiThread(int progress) {
		// Clamped so 150 draws as 100 and -5 as 0; postInvalidate lets a worker thread request the
		// redraw.
		this.progress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 12;
		// For a 240 x 120 view: size 120, stroke 10, left 70 and top 10, so the oval spans 70,10
		// to 170,110, centred and inset by one stroke.
		float left = (getWidth() - size) / 2 + stroke;
		float top = (getHeight() - size) / 2 + stroke;
		oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
		ring.setStrokeWidth(stroke);
		ring.setColor(Color.parseColor("#DDDDDD"));
		canvas.drawArc(oval, 0, 360, false, ring);
		ring.setColor(Color.parseColor("#FF8800"));
		// Starts at -90, the top, and sweeps clockwise: progress 25 gives 90 degrees.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, ring);
		text.setTextSize(size / 4);
		canvas.drawText(String.valueOf(progress), getWidth() / 2f,
				getHeight() / 2f - (text.ascent() + text.descent()) / 2, text);
	}
}
