/*
 * Answers questions about the device's network through the system ConnectivityManager fetched once
 * in the constructor. Each query asks afresh for the active network, stores it in the shared
 * networkInfo field and reduces it to an int or boolean. A missing network becomes NO_NETWORK,
 * DISCONNECTED or false rather than a null.
 */
package com.quavivio.merchant.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkManager {
	
	/**
	 * Status codes for getNetWorkStatus, one per NetworkInfo.State; NO_NETWORK is instead what
	 * getCurNetWorkType returns when no network is usable.
	 */
	public static final int UNKNOWN = -4;
	public static final int CONNECTING = 1;
	public static final int DISCONNECTING = -2;
	public static final int DISCONNECTED = -1;
	public static final int NO_NETWORK = -5;
	public static final int SUSPENDED = -3;
	public static final int CONNECTED = 0;

	/**
	 * Same values Android's ConnectivityManager uses for these network types, so they compare
	 * directly with getCurNetWorkType's result.
	 */
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE_MMS = 2;
	public static final int TYPE_MOBILE_SUPL = 3;
	public static final int TYPE_MOBILE_DUN = 4;
	public static final int TYPE_MOBILE_HIPRI = 5;
	public static final int TYPE_WIMAX = 6;
	
	private ConnectivityManager connectivityManager = null;
	/**
	 * Overwritten by every query except isNetWorkTypeAvailable, which uses a local of the same
	 * name; it holds only the latest answer.
	 */
	private NetworkInfo networkInfo;

	/**
	 * NetWorkManager 构造函数
	 * 
	 * @param context
	 */
	public NetWorkManager(Context context) {
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * 获取当前网络类型
	 * 
	 * @return 当前网络类型
	 */
	public int getCurNetWorkType() {
		networkInfo = connectivityManager.getActiveNetworkInfo();
		// A present but unavailable network counts as none, giving NO_NETWORK (-5), which no type
		// value uses.
		if (networkInfo!=null && networkInfo.isAvailable()) {
			return networkInfo.getType();
		}
		return NO_NETWORK;
	}

	/**
	 * 获取当前网络连接状态
	 * 
	 * @return 当前网络状态
	 */
	public int getNetWorkStatus() {
		networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network, or a state outside the cases below, leaves this default of
		// DISCONNECTED (-1).
		int retcode = DISCONNECTED;
		if (networkInfo != null) {
			NetworkInfo.State currentNetWorkState = networkInfo.getState();
			switch (currentNetWorkState) {
			case CONNECTED:
				retcode = CONNECTED;
				break;
			case CONNECTING:
				retcode = CONNECTING;
				break;
			case UNKNOWN:
				retcode = UNKNOWN;
				break;
			case DISCONNECTING:
				retcode = DISCONNECTING;
				break;
			case DISCONNECTED:
				retcode = DISCONNECTED;
				break;
			case SUSPENDED:
				retcode = SUSPENDED;
				break;
			default:
				break;
			}
		}
		return retcode;
	}

	/**
	 * 当前网络是否可用
	 * 
	 * @return true表示网络可用,false 网络不可用
	 */
	public boolean isNetWorkAvailable() {
		networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

	/**
	 * 当前网络是否处于正在连接或者连接状态
	 * 
	 * @return true 表示 已经建立连接 false表示没有建立连接
	 */
	public boolean isNetWorkisConnectedOrConnecting() {
		networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo!=null ? networkInfo.isConnectedOrConnecting() : false;
	}

	/**
	 * 当前网络是否处于连接状态
	 * 
	 * @return true 表示 已经建立连接 false表示没有建立连接
	 */
	public boolean isNetWorkConnected() {
		networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo!=null ? networkInfo.isConnected() : false;
	}

	/**
	 * 当前网络类型是否可用
	 * 
	 * @param networkType
	 * @return true表示网络可用,false 网络不可用
	 */
	public boolean isNetWorkTypeAvailable(int networkType) {
		// Asks about one network type, active or not, by its type value, such as TYPE_WIFI (1).
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
		return networkInfo!=null ? networkInfo.isAvailable() : false;
	}
}
