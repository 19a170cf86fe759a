/*
 * Shows and edits the signed-in user's profile. onCreate sets up the shared ImageLoader and then
 * calls init, which re-posts the stored credentials to the login endpoint. On success it copies
 * the returned user id, head image and nickname into Global and the "user_info" preferences, then
 * fills the nickname and jifen views. onResume draws Global.HEADIMG, onClick routes taps by view
 * id, userupdate sends an edited nickname, and exit clears the stored login after the user
 * confirms. Global fields and "user_info" are the state this screen shares with other screens.
 */
package com.dalsavio.car.setting;

import android.app.Activity;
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
import com.dalsavio.car.cartypelist.SearchCarActivity;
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

public class UserSetting extends BaseActivity {

	private ImageView userhead;
	private EditText nickname;
	private TextView jifen;

	/**
	 * Holds the process-wide singleton; it can only display images after init(config) in onCreate
	 * has run.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_setting_activity);
		userhead = (ImageView) findViewById(R.id.btn_userhead);
		nickname = (EditText) findViewById(R.id.edit_nickname);
		jifen = (TextView) findViewById(R.id.my_jifen);

		// Disk cache file names are MD5 hashes of the image URI, capped at 60 files; LIFO order
		// loads the most recently requested image first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Must run before onResume calls displayImage; onCreate always precedes onResume, so that
		// order holds.
		ImageLoader.getInstance().init(config);

		init();
	}

	/**
	 * Draws whatever Global.HEADIMG holds at resume time. A value written later by init's response
	 * is only drawn on a later resume, for example after returning from SelectImgActivity.
	 */
	protected void onResume() {
		imageLoader.displayImage(Global.HEADIMG, userhead,
				Global.option_head_big);
		super.onResume();
	};

	private void init() {
		// The progress dialog is closed in every branch of the callbacks below, including the JSON
		// error path.
		pdialog.show();
		String url = Global.Host + "/carserver/login.php";
		RequestParams params = new RequestParams();
		SharedPreferences userInfo = getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);
		// Missing credentials default to "0", so a request is still sent and the server decides
		// the result.
		String username = userInfo.getString("username", "0");
		String password = userInfo.getString("password", "0");
		params.put("username", username);
		params.put("password", password);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject jsObj = new JSONObject(new String(arg2));
					int result = jsObj.getInt("result");
					// Any result other than 1 shows an error toast and leaves Global and the
					// preferences untouched.
					if (result == 1) {
						JSONArray jsArr = jsObj.getJSONArray("list");
						// Only the first element of "list" is read; an empty array throws
						// JSONException, which lands in the catch.
						Global.USERID = jsArr.getJSONObject(0).getString("u_id");
						Global.HEADIMG = jsArr.getJSONObject(0).getString("userhead");
						Global.NICKNAME = jsArr.getJSONObject(0).getString("nickname");
						SharedPreferences userInfo = getSharedPreferences("user_info",
								Activity.MODE_PRIVATE);
						// Each edit().commit() is a separate synchronous write made on the
						// callback thread.
						userInfo.edit().putInt("is_login", 1).commit();
						userInfo.edit().putString("userid", Global.USERID).commit();
						userInfo.edit().putString("userhead", Global.HEADIMG).commit();
						userInfo.edit().putString("nickname", Global.NICKNAME).commit();

						nickname.setText(jsArr.getJSONObject(0).getString(
								"nickname"));
						// Appending an empty string turns the int into text for setText; for
						// example, 120 becomes "120".
						jifen.setText(jsArr.getJSONObject(0).getInt("jifen")
								+ "");
						pdialog.cancel();
					} else {
						ToastUtil.show(UserSetting.this, "error！");
						pdialog.cancel();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					pdialog.cancel();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtil.show(UserSetting.this, "网络异常");
				pdialog.cancel();
			}
		});
	}

	/**
	 * Dispatches taps by view id; any id not listed falls through to default and does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.edit_cartype:
			Intent i = new Intent(this, SearchCarActivity.class);
			startActivity(i);
			break;
		case R.id.logout:
			exit();
			break;
		case R.id.submit:
			// The nickname is saved locally before the request is sent, so it stays changed even
			// if userupdate fails.
			SharedPreferences userInfo = getSharedPreferences("user_info",
					Activity.MODE_PRIVATE);
			userInfo.edit().putString("nickname", nickname.getText().toString()).commit();
			userupdate();
			break;
		case R.id.btn_userhead:
			Intent intent = new Intent(this, SelectImgActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Posts the stored credentials plus the edited nickname. The response only produces a toast
	 * and changes neither Global nor the preferences.
	 */
	private void userupdate ()
	{
		pdialog.show();
		String url = Global.Host + "/carserver/userupdate.php";
		RequestParams params = new RequestParams();
		SharedPreferences userInfo = getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);
		String username = userInfo.getString("username", "0");
		String password = userInfo.getString("password", "0");
		params.put("username", username);
		params.put("password", password);
		params.put("nickname",nickname.getText());
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				pdialog.hide();
				JSONObject jsObj;
				try {
					jsObj = new JSONObject(new String(arg2));
					int result = jsObj.getInt("result");
					if (result == 1) {
						ToastUtil.show(UserSetting.this, "更新成功");
					}else {
						ToastUtil.show(UserSetting.this, "error！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.show(UserSetting.this, "error！");
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				ToastUtil.show(UserSetting.this, "网络异常");
				pdialog.hide();
			}
		});
	}

	/**
	 * Asks for confirmation first; only the positive button logs out, while the negative one just
	 * lets the dialog close.
	 */
	private void exit() {
		Dialog alertDialog = new AlertDialog.Builder(this).setTitle("确定退出？")
				.setMessage("您确定退出当前账号吗？")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resets the shared login globals to "0", which matches the "0" defaults
						// that init and userupdate read from preferences.
						Global.ISLOGIN = 0;
						Global.USERNAME = "0";
						Global.PASSWORD = "0";
						Global.USERID = "0";
						Global.HEADIMG = "0";
						SharedPreferences userInfo = getSharedPreferences(
								"user_info", Activity.MODE_PRIVATE);
						userInfo.edit().putInt("is_login", 0).commit();
						userInfo.edit().putString("nickname", "0").commit();
						userInfo.edit().putString("userid", "0").commit();
						userInfo.edit().putString("username", "0").commit();
						userInfo.edit().putString("password", "0").commit();
						userInfo.edit().putString("userhead", "0").commit();
						// Car data in "cartypeinfo" is reset as well, so the next account starts
						// without the previous car.
						SharedPreferences carTypeInfo = getSharedPreferences(
								"cartypeinfo", Activity.MODE_PRIVATE);
						carTypeInfo.edit().putString("cartype1", "0").commit();
						carTypeInfo.edit().putString("cartype2", "0").commit();
						carTypeInfo.edit().putString("km", "0").commit();
						carTypeInfo.edit().putString("carlogo", "0").commit();
						Intent i = new Intent(UserSetting.this, Login.class);
						startActivity(i);
						// Finishing removes this screen, so Back from Login does not return to the
						// logged-out profile.
						finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.show();
	}

}
