/*
 * Robolectric test of Main's weather panel. The weather is first looked up by location; then an
 * area is picked from a list that must come from the local table rather than a second download.
 * The class also holds waitFor and count, which the other tests import.
 */
package com.fenvivo.androidpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivo.gateway.Gateway;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	@BeforeClass
	public static void startGateway() {
		Gateway.start();
	}

	/**
	 * The main looper is idled on each pass so posted UI work runs before the condition is
	 * checked; the loop sleeps 50 ms between passes and fails with "timed out" after about 10
	 * seconds.
	 */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Counts gateway log lines starting with prefix; Gateway.log returns a copy, so callers
	 * compare counts taken before and after.
	 */
	static int count(String prefix) {
		int n = 0;
		for (String line : Gateway.log()) if (line.startsWith(prefix)) n++;
		return n;
	}

	@Test
	public void weatherByLocationThenPickedAreaWithAreasKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted so that Main can read the fix.
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so Main finds it whichever one it asks.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location loc = new Location(p);
			loc.setLatitude(25.0330);
			loc.setLongitude(121.5654);
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).setLastKnownLocation(p, loc);
		}
		// Taken before Main starts, so the difference later shows how many times this test
		// downloaded the area list.
		int areaCalls = count("/weater_area.asp");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		final Button city = main.findViewById(R.id.btn_weather_city);
		// The city is filled in when the answer to the location search arrives; the gateway
		// returns the weather record nearest the fix.
		waitFor(() -> "台北市".equals(city.getText().toString()));
		assertEquals("28", ((TextView) main.findViewById(R.id.tv_weather_temp)).getText().toString());
		assertEquals("晴時多雲", ((TextView) main.findViewById(R.id.tv_weather_desc)).getText().toString());
		assertEquals(R.drawable.sun_cloud, shadowOf(((ImageView) main.findViewById(R.id.iv_weather)).getDrawable()).getCreatedFromResId());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Background by hour: 5–8 gives bg_01, 9–15 bg_02, 16–17 bg_03 and any other hour bg_04;
		// for example hour 16 gives bg_03.
		int bg = hour >= 5 && hour <= 8 ? R.drawable.weather_bg_01 : hour >= 9 && hour <= 15 ? R.drawable.weather_bg_02
				: hour >= 16 && hour <= 17 ? R.drawable.weather_bg_03 : R.drawable.weather_bg_04;
		assertEquals(bg, shadowOf(((ImageView) main.findViewById(R.id.iv_weather_background)).getDrawable()).getCreatedFromResId());

		// the area list went into the weather table
		FenviVoDbAdapter db = new FenviVoDbAdapter(app).open();
		// Column 0 holds the area names in stored order.
		Cursor c = db.getAllWeatherArea();
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		db.close();
		assertEquals(List.of("台北市", "新北市", "桃園市", "高雄市"), names);

		// pick an area: asked by name, the area list read from the table, not downloaded again
		city.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 3 is the fourth area, 高雄市.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		waitFor(() -> "高雄市".equals(city.getText().toString()));
		assertEquals("31", ((TextView) main.findViewById(R.id.tv_weather_temp)).getText().toString());
		assertEquals(R.drawable.sun, shadowOf(((ImageView) main.findViewById(R.id.iv_weather)).getDrawable()).getCreatedFromResId());
		// Only the first lookup downloads the area list; the pick reads it from the table.
		assertEquals(1, count("/weater_area.asp") - areaCalls);
		// The pick asks by area name, and that is the latest request.
		assertTrue(Gateway.log().get(Gateway.log().size() - 1).startsWith("/weater_search.asp area=高雄市"));
	}
}
