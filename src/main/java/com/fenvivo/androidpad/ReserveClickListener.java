/*
 * Switches the two panels of house.m_reserveDlg before show(), so a dialog that ended on its OK
 * panel opens on the form again.
 */
package com.fenvivo.androidpad;

import android.view.View;

/**
 * Shows the reservation dialog with its form, the OK panel of an earlier reservation hidden.
 */
class ReserveClickListener implements View.OnClickListener {
	final House house;

	ReserveClickListener(final House house) {
		this.house = house;
	}

	public void onClick(View v) {
		house.m_reserveDlg.findViewById(R.id.layout_form).setVisibility(View.VISIBLE);
		house.m_reserveDlg.findViewById(R.id.layout_ok).setVisibility(View.GONE);
		house.m_reserveDlg.show();
	}
}
