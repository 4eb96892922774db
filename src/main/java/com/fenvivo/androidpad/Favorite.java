/*
 * Lists the stored favorite houses and lets the user open one or mark several for removal.
 * loadFavorites copies each favorites row into a map that the shared HouseAdapter shows. A tap
 * either opens the house detail with the stored JSON or, in manage mode, flips the row's cancel
 * value in both the map and the database. Leaving manage mode deletes the marked rows and reloads,
 * so the list and the table agree again.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The favorites table as a list. In manage mode a tap marks a row for removal (cancel "0") or
 * takes the mark back; leaving manage mode removes the marked rows.
 */
public class Favorite extends Fragment {
	private final String TAG = Favorite.class.getSimpleName();
	CallBackInterface mInterface;
	private FenviVoDbAdapter m_dbadapter;
	/**
	 * The list the adapter shows; loadFavorites clears and refills it in place, so the adapter
	 * keeps the same reference.
	 */
	private ArrayList<HashMap<String, String>> m_favorites = new ArrayList<HashMap<String, String>>();
	private HouseAdapter m_adapter;

	public interface CallBackInterface {
		public void setFavoriteObject(Favorite fav);
		public void UpdatePageFocus(int layout_id);
		public void processHouseMapHouseSelected(JSONObject json);
		public void setHouseDetailFragment(House house);
	}

	public Favorite newInstance(HashMap datas) {
		Favorite f = new Favorite();
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mInterface = (CallBackInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Favorite.CallBackInterface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.house_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The page shares house_list with the house list, so it is named by its row layout; Back
		// then leads to the house list instead of closing the activity.
		mInterface.UpdatePageFocus(R.layout.favorite_list_item);
		mInterface.setFavoriteObject(this);
		// One adapter object, opened and closed around each use rather than held open.
		m_dbadapter = new FenviVoDbAdapter(getActivity());

		ListView lv_house = (ListView) getView().findViewById(R.id.lv_house);
		// The empty view shows while m_favorites has no rows.
		lv_house.setEmptyView(getView().findViewById(R.id.empty_list_item));
		m_adapter = new HouseAdapter(getActivity(), m_favorites, null);
		lv_house.setAdapter(m_adapter);
		lv_house.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				try {
					HashMap<String, String> row = m_favorites.get(pos);
					if (m_adapter.isFavoriteManager) {
						// Toggles between "1" and "0"; any other value, null included, becomes
						// "1".
						row.put("CANCEL", "1".equals(row.get("CANCEL")) ? "0" : "1");
						ContentValues values = new ContentValues();
						values.put("cancel", row.get("CANCEL"));
						m_dbadapter.open();
						// ID holds the house_id from column 0 of getAllFavorites, which update
						// matches on; a non-numeric value throws and the tap is only logged.
						m_dbadapter.update("favorites", values, Integer.parseInt(row.get("ID")));
						m_dbadapter.close();
						m_adapter.notifyDataSetChanged();
					} else {
						// Outside manage mode the stored JSON goes to the host before the detail
						// fragment for that house is shown.
						mInterface.processHouseMapHouseSelected(new JSONObject(row.get("json")));
						showHouseFragment(row.get("ID"));
					}
				} catch (Exception e) {
					Log.e(TAG, "onItemClick:" + e.getMessage());
				}
			}
		});
		loadFavorites();
	}

	private void loadFavorites() {
		m_favorites.clear();
		m_dbadapter.open();
		Cursor c = m_dbadapter.getAllFavorites();
		// Column order is the one getAllFavorites requests: 0 house_id, 1 json, 2 cancel.
		while (c.moveToNext()) {
			try {
				JSONObject house = new JSONObject(c.getString(1));
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("ID", c.getString(0));
				row.put("json", c.getString(1));
				// getString throws when a key is missing, so a favorite lacking any of these
				// fields stays in the table but is left out of the list.
				row.put("CNAME", house.getString("CNAME"));
				row.put("ADDR", house.getString("ADDR"));
				row.put("PRICE", house.getString("PRICE"));
				row.put("HAREA", house.getString("HAREA"));
				row.put("AGE", house.getString("AGE"));
				row.put("TYPE_ATTR", house.getString("TYPE_ATTR"));
				row.put("CANCEL", c.getString(2));
				m_favorites.add(row);
			} catch (Exception e) {
				Log.e(TAG, "loadFavorites:" + e.getMessage());
			}
		}
		// The cursor is closed before the database it reads from.
		c.close();
		m_dbadapter.close();
		m_adapter.notifyDataSetChanged();
	}

	private void showHouseFragment(String HouseID) {
		// House gets the house_id as a string.
		House df = new House().newInstance(HouseID);
		mInterface.setHouseDetailFragment(df);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.details, df);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/**
	 * true enters manage mode; false removes the rows marked "0" and leaves it.
	 */
	public void chgFavoriteManager(boolean manage) {
		// Only leaving manage mode deletes anything; entering it only changes how the adapter
		// draws the rows.
		if (!manage) {
			m_dbadapter.open();
			m_dbadapter.deleteCanceledFavorites();
			m_dbadapter.close();
			// Reloads so the deleted rows also leave the list.
			loadFavorites();
		}
		m_adapter.setFavoriteManagerFlag(manage);
		m_adapter.notifyDataSetChanged();
	}
}
