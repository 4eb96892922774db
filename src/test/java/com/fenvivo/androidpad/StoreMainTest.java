/*
 * Robolectric tests of the StoreMain store finder. A search from Main needs a known location and
 * starts StoreMain with the county, village and coordinates. The map markers and the list are
 * filled from /store.asp, and a row or a marker opens the Store details. The tests also check the
 * pane toggle, the landscape layout and that no connection is opened on the UI thread. Two tests
 * hold the gateway log's lock to delay answers, so that they arrive after the user leaves or after
 * a store is opened. The last test checks that a reused row shows no other store's photo.
 */
package com.fenvivo.androidpad;

import static com.fenvivo.androidpad.AreaSettingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivo.gateway.Gateway;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreMainTest {
	@BeforeClass
	public static void gateway() {
		Gateway.start();
	}

	/**
	 * Weight of the StoreDetails pane in its LinearLayout, read as its share of the width.
	 */
	private static float detailWeight(StoreMain sm) {
		return ((LinearLayout.LayoutParams) sm.findViewById(R.id.StoreDetails).getLayoutParams()).weight;
	}

	/**
	 * The extras StoreMain reads, spelled as the activity expects, LONGTITUDE included; the values
	 * match the location the first test gives Main.
	 */
	private static Intent stores() {
		return new Intent().putExtra("COUNTY", "台北市").putExtra("VILLAGE", "信義區").putExtra("LATITUDE", "25.0330").putExtra("LONGTITUDE", "121.5654");
	}

	/** The gateway's log: while a test holds its lock, each request waits at the gateway. */
	static Object gatewayLog() throws Exception {
		// Gateway.handle logs through a synchronizedList, whose add locks the list itself, so a
		// thread holding this object's monitor stalls every request before it is answered.
		Field f = Gateway.class.getDeclaredField("log");
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void storesOnMapAndListOpenStore() throws Exception {
		// Addresses whose proxy was chosen on the main thread; the test expects none.
		final List<URI> onUiThread = new ArrayList<URI>();
		final ProxySelector ps = ProxySelector.getDefault();
		// The replacement hands each lookup on to the previous selector, so connections still
		// work, and it is put back once the store checks are done.
		ProxySelector.setDefault(new ProxySelector() { // notes each address opened on the UI thread
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread())
					onUiThread.add(uri);
				return ps.select(uri);
			}
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		// areaSetting, poll, markers and tap come from AreaSettingTest.
		Main main = areaSetting(R.id.btn_service);
		main.findViewById(R.id.btn_search).performClick();
		// Without a location the search starts nothing and only shows a toast.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.msg_location_unknown), ShadowToast.getTextOfLatestToast());

		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(25.0330);
		loc.setLongitude(121.5654);
		// Give a last known GPS fix at the same coordinates as stores(), so the next search can
		// start StoreMain.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		main.findViewById(R.id.btn_search).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(StoreMain.class.getName(), it.getComponent().getClassName());
		assertEquals("信義區", it.getStringExtra("VILLAGE"));

		ActivityController<StoreMain> ctl = Robolectric.buildActivity(StoreMain.class, it).setup();
		final StoreMain sm = ctl.get();
		final MapView mv = (MapView) sm.findViewById(R.id.mapview);
		// The gateway filters /store.asp by CITY and AREA, which leaves three stores for both the
		// markers and the list.
		poll(() -> markers(mv).size() == 3 && sm.findViewById(R.id.lv_store) != null
				&& ((ListView) sm.findViewById(R.id.lv_store)).getCount() == 3);
		// Log entries read "path k=v&k=v" with decoded values, so the Chinese names are compared
		// as text.
		assertTrue(Gateway.log().contains("/store.asp CITY=台北市&AREA=信義區&CLASS1=2"));
		poll(() -> Gateway.log().contains("/image.asp s=1&i=S01.jpg"));
		// the list's loader keeps each store's photo on disk
		poll(() -> FenviVoDbAdapter.determineStorageLocation(sm, "fenvivoS03.jpg_s1").exists());
		ListView lv = (ListView) sm.findViewById(R.id.lv_store);
		// getView builds a fresh row for position 2, the third store.
		assertEquals("吳興直營店", ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_store_name)).getText());

		// a row tap opens Store
		lv.performItemClick(null, 2, 2);
		// Run the posted fragment transaction that puts Store into the details pane.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("吳興直營店", ((TextView) sm.findViewById(R.id.tv_store_name)).getText());
		// a marker tap opens Store
		tap(mv, new LatLng(25.0356, 121.5632));
		// The marker at those coordinates belongs to the second store.
		assertEquals("世貿直營店", ((TextView) sm.findViewById(R.id.tv_store_name)).getText());
		poll(() -> Gateway.log().contains("/image.asp s=2&i=S02.jpg"));
		ProxySelector.setDefault(ps);
		// The empty list shows that no address was opened on the main thread during all of the
		// above.
		assertEquals("[]", onUiThread.toString());

		// narrow pane: no buttons; the toggle widens it and shows them
		assertEquals(View.GONE, sm.findViewById(R.id.llBtA01).getVisibility());
		sm.findViewById(R.id.ibtn_StoreScreenChg).performClick();
		// The toggle animates, so this polls until the button is back and the pane has widened
		// past 0.85.
		poll(() -> sm.findViewById(R.id.ibtn_StoreScreenChg).getVisibility() == View.VISIBLE && detailWeight(sm) > 0.85f);
		assertEquals(View.VISIBLE, sm.findViewById(R.id.llBtA01).getVisibility());

		sm.findViewById(R.id.btn_navigation).performClick();
		// saddr prints the fix as plain doubles ("25.033"), while daddr uses six decimals.
		assertEquals("http://maps.google.com/maps?saddr=25.033,121.5654&daddr=25.035600,121.563200",
				shadowOf(sm).getNextStartedActivity().getDataString());
		sm.findViewById(R.id.btn_StreetView).performClick();
		assertTrue(shadowOf(sm).getNextStartedActivity().getDataString().startsWith("google.streetview:cbll=25.035600,121.563200"));

		// and the toggle narrows it again
		sm.findViewById(R.id.ibtn_StoreScreenChg).performClick();
		poll(() -> sm.findViewById(R.id.ibtn_StoreScreenChg).getVisibility() == View.VISIBLE && detailWeight(sm) < 0.2f);
		assertEquals(View.GONE, sm.findViewById(R.id.llBtA01).getVisibility());

		// landscape: a fixed pane without the toggle, buttons shown
		Configuration land = new Configuration(sm.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ctl.configurationChange(land);
		// In landscape the pane has a fixed weight of about 0.4.
		assertEquals(0.4f, detailWeight(sm), 0.01f);
		assertEquals(View.GONE, sm.findViewById(R.id.ibtn_StoreScreenChg).getVisibility());
		assertEquals(View.VISIBLE, sm.findViewById(R.id.llBtA01).getVisibility());
	}

	@Test
	public void listComesAfterLeavingDuringLoad() throws Exception {
		ActivityController<StoreMain> ctl;
		// The store request made during setup cannot be answered until the lock is released, which
		// happens only after pause, save and stop.
		synchronized (gatewayLog()) { // the gateway answers only once the user has left
			ctl = Robolectric.buildActivity(StoreMain.class, stores()).setup().pause().saveInstanceState(new Bundle()).stop();
		}
		final StoreMain sm = ctl.get();
		// The list must still fill in once the held answer arrives after stop.
		poll(() -> sm.findViewById(R.id.lv_store) != null && ((ListView) sm.findViewById(R.id.lv_store)).getCount() == 3);
	}

	@Test
	public void storeOpenedWhileListLoads() throws Exception {
		int n = Gateway.log().size();
		final StoreMain sm;
		synchronized (gatewayLog()) { // the map's request waits until the activity is up
			sm = Robolectric.buildActivity(StoreMain.class, stores()).setup().get();
		}
		// After the lock is released, the held map request is logged and answered; this waits for
		// that before the lock is taken again.
		while (Gateway.log().size() == n)
			Thread.sleep(10);
		synchronized (gatewayLog()) { // and the list's until a store is opened, as a marker tap does
			// The StoreList fragment is shown while its own request is held by the lock.
			poll(() -> sm.getSupportFragmentManager().findFragmentById(R.id.StoreDetails) instanceof StoreList);
			HashMap<String, String> store = new HashMap<String, String>();
			// A marker's snippet carries the store's JSON; marker 1 here is the second store.
			store.put("json", markers((MapView) sm.findViewById(R.id.mapview)).get(1).getSnippet());
			((StoreMap) sm.getSupportFragmentManager().findFragmentById(R.id.StoreMap)).showStoreFragment(store);
		}
		// The latest dialog is the list's wait dialog, which must close once the held answer is
		// finally given.
		final Dialog wait = ShadowDialog.getLatestDialog();
		poll(() -> !wait.isShowing());
		// The opened store must stay shown after the list finishes loading behind it.
		assertEquals("世貿直營店", ((TextView) sm.findViewById(R.id.tv_store_name)).getText());
	}

	@Test
	public void recycledRowShowsNoOtherStoresPhoto() throws Exception {
		// A plain Activity is enough context to test both adapters without StoreMain.
		Activity a = Robolectric.setupActivity(Activity.class);
		StoreInfo s1 = new StoreInfo(), s2 = new StoreInfo();
		// s1 has a gateway photo; s2 has none.
		s1.pic1 = FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=S01.jpg";
		s2.pic1 = "";
		StoreItemAdapter items = new StoreItemAdapter(a, R.layout.store_list_item, new ArrayList<StoreInfo>(Arrays.asList(s1, s2)));
		View row = items.getView(0, null, null);
		final ImageView iv = (ImageView) row.findViewById(R.id.iv_store_photo);
		// A resource id of -1 means the drawable did not come from a resource, so the downloaded
		// photo has arrived.
		poll(() -> shadowOf(iv.getDrawable()).getCreatedFromResId() == -1);
		// Row 0's view is reused for s2, which must show the pic_prepare placeholder rather than
		// s1's photo.
		items.getView(1, row, null);
		assertEquals(R.drawable.pic_prepare, shadowOf(iv.getDrawable()).getCreatedFromResId());

		Map<String, String> m = new HashMap<String, String>();
		for (String k : new String[] { "CNAME", "ADDRESS", "FNAME", "TEL" })
			m.put(k, k);
		// Two rows but only one bitmap, so when row 0's view is reused for row 1 it must fall back
		// to the placeholder.
		StoreAdapter photos = new StoreAdapter(a, Arrays.asList(m, m), Arrays.asList(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		row = photos.getView(0, null, null);
		photos.getView(1, row, null);
		assertEquals(R.drawable.pic_prepare, shadowOf(((ImageView) row.findViewById(R.id.iv_store_photo)).getDrawable()).getCreatedFromResId());
	}
}
