/*
 * Shows one house's details in a fragment whose "datas" argument carries the numeric house id.
 * onActivityCreated parses that id and wires the gallery and the share, real-720, favorite,
 * mortgage and reserve controls. It then builds the reservation dialog, shows a progress dialog
 * and starts a HouseLoader thread that reports back through handler. The click listeners and
 * updateData all read element 0 of m_json's HOUSE array, so m_json must be set before they run. A
 * null m_json or a missing key throws inside their try blocks and is only printed or logged.
 * ImageList backs the photo gallery, and updateData rebuilds it from locally stored pictures.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class House extends Fragment {

	/**
	 * Holds the house id as text. onCreateView reads it from the arguments and onActivityCreated
	 * parses it. An empty or non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	String m_datas = "";
	/**
	 * Serves as the row key for the favorites table and as the houseid parameter of the
	 * reservation URL.
	 */
	int m_house_id = 0;

	private final String TAG = House.class.getSimpleName();

	/**
	 * Every reader takes getJSONArray("HOUSE").getJSONObject(0), so only the first house in the
	 * array is ever shown or used.
	 */
	JSONObject m_json;
	/**
	 * Shown at the end of onActivityCreated, just before the loader thread starts, so it covers
	 * the whole load.
	 */
	ProgressDialog m_dlg;
	HouseLoader m_loader;
	
	private LocationManager m_locMan;
	private FenviVoDbAdapter m_dbadapter;
	
	Dialog m_reserveDlg;
	
	private Context m_context;
	
	EditText tname;
    EditText tphone;
	
	ImageAdapter m_imageAdapter;
	View mViewContainer;
    CallBackInterface mInterface;
	/**
	 * Starts with one placeholder bitmap and is the list handed to m_imageAdapter. updateData
	 * clears and refills this same list rather than replacing it.
	 */
	List<Bitmap> ImageList = new ArrayList<Bitmap>();

	/**
	 * The host activity must implement these callbacks; onAttach enforces this.
	 */
	public interface CallBackInterface {
		public void processLinearLayoutHidden(House baseFragment);
		public boolean sendScreenIsMinStatus();
		public void UpdatePageFocus(int layout_id);
	}

	/**
	 * Builds a fresh House and leaves the calling instance untouched. The text is stored under
	 * "datas", the key onCreateView reads back.
	 */
	public House newInstance(String datas) {
		House f = new House();

		Bundle args = new Bundle();
		args.putSerializable("datas", datas);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
       
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// message naming the activity, instead of failing later at the first callback.
			mInterface = (CallBackInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement House.CallBackInterface");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewContainer = inflater.inflate(R.layout.house, container, false);

		// getArguments() is null when the fragment was not created through newInstance, and then
		// this line throws NullPointerException.
		m_datas = (String) getArguments().getSerializable("datas");

		return mViewContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// m_datas holds the id of the house to show

		m_context = this.getActivity();
		// Tells the host which layout now has focus, then lets it adjust its hidden layouts for
		// this fragment.
		mInterface.UpdatePageFocus(R.layout.house);
		mInterface.processLinearLayoutHidden(this);
		
		m_locMan = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		m_dbadapter = new FenviVoDbAdapter(getActivity());

		m_house_id = Integer.valueOf(m_datas);

		// The placeholder gives the gallery one item to show before any house data has arrived.
		ImageList.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.photo_prepare_b));

		Gallery gl_house_photo = (Gallery) getActivity().findViewById(
				R.id.gl_house_photo);
		m_imageAdapter = new ImageAdapter(this, getActivity(), ImageList);
		gl_house_photo.setAdapter(m_imageAdapter);
		gl_house_photo.setSelection(0);
		// Resets all four switch buttons to the inactive drawable, then marks the one that matches
		// the selected position. For example, position 2 activates switch_btn_3. Positions 4 and
		// above leave all four inactive.
		gl_house_photo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				((Activity) m_context).findViewById(R.id.switch_btn_1)
						.setBackground(
								getResources().getDrawable(
										R.drawable.image_switch_btn));
				((Activity) m_context).findViewById(R.id.switch_btn_2)
						.setBackground(
								getResources().getDrawable(
										R.drawable.image_switch_btn));
				((Activity) m_context).findViewById(R.id.switch_btn_3)
						.setBackground(
								getResources().getDrawable(
										R.drawable.image_switch_btn));
				((Activity) m_context).findViewById(R.id.switch_btn_4)
						.setBackground(
								getResources().getDrawable(
										R.drawable.image_switch_btn));

				switch (position) {
				case 0:
					((Activity) m_context).findViewById(R.id.switch_btn_1)
							.setBackground(
									getResources()
											.getDrawable(
													R
            .drawable.image_switch_btn_active));
					break;
				case 1:
					((Activity) m_context).findViewById(R.id.switch_btn_2)
							.setBackground(
									getResources()
											.getDrawable(
													R
            .drawable.image_switch_btn_active));
					break;
				case 2:
					((Activity) m_context).findViewById(R.id.switch_btn_3)
							.setBackground(
									getResources()
											.getDrawable(
													R
            .drawable.image_switch_btn_active));
					break;
				case 3:
					((Activity) m_context).findViewById(R.id.switch_btn_4)
							.setBackground(
									getResources()
											.getDrawable(
													R
            .drawable.image_switch_btn_active));
					break;
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button btn_share = (Button) getActivity().findViewById(R.id.btn_share);
		btn_share.setOnClickListener(shareClickListener);

		Button btn_real720 = (Button) getActivity()
				.findViewById(R.id.btn_real720);
		btn_real720.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// Throws NullPointerException if m_json is still unset, and the catch at the
					// end of this listener logs it.
					JSONArray houses = m_json.getJSONArray("HOUSE");
					JSONObject house = houses.getJSONObject(0);
					
					// C720 arrives as a string and selects the mode. 0 shows a message, 1 opens
					// the single space, 2 offers a list and 3 shows a plan picture. Any other
					// value does nothing.
					final int c720 = Integer.parseInt(house.getString("C720"));
					if (c720 == 0) {
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.msg_none_real720)
								.setPositiveButton(R.string.btn_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}

										}).show();
					} else {
						final JSONArray spaces = house
								.getJSONArray("C720ITEM");

						switch (c720) {
						case 1:
							// With a single space, its JSON text goes straight to Real720 through
							// the "JSON" extra.
							JSONObject space = spaces.getJSONObject(0);

							Intent it = new Intent(getActivity(),
									Real720.class);
							it.putExtra("JSON", space.toString());
							House.this.startActivity(it);
							break;
						case 2:
							// SNAME values are collected in C720ITEM order, so the index the user
							// picks matches the index into spaces passed to SpaceItemListener.
							ArrayList<String> spaceList = new ArrayList<String>();

							for (int i = 0; i < spaces.length(); i++) {
								space = spaces.getJSONObject(i);

								spaceList.add(space.getString("SNAME"));
							}

							CharSequence[] cs = spaceList.toArray(new CharSequence[spaceList.size()]);

							new AlertDialog.Builder(getActivity())
									.setItems(
											cs,
											new SpaceItemListener (this, spaces))
									.show();
							break;
						case 3:
							// Find the picture of plane view
							String fileName = FenviVoDbAdapter
									.getLocalImageFileName(
											URLDecoder.decode(house
													.getString("C720PLANEPIC")),
											"s4");
							File imgFile;
							imgFile = FenviVoDbAdapter.determineStorageLocation(
									getActivity(), "fenvivo" + fileName);

							final PositionView house_view = new PositionView(getActivity());
							house_view.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									final int index = ((PositionView) v).getSelectedPositionIndex();
									// -1 means the tap hit no position, so it is ignored.
									if (index != -1) {
										Log.d(TAG, "Selected Position :" + index);
										
										if (((PositionView) v).dialog != null) {
											((PositionView) v).dialog.dismiss();
										}
										
										try {
                      // The selected index is used directly into spaces. This relies on the
                      // positions having been added below in C720ITEM order.
                      JSONObject space = spaces.getJSONObject(index);
                      
	                    Intent it = new Intent(getActivity(),
	                        Real720.class);
	                    it.putExtra("JSON", space.toString());
	                    House.this.startActivity(it);
                    } catch (Exception e) {
	                    e.printStackTrace();
                    }
									}
								}
								
							});
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							
							Log.d(TAG, "load map pic :" + imgFile.getAbsolutePath());
							
							// Without a local plan file no map is set, but the dialog still opens
							// with the positions.
							if( imgFile.exists()) {
								
								BitmapFactory.Options opts = new BitmapFactory.Options();
	              // Setting both densities to the same value leaves the decoder no density
	              // difference to scale for, so the map keeps the file's pixel size. If the file
	              // cannot be decoded, bitmap is null. The next line then throws, the outer catch
	              // logs it and no dialog appears.
	              opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
	              opts.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
								Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
								Log.d(TAG, "map pic width:" + bitmap.getWidth() + ", height:"+ bitmap.getHeight());
								
								house_view.setPositionMap(bitmap);
								
							}
							
							try {
								// All coordinates share one try. The first non-numeric X or Y
								// stops the loop, keeps the positions added before it, and the
								// dialog still shows.
								for (int i = 0; i < spaces.length(); i++) {
		              space = spaces.getJSONObject(i);
		              
		              house_view.addPosition(Integer.parseInt(space.getString("X")), Integer.parseInt(space.getString("Y")));
		              Log.d(TAG, "Position x:" + space.getString("X") + ", y:" + space.getString("Y"));
								}
              } catch (Exception e1) {
	              e1.printStackTrace();
              }
							
				      builder.setView(house_view);
				      builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                }
					    	
					    });					    
				      house_view.setClickable(true);
    				  AlertDialog dialog = builder.create();
				      	
				      // The dialog is handed to the view before show() so that the position tap
				      // listener can dismiss it.
				      house_view.dialog = dialog;
				      
				      dialog.show();
				      break;

						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Failed to invoke call", e);
				}
			}
		});

		Button btn_favorite = (Button) getActivity().findViewById(
				R.id.btn_favorite);
		btn_favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for confirmation, then stores the current house JSON in the favorites
				// table.
				new AlertDialog.Builder(getActivity()).setTitle(
						R.string.msg_title_add_favorite).setPositiveButton(
						R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									ContentValues values = new ContentValues();
									JSONArray houses = m_json
											.getJSONArray("HOUSE");
									JSONObject house = houses.getJSONObject(0);
				
									Log.d(TAG, "AZ01");
									// The adapter is opened before the existence check and closed
									// again on both the success and error paths.
									m_dbadapter.open();
									Log.d(TAG, "AZ02");
									// An existing row only has its json refreshed. A new row gets
									// house_id, json and cancel set to "1".
									if (m_dbadapter.isFavoriteExists(m_house_id)) {
										Log.d(TAG, "AZ03");
										values.put("json", house.toString());
										Log.d(TAG, "AZ04");
										m_dbadapter.update("favorites", values,
												m_house_id);
										Log.d(TAG, "AZ05");
									} else {
										Log.d(TAG, "AZ06");
										values.put("house_id", m_house_id);
										values.put("json", house.toString());
										values.put("cancel", "1");
										Log.d(TAG, "AZ07");
										m_dbadapter.insert("favorites", values);
										Log.d(TAG, "AZ08");
									}
									Log.d(TAG, "AZ09");
									m_dbadapter.close();
									Log.d(TAG, "AZ10");
									dialog.dismiss();
								} catch (Exception e) {
									// The error path still closes the database and dismisses the
									// dialog. The nested try keeps a failing close from escaping
									// the click handler.
									try {
	                  m_dbadapter.close();
	                  dialog.dismiss();
                  } catch (Exception e1) {
                  	Log.e(TAG, "btn_favorite 02:" + e1.getMessage());
                  }
									Log.e(TAG, "btn_favorite:" + e.getMessage());
								}
							}

						}).setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).show();
			}

		});

		Button btn_mortgage = (Button) getActivity().findViewById(
				R.id.btn_mortgage);
		btn_mortgage.setOnClickListener(mortgageClickListener);
		Button btn_reserve = (Button) getActivity()
				.findViewById(R.id.btn_reserve);
		btn_reserve.setOnClickListener(reserveClickListener);

		// The reservation dialog is built once and reused. The cancel button only hides it, so the
		// dialog and the text typed into it survive for the next time it is shown.
		m_reserveDlg = new Dialog(getActivity());
		m_reserveDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fully transparent, so only the layout's own background shows.
		m_reserveDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Not cancelable, so the back key does not close it; only its own buttons do.
		m_reserveDlg.setCancelable(false);
		m_reserveDlg.setContentView(R.layout.house_reserve);
		// The form starts visible and the confirmation panel hidden until the user submits.
		m_reserveDlg.findViewById(R.id.layout_ok).setVisibility(View.GONE);

		tname = (EditText) m_reserveDlg.findViewById(R.id.text_name);
		tphone = (EditText) m_reserveDlg.findViewById(R.id.text_phone);
		
		Button btnCancel = (Button) m_reserveDlg.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_reserveDlg.hide();
			}
		});
		Button btn_reserveConfirm = (Button) m_reserveDlg
				.findViewById(R.id.btn_reserveConfirm);

		btn_reserveConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                              
				// The base URL comes from the fenvivo.web system property or the built-in default.
				// Name and phone are URL-encoded with the platform default charset, for example "A
				// B" becomes "A+B".
				String url = System.getProperty("fenvivo.web", "https://www.realty.example/") + "BuyingHouse/reservation.aspx?houseid=" + m_house_id + "&name="+URLEncoder.encode(tname.getText().toString())+"&tel="+URLEncoder.encode(tphone.getText().toString());

				// The request runs in the background. The panels swap at once without waiting for
				// the result, so a failed request still shows the confirmation panel.
				new ReservationTask().execute(url);
				m_reserveDlg.findViewById(R.id.layout_form).setVisibility(
						View.GONE);
				m_reserveDlg.findViewById(R.id.layout_ok).setVisibility(
						View.VISIBLE);
			}
		});

		Button btn_reserveOK = (Button) m_reserveDlg
				.findViewById(R.id.btn_reserveOK);
		btn_reserveOK.setOnClickListener(new ReserveOkListener(this));

		m_dlg = new ProgressDialog(getActivity());
		m_dlg.setTitle(getResources().getString(R.string.msg_title_wait));
		m_dlg.setMessage(getResources().getString(
				R.string.msg_wait_for_download));
		m_dlg.setIndeterminate(true);
		// Cancelable, so the user can back out of the wait; cancelling goes to
		// ProgressCancelListener.
		m_dlg.setCancelable(true);
		m_dlg.setOnCancelListener(new ProgressCancelListener(this));
		m_dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}

		});
		m_dlg.show();

		TextView tv_house_name = (TextView) getActivity().findViewById(
				R.id.tv_house_name);
		Log.d(TAG, "Before:" + tv_house_name.getText());

		// The loader runs on a plain thread and has to report back through handler. handler is a
		// field set at construction, so it already exists here.
		m_loader = new HouseLoader(this, getActivity(), handler);
		final Thread thread = new Thread(m_loader);
		thread.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		Configuration newConfig = new Configuration();
		Log.d(TAG, "House Screen:"
				+ getResources().getConfiguration().orientation);
		// Only in portrait: status 0 when the host reports the minimized state, 1 otherwise.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG,"House PORTRAIT");
			if (mInterface.sendScreenIsMinStatus()) {
				trunLinearLayoutHiddenStatus(0);
			} else {
				trunLinearLayoutHiddenStatus(1);
			}

		}
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 螢幕寬度（畫素）
		int height = metric.heightPixels;  // 螢幕高度（畫素）
		Log.d(TAG, "width:"+width+",height:"+height);
        // Matches small screens in either orientation. For example, 1024x600 and 600x1024 match,
        // while 1280x800 does not. A match gets tighter padding in pixels.
        if((width <= 1024 && height <= 600)||(width <= 600 && height <= 1024)){
			// getView() is non-null here because onCreateView returned the inflated layout.
			LinearLayout llCont = (LinearLayout)this.getView().findViewById(R.id.llhouseCont);
			llCont.setPadding(1, 5, 1, 15);
        }
	}

	public void trunLinearLayoutHiddenStatus(int status){
		
	}
	
	/**
	 * Reinstalls the same highlight listener that onActivityCreated sets. It does nothing when the
	 * fragment is detached and getActivity() is null.
	 */
	void setGalleryItemSelected() {
		if (getActivity() != null) {
			Gallery gl_house_photo = (Gallery) getActivity().findViewById(
					R.id.gl_house_photo);
			gl_house_photo
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							((Activity) m_context).findViewById(
									R.id.switch_btn_1).setBackground(
									getResources().getDrawable(
											R.drawable.image_switch_btn));
							((Activity) m_context).findViewById(
									R.id.switch_btn_2).setBackground(
									getResources().getDrawable(
											R.drawable.image_switch_btn));
							((Activity) m_context).findViewById(
									R.id.switch_btn_3).setBackground(
									getResources().getDrawable(
											R.drawable.image_switch_btn));
							((Activity) m_context).findViewById(
									R.id.switch_btn_4).setBackground(
									getResources().getDrawable(
											R.drawable.image_switch_btn));

							switch (position) {
							case 0:
								((Activity) m_context).findViewById(
										R.id.switch_btn_1).setBackground(
										getResources().getDrawable(
												R.drawable.image_switch_btn_active));
								break;
							case 1:
								((Activity) m_context).findViewById(
										R.id.switch_btn_2).setBackground(
										getResources().getDrawable(
												R.drawable.image_switch_btn_active));
								break;
							case 2:
								((Activity) m_context).findViewById(
										R.id.switch_btn_3).setBackground(
										getResources().getDrawable(
												R.drawable.image_switch_btn_active));
								break;
							case 3:
								((Activity) m_context).findViewById(
										R.id.switch_btn_4).setBackground(
										getResources().getDrawable(
												R.drawable.image_switch_btn_active));
								break;
							}

						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}
	}

	/**
	 * Copies the first house's fields into the views and rebuilds the gallery list. It is skipped
	 * when the fragment is detached.
	 */
	void updateData() {
		if (getActivity() != null) {
			TextView tv_house_name = (TextView) getActivity().findViewById(
					R.id.tv_house_name);
			TextView tv_company = (TextView) getActivity().findViewById(
					R.id.tv_company);
			TextView tv_tel = (TextView) getActivity()
					.findViewById(R.id.tv_tel);
			TextView tv_company_bottom = (TextView) getActivity()
					.findViewById(R.id.tv_company_bottom);
			TextView tv_tel_bottom = (TextView) getActivity().findViewById(
					R.id.tv_tel_bottom);
			TextView tv_obj_address = (TextView) getActivity().findViewById(
					R.id.tv_obj_address);
			TextView tv_obj_price = (TextView) getActivity().findViewById(
					R.id.tv_obj_price);
			TextView tv_obj_square = (TextView) getActivity().findViewById(
					R.id.tv_obj_square);
			TextView tv_obj_real_square = (TextView) getActivity()
					.findViewById(R.id.tv_obj_real_square);
			TextView tv_obj_format = (TextView) getActivity().findViewById(
					R.id.tv_obj_format);
			TextView tv_obj_age = (TextView) getActivity().findViewById(
					R.id.tv_obj_age);
			TextView tv_obj_floor = (TextView) getActivity().findViewById(
					R.id.tv_obj_floor);
			TextView tv_obj_kind = (TextView) getActivity().findViewById(
					R.id.tv_obj_kind);
			TextView tv_obj_way = (TextView) getActivity().findViewById(
					R.id.tv_obj_way);
			TextView tv_obj_parking = (TextView) getActivity().findViewById(
					R.id.tv_obj_parking);
			TextView tv_fcinfo_above = (TextView) getActivity().findViewById(
					R.id.tv_fcinfo_above);
			ImageView iv_photo = (ImageView) getActivity().findViewById(
					R.id.iv_photo);

			try {
				JSONArray houses = m_json.getJSONArray("HOUSE");
				JSONObject house = houses.getJSONObject(0);

				Log.d(TAG, "tv_house_name.getText():" + tv_house_name.getText());
				// A missing key throws JSONException, caught at the end. Fields after that key
				// keep their previous text.
				tv_house_name.setText(house.getString("CNAME"));
				Log.d(TAG, "House Name:" + house.getString("CNAME"));

				tv_obj_address.setText(house.getString("ADDR"));
				tv_obj_price.setText(house.getString("PRICE"));
				tv_obj_square.setText(house.getString("HAREA"));
				tv_obj_real_square.setText(house.getString("LAREA"));
				tv_obj_format.setText(house.getString("ROOM"));
				tv_obj_age.setText(house.getString("AGE"));
				tv_obj_floor.setText(house.getString("POSITION"));
				tv_obj_kind.setText(house.getString("TYPE_ATTR"));
				tv_obj_way.setText(house.getString("DIRECTION"));
				tv_obj_parking.setText(house.getString("PARKING"));
				// TEL and FCNAME are joined with a tab.
				tv_fcinfo_above.setText(house.getString("TEL") + "\t"
						+ house.getString("FCNAME"));

				// Gallery photos from the locally stored pictures
				ImageList.clear();

				// Each of PIC1 to PIC4 is mapped to its local "s2" file and added only if that
				// file exists as a regular file. The order is kept, so gaps simply shift later
				// photos forward.
				String fileName = FenviVoDbAdapter
						.getLocalImageFileName(URLDecoder.decode(house
								.getString("PIC1")), "s2");
				File imgFile = FenviVoDbAdapter.determineStorageLocation(
						getActivity(), "fenvivo" + fileName);

				if (imgFile.exists() && imgFile.isFile()) {
					Log.d(TAG, imgFile.getAbsolutePath());

					ImageList.add(BitmapFactory.decodeFile(imgFile
							.getAbsolutePath()));
				}

				fileName = FenviVoDbAdapter.getLocalImageFileName(URLDecoder
						.decode(house.getString("PIC2")), "s2");
				imgFile = FenviVoDbAdapter.determineStorageLocation(
						getActivity(), "fenvivo" + fileName);

				if (imgFile.exists() && imgFile.isFile()) {
					Log.d(TAG, imgFile.getAbsolutePath());

					ImageList.add(BitmapFactory.decodeFile(imgFile
							.getAbsolutePath()));
				}

				fileName = FenviVoDbAdapter.getLocalImageFileName(URLDecoder
						.decode(house.getString("PIC3")), "s2");
				imgFile = FenviVoDbAdapter.determineStorageLocation(
						getActivity(), "fenvivo" + fileName);

				if (imgFile.exists() && imgFile.isFile()) {
					Log.d(TAG, imgFile.getAbsolutePath());

					ImageList.add(BitmapFactory.decodeFile(imgFile
							.getAbsolutePath()));
				}

				fileName = FenviVoDbAdapter.getLocalImageFileName(URLDecoder
						.decode(house.getString("PIC4")), "s2");
				imgFile = FenviVoDbAdapter.determineStorageLocation(
						getActivity(), "fenvivo" + fileName);

				if (imgFile.exists() && imgFile.isFile()) {
					Log.d(TAG, imgFile.getAbsolutePath());

					ImageList.add(BitmapFactory.decodeFile(imgFile
							.getAbsolutePath()));
				}

				// The placeholder is added only when no photo was found. An exception earlier in
				// the try skips this step, so the list can be left empty.
				if (ImageList.size() == 0) {
					ImageList.add(BitmapFactory.decodeResource(getResources(),
							R.drawable.photo_prepare_b));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * These listener fields are created at construction but read m_json only when clicked.
	 */
	private View.OnClickListener reserveClickListener = new ReserveClickListener(this);
	private View.OnClickListener mortgageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				JSONArray houses = m_json.getJSONArray("HOUSE");
				JSONObject house = houses.getJSONObject(0);

				// The host activity must be a FragmentActivity, or the cast throws and is
				// caught below.
				FragmentManager fragmentManager = ((FragmentActivity) House.this.getActivity()).getSupportFragmentManager();
				
				// Strips every 萬 character from PRICE, for example "1200萬" becomes "1200", and
				// passes the result to Mortgage.
				Mortgage df = (new Mortgage()).newInstance(house.getString("PRICE").replaceAll("萬", ""));
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// Replaces whatever occupies the details container with the mortgage fragment.
				// commit() applies the change later on the main thread, not immediately.
				ft.replace(R.id.details, df);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Failed to invoke call", e);
			}
		}
	};
	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				JSONArray houses = m_json.getJSONArray("HOUSE");
				JSONObject house = houses.getJSONObject(0);

				// The subject is the lbl_share_subject format string filled with CNAME.
				String subject = String
						.format(
								m_context.getResources().getString(
										R.string.lbl_share_subject),
								house.getString("CNAME"));
				// The body is one label-and-value line per field, with a blank line before the
				// store line. TEL and FCNAME are concatenated there without a separator.
				String body = m_context.getResources().getString(
						R.string.lbl_object_name)
						+ house.getString("CNAME")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_address)
						+ house.getString("ADDR")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_price)
						+ house.getString("PRICE")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_square)
						+ house.getString("HAREA")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_real_square)
						+ house.getString("LAREA")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_floor)
						+ house.getString("POSITION")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_age)
						+ house.getString("AGE")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_format)
						+ house.getString("ROOM")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_way)
						+ house.getString("DIRECTION")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_kind)
						+ house.getString("TYPE_ATTR")
						+ "\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_parking)
						+ house.getString("PARKING")
						+ "\n\n"
						+ m_context.getResources().getString(
								R.string.lbl_object_store)
						+ house.getString("TEL")
						+ house.getString("FCNAME")
						+ "\n";

				// Plain-text ACTION_SEND without a chooser. If no app handles it, startActivity
				// throws ActivityNotFoundException, which the catch prints.
				Intent it = new Intent(Intent.ACTION_SEND);

				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_SUBJECT, subject);
				it.putExtra(Intent.EXTRA_TEXT, body);

				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Handler handler = new HouseHandler(this);

	/**
	 * Sends the reservation as an HTTP GET and logs the response body. The result is always null.
	 */
	public class ReservationTask extends AsyncTask<String, Void, String> {


		protected String doInBackground(String... data) {
			try {
				// A malformed URL throws URISyntaxException, which the outermost catch prints.
				URI url = new URI(data[0]);
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				try {
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					// A response without an entity logs nothing.
					if (entity != null) {

						InputStream instream = entity.getContent();

						String result = convertStreamToString(instream);

						Log.i("Read from server", result);

					}
				} catch (ClientProtocolException cpe) {
					System.out
							.println("First Exception caz of HttpResponese :"
									+ cpe);
					cpe.printStackTrace();
				} catch (IOException ioe) {
					System.out
							.println("Second Exception caz of HttpResponse :"
									+ ioe);
					ioe.printStackTrace();
				}
			} catch (Exception e) {
				System.out.println("Second Exception of HttpResponse :" + e);
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Reads the stream as UTF-8 lines and ends each with "\n", so "a\r\nb" becomes "a\nb\n".
		 * The stream is closed in finally even if reading fails, and a null stream gives "".
		 */
		public String convertStreamToString(InputStream inputStream) throws IOException {

			if (inputStream != null) {
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					inputStream.close();
				}
				return sb.toString();
			} else {
				return "";
			}
		}

		protected void onPostExecute(Long result) {

		}
	}

}
