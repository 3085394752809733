package com.draleza.eateries.library;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images from URLs into ImageViews off the UI thread, keeping the recent ones in memory.
 * The context goes unused, so screens may create it in field initialisers.
 */
public class OptimizedImageLoader {

	// Shared by every screen, so an avatar fetched once is not fetched again
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(40);
	// The URL each view waits for: a recycled row must not get an older row's image
	private final Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

	public OptimizedImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
		// Recorded before the cache check, so a hit also stops an older pending download from
		// landing in this view.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(placeholder);
		// On the pool, so a list of images does not hold up the screens' own requests
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A failed download leaves the placeholder; a view since bound to another URL is
				// left alone.
				if (result != null && url.equals(imageViews.get(imageView)))
					imageView.setImageBitmap(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The image at url, from memory or downloaded; null when it cannot be fetched or decoded.
	 */
	public Bitmap getBitmap(String url) {
		// LruCache is synchronized, so pool threads and the UI thread may share it.
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
			return bitmap;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			// decodeStream gives null for data that is no image; such a result is not cached, so
			// it is fetched again next time.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			if (bitmap != null)
				memoryCache.put(url, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
