/*
 * Shows a full-screen view built from cube images whose URLs arrive as a JSON string in the
 * launching intent. onCreate parses that JSON, wires the close button and the intro image, shows a
 * progress dialog and starts a CubeLoader thread. The loader downloads each image to local
 * storage, decodes it into m_imageList and then always posts one message. The handler then
 * dismisses the dialog and builds a TouchSurfaceView over that list. m_imageList is shared by both
 * threads; the handler reads it only after the loader's message. onPause and onResume reach the GL
 * view only once it exists.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class Real720 extends Activity {
	private final String TAG = Real720.class.getSimpleName();
	private GLSurfaceView m_gview;
	private JSONObject m_json;
	private String m_message;
	private ProgressDialog m_dlg;
	
	/**
	 * Created as a field of the activity, so it runs on the main thread. It ignores the message
	 * code and builds the view whatever the loader achieved, so the list can hold fewer than six
	 * bitmaps, or null entries for images that failed.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (m_dlg != null) {
        		m_dlg.dismiss();
        	}
        	// construct the gl view
            LinearLayout ll_real720 = (LinearLayout)findViewById(R.id.ll_real720);
            m_gview = new TouchSurfaceView(Real720.this, m_imageList);
            ll_real720.addView(m_gview);
            m_gview.requestFocus();
            m_gview.setFocusableInTouchMode(true);
        }
	};

	/**
	 * Filled by the loader in key order CUBE1 to CUBE6, so index 0 is CUBE1.
	 */
	private ArrayList<Bitmap> m_imageList = new ArrayList<Bitmap>();
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Bundle mExtras = getIntent().getExtras();
        try {
	        // If the extra is missing or is not JSON, m_json stays null. The loader's getString
	        // then throws inside its catch-all, and the view is built over an empty list.
	        m_json = new JSONObject(mExtras.getString("JSON"));
	    } catch (Exception e) {
	        e.printStackTrace();
        }

		// The window feature has to be requested before setContentView, which is why this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//开始做实际工作
		setContentView(R.layout.real720);
		ImageButton btn_close = (ImageButton)findViewById(R.id.btn_close);
	    btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
	    });

	    ImageView iv_intro = (ImageView)findViewById(R.id.iv_intro);
	    // Returning false leaves the touch unconsumed; the first touch hides the intro and nothing
	    // else.
	    iv_intro.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
            	v.setVisibility(View.GONE);
            	return false;
            }
		});
		
        // load data and show profress dialog
        m_dlg = new ProgressDialog(this);
        m_dlg.setTitle(getResources().getString(R.string.msg_title_wait));
        m_dlg.setMessage(getResources().getString(R.string.msg_wait_for_download));
        m_dlg.setIndeterminate(true);
        // Cancelling only closes the dialog; the loader keeps running, and the handler's later
        // dismiss is harmless.
        m_dlg.setCancelable(true);
		m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
        });
		m_dlg.show();
		
		Thread thread = new Thread(new CubeLoader(this, handler));
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// m_gview stays null until the handler has built it, so an early pause or resume skips it.
		if (m_gview != null) {
			m_gview.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_gview != null) {
			m_gview.onResume();
		}
	}

	public class CubeLoader implements Runnable {
		private final String TAG = CubeLoader.class.getSimpleName();
		private Context m_Ctx;
		private Handler m_handler;
		
		public CubeLoader(Context context, Handler handler) {
			m_Ctx = context;
			m_handler = handler;
		}

		@Override
		public void run() {
			// Without a network the list is left as it was and the message is still sent.
			if (FenviVoDbAdapter.checkNetwork(Real720.this) == true) {
				m_imageList.clear();
				try {
					//get pic file name
					String _fname;
					// A missing key or a failed download stops the remaining adds, so the list
					// keeps only the images before the failure.
					_fname = m_json.getString("CUBE1");
					m_imageList.add(downloadImage(_fname, "CUBE1.jpg"));
					_fname = m_json.getString("CUBE2");
					m_imageList.add(downloadImage(_fname, "CUBE2.jpg"));
					_fname = m_json.getString("CUBE3");
					m_imageList.add(downloadImage(_fname, "CUBE3.jpg"));
					_fname = m_json.getString("CUBE4");
					m_imageList.add(downloadImage(_fname, "CUBE4.jpg"));
					_fname = m_json.getString("CUBE5");
					m_imageList.add(downloadImage(_fname, "CUBE5.jpg"));
					_fname = m_json.getString("CUBE6");
					m_imageList.add(downloadImage(_fname, "CUBE6.jpg"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Sent on every path, success or not, so the dialog is always dismissed.
			m_handler.sendEmptyMessage(0);
		}
		
		/**
		 * Saves the image under fenvivo/cube/<fileName>, then decodes that file. Returns null on
		 * IOException or if the bytes cannot be decoded.
		 */
		private Bitmap downloadImage(String uri, String fileName) {
			// Null is returned when any step throws IOException, including a malformed URL or a
			// failed file write.
			Bitmap imageBp = null;
			try 
			{ 
				Log.d(TAG, "source pic-->" + uri);
				File imgFile = FenviVoDbAdapter.determineStorageLocation(
						Real720.this, "fenvivo/cube/" + fileName);
				URL url = new URL(uri); 
				URLConnection ucon = url.openConnection(); 
				InputStream is = ucon.getInputStream(); 
				BufferedInputStream bis = new BufferedInputStream(is); 
				// The buffer starts at 50 bytes and grows as bytes are appended; the
				// BufferedInputStream keeps these single-byte reads from hitting the socket each
				// time.
				ByteArrayBuffer baf = new ByteArrayBuffer(50); 
				int current = 0; 
				try {
					while((current = bis.read()) !=-1){ 
						baf.append((byte)current); 
					} 
				} finally {
					bis.close();
				}
				Log.d(TAG, "cube pic-->" + imgFile.getAbsolutePath());
				// Overwrites any file saved earlier under the same name.
				FileOutputStream fos = new FileOutputStream(imgFile); 
				try {
					fos.write(baf.toByteArray()); 
				} finally {
					fos.close();
				}
				// decode the stored file
				imageBp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			} 
			catch (IOException e) { 
				Log.d(TAG, "Error:" + e); 
			} 
			return imageBp;
		}
	}
}
