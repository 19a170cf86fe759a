/*
 * Creates a new forum post in the section identified by Global.FORUMTYPEID, which the caller must
 * set before this screen starts. send validates the title and body, posts them to addforum.php
 * with the stored user id, and treats a plain-text reply of "1" as success. On success it adds
 * points through Global.addJiFen and closes the screen.
 */
package com.dalsavio.car.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 发帖：标题和内容发到当前版块（Global.FORUMTYPEID）
 */
public class SendArticle extends BaseActivity {
	private EditText title;
	private EditText info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_article);
		title = (EditText) findViewById(R.id.edit_forum_title);
		info = (EditText) findViewById(R.id.edit_forum_info);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_send_article:
			send();
			break;
		}
	}

	private void send() {
		String strtitle = title.getText().toString().trim();
		String strinfo = info.getText().toString().trim();
		// The title is checked first, so when both fields are empty only the title message is
		// shown.
		if (strtitle.equals("")) {
			ToastUtil.show(this, "标题不能为空");
			return;
		}
		if (strinfo.equals("")) {
			ToastUtil.show(this, "内容不能为空");
			return;
		}
		// The dialog is shown only after both checks pass, so no return path leaves it open.
		pdialog.show();
		String url = Global.Host + "/carserver/addforum.php";
		RequestParams params = new RequestParams();
		String uid = getSharedPreferences(Global.XMLDATA_USER,
				Context.MODE_PRIVATE).getString("userid", "0");
		params.put("user_id", uid);
		params.put("forum_title", strtitle);
		params.put("forum_info", strinfo);
		params.put("type_id", Global.FORUMTYPEID);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(SendArticle.this, "网络异常");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The dialog is hidden before the reply is inspected, so it closes in both
				// branches.
				pdialog.hide();
				// Any reply other than "1" keeps the screen and its text so the user can try
				// again.
				if (new String(responseBody).equalsIgnoreCase("1")) {
					ToastUtil.show(SendArticle.this, "发帖成功！");
					Global.addJiFen(SendArticle.this);
					finish();
				} else {
					ToastUtil.show(SendArticle.this, "发帖失败");
				}
			}
		});
	}
}
