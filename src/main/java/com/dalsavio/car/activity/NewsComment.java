/*
 * Lets the user post a comment on the news item in Global.NEWSID. The soft keyboard opens shortly
 * after the screen is created. A touch that no view consumes closes the screen without sending. A
 * send requires at least 4 characters after trimming, posts the stored user id, and counts as
 * successful only when the reply body is "1", compared without case, in which case the screen
 * closes.
 */
package com.dalsavio.car.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class NewsComment extends BaseActivity{
	private EditText info;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		info = (EditText) findViewById(R.id.text_commment);
		// Runs once after 200 ms on the timer's own thread, then cancels the timer so its thread
		// ends.
		Timer timer = new Timer();
		// show the soft keyboard once the layout is up
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) info
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(info, 0);
				timer.cancel();
			}
		}, 200);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	/**
	 * Every view that routes its click here sends the comment, whatever its id.
	 */
	public void onClick(View v) {
		sendComment();
	}
	private void sendComment() {
		pdialog.show();
		String url = Global.Host + "/carserver/addcomment.php";
		String strinfo = info.getText().toString().trim();
		// Length is counted after trimming; "abc " becomes 3 characters and is rejected, while
		// "good" is sent.
		if (strinfo.length() < 4) {
			ToastUtil.show(this, "回复字数不能小于4个字");
			pdialog.hide();
		} else {
			RequestParams params = new RequestParams();
			String uid = getSharedPreferences(Global.XMLDATA_USER,
					Context.MODE_PRIVATE).getString("userid", "0");
			params.put("user_id", uid);
			params.put("comment_info", strinfo);
			params.put("comment_target", "");
			params.put("comment_news_id", Global.NEWSID);
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					ToastUtil.show(NewsComment.this, "失败！");
					pdialog.hide();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					pdialog.hide();
					// Any reply other than "1" (case ignored) keeps the screen open with a failure
					// toast.
					if (new String(responseBody).equalsIgnoreCase("1")) {
						ToastUtil.show(NewsComment.this, "评论成功！");
						finish();
					} else {
						ToastUtil.show(NewsComment.this, "失败");
					}
				}

			});
		}
	}

	@SuppressWarnings("unused")
	private void _sendComment() {
		String url = Global.Host + "/carserver/addforumcomment.php";
		String strinfo = info.getText().toString().trim();
		RequestParams params = new RequestParams();
		String uid = getSharedPreferences(Global.XMLDATA_USER,
				Context.MODE_PRIVATE).getString("userid", "0");
		params.put("user_id", uid);
		params.put("forum_info", strinfo);
		params.put("forum_id_target", Global.FID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(NewsComment.this, "失败！");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (new String(responseBody).equalsIgnoreCase("1")) {
					ToastUtil.show(NewsComment.this, "评论成功！");
				} else {
					ToastUtil.show(NewsComment.this, "失败0");
				}
			}

		});
	}
	}
