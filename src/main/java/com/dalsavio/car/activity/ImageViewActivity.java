/*
 * Shows one full-size image loaded from the URL in Global.drawableImgsrc, which must be set before
 * this screen starts. onCreate configures the shared ImageLoader singleton and then displays the
 * image into image_view with memory and disk caching. The empty_photo drawable stands in while
 * loading, for an empty URI, and when loading fails.
 */
package com.dalsavio.car.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.dalsavio.book.R;
import com.dalsavio.car.utils.Global;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 查看大图：Global.drawableImgsrc
 */
public class ImageViewActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview_activity);
		// Tasks run last-in-first-out so the newest request loads first. The disk cache keeps at
		// most 60 files, named by the MD5 hash of each URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
		ImageView img = (ImageView) findViewById(R.id.image_view);
		// 原图显示，不做圆角处理，按比例缩放
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(Global.drawableImgsrc, img, options);
	}
}
