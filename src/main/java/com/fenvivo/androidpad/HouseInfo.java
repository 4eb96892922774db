/*
 * Holds one house's listing fields as public strings and serializes them with toJSON, using the
 * upper-case keys that HouseAdapter reads. Equality and hashing are based on id alone.
 */
package com.fenvivo.androidpad;

import org.json.JSONObject;

/**
* Store the information of the House
*/
public class HouseInfo {
	public String id;
	public String cname;
	public String addr;
	public String price;
	public String harea;
	public String age;
	public String type_attr;
	public String la;
	public String lo;
	public String pic1;
    public HouseInfo(){
       super();
    }
	/**
	 * Values are quoted and escaped, so a null field becomes the text null inside quotes.
	 */
	public String toJSON(){
		// Keys are written in a fixed order: ID, LO, LA, PIC1, CNAME, ADDR, PRICE, HAREA, AGE,
		// TYPE_ATTR. Each is followed by a comma except the last.
		String id = "\"ID\":"+JSONObject.quote(String.valueOf(this.id))+",";
		String lo = "\"LO\":"+JSONObject.quote(String.valueOf(this.lo))+",";
		String la = "\"LA\":"+JSONObject.quote(String.valueOf(this.la))+",";
		String pic1 = "\"PIC1\":"+JSONObject.quote(String.valueOf(this.pic1))+",";
		String cname = "\"CNAME\":"+JSONObject.quote(String.valueOf(this.cname))+",";
		String addr = "\"ADDR\":"+JSONObject.quote(String.valueOf(this.addr))+",";
		String price = "\"PRICE\":"+JSONObject.quote(String.valueOf(this.price))+",";
		String harea = "\"HAREA\":"+JSONObject.quote(String.valueOf(this.harea))+",";
		String age = "\"AGE\":"+JSONObject.quote(String.valueOf(this.age))+",";
		String type_attr = "\"TYPE_ATTR\":"+JSONObject.quote(String.valueOf(this.type_attr));
		return "{"+id+ lo+ la+ pic1+ cname+ addr+ price+ harea+ age + type_attr + "}";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id counts, matching equals; a null id hashes to 31, which is 31 * 1 + 0.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HouseInfo other = (HouseInfo) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
