/*
 * Posts a reply to the forum post whose id is in Global.FID, sending the trimmed text from the
 * comment box together with the user id saved in shared preferences. onCreate builds the input
 * hint from Global.FromAutherName and Global.FromAutherTitle, so the caller must set both before
 * starting this screen. onClick sends the request, and the async handler hides the BaseActivity
 * progress dialog in both outcomes. The screen closes only when the server's plain-text reply is
 * "1".
 */
package com.dalsavio.car.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 回复帖子（Global.FID），提示中显示回复的对象（Global.FromAutherName）
 */
public class Activity_comment extends BaseActivity {
	private EditText info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		info = (EditText) findViewById(R.id.text_commment);
		// 回复评论时带上被回复的内容
		String hint = "回复 " + Global.FromAutherName;
		// The title part is added only when it is non-empty, so a reply to author A with no title
		// shows just "回复 A".
		if (!Global.FromAutherTitle.equals("")) {
			hint = hint + "：" + Global.FromAutherTitle;
		}
		info.setHint(hint);
	}

	public void onClick(View v) {
		sendComment();
	}

	private void sendComment() {
		String strinfo = info.getText().toString().trim();
		// The text is trimmed first, so input made only of spaces is rejected here and no request
		// is sent.
		if (strinfo.equals("")) {
			ToastUtil.show(this, "回复内容不能为空");
			return;
		}
		// The dialog is shown only after validation, so an early return never leaves it open.
		pdialog.show();
		String url = Global.Host + "/carserver/addforumcomment.php";
		RequestParams params = new RequestParams();
		// When no user id has been stored, "0" is sent as user_id.
		String uid = getSharedPreferences(Global.XMLDATA_USER,
				Context.MODE_PRIVATE).getString("userid", "0");
		params.put("user_id", uid);
		params.put("forum_info", strinfo);
		params.put("forum_id_target", Global.FID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(Activity_comment.this, "失败！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				pdialog.hide();
				// This endpoint answers with a bare body rather than JSON; anything other than
				// "1", for example "0", shows the failure toast and keeps the typed text so it can
				// be sent again.
				if (new String(responseBody).equalsIgnoreCase("1")) {
					ToastUtil.show(Activity_comment.this, "回复成功！");
					// Points are added only after a confirmed reply and before the screen closes.
					Global.addJiFenHuiTie(Activity_comment.this);
					finish();
				} else {
					ToastUtil.show(Activity_comment.this, "失败");
				}
			}
		});
	}
}
