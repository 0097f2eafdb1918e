/*
 * Keeps the SharedPreferences in a static field set by createInstance and reads or writes typed
 * values through it. Writes use apply, which updates the in-memory values at once and writes to
 * disk later, so a read right after a set sees the new value.
 */
package kr.co.ixrerel.fitrainer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static facade over the app's default SharedPreferences. createInstance must run before any
 * other call; it may run any number of times.
 */
public class SettingPreference {
	/**
	 * Also readable through getPreference, since it is an ordinary string key.
	 */
	private static final String KEY_SESSION_ID = "connect.sid";

	/**
	 * Null until createInstance runs, so calling any other method first throws
	 * NullPointerException.
	 */
	private static SharedPreferences prefs;

	/**
	 * Takes the application context, so calling it again (receivers do so every time) only picks
	 * up the same preferences.
	 */
	public static void createInstance(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/**
	 * Returns null when the key is not saved.
	 */
	public static String getPreference(String key) {
		return prefs.getString(key, null);
	}

	public static boolean getPreferenceBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public static boolean getPreferenceBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	/**
	 * Returns 0 when the key is not saved.
	 */
	public static int getPreferenceInt(String key) {
		return prefs.getInt(key, 0);
	}

	/**
	 * Doubles are kept as their exact bits in a long, so the value read back equals the one
	 * saved. Returns 0 when the key is not saved.
	 */
	public static double getPreferenceDouble(String key) {
		// Each key must be read with the getter for the type it was saved with; a key saved
		// through the int setter makes getLong throw ClassCastException.
		return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(0d)));
	}

	public static void setPreference(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public static void setPreference(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public static void setPreference(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public static void setPreference(String key, double value) {
		prefs.edit().putLong(key, Double.doubleToLongBits(value)).apply();
	}

	/**
	 * Removes only the session key; getSessionId then returns null.
	 */
	public static void clearSessionId() {
		prefs.edit().remove(KEY_SESSION_ID).apply();
	}

	/**
	 * Value of the connect.sid session cookie, or null when signed out.
	 */
	public static String getSessionId() {
		return prefs.getString(KEY_SESSION_ID, null);
	}

	public static boolean contains(String key) {
		return prefs.contains(key);
	}
}
