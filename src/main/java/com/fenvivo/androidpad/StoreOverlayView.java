/*
 * Shows a map balloon with a store's name, phone, address and photo, taken from an overlay item
 * whose snippet is a JSON string. Tapping the balloon or its enter button parses that JSON again
 * and passes a map holding the store ID and the raw JSON to the house map if one was given,
 * otherwise to the store map, then hides the balloon. setData has to run before any tap, because
 * both tap handlers read the snippet it stores.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class StoreOverlayView extends FrameLayout {

	private TextView m_title, m_text1, m_text2;
	private ImageView m_photo;

	private Context m_context;
	/**
	 * JSON text of the item last passed to setData; both click handlers parse it again.
	 */
	private String m_snippet;
	private LinearLayout m_layout;
	/**
	 * Used only when parentHouseMap is null; a non-null house map always takes the tap.
	 */
	private StoreMap parentStoreMap;
	private HouseMap parentHouseMap;
	
	StoreOverlayView(Context context, int balloonBottomOffset, StoreMap parent, HouseMap parentHouse) {
		
		super(context);
		m_context = context;
		parentStoreMap = parent;
		parentHouseMap = parentHouse;
		
		// Bottom padding raises the balloon by balloonBottomOffset pixels above its anchor.
		setPadding(0, 0, 0, balloonBottomOffset);

		m_layout = new LinearLayout(context);
		m_layout.setVisibility(View.VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with m_layout as the root makes the popup's views children of m_layout, so
		// hiding m_layout hides all of them.
		View v = inflater.inflate(R.layout.store_popup, m_layout);

		m_title = (TextView) v.findViewById(R.id.tv_house_name);
		m_text1 = (TextView) v.findViewById(R.id.tv_text1);
		m_text2 = (TextView) v.findViewById(R.id.tv_text2);
		m_photo = (ImageView) v.findViewById(R.id.iv_house_photo);
				
		ImageButton btn_go = (ImageButton) v.findViewById(R.id.btn_enter);
		btn_go.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// If the snippet is null, is not JSON or has no ID key, the exception is
					// printed, nothing opens, and the balloon is still hidden below.
					JSONObject store = new JSONObject(m_snippet);
					HashMap tmp = new HashMap();
					tmp.put("ID", store.getString("ID"));
					tmp.put("json", m_snippet);
					if (parentHouseMap != null)
						parentHouseMap.showStoreFragment(tmp);
					else
						parentStoreMap.showStoreFragment(tmp);
				}catch (Exception e) {
					e.printStackTrace();
				}
				m_layout.setVisibility(View.GONE);
			}
		});	
		// A tap anywhere on the popup body does the same as the enter button.
		v.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					JSONObject store = new JSONObject(m_snippet);
					HashMap tmp = new HashMap();
					tmp.put("ID", store.getString("ID"));
					tmp.put("json", m_snippet);
					if (parentHouseMap != null)
						parentHouseMap.showStoreFragment(tmp);
					else
						parentStoreMap.showStoreFragment(tmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_layout.setVisibility(View.GONE);
			}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;

		addView(m_layout, params);
	}

	public void setData(OverlayItem item) {

		// Shows the layout again after a tap hid it.
		m_layout.setVisibility(View.VISIBLE);
		LocationManager locMan = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		// With no provider enabled or no location permission the lookup throws; the balloon
		// still shows.
		try {
			String locProvider = locMan.getBestProvider(new Criteria(), true);
			locMan.getLastKnownLocation(locProvider);
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_title.setText(item.getTitle());
		m_snippet = item.getSnippet();
		item.getPoint();

		try {
			Bitmap bit = null;
			JSONObject store = new JSONObject(m_snippet);
			// TEL and ADDRESS must both be present; a missing key throws, which leaves the title
			// set but skips the address and the photo.
			m_text1.setText(store.get("TEL").toString());
			m_text2.setText(store.get("ADDRESS").toString());

			// An empty PIC1 shows the placeholder photo. Otherwise the cached file named from
			// "fenvivo" plus the URL-decoded PIC1 is used, and if that file is not on disk yet the
			// bitmap stays null.
			if (store.get("PIC1").toString().compareTo("") != 0) {
				String fileName = FenviVoDbAdapter.getLocalImageFileName("fenvivo" + URLDecoder.decode(store.get("PIC1").toString()),"s1");
				File imgFile = FenviVoDbAdapter.determineStorageLocation(m_context, fileName);
				if (imgFile.exists()) {
						bit = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				} 
			} else {
						bit = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.photo_prepare);
			}

			// A null bitmap, as with an uncached photo, clears the image view.
			m_photo.setImageBitmap(bit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
