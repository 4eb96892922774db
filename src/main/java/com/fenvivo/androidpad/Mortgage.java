package com.fenvivo.androidpad;

import android.os.Bundle;
import android.support.v4.app.Fragment;

// SKELETON: to be written
public class Mortgage extends Fragment {
	public interface CallBackInterface {
		public void UpdatePageFocus(int actionbar_id);
	}

	public Mortgage newInstance(String price) {
		Mortgage f = new Mortgage();
		Bundle args = new Bundle();
		args.putString("price", price);
		f.setArguments(args);
		return f;
	}
}
