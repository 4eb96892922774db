/*
 * Only hides house.m_reserveDlg; the dialog object and its views persist, and ReserveClickListener
 * later reshows it after switching panels.
 */
package com.fenvivo.androidpad;

import android.view.View;

/**
 * The OK panel's button closes the reservation dialog with hide(), as Cancel does, so it can be
 * shown again.
 */
class ReserveOkListener implements View.OnClickListener {
	final House house;

	ReserveOkListener(final House house) {
		this.house = house;
	}

	public void onClick(View v) {
		house.m_reserveDlg.hide();
	}
}
