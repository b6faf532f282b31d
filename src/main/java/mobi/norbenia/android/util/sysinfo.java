/*
 * Keeps a Context and returns the package name that Context reports.
 */
package mobi.norbenia.android.util;

import android.content.Context;

/**
 * 系統資訊
 */
public class sysinfo {
	private Context mContext;

	public sysinfo(Context context){
		mContext = context;
	}

	/** 取得程式的套件名稱 */
	public String getPackageName(){
		return mContext.getPackageName();
	}
}
