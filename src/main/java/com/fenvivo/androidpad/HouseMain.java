/*
 * Runs a tablet two-pane screen: a map fragment sits in the map frame and page fragments swap in
 * and out of the details frame, calling back into this activity through their CallBackInterface
 * methods. Fragments register themselves here and leave shared data (list rows and JSON, the list
 * map, duplicate positions, the layout id of the page in focus) so the activity can rebuild or
 * restore pages, chiefly on back press. One ProgressDialog field is shared by map and list loads
 * and is built only when none is open. The screen-change button starts a HouseMainLoader on a
 * worker thread that posts stepped pane weights to main-thread Handlers, which apply the layout
 * params; rotation and resume set the pane widths directly.
 */
package com.fenvivo.androidpad;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HouseMain extends FragmentActivity implements
		HouseMap.CallBackInterface, HouseList.CallBackInterface,
		AdvSearch.CallBackInterface, Favorite.CallBackInterface,Mortgage.CallBackInterface,House.CallBackInterface,Store.CallBackInterface {
	private final String TAG = HouseMain.class.getSimpleName();
	private ProgressDialog m_dlg = null;
	Button btn_Menu;
	Button btn_fav;
	boolean MenuBtnPressed = true;
	/**
	 * Flips on each favorite-button press and goes back to true whenever the title bar returns to
	 * its default state.
	 */
	boolean FavoriteBtnPressed = true;
	/**
	 * True while the details pane is narrow. It starts true, flips as soon as a resize thread is
	 * started rather than when it ends, and is forced true on a portrait resume. Fragments read it
	 * through sendScreenIsMinStatus.
	 */
	boolean ScreenIsMin = true;
	HouseMainLoader m_house_Main_loader;
	private Thread m_thread;
	HouseMap houseMap = null;
	House house = null;
	AdvSearch advs = null;
	Favorite fav = null;
	/**
	 * Layout resource id of the page that last reported focus through UpdatePageFocus.
	 * onBackPressed, the rotation code and the resize thread branch on it, and the starting 0
	 * matches none of those ids.
	 */
	int PageFocus = 0;
	/**
	 * The list map from houseListDataSetting, handed to a new HouseList when back is pressed from
	 * a page other than the list or mortgage page.
	 */
	HashMap Datas = new HashMap();
	ArrayList<Map<String,String>> m_thread_data = new ArrayList<Map<String,String>>();
	String m_json = null;
	/**
	 * Null until a fragment calls setDuplicateHousePositionData; the getter returns whatever was
	 * stored.
	 */
	ArrayList duplicateHousePositionDatas = null;
	
	/**
	 * Closes the title menu, resets the menu button and opens AdvSearch in the details frame using
	 * the launch extras, so the intent must carry extras. Unlike the map arguments in onCreate,
	 * C720 is left out and SOURCE, the layout id as a decimal string, is added.
	 */
	public  void startAdvanceSearchFragment(){
			LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
			btn_Menu.setBackgroundResource(R.drawable.top_menu_btn);
			llMenu.setVisibility(View.GONE);
			MenuBtnPressed=true;
			Bundle extra = getIntent().getExtras();
	    	HashMap<String,String> tmp = new HashMap<String,String>();
			tmp.put("FROM",String.valueOf(extra.getInt("FROM")));
			tmp.put("LATITUDE",extra.getString("LATITUDE"));
			tmp.put("LONGTITUDE",extra.getString("LONGTITUDE"));
		   tmp.put("SOURCE",String.valueOf(R.layout.house_main_pad));
		   if(extra.containsKey("SEARCH")){
			   tmp.put("SEARCH",extra.getString("SEARCH"));   
		   }
			AdvSearchFragment(tmp);
	}
	
	/**
	 * Forwards to houseMap, so setHouseMapObject must have been called first.
	 */
	@Override
	public void setHouseDetailFragment(House house){
		houseMap.setHouseDetailFragment(house);
	}
	@Override
	public void setDuplicateHousePositionData(ArrayList dupli){
		duplicateHousePositionDatas=dupli;
	}
	@Override
	public ArrayList getDuplicateHousePositionData(){
		return duplicateHousePositionDatas;
	}
	
	@Override
	public void processStoreLinearLayoutHidden(Store sto){
		
	}
	/**
	 * Records the house page fragment. onBackPressed puts it back into the details frame when
	 * leaving the mortgage page, and the rotation and resize code check it together with
	 * PageFocus.
	 */
	@Override
	public void processLinearLayoutHidden(House hu){
		house = hu;
	}
	
	@Override
	public boolean sendScreenIsMinStatus(){
		return ScreenIsMin;
	}
	
	public void processAdvLinearLayoutHidden(AdvSearch ad){
		advs = ad;
	}
	
	/**
	 * Shows the shared progress dialog for a map load. If m_dlg already exists nothing happens, so
	 * overlapping requests share one dialog. Both cancel and dismiss call setInterrupt on the
	 * given loader, and because dismiss() fires the dismiss listener, houseMapDismissDialog
	 * interrupts the loader as well.
	 */
	public void houseMapShowDialog(final HouseMap.HouseLoader hl) {
		try {
			if (m_dlg == null) {
				m_dlg = new ProgressDialog(HouseMain.this);
				m_dlg.setTitle(getResources().getString(R.string.msg_title_wait));
				m_dlg.setMessage(getResources().getString(R.string.msg_wait_for_download));
				m_dlg.setIndeterminate(true);
				m_dlg.setCancelable(true);
				m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						hl.setInterrupt();
					}

				});

				m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						hl.setInterrupt();
						Log.d(TAG, "K002");
					}

				});
				m_dlg.show();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	/**
	 * Closes and clears the shared dialog so the next show call builds a new one. With no dialog
	 * open, the call on the null field throws and the empty catch swallows it, so extra calls do
	 * nothing.
	 */
	public void houseMapDismissDialog(){
		try{
	    	m_dlg.dismiss();
	    	m_dlg=null;
	    }catch(Exception e){
	    	
	    }
		
	}
	public void UpdatePageFocus(int layout_id){
		PageFocus = layout_id;
	}

	public void setHouseMapObject(HouseMap tmp){
		houseMap = tmp;
	}
	
	public void setFavoriteObject(Favorite tmp){
		fav = tmp;
	}
	
	/**
	 * Resets the title bar before passing the selected house's JSON to the map fragment.
	 */
	public	void processHouseMapHouseSelected(JSONObject Json){
		setHouseMainTitleMenuToDefault();
		houseMap.processHouseMapHouseSelected(Json);
	}
	
	/**
	 * Default title state: favorites button hidden, menu button visible with its normal
	 * background, menu panel closed, both flags true. onBackPressed repeats these same steps
	 * inline.
	 */
	public void setHouseMainTitleMenuToDefault(){
		btn_fav.setVisibility(View.GONE);
		btn_Menu.setVisibility(View.VISIBLE);
		LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
		llMenu.setVisibility(View.GONE);
		btn_Menu.setVisibility(View.VISIBLE);
		btn_Menu.setBackgroundResource(R.drawable.top_menu_btn);
		MenuBtnPressed=true;
		FavoriteBtnPressed = true;
	}
	
	public void houseListDataSetting(HashMap tmp){
		Datas = tmp;
	}
	
	/**
	 * Keeps the list rows and their raw JSON in the activity so they outlive the list fragment;
	 * m_json is what onBackPressed passes to a rebuilt HouseList.
	 */
	public void setHouseListDatas(ArrayList<Map<String,String>> datas,String json){
		m_thread_data = datas; 
		m_json = json;
	}
	
	public ArrayList getHouseListDatas(){
		return m_thread_data;
	}
	
	/**
	 * Uses the same shared dialog as houseMapShowDialog, but here only a cancel interrupts the
	 * list loader. The dismiss listener is empty, so houseListDismissDialog closes the dialog
	 * without interrupting.
	 */
	public void houseListShowDialog(final HouseList.HouseLoader hl) {
		try {
			if (m_dlg == null) {
				m_dlg = new ProgressDialog(HouseMain.this);
				m_dlg.setTitle(getResources().getString(R.string.msg_title_wait));
				m_dlg.setMessage(getResources().getString(R.string.msg_wait_for_download));
				m_dlg.setIndeterminate(true);
				m_dlg.setCancelable(true);
				m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

					}

				});

				m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						hl.setInterrupt();
						Log.d(TAG, "K004");
					}

				});
				m_dlg.show();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Either dismiss method can close a dialog opened by the other, since both use m_dlg.
	 */
	public void houseListDismissDialog(){
		try{
	    	m_dlg.dismiss();
	    	m_dlg=null;
	    }catch(Exception e){
	    	
	    }
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.house_main_pad);
        Bundle extra = getIntent().getExtras();
    	HashMap tmp = new HashMap();
		tmp.put("FROM",String.valueOf(extra.getInt("FROM")));
		tmp.put("C720",String.valueOf(extra.getBoolean("C720")));
		tmp.put("LATITUDE",extra.getString("LATITUDE"));
		tmp.put("LONGTITUDE",extra.getString("LONGTITUDE"));
		if(extra.containsKey("SEARCH")){
			tmp.put("SEARCH",extra.getString("SEARCH"));   
		}
        TextView tvTitle = (TextView)findViewById(R.id.tvHouseMainTitle);
        // setText(int) takes FROM as a string resource id, so FROM must name a string resource.
        tvTitle.setText(extra.getInt("FROM"));
        
        btn_Menu = (Button)findViewById(R.id.btn_Menu);
        btn_Menu.setOnClickListener(
        		new View.OnClickListener()
        		{
					@Override
					public void onClick(View v) {
						LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
						llMenu.setVisibility(View.GONE);
						btn_Menu.setVisibility(View.GONE);
						btn_Menu.setBackgroundResource(R.drawable.top_menu_btn);
						MenuBtnPressed=true;
						btn_Menu.setVisibility(View.GONE);
						btn_fav.setVisibility(View.VISIBLE);
						HashMap tmp = new HashMap();
						FavoriteFragment(tmp);
					}
        		}
        		);
        
        btn_fav = (Button)findViewById(R.id.btn_FavoriteManage);
        btn_fav.setOnClickListener(
        		new View.OnClickListener()
        		{

					@Override
					public void onClick(View v) {
							if(FavoriteBtnPressed){
								btn_fav.setTextColor(getResources().getColor(R.color.house_title_favorite_button_black));
								fav.chgFavoriteManager(FavoriteBtnPressed);
								FavoriteBtnPressed ^= true;
								}else{
									btn_fav.setTextColor(getResources().getColor(R.color.house_title_favorite_button_orange));
									fav.chgFavoriteManager(FavoriteBtnPressed);
									FavoriteBtnPressed ^= true;
							}
					}
        		}
        		);
        
        ImageButton ibtn_ScreenChg = (ImageButton)findViewById(R.id.ibtn_ScreenChg);
        ibtn_ScreenChg.setOnClickListener(
        		new View.OnClickListener()
        		{
					@Override
					public void onClick(View v) {
						if(ScreenIsMin){
							m_house_Main_loader = new HouseMainLoader(0);
							m_thread = new Thread(m_house_Main_loader);
							m_thread.start();
							ScreenIsMin=false;
						}else{
							m_house_Main_loader = new HouseMainLoader(1);
							m_thread = new Thread(m_house_Main_loader);
							m_thread.start();
			               ScreenIsMin=true;
						}
					}
        			
        		}
        		);
        
        // Starting from the real720 title hides both title buttons.
        if(extra.getInt("FROM")==R.string.title_real720){
        	btn_Menu.setVisibility(View.GONE);
        	btn_fav.setVisibility(View.GONE);
        }
        // Adds the map fragment to the map frame; the page fragments later replace one another in
        // the details frame instead.
        HouseMap mapf = new HouseMap().newInstance(tmp);
        getSupportFragmentManager().beginTransaction().add(R.id.map, mapf).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }
    
    /**
     * Worker that animates the pane split by posting messages; it touches no views itself and
     * leaves every layout change to handler on the main thread.
     */
    public class HouseMainLoader implements Runnable{
    	private final String TAG = HouseMainLoader.class.getSimpleName();
    	int m_direction = 0;
    	
    	public HouseMainLoader(int direction){
    		m_direction = direction;
    	}
    	
		@Override
		public void run() {
			try{
		    	// Starting points for the two directions; only the one matching m_direction
		    	// changes.
		    	float rightMin = (float) 0.1;
		    	float rightMax = (float) 0.9;

		        // screenChgButtonHandler hides the screen-change button before the first step and
		        // shows it again after the last, so it stays hidden for the length of the run.
		        Message hideMsg = new Message();
		        hideMsg.what =0;
		        screenChgButtonHandler.sendMessage(hideMsg);
		        
				// Eight steps of 50 ms, about 400 ms in all. With m_direction 0 the weights sent
				// are rightMin after each +0.1, roughly 0.2 up to 0.9. With m_direction 1 they are
				// rightMax after each -0.1, roughly 0.8 down to 0.1. Float steps can print as e.g.
				// "0.70000005", and the handler parses the string back with Float.valueOf.
				for(int i = 0; i < 8;i++){
					Message stepMsg = new Message();
					stepMsg.what = m_direction;
					if(m_direction == 0){
					rightMin += 0.1F;
					stepMsg.obj = String.valueOf(rightMin);
					}else{
					rightMax -= 0.1F;
					stepMsg.obj = String.valueOf(rightMax);
					}
					handler.sendMessage(stepMsg);
					Thread.sleep(50);
					// At the fourth step (i == 3, about 200 ms in), a house or advanced-search
					// page in focus gets a pageFocusHandler message: what 0 when widening, 1 when
					// narrowing.
					if( (house!=null && PageFocus == R.layout.house) || 
						(advs!=null && PageFocus == R.layout.advance_setting)){
						if(i==3){
							if(m_direction == 0){
						        Message focusMsg = new Message();
						        focusMsg.what =0; 
						        pageFocusHandler.sendMessage(focusMsg);
							}else{
								Message focusMsg = new Message();
						        focusMsg.what =1; 
						        pageFocusHandler.sendMessage(focusMsg);
							}
						}
					}
				}
				Message showMsg = new Message();
		        showMsg.what =1;
		        screenChgButtonHandler.sendMessage(showMsg);
			}catch(Exception e){
				// An interrupt during sleep ends the run here and skips the final show message,
				// leaving the screen-change button hidden until another path shows it.
				Log.e(TAG, "HouseMain HouseMainLoader run:"+e.toString());
			}
		}
    	
    }
    
    /**
     * Created while the activity is built on the main thread, so it runs there and may touch
     * views. For what 0 the map fills the remaining space at weight 1 and the details pane gets a
     * fixed 380 px with no weight, so obj is ignored and every widening step gives the same
     * layout. For any other what the map's weight 1 is set against a details weight parsed from
     * obj: for "0.5" the details take 0.5 / 1.5, a third of the width.
     */
    Handler handler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try{
        	String weight = (String) msg.obj;
        	if(msg.what==0){
			    
				FrameLayout map  = (FrameLayout)findViewById(R.id.map);
		        FrameLayout details =  (FrameLayout)findViewById(R.id.details) ;
		        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.MATCH_PARENT
					);
		        llmap.weight=1;
		        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(
		        		380,
							LinearLayout.LayoutParams.MATCH_PARENT
		        		);
		        
		        android.widget.FrameLayout.LayoutParams llScreenChg = new android.widget.FrameLayout.LayoutParams(
				 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, 
				 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
				 		);
		        llScreenChg.gravity = Gravity.CENTER;
		        ImageButton ibtnScreenChg = (ImageButton)findViewById(R.id.ibtn_ScreenChg);
		        ibtnScreenChg.setImageDrawable(HouseMain.this.getResources().getDrawable(R.drawable.obj_screen_change_button_max));
		        ibtnScreenChg.setLayoutParams(llScreenChg);
		        map.setLayoutParams(llmap);
		        details.setLayoutParams(lldetail);
		        
        	}else{
				FrameLayout map  = (FrameLayout)findViewById(R.id.map);
		        FrameLayout details =  (FrameLayout)findViewById(R.id.details) ;
		        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(
					0, 
					LinearLayout.LayoutParams.MATCH_PARENT
					);
		        llmap.weight = 1;
		        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(
		        		0,
							LinearLayout.LayoutParams.MATCH_PARENT
		        		);
		        lldetail.weight=Float.valueOf(weight);
		        
		        
		        android.widget.FrameLayout.LayoutParams llScreenChg = new android.widget.FrameLayout.LayoutParams(
				 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, 
				 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
				 		);
		        // Narrow placement: the button sits at the right edge, 70 px in, with the min
		        // drawable. onResume and the portrait rotation path use the same placement.
		        llScreenChg.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT  ;
		        llScreenChg.rightMargin = 70;
		        ImageButton ibtnScreenChg = (ImageButton)findViewById(R.id.ibtn_ScreenChg);
		        ibtnScreenChg.setImageDrawable(HouseMain.this.getResources().getDrawable(R.drawable.obj_screen_change_button_min));
		        ibtnScreenChg.setLayoutParams(llScreenChg);
		        map.setLayoutParams(llmap);
		        details.setLayoutParams(lldetail);
		        
        	}
        	}catch(Exception e){
        		
        	}
        	
            super.handleMessage(msg);
        }
    };
    
    /**
     * Hides the screen-change button for what 0 and shows it for any other value; failures are
     * swallowed.
     */
    Handler screenChgButtonHandler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try{
        		if(msg.what==0){
        			((ImageButton)findViewById(R.id.ibtn_ScreenChg)).setVisibility(View.GONE);
        		}else{
        			((ImageButton)findViewById(R.id.ibtn_ScreenChg)).setVisibility(View.VISIBLE);
        		}
        	}catch(Exception e){
        		
        	}
        	           
            super.handleMessage(msg);
        }
    };
    
    Handler pageFocusHandler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
         
            super.handleMessage(msg);
        }
    };
   
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(TAG, "HouseMain Screen:"+getResources().getConfiguration().orientation);
    	// Every resume in portrait puts the detail pane back to its narrow state, whatever it was.
    	// Weights 1 and 0.1 give the details 0.1 / 1.1 of the width, about 9%, and ScreenIsMin
    	// becomes true.
    	if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
    		Log.d(TAG, "HouseMain PORTRAIT");
    		FrameLayout map  = (FrameLayout)findViewById(R.id.map);
	        FrameLayout details =  (FrameLayout)findViewById(R.id.details) ;
	        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(
				0, 
				LinearLayout.LayoutParams.MATCH_PARENT
				);
	         llmap.weight= 1;
		       
		        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(
				0,
					LinearLayout.LayoutParams.MATCH_PARENT				
				);
		        lldetail.weight=(float) 0.1;
		        
		        android.widget.FrameLayout.LayoutParams llScreenChg = new android.widget.FrameLayout.LayoutParams(
					 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, 
					 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
					 		);
		        llScreenChg.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT  ;
		        llScreenChg.rightMargin = 70;
		        ImageButton ibtnScreenChg = (ImageButton)findViewById(R.id.ibtn_ScreenChg);
		        ibtnScreenChg.setLayoutParams(llScreenChg);
               // Also shows the button again after the landscape path or an interrupted resize run
               // left it hidden.
               ibtnScreenChg.setVisibility(View.VISIBLE);
               ibtnScreenChg.setImageDrawable(HouseMain.this.getResources().getDrawable(R.drawable.obj_screen_change_button_min));
		        ScreenIsMin=true;
		        map.setLayoutParams(llmap);
			    details.setLayoutParams(lldetail);
    	}
    }
    
	/**
	 * Replaces whatever page is in the details frame with an AdvSearch built from data. commit is
	 * asynchronous, so the swap happens on a later main-thread pass.
	 */
	private void AdvSearchFragment(HashMap data){
		FragmentManager fragmentManager = getSupportFragmentManager();
		AdvSearch df = new AdvSearch().newInstance(data);
		FragmentTransaction ft =  fragmentManager.beginTransaction();
		ft.replace(R.id.details, df);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
    	Log.d(TAG, "newConfig.orientation:"+newConfig.orientation);
        if( newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE ||
        	newConfig.orientation==Configuration.ORIENTATION_UNDEFINED){
        	Log.d(TAG, "HouseMain LANDSCAPE");
    		FrameLayout map  = (FrameLayout)findViewById(R.id.map);
	        FrameLayout details =  (FrameLayout)findViewById(R.id.details) ;
	        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(
				0, 
				LinearLayout.LayoutParams.MATCH_PARENT
				);
	         llmap.weight= 1;
		       
		        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(
				0,
					LinearLayout.LayoutParams.MATCH_PARENT				
				);
		        lldetail.weight = (float) 0.4;
		        map.setLayoutParams(llmap);
   			    details.setLayoutParams(lldetail);
   			    ((ImageButton)findViewById(R.id.ibtn_ScreenChg)).setVisibility(View.GONE);
			    if( house!=null && PageFocus == R.layout.house){
			    	house.trunLinearLayoutHiddenStatus(1);
			    }
			    if(advs!=null && PageFocus == R.layout.advance_setting){
			    	advs.trunLinearLayoutHiddenStatus(1);
			    }
        }
        
        // Portrait restores the split that ScreenIsMin records. Narrow gives weights 1 and 0.1, as
        // in onResume. Wide gives the fixed 380 px details width, as in handler's what 0. Each
        // case has its matching button placement and drawable.
        if( newConfig.orientation==Configuration.ORIENTATION_PORTRAIT ){
        	Log.d(TAG, "HouseMain PORTRAIT");
        	FrameLayout map  = (FrameLayout)findViewById(R.id.map);
	        FrameLayout details =  (FrameLayout)findViewById(R.id.details) ;
	        if(ScreenIsMin){
	        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(
				0, 
				LinearLayout.LayoutParams.MATCH_PARENT
				);
	        llmap.weight= 1;
	        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(
					0,
			LinearLayout.LayoutParams.MATCH_PARENT				
				);
	        lldetail.weight= (float) 0.1;
	        
	        android.widget.FrameLayout.LayoutParams llScreenChg = new android.widget.FrameLayout.LayoutParams(
			 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, 
			 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
			 		);
	        llScreenChg.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT  ;
	        llScreenChg.rightMargin = 70;
	        ImageButton ibtnScreenChg = (ImageButton)findViewById(R.id.ibtn_ScreenChg);
	        ibtnScreenChg.setLayoutParams(llScreenChg);
               ibtnScreenChg.setVisibility(View.VISIBLE);
               ibtnScreenChg.setImageDrawable(HouseMain.this.getResources().getDrawable(R.drawable.obj_screen_change_button_min));
	        map.setLayoutParams(llmap);
		    details.setLayoutParams(lldetail);
	    }else{
	    	LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.MATCH_PARENT
					);
	    	 llmap.weight= 1;
	         LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(
	         		380,
			LinearLayout.LayoutParams.MATCH_PARENT
	         		);
	         android.widget.FrameLayout.LayoutParams llScreenChg = new android.widget.FrameLayout.LayoutParams(
	        		 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, 
	        		 		android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
	        		 		);
	         llScreenChg.gravity = Gravity.CENTER;
	         ImageButton ibtnScreenChg = (ImageButton)findViewById(R.id.ibtn_ScreenChg);
             ibtnScreenChg.setLayoutParams(llScreenChg);
                ibtnScreenChg.setVisibility(View.VISIBLE);
                ibtnScreenChg.setImageDrawable(HouseMain.this.getResources().getDrawable(R.drawable.obj_screen_change_button_max));
	         map.setLayoutParams(llmap);
	         details.setLayoutParams(lldetail);
	         
	    }
        }
        super.onConfigurationChanged(newConfig);  
      }  
    
    /**
     * Same replace-and-fade pattern as AdvSearchFragment, for the favorites page with the given
     * arguments.
     */
    private void FavoriteFragment(HashMap data){
		FragmentManager fragmentManager = getSupportFragmentManager();
		Favorite df = new Favorite().newInstance(data);
		
		FragmentTransaction ft =  fragmentManager.beginTransaction();
		ft.replace(R.id.details, df);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
    
    private void CalFragment(String data){
		FragmentManager fragmentManager = getSupportFragmentManager();
		Mortgage df = new Mortgage().newInstance(data);
		
		FragmentTransaction ft =  fragmentManager.beginTransaction();
		ft.replace(R.id.details, df);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
    
    
    
    @Override
  	public void onBackPressed() {
  		
  		if(PageFocus == R.layout.house_list){
  			HouseMain.this.finish();
  			System.gc();
  		}else if(PageFocus == R.layout.mortgage){
  			btn_fav.setVisibility(View.GONE);
			btn_Menu.setVisibility(View.VISIBLE);
			LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
			llMenu.setVisibility(View.GONE);
			btn_Menu.setVisibility(View.VISIBLE);
			btn_Menu.setBackgroundResource(R.drawable.top_menu_btn);
			MenuBtnPressed=true;
			FavoriteBtnPressed = true;
  			FragmentManager fragmentManager = getSupportFragmentManager();
    		FragmentTransaction ft =  fragmentManager.beginTransaction();
    		// house is the fragment last passed to processLinearLayoutHidden.
    		ft.replace(R.id.details, house);
    		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    		ft.commit();
  		}else{
  			
  			btn_fav.setVisibility(View.GONE);
			btn_Menu.setVisibility(View.VISIBLE);
			LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
			llMenu.setVisibility(View.GONE);
			btn_Menu.setVisibility(View.VISIBLE);
			btn_Menu.setBackgroundResource(R.drawable.top_menu_btn);
			MenuBtnPressed=true;
			FavoriteBtnPressed = true;
  			FragmentManager fragmentManager = getSupportFragmentManager();
			// m_dlg is passed as it is, null when no load dialog is open, along with Datas, the
			// true flag and the JSON saved by setHouseListDatas.
			HouseList df = new HouseList().newInstance(Datas,m_dlg, true, m_json);
			Log.d(TAG , "HouseMain onBackPressed");
			FragmentTransaction ft =  fragmentManager.beginTransaction();
			ft.replace(R.id.details, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
  		}
  	}
}
