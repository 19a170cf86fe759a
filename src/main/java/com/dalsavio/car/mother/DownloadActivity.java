/*
 * Downloads the book at Global.urls into the app's private files directory as Global.title plus
 * .txt, showing percentage progress and a final status. The download starts from onCreate, and a
 * second download of the same title writes to the same file.
 */
package com.dalsavio.car.mother;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;
import com.dalsavio.car.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * 下载图书：把 Global.urls 下载到应用的 files 目录（书名.txt），进度条显示进度，完成或失败时提示。
 */
public class DownloadActivity extends BaseActivity {

	private ProgressBar downloadbar;
	private TextView tip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_download);
		downloadbar = (ProgressBar) findViewById(R.id.downloadbar);
		tip = (TextView) findViewById(R.id.tipTextView);
		((TextView) findViewById(R.id.title)).setText(Global.title);
		download();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		}
	}

	private void download() {
		tip.setText("正在下载...");
		File file = new File(getFilesDir(), Global.title + ".txt");
		new AsyncHttpClient().get(Global.urls, new FileAsyncHttpResponseHandler(file) {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// With no positive total the bar stays put, avoiding a division by zero; otherwise
				// 512 of 2048 bytes gives 25.
				if (totalSize > 0) {
					downloadbar.setProgress((int) (bytesWritten * 100 / totalSize));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				downloadbar.setProgress(100);
				tip.setText("下载完成：" + file.getName());
				ToastUtil.show(DownloadActivity.this, "下载完成");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
				// The partly written file is removed, so a failed download leaves nothing under
				// that name.
				file.delete();
				tip.setText("下载失败");
				ToastUtil.show(DownloadActivity.this, "下载失败");
			}
		});
	}
}
