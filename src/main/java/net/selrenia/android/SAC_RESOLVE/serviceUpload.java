/*
 * Downloads an update package from the URL in the start intent into the app's private files
 * directory and records the outcome in shared preferences. onStart checks a lock key holding a
 * process id and stops the service if this process already holds it. Otherwise an AsyncTask sets
 * the lock, downloads in the background, stores NEW_SOFTER as true or false, clears the lock and
 * stops the service.
 */
package net.selrenia.android.SAC_RESOLVE;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import mobi.norbenia.io.LinuxExec;

/**服务-下载更新文件
 *	 
 */
public class serviceUpload extends Service {
	public static final String UPDATE_FILE_NAME = "SAC_RESOLVE.apk";
	
	public serviceUpload() {		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {		
		// getConfig returns "" for a missing key, so a first run never matches; a lock left by a
		// dead process holds another pid and is ignored.
		if (getConfig("UPLOAD_LOCK").equals(String.valueOf(Process.myPid()))){//检查多线程锁（仅本进程持有的锁有效）
			stopSelf();			
		}else{
			Bundle bundle=intent.getExtras();
			new DownloadThread().execute(bundle.getString("download_url"));
		}
	}
	
	/**进行下载是否成功的判断，并写入sharedpreference
	 */
	private class DownloadThread extends AsyncTask<String,String, Integer>{
		private static final byte DOWNLOAD_OK = 1;
		private static final byte DOWNLOAD_FAIL = 2;

		@Override
		public void onPreExecute(){			
			// Runs on the main thread before doInBackground, so the lock is stored before any
			// download begins.
			setConfig("UPLOAD_LOCK",String.valueOf(Process.myPid()));//以本进程号锁定，onPostExecute解锁；进程中止后此锁失效
		}
		
		@Override
		protected Integer doInBackground(String... params) {	
			if (downloadUpdateFile(params[0])){
				return (int) DOWNLOAD_OK;
			}else{
				return (int) DOWNLOAD_FAIL;
			}
		}
		
		@Override
		public void onPostExecute(Integer result){
			//把是否成功记录到配置文件，以让Main程序处理
			if (DOWNLOAD_OK == result){
				setConfig("NEW_SOFTER", "true");
			}else{
				setConfig("NEW_SOFTER", "false");
			}
			setConfig("UPLOAD_LOCK","false");//onPostExecute在服务结束前运行，不可在stopSelf()后
			stopSelf();
		}
	}
	
	/**下载更新文件
	 * @param sRemotePath [String] 远程路径
	 * @return 成功时：true;失败时：false;
	 */
	private boolean downloadUpdateFile(String sRemotePath){
		final int mREAD_SIZE = 5120;
		int numread = 0;
		byte[] bBuf;
		String sFOLDER;
		try{
			URL myURL = new URL(sRemotePath);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// The old file is removed first; openFileOutput writes to this same path in
			// getFilesDir.
			final File f = new File(getFilesDir(),UPDATE_FILE_NAME);
			if ( f.exists() ) {
				f.delete();
			}
			final FileOutputStream fos = openFileOutput(UPDATE_FILE_NAME, MODE_PRIVATE);
			bBuf = new byte[mREAD_SIZE];
			// read returns -1 at end of stream, so any result of 0 or less ends the copy.
			while((numread = is.read(bBuf))>0){
				fos.write(bBuf,0,numread);
			}
			is.close();
			fos.close();
			bBuf= null;
			//设置权限
			sFOLDER = getFilesDir().getPath()+File.separator;
			// 705 gives others read and traverse on the folder, and 604 gives others read on the
			// file.
			LinuxExec.exec(new String[] {"chmod", "705", sFOLDER});
			LinuxExec.exec(new String[] {"chmod", "604", sFOLDER + UPDATE_FILE_NAME});
			return true;			
		}catch(MalformedURLException e1){
			// Every failure returns false, which makes onPostExecute store NEW_SOFTER as "false".
			return false;
		}catch(FileNotFoundException e2){
			return false;
		}catch(IOException e3){
			return false;
		}		
	}
	
	//============ GET&SET config==============
	private String getConfig(String sKeyName){
		return getSharedPreferences(getPackageName(), MODE_PRIVATE).getString(sKeyName,"");
	}
	
	private void setConfig(String sKeyName,String sVal){
		SharedPreferences conf = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor savedata = conf.edit();
		savedata.putString(sKeyName, sVal);
		// commit writes synchronously, so the value is stored before the caller goes on to
		// stopSelf.
		savedata.commit();		
	}	
}
