/*
 * Builds the query string sent with every ad and marketing request: the app name, locale language
 * and app version, then a fixed run of android.os.Build fields, then a constant disp_ver marker.
 * Each value is URL-encoded and each pair after the first starts with "&". There is no leading
 * "?", so callers put one before it and can append more "&key=value" pairs after it. Start and
 * WebBrowser concatenate the returned builder straight into their URLs.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Locale;

public class UserInfos {
	public static StringBuilder UserParams(Context context){
	
		StringBuilder paramUrlTemp = new StringBuilder();
		
		// Only spaces are removed here before encoding, unlike the host prefix in Start and
		// WebBrowser, which also lowercases and strips punctuation.
		paramUrlTemp.append("app_name=" + URLEncoder.encode(context.getString(R.string.app_name).replace(" ","")));
		paramUrlTemp.append("&app_la=" + URLEncoder.encode(Locale.getDefault().getLanguage()));
		paramUrlTemp.append("&app_ver=" + URLEncoder.encode(context.getString(R.string.app_version)));
		paramUrlTemp.append("&vers_incr=" + URLEncoder.encode(Build.VERSION.INCREMENTAL));
		paramUrlTemp.append("&vers_rel=" + URLEncoder.encode(Build.VERSION.RELEASE));
		paramUrlTemp.append("&vers_sdk=" + URLEncoder.encode(Build.VERSION.SDK));
		paramUrlTemp.append("&build_board=" + URLEncoder.encode(Build.BOARD));
		paramUrlTemp.append("&build_brand=" + URLEncoder.encode(Build.BRAND));
		paramUrlTemp.append("&build_dev=" + URLEncoder.encode(Build.DEVICE));
		paramUrlTemp.append("&build_display=" + URLEncoder.encode(Build.DISPLAY));
		paramUrlTemp.append("&build_fingerprint=" + URLEncoder.encode(Build.FINGERPRINT));
		paramUrlTemp.append("&build_host=" + URLEncoder.encode(Build.HOST));
		paramUrlTemp.append("&build_id=" + URLEncoder.encode(Build.ID));
		paramUrlTemp.append("&build_model=" + URLEncoder.encode(Build.MODEL));
		paramUrlTemp.append("&build_product=" + URLEncoder.encode(Build.PRODUCT));
		paramUrlTemp.append("&build_tags=" + URLEncoder.encode(Build.TAGS));
		// Build.TIME is a long, so it is turned into a String before encoding.
		paramUrlTemp.append("&build_time=" + URLEncoder.encode(String.valueOf(Build.TIME)));
		paramUrlTemp.append("&build_type=" + URLEncoder.encode(Build.TYPE));
		paramUrlTemp.append("&build_user=" + URLEncoder.encode(Build.USER));
		// A literal needing no encoding; callers rely on the string ending here so their own "&"
		// parameters follow cleanly.
		paramUrlTemp.append("&disp_ver=2");
		
		return paramUrlTemp;
	}
}
