/*
 * Runnable that hides btn_real720 in the activity of the fragment HouseLoader.getHouse returns;
 * run it on the UI thread.
 */
package com.fenvivo.androidpad;

import android.view.View;
import android.widget.Button;

class HouseLoaderButtonHider implements Runnable {
	final HouseLoader loader;
	
	HouseLoaderButtonHider(final HouseLoader loader) {
		this.loader = loader;
	}
	
	public void run() {
		((Button)HouseLoader.getHouse(loader).getActivity().findViewById(R.id.btn_real720)).setVisibility(View.GONE);
	}
}
