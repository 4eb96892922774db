/*
 * Fetches houses near a location from a gateway over HTTP and turns the JSON reply into ARObject
 * items. getHouseList posts the coordinates as form fields, reads the whole body when the status
 * is 200, and passes the text to processHouseData. processHouseData builds one item per entry of
 * the HOUSE array. downloadImage saves a gateway image to local storage under a name from
 * FenviVoDbAdapter, unless that file already exists.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class HouseClient {
	private static final String TAG = "HouseClient";

	private Context m_ctx;

	public HouseClient(Context context) {
		m_ctx = context;
	}

	/**
	 * Returns null for any non-200 status or an I/O failure, and otherwise the parsed list, which
	 * may be empty. loc must not be null.
	 */
	public List<ARObject> getHouseList(Location loc) {

		// A new client is made per call, and its connection manager is shut down in the finally
		// block on every exit path.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(
				FenviVoDbAdapter.GATEWAY_API_BASE_URL + "house.asp");
		HttpResponse response;
		try {
			Log.d(TAG, "Location --> " + loc.getLatitude() + "," + loc.getLongitude());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("LA3", Double
					.toString(loc.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("LO3", Double
					.toString(loc.getLongitude())));
			// Coordinates go in LA3 and LO3 as decimal strings, along with fixed CLASS1 and LIST
			// values, all form-encoded as UTF-8.
			nameValuePairs.add(new BasicNameValuePair("CLASS1", "2"));
			nameValuePairs.add(new BasicNameValuePair("LIST", "0"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			// Execute HTTP Post Request
			response = httpclient.execute(httppost);
			Log.d(TAG, "Response Code --> " + response.getStatusLine().getStatusCode());
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				Log.d(TAG, "Read response text");
				InputStream is = response.getEntity().getContent();
				byte[] chunk = new byte[1024];
				ByteArrayBuffer buf = new ByteArrayBuffer(1024);
				int bytesRead = -1;
				// The body is copied 1024 bytes at a time into a growing buffer and decoded once
				// as UTF-8, so multibyte characters split across chunks stay intact.
				while( (bytesRead = is.read(chunk) ) != -1) {
					buf.append(chunk, 0, bytesRead);
				}
				String result = new String(buf.toByteArray(), HTTP.UTF_8);
				Log.d(TAG, "response text ---> " + result);
				return processHouseData(result, loc);
			}
			
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Unparsable text gives an empty list. A failure partway through the array, such as a missing
	 * field or a non-numeric LA, returns the items built before it.
	 */
	private List<ARObject> processHouseData(String jsonstr, Location loc) {
		List<ARObject> list = new ArrayList<ARObject>();
		JSONObject rsp;
		try {
			rsp = new JSONObject(jsonstr);
		} catch (Exception e) {
			return list;
		}
		
		try {
			JSONArray houses = rsp.getJSONArray("HOUSE");
			for (int i = 0; i < houses.length(); i++) {
				JSONObject house = houses.getJSONObject(i);
				
				// The item is given the whole JSON object alongside its ID.
				ARObject item = new ARObject(house.getString("ID"), house);
				item.mName = house.getString("CNAME");
				item.mLatitude = Double.parseDouble(house.getString("LA"));
				item.mLongitude = Double.parseDouble(house.getString("LO"));
				// Each item decodes the same lens_logo drawable again as its icon.
				Bitmap bit = BitmapFactory.decodeResource(
						m_ctx.getResources(), R.drawable.lens_logo);
				item.setIcon(bit);
				list.add(item);
			}
			return list;
		} catch (Exception e) {
			
		}
		return list;
	}

	/**
	 * The name is URL-decoded for the local file name but sent as given in the query string.
	 */
	private void downloadImage(String fileName) {

		String saveFileName = FenviVoDbAdapter.getLocalImageFileName(
						URLDecoder.decode(fileName), "s1");
		try { // 获得图像的URL
			Log.d(TAG, "source pic-->" + FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL
					+ "?s=1&i=" + fileName);
			File imgFile = FenviVoDbAdapter.determineStorageLocation(m_ctx,
					"fenvivo" + saveFileName);
			// An existing file is kept as it is, so an image is downloaded only when no file with
			// that name is stored.
			if (!imgFile.exists()) {
				URL url = new URL(FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL
						+ "?s=1&i=" + fileName);
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				// Reads one byte at a time through the buffered stream and writes the file only
				// after the whole image is in memory. I/O errors are logged.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				Log.d(TAG, "house pic-->" + imgFile.getAbsolutePath());
				FileOutputStream fos = new FileOutputStream(imgFile);
				fos.write(baf.toByteArray());
				fos.close();
			}

		} catch (IOException e) {
			Log.d(TAG, "Error:" + e);
		}
	}
}
