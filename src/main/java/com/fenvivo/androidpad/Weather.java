/*
 * Shows current weather for the user's position or a chosen area inside a fragment.
 * onActivityCreated picks a background image by hour, reads the last known location and starts a
 * WeatherLoader thread. The thread fills the area list from the local database (or the server when
 * the table is empty), downloads weather JSON into m_json and then sends an empty message to
 * handler. handler redraws the views on the main thread. m_area, m_json and m_loc are shared
 * between the UI thread and the loader threads without locking, and m_dbadapter and m_loc must be
 * set before the first loader starts.
 */
package com.fenvivo.androidpad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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

public class Weather extends Fragment{
	private final String TAG = Weather.class.getSimpleName();
	/**
	 * Icons indexed directly by the server's ICONID, so only IDs 0 to 7 map to an image; any other
	 * value throws inside updateData and leaves the previous icon in place.
	 */
	private int[] weather_icon={R.drawable.sun,
			R.drawable.sun_cloud,
			R.drawable.sun_cloud_rain,
			R.drawable.cloud,
			R.drawable.cloud_rain,
			R.drawable.moon,
			R.drawable.moon_cloud,
			R.drawable.moon_cloud_rain
			};
	
	/**
	 * Stays null when no enabled provider exists or the lookup fails, and then the location-based
	 * download sends no request.
	 */
	private Location m_loc=null;
	/**
	 * Written by loader threads and read by handler on the main thread; it keeps the last
	 * successfully parsed response until a newer one replaces it.
	 */
	private JSONObject m_json=null;
	private LocationManager m_locMan;
	private ProgressDialog m_dlg=null;
	private FenviVoDbAdapter m_dbadapter;
	/**
	 * Area names in database cursor order or server array order; the loader rebuilds it and the
	 * city dialog reads it.
	 */
	private List<String> m_area=new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	   return inflater.inflate(R.layout.weather, container, false);
	}
	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		m_dbadapter=new FenviVoDbAdapter(this.getActivity());
		ImageView iv_weather_background=(ImageView)this.getView().findViewById(R.id.iv_weather_background);
		// HOUR_OF_DAY ranges 0 to 23, so for example 16 selects weather_bg_03 and 3 falls to
		// weather_bg_04.
		int hour=Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
		Log.d(TAG, "hour: "+hour);
		/*
		 * Background by hour of day:
		 * 05-08, 09-15, 16-17, 18-04
		 * */
		switch(hour){			
			case 5:
			case 6:
			case 7:
			case 8:
				iv_weather_background.setImageResource(R.drawable.weather_bg_01);
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				iv_weather_background.setImageResource(R.drawable.weather_bg_02);
				break;
			case 16:
			case 17:
				iv_weather_background.setImageResource(R.drawable.weather_bg_03);
				break;
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			default:
				iv_weather_background.setImageResource(R.drawable.weather_bg_04);
				break;
		}
		
		try{
			m_locMan=(LocationManager)this.getActivity().getSystemService(Context.LOCATION_SERVICE);
			// With enabledOnly set to true this can return null when every provider is off; any
			// resulting exception is caught below and m_loc is left null.
			String locProvider=m_locMan.getBestProvider(new Criteria(), true);
			m_loc=m_locMan.getLastKnownLocation(locProvider);
		}catch(Exception e){
			Log.e(TAG, "Weather AA01:"+e.getMessage());
			m_loc=null;
		}
		
		Button btn_city=(Button)this.getView().findViewById(R.id.btn_weather_city);
		btn_city.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Button btn_weather_city=(Button)Weather.this.getView().findViewById(R.id.btn_weather_city);
				// Gives -1 when the button text is not one of the loaded areas, for example before
				// the first load finishes, so the dialog opens with no item checked.
				int index=m_area.indexOf(btn_weather_city.getText().toString());
				CharSequence[] cs=m_area.toArray(new CharSequence[m_area.size()]);
				new AlertDialog.Builder(Weather.this.getActivity())
				.setSingleChoiceItems(cs, index, 
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int pos){
								// A new loader with the picked name takes the
								// downloadWeatherByCity path instead of the location path.
								Thread thread=new Thread(new WeatherLoader(getActivity(), handler, m_area.get(pos)));
								thread.start();
								dialog.dismiss();
							}
						}
				).show();
			}			
		});
		
		
		// The first load passes no city, so weather is requested by location.
		Thread thread=new Thread(new WeatherLoader(this.getActivity(), handler));
		thread.start();
	}
	
   @Override
    public void onConfigurationChanged(Configuration newConfig){
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
    		Log.d(TAG, "Weather LANDSCAPE");
    	if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
    		Log.d(TAG, "Weather PORTRAIT");
    	    	
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Created when the fragment is constructed, so messages are handled on that thread's looper;
     * the message content is ignored and only m_json decides whether to redraw.
     */
    Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(m_json!=null){	
				updateData();				
			}				
			
			super.handleMessage(msg);
		}		
	};
	
	private void updateData(){
		try{
			// Expects the first element of WEATER_SEARCH with keys CNAME, TEMP, MSG and ICONID; a
			// missing key stops the updates at that point, and fields set before it keep their new
			// text.
			JSONObject weather=m_json.getJSONArray("WEATER_SEARCH").getJSONObject(0);
			Button btn_weather_city=(Button)this.getView().findViewById(R.id.btn_weather_city);
			btn_weather_city.setText(weather.getString("CNAME"));
			Log.d(TAG, "CNAME: "+weather.getString("CNAME"));
			
			TextView tv_weather_temp=(TextView)this.getView().findViewById(R.id.tv_weather_temp);
			tv_weather_temp.setText(weather.getString("TEMP"));
			
			TextView tv_weather_desc=(TextView)this.getView().findViewById(R.id.tv_weather_desc);
			tv_weather_desc.setText(weather.getString("MSG"));
			
			ImageView iv_weather=(ImageView)this.getView().findViewById(R.id.iv_weather);
			// ICONID arrives as a string, so "2", for example, is parsed to 2 and shows
			// sun_cloud_rain.
			iv_weather.setImageResource(weather_icon[Integer.parseInt(weather.getString("ICONID"))]);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public class WeatherLoader implements Runnable{
		private final String TAG=WeatherLoader.class.getSimpleName();
		private Context m_Ctx;
		private Handler m_handler;
		private String m_city;
		
		public WeatherLoader(Context context, Handler handler){
			m_Ctx=context;
			m_handler=handler;
			m_city=null;
		}
		
		public WeatherLoader(Context context, Handler handler, String city){
			m_Ctx=context;
			m_handler=handler;
			m_city=city;
		}
		
		/**
		 * The message is sent even without a network, so handler still redraws from whatever
		 * m_json already holds.
		 */
		public void run(){
			if(FenviVoDbAdapter.checkNetwork(Weather.this.getActivity())){
				loadWeatherArea();
				if(m_city==null)
					downloadWeatherByLocation();
				else
					downloadWeatherByCity();
			}
			m_handler.sendEmptyMessage(0);
		}
		
		/**
		 * The database stays open through downloadWeatherArea because processData inserts rows
		 * through the same adapter, and it is closed only afterwards.
		 */
		private void loadWeatherArea(){
			// load from db, download if empty
			m_dbadapter.open();
			m_area.clear();
			Cursor c=null;
			
			try{
				c=m_dbadapter.getAllWeatherArea();
				if(c!=null){
					if(c.moveToFirst()){
						do{
							m_area.add(c.getString(c.getColumnIndex("name")));
						}while(c.moveToNext());
					}
					c.close();
				}
			}catch(Exception e){
				if(c!=null && c.isClosed()==false)
					c.close();
			}

			// An empty list means a first run or a failed read; the download stores the rows, so
			// later runs read them from the database.
			if(m_area.size()==0){
				downloadWeatherArea();
			}
			m_dbadapter.close();
		}

		/**
		 * Fetches the area list with an empty POST and passes the text both to processData and to
		 * m_json.
		 */
		private void downloadWeatherArea(){
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(FenviVoDbAdapter.GATEWAY_API_BASE_URL+"weater_area.asp");
			
			HttpResponse response;
			try {
				response = httpclient.execute(httppost);
				Log.d(TAG, "Response Code --> "+response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					Log.d(TAG, "Read response text");
					InputStream is = response.getEntity().getContent();
					// Reads in 1024-byte chunks into a growing buffer and decodes only at the end,
					// so a multi-byte UTF-8 character split across two chunks still decodes
					// correctly.
					byte[] _data = new byte[1024];
					int n;
					ByteArrayBuffer buf = new ByteArrayBuffer(1024);
					while ((n = is.read(_data)) != -1) {
						buf.append(_data, 0, n);
					}
					String result = new String(buf.toByteArray(), "UTF-8");
					Log.d(TAG, "response text ---> "+result);
					
					processData(result);
					try{
						m_json = new JSONObject(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch(Exception e){
				Log.e(TAG, "Weather A003:"+e.getMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		/**
		 * Parses WEATER_AREA, appends each CNAME to m_area and inserts it into the weather table
		 * under column name. It returns the parsed object, or null when the text is not JSON. A
		 * failure partway through keeps the entries already added.
		 */
		private JSONObject processData(String jsonstr){
			JSONObject result=null;
			JSONArray areas;
			JSONObject area;
			
			m_area.clear();
			ContentValues values=new ContentValues();
			
			try {
				result = new JSONObject(jsonstr);
				areas=result.getJSONArray("WEATER_AREA");
				
				for(int i=0;i<areas.length();i++){
					// One ContentValues is reused, so it is cleared to make each insert carry only
					// the current row's name.
					values.clear();
					area=areas.getJSONObject(i);
					m_area.add(area.getString("CNAME"));
					values.put("name", area.getString("CNAME"));
					m_dbadapter.insert("weather", values);
				}
			}catch(Exception e){
				Log.e(TAG, "Weather A004:"+e.getMessage());
			}			
			
			return result;
		}
		
		private void downloadWeatherByLocation(){
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(FenviVoDbAdapter.GATEWAY_API_BASE_URL+"weater_search.asp");
			HttpResponse response;
			
			try {
				// A location with either coordinate exactly 0 is treated as unknown. For example,
				// 25.03 and 121.56 are sent as latitude=25.03&longitude=121.56 in the form body.
				if(m_loc!=null && m_loc.getLatitude()!=0 && m_loc.getLongitude()!=0){
					Log.d(TAG, "Location --> " +m_loc.getLatitude()+","+m_loc.getLongitude());		
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("latitude", ""+m_loc.getLatitude()));
					nameValuePairs.add(new BasicNameValuePair("longitude", ""+m_loc.getLongitude()));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				}
				else{
					// Returning here leaves m_json unchanged, but the finally block still shuts
					// the client down.
					return;
				}

				response = httpclient.execute(httppost);
				Log.d(TAG, "Response Code --> "+response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					Log.d(TAG, "Read response text");
					InputStream is = response.getEntity().getContent();
					byte[] _data = new byte[1024];
					int n;
					ByteArrayBuffer buf = new ByteArrayBuffer(1024);
					while ((n = is.read(_data)) != -1) {
						buf.append(_data, 0, n);
					}
					String result = new String(buf.toByteArray(), "UTF-8");
					Log.d(TAG, "response text ---> "+result);
					
					try{
						m_json = new JSONObject(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch(Exception e){
				Log.e(TAG, "Weather A002:"+e.getMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}		

		/**
		 * Posts the chosen name as area, form-encoded in UTF-8. Protocol and I/O errors are
		 * swallowed silently and leave m_json as it was, while any other exception propagates to
		 * run.
		 */
		private void downloadWeatherByCity(){
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(FenviVoDbAdapter.GATEWAY_API_BASE_URL+"weater_search.asp");
			HttpResponse response;
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("area", m_city));				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				
				response = httpclient.execute(httppost);
				Log.d(TAG, "Response Code --> "+response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					Log.d(TAG, "Read response text");
					InputStream is = response.getEntity().getContent();
					byte[] _data = new byte[1024];
					int n;
					ByteArrayBuffer buf = new ByteArrayBuffer(1024);
					while ((n = is.read(_data)) != -1) {
						buf.append(_data, 0, n);
					}
					String result = new String(buf.toByteArray(), "UTF-8");
					Log.d(TAG, "response text ---> "+result);
					
					try{
						m_json = new JSONObject(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				// Runs on every path, so each loader's client releases its connections whether the
				// request succeeded or not.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
}
