// Stand-in for the maps library's MapView (the real renderer is not served here): a FrameLayout
// that draws the markers of its GoogleMap on a plain ground in Web Mercator at the camera's zoom,
// turns a tap into a marker or map click, a drag into a camera move, and holds the open info
// window as its child.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Draws no map tiles, only markers on a flat colour. It pans only once a drag ends, and it has no
 * pinch zoom or fling, unlike the library's MapView.
 */
public class MapView extends FrameLayout {
	private static final float TAP_SLOP = 10f;

	private final GoogleMap map = new GoogleMap(this);
	private View infoWindow;
	private float downX, downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(226, 232, 214));
	}

	public GoogleMap getMap() {
		// Always returns the same map. The library's getMap can return null when the map is not
		// ready.
		return map;
	}

	/**
	 * These lifecycle calls do nothing here. The library's MapView needs them forwarded from the
	 * host to work.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	void setInfoWindow(View window) {
		if (infoWindow != null) {
			removeView(infoWindow);
		}
		infoWindow = window;
		if (window != null) {
			window.setBackgroundColor(Color.WHITE);
			// The window is pinned at the top centre of the view. The library places it just above
			// its marker.
			addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
	}

	/** Pixels of a world at zoom z, 256 a tile. */
	private static double worldSize(float zoom) {
		return 256 * Math.pow(2, zoom);
	}

	private PointF toScreen(LatLng p) {
		CameraPosition camera = map.getCameraPosition();
		double size = worldSize(camera.zoom);
		return new PointF((float) ((worldX(p.longitude) - worldX(camera.target.longitude)) * size + getWidth() / 2.0),
				(float) ((worldY(p.latitude) - worldY(camera.target.latitude)) * size + getHeight() / 2.0));
	}

	private LatLng fromScreen(float x, float y) {
		CameraPosition camera = map.getCameraPosition();
		double size = worldSize(camera.zoom);
		double wx = worldX(camera.target.longitude) + (x - getWidth() / 2.0) / size;
		double wy = worldY(camera.target.latitude) + (y - getHeight() / 2.0) / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new LatLng(lat, wx * 360 - 180);
	}

	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double worldY(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Marker marker : map.markers) {
			Bitmap icon = marker.getIcon().getBitmap(getResources());
			PointF p = toScreen(marker.getPosition());
			canvas.drawBitmap(icon, p.x - icon.getWidth() * marker.getAnchorU(),
					p.y - icon.getHeight() * marker.getAnchorV(), null);
		}
	}

	private Marker markerAt(float x, float y) {
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			Bitmap icon = marker.getIcon().getBitmap(getResources());
			PointF p = toScreen(marker.getPosition());
			float left = p.x - icon.getWidth() * marker.getAnchorU();
			float top = p.y - icon.getHeight() * marker.getAnchorV();
			if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) {
				return marker;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (Math.abs(dx) < TAP_SLOP && Math.abs(dy) < TAP_SLOP) {
				map.tap(markerAt(downX, downY), fromScreen(downX, downY));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						fromScreen(getWidth() / 2f - dx, getHeight() / 2f - dy), map.getCameraPosition().zoom));
			}
		}
		return true;
	}
}
