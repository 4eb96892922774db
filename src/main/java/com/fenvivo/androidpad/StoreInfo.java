/*
 * Plain record of one store's text fields, read by StoreItemAdapter rows.
 */
package com.fenvivo.androidpad;

public class StoreInfo {	
	public String id;
	public String cname;
	public String address;
	public String fname;
	public String tel;
	public String pic1;
	public String longtitude;
	public String latitude;
}
