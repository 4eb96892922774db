package com.fenvivo.androidpad;

import static com.fenvivo.androidpad.AreaSettingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivo.gateway.Gateway;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreMainTest {
	@BeforeClass
	public static void gateway() {
		Gateway.start();
	}

	private static float detailWeight(StoreMain sm) {
		return ((LinearLayout.LayoutParams) sm.findViewById(R.id.StoreDetails).getLayoutParams()).weight;
	}

	@Test
	public void storesOnMapAndListOpenStore() throws Exception {
		Main main = areaSetting(R.id.btn_service);
		main.findViewById(R.id.btn_search).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.msg_location_unknown), ShadowToast.getTextOfLatestToast());

		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(25.0330);
		loc.setLongitude(121.5654);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		main.findViewById(R.id.btn_search).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(StoreMain.class.getName(), it.getComponent().getClassName());
		assertEquals("信義區", it.getStringExtra("VILLAGE"));

		ActivityController<StoreMain> ctl = Robolectric.buildActivity(StoreMain.class, it).setup();
		final StoreMain sm = ctl.get();
		final MapView mv = (MapView) sm.findViewById(R.id.mapview);
		poll(() -> markers(mv).size() == 3 && sm.findViewById(R.id.lv_store) != null
				&& ((ListView) sm.findViewById(R.id.lv_store)).getCount() == 3);
		assertTrue(Gateway.log().contains("/store.asp CITY=台北市&AREA=信義區&CLASS1=2"));
		poll(() -> Gateway.log().contains("/image.asp s=1&i=S01.jpg"));
		ListView lv = (ListView) sm.findViewById(R.id.lv_store);
		assertEquals("吳興直營店", ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_store_name)).getText());

		// a row tap opens Store
		lv.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("吳興直營店", ((TextView) sm.findViewById(R.id.tv_store_name)).getText());
		// a marker tap opens Store
		tap(mv, new LatLng(25.0356, 121.5632));
		assertEquals("世貿直營店", ((TextView) sm.findViewById(R.id.tv_store_name)).getText());
		assertTrue(Gateway.log().contains("/image.asp s=2&i=S02.jpg"));

		// narrow pane: no buttons; the toggle widens it and shows them
		assertEquals(View.GONE, sm.findViewById(R.id.llBtA01).getVisibility());
		sm.findViewById(R.id.ibtn_StoreScreenChg).performClick();
		poll(() -> sm.findViewById(R.id.ibtn_StoreScreenChg).getVisibility() == View.VISIBLE && detailWeight(sm) > 0.85f);
		assertEquals(View.VISIBLE, sm.findViewById(R.id.llBtA01).getVisibility());

		sm.findViewById(R.id.btn_navigation).performClick();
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
		assertEquals(0.4f, detailWeight(sm), 0.01f);
		assertEquals(View.GONE, sm.findViewById(R.id.ibtn_StoreScreenChg).getVisibility());
		assertEquals(View.VISIBLE, sm.findViewById(R.id.llBtA01).getVisibility());
	}
}
