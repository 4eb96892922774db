package com.fenvivo.androidpad;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import org.json.JSONObject;

// SKELETON: to be written
public class AreaSetting extends Fragment {

	public Fragment newInstance(HashMap datas) {
		AreaSetting f = new AreaSetting();
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);
		return f;
	}
}
