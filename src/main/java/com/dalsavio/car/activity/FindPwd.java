/*
 * Resets a password on the server. onClick dispatches by view id: back finishes the screen, and
 * submit reads both fields, hashes the new password with Global.md5 and posts it to findpwd.php.
 * The JSON reply decides the outcome: result 1 opens Login and closes this screen, and any other
 * result is reported as an unknown user.
 */
package com.dalsavio.car.activity;

import android.content.Intent;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码：用户名和新密码提交 findpwd.php，成功后去登录
 */
public class FindPwd extends BaseActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.findpwd);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_submit:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		EditText username = (EditText) findViewById(R.id.edit_username);
		EditText userpwd = (EditText) findViewById(R.id.edit_password);
		String _username = username.getText().toString().trim();
		String _password = userpwd.getText().toString().trim();
		// Both fields must be non-empty after trimming, and this is checked before the dialog is
		// shown so the early return leaves nothing on screen.
		if (_username.equals("") || _password.equals("")) {
			ToastUtil.show(FindPwd.this, "用户名和新密码不能为空");
			return;
		}
		pdialog.show();
		String url = Global.Host + "/carserver/findpwd.php";
		RequestParams params = new RequestParams();
		params.put("username", _username);
		// The value from Global.md5 is sent, not the typed text.
		params.put("password", Global.md5(_password));
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtil.show(FindPwd.this, "网络异常");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int arg0, Header[] header, byte[] byteb) {
				try {
					JSONObject jsObj = new JSONObject(new String(byteb));
					// getInt throws JSONException when "result" is missing or not numeric; the
					// catch below then only hides the dialog and shows no toast.
					if (jsObj.getInt("result") == 1) {
						ToastUtil.show(FindPwd.this, "密码已重置，请登录");
						Intent i = new Intent(FindPwd.this, Login.class);
						startActivity(i);
						// Finishing after starting Login means back from Login does not return to
						// this form.
						finish();
					} else {
						ToastUtil.show(FindPwd.this, "用户不存在");
					}
					pdialog.hide();
				} catch (JSONException e) {
					e.printStackTrace();
					pdialog.hide();
				}
			}
		});
	}
}
