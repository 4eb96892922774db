/*
 * Sets up the launcher screen: it places the Weather fragment once and wires five menu buttons.
 * Two of them swap an AreaSetting fragment, told which menu it came from, into the second
 * container; the others start HouseMain at the device's last known position, ShowCF or
 * HouseCamera.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The launcher: the weather beside a menu that reaches every screen. Houses by city and service
 * stores start in AreaSetting, which goes into R.id.fragment2_container as Road does.
 */
public class Main extends FragmentActivity {
	private static final String TAG = Main.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// After a recreation the fragment manager restores Weather itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.weather_container, new Weather()).commit();
		}

		findViewById(R.id.btn_find_city).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAreaSetting(R.string.title_find_city);
			}
		});
		findViewById(R.id.btn_service).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAreaSetting(R.string.title_service);
			}
		});
		findViewById(R.id.btn_real720).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Location loc = getLastKnownLocation(Main.this);
				// Without a fix there is nothing to search around, so the user gets a message and
				// no activity starts.
				if (loc == null) {
					Toast.makeText(Main.this, R.string.msg_location_unknown, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent it = new Intent(Main.this, HouseMain.class);
				// FROM travels as an int resource id here; the coordinates go as strings, the
				// longitude under the key LONGTITUDE as spelled.
				it.putExtra("FROM", R.string.title_real720);
				it.putExtra("C720", true);
				it.putExtra("LATITUDE", String.valueOf(loc.getLatitude()));
				it.putExtra("LONGTITUDE", String.valueOf(loc.getLongitude()));
				startActivity(it);
			}
		});
		findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, ShowCF.class));
			}
		});
		findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, HouseCamera.class));
			}
		});
	}

	private void showAreaSetting(int from) {
		HashMap<String, String> tmp = new HashMap<String, String>();
		// Here FROM is the resource id turned into a decimal string, since the argument map holds
		// only strings.
		tmp.put("FROM", String.valueOf(from));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace rather than add, so a second menu press swaps out the earlier fragment instead
		// of stacking on it.
		ft.replace(R.id.fragment2_container, new AreaSetting().newInstance(tmp));
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/**
	 * The last known location of the best enabled provider, or null.
	 */
	static Location getLastKnownLocation(Context context) {
		try {
			LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// getSystemService, the provider choice and the lookup share one try, so any exception
			// from them is logged and returned as null.
			return locMan.getLastKnownLocation(locMan.getBestProvider(new Criteria(), true));
		} catch (Exception e) {
			Log.e(TAG, "Main location:" + e.getMessage());
			return null;
		}
	}
}
