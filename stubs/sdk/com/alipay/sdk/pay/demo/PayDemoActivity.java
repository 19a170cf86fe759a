// Stand-in for the Alipay payment screen (online payment of an order): the payment service is not
// part of this build. It shows the order the app put in Global.BuyTitle / BuyPrice / BuyMerchant and
// answers every payment as unpaid; nothing in the app marks an order paid.
package com.alipay.sdk.pay.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.ToastUtil;

public class PayDemoActivity extends Activity {
	private TextView result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_activity);
		((TextView) findViewById(R.id.buy_goodsname)).setText(Global.BuyTitle);
		((TextView) findViewById(R.id.name)).setText("商家：" + Global.BuyMerchant);
		((TextView) findViewById(R.id.buy_price)).setText("金额：￥" + Global.BuyPrice);
		result = (TextView) findViewById(R.id.result);
		result.setText("支付状态：未支付");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.btn_buy:
			result.setText("支付状态：未支付（支付服务未接入）");
			ToastUtil.show(this, "支付未完成，订单未支付");
			break;
		default:
			break;
		}
	}
}
