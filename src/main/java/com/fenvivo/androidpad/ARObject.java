/*
 * Holds one house's coordinates, name and raw JSON for the AR layer; ARLayout recomputes the
 * position fields it inherits on every draw.
 */
package com.fenvivo.androidpad;

import android.graphics.RectF;

import org.json.JSONObject;

/**
 * A house shown on the AR layer. mData holds the house as the gateway sent it.
 */
public class ARObject extends ScreenItem {
	public JSONObject mData;
	public String mName;
	public double mLatitude;
	public double mLongitude;

	public ARObject(String id, JSONObject data) {
		mData = data;
		// an empty frame until the item is drawn, so a tap hit-test finds nothing
		mFrameRect = new RectF();
	}
}
