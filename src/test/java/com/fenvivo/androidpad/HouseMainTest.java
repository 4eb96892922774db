/*
 * Robolectric tests that drive HouseMain end to end against the local Gateway, which is started
 * once for the class. Each test builds the activity from an intent carrying FROM, a fixed latitude
 * and longitude and, optionally, a SEARCH JSON. It then pumps the main looper until the map
 * markers, the details list or Gateway.log() reach the expected state. The marker and tap helpers
 * reach private members of GoogleMap and MapView by reflection. Request counts are often taken
 * before an action and compared after it, so requests already in the log do not disturb the
 * assertion.
 */
package com.fenvivo.androidpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivo.gateway.Gateway;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HouseMainTest {
	/**
	 * The most recently started activity. details(), list(), mapView() and click() all read it, so
	 * after a second start() they follow the new activity.
	 */
	HouseMain main;
	/**
	 * Every controller built goes here, so finish() can tear down all of them, including the
	 * second HouseMain that the advanced search test starts.
	 */
	List<ActivityController<HouseMain>> started = new ArrayList<ActivityController<HouseMain>>();

	@BeforeClass
	public static void gateway() {
		// Runs before any activity exists, because HouseMain already sends requests during
		// setup().
		Gateway.start();
	}

	/**
	 * FROM is a string resource id that picks the mode. The coordinates are passed as strings
	 * under the keys the activity reads. SEARCH is left out entirely when null rather than put as
	 * a null extra.
	 */
	static Intent intent(int from, String search) {
		Intent it = new Intent().putExtra("FROM", from).putExtra("LATITUDE", "25.0330").putExtra("LONGTITUDE", "121.5654");
		return search == null ? it : it.putExtra("SEARCH", search);
	}

	static void until(Callable<Boolean> c) throws Exception {
		// The condition is checked right after each idle, so results that background loaders
		// posted to the main thread are delivered first. The 50 ms sleep gives those threads time
		// to run. After about 10 s the assertTrue fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static int count(String prefix) {
		return count(prefix, "");
	}

	/**
	 * A line counts when it starts with prefix and ends with end. An empty end matches every line,
	 * so count(p) counts by prefix alone. For example, count("/house_new.asp", "&PN=2") counts
	 * requests for the second house page.
	 */
	static int count(String prefix, String end) {
		int n = 0;
		for (String s : Gateway.log()) if (s.startsWith(prefix) && s.endsWith(end)) n++;
		return n;
	}

	HouseMain start(Intent it) throws Exception {
		// setup() runs create, start and resume. The wait afterwards means start() returns only
		// once the details pane holds a HouseList with at least one row.
		ActivityController<HouseMain> ctl = Robolectric.buildActivity(HouseMain.class, it).setup();
		started.add(ctl);
		main = ctl.get();
		until(() -> list() != null && list().getCount() > 0);
		return main;
	}

	/** Loaders still running then find their fragments detached, and leave the next test alone. */
	@After
	public void finish() {
		for (ActivityController<HouseMain> ctl : started) ctl.pause().stop().destroy();
	}

	Fragment details() {
		return main.getSupportFragmentManager().findFragmentById(R.id.details);
	}

	ListView list() {
		// Returns null while the details pane holds anything other than a HouseList (House,
		// Favorite, Mortgage or nothing), so until() conditions test for null first.
		return details() instanceof HouseList ? (ListView) details().getView().findViewById(R.id.lv_house) : null;
	}

	MapView mapView() {
		return (MapView) main.findViewById(R.id.mapview);
	}

	@SuppressWarnings("unchecked")
	List<Marker> markers() throws Exception {
		// Reads a declared field named markers on GoogleMap. Every marker helper below depends on
		// that field name and on its being a List of Marker.
		Field f = GoogleMap.class.getDeclaredField("markers");
		f.setAccessible(true);
		return (List<Marker>) f.get(mapView().getMap());
	}

	/** The houses or price records on the map. */
	Set<String> shown() throws Exception {
		Set<String> t = new HashSet<String>();
		// Collects snippets into a set, so equal snippets collapse. This is why the first test
		// checks both shown().size() and markers().size(): together they catch a marker added
		// twice.
		for (Marker m : markers()) t.add(m.getSnippet());
		return t;
	}

	Marker marker(String id) throws Exception {
		Marker found = null;
		// Matches on the title. The last match wins, and null means no marker has that id.
		for (Marker m : markers()) if (id.equals(m.getTitle())) found = m;
		return found;
	}

	/** A tap on the map view at a point. */
	void tap(LatLng at) throws Exception {
		// Projects the LatLng to view pixels through MapView's private toScreen, so the touch
		// lands where that marker is drawn.
		Method m = MapView.class.getDeclaredMethod("toScreen", LatLng.class);
		m.setAccessible(true);
		PointF p = (PointF) m.invoke(mapView(), at);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same time and position form a tap, not a drag.
		mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets loader chains run out. */
	static void settle() throws Exception {
		// Idles for a fixed 20 × 50 ms with no condition. It is used before asserting that nothing
		// more happens, such as no further request or no dialog left up.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** HouseMain's progress dialog, shared by the map and the list, is up. */
	boolean dialogUp() throws Exception {
		// Null and not showing both count as down.
		Field f = HouseMain.class.getDeclaredField("m_dlg");
		f.setAccessible(true);
		Dialog d = (Dialog) f.get(main);
		return d != null && d.isShowing();
	}

	/** The House in the details pane, once it has loaded. */
	House house() throws Exception {
		// Throws ClassCastException if the pane is not a House. Until House has created its own
		// dialog, m_dlg is null and the wait keeps going.
		House h = (House) details();
		until(() -> h.m_dlg != null && !h.m_dlg.isShowing());
		return h;
	}

	View window() {
		// Takes the info window to be the last child added to the MapView.
		return mapView().getChildAt(mapView().getChildCount() - 1);
	}

	void clickRow(ListView lv, int pos) {
		// getChildAt counts visible children, so pos equals the adapter position only while the
		// list is scrolled to the top.
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void mapMarkersListPagesAndPhotos() throws Exception {
		// FROM title_find_city is the city search. Markers grow to 30 over two pages, while the
		// list holds only its first 20 rows.
		start(intent(R.string.title_find_city, null));
		// The map chains both pages of the 30 houses and then leaves no progress dialog up.
		until(() -> shown().size() == 30);
		settle();
		assertFalse(dialogUp());
		// each house once: a later page adds only its own markers
		assertEquals(30, markers().size());
		assertEquals(20, list().getCount());
		View row = list().getChildAt(0);
		assertEquals("信義富邦", text(row, R.id.tv_house_name));
		assertEquals("840萬/12.0坪/0年/大樓", text(row, R.id.tv_desc));
		ImageView photo = (ImageView) row.findViewById(R.id.iv_house_photo);
		// A created-from resource id of -1 means the drawable is no longer the placeholder
		// resource but a loaded photo.
		until(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() == -1);
		// Selecting the last of the 20 rows makes the list fetch its next page, which brings it to
		// 30.
		list().setSelection(19);
		until(() -> list().getCount() == 30);
	}

	@Test
	public void photoKeptAndSetOnlyWhileTagIsItsUrl() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ImageManager im = new ImageManager(act);
		ImageView v = new ImageView(act);
		String url = FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=1099_1.jpg";
		// The tag marks which URL the view currently wants.
		v.setTag(url);
		im.displayImage(url, act, v);
		// The tag changes before the download finishes, as when a list row is recycled, so the
		// arriving photo must not be set and the placeholder photo_prepare stays.
		v.setTag("recycled");
		until(() -> count("/image.asp s=1&i=1099_1.jpg") == 1);
		settle();
		assertEquals(R.drawable.photo_prepare, shadowOf(v.getDrawable()).getCreatedFromResId());
		v.setTag(url);
		// With the tag restored, the photo is set at once and no second request is made, so the
		// first download was kept.
		im.displayImage(url, act, v);
		assertEquals(-1, shadowOf(v.getDrawable()).getCreatedFromResId());
		assertEquals(1, count("/image.asp s=1&i=1099_1.jpg"));
	}

	@Test
	public void markerTapInfoWindowAndMapTap() throws Exception {
		// FROM title_real720 is the 720 mode. The info window's description shows the distance
		// after the price and area.
		start(intent(R.string.title_real720, null));
		until(() -> marker("1001") != null);
		tap(marker("1001").getPosition());
		assertEquals("1001", mapView().getMap().getInfoWindowMarker().getTitle());
		assertEquals("信義富邦", text(window(), R.id.title));
		assertTrue(text(window(), R.id.description).startsWith("840萬/12.0坪/距離為"));
		// Clicking the window opens the House for that marker.
		window().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		house();
		// A tap away from every marker brings the house list back.
		tap(new LatLng(25.045, 121.58));
		until(() -> list() != null);
		// a photo that cannot be had is asked for once, not again with each redraw of the window
		Gateway.setDown(true);
		try {
			tap(marker("1001").getPosition());
			settle();
			View shown = window();
			settle();
			// The same view object means the window was not rebuilt while the photo kept failing.
			assertSame(shown, window());
		} finally {
			Gateway.setDown(false);
		}
	}

	@Test
	public void serverErrorIsShownAsFailure() throws Exception {
		// the stand-in answers 500 to a price it cannot read
		Intent it = intent(R.string.title_find_city, new JSONObject().put("PRICE1", "").put("PRICE2", "2千").toString());
		// start() is not used because it waits for list rows that never arrive. The controller is
		// still recorded so finish() destroys it.
		started.add(Robolectric.buildActivity(HouseMain.class, it).setup());
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		settle();
		// one request each from the map and the list, none repeated
		assertEquals(2, Gateway.log().stream().filter(l -> l.contains("PRICE2=2千")).count());
	}

	@Test
	public void listRowOpensHouseAndFocusesItsMarker() throws Exception {
		start(intent(R.string.title_find_city, null));
		until(() -> shown().size() == 30);
		// Row 2 is the third house, 1003.
		clickRow(list(), 2);
		house();
		assertEquals("1003", mapView().getMap().getInfoWindowMarker().getTitle());
	}

	@Test
	public void priceModeLoadsEveryPageOnce() throws Exception {
		start(intent(R.string.title_find_city, null));
		until(() -> shown().size() == 30);
		settle();
		int prices = count("/price.asp");
		click(R.id.btn_price);
		until(() -> shown().size() == 25);
		settle();
		// Exactly two new price.asp requests: each page is fetched once and not again.
		assertEquals(prices + 2, count("/price.asp"));
		assertFalse(dialogUp());
		tap(markers().get(0).getPosition());
		// The first price marker's window shows a unit price.
		assertEquals("62.0萬", text(window(), R.id.tv_uprice));
		// A list row leaves price mode and focuses the house's marker.
		clickRow(list(), 0);
		until(() -> mapView().getMap().getInfoWindowMarker() != null && "1001".equals(mapView().getMap().getInfoWindowMarker().getTitle()));
		// Focused once: a later move far enough away reloads there and stays there.
		settle();
		mapView().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0530, 121.5854), 15));
		// The request writes the latitude as 25.053, with the trailing zero dropped.
		until(() -> count("/house_new.asp LA3=25.053&") == 1);
		settle();
		// The camera stays at the moved target rather than jumping back to 1001.
		assertEquals(25.053, mapView().getMap().getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void listRowWhilePricePageLoads() throws Exception {
		// Same race as the price test, but the row click comes before the price page is answered.
		start(intent(R.string.title_find_city, null));
		until(() -> shown().size() == 30);
		settle();
		// Baselines, because earlier requests are already in the log.
		int second = count("/house_new.asp", "&PN=2"), third = count("/house_new.asp", "&PN=3");
		// the row leaves price mode before the price page arrives: that page is dropped
		synchronized (StoreMainTest.gatewayLog()) { // the gateway answers only after the row's click
			click(R.id.btn_price);
			clickRow(list(), 0);
		}
		until(() -> mapView().getMap().getInfoWindowMarker() != null && "1001".equals(mapView().getMap().getInfoWindowMarker().getTitle()));
		settle();
		Set<String> titles = new HashSet<String>();
		for (Marker m : markers()) titles.add(m.getTitle());
		// All 30 markers carry distinct titles and none lacks one, so no price record is left on
		// the map.
		assertEquals(30, titles.size());
		assertFalse(titles.contains(null));
		// both house pages once; the house loaded alone chains no page (the replaced price loader
		// may still ask house_new.asp for page 1, if it reads the mode only after the click)
		assertEquals(second + 1, count("/house_new.asp", "&PN=2"));
		assertEquals(third, count("/house_new.asp", "&PN=3"));
	}

	@Test
	public void favoriteRowWithoutPhotoShowsNoEarlierPhoto() throws Exception {
		// An adapter whose first row has a bitmap and whose second row has null.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, String> row = new HashMap<String, String>();
		for (String k : "CNAME ADDR PRICE HAREA AGE TYPE_ATTR".split(" "))
			row.put(k, k);
		HouseAdapter ad = new HouseAdapter(act, Arrays.asList(row, row), Arrays.asList(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null));
		// Row 1 is drawn into the view recycled from row 0, which still holds row 0's bitmap. Row
		// 1 must reset it to photo_prepare.
		View v = ad.getView(1, ad.getView(0, null, null), null);
		assertEquals(R.drawable.photo_prepare, shadowOf(((ImageView) v.findViewById(R.id.iv_house_photo)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void advancedSearchFiltersMapAndList() throws Exception {
		// Sets a maximum price of 2000 and ticks the first age box.
		start(intent(R.string.title_find_city, null));
		click(R.id.btnAdvancedSearch);
		View v = details().getView();
		((EditText) v.findViewById(R.id.et_price2)).setText("2000");
		((CheckBox) v.findViewById(R.id.cb_age1)).setChecked(true);
		v.findViewById(R.id.btn_adv_search).performClick();
		// Searching finishes this HouseMain and starts a new one whose SEARCH JSON carries all 14
		// fields.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(14, new JSONObject(next.getStringExtra("SEARCH")).length());
		// start() records a second controller and points main at the new activity.
		start(next);
		// 1001 1002 1010 1011 1018 1027: at most 2000萬 and under 10 years old.
		until(() -> shown().size() == 6 && list().getCount() == 6);
		// Fields left unset are still sent, as empty values, and the ticked box is sent as AGE1=1.
		assertTrue(Gateway.log().contains("/house_new.asp LA3=25.0330&LO3=121.5654&CLASS1=2&LIST=0&IS720=0&PC=20&PN=1"
				+ "&PRICE1=&PRICE2=2000&HAREA1=&HAREA2=&TYPE_ATTR=&ROOM=&AGE1=1&AGE2=&AGE3=&POSITION1=&POSITION2=&PARKING=&DIRECTION=&KEYWORD="));
		click(R.id.btnAdvancedSearch);
		// Reopening the form fills it back from the SEARCH of the current intent.
		assertEquals("2000", ((EditText) details().getView().findViewById(R.id.et_price2)).getText().toString());
	}

	@Test
	public void favoritesOpenManageAndRemove() throws Exception {
		// Two favorites are seeded with cancel "1". Their JSON uses single quotes and unquoted
		// keys, which org.json's parser accepts.
		FenviVoDbAdapter db = new FenviVoDbAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		for (String id : new String[] { "1001", "1003" }) {
			ContentValues cv = new ContentValues();
			cv.put("house_id", Integer.valueOf(id));
			cv.put("json", "{ID:'" + id + "',CNAME:'n" + id + "',ADDR:'a',PRICE:'1萬',HAREA:'1坪',AGE:'1年',TYPE_ATTR:'大樓',LA:'25.0331',LO:'121.5646'}");
			cv.put("cancel", "1");
			db.insert("favorites", cv);
		}
		// A search at most 2000萬 leaves 1003 (2553萬) off the map.
		JSONObject search = new JSONObject();
		for (String k : "PRICE1 PRICE2 HAREA1 HAREA2 TYPE_ATTR ROOM AGE1 AGE2 AGE3 POSITION1 POSITION2 PARKING DIRECTION KEYWORD".split(" "))
			search.put(k, "");
		start(intent(R.string.title_find_city, search.put("PRICE2", "2000").toString()));
		// 12 houses match the 2000 limit.
		until(() -> shown().size() == 12);
		settle();
		click(R.id.btn_Menu);
		// The menu button puts Favorite in the details pane, and back returns the house list.
		assertTrue(details() instanceof Favorite);
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(list());
		click(R.id.btn_Menu);
		ListView lv = (ListView) details().getView().findViewById(R.id.lv_house);
		// The favorites row shows the name and description from the stored JSON, not from the
		// server.
		assertEquals("n1003", text(lv.getChildAt(1), R.id.tv_house_name));
		assertEquals("1萬/1坪/1年/大樓", text(lv.getChildAt(1), R.id.tv_desc));
		// The map loads 1003 alone, focuses it and leaves no progress dialog up.
		clickRow(lv, 1);
		house();
		until(() -> marker("1003") != null && marker("1003").isInfoWindowShown());
		settle();
		assertFalse(dialogUp());
		click(R.id.btn_Menu);
		click(R.id.btn_FavoriteManage);
		ListView lv2 = (ListView) details().getView().findViewById(R.id.lv_house);
		// In manage mode, a row click only marks the row for removal by showing its mask.
		clickRow(lv2, 0);
		assertEquals(View.VISIBLE, lv2.getChildAt(0).findViewById(R.id.ll_mask).getVisibility());
		// Leaving manage mode commits the removal: 1001 goes and 1003 stays, in both the list and
		// the table. Column 0 of getAllFavorites holds the house id.
		click(R.id.btn_FavoriteManage);
		assertEquals(1, lv2.getCount());
		Cursor c = db.getAllFavorites();
		assertTrue(c.moveToFirst());
		assertEquals(1003, c.getInt(0));
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void movingTheMapFarEnoughReloads() throws Exception {
		start(intent(R.string.title_find_city, null));
		until(() -> shown().size() == 30);
		settle();
		int before = count("/house_new.asp");
		// A move of 0.004° in each direction sends no new request.
		mapView().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0370, 121.5694), 15));
		settle();
		assertEquals(before, count("/house_new.asp"));
		// A move of 0.01° in each direction reloads at the new centre.
		mapView().getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0430, 121.5754), 15));
		until(() -> count("/house_new.asp LA3=25.043&LO3=121.5754&CLASS1=2&LIST=0&IS720=0&PC=20&PN=1") == 1);
	}

	@Test
	public void paneToggleAndBack() throws Exception {
		// The screen change button first widens the details pane, then collapses it to zero width
		// with a small weight.
		start(intent(R.string.title_find_city, null));
		View details = main.findViewById(R.id.details);
		ImageButton chg = (ImageButton) main.findViewById(R.id.ibtn_ScreenChg);
		chg.performClick();
		until(() -> details.getLayoutParams().width == 380 && chg.getVisibility() == View.VISIBLE);
		chg.performClick();
		until(() -> details.getLayoutParams().width == 0 && ((LinearLayout.LayoutParams) details.getLayoutParams()).weight < 0.15f
				&& chg.getVisibility() == View.VISIBLE);
		clickRow(list(), 0);
		House house = house();
		click(R.id.btn_mortgage);
		assertTrue(details() instanceof Mortgage);
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back from Mortgage returns the same House instance, not a new one.
		assertSame(house, details());
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// HouseMain is finishing only after the third back.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
