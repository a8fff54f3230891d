package com.quavivio.merchant.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quavivio.merchant.bean.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CommonUtil {

	/**
	 * The last logged-in user, password included, is kept serialized in this private file.
	 */
	private static final String LAST_LOGINED_USER_FILE = "last_logined_user";

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Replaces the stored user. A failed write is only printed.
	 */
	public static void saveLastLoginedUser(User user, Context context) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(LAST_LOGINED_USER_FILE,
					Context.MODE_PRIVATE));
			oos.writeObject(user);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteLastLoginedUser(Context context) {
		context.deleteFile(LAST_LOGINED_USER_FILE);
	}

	/**
	 * The user saveLastLoginedUser stored, or null when nobody is stored or the file can't be read.
	 */
	public static User getLastLoginedUser(Context context) {
		File file = context.getFileStreamPath(LAST_LOGINED_USER_FILE);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			User user = (User) ois.readObject();
			ois.close();
			return user;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The versionName of the manifest, or "" if the package info can't be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Compares dotted version names part by part as numbers, so "1.10" is newer than "1.9"; a
	 * missing part counts as 0 and only the leading digits of a part count. Positive when a is newer
	 * than b, 0 when they are the same, negative when a is older.
	 */
	public static int compareVersions(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < pa.length || i < pb.length; i++) {
			String x = i < pa.length ? pa[i].replaceFirst("\\D.*", "").replaceFirst("^0+", "") : "";
			String y = i < pb.length ? pb[i].replaceFirst("\\D.*", "").replaceFirst("^0+", "") : "";
			int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
