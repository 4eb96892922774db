/*
 * Interrupts house.m_loader whenever the dialog is cancelled, for example by Back, rather than
 * only dismissed.
 */
package com.fenvivo.androidpad;

import android.content.DialogInterface;

/**
 * Cancelling the house's progress dialog stops its loader, which then reports a user stop.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final House house;

	ProgressCancelListener(final House house) {
		this.house = house;
	}

	public void onCancel(DialogInterface dialog) {
		house.m_loader.interrupt();
	}
}
