/*
 * Runs the routing server's resolve calls, each method following the same sequence on the
 * inherited state. It clears the builder, adds package and class nodes and then the payload, with
 * the checksum last. It then posts to msUrlAPI, parses the reply and compares the value attribute
 * of the result node. A matching code fills the return value from named reply nodes, while any
 * send, parse or result failure appends to the error log and returns null. Builder, parser, HTTP
 * object and msXmlBuf are instance fields, so one call must finish before the next starts on the
 * same object.
 */
package mobi.norbenia.XmlInterface;

import android.os.Build;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * API 路由伺服器之解析功能
 * 
 */

public class SAC_API_Resolve extends SACBase {
	protected static final String msSYSTEM = "android";
	/**
	 * Joined as MODEL#SDK#RELEASE and evaluated once when the class loads. It is sent only by
	 * getUserId.
	 */
	protected static final String msDEVICE = Build.MODEL+"#"+Build.VERSION.SDK+"#"+Build.VERSION.RELEASE;
	
	/**
	 * Reaches the date endpoint before returning. The two-argument form avoids that round trip.
	 */
	public SAC_API_Resolve(String sUrlApi){
		super(sUrlApi);
	}
	
	/**
	 * Takes a difference obtained earlier through getTimeDifference and marks the connection as up
	 * without a network call.
	 */
	public SAC_API_Resolve(String sUrlApi, long lTimeDifference){
		super(sUrlApi, lTimeDifference);
	}
	
	/**
	 * 路由伺服器之SAC路由
	 * @param String sMacCode - SAC MAC CODE
	 * @param String sMCID - 裝置認證碼
	 * @return Hashtable<String, Object> <br />
	 * <table border="1">
	 * 		<tbody>
	 * 			<tr>
	 * 				<td>Key</td>
	 * 				<td>Type</td>
	 * 				<td>Master</td>
	 * 				<td>說明</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>sacid</td>
	 * 				<td>String</td>
	 * 				<td>Y</td>
	 * 				<td>SAC系統識別碼</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>url</td>
	 * 				<td>Hashtable<String, String></td>
	 * 				<td>N</td>
	 * 				<td><table border="1">
	 * 						<tbody>
	 * 							<tr>
	 * 								<td>Key</td>
	 * 								<td>Type</td>
	 * 								<td>Master</td>
	 * 								<td>說明</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>update</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>SAC網址是否有更新</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>ssac</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>SAC網址</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>master</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>是否為主要SAC網址</td>
	 * 							</tr>
	 * 						</tbody>
	 * 					</table>
	 * 				</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>apk</td>
	 * 				<td>Hashtable<String, String></td>
	 * 				<td>N</td>
	 * 				<td><table border="1">
	 * 						<tbody>
	 * 							<tr>
	 * 								<td>Key</td>
	 * 								<td>Type</td>
	 * 								<td>Master</td>
	 * 								<td>說明</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>update</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>是否有更新(最新版本號碼)</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>level</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>是否強制更新</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>url</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>APK下載網址</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>memo</td>
	 * 								<td>String</td>
	 * 								<td>Y（若存在）</td>
	 * 								<td>更新註解</td>
	 * 							</tr>
	 * 						</tbody>
	 * 					</table>
	 * 				</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>gps</td>
	 * 				<td>Hashtable<String, String></td>
	 * 				<td>N</td>
	 * 				<td><table border="1">
	 * 						<tbody>
	 * 							<tr>
	 * 								<td>Key</td>
	 * 								<td>Type</td>
	 * 								<td>Master</td>
	 * 								<td>說明</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>update</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>是否有更新(最新版本號碼)</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>long</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>位置座標</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>lat</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>位置座標</td>
	 * 							</tr>
	 * 						</tbody>
	 * 					</table>
	 * 				</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>wifi</td>
	 * 				<td>Hashtable<String, String></td>
	 * 				<td>N</td>
	 * 				<td><table border="1">
	 * 						<tbody>
	 * 							<tr>
	 * 								<td>Key</td>
	 * 								<td>Type</td>
	 * 								<td>Master</td>
	 * 								<td>說明</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>update</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>是否有更新(最新版本號碼)</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>ssid</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>Wifi名稱</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>pw</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>Wifi密碼</td>
	 * 							</tr>
	 * 						</tbody>
	 * 					</table>
	 * 				</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>dial</td>
	 * 				<td>Hashtable<String, String></td>
	 * 				<td>N</td>
	 * 				<td><table border="1">
	 * 						<tbody>
	 * 							<tr>
	 * 								<td>Key</td>
	 * 								<td>Type</td>
	 * 								<td>Master</td>
	 * 								<td>說明</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>update</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>是否有更新(最新版本號碼)</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>dial</td>
	 * 								<td>String</td>
	 * 								<td>Y</td>
	 * 								<td>電話號碼</td>
	 * 							</tr>
	 * 							<tr>
	 * 								<td>verification</td>
	 * 								<td>String</td>
	 * 								<td>Y（若存在）</td>
	 * 								<td>驗證方式(pin、key)</td>
	 * 							</tr>
	 * 						</tbody>
	 * 					</table>
	 * 				</td>
	 * 			</tr>
	 * 		</tbody>
	 * </table>
	 */
	public Hashtable<String, Object> getResolve(String sMacCode, String sMCID) {
		// Stays null unless the reply parses and reports "0000". Null therefore covers send
		// failure, parse failure and a server error code alike.
		Hashtable<String, Object> htRet = null;
		String sRoot = "/"+msRootName;
		
		// 建立串接基本資料
		mxb.clear(msRootName); // 刪除所有Xml樹狀節點
		// The same package and class strings are passed to setChecksum below, so changing one
		// without the other changes the checksum input.
		setPkgCls("SAC.MobileClient.Client", "RESOLVE_MASTER"); // 設定命令名稱
		mxb.appendXPathNode(sRoot, mxb.newNode("mac_code", sMacCode, null));
		mxb.appendXPathNode(sRoot, mxb.newNode("mcid", sMCID, null));
		mxb.appendXPathNode(sRoot, mxb.newNode("system", msSYSTEM, null));
		// Runs after every payload node, so the checksum is the last child and uses the timestamp
		// taken now.
		setChecksum("SAC.MobileClient.Client", "RESOLVE_MASTER"); // 設定檢查碼
		// Serializes the whole tree at this point, so nodes appended afterwards are not sent.
		mhp.InputData(mxb.getXmlString()); // 將建立好的Xml字串加入HTTP POST
		
		// 傳送串接建立POST網頁
		if(!mhp.sendData(msUrlAPI, "UTF-8")){
			// After a failed send msXmlBuf still holds the previous reply, so test() and
			// checkXmlBuf reflect the last exchange that got through.
			addErrLog(mhp.getLog());
		}else{
			// 將伺服器回傳值給予mxp解析物件
			msXmlBuf = mhp.getBufData();
			// The raw reply is stored before parsing, so test() can return it even when parsing
			// throws.
			mxp.LoadData(msXmlBuf);
			try {
				mxp.Parser();
			} catch (SAXException se) {
				// Both handlers only log the message and return early, skipping the result check.
				addErrLog(se.getMessage());
				return htRet;
			} catch (Exception e) {
				addErrLog(e.getMessage());
				return htRet;
			}
			// 檢查伺服器回傳值是否為成功接面
			if(mxp.getSingleNodeAttribKey(sRoot.concat("/result"), "value").equals("0000")){
				// Success is read from the value attribute, whereas the error branch logs the node
				// text.
				htRet = new Hashtable<String, Object>();
				// sacid is always stored on success. The url, apk, gps, wifi and dial sections are
				// added only when their node text is exactly "true".
				htRet.put("sacid", mxp.getSingleNodeText(sRoot.concat("/sacid")));
				if(mxp.getSingleNodeText(sRoot.concat("/url")).equals("true")){
					// The stored value is the node's attribute map, for example update, ssac and
					// master for url. Callers cast the Object back to Hashtable<String, String>.
					htRet.put("url", mxp.getSingleNodeAttrib(sRoot.concat("/url")));
				}
				if(mxp.getSingleNodeText(sRoot.concat("/apk")).equals("true")){
					htRet.put("apk", mxp.getSingleNodeAttrib(sRoot.concat("/apk")));
				}
				if(mxp.getSingleNodeText(sRoot.concat("/gps")).equals("true")){
					htRet.put("gps", mxp.getSingleNodeAttrib(sRoot.concat("/gps")));
				}
				if(mxp.getSingleNodeText(sRoot.concat("/wifi")).equals("true")){
					htRet.put("wifi", mxp.getSingleNodeAttrib(sRoot.concat("/wifi")));
				}
				if(mxp.getSingleNodeText(sRoot.concat("/dial")).equals("true")){
					htRet.put("dial", mxp.getSingleNodeAttrib(sRoot.concat("/dial")));
				}
			}else{ // 記錄錯誤代碼
				// Logs the result node's text, not its code attribute, so the log holds whatever
				// the server placed inside that element.
				addErrLog(mxp.getSingleNodeText("/"+msRootName+"/result"));
			}
		}// 串接建立POST網頁結束
		return htRet;
	}
	
	/**
	 * 路由伺服器之延伸服務路由
	 * @param String sMacCode - SAC MAC CODE
	 * @param String sMCID - 裝置認證碼
	 * @param String sKey - 延伸服務辨識碼
	 * @param String sAppId - 能見開發者AppId
	 * @param String sPasscode - 密碼
	 * @return Hashtable<String, String> <br />
	 * <table border="1">
	 * 				<tr>
	 * 					<td>Master</td>
	 * 					<td>Index</td>
	 * 					<td>說明</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>ename</td>
	 * 					<td>延伸服務名稱</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>ext_memo</td>
	 * 					<td>延伸服務描述</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>sac_exp_content</td>
	 * 					<td>延伸服務內容</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>paddr</td>
	 * 					<td>地址</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>userid</td>
	 * 					<td>使用者編號</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>sacid</td>
	 * 					<td>SAC位址</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>hid</td>
	 * 					<td>上級或修改SAC位址</td>
	 * 				</tr>
	 * 				<tr>
	 * 					<td>Y</td>
	 * 					<td>gps</td>
	 * 					<td>座標(long,lat)</td>
	 * 				</tr>
	 * </table>
	 */
	public Hashtable<String, String> getExtResolve(String sMacCode, String sMCID, String sKey, String sAppId, String sPasscode) {
		Hashtable<String, String> htRet = null;
		String sRoot = "/"+msRootName;
		
		// 建立串接基本資料
		mxb.clear(msRootName); // 刪除所有Xml樹狀節點
		// Same shape as getResolve with class RESOLVE_EXP. The payload carries the extension key,
		// app id and passcode, and the result is a flat String map.
		setPkgCls("SAC.MobileClient.Client", "RESOLVE_EXP"); // 設定命令名稱
		mxb.appendXPathNode(sRoot, mxb.newNode("mac_code", sMacCode, null));
		mxb.appendXPathNode(sRoot, mxb.newNode("mcid", sMCID, null));
		// The element is named ext_key while the parameter is sKey. Mapping changes must edit the
		// element name string here.
		mxb.appendXPathNode(sRoot, mxb.newNode("ext_key", sKey, null));
		mxb.appendXPathNode(sRoot, mxb.newNode("app_id", sAppId, null));
		mxb.appendXPathNode(sRoot, mxb.newNode("passcode", sPasscode, null));
		setChecksum("SAC.MobileClient.Client", "RESOLVE_EXP"); // 設定檢查碼
		mhp.InputData(mxb.getXmlString()); // 將建立好的Xml字串加入HTTP POST
		
		// 傳送串接建立POST網頁
		if(!mhp.sendData(msUrlAPI, "UTF-8")){
			addErrLog(mhp.getLog());
		}else{
			// 將伺服器回傳值給予mxp解析物件
			msXmlBuf = mhp.getBufData();
			mxp.LoadData(msXmlBuf);
			try {
				mxp.Parser();
			} catch (SAXException se) {
				addErrLog(se.getMessage());
				return htRet;
			} catch (Exception e) {
				addErrLog(e.getMessage());
				return htRet;
			}
			// 檢查伺服器回傳值是否為成功接面
			if(mxp.getSingleNodeAttribKey(sRoot.concat("/result"), "value").equals("0000")){
				// Every listed field is filled from its own child of the root. The keys match the
				// element names one to one, except gps.
				htRet = new Hashtable<String, String>();
				htRet.put("ename", mxp.getSingleNodeText(sRoot.concat("/ename")));
				htRet.put("ext_memo", mxp.getSingleNodeText(sRoot.concat("/ext_memo")));
				htRet.put("sac_exp_content", mxp.getSingleNodeText(sRoot.concat("/sac_exp_content")));
				htRet.put("paddr", mxp.getSingleNodeText(sRoot.concat("/paddr")));
				htRet.put("userid", mxp.getSingleNodeText(sRoot.concat("/userid")));
				htRet.put("sacid", mxp.getSingleNodeText(sRoot.concat("/sacid")));
				htRet.put("hid", mxp.getSingleNodeText(sRoot.concat("/hid")));
				// gps is read as an attribute map because long and lat are attributes, not text.
				Hashtable<String, String> htGps = mxp.getSingleNodeAttrib(sRoot.concat("/gps"));
				// Folds the two attributes into one string; long="121.5" and lat="25.03" give
				// "121.5,25.03".
				htRet.put("gps", htGps.get("long")+","+htGps.get("lat"));
			}else{ // 記錄錯誤代碼
				// Reached whenever the code is not "0000", so the gps string is built only after a
				// matched result.
				addErrLog(mxp.getSingleNodeText("/"+msRootName+"/result"));
			}
		}// 串接建立POST網頁結束
		
		return htRet;
	}
	
	/** 
	 * 取得是否伺服器上有最新程式版本
	 * @param int iVerCode 手機內程式版本號碼 <br />
	 * @return Hashtable<String, String> <br />
	 * <table border="1">
	 * 		<tbody>
	 * 			<tr>
	 * 				<td>Key</td>
	 * 				<td>說明</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>new_ver_code</td>
	 * 				<td>新版號碼</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>new_ver</td>
	 * 				<td>新版版本</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>readme</td>
	 * 				<td>版本訊息</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>datatime</td>
	 * 				<td>日期時間</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>total_size</td>
	 * 				<td>下載檔案大小(bps)</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>download_url</td>
	 * 				<td>下載網址</td>
	 * 			</tr>
	 * 		</tbody>
	 * </table>
	 */
	public Hashtable<String, String> checkResolveUpdate(int iVerCode){
		Hashtable<String, String> htRet = null;
		String sRoot = "/"+msRootName;
		
		// 建立串接基本資料
		mxb.clear(msRootName); // 刪除所有Xml樹狀節點
		// Uses a different package string from the other calls, and the checksum below receives
		// the same one.
		setPkgCls("SAC.MobileClient.Android", "CHECK_UPDATE_SAC_RESOLVE"); // 設定命令名稱
		// The version code is sent as decimal text; 42 becomes "42".
		mxb.appendXPathNode(sRoot, mxb.newNode("local_ver_code", String.valueOf(iVerCode), null));
		setChecksum("SAC.MobileClient.Android", "CHECK_UPDATE_SAC_RESOLVE"); // 設定檢查碼
		mhp.InputData(mxb.getXmlString()); // 將建立好的Xml字串加入HTTP POST
		
		// 傳送串接建立POST網頁
		if(!mhp.sendData(msUrlAPI, "UTF-8")){
			addErrLog(mhp.getLog());
		}else{
			// 將伺服器回傳值給予mxp解析物件
			msXmlBuf = mhp.getBufData();
			mxp.LoadData(msXmlBuf);
			try {
				mxp.Parser();
			} catch (SAXException se) {
				addErrLog(se.getMessage());
				return htRet;
			} catch (Exception e) {
				addErrLog(e.getMessage());
				return htRet;
			}
			// 檢查伺服器回傳值是否為有新版本
			if(mxp.getSingleNodeAttribKey(sRoot.concat("/result"), "value").equals("0010")){
				// Only "0010" fills the map. Any other code, including "0000", goes to the error
				// branch and yields null, so the logged result text is the only way to tell the
				// outcomes apart.
				htRet = new Hashtable<String, String>();
				htRet.put("new_ver_code", mxp.getSingleNodeText(sRoot.concat("/new_ver_code")));
				htRet.put("new_ver", mxp.getSingleNodeText(sRoot.concat("/new_ver")));
				htRet.put("readme", mxp.getSingleNodeText(sRoot.concat("/readme")));
				htRet.put("datatime", mxp.getSingleNodeText(sRoot.concat("/datatime")));
				htRet.put("total_size", mxp.getSingleNodeText(sRoot.concat("/total_size")));
				htRet.put("download_url", mxp.getSingleNodeText(sRoot.concat("/download_url")));
			}else{ // 記錄錯誤代碼
				addErrLog(mxp.getSingleNodeText("/"+msRootName+"/result"));
			}
		}// 串接建立POST網頁結束

		return htRet;
	}
	
	/** 
	 * 取得用戶編號(IMEI碼&IMSI碼、取得SIM卡國碼&門號)
	 * @param String sIMEI
	 * @param String sIMSI
	 * @return String
	 */
	public String getUserId(String sIMEI, String sIMSI) {
		String s = null;
		String sRoot = "/"+msRootName;
		
		// 建立串接基本資料
		mxb.clear(msRootName); // 刪除所有Xml樹狀節點
		setPkgCls("SAC.MobileClient.Client", "GET_USER_ID"); // 設定命令名稱
		mxb.appendXPathNode(sRoot, mxb.newNode("imei", sIMEI, null));
		mxb.appendXPathNode(sRoot, mxb.newNode("imsi", sIMSI, null));
		mxb.appendXPathNode(sRoot, mxb.newNode("system", msSYSTEM, null));
		// The device descriptor is added only in this request.
		mxb.appendXPathNode(sRoot, mxb.newNode("device", msDEVICE, null));
		setChecksum("SAC.MobileClient.Client", "GET_USER_ID"); // 設定檢查碼
		mhp.InputData(mxb.getXmlString()); // 將建立好的Xml字串加入HTTP POST
		
		// 傳送串接建立POST網頁
		if(!mhp.sendData(msUrlAPI, "UTF-8")){
			addErrLog(mhp.getLog());
		}else{
			// 將伺服器回傳值給予mxp解析物件
			msXmlBuf = mhp.getBufData();
			mxp.LoadData(msXmlBuf);
			try {
				mxp.Parser();
			} catch (SAXException se) {
				addErrLog(se.getMessage());
				return s;
			} catch (Exception e) {
				addErrLog(e.getMessage());
				return s;
			}
			// 檢查伺服器回傳值是否為成功接面
			if(mxp.getSingleNodeAttribKey(sRoot.concat("/result"), "value").equals("0000")){
				// Only the userid text is returned; other reply nodes are ignored.
				s = mxp.getSingleNodeText(sRoot.concat("/userid"));
			}else{ // 記錄錯誤代碼
				addErrLog(mxp.getSingleNodeText("/"+msRootName+"/result"));
			}
		}// 串接建立POST網頁結束
		
		return s;
	}
	
	/** 
	 * 啟動路由服務取得廣播TOKEN再把TOKEN餵給伺服器
	 * @param String sMCID 裝置認証碼 <br />
	 * @return String Token
	 */
	public String getTokenMySpace(String sMCID) {
		String s = null;
		String sRoot = "/"+msRootName;
		
		// 建立串接基本資料
		mxb.clear(msRootName); // 刪除所有Xml樹狀節點
		// The class name is sent exactly as spelled, and setChecksum below must receive the
		// identical string or the hash input differs.
		setPkgCls("SAC.Token", "APPLY_RESOLVE_MY_SPACE_TOEN"); // 設定命令名稱
		mxb.appendXPathNode(sRoot, mxb.newNode("mcid", sMCID, null));
		setChecksum("SAC.Token", "APPLY_RESOLVE_MY_SPACE_TOEN"); // 設定檢查碼
		mhp.InputData(mxb.getXmlString()); // 將建立好的Xml字串加入HTTP POST
		
		// 傳送串接建立POST網頁
		if(!mhp.sendData(msUrlAPI, "UTF-8")){
			addErrLog(mhp.getLog());
		}else{
			// 將伺服器回傳值給予mxp解析物件
			msXmlBuf = mhp.getBufData();
			mxp.LoadData(msXmlBuf);
			try {
				mxp.Parser();
			} catch (SAXException se) {
				addErrLog(se.getMessage());
				return s;
			} catch (Exception e) {
				addErrLog(e.getMessage());
				return s;
			}
			// 檢查伺服器回傳值是否為成功接面
			if(mxp.getSingleNodeAttribKey(sRoot.concat("/result"), "value").equals("0000")){
				// On success the text of the token node becomes the return value; otherwise it
				// stays null.
				s = mxp.getSingleNodeText(sRoot.concat("/token"));
			}else{ // 記錄錯誤代碼
				addErrLog(mxp.getSingleNodeText("/"+msRootName+"/result"));
			}
		}// 串接建立POST網頁結束
		
		return s;
	}
	
}
