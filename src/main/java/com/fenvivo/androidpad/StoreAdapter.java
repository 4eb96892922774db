/*
 * Binds a list of store maps to store_list_item rows, with a parallel list of bitmaps matched to
 * the stores by index. Each row's views are found once and kept in a ViewHolder in the row's tag,
 * so recycled rows skip the lookups. Both lists are held by reference, so changes by the caller
 * appear after notifyDataSetChanged. decodeFile shrinks an image file by a power-of-two sample
 * size before decoding.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StoreAdapter extends BaseAdapter {
	
	private final String TAG = StoreAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;
	private Context mCtx;
	/**
	 * Each map must hold non-null CNAME, ADDRESS, FNAME and TEL values, since getView calls
	 * toString on them outside its try block.
	 */
	private List<? extends Map<String,?>> m_stores;
	/**
	 * May be null, empty, shorter than m_stores, or contain null entries; each of these leaves the
	 * placeholder.
	 */
	private List<Bitmap> m_photos;
	
	/**
	 * Longest side in pixels that decodeFile aims for.
	 */
	private static final int IMAGE_MAX_SIZE = 120;
	
	private float m_scaleWidth = 120;
	private float m_scaleHeight = 120;
	
	private Matrix m_matrix;
	
	public StoreAdapter(Context context, List<? extends Map<String,?>> stores, List<Bitmap> photos)
	{
		mCtx = context;
		mInflater = LayoutInflater.from(context);
		m_stores = stores;
		m_photos = photos;
		m_matrix = new Matrix();
	}
	
	public int getCount() {
		return m_stores.size();
	}

	public Object getItem(int position) {
		return m_stores.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it changes when the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.store_list_item, null);			
			holder = new ViewHolder();
			
			holder.store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
			holder.address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.company = (TextView) convertView.findViewById(R.id.tv_company);
			holder.tel = (TextView) convertView.findViewById(R.id.tv_tel);
			holder.photo = (ImageView) convertView.findViewById(R.id.iv_store_photo);			
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.store_name.setText(m_stores.get(position).get("CNAME").toString());
		holder.address.setText(m_stores.get(position).get("ADDRESS").toString());
		holder.company.setText(m_stores.get(position).get("FNAME").toString());
		holder.tel.setText(m_stores.get(position).get("TEL").toString());
		
		// The placeholder first, so a recycled row keeps no other store's photo.
		holder.photo.setImageResource(R.drawable.pic_prepare);
		try{			
			// A null or empty photo list, or a null or missing entry, leaves the placeholder.
			// Photos are matched to stores by index.
			if (m_photos!=null && m_photos.size()>0){
				if ( m_photos.get(position) != null )
				{
					holder.photo.setImageBitmap( m_photos.get(position) );
				}				
			}
		}catch(Exception e){
			Log.e(TAG, "StoreAdapter "+"ABC001:"+e.getMessage());
			Log.e(TAG, "StoreAdapter "+"ABC002:m_photos size:"+m_photos.size()+",m_stores size:"+m_stores.size()+",position:"+position);
		}
		
		return convertView;
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds, with no pixel memory, and the second
	 * decodes with the chosen sample size. Returns null on an IOException.
	 */
	private Bitmap decodeFile(File f)
	{
		Bitmap b = null;
		try{
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			
			FileInputStream fis = new FileInputStream(f);			
			BitmapFactory.decodeStream(fis,null,o);
			fis.close();
			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE ){
				// Picks the power of two whose log is nearest to log(longest side / 120). Example:
				// 1000x600 gives 120/1000 = 0.12, log(0.12)/log(0.5) ≈ 3.06, rounded to 3, so
				// scale is 8 and the result is about 125x75.
				scale = (int)Math.pow(2, (int) Math.round(Math.log(	IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			
			//Decode with inSampleSize						
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis,null,o2);
			fis.close();
		}catch(IOException e){
			
		}
		
		return b;
	}
	
	private class ViewHolder{
		TextView store_name;
		TextView address;
		TextView company;
		TextView tel;
		ImageView photo;
	}
}
