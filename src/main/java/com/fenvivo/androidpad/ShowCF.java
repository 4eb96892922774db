/*
 * Shows a gallery of videos listed by a gateway server, and plays the chosen one from local
 * storage. On first creation, a VideoLoader worker posts for the list and parses its ABOUT array
 * into maps. It saves each entry's small and large pictures under fenvivo/video/, then sends the
 * handler an empty message. On the UI thread, the handler copies the worker's list into the
 * adapter's list. A gallery click shows the large picture and runs a VideoUrlGetter, whose tagged
 * reply makes the handler start a DownloadVideoTask; that task fetches the file in ranged rounds
 * and hands it to the VideoView. Across a configuration change, the JSON text and playback offset
 * travel in a retained Bundle, so the list is not fetched again.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowCF extends Activity {
    private final String TAG = ShowCF.class.getSimpleName();
	private ProgressDialog m_dlg;
    private Thread m_thread;
    /**
     * Parsed list response, set on the VideoLoader worker thread; its text is what
     * onRetainNonConfigurationInstance hands to the next instance, and while it is null nothing is
     * retained, so the next onCreate downloads again.
     */
    private JSONObject m_json = null;
    
    private MediaController m_mc;
    private VideoView m_videoObject;
    /**
     * Path of the playing file and, below, its playback offset in milliseconds; both are carried
     * across a configuration change so playback resumes at the same point.
     */
    private String m_videoLocation;
    private int m_videoPosition;
    private VideoAdapter m_adapter;
    /**
     * Filled only by the VideoLoader worker; updateData copies it into m_data on the UI thread, so
     * the list the adapter reads changes only there.
     */
    private ArrayList<Map<String, String>> m_thread_data = new ArrayList<Map<String, String>>();
    /**
     * Backs VideoAdapter by reference; each entry maps ID, TITLE, SPIC, BPIC and VIDEO to strings.
     */
    private ArrayList<Map<String, String>> m_data = new ArrayList<Map<String, String>>();

    /**
     * Gallery cell width in pixels; cells are 120 wide and three quarters of that, 90, high.
     */
    private static final int IMAGE_MAX_SIZE = 120;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Turns on StrictMode's default checks for this process, which log disk and network work
		// on the main thread; the downloads here run on worker threads or an AsyncTask.
		StrictMode.enableDefaults();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// The list is shown in the gallery; a pick shows the big picture and asks for the video.
		m_adapter = new VideoAdapter(this, m_data);
		Gallery gl_video = (Gallery) findViewById(R.id.gl_video);
		gl_video.setAdapter(m_adapter);
		gl_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// BPIC is a remote URL; only its last path segment is used, matching the name
				// downloadImage saved the picture under.
				String bpic = m_data.get(position).get("BPIC");
				ImageView iv = (ImageView) findViewById(R.id.iv_preview);
				iv.setImageBitmap(BitmapFactory.decodeFile(FenviVoDbAdapter.determineStorageLocation(ShowCF.this,
						"fenvivo/video/" + bpic.substring(bpic.lastIndexOf("/") + 1)).getAbsolutePath()));
				iv.setVisibility(ImageView.VISIBLE);
				// A new VideoUrlGetter is made per click, since each builds its own Message; its
				// reply carries the VIDEO URL to the handler, which starts the download.
				new Thread(new VideoUrlGetter(ShowCF.this, handler, m_data.get(position).get("ID"), m_data.get(position).get("VIDEO"))).start();
			}
		});
        // Holds the Bundle that onRetainNonConfigurationInstance returned before the change; null
        // on first start or when no list had been parsed yet.
        Bundle myLastState = (Bundle)getLastNonConfigurationInstance();
        if (myLastState == null) {
            // The dialog stays up until the handler gets VideoLoader's message; the handler nulls
            // it after dismissing, and the restore branch never creates one.
            m_dlg = new ProgressDialog(this);
            m_dlg.setTitle(getResources().getString(R.string.msg_title_wait));
            m_dlg.setMessage(getResources().getString(R.string.msg_wait_for_download));
            m_dlg.setIndeterminate(true);
            m_dlg.setCancelable(true);

            m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
            
            // start thread to download data from server
            m_dlg.show();
            // Fetches the list and pictures off the UI thread, then posts an empty message to
            // handler whatever the result.
            Thread thread = new Thread(new VideoLoader(this, handler));
            thread.start();
        } else {
            // LOCATION is present only if a VideoView had been started; the preview is hidden so
            // the resumed video shows.
            if (myLastState.containsKey("LOCATION")) {
                ImageView iv = (ImageView) findViewById(R.id.iv_preview);
                iv.setVisibility(ImageView.INVISIBLE);
                
                m_videoLocation = myLastState.getString("LOCATION");
                m_videoPosition = myLastState.getInt("POSITION");
                m_videoObject = (VideoView) this.findViewById(R.id.vv_vedio);
                m_videoObject.setVideoPath(m_videoLocation);
                Log.d(TAG, "restart position: " + m_videoPosition);
                // seekTo comes before start so playback resumes at the saved offset instead of the
                // beginning.
                m_videoObject.seekTo(m_videoPosition);
                m_videoObject.start();
            }
            try {
                // Rebuilds m_data from the saved JSON text with the same five keys
                // processVideoData uses, without the network; pictures are not fetched again here.
                m_json = new JSONObject(myLastState.getString("JSON"));
                m_data.clear();
                JSONArray videos = m_json.getJSONArray("ABOUT");
                for (int i = 0; i < videos.length(); i++) {
                    HashMap<String,String> curMap = new HashMap<String, String>();
                    JSONObject video = videos.getJSONObject(i);
                    Log.d(TAG, "video id-->" + video.getString("ID"));
                    curMap.put("ID", video.getString("ID"));
                    curMap.put("TITLE", video.getString("TITLE"));
                    curMap.put("SPIC", video.getString("SPIC"));
                    curMap.put("BPIC", video.getString("BPIC"));
                    curMap.put("VIDEO", video.getString("VIDEO"));
                    m_data.add(curMap);
                }
                // Reached only when every entry parsed, since any exception jumps to the catch;
                // entries added before a failure stay in m_data.
                m_adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	@Override
    public void onStart () {
        super.onStart();
        // Measures the screen only for logging; nothing else reads these values.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 屏幕宽度（像素）
        int height = metric.heightPixels;  // 屏幕高度（像素）
        Log.d(TAG, "width:"+width+",height:"+height);
    }

	@Override
    public Object onRetainNonConfigurationInstance() {
        final Bundle myState;
        if (m_json == null) {
            myState = null;
        } else {
            myState = new Bundle();
            myState.putString("JSON", m_json.toString());
            if (m_videoObject != null) {
                // Reads the offset at this moment so the next instance can seek to it.
                m_videoPosition = m_videoObject.getCurrentPosition();
                myState.putString("LOCATION", m_videoLocation);
                myState.putInt("POSITION", m_videoPosition);
                Log.d(TAG, "save position: " + m_videoPosition);
            }
        }        
        return myState;
    }
	
    @SuppressWarnings("unchecked")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // VideoUrlGetter tags its Message with its class hash in arg1; messages without that
            // tag, such as VideoLoader's, take the else branch. Only arg1 is read, so the URL is
            // downloaded whatever status what carries.
            if (msg.arg1 == VideoUrlGetter.class.hashCode()) {
                Bundle myBundle = msg.getData();
                downloadVideo(myBundle.getString("URL"));
            } else {
                // Publishes the worker's list to the adapter, then closes the wait dialog if this
                // instance opened one.
                updateData();

                if (m_dlg != null) {
                    m_dlg.dismiss();
                    m_dlg = null;
                }
            }
            super.handleMessage(msg);
        }
    };

    private void downloadVideo(String url) {
        // Each call starts a new AsyncTask with its own progress dialog.
        new DownloadVideoTask().execute(url);
    }
    
    private class DownloadVideoTask extends AsyncTask<String, Integer, File> {
        /**
         * Bytes read on one HTTP connection before the outer loop opens a new ranged request.
         */
        private static final int MAX_HTTP_DOWNLOAD_SIZE = 10240;
        /**
         * Largest single read; the last read is sized to the bytes still missing.
         */
        private static final int MAX_BUFFER_SIZE = 1024;
        public static final int DOWNLOADING = 0;
        public static final int COMPLETE = 1;
        private ProgressDialog progressDialog;
        /**
         * Both read loops run only while this is DOWNLOADING.
         */
        private int status = DOWNLOADING;
        private File tmpFile = null;
        private File videoFile = null;
        private double fileSize = 0.0f;
        private double downloaded = 0.0f;
        private ByteArrayOutputStream out;
        
        public DownloadVideoTask() {
            this.status = DOWNLOADING;
        }
        
        /**
         * Returns false when there is no active network: getActiveNetworkInfo then returns null
         * and the resulting exception is caught.
         */
        public boolean isOnline() {
            boolean result = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                result = cm.getActiveNetworkInfo().isConnectedOrConnecting();
            } catch (Exception ignore) {
            }
            return result;
        }
        @Override
        protected File doInBackground(String... str) {
            // The text after the last '/' is the file name; a URL ending in /clip.mp4 gives
            // clip.mp4 and clip.mp4.part.
            String saveFileName = str[0].substring(str[0].lastIndexOf("/") + 1);
            try {
                Log.d(TAG, "source pic-->" + str[0]);
                // The partial download goes to the same name with .part appended, in the same
                // fenvivo/video/ folder as the finished file.
                tmpFile = FenviVoDbAdapter.determineStorageLocation(ShowCF.this, "fenvivo/video/" + saveFileName + ".part");
                videoFile = FenviVoDbAdapter.determineStorageLocation(ShowCF.this, "fenvivo/video/" + saveFileName);
                if (isOnline()) {
                    URL url = new URL(str[0]);
                    // This first connection only reads Content-Length and is closed before any
                    // body is read.
                    HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                    ucon.setRequestMethod("GET");
                    ucon.connect();
                    
                    long fileSize = ucon.getContentLength();
                    ucon.disconnect();
                    // Without a length from the server the rounds below cannot run, so there is
                    // no video to give back.
                    if (fileSize < 0) {
                        return null;
                    }
                    int bytesRead = 0;
                    long downloaded = 0;
                    Log.d(TAG, "fileOuput");
                    FileOutputStream fileOuput;
                    // An existing .part file is appended to and its length becomes the start
                    // offset; a 30720-byte leftover makes the first round ask for bytes=30720-.
                    if (tmpFile.exists()) {
                        fileOuput = new FileOutputStream(tmpFile,true);
                        downloaded = tmpFile.length();
                    } else {
                        fileOuput = new FileOutputStream(tmpFile,false);
                    }
                    // Resumes from any leftover .part file, then fetches the rest in rounds, each
                    // on a fresh connection asking for bytes from the current offset onward.
                    while (this.status == DOWNLOADING && downloaded < fileSize) {
                        url = new URL(str[0]);
                        ucon = (HttpURLConnection) url.openConnection();
                        
                        // Set header so that the download begins from last point
                        ucon.addRequestProperty("RANGE", String.format("bytes=%d-",downloaded));
                        ucon.setRequestMethod("GET");
                        ucon.connect();
                        
                        InputStream is = ucon.getInputStream();
                        
                        int this_downloaded = 0;
                        // Caps one connection near 10240 bytes read in chunks of at most 1024; ten
                        // full reads end a round, and the outer loop reconnects at the new offset.
                        while(this.status == DOWNLOADING && this_downloaded < MAX_HTTP_DOWNLOAD_SIZE) {

                            // Size of this buffer is variable
                            byte data[];
                            if (fileSize - downloaded > MAX_BUFFER_SIZE) {
                                data = new byte[MAX_BUFFER_SIZE];
                            } else {
                                data = new byte[(int) (fileSize - downloaded)];
                            }
                            // Read from server into buffer
                            bytesRead = is.read(data);
                            // End of stream ends this round early, and 100 is published however
                            // much has arrived.
                            if (bytesRead == -1) {
                                publishProgress(100);
                                break;
                            }
                            // Write buffer to file
                            fileOuput.write(data, 0, bytesRead);
                            downloaded += bytesRead;
                            this_downloaded += bytesRead;
                            
                            // Update progress bar
                            int percent = Math.round(100 * downloaded / fileSize);
                            Log.d(TAG, "download percent:" + percent);
                            publishProgress(percent);
                            Log.d(TAG, "Total:" + fileSize + ", downloadSize:" + downloaded);
                        }// Disconnect the http url connection
                        is.close();
                        ucon.disconnect();
                    }
                    // Closed only after all rounds, so every connection's bytes land in the same
                    // stream.
                    fileOuput.close();
                    
                    // copy the finished part file to its final name
                    Log.d(TAG, "copy file: " + tmpFile.getAbsolutePath() + "-->" + videoFile.getAbsolutePath());
                    // Copies rather than renames; the .part file is deleted only after the copy,
                    // so a failure before that leaves it for the next attempt to resume from.
                    InputStream in = new FileInputStream(tmpFile);
                    OutputStream out = new FileOutputStream(videoFile);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                    
                    // delete original file
                    tmpFile.delete();
                     
                    return videoFile;
                } else {
                    return null;
                }
            } catch (IOException e) {
                // Any IO failure returns null, so onPostExecute only closes the dialog and the
                // .part file stays on disk.
                Log.d(TAG, "Error:" + e);
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            String msg = "onProgressUpdate :" + progress[0];
            Log.d(TAG, msg);
            // progressDialog is set in onPreExecute, which runs on the UI thread before
            // doInBackground starts, so it exists here.
            progressDialog.setProgress(progress[0]);
        }
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ShowCF.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(File result) {
            // result is videoFile on success and null on every failure path; the dialog is closed
            // either way.
            if (result != null) {
                progressDialog.dismiss();
                setVideo(videoFile);
            } else {
                progressDialog.dismiss();
            }
        }
    }
    
    private void updateData () {
        // Clear then addAll keeps the same list object, which VideoAdapter holds by reference.
        m_data.clear();
        m_data.addAll(m_thread_data);
        m_adapter.notifyDataSetChanged();
    }
    private void setVideo(File video) {
        ImageView iv = (ImageView) findViewById(R.id.iv_preview);
        // The VideoView and its MediaController are set up on the first call only; later calls
        // change the path on the same view.
        if (m_videoObject == null) {
            m_videoObject = (VideoView) this.findViewById(R.id.vv_vedio);      
            // Set video link (mp4 format )
            m_videoLocation = video.getAbsolutePath();
            m_videoObject.setVideoPath(m_videoLocation);

            // Create media controller
            MediaController mc = new MediaController(this);
            m_videoObject.setMediaController(mc);
        } else {
            // Set video link (mp4 format )
            m_videoLocation = video.getAbsolutePath();
            m_videoObject.setVideoPath(m_videoLocation);
        }
        // Hides the preview picture the gallery click showed, so the video is visible.
        iv.setVisibility(ImageView.INVISIBLE);
        m_videoObject.bringToFront();
        m_videoObject.requestFocus();
        m_videoObject.start();
    }
    
    /**
     * Decodes the file, crops it to 86 by 61 through ScalingUtilities, then recycles the full-size
     * bitmap, so only the returned bitmap may be used afterwards.
     */
    private Bitmap picScale(String filePath) {
        Bitmap unscaledBitmap = BitmapFactory.decodeFile(filePath);
        Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, 86*1, 61*1, ScalingUtilities.ScalingLogic.CROP);
        unscaledBitmap.recycle();
        return scaledBitmap;
    }

    /**
     * Scales width and height by separate factors, so the aspect ratio is not kept: 172x122 gives
     * 0.5 and 0.5, while 200x100 gives 0.43 and 0.61, both ending at about 86x61.
     */
    private Bitmap processPicScale(String filePath) {
        Bitmap targetBit = BitmapFactory.decodeFile(filePath);
        int width = targetBit.getWidth();
        int height = targetBit.getHeight();
        Log.d(TAG, "filePath:" + filePath);
        Log.d(TAG, "width:" + width + "height:" + height);
        float scaleWidth = 86f/width;  
        float scaleHeight = 61f/height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);  
        return Bitmap.createBitmap(targetBit, 0, 0, width, height, matrix, true);
    }
    /**
     * Fits a bitmap into maxWidth by maxHeight by shrinking to maxWidth with the aspect ratio
     * kept, then cropping the top-left part if it is still too tall; a bitmap inside both limits
     * is returned as is.
     */
    public Bitmap resizeBitmap(Bitmap target, int maxWidth, int maxHeight) {
        Bitmap bitmap = target;
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        
        // Entered when either side reaches its limit; a side exactly equal to its limit is left
        // untouched by both steps below.
        if (originWidth >= maxWidth || originHeight >= maxHeight) {
            int newWidth = originWidth;
            int newHeight = originHeight;
            // 若宽度超了,则调用createScaledBitmap()方法按比例缩放图像
            if (originWidth > maxWidth) {
            	newWidth = maxWidth;
            	// For example, 480x360 into 120x90 has ratio 4.0 and becomes 120x90; 240x480 has
            	// ratio 2.0, becomes 120x240, and is then cropped to 120x90.
            	double ratio = originWidth * 1.0 / maxWidth;
            	newHeight = (int) Math.floor(originHeight / ratio);
            	bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }
            // 若高度仍超了,则调用createBitmap()方法截取图像部分区域
            if (newHeight > maxHeight) {
            	newHeight = maxHeight;
            	bitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight);
            }
        }
        return bitmap;
    }
    /**
     * Runnable for the first load; it fills m_thread_data and m_json from the worker thread and
     * signals completion with an empty message.
     */
    public class VideoLoader implements Runnable {
        private final String TAG = VideoLoader.class.getSimpleName();
        private Handler m_handler;
        private Context m_Ctx;

        public VideoLoader (Context context, Handler handler) {
            m_Ctx = context;
            m_handler = handler;
        }

        @Override
        public void run() {
            // When offline the list is skipped, but the message below is still sent, so the wait
            // dialog always closes.
            if (FenviVoDbAdapter.checkNetwork(ShowCF.this)) {
                downloadVideoList();
            }
            m_handler.sendEmptyMessage(0);
        }
        
        private void downloadVideoList () {
            HttpClient httpclient = new DefaultHttpClient();
            // POST with no body to about.asp; the response body is the JSON list.
            HttpPost httppost = new HttpPost(FenviVoDbAdapter.GATEWAY_API_BASE_URL + "about.asp");

            /* send http post to download data */
            try {
                HttpResponse response = httpclient.execute(httppost);
                
                Log.d(TAG, "Response Code --> " + response.getStatusLine().getStatusCode());
                // Only a 200 reply is read; any other status, or a caught exception, leaves m_json
                // and m_thread_data as they were.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    int _size;
                    byte[] _data = new byte[1024];
                    ByteArrayBuffer buf = new ByteArrayBuffer(1024);
                    Log.d(TAG, "Read response text");
                    InputStream is = response.getEntity().getContent();
                    while (true) {
                        _size = is.read(_data);
                        if (_size == -1)
                            break;
                        buf.append(_data, 0, _size);
                    }

                    /* get data message */
                    String result = new String(buf.toByteArray(), "UTF-8");
                    Log.d(TAG, "response text ---> " + result);
                    m_json = processVideoData(result);
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                // Releases the client's connections on every path, including the swallowed
                // exceptions.
                httpclient.getConnectionManager().shutdown();
            }
        }
        /**
         * Refills m_thread_data from the ABOUT array, fetching each entry's SPIC and BPIC pictures
         * before moving on, so the activity's message is sent only after all pictures are handled.
         */
        private JSONObject processVideoData (String jsonstr) {
            JSONObject result = null;
            m_thread_data.clear();
            try {
                result = new JSONObject(jsonstr);
                JSONArray videos = result.getJSONArray("ABOUT");
                for (int i = 0; i < videos.length(); i++) {
                    HashMap<String,String> curMap = new HashMap<String, String>();
                    JSONObject video = videos.getJSONObject(i);
                    Log.d(TAG, "video id-->" + video.getString("ID"));
                    curMap.put("ID", video.getString("ID"));
                    curMap.put("TITLE", video.getString("TITLE"));
                    curMap.put("SPIC", video.getString("SPIC"));
                    curMap.put("BPIC", video.getString("BPIC"));
                    curMap.put("VIDEO", video.getString("VIDEO"));
                    m_thread_data.add(curMap);
                    // Pictures with an empty URL are skipped.
                    if (video.getString("SPIC").compareTo("") != 0)
                        downloadImage (video.getString("SPIC"));
                    if (video.getString("BPIC").compareTo("") != 0)
                        downloadImage (video.getString("BPIC"));
                }
            } catch (Exception e) {}
            // Any parse error stops the loop silently; entries read so far stay in m_thread_data,
            // and the result is null only if the text was not a JSON object.
            return result;
        }
        private void downloadImage (String pic_url) {
            // The local name is the text after the last '/' in the URL, the same rule VideoAdapter
            // uses to find the thumbnail under fenvivo/video/.
            String saveFileName = pic_url.substring(pic_url.lastIndexOf("/") + 1);
            try {
                Log.d(TAG, "source pic-->" + pic_url);
                File imgFile = FenviVoDbAdapter.determineStorageLocation(ShowCF.this, "fenvivo/video/" + saveFileName);
                // An existing file counts as cached and is not fetched again.
                if (!imgFile.exists()) {
                    URL url = new URL(pic_url);
                    URLConnection ucon = url.openConnection();
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    int current = 0; // reading data byte by byte
                    try {
                     // Reads one byte at a time into a growing ByteArrayBuffer, so the whole
                     // picture is held in memory before writing.
                     while ((current = bis.read()) != -1) {
                         baf.append((byte) current);
                     }
                    } finally {
                        bis.close();
                    }
                    Log.d(TAG, "video pic-->" + imgFile.getAbsolutePath());
                    // The file is created only after the full read, so a read failure leaves no
                    // file and the next load retries.
                    FileOutputStream fos = new FileOutputStream(imgFile);
                    try {
                        fos.write(baf.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    baf.clear();
                }
            } catch (IOException e) {
                Log.d(TAG, "Error:" + e);
            }
        }
    }
    /**
     * When the network check passes, run acquires and then releases a Wi-Fi lock, then sends the
     * empty message 0, which the activity's handler treats like the end of the list load.
     */
    public class VideoStreamLoader implements Runnable {
        private final String TAG = VideoStreamLoader.class.getSimpleName();
        private Handler m_handler;
        private Context m_Ctx;

        public VideoStreamLoader (Context context, Handler handler) {
            m_Ctx = context;
            m_handler = handler;
        }

        @Override
        public void run() {
            if (FenviVoDbAdapter.checkNetwork(ShowCF.this)) {
                WifiManager wifiManager = (WifiManager) ShowCF.this.getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifilock = wifiManager.createWifiLock("wifilock");
                wifilock.acquire();
                
                
                
                wifilock.release();
            }
            m_handler.sendEmptyMessage(0);
        }
        
        /**
         * Writes the whole response to the target file in 256-byte reads, with no resume; the
         * content length is only logged and is -1 when the server omits it.
         */
        private void downloadVideo (String videoUrl) {
            String saveFileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
            try {
                Log.d(TAG, "source pic-->" + videoUrl);
                File videoFile = FenviVoDbAdapter.determineStorageLocation(ShowCF.this, "fenvivo/video/" + saveFileName);

                URL url = new URL(videoUrl);
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                ucon.setRequestMethod("GET");
                ucon.connect();
                // Opening the FileOutputStream replaces any existing file of that name.
                FileOutputStream fileOuput = new FileOutputStream(videoFile);
                InputStream is = ucon.getInputStream();

                int totalSize = ucon.getContentLength();
                int downloadSize = 0;
                byte[] buffer = new byte[256];
                try {
                    while (true) {
                        int bufferLength = is.read(buffer);
                        if (bufferLength <= 0)
                            break;
                        fileOuput.write(buffer, 0, bufferLength);
                        downloadSize += bufferLength;
                        Log.d(TAG, "Total:" + totalSize + ", downloadSize:" + downloadSize);
                    }
                } finally {
                    is.close();
                    fileOuput.close();
                }
                Log.d(TAG, "Finish Total:" + totalSize + ", downloadSize:" + downloadSize);
            } catch (IOException e) {
                Log.d(TAG, "Error:" + e);
            }
        }
    }

    /**
     * Posts the chosen ID to about_read.asp, then hands the handler the VIDEO URL it was given;
     * the reply body is not read.
     */
    public class VideoUrlGetter implements Runnable {
        private final String TAG = VideoUrlGetter.class.getSimpleName();
        private Handler m_handler;
        private Context m_Ctx;
        public volatile boolean isStop = false;
        public boolean isSuccess = true;
        private Message m_msg;
        private String m_video_id, m_url;

        public VideoUrlGetter (Context context, Handler handler, String id, String url) {
            m_Ctx = context;
            m_handler = handler;
            m_msg = new Message();
            // The class hash in arg1 is how the handler tells this message from VideoLoader's.
            m_msg.arg1 = VideoUrlGetter.class.hashCode();
            m_video_id = id;
            m_url = url;
        }

        @Override
        public void run() {
            this.isSuccess = FenviVoDbAdapter.checkNetwork(ShowCF.this);

            // isStop is checked before the request and again before the status is chosen; setting
            // it mid-request does not cancel the POST.
            if (this.isSuccess && !this.isStop) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(FenviVoDbAdapter.GATEWAY_API_BASE_URL + "about_read.asp");

                /* send video id by http post method */
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("ID", m_video_id));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, org.apache.http.protocol.HTTP.UTF_8));
                    HttpResponse response = httpclient.execute(httppost);
                    Log.d(TAG, "Response Code --> " + response.getStatusLine().getStatusCode());
                    // Any response, whatever its status code, counts as success.
                    this.isSuccess = true;
                } catch (ClientProtocolException e) {
                    this.isSuccess = false;
                } catch (IOException e) {
                    this.isSuccess = false;
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            // A stop outranks success, which outranks failure.
            if (this.isStop) {
                Log.d(TAG, "Runable user stop");
                m_msg.what = FenviVoDbAdapter.NETWORK_USER_STOP;
            } else if (this.isSuccess) {
                m_msg.what = FenviVoDbAdapter.GATEWAY_API_SUCCESS;
            } else {
                m_msg.what = FenviVoDbAdapter.GATEWAY_API_FAILURE;
            }
            Bundle myData = new Bundle();
            // The URL sent back is the one passed in at construction, not anything from the reply.
            myData.putString("URL", m_url);
            m_msg.setData(myData);
            // Drops any still-queued message whose what is 0, such as VideoLoader's empty message,
            // before this one is sent.
            m_handler.removeMessages(0);
            m_handler.sendMessage(m_msg);
        }

        public synchronized void interrupt() {
            this.isStop = true;
        }
    }

    public class VideoAdapter extends BaseAdapter {
        private final String TAG = VideoAdapter.class.getSimpleName();
        // model
        private List<? extends Map<String, ?>> m_videos;
        /**
         * Bitmaps indexed by gallery position; a null slot means not loaded yet, and the file is
         * checked again the next time that position is drawn.
         */
        private List<Bitmap> m_photos;

        // control
        private LayoutInflater mInflater;
        private Context mCtx;
        private float m_scaleWidth = IMAGE_MAX_SIZE, m_scaleHeight = IMAGE_MAX_SIZE;

        // scale matrix
        private Matrix m_matrix;

        public VideoAdapter(Context context, List<? extends Map<String, ?>> videos) {
            mCtx = context;
            mInflater = LayoutInflater.from(context);
            m_videos = videos;
            m_photos = new ArrayList<Bitmap>();     // bitmap cache loaded from local files.
            m_matrix = new Matrix();
        }

        @Override
        public int getCount() {
            return m_videos.size();
        }

        @Override
        public Object getItem(int position) {
            return m_videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // A new ImageView is built on every call; convertView is not reused.
            ImageView iv_video = new ImageView(mCtx);
            iv_video.setAdjustViewBounds(true);
            
            Gallery.LayoutParams para;
            // 120 wide and 120*3/4 = 90 high.
            para = new Gallery.LayoutParams(IMAGE_MAX_SIZE, IMAGE_MAX_SIZE*3/4);
            iv_video.setLayoutParams(para);
            iv_video.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // check m_photo cache
            if (position > (m_photos.size() - 1)) {
                for (int i = 0; i < (position + 1); i++) {
                    m_photos.add(null);
                }
            }
        
            // Empty SPIC means no thumbnail, and the cell stays blank.
            if (m_videos.get(position).get("SPIC").toString().compareTo("") != 0) {
                if (m_photos.get(position) == null) {
                    // no photo cache
                    String fileName = m_videos.get(position).get("SPIC").toString();           
                    // Same last-segment naming as downloadImage, so this finds the file it saved.
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    File imgFile = FenviVoDbAdapter.determineStorageLocation(mCtx, "fenvivo/video/" + fileName);
                    // If the file is missing, the slot stays null and a later call tries again.
                    if (imgFile.exists()) {
                        Log.d(TAG, "load file from local:" + imgFile.getAbsolutePath());
                        Bitmap bit = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        m_photos.set(position, bit);
                    }
                }
            }
            
            if (m_photos.get(position) != null) {
                iv_video.setImageBitmap(m_photos.get(position));
            }
            return iv_video;
        }
    }
    
}
