package com.fenvivo.androidpad;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

// SKELETON: to be written
public class ImageManager {
	public ImageManager(Context context) {
	}

	public void displayImage(String url, Activity activity, ImageView imageView) {
	}
}
