/*
 * Routes every POST through one static AsyncHttpClient shared by all callers; results come back
 * only through the handler each caller passes.
 */
package com.dalsavio.car.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * @ClassName: HttpUtil
 * @description: 所有网络请求共用一个客户端
 */
public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(url, params, handler);
	}
}
