package com.fenvivo.androidpad;

import android.content.Context;
import android.view.SurfaceView;

// SKELETON: to be written
public class CustomCameraView extends SurfaceView {
	public int scrOrientation;

	public CustomCameraView(Context context) {
		super(context);
	}

	public void closeCamera() {
	}
}
