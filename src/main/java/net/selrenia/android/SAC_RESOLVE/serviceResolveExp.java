/*
 * Performs the external resolve once serviceCheckLoading hands over. onStart takes the caller's
 * credentials, the MCID and the earlier Bluetooth state from the extras, listens for serviceScan
 * results and starts serviceScan. When the scan reports the strongest device's code,
 * ExtResolveThread calls getExtResolve in the background and broadcasts the returned fields, or an
 * error, on ACTION_RESOLVE_EXP. Every outcome ends in stopSelf, and onDestroy restores Bluetooth
 * to its earlier state.
 */
package net.selrenia.android.SAC_RESOLVE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Hashtable;

import mobi.norbenia.XmlInterface.SAC_API_Resolve;

public class serviceResolveExp extends Service {
	public static final String   ACTION_RESOLVE_EXP	 = "net.selrenia.android.RESOLVE_EXP"; //外部呼叫Resolve
	/**
	 * RETURN_STATE values for failures; success sends the literal "RESOLVE_OK" instead.
	 */
	public static final String   sBT_ERROR	         = "BT_ERROR";				  //BT故障
	public static final String   sNO_SIGNAL	      	 = "NO_SINGL";                //無法找到AirID訊號
	public static final String   sRESOLVE_FAIL	     = "RESOLVE_FAIL";            //Resolve失敗
	private String	msExtKey		   				 = null;			      //登入的KEY
	private String	msAppId		   				 	 = null;			      //登入的App ID
	private String	msPasscode		   			 	 = null;			      //登入的Passcode
	private String	msMCID		   				 	 = null;			      //MCID
	private boolean mbNewVer						 = false;				  //是否有新版本
	private boolean mbBTInState						 = false;				  //暫存當下BT的ON OFF	
	protected SAC_API_Resolve 		moIF 			 = null;				  //連接介面物件	
	protected BluetoothAdapter mBT                   = BluetoothAdapter.getDefaultAdapter();
	@Override
	public IBinder onBind(Intent intent){
		return null;
    }
	@Override
    public void onDestroy() {
		// Bluetooth is switched off only when it was off before the check began and is on now.
		if(!mbBTInState && mBT.isEnabled())
		{
    		mBT.disable();
		}
		super.onDestroy();

    }
	@Override
	public void onStart(Intent intent, int startId){//當  startService 會執行
		// Expects the bundle built by start2ResolveExp in serviceCheckLoading.
		Bundle bundle = intent.getExtras();
		msExtKey=bundle.getString("AUTH_CODE");
		msAppId=bundle.getString("APP_ID");
		msPasscode=bundle.getString("PASSCODE");
		msMCID=bundle.getString("MCID");
		mbBTInState=bundle.getBoolean("BT_IN_STATE");
		mbNewVer   =bundle.getBoolean("NEW_VER");
		// Seeded with the server time difference measured during the check.
		moIF = new SAC_API_Resolve(null,bundle.getLong("RETURN_DIF"));
		// Registered before serviceScan starts, so no scan result is missed.
		registerReceiver(_startScanReceiver,new IntentFilter(serviceScan.ACTION_BT_SCANNING)); 
        startService(new Intent(this, serviceScan.class));
	}
	private BroadcastReceiver _startScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Codes other than these three, such as the progress count RESULT_ACC_FINDING_NUM, are
			// ignored and leave the receiver registered.
			switch(bundle.getInt("RESULD_CODE"))
			{
				case serviceScan.RESULT_ERR_BT_NOT_START:
					broadcastMsg(sBT_ERROR, getString(R.string.msg_not_find_airid_ext));					
					unregisterReceiver(_startScanReceiver);
					stopSelf();
					break;
				case serviceScan.RESULT_ACC_FINDIT_MAC_CODE:
					// Unregistered first so a later scan broadcast cannot start a second resolve;
					// the service stays alive until ExtResolveThread calls stopSelf.
					unregisterReceiver(_startScanReceiver);
					String sMacCode=bundle.getString("RESULD_VAL");
					new ExtResolveThread().execute(new String[] {sMacCode,msMCID,msExtKey,msAppId,msPasscode});
				break;
				case serviceScan.RESULT_ERR_NOT_FIND:
					broadcastMsg(sNO_SIGNAL, getString(R.string.msg_not_find_airid_ext));					
					unregisterReceiver(_startScanReceiver);
					stopSelf();
				break;
			}
		}
	};
	private class ExtResolveThread extends AsyncTask<String, String, Integer> {
		private static final byte RET_RESOLVE_OK		= 0;
		private static final byte RET_RESOLVE_FAIL 		= 1;
		private String   			msErrInfo           = null;
		private Hashtable<String, String>  mhtRet;
		
		public void onPreExecute() {	
		}	
		
		@Override
		protected Integer doInBackground(String... params) {
			int iRet;
			String sMacCode = params[0];
			String sMCID    = params[1];
			String sExtKey  = params[2];
			String sAppId   = params[3];
			String sPasscode= params[4];
			// A null reply means failure; getErrlog then supplies the text sent as RETURN_MSG.
			mhtRet = moIF.getExtResolve(sMacCode,sMCID,sExtKey,sAppId,sPasscode);
			if(mhtRet!=null)//Resolve OK
			{
				iRet = RET_RESOLVE_OK;
			}
			else//Resolve Fail
			{
				msErrInfo=moIF.getErrlog();
				iRet = RET_RESOLVE_FAIL;
			}
			return iRet;
		}

		@Override
		public void onPostExecute(Integer result) 
		{
			Bundle bundle = new Bundle();
			Intent it = new Intent();
			// Copies the reply's keys onto the bundle keys the caller reads, and adds whether the
			// check found a new version.
			if(result == RET_RESOLVE_OK){
				bundle.putString("RETURN_STATE", "RESOLVE_OK");

		    	bundle.putString("ENTERPRISE_NAME", mhtRet.get("ename"));     
		    	
		    	bundle.putString("EXT_ENTERPRISE" , mhtRet.get("ext_memo"));
		    	bundle.putString("EXT_SAC_MEMO" , mhtRet.get("sac_exp_content"));

		    	bundle.putString("SAC_ADDRESS"  , mhtRet.get("paddr"));
		    	
		    	bundle.putString("USER_ID"      , mhtRet.get("userid"));
		    	bundle.putString("SAC_ID"		, mhtRet.get("sacid"));
		    	bundle.putString("HID"			, mhtRet.get("hid"));
		    	
		    	bundle.putString("GPS"          , mhtRet.get("gps"));
		    	bundle.putBoolean("NEW_VER", mbNewVer);
		    	
				it.setAction(ACTION_RESOLVE_EXP);
			    it.putExtras(bundle);
			    sendBroadcast(it);
	    	} else{
	    		broadcastMsg(sRESOLVE_FAIL, msErrInfo);	    		
	    	}
	    	stopSelf();	
		}
	}	
	private void broadcastMsg(String sState, String sMsg) { 
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
    	bundle.putString("RETURN_STATE", sState);
    	bundle.putString("RETURN_MSG", sMsg);
        
	    intent.setAction(ACTION_RESOLVE_EXP);
	    intent.putExtras(bundle);
	    sendBroadcast(intent);
	}
}
