/*
 * Finds the strongest nearby Bluetooth device that passes a class and address match. onStart
 * registers receivers for found devices and for the end of discovery, then ScanThread starts
 * discovery and polls. _foundReceiver adds each match with its signal strength to malList, the
 * synchronized list the thread watches, and _discoveryReceiver sets mbDiscoveryFinished to end the
 * wait. Afterwards onPostExecute sorts the list by signal strength and broadcasts the first
 * device's code, or RESULT_ERR_NOT_FIND, on ACTION_BT_SCANNING.
 */
package net.selrenia.android.SAC_RESOLVE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class serviceScan extends Service {
	//掃瞄廣播訊息
    public static final String ACTION_BT_SCANNING 			= "net.selrenia.android.bt_scan";							           //開始掃瞄
    //掃瞄相關常數設定
    private static final int FIND_WAIT_TIMEOUT 				= 10000;														   //等待廣播搜尋的時間
    /**
     * Once the first device appears, the remaining wait is cut to at most this, giving other
     * devices a short window to report.
     */
    private static final int FIND_IT_WAIT_TIMEOUT 			= 4000;															   //發現訊號後等待的時間

    /**
     * Sent as RESULD_CODE; RESULD_VAL carries the count for 1 and the device code for 2.
     */
    public static final int RESULT_ACC_FINDING_NUM 			= 1;															   //傳回目前找到的裝置數
    public static final int RESULT_ACC_FINDIT_MAC_CODE 		= 2;															   //傳回最終訊號最強的MAC_CODE
    public static final int RESULT_ERR_BT_NOT_START 		= 16;															   //傳回錯誤訊息BT沒有啟用
    public static final int RESULT_ERR_NOT_FIND 			= 17;															   //找不到AirID

    //掃瞄用
    private List<Hashtable<String, Object>>  malList	= Collections.synchronizedList(new ArrayList<Hashtable<String, Object>>()); //暫存找到的裝置資訊集合
    /**
     * Written by the receiver on the main thread and read by ScanThread, hence volatile.
     */
    private volatile boolean	mbDiscoveryFinished				= false;                                                           //搜尋結束控制開關

    //原本的BT物件
    protected BluetoothAdapter mBT                          = BluetoothAdapter.getDefaultAdapter();

    @Override
	public void onCreate() {					
		// Reports the error to listeners; serviceResolveExp stops itself on this code.
		if(mBT == null || !mBT.isEnabled())
		{
			broadcastMsg(RESULT_ERR_BT_NOT_START);
		}
	}
	@Override
	public void onStart(Intent intent, int startId){
       // Without an adapter nothing is registered and nothing more is broadcast.
       if(mBT == null) return;                                                                                             //沒有BT，無法搜尋
       //找到藍芽裝置的廣播
       IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);                                          //建立所要掃描到的Filter 
       registerReceiver(_foundReceiver, foundFilter);
       IntentFilter discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);                        //搜尋結束的廣播
       registerReceiver(_discoveryReceiver, discoveryFilter);
       new ScanThread().execute(new String[] {""});
		
	}	
	@Override
	public void onDestroy() {
		// _discoveryReceiver may already have unregistered both receivers, in which case this
		// throws IllegalArgumentException, which is caught.
		try {
			unregisterReceiver(_foundReceiver);
			unregisterReceiver(_discoveryReceiver);
		} catch (IllegalArgumentException e) {
			//搜尋結束時早已註銷
		}
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {		
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// The device extra's string form is its MAC address with colons.
			String sMAC =String.valueOf(b.get(BluetoothDevice.EXTRA_DEVICE));           //BT MAC碼
			String sClass =String.valueOf(b.get(BluetoothDevice.EXTRA_CLASS));           //BT Class
			// A device is kept only when its class string has six characters, starts with "2", and
			// its last five characters equal characters 7 to 11 of the colon-free MAC.
			if (sClass.length() == 6){
				if (sClass.substring(0,1).equals("2"))
				{
					String sMAC_Code=sMAC.replace(":", "");                      //去除":"
					if(sMAC_Code.substring(6,11).equals(sClass.substring(1,6))) //MAC碼第7到11碼與class的後五碼比較是否誤判
					{
						//判斷為AirID
						int iRSSI = b.getShort(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE); //取得訊號強度，沒有時視為最弱
						Hashtable<String, Object> htRow = new Hashtable<String, Object>();
						htRow.put("mac_code", "0" + sMAC_Code);                                                         //前面補0
						htRow.put("rssi", iRSSI);
						malList.add(htRow);
					}
				}
			}
		}
	};
	
	private BroadcastReceiver _discoveryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Unregisters both receivers itself, which is why onDestroy tolerates them already
			// being gone.
			unregisterReceiver(_foundReceiver);
			unregisterReceiver(this);
			mbDiscoveryFinished = true; // 當接收到ACTION_DISCOVERY_FINISHED廣播時，將這個值改為true即無條件結束
		}
	};
    private class ScanThread extends AsyncTask <String, Integer, Integer> {
		private final static int miSLEEP_TIME = 150;
		@Override
		protected Integer doInBackground(String... params) {
			int iCnt;
			int iFindItCnt=0;
			// Polls every 150 ms for up to 10000 ms; if the first device appears with 9000 ms
			// left, iWait drops to 4000 and the scan ends about 4 s later unless discovery
			// finishes first.
			int iWait = FIND_WAIT_TIMEOUT;
			boolean bFindSwitch = false;
			
			mbDiscoveryFinished = false;
			
			mBT.startDiscovery();

			try {
	    		while (iWait > 0 && !mbDiscoveryFinished) {
	    			iCnt = malList.size();
		    		if(!bFindSwitch && iCnt > 0)//找到的話
		    		{
		    			bFindSwitch = true;
		    			if(FIND_IT_WAIT_TIMEOUT < iWait){
		    				iWait = FIND_IT_WAIT_TIMEOUT;
		    			}
		    		}

		    		//變更搜尋狀況
		    		if(iFindItCnt!= iCnt)
		    		{
		    			iFindItCnt = iCnt;
		    			broadcastMsg(RESULT_ACC_FINDING_NUM, iFindItCnt);
		    		}
		    		iWait = iWait - miSLEEP_TIME;
		    		Thread.sleep(miSLEEP_TIME);
	    		}
	    		//若超出設定等待時間將搜尋停止
                if (iWait <= 0)
                {
                	// On timeout discovery is cancelled here, since otherwise only the finished
                	// broadcast would end it.
                	mbDiscoveryFinished = true;
                	mBT.cancelDiscovery();
                }
            }catch (InterruptedException e) {
            	
            }
			// The result is not used; onPostExecute reads malList directly.
			return null;
		}
		@Override
        public void onPostExecute(Integer result) {
			// Every found report is appended, so one device can appear more than once; after
			// sorting, entry 0 has the highest rssi.
			if(malList.size() > 0){ //回傳訊息
				SortList();
				broadcastMsg(RESULT_ACC_FINDIT_MAC_CODE, (String)malList.get(0).get("mac_code"));
			} else{
				broadcastMsg(RESULT_ERR_NOT_FIND);	
			} 	
        }
	}		
	//傳回結果
	private void broadcastMsg(int iRetCode) 
	{ 
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("RESULD_CODE", iRetCode);
		intent.setAction(ACTION_BT_SCANNING);
		intent.putExtras(bundle);
		sendBroadcast(intent);	
	}
	//傳回結果
	private void broadcastMsg(int iRetCode, int iVal) 
	{ 
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("RESULD_CODE", iRetCode);
		bundle.putInt("RESULD_VAL", iVal);
		intent.setAction(ACTION_BT_SCANNING);
		intent.putExtras(bundle);
		sendBroadcast(intent);	
	}
	//傳回結果
	private void broadcastMsg(int iRetCode, String sVal) 
	{ 
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("RESULD_CODE", iRetCode);
		bundle.putString("RESULD_VAL", sVal);
		intent.setAction(ACTION_BT_SCANNING);
		intent.putExtras(bundle);
		sendBroadcast(intent);	
	}
	//排序
	private void SortList()
	{
		// Bubble sort by rssi, strongest first, swapping values inside the two tables rather than
		// the tables themselves and repeating passes until one makes no swap. For rssi -70, -50,
		// -60, one pass gives -50, -60, -70 and a second pass with no swaps ends the loop.
		if(malList.size()>1)//需要排序
		{
			boolean	bSwitch=true;                             //表示需要換
			Hashtable<String, Object>	htTmp = new Hashtable<String, Object>();
			int iRSSI0,iRSSI1,iCnt;	
			//依照訊號強度進行排序
			while(bSwitch)
			{
				iCnt=malList.size()-1;
				bSwitch=false;
				for(int ii=0;ii<iCnt;ii++)
	    		{
					// _foundReceiver stores rssi as an int, boxed to Integer, so this cast holds.
					iRSSI0=(Integer) malList.get(ii).get("rssi");
					iRSSI1=(Integer) malList.get(ii+1).get("rssi");
					if(iRSSI1>iRSSI0)
					{
						htTmp.put("mac_code", malList.get(ii).get("mac_code"));
						htTmp.put("rssi", iRSSI0);

						malList.get(ii).put("mac_code",malList.get(ii+1).get("mac_code")); 
						malList.get(ii).put("rssi",iRSSI1);
						malList.get(ii+1).put("mac_code",htTmp.get("mac_code"));
						malList.get(ii+1).put("rssi", htTmp.get("rssi"));

						bSwitch=true;//必須重新排序
					}
	    		}
			}
		}
	}
}
