// Stand-in for the Alipay pay-at-the-shop screen (an order paid at the merchant): the payment
// service is not part of this build. Like PayDemoActivity it shows the order and answers unpaid.
package com.alipay.sdk.pay.demo;

import android.os.Bundle;
import android.widget.TextView;

import com.dalsavio.book.R;

public class PayDaoDianActivity extends PayDemoActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.buy_title)).setText("到店付款");
	}
}
