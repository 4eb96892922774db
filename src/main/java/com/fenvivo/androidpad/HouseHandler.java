/*
 * Receives the single message a HouseLoader sends for its House page on the main looper, and
 * closes the progress dialog first whatever the outcome.
 */
package com.fenvivo.androidpad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Takes the house loader's message on the main thread. Success fills the page; failure offers a
 * retry; a user stop only closes the progress dialog.
 */
class HouseHandler extends Handler {
	final House house;

	HouseHandler(final House house) {
		// Bound to the main looper, so handleMessage may touch views whichever thread sends the
		// message.
		super(Looper.getMainLooper());
		this.house = house;
	}

	@Override
	public void handleMessage(Message msg) {
		// Dismissing first means every outcome, including a user stop, ends the progress display.
		if (house.m_dlg != null) {
			house.m_dlg.dismiss();
		}
		if (msg.what == FenviVoDbAdapter.GATEWAY_API_SUCCESS) {
			house.updateData();
			// updateData rebuilt ImageList, the list the adapter shows.
			house.m_imageAdapter.notifyDataSetChanged();
			// The selection is set only after the adapter has the new data.
			house.setGalleryItemSelected();
		} else if (msg.what == FenviVoDbAdapter.GATEWAY_API_FAILURE) {
			new AlertDialog.Builder(house.getActivity())
					.setTitle(R.string.msg_title_network_fail)
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// A new loader with its own Message, under the same progress dialog.
							house.m_dlg.show();
							// Kept in m_loader, so the page holds the running loader rather than
							// the finished one.
							house.m_loader = new HouseLoader(house, house.getActivity(), HouseHandler.this);
							new Thread(house.m_loader).start();
						}
					})
					.show();
		}
	}
}
