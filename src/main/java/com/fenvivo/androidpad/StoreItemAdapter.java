/*
 * Binds a list of StoreInfo records to store_list_item rows, finding each row's views once and
 * keeping them in a ViewHolder in the row's tag. A non-empty pic1 is handed to ImageManager
 * together with the row's ImageView; an empty one gets the placeholder. A selected position is
 * kept for callers, and setting it redraws the list.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class StoreItemAdapter extends ArrayAdapter<StoreInfo>{
	private ArrayList<StoreInfo> m_stores;
	private Context m_context;
	
	/**
	 * -1 means no row is selected.
	 */
	private int m_selectedPos = -1;
	public ImageManager imageManager;
	
	public StoreItemAdapter(Context context, int textViewResourceId, ArrayList<StoreInfo> stores) {
		super(context, textViewResourceId, stores);
		this.m_stores = stores;
		this.m_context = context;
		// Built from the application context, which outlives the activity that owns this adapter.
		imageManager = new ImageManager(context.getApplicationContext());
	}
	
	public void setSelectedPosition(int pos){
		m_selectedPos = pos;
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition(){
		return m_selectedPos;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;
		StoreInfo store = m_stores.get(position);
		ViewHolder holder;
		if ( v == null ){
			LayoutInflater vi = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			v = vi.inflate(R.layout.store_list_item, null);
			
			holder.store_name = (TextView) v.findViewById(R.id.tv_store_name);
			holder.address = (TextView) v.findViewById(R.id.tv_address);
			holder.company = (TextView) v.findViewById(R.id.tv_company);
			holder.tel = (TextView) v.findViewById(R.id.tv_tel);
			holder.photo = (ImageView) v.findViewById(R.id.iv_store_photo);
			
			v.setTag(holder);
		}else{
			holder = (ViewHolder) v.getTag();
		}
		
		if ( store != null ){
			holder.store_name.setText(store.cname);
			holder.address.setText(store.address);
			holder.company.setText(store.fname);
			holder.tel.setText(store.tel);
			// Records on the photo view which image the current row wants, because recycled rows
			// reuse the view.
			holder.photo.setTag(store.pic1);
			// pic1 must be non-null; the cast below requires the adapter to have been built with
			// an Activity context.
			if ( !store.pic1.equals("") )
				imageManager.displayImage(store.pic1, (Activity)m_context, holder.photo);
			else
				holder.photo.setImageResource(R.drawable.pic_prepare);
		}
		
		return v;
	}

	public static class ViewHolder{		
		TextView store_name;
		TextView address;
		TextView company;
		TextView tel;
		ImageView photo;
	}
}
