/*
 * Robolectric tests for the House details fragment inside HouseMain. Before each test, HouseMain
 * opens in city search mode and waits until its own map loading is over. A test then opens a house
 * by id through HouseMap.showHouseFragment, the path the info window uses, and waits for House's
 * progress dialog to close. From there the tests press its share, favorite, reserve, 720 view and
 * mortgage buttons. They check the text views, the started intents, the favorites table, and
 * Gateway's request log and reservations.
 */
package com.fenvivo.androidpad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.fenvivo.gateway.Gateway;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HouseTest {
	private HouseMain main;
	private ActivityController<HouseMain> ctl;

	@BeforeClass
	public static void startGateway() {
		Gateway.start();
	}

	@Before
	public void startHouseMain() throws Exception {
		Intent it = new Intent().putExtra("FROM", R.string.title_find_city)
				.putExtra("LATITUDE", "25.0330").putExtra("LONGTITUDE", "121.5654");
		// setup() runs create, start and resume. The map starts loading at once.
		ctl = Robolectric.buildActivity(HouseMain.class, it).setup();
		main = ctl.get();
		// The map's own loading is over (its list filled, HouseMain's progress dialog gone) before a
		// house opens.
		java.lang.reflect.Field dlg = HouseMain.class.getDeclaredField("m_dlg");
		dlg.setAccessible(true);
		// Waits for HouseMain's m_dlg to be null, not merely hidden, together with a filled list.
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof HouseList
				&& ((android.widget.ListView) main.findViewById(R.id.lv_house)).getCount() > 0 && dlg.get(main) == null);
	}

	/** Loaders still running then find their fragments detached, and leave the next test alone. */
	@After
	public void finish() {
		// Only the one controller per test needs tearing down.
		ctl.pause().stop().destroy();
	}

	/**
	 * Same looper-pumping poll as in HouseMainTest, with a 10 s limit.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Opens a house as the map's info window does and waits until its loader has reported. */
	private House open(String id) throws Exception {
		((HouseMap) main.getSupportFragmentManager().findFragmentById(R.id.map)).showHouseFragment(id);
		shadowOf(Looper.getMainLooper()).idle();
		final House house = (House) main.getSupportFragmentManager().findFragmentById(R.id.details);
		// Requires that House has already created m_dlg during the idle above. Otherwise the wait
		// throws NullPointerException.
		waitFor(() -> !house.m_dlg.isShowing());
		return house;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickDialog(int which) {
		// Presses a button of the most recent alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONObject startedSpace() throws Exception {
		// Asserts that the next started activity is Real720 and parses its JSON extra.
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Real720.class.getName(), it.getComponent().getClassName());
		return new JSONObject(it.getStringExtra("JSON"));
	}

	@Test
	public void pageFillsAndItsButtonsWork() throws Exception {
		open("1004");
		assertTrue(Gateway.log().contains("/house.asp ID=1004&CLASS1=2"));
		assertEquals("象山綠園", text(R.id.tv_house_name));
		assertEquals("3729萬", text(R.id.tv_obj_price));
		assertEquals(4, ((Gallery) main.findViewById(R.id.gl_house_photo)).getAdapter().getCount());
		// The floor plan was saved under this name in the app's files directory.
		assertTrue(new File(main.getFilesDir(), "fenvivo1004_plan.jpg_s4").exists());

		click(R.id.btn_share);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("台北市信義區忠孝東路五段31號"));

		// Added, then added again: the one row is updated.
		FenviVoDbAdapter db = new FenviVoDbAdapter(main).open();
		// Favorite is added once. The stale JSON is then put on the row, and the second add must
		// rewrite it with the current CNAME without adding a second row.
		click(R.id.btn_favorite);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		ContentValues stale = new ContentValues();
		stale.put("json", "{}");
		db.update("favorites", stale, 1004);
		click(R.id.btn_favorite);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("象山綠園", new JSONObject(db.getFavoriteJson(1004)).getString("CNAME"));
		Cursor c = db.getAllFavorites();
		assertEquals(1, c.getCount());
		c.close();
		db.close();

		click(R.id.btn_reserve);
		Dialog reserve = ShadowDialog.getLatestDialog();
		((EditText) reserve.findViewById(R.id.text_name)).setText("王小明");
		((EditText) reserve.findViewById(R.id.text_phone)).setText("0912345678");
		// After confirming, the dialog switches to layout_ok while the request goes out in the
		// background.
		reserve.findViewById(R.id.btn_reserveConfirm).performClick();
		assertEquals(View.VISIBLE, reserve.findViewById(R.id.layout_ok).getVisibility());
		waitFor(() -> Gateway.reservations().size() > 0);
		// Reservations build up across tests, so the last one is read.
		Map<String, String> r = Gateway.reservations().get(Gateway.reservations().size() - 1);
		assertEquals("1004 王小明 0912345678", r.get("houseid") + " " + r.get("name") + " " + r.get("tel"));
		reserve.findViewById(R.id.btn_reserveOK).performClick();
		assertFalse(reserve.isShowing());
		click(R.id.btn_reserve);
		// Reopening the same dialog shows the form again, not the finished state.
		assertEquals(View.VISIBLE, reserve.findViewById(R.id.layout_form).getVisibility());
		assertEquals(View.GONE, reserve.findViewById(R.id.layout_ok).getVisibility());
		reserve.findViewById(R.id.btn_cancel).performClick();

		// C720 "3": the space is picked on the floor plan; a touch beside the markers picks nothing.
		click(R.id.btn_real720);
		AlertDialog plan = ShadowAlertDialog.getLatestAlertDialog();
		PositionView pv = (PositionView) shadowOf(plan).getView();
		// Touch points are in this 640-pixel-wide view's own pixels.
		assertEquals(640, pv.getMeasuredWidth());
		touch(pv, 10, 10);
		assertTrue(plan.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		touch(pv, 465, 135);
		assertEquals("主臥室", startedSpace().getString("SNAME"));
		assertFalse(plan.isShowing());
	}

	private void touch(View v, float x, float y) {
		// Down and up at the same point, 10 ms apart, form a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void real720ButtonFollowsC720() throws Exception {
		open("1001");
		click(R.id.btn_real720);
		// House 1001 has no 720 view, so the button shows a message and starts nothing.
		assertEquals(main.getString(R.string.msg_none_real720), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		open("1002");
		click(R.id.btn_real720);
		// The regex strips the path and ".png" and leaves the cube's file name. House 1002 starts
		// its only space directly.
		assertEquals("1002_1_1", startedSpace().getString("CUBE1").replaceAll(".*/|\\.png", ""));

		open("1003");
		click(R.id.btn_real720);
		// House 1003 offers a list of spaces to pick from.
		ShadowAlertDialog spaces = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("主臥室", spaces.getItems()[1]);
		spaces.clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1003_2_1", startedSpace().getString("CUBE1").replaceAll(".*/|\\.png", ""));
	}

	@Test
	public void failedLoadOffersRetry() throws Exception {
		// Reset in finally so a failed open cannot leave the gateway down for later tests.
		Gateway.setDown(true);
		try {
			open("1005");
		} finally {
			Gateway.setDown(false);
		}
		assertEquals("", text(R.id.tv_house_name));
		final House house = (House) main.getSupportFragmentManager().findFragmentById(R.id.details);
		// The positive button retries. By now the gateway is back up, so the name fills in.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !house.m_dlg.isShowing());
		assertEquals("吳興新城", text(R.id.tv_house_name));
	}

	@Test
	public void offlineHouseComesFromFavorites() throws Exception {
		FenviVoDbAdapter db = new FenviVoDbAdapter(main).open();
		ContentValues values = new ContentValues();
		values.put("house_id", 1002);
		// Offline, the house is built from this stored JSON.
		values.put("json", "{\"CNAME\":\"世貿晶華\",\"PRICE\":\"1601萬\",\"C720\":\"1\"}");
		values.put("cancel", "1");
		db.insert("favorites", values);
		db.close();
		// No active network makes House read favorites instead of the server.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		open("1002");
		assertEquals("世貿晶華", text(R.id.tv_house_name));
		// C720 is "1", yet the 720 button is hidden offline.
		assertEquals(View.GONE, main.findViewById(R.id.btn_real720).getVisibility());

		open("1003");
		// House 1003 is not a favorite, so offline it cannot load and a network failure dialog
		// appears. Its positive button leads to Favorite.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_title_network_fail), shadowOf(none).getTitle());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof Favorite);
		assertFalse(Gateway.log().toString().contains("ID=1002"));
	}

	@Test
	public void mortgageCalculatesForThePrice() throws Exception {
		open("1004");
		click(R.id.btn_mortgage);
		// The price field takes the price in 萬 from the House.
		assertEquals("3729", text(R.id.et_mortgage_price));
		((EditText) main.findViewById(R.id.et_mortgage_percent)).setText("80");
		((EditText) main.findViewById(R.id.et_mortgage_rate)).setText("2");
		((EditText) main.findViewById(R.id.et_mortgage_years)).setText("20");
		click(R.id.btn_mortgage_calculate);
		// 3729萬 × 80% = 3729 × 10000 × 0.8 = 29832000.
		assertEquals("貸款金額：29832000元", text(R.id.tv_mortgage_loan));
		// With 2%/12 a month over 20 × 12 = 240 months, the annuity payment on 29832000 comes to
		// 150915.
		assertEquals("每月還款：150915元", text(R.id.tv_mortgage_monthly));

		((EditText) main.findViewById(R.id.et_mortgage_rate)).setText("0");
		click(R.id.btn_mortgage_calculate);
		// At zero rate the loan is split evenly: 29832000 / 240 = 124300.
		assertEquals("每月還款：124300元", text(R.id.tv_mortgage_monthly));

		// A term of no months is treated as a field without a number.
		((EditText) main.findViewById(R.id.et_mortgage_years)).setText("0");
		click(R.id.btn_mortgage_calculate);
		assertEquals(main.getString(R.string.msg_mortgage_not_number), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.tv_mortgage_monthly));

		// Clears the earlier toast, so the next check sees only the new one.
		ShadowToast.reset();
		((EditText) main.findViewById(R.id.et_mortgage_years)).setText("二十");
		click(R.id.btn_mortgage_calculate);
		assertEquals(main.getString(R.string.msg_mortgage_not_number), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.tv_mortgage_monthly));

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof House);
	}
}
