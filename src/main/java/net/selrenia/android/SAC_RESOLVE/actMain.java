/*
 * Drives the startup screen from launch to hand-off. onCreate starts serviceCheckLoading and waits
 * for its broadcast; a successful result stores msMCID and moIF, then starts serviceScan, whose
 * broadcasts report progress, a found MAC code, or failure. A found code goes to ResolveThread,
 * which asks the server through moIF, pairs WiFi if told to, then opens a URL, launches or
 * installs an app, or dials a number. msMCID and moIF must be set by the load result before either
 * background task runs, since both use them.
 */
package net.selrenia.android.SAC_RESOLVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import mobi.norbenia.XmlInterface.SAC_API_Resolve;
import mobi.norbenia.android.util.CWiFiManage;

/**
 * 启动界面
 *
 */
public class actMain extends actBase {

  //请求编号
  public static final byte REQUEST_SEARCH_MAC = 0x01;
  public static final byte REQUEST_DOWNLOAD_APK = 0x02;

  protected static final int WIFI_ADAPT_WAIT_START_TIME = 20000;
  protected static final int BLUETOOTH_WAIT_START_TIME = 8000;

  //我的空间的url
  private static final String msMY_SPACE_URL = "https://web.portal.example/client_self_manage/?0010-001&token=";
  //状态信息
  private TextView mtvHint;
  //等待动画
  private ProgressBar mpbWait;

  protected String msMCID = null;
  //蓝牙适配器
  protected BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter();
  //网络连接封装
  protected SAC_API_Resolve moIF = null;

  //蓝牙搜索结果
  private BroadcastReceiver _startScanReceiver = new BroadcastReceiver(){
    // Both the result kind and its value travel as extras; RESULD_VAL holds an int count for
    // progress and a String MAC code for a found device.
    public void onReceive (Context context, Intent it){
      Bundle bundle = it.getExtras();
      switch (bundle.getInt("RESULD_CODE")) {
      case serviceScan.RESULT_ACC_FINDING_NUM:
        String sHint = getString(R.string.actScan_msg_scan_hint);
        int iFindNum = bundle.getInt("RESULD_VAL");
        mtvHint.setText(String.format(sHint, iFindNum));
        break;
      case serviceScan.RESULT_ACC_FINDIT_MAC_CODE:
        //取得了MAC码通过网络送到服务器进行解析
        String sMacCode = bundle.getString("RESULD_VAL");
        // The network lookup runs off the UI thread, so the receiver returns at once and the
        // result arrives later in ResolveThread.onPostExecute.
        new ResolveThread().execute(sMacCode);
        break;
      case serviceScan.RESULT_ERR_BT_NOT_START:
        //蓝牙启动失败，没办法只好关闭
        Toast.makeText(actMain.this, getString(R.string.msg_bluetooth_enabled_fail), Toast.LENGTH_LONG).show();
        finish();
        break;
      case serviceScan.RESULT_ERR_NOT_FIND:
        //没有发现AirID的对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(actMain.this);
        builder.setTitle(getString(R.string.msg_title_sorry)); 
        builder.setMessage(getString(R.string.msg_not_find_airid)); 
        builder.setPositiveButton(R.string.btn_search, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Choosing search again re-registers the scan receiver and restarts the scan service
            // through start2Search.
            start2Search();
          }
        });
        builder.setNeutralButton(R.string.btn_my_space, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // 显示等待连接网络
            mtvHint.setText("");
            // 启动我的空间线程
            new gotoMySpaceThread().execute("");
          }
        });
        builder.setNegativeButton(R.string.btn_quit, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        // A non-cancelable dialog forces one of search, my space or quit, so the screen is never
        // left idle with nothing running.
        builder.setCancelable(false);
        builder.create();
        builder.show();
        break;
      }
    }
  };

  //主程式加载结果
  private BroadcastReceiver _startCheckLoad = new BroadcastReceiver(){
    public void onReceive (Context context, Intent it){
      Bundle bundle = it.getExtras();
      // Broadcasts whose state is neither OK, update nor error are ignored, and the receiver stays
      // registered for a later one.
      String sRetState = bundle.getString("RETURN_STATE");
      if(sRetState.equals(serviceCheckLoading.CHECK_OK) || sRetState.equals(serviceCheckLoading.UPDATE_SOFTER)){
        //按正常操作初始化，开始搜索蓝牙
        unregisterReceiver(_startCheckLoad);
        if(sRetState.equals(serviceCheckLoading.UPDATE_SOFTER)){
          // 有新版本时进行升级
          if(getConfig("NEW_SOFTER").equals("true")){
            updateCheck();
            return;
          }else{
            Toast.makeText(actMain.this, getString(R.string.msg_system_update_downloading), Toast.LENGTH_SHORT).show();
          }
        }
        //删除早已升级过的文件
        if(getConfig("NEW_SOFTER").equals("true")){
          setConfig("NEW_SOFTER","false");
          File fUpdate = new File(getFilesDir(), serviceUpload.UPDATE_FILE_NAME);
          if(fUpdate.exists()){
            fUpdate.delete();
          }
        }
        msMCID = bundle.getString("RETURN_MSG");
        // moIF must exist before start2Search, because every later network call (resolve and
        // my-space token) goes through it.
        moIF = new SAC_API_Resolve(null, bundle.getLong("RETURN_DIF"));
        start2Search();
      }else if(sRetState.equals(serviceCheckLoading.CHECK_ERR)){
        unregisterReceiver(_startCheckLoad);
        Toast.makeText(actMain.this, bundle.getString("RETURN_MSG"), Toast.LENGTH_LONG).show();
        finish();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //画面初始化
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The layout is the scan screen, reused here so the same hint text and progress bar serve
    // loading, scanning and resolving.
    setContentView(R.layout.act_scan);
    mtvHint = findViewById(R.id.wait_tv_hint);
    mtvHint.setText(getString(R.string.actMain_msg_starting));
    //取得等待指示器
    mpbWait = findViewById(R.id.wait_pb);
    //注册程式加载完成结果广播
    registerReceiver(_startCheckLoad, new IntentFilter(serviceCheckLoading.ACTION_START));
    //调用基类方法
    setFullScreen();
    //启动程式加载
    start2CheckLoading();
  }

  /**
   * The dialog offers only install or quit, and both buttons end this activity, so startup never
   * continues past an update prompt.
   */
  private void updateCheck() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.msg_title_update)); 
    builder.setMessage(getString(R.string.msg_system_update));
    builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        String sType = "application/vnd.android.package-archive";
        File fUpdate = new File(getFilesDir(), serviceUpload.UPDATE_FILE_NAME);
        // If the update file is missing, Yes simply closes the screen without starting any
        // installer.
        if(fUpdate.exists()){
          Intent it =new Intent();
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          it.setAction(Intent.ACTION_VIEW);
          it.setDataAndType(Uri.fromFile(fUpdate), sType);
          startActivity(it);
        }
        finish();
      }
    });
    builder.setNeutralButton(R.string.btn_quit, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    builder.setCancelable(false);
    builder.create();
    builder.show();
  }

  @Override
  protected void onDestroy() {
    // Stops the scan service and drops its receiver only if start2Search ran.
    stop2Search();
    try {
      unregisterReceiver(_startCheckLoad);
    } catch (IllegalArgumentException e) {
      //加载结果已收到时早已注销
    }
    // Bluetooth is switched off whenever this screen is destroyed while the adapter is on; mBT is
    // null on devices without Bluetooth.
    if (mBT != null && mBT.isEnabled())  mBT.disable();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Whatever the download screen returns, this activity finishes; only a RESULT_OK reply tries
    // to launch the installed app first.
    if(REQUEST_DOWNLOAD_APK == requestCode){
      if (Activity.RESULT_OK == resultCode) {
        Bundle bundle = data.getExtras();
        String sPackage = bundle.getString("package");
        String sRunClass = bundle.getString("run_class");
        //取得程式成功
        if(!doStartSoftware(sPackage, sRunClass)){
          Toast.makeText(actMain.this, getString(R.string.msg_softer_not_install), Toast.LENGTH_LONG).show();
        }
      }
      finish();
    }
  }

  /**
   * 启动主程序加载服务
   */
  private void start2CheckLoading(){
    mtvHint.setText(getString(R.string.actMain_msg_starting));
    startService(new Intent(actMain.this, serviceCheckLoading.class));
  }

  private boolean bServiceScanState = false;
  /**
   * 启动蓝牙搜索
   */
  private void start2Search(){
    mtvHint.setText(getString(R.string.actScan_msg_scan_start_hint));
    //注册蓝牙搜索结果广播
    registerReceiver(_startScanReceiver, new IntentFilter(serviceScan.ACTION_BT_SCANNING));
    startService(new Intent(actMain.this, serviceScan.class));
    // Records that a receiver is registered, so stop2Search only unregisters when there is
    // something to unregister.
    bServiceScanState = true;
  }
  /**
   * 停止蓝牙搜索
   */
  private void stop2Search(){
    if(bServiceScanState){
      unregisterReceiver(_startScanReceiver);
      stopService(new Intent(actMain.this, serviceScan.class));
    }
  }

  /**
   * 外部程式是否存在
   * @param sPackage 软件名
   * @return 是否安装此软件
   */
  private boolean existSoftware(String sPackage, boolean bNonSystem){
    //取得已安装列表
    List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
    // Packages without a versionName are skipped whatever their name.
    for (int i = 0; i < packs.size(); i++) {
      PackageInfo p = packs.get(i);
      if (p.versionName == null) {
        continue ;
      }

      // The two branches are exclusive: true matches only packages without FLAG_SYSTEM, false
      // matches only those with it, so one package never satisfies both modes.
      if(bNonSystem){
        //只查找非系统自带的软件
        if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) { 
          if(p.packageName.equals(sPackage)) return true;
        }
      }else if(!bNonSystem && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM && p.packageName.equals(sPackage)){
        //系统内部软件
        return true;
      }
    }
    return false;
  }

  /**
   * 安装软件已下载受载
   * @param sPackage 对应的软件名
   * @param sRunClass 对应运行的类名
   * @return 软件是否安装
   */
  private boolean doStartSoftware(String sPackage, String sRunClass){
    boolean bRet = true;
    if(existSoftware(sPackage, true)){
      // 程序已安装
      mBT.disable();
      //设定程式需要启动的类
      Intent i = new Intent();
      // The activity class is built as package plus run class, e.g. package "a.b" with run class
      // "Main" gives component a.b.Main.
      ComponentName cn = new ComponentName(sPackage, sPackage + "." + sRunClass);
      i.setComponent(cn);
      i.setAction(Intent.ACTION_MAIN);
      startActivity(i);
    }else{
      bRet = false;
    }
    return bRet;
  }

  /**
   * 转向下载安装界面
   * @param sTitle 画面标题
   * @param sPackage 软件名（包名）
   * @param sRunClass 启动类名
   * @param sDownload 下载路径
   * @param sMemo 下载说明
   */
  private void go2Install(String sTitle, String sPackage,String sRunClass,String sDownload,String sMemo){
    // The download screen returns package and run class in its result so onActivityResult can
    // launch the app once installed.
    Intent enabler = new Intent(actMain.this, actDownloadAPK.class);
    Bundle bundle =new Bundle();
    bundle.putString("pathUrl", sDownload);
    bundle.putString("title", sTitle);
    bundle.putString("detail",sMemo);
    bundle.putString("package", sPackage);
    bundle.putString("run_class", sRunClass);
    enabler.putExtras(bundle);
    startActivityForResult(enabler, REQUEST_DOWNLOAD_APK);
  }

  /**
   * 打开URL
   * @param sUrl，需要开启的URL
   * @param bSys，是否优先使用系统自带浏览器
   */
  private void doOpenUrl(String sUrl, boolean bSys){
    Intent intent = new Intent();
    intent.setData(Uri.parse(sUrl));
    // The stock browser is used only when asked for and present as a system package; otherwise any
    // handler for ACTION_VIEW may open the URL.
    if (bSys && existSoftware("com.android.browser", false)) {
      intent.setAction(Intent.ACTION_VIEW);
      intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
    }else{
      intent.setAction(Intent.ACTION_VIEW);
    }
    startActivity(intent);
  }

  /**
   * wifi配对
   * @param sSSID 需要配对的SSID(网络名)
   * @param sPwd 需要配对的密码
   * @param sKeyType 网络加密类型
   * @return 配对是否完成
   */
  private boolean doWiFiPair(String sSSID, String sPwd, String sKeyType){
    boolean bRet = true;
    CWiFiManage oWM = new CWiFiManage(this);
    //需要连接的网络已被关联，则不需要配对
    if(!(oWM.isEnabled() && oWM.getSSID() != null && oWM.getSSID().equals(sSSID))){
      int iKeyType;
      // Any key type other than exactly "WPA" maps to 2.
      if(sKeyType.equals("WPA")){
        iKeyType = 1;
      }else{
        iKeyType = 2;
      }
      if(oWM.adaptWifiAuto(sSSID, sPwd, iKeyType)){
        //等待网络连接
        int iWait = WIFI_ADAPT_WAIT_START_TIME;
        // Polls every 250 ms from 20000, so the wait ends after about 81 sleeps, roughly 20
        // seconds; if the budget runs out the pairing reports false.
        while(!oWM.getConnState()){
          SystemClock.sleep(250);
          if(iWait <= 0){
            break;
          }
          iWait -= 250;
        }
        if(iWait <= 0){
          bRet = false;
        }
      }else{
        bRet = false;
      }
    }
    return bRet;
  }

  /**
   * ACTION_DIAL only fills in the dialer, leaving the user to place the call.
   */
  private void doDial(String sTel){
      Uri uri = Uri.parse("tel:".concat(sTel));
      Intent it = new Intent(Intent.ACTION_DIAL, uri);
      startActivity(it);
  }

  /**
   * 联网验证线程
   */
  private class ResolveThread extends AsyncTask<String, String, Integer> {
    //返回处理结果
    private static final byte RET_RESOLVE_OK = 0;
    private static final byte RET_MAC_CODE_UNREGISTERED = 0x01;
    /**
     * Holds the server reply between doInBackground and onPostExecute; it is read only when the
     * result is RET_RESOLVE_OK, which implies it is non-null.
     */
    private Hashtable<String, Object>  mhtRet;

    @Override
    public void onPreExecute(){
      // 显示等待连接网络
      mtvHint.setText(getString(R.string.actMain_msg_in_resolveing));
    }
    @Override
    protected Integer doInBackground(String... params) {
      String sMacCode = params[0];
      //联网验证
      mhtRet = moIF.getResolve(sMacCode, msMCID);
      if(mhtRet != null){
        if(mhtRet.get("wifi") != null){
          //wifi配对
          publishProgress(getString(R.string.actScan_msg_wifi_pair));
          Hashtable<String, String>  htBuf = (Hashtable<String, String>)mhtRet.get("wifi");
          // The pairing result is not checked; the resolve still counts as successful and the
          // chosen action runs either way.
          doWiFiPair(htBuf.get("ssid"), htBuf.get("pwd"), htBuf.get("key_type"));
        }
        return (int) RET_RESOLVE_OK;
      }else{
        publishProgress(getString(R.string.actMain_resolve_fail));
        try {
          // The failure message stays visible for three seconds before the toast appears and the
          // screen closes; an interrupt returns the same code immediately.
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          return (int) RET_MAC_CODE_UNREGISTERED;
        }
        return (int) RET_MAC_CODE_UNREGISTERED;
      }
    }
    @Override
    public void onProgressUpdate(String... progress) {
        mtvHint.setText(progress[0]);
    }

    @Override
    public void onPostExecute(Integer result) {
      // Reply sections are tried in order url, apk, dial, so a reply carrying several acts only on
      // the first one present.
      if(RET_RESOLVE_OK == result.intValue()){
        //验证成功
        if(mhtRet.get("url") != null){
          //打开URL
          Hashtable<String, String>  htBuf = (Hashtable<String, String>)mhtRet.get("url");
          doOpenUrl(htBuf.get("url"), true);
          finish();
        }else if(mhtRet.get("apk") != null){
          //打开下载页面或直接打开程式
          Hashtable<String, String> htBuf = (Hashtable<String, String>)mhtRet.get("apk");
          if(doStartSoftware(htBuf.get("package"), htBuf.get("run_class"))){
            finish();
          }else{
            String sDetail = getString(R.string.actDownloadAPK_detial_template);
            // The size field is parsed as an integer and divided by 1024.0, e.g. "2048" becomes
            // 2.0 in the detail template; a non-numeric size throws NumberFormatException.
            int iFSize = Integer.parseInt(htBuf.get("size"));
            sDetail = String.format(sDetail, iFSize / 1024.0, htBuf.get("memo"));
            go2Install(htBuf.get("title"), htBuf.get("package"), htBuf.get("run_class"), htBuf.get("download"), sDetail);
          }
        }else if(mhtRet.get("dial") != null){
            Hashtable<String, String>  htBuf = (Hashtable<String, String>)mhtRet.get("dial");
            doDial(htBuf.get("tel"));
            finish();
        }else{
          //没有取得需要转移的类型
          mtvHint.setText(getString(R.string.msg_resolve_adapt_is_null));
        }
      }else if(RET_MAC_CODE_UNREGISTERED == result.intValue()){
        //MAC码未注册
        Toast.makeText(actMain.this, getString(R.string.msg_title_resolve_fail), Toast.LENGTH_LONG).show();
        // Both outcomes except the no-section case end this activity.
        finish();
      }
    }
  }

  /**
   * 启动我的空间任务
   * 
   */
  private class gotoMySpaceThread extends AsyncTask<String, String, Integer> {

    private static final byte RET_GET_TOKEN_SUCCESS = 1;
    private static final byte RET_GET_TOKEN_FAIL = 2;

    /**
     * Written on the background thread and read in onPostExecute after the task completes.
     */
    public String msToken;
    public ProgressDialog mpd;

    @Override
    public void onPreExecute(){
      mpd = new ProgressDialog(actMain.this);
      mpd.setTitle(getString(R.string.msg_title_internet_comm));
      mpd.setMessage(getString(R.string.msg_login_my_space));
      mpd.setCancelable(false);
      mpd.show();
      // The hint and spinner are hidden while the modal progress dialog is shown.
      mtvHint.setVisibility(View.GONE);
      mpbWait.setVisibility(View.GONE);
    }

    @Override
    protected Integer doInBackground(String... params) {
      msToken = moIF.getTokenMySpace(msMCID);
      // A null token from moIF is the only failure signal.
      return (msToken != null) ?  (int) RET_GET_TOKEN_SUCCESS : (int) RET_GET_TOKEN_FAIL;
    }

    @Override
    public void onPostExecute(Integer result) {
      mpd.dismiss();
      if(RET_GET_TOKEN_SUCCESS == result){
        // The token is appended to the my-space URL, and any installed browser may open it rather
        // than the stock one.
        doOpenUrl(msMY_SPACE_URL.concat(msToken), false);
      }
      // The activity closes whether or not a token was obtained; on failure nothing else is shown.
      finish();
    }
  }
}
