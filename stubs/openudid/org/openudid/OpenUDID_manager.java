/*
 * Stand-in for the OpenUDID library, which no registry serves: a per-install device id, made at
 * random on the first sync and kept in SharedPreferences, so later syncs return the same id.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {

	private static final String PREFERENCES = "openudid_prefs";
	private static final String KEY = "openudid";

	private static String openUDID = null;

	public static void sync(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString(KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			preferences.edit().putString(KEY, id).commit();
		}
		openUDID = id;
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
