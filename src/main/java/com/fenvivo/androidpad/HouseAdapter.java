/*
 * Binds a list of house records, each a string-keyed map, and a parallel list of bitmaps to list
 * rows. getView inflates one of two row layouts and caches the row's child views in a ViewHolder
 * stored as the view's tag. It then fills in the name, the address, a slash-joined summary and the
 * photo for that position. Rows whose record has a CANCEL key get a mask overlay whose visibility
 * follows that value. The flag set with setFavoriteManagerFlag chooses which of two favorite icons
 * each row shows, and it takes effect on rows bound after it changes.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class HouseAdapter extends BaseAdapter {
	private final String TAG = HouseAdapter.class.getSimpleName();
	
	private Context mCtx;
	private LayoutInflater mInflater;
	
	private List<? extends Map<String, ?>> m_houses = null;
	private List<Bitmap> m_photos = null;
	private float m_scaleWidth = 120f;
	private float m_scaleHeight = 120f;
	private static final int IMAGE_MAX_SIZE = 120;
	private Matrix m_matrix;
	
	/**
	 * Read in getView on every bind; when true each row shows the manage icon and hides the plain
	 * favorite icon.
	 */
	boolean isFavoriteManager = false;
	public void setFavoriteManagerFlag(boolean favMang){
		isFavoriteManager = favMang;
	}
	
	/**
	 * 初始化布局加载器，并初始化房源数据及房源图片
	 * @param context
	 * @param houses house information
	 * @param photos house's photos
	 */
	public HouseAdapter(Context context,
			List<? extends Map<String, ?>> houses ,List<Bitmap> photos) {	
		mCtx = context;
		mInflater = LayoutInflater.from(context);
		m_houses = houses;
		m_photos = photos;
		m_matrix = new Matrix();
	}

	public int getCount() {
		return m_houses.size();
	}

	public Object getItem(int position) {
		return m_houses.get(position);
	}

	/**
	 * The id is the position itself, so an id names a slot in the list rather than a particular
	 * house.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		//初始化convertView
		if(convertView == null) {
			// The layout is picked only when a row view is first created: a record with a CANCEL
			// key gets the favorite layout with its mask, any other gets the plain house layout. A
			// recycled view keeps the layout it was created with.
			holder = new ViewHolder();
			if(m_houses.get(position).containsKey("CANCEL")){
				/* if CANCEL field exists, inflate edit mode view */
				convertView = mInflater.inflate(R.layout.favorite_list_item,null);
				holder.mask = (LinearLayout)convertView.findViewById(R.id.ll_mask);
			}else{
				convertView = mInflater.inflate(R.layout.house_list_item, null);
				holder.mask = null;
			}
			holder.house_name = (TextView) convertView.findViewById(R.id.tv_house_name);
			holder.address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.photo = (ImageView)convertView.findViewById(R.id.iv_house_photo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		//set its value 
		holder.house_name.setText(m_houses.get(position).get("CNAME").toString());	
		holder.address.setText(m_houses.get(position).get("ADDR").toString());
		// PRICE, HAREA, AGE and TYPE_ATTR must all be present, since toString is called on each
		// value. They are joined with slashes in that order.
		holder.desc.setText(m_houses.get(position).get("PRICE").toString()+"/"+
				            m_houses.get(position).get("HAREA").toString()+"/"+
				            m_houses.get(position).get("AGE").toString()+"/"+
				            m_houses.get(position).get("TYPE_ATTR").toString());
		
		try{
			// Photos are indexed by the same position as houses. A shorter photo list throws here;
			// the exception is logged below. A row without a photo shows the placeholder, not the
			// photo its recycled view showed before.
			holder.photo.setImageResource(R.drawable.photo_prepare);
			if(m_photos != null && m_photos.size() > 0 && m_photos.get(position) != null){
				holder.photo.setImageBitmap(m_photos.get(position));
			}
		}catch(Exception ex){
			Log.e(TAG, "ABC001:" + ex.getMessage());
			Log.e(TAG, "ABC002:m_photos size:"+ m_photos.size()+",m_houses size:"+m_houses.size()+",position:"+position);
		}

	
		// Only the favorite layout has a mask. A CANCEL value of exactly "0" shows it; any other
		// text, such as "1", hides it.
		if(holder.mask != null)
		{
			if(m_houses.get(position).get("CANCEL").toString().compareTo("0") != 0){
				holder.mask.setVisibility(View.INVISIBLE);
			}
			else{
				holder.mask.setVisibility(View.VISIBLE);
			}
		}
		
		// These two icons are looked up again on each bind instead of being held in the holder
		// from creation.
		holder.favorite = (ImageView)convertView.findViewById(R.id.ivFavorite);
		holder.favoritaManage  = (ImageView)convertView.findViewById(R.id.ivFavoriteManage);
		
		if(isFavoriteManager){
			holder.favorite.setVisibility(View.GONE);
			holder.favoritaManage.setVisibility(View.VISIBLE);
		}else{
			holder.favorite.setVisibility(View.VISIBLE);
			holder.favoritaManage.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView house_name;
		TextView address;
		TextView desc;
		ImageView photo;
		LinearLayout mask;
		ImageView favorite;
		ImageView favoritaManage;
	}
	
	/**
	 * Decodes a file at a power-of-two sample size so its longer side comes out near
	 * IMAGE_MAX_SIZE. Returns null if the file cannot be opened.
	 */
	private Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f),null,o);

            //Find the correct scale value. It should be the power of 2.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            if(height_tmp > IMAGE_MAX_SIZE || width_tmp > IMAGE_MAX_SIZE) {
            	// The exponent is log base 0.5 of the target-to-longer-side ratio, rounded. For a
            	// 480-pixel side, 120/480 is 0.25, and log 0.25 / log 0.5 is 2, so scale is 4. For
            	// 200 pixels the ratio 0.6 gives about 0.74, which rounds to 1 and gives a scale
            	// of 2.
            	scale= (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The second pass decodes from a fresh stream, because the first stream has already
            // been read.
            o2.inSampleSize=scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {}
        return null;
}

}
