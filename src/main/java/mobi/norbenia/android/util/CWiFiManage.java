/*
 * Wraps the Wi-Fi and connectivity system services, fetched once from the Context in the
 * constructor and shared by every method. It reports whether Wi-Fi is on or connected, gives the
 * current SSID without its quotes, and adds a WPA or WEP network from a plain SSID and password
 * and then switches to it.
 */
package mobi.norbenia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi 管理
 */
public class CWiFiManage {
	private WifiManager mWM;
	private ConnectivityManager mCM;

	public CWiFiManage(Context context){
		mWM = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Wi-Fi 是否開啟 */
	public boolean isEnabled(){
		return mWM.isWifiEnabled();
	}

	/** 目前連線網路的 SSID，未連線時為 null */
	public String getSSID(){
		WifiInfo info = mWM.getConnectionInfo();
		// Returns null for missing connection info and for the platform's unknown-SSID marker, so
		// callers get null instead of that marker.
		if(info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)){
			return null;
		}
		// A named SSID is reported inside double quotes; only one leading and one trailing quote
		// are removed, so a quoted Home becomes Home.
		return info.getSSID().replaceAll("^\"|\"$", "");
	}

	/**
	 * 加入並啟用網路
	 * @param iKeyType 1 為 WPA，其他為 WEP
	 * @return 是否已加入並啟用
	 */
	public boolean adaptWifiAuto(String sSSID, String sPwd, int iKeyType){
		// Turns Wi-Fi on first when it is off; if that request is refused, no network is added.
		if(!mWM.isWifiEnabled() && !mWM.setWifiEnabled(true)){
			return false;
		}
		WifiConfiguration config = new WifiConfiguration();
		// The configuration expects the SSID and text keys wrapped in double quotes, which is the
		// reverse of what getSSID strips.
		config.SSID = "\"" + sSSID + "\"";
		if(iKeyType == 1){
			config.preSharedKey = "\"" + sPwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}else{
			config.wepKeys[0] = "\"" + sPwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		}
		int iNetId = mWM.addNetwork(config);
		// addNetwork gives -1 on failure; passing true to enableNetwork also disables the other
		// saved networks, so this one is chosen.
		return iNetId != -1 && mWM.enableNetwork(iNetId, true);
	}

	/** Wi-Fi 是否已連線 */
	public boolean getConnState(){
		NetworkInfo info = mCM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
