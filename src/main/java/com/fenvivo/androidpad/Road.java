/*
 * Shows a list of roads for a county and village taken from the fragment's arguments, and opens an
 * area screen for the road that is tapped. loadData shows a cancelable progress dialog and starts
 * a RoadLoader thread. That thread posts city and area to road.asp, parses the "ROAD" array into
 * m_thread_data and sends one message. The main-thread handler then either offers a retry or
 * finish dialog on failure, or copies the rows into m_data, which backs the adapter. Tapping a row
 * replaces fragment2_container with an AreaSetting that carries the row's name and coordinates.
 */
package com.fenvivo.androidpad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.io.InputStream;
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
import org.json.JSONObject;

public class Road extends Fragment {
	private final String TAG = Road.class.getSimpleName();
	/**
	 * The argument map; only the keys "FROM", "county" and "village" are read.
	 */
	HashMap m_datas;
	View mListViewContainer;
    private final int REQUEST_SUCCESS = 0x200;
    private final int REQUEST_CANCEL = 0x400;
    private SimpleAdapter m_adapter;
	private FenviVoDbAdapter m_dbadapter;
	/**
	 * Backing list of m_adapter; it is changed only in the handler on the main thread.
	 */
	private List<Map<String, String>> m_data = new ArrayList<Map<String, String>>();
	// Rows read by the loader thread; the handler moves them into m_data on the UI thread, since the
	// list behind the adapter must not change under the ListView.
	private List<Map<String, String>> m_thread_data = new ArrayList<Map<String, String>>();
	private ProgressDialog m_dlg;
	private String m_county;
	private String m_village;
	private RoadLoader m_loader;
	private Thread m_LoaderThread = null;
	
    /**
     * Builds a fresh fragment and ignores the instance it is called on. The map travels as a
     * Serializable argument.
     */
    public Road newInstance(HashMap datas) {
    	Road f = new Road();
    	Bundle args = new Bundle();
    	args.putSerializable("datas", datas);
    	f.setArguments(args);
    	return f;
    }
    
    @Override
	public View  onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		mListViewContainer = inflater.inflate(R.layout.road, container, false);
	    // Requires arguments set through newInstance; a fragment created without them gets null
	    // from getArguments() and throws here.
	    m_datas = (HashMap) getArguments().getSerializable("datas");
		return mListViewContainer;
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		m_dbadapter = new FenviVoDbAdapter(getActivity());
        
		ListView lv_road = (ListView)getView().findViewById(R.id.lv_road);
        
        // Only "name" is bound to the row view; "latitude" and "longtitude" stay in each map for
        // the click handler.
        m_adapter = new SimpleAdapter(getActivity(), m_data, R.layout.road_list_item, 
        		new String[] {"name"}, new int[] {R.id.tv_road_name});
        lv_road.setAdapter(m_adapter);
        lv_road.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> adapter, View v, int pos,
    				long id) {
    			HashMap tmp = new HashMap();
    			tmp.put("FROM",   m_datas.get("FROM"));
    			
    			// pos indexes m_data directly, which holds because the adapter is built over that
    			// same list.
    			tmp.put("LATITUDE", m_data.get(pos).get("latitude"));
    			tmp.put("LONGTITUDE", m_data.get(pos).get("longtitude"));
    			//將切換回來的指標傳過去
    			tmp.put("SOURCE",String.valueOf(R.layout.road));
                tmp.put("ROAD", m_data.get(pos).get("name"));
                
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                AreaSetting df = (AreaSetting) new AreaSetting().newInstance(tmp);
                FragmentTransaction ft =fragmentManager.beginTransaction();
                // No back-stack entry is added, so the area screen replaces this list outright.
                ft.replace(R.id.fragment2_container, df);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        });
        if (m_datas != null)
        {
        	m_county = (String) m_datas.get("county");
        	m_village = (String) m_datas.get("village");
        }
        // Runs after the adapter is set, so the handler always has an adapter to notify.
        loadData();
	}
  
    /**
     * Each call makes a new dialog and a new loader, so a retry starts with a fresh stop flag and
     * success flag.
     */
    private void loadData() {
        // load data and show profress dialog
        m_dlg = new ProgressDialog(getActivity());
        m_dlg.setTitle(getResources().getString(R.string.msg_title_wait));
        m_dlg.setMessage(getResources().getString(R.string.msg_wait_for_download));
        m_dlg.setIndeterminate(true);
        m_dlg.setCancelable(true);
		// Both listeners run on the main thread after m_loader is assigned below. Dismissal also
		// follows a normal finish, when the flag no longer matters.
		m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_loader.interrupt();
			}
		});
		m_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
				m_loader.interrupt();
            }
        });
		m_dlg.show();
		
		m_loader = new RoadLoader(getActivity(), handler, m_county, m_village);
 	   	Thread thread = new Thread(m_loader);
 	   	thread.start();
    }
    
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (m_dlg != null) {
        		m_dlg.dismiss();
        	}
        	// The fragment may have left its activity before the result came; nothing is shown then.
        	if (getActivity() == null) {
        		return;
        	}
            // A failure offers two choices: cancel finishes the hosting activity, and OK calls
            // loadData again with the same county and village.
            if(msg.what == FenviVoDbAdapter.GATEWAY_API_FAILURE) {
            	new AlertDialog.Builder(getActivity())
                .setTitle(R.string.msg_title_network_fail)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {    
                	public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
        		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                    	loadData();
                    }
                 })
                 .show();
            } else {
		    	// Every other code, NETWORK_USER_STOP included, lands here. After a cancel, rows
		    	// parsed so far or rows from an earlier load are shown.
		    	m_data.clear();
		    	m_data.addAll(m_thread_data);
		    	m_adapter.notifyDataSetChanged();
            }
        }
    };
    
	/**
	 * One-shot loader: it fills m_thread_data, then sends exactly one message with the outcome.
	 */
	public class RoadLoader implements Runnable {
		private final String TAG = RoadLoader.class.getSimpleName();
		private Context m_Ctx;
		private Handler m_handler;
		/**
		 * One message per loader, sent exactly once from run's finally block.
		 */
		private Message m_msg;
		private String m_county;
		private String m_village;
		/**
		 * Written on the main thread by interrupt() and read on the loader thread in the finally
		 * block, hence volatile.
		 */
		public volatile boolean isStop = false;
		/**
		 * Cleared when there is no network, the status is not 200, the request fails or the reply
		 * does not parse.
		 */
		public boolean isSuccess = true;
		
		public RoadLoader(Context context, Handler handler, String county, String village) {
			m_Ctx = context;
			m_handler = handler;
			m_msg = new Message();
			m_county = county;
			m_village = village;
		}

		@Override
		public void run() {
			try {
				// The fragment's shared adapter is opened for the length of the download and
				// closed in finally on every path.
				m_dbadapter.open();
				if (FenviVoDbAdapter.checkNetwork(m_Ctx) == true) {
					downloadRoad();
				} else {
					isSuccess = false;
				}
			} finally {
				m_dbadapter.close();
				// Stop outranks success and failure. A user who cancels during a failed request
				// gets NETWORK_USER_STOP, so no retry dialog appears.
				if (isStop) {
					m_msg.what = FenviVoDbAdapter.NETWORK_USER_STOP;
				} else if (isSuccess) {
					m_msg.what = FenviVoDbAdapter.GATEWAY_API_SUCCESS;
				} else {
					m_msg.what = FenviVoDbAdapter.GATEWAY_API_FAILURE;
				}
				// Runs even when a runtime exception escapes, so the handler always hears back.
				m_handler.sendMessage(m_msg);
			}
		}
		
		/**
		 * Only sets the flag. The running request is neither aborted nor interrupted, and the flag
		 * changes only the final message code.
		 */
		private synchronized void interrupt() {
			isStop = true;
		}

		private DefaultHttpClient getHttpClient() {
			HttpParams httpParameters = new BasicHttpParams();
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
			// A stalled connect or read throws an IOException after 6000 ms, which clears
			// isSuccess below.
			HttpConnectionParams.setSoTimeout(httpParameters, 6000);
			return new DefaultHttpClient(httpParameters);
		}

		private void downloadRoad() {
			// 建立 HTPP Request
			HttpClient httpclient = getHttpClient();
			HttpPost httppost = new HttpPost(
					FenviVoDbAdapter.GATEWAY_API_BASE_URL + "road.asp");
			try {
				// Add your data
				List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("city", m_county));
				nameValuePairs.add(new BasicNameValuePair("area", m_village));
				// City and area are sent as form fields encoded in UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				// 判断是否请求成功
				Log.d(TAG, "Response Code --> " + 
						response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Log.d(TAG, "Read response text");
					// 获得返回结果
					InputStream is = response.getEntity().getContent();
					byte[] _data = new byte[1024];
					ByteArrayBuffer buf = new ByteArrayBuffer(1024);
					int n;
					// The whole body is collected in 1024-byte chunks before decoding, so a
					// multi-byte UTF-8 character split across two chunks still decodes correctly.
					while((n = is.read(_data)) != -1) {
						buf.append(_data, 0, n);
					}
					String result = new String(buf.toByteArray(), "UTF-8");
					Log.d(TAG, "response text ---> " + result);
					// The returned object is ignored; the outcome travels through isSuccess and
					// m_thread_data.
					processRoadData(result);
				} else {
					isSuccess = false;
				}
			} catch (ClientProtocolException e) {
				isSuccess = false;
			} catch (IOException e) {
				isSuccess = false;
			} finally {
				// Releases the client's connections on every path, including the failure paths.
				httpclient.getConnectionManager().shutdown();
			}
		}

		/**
		 * m_thread_data is cleared only after "ROAD" parses. A malformed reply or a bad row clears
		 * isSuccess, and a failure leaves the rows shown as they were. Returns null if the text is
		 * not JSON.
		 */
		private JSONObject processRoadData(String jsonstr) {
			JSONObject result = null;
			try {
				result = new JSONObject(jsonstr);
				JSONArray roads = result.getJSONArray("ROAD");
				// Rows added before a bad one stay. If row 2 lacks "LATITUDE", rows 0 and 1
				// remain, isSuccess turns false, and the handler shows the failure dialog instead
				// of them.
				m_thread_data.clear();
				for (int i = 0; i < roads.length(); i++) {
					JSONObject road = roads.getJSONObject(i);
					HashMap<String, String> curMap = new HashMap<String, String>();
					// getString throws when a key is absent, and the catch below handles it.
					curMap.put("name", road.getString("CNAME"));
					curMap.put("latitude", road.getString("LATITUDE"));
					curMap.put("longtitude", road.getString("LONGTITUDE"));
					m_thread_data.add(curMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
			}
			return result;
		}
	}

}
