// Stand-in for the maps library's MapsInitializer: the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		// Always returns 0 and checks nothing.
		return 0;
	}
}
