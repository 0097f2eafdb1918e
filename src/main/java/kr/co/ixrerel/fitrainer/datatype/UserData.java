/*
 * Keeps the current user's body measurements in static fields shared across the app, fills them
 * from a server JSON object, and saves them to the settings store as Gson JSON. parseJson writes
 * the store right after updating the fields.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import kr.co.ixrerel.fitrainer.util.SettingPreference;

import org.json.JSONObject;

public class UserData {
	public static String userId;
	public static double height;
	public static double weight;
	public static double fat;
	public static double muscle;
	public static double activity;
	public static double recommendedCalorie;
	public static boolean isMale;
	public static int sys;
	public static int dia;
	public static int age;
	public static double glucose;

	private static String KEY_USERDATA = "userdata";

	/**
	 * optDouble gives NaN for any absent measurement, which serializeSpecialFloatingPointValues
	 * lets Gson store; blood pressure is updated only when bpressure exists. userId, age, isMale
	 * and recommendedCalorie are not set here.
	 */
	public static void parseJson(Context context, JSONObject userData) {
		try {
			weight = userData.optDouble("weight");
			height = userData.optDouble("height");
			muscle = userData.optDouble("muscle");
			fat = userData.optDouble("fat");
			glucose = userData.optDouble("glucose");
			activity = userData.optDouble("activity");
			JSONObject bpressure = userData.optJSONObject("bpressure");
			if (bpressure != null) {
				sys = bpressure.optInt("sys");
				dia = bpressure.optInt("dia");
			}
			writeToPreference(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// only transient fields are excluded, so the static fields are stored and restored
	public static void writeToPreference(Context context) {
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(
				Modifier.TRANSIENT).serializeSpecialFloatingPointValues();
		Gson gson = gsonBuilder.create();
		// Gson needs an object to serialize, so a fresh instance is passed, while the values
		// written come from the static fields.
		String strProfile = gson.toJson(new UserData());
		SettingPreference.setPreference(KEY_USERDATA, strProfile);
	}

	public static void readFromPreference(Context context) {
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(
				Modifier.TRANSIENT).serializeSpecialFloatingPointValues();
		Gson gson = gsonBuilder.create();
		String strProfile = SettingPreference.getPreference(KEY_USERDATA);
		UserData data = gson.fromJson(strProfile, UserData.class);
	}
}
