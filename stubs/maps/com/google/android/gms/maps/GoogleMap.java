// Stand-in for the maps library's GoogleMap (the real renderer is not served here). It keeps the
// camera and the markers, tells the listeners of camera moves, taps and info-window taps, and
// lets its MapView draw them.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean myLocationEnabled;
	private Marker infoWindowMarker;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only stores the flag. This stub draws no location dot and checks no permission, while
		// the library's map shows the user's location and needs location permission for this call.
		myLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		// The zoom is kept as given. The library clamps it to the map's minimum and maximum zoom
		// levels.
		camera = update.position;
		view.invalidate();
		// As on a device, the listener hears of the move after the call returns.
		view.post(new Runnable() {
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	/** The stand-in has no animation: the camera lands at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void clear() {
		markers.clear();
		showInfoWindow(null);
	}

	/** Redraws the map, after a marker changed. */
	public void invalidate() {
		view.invalidate();
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Shows the info window of marker, or none for null; one is open at a time. */
	public void showInfoWindow(final Marker marker) {
		infoWindowMarker = marker;
		View window = null;
		if (marker != null) {
			if (infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(marker);
				if (window == null) {
					window = infoWindowAdapter.getInfoContents(marker);
				}
			}
			if (window == null) {
				// The default window here shows only the title. The library's default window also
				// shows the snippet under it.
				TextView text = new TextView(view.getContext());
				text.setText(marker.getTitle());
				window = text;
			}
			window.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (infoWindowClickListener != null) {
						infoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
		}
		view.setInfoWindow(window);
	}

	/** A tap at point: the marker there, else the map itself. */
	void tap(Marker marker, LatLng point) {
		if (marker == null) {
			// A tap on the map leaves any open info window in place. The library's map closes it.
			if (mapClickListener != null) {
				mapClickListener.onMapClick(point);
			}
		} else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			// The default handling: the window opens and the camera centres on the marker.
			marker.showInfoWindow();
			animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
		}
	}
}
