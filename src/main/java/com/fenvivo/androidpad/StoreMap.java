/*
 * Shows a Google MapView centred on the location passed in the "datas" argument, loads store
 * markers on a background thread, and fills the StoreDetails pane. newInstance packs the argument,
 * and onCreateView reads it back, sets up the map and forwards lifecycle calls to it.
 * onActivityCreated then copies the fields, moves the camera and starts StoreLoader. The loader
 * either posts to the gateway's store.asp or parses a "json" entry already supplied. It builds
 * MarkerOptions, adds them on the UI thread and messages handler, which shows the result text and
 * puts a StoreList in the detail pane. Tapping a marker highlights it, recentres the map and shows
 * that store's Store fragment instead.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.json.JSONException;
import org.json.JSONObject;

public class StoreMap extends Fragment {
	private final String TAG = StoreMap.class.getSimpleName();
	private String m_latitude;
	private String m_longtitude;
	private String m_county;
	private String m_village;
	/**
	 * Text shown in tv_message after a load: the response's MSG field, or the connect-timeout
	 * string when the request fails with an IOException.
	 */
	private String m_message;
    /**
     * Store data. It comes from the "json" argument or from a successful download. When it is
     * non-null, the loader parses it instead of contacting the server.
     */
    private JSONObject m_json;
    
    View mMapViewContainer;
    private GoogleMap map;
    private MapView m_MapView;
    
    private LocationManager m_locMan;
    private ProgressDialog m_dlg;
    /**
     * The highlighted marker; the click listener keeps at most one marker on flag_pin_tap.
     */
    private Marker currentMarker;
    private double prevLat = 0.0;  
    private double prevLon = 0.0;
    
    /**
     * Filled on the loader thread and read on the UI thread.
     */
    private CopyOnWriteArrayList<MarkerOptions> storeMarkers = new CopyOnWriteArrayList<MarkerOptions>();
    /**
     * One entry per store holding its ID, appended in response order.
     */
    private ArrayList<Map<String, String>> m_data = new ArrayList<Map<String, String>>();
    
    boolean threadisRunning  = false;
    // Set while the fragment is paused, so onResume resumes only a map that onPause paused.
    boolean mapPaused = false;
    
    HashMap m_datas;
    
    String isTapStore = "";
	/**
	 * Builds and returns a new fragment; nothing of the receiving instance is used. onCreateView
	 * reads the map back under the key "datas".
	 */
	public StoreMap newInstance(HashMap datas) {
		StoreMap f = new StoreMap();

		// Supply datas as an argument.
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mMapViewContainer = inflater.inflate(R.layout.store_map, container, false);
		
	    // The arguments must come from newInstance. Without them getArguments() returns null and
	    // this line throws.
	    m_datas = (HashMap) getArguments().getSerializable("datas");
		
		
		m_MapView = (MapView) mMapViewContainer.findViewById(R.id.mapview);
	    // MapView does not follow the fragment lifecycle by itself, so onCreate and onResume are
	    // forwarded to it here, and onPause, onResume and onDestroy below.
	    m_MapView.onCreate(savedInstanceState);
	    m_MapView.onResume();
		try{
		   MapsInitializer.initialize(getActivity().getApplicationContext());
		}catch(Exception e){
			e.printStackTrace();
		}
		map = m_MapView.getMap();
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.setMyLocationEnabled(true);
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Markers are created with flag_pin, so resetting the previous one first leaves
				// only the tapped marker highlighted.
				if (currentMarker != null)
					currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.flag_pin));
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.flag_pin_tap));
				currentMarker = marker;
	    		HashMap<String, String> tmp = new HashMap<String,String>();
	    		// The title is the store ID and the snippet is that store's full JSON, as set in
	    		// processStoreData. Both go to the Store fragment.
	    		tmp.put("ID",marker.getTitle());
	    		tmp.put("json",marker.getSnippet());
				
		    	String json = marker.getSnippet();
		    	try{
		    	JSONObject store = new JSONObject(json);
					String lat = store.getString("LATITUDE");
					String lon = store.getString("LONGTITUDE");
		        	// The map recentres on the store and keeps the current zoom. If the snippet
		        	// isn't valid JSON, recentring is skipped but the detail pane is still
		        	// replaced.
		        	CameraPosition cameraPosition = new CameraPosition.Builder()
				        .target(new LatLng(Double.parseDouble(lat),Double.parseDouble(lon)))      // Sets the center of the map to the store
				        .zoom(map.getCameraPosition().zoom)                   // Keeps the current zoom
				        .build();                   // Creates a CameraPosition from the builder
		        	
		        	map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
		    	showStoreFragment(tmp);
				
				// Returning true consumes the click, so the map's default marker handling does not
				// run.
				return true;

			}
    	});
		m_locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		String locProvider = m_locMan.getBestProvider(new Criteria(), false);
		@SuppressWarnings("unused")
		Location loc = m_locMan.getLastKnownLocation(locProvider);
		return mMapViewContainer;
	}
	@Override
	public void onResume() {
		super.onResume();
		if (mapPaused)
			m_MapView.onResume();
		mapPaused = false;
	}
	@Override
	public void onPause() {
		m_MapView.onPause();
		mapPaused = true;
		super.onPause();
	}
	@Override
	public void onDestroy() {
		m_MapView.onDestroy();
		super.onDestroy();
	}
	/**
	 * Detaches the inflated container from its current parent, if it has one, so the same view can
	 * be attached elsewhere.
	 */
	void removeFromOldParent(){
	    ViewGroup parentViewGroup = (ViewGroup)mMapViewContainer.getParent();
	    if(parentViewGroup!=null){
	        parentViewGroup.removeView(mMapViewContainer);
	    }
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// These must be numeric strings, because the camera target below parses them. A null or
		// malformed value throws there.
		m_latitude = (String)m_datas.get("LATITUDE");
		m_longtitude = (String)m_datas.get("LONGTITUDE");
		m_county = (String)m_datas.get("COUNTY");
		m_village = (String)m_datas.get("VILLAGE");
		// A "json" entry lets the caller supply the store data. If it fails to parse, m_json stays
		// null and the loader downloads instead.
		if(m_datas.containsKey("json")){
			try{
			m_json = new JSONObject((String)m_datas.get("json"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}

        CameraPosition cameraPosition = new CameraPosition.Builder()
        .target(new LatLng(Double.parseDouble(m_latitude),Double.parseDouble(m_longtitude)))      // Sets the center of the map to the given location
        .zoom(15)                   // Sets the zoom
        .build();                   // Creates a CameraPosition from the builder

		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    	// Started only after the fields above are set, because the loader reads m_county,
    	// m_village and m_json and adds markers to map.
    	Thread thread = new Thread(new StoreLoader(getActivity(),handler));
    	thread.start();

	}
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// getActivity() is null once the fragment is detached, and the finished load is then
        	// ignored.
        	if(getActivity()!=null){
        	TextView tv_message = (TextView) getView().findViewById(R.id.tv_message);
        	tv_message.setText(m_message);
	        if (m_dlg != null)
	            m_dlg.dismiss();
	        super.handleMessage(msg);
    		
    		// m_latitude and m_longtitude may now hold the first store's coordinates, set by
    		// processStoreData.
    		HashMap datas = new HashMap();

    		datas.put("COUNTY", m_county);
    		datas.put("VILLAGE", m_village);
    		datas.put("LATITUDE",m_latitude);
    		datas.put("LONGTITUDE", m_longtitude);
    		showStoreListFragment(datas);
        }
        }
    };
    
	public void showStoreFragment(HashMap data) {
		// The hosting activity must be a FragmentActivity. replace removes whatever
		// fragment is in StoreDetails, so store detail and store list take turns in that pane.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Store df = new Store().newInstance(data);

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.StoreDetails, df);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	private void showStoreListFragment(HashMap datas) {

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		StoreList df = new StoreList().newInstance(datas);

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.StoreDetails, df);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The load may end after the activity saved its state, when commit would throw.
		ft.commitAllowingStateLoss();

	}
	
    /**
     * Shows a progress dialog that the user cannot cancel, then runs the same loader; handler
     * dismisses the dialog when the load ends.
     */
    private void loadData() {
        m_dlg = new ProgressDialog(getActivity());
        m_dlg.setTitle(getResources().getString(R.string.msg_title_wait));
        m_dlg.setMessage(getResources().getString(R.string.msg_wait_for_download));
        m_dlg.setIndeterminate(true);
        m_dlg.setCancelable(false);
        m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
        m_dlg.show();

    	Thread thread = new Thread(new StoreLoader(getActivity(),handler));
    	thread.start();

    }
    public class StoreLoader implements Runnable {
        private final String TAG = StoreLoader.class.getSimpleName();
        private Context m_Ctx;
        private Handler m_handler;

        public StoreLoader(Context context, Handler handler) {
            m_Ctx = context;
            m_handler = handler;
        }
        @Override
        public void run() {
        // When FenviVoDbAdapter.checkNetwork is false nothing is loaded, yet the message below is
        // still sent, so the list pane is shown either way.
        if(FenviVoDbAdapter.checkNetwork(getActivity())){
            	// Supplied or earlier downloaded JSON is turned back into text and parsed again,
            	// so markers and m_message are built the same way as after a download.
            	if(m_json==null)
            		downloadStores();
            	else
            		processStoreData(m_json.toString());
        	
        }
        m_handler.sendEmptyMessage(0);
        }
        private void downloadStores() {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost    httppost = new HttpPost (FenviVoDbAdapter.GATEWAY_API_BASE_URL+"store.asp");
           
            try {
         	   Log.d(TAG,"Location --> " + m_latitude+","+m_longtitude);
         	   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
         	   Log.d(TAG,"CITY:" + m_county+", AREA:"+m_village);
         	   // County and village from the argument are sent as the CITY and AREA form fields,
         	   // UTF-8 encoded.
         	   nameValuePairs.add(new BasicNameValuePair("CITY", m_county));
         	   nameValuePairs.add(new BasicNameValuePair("AREA", m_village));
         	   nameValuePairs.add(new BasicNameValuePair("CLASS1","2"));
         	   httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

         	   HttpResponse response = httpclient.execute(httppost);
         	   Log.d(TAG,"Response Code --> " + response.getStatusLine().getStatusCode());
                // Only a 200 response is read. Otherwise m_json stays null and m_message keeps its
                // previous value; a failed connection sets the timeout message.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Log.d(TAG, "Read response text");
                    InputStream is = response.getEntity().getContent();

                    // The body is read in 1024-byte chunks into a growing buffer and decoded as
                    // UTF-8 only once at the end. This way a multi-byte character split across
                    // chunks still decodes correctly.
                    byte[] _data = new byte[1024];
                    int n;
                    ByteArrayBuffer buf = new ByteArrayBuffer(1024);
                    while ((n = is.read(_data)) != -1) {
                        buf.append(_data, 0, n);
                    }
                    String result = new String(buf.toByteArray(), HTTP.UTF_8);
                    Log.d(TAG, "response text ---> " + result);
                    // The result is null when the body isn't JSON. A non-null result makes later
                    // loader runs parse it instead of downloading again.
                    m_json = processStoreData(result);
                }
            } catch (ClientProtocolException  e) {
            } catch (IOException e) {
            	m_message = m_Ctx.getResources().getString(R.string.msg_connect_timeout);
            } finally {
            	// Runs on every path, including failures, so the client's connections are
            	// released.
            	httpclient.getConnectionManager().shutdown();
            }
            return;

        }

        /**
         * Expects an object with a MSG string and a STORE array whose entries carry ID, LATITUDE
         * and LONGTITUDE as strings. Returns the parsed object, or null when the text isn't JSON.
         * A failure part-way leaves earlier entries in storeMarkers and m_data but adds no markers in
         * this call.
         */
        private JSONObject processStoreData(String jsonstr) {

            JSONObject result = null;
            try {
                // result is set before MSG and STORE are read, so an object missing either is
                // still returned, though no markers are added.
                result = new JSONObject(jsonstr);
                m_message = result.getString("MSG");

                JSONArray stores = result.getJSONArray("STORE");
                Log.d(TAG, "map overlay store count --> " + stores.length());
                for (int i = 0; i < stores.length(); i++) {

    	    		//Get JSONObject from JSON file
                	HashMap<String, String> curMap = new HashMap<String,String>();
                	JSONObject store = stores.getJSONObject(i);
                	curMap.put("ID", store.getString("ID"));
                	m_data.add(curMap);
		    		//get latitude & longtitude from JSONObject
		    		double latitude = Double.parseDouble(store.getString("LATITUDE"));
		    		double longitude = Double.parseDouble(store.getString("LONGTITUDE"));
		    		// The first store's coordinates replace the fragment's location, and handler
		    		// then passes them on to the store list.
		    		if(i==0){
		    			m_latitude = Double.toString(latitude);
		    			m_longtitude = Double.toString(longitude);
		    		}
		    		
		    		LatLng gp = new LatLng(latitude, longitude);
		    		
		    		//prepare the marker for the map
		    		MarkerOptions optMarker = new MarkerOptions().position(gp).title(store.getString("ID")).snippet(store.toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_pin));
		    		storeMarkers.add(optMarker);
                }
    	    	((Activity) m_Ctx).runOnUiThread(new Runnable() {
    	    		@Override
    	    		public void run() {
    	    		   // The map may be changed only on the UI thread. storeMarkers is copy-on-write,
    	    		   // so iterating it here is not disturbed by adds from another thread.
    	    		   for(MarkerOptions option:storeMarkers)
    	    			   map.addMarker(option);	
    	        	}
    	    	});
                
            } catch (Exception e) {
            }
            return result;
        }
    }

}
