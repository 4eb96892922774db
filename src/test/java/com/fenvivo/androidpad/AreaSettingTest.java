/*
 * Drives the road picker reached from Main's menu: the road list filling from the gateway, a pick
 * flowing back into AreaSetting and on to HouseMain's map, and the retry dialog and thread rules
 * when the request fails or the fragment has gone. Loaders post to the main looper, so the helpers
 * either idle it while polling or hold it still to catch a message before it is handled.
 */
package com.fenvivo.androidpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivo.gateway.Gateway;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AreaSettingTest {
	@BeforeClass
	public static void gateway() {
		Gateway.start();
	}

	static void poll(Callable<Boolean> done) throws Exception {
		// Idles first so anything posted since the last round is applied before done is asked;
		// fails after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	static List<Marker> markers(MapView mv) throws Exception {
		// Reads the map's private field markers by reflection.
		Field f = GoogleMap.class.getDeclaredField("markers");
		f.setAccessible(true);
		return (List<Marker>) f.get(mv.getMap());
	}

	private static double wy(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		// Mercator y over the world width, growing southwards; only differences are used, so the
		// usual 0.5 offset is left off. At 0° it is 0.
		return -Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	/** A tap just above p, where a marker's icon sits, as DOWN and UP on the MapView. */
	static void tap(MapView mv, LatLng p) {
		CameraPosition c = mv.getMap().getCameraPosition();
		// World width in pixels at this zoom: 8,388,608 at zoom 15, where 0.001° of longitude is
		// about 23.3 px.
		double size = 256 * Math.pow(2, c.zoom);
		float x = (float) ((p.longitude - c.target.longitude) / 360 * size + mv.getWidth() / 2.0);
		float y = (float) ((wy(p.latitude) - wy(c.target.latitude)) * size + mv.getHeight() / 2.0) - 5;
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Main's menu button into AreaSetting, with the county and district typed in. */
	static Main areaSetting(int button) {
		Main main = Robolectric.setupActivity(Main.class);
		main.findViewById(button).performClick();
		// Runs the fragment transaction the button committed, so the AreaSetting fields exist
		// before they are typed into.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) main.findViewById(R.id.et_county)).setText("台北市");
		((EditText) main.findViewById(R.id.et_village)).setText("信義區");
		return main;
	}

	@Test
	public void roadPickedOpensHouseMainCentredOnIt() throws Exception {
		final Main main = areaSetting(R.id.btn_find_city);
		main.findViewById(R.id.btn_road).performClick();
		// Checks lv_road for null first, since the Road fragment may not be in place on the first
		// rounds.
		poll(() -> main.findViewById(R.id.lv_road) != null && ((ListView) main.findViewById(R.id.lv_road)).getCount() == 4);
		ListView lv = (ListView) main.findViewById(R.id.lv_road);
		assertTrue(Gateway.log().contains("/road.asp city=台北市&area=信義區"));
		assertEquals("松仁路", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_road_name)).getText());
		// Picks the second row, the one whose name is checked above.
		lv.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// back in AreaSetting: the road on its button, county and district kept
		assertEquals("松仁路", ((Button) main.findViewById(R.id.btn_road)).getText().toString());
		assertEquals("信義區", ((EditText) main.findViewById(R.id.et_village)).getText().toString());
		main.findViewById(R.id.btn_search).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(HouseMain.class.getName(), it.getComponent().getClassName());
		assertEquals(R.string.title_find_city, it.getIntExtra("FROM", 0));

		HouseMain hm = Robolectric.buildActivity(HouseMain.class, it).setup().get();
		final MapView mv = (MapView) hm.findViewById(R.id.mapview);
		poll(() -> markers(mv).size() > 0);
		// The map is centred within 1e-5 degrees of these coordinates.
		assertEquals(25.0361, mv.getMap().getCameraPosition().target.latitude, 1e-5);
		assertEquals(121.5683, mv.getMap().getCameraPosition().target.longitude, 1e-5);
		tap(mv, markers(mv).get(0).getPosition());
		String desc = ((TextView) mv.findViewById(R.id.description)).getText().toString();
		// desc is also the failure message, so a wrong text shows up in the report.
		assertTrue(desc, desc.contains("萬/") && !desc.contains("距離"));
	}

	@Test
	public void failedRoadRequestOffersRetry() throws Exception {
		Main main = areaSetting(R.id.btn_service);
		Gateway.setDown(true);
		try {
			main.findViewById(R.id.btn_road).performClick();
			poll(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				// ProgressDialog is itself an AlertDialog, so it is excluded to wait for the error
				// dialog proper.
				return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
			});
		} finally {
			// Restored in finally so a failed wait cannot leave the gateway down for later tests.
			Gateway.setDown(false);
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button, which retries with the gateway up again, the list fills with
		// the four roads.
		final ListView lv = (ListView) main.findViewById(R.id.lv_road);
		poll(() -> lv.getCount() == 4);
	}

	/** Road opened from AreaSetting, its loader's message waiting, unhandled, on the main thread. */
	private static Road roadLoaded(Main main, int what) throws Exception {
		main.findViewById(R.id.btn_road).performClick();
		// Makes the Road transaction happen at once so findFragmentById can return it.
		main.getSupportFragmentManager().executePendingTransactions();
		Road road = (Road) main.getSupportFragmentManager().findFragmentById(R.id.fragment2_container);
		long end = System.currentTimeMillis() + 10000;
		// The main looper is never idled here, so the loader's message stays queued for the caller
		// to inspect.
		while (!road.handler.hasMessages(what)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return road;
	}

	@Test
	public void roadWithoutNetworkOffersRetry() throws Exception {
		Main main = areaSetting(R.id.btn_service);
		// With no active network the loader is expected to post GATEWAY_API_FAILURE.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		roadLoaded(main, FenviVoDbAdapter.GATEWAY_API_FAILURE);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The exact class check rules out a ProgressDialog still on screen.
		assertTrue(d.getClass() == AlertDialog.class && d.isShowing());
	}

	@Test
	public void roadRowsChangeOnlyOnTheMainThread() throws Exception {
		Main main = areaSetting(R.id.btn_service);
		roadLoaded(main, FenviVoDbAdapter.GATEWAY_API_SUCCESS);
		ListView lv = (ListView) main.findViewById(R.id.lv_road);
		// Zero while the success message is still queued: the rows come only from its handling on
		// the main thread.
		assertEquals(0, lv.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, lv.getAdapter().getCount());
	}

	@Test
	public void failedRoadAfterLeavingItShowsNothing() throws Exception {
		Main main = areaSetting(R.id.btn_service);
		Road road;
		Gateway.setDown(true);
		try {
			road = roadLoaded(main, FenviVoDbAdapter.GATEWAY_API_FAILURE);
		} finally {
			Gateway.setDown(false);
		}
		// the fragment leaves its activity before the message is handled
		main.getSupportFragmentManager().beginTransaction().remove(road).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the failure with no fragment attached must open no dialog, so the latest one is
		// not showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
