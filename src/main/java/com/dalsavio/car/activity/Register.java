/*
 * Registers an account. submit validates the user name, password and nickname, replaces the
 * password with its Global.md5 value and posts all three to register.php. On result 1, the first
 * object of "list" fills Global.USERNAME, PASSWORD, USERID and HEADIMG, the user_info preferences
 * and the cartypeinfo preferences, which marks the user as logged in. When Global.SET_CAR_TYPE is
 * 1, the flow continues to SearchCarActivity.
 */
package com.dalsavio.car.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalsavio.book.R;
import com.dalsavio.car.cartypelist.SearchCarActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：用户名、密码、昵称提交 register.php，成功后与登录一样保存登录信息
 */
public class Register extends BaseActivity {
	/**
	 * These are fields rather than locals because the async handler reads them after submit
	 * returns; each submit overwrites them.
	 */
	private String _username = "";
	private String _password = "";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.register);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_submit:
			submit();
			break;
		// Finishing here means back from Login skips this form.
		case R.id.go_login: {
			Intent intent = new Intent(Register.this, Login.class);
			startActivity(intent);
			finish();
			break;
		}
		default:
			break;
		}
	}

	/*
	 * 注册请求
	 */
	private void submit() {
		EditText username = (EditText) findViewById(R.id.edit_username);
		EditText userpwd = (EditText) findViewById(R.id.edit_password);
		EditText nickname = (EditText) findViewById(R.id.edit_nickname);
		_username = username.getText().toString().trim();
		_password = userpwd.getText().toString().trim();
		String _nickname = nickname.getText().toString().trim();
		// All three fields are required after trimming; the check runs before the dialog is shown.
		if (_username.equals("") || _password.equals("") || _nickname.equals("")) {
			ToastUtil.show(Register.this, "用户名、密码和昵称都不能为空");
			return;
		}
		pdialog.show();
		// The field is reassigned to the hash only after validation. Because each submit first
		// reads the plain text from the field again, a retry never hashes an already hashed value.
		_password = Global.md5(_password);

		String url = Global.Host + "/carserver/register.php";
		RequestParams params = new RequestParams();
		params.put("username", _username);
		params.put("password", _password);
		params.put("nickname", _nickname);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
				ToastUtil.show(Register.this, "网络异常");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int arg0, Header[] header, byte[] byteb) {
				try {
					JSONObject jsObj = new JSONObject(new String(byteb));
					if (jsObj.getInt("result") == 1) {
						// 与 Login 保存相同的登录信息
						JSONArray jsArr = jsObj.getJSONArray("list");
						Global.USERNAME = _username;
						Global.PASSWORD = _password;
						Global.USERID = jsArr.getJSONObject(0).getString("u_id");
						Global.HEADIMG = jsArr.getJSONObject(0).getString("userhead");

						SharedPreferences info = getSharedPreferences("user_info", Context.MODE_PRIVATE);
						// Each value is committed with its own edit, so every key is written as
						// soon as its line runs.
						info.edit().putInt("is_login", 1).commit();
						info.edit().putString("userid", Global.USERID).commit();
						info.edit().putString("nickname", jsArr.getJSONObject(0).getString("nickname")).commit();
						info.edit().putString("username", Global.USERNAME).commit();
						info.edit().putString("password", Global.PASSWORD).commit();
						info.edit().putString("userhead", Global.HEADIMG).commit();

						SharedPreferences car_info = getSharedPreferences("cartypeinfo", Context.MODE_PRIVATE);
						car_info.edit().putString("cartype1", jsArr.getJSONObject(0).getString("cartype1")).commit();
						car_info.edit().putString("cartype2", jsArr.getJSONObject(0).getString("cartype2")).commit();
						car_info.edit().putString("carlogo", jsArr.getJSONObject(0).getString("carlogo")).commit();
						car_info.edit().putString("km", jsArr.getJSONObject(0).getString("km")).commit();

						ToastUtil.show(Register.this, "注册成功");
						// 从需要车型的入口进入注册时，接着设置车型
						if (Global.SET_CAR_TYPE == 1) {
							Global.SET_CAR_TYPE = 0;
							Intent i = new Intent(Register.this, SearchCarActivity.class);
							startActivity(i);
						}
						finish();
					} else {
						// Every non-1 result is reported as an already taken user name.
						ToastUtil.show(Register.this, "该用户名已被注册");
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
