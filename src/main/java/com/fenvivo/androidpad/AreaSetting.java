/*
 * Takes a county and district from the user and lets them pick a road, then starts a search
 * activity with coordinates. The road button hands the area to the Road fragment. When datas has
 * SOURCE set to the road layout id, it also carries ROAD, LATITUDE and LONGTITUDE, which this page
 * uses. The search button uses those coordinates when present and otherwise the device's last
 * known location, then opens StoreMain for the service page and HouseMain for every other page.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * County, district and road, then HouseMain or StoreMain by FROM. County and district are kept in
 * SharedPreferences, since Road's way back carries neither.
 */
public class AreaSetting extends Fragment {
	private final String TAG = AreaSetting.class.getSimpleName();
	View mViewContainer;
	HashMap m_datas;
	private SharedPreferences m_pref;
	private EditText m_county;
	private EditText m_village;

	public Fragment newInstance(HashMap datas) {
		AreaSetting f = new AreaSetting();
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mViewContainer = inflater.inflate(R.layout.area_setting, container, false);
		m_datas = (HashMap) getArguments().getSerializable("datas");
		return mViewContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// FROM is a string resource id stored as text; it titles the page and picks the target
		// activity.
		final int from = Integer.valueOf((String) m_datas.get("FROM"));
		// The way back from Road carries the road picked and its location.
		final boolean hasRoad = String.valueOf(R.layout.road).equals(m_datas.get("SOURCE"));

		((TextView) getView().findViewById(R.id.tv_area_title)).setText(from);
		// The prefs file is named by the class, so county and village survive the trip to Road and
		// back.
		m_pref = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		m_county = (EditText) getView().findViewById(R.id.et_county);
		m_village = (EditText) getView().findViewById(R.id.et_village);
		// Filled from prefs rather than datas, so the last typed area also shows on a fresh open.
		m_county.setText(m_pref.getString("county", ""));
		m_village.setText(m_pref.getString("village", ""));

		Button btn_road = (Button) getView().findViewById(R.id.btn_road);
		if (hasRoad)
			btn_road.setText((String) m_datas.get("ROAD"));
		else
			btn_road.setText(R.string.btn_road_select);
		btn_road.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveArea();
				HashMap tmp = new HashMap();
				tmp.put("county", m_county.getText().toString());
				tmp.put("village", m_village.getText().toString());
				// Road gets only county, village and FROM.
				tmp.put("FROM", m_datas.get("FROM"));

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Road df = new Road().newInstance(tmp);
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// Road replaces this fragment in fragment2_container, and no back-stack entry is
				// added.
				ft.replace(R.id.fragment2_container, df);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		});

		Button btn_search = (Button) getView().findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveArea();
				String lat, lon;
				// A picked road's coordinates win over the device location.
				if (hasRoad) {
					lat = (String) m_datas.get("LATITUDE");
					lon = (String) m_datas.get("LONGTITUDE");
				} else {
					Location loc = Main.getLastKnownLocation(getActivity());
					// With neither a road nor a last known location there is no point to search
					// around, so it stops with a toast.
					if (loc == null) {
						Toast.makeText(getActivity(), R.string.msg_location_unknown, Toast.LENGTH_SHORT).show();
						return;
					}
					lat = String.valueOf(loc.getLatitude());
					lon = String.valueOf(loc.getLongitude());
				}
				Intent it;
				// The service page goes to stores, filtered by the area; every other FROM goes to
				// houses, which get FROM instead of the area.
				if (from == R.string.title_service) {
					it = new Intent(getActivity(), StoreMain.class);
					it.putExtra("COUNTY", m_county.getText().toString());
					it.putExtra("VILLAGE", m_village.getText().toString());
				} else {
					it = new Intent(getActivity(), HouseMain.class);
					it.putExtra("FROM", from);
				}
				// Coordinates travel as strings in both cases.
				it.putExtra("LATITUDE", lat);
				it.putExtra("LONGTITUDE", lon);
				startActivity(it);
			}
		});
	}

	/**
	 * commit writes before it returns, so the values are stored before the fragment is replaced or
	 * a new activity starts.
	 */
	private void saveArea() {
		m_pref.edit().putString("county", m_county.getText().toString())
				.putString("village", m_village.getText().toString()).commit();
	}
}
