package com.fenvivo.androidpad;

import android.content.Context;
import android.os.Handler;

// SKELETON: to be written
class HouseLoader implements Runnable {
	private final House m_house;

	HouseLoader(House house, Context context, Handler handler) {
		m_house = house;
	}

	static House getHouse(HouseLoader loader) {
		return loader.m_house;
	}

	public void run() {
	}
}
