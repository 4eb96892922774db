package com.fenvivo.androidpad;

// SKELETON: to be written
class ReserveOkListener implements android.view.View.OnClickListener {
	final House house;

	ReserveOkListener(final House house) {
		this.house = house;
	}

	public void onClick(android.view.View v) {
	}
}
