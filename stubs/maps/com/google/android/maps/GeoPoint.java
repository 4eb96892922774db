// Stand-in for the old maps add-on's GeoPoint: a point in millionths of a degree.
package com.google.android.maps;

/**
 * Offers no getters for its values, unlike the add-on's GeoPoint.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

}
