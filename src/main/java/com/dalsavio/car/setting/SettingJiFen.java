/*
 * Shows the logged-in user's points score. onCreate sets up the shared image loader and then posts
 * the saved username and password from the "user_info" preferences to the login endpoint. A result
 * of 1 puts the first list entry's "jifen" into the text view. The class also builds a nickname
 * update request and a logout confirmation. Logout resets the Global login fields and the stored
 * preferences to "0", then opens Login.
 */
package com.dalsavio.car.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.activity.Login;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingJiFen extends BaseActivity {

	private ImageView userhead; // 用户头像

	private EditText nickname; // 用户昵称

	private TextView jifen; // 积分
	
	private TextView touxian; // 头衔

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_setting);

		jifen = (TextView) findViewById(R.id.my_jifen);

		// The same loader configuration is applied to the singleton before the screen's data is
		// requested.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
		
		init();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	
	private void init(){
		// The dialog is cancelled on every path: failure, a result other than 1, and a parse
		// error.
		pdialog.show();
		String url = Global.Host + "/carserver/login.php";

		RequestParams params = new RequestParams();

		SharedPreferences s = getSharedPreferences("user_info", MODE_PRIVATE);
		// Missing credentials default to "0", the same value that logout writes back.
		String username = s.getString("username", "0");
		String password = s.getString("password", "0");
		
		params.put("username", username);
		params.put("password", password);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(SettingJiFen.this, "网络异常");
				pdialog.cancel();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					int res = obj.getInt("result");
					if (res == 1) {

						JSONArray ls = obj.getJSONArray("list");
						// Only the first list element is read; a missing or non-numeric "jifen"
						// throws and lands in the catch below.
						jifen.setText(ls.getJSONObject(0).getInt("jifen")+"");
						pdialog.cancel();
					} else {
						ToastUtil.show(SettingJiFen.this, "error！");
						pdialog.cancel();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pdialog.cancel();
				}
			}

		});

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the stored credentials together with the nickname field's text and reports the outcome
	 * with a toast.
	 */
	private void userupdate() {
		pdialog.show();
		String url = Global.Host + "/carserver/userupdate.php";

		RequestParams params = new RequestParams();

		SharedPreferences s = getSharedPreferences("user_info", MODE_PRIVATE);
		String username = s.getString("username", "0");
		String password = s.getString("password", "0");
		
		params.put("username", username);
		params.put("password", password);

		params.put("nickname", nickname.getText());

		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				ToastUtil.show(SettingJiFen.this, "网络异常");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					int res = obj.getInt("result");
					if (res == 1) {
						ToastUtil.show(SettingJiFen.this, "更新成功");
					} else {
						ToastUtil.show(SettingJiFen.this, "error！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.show(SettingJiFen.this, "error！");
				}
			}

		});
		// This runs as soon as the request is queued, so the dialog closes before any response
		// arrives.
		pdialog.hide();
	}

	/**
	 * Asks for confirmation before logging out; only the positive button changes any state.
	 */
	private void exit() {
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("确定退出？")
				.setMessage("您确定退出吗？")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						Global.ISLOGIN = 0;
						Global.USERNAME = "0";
						Global.PASSWORD = "0";
						Global.USERID = "0";
						Global.HEADIMG = "0";

						SharedPreferences userInfo = getSharedPreferences(
								"user_info", MODE_PRIVATE);

						// Each key is written and committed on its own, so the five preference
						// writes are applied one after another.
						userInfo.edit().putInt("is_login", 0)
								.commit();

						userInfo.edit().putString("userid", "0")
								.commit();

						userInfo.edit()
								.putString("username", "0").commit();

						userInfo.edit()
								.putString("password", "0").commit();

						userInfo.edit()
								.putString("userhead", "0").commit();

						// Opens the login screen and finishes this one, so back does not return
						// here.
						Intent i = new Intent(SettingJiFen.this, Login.class);
						startActivity(i);

						SettingJiFen.this.finish();

					}
				})
				// 设置一个NegativeButton
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// Does nothing itself; the dialog closes after the button is pressed.
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();

		alertDialog.show();
	}

}
