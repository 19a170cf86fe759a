/*
 * Changes the user's avatar. A tap on photoimg opens a system picker for any image, the chosen Uri
 * comes back in onActivityResult, and upload posts it with the stored username. On result 1 the
 * returned address becomes Global.HEADIMG, is saved under userhead in user_info and is shown again
 * in headImg.
 */
package com.dalsavio.car.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更换头像：从系统相册选一张图片，上传到 uploadhead.php，成功后保存新头像地址
 */
public class SelectImgActivity extends BaseActivity {
	/**
	 * Request code that ties the picker's result to this screen's onActivityResult.
	 */
	private static final int PICK_IMAGE = 1;

	private ImageView headImg;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectimg_activity);
		headImg = (ImageView) findViewById(R.id.imageView);

		// The shared ImageLoader is configured here on every onCreate, before its first display
		// call; the disk cache names files by MD5, keeps up to 60 and runs the newest tasks first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
		imageLoader.displayImage(Global.HEADIMG, headImg, Global.option_head_big);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.photoimg:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a Uri, does nothing.
		if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			upload(data.getData());
		}
	}

	private void upload(Uri uri) {
		InputStream in;
		try {
			in = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			ToastUtil.show(this, "无法读取该图片");
			return;
		}
		// The stream is opened before the dialog shows, so an unreadable Uri toasts and returns
		// without leaving a dialog up.
		pdialog.show();
		String url = Global.Host + "/carserver/uploadhead.php";
		SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
		RequestParams params = new RequestParams();
		// A missing username is sent as an empty string.
		params.put("username", userInfo.getString("username", ""));
		// The part is always named head.png, whatever format the picked image has.
		params.put("file", in, "head.png");
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show(SelectImgActivity.this, "网络异常");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					if (jsObj.getInt("result") == 1) {
						Global.HEADIMG = jsObj.getString("userhead");
						SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
						userInfo.edit().putString("userhead", Global.HEADIMG).commit();
						imageLoader.displayImage(Global.HEADIMG, headImg, Global.option_head_big);
						ToastUtil.show(SelectImgActivity.this, "头像已更新");
					} else {
						ToastUtil.show(SelectImgActivity.this, "上传失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.show(SelectImgActivity.this, "上传失败");
				}
				// Hidden after every outcome of the reply, a parse error included, which shows the
				// same failure toast as a result other than 1.
				pdialog.hide();
			}
		});
	}
}
