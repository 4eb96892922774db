/*
 * Shows the preview of camera 0 on this surface: it opens and orients the camera when the surface
 * is created, starts the preview on the first size change, and stops and releases the camera when
 * the surface is destroyed or closeCamera is called.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview. The camera is opened when the surface is made and released when it goes.
 */
public class CustomCameraView extends SurfaceView {
	private final String TAG = CustomCameraView.class.getSimpleName();
	/**
	 * Screen rotation as 0..3 quarter turns; it is read only when the surface is created.
	 */
	public int scrOrientation;
	Camera m_camera = null;

	public CustomCameraView(Context context) {
		super(context);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(0, info);
					m_camera = Camera.open(0);
					// turn the preview by the screen rotation (scrOrientation is 0..3)
					m_camera.setDisplayOrientation((info.orientation - scrOrientation * 90 + 360) % 360);
					m_camera.setPreviewDisplay(holder);
				} catch (Exception ex) {
					Log.e(TAG, "open camera: " + ex);
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (m_camera != null) m_camera.startPreview();
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				closeCamera();
			}
		});
	}

	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public void closeCamera() {
		if (m_camera != null) {
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}
}
