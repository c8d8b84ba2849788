/*
 * Formats a byte count as whole MB, KB or B.
 */
package com.tencent.qqgamemi.speedupplugin;

public class ToolUtil {
	// 获得标签TAG
	private final static String TAG = ToolUtil.class.getSimpleName();

	/**
	 * Integer division truncates, so 1572864 gives "1MB", 1536 gives "1KB" and 500 gives "500B".
	 */
	public static String solveMemData(long memData) {
		String temp = "";
		if (memData >= (1024L * 1024L)) {
			temp += (memData / (1024L * 1024L)) + "MB";
		} else if (memData >= 1024L) {
			temp += (memData / 1024L) + "KB";
		} else {
			temp += memData + "B";
		}
		return temp;
	}	
}
