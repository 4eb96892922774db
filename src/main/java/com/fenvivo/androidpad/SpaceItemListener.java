package com.fenvivo.androidpad;

import android.content.DialogInterface;
import android.view.View;

import org.json.JSONArray;

// SKELETON: to be written
class SpaceItemListener implements DialogInterface.OnClickListener {
	SpaceItemListener(View.OnClickListener parent, JSONArray spaces) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
