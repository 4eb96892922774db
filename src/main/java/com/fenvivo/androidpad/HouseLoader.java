/*
 * Runs one House page load on a background thread. With a connection it posts the house id to the
 * gateway, keeps the JSON answer on the House and caches its pictures as local files. Without one
 * it wraps the stored favorite JSON into the same {"HOUSE":[...]} shape. Either way, run then
 * folds isStop and isSuccess into one Message.what and sends it to the handler. Dialogs and button
 * changes go through runOnUiThread because this code is not on the main thread.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * Loads the house of a House page on a plain thread: from the gateway with a network, from the
 * favorites without one. Sends exactly one message with the outcome.
 */
class HouseLoader implements Runnable {
	private final String TAG = HouseLoader.class.getSimpleName();
	private final House m_house;
	private Context m_Ctx;
	private Handler m_handler;
	private Message m_msg;
	/**
	 * Written from the main thread, read by the loader thread.
	 */
	public volatile boolean isStop = false;
	/**
	 * Only HTTP exceptions clear it, so a house that is no favorite still reports success.
	 */
	public boolean isSuccess = true;

	HouseLoader(House house, Context context, Handler handler) {
		m_house = house;
		m_Ctx = context;
		m_handler = handler;
		// One Message per loader; a retry makes a new loader.
		m_msg = new Message();
	}

	static House getHouse(HouseLoader loader) {
		return loader.m_house;
	}

	public void run() {
		if (FenviVoDbAdapter.checkNetwork(m_Ctx)) {
			downloadHouse();
		} else {
			loadFavorite();
		}
		// isStop outranks the result, so a stopped load reports neither success nor failure even
		// when it finished.
		if (isStop) {
			m_msg.what = FenviVoDbAdapter.NETWORK_USER_STOP;
		} else if (isSuccess) {
			m_msg.what = FenviVoDbAdapter.GATEWAY_API_SUCCESS;
		} else {
			m_msg.what = FenviVoDbAdapter.GATEWAY_API_FAILURE;
		}
		m_handler.sendMessage(m_msg);
	}

	/**
	 * Only raises the flag; a running request continues and the flag is read after it ends.
	 */
	synchronized void interrupt() {
		isStop = true;
	}

	/**
	 * The stored favorite becomes the house, without the 720 button, which needs the network. A
	 * house that is no favorite gets a dialog leading to the favorites list.
	 */
	private void loadFavorite() {
		FenviVoDbAdapter dbadapter = new FenviVoDbAdapter(m_Ctx);
		dbadapter.open();
		// m_house_id is the favorite's house_id.
		String json = dbadapter.getFavoriteJson(m_house.m_house_id);
		dbadapter.close();
		if (json != null) {
			try {
				// Wrapped as a one-element HOUSE array, so the page reads it the same way as a
				// gateway answer.
				m_house.m_json = new JSONObject("{\"HOUSE\":[" + json + "]}");
			} catch (Exception e) {
				e.printStackTrace();
			}
			((Activity) m_Ctx).runOnUiThread(new HouseLoaderButtonHider(this));
		} else {
			((Activity) m_Ctx).runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(m_Ctx)
							.setTitle(R.string.msg_title_network_fail)
							.setPositiveButton(R.string.btn_ok, new HouseLoaderFavoriteListener(HouseLoader.this))
							.show();
				}
			});
		}
	}

	private DefaultHttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// Connection and read timeouts are 6 seconds each.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
		HttpConnectionParams.setSoTimeout(httpParameters, 6000);
		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Posts house.asp for the house's id, keeps the answer as the house's m_json and stores the
	 * pictures the page reads from local files.
	 */
	private void downloadHouse() {
		// A new client for each load; nothing is shared between loaders.
		DefaultHttpClient httpclient = getHttpClient();
		HttpPost httppost = new HttpPost(FenviVoDbAdapter.GATEWAY_API_BASE_URL + "house.asp");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// ID is the house id; CLASS1 is always sent as "2".
			nameValuePairs.add(new BasicNameValuePair("ID", String.valueOf(m_house.m_house_id)));
			nameValuePairs.add(new BasicNameValuePair("CLASS1", "2"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpclient.execute(httppost);
			Log.d(TAG, "Response Code --> " + response.getStatusLine().getStatusCode());
			// Any other status leaves m_json untouched and isSuccess true.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				byte[] _data = new byte[1024];
				int n;
				ByteArrayBuffer buf = new ByteArrayBuffer(1024);
				// The whole body is gathered in 1 KB chunks before decoding, so a multi-byte UTF-8
				// character split across two reads stays intact.
				while ((n = is.read(_data)) != -1) {
					buf.append(_data, 0, n);
				}
				String result = new String(buf.toByteArray(), "UTF-8");
				Log.d(TAG, "response text ---> " + result);
				// Parsed before any picture is fetched; a JSON error ends up in the last catch,
				// which leaves isSuccess true.
				m_house.m_json = new JSONObject(result);

				JSONObject house = m_house.m_json.getJSONArray("HOUSE").getJSONObject(0);
				// The gallery reads PIC1 to PIC4 at "s2", the floor-plan dialog C720PLANEPIC at "s4".
				downloadImage(house.getString("PIC1"), "2");
				downloadImage(house.getString("PIC2"), "2");
				downloadImage(house.getString("PIC3"), "2");
				downloadImage(house.getString("PIC4"), "2");
				// The floor-plan picture is fetched only when C720 is "3".
				if (house.getString("C720").equals("3")) {
					downloadImage(house.getString("C720PLANEPIC"), "4");
				}
			}
		} catch (ClientProtocolException e) {
			isSuccess = false;
			e.printStackTrace();
		} catch (IOException e) {
			isSuccess = false;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves one picture at size "s" + size unless its local file is already there.
	 */
	private void downloadImage(String fileName, String size) throws IOException {
		// The local name uses the decoded picture name, while the URL uses it as given. Example:
		// "a%20b.jpg" at size "2" is saved as "fenvivoa b.jpg_s2".
		String saveFileName = FenviVoDbAdapter.getLocalImageFileName(URLDecoder.decode(fileName), "s" + size);
		File imgFile = FenviVoDbAdapter.determineStorageLocation(m_Ctx, "fenvivo" + saveFileName);
		// A file that already exists counts as cached and is not fetched again here.
		if (!imgFile.exists()) {
			URLConnection ucon = new URL(FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=" + size + "&i=" + fileName).openConnection();
			BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream());
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int current;
			// Read byte by byte into memory before the file is opened, so a download that fails
			// midway leaves no partial file.
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();
			Log.d(TAG, "store pic-->" + imgFile.getAbsolutePath());
			FileOutputStream fos = new FileOutputStream(imgFile);
			fos.write(baf.toByteArray());
			fos.close();
		}
	}
}
