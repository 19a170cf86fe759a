/*
 * Base class for every screen here: it creates the shared "please wait" ProgressDialog in
 * onCreate, so subclasses must call super.onCreate before using pdialog.
 */
package com.dalsavio.car.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * @ClassName: BaseActivity
 * @description: 各界面的基类，提供等待对话框
 */
public class BaseActivity extends Activity {
	/** 等待对话框 **/
	protected ProgressDialog pdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pdialog = new ProgressDialog(this);
		pdialog.setMessage("请稍候...");
	}
}
