// Stand-in for the maps library's UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		// Only stored. No button appears.
		myLocationButtonEnabled = enabled;
	}
}
