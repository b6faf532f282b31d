/*
 * Shared plumbing for XML requests. Subclasses rebuild the tree in mxb, add package, class and
 * payload nodes plus a checksum, post it through mhp and parse the reply with mxp. The checksum
 * timestamp is corrected by mlTimeDifference. The one-argument constructor measures that
 * difference from the date endpoint, while the two-argument one takes it as given and makes no
 * request. Failures are appended to msbErrLog rather than thrown.
 */
package mobi.norbenia.XmlInterface;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.regex.Pattern;

import mobi.norbenia.io.HttpPost;
import mobi.norbenia.util.MD5;
import mobi.norbenia.util.TimestampUtil;
import mobi.norbenia.xpathxml.XmlBuilder;
import mobi.norbenia.xpathxml.XmlNode;
import mobi.norbenia.xpathxml.XmlParser;

/**
 * SAC.API 群組之基礎類別
 * 
 */

public abstract class SACBase {
	protected String msXmlBuf; // xml字串暫存區
	protected String msUrlRoot = "http://service.example/InterFace/"; // 檢查日期伺服器
	protected String msUrlAPI = null; // 伺服器位址URL
	protected String msPassword = new String("PASSWORD_PLACEHOLDER"); // 密碼
	protected String msRootName = "boot"; // Xml 根節點名稱
	protected HttpPost mhp = null; // HTTP POST 物件
	protected StringBuffer msbErrLog = null; // 錯誤紀錄
	protected boolean mbConnect = false; // 網路狀態
	protected long mlTimeDifference = 0; // 本地端與伺服器時間差
	/**
	 * Declared after msRootName so the builder root is already set. Every request on an instance
	 * reuses this one builder and parser.
	 */
	protected XmlBuilder mxb = new XmlBuilder(msRootName);
	protected XmlParser mxp = new XmlParser();
	
	/** 基礎類別建構子 */
	protected SACBase(String sUrlApi){ 
		mhp = new HttpPost();
		msbErrLog = new StringBuffer();
		if(sUrlApi==null)
			msUrlAPI = msUrlRoot;
		else
			msUrlAPI = sUrlApi;
		this.checkDate();
	}
	
	protected SACBase(String sUrlApi, long lTimeDifference){ 
		mhp = new HttpPost();
		msbErrLog = new StringBuffer();
		mlTimeDifference = lTimeDifference;
		mbConnect = true;
		if(sUrlApi==null)
			msUrlAPI = msUrlRoot;
		else
			msUrlAPI = sUrlApi;
	}
	
	/** 取得與伺服器時間差 */
	public long getTimeDifference(){
		return mlTimeDifference;
	}
	
	/** 取得網路狀態 */
	public boolean getConnectState(){
		return mbConnect;
	}
	
	/** 取得時間戳記 */
	protected String getTimestamp(){
		String sTimestamp;
		// A difference of 600 stays within ±30*60 and uses the local clock unchanged. A difference
		// of 3600 shifts the system timestamp by the value cast to int.
		if(mlTimeDifference>=-30*60 && mlTimeDifference<=30*60){ // 與伺服器相差在30分鐘之內不做校正
			sTimestamp = TimestampUtil.getTimestampString(null, 6);
		}else{
			Timestamp t = TimestampUtil.getTimestamp(TimestampUtil.getSysTimestamp(), 6, (int)mlTimeDifference);
			sTimestamp = TimestampUtil.getTimestampString(t, 6);
		}
		return sTimestamp;
	}
	
	/** 設定檢查碼 */
	protected void setChecksum(String sPkg, String sCls){
		Hashtable<String, String> htAtt = new Hashtable<String, String>();
		String sTimestamp = getTimestamp();
		// Three chained MD5 rounds: first password plus class, then the package prefixed to that
		// hash, then the hash followed by the first 10 timestamp characters. The same timestamp is
		// sent as the node text.
		String sChecksum = MD5.encode32(msPassword.concat(sCls)); 
		sChecksum = MD5.encode32(sPkg+sChecksum); 
		sChecksum = MD5.encode32(sChecksum+sTimestamp.substring(0, 10)); 
		htAtt.put("value", sChecksum);
		XmlNode xnNew = mxb.newNode("checksum", sTimestamp, htAtt); // 依照所選擇的功能建立XML節點
		mxb.appendXPathNode("/"+msRootName, xnNew); // 附加節點
	}
	
	/** 設定命令名稱 */
	protected void setPkgCls(String sPkg, String sCls){
		// 加入package節點
		mxb.appendXPathNode("/"+msRootName, mxb.newNode("package", sPkg, null));
		// 加入class節點
		mxb.appendXPathNode("/"+msRootName, mxb.newNode("class", sCls, null));
	}
	
	/** 加入錯誤訊息到 msbErrLog */
	protected void addErrLog(String sStr){
		msbErrLog.append(sStr+"\n");
	}
	
	/** 檢查 XML 字串是否紀錄欄位是否為空 */
	public boolean checkXmlBuf(){
		return !msXmlBuf.equals("");
	}
	
	/** 取得全部錯誤訊息 */
	public String getErrlog(){
		return msbErrLog.toString().trim();
	}
	
	/** 是否存在錯誤訊息 */
	public boolean existErrlog(){
		return msbErrLog.length()>0;
	}
	
	/** 檢查xxxx-xx-xx日期 */
	protected boolean chkDate(String str){ 
		// Accepts years 1600–9999 with '/' or '-' separators and per-month day limits. 29 February
		// passes only with '-' in a leap year, so "2024-02-29" and "2000-2-29" match while
		// "2023-02-29" and "1900-02-29" do not.
		String regex = "^((((1[6-9]|[2-9]\\d)\\d{2})(/|-)(0?[13578]|1[02])(/|-)(0?[1-9]|[12]\\d|3[01]))|(((1[6-9]|[2-9]\\d)\\d{2})(/|-)(0?[13456789]|1[012])(/|-)(0?[1-9]|[12]\\d|30))|(((1[6-9]|[2-9]\\d)\\d{2})(/|-)0?2(/|-)(0?[1-9]|1\\d|2[0-8]))|(((1[6-9]|[2-9]\\d)(0[48]|[2468][048]|[13579][26])|((16|[2468][048]|[3579][26])00))-0?2-29))$";
		return Pattern.matches(regex, str); 
	}    
	
	/** 檢查日期伺服器，校正時間差 */
	protected boolean checkDate(){
		String sUrl = msUrlRoot.concat("datetime.php");
		if(!mhp.sendData(sUrl, "UTF-8")){ // 向日期伺服器取得日期時間
			addErrLog("checkDate()=>Internet connect error.");
			mbConnect = false;
			return false;
		}
		// Requiring more than 34 characters keeps the substrings in range. The second
		// comma-separated field's first 14 characters go to getDifferenceSecond.
		if(mhp.getBufData().length()>34 && chkDate(mhp.getBufData().substring(0, 10))){ // 確認伺服器是否有回應
			String sTimestamp  = mhp.getBufData().split(",")[1].substring(0, 14);
			mlTimeDifference = TimestampUtil.getDifferenceSecond(sTimestamp);
			mbConnect = true;
			return true;
		}else{
			// An unrecognized reply clears mbConnect without logging, unlike a failed send.
			mbConnect = false;
			return false;
		}
	}
	
	/** 測試時紀錄Xml字串 */
	public String test(){
		return msXmlBuf;
	}
	
}
