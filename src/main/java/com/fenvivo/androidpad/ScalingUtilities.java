package com.fenvivo.androidpad;

import android.graphics.Bitmap;

// SKELETON: to be written
public class ScalingUtilities {
	public enum ScalingLogic { CROP }

	public static Bitmap createScaledBitmap(Bitmap src, int width, int height, ScalingLogic logic) {
		return src;
	}
}
