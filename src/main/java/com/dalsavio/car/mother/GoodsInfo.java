/*
 * Shows the details of the book last chosen in a list screen and lets the user save it to a local
 * shelf or open the download screen. The book's title, author, read count, description and URL
 * arrive through static fields of Global, which the calling screen must set before starting this
 * activity. init copies them into the text views once, at creation. Adding to the shelf first
 * checks a login flag kept in shared preferences, then writes one row to the SQLite "book" table
 * unless a row with the same URL already exists.
 */
package com.dalsavio.car.mother;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.activity.Login;
import com.dalsavio.car.utils.DBHelper;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.ToastUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class GoodsInfo extends BaseActivity {
	
	private TextView ttitle, tauther, tinfo, tread;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_info_list);
		// Configures the shared image loader singleton: worker threads run at priority 3
		// (NORM_PRIORITY 5 minus 2), disk cache entries are named by MD5 hash and capped at 60
		// files, and the most recently queued request is loaded first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheFileCount(60)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs() // Remove for release app
		.build();
		//开始自动配置
		ImageLoader.getInstance().init(config);
		init();
	}
	
	private void init()
	{
		ttitle = (TextView)findViewById(R.id.goods_name);
		tauther = (TextView)findViewById(R.id.goods_auther);
		tread = (TextView)findViewById(R.id.goods_open_count);
		tinfo = (TextView)findViewById(R.id.goods_info);
		ttitle.setText(Global.title);
		tauther.setText("作者:" + Global.auther);
		tread.setText("阅读:" + Global.read);
		tinfo.setText(Global.info);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onClick(View v) {
		// Views are told apart by id. The back row closes the screen. Adding to the shelf without
		// a login opens the Login screen, after isLogin has already shown its prompt toast.
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_add_shoppingcar:
			if(isLogin()){
				onAddCar();
			}else{
				Intent i = new Intent(this, Login.class);
				startActivity(i);
			}
	     break;
		case R.id.btn_buy:
			onBuy();
			 break;
		}
	}
	
	private void onAddCar(){
		DBHelper database_helper = new DBHelper(this, Global.DataBase);
		SQLiteDatabase db = database_helper.getWritableDatabase();
		
		// Reads every stored URL and compares in Java, so a duplicate is found by URL alone. On a
		// match both the cursor and the database are closed before returning, because the insert
		// below is skipped.
		Cursor cursor = db.query("book", new String[] { "book_urls" } , null, null, null, null,
				null);
		while (cursor.moveToNext()) {
			String osurl = cursor.getString(cursor.getColumnIndex("book_urls"));
			if (Global.urls.equals(osurl)) {
				ToastUtil.show(this, "已经添加到书架");
				cursor.close();
				db.close();
				return;
			}
		}
		cursor.close();
		
		ContentValues values = new ContentValues();
		values.put("book_title", Global.title);
		values.put("book_info", Global.info);
		values.put("book_read", Global.read);
		values.put("book_urls", Global.urls);
		values.put("book_auther", Global.auther);
		db.insert("book", null, values);
		db.close();
		
		// The dialog's only button has an empty handler, so pressing it just dismisses the dialog.
		AlertDialog dialog = new AlertDialog.Builder(GoodsInfo.this)
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
				.setTitle("提示")
				.setMessage("已经添加到我的书架")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
	 
					}
				}).create();
 
		dialog.show();
	}
	
	private void onBuy(){
		Intent i = new Intent(this, DownloadActivity.class);
		startActivity(i);
	}
	
	private boolean isLogin(){
		boolean loggedIn = false;
		SharedPreferences settings = getSharedPreferences("user_info", MODE_PRIVATE);
		// A missing username falls back to "0", which counts as logged out; a stored name of
		// exactly "0" would also read as logged out.
		String name = settings.getString("username", "0");
		if (name.equals("0")) {
			ToastUtil.show(this, "请登录");
		}else{
			loggedIn = true;
		}
		return loggedIn;
	}

}
