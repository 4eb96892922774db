package com.fenvivo.androidpad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

// SKELETON: to be written
public class PositionView extends View {
	public Dialog dialog;

	public PositionView(Context context) {
		super(context);
	}

	public void setPositionMap(Bitmap bitmap) {
	}

	public void addPosition(int x, int y) {
	}

	public int getSelectedPositionIndex() {
		return -1;
	}
}
