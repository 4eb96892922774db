package com.fenvivo.androidpad;

// SKELETON: to be written
class HouseHandler extends android.os.Handler {
	final House house;

	HouseHandler(final House house) {
		this.house = house;
	}


}
