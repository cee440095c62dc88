/*
 * Reads typed values from this app's own manifest meta-data Bundle, one lookup per call. Each
 * getter fetches ApplicationInfo with GET_META_DATA, returns its default (false, 0 or null) when
 * the key is absent or the package lookup fails, and only prints the lookup error.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaData {

	//マニフェストファイルからbooleanを取得
	public static boolean getMetaBoolean(Context context, String key)
	{
		boolean value = false;
		try {
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appliInfo.metaData.get(key) != null) {
				// The value is turned into text first, so a boolean true or the string "true" in
				// any letter case gives true, and anything else gives false.
				value = Boolean.valueOf(String.valueOf(appliInfo.metaData.get(key)));
			}
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	//マニフェストファイルからfloatを取得
	public static float getMetaFloat(Context context, String key)
	{
		float value = 0;
		try {
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appliInfo.metaData.get(key) != null) {
				// Bundle.getFloat gives 0 when the entry is stored with another type, such as an
				// Integer.
				value = appliInfo.metaData.getFloat(key, 0);
			}
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	//マニフェストファイルからintを取得
	public static int getMetaInt(Context context, String key)
	{
		int value = 0;
		try {
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appliInfo.metaData.get(key) != null) {
				// A non-Integer entry also yields 0, so a result of 0 does not tell a stored zero
				// from a missing or mistyped key.
				value = appliInfo.metaData.getInt(key, 0);
			}
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	//マニフェストファイルからstringを取得
	public static String getMetaString(Context context, String key)
	{
		String value = null;
		try {
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// For this key only, a leading "project:" is stripped, e.g. "project:123" becomes
			// "123". A missing or non-string entry gives null, as for other keys.
			if (key.equals("CUPIDO_GCM_SENDER_ID") && appliInfo.metaData.getString(key) != null) {
				value = appliInfo.metaData.getString(key).replace("project:", "");
			} else {
				value = appliInfo.metaData.getString(key);
			}
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
	
}
