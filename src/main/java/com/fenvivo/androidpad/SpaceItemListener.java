/*
 * Turns a pick in a list dialog into a Real720 launch, passing the chosen JSON object from spaces
 * as a string extra.
 */
package com.fenvivo.androidpad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;

/**
 * A space picked by name opens Real720 with that space. The item's position is its index in
 * spaces; the dialog's context starts the activity.
 */
class SpaceItemListener implements DialogInterface.OnClickListener {
	private JSONArray m_spaces;

	SpaceItemListener(View.OnClickListener parent, JSONArray spaces) {
		m_spaces = spaces;
	}

	public void onClick(DialogInterface dialog, int which) {
		// A position outside spaces, or a dialog that is not a Dialog, ends in the catch: the
		// stack trace is printed and nothing starts.
		try {
			Context context = ((Dialog) dialog).getContext();
			Intent it = new Intent(context, Real720.class);
			it.putExtra("JSON", m_spaces.getJSONObject(which).toString());
			context.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
