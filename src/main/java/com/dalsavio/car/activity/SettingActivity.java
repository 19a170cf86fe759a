/*
 * Backs the personal-centre tab. onCreate binds the header views and initialises the shared
 * ImageLoader. onResume reads the user_info preferences each time the screen comes to the front,
 * so a login or registration completed on another screen appears when the user returns. onClick
 * routes each row to its screen by view id.
 */
package com.dalsavio.car.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.calendar.CalendarActivity;
import com.dalsavio.car.setting.MyBuyListActivity;
import com.dalsavio.car.setting.SettingJiFen;
import com.dalsavio.car.setting.SettingOther;
import com.dalsavio.car.setting.UserSetting;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.ShareUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 个人中心（主界面第四个标签）：显示登录的用户或登录/注册入口，以及各设置项
 */
public class SettingActivity extends BaseActivity {

	private ImageView userhead;
	private TextView nickname;
	private View goLogin;
	private View goRegister;

	/**
	 * The singleton is taken when the object is built, before onCreate configures it; it is only
	 * used for display in onResume, which runs after that configuration.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_settings);
		userhead = (ImageView) findViewById(R.id.img_user_head);
		nickname = (TextView) findViewById(R.id.text_nickname);
		goLogin = findViewById(R.id.go_login);
		goRegister = findViewById(R.id.btn_go_register);

		// Same loader settings as the other screens, but writeDebugLogs also turns on the loader's
		// debug logging.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到本页按保存的登录信息刷新
		SharedPreferences info = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// The default of 0 makes a device with no saved login show the logged-out state.
		if (info.getInt("is_login", 0) == 1) {
			nickname.setText(info.getString("nickname", ""));
			imageLoader.displayImage(info.getString("userhead", ""), userhead, Global.option_head);
			goLogin.setVisibility(View.GONE);
			goRegister.setVisibility(View.GONE);
		} else {
			nickname.setText("您还未登录");
			// Every view is set in both branches because they keep earlier content. Without this,
			// the old avatar and hidden buttons would remain after the user logs out.
			userhead.setImageResource(R.drawable.ic_null_header);
			goLogin.setVisibility(View.VISIBLE);
			goRegister.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_login:
			startActivity(new Intent(this, Login.class));
			break;
		case R.id.btn_go_register:
			startActivity(new Intent(this, Register.class));
			break;
		case R.id.btn_userinfo:
			startActivity(new Intent(this, UserSetting.class));
			break;
		case R.id.btn_jifen:
			startActivity(new Intent(this, SettingJiFen.class));
			break;
		case R.id.btn_buy:
			startActivity(new Intent(this, SettingOther.class));
			break;
		case R.id.temp_buy:
			// The clicked row's own text becomes Global.SETTING_TITLE, so the view with id
			// temp_buy must be a TextView or this cast throws.
			Global.SETTING_TITLE = ((TextView) v).getText().toString();
			startActivity(new Intent(this, MyBuyListActivity.class));
			break;
		case R.id.btn_qiandao:
			startActivity(new Intent(this, CalendarActivity.class));
			break;
		case R.id.btn_liuyan:
			startActivity(new Intent(this, MsgActivity.class));
			break;
		case R.id.btn_invite:
			ShareUtil.share(this, "", "");
			break;
		default:
			break;
		}
	}
}
