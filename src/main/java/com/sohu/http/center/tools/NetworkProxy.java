/*
 * Chooses an HTTP proxy from the name of the active network's access point, so requests on
 * WAP-style access points go through the carrier gateway. When no proxy applies, the returned null
 * means a direct connection. Both helpers read the active network from ConnectivityManager.
 */
package com.sohu.http.center.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;

public class NetworkProxy {

	public static final String CMNET_APN = "cmnet";
	public static final String WAP_APN = "wap";
	public static final String CMWAP_APN = "cmwap";
	
	public static final String UNINET_APN = "uninet";
	public static final String UNIWAP_APN = "uniwap";
		
	public static final String CTNET_APN = "ctnet";
	public static final String CTWAP_APN = "ctwap";
	
	public static final String THREE_G_NET_APN = "3gnet";
	public static final String THREE_G_WAP_APN = "3gwap";
	
	public static final String CMWAP_PROXY_HOST = "10.0.0.172";
	public static final String CTWAP_PROXY_HOST = "10.0.0.200";
		
	public static final int PROXY_PORT = 80;
	
	public static final String PLACEHOLDER_APN = "xxx";
	
	//读取手机上现在使用接入点信息
	/**
	 * 根据当前接入点返回对应的wap代理
	 * @param context
	 * @return 如果为空表示为无代理模式，否则为wap接入点的代理地址
	 */
	public static HttpHost createProxyHost(Context context) {
		// A null context yields no proxy rather than an exception from the helpers below.
		if(context ==  null) {
			return null;
		}
		HttpHost proxy = null;
		String apnName = getApnName(context);
		boolean isConnected = isNetworkConnected(context);
		
		// A proxy is chosen only when the network is connected and reports an access-point name.
		// Names are matched case-insensitively.
		if(apnName != null && isConnected) {
			if(apnName.equalsIgnoreCase(CMWAP_APN)) {
				proxy = new HttpHost(CMWAP_PROXY_HOST, PROXY_PORT);
			} else if(apnName.equalsIgnoreCase(CTWAP_APN)) {
				proxy = new HttpHost(CTWAP_PROXY_HOST, PROXY_PORT);
			} else if(apnName.equalsIgnoreCase(UNIWAP_APN)) {
				// uniwap and 3gwap reuse the same gateway host as cmwap. Only ctwap uses its own
				// host, and all of them use port 80.
				proxy = new HttpHost(CMWAP_PROXY_HOST, PROXY_PORT);
			} else if(apnName.equalsIgnoreCase(THREE_G_WAP_APN)) {
				proxy = new HttpHost(CMWAP_PROXY_HOST, PROXY_PORT);
			}
		}
		// Any other name, including the net-style access points and plain "wap", falls through to
		// null.
		return proxy;
	}
	
	/**
	 * 返回apn名称（当前网络的附加信息）
	 * @param context
	 * @return 无活动网络时为null
	 */
	public static String getApnName(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
		// The extra info of the active network serves as the access-point name; it is null when no
		// network is active.
		return activeNetworkInfo == null ? null : activeNetworkInfo.getExtraInfo();
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		boolean isConnected = false;
		// With no active network the result stays false.
		if (activeNetworkInfo != null) {
			isConnected = activeNetworkInfo.isConnected();
		}
		return isConnected;
	}
}
