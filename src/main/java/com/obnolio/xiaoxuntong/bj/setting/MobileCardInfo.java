/*
 * Describes one card offer: id, price, a duration with a unit byte, an expiry date and the
 * carriers it supports. setProviders decodes a carrier bitmask into providersMap. It then derives
 * two parallel arrays from that map: providersValue from its keys and providersName from its
 * values. Both come from the same unmodified HashMap, so index i in one pairs with index i in the
 * other. The array order follows HashMap iteration rather than bit order.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import java.util.Date;
import java.util.HashMap;

public class MobileCardInfo {
	private int id;
	private int price;
	private int duration;
	private byte unit;
	private byte providers;
	private String providersName[] = null;
	private String providersValue[] = null;
	private HashMap<String,String> providersMap = null;
	
	private Date expireDate = null;
	
	public MobileCardInfo(){
		providersMap = new HashMap<String,String>();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPrice() {
		return price;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public byte getUnit() {
		return unit;
	}
	public void setUnit(byte unit) {
		this.unit = unit;
	}
	public byte getProviders() {
		return providers;
	}
	public String[] getProvidersName() {
		return providersName;
	}
	/**
	 * Bits 0x1, 0x2 and 0x4 add entries under the keys "0", "1" and "2". For example, 0x5 adds
	 * keys "0" and "2", giving two-element arrays. Entries are only ever added, so a second call
	 * keeps the carriers from the first call as well.
	 */
	public void setProviders(byte providers) {
		//4telecom + 2unicom + 1cmcc
		if((providers & 0x1) > 0){
			providersMap.put("0", "移动");
		}
		if((providers & 0x4) > 0){
			providersMap.put("2", "电信");
		}
		if((providers & 0x2) > 0){
			providersMap.put("1", "联通");
		}
		providersValue = new String[providersMap.size()];
		providersMap.keySet().toArray(providersValue);
		providersName = new String[providersMap.size()];
		providersMap.values().toArray(providersName);
		this.providers = providers;
	}
	public String[] getProvidersValue() {
		return providersValue;
	}
	public void setProvidersValue(String[] providersValue) {
		this.providersValue = providersValue;
	}
	public HashMap<String, String> getProvidersMap() {
		return providersMap;
	}
	public void setProvidersMap(HashMap<String, String> providersMap) {
		this.providersMap = providersMap;
	}
	public void setProvidersName(String[] providersName) {
		this.providersName = providersName;
	}
	public Date getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
	
}
