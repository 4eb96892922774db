package com.fenvivo.androidpad;

// SKELETON: to be written
class ProgressCancelListener implements android.content.DialogInterface.OnCancelListener {
	final House house;

	ProgressCancelListener(final House house) {
		this.house = house;
	}

	public void onCancel(android.content.DialogInterface dialog) {
	}
}
