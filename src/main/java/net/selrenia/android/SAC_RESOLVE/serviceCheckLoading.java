/*
 * Runs a startup check as a started service and reports the outcome by broadcast. onStart uses
 * checkExternalCall to sort the caller's extras into a normal check, an external RESOLVE or an
 * external GET_USER_ID request, then StartThread runs checkEnvironment off the main thread to test
 * network, the SAC_API_Resolve connection, Bluetooth and the MCID, and may also ask for an update.
 * onPostExecute turns the result into a broadcast on ACTION_START, or starts serviceUpload or
 * serviceResolveExp, and always stops the service. Fields set in onCreate and onStart are read
 * later by the background task, and the MCID is cached in package-named preferences through
 * getConfig and setConfig.
 */
package net.selrenia.android.SAC_RESOLVE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.Hashtable;

import mobi.norbenia.XmlInterface.SAC_API_Resolve;

public class serviceCheckLoading extends Service {
	public static final String		ACTION_START 			= "net.selrenia.android.check_start";						//去判斷服務狀態
	/**
	 * Receivers compare RETURN_STATE against these string values, so the strings, not the constant
	 * names, are what travel in the broadcast.
	 */
	public static final String		CHECK_OK 				= "CKECK_OK";												//服務狀態OK
	public static final String		CHECK_ERR 				= "CHECK_FAIL";											//網路或其它錯誤
	public static final String		GET_USERID_OK			="GET_USERID_OK";										//得到MCID
	public static final String		UPDATE_SOFTER			="UPDATE_SOFTER";
	
	/**
	 * Milliseconds checkEnvironment waits, polling in 150 ms steps, for Bluetooth to come on after
	 * enable().
	 */
	protected static final int		BLUETOOTH_WAIT_START_TIME				= 8000;				//BT開啟等待時間
	//外部程式模式
	protected boolean				mbExtCall				= false;
	/**
	 * Stays null unless checkExternalCall set mbExtCall; every read of it is guarded by a check of
	 * mbExtCall first, so the null is never dereferenced.
	 */
	protected String				msExtOptType			=null;
	/**
	 * The three caller credentials below are not used here, only forwarded unchanged to
	 * serviceResolveExp.
	 */
	protected String				msExtKey				=null;
	protected String				msAppId					=null;
	protected String				msPasscode				=null;
	
	protected String 				msIMSI;																						//手機SIM ID
	protected String 				msIMEI;																						//手機ID
	protected String 				msMCID;																						//得到MCID
	/**
	 * Bluetooth state captured before checkEnvironment may switch it on; serviceResolveExp
	 * receives it as BT_IN_STATE and turns Bluetooth off again only if this was false.
	 */
	protected boolean				mbBTInState				= false;															//暫存當下BT的ON OFF
	/**
	 * Created in checkEnvironment only once a network is available, so it stays null on the
	 * no-network path.
	 */
	protected SAC_API_Resolve 		moIF 					= null;					//連接介面物件	
	private   String      			msPackageName   		= null;
	/**
	 * Version code sent to checkResolveUpdate; stays 0 if the package lookup fails.
	 */
	private   int         			miVerCode				= 0;                              //目前版本号
	/**
	 * null when the device has no Bluetooth adapter; each use here checks for that first.
	 */
	protected BluetoothAdapter 		mBT 					= BluetoothAdapter.getDefaultAdapter();					//取得預設的BT Adapter如果不存在將會得到null物件
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate(){//服務一開始所執行的程式
		TelephonyManager objtelephonyManager;

		objtelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// These IDs are what getUserId is given when no MCID is stored; the IMSI may be null
		// without a SIM, hence the null check below.
		msIMEI=objtelephonyManager.getDeviceId();
		msIMSI=objtelephonyManager.getSubscriberId();
		PackageManager manage=getPackageManager();   
   	 	try {
			PackageInfo info=manage.getPackageInfo(this.getPackageName(), 0);
			// Names the preferences file used by getConfig and setConfig.
			msPackageName=info.packageName;	
			miVerCode=info.versionCode;         //當前程式的versionCode   
		} catch (PackageManager.NameNotFoundException e){
		}
		// 第一次執行會是空白
		if (!getConfig("MCID").equals(""))
		{
			if (msIMSI != null && getConfig("IMSI").equals(msIMSI))
			 {
				 msMCID = getConfig("MCID");
			 }
			else
			{
				if (!getConfig("MCID").equals(""))
				{
					msMCID = getConfig("MCID");
				}
			}
		}
	}
	/**
	 * Returns 1 to let onStart run the check, or -1 when the request is already answered. For
	 * example, RESOLVE set to ExternalCall-GetUserID with an MCID already loaded in onCreate
	 * broadcasts GET_USERID_OK at once and returns -1, so onStart stops the service without any
	 * network call.
	 */
	private int checkExternalCall(Bundle oExtras)
	{
		int iIsContinue=1;
		if(oExtras!=null){//判斷是否為外部程式呼叫
			 String sExtCall=oExtras.getString("RESOLVE");
			 msExtKey=oExtras.getString("AUTH_CODE");
			 msAppId=oExtras.getString("APP_ID");
			 // A RESOLVE request is recognised by the marker, or by AUTH_CODE and APP_ID both
			 // being present whatever the marker says.
			 if("ExternalCall-RESOLVE".equals(sExtCall)
					 ||(msExtKey!=null && msAppId!=null))//呼叫RESOLVE
			 {
				msPasscode=oExtras.getString("PASSCODE");
				mbExtCall=true;
				msExtOptType="RESOLVE";
			 }
			 else if("ExternalCall-GetUserID".equals(sExtCall))
			 {
				if(msMCID!=null)
				 {
					 broadcastMsg(GET_USERID_OK, msMCID);					 
					 iIsContinue=-1;
				 } else {
					 mbExtCall=true;
					 msExtOptType="GET_USER_ID";
				 }
			  }
			else
			{
				// Any other extras fall back to the normal startup check.
				mbExtCall=false;
			}
			 
		}
		else
		{
			mbExtCall=false;
		}
		return iIsContinue;
	}
	@Override
	public void onStart(Intent intent, int startId){//當  startService 會執行
		if(checkExternalCall(intent.getExtras())==1)//判斷是否為外部程式呼叫
		{
			// Captured here, before StartThread starts, because checkEnvironment may enable
			// Bluetooth.
			mbBTInState=(mBT!=null && mBT.isEnabled());
			// The check blocks on network calls and Bluetooth polling, so it runs in an AsyncTask
			// whose onPostExecute ends with stopSelf.
			new StartThread().execute(new String[] {""});
		}		
		else
		{
			stopSelf();
		}
	}
	private void broadcastMsg(String sState, String sMsg) { 
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
    	bundle.putString("RETURN_STATE", sState);
    	bundle.putString("RETURN_MSG", sMsg);
    	// RETURN_DIF is added only once moIF exists, so the no-network error broadcast carries no
    	// time difference.
    	if(moIF!=null) bundle.putLong("RETURN_DIF", moIF.getTimeDifference());	//取得時間差異 
       
	    intent.setAction(ACTION_START);
	    intent.putExtras(bundle);
	    sendBroadcast(intent);

	}
	/**
	 * Returns 0 when every step passed, otherwise the first failure: 1 no usable network, 2 no
	 * Bluetooth or it would not turn on, 3 API connection failed, 4 no MCID obtained. Steps run in
	 * that order, so a device without Bluetooth gets 2 and never reaches the MCID lookup.
	 */
	private byte checkEnvironment()
	{
		byte bResultVal=0;
		int  iWait=0;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo info = connManager.getActiveNetworkInfo();

	    if (info != null && info.isAvailable())//網路通訊
	    {
	    	moIF = new SAC_API_Resolve(null);
	    	if(!moIF.getConnectState())//放錯誤訊息
	    	{
	    		bResultVal= 3;
	    	}
	    	else
	    	{
	    		if(mBT==null)//沒有BT
	    		{
	    			bResultVal= 2;
	    		}
	    		else if(!mBT.isEnabled())
	    		{	
	    			// With 150 ms steps, 8000 ms allows 54 polls; if Bluetooth never comes on,
	    			// iWait ends at -100, which the check below treats as failure, while an
	    			// earlier success leaves it positive.
	    			iWait=BLUETOOTH_WAIT_START_TIME;
	    			mBT.enable();		
	    			while(iWait>0 && !mBT.isEnabled())
	    			{
	    		    	iWait=iWait - 150;
	    		    	SystemClock.sleep(150);
	    		    }
	    			if(iWait<0)//開啟失敗
	    			{
	    				mBT.disable();
	    				bResultVal= 2;//放錯誤訊息
	    			}
	    		}
	    		if(bResultVal==0)//BT開啟OK
	    		{
	    			//取得MCID
	    			if (msMCID == null) 
	    			{
	    				 // Reached only when onCreate found no stored MCID; a fetched value is
	    				 // saved so later starts skip this call.
	    				 msMCID = moIF.getUserId(msIMEI, msIMSI);
	    				 if(msMCID==null) //放錯誤訊息
	    				 {
	    					 bResultVal= 4;
	    				 }
	    				 else
	    				 {
	    					 setConfig("MCID", msMCID);
	    				 }
	    			}
	    		}
	    	}
	    	
	    }
	    else//放錯誤訊息
	    {
	    	bResultVal= 1;
	    }
		return bResultVal;
	}
	/**
	 * Maps checkEnvironment's codes onto its own RET_ values, each one higher, and adds the update
	 * check; onPostExecute runs on the main thread.
	 */
	private class StartThread extends AsyncTask<String, String, Integer> 
	{
		 private static final byte RET_CHECK_OK			    =1;
		 private static final byte RET_INTERNET_FAIL	    =2;
		 private static final byte RET_BLUETOOTH_FAIL	    =3;
		 private static final byte RET_API_CONN_FAIL	    =4;
		 private static final byte RET_API_MCID_GET_FAIL	=5;
		 private static final byte RET_NEW_UPDATE			=6;
		 /**
		  * Download URL from the update reply, passed on to serviceUpload.
		  */
		 private String			msUrl 						= null;
		@Override
 		protected Integer doInBackground(String... params) 
		{
			int iRetVal;
			switch(checkEnvironment())
			{
				case 1:
					iRetVal=RET_INTERNET_FAIL;
					break;
				case 2:
					iRetVal=RET_BLUETOOTH_FAIL;
					break;
				case 3:
					iRetVal=RET_API_CONN_FAIL;
					break;
				case 4:
					iRetVal=RET_API_MCID_GET_FAIL;
					break;
				default:
					// The update check is skipped only for an external GET_USER_ID request; any
					// non-null reply from checkResolveUpdate counts as a new version.
					if(!mbExtCall || !msExtOptType.equals("GET_USER_ID"))//不是外部程式呼叫或是外部取USERID跳過更新檢查動作
					{
						Hashtable<String, String> htRet=moIF.checkResolveUpdate(miVerCode);
						if(htRet!=null)
						{
							msUrl=htRet.get("download_url");
							iRetVal=RET_NEW_UPDATE;
						} 
						else  
						{
							iRetVal=RET_CHECK_OK;
						}
					}
					else
					{
						iRetVal=RET_CHECK_OK;
					}
					break;
			}
			return iRetVal;
        }
		@Override
        public void onPostExecute(Integer result) 
		{	
			// Network, Bluetooth and API failures are reported the same way in every mode, before
			// the external modes are considered.
			if(RET_INTERNET_FAIL==result)
			{
				broadcastMsg(CHECK_ERR, getString(R.string.msg_not_find_internet));
			} 
			else if(RET_BLUETOOTH_FAIL==result)
			{
				broadcastMsg(CHECK_ERR, getString(R.string.msg_bluetooth_enabled_fail));
			}
			else if(RET_API_CONN_FAIL==result)
			{
				broadcastMsg(CHECK_ERR, getString(R.string.msg_api_conn_fail));
			}
			else if(mbExtCall && msExtOptType.equals("GET_USER_ID")){
				// Only the MCID failure is left at this point, so any other result means msMCID is
				// set.
				if(RET_API_MCID_GET_FAIL!=result)
				{
					broadcastMsg(GET_USERID_OK,msMCID);
				}	
				else
				{
					broadcastMsg(CHECK_ERR, getString(R.string.msg_api_mcid_get_fail));
				}
			}
			else if(mbExtCall && msExtOptType.equals("RESOLVE") && RET_API_MCID_GET_FAIL!=result){
				start2ResolveExp(RET_NEW_UPDATE==result);
			}	
			else if(RET_API_MCID_GET_FAIL==result)
			{
				broadcastMsg(CHECK_ERR, getString(R.string.msg_api_mcid_get_fail));
			}	
			else if(RET_NEW_UPDATE==result)
			{
				broadcastMsg(UPDATE_SOFTER, msMCID);
				
				// serviceUpload is started only for the normal check, and only while the
				// NEW_SOFTER preference is not "true"; this service never writes that key.
				if(!mbExtCall && !getConfig("NEW_SOFTER").equals("true")){
				
					Intent it=new  Intent(serviceCheckLoading.this, serviceUpload.class);
					Bundle	bundle = new  Bundle();	
					bundle.putString("download_url", msUrl);							
					it.putExtras(bundle);
					startService(it);
				}
			}
			else if(RET_CHECK_OK==result)
			{
				broadcastMsg(CHECK_OK, msMCID);
			}					
			// Runs on every path, including after starting serviceResolveExp or serviceUpload,
			// which are separate services.
			stopSelf();//停止LOADING服務
		}
	}
	
	//外部呼叫服務
	private void start2ResolveExp(boolean bNewVer)
	{
		// moIF is non-null here because this path is reached only after checkEnvironment passed
		// the network step.
		Intent it=new  Intent(this, serviceResolveExp.class);
		Bundle bundle = new Bundle();
	
		bundle.putString("AUTH_CODE", msExtKey);
		bundle.putString("APP_ID", msAppId);
		bundle.putString("PASSCODE", msPasscode);
		bundle.putString("MCID", msMCID);
		bundle.putBoolean("BT_IN_STATE", mbBTInState);
		bundle.putBoolean("NEW_VER", bNewVer);
		bundle.putLong("RETURN_DIF", moIF.getTimeDifference());	//取得時間差異 
		
		it.putExtras(bundle);	
		startService(it);
	}
	private String getConfig(String sKeyName)
	{
		// Both helpers use a private preferences file named after the package; commit writes
		// synchronously.
		SharedPreferences sh = getSharedPreferences(msPackageName, MODE_PRIVATE);
		return sh.getString(sKeyName, "");
	}
	private void setConfig(String sKeyName,String sVal)
	{
		SharedPreferences sh = getSharedPreferences(msPackageName, MODE_PRIVATE);
		SharedPreferences.Editor savedata = sh.edit();
		savedata.putString(sKeyName,sVal);
		savedata.commit();

		
	}
}
