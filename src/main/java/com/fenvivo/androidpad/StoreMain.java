/*
 * Shows a map pane and a store-detail pane side by side and animates how wide the detail pane is
 * when the toggle button is pressed. The intent extras COUNTY, VILLAGE, LATITUDE and LONGTITUDE
 * are copied into a map that is passed to the StoreMap fragment in the map pane. Fragments call
 * back through the interface methods to report which layout has focus and to register the Store
 * fragment. The activity uses both to hide or show Store's LinearLayout while animating and on
 * rotation. A button press starts a StoreMainLoader thread, which posts eight weight steps to the
 * three main-thread handlers, and flips ScreenIsMin.
 */
package com.fenvivo.androidpad;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class StoreMain extends FragmentActivity implements Store.CallBackInterface, StoreList.CallBackInterface {
	private final String TAG = StoreMain.class.getSimpleName();
	/**
	 * Holds only the most recent animation thread; each button press replaces it and the loader
	 * below.
	 */
	private Thread m_thread;
	StoreMainLoader m_store_Main_loader;
	
	
	/**
	 * True while the detail pane sits at the narrow weight 0.1. A press flips it before the
	 * animation starts, and portrait resets it to true. Fragments read it through
	 * sendScreenIsMinStatus.
	 */
	boolean ScreenIsMin = true;
	
	/**
	 * Set by the Store fragment through processStoreLinearLayoutHidden. It stays null until then,
	 * and every use below checks for null.
	 */
	Store store = null;
	
	/**
	 * Layout resource id reported by the fragments. Store's LinearLayout is hidden or shown only
	 * while this equals R.layout.store.
	 */
	int PageFocus = 0;
	
	/*
	 *	更新目前頁面焦點
	 * */
	@Override
	public void UpdatePageFocus(int layout_id){
		this.PageFocus = layout_id;
	}
	
	/*
	 *	儲存 Store 參考
	 * */
	@Override
	public void processStoreLinearLayoutHidden(Store sto) {
		store = sto;
	}
	
	/*
	 *	取得SCREEN狀態,大還是小
	 * */
	@Override
	public boolean sendScreenIsMinStatus(){
		return ScreenIsMin;
	}
	
	/*
	 *	修改Screen 大小
	 * */
	Handler handler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			try {
				// msg.obj carries the detail weight as a string, e.g. "0.5". A null or non-numeric
				// value makes Float.valueOf throw, so the catch skips that step and leaves the
				// layout unchanged.
				String weight = (String) msg.obj; 
				// what 0 means expanding: the button is centred with the max icon. Any other value
				// puts it at the right with a 70 px margin and the min icon. Every step rebuilds
				// the same params, and only the detail weight differs.
				if(msg.what == 0){
					FrameLayout map = (FrameLayout) findViewById(R.id.StoreMap);
					FrameLayout detail = (FrameLayout) findViewById(R.id.StoreDetails);
					
					/*
					 *	LinearLayout 大小 
					 * */
					LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
					// The map keeps weight 1 and both widths are 0, so the detail share is
					// w/(1+w). For example, 0.9 gives about 47% of the width and 0.1 about 9%.
					llmap.weight = 1;
					LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
					lldetail.weight = Float.valueOf(weight);
					
					
					
					/*
					 * ImageButton LayoutParams 
					 * */
					FrameLayout.LayoutParams llScreenChg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					llScreenChg.gravity = Gravity.CENTER;
					
					/*
					 * ImageButton Icon 修改
					 * */
					ImageButton ibtnScreenChg= (ImageButton) findViewById(R.id.ibtn_StoreScreenChg);
					ibtnScreenChg.setImageDrawable(getResources().getDrawable(R.drawable.obj_screen_change_button_max));
					ibtnScreenChg.setLayoutParams(llScreenChg);
					
					
					map.setLayoutParams(llmap);
					detail.setLayoutParams(lldetail);	
					
					
				}else{
					FrameLayout map = (FrameLayout) findViewById(R.id.StoreMap);
					FrameLayout detail = (FrameLayout) findViewById(R.id.StoreDetails);
					
					/*
					 *	LinearLayout 大小 
					 * */
					LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
					llmap.weight = 1;
					LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
					lldetail.weight = Float.valueOf(weight);
					
					
					/*
					 * ImageButton LayoutParams 
					 * */
					FrameLayout.LayoutParams llScreenChg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					llScreenChg.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					llScreenChg.rightMargin = 70;
					
					/*
					 * ImageButton Icon 修改
					 * */
					ImageButton ibtnScreenChg= (ImageButton) findViewById(R.id.ibtn_StoreScreenChg);
					ibtnScreenChg.setImageDrawable(getResources().getDrawable(R.drawable.obj_screen_change_button_min));
					ibtnScreenChg.setLayoutParams(llScreenChg);
					
					
					
					
					map.setLayoutParams(llmap);
					detail.setLayoutParams(lldetail);
					
				}
				
			}catch(Exception e) {

			}
	        super.handleMessage(msg);
	    }
	};
	/*
	 *	修改ImageButton visible 狀態 
	 * */
	Handler screenChgButtonHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			try {
				// GONE also removes the button from layout and stops it taking clicks. The loader
				// sends 0 before its steps and 1 after them, so the button is hidden while the
				// animation runs.
				if(msg.what == 0){
					((ImageButton) findViewById(R.id.ibtn_StoreScreenChg)).setVisibility(View.GONE);
				}else{
					((ImageButton) findViewById(R.id.ibtn_StoreScreenChg)).setVisibility(View.VISIBLE);
				}
			}catch(Exception e) {

			}
	        super.handleMessage(msg);
	    }
	};
	
	
	
	
	/*
	 *	when post 0 予以隐藏
	 * when post 1 予以显示 
	 * */
	Handler pageFocusHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			try {
				if(msg.what == 0){
					// The checks are repeated here on the main thread because store and PageFocus
					// can change after the loader posted the message.
					if(store != null && PageFocus == R.layout.store)
					   store.trunLinearLayoutHiddenStatus(1);//隐藏
				}else{
					if(store != null && PageFocus == R.layout.store)
					 store.trunLinearLayoutHiddenStatus(0);//显示
				}
			}catch(Exception e) {

			}
	        super.handleMessage(msg);
	    }
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_main_pad);
		// Extras must be present. LATITUDE and LONGTITUDE must be numeric strings, because
		// StoreMap parses them as doubles.
		Bundle extra = getIntent().getExtras();
		HashMap tmp = new HashMap();	
		tmp.put("COUNTY", extra.getString("COUNTY"));
		tmp.put("VILLAGE", extra.getString("VILLAGE"));
		tmp.put("LATITUDE", extra.getString("LATITUDE"));
		tmp.put("LONGTITUDE", extra.getString("LONGTITUDE"));

		TextView tvStoreMainTitle = (TextView) findViewById(R.id.tvStoreMainTitle);
		tvStoreMainTitle.setText(R.string.title_service);
		
		ImageButton ibtn_ScreenChg=(ImageButton)findViewById(R.id.ibtn_StoreScreenChg);
		ibtn_ScreenChg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first press expands with direction 0 and the next one shrinks. The flag is
				// flipped at once, so it holds the target state while the animation runs.
				if(ScreenIsMin){
					m_store_Main_loader = new StoreMainLoader(0);
					m_thread = new Thread(m_store_Main_loader);
					m_thread.start();
					ScreenIsMin = false;
				}else{
					m_store_Main_loader = new StoreMainLoader(1);
					m_thread = new Thread(m_store_Main_loader);
					m_thread.start();
					ScreenIsMin = true;
				}
			}
		});
		// Only the map pane gets a fragment here. StoreMap fills StoreDetails later with a store
		// list or store detail.
		StoreMap mapf = new StoreMap().newInstance(tmp);
		getSupportFragmentManager().beginTransaction().add(R.id.StoreMap,mapf).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	
	
	/*
	 * ScreenLoader 執行續 參數說明
	 * 0 為 放大 Detail，1 為 縮減
	 * 
	 * handler 調整screen 大小
	 * screenChgButtonHandler 是否要顯示 "螢幕拖拉" 圖示
	 * 
	 * 在第4次調整 (i == 3) 時通知 pageFocusHandler
	 * */
	public class StoreMainLoader implements Runnable{
		private final String TAG = StoreMainLoader.class.getSimpleName();
		/**
		 * 0 widens the detail pane; any other value shrinks it.
		 */
		int m_direction = 0;
		public StoreMainLoader(int direction){
			m_direction = direction;
		}
		/**
		 * Runs off the UI thread and changes views only through handler, screenChgButtonHandler
		 * and pageFocusHandler. These were created with the activity on the main thread, so
		 * their handleMessage runs there.
		 */
		@Override
		public void run(){
			try{
				// Each run moves by 0.1 eight times. Expanding sends 0.2 up to 0.9, and shrinking
				// sends 0.8 down to 0.1, so each run ends where the other starts. The strings may
				// carry float rounding digits, which Float.valueOf parses back.
				float t1 = (float) 0.1;//Detail 最小比例
				float t2 =(float) 0.9;//Detail 最大比例
				
				/*
				 * 隱藏 ImageButton
				 * */
				Message hideMsg = new Message();
				hideMsg.what = 0;
				screenChgButtonHandler.sendMessage(hideMsg);
				
				for(int i = 0 ; i < 8 ; i++){
					Message stepMsg = new Message();
					stepMsg.what = m_direction;
					
					if(m_direction == 0){
						/*
						 * Drag Left；StoreLinearLayout Change Right
						 * */
						t1 += 0.1F;
						stepMsg.obj = String.valueOf(t1);
					}else{
						/*
						 * Drag Right StoreLinearLayout Change Left
						 * */
						t2 -= 0.1F;
						stepMsg.obj = String.valueOf(t2);
					}
					handler.sendMessage(stepMsg);
					// Eight steps of 50 ms take about 400 ms, and the sleeps block this thread
					// instead of the UI thread. An interruption jumps to the catch below before
					// the show message is sent.
					Thread.sleep(50);
					
					/*
					 * 當拖拉螢幕時Store內LinearLayout的處置
					 * */
					if(store != null && PageFocus == R.layout.store){
						// The fourth step (i == 3) is where either run sends a detail weight of
						// about 0.5. So the Store LinearLayout is shown halfway through expanding
						// and hidden again halfway through shrinking.
						if(i == 3){
							if(m_direction == 0){
								Message focusMsg = new Message();
								focusMsg.what = 0;
								pageFocusHandler.sendMessage(focusMsg);
							}else{
								Message focusMsg = new Message();
								focusMsg.what = 1;
								pageFocusHandler.sendMessage(focusMsg);
							}
						}
					}
				}
				
				/*
				 * 顯示 ImageButton
				 * */
				Message showMsg = new Message();
				showMsg.what = 1;
				screenChgButtonHandler.sendMessage(showMsg);
				
			}catch(Exception e){
				Log.e(TAG,"StoreMain StoreMainLoader run:"+e.getMessage());
			}
		}
		
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        Configuration config = new Configuration();
        Log.d(TAG,"StoreMain Screen:"+getResources().getConfiguration().orientation);
        // Only portrait is reset on resume, to the narrow layout. In landscape the layout is left
        // as the XML or onConfigurationChanged set it.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
        	Log.d(TAG,"StoreMain PORTRAIT");

			FrameLayout map = (FrameLayout) findViewById(R.id.StoreMap);
			FrameLayout detail = (FrameLayout) findViewById(R.id.StoreDetails);
	        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
	        llmap.weight = 1;
	        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
	        lldetail.weight = (float) 0.1;
	        
           FrameLayout.LayoutParams llScreenChg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
           llScreenChg.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
           llScreenChg.rightMargin = 70;
           ImageButton ibtnScreenChg= (ImageButton) findViewById(R.id.ibtn_StoreScreenChg);
           ibtnScreenChg.setLayoutParams(llScreenChg);
           ibtnScreenChg.setVisibility(View.VISIBLE);
           // The min icon and ScreenIsMin = true match the 0.1 weight, as on rotation to portrait.
           ibtnScreenChg.setImageDrawable(getResources().getDrawable(R.drawable.obj_screen_change_button_min));
           ScreenIsMin = true;
       		
       		map.setLayoutParams(llmap);
       		detail.setLayoutParams(lldetail);
        }
    }
	/*
	 * 	Handle Screen Rotation
	 * */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.d(TAG,"newConfig.orientation:"+newConfig.orientation);
        // Landscape and undefined use a fixed detail weight of 0.4 with no toggle button. They
        // show the Store LinearLayout when the Store page has focus.
        if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation==Configuration.ORIENTATION_UNDEFINED){
        	Log.d(TAG,"StoreMain LANDSCAPE");
    		FrameLayout map = (FrameLayout) findViewById(R.id.StoreMap);
    		FrameLayout detail = (FrameLayout) findViewById(R.id.StoreDetails);
    		
    		
    		
    		
	        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
	        llmap.weight = 1;
	        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
	        // A weight of 0.4 against the map's 1 gives the detail pane about 29% of the width
	        // (0.4/1.4).
	        lldetail.weight = (float) 0.4;
    		map.setLayoutParams(llmap);
    		detail.setLayoutParams(lldetail);
    		
           ImageButton ibtnScreenChg= (ImageButton) findViewById(R.id.ibtn_StoreScreenChg);
           ibtnScreenChg.setVisibility(View.GONE);
    		
    		
    		
    		
    		if(store != null){
    			if(PageFocus == R.layout.store)//Store 頁面
    		      store.trunLinearLayoutHiddenStatus(1);//隱藏
    		}
        }
        
        
        if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
        	Log.d(TAG,"StoreMain PORTRAIT");
    		FrameLayout map = (FrameLayout) findViewById(R.id.StoreMap);
    		FrameLayout detail = (FrameLayout) findViewById(R.id.StoreDetails);
	        LinearLayout.LayoutParams llmap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
	        llmap.weight = 1;
	        LinearLayout.LayoutParams lldetail = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
	        lldetail.weight = (float) 0.1;
	        
           FrameLayout.LayoutParams llScreenChg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
           llScreenChg.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
           llScreenChg.rightMargin = 70;
           ImageButton ibtnScreenChg= (ImageButton) findViewById(R.id.ibtn_StoreScreenChg);
           ibtnScreenChg.setLayoutParams(llScreenChg);
           
           /*
            * 螢幕顯示還原
            * */
           ibtnScreenChg.setVisibility(View.VISIBLE);
   		   // This shows the Store LinearLayout again, undoing the hide applied when entering
   		   // landscape.
   		   if(store != null){
 			if(PageFocus == R.layout.store)//Store 頁面
 		      store.trunLinearLayoutHiddenStatus(0);//顯示
   		   }
   		   ibtnScreenChg.setImageDrawable(getResources().getDrawable(R.drawable.obj_screen_change_button_min));
   		   ScreenIsMin = true; //Detail 回到縮小狀態
   		   
   		map.setLayoutParams(llmap);
   		detail.setLayoutParams(lldetail);
        }
        // The superclass is called only after both orientation branches have set the layout.
        super.onConfigurationChanged(newConfig);
    }

	
}
