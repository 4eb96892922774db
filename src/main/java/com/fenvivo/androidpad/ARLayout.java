package com.fenvivo.androidpad;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// SKELETON: to be written
public class ARLayout extends View {
	public int scrOrientation;
	public int screenWidth;
	public int screenHeight;
	public List<ARObject> mItems = new CopyOnWriteArrayList<ARObject>();

	public ARLayout(Context context) {
		super(context);
	}

	public void updateLocation(Location location) {
	}

	public void clearAllItems() {
	}

	public void addItems(List<ARObject> items) {
	}

	public void setRange(int range) {
	}

	public void close() {
	}
}
