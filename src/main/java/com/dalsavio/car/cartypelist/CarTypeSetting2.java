/*
 * Lets the user pick a second-level car type for Global.cartype1, confirm it, enter the mileage,
 * and save the choice both locally and on the server. The steps run as a chain. getCarTypeData
 * fills the list, and a row tap sets Global.cartype2 and opens confirmBox. Confirming stores the
 * types and logo in the cartypeinfo preferences and opens showAddDialog, and that dialog stores km
 * and calls carTypeUpdate. On a result of 1 the activity starts BaoyangTips and closes itself, and
 * cancelling the confirmation closes it at once.
 */
package com.dalsavio.car.cartypelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.baoyang.BaoyangTips;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarTypeSetting2 extends BaseActivity{
	
	private ListView listView;
	private ArrayList<String> data;
	/**
	 * Mileage text taken from showAddDialog. carTypeUpdate sends it, and the dialog's button sets
	 * it just before making that call, so it is filled by then.
	 */
	private String km;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cartype_settings);
		
		// Reuses the category screen's layout and only changes its title.
		TextView title = (TextView) findViewById(R.id.cartype_title_text);
		title.setText("车型");
		
		listView = (ListView) findViewById(R.id.cartype_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The placeholder row is ignored, so tapping it neither sets a type nor opens the
				// confirmation.
				if(!data.get(position).equals("暂无车型")){
					Global.cartype2 = data.get(position);
					
					confirmBox();
				}
			}
		});
		
		getCarTypeData();
    }
	
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}
	
	
	/**
	 * The dialog cannot be dismissed with back, so the user either confirms and goes on to the
	 * mileage dialog or cancels and leaves the activity.
	 */
	private void confirmBox(){
    	Dialog alertDialog = new AlertDialog.Builder(this)
        .setTitle("确认？")
        .setMessage("是否设置车型为：" + Global.cartype1 + Global.cartype2)
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                    	// The values are written in three separate commits. Each commit is
                    	// synchronous, so all three are in storage before the mileage dialog
                    	// opens.
                    	SharedPreferences cartypeInfo = getSharedPreferences(
        						"cartypeinfo", Context.MODE_PRIVATE);
        				cartypeInfo.edit()
        						.putString("cartype1", Global.cartype1)
        						.commit();
        				cartypeInfo.edit()
								.putString("cartype2", Global.cartype2)
								.commit();
        				cartypeInfo.edit()
								.putString("carlogo", Global.carlogo)
								.commit();
        				showAddDialog();//里程
                    }
                })
        .setCancelable(false)
        .setNegativeButton("取消", 
        		 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int which) {
                    	 finish();
							
                     }
                })
        .create();
        alertDialog.show();
    	
    }
	
	
	private void getCarTypeData(){
		pdialog.show();
		
		// Uses the same endpoint and parameter as the category screen, keyed by the first-level
		// type.
		String Url = Global.Host + "/carserver/getcartype2list.php";
		
		RequestParams params = new RequestParams();
		params.put("type", Global.cartype1);

		HttpUtil.post(Url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				ToastUtil.show(CarTypeSetting2.this, "请检查网络！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					if(jsObj.getInt("result") == 1){
					  JSONArray arr = jsObj.getJSONArray("list");
					  data = new ArrayList<String>();
					  for(int i=0;i<arr.length();i++){
						  JSONObject obj = arr.getJSONObject(i);
						  data.add(obj.getString("c_type2"));
					  }
					  // Unlike the category screen, a successful reply with an empty array also
					  // gets the placeholder, so the list always has a row after a parsed reply.
					  if(data.isEmpty()){
						  data.add("暂无车型");
					  }
					  listView.setAdapter(new ArrayAdapter<String>(CarTypeSetting2.this, R.layout.carlist_item, data));
					}else{
						data = new ArrayList<String>();
						data.add("暂无车型");
						listView.setAdapter(new ArrayAdapter<String>(CarTypeSetting2.this, R.layout.carlist_item, data));
					}
					pdialog.hide();
				} catch (JSONException e) {
					e.printStackTrace();
					pdialog.hide();
				}
			}
		});
		
		
	}
	
	
	
	protected void showAddDialog() {    
		
        // Inflated with no parent because the dialog supplies its own container for the view.
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_km, null);
        final EditText editTextKm = (EditText)textEntryView.findViewById(R.id.editTextKm);
           
        AlertDialog.Builder ad1 = new AlertDialog.Builder(this);    
        ad1.setTitle("行驶里程:");    
        ad1.setIcon(android.R.drawable.ic_dialog_info);    
        ad1.setView(textEntryView);
           
        ad1.setPositiveButton("确定", new DialogInterface.OnClickListener() {    
            public void onClick(DialogInterface dialog, int i) {    
                // The text is saved and sent as typed, with no check, so an empty field stores and
                // uploads an empty string.
                km = editTextKm.getText().toString();    
                
                SharedPreferences cartypeInfo = getSharedPreferences(
						"cartypeinfo", Context.MODE_PRIVATE);
				cartypeInfo.edit().putString("km", km).commit();
                
                carTypeUpdate(); 
            }    
        });    
           
         // The dialog has no negative button and cannot be cancelled, so leaving it always goes
         // through the upload.
         ad1.setCancelable(false);
           
        ad1.show();
        
    }

	
	private void carTypeUpdate() {
		pdialog.show();

		String Url = Global.Host + "/carserver/cartypeupdate.php";

		RequestParams params = new RequestParams();
		
		// Reads the username from the "user_info" preferences, and "0" is sent when none is
		// stored.
		SharedPreferences userInfo = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String username = userInfo.getString("username", "0");
		
		params.put("username", username);
		params.put("cartype1", Global.cartype1);
		params.put("cartype2", Global.cartype2);
		params.put("carlogo", Global.carlogo);
		params.put("km", km);

		HttpUtil.post(Url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show(CarTypeSetting2.this, "网络异常");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// On success the next screen starts and this one finishes, so back does not
					// return to the type list. Every other outcome shows a toast and keeps the
					// user here.
					if(jsObj.getInt("result") == 1){
						ToastUtil.show(CarTypeSetting2.this, "设置成功");
						Intent intent = new Intent(CarTypeSetting2.this, BaoyangTips.class);
						startActivity(intent);
						finish();
						
						pdialog.hide();
					}else{
						ToastUtil.show(CarTypeSetting2.this, "error！");
						pdialog.hide();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.show(CarTypeSetting2.this, "error！");
					pdialog.hide();
				}
			}
		});
	}
	
	
	
}
