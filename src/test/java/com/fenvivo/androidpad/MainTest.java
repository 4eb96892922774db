/*
 * Robolectric tests for the start screen Main and for the favorites rules and local file names in
 * FenviVoDbAdapter. start() can seed a GPS last-known location before Main is built. click()
 * presses a button, idles the looper and returns the next started intent. That intent is null when
 * the button only swapped a fragment inside Main.
 */
package com.fenvivo.androidpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.fenvivo.gateway.Gateway;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@BeforeClass
	public static void gateway() {
		Gateway.start();
	}

	private static Main start(boolean located) {
		// The GPS provider is enabled and given a last-known location before setup(), so Main can
		// read it when it is created.
		if (located) {
			LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(25.0330);
			loc.setLongitude(121.5654);
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		}
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static Intent click(Main main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void menuReachesEveryScreen() {
		Main main = start(true);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.weather_container) instanceof Weather);

		// City search starts no activity. It puts AreaSetting into fragment2_container, with FROM
		// carried as the string form of the resource id in the "datas" HashMap.
		assertNull(click(main, R.id.btn_find_city));
		Fragment area = main.getSupportFragmentManager().findFragmentById(R.id.fragment2_container);
		assertTrue(area instanceof AreaSetting);
		assertEquals(String.valueOf(R.string.title_find_city), ((java.util.HashMap) area.getArguments().getSerializable("datas")).get("FROM"));
		click(main, R.id.btn_service);
		area = main.getSupportFragmentManager().findFragmentById(R.id.fragment2_container);
		assertEquals(String.valueOf(R.string.title_service), ((java.util.HashMap) area.getArguments().getSerializable("datas")).get("FROM"));

		// The 720 button starts HouseMain with FROM as an int, C720 true and the location's
		// coordinates as strings.
		Intent it = click(main, R.id.btn_real720);
		assertEquals(HouseMain.class.getName(), it.getComponent().getClassName());
		assertEquals(R.string.title_real720, it.getIntExtra("FROM", 0));
		assertTrue(it.getBooleanExtra("C720", false));
		assertEquals(25.0330, Double.parseDouble(it.getStringExtra("LATITUDE")), 1e-9);
		assertEquals(121.5654, Double.parseDouble(it.getStringExtra("LONGTITUDE")), 1e-9);
		assertEquals(ShowCF.class.getName(), click(main, R.id.btn_about).getComponent().getClassName());
		assertEquals(HouseCamera.class.getName(), click(main, R.id.btn_camera).getComponent().getClassName());
	}

	@Test
	public void real720NeedsALocation() {
		// Without a known location the 720 button starts nothing.
		assertNull(click(start(false), R.id.btn_real720));
	}

	@Test
	public void favoriteRules() {
		FenviVoDbAdapter db = new FenviVoDbAdapter(RuntimeEnvironment.getApplication()).open();
		ContentValues v = new ContentValues();
		v.put("house_id", 1001);
		v.put("json", "{\"ID\":\"1001\"}");
		// The ContentValues is reused: the second insert replaces house_id and cancel but keeps
		// the same JSON.
		v.put("cancel", "1");
		db.insert("favorites", v);
		v.put("house_id", 1002);
		v.put("cancel", "0");
		db.insert("favorites", v);
		assertTrue(db.isFavoriteExists(1001));
		assertFalse(db.isFavoriteExists(1003));

		ContentValues json = new ContentValues();
		json.put("json", "{\"ID\":\"1001\",\"PRICE\":\"900萬\"}");
		// The update touches only row 1001, so 1002 keeps the original JSON.
		db.update("favorites", json, 1001);
		assertEquals("{\"ID\":\"1001\",\"PRICE\":\"900萬\"}", db.getFavoriteJson(1001));
		assertEquals("{\"ID\":\"1001\"}", db.getFavoriteJson(1002));

		// The row with cancel "0" is the one removed, and cancel "1" rows stay. The return value
		// is the number of rows deleted.
		assertEquals(1, db.deleteCanceledFavorites());
		assertTrue(db.isFavoriteExists(1001));
		assertFalse(db.isFavoriteExists(1002));
		Cursor c = db.getAllFavorites();
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void localPictureNames() {
		String s1 = FenviVoDbAdapter.getLocalImageFileName("1001_1.jpg", "s1");
		// The second argument changes the name, so the same file under two suffixes never
		// collides.
		assertNotEquals(s1, FenviVoDbAdapter.getLocalImageFileName("1001_1.jpg", "s2"));
		// A leading "fenvivo" is kept in front of the same name the bare file gets.
		assertEquals("fenvivo" + s1, FenviVoDbAdapter.getLocalImageFileName("fenvivo1001_1.jpg", "s1"));
		File f = FenviVoDbAdapter.determineStorageLocation(RuntimeEnvironment.getApplication(), "fenvivo/video/a.mp4");
		// The parent directories are created.
		assertTrue(f.getParentFile().isDirectory());
	}
}
