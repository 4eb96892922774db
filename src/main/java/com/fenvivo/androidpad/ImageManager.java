/*
 * Puts a photo into an ImageView from an in-memory cache keyed by url, or else shows a placeholder
 * and downloads the photo on a new thread. The worker stores the bitmap in the shared cache and
 * hands the view update to the activity's UI thread, where the tag check drops a result for a row
 * since reused.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows list photos: each picture is fetched once on its own thread and then kept in memory by
 * its url.
 */
public class ImageManager {
	private final String TAG = ImageManager.class.getSimpleName();
	/**
	 * Written from download threads and read on the UI thread, hence the concurrent map.
	 */
	private Map<String, Bitmap> m_cache = new ConcurrentHashMap<String, Bitmap>();

	public ImageManager(Context context) {
	}

	/**
	 * The caller sets the url as the view's tag first. List rows are recycled, so the picture is
	 * put in only if the tag still holds this url when the download ends.
	 */
	public void displayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap bmp = m_cache.get(url);
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			return;
		}
		// The recycled row's old picture makes way for the placeholder until this one arrives.
		imageView.setImageResource(R.drawable.photo_prepare);
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bmp = downloadImage(url);
				// A failed download is never cached, so the next call for that url tries again.
				if (bmp == null) {
					return;
				}
				m_cache.put(url, bmp);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Null when the connection, the read or the decoding fails; the error is only logged.
	 */
	private Bitmap downloadImage(String urlString) {
		Bitmap bmp = null;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
			InputStream is = con.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "downloadImage:" + e.getMessage());
		}
		return bmp;
	}
}
