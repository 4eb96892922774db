package com.fenvivo.androidpad;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import org.json.JSONObject;

// SKELETON: to be written
public class Favorite extends Fragment {
	public interface CallBackInterface {
		public void setFavoriteObject(Favorite fav);
		public void UpdatePageFocus(int actionbar_id);
		public void processHouseMapHouseSelected(JSONObject json);
		public void setHouseDetailFragment(House house);
	}

	public void chgFavoriteManager(boolean manage) {
	}

	public Favorite newInstance(HashMap datas) {
		Favorite f = new Favorite();
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);
		return f;
	}
}
