/*
 * Holds one member's profile and moves it three ways: parseJson fills it from a server JSON
 * object, writeToParcel and the Parcel constructor carry it between Android components, and
 * writeToPreference and readFromPreference keep it in the settings store as Gson JSON. The static
 * instance is the shared current profile; it is null until createInstance or readFromPreference
 * sets it, and getInstance just returns it. The parcel read must mirror the write field by field.
 * The Gson copy leaves out location because that field is transient, so a profile restored from
 * preferences has no location.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileData implements Parcelable {
	/**
	 * Shared current profile; createInstance and readFromPreference replace it outright rather
	 * than merging, and Gson leaves it out because it is static.
	 */
	public static ProfileData instance;
	// basic info
	public Date updatedAt;
	public String id;
	public String email;
	public String password;
	public String fbToken;
	public boolean isMan;
	public boolean isTrainer;
	public Date birthday;
	public String fitplace;
	public String intro;
	public double weight;
	public double height;
	public String profileImage;
	public String profileImageThumb;
	public String newProfileImage;
	public int favorites;
	public int likes;
	public boolean iLike;
	public float activity;
	public String name;
	public transient Location location; // transient: Gson cannot serialise android.location.Location
	public ProfData prof1;
	public ProfData prof2;
	public ProfData prof3;

	public int describeContents() {
		return 0;
	}

	public ProfileData(Parcel in) {
		readFromParcel(in);
	}

	public ProfileData() {

	}
	
	public static ProfileData getInstance(){
		return instance;
	}
	
	public static ProfileData createInstance(){
		instance = new ProfileData();
		return instance;
	}
	
	/**
	 * Booleans travel as ints 1 and 0, and dates as epoch milliseconds with a null date written as
	 * 0; readFromParcel reads the same fields in the same order, so a new field must be added at
	 * the same position in both methods.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(email);
		dest.writeString(password);
		dest.writeString(fbToken);
		dest.writeString(profileImage);
		dest.writeString(profileImageThumb);
		dest.writeString(name);
		if (birthday == null){
			dest.writeLong(0);
		}
		else{
			dest.writeLong(birthday.getTime());
		}
		dest.writeInt((isMan) ? 1 : 0);
		dest.writeInt((isTrainer) ? 1 : 0);
		dest.writeDouble(height);
		dest.writeDouble(weight);
		dest.writeFloat(activity);
		dest.writeString(fitplace);
		dest.writeString(intro);
		dest.writeParcelable(location, 0);
		dest.writeInt(favorites);
		dest.writeInt(likes);
		dest.writeParcelable(prof1, 0);
		dest.writeParcelable(prof2, 0);
		dest.writeParcelable(prof3, 0);
		dest.writeLong((updatedAt==null) ? 0 : updatedAt.getTime());
	}
	private void readFromParcel(Parcel in) {
		id = in.readString();
		email = in.readString();
		password = in.readString();
		fbToken = in.readString();
		profileImage = in.readString();
		profileImageThumb = in.readString();
		name = in.readString();
		birthday = new Date(in.readLong());
		// Any value other than 1 reads back as false.
		isMan = (in.readInt() == 1) ? true : false;
		isTrainer = (in.readInt() == 1) ? true : false;
		height = in.readDouble();
		weight = in.readDouble();
		activity = in.readFloat();
		fitplace = in.readString();
		intro = in.readString();
		location = in.readParcelable(Location.class.getClassLoader());
		favorites = in.readInt();
		likes = in.readInt();
		prof1 = in.readParcelable(ProfData.class.getClassLoader());
		prof2 = in.readParcelable(ProfData.class.getClassLoader());
		prof3 = in.readParcelable(ProfData.class.getClassLoader());
		updatedAt = new Date(in.readLong());
	}

	private static String KEY_PROFILE = "profile";

	/**
	 * optDouble in parseJson can leave height, weight or activity as NaN, and Gson throws on NaN
	 * unless serializeSpecialFloatingPointValues is set; static and transient fields are excluded,
	 * so neither instance nor location is stored.
	 */
	public void writeToPreference(Context context) {
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(
				Modifier.STATIC, Modifier.TRANSIENT).serializeSpecialFloatingPointValues();
		Gson gson = gsonBuilder.create();
		String strProfile = gson.toJson(this);
		SettingPreference.setPreference(KEY_PROFILE, strProfile);
	}

	/**
	 * Uses the same Gson settings as writeToPreference so the stored text maps back onto the same
	 * fields; if Gson returns null, as it does for a null string, a blank profile becomes the
	 * instance instead.
	 */
	public static void readFromPreference(Context context) {
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(
				Modifier.STATIC, Modifier.TRANSIENT).serializeSpecialFloatingPointValues();
		Gson gson = gsonBuilder.create();
		String strProfile = SettingPreference.getPreference(KEY_PROFILE);
		ProfileData data = gson.fromJson(strProfile, ProfileData.class);

		if (data == null) {
			instance = new ProfileData();
		} else {
			instance = data;
		}
	}

	public static final Parcelable.Creator<ProfileData> CREATOR = new Parcelable.Creator<ProfileData>() {
		public ProfileData createFromParcel(Parcel in) {
			return new ProfileData(in);
		}

		public ProfileData[] newArray(int size) {
			return new ProfileData[size];
		}
	};

	/**
	 * Fills this profile from a server object. If getString finds a required key missing (id,
	 * updated_at, user, nick, grade, gender), it throws a JSONException that the outer catch
	 * swallows, so every field after that point keeps its previous value. Optional parts use opt
	 * calls or their own try blocks, so a gap there does not stop the rest.
	 */
	public void parseJson(JSONObject prof){
		try {
			id = prof.getString("id");
			updatedAt = Util.getDateFromISODateString(prof.getString("updated_at"));
			JSONObject objUser = prof.getJSONObject("user");
			// If a profile object exists but lacks img or thumb, the error is logged and skipped;
			// img is read first, so a missing thumb still leaves the new image set.
			JSONObject objProfile = objUser.optJSONObject("profile");
			if (objProfile != null){
				try {
					profileImage = objProfile.getString("img");
					profileImageThumb = objProfile.getString("thumb");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			JSONObject cnt = prof.optJSONObject("cnt");
			if (cnt != null){
				this.favorites = cnt.optInt("favorite");
				this.likes = cnt.optInt("like");
			}
			
			// Location is rebuilt from __location with an empty provider name; a missing object or
			// coordinate leaves location unchanged and parsing continues.
			try {
				double longitude = prof.getJSONObject("__location").getDouble("longitude");
				double latitude = prof.getJSONObject("__location").getDouble("latitude");
				location = new Location("");
				location.setLongitude(longitude);
				location.setLatitude(latitude);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			name = objUser.getString("nick");
			// The comparisons ignore case, so trainer or Male also match; any other value gives
			// false.
			isTrainer = "TRAINER".equalsIgnoreCase(objUser.getString("grade")) ? true : false;
			isMan = "MALE".equalsIgnoreCase(objUser.getString("gender")) ? true : false;
			fitplace = objUser.optString("place");
			intro = objUser.optString("intro");
			iLike = objUser.optBoolean("ilike");
			// optDouble gives NaN for an absent key, so height, weight or activity can become NaN;
			// when phy itself is absent, the old values stay.
			JSONObject phy = objUser.optJSONObject("phy");
			if (phy != null){
				height = phy.optDouble("height");
				weight = phy.optDouble("weight");
				activity = (float) phy.optDouble("activity");
			}
			// Only the first three entries are used, in array order: two entries set prof1 and
			// prof2 and leave prof3 as it was, and a fourth or later entry is ignored.
			JSONArray profs = objUser.optJSONArray("profs");
			if (profs != null){
				if (profs.length() > 0){
					prof1 = new ProfData(profs.getJSONObject(0).getString("id"), profs.getJSONObject(0).getString("name"));
				}
				if (profs.length() > 1){
					prof2 = new ProfData(profs.getJSONObject(1).getString("id"), profs.getJSONObject(1).getString("name"));
				}
				if (profs.length() > 2){
					prof3 = new ProfData(profs.getJSONObject(2).getString("id"), profs.getJSONObject(2).getString("name"));
				}
			}
			// The pattern expects a UTC timestamp with three-digit milliseconds and a literal Z; a
			// string in any other shape raises ParseException, which is logged and leaves birthday
			// unchanged.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				// A missing dob throws JSONException, which the outer block catches; this is the
				// last step, so nothing else is skipped.
				JSONObject dob = objUser.getJSONObject("dob");
				birthday = df.parse(dob.getString("full"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
