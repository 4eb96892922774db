/*
 * Shows houses, or price records in price mode, around a query position as markers on a Google
 * map, and swaps a list, house detail or store fragment into the details pane beside it.
 * onActivityCreated reads the argument map, shows the list and calls loadData, which runs a
 * HouseLoader on its own thread. The loader posts the query, parses the JSON in processHouseData,
 * appends to m_data and the marker options, adds the new markers on the UI thread and messages the
 * handler, which asks loadData for the next page. The loaders and the reset paths change the
 * paging state (m_page_index, m_data, m_json, m_house_loader) while holding the fragment's
 * monitor. The host activity must implement CallBackInterface, which onAttach checks.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.google.maps.android.ui.IconGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created through newInstance so that the arguments carry the map read in onCreateView.
 * The map must hold FROM, C720, LATITUDE and LONGTITUDE as strings, and may hold json and SEARCH.
 */
public class HouseMap extends Fragment{
	private final String TAG = HouseMap.class.getSimpleName();
	private MapView m_MapView;
	private GoogleMap map;
	private LocationManager m_locMan;
	View mMapViewContainer;
	/**
	 * Center of the current query as strings. The loader sends them as LA3 and LO3, and an
	 * accepted camera move replaces them.
	 */
	private String m_latitude, m_longtitude;
	/**
	 * Last center that passed the move tolerance. While both are still 0.0, every camera change
	 * marks firstLoad.
	 */
	private double prevLat=0.0;
	private double prevLon=0.0;
	/**
	 * Loader of the current query's pages. downloadHouses compares it with itself, so a loader
	 * that has been replaced drops its page.
	 */
	private HouseLoader m_house_loader = null;
	private HouseLoader m_single_house_loader;
	private IconGenerator m_iconFactory ;
	/**
	 * Picture for the open info window. Null makes the info window start a download, and the
	 * download fills it and re-shows the window, which then uses it.
	 */
	private Bitmap currentHouseImage=null;
	/**
	 * Set when a house is picked from the list in price mode. The marker pass in processHouseData
	 * then focuses the house with the ID in the next field once its marker exists, and clears this
	 * flag.
	 */
	private boolean m_house_selected_when_show_price = false;
	private String m_house_selected_ID_from_list = null;
	CallBackInterface mInterface;	

	private ProgressDialog m_dlg;
	/**
	 * String resource ID read from FROM. When it equals title_find_city, the info window leaves
	 * out the distance.
	 */
	private int m_from_id;

	/**
	 * ID of the selected house, read from a marker's snippet or a list selection. The info window
	 * click and loadSingleHouse use it.
	 */
	private String currentHouseID="";
	private House m_houseDetail = null;
	public void setHouseDetailFragment(House houseDetail){
		m_houseDetail = houseDetail;
	}	
	private Marker currentMarker;
	/**
	 * One entry per record loaded for the current query. loadData compares its size with m_total
	 * to decide whether another page is needed.
	 */
	private ArrayList<HouseInfo> m_data = new ArrayList<HouseInfo>();	

	/**
	 * Marker added for each options object. The marker pass skips options that already have one,
	 * so each page only adds its new records. These are concurrent types because loader threads
	 * append options while the UI thread iterates them.
	 */
	private ConcurrentMap<MarkerOptions, Marker> houseMarkerMapping = new ConcurrentHashMap<MarkerOptions, Marker>();
	private CopyOnWriteArrayList<MarkerOptions> houseMarkerOptions = new CopyOnWriteArrayList<MarkerOptions>();

	/**
	 * Last parsed response. While it is null, loadData always starts a loader, so the resets null
	 * it to force page 1. For example, if the previous query had a total of 0, then 0 < 0 is false
	 * and only the null m_json starts the new page.
	 */
	private JSONObject m_json = null;	
	private JSONObject m_json_store = null;
	private JSONObject m_json_price = null;

	/**
	 * Advanced search criteria. When present, downloadHouses sends its fields, and the query maps
	 * handed to the host carry it as SEARCH.
	 */
	private JSONObject m_search = null;
	private boolean m_c720 = false;
	private boolean m_show_price = false;
	/**
	 * False until the handler's first message or a cancel in the failure dialog. loadData shows
	 * the progress dialog only once it is true.
	 */
	boolean firstRun = false;

	boolean threadisRunning = false;
	boolean action_move=false;
	HashMap m_datas;
	String isTapHouse = "";
	String isTapHouseID = "";
	String isTapStore = "";
	boolean HouseSelectdAnimation = false;
	private Thread m_thread;
	ArrayList<Map<String,String>> m_thread_data = new ArrayList<Map<String,String>>();
	private boolean m_loadingMore = false;
	/**
	 * Next page to request, starting at 1. processHouseData advances it after a non-empty page of
	 * the paged query.
	 */
	private int m_page_index = 1;
	/**
	 * Record total reported by the last parsed page: TC, or the number taken from MSG in price
	 * mode.
	 */
	private int m_total = 0;
	
	/**
	 * List fragment last shown by showHouseListFragment. A map click puts it back in place of a
	 * visible house detail.
	 */
	private HouseList m_HouseList = null;

	/**
	 * Start position fixed in onActivityCreated. Info-window distances are measured from it, not
	 * from the current query center.
	 */
	private double startLat = 0.0;
	private double startLon = 0.0;
	
	private boolean firstLoad = true;
	
    /**
     * Loader threads report through this handler, and it runs on the thread that created the
     * fragment. A page's success calls loadData again, so pages are fetched one after another until
     * loadData finds nothing left. With TC=45 and 20 per page, m_data grows 20, 40, 45, and then
     * no fourth loader starts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(getActivity()!=null){
            	
            	// Until the first accepted camera move clears firstLoad, every loader message
            	// moves the camera to the query center at zoom 17.
            	if(firstLoad){
            		LatLng gp = new LatLng(Float.parseFloat(m_latitude), Float.parseFloat(m_longtitude)); 
                	map.moveCamera(CameraUpdateFactory.newLatLngZoom(gp, 17));	            		
            	}
                if(m_dlg!=null){
                	mInterface.houseMapDismissDialog();
                }	            
                // On failure the user chooses. OK calls loadData again with the same page index,
                // since a failed request does not advance it. Cancel ends the chain and only marks
                // firstRun.
                if (msg.what == FenviVoDbAdapter.GATEWAY_API_FAILURE) {
        	        new AlertDialog.Builder(getActivity())
        	        .setTitle(R.string.msg_title_network_fail)
        	        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        			    public void onClick(DialogInterface dialog, int which) {
        			    	mInterface.houseMapDismissDialog();
        					if(!firstRun){
        						firstRun = true; 					
        				    }
        			    }
        		    })
        	       .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        			    public void onClick(DialogInterface dialog, int which) {
        			    	mInterface.houseMapDismissDialog();
        					loadData();
        			    }
        		    })
        	         .show();
                } else if(msg.what == FenviVoDbAdapter.GATEWAY_API_SUCCESS){
                	// A single-house load carries its ID map and chains no page.
                	if(msg.obj == null) loadData();
    				// From now on, loadData shows the host's progress dialog for each loader it
    				// starts.
    				if(!firstRun){
    					firstRun = true; 					
    				}
                } 
                super.handleMessage(msg);
            }
	    }
    }; 	
    
    // Haversine distance in metres from the start position
    private double getDistanceBetweenCurrent(LatLng loc){
    	// Equatorial radius of the earth in metres. Example: a start latitude of 25.000 and a
    	// marker at 25.001 on the same longitude give a dLat of about 1.745e-5 rad, so d is about
    	// 111 m.
    	double R = 6378137;
	    double dLat = this.rad(startLat - loc.latitude);
	    double dLong = this.rad(startLon - loc.longitude);
	    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
	            Math.cos(this.rad(startLat)) * Math.cos(this.rad(loc.latitude)) *
	            Math.sin(dLong / 2) * Math.sin(dLong / 2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	    double d = R * c;
	    return Math.round(d);
	}
	/**
	 * Degrees to radians: 180 gives PI.
	 */
	private double rad(double x) {
	    return x * Math.PI / 180;
	}    
    /**
     * Shown by the street view and route buttons when no marker has been selected yet.
     */
    public void showPleaseSelectFirstDialog(){
    	new AlertDialog.Builder(this.getActivity())
        .setTitle("不適當操作")
        .setMessage("請先在地圖上選擇物件!")
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
	    })
        .show();    	
    }

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			mInterface = (CallBackInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HouseMap.CallBackInterface");
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		m_datas = (HashMap) getArguments().getSerializable("datas");

		mMapViewContainer = inflater.inflate(R.layout.house_map, container, false);
		m_MapView = (MapView) mMapViewContainer.findViewById(R.id.mapview);
		m_MapView.onCreate(savedInstanceState);
		m_MapView.onResume();

	    try {
	        // Initialized before the BitmapDescriptorFactory calls in the listeners, which need
	        // the maps library set up. A failure is only logged.
	        MapsInitializer.initialize(this.getActivity().getApplicationContext());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
        map = m_MapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(true);	        
        map.setMyLocationEnabled(true);
  
	    m_locMan = (LocationManager)this.getActivity().getSystemService(Context.LOCATION_SERVICE);		
	    // Passing false lets getBestProvider return a provider even if it is disabled.
	    String locProvider = m_locMan.getBestProvider(new Criteria(), false);
	    m_locMan.getLastKnownLocation(locProvider);	    
	    
	    m_iconFactory = new IconGenerator(getActivity());    
	    
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
            	// No accepted move yet, so this change is handled as the first one.
            	if(prevLat == 0.0 && prevLon == 0.0){
            		Log.d(TAG,"this is the first load");
                	firstLoad = true;
            	}
            	
                LatLng newCenter = position.target;
                Log.i("Info", "Camera Change! From (" + newCenter.latitude + ","
                        + newCenter.longitude + ") to (" + prevLat + ","
                        + prevLon + ")");
                // Tolerance in degrees. A move counts only when latitude and longitude both change
                // by more than this. From (25.000, 121.500) to (25.006, 121.503), the latitude
                // moves 0.006 but the longitude only 0.003, so nothing reloads.
                double TOLERANCE = 0.005;
                if (!(Math.abs((newCenter.latitude) - prevLat) <= TOLERANCE)
                        && !(Math.abs((newCenter.longitude) - prevLon) <= TOLERANCE)) {
                    Log.i("Info", "Address Change!");
                    prevLat = newCenter.latitude;
                    prevLon = newCenter.longitude;                    
                    // The host gets the new query so the list fragment uses the same position.
		        	m_latitude = String.valueOf(newCenter.latitude);
		        	m_longtitude = String.valueOf(newCenter.longitude);
					HashMap tmp = new HashMap();
					tmp.put("FROM", String.valueOf(m_from_id));
					tmp.put("C720", String.valueOf(m_c720));
					tmp.put("LATITUDE", m_latitude);	
					tmp.put("LONGTITUDE", m_longtitude);
					if(m_search!=null){
						tmp.put("SEARCH", m_search.toString());						
					}
		            mInterface.houseListDataSetting(tmp);	
                    // The first qualifying move comes from the animation started in
                    // onActivityCreated, which has already started a load. That move only clears
                    // firstLoad so the same position is not fetched twice, and leaves the paging of
                    // that load alone. A later move restarts paging from page 1 with empty data.
                    if(!firstLoad){
                    	Log.d(TAG,"LoadData Trigger By CameraChange!!");
                    	// Held so that the old loader applies no page between this reset and loadData
                    	// replacing it.
                    	synchronized(HouseMap.this){
                    		m_page_index = 1;
                    		m_data.clear();
                    		m_json = null;
                    		loadData();   
                    	}
                    }else{
                    	firstLoad = false;
                    }
                    
                    
                }
            }
        });
	    	        
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
		    @Override
		    public void onMapClick(LatLng latLng) {
            	// In price mode a map click changes nothing.
            	if(!m_show_price){	
    				if(currentMarker!=null){
    					currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.house_pin));
    				}
    				// Closing a visible house detail puts back the list fragment kept by
    				// showHouseListFragment.
    				if(currentHouseID!=null && m_houseDetail!=null && m_houseDetail.isVisible()){
			            
		    			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		    			FragmentTransaction ft = fragmentManager.beginTransaction();
		    			ft.replace(R.id.details, m_HouseList);
		          	    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		    			ft.commit();
    				}
    			}                
        		return;
		    }
		});
        // Returning false keeps the map's default marker click, which centers the marker and opens
        // its info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        	@Override
        	public boolean onMarkerClick(Marker marker) {
        		if(!m_show_price){	
    				if(currentMarker!=null){
    					currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.house_pin));
    				}           		 
        			currentHouseImage = null;
    				currentMarker = marker;
    				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.house_pin_tap));	    				
        		}
        		// The snippet carries the record's JSON, written by processHouseData. A snippet
        		// without an integer ID only logs the error and keeps the old currentHouseID.
        		String houseJson = marker.getSnippet();
        		JSONObject house;
        		try {
        			house = new JSONObject(houseJson);
        			currentHouseID = String.valueOf(house.getInt("ID"));
                } catch (JSONException e) {
                     e.printStackTrace();
                 }       		
        		return false;
        	}
        });	 
	    
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		    @Override
		    public void onInfoWindowClick(Marker marker) {
		    	showHouseFragment(currentHouseID);
		    }
		});
 
        // getInfoWindow returning null keeps the default frame, and getInfoContents supplies what
        // goes inside it.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {		
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
		
			@Override
			public View getInfoContents(Marker marker) {
				// The map draws the returned view once as an image, so later changes to the view
				// do not show. A downloaded picture is shown by re-opening the window.
				View v;
				if(!m_show_price){	
					v  = getActivity().getLayoutInflater().inflate(R.layout.house_info_window, null);
					String title = "未有物件名稱";
					String picURL = null;
					StringBuilder descStr = new StringBuilder();
					String houseJson = marker.getSnippet();
					JSONObject house;
					try {
	         			house = new JSONObject(houseJson);
	         			// Picture URL built from s=1 and the record's PIC1. A missing PIC1 throws
	         			// before anything is set, so the picture is skipped and the title keeps
	         			// its default.
	         			picURL = FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=" + house.getString("PIC1");
	         			title = house.getString("CNAME");
	         			descStr.append(house.getString("PRICE")+"/");
	         			descStr.append(house.getString("HAREA"));
	         			// Distance from the start position is appended, except when the map was
	         			// opened from the city search.
	         			if(m_from_id!=R.string.title_find_city){
	         				
	         				descStr.append("/距離為" +  (int)(getDistanceBetweenCurrent(marker.getPosition())) + "公尺");
	         			}
	                } catch (JSONException e) {
	                     e.printStackTrace();
	                 }
					TextView textTitle = (TextView)v.findViewById(R.id.title);
					TextView description = (TextView)v.findViewById(R.id.description);
					ImageView imageView = (ImageView)v.findViewById(R.id.house_image);
			        if (picURL!=null){
				        imageView.setTag(picURL);
				        // With no cached picture a download starts. When it finishes, it caches
				        // the bitmap and re-opens the window, and that second call finds the cache
				        // and sets the bitmap directly.
				        if(currentHouseImage==null){
							new DownloadImagesTask(marker).execute(imageView);				        	
				        }else{
				        	imageView.setImageBitmap(currentHouseImage);
				        }
			        }
					textTitle.setText(title);
					description.setText(descStr.toString());
					return v;
				}else{
					// Price records fill six fields in order. A missing key stops the rest, which
					// keep their layout text.
					v  = getActivity().getLayoutInflater().inflate(R.layout.price_popup, null);	
					String houseJson = marker.getSnippet();
					JSONObject house;
					TextView tv_tprice = null;
					TextView tv_tdate = null;
					TextView tv_harea = null;
					TextView tv_type_attr = null;
					TextView tv_age = null;
					TextView tv_uprice = null;
					try {
	         			house = new JSONObject(houseJson);
	         			tv_tprice = (TextView)v.findViewById(R.id.tv_tprice);
	         			tv_tdate = (TextView)v.findViewById(R.id.tv_tdate);
	         			tv_harea = (TextView)v.findViewById(R.id.tv_harea);
	         			tv_type_attr = (TextView)v.findViewById(R.id.tv_type_attr);
	         			tv_age = (TextView)v.findViewById(R.id.tv_age);
	         			tv_uprice = (TextView)v.findViewById(R.id.tv_uprice);
	         			tv_tprice.setText(house.getString("TPRICE"));
	         			tv_tdate.setText(house.getString("TDATE"));
	         			tv_harea.setText(house.getString("HAREA"));
	         			tv_type_attr.setText(house.getString("TYPE_ATTR"));
	         			tv_age.setText(house.getString("AGE"));
	         			tv_uprice.setText(house.getString("UPRICE"));
	                } catch (JSONException e) {
	                     e.printStackTrace();
	                 }
					return v;					
				}
			}
		        
        });      
        
        Button btnStreeView = (Button) mMapViewContainer.findViewById(R.id.btnStreetView);
        btnStreeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				if(currentMarker!=null){				
					double lat = currentMarker.getPosition().latitude;
					double lon = currentMarker.getPosition().longitude;
	
		            // Opens street view at the selected marker through the Google Maps app, picked
		            // with setPackage.
		            Uri gmmIntentUri = Uri.parse("google.streetview:cbll="+lat+","+lon);
		            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		            mapIntent.setPackage("com.google.android.apps.maps");
		            startActivity(mapIntent);				
				}else{
					showPleaseSelectFirstDialog();
				}
			}
		});   
        
        Button btnRoutePlanning = (Button) mMapViewContainer.findViewById(R.id.btnRoutePlanning);
        btnRoutePlanning.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {	
				if(currentMarker!=null){		
					double lat = currentMarker.getPosition().latitude;
					double lon = currentMarker.getPosition().longitude;
	
					// Starts navigation to the selected marker in the Google Maps app.
					Uri gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lon);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					mapIntent.setPackage("com.google.android.apps.maps");
					startActivity(mapIntent);				
				}else{
					showPleaseSelectFirstDialog();
				}
				
			}
		});  	 			
        
        Button btn_price = (Button) mMapViewContainer.findViewById(R.id.btn_price);
        btn_price.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {	
				// Toggles the mode and restarts the query from page 1 under the fragment's
				// monitor, like a camera move. map.clear removes every marker, so the options and
				// their mapping are emptied too and the next pages get fresh markers.
				synchronized(HouseMap.this){
					m_show_price = !m_show_price;
					if(houseMarkerOptions!=null && houseMarkerOptions.size()>0){
						houseMarkerOptions.clear();
						houseMarkerMapping.clear();
					}
					map.clear();
					m_page_index = 1;
					m_json = null;
					m_data.clear();
					loadData();
				}
			}
		});  	 			
        
        Button btnAdvancedSearch = (Button) mMapViewContainer.findViewById(R.id.btnAdvancedSearch);
        btnAdvancedSearch.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {	
				mInterface.startAdvanceSearchFragment();
			}
		});  	 			
		return mMapViewContainer;
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
	 	if(m_datas != null){
			m_from_id = Integer.valueOf((String)m_datas.get("FROM"));
			m_c720 = Boolean.valueOf((String)m_datas.get("C720"));
			m_latitude = (String)m_datas.get("LATITUDE");
			m_longtitude = (String)m_datas.get("LONGTITUDE");
			startLat = Double.parseDouble(m_latitude);
			startLon = Double.parseDouble(m_longtitude);
			// A json argument pre-fills m_json. With m_total still 0 and m_data empty, loadData's
			// test (0 < 0, or m_json null) is then false, so no first loader starts.
			if(m_datas.containsKey("json")){
				try {
					m_json = new JSONObject((String)m_datas.get("json"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			if(m_datas.containsKey("SEARCH")){
				try {
					m_search = new JSONObject((String)m_datas.get("SEARCH"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}				
		}
	 	
	 	CameraPosition cameraPosition = new CameraPosition.Builder()
        .target(new LatLng(Double.parseDouble(m_latitude), Double.parseDouble(m_longtitude)))
        .zoom(15)
        .build();
       // This animation produces the camera changes that pass the tolerance check. The camera
       // listener lets the first of them clear firstLoad without loading again.
       map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition)); 
 	 	
		HashMap tmp = new HashMap();
		tmp.put("FROM", String.valueOf(m_from_id));
		tmp.put("C720", String.valueOf(m_c720));
		tmp.put("LATITUDE", m_latitude);	
		tmp.put("LONGTITUDE", m_longtitude);
		if(m_search!=null){
			tmp.put("SEARCH", m_search.toString());						
		}

		                
        // The list pane and the host get the same query before the map's first load starts.
        showHouseListFragment(tmp);
        threadisRunning = true;
		loadData();		        
		
		// Registers this fragment with the host so the host can call its public methods.
		mInterface.setHouseMapObject(this);
		
		m_datas = null;
	}

    /**
     * Each lifecycle method forwards to the MapView, which needs these calls from its host.
     */
    @Override
    public void onResume() {
        super.onResume();
        m_MapView.onResume();
    }
 
    @Override
    public void onPause() {
        super.onPause();
        m_MapView.onPause();
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        m_MapView.onDestroy();
    }
 
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        m_MapView.onLowMemory();
    }	
    
	/**
	 * Calls made on the host activity: dialog control, the list pane's query and data, advanced
	 * search, and registration of this fragment.
	 */
	public interface CallBackInterface {
		public void houseMapDismissDialog();
		public void houseMapShowDialog(HouseLoader loader);
		public void setHouseMainTitleMenuToDefault();
		public void houseListDataSetting(HashMap data);
		public void startAdvanceSearchFragment();
		public void setDuplicateHousePositionData(ArrayList data);
		public void setHouseMapObject(HouseMap object);
	}
	
	/**
	 * Hands the query to the host, then replaces the details pane with a new list built from it.
	 * The list is kept in m_HouseList so a map click can restore it.
	 */
	public void showHouseListFragment(HashMap datas){
        mInterface.houseListDataSetting(datas);
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		HouseList houseList = new HouseList().newInstance(datas, m_dlg, false, null);
		m_HouseList = houseList;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.details, houseList);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();  
	}

	
	/**
	 * Synchronized with the resets and with the loaders' parsing, so the page index, data and
	 * loader change together. It only starts a loader, and the page index moves in
	 * processHouseData.
	 */
	private synchronized void loadData(){
		// Page 1 starts a new query, so the loader still running for the old one is stopped.
		if(m_page_index==1 && m_house_loader!=null){
			m_house_loader.interrupt();
		}
		if(m_data.size() < m_total || m_json==null){
			// Each loader gets its own thread. The request itself always asks for 20 records
			// through PC.
			m_house_loader = new HouseLoader(getActivity(), handler, m_page_index, 20, null);	
			m_thread = new Thread(m_house_loader);
			m_thread.start();
			// firstRun only becomes true after the first handler message, so the initial load runs
			// without the progress dialog. The dialog is shown only for a loader that starts.
			if(firstRun){
				mInterface.houseMapShowDialog(m_house_loader);
			}
		}
	}

	private void loadSingleHouse(){

		Map<String, String> extra = new HashMap<String, String>();
		extra.put("ID", currentHouseID);
		// Page 0 with an ID map makes the loader call downloadSingleHouse instead of the paged
		// query. It is kept apart from m_house_loader, the loader of the query's pages.
		m_single_house_loader = new HouseLoader(getActivity(), handler, 0, 20, extra);	
		m_thread = new Thread(m_single_house_loader);
		m_thread.start();
	}	
	
	/**
	 * Builds a new fragment, and the instance it is called on plays no part. The map is stored
	 * under datas, which onCreateView reads.
	 */
	public HouseMap newInstance(HashMap datas){
		HouseMap fragment = new HouseMap();		
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		fragment.setArguments(args);			  
		return fragment;
	}
	

	/**
	 * A View can only have one parent, so the container is detached before it is added to another
	 * layout.
	 */
	void removeFromOldParent() {
        ViewGroup parentViewGroup = (ViewGroup) mMapViewContainer.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(mMapViewContainer);
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	Log.d(TAG,"HouseMap LANDSCAPE");
	    }
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	Log.d(TAG,"HouseMap PORTRAIT");
	    }
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * Selects a house picked in the list. Json must carry ID, LA and LO as strings, and any
	 * failure, such as a missing key, is only logged. It un-highlights the old marker and moves or
	 * reloads the map. It then looks for the house's marker, and loads the house alone if no
	 * marker is found.
	 */
	public void processHouseMapHouseSelected(JSONObject Json) {
		try {	
			currentHouseImage = null;
			if(!m_show_price && currentMarker!=null){
				if(currentMarker.isInfoWindowShown()){
					currentMarker.hideInfoWindow();
				}
				currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.house_pin));
			}

			String ID = Json.getString("ID");
			currentHouseID = ID;
			double LA = Double.parseDouble(Json.getString("LA"));
			double LO = Double.parseDouble(Json.getString("LO"));
			
			// From price mode, switch back to house mode and reload, through the price button, which
			// also drops the price markers and paging. The camera move waits until the new house
			// markers are added.
			if(m_show_price){
				mMapViewContainer.findViewById(R.id.btn_price).performClick();
				m_house_selected_when_show_price = true;
				m_house_selected_ID_from_list = ID;

			}else{
				m_house_selected_when_show_price = false;
				m_house_selected_ID_from_list = null;
				
				LatLng latLng = new LatLng(LA, LO);
				CameraPosition cameraPosition = new CameraPosition.Builder()
		        .target(latLng)
		        .zoom(15)
		        .build();
		       map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition)); 
			}
					
			// In the price-mode path, the click above has emptied the options, and new markers are
			// only added by a later pass on this UI thread. The loop therefore finds nothing, and
			// the single-house load follows.
			boolean found=false;
			for(MarkerOptions option : houseMarkerOptions){
				Marker m = houseMarkerMapping.get(option);
				// An option whose marker is not on the map yet counts as not loaded.
				if(m==null) continue;
				// Markers are matched by title, which holds the ID. Price markers have no title
				// and never match. Every other loaded marker has its window closed.
				if(ID.equals(option.getTitle())){
					currentMarker = m;
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.house_pin_tap));
					found = true;
					if(!m.isInfoWindowShown())
						m.showInfoWindow();
				} else{
					if(m.isInfoWindowShown())
						m.hideInfoWindow();
				}
						
			}
			
			// The single-house response adds its record as a new marker, which the marker pass
			// highlights and opens.
			if(!found){
				loadSingleHouse();				
			}
			
	   } catch(Exception e) {
	        Log.e(TAG,"HouseMap processHouseMapHouseSelected:" + e.getMessage());   
	   }
	}	
	
	/**
	 * Shows a list for the current center without the SEARCH criteria, and hands m_data to the
	 * host as the duplicate-position data. Unlike showHouseListFragment, it does not keep the list
	 * in m_HouseList.
	 */
	public void showHouseListFragmentForDuplicateHousePosition(){
		HashMap tmp = new HashMap();
		tmp.put("FROM", String.valueOf(m_from_id));
		tmp.put("C720", String.valueOf(m_c720));
		tmp.put("LATITUDE", m_latitude);	
		tmp.put("LONGTITUDE", m_longtitude);
		mInterface.houseListDataSetting(tmp);	
		mInterface.setDuplicateHousePositionData(m_data);
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		HouseList houseList = new HouseList().newInstance(tmp, m_dlg, false, null);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.details, houseList);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();  		
	}	
	
	/**
	 * Replaces the details pane with a store fragment built from data.
	 */
	public void showStoreFragment(HashMap data){
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Store store = new Store().newInstance(data);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.details, store);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();  

	}
	
	/**
	 * Hands m_data to the host and opens the house detail. The detail is kept in m_houseDetail so
	 * a map click can tell it is visible and restore the list.
	 */
	public void showHouseFragment(String HouseID){
		mInterface.setDuplicateHousePositionData(m_data);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		House house = new House().newInstance(HouseID);
		m_houseDetail = house;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.details, house);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);				
		ft.commit();  		
	}
	
	
	/**
	 * Installs a factory on the activity's inflater that styles icon menu items. For that class it
	 * inflates the view itself and sets the background in a posted runnable, which runs after the
	 * current inflation. Other names, or a failed inflation, return null, so the inflater falls
	 * back to its own creation.
	 */
	protected void setMenuBackground(){
		Log.d(TAG, "Enterting setMenuBackGround");
		getActivity().getLayoutInflater().setFactory( new LayoutInflater.Factory() {
		
			@Override
			public View onCreateView( String name, Context context, AttributeSet attrs ) {
		            if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
		                try {
		                    final LayoutInflater f = getActivity().getLayoutInflater();
		                    final View view = f.createView( name, null, attrs );
		                    new Handler().post( new Runnable() {
		                        public void run () {
		                           view.setBackgroundResource( R.color.font_button_text_white );
		                           Log.d(TAG, "Enterting setMenuBackGround 2");
		                        }
		                    } );
		                    return view;
		                } catch ( InflateException e ) {
		                } catch ( ClassNotFoundException e ) {
		                }
		            }
		            return null;
				}
		});
	}	

	/**
	 * Downloads the picture named by the ImageView's tag off the UI thread, then re-opens the
	 * marker's info window so the cached picture shows.
	 */
	public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

		ImageView imageView = null;
		Marker marker = null;
		
		public DownloadImagesTask(Marker marker) {
			this.marker = marker;
		}

	    @Override
	    protected Bitmap doInBackground(ImageView... imageViews) {
	        this.imageView = imageViews[0];
	        return download_Image((String)imageView.getTag());
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // The result is null when the download failed. The window is then left as it is, since
	        // re-showing it would start the download again.
	        if (result == null) return;
	        imageView.setImageBitmap(result);
	        currentHouseImage = result;
	        // Closing and re-opening makes the map call getInfoContents again, which now finds
	        // currentHouseImage and starts no new download.
	        if (!marker.isInfoWindowShown()) {
	            marker.showInfoWindow();
	        } else {
	            marker.hideInfoWindow();
	            marker.showInfoWindow();
	        }
	    }

	    /**
	     * Returns null on any exception, or when the stream does not decode to a bitmap. The
	     * connection is disconnected in finally.
	     */
	    private Bitmap download_Image(String urlString) {
	        Bitmap bmp =null;
	        HttpURLConnection   con = null;
	        try{
	        	URL url = new URL(urlString);
	        	con = (HttpURLConnection) url.openConnection();
	        	InputStream is = con.getInputStream();
	        	bmp =BitmapFactory.decodeStream(is);
	        	is.close();
	        } catch (Exception e) {e.printStackTrace();}
	        finally {if (con != null) con.disconnect();}
	        
	        return bmp;  
	    }
	}	
	
	
	/**
	 * Runs one request on a worker thread: a page of the query, or a single house when an ID map
	 * is given. It parses the response into the fragment's state and reports success or failure to
	 * the handler, and a stopped loader reports nothing.
	 */
	public class HouseLoader implements Runnable {

		private final String TAG = HouseLoader.class.getSimpleName();
		private Context m_Ctx;
		/**
		 * Set by interrupt from another thread and read by run after the download. A stopped
		 * loader still finishes its request but sends no message.
		 */
		public volatile boolean isStop = false;
		private Handler m_handler;
		private Message m_msg;
		/**
		 * Starts true, and any failing step of the request or the parse sets it to false.
		 */
		public boolean isSuccess = true;
		private ArrayList<String> imgList = new ArrayList<String>();
		private int m_page;
		private int m_limit;
		private Map<String, String> m_extra;
		
		/**
		 * Leaves page and limit at 0 and no ID map, so run would request page 0 of the query.
		 */
		public HouseLoader(Context context, Handler handler){
			m_Ctx = context;
			m_handler = handler;
			m_msg = new Message(); 
		
		}
		
		/**
		 * The ID map also becomes the message's obj, which tells the handler not to chain another
		 * page.
		 */
		public HouseLoader(Context context, Handler handler, int page, int limit, Map<String, String> extra){
			m_Ctx = context;
			m_handler = handler;
			m_page = page;
			m_limit = limit;
			m_msg = new Message();
			m_extra = extra; 
			m_msg.obj = extra;
		}		
		
		/**
		 * Stops this loader and asks the host to dismiss its dialog.
		 */
		public void setInterrupt(){
			this.interrupt();
		    	
			mInterface.houseMapDismissDialog();						
		}
		
	    /**
	     * Downloads, then sends one message unless stopped. An exception before sendMessage leaves
	     * the handler without a message, so the chain of page loads ends there.
	     */
	    public void run() {
	    	try{

			    if(m_extra == null){
			    	downloadHouses();
			    }else{
			    	downloadSingleHouse(m_extra.get("ID"));
			    }
			    if (isStop) {
			    	Log.d(TAG,"Runable user stop");
			        m_msg.what = FenviVoDbAdapter.NETWORK_USER_STOP;
			    }else {
			        if(isSuccess){
			            m_msg.what = FenviVoDbAdapter.GATEWAY_API_SUCCESS;
			        } else {
			            m_msg.what = FenviVoDbAdapter.GATEWAY_API_FAILURE;
			        }
			        m_handler.removeMessages(0);
			        m_handler.sendMessage(m_msg);
			        // Once m_data holds m_total records or more, the host dialog is dismissed here
			        // as well.
			        if(m_data.size()>=m_total){
			        	mInterface.houseMapDismissDialog();	
					}		        
			   }
			}catch (Exception e) {
				threadisRunning = false;
				Log.e(TAG,"HouseMap HouseLoader run:" + e.getMessage());
			}
	    }
	    
	    private synchronized void interrupt() {
	        isStop = true;
	    }
	    
	    private DefaultHttpClient getHttpClient(){
	    	 
			// Connection and socket timeouts are 6000 ms each. Each request builds its own client
			// and shuts it down in finally.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000 * 2;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 3000 * 2;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			return new DefaultHttpClient(httpParameters);  	
	    }
	    
	    /**
	     * Posts ID and CLASS1=2 to house.asp. The parse runs under the fragment's monitor but
	     * without the current-loader check, since this loader is never m_house_loader. m_json
	     * becomes the single-house response.
	     */
	    private void downloadSingleHouse(String ID){
	    	DefaultHttpClient httpclient = getHttpClient();
	
			String apiURL = FenviVoDbAdapter.GATEWAY_API_BASE_URL + "house.asp";
			
			HttpPost httppost = new HttpPost(apiURL);
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();         
			    nameValuePairs.add(new BasicNameValuePair("ID", ID));	
			    nameValuePairs.add(new BasicNameValuePair("CLASS1", "2"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));			
		
				HttpResponse response = httpclient.execute(httppost);		        
			    Log.d(TAG,"Response Code --> " + response.getStatusLine().getStatusCode());
			    // A non-200 status is a failure, and m_json stays unchanged.
			    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			        Log.d(TAG,"Read response text");
			        String result=null;
			        InputStream is  = response.getEntity().getContent();
			        byte[] _data = new byte[1024];
			        int n;
			        ByteArrayBuffer buf = new ByteArrayBuffer(1024);
			        while ((n = is.read(_data)) != -1){
			        	buf.append(_data, 0, n);
			        }
			        result = new String(buf.toByteArray(), "UTF-8");
		            Log.d(TAG,"response text ---> "+result);
		            synchronized(HouseMap.this){
		            	m_json = processHouseData(result);
		            }
	             }else{
	            	 isSuccess = false;
	             }
				} catch (ClientProtocolException e) {
		            isSuccess = false;
		            e.printStackTrace();
				} catch (IOException e) {
		            isSuccess = false;					
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
	    }
	    
	    /**
	     * Posts the query page to house_new.asp, or to price.asp if price mode is on when the
	     * request is built, and parses the UTF-8 body.
	     */
	    private void downloadHouses() {

			DefaultHttpClient httpclient = getHttpClient();
			String apiURL = FenviVoDbAdapter.GATEWAY_API_BASE_URL + "house_new.asp";
			
			if(m_show_price){
				apiURL = FenviVoDbAdapter.GATEWAY_API_BASE_URL + "price.asp";
			}
			HttpPost httppost = new HttpPost(apiURL);
		
			try {
			    Log.d(TAG,"Location --> " + m_latitude+","+m_longtitude);
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();         
			    nameValuePairs.add(new BasicNameValuePair("LA3", m_latitude));
			    nameValuePairs.add(new BasicNameValuePair("LO3", m_longtitude));
			    nameValuePairs.add(new BasicNameValuePair("CLASS1", "2"));
			    nameValuePairs.add(new BasicNameValuePair("LIST", "0"));
			    nameValuePairs.add(new BasicNameValuePair("IS720",(m_c720 ? "1" : "0")));
			    
			    nameValuePairs.add(new BasicNameValuePair("PC", "20"));
			    nameValuePairs.add(new BasicNameValuePair("PN", String.valueOf(m_page)));
			    
			    Log.d(TAG,"Access URL With PN: "+m_page);
				// All fourteen search fields are read in one try, so a missing key stops the list
				// there. With ROOM missing, PRICE1 to TYPE_ATTR are sent and the rest are not, and
				// the request still goes out.
				if(m_search!=null){				
		            try {
		                nameValuePairs.add(new BasicNameValuePair("PRICE1", m_search.getString("PRICE1")));
		                nameValuePairs.add(new BasicNameValuePair("PRICE2", m_search.getString("PRICE2")));
		                nameValuePairs.add(new BasicNameValuePair("HAREA1", m_search.getString("HAREA1")));
		                nameValuePairs.add(new BasicNameValuePair("HAREA2", m_search.getString("HAREA2")));
		                nameValuePairs.add(new BasicNameValuePair("TYPE_ATTR", m_search.getString("TYPE_ATTR")));
		                nameValuePairs.add(new BasicNameValuePair("ROOM", m_search.getString("ROOM")));
		                nameValuePairs.add(new BasicNameValuePair("AGE1", m_search.getString("AGE1")));
		                nameValuePairs.add(new BasicNameValuePair("AGE2", m_search.getString("AGE2")));
		                nameValuePairs.add(new BasicNameValuePair("AGE3", m_search.getString("AGE3")));
		                nameValuePairs.add(new BasicNameValuePair("POSITION1", m_search.getString("POSITION1")));
		                nameValuePairs.add(new BasicNameValuePair("POSITION2", m_search.getString("POSITION2")));
		                
		                nameValuePairs.add(new BasicNameValuePair("PARKING", m_search.getString("PARKING")));
		                nameValuePairs.add(new BasicNameValuePair("DIRECTION", m_search.getString("DIRECTION")));
		                nameValuePairs.add(new BasicNameValuePair("KEYWORD", m_search.getString("KEYWORD")));
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }	
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));			
		
				HttpResponse response = httpclient.execute(httppost);		        
			    Log.d(TAG,"Response Code --> " + response.getStatusLine().getStatusCode());
			    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			        Log.d(TAG,"Read response text");
			        String result=null;
			        InputStream is  = response.getEntity().getContent();
			        byte[] _data = new byte[1024];
			        int n;
			        ByteArrayBuffer buf = new ByteArrayBuffer(1024);
			        while ((n = is.read(_data)) != -1){
			        	buf.append(_data, 0, n);
			        }
			        result = new String(buf.toByteArray(), "UTF-8");
		            Log.d(TAG,"response text HouseMap ---> "+result);
		            synchronized(HouseMap.this){
		            	// A loader replaced by the loader of a newer query belongs to the old query,
		            	// and its page is dropped.
		            	if(m_house_loader == this) m_json = processHouseData(result);
		            }
	             }else{
	            	 isSuccess = false;
	             }
				} catch (ClientProtocolException e) {
		            isSuccess = false;
		            e.printStackTrace();
				} catch (IOException e) {
		            isSuccess = false;					
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}	    	
	    }
	    	    
	    
	    /**
	     * Parses one response into state. It sets m_total, appends each record to m_data and to
	     * the marker options, then adds the new markers on the UI thread and advances the page of
	     * a paged load. An empty body or any parse failure sets isSuccess to false and returns
	     * null.
	     */
	    private JSONObject processHouseData(String jsonstr){
	
	    	JSONObject result=null;
	    	if(0 == jsonstr.length()){
	    		isSuccess = false;
	    	}else{
	    		try {
	    			result = new JSONObject(jsonstr);
	    			JSONArray houses = null;
	    			
	    			if(m_show_price){
	    				// The total is the second number found in MSG. Splitting on runs of
	    				// non-digits turns 'total 45 found' into ['', '45'], so m_total is 45.
	    				// 'page 1 of 45' gives three parts, so the page is treated as empty with a
	    				// total of 0.
	    				String[] parts = result.getString("MSG").split("[^0-9]+");
	    				if(parts.length==2){
	    					try {
	    						m_total = Integer.parseInt(parts[1]);	
	    						houses = result.getJSONArray("PRICE");
	    					}catch (Exception e) {
	    						// Reading the number or PRICE failed, so the records come from
	    						// HOUSE and the total from TC.
	    						houses = result.getJSONArray("HOUSE");
	    						m_total = Integer.parseInt(result.getString("TC"));	
	    						e.printStackTrace();
	    					}		    					
	    				}else{
	    					houses = new JSONArray();
	    					m_total = 0;
	    				}
	    			}else{
		    			// A single-house load leaves the total and the page index of the query
		    			// alone.
		    			if(m_extra==null){
		    				m_total = Integer.parseInt(result.getString("TC"));	    				
		    			}
	    				houses = result.getJSONArray("HOUSE");
	    			}
    				for(int i =0;i<houses.length();i++)
	    			{
	        			JSONObject house = houses.getJSONObject(i);

	        			boolean isDisplay = true;
		    			if(isDisplay){
		    				if(!m_show_price){	
					        		HouseInfo info = new HouseInfo();
					        		info.id = house.getString("ID");
					        		m_data.add(info);							
									if(!m_data.contains(info))
										m_data.add(info);								
									
		        			    	double latitude = Double.parseDouble(house.getString("LA"));
		        			    	double longitude = Double.parseDouble(house.getString("LO"));
		        			    	LatLng gp = new LatLng(latitude, longitude);    			    	
		        			    	// The title holds the ID, which the selection code and the
		        			    	// marker pass match on. The snippet holds the whole record for
		        			    	// the info window and the marker click.
		        			    	MarkerOptions optMarker = new MarkerOptions()
		        			    	.position(gp)
		        			    	.title(house.getString("ID"))
		        			    	.snippet(house.toString())
		        			    	.icon(BitmapDescriptorFactory.fromResource(R.drawable.house_pin));												
		        					
		        					houseMarkerOptions.add(optMarker);
	        					
		    				}else{
		    					// Price markers have no title. They are labelled with UPRICE drawn
		    					// on the price pin, and the icon's anchor is taken from the
		    					// generator so the pin tip sits on the point.
		    					// Each record counts in m_data, so loadData sees the total reached.
		    					m_data.add(new HouseInfo());
		    					// Price records carry their position under LATITUDE and LONGTITUDE
		    					// rather than LA and LO.
		    					double latitude = Double.parseDouble(house.getString("LATITUDE"));
		        			    double longitude = Double.parseDouble(house.getString("LONGTITUDE"));
		        			    LatLng gp = new LatLng(latitude, longitude);				
								m_iconFactory.setTextAppearance(R.style.PriceText);
								m_iconFactory.setBackground(getResources().getDrawable(R.drawable.price_pin));
								m_iconFactory.setContentPadding(28, 0, 0, 5);
								Bitmap bit = m_iconFactory.makeIcon(house.getString("UPRICE"));
								MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bit))
								.position(gp)
								.snippet(house.toString())
								.anchor(m_iconFactory.getAnchorU(), m_iconFactory.getAnchorV());
								houseMarkerOptions.add(markerOptions);		    					
		    				}		
		    			}
	        		}	
	    			
	    			// An empty page adds no markers and leaves the page index where it is.
	    			if(houses.length()>0){
	    				((Activity)m_Ctx).runOnUiThread(new Runnable() {
			                public void run() {
			                	for(MarkerOptions option : houseMarkerOptions){
									// Options already on the map keep their marker; only new ones
									// are added.
									Marker m = houseMarkerMapping.get(option);
									if(m==null){
										m = map.addMarker(option);
										houseMarkerMapping.put(option,m);
									}
									// A house chosen from the list while price mode was on is
									// focused here, once, after house markers for the reloaded
									// data exist; later reloads leave the camera where it is.
									if(!m_show_price && m_house_selected_when_show_price && m_house_selected_ID_from_list.equals(option.getTitle())){
										m_house_selected_when_show_price = false;
										CameraPosition cameraPosition = new CameraPosition.Builder()
								        .target(m.getPosition())
								        .zoom(15)
								        .build();
								       map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition)); 
								       m.showInfoWindow();
									}
									// For a single-house load, the marker with that ID is
									// highlighted, opened and made the current marker.
									if(m_extra!=null && m_extra.get("ID").equals(option.getTitle())){
			        					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.house_pin_tap));
			        					m.showInfoWindow();	
			        					currentMarker = m;
			        				}				
								}												
			                }
			            });
	                	Log.d(TAG,"Page " + m_page_index + " Read & Total House Length: "+ m_data.size());
	    				if(m_extra==null) m_page_index++;	
	    			}				
	
	    		} catch (Exception e) {
	
	    			e.printStackTrace();
	    			isSuccess = false;
	    			result = null;
	    		}	    		
	    	}
	    	return result;
	    }   
	
	    /**
	     * Saves the small picture named fileName under a local name from getLocalImageFileName, in
	     * the place picked by determineStorageLocation. A file that already exists is not
	     * downloaded again. The body is read byte by byte into a growing buffer and written in one
	     * piece, and I/O errors are only logged.
	     */
	    private void downloadImage(String fileName)
	    {
	        
	      int count;
	      String saveFileName = FenviVoDbAdapter.getLocalImageFileName(URLDecoder.decode(fileName), "s1");
	      try {
	          String photoURL = FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=" + fileName;
	          Log.d(TAG, "source pic-->"+FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=" + fileName);
	          File imgFile = FenviVoDbAdapter.determineStorageLocation(getActivity(), "fenvivo"+saveFileName);
	          if(!imgFile.exists()){
		          URL url = new URL(photoURL);
		          URLConnection ucon = url.openConnection();
		          InputStream is = ucon.getInputStream();
		          BufferedInputStream bis = new BufferedInputStream(is);
		          ByteArrayBuffer baf = new ByteArrayBuffer(50);
		      
		          while ((count = bis.read()) != -1) {
		              baf.append((byte) count);
		          }
		      
		          Log.d(TAG, "store pic-->"+imgFile.getAbsolutePath());
		          FileOutputStream fos = new FileOutputStream(imgFile);
		          fos.write(baf.toByteArray());
		          fos.close();
	          }   
	      } 
	      catch (IOException e) {
	    	  e.printStackTrace();
	    	  Log.d(TAG, "Error:" + e);
	      }
	    }     
	}	
}
