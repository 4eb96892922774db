/*
 * Adapts a list of HouseInfo objects to list rows, caching a ViewHolder in each row's tag. Photos
 * are loaded through an ImageManager by picture name. Rows alternate background color and favorite
 * icon by position. A selected position can be stored and read back, and setting it triggers a
 * redraw.
 */
package com.fenvivo.androidpad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HouseItemAdapter extends ArrayAdapter<HouseInfo> {
	private ArrayList<HouseInfo> m_houses;
	private Context m_context;

	public static class ViewHolder {
		TextView house_name;
		TextView address;
		TextView desc;
		ImageView photo;
		LinearLayout mask;
	}

	/**
	 * -1 stands for no selection.
	 */
	private int m_selectedPos = -1;

	public void setSelectedPosition(int pos) {
		m_selectedPos = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return m_selectedPos;
	}
	
	public ImageManager imageManager;

	/**
	 * 初始化房源数据及图片管理器
	 * 
	 * @param context
	 * @param houses
	 *            house information
	 */
	public HouseItemAdapter(Context context, int textViewResourceId,
			ArrayList<HouseInfo> houses) {
		super(context, textViewResourceId, houses);
		this.m_houses = houses;
		this.m_context = context;
		// Built from the application context rather than the context passed in.
		imageManager = new ImageManager(context.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HouseInfo house = m_houses.get(position);
		// 设置显示样式
		final ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			v = vi.inflate(R.layout.house_list_item, null);
			holder.house_name = (TextView) v.findViewById(R.id.tv_house_name);
			holder.address = (TextView) v.findViewById(R.id.tv_address);
			holder.desc = (TextView) v.findViewById(R.id.tv_desc);
			holder.photo = (ImageView) v.findViewById(R.id.iv_house_photo);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// 设置显示内容
		if (house != null) {
			holder.house_name.setText(house.cname);
			holder.address.setText(house.addr);
			holder.desc.setText(house.price + "/" + house.harea + "/" + house.age + "/"
					+ house.type_attr);
			// The photo view is tagged with the picture name of the row it now shows. pic1 must
			// not be null, since equals is called on it, and an empty name skips loading.
			holder.photo.setTag(house.pic1);
			if(!house.pic1.equals("")){
				// The adapter's context must be an Activity for this cast to succeed.
				imageManager.displayImage(house.pic1, (Activity) m_context, holder.photo);
			}
		}
		//设置收藏列表状态
		if(position % 2 == 0){
			//设置背景
			v.setBackgroundColor(0x1A888888);
			
			// Even positions get a faint grey background and the pic__63 icon, and odd ones get
			// white and pic__64. So position 0 is grey, 1 white, 2 grey.
			ImageView iv = (ImageView)v.findViewById(R.id.ivFavorite);
			iv.setImageResource(R.drawable.pic__63);
			
		}else{
			//去除背景色
			v.setBackgroundColor(Color.WHITE);
			
			ImageView iv = (ImageView)v.findViewById(R.id.ivFavorite);
			iv.setImageResource(R.drawable.pic__64);
		}
		
		return v;
	}
}
