/*
 * Keeps one user's settings in a private SharedPreferences file named after the uid, so each uid
 * has separate settings; a null or empty uid throws IllegalArgumentException.
 */
package com.quavivio.merchant.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtil {
	
	private static final String KEY_WIFI_SWITCH = "wifi_switch";
	
	private SharedPreferences sharedPreferences;
	
	private String uid;

	public SettingUtil(Context cxt, String uid) {
		if (uid == null || uid.length() == 0) throw new IllegalArgumentException();
		this.uid = uid;
		sharedPreferences = cxt.getSharedPreferences(uid, Context.MODE_PRIVATE);
	}
	
	public String getSettingOwner() {
		return uid;
	}
	
	/**
	 * Removes every key in this uid's file, the wifi-only flag included; commit writes before
	 * returning.
	 */
	public void clearSetting() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.clear();
		editor.commit();
	}
	
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}
	
	public SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}
	
	public boolean isWifiOnly() {
		// False until setWifiOnly has stored a value.
		return sharedPreferences.getBoolean(KEY_WIFI_SWITCH, false);
	}
	
	public void setWifiOnly(boolean wifiOnly) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_WIFI_SWITCH, wifiOnly);
		editor.commit();
	}
}
