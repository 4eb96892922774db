package com.fenvivo.androidpad;

import android.content.DialogInterface;

/**
 * Dialog button that leaves the house screen for the favorites list.
 */
class HouseLoaderFavoriteListener implements DialogInterface.OnClickListener {
	final HouseLoader loader;
	
	HouseLoaderFavoriteListener(final HouseLoader loader) {
		this.loader = loader;
	}
	
	/**
	 * Favorite is a fragment, so the host's menu button puts it in the details pane.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		HouseLoader.getHouse(loader).getActivity().findViewById(R.id.btn_Menu).performClick();
	}
}
