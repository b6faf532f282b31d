/*
 * Shared Activity base that can switch the window to full screen and keeps string settings in one
 * private SharedPreferences file, named by sysinfo's getPackageName(). getConfig and setConfig
 * both open that same file, so a value saved by one is read back by the other.
 */
package net.selrenia.android.SAC_RESOLVE;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.WindowManager;

import mobi.norbenia.android.util.sysinfo;

public class actBase extends Activity {
	private static final boolean mbFULL_SCREEN	= true;
	/**
	 * 画面をフルスクリーン表示にします。
	 */
   	protected void setFullScreen(){
   		// The constant is always true, so every call sets the full-screen flag.
   		if(mbFULL_SCREEN){	   
   			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
   			);	
   		}
	}
   	/**
   	 * コンフィグ値の取得。
   	 * 
   	 * @param	sKeyName		設定名
   	 * @return	設定値
   	 */
   	protected String getConfig( String sKeyName ){
		sysinfo sif = new sysinfo(this);
		SharedPreferences savedata = getSharedPreferences(sif.getPackageName(),MODE_PRIVATE); 		
		// A key that was never saved yields an empty string rather than null.
		return savedata.getString( sKeyName , "" );
   	}
   	/**
   	 * コンフィグ値の保存。
   	 * 
   	 * @param	sKeyName	設定名
   	 * @param	sVal		設定値
   	 */
   	protected void setConfig( String sKeyName,String sVal ){
   		sysinfo sif = new sysinfo(this);
	    SharedPreferences.Editor savedata = getSharedPreferences(sif.getPackageName(),MODE_PRIVATE).edit();
		savedata.putString( sKeyName , sVal );
		// commit writes before returning, so a following getConfig sees the new value.
		savedata.commit();
	}	
}
