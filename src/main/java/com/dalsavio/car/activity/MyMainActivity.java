/*
 * Home screen: on create it configures the shared ImageLoader and starts network-only location
 * updates. On each resume it refreshes the car label and logo, the city button and the user button
 * from stored preferences. Each location fix is matched against a fixed list of district names,
 * and the first match becomes the current city in preferences, Global and the button. Clicks open
 * feature screens. The car-type and maintenance-tip paths, and the user button, first check
 * is_login; without a login they open Register and set Global.SET_CAR_TYPE to 1. The back key asks
 * for confirmation and then ends the process.
 */
package com.dalsavio.car.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dalsavio.book.R;
import com.dalsavio.car.baoyang.BaoyangActivity;
import com.dalsavio.car.baoyang.BaoyangTips;
import com.dalsavio.car.cartypelist.SearchCarActivity;
import com.dalsavio.car.citylist.CityList;
import com.dalsavio.car.mother.BookList;
import com.dalsavio.car.setting.UserSetting;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.wash.XiCheActivity;
import com.dalsavio.car.webview.WebviewActivity;
import com.dalsavio.car.youhui.YouHuiListActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class MyMainActivity extends BaseActivity implements AMapLocationListener{

	private ImageView _carLogo;
	private TextView _carType;
	private Button _btn_CurrentCity;
	private Button _userhead;
	
    private DisplayImageOptions options; 
    /**
     * A singleton; the init at the end of onCreate configures it before onResume's displayImage
     * calls, because onCreate always runs first.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
	private LocationManagerProxy mLocationManagerProxy;
	private ProgressDialog progDialog = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_main);
		_carLogo =(ImageView)findViewById(R.id.btn_cattype);
		_carType =(TextView)findViewById(R.id.text_cartype);
		_btn_CurrentCity =(Button)findViewById(R.id.btn_my_city);
		
		_userhead=(Button)findViewById(R.id.img_user_head);//头像图片
		// Used only for a stored car logo; RoundedBitmapDisplayer(20) rounds the corners with a
		// radius of 20 pixels.
		options = new DisplayImageOptions.Builder()  
        .showImageOnLoading(R.drawable.ic_launcher) // 设置图片在下载期间显示的图片  
        .showImageForEmptyUri(R.drawable.ic_launcher)// 设置图片Uri为空或是错误的时候显示的图片  
        .showImageOnFail(R.drawable.ic_launcher) // 设置图片加载/解码过程中错误时候显示的图片  
        .cacheInMemory(true)// 设置下载的图片是否缓存在内存中  
        .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中  
        .displayer(new RoundedBitmapDisplayer(20))// 设置成圆角图片  
        .build();// 创建配置过得DisplayImageOption对象 
    // 配置信息  
       ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(  
                getApplicationContext())  
           .threadPriority(Thread.NORM_PRIORITY - 2)  
           .denyCacheImageMultipleSizesInMemory()  
           .diskCacheFileNameGenerator(new Md5FileNameGenerator())  
           .diskCacheFileCount(60)  
           .tasksProcessingOrder(QueueProcessingType.LIFO)  
           .writeDebugLogs() // Remove for release app  
           .build();  
    // Initialize ImageLoader with configuration.  
    ImageLoader.getInstance().init(config); 				
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		
		// Registers this activity for updates: at most one every 60,000 ms, or after a 15 m move.
		// onDestroy removes them.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
	
		mLocationManagerProxy.setGpsEnable(false);//纯网络定位
		// 第一个参数是定位provider，第二个参数是时间间隔（毫秒），第三个参数距离间隔单位是米，第四个参数是定位监听者
		mLocationManagerProxy.requestLocationData("lbs", 60*1000, 15, this);
		
	}
	
	@Override
	protected void onDestroy() {
		// Updates are removed before super.onDestroy so that no callback reaches a destroyed
		// activity.
		mLocationManagerProxy.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
    }
	
	@Override
	protected void onResume() {
		SharedPreferences data;
		
		// "0" marks a missing value. Car data comes from XMLDATA_CAR; city, nickname and head
		// from XMLDATA_USER.
		data = getSharedPreferences(Global.XMLDATA_CAR,MODE_PRIVATE);
		// Car values come from XMLDATA_CAR, while city, nickname and head come from XMLDATA_USER.
		String CarType1 = data.getString("cartype1", "0");
		String CarType2 = data.getString("cartype2", "0");
		String CarLogo = data.getString("carlogo", "0");
		
		data = getSharedPreferences(Global.XMLDATA_USER,MODE_PRIVATE);
		String MyCity = data.getString("myCity", "0");
		String nickname = data.getString("nickname", "0");
		String userhead = data.getString("userhead", "0");
		
		// If any of the three car values is missing, the placeholder label and default logo are
		// shown. Otherwise the two type strings are joined, e.g. "A" and "B" give "AB".
		if(CarType1.equals("0")||CarType2.equals("0")||CarLogo.equals("0")){
			_carType.setText("车型");
			String url = "http://www.carserver.example/carserver/img/carlogo.png";
			imageLoader.displayImage(url, _carLogo,Global.option_head);
		}
		else{
			_carType.setText(CarType1+CarType2);
			imageLoader.displayImage(CarLogo, _carLogo, options);
		}
		// With no stored city, the button keeps its current text.
		if (!MyCity.equals("0")){
			_btn_CurrentCity.setText(MyCity);
		}
		// Whether the nickname is shown depends on the stored head image, not on the nickname, so
		// a nickname without a head image still shows "注册".
		if(!userhead.equals("0")){
			_userhead.setText(nickname);
		}else
			_userhead.setText("注册");
		
		super.onResume();
	}
	
	public void onClick(View v){
		SharedPreferences mPre= getSharedPreferences("user_info", MODE_PRIVATE);	
		// An absent is_login reads as 0, meaning not logged in.
		int  isLogin = mPre.getInt("is_login", 0);
		switch (v.getId()) {
		case R.id.btn_more:
			// WebviewActivity gets its page from Global.WebViewUrl, so the field must be set
			// before the activity starts.
			Global.WebViewUrl =Global.Host+"/carserver/xr_nuochedianhua.php";
			Intent i = new Intent(this,WebviewActivity.class);
			startActivity(i);
			break;
		case R.id.img_user_head:
			 if(isLogin==0){
				 Intent intent = new Intent(this,Register.class);
				  startActivity(intent);
				Global.SET_CAR_TYPE = 1;
				}
				else{
				Intent intent = new Intent(this,UserSetting.class);
				startActivity(intent);
				}
			break;
		case R.id.btn_my_city:
			Intent j = new Intent(this,CityList.class);
			startActivity(j);
			break;
		case R.id.btn_cattype_select:
			setCarType();
			break;
		case R.id.text_cartype:
			setCarType();
			break;
		case R.id.btn_baoyangtips:
			// The default here is empty rather than "0", so a missing car type sends the user to
			// SearchCarActivity with a toast.
			SharedPreferences data = getSharedPreferences(Global.XMLDATA_CAR, MODE_PRIVATE);
			String cartype1 = data.getString("cartype1","");
			if(isLogin==0){
			Intent intent = new Intent(this,Register.class);
			  startActivity(intent);
			  Global.SET_CAR_TYPE = 1;
			}else 
			if(cartype1.equals("")){
				Intent intent = new Intent(this,SearchCarActivity.class);
				startActivity(intent);
				Toast.makeText(MyMainActivity.this, "请设置车辆类型", Toast.LENGTH_SHORT).show();
			}else{
			Intent intent = new Intent(this,BaoyangTips.class);
			startActivity(intent);
			}
			break;
		case R.id.btn_xiche:
			Intent intent1 = new Intent(this,XiCheActivity.class);
			startActivity(intent1);
			break;
		case R.id.btn_meirong:
			Intent intent2 = new Intent(this,YouHuiListActivity.class);
			startActivity(intent2);
			break;
		case R.id.btn_baoyang:
			Intent intent3 = new Intent(this,BaoyangActivity.class);
			startActivity(intent3);
			break;
		case R.id.btn_nuochedianhua:
			Global.WebViewUrl =Global.Host+"/carserver/xr_more.php?id=1&";
			Intent  ia = new Intent(this,WebviewActivity.class);
			startActivity(ia);
			break;
		case R.id.btn_cheyouhuodong:
			Intent k = new Intent(this,BookList.class);
			startActivity(k);
			break;
		default:
			break;
		}
		
		
	}
	/*****
	 * 用户设置车辆信息
	 * 
	 */
	private void setCarType(){
		
		// Repeats the same login check as onClick: without a login, Register is opened and
		// SET_CAR_TYPE is set to 1.
		SharedPreferences mPre= getSharedPreferences("user_info", MODE_PRIVATE);	
		int  isLogin = mPre.getInt("is_login", 0);
		if(isLogin==0){
			 Intent intent = new Intent(this,Register.class);
			  startActivity(intent);
			  Global.SET_CAR_TYPE = 1;
			}
		else{
		Intent intent = new Intent(this,SearchCarActivity.class);
		startActivity(intent);}
	
	}
	
	

	/**
	 * These listener-interface callbacks are left empty; fixes arrive only through the
	 * AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// An error code of 0 marks a valid fix; otherwise only the code is logged.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			String address = amapLocation.getAddress();
			//获取可用城市列表
			ArrayList<String> cityList = getAddr();
			for(int i=0;i<cityList.size();i++)
			{
				// Names are tried in list order and the first one found as a substring wins; with
				// no match, nothing is stored or changed.
				if(address.contains(cityList.get(i))){
					SharedPreferences mPre= getSharedPreferences("user_info", MODE_PRIVATE);
					mPre.edit().putString("myCity", cityList.get(i)).commit();
					
					Global.CITY = cityList.get(i);
					// Global coordinates are updated only when a city matches.
					Global.lat=amapLocation.getLatitude();
					Global.lon=amapLocation.getLongitude();
					_btn_CurrentCity.setText(cityList.get(i));
					break;
				}
			}
		} else {
			Log.e("AmapErr", "Location ERR:" + (amapLocation == null ? "null" : amapLocation.getAMapException().getErrorCode()));
		}
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean re=false;
		// setCancelable(false) keeps back from dismissing the dialog. Confirming finishes the
		// activity and System.exit(0) ends the whole process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("确认").setMessage("你确定退出吗？").setCancelable(false)
	    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MyMainActivity.this.finish();
					System.exit(0);
				}
			})
			.setNegativeButton("返回",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
	    	AlertDialog alert = builder.create();
	    	alert.show();
			re=true;
		}else{
			re=super.onKeyDown(keyCode, event); 
		}
		return re; 
	}

	/**
	 * Builds a new list of 19 names on every call; the order decides which name wins when an
	 * address contains more than one.
	 */
	private ArrayList<String> getAddr()
	{
		ArrayList<String> cityList = new ArrayList<String>();
		cityList.add("桥东区");
		cityList.add("桥西区");
		cityList.add("南宫市");
		cityList.add("沙河市");
		cityList.add("邢台县");
		cityList.add("临城县");
		cityList.add("内丘县");
		cityList.add("柏乡县");
		cityList.add("隆尧县");
		cityList.add("任县");
		cityList.add("南和县");
		cityList.add("宁晋县");
		cityList.add("巨鹿县");
		cityList.add("新河县");
		cityList.add("广宗县");
		cityList.add("平乡县");
		cityList.add("威县");
		cityList.add("清河县");
		cityList.add("临西县");
		return cityList;
	}
	
}
