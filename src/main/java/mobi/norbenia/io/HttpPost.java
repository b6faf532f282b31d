/*
 * Sends one HTTP request per sendData call. It keeps the decoded response body for getBufData and
 * the text of the last failure for getLog. Data given to InputData stays set, so every later call
 * POSTs it again until InputData(null) switches back to GET.
 */
package mobi.norbenia.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 傳送：有輸入資料時以 POST 送出，否則以 GET 取得，並保留伺服器的回應。
 */
public class HttpPost {
	private static final int miTIMEOUT = 15000;
	private String msData = null;
	private String msBufData = "";
	private String msLog = "";

	/** 設定要送出的資料 */
	public void InputData(String sData){
		msData = sData;
	}

	/** 送出資料並讀取回應，無法連線或伺服器回應錯誤時傳回 false */
	public boolean sendData(String sUrl, String sEncoding){
		// Cleared first so that a failed call never leaves the previous response readable.
		msBufData = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(sUrl).openConnection();
			conn.setConnectTimeout(miTIMEOUT);
			conn.setReadTimeout(miTIMEOUT);
			if(msData != null){
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=" + sEncoding);
				OutputStream os = conn.getOutputStream();
				os.write(msData.getBytes(sEncoding));
				os.close();
			}
			int iCode = conn.getResponseCode();
			// Any status below 400 counts as success and its body is read; 400 and above fail
			// without reading the body.
			if(iCode >= 400){
				msLog = "sendData(" + sUrl + ")=>HTTP " + iCode;
				return false;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bBuf = new byte[4096];
			int iRead;
			while((iRead = is.read(bBuf)) > 0){
				bos.write(bBuf, 0, iRead);
			}
			is.close();
			// The body is decoded with the same charset that was used to encode the request.
			msBufData = bos.toString(sEncoding);
			return true;
		} catch (IOException e) {
			msLog = "sendData(" + sUrl + ")=>" + e;
			return false;
		} finally {
			if(conn != null) conn.disconnect();
		}
	}

	/** 取得伺服器回應 */
	public String getBufData(){
		return msBufData;
	}

	/** 取得最後一次的錯誤紀錄 */
	public String getLog(){
		return msLog;
	}
}
