package com.fenvivo.androidpad;

import org.json.JSONObject;

// SKELETON: to be written
public class ARObject extends ScreenItem {
	public String mId;
	public JSONObject mData;
	public String mName;
	public double mLatitude;
	public double mLongitude;

	public ARObject(String id, JSONObject data) {
		mId = id;
		mData = data;
	}
}
