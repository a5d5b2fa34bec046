package com.weltatro.adwall.activity.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The user's network details, read from the TelephonyManager.
 */
public class NetworkInfo {

	/**
	 * @return the SIM's country code in upper case (such as "GB") under "countryCode".
	 */
	public static Map<String, String> getUserNetworkInfo(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Map<String, String> info = new HashMap<String, String>();
		info.put("countryCode", telephonyManager.getSimCountryIso().toUpperCase(Locale.US));
		return info;
	}
}
