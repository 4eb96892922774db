/*
 * Shows an augmented-reality camera screen: a camera preview with an ARLayout overlay of nearby
 * houses, stacked in a full-screen FrameLayout. onCreate sizes both views to the display and takes
 * the last known location. It then either restores items retained across a configuration change or
 * starts a background thread that fetches houses near that location through HouseClient. A touch
 * listener stores the last touch point, and the click listener that follows uses it to find the
 * tapped item and open HouseMain with its coordinates.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

public class HouseCamera extends Activity {
	private final String TAG = HouseCamera.class.getSimpleName(); 
	private CustomCameraView m_cv;
	private ARLayout m_ar;
	private ProgressDialog m_dlg;
	private LocationManager m_locMan;
	/**
	 * Volatile because the loading thread started by addLoadingLayouts reads it.
	 */
	volatile Location curLocation = null;
	private float m_x = 0.0f;
	private float m_y = 0.0f;
	/**
	 * Static, so the application context set in onCreate can be reached without an instance.
	 */
	public volatile static Context ctx;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	ctx = this.getApplicationContext();
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        m_cv = new CustomCameraView(ctx);
	        m_ar = new ARLayout(this);
	        
	        //Get display size
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // The overlay is given the display's rotation and pixel size, and both views are added
	        // at that same size.
	        WindowManager w = getWindowManager(); 
	        Display d = w.getDefaultDisplay(); 
	        int width = d.getWidth(); 
	        int height = d.getHeight();
	        m_ar.scrOrientation = d.getOrientation();
	        m_cv.scrOrientation = d.getOrientation();
	        Log.d(TAG, "scrOrientation: "+m_ar.scrOrientation);
	        m_ar.screenHeight = height;
	        m_ar.screenWidth = width;
	        
	        
	        FrameLayout rl = new FrameLayout(getApplicationContext());
	        rl.addView(m_cv, width, height);
	        rl.addView(m_ar, width, height);
	        setContentView(rl);
	        m_locMan = (LocationManager) ctx.
	            getSystemService(Context.LOCATION_SERVICE);
	        // The true flag limits the choice to enabled providers. The last fix from that
	        // provider is null if it has none yet.
	        String locProvider =
	            m_locMan.getBestProvider(new Criteria(), true);
	        // addLoadingLayouts reads curLocation on its thread and fetches nothing while no
	        // location is known.
	        curLocation = m_locMan.getLastKnownLocation(locProvider);
	        m_ar.updateLocation(curLocation);
	
	        // Holds the items returned by onRetainNonConfigurationInstance before a configuration
	        // change, so a restart reuses them instead of fetching again.
	        List<ARObject> data =
	            (List<ARObject>) getLastNonConfigurationInstance();
	        if (data == null) {
	            addLoadingLayouts();
	        } else {
	            m_ar.clearAllItems();
	            m_ar.addItems(data);
	        }
	        m_ar.setClickable(true);
	        m_ar.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v) {
					ARObject selected = null;
					// pick the item whose frame contains the last touch point
					for(ARObject item:m_ar.mItems){
						if(m_x > item.mFrameRect.left &&  
							      m_x < item.mFrameRect.right &&
							      m_y > item.mFrameRect.top &&
							      m_y < item.mFrameRect.bottom)
							selected = item;
					}
					if(selected != null){
						try{
							Log.d(TAG, "item selected:"+selected.mData.getString("CNAME"));
							Intent it = new Intent(HouseCamera.this, HouseMain.class);
							// HouseMain receives the title resource id as the origin, plus the
							// item's LA and LO strings.
							it.putExtra("FROM", R.string.title_camera);
							it.putExtra("LATITUDE", selected.mData.getString("LA"));
							it.putExtra("LONGTITUDE", selected.mData.getString("LO"));
							startActivity(it);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			});
	        m_ar.setOnTouchListener(new View.OnTouchListener() {
				// Returning false leaves the event unconsumed, so the click listener still runs,
				// and it runs after this has recorded the point.
				public boolean onTouch(View v, MotionEvent event) {
					m_x = event.getX();
					m_y = event.getY();
					return false;
				}
			});
	        m_ar.bringToFront();
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }
    
    
    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        m_cv.closeCamera();
        m_ar.close();
    }
    

    
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the current item list over a configuration change; onCreate picks it up.
        return m_ar.mItems;
    }


    /**
     * Fetches on a new thread so the network request stays off the UI thread. The overlay is
     * cleared before the new items are added, and the range is set to 1500 afterwards.
     */
    private void addLoadingLayouts() {
        new Thread() {
            public void run() {
            	if (curLocation == null) return;
            	Log.e(TAG, "CurLocation LA:"+ curLocation.getLatitude() + " LO:" + curLocation.getLongitude());
                HouseClient hc = new HouseClient(HouseCamera.this);
                List<ARObject> houses = hc.getHouseList(curLocation);
                m_ar.clearAllItems();
                if (houses != null) m_ar.addItems(houses);
                m_ar.setRange(1500);
            }
        }.start();
    }
}
