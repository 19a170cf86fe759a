/*
 * Shows the sign-in screen, checks that a password was typed, posts the username and the
 * Global.md5 form of the password to the server's login endpoint, and on a result of 1 copies the
 * returned user and car fields into Global and two SharedPreferences files before closing. The
 * progress dialog pdialog from BaseActivity is shown at the start of submit and is hidden on every
 * path: empty password, network failure, wrong password, success and JSON errors. Failures shake
 * the username area with the animation that onCreate loads, so onCreate must run before any
 * response arrives.
 */
package com.dalsavio.car.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class Login extends BaseActivity {
	/**
	 * Request code checked in onActivityResult; this screen closes only when a result for this
	 * code arrives with non-null data.
	 */
	private final int RETURN_CODE = 1001;
	/**
	 * Hold the trimmed inputs; _password is overwritten with its Global.md5 form before the
	 * request, so the success handler stores that value, not the typed text.
	 */
	private String _username = "";
	private String _password = "";

	/**
	 * Shared by the failure branch and the wrong-password branch of the response handler.
	 */
	Animation shake;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.login);
		shake = AnimationUtils.loadAnimation(this, R.anim.shake); // 加载动画资源文件
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Buttons in the layout are handled by id. The register and find-password buttons finish this
	 * screen after starting the next one, so Back does not return here; the short-message button
	 * only shows a toast.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit: {
			submit();
			break;
		}
		case R.id.get_shotmessage: {
			Toast.makeText(this, "正在获取短信验证", Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.btn_go_register: {
			Intent intent = new Intent(Login.this, Register.class);
			startActivity(intent);
			finish();
			break;
		}
		case R.id.btn_go_findpwd: {
			Intent intent = new Intent(Login.this, FindPwd.class);
			startActivity(intent);
			finish();
			break;
		}
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RETURN_CODE && data != null) {
			finish();
		}
	}
	/*
	 * 登陆请求
	 */
	private void submit() {
		pdialog.show();
		EditText username = (EditText) findViewById(R.id.userName);
		EditText userpwd = (EditText) findViewById(R.id.userPwd);

		String url = Global.Host + "/carserver/login.php";
		_username = username.getText().toString().trim();
		_password = userpwd.getText().toString().trim();
		// Only an empty password stops the request, and the dialog is hidden here because no
		// response callback will follow.
		if (_password.equals("")) {
			Toast.makeText(Login.this, "密码不能为空", Toast.LENGTH_SHORT).show();
			pdialog.hide();
		} else {
			_password = Global.md5(_password);

			RequestParams params = new RequestParams();
			params.put("username", _username);
			params.put("password", _password);
			HttpUtil.post(url, params,
					new AsyncHttpResponseHandler() {
						// Looked up once when the handler is built, so onFailure can shake it
						// directly.
						RelativeLayout btn = (RelativeLayout) findViewById(R.id.usernamespace);

						@Override
						public void onFailure(int statusCode, Header[] arg1,
								byte[] arg2, Throwable arg3) {
							ToastUtil.show(Login.this, "登陆失败！");
							btn.startAnimation(shake);
							Log.v("test", "fail" + statusCode + arg1 + arg2);
							pdialog.hide();
						}

						@Override
						public void onSuccess(int arg0, Header[] header,
								byte[] byteb) {
							JSONObject jsObj = null;
							try {
								jsObj = new JSONObject(new String(byteb));
								// A result of 1 means the login was accepted; any other value,
								// such as 0, takes the wrong-password branch.
								int result = jsObj.getInt("result");
								if (result == 1) {
									JSONArray jsArr = jsObj.getJSONArray("list");
									Global.USERNAME = _username;
									Global.PASSWORD = _password;
									// Only the first element of list is read; an empty list throws
									// JSONException and ends in the generic failure toast.
									Global.USERID = jsArr.getJSONObject(0).getString("u_id");

									Global.HEADIMG = jsArr.getJSONObject(0).getString("userhead");

									// Every field gets its own edit and commit, so each value is
									// written synchronously on the UI thread; is_login set to 1
									// marks the user as signed in.
									SharedPreferences info = getSharedPreferences("user_info", MODE_PRIVATE);
									info.edit().putInt("is_login", 1).commit();
									info.edit().putString("userid", Global.USERID).commit();
									info.edit().putString("nickname", jsArr.getJSONObject(0).getString("nickname")).commit();
									info.edit().putString("username", Global.USERNAME).commit();
									info.edit().putString("password", Global.PASSWORD).commit();
									info.edit().putString("userhead", Global.HEADIMG).commit();

									// Car fields go to a separate file; an empty cartype1 means no
									// car is chosen yet, so SearchCarActivity is opened before
									// this screen finishes.
									SharedPreferences car_info = getSharedPreferences("cartypeinfo", MODE_PRIVATE);
									car_info.edit().putString("cartype1", jsArr.getJSONObject(0).getString("cartype1")).commit();
									car_info.edit().putString("cartype2", jsArr.getJSONObject(0).getString("cartype2")).commit();
									car_info.edit().putString("carlogo", jsArr.getJSONObject(0).getString("carlogo")).commit();
									car_info.edit().putString("km", jsArr.getJSONObject(0).getString("km")).commit();
									if(jsArr.getJSONObject(0).getString("cartype1").equals("")){
										Intent i = new Intent(Login.this, SearchCarActivity.class);
										startActivity(i);
									}
									finish();
								} else {
									ToastUtil.show(Login.this, "密码错误！");
									RelativeLayout btn = (RelativeLayout) findViewById(R.id.usernamespace);
									btn.startAnimation(shake);
								}
								// Reached by both the accepted and the wrong-password branches, so
								// the dialog closes either way.
								pdialog.hide();
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtil.show(Login.this, "登陆失败！");
								pdialog.hide();
							}
						}

					});

		}
	}


}
