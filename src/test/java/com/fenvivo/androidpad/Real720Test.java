/*
 * Robolectric tests of the Real720 activity, which shows a 360° cube from up to six face pictures
 * downloaded from the local gateway. start puts a JSON space with CUBE1..CUBEn face URLs into the
 * intent, launches the activity and waits until its layout holds a TouchSurfaceView. render then
 * drives that view's renderer on a recording GL10 proxy and returns one frame's texture binds and
 * draws. The tests check the draw order for six faces, for fewer faces and for a failed face, and
 * the intro overlay and close button.
 */
package com.fenvivo.androidpad;

import static com.fenvivo.androidpad.WeatherTest.count;
import static com.fenvivo.androidpad.WeatherTest.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvivo.gateway.Gateway;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Real720Test {
	/**
	 * Base URL from Gateway.start, used to build the face URLs.
	 */
	private static String base;

	@BeforeClass
	public static void startGateway() {
		base = Gateway.start();
	}

	private Real720 start(int faces) throws Exception {
		JSONObject space = new JSONObject().put("SNAME", "客廳");
		// Only CUBE1..CUBE{faces} are set, so start(3) leaves CUBE4..CUBE6 out of the JSON.
		for (int i = 1; i <= faces; i++) space.put("CUBE" + i, base + "files/cube/1002_1_" + i + ".png");
		Intent it = new Intent().putExtra("JSON", space.toString());
		final Real720 real = Robolectric.buildActivity(Real720.class, it).setup().get();
		final LinearLayout ll = real.findViewById(R.id.ll_real720);
		// The surface view is added only after the downloads finish, so this polls until it
		// appears.
		waitFor(() -> ll.getChildCount() == 1);
		assertTrue(ll.getChildAt(0) instanceof TouchSurfaceView);
		return real;
	}

	/** Runs the cube view's renderer as its GL thread would, on a GL10 that records the calls. */
	private List<String> render(Real720 real) throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Texture names are handed out from 100 upward in call order, so the first generated
		// texture is 100 and the second 101; the expected "bind" numbers rely on this.
		final int[] next = { 100 };
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			// glGenTextures(n, textures, offset): one name is written into the array at the given
			// offset on each call.
			if (m.getName().equals("glGenTextures")) ((int[]) a[1])[(Integer) a[2]] = next[0]++;
			if (m.getName().equals("glBindTexture")) calls.add("bind " + a[1]);
			if (m.getName().equals("glDrawArrays")) calls.add("draw " + a[1] + "," + a[2]);
			// Every other GL call is ignored.
			return null;
		});
		View view = ((LinearLayout) real.findViewById(R.id.ll_real720)).getChildAt(0);
		// The renderer is private to TouchSurfaceView, so it is read by reflection.
		Field f = TouchSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) f.get(view);
		renderer.onSurfaceCreated(gl, null);
		// Binds made while textures are uploaded in onSurfaceCreated are dropped, so only the draw
		// frame's calls are returned.
		calls.clear();
		renderer.onDrawFrame(gl);
		return calls;
	}

	@Test
	public void sixFacesMakeTheCubeIntroHidesCloseFinishes() throws Exception {
		// The face downloads are counted as a difference, because the gateway log also holds
		// requests from earlier tests.
		int before = count("/files/cube/1002_1_");
		Real720 real = start(6);
		assertEquals(6, count("/files/cube/1002_1_") - before);
		// Each downloaded face must also be kept locally as CUBE<i>.jpg.
		for (int i = 1; i <= 6; i++)
			assertTrue(FenviVoDbAdapter.determineStorageLocation(real, "fenvivo/cube/CUBE" + i + ".jpg").length() > 0);
		// CUBE1 is the back face (seen first), CUBE2 the front, CUBE3 right, CUBE4 left, CUBE5 top, CUBE6 bottom
		assertEquals(List.of("bind 101", "draw 0,4", "bind 100", "draw 4,4", "bind 103", "draw 8,4",
				"bind 102", "draw 12,4", "bind 104", "draw 16,4", "bind 105", "draw 20,4"), render(real));

		View intro = real.findViewById(R.id.iv_intro);
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10,10) is enough to hide the intro overlay.
		intro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, intro.getVisibility());
		real.findViewById(R.id.btn_close).performClick();
		assertTrue(real.isFinishing());
	}

	@Test
	public void fewerThanSixFacesUseTheRawCube() throws Exception {
		Real720 real = start(3);
		List<String> calls = render(real);
		// Twelve calls are six bind/draw pairs; here the first bound texture is 101, as in the
		// six-face frame.
		assertEquals(12, calls.size());
		assertEquals("bind 101", calls.get(0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cubeIsDrawnAgainOnARecreatedSurface() throws Exception {
		Real720 real = start(6);
		// Rendering twice runs onSurfaceCreated again, which needs the face bitmaps in m_imageList
		// to be unrecycled after the first upload.
		List<String> first = render(real);
		Field f = Real720.class.getDeclaredField("m_imageList");
		f.setAccessible(true);
		for (Bitmap face : (List<Bitmap>) f.get(real)) assertFalse(face.isRecycled());
		// Each render uses a new proxy whose names restart at 100, so a correct redraw matches the
		// first frame exactly.
		assertEquals(first, render(real));
	}

	@Test
	public void aFaceThatFailedToDownloadUsesTheRawCube() throws Exception {
		JSONObject space = new JSONObject();
		// CUBE6 points at files/cube/missing.png, which the gateway answers with 404, so only five
		// faces arrive.
		for (int i = 1; i <= 6; i++) space.put("CUBE" + i, base + "files/cube/" + (i == 6 ? "missing" : "1002_1_" + i) + ".png");
		final Real720 real = Robolectric.buildActivity(Real720.class, new Intent().putExtra("JSON", space.toString())).setup().get();
		final LinearLayout ll = real.findViewById(R.id.ll_real720);
		waitFor(() -> ll.getChildCount() == 1);
		assertEquals(12, render(real).size());
	}
}
