/*
 * Converts between Timestamp and compact date strings cut to a chosen number of fields. It can
 * also truncate a time to those fields and measure how far a server clock is from the local one.
 */
package mobi.norbenia.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 時間戳記工具。iLevel 為自年起取到的欄位數：1 yyyy、2 yyyyMM、3 yyyyMMdd、4 yyyyMMddHH、
 * 5 yyyyMMddHHmm、6 yyyyMMddHHmmss。
 */
public class TimestampUtil {
	private static final String msFULL_FORMAT = "yyyyMMddHHmmss";

	private static SimpleDateFormat getFormat(int iLevel){
		// Keeps 2+2*level pattern characters, with level clamped to 1..6. Level 3 gives 8
		// characters, yyyyMMdd; level 0 acts as 1 and level 9 as 6.
		return new SimpleDateFormat(msFULL_FORMAT.substring(0, 2 + 2 * Math.max(1, Math.min(6, iLevel))));
	}

	/** 取得系統目前時間 */
	public static Timestamp getSysTimestamp(){
		return new Timestamp(System.currentTimeMillis());
	}

	/** 時間戳記轉為字串，t 為 null 時取目前時間 */
	public static String getTimestampString(Timestamp t, int iLevel){
		return getFormat(iLevel).format((t == null) ? getSysTimestamp() : t);
	}

	/** 取得捨去到 iLevel 欄位後，再移動 iDifSecond 秒的時間戳記 */
	public static Timestamp getTimestamp(Timestamp t, int iLevel, int iDifSecond){
		SimpleDateFormat sdf = getFormat(iLevel);
		try {
			// Formatting and then parsing drops every field past the level, so 14:37:12 at level 4
			// becomes 14:00:00. Milliseconds are always lost.
			long lTime = sdf.parse(sdf.format(t)).getTime();
			// Multiplying by a long keeps large second offsets from overflowing int.
			return new Timestamp(lTime + iDifSecond * 1000L);
		} catch (ParseException e) {
			return new Timestamp(t.getTime() + iDifSecond * 1000L);
		}
	}

	/** 伺服器時間(yyyyMMddHHmmss)比本地時間快的秒數 */
	public static long getDifferenceSecond(String sTimestamp){
		try {
			long lServer = new SimpleDateFormat(msFULL_FORMAT).parse(sTimestamp).getTime();
			// Positive when the server is ahead; integer division truncates toward zero.
			return (lServer - System.currentTimeMillis()) / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}
}
