/*
 * Shows the advanced search form, refills it from the previous criteria, and on search builds a
 * JSON object from every field and restarts HouseMain with it. Parallel key and view-id arrays
 * drive both the refilling and the collecting, so a new criterion needs its key and its id at the
 * same index of the matching pair. The host activity must implement CallBackInterface, and this
 * page reports itself to the host before it reads any view.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The advanced search criteria. Searching starts HouseMain again with them as SEARCH, and the
 * map and list loaders send every key of it.
 */
public class AdvSearch extends Fragment {
	private final String TAG = AdvSearch.class.getSimpleName();
	CallBackInterface mInterface;
	HashMap m_datas;

	// The criteria as house_new.asp names them, by the kind of field that holds them.
	private static final String[] TEXT_KEYS = { "PRICE1", "PRICE2", "HAREA1", "HAREA2", "ROOM", "POSITION1", "POSITION2", "KEYWORD" };
	/**
	 * Must keep the length and order of TEXT_KEYS; index i of one belongs to index i of the other.
	 */
	private static final int[] TEXT_IDS = { R.id.et_price1, R.id.et_price2, R.id.et_harea1, R.id.et_harea2, R.id.et_room, R.id.et_position1, R.id.et_position2, R.id.et_keyword };
	// The first entry of each spinner is 不限, sent as an empty value.
	private static final String[] SPINNER_KEYS = { "TYPE_ATTR", "PARKING", "DIRECTION" };
	private static final int[] SPINNER_IDS = { R.id.sp_type_attr, R.id.sp_parking, R.id.sp_direction };
	/**
	 * The entries of each spinner; the saved text is looked up in them to restore the position.
	 */
	private static final int[] SPINNER_ARRAYS = { R.array.adv_type_attr, R.array.adv_parking, R.array.adv_direction };
	// Age brackets, each "1" when chosen.
	private static final String[] CHECK_KEYS = { "AGE1", "AGE2", "AGE3" };
	private static final int[] CHECK_IDS = { R.id.cb_age1, R.id.cb_age2, R.id.cb_age3 };

	public interface CallBackInterface {
		public void processAdvLinearLayoutHidden(AdvSearch adv);
		public void UpdatePageFocus(int layout_id);
	}

	/**
	 * Called on a throwaway instance; returns a new fragment whose arguments carry datas, which
	 * onCreateView reads back.
	 */
	public AdvSearch newInstance(HashMap datas) {
		AdvSearch f = new AdvSearch();
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time when the host lacks the callbacks, rather than at their first
			// use.
			mInterface = (CallBackInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AdvSearch.CallBackInterface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The search button needs FROM, LATITUDE and LONGTITUDE in datas as strings; SEARCH is
		// optional.
		m_datas = (HashMap) getArguments().getSerializable("datas");
		return inflater.inflate(R.layout.advance_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mInterface.UpdatePageFocus(R.layout.advance_setting);
		mInterface.processAdvLinearLayoutHidden(this);

		// The last search fills the fields again.
		if (m_datas.containsKey("SEARCH")) {
			try {
				// SEARCH is the string that the search button below builds.
				JSONObject search = new JSONObject((String) m_datas.get("SEARCH"));
				for (int i = 0; i < TEXT_KEYS.length; i++) {
					((EditText) getView().findViewById(TEXT_IDS[i])).setText(search.optString(TEXT_KEYS[i]));
				}
				for (int i = 0; i < SPINNER_KEYS.length; i++) {
					Spinner sp = (Spinner) getView().findViewById(SPINNER_IDS[i]);
					// Restores by text: a value not in the array gives -1, which Math.max turns
					// into 0, the 不限 entry; a saved empty value also lands there unless the array
					// holds an empty string.
					int pos = Arrays.asList(getResources().getStringArray(SPINNER_ARRAYS[i])).indexOf(search.optString(SPINNER_KEYS[i]));
					sp.setSelection(Math.max(pos, 0));
				}
				for (int i = 0; i < CHECK_KEYS.length; i++) {
					((CheckBox) getView().findViewById(CHECK_IDS[i])).setChecked("1".equals(search.optString(CHECK_KEYS[i])));
				}
			} catch (Exception e) {
				Log.e(TAG, "SEARCH:" + e.getMessage());
			}
		}

		Button btn_search = (Button) getView().findViewById(R.id.btn_adv_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Every key goes in, empty when unset: the loaders stop adding criteria at the
					// first missing one.
					JSONObject search = new JSONObject();
					for (int i = 0; i < TEXT_KEYS.length; i++) {
						search.put(TEXT_KEYS[i], ((EditText) getView().findViewById(TEXT_IDS[i])).getText().toString().trim());
					}
					for (int i = 0; i < SPINNER_KEYS.length; i++) {
						Spinner sp = (Spinner) getView().findViewById(SPINNER_IDS[i]);
						// Position 0 is sent as an empty value instead of its label.
						search.put(SPINNER_KEYS[i], sp.getSelectedItemPosition() > 0 ? sp.getSelectedItem().toString() : "");
					}
					for (int i = 0; i < CHECK_KEYS.length; i++) {
						search.put(CHECK_KEYS[i], ((CheckBox) getView().findViewById(CHECK_IDS[i])).isChecked() ? "1" : "");
					}
					Intent it = new Intent(getActivity(), HouseMain.class);
					// FROM is stored as a string but passed on as an Integer; a non-numeric FROM
					// throws here, and the click then only logs.
					it.putExtra("FROM", Integer.valueOf((String) m_datas.get("FROM")));
					it.putExtra("LATITUDE", (String) m_datas.get("LATITUDE"));
					// Same key spelling as AreaSetting uses.
					it.putExtra("LONGTITUDE", (String) m_datas.get("LONGTITUDE"));
					it.putExtra("SEARCH", search.toString());
					startActivity(it);
					// The current activity closes, so the new HouseMain takes its place.
					getActivity().finish();
				} catch (Exception e) {
					Log.e(TAG, "btn_adv_search:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * 0 hides the button row; any other value shows it.
	 */
	public void trunLinearLayoutHiddenStatus(int status) {
		// Uses getView, so it works only once the view has been created.
		LinearLayout llBtn = (LinearLayout) getView().findViewById(R.id.llAdvBtn);
		if (status == 0) {
			llBtn.setVisibility(View.GONE);
		} else {
			llBtn.setVisibility(View.VISIBLE);
		}
	}
}
