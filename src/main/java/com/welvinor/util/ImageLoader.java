package com.welvinor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from http(s) addresses or local file paths in ImageViews. Images are loaded on
 * worker threads and kept in a memory cache shared by all loaders.
 */
public class ImageLoader {
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService sPool = Executors.newFixedThreadPool(4);
	/** The address each view shows last, so a recycled row keeps only its latest image. */
	private final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		mViews.put(imageView, url);
		if (TextUtils.isEmpty(url))
			return;
		Bitmap cached = sCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		sPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(url);
				if (bitmap == null)
					return;
				sCache.put(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mViews.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap decode(String url) {
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				return BitmapFactory.decodeFile(url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			try {
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
