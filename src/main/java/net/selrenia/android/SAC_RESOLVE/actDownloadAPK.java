/*
 * Downloads an APK from a URL passed in the launching intent, shows byte progress, then hands the
 * file to the system installer and reports back to the caller. onCreate reads the extras and Init
 * resets the views. The OK button starts DownLoadAndInstall, which streams the response into a
 * temp file recorded in msCurTempFilePath and then launches the installer and shows a result
 * dialog. That dialog's button returns RESULT_OK with the package and run_class extras. Otherwise
 * onDestroy sets RESULT_CANCELED, and it always removes the temp file.
 */
package net.selrenia.android.SAC_RESOLVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * actDownloadAPK
 * ダウンロードしたAPKアプリのインストールを行う。
 *
 */

public class actDownloadAPK extends actBase {
	public static final byte		REQUEST_INSTALL_APK	=	0x01;
	
	private String			msTitle;
	private String			msDetail;
	private String			msApkUrl;
	private String			msPackage;
	private String			msRunClass;

	private ProgressBar		mpbBar;
	private Button			mBtnOk;
	private TextView		mtvTitle;
	private TextView		mtvDetail;
	private TextView		mtvProgress;
	/**
	 * Set only by the success dialog's button, so that onDestroy does not overwrite RESULT_OK with
	 * RESULT_CANCELED.
	 */
	private boolean mbResultBackState	=	false;
	/**
	 * Null until doInBackground creates the temp file, and null again after removeTmpFile deletes
	 * it.
	 */
	private String			msCurTempFilePath	=	null;
     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_download_apk);
        setFullScreen();
        // The launching intent must carry these extras; pathUrl is what the download task fetches.
        Bundle bundle = getIntent().getExtras();
        msTitle		=	bundle.getString("title");		//	画面表示
        msApkUrl	=	bundle.getString("pathUrl");	//	URL
        msDetail	=	bundle.getString("detail");		//	onCreate dialog detail
        msPackage	=	bundle.getString("package");	//	起動パッケージ名
        msRunClass	=	bundle.getString("run_class");	//	起動クラス名
        
        mBtnOk			=	findViewById(	R.id.actDownloadAPK_btn_ok				);
        mtvTitle		=	findViewById(	R.id.actDownloadAPK_tv_Title			);
        mtvDetail		=	findViewById(	R.id.actDownloadAPK_tv_detial			);
        mpbBar			=	findViewById(	R.id.actDownloadAPK_pb_bar				);
        mtvProgress		=	findViewById(	R.id.actDownloadAPK_tv_update_state	);
        Init();
    }
    /**
     * 画面が破棄される時に呼び出されます。
     */
    @Override
    protected void onDestroy(){
    	super.onDestroy();
        // The downloaded file lives only as long as this screen.
        removeTmpFile();
    	if(!mbResultBackState){
        	setResult(Activity.RESULT_CANCELED);
    	}
    }
    /**
     * 画面の初期設定を行います。
     * 
     */
    public void Init(){
        mpbBar.setVisibility(ProgressBar.GONE);//コントロール表示枠を隠蔽
        mtvTitle.setText(msTitle);
        mtvDetail.setText(msDetail);
        mtvProgress.setText("");
    }
	/**
	 * ファイル名からフォルダ部を取り除き、拡張子も取り除いたファイル名部分を取得します。<br>
	 * 
	 * @param	filename	もととなるファイル名
	 * @return	ファイル名部分
	 */
	public static String getFilename (String filename){
		String	retval		=	filename;	
		if(null != filename && 0 < filename.length() ){
			
			int iEnd	=	filename.lastIndexOf('.');
			int iStart	=	filename.lastIndexOf('/');
			
			iStart		=	(0 > iStart)?0:(iStart+1);
			if( iEnd  >   -1   &&  iEnd  <  filename.length()  &&  iStart <  iEnd){
				retval	=	filename.substring(iStart,iEnd);
			}
		}
		return	retval;
	}

	/**
     * ダウンロード開始 
     * 
     * @param	v	画面コントロール
     */
    public void OnClickBtnDownloadStart(View v){
    	
		// Each click starts a new task; onPreExecute disables the button so that a second download
		// cannot start while one runs.
		new DownLoadAndInstall().execute(msApkUrl);
    }
	/**
	 * APKファイルを一時ファイルへダウンロードし、完了後にインストールを開始します。
	 */
    private class DownLoadAndInstall extends AsyncTask<String, Integer, Integer>{
    	private static final byte 	RET_URL_CONN_FAIL		=	0x01;
    	private static final byte 	RET_DATA_READ_FAIL		=	0x01;

    	/**
    	 * onPostExecute treats only this value as success and shows the error dialog for anything
    	 * else.
    	 */
    	private static final byte 	RET_DOWNLOAD_OK			=	0x10;
    	
    	private static final int	mREAD_SIZE				=	1024*5;
    	
    	/**
    	 * Byte total from the response's content length, used by onProgressUpdate as the 100%
    	 * mark.
    	 */
    	private			int			miFileTotal			=	0;
    	
        @Override 
        public void onPreExecute(){
        	mpbBar.setVisibility(ProgressBar.VISIBLE);
        	mpbBar.setProgress(0);
        	mBtnOk.setEnabled(false);
        	
        }
        @Override 
        public Integer doInBackground( String... params ){
        	int			ret	=	RET_URL_CONN_FAIL;

        	// The temp-file prefix is the URL's last path segment without its extension.
        	String	fileName			=	getFilename(msApkUrl);
        	String	fileExt			=	".apk";
        	
        	int		iLoadCnt		=	0;
        	URL 		myURL;
            URLConnection		conn;
            InputStream			is;
			byte[]				bBuf;

            try {
                myURL = new URL( params[0] );
                conn = myURL.openConnection();
                conn.connect();
                is = conn.getInputStream();
            } catch (MalformedURLException e) {
    			return ret;
            } catch (IOException e) {
    			return ret;
            } 
            //	ダウンロードファイルのデータサイズ取得
            miFileTotal = conn.getContentLength();
            
            // File.createTempFile rejects prefixes shorter than three characters, so short names
            // are padded, e.g. "ab" becomes "ab___".
            try{
            	//	一時ファイルの作成（接頭辞は3文字以上が必要）
            	File fTempFile	=	File.createTempFile((fileName.length() < 3) ? fileName + "___" : fileName, fileExt );
            	//	インストーラが読めるようにする
            	fTempFile.setReadable(true, false);

            	//	コピー先ファイル生成
            	msCurTempFilePath	=	fTempFile.getAbsolutePath();
	            // Because the path is stored before writing starts, onDestroy can still remove a
	            // partially written file.
	            FileOutputStream fos = new FileOutputStream( fTempFile );
	            
	            bBuf = new byte[mREAD_SIZE];

				// read returns -1 at the end of the stream. Each running total goes to
				// publishProgress, which runs onProgressUpdate on the UI thread.
				int numread;
				//	コピー処理
				while ((numread = is.read(bBuf)) > 0) {
		            fos.write(bBuf, 0,numread );
		            iLoadCnt	+=	numread;
		            publishProgress(iLoadCnt);	//	ダウンロード値
				}
			
	            is.close();
	            fos.close();
	            bBuf	=	null;
				ret		=	RET_DOWNLOAD_OK;
		          
            }catch (IOException e) {
    			return (int)RET_DATA_READ_FAIL;
            }
            return ret;
        }
        /**
         * Scales the running byte count against miFileTotal. For example, 2,621,440 of 5,242,880
         * bytes gives 50 and the text "2.500M / 5.000Mbyte(50%)".
         */
        @Override 
        public void onProgressUpdate(Integer... progress){
        	//	プログレス値設定
			int			iPer	=	(int)(( progress[0].doubleValue() / miFileTotal  ) * 100.0);
            mpbBar.setProgress(iPer);	//	ダウンロードパー値
            //	コントロール表示文字列編集
            mtvProgress.setText( 
            	String.format("%1$1.3f", 
						( progress[0].doubleValue()/(1024.0 * 1024.0) ) 
						)+"M / " + String.format("%1$1.3f", 
								( miFileTotal /(1024.0 * 1024.0) )   
							)
							+ "Mbyte("+	String.valueOf(iPer)+ "%)");
			
        }
        @Override 
        public void onPostExecute(Integer result){

        	mpbBar.setVisibility(ProgressBar.GONE);//コントロール表示枠を隠蔽
        	// On success the installer is started right away, without waiting for the dialog; the
        	// button only returns the result and closes the screen.
        	if( RET_DOWNLOAD_OK == result.intValue() ){
        		final AlertDialog.Builder ad = new AlertDialog.Builder( actDownloadAPK.this);
        		ad.setTitle(R.string.msg_title_success);//title
        		ad.setMessage(R.string.msg_download_success);

	            ad.setPositiveButton(
					R.string.btn_quit,
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Bundle bundle 		=	new Bundle();
								Intent intent		=	new Intent();
								bundle.putString( "package"		,msPackage	);//	パッケージ名
								bundle.putString( "run_class"	,msRunClass	);//	クラス名
								intent.putExtras(bundle);
								setResult( Activity.RESULT_OK ,intent);
				            	mbResultBackState	=	true;
								finish();
							}
						}
	            );
	            // Because the dialog cannot be cancelled, its button is the only way out of it.
	            ad.setCancelable(false);      //キャンセルキー不可
	            ad.create(); 
	            ad.show();
	            
	            //	ダウンロードファイルインストール
	            installApk(new File(msCurTempFilePath));
           	}else{
           		//	エラーダイアログを出して終了
	            Dialog dialog = new AlertDialog.Builder(actDownloadAPK.this)
	                .setTitle(R.string.msg_title_err)
	                .setMessage(R.string.msg_err_file_download_fail)
	                .setPositiveButton(R.string.btn_yes, null)
	                .create();
           		dialog.show();
           	}
        }
    }
    /**
     * Asks the system to open the file as the APK MIME type through a file Uri, in a new task.
     */
    private void installApk(File f ) {
        final String sType = "application/vnd.android.package-archive";
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), sType);
        startActivity(intent);    	
    }
    /**
     * Returns true whenever a path was recorded, even if the file was already gone. The path is
     * cleared only after an existing file is deleted.
     */
    private  boolean  removeTmpFile(){
		boolean	bRunFlg	= false;
		//	一時ファイル削除
		if( null != msCurTempFilePath){
			File f = new File(msCurTempFilePath);
			if( f.exists() ){
				f.delete();
				msCurTempFilePath = null;
			}
			bRunFlg	= true;
		}
		return bRunFlg;
    }    
}
