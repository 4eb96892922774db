package com.fenvivo.androidpad;

// SKELETON: to be written
class ReserveClickListener implements android.view.View.OnClickListener {
	final House house;

	ReserveClickListener(final House house) {
		this.house = house;
	}

	public void onClick(android.view.View v) {
	}
}
