package com.fenvivo.androidpad;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import org.json.JSONObject;

// SKELETON: to be written
public class AdvSearch extends Fragment {
	public interface CallBackInterface {
		public void processAdvLinearLayoutHidden(AdvSearch adv);
		public void UpdatePageFocus(int actionbar_id);
	}

	public void trunLinearLayoutHiddenStatus(int status) {
	}

	public AdvSearch newInstance(HashMap datas) {
		AdvSearch f = new AdvSearch();
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);
		return f;
	}
}
