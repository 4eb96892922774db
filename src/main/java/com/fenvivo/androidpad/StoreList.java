/*
 * Lists stores for a county and village, taken from the argument map, in a ListView and opens a
 * store page when a row is tapped. onActivityCreated shows a wait dialog and starts a StoreLoader
 * thread. The loader either posts a form to the gateway's store endpoint or reparses JSON it was
 * given, and fills the thread-side lists. It then sends message 0, so the UI-thread handler copies
 * those lists into the adapter's lists and dismisses the dialog. Afterwards it builds one bitmap
 * per store from a local file, a download or a placeholder, asking refreshHandler to redraw as it
 * goes.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreList extends Fragment {

	/**
	 * The layout inflated in onCreateView and returned as this fragment's view.
	 */
	View mListViewContainer;
	/**
	 * The host activity, cast in onAttach; told which page is current once the activity is
	 * created.
	 */
	CallBackInterface mInterface;
	/**
	 * The argument map stored by newInstance; onActivityCreated reads LATITUDE, LONGTITUDE,
	 * COUNTY, VILLAGE and an optional json string from it.
	 */
	HashMap m_datas;
	
	public interface CallBackInterface {
		/**
		 * report current page has been changed.
		 */
		public void UpdatePageFocus(int viewID);
	}

	/**
	 * One map per store holding its raw PIC1 value, in the same order as m_thread_stores; written
	 * only by processStoreData on the loader thread.
	 */
	private ArrayList<Map<String, String>> m_thread_data = new ArrayList<Map<String, String>>();
	private ArrayList<Map<String, String>> m_data = new ArrayList<Map<String, String>>();
	/**
	 * Seeded from the arguments, then overwritten by processStoreData with the first returned
	 * store's coordinates.
	 */
	private String m_latitude;
	private String m_longtitude;
	/**
	 * COUNTY and VILLAGE from the arguments, sent as the CITY and AREA form fields.
	 */
	private String m_county;
	private String m_village;
	/**
	 * The list the adapter draws from; changed only in updateData on the UI thread.
	 */
	private ArrayList<StoreInfo> m_stores = new ArrayList<StoreInfo>();
	// Stores read by the loader thread; updateData copies them into m_stores on the UI thread, as
	// m_thread_data into m_data, since the list behind the adapter must not change under the ListView.
	private ArrayList<StoreInfo> m_thread_stores = new ArrayList<StoreInfo>();
	/**
	 * Cleared and refilled by the loader with one bitmap per store, so index i belongs to store i.
	 */
	private List<Bitmap> m_photos = new ArrayList<Bitmap>();
	private StoreItemAdapter m_adapter;
	private ProgressDialog m_dlg;
	/**
	 * The last parsed store response. When it is set before the loader runs, no request is sent;
	 * row clicks also index its STORE array by list position.
	 */
	private JSONObject m_json;
	/**
	 * Set from the response's MSG field, or to the timeout text when the server answers 408.
	 */
	private String m_message;
	private final String TAG = StoreList.class.getSimpleName();

	/**
	 * Created on the UI thread, so updateData and the dialog dismissal run there after the loader
	 * posts message 0. A list whose view is gone by then, replaced by a store page, is not filled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getView() != null)
				updateData();
			if (m_dlg != null)
				m_dlg.dismiss();
			super.handleMessage(msg);
		}
	};

	
	/**
	 * Redraws the list while pictures load; any failure in notifyDataSetChanged is logged and
	 * ignored.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			/* refresh the list when the image loader reports progress (what == 1) */
			switch (msg.what) {
			case 1:
				try {
					m_adapter.notifyDataSetChanged();
				}catch (Exception e) {
					Log.e(TAG, "Error 003A");
				}
				 
				break;
			}
		}
	};

	/**
	 * Background job that fetches or reparses the store data, reports it with message 0 on the
	 * given handler, then loads the store pictures.
	 */
	public class StoreLoader implements Runnable {
		private final String TAG = StoreLoader.class.getSimpleName();
		private Context m_Ctx;
		private Handler m_handler;
		private ArrayList<String> imgList = new ArrayList<String>();

		public StoreLoader(Context context, Handler handler) {
			m_Ctx = context;
			m_handler = handler;
		}

		@Override
		public void run() {
			try {
				// With no network, nothing is fetched or reparsed, even if m_json is already set,
				// but message 0 is still sent so the dialog closes.
				if (FenviVoDbAdapter.checkNetwork(getActivity())){ 
					if (m_json == null) {
						downloadStores();
					} else {
						processStoreData(m_json.toString());
					}
				}
				// Sent before any picture is loaded, so the list text appears first and pictures
				// fill in through the refresh messages below.
				m_handler.sendEmptyMessage(0);

				Log.d(TAG, "\ufffd\ufffd\ufffd\ufffd\u02aa\ufffd\ufffd\ufffd\ufffd\ufffd image count:" + imgList.size());

				m_photos.clear();
				for (int i = 0; i < m_thread_data.size(); i++) {
					
					// Each map comes from processStoreData; PIC1 is the raw value from the
					// response, URL-decoded here to build the local file name.
					HashMap<String, String> store = (HashMap<String, String>) m_thread_data.get(i);
					
					if (store.get("PIC1").compareTo("") != 0) {
						String fileName = FenviVoDbAdapter.getLocalImageFileName(
										"fenvivo"
												+ URLDecoder.decode(store.get("PIC1")),
										"s1");
						File imgFile = FenviVoDbAdapter
								.determineStorageLocation(getActivity(),
										fileName);
						if (imgFile.exists()) {
							Log.d(TAG, "load file from local:"
									+ imgFile.getAbsolutePath());
							Bitmap bit = BitmapFactory.decodeFile(imgFile
									.getAbsolutePath());
							m_photos.add(bit);
						} else {
							this.downloadImage(store.get("PIC1"));

							// check again after the download attempt
							File imgFile1 = FenviVoDbAdapter
									.determineStorageLocation(getActivity(),
											fileName);
							if (imgFile1.exists()) {
								Bitmap bit = BitmapFactory
										.decodeFile(imgFile1.getAbsolutePath());
								m_photos.add(bit);
							} else {
								// 加载默认图片
								Bitmap bit = BitmapFactory.decodeResource(
										getActivity().getResources(),
										R.drawable.pic_prepare);
								m_photos.add(bit);
							}
						}
					} else {
						// A store without a picture name gets the pic_prepare placeholder, so
						// m_photos keeps one entry per store.
						Bitmap bit = BitmapFactory.decodeResource(
								getActivity().getResources(),
								R.drawable.pic_prepare);
						m_photos.add(bit);
					}
					// Redraws after every fifth store, at i = 0, 5, 10 and so on; with 12 stores
					// that is three redraws in the loop plus the final one below.
					if (i % 5 == 0) { 
						Message refreshMsg = new Message();
						refreshMsg.what = 1;
						refreshHandler.sendMessage(refreshMsg);
					}
				}

				// The final redraw covers stores loaded after the last multiple of five.
				Message refreshMsg = new Message();
				refreshMsg.what = 1;
				refreshHandler.sendMessage(refreshMsg);
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		/**
		 * Posts CITY, AREA and CLASS1=2 as a UTF-8 form and, on HTTP 200, parses the body and
		 * keeps it in m_json, so later runs reparse it instead of fetching again.
		 */
		private void downloadStores() {

			// 时间参数设置了设置连接超时时间和 获取服务器数据超时时间
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect and the read timeout are 6000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
			HttpConnectionParams.setSoTimeout(httpParameters, 6000);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(
					FenviVoDbAdapter.GATEWAY_API_BASE_URL + "store.asp");
			try {
				Log.d(TAG, "Location --> " + m_latitude + ","
						+ m_longtitude);
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				Log.d(TAG, "CITY:" + m_county + ", AREA:" + m_village);
				nameValuePairs
						.add(new BasicNameValuePair("CITY", m_county));
				nameValuePairs
						.add(new BasicNameValuePair("AREA", m_village));
				nameValuePairs.add(new BasicNameValuePair("CLASS1", "2"));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				Log.d(TAG,
						"Response Code --> "
								+ response.getStatusLine().getStatusCode());

				// Only 200 fills the lists; a 408 sets only the timeout message, and any other
				// status leaves the lists as they were.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Log.d(TAG, "Read response text");
					InputStream is = response.getEntity().getContent(); // Get
																		// the
																		// data
																		// in
																		// the
																		// entity
					byte[] _data = new byte[1024];
					// Reads the body in 1024-byte chunks until read returns -1, then decodes all
					// bytes as UTF-8 at once.
					int n;
					ByteArrayBuffer buf = new ByteArrayBuffer(1024);
					while ((n = is.read(_data)) != -1) {
						buf.append(_data, 0, n);
					}

					String result = new String(buf.toByteArray(), "UTF-8");
					Log.d(TAG, "response text ---> " + result);

					m_json = processStoreData(result);
				} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
					m_message = m_Ctx.getResources().getString(
							R.string.msg_connect_timeout);
					return;
				}
			} catch (ClientProtocolException e) {
				return;
			} catch (IOException e) {

			} finally {
				// Runs on every path, including the early returns, so the client's connections are
				// always released.
				httpclient.getConnectionManager().shutdown();
			}
		}

		/**
		 * Both thread lists are cleared before parsing, so a failed parse leaves them empty or
		 * holding only the stores read before the failing field. The result is null only when the
		 * text itself is not JSON; a missing MSG or STORE still returns the parsed object.
		 */
		private JSONObject processStoreData(String jsonstr) {
			JSONObject result = null;
			m_thread_data.clear();
			m_thread_stores.clear();
			try {
				result = new JSONObject(jsonstr);
				m_message = result.getString("MSG");
				JSONArray stores = result.getJSONArray("STORE");
				for (int i = 0; i < stores.length(); i++) {
					JSONObject store = stores.getJSONObject(i);
					StoreInfo info = new StoreInfo();
					// The StoreInfo is added before its fields are filled, so a missing field
					// leaves a partly filled entry at the end of the list.
					m_thread_stores.add(info);
					info.id = store.getString("ID");
					info.cname = store.getString("CNAME");
					info.pic1 = FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL
							+ "?s=1&i=" + store.getString("PIC1");
					// The raw PIC1 goes to the loader's image loop.
					HashMap<String, String> curMap = new HashMap<String, String>();
					curMap.put("PIC1", store.getString("PIC1"));
					m_thread_data.add(curMap);
					info.fname = store.getString("FNAME");
					info.tel = store.getString("TEL");
					info.address = store.getString("ADDRESS");
					info.latitude = store.getString("LATITUDE");
					info.longtitude = store.getString("LONGTITUDE");

					// The first store's coordinates replace the ones from the arguments.
					if (i == 0) {
						m_latitude = store.getString("LATITUDE");
						m_longtitude = store.getString("LONGTITUDE");
					}
				}
			} catch (Exception e) {

			}

			return result;
		}

		/**
		 * Fetches one picture from the gateway image URL with s=1, unless a file with that local
		 * name already exists.
		 */
		private void downloadImage(String fileName) {
			String saveFileName = FenviVoDbAdapter.getLocalImageFileName(
					URLDecoder.decode(fileName), "s1");
			try {
				Log.d(TAG, "source pic-->"
						+ FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i="
						+ fileName);
				File imgFile = FenviVoDbAdapter.determineStorageLocation(
						getActivity(), "fenvivo"
								+ saveFileName);
				if (!imgFile.exists()) {
					URL imgUrl = new URL(
							FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL
									+ "?s=1&i=" + fileName);
					URLConnection ucon = imgUrl.openConnection();
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					try {
						// Reads byte by byte into a growable buffer; the file is written only
						// after the whole picture has arrived.
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						bis.close();
					}
					Log.d(TAG, "store pic-->" + imgFile.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(imgFile);
					try {
						fos.write(baf.toByteArray());
					} finally {
						fos.close();
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "Error:" + e);
			}
		}

	}

	/**
	 * Builds a new fragment; the map has to be Serializable to travel in the arguments Bundle.
	 */
	public StoreList newInstance(HashMap datas){
        StoreList f = new StoreList();

        Bundle args = new Bundle();
        args.putSerializable("datas",datas);
        f.setArguments(args);
        return f;
    }
	
	@Override
    public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			// A host that does not implement CallBackInterface fails here, when it attaches,
			// rather than later in onActivityCreated.
			mInterface = (CallBackInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StoreList.CallBackInterface");
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		mListViewContainer = inflater
				.inflate(R.layout.store_list, container, false);
		
		// getArguments must have been set by newInstance; without it this line throws.
		m_datas = (HashMap)this.getArguments().getSerializable("datas");
		
		return mListViewContainer;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mInterface.UpdatePageFocus(R.layout.store_list);
		
		m_latitude = (String)m_datas.get("LATITUDE");
		m_longtitude = (String)m_datas.get("LONGTITUDE");
		m_county = (String)m_datas.get("COUNTY");
		m_village = (String)m_datas.get("VILLAGE");
		// A json argument lets the loader reparse stored data instead of downloading it.
		if (m_datas.containsKey("json")){
			try {
			    m_json = new JSONObject((String)m_datas.get("json"));
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		final ListView lv_store = (ListView) getView().findViewById(R.id.lv_store);
		m_adapter = new StoreItemAdapter(getActivity(),
				R.layout.store_list_item, m_stores);
		lv_store.setAdapter(m_adapter);
		lv_store.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				try {

					// The position matches the STORE array index because processStoreData appends
					// stores in array order.
					JSONArray stores = m_json.getJSONArray("STORE");
					JSONObject store = stores.getJSONObject(pos);

					// open the store detail fragment
					HashMap tmp = new HashMap();
					tmp.put("json", store.toString());
					showStoreFragment(tmp);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		m_dlg = new ProgressDialog(getActivity());
		m_dlg.setTitle(getResources()
				.getString(R.string.msg_title_wait));
		m_dlg.setMessage(getResources().getString(
				R.string.msg_wait_for_download));
		m_dlg.setIndeterminate(true);
		m_dlg.setCancelable(true);
		m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		m_dlg.show();

		// The loader posts to handler, which was created on the UI thread, so updateData runs
		// there.
		Thread thread = new Thread(new StoreLoader(getActivity(), handler));
		thread.start();
	}

	/**
	 * Replaces the StoreDetails container with a Store page and adds the change to the back stack,
	 * so Back returns to this list.
	 */
	private void showStoreFragment(HashMap data) {
		// The host activity must be a FragmentActivity and contain a StoreDetails
		// container.
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		FragmentTransaction ft;

		Store df = new Store().newInstance(data);

		/** Getting reference to the FragmentTransaction */
		ft = fragmentManager.beginTransaction();

		/** Adding a fragment to the fragment transaction */
		ft.replace(R.id.StoreDetails, df);

		/**
		 * Saving the transaction in the back stack. Back stack is given so
		 * that when you press the back button in your device, it goes back to
		 * its previous transaction
		 **/
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);

		// Commit the transaction
		ft.commit();
	}

	
	@Override
	public void onPause() {
		Toast.makeText(this.getActivity(), "Map Pause",
				Toast.LENGTH_LONG);
		super.onPause();
	}

	@Override
	public void onResume() {
		Toast.makeText(this.getActivity(), "Map Resume",
				Toast.LENGTH_LONG);
		super.onResume();
	}

	@Override
	public void onStop() {
		
		super.onStop();
	}

	/**
	 * Copies the loader's lists into the adapter's lists, then shows the message text instead of
	 * the list when no store came back.
	 */
	private void updateData() {
		m_data.clear();
		m_data.addAll(m_thread_data);
		m_stores.clear();
		m_stores.addAll(m_thread_stores);
		m_adapter.notifyDataSetChanged();
		final ListView lv_store = (ListView) getView().findViewById(R.id.lv_store);
		final TextView msg = (TextView) getView().findViewById(R.id.tvStoreMsg);

		if (!(m_stores != null && m_stores.size() > 0)) {
			lv_store.setVisibility(View.GONE);
			msg.setVisibility(View.VISIBLE);
		} else {
			lv_store.setVisibility(View.VISIBLE);
			msg.setVisibility(View.GONE);
		}
	}

}
