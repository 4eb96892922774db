/*
 * Starts the gateway, fakes a GPS fix, launches Main through its full lifecycle and lets its work
 * settle, then draws the whole window into a bitmap and saves it as a PNG, printing the file's
 * path.
 */
package com.fenvivo.androidpad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.fenvivo.gateway.Gateway;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the gateway stand-in on this machine, Main launched in its host at the
 * stand-in's centre point, and a picture of its screen in target/main.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppStart {
	@Test
	public void start() throws Exception {
		Gateway.start();
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(25.0330);
		loc.setLongitude(121.5654);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// About three seconds in 60 rounds of 50 ms, idling the main looper each round so results
		// posted from background work reach the screen.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = main.getWindow().getDecorView();
		// The decor view holds the whole window, so its laid-out size sets the picture's size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/main.png");
		// target may not exist yet, and opening the stream would fail without it.
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Main's screen: " + out.getAbsolutePath());
	}
}
