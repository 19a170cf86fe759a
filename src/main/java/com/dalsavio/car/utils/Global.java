/*
 * Holds process-wide static state and helpers shared by the app's screens: the server host, login
 * fields, values passed between screens, and image display options. autoLogin posts credentials
 * and, on success, mirrors the returned user id and head image into both these fields and the
 * "user_info" preferences. md5 hashes strings. addJiFen and addJiFenHuiTie post to scoring
 * endpoints, and addJiFen is capped per day through preference keys. All fields are plain mutable
 * statics, so any screen can read or overwrite them, and they fall back to these initial values
 * when the process restarts.
 */
package com.dalsavio.car.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Global {
	/**
	 * Base URL that every endpoint path is appended to, for example Host + "/carserver/login.php".
	 */
	public static String Host = "http://www.bookserver.example/book";
	public static String WebViewUrl = "";

	public static int APPRUN = 0;

	public static TextView RedPoint1 = null; // 底部标签栏红点1
	public static TextView RedPoint2 = null; // 底部标签栏红点2

	public static int RedPointTag1 = 0;
	public static int RedPointTag2 = 0;

	public static String title = "";
	public static String auther = "";
	public static String read = "";
	public static String info = "";
	public static String urls = "";
	public static String types = "";
	public static String DataBase = "db_book";

	/**
	 * 0 means logged out; UserSetting.exit sets it back to 0.
	 */
	public static int ISLOGIN = 0;
	public static String USERID = "";
	public static String USERNAME = "";
	public static String PASSWORD = "";
	public static String CITY = "";
	public static String HEADIMG = "";
	public static Bitmap image = null;
	public static String NICKNAME = "";
	public static double lon = 114.507923;
    public static double lat = 37.086679;
	public static String cartype1 = "";
	public static String cartype2 = "";
	public static String carlogo = "";

	/**
	 * Preference file names. UserSetting and ShareUtil use the same strings as literals, so
	 * renaming only these would split the stored data.
	 */
	public static String XMLDATA_CAR = "cartypeinfo"; // 汽车信息
	public static String XMLDATA_USER = "user_info"; // 用户信息

	public static String NEWSID = ""; // 新闻编号
	public static String XICHEID = ""; // 洗车商家编号
	public static String FID = ""; // 论坛帖子编号
	public static String FromAutherName = ""; // 回帖用户名称
	public static String FromMsgUsername = "";// 消息用户名称
	public static String FromAutherId = ""; // 回帖用户ID
	public static String FromAutherTitle = "";
	public static String drawableImgsrc = ""; // 论坛图片地址
	public static String UID = ""; // 查看资料的用户ID
	public static String MerchantName = ""; // 商家名称
	public static String FORUMTYPEID = ""; // 论坛版块ID
	public static String FORUMTYPENAME = ""; // 论坛版块

	public static int SET_CAR_TYPE = 0; // 车型设置
	
	public static String BAOYANG_TYPE = ""; // 保养类型
	public static String BAOYANG_ID = ""; // 保养编号
	
	public static String YOUHUI_ID = ""; // 优惠卷编号
	
	public static String SETTING_TITLE = ""; // 设置名称
	
	public static int PICINDEX = 0;
	
	public static String BuyType = ""; // 购买类型
	public static String BuyTitle = "";
	public static int BuyJifen = 0;
	public static String BuyPrice = "";
	public static String BuyPhone = "";
	public static String BuyMerchant = "";
	public static String BuyId = "";
	public static String BuyCount = "";
	
	public static String TradeNum = "";
	
	public static String PingLunGoodsId = "";
	public static String PingLunGoodsType = "";
	

	public static String img1;
	public static String img2;
	public static String img3;

	public static String img1SD;
	public static String img2SD;
	public static String img3SD;

	/**
	 * Set by autoLogin and read inside its response handler to reach the preferences.
	 */
	public static Context CONTEXT = null;

	public static void autoLogin(Context context,String username,String password){
		String url = Global.Host + "/carserver/login.php";
		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);
		// Credentials are stored before the response arrives. A rejected login clears them, but a
		// network failure leaves them set because onFailure does nothing.
		USERNAME = username;
		PASSWORD = password;
		CONTEXT = context;
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject jsObj = new JSONObject(new String(arg2));
					int result = jsObj.getInt("result");
					if (result == 1) {
						JSONArray jsArr = jsObj.getJSONArray("list");
						// Reads only the first entry of "list"; an empty array throws
						// JSONException, which is only printed.
						Global.USERID = jsArr.getJSONObject(0).getString("u_id");
						Global.HEADIMG = jsArr.getJSONObject(0).getString("userhead");
						
						SharedPreferences userInfo = Global.CONTEXT.getSharedPreferences("user_info",
								Activity.MODE_PRIVATE);
						// Credentials reach the preferences only after the server returns result
						// 1, so a failed attempt never overwrites the stored ones.
						userInfo.edit().putInt("is_login", 1).commit();
						userInfo.edit().putString("userid", Global.USERID).commit();
						userInfo.edit().putString("username", Global.USERNAME).commit();
						userInfo.edit().putString("password", Global.PASSWORD).commit();
						userInfo.edit().putString("userhead", Global.HEADIMG).commit();
					}
					else {
						Global.USERNAME = "";
						Global.PASSWORD = "";
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				
			}
		});
	}
	
	/**
	 * All four option sets use a placeholder for loading, empty URI and failure, and cache in
	 * memory and on disk. They differ only in the corner radius given to RoundedBitmapDisplayer:
	 * 10, 0 (square), 45 and 75.
	 */
	public static DisplayImageOptions options_merchant = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_photo)
			.showImageForEmptyUri(R.drawable.empty_photo)
			.showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(10)).build();
	public static DisplayImageOptions options_ordinary = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_photo)
			.showImageForEmptyUri(R.drawable.empty_photo)
			.showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(0)).build();
	public static DisplayImageOptions option_head = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_null_header)
			.showImageForEmptyUri(R.drawable.ic_null_header)
			.showImageOnFail(R.drawable.ic_null_header).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(45)).build();
	public static DisplayImageOptions option_head_big = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_null_header)
			.showImageForEmptyUri(R.drawable.ic_null_header)
			.showImageOnFail(R.drawable.ic_null_header).cacheInMemory(true)
			.cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(75)).build();

	/**
	 * @param string
	 * 计算字符串的MD5摘要，返回小写十六进制字符串
	 */
	public static String md5(final String string) {
		// The MD5 digest is 16 bytes long, which gives a 32-character lowercase hex string.
		final byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		final StringBuilder hex = new StringBuilder(hash.length * 2);
		for (final byte bytes : hash) {
			// Masking with 0xFF turns the signed byte into 0..255. Values under 0x10 need a
			// leading zero; for example, byte 10 gives "0a" and byte -1 gives "ff".
			if ((bytes & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(bytes & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * @param context
	 * 添加积分
	 */
	
	public static void addJiFen(final Context context) {
		// Only month and day are compared, in a form such as "03-07".
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		String date = sdf.format(new Date());

		SharedPreferences userInfo = context.getSharedPreferences(XMLDATA_USER,
				Activity.MODE_PRIVATE);
		// The default "0" never equals a formatted date, so the very first call takes the new-day
		// branch.
		String xmldata = userInfo.getString("jifendata", "0");

		if (date.equals(xmldata)) {
			int jifencount = userInfo.getInt("jifencount", 0);
			// The first call of a day stores 1. The next three calls raise the count to 2, 3 and 4
			// and still post. A fifth call sees 4 > 3 and returns, so at most four posts are sent
			// per day.
			if (jifencount > 3) {
				return;
			} else {
				userInfo.edit().putInt("jifencount", jifencount + 1).commit();
			}
		} else {
			userInfo.edit().putString("jifendata", date).commit();
			userInfo.edit().putInt("jifencount", 1).commit();
		}

		// The user id comes from preferences and defaults to "0" when nobody has logged in; the
		// response is ignored either way.
		String uid = userInfo.getString("userid", "0");
		String url = Global.Host + "/carserver/addjifen.php";
		RequestParams params = new RequestParams();
		params.put("user_id", uid);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
			}
		});
	}
	
	/**
	 * @param context
	 * 回帖添加积分
	 */
	
	public static void addJiFenHuiTie(final Context context) {

		SharedPreferences userInfo = context.getSharedPreferences(XMLDATA_USER,
				Activity.MODE_PRIVATE);

		// Unlike addJiFen, this posts the username with no daily limit, once per call.
		String username = userInfo.getString("username", "");
		String url = Global.Host + "/carserver/addjifenhuitie.php";
		RequestParams params = new RequestParams();
		params.put("username", username);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
			}
		});
	}

}
