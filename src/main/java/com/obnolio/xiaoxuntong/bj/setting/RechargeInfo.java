/*
 * Holds one user's recharge state: an expiry date, a channel byte, the selected carrier and index,
 * a success flag and the list of MobileCardInfo offers. The card list starts empty rather than
 * null, and setCardInfoList replaces the list object itself. getExpireDateString formats the
 * expiry as yyyy-MM-dd, or returns an empty string when no date is set.
 */
package com.obnolio.xiaoxuntong.bj.setting;

import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class RechargeInfo {
	private long userId;
	private Date expireDate = null;
	private byte channel;
	private byte selectedProvider = 0;
	private String selectedProviderName;
	
	private int selectedIndex = 0;
	
	private boolean isRechargeSuccess = false;
	
	/**
	 * Initialized here so getCardInfoList does not return null unless setCardInfoList is given
	 * null.
	 */
	private ArrayList<MobileCardInfo> cardInfoList = new ArrayList<MobileCardInfo>();
	
	public RechargeInfo(long userId) {
		this.userId = userId;
	}
	
	public Date getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
	public byte getChannel() {
		return channel;
	}
	public void setChannel(byte channel) {
		this.channel = channel;
	}
	public ArrayList<MobileCardInfo> getCardInfoList() {
		return cardInfoList;
	}
	public void setCardInfoList(ArrayList<MobileCardInfo> cardInfoList) {
		this.cardInfoList = cardInfoList;
	}
	
	public String getExpireDateString(){
		String expireDateStr = "";
		if(expireDate != null && !"".equals(expireDate)){
			expireDateStr = Util.DateToString(expireDate, "yyyy-MM-dd");
		}
		return expireDateStr;
	}

	public byte getSelectedProvider() {
		return selectedProvider;
	}

	public void setSelectedProvider(byte selectedProvider) {
		this.selectedProvider = selectedProvider;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public String getSelectedProviderName() {
		return selectedProviderName;
	}

	public void setSelectedProviderName(String selectedProviderName) {
		this.selectedProviderName = selectedProviderName;
	}

	public boolean isRechargeSuccess() {
		return isRechargeSuccess;
	}

	public void setRechargeSuccess(boolean isRechargeSuccess) {
		this.isRechargeSuccess = isRechargeSuccess;
	}
	
}
