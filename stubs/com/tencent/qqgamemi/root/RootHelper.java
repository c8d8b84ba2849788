package com.tencent.qqgamemi.root;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's root library: finds su at Android's usual paths and runs commands
 * through it.
 */
public class RootHelper {

	/** True where an su binary lies at /system/bin or /system/xbin; asks the user for nothing. */
	public static boolean isRootWithOutRequest() {
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	/** Runs the commands in one su shell and returns what they print, or null where su can't run. */
	public static String executeRootCmds(String[] cmds) {
		try {
			Process su = Runtime.getRuntime().exec("su");
			OutputStream in = su.getOutputStream();
			for (String cmd : cmds) {
				in.write((cmd + "\n").getBytes());
			}
			in.write("exit\n".getBytes());
			in.close();
			InputStream out = su.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = out.read(buffer)) > 0;) {
				result.write(buffer, 0, n);
			}
			su.waitFor();
			return result.toString();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}
}
