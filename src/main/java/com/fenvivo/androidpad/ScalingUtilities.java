/*
 * Cuts a centred source rectangle with the target's aspect ratio and draws it, filtered, into a
 * new ARGB_8888 bitmap of exactly width by height; src itself is left as it is.
 */
package com.fenvivo.androidpad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales a bitmap to a given size.
 */
public class ScalingUtilities {
	/**
	 * CROP scales the picture to cover the whole size and cuts out its middle.
	 */
	public enum ScalingLogic { CROP }

	public static Bitmap createScaledBitmap(Bitmap src, int width, int height, ScalingLogic logic) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		Rect srcRect;
		// The wider of the two keeps its full height and loses both sides; the taller keeps its
		// full width and loses top and bottom.
		if ((float) srcWidth / srcHeight > (float) width / height) {
			// 1600×900 into 400×400: cropWidth = 900, left = 350, so columns 350 to 1250 are kept.
			int cropWidth = Math.round((float) srcHeight * width / height);
			int left = (srcWidth - cropWidth) / 2;
			srcRect = new Rect(left, 0, left + cropWidth, srcHeight);
		} else {
			// 600×800 into 400×300: cropHeight = 450, top = 175, so rows 175 to 625 are kept.
			int cropHeight = Math.round((float) srcWidth * height / width);
			int top = (srcHeight - cropHeight) / 2;
			srcRect = new Rect(0, top, srcWidth, top + cropHeight);
		}
		Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(src, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}
}
