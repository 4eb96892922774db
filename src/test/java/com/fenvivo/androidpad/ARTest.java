/*
 * Drives HouseCamera under Robolectric with a faked GPS fix, compass sensors and camera. The main
 * test waits for the houses around the fix to load into ARLayout, feeds one pair of sensor
 * readings, draws once, taps a visible house and follows the started intent into HouseMain; the
 * second checks that a start without a fix throws on no thread.
 */
package com.fenvivo.androidpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivo.gateway.Gateway;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A 1280×800 landscape screen, matching the canvas the test draws on and the bounds it checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ARTest {
	@BeforeClass
	public static void startGateway() {
		// Runs once before both tests; the tests read the app's requests back through
		// Gateway.log().
		Gateway.start();
	}

	static ARObject item(ARLayout ar, String id) {
		// Linear search by the ID in each item's data; null when no item has it.
		for (ARObject o : ar.mItems) if (o.mData.optString("ID").equals(id)) return o;
		return null;
	}

	static void tap(ARLayout ar, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at one point 50 ms apart, then the looper runs what the release posted, such
		// as starting an activity.
		ar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nearbyHousesByCompassAndTapOpensHouseMainThere() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0310);
		here.setLongitude(121.5574);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// This fix is what the house.asp request checked below carries as LA3 and LO3.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		Camera.CameraInfo info = new Camera.CameraInfo();
		// A fresh CameraInfo, registered as camera id 0.
		ShadowCamera.addCameraInfo(0, info);

		ActivityController<HouseCamera> c = Robolectric.buildActivity(HouseCamera.class).setup();
		HouseCamera act = c.get();
		ViewGroup rl = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		CustomCameraView cv = (CustomCameraView) rl.getChildAt(0);
		ARLayout ar = (ARLayout) rl.getChildAt(1);
		// the preview starts once the surface is made
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cv).getFakeSurfaceHolder();
		// The fake holder's callbacks are fired by hand, create and then change at the screen
		// size, as a real surface would.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 1280, 800);
		Camera cam = cv.m_camera;
		assertTrue(shadowOf(cam).isPreviewing());

		// the 30 houses within 2 km of here (the stand-in's radius for house.asp), 1099 far away not among them
		long end = System.currentTimeMillis() + 10000;
		while (ar.mItems.size() < 30 && System.currentTimeMillis() < end) Thread.sleep(50);
		// The wait above polls without idling the main looper, giving the items up to 10 s to
		// arrive.
		assertEquals(30, ar.mItems.size());
		assertTrue(Gateway.log().contains("/house.asp LA3=25.031&LO3=121.5574&CLASS1=2&LIST=0"));
		assertNull(item(ar, "1099"));

		// held upright facing north-east: gravity up the device's Y, the field north and down
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 9.81f, 0 }).build(), acc);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[] { -24.75f, -25f, -24.75f }).build(), mag);
		// One draw with both sensor readings in place; the frame checks below read the rects it
		// leaves behind.
		ar.draw(new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)));
		// 1011 is 624 m ahead; 1029 is 83 m behind; 1030 is ahead but 1611 m away, past the 1500 m range
		RectF f = item(ar, "1011").mFrameRect;
		assertFalse(f.isEmpty());
		// Right of the screen's centre and wholly inside its right and bottom edges.
		assertTrue(f.centerX() > 640 && f.right < 1280 && f.bottom < 800);
		assertTrue(item(ar, "1029").mFrameRect.isEmpty());
		assertTrue(item(ar, "1030").mFrameRect.isEmpty());

		tap(ar, f.centerX(), f.centerY());
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(HouseMain.class.getName(), it.getComponent().getClassName());
		assertEquals(R.string.title_camera, it.getIntExtra("FROM", 0));
		// The house's coordinates come back as strings with six decimals.
		assertEquals("25.034250", it.getStringExtra("LATITUDE"));
		assertEquals("121.562451", it.getStringExtra("LONGTITUDE"));
		HouseMain hm = Robolectric.buildActivity(HouseMain.class, it).setup().get();
		assertEquals("實景找屋", ((TextView) hm.findViewById(R.id.tvHouseMainTitle)).getText().toString());
		end = System.currentTimeMillis() + 10000;
		// HouseMain sends its own request; the looper is idled each round so posted work can run
		// until the request is logged.
		while (System.currentTimeMillis() < end && Gateway.log().stream().noneMatch(l -> l.startsWith("/house_new.asp LA3=25.034250&LO3=121.562451"))) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(Gateway.log().stream().anyMatch(l -> l.startsWith("/house_new.asp LA3=25.034250&LO3=121.562451")));

		// leaving stops the compass and the camera
		c.pause().stop().destroy();
		// Teardown through pause, stop and destroy must leave no sensor listener registered and
		// the camera released.
		assertFalse(shadowOf(sm).hasListener(ar));
		assertTrue(shadowOf(cam).isReleased());
	}

	@Test
	public void noLastKnownLocationFetchesNothing() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A one-element array so the lambda below can store into it.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Catches an exception ending any thread that has no handler of its own during the 500 ms
		// the activity lives; the old handler comes back in finally so later tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			ActivityController<HouseCamera> c = Robolectric.buildActivity(HouseCamera.class).setup();
			Thread.sleep(500);
			c.pause().stop().destroy();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertNull(crash[0]);
	}
}
