/*
 * Feeds a Gallery one full-size ImageView per bitmap, reading straight from the list it was given,
 * so positions and ids are plain list indexes.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

/**
 * The house gallery's adapter, one picture a page, over the house's ImageList, which updateData
 * rebuilds in place.
 */
class ImageAdapter extends BaseAdapter {
	private Context mCtx;
	/**
	 * Kept by reference, not copied; getCount, getItem and getView read it on every call.
	 */
	private List<Bitmap> m_images;

	ImageAdapter(House house, Context context, List<Bitmap> images) {
		mCtx = context;
		m_images = images;
	}

	public int getCount() {
		return m_images.size();
	}

	public Object getItem(int position) {
		return m_images.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Makes a fresh view on each call; FIT_CENTER shows the whole bitmap inside the cell at its
	 * own aspect ratio.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv_photo = new ImageView(mCtx);
		iv_photo.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));
		iv_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv_photo.setImageBitmap(m_images.get(position));
		return iv_photo;
	}
}
