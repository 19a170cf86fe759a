/*
 * Shows the details of a single order. onCreate posts Global.TradeNum to tradeinfo.php. On result
 * 1, show fills the text fields from the first "list" object and chooses the status label and
 * colour. The consumption password is revealed only for paid orders.
 */
package com.dalsavio.car.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.HttpUtil;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情：tradeinfo.php 读取 Global.TradeNum 这一笔订单
 */
public class TradeInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_info_activity);
		getTradeInfo();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void getTradeInfo() {
		pdialog.show();
		String url = Global.Host + "/carserver/tradeinfo.php";
		RequestParams params = new RequestParams();
		params.put("tradenum", Global.TradeNum);
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				ToastUtil.show(TradeInfoActivity.this, "网络异常！");
				pdialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsObj = new JSONObject(new String(responseBody));
					// Any result other than 1 leaves the layout's default texts and only shows a
					// toast.
					if (jsObj.getInt("result") == 1) {
						show(jsObj.getJSONArray("list").getJSONObject(0));
					} else {
						ToastUtil.show(TradeInfoActivity.this, "没有找到该订单！");
					}
				} catch (JSONException e) {
					// show throws JSONException when a field is missing; views filled before that
					// keep their new text.
					e.printStackTrace();
				}
				// Placed after the try/catch so the dialog is hidden for a valid reply, a rejected
				// reply and a parse error alike.
				pdialog.hide();
			}
		});
	}

	private void show(JSONObject obj) throws JSONException {
		((TextView) findViewById(R.id.buy_goodsname)).setText(obj.getString("goods_info"));
		((TextView) findViewById(R.id.buy_price)).setText("￥" + obj.getString("goods_price"));
		((TextView) findViewById(R.id.tradenum)).setText("订单号：" + obj.getString("tradenum"));
		((TextView) findViewById(R.id.tv_date)).setText("下单时间：" + obj.getString("trade_time"));
		TextView status = (TextView) findViewById(R.id.trade_use_status);
		// 状态与订单列表的标记相同；已支付的订单才显示消费密码
		boolean paid = obj.getString("trade_status").equals("TRADE_SUCCESS");
		// The use status takes priority over payment. For example, a paid order with use status
		// "2" shows 已评论 in grey, a paid order with "0" shows 已支付, and an unpaid order with "0"
		// shows 待付款.
		if (obj.getString("trade_use_status").equals("1")) {
			status.setText("去评论赚积分");
			status.setBackgroundColor(Color.rgb(255, 96, 0));
		} else if (obj.getString("trade_use_status").equals("2")) {
			status.setText("已评论");
			status.setBackgroundColor(Color.GRAY);
		} else if (paid) {
			status.setText("已支付");
			status.setBackgroundColor(Color.rgb(70, 128, 209));
		} else {
			status.setText("待付款");
			status.setBackgroundColor(Color.rgb(228, 10, 20));
		}
		// Unpaid orders never make the password row visible here, so it keeps whatever visibility
		// the layout gives it.
		if (paid) {
			((TextView) findViewById(R.id.buy_pwd)).setText(obj.getString("tradepwd"));
			findViewById(R.id.layout_use_pwd).setVisibility(View.VISIBLE);
		}
	}
}
