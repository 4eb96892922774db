/*
 * Shows one store's details in a fragment: name, company, phone, address and photo, plus two
 * buttons that hand the store's coordinates to a map route and a street view activity. The store
 * arrives as a JSON string under "json" inside a serializable map stored in the fragment arguments
 * under "datas". onCreateView reads that map and onActivityCreated parses it and fills the views.
 * The host activity must implement CallBackInterface: it learns the page focus on creation and, in
 * portrait, decides in onResume whether two button rows are shown. The photo is cached on local
 * storage by downloadImage, which runs on a background thread.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class Store extends Fragment{
	private final String TAG = Store.class.getSimpleName();
	private JSONObject m_json;
	private LocationManager m_locMan;
	/**
	 * Kept as the raw JSON strings and put unchanged into both button URIs; they stay null when
	 * there is no "json" entry or parsing fails before they are read.
	 */
	private String m_latitude, m_longtitude;
	View mViewContainer;
	HashMap m_datas;
	/**
	 * Set in onAttach, so every later lifecycle method can call the host.
	 */
	CallBackInterface mInterface;
	
	/**
	 * Builds a separate Store and leaves this one untouched; the map goes into the arguments so it
	 * is still there when the fragment is recreated.
	 */
	public Store newInstance(HashMap datas) {
        Store f = new Store();
        Bundle args = new Bundle();
        args.putSerializable("datas",datas);
        f.setArguments(args);
        return f;
    }
	
	public interface CallBackInterface {
		public void UpdatePageFocus(int index);
		public boolean sendScreenIsMinStatus();
		public void processStoreLinearLayoutHidden(Store f);
	}	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mInterface = (CallBackInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Store.CallBackInterface");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mViewContainer = inflater.inflate(R.layout.store, container, false); 		
		// Read here so that m_datas is ready before onActivityCreated uses it.
		m_datas = (HashMap) getArguments().getSerializable("datas");		
		return mViewContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
        super.onActivityCreated(savedInstanceState);

        // The host is given the layout id as the page index.
        mInterface.UpdatePageFocus(R.layout.store);
        // Hands this fragment to the host, which can then call the public
        // trunLinearLayoutHiddenStatus.
        mInterface.processStoreLinearLayoutHidden(this);
        // Both policies are process-wide and stay in force after this fragment is gone: the thread
        // policy logs disk and network access, and the VM policy logs and then kills the process
        // on leaked SQLite or closeable objects.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
        
        m_locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        
        // With no "json" entry no field is filled, but the buttons below are still wired.
        if (m_datas.containsKey("json")){
	        try{	        	
	        	// getString throws JSONException for a missing key; the catch at the end of this
	        	// block then skips every field after it.
	        	m_json = new JSONObject((String)m_datas.get("json"));	        	
	        	TextView tv_store_name = (TextView) getView().findViewById(R.id.tv_store_name);
	        	TextView tv_company = (TextView) getView().findViewById(R.id.tv_company);	        	
	        	TextView tv_tel = (TextView) getView().findViewById(R.id.tv_tel);	        	
	        	TextView tv_address = (TextView) getView().findViewById(R.id.tv_address);
	        	
	        	tv_store_name.setText(m_json.getString("CNAME"));
	        	tv_company.setText(m_json.getString("FNAME"));
	        	tv_tel.setText(m_json.getString("TEL"));
	        	tv_address.setText(m_json.getString("ADDRESS"));
	        	
	        	m_latitude = m_json.getString("LATITUDE");
	        	m_longtitude = m_json.getString("LONGTITUDE");
	        	
	        	final ImageView iv_photo = (ImageView) getView().findViewById(R.id.iv_photo);
	        	// Stays null on the download path, so the setImageBitmap below clears the view
	        	// until the worker thread sets the photo.
	        	Bitmap bit = null;
				// An empty PIC1 shows the bundled placeholder. Otherwise the image is fetched or
				// read from the local copy on its own thread and set on the UI thread. If the file
				// is missing, decoding gives null and the view is left with no image.
				if ( m_json.getString("PIC1").compareTo("")!= 0 ){
					final String pic1 = m_json.getString("PIC1");
					// Captured on the main thread so the worker does not call getActivity itself.
					final Activity activity = getActivity();
					new Thread(new Runnable() {
						public void run() {
							try{
								File imgFile = downloadImage( pic1 );
								final Bitmap bit = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
								activity.runOnUiThread(new Runnable() {
									public void run() {
										iv_photo.setImageBitmap(bit);
									}
								});
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}).start();
				}	   
				else{
					bit = BitmapFactory.decodeResource(getResources(), R.drawable.photo_prepare_b);				   
				}
				iv_photo.setImageBitmap(bit);
							
	        }catch(Exception e){
	        	e.printStackTrace();
	        }        
        }
        
        Button btn_navigation = (Button) getView().findViewById(R.id.btn_navigation);
        btn_navigation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// An empty Criteria with enabledOnly true picks any enabled provider; if there
					// is no provider or no last known location, the exception is caught below and
					// no map is opened.
					String locProvider = m_locMan.getBestProvider(new Criteria(), true);
					Location loc = m_locMan.getLastKnownLocation(locProvider);
					
					// Example: a current fix of 25.0, 121.5 and store strings "24.1" and "120.6"
					// give saddr=25.0,121.5&daddr=24.1,120.6.
					Uri uri = Uri.parse(String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", loc.getLatitude() + "," + loc.getLongitude(), m_latitude + "," + m_longtitude));
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}catch(Exception e){
		    		e.printStackTrace();
		    		Log.e(TAG, "Failed to invoke call", e);
		    	}
			}
		});
        
        Button btn_StreetView = (Button) getView().findViewById(R.id.btn_StreetView);
        btn_StreetView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{					
					// Only the store coordinates vary; the other query parameters are fixed, and
					// an ActivityNotFoundException when no app handles the scheme is caught and
					// logged.
					Uri uri = Uri.parse(String.format("google.streetview:cbll=%s,%s&cbp=1,0,,0,1.0&mz=15", m_latitude, m_longtitude));
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}catch(Exception e){
		    		e.printStackTrace();
		    		Log.e(TAG, "Failed to invoke call", e);
		    	}
			}
		});
        
	}
	
	@Override
	public void onResume() {		
		super.onResume();		
		
		Configuration configuration = new Configuration();		
		Log.d(TAG,"Store Screen:"+getResources().getConfiguration().orientation);
		
		// Only portrait changes the rows; in landscape their visibility is left as it was.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			Log.d(TAG,"Store PORTRAIT");	
		    // A true answer from the host hides both rows (status 0) and false shows them (status
		    // 1).
		    if (mInterface.sendScreenIsMinStatus()){   
		    	trunLinearLayoutHiddenStatus(0);
		    }else{
		    	trunLinearLayoutHiddenStatus(1);
		    }
		}		
	}
	
	/**
	 * Acts as a file cache: the local name comes from the URL-decoded image name with "s2",
	 * prefixed with "fenvivo", and an existing file is returned with no network access. It does
	 * blocking network I/O, so it must run off the UI thread. On IOException it only logs and
	 * returns the same File, which callers must accept may not exist.
	 */
	private File downloadImage(String FileName){		
		String saveFileName = FenviVoDbAdapter.getLocalImageFileName(URLDecoder.decode(FileName),"s2");
		Log.d(TAG,"source pic-->"+FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL+"?s=2&i="+FileName);
		File file = FenviVoDbAdapter.determineStorageLocation(getActivity(), "fenvivo"+saveFileName);
		try {
			if (!file.exists()) {
				// The query uses the name as received, while the local file name uses its decoded
				// form.
				URL url = new URL(FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL+"?s=2&i="+FileName);
				
				URLConnection ucon = url.openConnection();			
				InputStream is = ucon.getInputStream();					
				BufferedInputStream bis = new BufferedInputStream(is);
	
				// 50 is only the starting capacity; the buffer grows as bytes are appended, so the
				// whole image sits in memory before being written.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				try {
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}
				Log.d(TAG,"store pic-->"+file.getAbsolutePath());
				// The file is created only after the full response has been read, so a failed read
				// leaves no file and the next call downloads again.
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Error:" + e);
		}
		return file;
	}

	/**
	 * 0 hides both rows with GONE, so they take no layout space, and any other value shows them;
	 * getView must already exist, so this only works after onCreateView.
	 */
	public void trunLinearLayoutHiddenStatus(int status){
		if (status == 0){
			LinearLayout btn01 = (LinearLayout) getView().findViewById(R.id.llBtA01);
			LinearLayout btn02 = (LinearLayout) getView().findViewById(R.id.llBtA02);
			btn01.setVisibility(View.GONE);			
			btn02.setVisibility(View.GONE);			
		}else{
			LinearLayout btn01 = (LinearLayout) getView().findViewById(R.id.llBtA01);
			LinearLayout btn02 = (LinearLayout) getView().findViewById(R.id.llBtA02);
			btn01.setVisibility(View.VISIBLE);			
			btn02.setVisibility(View.VISIBLE);			
		}
	}
	
}
