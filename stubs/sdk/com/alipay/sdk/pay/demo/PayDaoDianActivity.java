// Stand-in for the Alipay payment screen: the payment service is not rebuilt here.
package com.alipay.sdk.pay.demo;

import android.app.Activity;

public class PayDaoDianActivity extends Activity {
}
