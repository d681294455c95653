package com.wr.noc.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Small helpers shared by the screens: logging, network state, hashing and unit conversion.
 */
public final class CommonFunctions {

	/**
	 * Logs under CommonUtilities.TAG: "e" always, "w" with WARN and every other level with DEBUG.
	 */
	public static void NewLog(String level, String message) {
		if ("e".equals(level)) {
			Log.e(CommonUtilities.TAG, message);
		} else if ("w".equals(level)) {
			if (CommonUtilities.WARN) Log.w(CommonUtilities.TAG, message);
		} else if (CommonUtilities.DEBUG) {
			Log.i(CommonUtilities.TAG, message);
		}
	}

	public static boolean haveNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * MD5 of the UTF-8 text as 32 lowercase hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			NewLog("e", "CommonFunctions md5 error: " + e.toString());
			return "";
		}
	}

	public static boolean isNotNullOrEmpty(String text) {
		return text != null && text.trim().length() > 0;
	}

	/**
	 * The size in pixels of the given dp.
	 */
	public static int dpToPixels(float dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * The text size to pass to setTextSize for the given sp: setTextSize already takes sp.
	 */
	public static float pixelsToSp(float sp, Context context) {
		return sp;
	}
}
