package com.fenvivo.androidpad;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog button that leaves the house screen for the favorites list.
 */
class HouseLoaderFavoriteListener implements DialogInterface.OnClickListener {
	final HouseLoader loader;
	
	HouseLoaderFavoriteListener(final HouseLoader loader) {
		this.loader = loader;
	}
	
	/**
	 * The host activity is finished after starting Favorite, so Back does not return to it.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		Intent it = new Intent(HouseLoader.getHouse(loader).getActivity(), Favorite.class);
		HouseLoader.getHouse(loader).startActivity(it);
		HouseLoader.getHouse(loader).getActivity().finish();
	}
}
