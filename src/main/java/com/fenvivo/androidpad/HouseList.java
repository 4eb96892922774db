/*
 * Shows a paged list of houses fetched from the gateway API, loading 20 rows per page on a
 * background thread as the user scrolls. Arguments from newInstance and the map under "datas"
 * supply the location, the C720 flag and optional search terms, and onActivityCreated wires the
 * ListView and starts page 0. Each HouseLoader posts a form to house_new.asp, parses the JSON into
 * m_new_houses, advances m_page_index and then sends one message to handler. On the UI thread,
 * handler either merges those rows into the adapter's list or offers a retry on failure. The host
 * activity must implement CallBackInterface, and it receives the selected house and the detail
 * fragment shown in the details pane.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class HouseList extends Fragment {
	
	private final String TAG = HouseList.class.getSimpleName();
	
	// 回呼介面
	public interface CallBackInterface
	{
		void houseListDismissDialog();
		void houseListShowDialog(HouseLoader loader);
		void processHouseMapHouseSelected(JSONObject house);
		void UpdatePageFocus(int id);
		void setHouseListDatas(ArrayList<Map<String,String>> datas,String json);
		ArrayList getHouseListDatas();
		void setHouseDetailFragment(House df);
		ArrayList getDuplicateHousePositionData();
	}
	
	
	/**
	 * Set in onAttach, and every call from this fragment into the activity goes through it.
	 */
	CallBackInterface mInterface;
	
	private Thread m_thread;
	private HouseLoader m_loader;
	private ArrayList<Map<String,String>> m_thread_data = new ArrayList<Map<String,String>>();
	private ArrayList<Map<String, String>> m_data = new ArrayList<Map<String, String>>();
	/**
	 * Backing list of m_adapter. It changes only on the UI thread, in updateData and the retry
	 * path, and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<HouseInfo> m_houses = new ArrayList<HouseInfo>(); 
	// Rows read by the loader thread; updateData moves them into m_houses on the UI thread, since
	// the list behind the adapter must not change under the ListView.
	private ArrayList<HouseInfo> m_new_houses = new ArrayList<HouseInfo>();
	private HouseItemAdapter m_adapter;
	private List<Bitmap> m_photos = new ArrayList<Bitmap>();
	private JSONObject m_json = null;
	private JSONObject m_search = null;
	/**
	 * Stays 0 until the first response is parsed. It is written by the loader thread from the TC
	 * field.
	 */
	private int m_total;
	private boolean m_loadingMore = false;
	/**
	 * Zero-based index of the next page to request. The loader sends it as PN plus one and
	 * increments it only when a page returns at least one house.
	 */
	private int m_page_index = 0;
	private String m_message;
	
	private int m_from_id;
	private String m_latitude;
	private String m_longtitude;
	
	private ProgressDialog m_dlg = null;
	View mListViewContainer;

	HashMap m_datas;
	
	private boolean m_c720 = false;
	boolean isNotReload = false;
	ArrayList duplicHousePosition = null;
	
	/**
	 * Called on an existing instance but builds and returns a new fragment. The map, the reload
	 * flag and the JSON string travel as serializable arguments that onCreateView reads back.
	 */
	public HouseList newInstance(HashMap datas,ProgressDialog dlg,boolean isNoReload,String json)
	{
		HouseList fragment = new HouseList();
		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		args.putSerializable("isNotReload", isNoReload);
		args.putSerializable("m_json", json);
		
		fragment.setArguments(args);
		
		if(dlg != null)
			m_dlg = dlg;

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		try
		{
			// 回呼介面設定
			mInterface = (CallBackInterface)activity;
		}
		catch(ClassCastException e)
		{
			// Rethrown with the activity's name, so a host without the interface fails when the
			// fragment attaches rather than at the first callback.
			throw new ClassCastException(activity.toString()+" must implement HouseList.CallBackInterface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    
	    mListViewContainer = inflater.inflate(R.layout.house_list,container, false);	    	   
	    try
	    {   	
	    	
	    	// Any failure here, such as a missing or unparsable m_json string, is only logged. The
	    	// fields keep their defaults and the rest of setup still runs.
	    	m_datas = (HashMap) getArguments().getSerializable("datas");
	    	isNotReload = (Boolean) getArguments().getSerializable("isNotReload");
	    	m_json = new JSONObject((String) getArguments().getSerializable("m_json"));
	    	
	    }
	    catch(Exception ex)
	    {
	    	Log.e(TAG,"onCreateView:"+ex.getMessage());
	    }

	    
	    return mListViewContainer;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// 切換頁面元件
		mInterface.UpdatePageFocus(R.layout.house_list);
		
		Log.d(TAG, "onActivityCreated isNotReload:" + isNotReload);
		// Used here only for its size in the log.
		duplicHousePosition = mInterface.getDuplicateHousePositionData();
		if(duplicHousePosition != null && duplicHousePosition.size() > 0)
		{
			Log.d(TAG, "=== AAA === duplicHousePosition.size():" + duplicHousePosition.size());
		}
		else
			Log.d(TAG, "=== AAA === duplicHousePosition.size():0\ufffd\ufffd");
		
		
		// FROM must hold a decimal integer string or Integer.valueOf throws. C720 becomes true
		// only for the text "true" in any letter case, so a missing value yields false and IS720
		// is sent as 0.
		m_from_id = Integer.valueOf((String)m_datas.get("FROM"));
		m_c720 = Boolean.valueOf((String)m_datas.get("C720"));
		
		m_latitude = (String)m_datas.get("LATITUDE");
		m_longtitude = (String)m_datas.get("LONGTITUDE");

		// A json entry in the map replaces the m_json parsed from the arguments.
		if(m_datas.containsKey("json"))
		{

			try
			{
				// 更新 m_json
				m_json = new JSONObject((String) m_datas.get("json"));
			}
			catch(Exception ex)
			{
				Log.e(TAG,"m_datas.containsKey(json):"+ex.getMessage());
			}
		}
		// 儲存查詢條件
		if(m_datas.containsKey("SEARCH"))
		{
			try
			{
				// Kept for every page request. If the string does not parse, m_search stays null
				// and no filter parameters are sent.
				m_search = new JSONObject((String) m_datas.get("SEARCH"));
			} catch (Exception e) {
				Log.e(TAG,"m_datas.containsKey(SEARCH)" + e.getMessage());
			}
		}	
		
		
		ListView lv_house = (ListView)getView().findViewById(R.id.lv_house);
		lv_house.setEmptyView(getView().findViewById(R.id.empty_list_item));
		
		m_adapter = new HouseItemAdapter(getActivity(), R.layout.house_list_item, m_houses);
		lv_house.setAdapter(m_adapter);
		lv_house.setOnScrollListener(houseScrollListener);
		
		lv_house.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				try
				{
					// pos indexes m_houses directly, which holds only while the ListView has no
					// header rows.
					HouseInfo house = m_houses.get(pos);
					JSONObject json_house = new JSONObject(house.toJSON());
					// Any exception here, for example bad JSON from toJSON, is logged, and then
					// the detail pane is not replaced and the row is not highlighted.
					mInterface.processHouseMapHouseSelected(json_house);
					showHouseFragment(house.id);
					v.setBackgroundColor(0xFFD65D3B);
				}
				catch(Exception ex)
				{
					Log.e(TAG,"onItemClick:"+ex.getMessage());
				}
			}
		});
		loadData(m_page_index);
	}
	
	private void showHouseFragment(String HouseID) 
	{
		FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();
		// The new fragment is handed to the activity before the transaction, then replaces
		// whatever is in R.id.details. commit schedules the change rather than running it at once.
		House df = new House().newInstance(HouseID);
		
		// 將 fragment 資料傳遞給房屋產品介紹
		mInterface.setHouseDetailFragment(df);
		
		//執行置換fragment動作
		FragmentTransaction ft=fragmentManager.beginTransaction();

		ft.replace(R.id.details, df); //將fragment放置到空間中
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); //設定動畫效果
		ft.commit(); //並執行
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			Log.d(TAG,"HouseList LANDSCAPE");
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			Log.d(TAG,"HouseList PORTRAIT");
		
		super.onConfigurationChanged(newConfig);
	}

	private ResultReceiver receiver=new ResultReceiver(null) {		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
		}
	};

	// 載入資料(每頁20筆)
	private void loadData(int pg) 
	{
		// Each call starts a fresh loader thread for page pg. Callers check m_loadingMore so that
		// a second loader does not start while this one runs.
		m_loadingMore = true;
		// The limit of 20 matches the fixed PC value that the loader sends.
		m_loader   = new HouseLoader(this.getActivity(),handler,pg,20);
		m_thread   = new Thread(m_loader);
		
		m_thread.start();
	}
	/**
	 * Created on the thread that builds the fragment, so its messages run on that thread's looper.
	 * Each loader run sends exactly one message here.
	 */
	Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// 更新資料
			if(HouseList.this.getActivity() != null)
			{					
				// Reached only while the fragment is attached. When getActivity is null the whole
				// message is skipped, m_loadingMore stays true and scrolling starts no further
				// loads.
				mInterface.houseListDismissDialog();
				// Only GATEWAY_API_FAILURE shows the dialog. Success and NETWORK_USER_STOP both go
				// to updateData, which merges whatever rows were collected.
				if(msg.what == FenviVoDbAdapter.GATEWAY_API_FAILURE)
				{
					new AlertDialog.Builder(HouseList.this.getActivity())
					.setTitle(R.string.msg_title_network_fail)
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {					                    	
									// Cancel keeps the current rows. Because m_loadingMore is
									// cleared below, the next scroll to the bottom requests the
									// same page again, since a failed download does not advance
									// m_page_index.
									dialog.dismiss();
									mInterface.houseListDismissDialog();
								}
							}
					).setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mInterface.houseListDismissDialog();

									// OK empties the list and restarts from page 0.
									m_houses.clear();
									m_adapter.notifyDataSetChanged();
									m_page_index = 0;
									loadData(m_page_index);	// retry	
								}
							}
					).show();

				}
				else
				{
					updateData();
				}

				m_loadingMore = false;
				super.handleMessage(msg);
			}
		}    	
	};
	private AbsListView.OnScrollListener houseScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			// Loads the next page once the last row is on screen. For example, first 15 + visible
			// 5 = 20 = totalItemCount 20. Loading stops once the row count equals the server total
			// m_total. m_loadingMore holds further loads off until the handler has taken the page
			// in progress.
			int lastInScreen = firstVisibleItem + visibleItemCount;  
            if((lastInScreen == totalItemCount) && !m_loadingMore && (totalItemCount != m_total))
        	{  
            	m_loadingMore = true;
            	loadData(m_page_index);
        	}	
		}
	};


	// 重新繪製
	private void updateData()
	{
		// Rows are appended, so earlier pages keep their positions. The adapter is notified
		// straight after, which is why this runs only from handler.
		m_houses.addAll(m_new_houses);
		m_new_houses.clear();
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Inner class, so it reads the fragment's location, C720 flag and search fields from its own
	 * thread and writes m_new_houses, m_total, m_message, m_json and m_page_index there too.
	 */
	public class HouseLoader implements Runnable
	{
		private final String TAG = HouseLoader.class.getSimpleName();
		private Context m_Ctx;
		private Handler m_handler;
		private Message m_msg;

		/**
		 * Volatile, so a stop request made from another thread is seen both by run and by the row
		 * loop in processHouseData.
		 */
		public volatile boolean isStop = false;
		/**
		 * Starts true and is only ever set false, so one instance reports one outcome. loadData
		 * builds a new loader for each page.
		 */
		public boolean isSuccess = true;

		private ArrayList<String> imgList = new ArrayList<String>();
		private int m_page;
		private int m_limit;

		// constructor
		public HouseLoader(Context context,Handler handler)
		{
			// This constructor leaves m_page at 0, so a run asks for PN 1.
			m_Ctx = context;
			m_handler = handler;
			m_msg = new Message();
		}
		
		public HouseLoader(Context context,Handler handler,int page,int limit)
		{
			m_Ctx = context;
			m_handler = handler;
			m_page = page;
			m_limit = limit;
			m_msg = new Message();
		}		
		public void setInterrupt()
		{
			interrupt();
		}	

		@Override
		public void run()
		{
			// With no network the download is skipped but isSuccess stays true, so a success
			// message goes out and updateData merges nothing.
			if(FenviVoDbAdapter.checkNetwork(getActivity()))
			{
				downloadHouses();
			}

			// A stop request takes precedence over the success flag.
			if(isStop)
			{
				Log.d(TAG,"Runable user stop");
				m_msg.what = FenviVoDbAdapter.NETWORK_USER_STOP;
			}
			else if(isSuccess)
				m_msg.what = FenviVoDbAdapter.GATEWAY_API_SUCCESS;
			else
				m_msg.what = FenviVoDbAdapter.GATEWAY_API_FAILURE;			

			// Any message with what 0 still queued on the handler is dropped before this loader's
			// result is sent.
			m_handler.removeMessages(0);
			m_handler.sendMessage(m_msg);
		}

		public synchronized void interrupt()
		{
			isStop = true;
		}

		private DefaultHttpClient getHttpClient() {
			HttpParams httpParameters = new BasicHttpParams();
			// Both connect and read time out after 6000 ms. A timeout surfaces as an IOException
			// in downloadHouses and marks the page failed.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
			HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

			return httpclient;
		}

		// 下載資料
		private void downloadHouses() {
			HttpClient httpclient = getHttpClient();

			HttpPost httppost = new HttpPost(FenviVoDbAdapter.GATEWAY_API_BASE_URL+"house_new.asp");

			try {
				// Add your data 
				Log.d(TAG,"Location --> " + m_latitude + "," + m_longtitude);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("LA3",
						m_latitude));
				nameValuePairs.add(new BasicNameValuePair("LO3",
						m_longtitude));

				nameValuePairs.add(new BasicNameValuePair("CLASS1",
						"2"));
				nameValuePairs.add(new BasicNameValuePair("LIST",
						"0"));
				nameValuePairs.add(new BasicNameValuePair("IS720", m_c720 ? "1" : "0"));
				nameValuePairs.add(new BasicNameValuePair("PC",
						"20"));
				// PN is one-based, so m_page 0 is sent as PN 1 and m_page 2 as PN 3, and PC fixes
				// 20 rows per page.
				nameValuePairs.add(new BasicNameValuePair("PN", "" + (m_page + 1)));
				// 查詢條件參數
				if(m_search != null)
				{
					// Keys are read in order. If one is missing, getString throws, the later
					// filters are not added and the request still goes out with the filters read
					// so far.
					try {
						nameValuePairs.add(new BasicNameValuePair("PRICE1", m_search.getString("PRICE1")));
						nameValuePairs.add(new BasicNameValuePair("PRICE2", m_search.getString("PRICE2")));
						nameValuePairs.add(new BasicNameValuePair("HAREA1", m_search.getString("HAREA1")));
						nameValuePairs.add(new BasicNameValuePair("HAREA2", m_search.getString("HAREA2")));
						nameValuePairs.add(new BasicNameValuePair("TYPE_ATTR",m_search.getString("TYPE_ATTR")));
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
				// Values are URL-encoded as UTF-8, which keeps non-ASCII keywords intact.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

				// Execute HTTP request
				HttpResponse response = httpclient.execute(httppost);
				Log.d(TAG,"Response Code --> " + response.getStatusLine().getStatusCode());

				// A status other than 200 is not parsed and counts as a failure.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					Log.d(TAG,"Read response text");
					InputStream is = response.getEntity().getContent();
					// The body is collected whole before decoding, so a multibyte UTF-8 character
					// split across two 1024-byte reads is still decoded correctly.
					byte[] chunk = new byte[1024];
					ByteArrayBuffer buf = new ByteArrayBuffer(1024);

					int n;
					while( (n = is.read(chunk)) != -1)
						buf.append(chunk,0,n);

					String result = new String(buf.toByteArray(),"UTF-8");					
					
					Log.d(TAG,"response text HouseList ---> " + result);
					// m_json is replaced even when parsing fails part-way. It becomes null only if
					// the body is not a JSON object.
					m_json = processHouseData(result);
				}
				else
					isSuccess = false;
			} catch (ClientProtocolException e) {
				isSuccess = false;
			} catch (IOException e) {
				isSuccess = false;
			} finally {
				// Runs on both success and failure, closing this call's own client, since
				// getHttpClient builds a new one each time.
				httpclient.getConnectionManager().shutdown();
			}
		}

		// 解析房屋資料
		private JSONObject processHouseData(String jsonstr) {
			JSONObject result = null;

			m_thread_data.clear();

			boolean isDisplay = true;
			try {
				result = new JSONObject(jsonstr);
				m_message = result.getString("MSG");
				// TC arrives as a string. A non-numeric value throws, which marks the page failed
				// before any row is read.
				m_total = Integer.parseInt(result.getString("TC"));
				JSONArray houses = result.getJSONArray("HOUSE");
				for (int i = 0; i < houses.length(); i++) {
					JSONObject house = houses.getJSONObject(i);
					isDisplay = true;

					if(isDisplay && !isStop) 
					{
						HouseInfo info = new HouseInfo();
						// The row is added after its fields are read. If a key is missing, the row
						// is left out and isSuccess becomes false.
						info.id = house.getString("ID");
						info.cname = house.getString("CNAME");
						info.pic1 = FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=" + house.getString("PIC1");
						info.price = house.getString("PRICE");
						info.harea = house.getString("HAREA");
						info.age = house.getString("AGE");
						info.type_attr = house.getString("TYPE_ATTR");
						info.addr = house.getString("ADDR");
						info.la = house.getString("LA");
						info.lo = house.getString("LO");
						m_new_houses.add(info);
					}
				}
				// An empty page leaves m_page_index unchanged, so the next load asks for the same
				// page again.
				if(houses.length() > 0){
					m_page_index++;
				}
				return result;
			} catch (Exception e) {
				isSuccess = false;
			}
			return result;
		}
		
		private void downloadImage(String fileName)
		{
			// The saved name comes from the URL-decoded file name passed with "s1" to
			// getLocalImageFileName, while the request uses the name exactly as given.
			String saveFileName = FenviVoDbAdapter.getLocalImageFileName(URLDecoder.decode(fileName),"s1");
			Log.d(TAG,"source pic-->" + FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=" + fileName);
			try
			{
				File imgFile = FenviVoDbAdapter.determineStorageLocation(HouseList.this.getActivity(),"fenvivo"+saveFileName);
				// An image already on disk is not fetched again.
				if(!imgFile.exists())
				{
					URL url = new URL(FenviVoDbAdapter.GATEWAY_IMAGE_BASE_URL + "?s=1&i=" + fileName);

					URLConnection ucon = url.openConnection();					
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// Reads byte by byte into a buffer that starts at 50 bytes and grows. The file
					// is opened only after the whole body is read, so a failed read leaves no file
					// behind.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					while((current = bis.read()) != -1)
					{
						baf.append((byte)current);
					}					

					Log.d(TAG,"house pic-->" + imgFile.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(imgFile);					
					fos.write(baf.toByteArray());					
					fos.close();	
				}
			}catch(IOException e)
			{
				// Failures are only logged, and the caller gets no signal.
				Log.d(TAG,"Error:" + e);
			}
		}
	}

	// task handler
	private Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message what 1 refreshes the list from m_adapter, and any other value is ignored. An
			// exception from the adapter is logged.
			switch(msg.what)
			{
			case 1:
				try
				{
					m_adapter.notifyDataSetChanged();					
				}
				catch(Exception ex)
				{
					Log.e(TAG,"Error 003A");
				}
				break;
			}
		}
	};

}
